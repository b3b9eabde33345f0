/*
 * Holds the shared date text patterns for flow JSON; each ThreadLocal gives every thread its own
 * SimpleDateFormat, because one instance keeps parsing state and must not be used by two threads
 * at once.
 */
package kd.ai.gai.flow.misc;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * JSON text conventions of the flow engine.
 */
public final class Json {

    /** Date-time text form used for dates in flow data, one formatter per thread. */
    public static final ThreadLocal<DateFormat> DATE_TIME_FORMAT =
            ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));

    /** Date-only text form. */
    public static final ThreadLocal<DateFormat> DATE_FORMAT =
            ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd"));

    private Json() {
    }
}
