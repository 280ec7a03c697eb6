// Part of the backend stand-in: the certificate authority that signs the MQTT broker's certificate and
// the client certificates that client/mqttKeyPair hands to the app (Bouncy Castle).
package backend;

import java.io.StringWriter;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public class CertificateAuthority {
    private static final X500Name NAME = new X500Name("CN=Viva stand-in CA");
    private final KeyPair keys = newKeyPair();
    private final AtomicLong serial = new AtomicLong(1);
    public final X509Certificate certificate;

    public CertificateAuthority() {
        try {
            X509v3CertificateBuilder builder = builder(NAME, keys.getPublic());
            builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
            certificate = sign(builder);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public KeyPair newKeyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A certificate for the name, signed by this authority; a server's also holds the name as its address. */
    public X509Certificate issue(String commonName, PublicKey key, boolean server) {
        try {
            X509v3CertificateBuilder builder = builder(new X500Name("CN=" + commonName), key);
            if (server) {
                builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[] {
                        new GeneralName(GeneralName.dNSName, commonName), new GeneralName(GeneralName.iPAddress, "127.0.0.1")}));
            }
            return sign(builder);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A certificate for the subject's key from this authority, valid for a day. */
    private X509v3CertificateBuilder builder(X500Name subject, PublicKey key) {
        return new JcaX509v3CertificateBuilder(NAME, BigInteger.valueOf(serial.getAndIncrement()),
                new Date(System.currentTimeMillis() - 60_000), new Date(System.currentTimeMillis() + 86_400_000L), subject, key);
    }

    private X509Certificate sign(X509v3CertificateBuilder builder) throws Exception {
        return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
    }

    static String pem(Object object) {
        StringWriter out = new StringWriter();
        try (JcaPEMWriter writer = new JcaPEMWriter(out)) {
            writer.writeObject(object);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return out.toString();
    }
}
