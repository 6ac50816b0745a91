/*
 * Keeps per-service package log levels as a JSON file at the path from the
 * "Log.Level.Persistence.File.Path" property, with "/etc/logLevels" as the default.
 * writeOrUpdate(SetLogLevelRequest) builds a new instance stamped with the current time, merges it
 * into whatever the file already holds, and rewrites the file. loadAndApply reads that file at a
 * later point, turns it back into a SetLogLevelRequest and hands it to LogLevelHandlerRegistry.
 * delete removes the file, so a following loadAndApply applies nothing.
 */
package de.eq3.cbcs.util.logging;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.ObjectWriter;

import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.LogLevel;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.util.logging.loglevelhandler.LogLevelHandlerRegistry;
import de.eq3.cbcs.util.logging.loglevelhandler.request.SetLogLevelRequest;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermission;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * json mapped class for persistence of log levels. Can be updated, written or read from
 * file.
 */
public class LogLevelPersistence {

    /**
     * LOGGER for internal usage
     */
    private static final IEQ3Logger logger = EQ3LoggerFactory.getLogger(LogLevelPersistence.class);

    /** version of data object */
    private int version = 0;

    /** timestamp of the last activation */
    private long activationTimestamp;

    /** key represents servicename, value represents a map of loglevel entries */
    private Map<String, LogLevelPersistenceEntry> entries = new HashMap<>();

    /**
     * Load persistence data from file and apply it.
     */
    @JsonIgnore
    public static void loadAndApply() {
        // loadFromFile returns null when the file is missing, unreadable or cannot be parsed, and
        // in that case no request is sent to the registry.
        LogLevelPersistence persistence = loadFromFile();
        if (persistence != null) {
            SetLogLevelRequest request = persistence.toLogLevelRequest();
            // Only services that already have a handler registered in LogLevelHandlerRegistry get
            // their levels applied; the registry skips entries for other service names.
            LogLevelHandlerRegistry.handleLogLevelRequest(request);
        }
    }

    @JsonIgnore
    private static LogLevelPersistence loadFromFile() {
        // delete and writeToFile use the same property key and default, so all three methods work
        // on the same file.
        String logLevelFilePath = ServiceProperties.get("Log.Level.Persistence.File.Path", "/etc/logLevels");
        Path path = Path.of(logLevelFilePath);
        // A missing file is not readable, so a first run returns null without logging a warning.
        if (Files.isReadable(path)) {
            ObjectReader objectReader = new ObjectMapper().readerFor(LogLevelPersistence.class);
            try {
                // Malformed JSON also lands in the IOException branch, because Jackson's parse
                // exceptions extend IOException; it is logged and null is returned.
                return objectReader.readValue(Files.newInputStream(path, StandardOpenOption.READ));
            }
            catch (IOException | ClassCastException e) {
                logger.warn("Caught exception while reading log level persistence.", e);
            }
        }
        return null;
    }

    /** delete log level persistence file */
    public static void delete() {
        String logLevelFilePath = ServiceProperties.get("Log.Level.Persistence.File.Path", "/etc/logLevels");
        Path path = Path.of(logLevelFilePath);
        try {
            // A file that is already absent is a no-op here rather than an error.
            Files.deleteIfExists(path);
        }
        catch (IOException e) {
            logger.warn("Caught exception while deleting log level persistence.", e);
        }
    }

    /**
     * mapping from this object to a @link SetLogLevelRequest object
     *
     * @return the corresponding request object
     */
    public SetLogLevelRequest toLogLevelRequest() {
        Map<String, Map<String, LogLevel>> logLevelMap = new HashMap<>();
        // Keys are service names and values are each entry's package-to-level map, for example
        // {"svcA": {"com.example": level}}.
        for (Map.Entry<String, LogLevelPersistenceEntry> stringLogLevelPersistenceEntry : entries.entrySet()) {
            logLevelMap.put(stringLogLevelPersistenceEntry.getKey(),
                    stringLogLevelPersistenceEntry.getValue().getPackageLevelMap());
        }

        SetLogLevelRequest setLogLevelRequest = new SetLogLevelRequest();
        setLogLevelRequest.setServiceLogLevelMap(logLevelMap);

        return setLogLevelRequest;
    }

