// Plain stand-in for the A218 IP camera's LAN side (a device is not rebuilt here), on this machine over OkHttp's
// MockWebServer. The camera SDK's stand-in (garnorex/ipcsdk/NativeLibrary) finds it at the address that the
// "ipc.lan" setting names and speaks to it over plain HTTP: its description, the Wi-Fi networks it sees, a bind
// (it joins the home network when the password is the network's, then registers with its cloud, the backend
// stand-in's ipc/bind), a client login with its P2P password, the on-screen-display switch, a firmware update (it
// runs the version sent and reports it to its cloud), and its media: one I420 video frame, 20 ms of 16-bit PCM at
// 8 kHz, or a JPEG snapshot, of a solid picture.
package camera;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

public class IpCamera extends Dispatcher {
    private final MockWebServer server = new MockWebServer();
    private final Gson gson = new Gson();
    private final String cloud;
    public final String uid;
    public final String mac;
    public final String p2pId;
    public final String p2pPassword;
    /** The Wi-Fi networks around the camera: their password, by SSID. */
    public final Map<String, String> networks = Collections.synchronizedMap(new LinkedHashMap<>());
    /** The home network that the camera joined, and the session that bound it; null until a bind. */
    public volatile String joined;
    public volatile String boundSession;
    public volatile boolean osd = true;
    /** The firmware version it runs, and the size of the last firmware file it was sent. */
    public volatile String firmware = "1.0.0";
    public volatile long firmwareSize;
    public final int width = 64, height = 48;
    private long pts;

    /** A camera whose cloud is the backend at cloudUrl (ending in "/"). */
    public IpCamera(String cloudUrl, String uid, String p2pPassword) {
        this.cloud = cloudUrl;
        this.uid = uid;
        this.mac = "a4b1c2d3e4f5";
        this.p2pId = "P2P-" + uid;
        this.p2pPassword = p2pPassword;
        server.setDispatcher(this);
    }

    public IpCamera start() throws IOException {
        server.start();
        return this;
    }

    public void stop() throws IOException {
        server.shutdown();
    }

    /** host:port, as the "ipc.lan" setting takes it. */
    public String address() {
        return server.getHostName() + ":" + server.getPort();
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        switch (request.getRequestUrl().encodedPath().substring(1)) {
            case "search": {
                JsonObject device = new JsonObject();
                device.addProperty("devip", server.getHostName());
                device.addProperty("devmac", mac);
                device.addProperty("devuid", uid);
                device.addProperty("devp2pid", p2pId);
                device.addProperty("devbindport", server.getPort());
                device.addProperty("devmodel", "A218");
                device.addProperty("devname", "A218-" + uid);
                device.addProperty("devbinded", boundSession == null ? 0 : 1);
                return json(device);
            }
            case "wifi": {
                JsonObject list = new JsonObject();
                synchronized (networks) {
                    int signal = 90;
                    for (String ssid : networks.keySet()) list.addProperty(ssid, signal -= 10);
                }
                return json(list);
            }
            case "bind": {
                JsonObject bind = body(request);
                String ssid = bind.has("ssid") ? bind.get("ssid").getAsString() : "";
                if (!networks.containsKey(ssid) || !networks.get(ssid).equals(bind.has("password") ? bind.get("password").getAsString() : null)) {
                    return new MockResponse().setResponseCode(401);
                }
                joined = ssid;
                JsonObject registration = new JsonObject();
                registration.addProperty("session", bind.get("userId").getAsString());
                registration.addProperty("deviceId", uid);
                registration.addProperty("mac", mac);
                registration.addProperty("p2pId", p2pId);
                registration.addProperty("p2pPwd", p2pPassword);
                registration.addProperty("fwVersion", firmware);
                int code = report("ipc/bind", registration);
                if (code == 200) boundSession = bind.get("userId").getAsString();
                return new MockResponse().setResponseCode(code);
            }
            case "ota": {
                firmwareSize = request.getBodySize();
                if (firmwareSize == 0) return new MockResponse().setResponseCode(400);
                firmware = request.getRequestUrl().queryParameter("version");
                JsonObject update = new JsonObject();
                update.addProperty("deviceId", uid);
                update.addProperty("version", firmware);
                return new MockResponse().setResponseCode(report("ipc/firmware", update));
            }
            case "login":
                return new MockResponse().setResponseCode(p2pPassword.equals(body(request).get("password").getAsString()) ? 200 : 403);
            case "osd":
                osd = body(request).get("osd").getAsInt() != 0;
                return new MockResponse();
            case "video": {
                // a solid frame: Y, then the quarter-size U and V planes
                byte[] frame = new byte[width * height * 3 / 2];
                java.util.Arrays.fill(frame, 0, width * height, (byte) 120);
                java.util.Arrays.fill(frame, width * height, frame.length, (byte) 200);
                return media(frame, 40);
            }
            case "audio": {
                byte[] pcm = new byte[320];
                for (int i = 0; i < pcm.length; i += 2) pcm[i + 1] = (byte) (i % 8 < 4 ? 16 : -16);
                // 16-bit mono PCM at 8 kHz
                return media(pcm, 20).setHeader("Rate", 8000).setHeader("Bits", 16).setHeader("Channels", 1);
            }
            case "snapshot": {
                java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB);
                java.awt.Graphics graphics = image.getGraphics();
                graphics.setColor(java.awt.Color.GRAY);
                graphics.fillRect(0, 0, width, height);
                ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                try {
                    javax.imageio.ImageIO.write(image, "jpg", jpeg);
                } catch (IOException e) {
                    return new MockResponse().setResponseCode(500);
                }
                return new MockResponse().setBody(new Buffer().write(jpeg.toByteArray()));
            }
            default:
                return new MockResponse().setResponseCode(404);
        }
    }

    /** Tells the camera's cloud; its HTTP status, or 503 when it did not answer. */
    private int report(String call, JsonObject body) {
        Request request = new Request.Builder().url(cloud + call).post(RequestBody.create(MediaType.get("application/json"), body.toString())).build();
        try (Response answer = new OkHttpClient().newCall(request).execute()) {
            return answer.code();
        } catch (IOException e) {
            return 503;
        }
    }

    /** A media frame, stamped with the camera's clock advanced by the frame's length in ms. */
    private synchronized MockResponse media(byte[] data, int ms) {
        pts += ms;
        return new MockResponse().setHeader("Pts", pts).setHeader("Width", width).setHeader("Height", height).setBody(new Buffer().write(data));
    }

    private JsonObject body(RecordedRequest request) {
        return gson.fromJson(request.getBody().readUtf8(), JsonObject.class);
    }

    private MockResponse json(JsonObject body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(gson.toJson(body));
    }
}
