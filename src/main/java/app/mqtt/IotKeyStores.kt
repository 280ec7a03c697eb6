package app.mqtt

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo
import org.bouncycastle.openssl.PEMKeyPair
import org.bouncycastle.openssl.PEMParser
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter
import java.io.ByteArrayInputStream
import java.io.File
import java.io.StringReader
import java.security.KeyStore
import java.security.PrivateKey
import java.security.cert.Certificate
import java.security.cert.CertificateFactory
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory

/**
 * The MQTT client certificates: a PKCS#12 file per keystore, holding the client key and
 * certificate under the certificate id and, for the local broker, its CA as "ca". The key entry
 * has the keystore's internal password; the file has the caller's.
 */
object IotKeyStores {
    internal const val KEY_PASSWORD = "viva-iot-keystore"
    private const val CA_ALIAS = "ca"

    fun createIotKeystore(
        certId: String, certificatePem: String, privateKeyPem: String, caCertificatePem: String?,
        dirPath: String, name: String, password: String
    ) {
        val keyStore = KeyStore.getInstance("PKCS12").apply { load(null, null) }
        keyStore.setKeyEntry(certId, privateKey(privateKeyPem), KEY_PASSWORD.toCharArray(), arrayOf(certificate(certificatePem)))
        if (caCertificatePem != null) keyStore.setCertificateEntry(CA_ALIAS, certificate(caCertificatePem))
        File(dirPath, name).outputStream().use { keyStore.store(it, password.toCharArray()) }
    }

    fun getIotKeystore(certId: String, dirPath: String, name: String, password: String): KeyStore {
        val keyStore = KeyStore.getInstance("PKCS12")
        File(dirPath, name).inputStream().use { keyStore.load(it, password.toCharArray()) }
        require(keyStore.isKeyEntry(certId)) { "no key for $certId in $name" }
        return keyStore
    }

    private fun certificate(pem: String): Certificate =
        CertificateFactory.getInstance("X.509").generateCertificate(ByteArrayInputStream(pem.toByteArray()))

    private fun privateKey(pem: String): PrivateKey {
        val converter = JcaPEMKeyConverter()
        return when (val parsed = PEMParser(StringReader(pem)).readObject()) {
            is PEMKeyPair -> converter.getKeyPair(parsed).private
            is PrivateKeyInfo -> converter.getPrivateKey(parsed)
            else -> throw IllegalArgumentException("not a private key")
        }
    }

    internal fun keyManagers(keyStore: KeyStore) =
        KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, KEY_PASSWORD.toCharArray()) }.keyManagers

    /** The keystore's CA entry as the only trusted certificate. */
    internal fun caTrustManagers(keyStore: KeyStore) = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply {
        init(KeyStore.getInstance(KeyStore.getDefaultType()).apply {
            load(null, null)
            keyStore.getCertificate(CA_ALIAS)?.let { setCertificateEntry(CA_ALIAS, it) }
        })
    }.trustManagers
}

/** For the cloud broker: the client certificate, and the platform's trusted CAs. */
fun getAwsSocketFactory(keyStore: KeyStore): SSLSocketFactory =
    SSLContext.getInstance("TLSv1.2").apply { init(IotKeyStores.keyManagers(keyStore), null, null) }.socketFactory

/** For the gateway's local broker: the client certificate, trusting only the gateway's CA. */
fun getVivaSocketFactory(keyStore: KeyStore): SSLSocketFactory =
    SSLContext.getInstance("TLSv1.2").apply { init(IotKeyStores.keyManagers(keyStore), IotKeyStores.caTrustManagers(keyStore), null) }.socketFactory
