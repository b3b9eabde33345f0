// Stand-in for the host platform class kd.bos.thread.ThreadLifeCycleManager.
package kd.bos.thread;

import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import kd.bos.threads.ThreadPools;

/**
 * Puts an executor under the host's watch: each task runs with the submitter's request context
 * bound and counts for ThreadPools.awaitQuiet.
 */
public final class ThreadLifeCycleManager {

    private ThreadLifeCycleManager() {
    }

    public static ExecutorService wrapExecutorService(ExecutorService executor) {
        return new AbstractExecutorService() {
            @Override
            public void execute(Runnable command) {
                ThreadPools.submitTracked(executor, command, null);
            }

            @Override
            public void shutdown() {
                executor.shutdown();
            }

            @Override
            public List<Runnable> shutdownNow() {
                return executor.shutdownNow();
            }

            @Override
            public boolean isShutdown() {
                return executor.isShutdown();
            }

            @Override
            public boolean isTerminated() {
                return executor.isTerminated();
            }

            @Override
            public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
                return executor.awaitTermination(timeout, unit);
            }
        };
    }
}
