// Plain stand-in for an LG appliance in setup mode (a device), on this machine, at the address that the
// "lg.appliance.address" setting points the app at. It speaks one of the four protocols of an appliance's soft access
// point: T2 (JSON requests {"type":"request","cmd":…,"data":{…}} over TCP, answered in kind), AE (HTTP-like requests
// such as POST /GetDeviceInfo, answered with JSON fields), FRAMED (XML in a frame 0xAA, length, payload, CRC-16, 0xBB,
// answered with a status byte and an XML text) or ROBOT (a 12-byte little-endian header and a JSON payload). It tells
// its product info, takes the certificate's one-time password, lists the home networks it sees, joins one when given
// its password, and on release goes online at the ThinQ server (thinq/device/online), as the real appliance does.
// Given an identity (a key and its certificate chain), it speaks TLS, as an AE air conditioner whose access point's
// name ends in four characters does; identity() is its own, from the authority that the module's trust store
// (res/raw/ha) holds (README: how both were made).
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
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class LgAppliance {
    public enum Protocol { T2, AE, FRAMED, ROBOT }

    private final ServerSocket server;
    private final Protocol protocol;
    private final String thinq;
    public final String uuid;
    /** The home networks around it: their password, by SSID. */
    public final Map<String, String> networks = Collections.synchronizedMap(new LinkedHashMap<>());
    /** The certificate's one-time password (setCertInfo), the home network it joined (setApInfo), and whether ThinQ took it online. */
    public volatile String otp;
    public volatile String joined;
    public volatile boolean online;
    /** Whether a client refused its certificate (over TLS). */
    public volatile boolean refused;

    private final boolean tls;
    /** The password of an identity's key entry. */
    public static final String IDENTITY_PASSWORD = "appliance";

    /** An appliance speaking the protocol, whose cloud is the ThinQ server at thinqUrl (ending in "/"). */
    public LgAppliance(String thinqUrl, String uuid, Protocol protocol) throws IOException {
        this(thinqUrl, uuid, protocol, null);
    }

    /** The same, over TLS with the identity's key and certificate where one is given. */
    public LgAppliance(String thinqUrl, String uuid, Protocol protocol, KeyStore identity) throws IOException {
        this.thinq = thinqUrl;
        this.protocol = protocol;
        this.uuid = uuid;
        tls = identity != null;
        server = tls ? tlsServer(identity) : new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    new Thread(() -> {
                        switch (protocol) {
                            case AE: serveAe(socket); break;
                            case FRAMED: serveFramed(socket); break;
                            case ROBOT: serveRobot(socket); break;
                            default: serve(socket);
                        }
                    }).start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    /** The stand-in's own key and certificate (stubs/appliance/appliance.p12), issued by the authority that res/raw/ha trusts. */
    public static KeyStore identity() throws IOException {
        try (InputStream in = new java.io.FileInputStream("stubs/appliance/appliance.p12")) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(in, IDENTITY_PASSWORD.toCharArray());
            return store;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private static ServerSocket tlsServer(KeyStore identity) throws IOException {
        try {
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(identity, IDENTITY_PASSWORD.toCharArray());
            SSLContext context = SSLContext.getInstance("TLSv1.2");
            context.init(keys.getKeyManagers(), null, null);
            return context.getServerSocketFactory().createServerSocket(0, 50, InetAddress.getLoopbackAddress());
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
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

    /** AE: one request a connection, its body read as far as the app sends it; the answer's body is JSON fields without braces. */
    private void serveAe(Socket socket) {
        try (Socket s = socket) {
            java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            String path = in.readLine().split(" ")[1];
            for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine()) { }
            StringBuilder body = new StringBuilder();
            s.setSoTimeout(300);
            try {
                for (int c = in.read(); c > -1; c = in.read()) body.append((char) c);
            } catch (java.net.SocketTimeoutException sent) {
                // the app sends no end to its body
            }
            int status = 200;
            String answer = "\"result\":\"000\"";
            switch (path) {
                case "/GetDeviceInfo":
                    answer = "\"DevID\":\"" + uuid + "\",\"DevType\":\"401\",\"DevModel\":\"AC-AE\",\"MAC\":\"a4b1c2d3e4f5\",\"FwVer\":\"1.0.0\"";
                    break;
                case "/GetApList":
                    // over TLS the list comes Base64-encoded (the module reads it from its "W3")
                    answer = tls ? Base64.getEncoder().encodeToString(homeNetworks().toString().getBytes(StandardCharsets.UTF_8)) : homeNetworks().toString();
                    break;
                case "/SetDeviceConfig": {
                    JsonObject config = JsonParser.parseString("{" + body + "}").getAsJsonObject();
                    String ssid = config.get("HomeApSSID").getAsString();
                    if (config.get("HomeApPW").getAsString().equals(networks.get(ssid))) joined = ssid;
                    else status = 403;
                    break;
                }
                case "/ReleaseDevAp":
                    goOnline();
                    break;
                default:
                    break;
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            OutputStream out = s.getOutputStream();
            out.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : " Forbidden") + "\r\nContent-Length: " + bytes.length
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(bytes);
            out.flush();
        } catch (javax.net.ssl.SSLException untrusted) {
            refused = true;
        } catch (IOException | RuntimeException closed) {
            // the app closed the connection, or sent what no appliance reads
        }
    }

    /** FRAMED: an XML request in a checked frame; the answer is a status byte and the XML response. */
    private void serveFramed(Socket socket) {
        try (Socket s = socket) {
            java.io.DataInputStream in = new java.io.DataInputStream(s.getInputStream());
            java.io.DataOutputStream out = new java.io.DataOutputStream(s.getOutputStream());
            int begin = in.readUnsignedByte();
            byte[] payload = new byte[in.readUnsignedShort()];
            in.readFully(payload);
            int crc = in.readUnsignedShort();
            int end = in.readUnsignedByte();
            byte[] frame = new byte[payload.length + 3];
            frame[0] = (byte) begin;
            frame[1] = (byte) (payload.length >> 8);
            frame[2] = (byte) payload.length;
            System.arraycopy(payload, 0, frame, 3, payload.length);
            if (begin != 0xAA || end != 0xBB || crc != crc16(frame)) {
                out.writeByte(1);
                out.writeUTF("<mTosp><response type=\"ack\"><result>001</result></response></mTosp>");
                return;
            }
            String xml = new String(payload, StandardCharsets.UTF_8);
            String type = tag(xml, "data type=\"", "\"");
            String response = "<response type=\"ack\"><result>000</result></response>";
            if (type.equals("deviceinfo")) {
                response = "<response type=\"deviceinfo\"><mac>a4b1c2d3e4f5</mac><uuid>" + uuid + "</uuid><deviceType>401</deviceType>"
                        + "<modelName>AC-HA</modelName><softwareVer>1.0.0</softwareVer><countryCode>IT</countryCode>"
                        + "<protocolVer>1.0</protocolVer><result>000</result></response>";
            } else if (type.equals("certinfo")) {
                otp = tag(xml, "<otp>", "</otp>");
            } else if (type.equals("apinfo")) {
                // the home network's name comes as <bssid>; in the B64 format both it and the password are Base64
                boolean b64 = xml.contains("<format>B64</format>");
                String ssid = tag(xml, "<bssid>", "</bssid>"), password = tag(xml, "<password>", "</password>");
                if (b64) {
                    ssid = decode(ssid);
                    password = decode(password);
                }
                if (password.equals(networks.get(ssid))) joined = ssid;
                else response = "<response type=\"ack\"><result>003</result></response>";
            }
            out.writeByte(0);
            out.writeUTF("<mTosp>" + response + "</mTosp>");
            out.flush();
        } catch (IOException | RuntimeException closed) {
            // the app closed the connection
        }
    }

    /** ROBOT: a 12-byte header (little-endian payload length at 8) and a JSON payload, answered in kind. */
    private void serveRobot(Socket socket) {
        try (Socket s = socket) {
            java.io.DataInputStream in = new java.io.DataInputStream(s.getInputStream());
            byte[] header = new byte[12];
            in.readFully(header);
            byte[] payload = new byte[java.nio.ByteBuffer.wrap(header, 8, 2).order(java.nio.ByteOrder.LITTLE_ENDIAN).getShort()];
            in.readFully(payload);
            JsonObject request = JsonParser.parseString(new String(payload, StandardCharsets.UTF_8)).getAsJsonObject();
            JsonObject answer = new JsonObject();
            if (request.has("REGISTER")) {
                answer.addProperty("uuid", uuid);
                answer.addProperty("deviceType", "501");
                answer.addProperty("modelName", "RK-HOMBOT");
            } else {
                answer.addProperty("result", "000");
            }
            byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
            java.nio.ByteBuffer.wrap(header, 8, 2).order(java.nio.ByteOrder.LITTLE_ENDIAN).putShort((short) body.length);
            OutputStream out = s.getOutputStream();
            out.write(header);
            out.write(body);
            out.flush();
        } catch (IOException | RuntimeException closed) {
            // the app closed the connection
        }
    }

    /** CRC-16 with polynomial 0x1021 from 0, as the frames carry it. */
    private static int crc16(byte[] bytes) {
        int crc = 0;
        for (byte b : bytes) {
            int x = ((b & 0xff) ^ (crc >>> 8)) & 0xff;
            x = x ^ (x >>> 4);
            crc = ((crc << 8) & 0xff00) ^ x ^ (x << 5) ^ ((x << 12) & 0xf000);
        }
        return crc & 0xffff;
    }

    private static String tag(String xml, String open, String close) {
        int start = xml.indexOf(open);
        return start < 0 ? "" : xml.substring(start + open.length(), xml.indexOf(close, start + open.length()));
    }

    private JsonArray homeNetworks() {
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

    /** Leaves setup mode: on the home network it goes online at ThinQ, with the certificate's password where it had one. */
    private void goOnline() {
        if (joined == null) return;
        JsonObject device = new JsonObject();
        device.addProperty("uuid", uuid);
        if (otp != null) device.addProperty("otp", otp);
        Request request = new Request.Builder().url(thinq + "device/online")
                .post(RequestBody.create(MediaType.get("application/json"), new Gson().toJson(device))).build();
        try (Response answer = new OkHttpClient().newCall(request).execute()) {
            online = answer.isSuccessful();
        } catch (IOException e) {
            online = false;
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
            case "apScanList":
                return homeNetworks();
            case "setApInfo": {
                // told in its error-code form: "000" when the password is the network's
                String ssid = decode(data.get("ssid").getAsString());
                JsonObject reply = new JsonObject();
                boolean known = decode(data.get("password").getAsString()).equals(networks.get(ssid));
                reply.addProperty("errorCode", known ? "000" : "003");
                if (known) joined = ssid;
                return reply;
            }
            case "releaseDev":
                goOnline();
                return result;
            default:
                return result;
        }
    }

    private static String decode(String base64) {
        return new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8);
    }
}
