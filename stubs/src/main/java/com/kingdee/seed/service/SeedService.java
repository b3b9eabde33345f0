// Stand-in for com.kingdee.seed.service.SeedService of the maker's model-platform (seed) library.
package com.kingdee.seed.service;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;

/**
 * Client of the model platform's scene sessions. A scene session groups the model calls of one
 * user session: the same global session id (or, without one, the same trace) gets the same scene
 * session id. It needs a bound request context.
 */
public class SeedService {

    private static final int MAX_SESSIONS = 10_000;

    private static final Map<String, String> SESSIONS = Collections.synchronizedMap(
            new LinkedHashMap<String, String>(256, 0.75f, true) {
                private static final long serialVersionUID = 1L;

                @Override
                protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
                    return size() > MAX_SESSIONS;
                }
            });

    public String getSessionId() {
        RequestContext rc = RequestContext.get();
        if (rc == null) {
            throw new IllegalStateException("no request context bound to this thread");
        }
        String key = rc.getGlobalSessionId();
        if (key == null || key.isEmpty()) {
            key = rc.getTraceId();
        }
        if (key == null || key.isEmpty()) {
            throw new IllegalStateException("request context has neither a session nor a trace id");
        }
        return SESSIONS.computeIfAbsent(rc.getTenantId() + "/" + key,
                k -> UUID.randomUUID().toString().replace("-", ""));
    }
}