    @JsonIgnore
    private static void writeToFile(LogLevelPersistence logLevelPersistence) {
        // Null input writes nothing and leaves any existing file as it is.
        if (logLevelPersistence == null) {
            return;
        }
        String logLevelFilePath = ServiceProperties.get("Log.Level.Persistence.File.Path", "/etc/logLevels");
        Path path = Path.of(logLevelFilePath);
        try {
            ObjectWriter writer = new ObjectMapper().writerFor(LogLevelPersistence.class);
            // With no open options the file is created, or truncated if it exists, so the merged
            // object fully replaces the earlier contents.
            OutputStream outStream = Files.newOutputStream(path);
            writer.writeValue(outStream, logLevelPersistence);
            // Permissions are set after the data is written: read-write for owner and group,
            // read-only for others. On a file system without POSIX attributes this throws
            // UnsupportedOperationException, which is caught below after the data has already been
            // stored.
            Files.setPosixFilePermissions(path, Set.of(
                    PosixFilePermission.OWNER_READ,
                    PosixFilePermission.OWNER_WRITE,
                    PosixFilePermission.GROUP_READ,
                    PosixFilePermission.GROUP_WRITE,
                    PosixFilePermission.OTHERS_READ));
        }
        catch (IOException | ClassCastException | UnsupportedOperationException e) {
            logger.warn("Caught exception while writing log level persistence.", e);
        }
    }

    @JsonIgnore
    private static void writeOrUpdate(LogLevelPersistence logLevelPersistence) {
        // Reading first turns the write into a merge, so services absent from the incoming request
        // keep their stored levels. If nothing can be read, the incoming object is written on its
        // own.
        LogLevelPersistence existingPersistence = LogLevelPersistence.loadFromFile();
        if (existingPersistence != null) {
            existingPersistence.updateWith(logLevelPersistence);
            writeToFile(existingPersistence);
        }
        else {
            writeToFile(logLevelPersistence);
        }
    }

    /**
     * Entries are merged and the newer activationTimestamp is taken; version keeps the value read
     * from the file. A service present in both is merged entry by entry, a new service is added,
     * and the others stay untouched.
     */
    private void updateWith(LogLevelPersistence other) {
        // The incoming timestamp overwrites the stored one; when called from
        // writeOrUpdate(SetLogLevelRequest) it is the current time.
        activationTimestamp = other.getActivationTimestamp();
        for (Map.Entry<String, LogLevelPersistenceEntry> otherEntry : other.getEntries().entrySet()) {
            LogLevelPersistenceEntry existingEntry = entries.get(otherEntry.getKey());
            if (existingEntry != null) {
                existingEntry.updateWith(otherEntry.getValue());
            }
            else {
                // A service not yet stored gets the incoming entry object itself.
                entries.put(otherEntry.getKey(), otherEntry.getValue());
            }
        }
    }

    /**
     * Persists the log levels of the incoming request, merged into any existing persistence data.
     *
     * @param setLogLevelRequest incoming request
     */
    @JsonIgnore
    public static void writeOrUpdate(SetLogLevelRequest setLogLevelRequest) {
        // The version of this new object stays 0, and it reaches the file only when no existing
        // file could be read.
        LogLevelPersistence logLevelPersistence = new LogLevelPersistence();
        logLevelPersistence.setActivationTimestamp(System.currentTimeMillis());

        Map<String, LogLevelPersistenceEntry> persistenceEntryMap = new HashMap<>();
        // The request's service map is iterated without a null check, so callers must pass a
        // request whose service map is set.
        for (Map.Entry<String, Map<String, LogLevel>> requestMapEntry : setLogLevelRequest.getServiceLogLevelMap().entrySet
                ()) {
            // Each service's package map is wrapped in a LogLevelPersistenceEntry, the form the
            // file stores.
            persistenceEntryMap.put(requestMapEntry.getKey(), new LogLevelPersistenceEntry(requestMapEntry.getValue()));
        }
        logLevelPersistence.setEntries(persistenceEntryMap);
        // Resolves to the private overload that takes a LogLevelPersistence, which does the load,
        // merge and write.
        LogLevelPersistence.writeOrUpdate(logLevelPersistence);
    }

    /**
     * These public getters and setters define the JSON properties version, activationTimestamp and
     * entries that Jackson reads and writes.
     */
    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public long getActivationTimestamp() {
        return activationTimestamp;
    }

    public void setActivationTimestamp(long activationTimestamp) {
        this.activationTimestamp = activationTimestamp;
    }

    public Map<String, LogLevelPersistenceEntry> getEntries() {
        return entries;
    }

    public void setEntries(Map<String, LogLevelPersistenceEntry> entries) {
        this.entries = entries;
    }
}
