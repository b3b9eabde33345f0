/*
 * Specialises the batch action as the parallel block and adds the legacy variable lists.
 */
package kd.ai.gai.core.engine.flow;

import java.util.List;

/**
 * The parallel (batch) block node: the actions whose blockNodeId is this node run once per item of
 * the batch input arrays, parallelLimit at a time; the batch outputs collect each run's results in
 * item order. Older flows declare the variables in varList and outputVarList.
 */
public class ParallelAction extends BatchAction {

    private static final long serialVersionUID = 1L;

    /**
     * Null unless an older flow set them, as neither list has an initializer.
     */
    @Deprecated
    private List<Var> varList;
    @Deprecated
    private List<Var> outputVarList;

    public ParallelAction() {
        // Every new instance starts in batch mode, stored as the text name of Mode.Batch in the
        // inherited mode field.
        setMode(Mode.Batch.name());
    }

    /** Its inner nodes form the block that runs per item. */
    @Override
    public boolean isParallelBlockNode() {
        return true;
    }

    public List<Var> getVarList() {
        return varList;
    }

    public void setVarList(List<Var> varList) {
        this.varList = varList;
    }

    public List<Var> getOutputVarList() {
        return outputVarList;
    }

    public void setOutputVarList(List<Var> outputVarList) {
        this.outputVarList = outputVarList;
    }
}
