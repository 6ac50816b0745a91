package de.eq3.cbcs.util.logging.loglevelhandler;

import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.LogLevel;
import de.eq3.cbcs.util.logging.loglevelhandler.request.ReloadLogConfigRequest;
import de.eq3.cbcs.util.logging.loglevelhandler.request.SetLogLevelRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * Manages the log level handler for given service components.
 * A log handler is registered for a given service component by it's own name.
 */
public class LogLevelHandlerRegistry {

    /** disable default constructor */
    private LogLevelHandlerRegistry() {
    }

    private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(LogLevelHandlerRegistry.class);

    private static Map<String, ILogLevelHandler> logLevelHandlerMap = new HashMap<>();

    /**
     * Add a loglevel handler for the given component to the handler registry. Each service component provides it's
     * own implementation of the<code>ILoglevelHandler</code> to handle multi package log level changes. The
     * component will be identified by it's unique name. Null arguments are ignored.
     *
     * @param componentName unique component name,
     * @param handler       logLevelHandler implementation for the component
     */
    public static void addLogLevelRequestHandler(String componentName, ILogLevelHandler handler) {
        if ((componentName != null) && (handler != null)) {
            // A second registration under the same name replaces the earlier handler.
            logLevelHandlerMap.put(componentName, handler);
        }
    }

    /**
     * Processes the incoming set-log-level request by calling the corresponding @link ILogLevelHandler implementations.
     *
     * @param request log-level-request data
     */
    public static void handleLogLevelRequest(SetLogLevelRequest request) {
        if (request == null) {
            return;
        }

        // A request without a service map carries nothing to apply and is dropped after the
        // warning.
        if (request.getServiceLogLevelMap() == null) {
            logger.warn(
                            "Incoming request cannot be handled, since there is no handler. Register a handler by " +
                                            "calling addLogLevelRequestHandler method.");
            return;
        }

        for (Map.Entry<String, Map<String, LogLevel>> stringLogLevelMapEntry : request.getServiceLogLevelMap().entrySet()) {
            // Services without a registered handler are skipped silently, so their levels are
            // neither applied nor reported.
            ILogLevelHandler handler = logLevelHandlerMap.get(stringLogLevelMapEntry.getKey());
            if (handler != null) {
                for (Map.Entry<String, LogLevel> stringLogLevelEntry : stringLogLevelMapEntry.getValue().entrySet()) {
                    // The "<root-logger>" key addresses the root logger. Every other key is passed
                    // on as a package name.
                    if ("<root-logger>".equals(stringLogLevelEntry.getKey())) {
                        handler.handleRootLoggerLogLevelRequest(stringLogLevelEntry.getValue());
                    }
                    else {
                        handler.handlePackageLoggerLogLevelRequest(stringLogLevelEntry.getKey(),
                                        stringLogLevelEntry.getValue());
                    }
                }
            }
        }
    }

    /**
     * Processes the incoming reload-log-config request by calling the corresponding @link ILogLevelHandler
     * implementations.
     *
     * @param request log-level-request data
     */
    public static void handleReloadLogConfigRequest(ReloadLogConfigRequest request) {
        if (request == null) {
            return;
        }
        if (request.getServiceNames() == null) {
            logger.warn(
                            "Incoming request cannot be handled, since there is no handler. Register a handler by " +
                                            "calling addLogLevelRequestHandler method.");
            return;
        }

        // The "<all-services>" marker takes precedence over any other names in the list, and those
        // names are not looked up one by one.
        if (request.getServiceNames().contains("<all-services>")) {
            logLevelHandlerMap.values().forEach(ILogLevelHandler::handleReloadConfigRequest);
        }
        else {
            // Names without a registered handler are ignored.
            for (String componentName : request.getServiceNames()) {
                ILogLevelHandler handler = logLevelHandlerMap.get(componentName);
                if (handler != null) {
                    handler.handleReloadConfigRequest();
                }
            }
        }
    }
}
