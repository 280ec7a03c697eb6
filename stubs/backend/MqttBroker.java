// Stand-in for the cloud MQTT broker that the app reaches with its client certificate, which cannot be
// had here: Moquette on this machine, over TLS with a server certificate from the backend's CA and
// client certificates required. It keeps what it saw (subscriptions, publishes) and publishes to the app; as the
// gateway, it answers a request for the modem's clients from the ones the backend holds, and a zone's climate override
// with the zone's report of the settings it took.
package backend;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptPublishMessage;
import io.moquette.interception.messages.InterceptSubscribeMessage;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttFixedHeader;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttPublishMessage;
import io.netty.handler.codec.mqtt.MqttPublishVariableHeader;
import io.netty.handler.codec.mqtt.MqttQoS;
import io.netty.handler.ssl.ClientAuth;
import io.netty.handler.ssl.SslContextBuilder;

public class MqttBroker {
    private final Server server = new Server();
    /** Each topic filter that a client subscribed to, and each publish as "topic payload". */
    public final List<String> subscriptions = Collections.synchronizedList(new ArrayList<>());
    public final List<String> published = Collections.synchronizedList(new ArrayList<>());
    /** The ZTE modem's connected clients by band ("wifi24G", "wifi5G"), each with its hostname, mac and ipv4. */
    public final Map<String, List<Map<String, String>>> modemClients = Collections.synchronizedMap(new LinkedHashMap<>());
    /** Each zone's modes as the gateway holds them ("mode", "climateMode", "fanMode", "swingMode"), by zone id. */
    public final Map<String, JsonObject> zoneModes = new java.util.concurrent.ConcurrentHashMap<>();
    /** Whether the gateway answers; an offline one leaves the app's requests unanswered. */
    public volatile boolean gatewayOnline = true;
    private final ExecutorService gateway = Executors.newSingleThreadExecutor();

    MqttBroker(CertificateAuthority ca) throws IOException {
        KeyPair keys = ca.newKeyPair();
        X509Certificate certificate = ca.issue("localhost", keys.getPublic(), true);
        Properties properties = new Properties();
        properties.setProperty("host", "127.0.0.1");
        properties.setProperty("port", "disabled");
        properties.setProperty("websocket_port", "disabled");
        properties.setProperty("ssl_port", "0");
        properties.setProperty("allow_anonymous", "true");
        properties.setProperty("persistence_enabled", "false");
        properties.setProperty("need_client_auth", "true");
        server.startServer(new MemoryConfig(properties), Collections.singletonList(new AbstractInterceptHandler() {
            @Override
            public String getID() {
                return "viva-broker";
            }

            @Override
            public void onSubscribe(InterceptSubscribeMessage message) {
                subscriptions.add(message.getTopicFilter());
            }

            @Override
            public void onPublish(InterceptPublishMessage message) {
                String payload = message.getPayload().toString(StandardCharsets.UTF_8);
                published.add(message.getTopicName() + " " + payload);
                if (gatewayOnline && payload.contains("\"GetZteModemConnectedDevices\"") && message.getTopicName().endsWith("/in")) {
                    JsonObject report = new JsonObject();
                    report.addProperty("type", "ZteModemConnectedDevices");
                    report.addProperty("source", "gateway");
                    report.add("devices", new Gson().toJsonTree(modemClients));
                    answerAsGateway(message.getTopicName(), report);
                }
                if (gatewayOnline && payload.contains("\"ClimateOverride\"") && message.getTopicName().endsWith("/in")) {
                    JsonObject override = new Gson().fromJson(payload, JsonObject.class);
                    if (override.has("zoneId")) {
                        // the zone takes the override and reports its settings
                        JsonObject report = new JsonObject();
                        report.addProperty("type", "ClimateSettingsChange");
                        report.addProperty("source", "zone:" + override.get("zoneId").getAsString());
                        report.addProperty("time", override.get("from").getAsLong());
                        report.add("effectiveTargetTemp", override.get("temperature"));
                        report.add("turnOff", override.get("turnOff"));
                        JsonObject modes = zoneModes.computeIfAbsent(override.get("zoneId").getAsString(), zone -> new JsonObject());
                        for (String key : new String[] {"mode", "climateMode", "fanMode", "swingMode"}) {
                            // a mode that the override leaves empty stays as the zone holds it
                            if (override.has(key) && !override.get(key).isJsonNull() && !"null".equals(override.get(key).getAsString())) {
                                modes.add(key, override.get(key));
                            }
                            if (modes.has(key)) report.add(key, modes.get(key));
                        }
                        if (override.has("lastKeyPressed")) report.add("lastKeyPressed", override.get("lastKeyPressed"));
                        answerAsGateway(message.getTopicName(), report);
                    }
                }
                super.onPublish(message);
            }

            @Override
            public void onSessionLoopError(Throwable error) {
            }
        }), () -> {
            try {
                KeyStore store = KeyStore.getInstance("PKCS12");
                store.load(null, null);
                store.setKeyEntry("broker", keys.getPrivate(), new char[0], new X509Certificate[] {certificate, ca.certificate});
                KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                keyManagers.init(store, new char[0]);
                return SslContextBuilder.forServer(keyManagers).trustManager(ca.certificate).clientAuth(ClientAuth.REQUIRE).build();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, null, null);
    }

    /** The address that the app's MQTT endpoint setting takes. */
    public String endpoint() {
        return "ssl://localhost:" + server.getSslPort();
    }

    /** The gateway's answer to what the app sent on "<gateway>/in", published on "<gateway>/gateway/out" after it. */
    private void answerAsGateway(String inTopic, JsonObject report) {
        String topic = inTopic.replaceFirst("/in$", "/gateway/out");
        gateway.execute(() -> publish(topic, report.toString()));
    }

    /** Publishes a report to everyone subscribed to the topic, as the gateway would. */
    public void publish(String topic, String payload) {
        MqttPublishMessage message = new MqttPublishMessage(new MqttFixedHeader(MqttMessageType.PUBLISH, false, MqttQoS.AT_LEAST_ONCE, false, 0),
                new MqttPublishVariableHeader(topic, 1), Unpooled.copiedBuffer(payload, StandardCharsets.UTF_8));
        server.internalPublish(message, "gateway");
    }

    void stop() {
        gateway.shutdownNow();
        server.stopServer();
    }
}
