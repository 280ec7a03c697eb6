package xmss;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;

import org.bouncycastle.jcajce.provider.util.AsymmetricKeyInfoConverter;

import org.bouncycastle.asn1.ASN1Primitive;

import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

/**
 * XMSS^MT keys factory
 */
public class XmssMtKeyFactory
        extends KeyFactorySpi
        implements AsymmetricKeyInfoConverter {
    /**
     * Only PKCS#8 input is accepted for XMSS^MT private keys.
     */
    public PrivateKey engineGeneratePrivate(KeySpec keySpec)
            throws InvalidKeySpecException {
        if (keySpec instanceof PKCS8EncodedKeySpec) {
            byte[] encKey = (byte[]) ((PKCS8EncodedKeySpec) keySpec).getEncoded();
            try {
                PrivateKeyInfo keyInfo = PrivateKeyInfo.getInstance(ASN1Primitive.fromByteArray(encKey));
                // Parsing and construction run inside the try. Any failure, checked or unchecked,
                // becomes InvalidKeySpecException, and only its toString text is kept.
                return ((PrivateKey) generatePrivate(keyInfo));
            } catch (Exception e) {
                throw new InvalidKeySpecException(e.toString());
            }
        } else {
            throw new InvalidKeySpecException("unsupported key specification: " + String.valueOf(keySpec.getClass()) + ".");
        }
    }

    public PublicKey engineGeneratePublic(KeySpec keySpec)
            throws InvalidKeySpecException {
        // Only X.509 input is accepted for public keys.
        if (keySpec instanceof X509EncodedKeySpec) {
            byte[] encKey = (byte[]) ((X509EncodedKeySpec) keySpec).getEncoded();
            try {
                SubjectPublicKeyInfo keyInfo = SubjectPublicKeyInfo.getInstance(encKey);
                // An unknown digest name fails here as IllegalArgumentException and is wrapped
                // like the parse errors.
                return ((PublicKey) generatePublic(keyInfo));
            } catch (Exception e) {
                throw new InvalidKeySpecException(e.toString());
            }
        } else {
            throw new InvalidKeySpecException("unknown key specification: " + keySpec + ".");
        }
    }

    public final KeySpec engineGetKeySpec(Key key, Class keySpec)
            throws InvalidKeySpecException {
        if (key instanceof XmssMtPrivateKey) {
            // Accepts PKCS8EncodedKeySpec or a subclass request. A mismatched spec class falls
            // through to the final throw.
            if (PKCS8EncodedKeySpec.class.isAssignableFrom(keySpec)) {
                return (new PKCS8EncodedKeySpec(key.getEncoded()));
            }
        } else {
            if (key instanceof XmssMtPublicKey) {
                if (X509EncodedKeySpec.class.isAssignableFrom(keySpec)) {
                    return (new X509EncodedKeySpec(key.getEncoded()));
                }
            } else {
                // Plain XMSS keys land here, because this factory recognizes only the MT key
                // classes.
                throw new InvalidKeySpecException("unsupported key type: " + String.valueOf(key.getClass()) + ".");
            }
        }

        throw new InvalidKeySpecException("unknown key specification: " + keySpec + ".");
    }

    public final Key engineTranslateKey(Key key)
            throws InvalidKeyException {
        // Only the MT key classes pass, returned as they are.
        if ((key instanceof XmssMtPrivateKey) || (key instanceof XmssMtPublicKey)) {
            return key;
        }
        throw new InvalidKeyException("unsupported key type");
    }

    /**
     * Entry point for parsed key info. IOException from parsing propagates to the caller.
     */
    public PrivateKey generatePrivate(PrivateKeyInfo keyInfo)
            throws IOException {
        return new XmssMtPrivateKey(keyInfo);
    }

    public PublicKey generatePublic(SubjectPublicKeyInfo keyInfo)
            throws IOException {
        return new XmssMtPublicKey(keyInfo);
    }
}
