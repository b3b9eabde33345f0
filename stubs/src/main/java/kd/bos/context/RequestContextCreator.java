// Stand-in for the host platform class kd.bos.context.RequestContextCreator.
package kd.bos.context;

/**
 * Carries a request context over to pool threads: take a copy on the submitting thread, restore
 * it on the worker.
 */
public final class RequestContextCreator {

    private RequestContextCreator() {
    }

    /** A copy of the current thread's context. */
    public static RequestContext createForThreadPool() {
        RequestContext rc = RequestContext.get();
        return rc == null ? null : rc.copy();
    }

    /** Makes a copy of rc the current thread's context (nothing happens for null). */
    public static void restoreForThreadPool(RequestContext rc) {
        if (rc != null) {
            RequestContext.set(rc.copy());
        }
    }
}
