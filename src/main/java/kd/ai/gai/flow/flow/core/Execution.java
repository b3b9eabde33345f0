/*
 * Defines what node code can do with its own run. It can read and write variables through the
 * scope chain, keep values in its memory, reach its node, runtime and parent, and pause the run by
 * interrupting, by awaiting a callback or by failing. Lookups walk from this execution up through
 * its parents, so a child node sees the variables of its enclosing blocks and of the flow.
 */
package kd.ai.gai.flow.flow.core;

import kd.ai.gai.flow.flow.core.i.runtime.InterruptInfo;
import kd.ai.gai.flow.flow.core.i.runtime.ResumePoint;

/**
 * One execution of a node in a runtime. Executions form a tree that follows the node tree: the
 * execution of a block node is the parent of the executions of its children, and the root
 * execution (the flow's root node) holds the flow variables.
 * <p>
 * Variables are found by name (or id) from this execution up through its parents; the first
 * execution whose node declares the variable, or whose memory holds it, owns the value. Setting a
 * variable nobody declares stores it in the root scope of the run (or of the asynchronous branch).
 */
public interface Execution {

    /** Id of this execution, unique in its runtime. */
    String getId();

    Object get(String varId);

    /**
     * Writes to the execution that owns the variable, so a child node that sets a variable of its
     * block changes the value seen by all the block's children.
     */
    void set(String varId, Object value);

    /** Whether the variable is declared or held in scope. */
    boolean contains(String varId);

    /** The variable declared in scope under this name or id, or null. */
    Variable find(String varId);

    /** Removes the variable's value (afterwards it reads as null); a null variable is ignored. */
    void clear(Variable variable);

    Object getProperty(String name);

    void setProperty(String name, Object value);

    boolean hasProperty(String name);

    void clearProperty(String name);

    /** The node this execution runs. */
    Node getDefine();

    FlowRuntime getRuntime();

    String getRuntimeId();

    Execution getParent();

    /**
     * The DataArea holding this execution's values, including those of the variables its node
     * declares.
     */
    DataArea getMemory();

    /** The event being delivered to this execution (the last one delivered, outside listeners). */
    Event current();

    /** A resume point of type "Await" for a callback this node will wait for. */
    ResumePoint createResumePoint();

    /** Interrupt info with a fresh resume point of type "Interrupt". */
    InterruptInfo createInterruptInfo();

    /**
     * Stops the runtime at this node once its invoke returns: the node waits until the runtime is
     * resumed at the info's resume point; Application.onRuntimeInterrupt is called when the run
     * ends.
     */
    void interrupt(InterruptInfo interruptInfo);

    /**
     * Waits on this thread, through the node's Await, for the result of callBackId, and hands it to
     * the node's Callback. Returns whether a result was injected. A timeout raises a business
     * error; a result with an error code other than "0" raises a business error of that code. When
     * the runtime or the node was terminated meanwhile it returns false.
     */
    boolean awaitCallBack(String callBackId, long timeout);

    /**
     * Older form of waiting: once invoke returns the node waits, like interrupt, at the resume
     * point last made by createResumePoint.
     */
    void asyncCallBack();

    /** Fails this node with the given error once the current listener or invoke returns. */
    void appFailed(Throwable error);
}
