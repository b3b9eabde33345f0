/*
 * Declares one run of a flow as callers drive it: execute starts it, suspend, resume and terminate
 * steer it, and get, getOutput, getState and getError read its outcome. The boolean queries
 * summarise State, with isSuspended covering both SUSPENDED and INTERRUPTED. Host, profile,
 * cancellation token and properties are per-run settings. Executions read the host each time they
 * make a resume point, so setHost affects only points made after it.
 */
package kd.ai.gai.flow.flow.core;

import java.util.List;
import java.util.Map;

import kd.ai.gai.flow.flow.core.i.runtime.ResumePoint;

/**
 * One run of a flow. {@link #execute} starts it; it returns when the run has ended (CLOSED),
 * waits for outside results (INTERRUPTED), was suspended (SUSPENDED) or terminated (TERMINATED).
 * A failure of a node is rethrown after the runtime is left SUSPENDED with getError() set; failed
 * asynchronous branches come as AsyncThreadsFailedException. {@link #toJson} captures the whole
 * state, Flow.fromJson restores it on a runtime of the same flow, possibly in another process,
 * and {@link #resume} continues it.
 */
public interface FlowRuntime {

    enum State {
        CREATED,
        RUNNING,
        /** Waiting at one or more resume points. */
        INTERRUPTED,
        /** Stopped by suspend(), or by a failure (getError() set). */
        SUSPENDED,
        /**
         * Ended after running through; isClosed is true.
         */
        CLOSED,
        /**
         * Ended by terminate(); isTerminated is true.
         */
        TERMINATED
    }

    /**
     * Identifier of this run, also what each of its executions returns from getRuntimeId.
     */
    String getId();

    Flow getFlow();

    /** Runs the flow; the arguments bind the flow inputs in declaration order. */
    void execute(Object... args);

    /**
     * Continues the runtime. With a point, the execution waiting there gets params (through its
     * Callback; a ResumeErrorParams with an error code fails it instead) and goes on; a point
     * nobody waits at is ignored. With no point, a suspended runtime goes on where it stopped; a
     * suspend is only lifted this way.
     */
    void resume(ResumePoint resumePoint, Object params);

    /** Asks the run to stop before starting further nodes; resume(null, null) goes on. */
    void suspend();

    /** Ends the runtime: running nodes stop at their next step, live executions get ON_TERMINATED. */
    void terminate();

    Map<String, Object> toJson();

    /** Value of a flow variable. */
    Object get(String varId);

    /** Values of the flow outputs, in declaration order. */
    List<Object> getOutput();

    State getState();

    Throwable getError();

    boolean isClosed();

    /** Suspended or interrupted: stopped but not ended. */
    boolean isSuspended();

    boolean isTerminated();

    Profile getProfile();

    void setProfile(Profile profile);

    String getHost();

    /** Host the runtime runs on, written into the resume points it makes. */
    void setHost(String host);

    CancellationToken getCancellationToken();

    void setCancellationToken(CancellationToken cancellationToken);

    /** Resume point of the latest execution still waiting, or null. */
    ResumePoint getLastInterruptPoint();

    /** The execution started last (the root execution when it is no longer live). */
    Execution getLastExecution();

    /** Memory of the root execution. */
    DataArea getRootMemory();

    /**
     * Free per-run properties, kept apart from the flow variables read through get.
     */
    Object getProperty(String name);

    void setProperty(String name, Object value);
}
