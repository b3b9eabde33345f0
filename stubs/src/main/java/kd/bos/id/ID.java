// Stand-in for the host platform class kd.bos.id.ID.
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Unique ids: increasing longs from the clock (millis shifted by 10 bits, so up to 1024 per
 * millisecond before running ahead of it), below 2^53 so they survive JSON doubles.
 */
public final class ID {
    private static final AtomicLong LAST = new AtomicLong();

    private ID() {
    }

    public static long genLongId() {
        return LAST.updateAndGet(prev -> Math.max(prev + 1, System.currentTimeMillis() << 10));
    }

    public static String genStringId() {
        return String.valueOf(genLongId());
    }
}
