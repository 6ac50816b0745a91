/*
 * Handles the file side of log level changes for messages from SetLogLevelRequestHandlerVerticle.
 * A set request is mapped back to SetLogLevelRequest and merged into the persistence file with
 * LogLevelPersistence.writeOrUpdate. A reload request deletes that file. File I/O therefore runs
 * in these consumers, apart from the verticle that applies the levels.
 */
package de.eq3.cbcs.util.logging.loglevelhandler;

import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.logging.LogLevelPersistence;
import de.eq3.cbcs.util.logging.loglevelhandler.request.SetLogLevelRequest;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.json.JsonObject;

/**
 * Handler verticle to handle the persistence of incoming set log level request.
 */
public class SetLogLevelRequestPersistenceHandlerWorker extends AbstractVerticle {

    IEQ3Logger logger = EQ3LoggerFactory.getLogger(getClass());

    /**
     * The addresses that SetLogLevelRequestHandlerVerticle sends to.
     */
    public static final String EVENT_BUS_SET_LOG_LEVEL_PERSISTENCE = "eventbus.log.level.persistence";

    public static final String EVENT_BUS_RELOAD_LOG_CONFIG_PERSISTENCE = "eventbus.log.config.reload";

    @Override
    public void start() throws Exception {
        super.start();

        vertx.eventBus().consumer(EVENT_BUS_SET_LOG_LEVEL_PERSISTENCE, event -> {
            // The body is cast straight to JsonObject; the verticle only sends bodies it has
            // already checked for null.
            SetLogLevelRequest setLogLevelRequest = ((JsonObject) event.body()).mapTo(SetLogLevelRequest.class);
            LogLevelPersistence.writeOrUpdate(setLogLevelRequest);
        });

        vertx.eventBus().consumer(EVENT_BUS_RELOAD_LOG_CONFIG_PERSISTENCE, event -> {
            // The message content is not read, so any reload request, even one naming a single
            // service, removes the stored levels of every service.
            LogLevelPersistence.delete();
        });

        logger.info("SYSTEM: {} Verticle or Worker started", getClass().getSimpleName());
    }
}
