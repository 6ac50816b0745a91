/*
 * Tests run-time log level control end to end on one Vertx, where the example service is started
 * once before all tests. All tests share static state: the level file in a temp directory, the
 * Vertx, and Log4j's global logger levels, so each test uses its own package names. Requests go to
 * the local event bus addresses or through an MQTT broker. Their effects show up later, so the
 * tests poll Log4j levels and the level file through await and stored.
 */
package de.eq3.cbcs.util.logging.loglevelhandler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.eq3.cbcs.example.ExampleService;
import de.eq3.cbcs.util.LogLevel;
import de.eq3.cbcs.util.logging.LogLevelPersistence;
import de.eq3.cbcs.util.logging.loglevelhandler.request.ReloadLogConfigRequest;

import io.netty.handler.codec.mqtt.MqttQoS;
import io.vertx.core.Vertx;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.json.DecodeException;
import io.vertx.core.json.JsonObject;
import io.vertx.mqtt.MqttClient;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Run-time log level control as the example service sets it up: one Vertx with both verticles deployed.
 */
class LogLevelControlTest {

    @TempDir
    static Path dir;

    static Path levelFile;

    static Vertx vertx;

    static Level restoredAtStart;

    @BeforeAll
    static void start() throws Exception {
        levelFile = dir.resolve("logLevels");
        // The property must be set before start, since start loads the stored levels from this
        // path.
        System.setProperty("Log.Level.Persistence.File.Path", levelFile.toString());
        // A stored entry for "example" gives start something to restore, so start.pkg should come
        // back as ERROR.
        Files.writeString(levelFile, "{\"entries\":{\"example\":{\"packageLevelMap\":{\"start.pkg\":\"ERROR\"}}}}");
        vertx = Vertx.vertx();
        ExampleService.start(vertx).toCompletionStage().toCompletableFuture().get(10, TimeUnit.SECONDS);
        // Read right after start, before any test changes levels.
        restoredAtStart = LogManager.getLogger("start.pkg").getLevel();
    }

    @AfterAll
    static void stop() throws Exception {
        vertx.close().toCompletionStage().toCompletableFuture().get(10, TimeUnit.SECONDS);
    }

    @Test
    void startRestoresStoredLevelsAndDeploysBothVerticles() {
        assertEquals(Level.ERROR, restoredAtStart);
        // Two deployments are expected: the persistence worker and the request verticle.
        assertEquals(2, vertx.deploymentIDs().size());
    }

    @Test
    void setRequestSetsRootAndPackageLevelsAndSkipsServicesWithoutHandler() {
        vertx.eventBus().send("system/log/level/set/v1", new JsonObject("{\"serviceLogLevelMap\":{"
                + "\"example\":{\"<root-logger>\":\"WARN\",\"set.pkg\":\"DEBUG\"},\"nobody\":{\"skip.pkg\":\"TRACE\"}}}"));
        // Applying the levels and storing them may finish at different times, so the wait covers
        // both.
        await(() -> LogManager.getRootLogger().getLevel() == Level.WARN && stored("example", "set.pkg") != null);
        assertEquals(Level.DEBUG, LogManager.getLogger("set.pkg").getLevel());
        // skip.pkg has no level of its own and inherits the root's WARN, so TRACE here would mean
        // the "nobody" entry had been applied.
        assertEquals(Level.WARN, LogManager.getLogger("skip.pkg").getLevel());
    }

    @Test
    void setRequestIsMergedIntoLevelFileWithTheNewerTimestamp() throws Exception {
        // Seeded with a timestamp of 1 and an entry for another service. The expected merge keeps
        // o.pkg and a.pkg at INFO, turns b.pkg to DEBUG, adds c.pkg as ERROR and raises the
        // timestamp above 1.
        Files.writeString(levelFile, "{\"version\":0,\"activationTimestamp\":1,\"entries\":{"
                + "\"other\":{\"packageLevelMap\":{\"o.pkg\":\"INFO\"}},"
                + "\"example\":{\"packageLevelMap\":{\"a.pkg\":\"INFO\",\"b.pkg\":\"INFO\"}}}}");
        vertx.eventBus().send("system/log/level/set/v1", new JsonObject(
                "{\"serviceLogLevelMap\":{\"example\":{\"b.pkg\":\"DEBUG\",\"c.pkg\":\"ERROR\"}}}"));
        await(() -> "ERROR".equals(stored("example", "c.pkg")));
        assertEquals("INFO", stored("other", "o.pkg"));
        assertEquals("INFO", stored("example", "a.pkg"));
        assertEquals("DEBUG", stored("example", "b.pkg"));
        assertTrue(readLevelFile().getLong("activationTimestamp") > 1);
    }

    @Test
    void loadAndApplyRestoresLevelsAndIgnoresMalformedOrMissingFile() throws Exception {
        Files.writeString(levelFile, "{\"entries\":{\"example\":{\"packageLevelMap\":{\"load.pkg\":\"TRACE\"}}}}");
        LogLevelPersistence.loadAndApply();
        assertEquals(Level.TRACE, LogManager.getLogger("load.pkg").getLevel());

        // LOUD is no LogLevel name, so this file is malformed. Then the file is deleted, and
        // load.pkg must keep TRACE through both loads.
        Files.writeString(levelFile, "{\"entries\":{\"example\":{\"packageLevelMap\":{\"load.pkg\":\"LOUD\"}}}}");
        LogLevelPersistence.loadAndApply();
        Files.delete(levelFile);
        LogLevelPersistence.loadAndApply();
        assertEquals(Level.TRACE, LogManager.getLogger("load.pkg").getLevel());
    }

