/*
 * Provisions a device onto Wi-Fi and runs its registration commands over several wire formats.
 * sendRkWifiConfig writes a 12-byte binary header plus JSON and reads a framed reply. sendRequest
 * and connectDevice write hand-built HTTP-style POSTs over plain or TLS sockets. connectAndSend
 * sends XML inside a 0xAA…0xBB frame with a CRC. connectT2 writes a JSON envelope through
 * ConnectionManager's shared connection, and the reply arrives later through handleResponse and
 * deliverResult. Every entry point stores the caller's ResponseCallback in the shared callback
 * field, and results reach the caller only through it. The command field must stay set until
 * connectT2's reply is handled.
 */
package app.device;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.ralmerel.rmodule.R;

import app.listener.LogListener;
import app.registration.DeviceRegisterStep;
import app.registration.WfmBackendParam;
import logging.Logger2;
import app.util.SecretStore;
import app.wifi.WifiUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkPlugin {

    /**
     * Assigned only by connectDevice. sendRequest logs through it without a null check, so
     * sendRequest needs connectDevice (or the caller) to have set it first. connectT2 takes its
     * own listener parameter and does not store it here.
     */
    public LogListener listener;
    /**
     * One-shot receiver for the current request. Each entry point stores the caller's callback
     * here, and most paths set it back to null once a result has gone out, so a stale callback is
     * not called twice.
     */
    public ResponseCallback callback = null;

    private static final String TAG = "PluginNetwork";
    /**
     * Holds the XML message last built by connectAndSend. It is reassigned only for the three
     * commands that connectAndSend recognises.
     */
    public String payload = null;
    /**
     * Frame id written into byte 2 of each sendRkWifiConfig header and bumped after every write.
     * Because it is a byte, the cast wraps 127 + 1 to -128.
     */
    public byte sequence = 0;
    /**
     * Name of the connectT2 request awaiting a reply. handleResponse uses it to choose how to
     * parse the reply and to label errors. deliverResult and the scan-list branch reset it to
     * null.
     */
    public String command;

    /**
     * Receives the connector's reply for the pending connectT2 command. It turns an empty reply, a
     * parse failure or a transport failure into an "APP" error. A reply without a "data" key is
     * reported as an error carrying the raw text. A scan list arrives as a "data" array and is
     * passed on as a string. Other commands pass the "data" object on, either as a success or as a
     * "MODEM" error built from its result codes. When command is empty, nobody is waiting, so it
     * only force-closes the shared connection.
     */
    private void handleResponse(Context context, boolean success, String response, Exception e) {
        JSONObject result;
        JSONObject resObj;
        JSONArray resArr;
        if (!TextUtils.isEmpty(command)) {
            if (TextUtils.isEmpty(response)) {
                result = ErrorFactory.create("APP", command).fromMessage(" empty response socket data");
                deliverResult(context, result, null);
                command = null;
                return;
            }
            if (success) {
                Logger2.debug(TAG, "wifiConnectT2 result = " + response);
                try {
                    // Removes CRLF pairs anywhere in the text, including inside string values.
                    // org.json rejects a raw line break inside a quoted string, so without this
                    // step such a reply would not parse.
                    JSONObject resData = new JSONObject(response.replaceAll("\r\n", ""));
                    if (!resData.has("data")) {
                        result = ErrorFactory.create("APP", command).fromMessage(response);
                        deliverResult(context, result, null);
                    } else if ("apScanList".equals(command)) {
                        resObj = resData.optJSONObject("data");
                        ConnectionManager.getConnector(context).closing = false;
                        if (resObj == null) {
                            // When "data" is an array, it goes out as its JSON text through
                            // onStringResult, and the connection is force-closed here. When "data"
                            // is neither an object nor an array, the method returns without any
                            // callback, and callback stays set.
                            resArr = resData.optJSONArray("data");
                            if (resArr != null) {
                                String apScanListStr = resArr.toString();
                                command = null;
                                ConnectionManager.getConnector(context).closing = false;
                                Log.d(TAG, "wifiT2Finished2 #533");
                                ConnectionManager.forceClose();
                                if (callback != null) {
                                    callback.onStringResult(apScanListStr);
                                }
                                callback = null;
                                return;
                            }
                            return;
                        } else {
                            result = resObj;
                            deliverResult(context, result, null);
                            return;
                        }
                    } else {
                        resObj = resData.getJSONObject("data");
                        boolean closing = ConnectionManager.getConnector(context).closing;
                        // && binds tighter than ||, so this reads (not getDeviceInfo AND has
                        // "result" AND result ≠ "000") OR (has "subErrorCode" AND it is not "NONE"
                        // in any case). Example: setApInfo with result "001" gives true.
                        // getDeviceInfo with result "001" and no subErrorCode gives false. Any
                        // command with subErrorCode "none" gives false.
                        boolean invalidProtocolError =
                            !"getDeviceInfo".equals(command) && resObj.has("result") && !"000".equals(resObj.getString("result")) ||
                                resObj.has("subErrorCode") && !"NONE".equals(resObj.getString("subErrorCode").toUpperCase(Locale.US));
                        // Normal delivery needs the connection not to be closing and the reply's
                        // protocol to be supported by ConnectionManager. releaseDev skips both
                        // checks, so its reply is always delivered, even while closing is set.
                        if ((!closing || command.equals("releaseDev")) && (ConnectionManager.isProtocolSupported(resObj) || command.equals("releaseDev"))) {
                            ConnectionManager.getConnector(context).closing = false;
                            if (command.equals("releaseDev") || !invalidProtocolError) {
                                deliverResult(context, resObj, null);
                                return;
                            }
                            deliverResult(context, ErrorFactory.create("MODEM", command).fromResponse(resObj), null);
                            return;
                        }
                        // Otherwise the reply goes to the callback directly, without force-closing
                        // and without clearing command. closing stays true, so later replies for
                        // other commands keep taking this branch until something resets it.
                        ConnectionManager.getConnector(context).closing = true;
                        if (callback != null) {
                            if (invalidProtocolError) {
                                resObj = ErrorFactory.create("MODEM", command).fromResponse(resObj);
                            }
                            callback.onJsonResult(resObj);
                        }
                    }
                } catch (Exception e0) {
                    Logger2.debug(TAG, "Exception : " + e0.getMessage());
                    result = ErrorFactory.create("APP", command).fromException(e0);
                    deliverResult(context, result, null);
                }
                // Catches the branch above, which calls the callback but never clears it.
                // deliverResult has already nulled callback on every other path, so this only
                // matters there.
                if (callback != null) {
                    callback = null;
                    return;
                }
            } else {
                Logger2.debug(TAG, "wifiConnectT2 result = " + (e != null ? e.getMessage() : "response Error"));
                ErrorFactory.ErrorBuilder errorBuilder = ErrorFactory.create("APP", command);
                result = e != null ? errorBuilder.fromException(e) : errorBuilder.fromMessage(response);
                deliverResult(context, result, null);
                if (callback != null) {
                    callback = null;
                    return;
                }
            }
            return;
        }
        // Reached only when no command is pending. The reply is dropped and the shared connection
        // closed.
        ConnectionManager.forceClose();
    }

    /**
     * Returns a connected socket or throws; it never returns an unconnected one. A plain socket
     * gets a 10 s connect timeout and a 10 s read timeout. TLS loads a BKS trust store from a raw
     * resource and builds a TLSv1.2 context with no key managers, so no client certificate is
     * presented. It connects a plain socket within 10 s and wraps it with a 60 s read timeout. The
     * handshake runs here, so certificate and protocol failures surface from this method, not on
     * the first read.
     */
    public final Socket openSocket(String host, int port, boolean isSSL, Context context) throws IOException, CertificateException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
        Socket socket2 = null;
        if (!isSSL) {
            Socket socket3 = new Socket();
            socket3.setSoTimeout(10 * 1000);
            socket3.connect(new InetSocketAddress(host, port), 10 * 1000);
            return socket3;
        }
        try {
            // The trust store password is the SecretStore decoding of a registration parameter. A
            // wrong password makes load throw, and the generic catch below rethrows it.
            char[] charArray = SecretStore.decode(WfmBackendParam.HA_PW.value).toCharArray();
            KeyStore trustStore = KeyStore.getInstance("BKS");
            try (InputStream openRawResource = context.getResources().openRawResource(R.raw.ha)) {
                trustStore.load(openRawResource, charArray);
            }

            TrustManagerFactory trustFactory = TrustManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            trustFactory.init(trustStore);

            SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
            sslContext.init(null, trustFactory.getTrustManagers(), null);
            InetSocketAddress inetSocketAddress = new InetSocketAddress(host, port);
            socket2 = new Socket();
            socket2.connect(inetSocketAddress, 10 * 1000);
            // autoClose is true, so closing the returned SSLSocket also closes socket2 underneath.
            SSLSocket sSLSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket2, host, port, true);
            sSLSocket.toString();
            sSLSocket.setSoTimeout(60 * 1000);
            sSLSocket.startHandshake();
            sSLSocket.toString();
            return sSLSocket;
        } catch (UnknownHostException e) {
            // Closes the plain socket before rethrowing. socket2 is still null when the failure
            // happens before the connect, such as while loading the trust store, and closeSocket
            // ignores null.
            closeSocket(socket2);
            e.toString();
            throw e;
        } catch (SocketException e2) {
            closeSocket(socket2);
            e2.toString();
            throw e2;
        } catch (Exception e3) {
            closeSocket(socket2);
            e3.toString();
            throw e3;
        }
    }

    /**
     * Escapes backslashes before quotes. The reverse order would double the backslash just added
     * in front of each quote. Example: a"b\ becomes a\"b\\.
     */
    private static String escapeField(String value) {
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Null-tolerant and never throws: an IOException from close is only printed, so callers can
     * use it in catch blocks.
     */
    public final void closeSocket(Socket socket) {
        if (socket != null) {
            try {
                socket.close();
                Logger2.debug(TAG, "socket closed");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Synchronous exchange over a fresh socket. "deviceInfo" sends a fixed register request and
     * passes the parsed JSON reply to onJsonResult. "apInfo" sends the JSON from buildApInfoPacket
     * and passes the reply text to onStringResult. Any other cmd only opens and closes the socket.
     * The method returns false on every path, so callers learn the outcome only through the
     * callback.
     */
    public boolean sendRkWifiConfig(ResponseCallback responseCallback, String cmd, String ip, String port, String ssid, String password, String authType, String cipher, String secu, String bssid, String deviceId, String countryCode, String regionCode, boolean isSSL, String encodeType, Context context) {
        Logger2.warn(TAG, "RK_WIFICONNECT encode type is " + encodeType);
        if (responseCallback == null) {
            return false;
        }
        callback = responseCallback;
        Socket socket = null;
        try {
            // An empty port string becomes port 0; a non-numeric one throws NumberFormatException
            // into the catch below.
            socket = openSocket(ip, port.isEmpty() ? 0 : Integer.parseInt(port), isSSL, context);
            socket.setTcpNoDelay(true);
            if (!socket.isConnected()) {
                throw new IOException("IOException not connect");
            }
            byte[] recvBytes = new byte[1024];
            DataInputStream dataInputStream = new DataInputStream(socket.getInputStream());
            // Each frame starts with the 12-byte header built by writeHeader, and the payload
            // length sits little-endian at offsets 8–9.
            int headerSize = 12;
            if (cmd.equals("deviceInfo")) {
                if (sequence > 255) {
                    sequence = (byte) 0;
                }
                // The request literal is ASCII, so its character count equals its byte count.
                // {"REGISTER":"REQUEST"} is 22 characters, giving a 34-byte frame with 0x16 0x00
                // at offsets 8–9.
                int length = "{\"REGISTER\":\"REQUEST\"}".length();
                byte[] sendData = new byte[(length + headerSize)];
                writeHeader(sendData, 0x4, sequence, (short) 0, (short) 0x1, (short) length, 0);
                System.arraycopy("{\"REGISTER\":\"REQUEST\"}".getBytes(StandardCharsets.UTF_8), 0, sendData, headerSize, length);
                OutputStream outputStream = socket.getOutputStream();
                outputStream.write(sendData);
                outputStream.flush();
                sequence = (byte) (sequence + 1);
                int headerRead = 0;
                int len;
                // A single read may return fewer than 12 bytes, so this loops until the header is
                // complete or read reports end of stream or nothing read. If the stream ends
                // mid-header, len is at most zero and the method returns false.
                do {
                    len = dataInputStream.read(recvBytes, headerRead, headerSize - headerRead);
                    headerRead += len;
                } while (headerRead < headerSize && len > 0);
                if (len <= 0) {
                    closeSocket(socket);
                    Logger2.warn(TAG, "Socket Disconnect!!");
                    return false;
                }
                // Reads the reply's payload length from the same offset the request used. It
                // rejects negative values and anything larger than the 1012 bytes left in
                // recvBytes after the header. Example: header bytes 0x40 0x00 give 64.
                short payloadSize = ByteBuffer.wrap(recvBytes, 8, 2).order(ByteOrder.LITTLE_ENDIAN).getShort();
                if (payloadSize < 0 || payloadSize > recvBytes.length - headerSize) {
                    throw new IOException("invalid payload size : " + payloadSize);
                }
                int bodyRead = 0;
                int len2;
                // Reads the body right after the header in the same buffer. A declared size of 0
                // makes read return 0 at once, so len2 is 0 and the reply is treated as a
                // disconnect: false and no callback.
                do {
                    len2 = dataInputStream.read(recvBytes, bodyRead + headerSize, (int) payloadSize - bodyRead);
                    bodyRead += len2;
                } while (bodyRead < payloadSize && len2 > 0);
                if (len2 <= 0) {
                    closeSocket(socket);
                    return false;
                }
                // A reply that is not valid JSON throws JSONException, and the catch below reports
                // it to the callback as an error entry.
                JSONObject resJsonObj = new JSONObject(new String(recvBytes, headerSize, bodyRead, StandardCharsets.UTF_8));
                if (callback != null) {
                    callback.onJsonResult(resJsonObj);
                }
                closeSocket(socket);
            } else if (cmd.equals("apInfo")) {
                String sendMessage = buildApInfoPacket(ssid, password, authType, cipher, secu, bssid, deviceId, countryCode, regionCode, context);
                Logger2.info(TAG, "RK_SET_AP_INFO send message length: " + sendMessage.length());
                // Measured in bytes of the caller's encodeType, so an SSID with multi-byte
                // characters gets the right header length. An unknown charset name throws and is
                // reported through the catch.
                int length = sendMessage.getBytes(Charset.forName(encodeType)).length;
                if (sequence > 255) {
                    sequence = (byte) 0;
                }
                byte[] sendData = new byte[(headerSize + length)];
                writeHeader(sendData, 0x4, sequence, (short) 0, (short) 0x1, (short) length, 0);
                System.arraycopy(sendMessage.getBytes(Charset.forName(encodeType)), 0, sendData, headerSize, length);
                OutputStream outputStream2 = socket.getOutputStream();
                outputStream2.write(sendData);
                outputStream2.flush();
                sequence = (byte) (sequence + 1);
                int headerRead = 0;
                int len3;
                do {
                    len3 = dataInputStream.read(recvBytes, headerRead, headerSize - headerRead);
                    headerRead += len3;
                } while (headerRead < headerSize && len3 > 0);
                if (len3 <= 0) {
                    Logger2.warn(TAG, "Socket Disconnect!!");
                    closeSocket(socket);
                    return false;
                }
                short payloadSize = ByteBuffer.wrap(recvBytes, 8, 2).order(ByteOrder.LITTLE_ENDIAN).getShort();
                if (payloadSize < 0 || payloadSize > recvBytes.length - headerSize) {
                    throw new IOException("invalid payload size : " + payloadSize);
                }
                int bodyRead = 0;
                int len4;
                do {
                    len4 = dataInputStream.read(recvBytes, bodyRead + headerSize, (int) payloadSize - bodyRead);
                    bodyRead += len4;
                } while (bodyRead < payloadSize && len4 > 0);
                if (len4 <= 0) {
                    closeSocket(socket);
                    return false;
                }
                // The reply body is always decoded as UTF-8, whatever encodeType the request used.
                String revMsgStr = new String(recvBytes, headerSize, bodyRead, StandardCharsets.UTF_8);
                Logger2.warn(TAG, "RK_SET_AP_INFO respond message: " + revMsgStr);
                if (callback != null) {
                    callback.onStringResult(revMsgStr);
                }
                closeSocket(socket);
            } else {
                closeSocket(socket);
            }
        } catch (Exception e) {
            Logger2.debug(TAG, "Exception : " + e.toString());
            closeSocket(socket);
            if (callback != null) {
                JSONObject result = WifiUtils.createJsonEntry("#2 error_msg", e.toString());
                callback.onJsonResult(result);
            }
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Maps the scan-result security string onto an index into the key-type and encryption tables,
     * then builds {"REGISTER":{"RESPONSE":{…}}}. Example: secu "WPA2-PSK-CCMP" gives key WPA2-PSK
     * (2) and encryption AES (2). "[WPA-PSK-TKIP]" gives key WPA-PSK (1) and encryption TKIP (3).
     * An unmatched secu falls back on authType: index 2 if it contains "WPA", else OPEN.
     */
    public String buildApInfoPacket(String ssid, String password, String authType, String cipher, String secu, String bssid, String deviceId, String countryCode, String regionCode, Context context) {
        String[] apKeyType = {"OPEN", "WPA-PSK", "WPA2-PSK", "SHARED"};
        String[] apKeyEncryption = {"NONE", "WEP", "AES", "TKIP"};
        int secuIdx2 = -1;
        if (secu.contains("WEP")) {
            boolean isShared = false;
            // checkSelfPermission returns -1 (PERMISSION_DENIED) when ACCESS_WIFI_STATE is not
            // granted. In that case the saved-network lookup is skipped and WEP defaults to open
            // authentication.
            if (ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_WIFI_STATE") != -1) {
                Iterator wiFiConfigList = ((WifiManager) context.getApplicationContext().getSystemService("wifi")).getConfiguredNetworks().iterator();
                while (true) {
                    if (!wiFiConfigList.hasNext()) {
                        break;
                    }
                    WifiConfiguration wifi = (WifiConfiguration) wiFiConfigList.next();
                    if (wifi.BSSID != null && wifi.BSSID.equals(bssid)) {
                        // In WifiConfiguration.AuthAlgorithm, bit 0 is OPEN and bit 1 is SHARED.
                        // The first saved network with a matching BSSID decides, and OPEN is
                        // tested first, so a network allowing both counts as open.
                        if (wifi.allowedAuthAlgorithms.get(0)) {
                            Logger2.info("authcheck", "open");
                            break;
                        } else if (wifi.allowedAuthAlgorithms.get(1)) {
                            Logger2.info("authcheck", "shared");
                            isShared = true;
                            break;
                        }
                    }
                }
            }
            secuIdx2 = isShared ? 3 : 0;
        } else if (secu.contains("WPA2")) {
            secuIdx2 = 2;
        } else if (secu.contains("WPA")) {
            secuIdx2 = 1;
        }
        if (secuIdx2 == -1) {
            secuIdx2 = authType.contains("WPA") ? 2 : 0;
        }
        int apEncryption = 0;
        if (secu.contains("WEP")) {
            apEncryption = 1;
        } else if (secu.contains("TKIP")) {
            apEncryption = 3;
        } else if (secu.contains("AES") || secu.contains("CCMP") || secuIdx2 == 2) {
            apEncryption = 2;
        }
        String jsonStr = "";
        String security = password;
        try {
            // Applies only to WEP keys, and only when cipher does not mention CCMP. Keys of other
            // lengths, such as 10- or 26-digit hex keys, are sent unchanged.
            if (!cipher.contains("CCMP") && apEncryption == 1) {
                // WEP keys of 5 or 13 characters are sent as hex
                List<Integer> list = Collections.unmodifiableList(Arrays.asList(5, 13));
                int len = security.length();
                int listSize = list.size();
                int i2 = 0;
                while (i2 < listSize) {
                    if (len == list.get(i2)) {
                        StringBuffer buffer = new StringBuffer();
                        int i3 = 0;
                        while (i3 < security.length()) {
                            // Each character becomes two uppercase hex digits. Example: "abcde"
                            // becomes "6162636465", which is 10 digits.
                            buffer.append(String.format("%02X", Integer.valueOf(security.charAt(i3))));
                            i3++;
                        }
                        security = buffer.toString();
                    }
                    i2++;
                }
                Logger2.debug(TAG, "PWD : ****");
            }
            // If building the JSON throws, the exception is only logged and jsonStr stays "".
            // sendRkWifiConfig then frames a zero-length payload.
            JSONObject register = new JSONObject();
            JSONObject response = new JSONObject();
            JSONObject res = new JSONObject();
            res.put("SSID", ssid);
            res.put("PWD", security);
            res.put("KEY", apKeyType[secuIdx2]);
            res.put("ENCRYPTION", apKeyEncryption[apEncryption]);
            // The MACADDRESS field is derived from deviceId by WifiUtils.toMacAddress, while DEVID
            // carries deviceId unchanged.
            res.put("MACADDRESS", WifiUtils.toMacAddress(deviceId));
            res.put("COUNTRYCODE", countryCode);
            res.put("REGIONCODE", regionCode);
            res.put("BSSID", bssid);
            res.put("DEVID", deviceId);
            response.put("RESPONSE", res);
            register.put("REGISTER", response);
            jsonStr = register.toString();
        } catch (Exception e) {
            Logger2.debug(TAG, "Exception : " + e.toString());
        }
        Logger2.debug(TAG, "sendPacket json length : " + jsonStr.length());
        return jsonStr;
    }

    /**
     * Asynchronous. It connects through ConnectionManager's shared connector and builds a
     * per-command data object. wrapCommand puts that object in a request envelope. The method
     * registers handleResponse as the connector's resultCallback and writes the packet, returning
     * before any reply. Failures before the write go straight to deliverResult. When
     * responseCallback is null, only command is set and nothing is sent.
     */
    public void connectT2(LogListener listener, ResponseCallback responseCallback, String cmd, String ip, String port, String ssid, String password, String secu, String mac, String subCountryCode, String regionalCode, boolean isSSL, String otp, String svcCode, String svcPhase, String displayErrorCode, String publicKey, String isConfirmAction, String timeout, Context context) {
        int portNum;
        Logger2.debug(TAG, "wifiConnectT2 value=" + cmd + " ip=" + ip + " port=" + port + " ssid=" + ssid + " secu=" + secu + " mac=" + mac + " subCountryCode=" + subCountryCode + " regionalCode=" + regionalCode + " otp=" + otp + " svcCode=" + svcCode + " svcPhase=" + svcPhase
                + " displayErrorCode=" + displayErrorCode + " publicKey=" + publicKey + " isConfirmAction=" + isConfirmAction + " timeout=" + timeout);
        command = cmd;
        Log.d(TAG, "#661 value:" + cmd);
        if (responseCallback != null) {
            callback = responseCallback;
            if (port.isEmpty()) {
                portNum = 0;
            } else {
                portNum = Integer.parseInt(port);
            }
            // The connector receives an isRk flag, set when the SSID contains a fixed name marker.
            boolean isRk = ssid.contains("LG_HOMBOT");
            listener.onLogReceived("#204 wifiConnectT2 value: <b><font color='#6A8759'>" + command + "</font></b> ip=" + ip + " pt="
                    + portNum + " isRK=" + isRk + " isSSL=" + isSSL + " port=" + port + " ssid=" + ssid + " secu=" + secu);
            Socket connection;
            try {
                // A connect exception becomes an "APP" error through deliverResult, which also
                // force-closes the shared connection and clears callback.
                connection = ConnectionManager.getConnector(context).connect(ip, portNum, isSSL, isRk);
            } catch (Exception e) {
                this.deliverResult(context, ErrorFactory.create("APP", this.command).fromException(e), null);
                Logger2.info(TAG, e.getMessage());
                return;
            }
            Log.d(TAG, "#662");
            if (connection != null && connection.isConnected()) {
                JSONObject wrappedSendPacket;
                try {
                    JSONObject sendDataObject = new JSONObject();
                    Log.d(TAG, "#663");
                    int command_type = -1;
                    // Maps the command name to a type code, and the second switch fills the fields
                    // for that code. Unlisted names such as releaseDev or cancelSetup send an
                    // empty data object, and wrapCommand decides whether it is attached.
                    switch (command) {
                        case "setDeviceInit": {
                            command_type = 0;
                            break;
                        }
                        case "getDeviceInfo": {
                            command_type = 1;
                            break;
                        }
                        case "setCertInfo": {
                            command_type = 2;
                            break;
                        }
                        case "setApInfo": {
                            command_type = 3;
                            break;
                        }
                        case "setConfirm": {
                            command_type = 4;
                            break;
                        }
                        case "apScanList": {
                            command_type = 5;
                            break;
                        }
                        default:
                            command_type = -1;
                    }
                    switch (command_type) {
                        case 0: { // setDeviceInit
                            sendDataObject.put("set", "true");
                            break;
                        }
                        case 1: { // getDeviceInfo
                            sendDataObject.put("subCountryCode", subCountryCode);
                            sendDataObject.put("regionalCode", regionalCode);
                            // Sent as sign, hours and minutes, such as "+0900". See
                            // getTimezoneOffset.
                            sendDataObject.put("timezone", getTimezoneOffset());
                            if (displayErrorCode != null && displayErrorCode.equals("Y")) {
                                sendDataObject.put("errorCode", displayErrorCode);
                            }
                            if (isConfirmAction != null && isConfirmAction.equals("Y")) {
                                sendDataObject.put("appVer", "1");
                            }
                            sendDataObject.put("publicKey", publicKey);
                            sendDataObject.put("instantFailReason", "Y");
                            break;
                        }
                        case 2: { // setCertInfo
                            // An otp in JSON-array form becomes a JSON array of strings. The
                            // brackets and all double quotes are removed, and the rest is split on
                            // commas. Example: ["12","34"] becomes the elements 12 and 34. Spaces
                            // after commas are kept, so ["a", "b"] yields "a" and " b".
                            if (otp.startsWith("[") && otp.endsWith("]")) {
                                JSONArray otpArray = new JSONArray();
                                String otpList = otp.substring(1, otp.length() - 1).replaceAll("\"", "");
                                String[] otpParts = otpList.split(",");
                                for (String otpPart : otpParts) {
                                    otpArray.put(otpPart);
                                }
                                sendDataObject.put("otp", otpArray);
                            } else {
                                sendDataObject.put("otp", otp);
                            }
                            sendDataObject.put("svccode", svcCode);
                            sendDataObject.put("svcphase", svcPhase);
                            break;
                        }
                        case 3: { // setApInfo
                            sendDataObject.put("format", "B64");
                            // Flag 2 is Base64.NO_WRAP, so the encoding has no line breaks. The
                            // ssid and password bytes come from the platform default charset.
                            sendDataObject.put("ssid", Base64.encodeToString(ssid.getBytes(), 2));
                            String type = "OPEN";
                            // "WPA" also matches WPA2 strings, so every WPA variant is sent as
                            // WPA_PSK.
                            if (secu.contains("WPA")) {
                                type = "WPA_PSK";
                            } else if (secu.contains("WEP")) {
                                type = "WEP";
                            }
                            sendDataObject.put("security", type);
                            sendDataObject.put("password", Base64.encodeToString(password.getBytes(), 2));
                            break;
                        }
                        case 4: { // setConfirm
                            sendDataObject.put("timeout", timeout);
                            break;
                        }
                        case 5: { // apScanList
                            sendDataObject.put("constantConnect", "Y");
                            break;
                        }
                        default: {
                            Logger2.debug(TAG, "no data value Type :: " + command);
                        }
                    }
                    wrappedSendPacket = wrapCommand(command, sendDataObject);
                    Logger2.debug(TAG, "sendPacket cmd : " + command);
                    Log.d(TAG, "#666");

                } catch (Exception e0) {
                    Logger2.debug(TAG, "Exception : " + e0.getMessage());
                    deliverResult(context, WifiUtils.createJsonEntry("error_msg", e0.getMessage()), null);
                    return;
                }

                ConnectionManager.Connection connector = ConnectionManager.getConnector(context);
                // Installed before the write, so a reply that arrives as soon as the packet is
                // written already finds handleResponse registered.
                ConnectionManager.ResultCallback resultCallback = (success, response, e) -> handleResponse(context, success, response, e);
                Logger2.debug("PluginNetwork", "forGetRead");
                connector.resultCallback = resultCallback;
                ErrorFactory.ErrorBuilder errorBuilder;
                if (TextUtils.isEmpty(wrappedSendPacket.toString())) {
                    errorBuilder = ErrorFactory.create("APP", this.command);
                    deliverResult(context, errorBuilder.fromMessage("empty request data"), null);
                    return;
                }
                try {
                    // On success the method returns with no result. The result arrives later
                    // through handleResponse.
                    ConnectionManager.getConnector(context).write(wrappedSendPacket.toString());
                    return;
                } catch (Exception e2) {
                    Logger2.info(TAG, e2.getMessage());
                    errorBuilder = ErrorFactory.create("APP", this.command);
                    deliverResult(context, errorBuilder.fromMessage("write fail outputStream"), null);
                    return;
                }
            }
            // Reached when connect returned null or a socket that reports itself unconnected.
            this.deliverResult(context, ErrorFactory.create("APP", this.command).fromMessage("socket connection failed"), null);
            Logger2.info(TAG, "socket connection failed : socket null");
        }
    }

    /**
     * Uses ZONE_OFFSET only, so daylight saving time is not included. Example: +5:30 is 330
     * minutes, giving 330/60 = 5 and 330%60 = 30, so "+0530". -3:30 is -210 minutes, giving
     * -210/60 = -3 and |-210|%60 = 30, so "-0330".
     */
    public final String getTimezoneOffset() {
        int rawOffset = Calendar.getInstance().get(Calendar.ZONE_OFFSET);
        long offset = TimeUnit.MINUTES.convert(rawOffset, TimeUnit.MILLISECONDS);
        return String.format(Locale.ENGLISH, "%+03d%02d",
            offset / 60,
            Math.abs(offset) % 60);
    }

    /**
     * Final step for every connectT2 outcome except the scan-list array and the closing branch in
     * handleResponse. It clears command, resets closing and force-closes the shared connection
     * before notifying. It calls exactly one callback method: onJsonResult when data is present,
     * otherwise onStringResult with str or "". It then clears callback, so a later call without a
     * new callback only closes the connection.
     */
    public final void deliverResult(Context context, JSONObject data, String str) {
        command = null;
        ConnectionManager.getConnector(context).closing = false;
        Log.d(TAG, "wifiT2Finished2 #531");
        ConnectionManager.forceClose();
        if (callback != null) {
            if (data != null) {
                callback.onJsonResult(data);
                Logger2.debug(TAG, "webPlugin callBack interface :: obj = " + data.toString());
            } else if (TextUtils.isEmpty(str)) {
                // no data and no text: an empty result (data is null here, so it has no array to read)
                callback.onStringResult("");
            } else {
                callback.onStringResult(str);
                Logger2.debug(TAG, "webPlugin callBack interface :: result = " + str);
            }
        }
        callback = null;
    }

    /**
     * Returns the reply text, or a string starting with "error_msg" on failure, instead of
     * throwing. A malformed port is the exception: parseInt runs before any try. There are three
     * paths. A plain /SetDeviceInfo request uses a raw socket. Other plain requests go through
     * HttpRequest. TLS requests use a raw socket, and everything before the first double quote is
     * cut from the reply.
     */
    public final String sendRequest(String path, String host, String port, boolean isSSL, Context context, String body) {
        StringBuilder sb = new StringBuilder();
        Logger2.debug(TAG, "isSSL = " + isSSL);
        listener.onLogReceived("#205 isSSL is " + isSSL == null ? "null" : "OK");
        int i = port.isEmpty() ? 0 : Integer.parseInt(port);
        if (!isSSL) {
            if (path.equals("/SetDeviceInfo")) {
                Socket socket = null;
                try {
                    socket = openSocket(host, i, isSSL, context);
                    listener.onLogReceived("#206 socket is " + (socket == null ? "null" : "OK"));
                    if (!socket.isConnected()) {
                        Logger2.debug(TAG, "socket connect fail...");
                        closeSocket(socket);
                        listener.onLogReceived("#207 error_msg socket connection failed");
                        return "error_msg socket connection failed";
                    }
                    // Hand-written POST: a request line, a Content-Length header, a blank line,
                    // then the body. The socket is closed only after the whole reply has been
                    // read.
                    BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
                    bufferedWriter.write("POST " + path + " HTTP/1.1\r\n");
                    bufferedWriter.write("Content-Length: " + body.length() + "\r\n");
                    bufferedWriter.write("\r\n");
                    bufferedWriter.write(body);
                    bufferedWriter.flush();
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    // Reads until the device closes the stream and joins the lines without
                    // separators. A device that stays silent hits the socket read timeout (10 s
                    // plain, 60 s TLS) and ends in the error string.
                    while (true) {
                        String readLine = bufferedReader.readLine();
                        if (readLine == null) {
                            break;
                        }
                        sb.append(readLine);
                    }
                    bufferedWriter.close();
                    bufferedReader.close();
                    closeSocket(socket);
                    listener.onLogReceived("#208 result" + sb.toString());
                    return sb.toString();
                } catch (Exception e) {
                    closeSocket(socket);
                    e.printStackTrace();
                    listener.onLogReceived("#212 error_msg error");
                    return "error_msg error";
                }
            }
            HttpRequest httpRequest = new HttpRequest();
            httpRequest.method = "POST";
            StringBuilder sb2 = new StringBuilder();
            sb2.append("http://");
            sb2.append(host);
            sb2.append(":");
            sb2.append(port);
            sb2.append(path);
            httpRequest.url = sb2.toString();
            httpRequest.postbody = body;
            String result;
            try {
                httpRequest.openConnection();
                httpRequest.configure();
                // The body is written only for a non-empty POST, so an empty body sends the
                // request with no output stream writes.
                if (!TextUtils.isEmpty(httpRequest.postbody) && "POST".equals(httpRequest.method)) {
                    httpRequest.writeBody();
                }
                // Stores the status code on the request before comparing. Any code but 200 returns
                // "error_msg responseCode : " plus the code.
                if ((httpRequest.responseCode = httpRequest.connection.getResponseCode()) == 200) {
                    result = httpRequest.readResponse();
                } else {
                    result = "error_msg responseCode : " + httpRequest.connection.getResponseCode();
                }
            } catch (NoSuchAlgorithmException | IOException | KeyManagementException e3) {
                e3.printStackTrace();
                result = "error_msg responseCode : " + e3.getMessage();
            } finally {
                // Runs on both the success path and the exception path, so the HTTP connection is
                // always released.
                httpRequest.disconnect();
            }
            return result;
        }
        Socket socket = null;
        try {
            socket = openSocket(host, i, isSSL, context);
            if (!socket.isConnected()) {
                Logger2.debug(TAG, "socket connect fail...");
                closeSocket(socket);
                listener.onLogReceived("#209 error_msg socket connection failed");
                return "error_msg socket connection failed";
            }
            Logger2.debug(TAG, "socket connect success!");
            BufferedWriter bufferedWriter2 = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
            Logger2.debug(TAG, "sendCommand make header...");
            bufferedWriter2.write("POST " + path + " HTTP/1.1\r\n");
            bufferedWriter2.write("Content-Length: " + body.length() + "\r\n");
            bufferedWriter2.write("\r\n");
            Logger2.debug(TAG, "sendCommand make header succeeded");
            bufferedWriter2.write(body);
            bufferedWriter2.flush();
            Logger2.debug(TAG, "sendCommand success for send data");
            BufferedReader bufferedReader2 = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            Logger2.debug(TAG, "sendCommand wait for respone....");
            while (true) {
                String readLine2 = bufferedReader2.readLine();
                if (readLine2 == null) {
                    break;
                }
                Logger2.debug(TAG, "sendCommand received data = " + readLine2);
                sb.append(readLine2);
            }
            bufferedWriter2.close();
            bufferedReader2.close();
            closeSocket(socket);
            Logger2.debug(TAG, "sendCommand raw data = " + sb.toString());
            // Cuts everything before the first double quote, so the status line and headers are
            // dropped. Example: "HTTP/1.1 200 OK\"Model\":\"x\"" becomes "\"Model\":\"x\"".
            // connectDevice then wraps this field list in braces to parse it.
            int indexOf = sb.indexOf("\"");
            if (indexOf != -1) {
                sb = new StringBuilder(sb.substring(indexOf, sb.length()));
            }
            Logger2.debug(TAG, "sendCommand result = " + sb.toString());
        } catch (UnknownHostException e5) {
            listener.onLogReceived("<font color='#FF6B68'><b>#210 UnknownHostException socket error: </b></font>" + e5.getMessage());
            closeSocket(socket);
            e5.printStackTrace();
            return "error_msg error";
        } catch (Exception e6) {
            listener.onLogReceived("<font color='#FF6B68'><b>#211 Exception socket error: </b></font>" + e6.getMessage());
            closeSocket(socket);
            e6.printStackTrace();
            // a failed TLS exchange is an error, as on the plain path, not an empty reply
            return "error_msg error";
        }
        return sb.toString();
    }

    /**
     * Synchronous dispatcher keyed on value; each branch sends its result through the callback,
     * and callback is cleared at the end. It returns true only in three cases: deviceinfo parsed,
     * apinfo with a reply containing "200", and setdeviceinfo with a reply free of "error_msg".
     * deviceinit, getApList and unknown values return false whatever the reply.
     */
    public boolean connectDevice(LogListener listener, ResponseCallback responseCallback, String value, String ip, String port, String ssid, String password, String secu, String raw, String key, String regulatoryCode, boolean isSSL, Context context) {
        Logger2.debug(TAG, "wifiConnectWhisen value=" + value + " ip=" + ip + " port=" + port + " ssid=" + ssid + " secu=" + secu + " raw=" + raw);
        this.listener = listener;
        listener.onLogReceived("wifiConnectWhisen value=" + value + " ip=" + ip + " port=" + port + " ssid=" + ssid + " secu=" + secu + " raw=" + raw + " isSSL=" + isSSL);
        listener.onLogReceived("ActivationTCP.class wifiConnectWhisen #201");
        if (!port.isEmpty()) {
            // fails early on a malformed port
            Integer.parseInt(port);
        }
        if (responseCallback == null) {
            return false;
        }
        callback = responseCallback;
        boolean status;
        if ("deviceinfo".equals(value)) {
            try {
                Logger2.info(TAG, "deviceinfo start");
                String jsonObjectMsg = sendRequest("/GetDeviceInfo", ip, port, isSSL, context, "");
                listener.onLogReceived("returnMsg.contains(\"#4 error_msg\") : " + jsonObjectMsg.contains("error_msg"));
                if (!jsonObjectMsg.contains("error_msg")) {
                    // The GetDeviceInfo reply is a field list without braces (see sendRequest's
                    // trimming), so braces are added before parsing. Malformed text lands in the
                    // JSONException catch.
                    JSONObject resData = new JSONObject("{" + jsonObjectMsg + "}");
                    if (callback != null) {
                        callback.onJsonResult(resData);
                    }
                    status = true;
                } else {
                    listener.onLogReceived("#202 GetDeviceInfo JSON error_msg: " + jsonObjectMsg);
                    if (callback != null) {
                        callback.onStringResult(jsonObjectMsg);
                    }
                    status = false;
                }
                Logger2.info(TAG, "deviceinfo done");
            } catch (JSONException e) {
                Logger2.info(TAG, "wifiConnectWhisen e=" + e);
                e.printStackTrace();
                listener.onLogReceived("#203 JSONException: " + e.getMessage());
                if (callback != null) {
                    callback.onStringResult("error_msg : fail to get device info..");
                }
                status = false;
            }
        } else if (value.equals("apinfo")) {
            listener.onLogReceived("ActivationTCP.class wifiConnectWhisen apinfo #202");
            status = false;
            // raw carries the WEP key index and must be numeric when present. key is parsed as a
            // boolean that decides whether HomeApKeyType is sent; null or "" counts as false.
            int idx = raw != null ? Integer.parseInt(raw) : 0;
            boolean contain = key != null && !"".equals(key) ? Boolean.parseBoolean(key) : false;
            listener.onLogReceived("#213 setApInfo");
            StringBuilder builder = new StringBuilder();
            Socket socket = null;
            boolean socketConnected = true;
            try {
                socket = openSocket(ip, port.isEmpty() ? 0 : Integer.parseInt(port), isSSL, context);
                if (!socket.isConnected()) {
                    closeSocket(socket);
                    socketConnected = false;
                } else {
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
                    // The config fields go after the blank line as a brace-less list, one per
                    // line, each ending in a comma except the final TimeZone. Example with WPA and
                    // key type:
                    // "HomeApSSID":"Home","HomeApPW":"pw","HomeApKeyType":"WPA/WPA2","TimeZone":"+0900".
                    writer.write("POST " + "/SetDeviceConfig" + " HTTP/1.1\r\n");
                    writer.write("Content-Length: " + 0 + "\r\n");
                    writer.write("Session-Id: \r\n");
                    writer.write("\r\n");
                    String timeZone = getTimezoneOffset();
                    // WPA is tested first, so WPA2 lands here. WEP adds HomeApKeyIndex. A secu
                    // matching none of WPA, WEP, NONE or OPEN sends the headers with no fields.
                    if (secu.contains("WPA")) {
                        writer.write("\"HomeApSSID\":\"" + escapeField(ssid) + "\",\r\n");
                        writer.write("\"HomeApPW\":\"" + escapeField(password) + "\",\r\n");
                        if (contain) {
                            writer.write("\"HomeApKeyType\":\"" + "WPA/WPA2" + "\",\r\n");
                        }
                        writer.write("\"TimeZone\":\"" + timeZone + "\"");
                    } else if (secu.contains("WEP")) {
                        writer.write("\"HomeApSSID\":\"" + escapeField(ssid) + "\",\r\n");
                        writer.write("\"HomeApPW\":\"" + escapeField(password) + "\",\r\n");
                        if (contain) {
                            writer.write("\"HomeApKeyType\":\"" + "WEP" + "\",\r\n");
                        }
                        writer.write("\"HomeApKeyIndex\":\"" + idx + "\",\r\n");
                        writer.write("\"TimeZone\":\"" + timeZone + "\"");
                    } else if (secu.contains("NONE") || secu.contains("OPEN")) {
                        writer.write("\"HomeApSSID\":\"" + escapeField(ssid) + "\",\r\n");
                        writer.write("\"HomeApPW\":\"" + escapeField(password) + "\",\r\n");
                        if (contain) {
                            writer.write("\"HomeApKeyType\":\"" + "OPEN" + "\",\r\n");
                        }
                        writer.write("\"TimeZone\":\"" + timeZone + "\"");
                    }
                    writer.write("");
                    writer.flush();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    while (true) {
                        String line = reader.readLine();
                        if (line == null) {
                            break;
                        }
                        builder.append(line);
                    }
                    writer.close();
                    reader.close();
                    closeSocket(socket);
                    Logger2.debug(TAG, "setApInfo result = " + builder);
                }
            } catch (Exception e1) {
                Logger2.info(TAG, "setApInfo e=" + e1);
                closeSocket(socket);
                e1.printStackTrace();
            }
            // null only when the socket reported itself unconnected. After an exception in the
            // exchange, socketConnected stays true, so whatever was read, possibly "", becomes the
            // result.
            String setApInfoResult = null;
            if (socketConnected) {
                listener.onLogReceived("#214 setApInfo result: " + builder);
                setApInfoResult = builder.toString();
            }
            listener.onLogReceived("#271 result: " + setApInfoResult);
            // Reports progress as (last step index, step value), where the last index is the
            // number of DeviceRegisterStep values minus one.
            listener.onRegistrationProceeded(DeviceRegisterStep.values().length - 1, DeviceRegisterStep.SET_AP_INFO.value);
            Logger2.debug(TAG, "SetDeviceConfig result = " + setApInfoResult);
            try {
                Logger2.info(TAG, "apinfo start");

                // Success is any reply containing "200". ReleaseDevAp then runs, and its reply is
                // only logged. The caller gets the SetDeviceConfig reply. A null result throws
                // here, and the catch below sends the generic failure message.
                if (setApInfoResult.contains("200")) {
                    String releaseDevResult = sendRequest("/ReleaseDevAp", ip, port, isSSL, context, "");
                    listener.onLogReceived("#379 ReleaseDevAp returnMsg: " + releaseDevResult);
                    Logger2.debug(TAG, "ReleaseDevAp result = " + releaseDevResult);
                    if (callback != null) {
                        listener.onLogReceived("#279 result: " + setApInfoResult);
                        callback.onStringResult(setApInfoResult);
                    }
                    status = true;
                } else {
                    if (callback != null) {
                        if (!setApInfoResult.isEmpty()) {
                            callback.onStringResult("#5 error_msg : " + setApInfoResult);
                        } else {
                            callback.onStringResult("error_msg : fail to set ap info");
                        }
                    }
                    status = false;
                }
                listener.onRegistrationProceeded(DeviceRegisterStep.values().length - 1, DeviceRegisterStep.RELEASE_DEV.value);
                Logger2.info(TAG, "apinfo done");
            } catch (Exception e2) {
                Logger2.info(TAG, "wifiConnectWhisen e=" + e2);
                e2.printStackTrace();
                if (callback != null) {
                    callback.onStringResult("error_msg : fail to set AP info..");
                }
            }
        } else if (value.equals("deviceinit")) {
            Logger2.info(TAG, "deviceinit start");
            // The /SetDeviceInit reply goes to the callback unchanged, and status stays false even
            // when the device accepts it.
            String data = sendRequest("/SetDeviceInit", ip, port, isSSL, context, "");
            Logger2.debug(TAG, "SetDeviceInit result = " + data);
            if (callback != null) {
                callback.onStringResult(data);
            }
            Logger2.info(TAG, "deviceinit done");
            status = false;
        } else if (value.equals("setdeviceinfo")) {
            String returnMsg = "";
            status = false;
            try {
                Logger2.info(TAG, "setdeviceinfo start : nation = " + raw);
                // Nation and regionalCode are inserted without escaping, so a quote in either
                // value changes the field list the device receives.
                returnMsg = sendRequest("/SetDeviceInfo", ip, port, isSSL, context, "\"Nation\":\"" + raw + "\",\r\n"
                    + "\"regionalCode\":\"" + regulatoryCode + "\"\r\n");
                Logger2.debug(TAG, "setdeviceinfo result = " + returnMsg);

                if (callback != null) {
                    status = !returnMsg.contains("error_msg");
                    callback.onStringResult(returnMsg);
                }

                Logger2.info(TAG, "setdeviceinfo done : nation = " + raw);
            } catch (Exception e2) {
                Logger2.info(TAG, "setdeviceinfo e=" + e2);
                e2.printStackTrace();
                if (callback != null) {
                    String errorMsg;
                    ResponseCallback responseCallback1;
                    // returnMsg is non-empty only when sendRequest returned before the exception.
                    // In that case its text is included in the error.
                    if (!returnMsg.isEmpty()) {
                        responseCallback1 = callback;
                        errorMsg = "#6error_msg : " + returnMsg;
                    } else {
                        responseCallback1 = callback;
                        errorMsg = "error_msg : fail to set device info";
                    }
                    responseCallback1.onStringResult(errorMsg);
                }
            }
        } else if (value.equals("getApList")) {
            String result = sendRequest("/GetApList", ip, port, isSSL, context, "");
            Logger2.verbose(TAG, result);
            if (callback != null) {
                callback.onStringResult(result);
            }
            status = false;
        } else {
            status = false;
        }
        callback = null;
        return status;
    }

    /**
     * Synchronous. It opens a socket and builds an XML message for deviceinfo, certinfo or apinfo.
     * It sends the message in a CRC frame through sendFramedData, then closes the socket. It
     * returns true unless something throws. In that case the callback gets a JSON entry keyed "#1
     * error_msg" and the result is false. callback is cleared on every path after the null check.
     */
    public boolean connectAndSend(ResponseCallback responseCallback, String cmd, String ip, String port, String ssid, String password, String securityType, String mac, String subCountryCode, String regionalCode, boolean isSSL, String otp, String svcCode, String svcPhase, String displayErrorCodeFlag, Context mContext) {
        boolean success;
        if (responseCallback == null) {
            return false;
        }
        callback = responseCallback;
        Socket dmSocket = null;
        try {
            dmSocket = openSocket(ip, port.isEmpty() ? 0 : Integer.parseInt(port), isSSL, mContext);
            Logger2.debug(TAG, "socket ready : " + ip);
            if (!dmSocket.isConnected()) {
                closeSocket(dmSocket);

            } else {
                boolean isApInfo = false;
                Logger2.debug(TAG, "socket start : " + ip);

                switch (cmd) {
                    case "deviceinfo":
                        payload = buildXmlMessage("deviceinfo", null, null, null, null, null, null, null, null, null, displayErrorCodeFlag);
                        break;
                    case "certinfo":
                        payload = buildXmlMessage("certinfo", null, null, null, null, null, null, otp, svcCode, svcPhase, null);
                        break;
                    case "apinfo":
                        payload = buildXmlMessage("apinfo", ssid, mac, securityType, password, subCountryCode, regionalCode, null, null, null, null);
                        isApInfo = true;
                        break;
                    default:
                        break;
                }
                sendFramedData(dmSocket, payload, callback, isApInfo);
                closeSocket(dmSocket);
            }
            // Also reached when the socket reported itself unconnected, so true means no
            // exception, not that a reply arrived.
            success = true;

        } catch (Exception e2) {
            Logger2.debug(TAG, "Exception : " + e2.toString());
            closeSocket(dmSocket);
            e2.printStackTrace();
            if (callback != null) {
                JSONObject result = WifiUtils.createJsonEntry("#1 error_msg", e2.toString());
                callback.onJsonResult(result);
            }
            success = false;
        }
        callback = null;
        return success;
    }

    /**
     * Builds each message into the static WifiUtils.ssidCache and returns that field, overwriting
     * the previous message. An unknown cmd returns null and leaves ssidCache unchanged. deviceinfo
     * carries the current time in milliseconds, and its errorCode element appears only for the
     * flag "N". apinfo has two forms chosen by DeviceInfo.protocolVer. "2.0" sends Base64 SSID and
     * password with mac and regionalCode. Any other version sends HTML-escaped SSID and password
     * without them.
     */
    public String buildXmlMessage(String cmd, String ssid, String mac, String security, String password, String subCountryCode, String regionalCode, String otp, String svcCode, String svcPhase, String displayErrorCodeFlag) {
        long unixTime;
        if (cmd.equals("deviceinfo")) {
            Logger2.verbose(TAG, "deviceinfo");
            unixTime = System.currentTimeMillis();

            System.out.println("UtcTime(currentTimeMillis()) : " + unixTime + " : ");
            WifiUtils.ssidCache = "<mTosp>";
            WifiUtils.ssidCache = WifiUtils.ssidCache + "<data type=\"deviceinfo\">";
            WifiUtils.ssidCache = WifiUtils.ssidCache + "<time>" + unixTime + "</time>";
            WifiUtils.ssidCache = WifiUtils.ssidCache + "<reg>000</reg>";
            if (displayErrorCodeFlag != null && displayErrorCodeFlag.equals("N")) {
                WifiUtils.ssidCache = WifiUtils.ssidCache + "<errorCode>" + displayErrorCodeFlag + "</errorCode>";
            }
            WifiUtils.ssidCache = WifiUtils.ssidCache + "</data></mTosp>";

        } else if (cmd.equals("certinfo")) {
            WifiUtils.ssidCache = "<mTosp>";
            WifiUtils.ssidCache = WifiUtils.ssidCache + "<data type=\"certinfo\">";
            // otp, svccode and svcphase are inserted without XML escaping, unlike the apinfo
            // fields.
            WifiUtils.ssidCache = WifiUtils.ssidCache + "<otp>" + otp + "</otp>";
            WifiUtils.ssidCache = WifiUtils.ssidCache + "<svccode>" + svcCode + "</svccode>";
            WifiUtils.ssidCache = WifiUtils.ssidCache + "<svcphase>" + svcPhase + "</svcphase>";
            WifiUtils.ssidCache = WifiUtils.ssidCache + "</data></mTosp>";

        } else if (cmd.equals("apinfo")) {
            Logger2.verbose(TAG, "apinfo");
            String securityStr;
            if (security.contains("WPA")) {
                securityStr = "WPA_PSK";
            } else if (security.contains("WEP")) {
                securityStr = "WEP";
            } else {
                securityStr = "OPEN";
            }

            Logger2.verbose("DEVICE_PROTOCOL_VER", DeviceInfo.protocolVer);
            if ("2.0".equals(DeviceInfo.protocolVer)) {
                WifiUtils.ssidCache = "<mTosp>";
                WifiUtils.ssidCache = WifiUtils.ssidCache + "<data type=\"apinfo\">";
                WifiUtils.ssidCache = WifiUtils.ssidCache + "<format>B64</format>";
                // The SSID goes into the bssid element, Base64 with NO_WRAP, on both protocol
                // versions.
                WifiUtils.ssidCache = WifiUtils.ssidCache + "<bssid>" + Base64.encodeToString(ssid.getBytes(), 2) + "</bssid>";
                WifiUtils.ssidCache = WifiUtils.ssidCache + "<mac>" + mac + "</mac>";
                WifiUtils.ssidCache = WifiUtils.ssidCache + "<security>" + securityStr + "</security>";
                WifiUtils.ssidCache = WifiUtils.ssidCache + "<password>" + Base64.encodeToString(password.getBytes(), 2) + "</password>";
                WifiUtils.ssidCache = WifiUtils.ssidCache + "<subCountryCode>" + subCountryCode + "</subCountryCode>";
                WifiUtils.ssidCache = WifiUtils.ssidCache + "<regionalCode>" + regionalCode + "</regionalCode>";
            } else {
                WifiUtils.ssidCache = "<mTosp>";
                WifiUtils.ssidCache = WifiUtils.ssidCache + "<data type=\"apinfo\">";
                WifiUtils.ssidCache = WifiUtils.ssidCache + "<bssid>" + TextUtils.htmlEncode(ssid) + "</bssid>";
                WifiUtils.ssidCache = WifiUtils.ssidCache + "<security>" + securityStr + "</security>";
                WifiUtils.ssidCache = WifiUtils.ssidCache + "<password>" + TextUtils.htmlEncode(password) + "</password>";
                WifiUtils.ssidCache = WifiUtils.ssidCache + "<subCountryCode>" + subCountryCode + "</subCountryCode>";
            }
            WifiUtils.ssidCache = WifiUtils.ssidCache + "</data></mTosp>";
        } else {return null;}

        return WifiUtils.ssidCache;
    }

    /**
     * Wraps obj as {"type":"request","cmd":cmd,"data":obj}. It adds constantConnect "Y" to the
     * caller's obj for most commands. releaseDev and cancelSetup return without a data field, even
     * though releaseDev has already modified obj. An unknown cmd returns {}. Example: setConfirm
     * with timeout "30" gives
     * {"type":"request","cmd":"setConfirm","data":{"timeout":"30","constantConnect":"Y"}}.
     */
    public final JSONObject wrapCommand(String cmd, JSONObject obj) throws JSONException {
        JSONObject resPacket = new JSONObject();
        if (cmd.equals("setDeviceInit")) {
            resPacket.put("type", "request");
            resPacket.put("cmd", "setDeviceInit");

        } else if (cmd.equals("getDeviceInfo")) {
            obj.put("constantConnect", "Y");
            resPacket.put("type", "request");
            resPacket.put("cmd", "getDeviceInfo");
        } else if (cmd.equals("setCertInfo")) {
            obj.put("constantConnect", "Y");
            resPacket.put("type", "request");
            resPacket.put("cmd", "setCertInfo");
        } else if (cmd.equals("setApInfo")) {
            obj.put("constantConnect", "Y");
            resPacket.put("type", "request");
            resPacket.put("cmd", "setApInfo");
        } else if (cmd.equals("releaseDev")) {
            obj.put("constantConnect", "Y");
            resPacket.put("type", "request");
            resPacket.put("cmd", "releaseDev");
            return resPacket;
        } else if (cmd.equals("cancelSetup")) {
            resPacket.put("type", "request");
            resPacket.put("cmd", "cancelSetup");
            return resPacket;
        } else if (cmd.equals("setConfirm")) {
            obj.put("constantConnect", "Y");
            resPacket.put("type", "request");
            resPacket.put("cmd", "setConfirm");
        } else if (cmd.equals("apScanList")) {
            resPacket.put("type", "request");
            resPacket.put("cmd", "apScanList");
        } else {
            return resPacket;
        }
        resPacket.put("data", obj);
        return resPacket;
    }

    /**
     * The frame is 0xAA, the length high byte, the length low byte, the payload, a 16-bit CRC
     * (high byte first, from writeShort), then 0xBB. The reply is read as one byte followed by
     * readUTF. For apinfo, any exception while sending or reading is swallowed and the callback
     * gets "0000". For other commands it propagates to connectAndSend. Both streams are closed in
     * finally, which also closes the socket.
     */
    public final void sendFramedData(Socket socket, String strData, ResponseCallback callback, boolean isApInfo) throws IOException {
        DataInputStream inputStream = null;
        DataOutputStream dataOutputStream = null;
        try {
            try {
                Logger2.debug(TAG, "strData length : " + strData.length());
                byte[] sendPacket = strData.getBytes();
                // the length and the checksum cover the payload's bytes, which a non-ASCII SSID has more of than characters
                int nLen = sendPacket.length;
                Logger2.debug(TAG, "[SendData] nLen = " + nLen);
                // Only the low 16 bits of the length fit the two bytes. Example: a 300-byte
                // payload gives HighLen 0x01 and LowLen 0x2C.
                byte HighLen = (byte) ((nLen >> 8) & 0xff);
                Logger2.debug(TAG, "[SendData] HighLen = " + HighLen);
                byte LowLen = (byte) (nLen & 0xff);
                Logger2.debug(TAG, "[SendData] LowLen = " + LowLen);

                // Holds only the start byte, the two length bytes and the payload. The CRC and end
                // byte are written separately after it.
                final ByteBuffer sendData = ByteBuffer.allocate(sendPacket.length + (1 * 3));
                Logger2.debug(TAG, "[SendData] sendPacket.length = " + sendPacket.length);
                sendData.put((byte) 0xAA);//begin
                sendData.put(HighLen);
                sendData.put(LowLen);
                sendData.put(sendPacket);
                byte[] sendResult = sendData.array();

                int frameLength = nLen + 3;
                // CRC-16 (polynomial 0x1021, initial value 0)
                int crc = 0;
                // The CRC covers the start byte and both length bytes as well as the payload. The
                // masks keep crc within 16 bits on each step.
                for (int i = 0; i < frameLength; i++) {
                    int x = ((sendResult[i] & 0xff) ^ (crc >>> 8)) & 0xff;
                    x = x ^ (x >>> 4);
                    crc = ((crc << 8) & 0xff00) ^ x ^ (x << 5) ^ ((x << 12) & 0xf000);
                }
                inputStream = new DataInputStream(socket.getInputStream());
                dataOutputStream = new DataOutputStream(socket.getOutputStream());
                dataOutputStream.write(sendData.array(), 0, frameLength);
                dataOutputStream.writeShort(crc); //transfer crc
                dataOutputStream.writeByte(0xBB);//end
                dataOutputStream.flush();
                // The first reply byte is read and logged but not used. readUTF then expects a
                // 2-byte big-endian length followed by that many bytes of modified UTF-8, and
                // throws EOFException if the stream ends first.
                int byteLength = inputStream.read();
                Logger2.debug(TAG, "Get response : " + byteLength);
                String result = inputStream.readUTF();
                Logger2.debug(TAG, "Result : " + result);
                // DeviceInfoParser turns the reply text into the JSON object the callback
                // receives.
                JSONObject resBody = DeviceInfoParser.parseDeviceInfo(result);
                if (callback != null) {
                    callback.onJsonResult(resBody);
                }
            } catch (Exception e) {
                if (!isApInfo) {
                    throw e;
                }
                Logger2.debug(TAG, "apinfo called... skip read data... ");
                if (callback != null) {
                    callback.onStringResult("0000");
                }
            }
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
            if (dataOutputStream != null) {
                dataOutputStream.close();
            }
        }
    }

    /**
     * Fills the first 10 bytes of the 12-byte header in place and returns the same array. Byte 0
     * is a fixed value. Byte 1 is MGT, byte 2 the frame id, byte 3 the splitter mode. Bytes 10–11
     * are never written and keep their array defaults. Example: length 22 puts 0x16 0x00 at
     * offsets 8–9.
     */
    public final byte[] writeHeader(byte[] packet, int MGT, byte id, short vendorId, short cmd, short length, int splitterMode) {
        packet[0] = 0xD;
        packet[1] = (byte) MGT;
        packet[2] = id;
        packet[3] = (byte) splitterMode;

        // little-endian 16-bit fields at offsets 4, 6 and 8
        ByteBuffer.wrap(packet, 4, 2).order(ByteOrder.LITTLE_ENDIAN).putShort(vendorId);
        ByteBuffer.wrap(packet, 6, 2).order(ByteOrder.LITTLE_ENDIAN).putShort(cmd);
        ByteBuffer.wrap(packet, 8, 2).order(ByteOrder.LITTLE_ENDIAN).putShort(length);

        return packet;
    }
}
