// Stand-in for the host platform class kd.bos.context.RequestContextThreadBinder.
package kd.bos.context;

/**
 * Binds a request context to the current thread.
 */
public final class RequestContextThreadBinder {

    private RequestContextThreadBinder() {
    }

    public static void bind(RequestContext rc) {
        RequestContext.set(rc);
    }
}
