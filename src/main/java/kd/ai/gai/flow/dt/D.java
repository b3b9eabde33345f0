/*
 * Converts loosely typed values into the Java forms that the basic data types hold. Each converter
 * returns a value that already has the target type unchanged, maps other known Java types
 * directly, and parses trimmed toString text only as a last step. Number parsing shares one
 * BigDecimal helper, which turns bad input into IllegalArgumentException.
 */
package kd.ai.gai.flow.dt;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;
import java.util.Calendar;
import java.util.Date;

/**
 * Lenient value conversions used by flow data. Blank text counts as no value. A value that cannot
 * be converted raises IllegalArgumentException.
 * <ul>
 * <li>s: text (null stays null, BigDecimal in plain notation)</li>
 * <li>i: int (null and blank give 0)</li>
 * <li>l: Long, d: Double, x: Boolean, t: Timestamp (null and blank give null)</li>
 * </ul>
 */
public final class D {

    /**
     * t tries these in turn and accepts one only if it consumes the whole text, so date-only text
     * falls through the time patterns to yyyy-MM-dd.
     */
    private static final String[] DATE_PATTERNS = {
            "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd",
            "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd", "yyyyMMddHHmmss", "yyyyMMdd"};

    private D() {
    }

    /**
     * A BigDecimal goes through toPlainString, so 1E+3 becomes 1000 instead of scientific
     * notation; any other value uses its own toString.
     */
    public static String s(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        return v.toString();
    }

    /**
     * Goes through l, so the text 12.7 gives 12 and null or blank gives 0; intValue keeps only the
     * low 32 bits of the long.
     */
    public static int i(Object v) {
        Long l = l(v);
        return l == null ? 0 : l.intValue();
    }

    public static Long l(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof Long) {
            return (Long) v;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        // true maps to 1 and false to 0, the reverse of how x reads numbers.
        if (v instanceof Boolean) {
            return ((Boolean) v) ? 1L : 0L;
        }
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        // Any other object is read through its trimmed toString.
        String text = v.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            // Fallback for decimal or exponent text: 12.7 gives 12 and 1e3 gives 1000, because
            // BigDecimal.longValue drops the fraction. Text that is not a number raises
            // IllegalArgumentException naming the original value.
            return number(text, v).longValue();
        }
    }

    public static Double d(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof Double) {
            return (Double) v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue();
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? 1d : 0d;
        }
        String text = v.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        // Text goes through BigDecimal, so " 2.50 " gives 2.5 and text that is not a number raises
        // IllegalArgumentException.
        return number(text, v).doubleValue();
    }

    public static Boolean x(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            // Any non-zero number reads as true, including 0.5; only zero reads as false.
            return ((Number) v).doubleValue() != 0;
        }
        String text = v.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        // Matching ignores case, so YES and N are accepted. Note that the text "2" is rejected
        // here, although the number 2 reads as true above.
        switch (text.toLowerCase()) {
            case "true":
            case "1":
            case "yes":
            case "y":
                return Boolean.TRUE;
            case "false":
            case "0":
            case "no":
            case "n":
                return Boolean.FALSE;
            default:
                throw new IllegalArgumentException("not a boolean: " + text);
        }
    }

    public static Timestamp t(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof Timestamp) {
            return (Timestamp) v;
        }
        if (v instanceof Date) {
            return new Timestamp(((Date) v).getTime());
        }
        if (v instanceof Calendar) {
            return new Timestamp(((Calendar) v).getTimeInMillis());
        }
        // A number is taken as epoch milliseconds.
        if (v instanceof Number) {
            return new Timestamp(((Number) v).longValue());
        }
        if (v instanceof Instant) {
            return Timestamp.from((Instant) v);
        }
        // Timestamp.valueOf reads a LocalDateTime in the system default time zone; a LocalDate is
        // taken at midnight of that zone.
        if (v instanceof LocalDateTime) {
            return Timestamp.valueOf((LocalDateTime) v);
        }
        if (v instanceof LocalDate) {
            return Timestamp.valueOf(((LocalDate) v).atStartOfDay());
        }
        if (v instanceof ZonedDateTime) {
            return Timestamp.from(((ZonedDateTime) v).toInstant());
        }
        if (v instanceof OffsetDateTime) {
            return Timestamp.from(((OffsetDateTime) v).toInstant());
        }
        String text = v.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        // Digits alone are epoch milliseconds, except the compact forms yyyyMMdd and yyyyMMddHHmmss.
        if (text.matches("-?\\d+") && text.length() != 8 && text.length() != 14) {
            // For example "12345" gives 12345 ms after the epoch. An 8- or 14-digit text skips
            // this branch and is parsed by the yyyyMMdd or yyyyMMddHHmmss pattern.
            return new Timestamp(Long.parseLong(text));
        }
        // A fraction after the seconds is a decimal fraction of a second, down to nanoseconds.
        if (text.matches("\\d{4}-\\d{1,2}-\\d{1,2} \\d{1,2}:\\d{2}:\\d{2}\\.\\d{1,9}")) {
            int dot = text.lastIndexOf('.');
            // The part before the dot has the form yyyy-MM-dd HH:mm:ss, so this recursive call
            // resolves it through the pattern loop.
            Timestamp whole = t(text.substring(0, dot));
            // Appending eight zeros to at least one digit always gives nine or more characters.
            // Cutting to nine right-pads the fraction: .5 becomes 500000000 nanos and .123 becomes
            // 123000000.
            whole.setNanos(Integer.parseInt((text.substring(dot + 1) + "00000000").substring(0, 9)));
            return whole;
        }
        for (String pattern : DATE_PATTERNS) {
            // SimpleDateFormat keeps mutable parse state, so a fresh one is made for each attempt
            // instead of being shared.
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            // Non-lenient parsing rejects out-of-range fields such as month 13 instead of rolling
            // them over into the next year.
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date parsed = format.parse(text, position);
            // Only a pattern that reads the whole text counts.
            if (parsed != null && position.getIndex() == text.length()) {
                return new Timestamp(parsed.getTime());
            }
        }
        // ISO text with a T separator and an offset such as +01:00 carries its own zone.
        try {
            return Timestamp.from(OffsetDateTime.parse(text).toInstant());
        } catch (DateTimeParseException ignored) {
            // not an offset date-time
        }
        // ISO text without an offset is read in the system default zone. If this also fails, the
        // text is rejected below.
        try {
            return Timestamp.from(LocalDateTime.parse(text).atZone(ZoneId.systemDefault()).toInstant());
        } catch (DateTimeParseException ignored) {
            // not a local date-time
        }
        throw new IllegalArgumentException("not a date: " + text);
    }

    /**
     * Wraps BigDecimal parsing so callers get IllegalArgumentException with the untrimmed original
     * value in the message.
     */
    private static BigDecimal number(String text, Object original) {
        try {
            return new BigDecimal(text);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("not a number: " + original, e);
        }
    }
}
