package oracle.sysman.ccr.common.logging;

/**
 * The ids of the messages logged with an exception.
 */
public enum LogMsgID {
    EXCEPTION_LOG
}