    @Test
    void reloadRequestRestoresConfiguredLevelsAndDeletesLevelFile() {
        vertx.eventBus().send("system/log/level/set/v1", new JsonObject(
                "{\"serviceLogLevelMap\":{\"example\":{\"<root-logger>\":\"ERROR\",\"reload.pkg\":\"TRACE\"}}}"));
        await(() -> "TRACE".equals(stored("example", "reload.pkg")));
        assertEquals(Level.ERROR, LogManager.getRootLogger().getLevel());

        vertx.eventBus().send("system/log/config/reload/v1", new JsonObject("{\"serviceNames\":[\"example\"]}"));
        // Expects the root level to return to INFO from the configuration file and the level file
        // to be deleted.
        await(() -> LogManager.getRootLogger().getLevel() == Level.INFO && !Files.exists(levelFile));
        // reload.pkg now carries no level of its own and reports the root's INFO.
        assertEquals(Level.INFO, LogManager.getLogger("reload.pkg").getLevel());
    }

    @Test
    void reloadForAllServicesReachesEveryHandlerAndSkipsUnknownNames() {
        // Handlers go straight into the registry, with no event bus in between, so each reload
        // call is counted at once.
        CountingHandler first = new CountingHandler();
        CountingHandler second = new CountingHandler();
        LogLevelHandlerRegistry.addLogLevelRequestHandler("first", first);
        LogLevelHandlerRegistry.addLogLevelRequestHandler("second", second);
        ReloadLogConfigRequest request = new ReloadLogConfigRequest();

        // "unknown" has no handler and is passed over without an error.
        request.setServiceNames(List.of("second", "unknown"));
        LogLevelHandlerRegistry.handleReloadLogConfigRequest(request);
        assertEquals(0, first.reloads);
        assertEquals(1, second.reloads);

        // "<all-services>" reaches every handler. Although "second" is also named, its count only
        // goes from 1 to 2, so each call reloads a handler at most once.
        request.setServiceNames(List.of("<all-services>", "second"));
        LogLevelHandlerRegistry.handleReloadLogConfigRequest(request);
        assertEquals(1, first.reloads);
        assertEquals(2, second.reloads);
    }

    @Test
    void setRequestPublishedOnTheBrokerReachesTheVerticle() throws Exception {
        // Needs an MQTT broker listening on localhost:1883.
        MqttClient client = MqttClient.create(vertx);
        client.connect(1883, "localhost").toCompletionStage().toCompletableFuture().get(10, TimeUnit.SECONDS);
        Buffer request = Buffer.buffer("{\"serviceLogLevelMap\":{\"example\":{\"mqtt.pkg\":\"DEBUG\"}}}");
        // the verticle subscribes asynchronously: publish until the level shows
        for (int i = 0; i < 50 && LogManager.getLogger("mqtt.pkg").getLevel() != Level.DEBUG; i++) {
            // AT_MOST_ONCE messages sent before the verticle has subscribed are lost, so
            // publishing is repeated up to 50 times, 200 ms apart.
            client.publish("system/log/level/set/v1", request, MqttQoS.AT_MOST_ONCE, false, false);
            Thread.sleep(200);
        }
        client.disconnect().toCompletionStage().toCompletableFuture().get(10, TimeUnit.SECONDS);
        assertEquals(Level.DEBUG, LogManager.getLogger("mqtt.pkg").getLevel());
        await(() -> "DEBUG".equals(stored("example", "mqtt.pkg")));
    }

    /**
     * Polls up to 100 times at 100 ms intervals, about 10 seconds, then asserts once more so a
     * timeout fails the test.
     */
    private static void await(BooleanSupplier condition) {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(100);
            }
            catch (InterruptedException e) {
                // Restores the interrupt status that sleep cleared.
                Thread.currentThread().interrupt();
            }
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Returns null when the file is missing, for example after a reload deletes it, or when it
     * isn't valid JSON.
     */
    private static JsonObject readLevelFile() {
        try {
            return new JsonObject(Files.readString(levelFile));
        }
        catch (IOException | DecodeException e) {
            return null;
        }
    }

    /**
     * Returns the stored level name, or null when the file or the service's entry is absent.
     */
    private static String stored(String service, String packageName) {
        JsonObject file = readLevelFile();
        JsonObject entry = file == null ? null : file.getJsonObject("entries").getJsonObject(service);
        return entry == null ? null : entry.getJsonObject("packageLevelMap").getString(packageName);
    }

    /**
     * Ignores level requests and only counts reload calls.
     */
    private static class CountingHandler implements ILogLevelHandler {

        int reloads;

        @Override
        public void handleRootLoggerLogLevelRequest(LogLevel logLevel) {
        }

        @Override
        public void handlePackageLoggerLogLevelRequest(String packageName, LogLevel logLevel) {
        }

        @Override
        public void handleReloadConfigRequest() {
            reloads++;
        }
    }
}
