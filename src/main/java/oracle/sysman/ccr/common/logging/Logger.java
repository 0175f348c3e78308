/*
 * Wraps one log4j logger for the requested class and forwards debug and error calls to it; each
 * getLogger or getInstance call builds a new wrapper.
 */
package oracle.sysman.ccr.common.logging;

/**
 * A logger of one class, handing on to log4j.
 */
public class Logger {

    private org.apache.log4j.Logger m_logger = null;

    private Logger(Class cls) {
        m_logger = org.apache.log4j.Logger.getLogger(cls);
    }

    public static Logger getLogger(Class cls) {
        return new Logger(cls);
    }

    public static Logger getInstance(Class cls) {
        return getLogger(cls);
    }

    public boolean isDebugEnabled() {
        return m_logger.isDebugEnabled();
    }

    public void debug(Object message) {
        m_logger.debug(message);
    }

    public void error(Object message) {
        m_logger.error(message);
    }

    /**
     * The enum id itself becomes the log4j message, so the output shows its name followed by the
     * throwable's stack trace.
     */
    public void error(LogMsgID id, Throwable t) {
        m_logger.error(id, t);
    }
}
