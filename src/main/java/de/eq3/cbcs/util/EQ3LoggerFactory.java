package de.eq3.cbcs.util;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.Configurator;

import java.nio.file.Path;

/**
 * Hands out loggers backed by Log4j 2 and changes the levels of the running Log4j 2 configuration.
 */
public class EQ3LoggerFactory {

    /** disable default constructor */
    private EQ3LoggerFactory() {
    }

    /**
     * Returns the logger named after the given class.
     *
     * @param clazz the class that logs
     * @return the logger
     */
    public static IEQ3Logger getLogger(Class<?> clazz) {
        Logger logger = LogManager.getLogger(clazz);
        return new IEQ3Logger() {
            @Override
            public void info(String message, Object... params) {
                logger.info(message, params);
            }

            @Override
            public void warn(String message) {
                logger.warn(message);
            }

            @Override
            public void warn(String message, Throwable t) {
                logger.warn(message, t);
            }
        };
    }

    /**
     * Sets the level of the root logger.
     *
     * @param logLevel the new level
     */
    public static void setRootLogLevel(LogLevel logLevel) {
        Configurator.setRootLevel(Level.valueOf(logLevel.name()));
    }

    /**
     * Sets the level of the logger of a package (or class) and those below it.
     *
     * @param packageName the logger name
     * @param logLevel    the new level
     */
    public static void setPackageLogLevel(String packageName, LogLevel logLevel) {
        Configurator.setLevel(packageName, Level.valueOf(logLevel.name()));
    }

    /**
     * Reloads Log4j 2 from the given configuration file; levels set at run time give way to the file's.
     *
     * @param configFilePath path of the Log4j 2 configuration file
     */
    public static void reconfigureLogger(String configFilePath) {
        Configurator.reconfigure(Path.of(configFilePath).toUri());
    }
}
