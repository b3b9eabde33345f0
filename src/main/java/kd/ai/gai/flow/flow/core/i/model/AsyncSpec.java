/*
 * Holds the ASYNC_BEGIN settings of a node; the two public constructors pick the chain or batch
 * form, and both feed one private constructor. Arrays are copied on the way in and copied again on
 * every get, so neither the caller's arrays nor a getter's result can change the spec. isBatch
 * tells the two forms apart only by whether an item mapping is present.
 */
package kd.ai.gai.flow.flow.core.i.model;

import java.util.Arrays;

import kd.ai.gai.flow.connector.server.TaskExecutor;
import kd.ai.gai.flow.flow.core.VariableMapping;

/**
 * The ASYNC_BEGIN pattern of a node: how its branch is run apart from the block it is in.
 * <ul>
 * <li>Chain: one branch starting at the node; {@code inputs} are copied into it, {@code outputs}
 * copied back when it ends at an ASYNC_END node.</li>
 * <li>Batch ({@code itemMapping} set): the node runs once per item of the list
 * {@code itemMapping.from}, each run with the item in {@code itemMapping.to} and copies of
 * {@code inputs}, at most {@code parallelLimit} at once; {@code outputMappings} gather each run's
 * item variable back into a list in run order.</li>
 * </ul>
 */
public final class AsyncSpec {

    private final TaskExecutor executor;
    private final String[] inputs;
    private final String[] outputs;
    private final VariableMapping itemMapping;
    private final VariableMapping[] outputMappings;
    private final int parallelLimit;

    public AsyncSpec(TaskExecutor executor, String[] inputs, String[] outputs) {
        // A chain has no item mapping, no output mappings and a parallel limit of 0.
        this(executor, inputs, outputs, null, null, 0);
    }

    public AsyncSpec(TaskExecutor executor, VariableMapping itemMapping, String[] inputs,
            VariableMapping[] outputMappings, int parallelLimit) {
        // A batch gathers its results through output mappings, so its plain outputs are empty.
        this(executor, inputs, null, itemMapping, outputMappings, parallelLimit);
    }

    private AsyncSpec(TaskExecutor executor, String[] inputs, String[] outputs, VariableMapping itemMapping,
            VariableMapping[] outputMappings, int parallelLimit) {
        this.executor = executor;
        // Null arrays become empty ones, so the getters never return null.
        this.inputs = inputs == null ? new String[0] : inputs.clone();
        this.outputs = outputs == null ? new String[0] : outputs.clone();
        this.itemMapping = itemMapping;
        this.outputMappings = outputMappings == null ? new VariableMapping[0] : outputMappings.clone();
        this.parallelLimit = parallelLimit;
    }

    /**
     * Not checked for null here.
     */
    public TaskExecutor getExecutor() {
        return executor;
    }

    public String[] getInputs() {
        return inputs.clone();
    }

    public String[] getOutputs() {
        return outputs.clone();
    }

    public VariableMapping getItemMapping() {
        return itemMapping;
    }

    public VariableMapping[] getOutputMappings() {
        return outputMappings.clone();
    }

    /** At most this many runs of a batch at once; 0 or less means no limit. */
    public int getParallelLimit() {
        return parallelLimit;
    }

    public boolean isBatch() {
        return itemMapping != null;
    }

    @Override
    public String toString() {
        // Example: a chain with inputs {a} and outputs {b} prints "branch(in=[a], out=[b])"; a
        // batch on items->item with limit 2 prints "batch(items->item, in=[...], out=[...],
        // limit=2)".
        if (isBatch()) {
            return "batch(" + itemMapping + ", in=" + Arrays.toString(inputs) + ", out="
                    + Arrays.toString(outputMappings) + ", limit=" + parallelLimit + ")";
        }
        return "branch(in=" + Arrays.toString(inputs) + ", out=" + Arrays.toString(outputs) + ")";
    }
}
