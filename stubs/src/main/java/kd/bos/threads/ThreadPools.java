// Stand-in for the host platform class kd.bos.threads.ThreadPools.
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.threads.impl.ThreadPoolImpl;

/**
 * Makes thread pools (real executors on daemon threads). Every task handed to a pool made here,
 * to a ThreadPoolImpl or to an executor wrapped by ThreadLifeCycleManager is counted from its
 * submission until it ends, so {@link #awaitQuiet} can wait for all of them; a task that submits
 * another keeps the count up. executeOnce starts a background thread (housekeeping loops) that
 * is not counted.
 */
public final class ThreadPools {
    private static final Object QUIET = new Object();
    private static int busy;

    private ThreadPools() {
    }

    public static ThreadPool newFixedThreadPool(String name, int threads) {
        return newFixedThreadPool(name, threads, null);
    }

    /** @param appId the application the pool works for (kept in the thread names) */
    public static ThreadPool newFixedThreadPool(String name, int threads, String appId) {
        String prefix = appId == null ? name : appId + "-" + name;
        ThreadPoolExecutor executor = new ThreadPoolExecutor(threads, threads, 60L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(), daemonThreads(prefix));
        executor.allowCoreThreadTimeOut(true);
        return new ThreadPoolImpl(executor, name, null);
    }

    /** Runs task once on a new background thread, with a copy of the current request context. */
    public static void executeOnce(String name, Runnable task) {
        Runnable bound = bind(task, null);
        Thread t = new Thread(bound, name);
        t.setDaemon(true);
        t.start();
    }

    /**
     * Waits until no counted task is queued or running, at most timeoutMillis. Answers whether
     * that point was reached.
     */
    public static boolean awaitQuiet(long timeoutMillis) {
        long deadline = System.currentTimeMillis() + Math.max(0, timeoutMillis);
        synchronized (QUIET) {
            while (busy > 0) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                try {
                    QUIET.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return busy == 0;
                }
            }
            return true;
        }
    }

    /**
     * Hands task to executor counted (see awaitQuiet), to run with a copy of rc bound (the
     * submitter's context when rc is null).
     */
    public static void submitTracked(ExecutorService executor, Runnable task, RequestContext rc) {
        Runnable bound = bind(task, rc);
        enter();
        try {
            executor.execute(() -> {
                try {
                    bound.run();
                } finally {
                    leave();
                }
            });
        } catch (RejectedExecutionException e) {
            leave();
            throw e;
        }
    }

    /** task wrapped to run with a copy of rc (or of the current context) bound, the old one restored after. */
    public static Runnable bind(Runnable task, RequestContext rc) {
        RequestContext ctx = rc != null ? rc.copy() : RequestContextCreator.createForThreadPool();
        return () -> {
            RequestContext previous = RequestContext.get();
            RequestContext.set(ctx == null ? null : ctx.copy());
            try {
                task.run();
            } finally {
                RequestContext.set(previous);
            }
        };
    }

    static ThreadFactory daemonThreads(String prefix) {
        AtomicInteger n = new AtomicInteger();
        return r -> {
            Thread t = new Thread(r, prefix + "-" + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
    }

    private static void enter() {
        synchronized (QUIET) {
            busy++;
        }
    }

    private static void leave() {
        synchronized (QUIET) {
            busy--;
            if (busy <= 0) {
                QUIET.notifyAll();
            }
        }
    }
}
