/*
 * Listens on two event-bus addresses, one for set-log-level requests and one for reload-log-config
 * requests, and registers the same address names with DistributedEventBus under the client id. For
 * each non-null JSON body it first sends the raw JSON to
 * SetLogLevelRequestPersistenceHandlerWorker, then applies the request in this process through
 * LogLevelHandlerRegistry. The change is therefore both stored for later runs and active right
 * away.
 */
package de.eq3.cbcs.util.logging.loglevelhandler;

import static de.eq3.cbcs.util.logging.loglevelhandler.SetLogLevelRequestPersistenceHandlerWorker.EVENT_BUS_RELOAD_LOG_CONFIG_PERSISTENCE;
import static de.eq3.cbcs.util.logging.loglevelhandler.SetLogLevelRequestPersistenceHandlerWorker.EVENT_BUS_SET_LOG_LEVEL_PERSISTENCE;

import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.eventbus.distributed.DistributedEventBus;
import de.eq3.cbcs.util.logging.loglevelhandler.request.ReloadLogConfigRequest;
import de.eq3.cbcs.util.logging.loglevelhandler.request.SetLogLevelRequest;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.json.JsonObject;

/**
 * Handler verticle for the set log level request.
 * (see <code>SetLogLevelRequest</code>)
 */
public class SetLogLevelRequestHandlerVerticle extends AbstractVerticle {

    IEQ3Logger logger = EQ3LoggerFactory.getLogger(getClass());

    @Override
    public void start() throws Exception {
        super.start();

        // The body is cast to JsonObject and mapped to the request type with mapTo; a null body is
        // ignored and nothing is forwarded.
        vertx.eventBus().consumer("system/log/level/set/v1", event -> {
            JsonObject requestJson = (JsonObject) event.body();
            if (requestJson != null) {
                SetLogLevelRequest setLogLevelRequest = requestJson.mapTo(SetLogLevelRequest.class);

                // The raw JSON goes to SetLogLevelRequestPersistenceHandlerWorker. It is sent before
                // the levels are applied here.
                vertx.eventBus().send(EVENT_BUS_SET_LOG_LEVEL_PERSISTENCE, requestJson);
                LogLevelHandlerRegistry.handleLogLevelRequest(setLogLevelRequest);
            }
        });
        DistributedEventBus.subscribe(getClientId(), "system/log/level/set/v1");

        vertx.eventBus().consumer("system/log/config/reload/v1", event -> {
            JsonObject requestJson = (JsonObject) event.body();
            if (requestJson != null) {
                ReloadLogConfigRequest reloadLogConfigRequest = requestJson.mapTo(ReloadLogConfigRequest.class);

                // The worker deletes the persistence file when it gets this message, so levels
                // stored earlier are not reapplied at the next load.
                vertx.eventBus().send(EVENT_BUS_RELOAD_LOG_CONFIG_PERSISTENCE, requestJson);

                LogLevelHandlerRegistry.handleReloadLogConfigRequest(reloadLogConfigRequest);
            }
        });
        DistributedEventBus.subscribe(getClientId(), "system/log/config/reload/v1");

        logger.info("SYSTEM: {} Verticle or Worker started", getClass().getSimpleName());
    }

    /**
     * Protected so a subclass can supply another client id; both subscriptions use this value.
     */
    protected String getClientId() {
        return DistributedEventBus.getDefaultClientId();
    }
}
