package xmss;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import org.bouncycastle.pqc.jcajce.provider.BouncyCastlePQCProvider;
import org.bouncycastle.pqc.jcajce.spec.XMSSMTParameterSpec;
import org.bouncycastle.pqc.jcajce.spec.XMSSParameterSpec;
import org.junit.Test;

public class XmssKeyFactoryTest {
    private static KeyPair generate(String algorithm, java.security.spec.AlgorithmParameterSpec spec) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm, new BouncyCastlePQCProvider());
        generator.initialize(spec);
        return generator.generateKeyPair();
    }

    @Test
    public void xmssKeysDecodeAndEncodeAgain() throws Exception {
        KeyPair pair = generate("XMSS", new XMSSParameterSpec(4, XMSSParameterSpec.SHA256));
        XmssKeyFactory factory = new XmssKeyFactory();
        PrivateKey privateKey = factory.engineGeneratePrivate(new PKCS8EncodedKeySpec(pair.getPrivate().getEncoded()));
        PublicKey publicKey = factory.engineGeneratePublic(new X509EncodedKeySpec(pair.getPublic().getEncoded()));
        assertArrayEquals(pair.getPrivate().getEncoded(), privateKey.getEncoded());
        assertArrayEquals(pair.getPublic().getEncoded(), publicKey.getEncoded());
        assertEquals(publicKey, factory.engineGeneratePublic(new X509EncodedKeySpec(publicKey.getEncoded())));
        try {
            factory.engineGeneratePrivate(new X509EncodedKeySpec(pair.getPublic().getEncoded()));
            fail("a private key comes only from PKCS#8");
        } catch (InvalidKeySpecException expected) {
            assertTrue(expected.getMessage().startsWith("unsupported key specification"));
        }
    }

    @Test
    public void xmssMtKeysDecodeAndEncodeAgain() throws Exception {
        KeyPair pair = generate("XMSSMT", new XMSSMTParameterSpec(4, 2, XMSSMTParameterSpec.SHA256));
        XmssMtKeyFactory factory = new XmssMtKeyFactory();
        PrivateKey privateKey = factory.engineGeneratePrivate(new PKCS8EncodedKeySpec(pair.getPrivate().getEncoded()));
        PublicKey publicKey = factory.engineGeneratePublic(new X509EncodedKeySpec(pair.getPublic().getEncoded()));
        assertArrayEquals(pair.getPrivate().getEncoded(), privateKey.getEncoded());
        assertArrayEquals(pair.getPublic().getEncoded(), publicKey.getEncoded());
    }
}
