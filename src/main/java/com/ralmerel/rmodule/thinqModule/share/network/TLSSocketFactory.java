/*
 * SSL socket factory that wraps a TLSv1.2 context backed by the platform's default trust managers.
 * It forces every SSL socket it creates to enable only TLSv1.2 and TLSv1.1. Each createSocket
 * overload delegates to the internal factory and passes the result through enableTLSOnSocket, and
 * cipher suite queries go straight to that factory. getTrustManager exposes the X509 trust manager
 * picked in the constructor, so callers can pass it to a client together with this factory.
 */
package com.ralmerel.rmodule.thinqModule.share.network;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class TLSSocketFactory extends SSLSocketFactory {
    /**
     * Set once in the constructor; every socket creation and cipher query goes through it.
     */
    public SSLSocketFactory internalSSLSocketFactory;
    /**
     * Holds the first X509TrustManager returned by the default factory, or null if there is none.
     */
    public X509TrustManager tm;

    public TLSSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
        SSLContext context = SSLContext.getInstance("TLSv1.2");
        // validate server certificates against the platform's default trust store
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        try {
            factory.init((KeyStore) null);
        } catch (KeyStoreException e) {
            // The KeyStoreException is rewrapped, so the constructor declares only
            // KeyManagementException and NoSuchAlgorithmException.
            throw new KeyManagementException(e);
        }
        TrustManager[] trustManagers = factory.getTrustManagers();
        // Only the first X509 manager is kept, because the loop stops at it.
        for (TrustManager manager : trustManagers) {
            if (manager instanceof X509TrustManager) {
                tm = (X509TrustManager) manager;
                break;
            }
        }
        // The whole trust manager array goes to the context, while tm keeps only the X509 one for
        // getTrustManager.
        context.init(null, trustManagers, new SecureRandom());
        internalSSLSocketFactory = context.getSocketFactory();
    }

    private Socket enableTLSOnSocket(Socket socket) {
        // Null and non-SSL sockets pass through unchanged. For an SSL socket the enabled list is
        // replaced, so a socket that had TLSv1 enabled no longer offers it.
        if (socket != null && (socket instanceof SSLSocket)) {
            ((SSLSocket) socket).setEnabledProtocols(new String[]{"TLSv1.2", "TLSv1.1"});
        }
        return socket;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return internalSSLSocketFactory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return internalSSLSocketFactory.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket() throws IOException {
        // The no-argument form returns an unconnected socket, so its protocols are set before it
        // connects.
        return enableTLSOnSocket(this.internalSSLSocketFactory.createSocket());
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return enableTLSOnSocket(this.internalSSLSocketFactory.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableTLSOnSocket(this.internalSSLSocketFactory.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableTLSOnSocket(this.internalSSLSocketFactory.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTLSOnSocket(this.internalSSLSocketFactory.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTLSOnSocket(this.internalSSLSocketFactory.createSocket(address, port, localAddress, localPort));
    }

    public X509TrustManager getTrustManager() {
        return this.tm;
    }
}
