package de.eq3.cbcs.util.logging;

import de.eq3.cbcs.util.LogLevel;

import java.util.HashMap;
import java.util.Map;

/**
 * json mapped entry of the log level persistence: the package levels of one service.
 */
public class LogLevelPersistenceEntry {

    /** key represents the package (or "&lt;root-logger&gt;"), value its level */
    private Map<String, LogLevel> packageLevelMap = new HashMap<>();

    /** ctor for json mapping */
    public LogLevelPersistenceEntry() {
    }

    /**
     * ctor
     *
     * @param packageLevelMap package levels of the service
     */
    public LogLevelPersistenceEntry(Map<String, LogLevel> packageLevelMap) {
        this.packageLevelMap = packageLevelMap;
    }

    /**
     * The other entry's packages override or add to this one's, the rest stay.
     *
     * @param other the newer entry
     */
    public void updateWith(LogLevelPersistenceEntry other) {
        packageLevelMap.putAll(other.getPackageLevelMap());
    }

    public Map<String, LogLevel> getPackageLevelMap() {
        return packageLevelMap;
    }

    public void setPackageLevelMap(Map<String, LogLevel> packageLevelMap) {
        this.packageLevelMap = packageLevelMap;
    }
}
