package de.eq3.cbcs.util.logging.loglevelhandler.request;

import de.eq3.cbcs.util.LogLevel;

import java.util.Map;

/**
 * json mapped request to set log levels: service name to a map of package (or "&lt;root-logger&gt;") to level.
 */
public class SetLogLevelRequest {

    private Map<String, Map<String, LogLevel>> serviceLogLevelMap;

    public Map<String, Map<String, LogLevel>> getServiceLogLevelMap() {
        return serviceLogLevelMap;
    }

    public void setServiceLogLevelMap(Map<String, Map<String, LogLevel>> serviceLogLevelMap) {
        this.serviceLogLevelMap = serviceLogLevelMap;
    }
}
