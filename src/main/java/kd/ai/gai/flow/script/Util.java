/*
 * Turns any failure from running a script into one readable line. Wrapper exceptions are peeled
 * off first. Rhino errors then show their message with the line, column and source text, and other
 * errors show their type and message.
 */
package kd.ai.gai.flow.script;

import java.lang.reflect.InvocationTargetException;

import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.WrappedException;

/**
 * Script helpers.
 */
public final class Util {

    private Util() {
    }

    /**
     * A one-line description of a script failure for the user: the script error with its line and
     * column in the user's code and the source line, or the type and message of a Java error
     * raised inside the script.
     */
    public static String formatException(Throwable exception) {
        if (exception == null) {
            return "";
        }
        Throwable t = exception;
        // Unwraps repeatedly, so a WrappedException around an InvocationTargetException around an
        // error reports the innermost error.
        while (true) {
            if (t instanceof WrappedException && ((WrappedException) t).getWrappedException() != null) {
                t = ((WrappedException) t).getWrappedException();
            } else if (t instanceof InvocationTargetException && t.getCause() != null) {
                t = t.getCause();
            } else {
                break;
            }
        }
        if (t instanceof RhinoException) {
            RhinoException re = (RhinoException) t;
            StringBuilder text = new StringBuilder(String.valueOf(re.details()));
            // details() gives the message without Rhino's own position suffix; a line or column of
            // zero or less counts as unknown and is left out.
            if (re.lineNumber() > 0) {
                text.append(" (line ").append(re.lineNumber());
                if (re.columnNumber() > 0) {
                    text.append(", column ").append(re.columnNumber());
                }
                text.append(')');
            }
            if (re.lineSource() != null && !re.lineSource().trim().isEmpty()) {
                text.append(": ").append(re.lineSource().trim());
            }
            return text.toString();
        }
        String message = t.getMessage();
        // Example: an IllegalStateException with message bad gives "IllegalStateException: bad";
        // with no message the fully qualified class name is returned.
        return message == null ? t.getClass().getName() : t.getClass().getSimpleName() + ": " + message;
    }
}
