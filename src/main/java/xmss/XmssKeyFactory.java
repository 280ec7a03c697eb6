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
 * Handles only XmssPrivateKey and XmssPublicKey. XMSS^MT keys reach the unsupported-key-type
 * branches here.
 */
public class XmssKeyFactory
        extends KeyFactorySpi
        implements AsymmetricKeyInfoConverter {
    public PrivateKey engineGeneratePrivate(KeySpec keySpec)
            throws InvalidKeySpecException {
        // Only PKCS#8 input is accepted for private keys.
        if (keySpec instanceof PKCS8EncodedKeySpec) {
            byte[] encKey = (byte[]) ((PKCS8EncodedKeySpec) keySpec).getEncoded();
            try {
                PrivateKeyInfo keyInfo = PrivateKeyInfo.getInstance(ASN1Primitive.fromByteArray(encKey));
                // Parsing and construction run inside the try. Any failure, checked or unchecked
                // (for example an unknown digest name), becomes InvalidKeySpecException, and only
                // its toString text is kept.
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
        if (key instanceof XmssPrivateKey) {
            // isAssignableFrom accepts PKCS8EncodedKeySpec or a subclass request. Any other spec
            // class falls through to the final throw.
            if (PKCS8EncodedKeySpec.class.isAssignableFrom(keySpec)) {
                return (new PKCS8EncodedKeySpec(key.getEncoded()));
            }
        } else {
            if (key instanceof XmssPublicKey) {
                if (X509EncodedKeySpec.class.isAssignableFrom(keySpec)) {
                    return (new X509EncodedKeySpec(key.getEncoded()));
                }
            } else {
                // Keys of any other type are rejected before the spec class is checked.
                throw new InvalidKeySpecException("unsupported key type: " + String.valueOf(key.getClass()) + ".");
            }
        }

        throw new InvalidKeySpecException("unknown key specification: " + keySpec + ".");
    }

    public final Key engineTranslateKey(Key key)
            throws InvalidKeyException {
        // Only this factory's own key types pass, unchanged. Foreign keys are not converted.
        if ((key instanceof XmssPrivateKey) || (key instanceof XmssPublicKey)) {
            return key;
        }
        throw new InvalidKeyException("unsupported key type");
    }

    /**
     * Entry point for already-parsed key info. IOException from parsing propagates.
     */
    public PrivateKey generatePrivate(PrivateKeyInfo keyInfo)
            throws IOException {
        return new XmssPrivateKey(keyInfo);
    }

    public PublicKey generatePublic(SubjectPublicKeyInfo keyInfo)
            throws IOException {
        return new XmssPublicKey(keyInfo);
    }
}
