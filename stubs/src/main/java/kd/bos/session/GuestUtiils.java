// Stand-in for the host platform class kd.bos.session.GuestUtiils (name as the host spells it).
package kd.bos.session;

import java.util.UUID;

/**
 * The session the host uses for guests (requests without a signed-in user): one per process.
 */
public final class GuestUtiils {
    private static final String GUEST_SESSION_ID = "guest-" + UUID.randomUUID().toString().replace("-", "");

    private GuestUtiils() {
    }

    public static String getGuestUserSessionId() {
        return GUEST_SESSION_ID;
    }
}
