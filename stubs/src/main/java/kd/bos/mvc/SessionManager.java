// Stand-in for the host platform class kd.bos.mvc.SessionManager: the open pages (views) of one
// client session, by page id. The current session is the one of the request's global session id.
package kd.bos.mvc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;

public class SessionManager {
    private static final Map<String, SessionManager> SESSIONS = new ConcurrentHashMap<>();

    private final Map<String, IFormView> views = new ConcurrentHashMap<>();

    public static SessionManager getCurrent() {
        RequestContext rc = RequestContext.get();
        String sessionId = rc == null || rc.getGlobalSessionId() == null ? "" : rc.getGlobalSessionId();
        return SESSIONS.computeIfAbsent(sessionId, k -> new SessionManager());
    }

    /** Adds an open page to this session. */
    public void addView(IFormView view) {
        views.put(view.getPageId(), view);
    }

    public void removeView(String pageId) {
        views.remove(pageId);
    }

    public IFormView getView(String pageId) {
        return pageId == null ? null : views.get(pageId);
    }

    /** The page without running its plugins; this host runs no page plugins, so the same view. */
    public IFormView getViewNoPlugin(String pageId) {
        return getView(pageId);
    }
}
