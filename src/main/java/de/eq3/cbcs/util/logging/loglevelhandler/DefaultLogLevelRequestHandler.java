/*
 * Applies log level changes for one component by passing root and package levels straight to
 * EQ3LoggerFactory, and reloads the logging configuration from the path given at construction.
 */
package de.eq3.cbcs.util.logging.loglevelhandler;

import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.LogLevel;

/**
 * default implementation of the <code>ILogLevelHandler</code>, delegating to the <code>EQ3LoggerFactory</code>
 */
public class DefaultLogLevelRequestHandler implements ILogLevelHandler {

    private String loggingConfigFilePath;

    /**
     * This constructor leaves the path null, and a reload request is then ignored.
     */
    private DefaultLogLevelRequestHandler() {
    }

    /**
     * ctor
     *
     * @param loggingConfigFilePath the absolute path of the logging configuration file
     */
    public DefaultLogLevelRequestHandler(String loggingConfigFilePath) {
        this.loggingConfigFilePath = loggingConfigFilePath;
    }

    @Override
    public void handleRootLoggerLogLevelRequest(LogLevel logLevel) {
        EQ3LoggerFactory.setRootLogLevel(logLevel);
    }

    @Override
    public void handlePackageLoggerLogLevelRequest(String packageName, LogLevel logLevel) {
        EQ3LoggerFactory.setPackageLogLevel(packageName, logLevel);
    }

    @Override
    public void handleReloadConfigRequest() {
        // Without a configured path a reload request does nothing.
        if (loggingConfigFilePath != null) {
            EQ3LoggerFactory.reconfigureLogger(loggingConfigFilePath);
        }
    }
}
