package xmss;

import java.io.IOException;
import java.security.PrivateKey;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;

import org.bouncycastle.pqc.asn1.XMSSMTKeyParams;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Set;

import org.bouncycastle.pqc.crypto.xmss.XMSSMTPrivateKeyParameters;

/**
 * PKCS#8 XMSS^MT private key. All three fields are assigned only in load, so a key never changes
 * after construction.
 */
public class XmssMtPrivateKey
    implements PrivateKey
{
    /**
     * transient: default Java serialization skips these fields.
     */
    private transient XMSSMTPrivateKeyParameters keyState;
    private transient ASN1ObjectIdentifier treeParams;
    private transient ASN1Set attributes;

    public XmssMtPrivateKey(PrivateKeyInfo keyInfo)
        throws IOException
    {
        this.load(keyInfo);
    }

    private void load(PrivateKeyInfo keyInfo)
        throws IOException
    {
        attributes = keyInfo.getAttributes();

        XMSSMTKeyParams params = XMSSMTKeyParams.getInstance(keyInfo.getPrivateKeyAlgorithm().getParameters());

        treeParams = params.getTreeDigest().getAlgorithm();

        keyState = (XMSSMTPrivateKeyParameters)org.bouncycastle.pqc.crypto.util.PrivateKeyFactory.createKey(keyInfo);
    }

    public boolean equals(Object o)
    {
        if (o == this)
        {
            return true;
        }

        if (o instanceof XmssMtPrivateKey)
        {
            XmssMtPrivateKey other = (XmssMtPrivateKey)o;

            // Equal only when the tree parameters match under v and the d() arrays match under
            // ik.a_2.c.
            return treeParams.equals(other.treeParams) && org.bouncycastle.util.Arrays.areEqual(keyState.toByteArray(), other.keyState.toByteArray());
        }

        return false;
    }

    public String getAlgorithm()
    {
        return "XMSSMT";
    }

    public byte[] getEncoded()
    {
        try {
            return org.bouncycastle.pqc.crypto.util.PrivateKeyInfoFactory.createPrivateKeyInfo(keyState, attributes).getEncoded();
        } catch (IOException ignored){
            // Key.getEncoded may return null for a key without an encoding, so an encoding failure
            // is reported that way.
            return null;
        }
    }

    public String getFormat()
    {
        return "PKCS#8";
    }

    public int hashCode()
    {
        // Built from the same two parts equals compares.
        return treeParams.hashCode() + org.bouncycastle.util.Arrays.hashCode(keyState.toByteArray()) * 37;
    }
}
