// Stand-in for the host platform class kd.bos.logging.LogFactory.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Hands out loggers that write through java.util.logging, one per class name.
 */
public final class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> clazz) {
        return new JulLog(Logger.getLogger(clazz.getName()));
    }

    /** Fills {} placeholders from args in order; surplus args are ignored, missing ones leave {}. */
    static String format(String msg, Object[] args, int count) {
        if (msg == null) {
            return "null";
        }
        if (args == null || count == 0) {
            return msg;
        }
        StringBuilder sb = new StringBuilder(msg.length() + 32);
        int from = 0;
        int used = 0;
        while (used < count) {
            int at = msg.indexOf("{}", from);
            if (at < 0) {
                break;
            }
            sb.append(msg, from, at).append(args[used++]);
            from = at + 2;
        }
        sb.append(msg, from, msg.length());
        return sb.toString();
    }

    private static final class JulLog implements Log {
        private final Logger logger;

        JulLog(Logger logger) {
            this.logger = logger;
        }

        private void log(Level level, String msg, Object[] args) {
            if (!logger.isLoggable(level)) {
                return;
            }
            Throwable t = null;
            int count = args == null ? 0 : args.length;
            if (count > 0 && args[count - 1] instanceof Throwable) {
                // A trailing Throwable is logged as such unless a placeholder claims it.
                int holders = msg == null ? 0 : countHolders(msg);
                if (holders < count) {
                    t = (Throwable) args[count - 1];
                    count--;
                }
            }
            String text = format(msg, args, count);
            if (t == null) {
                logger.logp(level, logger.getName(), null, text);
            } else {
                logger.logp(level, logger.getName(), null, text, t);
            }
        }

        private static int countHolders(String msg) {
            int n = 0;
            int at = msg.indexOf("{}");
            while (at >= 0) {
                n++;
                at = msg.indexOf("{}", at + 2);
            }
            return n;
        }

        @Override
        public boolean isDebugEnabled() {
            return logger.isLoggable(Level.FINE);
        }

        @Override
        public boolean isInfoEnabled() {
            return logger.isLoggable(Level.INFO);
        }

        @Override
        public boolean isWarnEnabled() {
            return logger.isLoggable(Level.WARNING);
        }

        @Override
        public boolean isErrorEnabled() {
            return logger.isLoggable(Level.SEVERE);
        }

        @Override
        public void debug(String msg) {
            log(Level.FINE, msg, null);
        }

        @Override
        public void debug(String msg, Object... args) {
            log(Level.FINE, msg, args);
        }

        @Override
        public void info(String msg) {
            log(Level.INFO, msg, null);
        }

        @Override
        public void info(String msg, Object... args) {
            log(Level.INFO, msg, args);
        }

        @Override
        public void warn(String msg) {
            log(Level.WARNING, msg, null);
        }

        @Override
        public void warn(String msg, Object... args) {
            log(Level.WARNING, msg, args);
        }

        @Override
        public void warn(Throwable t) {
            if (logger.isLoggable(Level.WARNING)) {
                logger.logp(Level.WARNING, logger.getName(), null, String.valueOf(t), t);
            }
        }

        @Override
        public void error(String msg) {
            log(Level.SEVERE, msg, null);
        }

        @Override
        public void error(String msg, Throwable t) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.logp(Level.SEVERE, logger.getName(), null, msg, t);
            }
        }

        @Override
        public void error(String msg, Object... args) {
            log(Level.SEVERE, msg, args);
        }

        @Override
        public void error(Throwable t) {
            error(String.valueOf(t), t);
        }
    }
}
