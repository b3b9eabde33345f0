// Stand-in for kd.ai.mindstack.script.adapter.orm.CachedORMScriptBindings of the maker's script library.
package kd.ai.mindstack.script.adapter.orm;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The script ORM bindings per session. Each session id has its own cached ORM; scripts run by an
 * engine with no session use the shared one.
 */
public final class CachedORMScriptBindings {

    private static final CachedScriptORM SHARED = new CachedScriptORM(null);
    private static final Map<String, CachedScriptORM> SESSIONS = new ConcurrentHashMap<>();

    private CachedORMScriptBindings() {
    }

    /** The cached ORM of the session (the shared one when the id is empty). */
    public static CachedScriptORM create(String sessionId) {
        if (sessionId == null || sessionId.isEmpty()) {
            return SHARED;
        }
        return SESSIONS.computeIfAbsent(sessionId, CachedScriptORM::new);
    }

    static void release(String sessionId) {
        if (sessionId != null) {
            SESSIONS.remove(sessionId);
        }
    }

    static CachedScriptORM shared() {
        return SHARED;
    }
}
