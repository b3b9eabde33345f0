/*
 * Provides a singleton TaskExecutor that runs flow branches on one fixed pool, created on first
 * use. Each command is wrapped so that it runs with the submitter's request context and trace and
 * leaves no round context behind on the pool thread.
 */
package kd.ai.gai.core.flow.connector.server;

import kd.ai.gai.core.Constant;
import kd.ai.gai.core.flow.var.round.RoundContext;
import kd.ai.gai.core.thread.SameTraceRunnable;
import kd.ai.gai.flow.connector.server.TaskExecutor;
import kd.bos.context.RequestContext;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

/**
 * The executor the flow engine runs parallel branches on: a shared pool of the host. Each branch
 * runs with a copy of the submitting thread's request context, its trace id and its round context
 * (SameTraceRunnable); the round context is taken off the pool thread afterwards.
 */
public enum GaiFlowTaskExecutor {
    INSTANCE;

    /** Threads of the pool: the most branches of all flows that run at once on this node. */
    private static final int POOL_SIZE = 50;

    /**
     * The executor exists as soon as the enum does; the pool behind it is only made on the first
     * execute.
     */
    private final TaskExecutor executor = new PoolTaskExecutor();

    /** The executor, to be handed to NodeBuilder.asyncBegin. */
    public Object get() {
        return executor;
    }

    private static final class PoolTaskExecutor implements TaskExecutor {

        private volatile ThreadPool pool;

        @Override
        public void execute(Runnable command) {
            // This is captured on the submitting thread, before the handoff, because the pool
            // thread has its own.
            RequestContext rc = RequestContext.get();
            Runnable traced = new SameTraceRunnable(command, rc);
            Runnable task = () -> {
                try {
                    traced.run();
                } finally {
                    // Clearing in finally means a failing branch also leaves no round context on
                    // this reused thread for the next task to see.
                    RoundContext.clearAllFromCurrentThread();
                }
            };
            // Without a request context, the pool's plain execute is used.
            if (rc != null) {
                pool().execute(task, rc);
            } else {
                pool().execute(task);
            }
        }

        private ThreadPool pool() {
            // This is double-checked locking: the volatile field makes a pool built under the lock
            // visible to other threads, and the second check stops two threads from each creating
            // a pool.
            ThreadPool p = pool;
            if (p == null) {
                synchronized (this) {
                    p = pool;
                    if (p == null) {
                        p = ThreadPools.newFixedThreadPool(Constant.ENGINE.FLOW_PARALLEL_THREAD_POOL_PREFIX, POOL_SIZE, "gai");
                        pool = p;
                    }
                }
            }
            return p;
        }
    }
}
