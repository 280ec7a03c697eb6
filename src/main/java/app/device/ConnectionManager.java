/*
 * Keeps one process-wide socket link to a device through static fields. getConnector lazily builds
 * the ConnectionManager singleton and its single Connection. connect opens a plain or TLS socket,
 * or reuses the open one when host, port and SSL mode match, then starts a ReadThread and opens a
 * UTF-8 writer. ReadThread gathers each incoming message, answers ping with a pong and passes
 * other replies to resultCallback on new threads. Each connect re-posts a main-looper message that
 * runs forceClose 300000 ms (five minutes) later, and forceClose tears the Connection down and
 * clears both statics so the next getConnector starts fresh.
 */
package app.device;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.ralmerel.rmodule.R;

import logging.Logger2;
import app.registration.WfmBackendParam;
import app.util.SecretStore;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Locale;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectionManager {
    /**
     * Shared singletons: getConnector fills them lazily and forceClose resets both to null.
     */
    public static ConnectionManager instance = null;
    public static Connection connector = null;
    /**
     * While true, notifyResult drops callbacks. forceClose sets it, and Connection.close clears it
     * again through setClosing(false).
     */
    public static boolean closed = false;

    /**
     * The enclosing instance is created first because Connection is an inner class and needs one.
     * Later calls return the same Connection until forceClose clears the statics.
     */
    public static Connection getConnector(Context context) {
        if (instance == null) {
            instance = new ConnectionManager();
        }
        if (connector == null) {
            connector = instance.new Connection(context);
        }
        return connector;
    }

    /**
     * Returns its argument so a caller can use the call inline.
     */
    public static boolean setClosing(boolean isCalled) {
        closed = isCalled;
        return isCalled;
    }

    /**
     * Locks the Connection, so teardown cannot interleave with connect, write or close, which are
     * synchronized on the same object.
     */
    public static void forceClose() {
        Logger2.info("PluginNetwork", "USocketConnector::forClose()");
        // Set before locking so queued callbacks are dropped while teardown runs; close resets it
        // to false at the end.
        closed = true;
        try {
            Connection current = connector;
            if (current != null) {
                synchronized (current) {
                    Logger2.info("PluginNetwork", "single_w Closed");
                    // Removing the pending message and dropping the handler stops the idle timer
                    // from calling forceClose again.
                    if (current.reconnectHandler != null) {
                        current.reconnectHandler.removeMessages(1000);
                        current.reconnectHandler = null;
                    }
                    current.close();
                }
            }
        } catch (Exception e) {
            e.getMessage();
        } finally {
            // Runs even when close throws, because the exception above is swallowed, so the next
            // getConnector always builds a new Connection.
            connector = null;
            instance = null;
        }
    }

    /**
     * Missing or empty protocolVer counts as supported. A major above 3 is unsupported, as is
     * major above 2 with minor above 0: 2.9 and 3.0 pass, 3.1 and 4.0 fail. Quotes around the
     * version are dropped; any other non-numeric part throws NumberFormatException, which is not
     * caught here.
     */
    public static boolean isProtocolSupported(JSONObject jsonObject) {
        if (jsonObject == null || !jsonObject.has("protocolVer")) {
            return true;
        }
        try {
            String protocolVer = jsonObject.getString("protocolVer");
            if (TextUtils.isEmpty(protocolVer)) {
                return true;
            }
            protocolVer = protocolVer.replace("\"", "");
            String[] strList = protocolVer.split("[.]");
            int[] intList = new int[strList.length];
            for (int i = 0; i < intList.length; i++) {
                intList[i] = Integer.parseInt(strList[i]);
            }
            boolean isSupported = true;
            if (intList.length > 0 && intList[0] > 3) {
                isSupported = false;
            }
            // A bare major such as 3 has no minor part, so only the first check applies and it
            // passes.
            if (intList.length > 1 && intList[0] > 2 && intList[1] > 0) {
                isSupported = false;
            }
            return isSupported;
        } catch (JSONException e) {
            Logger2.info("PluginNetwork", "get modemVer error :: " + e.getMessage());
            return true;
        }
    }

    /**
     * Target of the current socket, which connect compares with a new request to decide whether to
     * reuse the socket.
     */
    public static class ConnectionInfo2 {
        public final String host;
        public final int port;
        public final boolean ssl;

        public ConnectionInfo2(String host, int port, boolean ssl, boolean force) {
            this.host = host;
            this.port = port;
            this.ssl = ssl;
        }
    }

    /**
     * Receives each non-ping message as (true, text, null), an empty read as (false, fixed text,
     * null) and a failure as (false, null, exception).
     */
    public interface ResultCallback {
        void onResult(boolean result, String response,  Exception exception);
    }

    /**
     * Runs on the main looper. Message 1000 is the idle timer that connect re-posts with a 300000
     * ms delay.
     */
    public class ReconnectHandler extends Handler {
        public ReconnectHandler(Looper main) {
            super(main);
        }

        @Override
        public void handleMessage(Message msg) {
            // Ignores the timer when no Connection or socket exists, so a message that expires
            // after teardown does nothing.
            if (connector == null || msg.what != 1000 || connector.socket == null) {
                return;
            }
            Log.d("PluginNetwork", "wifiT2Finished2 #530");
            // forceClose runs on a new thread so the main looper is not held while it waits for
            // the Connection lock and closes the streams.
            new Thread(
                    ConnectionManager::forceClose).start();
        }
    }

    /**
     * Owns one socket with its reader, writer and ReadThread. connect, write and close are
     * synchronized on this object, and forceClose locks it too.
     */
    public class Connection {
        public final Context context;
        /**
         * Null until createSocket sets it, and null again after close; connect reuses the socket
         * only when it matches.
         */
        public ConnectionInfo2 info = null;
        public ReconnectHandler reconnectHandler;

        public Socket socket = null;
        public BufferedWriter writer = null;
        public InputStream reader = null;

        /**
         * While true, ReadThread keeps reading after every message whatever it holds. close resets
         * it to false.
         */
        public boolean closing = false;
        public ResultCallback resultCallback = null;
        public ReadThread readThread = null;

        public Connection(Context context) {
            this.context = context;
            // The handler is bound to the main looper, so the constructor can run on any thread.
            reconnectHandler = new ReconnectHandler(Looper.getMainLooper());
        }

        /**
         * Requires info to be set, which createSocket does before calling this.
         */
        public final Socket openSocket() throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
            if (!info.ssl) {
                Logger2.info("PluginNetwork", "socket connect :: isSSL false");
                Socket socket = new Socket();
                try {
                    // A plain socket gets a 10 s connect timeout and a 10 s read timeout. A read
                    // that waits longer throws and ends the ReadThread through its catch.
                    socket.setSoTimeout(10000);
                    socket.connect(new InetSocketAddress(info.host, info.port), 10000);
                    return socket;
                } catch (Exception e2) {
                    Logger2.getInstance().logException(e2);
                    throw e2;
                }
            }
            Logger2.info("PluginNetwork", "socket connect :: isSSL true");
            try {
                // The trust store is the bundled raw resource in BKS format, opened with a
                // password read from SecretStore.
                String passwd = SecretStore.decode(WfmBackendParam.HA_PW.value);
                KeyStore trustStore = KeyStore.getInstance("BKS");
                try (InputStream trustInput = context.getResources().openRawResource(R.raw.ha)) {
                    trustStore.load(trustInput, passwd.toCharArray());
                }
                TrustManagerFactory trustFactory = TrustManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                trustFactory.init(trustStore);
                SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
                // Only the trust managers from the bundled store are supplied; the null arguments
                // leave key managers and the random source at their defaults.
                sslContext.init(null, trustFactory.getTrustManagers(), null);
                InetSocketAddress addr = new InetSocketAddress(info.host, info.port);
                // A plain TCP connection with a 10 s timeout comes first, and TLS is layered over
                // it. With autoClose set to true, closing sslSocket also closes basicSocket.
                Socket basicSocket = new Socket();
                basicSocket.connect(addr, 10000);

                SSLSocketFactory socketFactory = sslContext.getSocketFactory();
                SSLSocket sslSocket = (SSLSocket) socketFactory
                        .createSocket(basicSocket, info.host, info.port, true);
                Logger2.error("PluginNetwork", "sslSocket : " + sslSocket);
                // The TLS read timeout is 60 s, against 10 s on the plain path. The handshake runs
                // here, so certificate failures surface from connect rather than from the first
                // read or write.
                sslSocket.setSoTimeout(60000);
                sslSocket.startHandshake();
                Logger2.info("PluginNetwork", "> startHandshake done : " + sslSocket);
                return sslSocket;
            } catch (Exception e) {
                Logger2.getInstance().logFormatted("IOException in doConnect%s", e);
                throw e;
            }
        }

        /**
         * Stores the target before opening because openSocket reads info. After a failure info
         * keeps the failed target until connect's error path calls close.
         */
        public final Socket createSocket(String host, int port, boolean ssl, boolean force)
                throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
            try {
                this.info = new ConnectionInfo2(host, port, ssl, force);
                return openSocket();
            } catch (Exception e) {
                Logger2.getInstance().logFormatted("getSocket :: %s", e.getMessage());
                throw e;
            }
        }

        /**
         * Copies the callback into a local so a concurrent close that nulls the field cannot null
         * it between the check and the call.
         */
        private void notifyResult(boolean success, String data, Exception error) {
            ResultCallback resultCallback = this.resultCallback;
            if (resultCallback != null && !closed) {
                resultCallback.onResult(success, data, error);
            }
        }

        /**
         * Each result goes out on its own new thread, so callbacks can run concurrently and need
         * not arrive in read order.
         */
        public final void notifyAsync(boolean result, String data, Exception error) {
            if (this.resultCallback != null) {
                new Thread(() -> notifyResult(result, data, error)).start();
            }
        }

        /**
         * Takes the input stream once per socket; it stays set until close clears it.
         */
        public final void startReadThread() throws IOException {
            try {
                if (this.reader == null && this.socket != null && this.socket.isConnected()) {
                    this.reader = this.socket.getInputStream();
                }
                // Starts a thread only when none is alive. The call from ReadThread.run therefore
                // finds itself alive and starts no second reader.
                if (this.readThread == null || !this.readThread.isAlive()) {
                    this.readThread = new ReadThread();
                    this.readThread.start();
                }
            } catch (IOException e) {
                Logger2.error("PluginNetwork", e.getMessage());
                throw e;
            }
        }

        /**
         * Wraps the socket output once; write calls this every time so that a writer exists for
         * the current socket.
         */
        public final void openWriter() throws IOException {
            try {
                if (this.writer == null && this.socket != null && this.socket.isConnected()) {
                    this.writer = new BufferedWriter(new OutputStreamWriter(this.socket.getOutputStream(), StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
                Logger2.error("PluginNetwork", e.getMessage());
                throw e;
            }
        }

        /**
         * Each call, including a reuse, pushes the idle timer back to 300000 ms while the handler
         * is set.
         */
        public synchronized Socket connect(String host, int port, boolean ssl, boolean force) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
            if (reconnectHandler != null) {
                reconnectHandler.removeMessages(1000);
                reconnectHandler.sendEmptyMessageDelayed(1000, 300000L);
            }
            try {
                if (this.socket != null) {
                    // Reuse the open socket when host, port and SSL mode are unchanged.
                    if (this.info != null) {
                        if (!TextUtils.isEmpty(this.info.host)
                                && !TextUtils.isEmpty(host)
                                && TextUtils.equals(this.info.host, host)
                                && this.info.port == port
                                && this.info.ssl == ssl) {
                            Logger2.info("PluginNetwork", "socket connect :: socket return");
                            return this.socket;
                        }
                    }
                    // A different target closes the old socket before opening the new one. close
                    // also nulls resultCallback, so a callback set before this call is lost.
                    close();
                    this.socket = createSocket(host, port, ssl, force);
                    // The reader thread starts before the writer opens; both need the newly
                    // connected socket.
                    startReadThread();
                    openWriter();
                } else {
                    // With no socket, close still resets info, the callback and the closed flag
                    // before opening.
                    close();
                    this.socket = createSocket(host, port, ssl, force);
                    startReadThread();
                    openWriter();
                }
                return this.socket;
            } catch (Exception e) {
                Logger2.error("PluginNetwork", e.getMessage());
                // On failure the timer is cancelled and the handler dropped. Later connects on
                // this Connection then arm no idle timer, and ReadThread passes ping messages to
                // the callback instead of answering them.
                if (this.reconnectHandler != null) {
                    reconnectHandler.removeMessages(1000);
                    this.reconnectHandler = null;
                }
                close();
                throw e;
            }
        }

        public synchronized void write(String command) throws IOException, JSONException {
            Logger2.info("PluginNetwork", "forSetWrite  :: " + command);
            if (TextUtils.isEmpty(command)) {
                return;
            }
            try {
                // If the socket is gone, openWriter leaves writer null and the write below throws;
                // that exception is logged and rethrown.
                openWriter();
                // The literal pong becomes a JSON object with type request, cmd pong and
                // data.constantConnect Y. Other text is sent as given, with no line terminator
                // added.
                if ("pong".equals(command)) {
                    JSONObject jsonObject = new JSONObject();
                    JSONObject dataJson = new JSONObject();
                    try {
                        dataJson.put("constantConnect", "Y");
                        jsonObject.put("type", "request");
                        jsonObject.put("cmd", "pong");
                        jsonObject.put("data", dataJson);
                    } catch (JSONException e) {
                        Logger2.error("PluginNetwork", e.getMessage());
                        throw e;
                    }
                    command = jsonObject.toString();
                    Logger2.info("PluginNetwork", "=================================> pong");
                }
                this.writer.write(command);
                // Flushing pushes the bytes out now instead of leaving them in the BufferedWriter.
                this.writer.flush();
            } catch (Exception e2) {
                Logger2.getInstance().logException(e2);
                throw e2;
            }
        }

        /**
         * Resets state even with no socket open, but streams and socket are closed only when both
         * socket and readThread exist.
         */
        public final synchronized void close() {
            this.closing = false;
            this.resultCallback = null;
            this.info = null;
            if (this.socket != null && this.readThread != null) {
                try {
                    if (this.readThread.isAlive()) {
                        // Clearing retrying stops the loop after its current message. An interrupt
                        // does not unblock a socket read, but closing the reader below makes the
                        // read throw.
                        this.readThread.retrying = false;
                        this.readThread.interrupt();
                        Logger2.info("PluginNetwork", "readThread stop");
                    }
                    if (this.reader != null) {
                        this.reader.close();
                        this.reader = null;
                        Logger2.info("PluginNetwork", "streamIn closed");
                    }
                    if (this.writer != null) {
                        this.writer.close();
                        this.writer = null;
                        Logger2.info("PluginNetwork", "streamOut closed");
                    }
                    this.socket.close();
                    Logger2.info("PluginNetwork", "socket closed");
                } catch (IOException e) {
                    // An I/O error skips the remaining closes, but the fields below are still
                    // reset.
                    Logger2.getInstance().logException(e);
                }
            }
            this.readThread = null;
            // Clears the static flag that forceClose set, so callbacks can flow again.
            setClosing(false);
        }

        /**
         * Handles one message per pass while retrying is true. Any exception, such as a read
         * timeout or the reader closed by close, ends the thread and is reported through
         * notifyAsync.
         */
        public class ReadThread extends Thread {
            public boolean retrying = true;

            /**
             * Called on its own thread so the read loop does not wait for the lock that write
             * holds.
             */
            private void sendPong() {
                try {
                    Connection.this.write("pong");
                } catch (Exception e) {
                    Connection.this.notifyAsync(false, null, e);
                }
            }

            @Override
            public void run() {
                try {
                    // Fetches the input stream if it is missing; since this thread is already
                    // alive, no second reader starts.
                    startReadThread();
                    while (this.retrying) {
                        StringBuilder readData = new StringBuilder();
                        ByteArrayOutputStream readBuffer = new ByteArrayOutputStream();
                        boolean isRead = true;
                        // Read until a chunk shorter than the buffer or the end of the stream.
                        while (isRead) {
                            byte[] readBytes = new byte[1024];
                            Logger2.info("PluginNetwork", "============================================> read receiveBufferSize :: readBytes[" + 1024 + "]");
                            // Example: a 1500-byte message sent at once reads 1024 bytes and then
                            // 476, and the short read ends it. A message of exactly 1024 bytes
                            // needs another read, which blocks until more data arrives, the stream
                            // ends or the timeout fires.
                            int readCount = Connection.this.reader.read(readBytes);
                            Logger2.info("PluginNetwork", "readCnt :: " + readCount + "  ====  byteArrayLength :: " + 1024);
                            if (readCount > -1) {
                                readBuffer.write(readBytes, 0, readCount);
                            } else {
                                isRead = 
                                        false;
                                Logger2.info("PluginNetwork", "End of Read :: readCount = -1 :: isRead = " + isRead);
                            }
                            if (readCount < readBytes.length) {
                                isRead = 
                                        false;
                                Logger2.info("PluginNetwork", "End of Read :: readCount < readBytes.length :: isRead = " + isRead);
                            }
                            Logger2.info("PluginNetwork", "ReadThread :: isRead = " + isRead);
                        }
                        // Bytes are decoded only after the whole message is gathered, so a UTF-8
                        // character split across two reads still decodes intact.
                        readData.append(new String(readBuffer.toByteArray(), StandardCharsets.UTF_8));
                        // The device's ping (in any case) is taken as keepalive and answered with
                        // pong instead of going to the callback, but only while reconnectHandler
                        // is set; a reply that merely holds the word, such as an SSID, is not.
                        if (!TextUtils.isEmpty(readData) && readData.toString().toLowerCase(Locale.US).contains("\"cmd\":\"ping\"") && Connection.this.reconnectHandler != null) {
                            Logger2.info("PluginNetwork", "=================================> ping");
                            new Thread(
                                    new Runnable() {
                                        @Override
                                        public final void run() {
                                            ReadThread.this.sendPong();
                                        }
                                    }).start();
                        } else if (Connection.this.resultCallback != null) {
                            // An empty result, such as end of stream with nothing read, is
                            // reported as a failure with a fixed text.
                            if (TextUtils.isEmpty(readData)) {
                                Connection.this.notifyAsync(false, "inputStream parsing error(response null)", null);
                            } else {
                                Connection.this.notifyAsync(true, readData.toString(), null);
                            }
                        }
                        boolean unsupportedProtocol = 
                                false;
                        // With closing set, the loop continues whatever the message held.
                        if (Connection.this.closing) {
                            this.retrying = true;
                        } else {
                            // Keep reading only when the peer reports an unsupported protocol version.
                            String content = readData.toString();
                            if (!TextUtils.isEmpty(content)) {
                                try {
                                    JSONObject jsonObject = new JSONObject(content);
                                    if (jsonObject.has("data")) {
                                        unsupportedProtocol = 
                                                !ConnectionManager.isProtocolSupported(jsonObject.getJSONObject("data"));
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            // Example: data.protocolVer 3.1 keeps the thread reading, while 2.0, a
                            // missing version or non-JSON text ends it after this message. A
                            // non-numeric version throws out of the loop and is reported as an
                            // error.
                            this.retrying = unsupportedProtocol;
                        }
                        readData.setLength(0);
                        Logger2.info("PluginNetwork", "ReadThread :: isReadRetry = " + this.retrying);
                    }
                } catch (Exception e2) {
                    Logger2.error("PluginNetwork", e2.getMessage());
                    Connection.this.notifyAsync(false, null, e2);
                }
            }

            @Override
            public void interrupt() {
                super.interrupt();
                Logger2.info("PluginNetwork", "=========================> ReadThread interrupt");
            }
        }
    }
}
