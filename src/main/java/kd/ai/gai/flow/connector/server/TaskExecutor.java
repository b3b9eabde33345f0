package kd.ai.gai.flow.connector.server;

import java.util.concurrent.Executor;

/**
 * Runs the asynchronous branches of a flow (NodeBuilder.asyncBegin). The engine hands each branch
 * as a Runnable to {@link #execute(Runnable)}; an implementation normally runs it on a pool thread
 * and carries the caller's request context over. A thread waiting for its branches also runs
 * branches the executor has not started yet, so a bounded pool cannot starve nested branches. A
 * rejected task is run on the caller's thread.
 */
public interface TaskExecutor extends Executor {
}
