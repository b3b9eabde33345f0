/*
 * Defines the plugin contract for a node's work: compile prepares against the flow's variable
 * scope, invoke does the work for each execution, and onRuntimeInterrupt reacts after a stop that
 * invoke requested.
 */
package kd.ai.gai.flow.flow.core.plugin;

import kd.ai.gai.flow.flow.core.Execution;
import kd.ai.gai.flow.flow.core.VariableScope;
import kd.ai.gai.flow.flow.core.i.runtime.InterruptInfo;

/**
 * The business body of a node. {@link #compile} runs once when the flow is built; {@link #invoke}
 * runs for each execution of the node, after ON_READY. Inside invoke the node may wait for an
 * outside result (Execution.awaitCallBack) or stop the runtime until it is resumed
 * (Execution.interrupt).
 */
public interface Application {

    /**
     * Optional; the default does nothing, so nodes with nothing to prepare at build time need not
     * override it.
     */
    default void compile(VariableScope scope) {
    }

    void invoke(Execution e);

    /**
     * Called when a run ends with this node waiting after Execution.interrupt, once the runtime has
     * stopped; the interrupt data set during invoke is at hand.
     */
    default void onRuntimeInterrupt(InterruptInfo interruptInfo) {
    }
}
