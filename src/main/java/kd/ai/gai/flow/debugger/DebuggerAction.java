/*
 * Both hooks are empty by default, so an application overrides only the breakpoint event it cares
 * about.
 */
package kd.ai.gai.flow.debugger;

/**
 * A node application that wants to know when the debugger stops at its node. When a runtime is
 * suspended (FlowRuntime.suspend) the engine calls onAttachBreakpoint on the application of the
 * node that ran last; when the runtime is resumed it calls onDetachBreakpoint on the same one.
 */
public interface DebuggerAction {

    default void onAttachBreakpoint() {
    }

    default void onDetachBreakpoint() {
    }
}
