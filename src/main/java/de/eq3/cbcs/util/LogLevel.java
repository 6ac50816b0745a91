package de.eq3.cbcs.util;

/**
 * Log levels as named by Log4j 2; requests and the level file carry these names.
 */
public enum LogLevel {
    OFF, FATAL, ERROR, WARN, INFO, DEBUG, TRACE, ALL
}
