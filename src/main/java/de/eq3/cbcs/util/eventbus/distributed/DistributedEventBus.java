package de.eq3.cbcs.util.eventbus.distributed;

import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ServiceProperties;

import io.netty.handler.codec.mqtt.MqttQoS;
import io.vertx.core.Future;
import io.vertx.core.Vertx;
import io.vertx.mqtt.MqttClient;
import io.vertx.mqtt.MqttClientOptions;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bridge from the distributed event bus, an MQTT broker shared by the services, into the local Vert.x event bus:
 * each message published on a subscribed topic reaches the local address of the same name as a JsonObject.
 */
public class DistributedEventBus {

    private static final IEQ3Logger logger = EQ3LoggerFactory.getLogger(DistributedEventBus.class);

    /** client id used when <code>DistributedEventBus.ClientId</code> is unset, made once per process */
    private static final String GENERATED_CLIENT_ID = "eq3-" + UUID.randomUUID();

    /** one broker connection per client id */
    private static final Map<String, Future<MqttClient>> clients = new ConcurrentHashMap<>();

    /** disable default constructor */
    private DistributedEventBus() {
    }

    /**
     * Subscribes the client to the topic on the broker. Must be called on a Vert.x context (e.g. a verticle's
     * start), whose Vertx instance receives the messages.
     *
     * @param clientId client id on the broker
     * @param topic    topic, and local event bus address
     */
    public static void subscribe(String clientId, String topic) {
        Vertx vertx = Vertx.currentContext().owner();
        clients.computeIfAbsent(clientId, id -> connect(vertx, id))
                .onSuccess(client -> client.subscribe(topic, MqttQoS.AT_LEAST_ONCE.value()));
    }

    private static Future<MqttClient> connect(Vertx vertx, String clientId) {
        MqttClient client = MqttClient.create(vertx, new MqttClientOptions().setClientId(clientId));
        client.publishHandler(message -> vertx.eventBus().publish(message.topicName(),
                message.payload().toJsonObject()));
        String host = ServiceProperties.get("DistributedEventBus.Host", "localhost");
        int port = Integer.parseInt(ServiceProperties.get("DistributedEventBus.Port", "1883"));
        return client.connect(port, host).map(client).onFailure(e -> logger.warn(
                "Cannot reach the distributed event bus at " + host + ":" + port, e));
    }

    /**
     * Returns the client id of this process: <code>DistributedEventBus.ClientId</code>, else an id made once.
     *
     * @return the client id
     */
    public static String getDefaultClientId() {
        return ServiceProperties.get("DistributedEventBus.ClientId", GENERATED_CLIENT_ID);
    }
}
