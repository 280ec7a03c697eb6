/*
 * Routes an SSLSocket's TLS setup and protocol lookup to a list of socket adapters, with the first
 * adapter that matches the socket doing the work. The adapter list is built once per instance from
 * four candidates, keeping only those that report support. Certificate chain cleaning prefers a
 * platform cleaner and otherwise falls back to the base class. Cleartext checks go through the
 * system network security policy. The companion object decides once whether this platform can be
 * built.
 */
package app.tls

import android.annotation.SuppressLint
import android.os.Build
import android.security.NetworkSecurityPolicy
import app.certificate.CertificateChainCleaner
import app.http.Protocol
import app.platform.AndroidSocketAdapter
import app.platform.FactorySocketAdapter
import app.platform.PlatformCertificateChainCleaner
import app.platform.PlatformSocketAdapter
import app.platform.ProviderSocketAdapter
import app.platform.SecurityProviderSocketAdapter
import app.platform.SocketAdapter
import app.util2.CollectionUtils
import javax.net.ssl.SSLSocket
import javax.net.ssl.X509TrustManager

/**
 * TLS platform for Android API 29 and above. TLS work is handed to the first supported
 * socket adapter that matches the socket.
 */
class AndroidTlsPlatform : TlsPlatform() {

    /**
     * Order matters, since both configureTls and selectProtocol pick the first matching adapter,
     * so the platform adapter takes precedence over the factory-based ones.
     */
    private val socketAdapters: List<SocketAdapter> =
        CollectionUtils.listOfNotNull(
            arrayOf<SocketAdapter?>(
                PlatformSocketAdapter.buildIfSupported(),
                FactorySocketAdapter(AndroidSocketAdapter.factory()),
                FactorySocketAdapter(ProviderSocketAdapter.factory()),
                FactorySocketAdapter(SecurityProviderSocketAdapter.factory())
            )
        ).filter { adapter -> adapter.isSupported() }

    override fun configureTls(sslSocket: SSLSocket, hostname: String?, protocols: List<Protocol>) {
        // When no adapter matches the socket, no TLS extensions are configured and no error is
        // raised.
        socketAdapters.firstOrNull { it.matchesSocket(sslSocket) }
            ?.configureTlsExtensions(sslSocket, hostname, protocols)
    }

    override fun buildCertificateChainCleaner(trustManager: X509TrustManager): CertificateChainCleaner =
        PlatformCertificateChainCleaner.buildIfSupported(trustManager) ?: super.buildCertificateChainCleaner(trustManager)

    /**
     * Returns null either when no adapter matches or when the matching adapter reports no
     * protocol.
     */
    override fun selectProtocol(sslSocket: SSLSocket): String? =
        socketAdapters.firstOrNull { it.matchesSocket(sslSocket) }
            ?.getSelectedProtocol(sslSocket)

    /**
     * The lint suppression relies on instances being created only through buildIfAvailable, which
     * requires API 29.
     */
    @SuppressLint("NewApi")
    override fun isCleartextPermitted(hostname: String): Boolean =
        NetworkPolicyChecker.isCleartextTrafficPermitted(NetworkSecurityPolicy.getInstance(), hostname)

    companion object {
        // Evaluated once, when the companion object is initialised, so every later check reuses
        // this value.
        private val IS_TLS_AVAILABLE: Boolean = TlsPlatform.isAndroid() && Build.VERSION.SDK_INT >= 29

        // Returns null on non-Android runtimes or below API 29, so the caller can fall back to
        // another platform.
        fun buildIfAvailable(): TlsPlatform? {
            val supported = isAvailable()

            return if (supported) AndroidTlsPlatform() else null
        }

        fun isAvailable(): Boolean = IS_TLS_AVAILABLE
    }
}
