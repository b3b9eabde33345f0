// Stand-in for the host platform class kd.bos.threads.impl.ThreadPoolImpl.
package kd.bos.threads.impl;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.function.Consumer;

import kd.bos.context.RequestContext;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

/**
 * A ThreadPool over an executor. Its tasks count for ThreadPools.awaitQuiet.
 */
public class ThreadPoolImpl implements ThreadPool {
    private final ExecutorService executor;
    private final String name;
    private final Consumer<Boolean> onClose;

    /**
     * @param name    the pool's name (null: none)
     * @param onClose told when the pool is closed, with whether it finished its tasks
     */
    public ThreadPoolImpl(ExecutorService executor, String name, Consumer<Boolean> onClose) {
        this.executor = executor;
        this.name = name;
        this.onClose = onClose;
    }

    public String getName() {
        return name;
    }

    @Override
    public void execute(Runnable task) {
        execute(task, null);
    }

    @Override
    public void execute(Runnable task, RequestContext rc) {
        ThreadPools.submitTracked(executor, task, rc);
    }

    @Override
    public <T> Future<T> submit(Callable<T> task) {
        FutureTask<T> future = new FutureTask<>(task);
        ThreadPools.submitTracked(executor, future, null);
        return future;
    }

    /** Stops taking tasks and lets the queued ones finish. */
    public void close() {
        executor.shutdown();
        if (onClose != null) {
            onClose.accept(executor.isTerminated());
        }
    }
}
