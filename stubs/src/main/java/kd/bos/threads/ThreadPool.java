// Stand-in for the host platform interface kd.bos.threads.ThreadPool.
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;

/**
 * A pool of worker threads. Each task runs with a copy of a request context bound: the one
 * given, else the submitter's.
 */
public interface ThreadPool {

    void execute(Runnable task);

    void execute(Runnable task, RequestContext rc);

    <T> Future<T> submit(Callable<T> task);
}
