package de.eq3.cbcs.util.logging.loglevelhandler;

import de.eq3.cbcs.util.LogLevel;

/**
 * Handles the log level requests of one service component, as registered in <code>LogLevelHandlerRegistry</code>.
 */
public interface ILogLevelHandler {

    /**
     * Sets the level of the root logger.
     *
     * @param logLevel the new level
     */
    void handleRootLoggerLogLevelRequest(LogLevel logLevel);

    /**
     * Sets the level of a package logger.
     *
     * @param packageName the package
     * @param logLevel    the new level
     */
    void handlePackageLoggerLogLevelRequest(String packageName, LogLevel logLevel);

    /**
     * Reloads the logging configuration.
     */
    void handleReloadConfigRequest();
}
