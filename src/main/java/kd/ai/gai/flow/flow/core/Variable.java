/*
 * Read-only description of a declared variable, which ExecutionImpl.initVariables uses to seed an
 * execution's memory under the variable's name.
 */
package kd.ai.gai.flow.flow.core;

import kd.ai.gai.flow.dt.DataType;

/**
 * A variable declared on a flow or a node. Its value lives in the execution of the node that
 * declares it and is visible to that execution and to every execution below it.
 */
public interface Variable {

    String getId();

    String getName();

    String getDescription();

    DataType getType();

    /** Value the variable holds when the execution of its node starts. */
    Object getInitValue();
}
