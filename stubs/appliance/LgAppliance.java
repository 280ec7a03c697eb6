// Plain stand-in for an LG air conditioner in setup mode (a device), on this machine: the T2 protocol of its soft
// access point (JSON requests {"type":"request","cmd":…,"data":{…}} over TCP, answered in kind), at the address that
// the "lg.appliance.address" setting points the app at. It tells its product info, takes the certificate's one-time
// password, lists the home networks it sees, joins one when given its password, and on release goes online at the
// ThinQ server (thinq/device/online) with that password, as the real appliance does through its cloud.
package appliance;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class LgAppliance {
    private final ServerSocket server;
    private final String thinq;
    public final String uuid;
    /** The home networks around it: their password, by SSID. */
    public final Map<String, String> networks = Collections.synchronizedMap(new LinkedHashMap<>());
    /** The certificate's one-time password (setCertInfo), the home network it joined (setApInfo), and whether ThinQ took it online. */
    public volatile String otp;
    public volatile String joined;
    public volatile boolean online;

    /** An appliance whose cloud is the ThinQ server at thinqUrl (ending in "/"). */
    public LgAppliance(String thinqUrl, String uuid) throws IOException {
        this.thinq = thinqUrl;
        this.uuid = uuid;
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    new Thread(() -> serve(socket)).start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    /** host:port, as the "lg.appliance.address" setting takes it. */
    public String address() {
        return server.getInetAddress().getHostAddress() + ":" + server.getLocalPort();
    }

    public void stop() throws IOException {
        server.close();
    }

    /** Answers each request on the connection until the app closes it. */
    private void serve(Socket socket) {
        try (Socket s = socket; InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
            StringBuilder message = new StringBuilder();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) > -1) {
                message.append(new String(buffer, 0, count, StandardCharsets.UTF_8));
                JsonObject request;
                try {
                    request = JsonParser.parseString(message.toString()).getAsJsonObject();
                } catch (RuntimeException incomplete) {
                    continue;
                }
                message.setLength(0);
                JsonObject answer = new JsonObject();
                answer.addProperty("type", "response");
                answer.add("cmd", request.get("cmd"));
                answer.add("data", answer(request.get("cmd").getAsString(), request.getAsJsonObject("data")));
                out.write(answer.toString().getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (IOException closed) {
            // the app closed the connection
        }
    }

    private com.google.gson.JsonElement answer(String cmd, JsonObject data) {
        JsonObject result = new JsonObject();
        result.addProperty("result", "000");
        switch (cmd) {
            case "getDeviceInfo":
                result.addProperty("uuid", uuid);
                result.addProperty("countryCode", "IT");
                result.addProperty("deviceType", "401");
                result.addProperty("modelName", "AC-T2");
                result.addProperty("softwareVer", "1.0.0");
                result.addProperty("protocolVer", "2.0");
                result.addProperty("encrypt_val", Base64.getEncoder().encodeToString(uuid.getBytes(StandardCharsets.UTF_8)));
                return result;
            case "setCertInfo":
                otp = data.get("otp").getAsString();
                return result;
            case "apScanList": {
                JsonArray list = new JsonArray();
                synchronized (networks) {
                    int rssi = -40;
                    for (String ssid : networks.keySet()) {
                        JsonObject ap = new JsonObject();
                        ap.addProperty("ssid", ssid);
                        ap.addProperty("rssi", String.valueOf(rssi -= 5));
                        ap.addProperty("security", "WPA2");
                        list.add(ap);
                    }
                }
                return list;
            }
            case "setApInfo": {
                // told in its error-code form: "000" when the password is the network's
                String ssid = decode(data.get("ssid").getAsString());
                JsonObject reply = new JsonObject();
                boolean known = decode(data.get("password").getAsString()).equals(networks.get(ssid));
                reply.addProperty("errorCode", known ? "000" : "003");
                if (known) joined = ssid;
                return reply;
            }
            case "releaseDev": {
                // it leaves setup mode: on the home network it goes online at ThinQ with the certificate's password
                JsonObject device = new JsonObject();
                device.addProperty("uuid", uuid);
                device.addProperty("otp", otp);
                Request request = new Request.Builder().url(thinq + "device/online")
                        .post(RequestBody.create(MediaType.get("application/json"), new Gson().toJson(device))).build();
                if (joined != null && otp != null) {
                    try (Response answer = new OkHttpClient().newCall(request).execute()) {
                        online = answer.isSuccessful();
                    } catch (IOException e) {
                        online = false;
                    }
                }
                return result;
            }
            default:
                return result;
        }
    }

    private static String decode(String base64) {
        return new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8);
    }
}
