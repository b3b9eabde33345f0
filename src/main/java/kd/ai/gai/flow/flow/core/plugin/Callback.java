/*
 * Hook that turns a delivered result into execution state; on resume, the boolean from inject
 * decides whether the node proceeds or stays at its resume point.
 */
package kd.ai.gai.flow.flow.core.plugin;

import kd.ai.gai.flow.flow.core.Execution;
import kd.ai.gai.flow.flow.core.VariableScope;

/**
 * Takes the result a waiting node receives (from an Await or from FlowRuntime.resume) into the
 * execution, normally by setting its output variables. Returning false on a resume means the
 * result was not taken and the node keeps waiting at the same resume point.
 */
public interface Callback {

    default void compile(VariableScope scope) {
    }

    boolean inject(Execution e, Object params);
}
