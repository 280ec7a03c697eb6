// Plain stand-in for the camera SDK's native library (libnative-lib.so, not to be had), as a Robolectric shadow of
// IpcSDKManager's native methods (robolectric.properties names it and instruments com.garnorex.ipcsdk, whose
// System.loadLibrary Robolectric then skips). It does the SDK's work against stand-ins on this machine: the cloud
// session (Login, UnbindDevice) at the address that Login is given (the backend stand-in's ipc/*), and the camera
// on the LAN (camera/IpCamera), which it looks for at the host:port that the "ipc.lan" system property names, where
// the real SDK broadcasts. A client (ClientCreate) reaches its camera by P2P id on the LAN with its password, and
// sends it firmware updates.
// Only the methods that the app calls are here; the others keep Robolectric's default (nothing done, 0 or null).
package garnorex.ipcsdk;

import com.garnorex.ipcsdk.BindConfig;
import com.garnorex.ipcsdk.FrameObj;
import com.garnorex.ipcsdk.IpcSDKManager;
import com.garnorex.ipcsdk.PictureObj;
import com.garnorex.ipcsdk.SearchDevice;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(IpcSDKManager.class)
public class NativeLibrary {
    private static final int ERROR = -1;
    private static final Gson gson = new Gson();
    private static final OkHttpClient http = new OkHttpClient();

    @RealObject
    private IpcSDKManager sdk;
    private String cloud;
    private final List<SearchDevice> found = new ArrayList<>();
    /** The clients that ClientCreate made, by id: the camera's P2P id and password, and its address once logged in. */
    private final List<String[]> clients = new ArrayList<>();

    @Implementation
    protected int ClientInit(String path) {
        return 0;
    }

    @Implementation
    protected int Initialize(String config, int configLength) {
        return gson.fromJson(config, JsonObject.class).has("log") ? 0 : ERROR;
    }

    /** The cloud session's token for the app's customer and token, or "" when the cloud refuses them. */
    @Implementation
    protected String Login(String json, int disconnectedSeconds) {
        JsonObject login = gson.fromJson(json, JsonObject.class);
        cloud = "http://" + login.get("ip").getAsString() + ":" + login.get("port").getAsInt() + "/";
        String answer = post(cloud + "ipc/login", login);
        return answer == null ? "" : gson.fromJson(answer, JsonObject.class).get("session").getAsString();
    }

    @Implementation
    protected int Logout(String sdkLoginToken) {
        return 0;
    }

    @Implementation
    protected int ClientSearchStart(int existenceDay) {
        synchronized (found) {
            found.clear();
        }
        return 0;
    }

    @Implementation
    protected int ClientSearchStop() {
        return 0;
    }

    /** Adds the cameras that answer on the LAN (each host:port of the comma-separated "ipc.lan") to the list; their number. */
    @Implementation
    protected int ClientSearch(List<SearchDevice> searchDeviceList) {
        String lan = System.getProperty("ipc.lan");
        int count = 0;
        for (String host : lan == null ? new String[0] : lan.split(",")) {
            String answer = get("http://" + host + "/search");
            if (answer == null) continue;
            SearchDevice device = gson.fromJson(answer, SearchDevice.class);
            synchronized (found) {
                found.removeIf(known -> known.devuid.equals(device.devuid));
                found.add(device);
            }
            searchDeviceList.add(device);
            count++;
        }
        return count;
    }

    /** Asks the camera found last for the networks it sees; each comes back through getWiFiList. */
    @Implementation
    protected int SearchGetWiFiList() {
        String camera = lastFound();
        if (camera == null) return ERROR;
        new Thread(() -> {
            String answer = get(camera + "wifi");
            if (answer == null) return;
            JsonObject networks = gson.fromJson(answer, JsonObject.class);
            for (Map.Entry<String, com.google.gson.JsonElement> network : networks.entrySet()) {
                // WPA2 with AES, not connected, not repeated
                callback("getWiFiList", networks.size(), network.getKey(), 4, 3, network.getValue().getAsInt(), 0, 0);
            }
        }).start();
        return 0;
    }

    /** Sends the bind to the camera at the config's address; its answer comes back through deviceDataNotify. */
    @Implementation
    protected int ClientBindingDevice(BindConfig config) {
        if (config.remoteIp == null) return ERROR;
        new Thread(() -> {
            int code = status("http://" + config.remoteIp + ":" + config.bindingport + "/bind", gson.toJsonTree(config).getAsJsonObject());
            callback("deviceDataNotify", config.deviceId, 2, code);
        }).start();
        return 0;
    }

    @Implementation
    protected int ClientCreate(String name, String address, String ti, String deviceId) {
        synchronized (clients) {
            clients.add(new String[] {address, ti, null});
            return clients.size() - 1;
        }
    }

    /** Reaches the client's camera: the one on the LAN with its P2P id, which must take its password. */
    @Implementation
    protected int ClientLogin(int version) {
        String[] client = client(version);
        if (client == null) return ERROR;
        List<SearchDevice> devices = new ArrayList<>();
        ClientSearch(devices);
        for (SearchDevice device : devices) {
            String camera = address(device);
            JsonObject login = new JsonObject();
            login.addProperty("password", client[1]);
            if (client[0].equals(device.devp2pid) && status(camera + "login", login) == 200) {
                client[2] = camera;
                return 0;
            }
        }
        return ERROR;
    }

    @Implementation
    protected void ClientRelease(int version) {
        String[] client = client(version);
        if (client != null) client[2] = null;
    }

    @Implementation
    protected int ClientSetOsdStatus(int cltId, int channel, int osd) {
        String camera = camera(cltId);
        JsonObject body = new JsonObject();
        body.addProperty("osd", osd);
        return camera != null && status(camera + "osd", body) == 200 ? 0 : ERROR;
    }

