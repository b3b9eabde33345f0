// Stand-in for the host platform class kd.bos.logging.Log.
package kd.bos.logging;

/**
 * Logger of the host. Messages may hold {} placeholders filled from the arguments in order;
 * a Throwable as last argument is logged with its stack trace.
 */
public interface Log {

    boolean isDebugEnabled();

    boolean isInfoEnabled();

    boolean isWarnEnabled();

    boolean isErrorEnabled();

    void debug(String msg);

    void debug(String msg, Object... args);

    void info(String msg);

    void info(String msg, Object... args);

    void warn(String msg);

    void warn(String msg, Object... args);

    void warn(Throwable t);

    void error(String msg);

    void error(String msg, Throwable t);

    void error(String msg, Object... args);

    void error(Throwable t);
}
