package de.eq3.cbcs.util;

/**
 * Logger of the library and its services, as handed out by <code>EQ3LoggerFactory</code>.
 */
public interface IEQ3Logger {

    /**
     * Logs a message at level INFO.
     *
     * @param message message with {} placeholders
     * @param params  values for the placeholders
     */
    void info(String message, Object... params);

    /**
     * Logs a message at level WARN.
     *
     * @param message the message
     */
    void warn(String message);

    /**
     * Logs a message and its cause at level WARN.
     *
     * @param message the message
     * @param t       the cause
     */
    void warn(String message, Throwable t);
}
