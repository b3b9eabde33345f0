// Stand-in for the host platform class kd.bos.session.SessionManager (the CSRF token part).
package kd.bos.session;

import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.util.HexUtils;

/**
 * The anti-forgery token of each session: made at random on first request, then kept.
 */
public final class SessionManager {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();

    private SessionManager() {
    }

    public static String getCSRFTokenValue(String globalSessionId) {
        return TOKENS.computeIfAbsent(globalSessionId == null ? "" : globalSessionId, k -> {
            byte[] b = new byte[16];
            RANDOM.nextBytes(b);
            return HexUtils.toHex(b);
        });
    }
}
