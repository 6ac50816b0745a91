package de.eq3.cbcs.example;

import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.util.logging.LogLevelPersistence;
import de.eq3.cbcs.util.logging.loglevelhandler.DefaultLogLevelRequestHandler;
import de.eq3.cbcs.util.logging.loglevelhandler.LogLevelHandlerRegistry;
import de.eq3.cbcs.util.logging.loglevelhandler.SetLogLevelRequestHandlerVerticle;
import de.eq3.cbcs.util.logging.loglevelhandler.SetLogLevelRequestPersistenceHandlerWorker;

import io.vertx.core.DeploymentOptions;
import io.vertx.core.Future;
import io.vertx.core.ThreadingModel;
import io.vertx.core.Vertx;

/**
 * Example service: takes part in run-time log level control under the service name "example" and logs an INFO
 * and a WARN line every few seconds, so a changed level shows in its output.
 */
public class ExampleService {

    /** the name this service registers its handler under */
    public static final String SERVICE_NAME = "example";

    private static final IEQ3Logger logger = EQ3LoggerFactory.getLogger(ExampleService.class);

    /**
     * Starts the service.
     *
     * @param args unused
     */
    public static void main(String[] args) {
        Vertx vertx = Vertx.vertx();
        start(vertx);
        vertx.setPeriodic(3000, id -> {
            logger.info("INFO line of service {}", SERVICE_NAME);
            logger.warn("WARN line of service " + SERVICE_NAME);
        });
    }

    /**
     * The service's part: registers its handler, restores the stored levels and deploys the two verticles.
     *
     * @param vertx the service's Vertx instance
     * @return completes when both verticles are deployed
     */
    public static Future<String> start(Vertx vertx) {
        LogLevelHandlerRegistry.addLogLevelRequestHandler(SERVICE_NAME,
                new DefaultLogLevelRequestHandler(ServiceProperties.get("Log.Log4j2.Configfile")));
        LogLevelPersistence.loadAndApply();
        return vertx.deployVerticle(new SetLogLevelRequestPersistenceHandlerWorker(),
                        new DeploymentOptions().setThreadingModel(ThreadingModel.WORKER))
                .compose(id -> vertx.deployVerticle(new SetLogLevelRequestHandlerVerticle()));
    }
}