    @Implementation
    protected int ClientStartVideo(int cltId, int type) {
        return camera(cltId) == null ? ERROR : 0;
    }

    @Implementation
    protected int ClientStopVideo(int cltId, int type) {
        return 0;
    }

    /** The next I420 frame of the camera's stream, split into its planes. */
    @Implementation
    protected int ClientGetVideoStream(int cltId, FrameObj frame) {
        try (Response answer = media(cltId, "video")) {
            if (answer == null) return ERROR;
            byte[] data = answer.body().bytes();
            int width = Integer.parseInt(answer.header("Width")), height = Integer.parseInt(answer.header("Height"));
            int luma = width * height;
            frame.vWidth = width;
            frame.vHeight = height;
            frame.y_bytes = java.util.Arrays.copyOfRange(data, 0, luma);
            frame.u_bytes = java.util.Arrays.copyOfRange(data, luma, luma + luma / 4);
            frame.v_bytes = java.util.Arrays.copyOfRange(data, luma + luma / 4, luma + luma / 2);
            frame.len = data.length;
            frame.pts = Long.parseLong(answer.header("Pts"));
            return 0;
        } catch (IOException e) {
            return ERROR;
        }
    }

    /** The next PCM frame of the camera's sound, with its rate, sample bits and channels as the camera sends them. */
    @Implementation
    protected int ClientGetAudioStream(int cltId, FrameObj frame) {
        try (Response answer = media(cltId, "audio")) {
            if (answer == null) return ERROR;
            frame.data = answer.body().bytes();
            frame.len = frame.data.length;
            frame.audiobitRate = Integer.parseInt(answer.header("Rate"));
            frame.sampale = Integer.parseInt(answer.header("Bits"));
            frame.channel = Integer.parseInt(answer.header("Channels"));
            frame.pts = Long.parseLong(answer.header("Pts"));
            return 0;
        } catch (IOException e) {
            return ERROR;
        }
    }

    @Implementation
    protected int ClinetGetSnapNetPicture(int cltId, PictureObj picture, int timeout) {
        try (Response answer = media(cltId, "snapshot")) {
            if (answer == null) return ERROR;
            picture.data = answer.body().bytes();
            picture.piclen = picture.data.length;
            return 0;
        } catch (IOException e) {
            return ERROR;
        }
    }

    /** Sends the firmware file (path) of the version to the client's camera; how it goes comes back through upgradeOTAStatus2. */
    @Implementation
    protected int UpdateOtaFile(int cltId, String path, String version) {
        String camera = camera(cltId);
        if (camera == null) return ERROR;
        new Thread(() -> {
            callback("upgradeOTAStatus2", 0, 0);
            Request request = new Request.Builder().url(camera + "ota?version=" + version)
                    .post(RequestBody.create(MediaType.get("application/octet-stream"), new java.io.File(path))).build();
            try (Response answer = http.newCall(request).execute()) {
                callback("upgradeOTAStatus2", answer.isSuccessful() ? 0 : ERROR, answer.isSuccessful() ? 100 : 0);
            } catch (IOException e) {
                callback("upgradeOTAStatus2", ERROR, 0);
            }
        }).start();
        return 0;
    }

    /** Asks the cloud to unbind the camera from the customer; 0, or the cloud's refusal. */
    @Implementation
    protected int UnbindDevice(int cltId, String serial, String customerId, String token) {
        if (cloud == null) return ERROR;
        JsonObject body = new JsonObject();
        body.addProperty("session", token);
        body.addProperty("serial", serial);
        body.addProperty("customerId", customerId);
        int code = status(cloud + "ipc/unbind", body);
        return code == 200 ? 0 : code;
    }

    private String[] client(int id) {
        synchronized (clients) {
            return id >= 0 && id < clients.size() ? clients.get(id) : null;
        }
    }

    private String camera(int id) {
        String[] client = client(id);
        return client == null ? null : client[2];
    }

    private String lastFound() {
        synchronized (found) {
            if (found.isEmpty()) return null;
            SearchDevice device = found.get(found.size() - 1);
            return address(device);
        }
    }

    /** The base address of a camera that the search found. */
    private static String address(SearchDevice device) {
        return "http://" + device.devip + ":" + device.devbindport + "/";
    }

    private Response media(int cltId, String kind) throws IOException {
        String camera = camera(cltId);
        if (camera == null) return null;
        Response answer = http.newCall(new Request.Builder().url(camera + kind).build()).execute();
        if (answer.isSuccessful()) return answer;
        answer.close();
        return null;
    }

    /** Calls one of IpcSDKManager's JNI callbacks, as the native library would. */
    private void callback(String name, Object... args) {
        for (Method method : IpcSDKManager.class.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                try {
                    method.setAccessible(true);
                    method.invoke(sdk, args);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
                return;
            }
        }
    }

    private static String get(String url) {
        try (Response answer = http.newCall(new Request.Builder().url(url).build()).execute()) {
            return answer.isSuccessful() ? answer.body().string() : null;
        } catch (IOException e) {
            return null;
        }
    }

    private static String post(String url, JsonObject body) {
        try (Response answer = http.newCall(request(url, body)).execute()) {
            return answer.isSuccessful() ? answer.body().string() : null;
        } catch (IOException e) {
            return null;
        }
    }

    /** The HTTP status of a POST, or 503 when nothing answered. */
    private static int status(String url, JsonObject body) {
        try (Response answer = http.newCall(request(url, body)).execute()) {
            return answer.code();
        } catch (IOException e) {
            return 503;
        }
    }

    private static Request request(String url, JsonObject body) {
        return new Request.Builder().url(url).post(RequestBody.create(MediaType.get("application/json"), body.toString())).build();
    }
}
