package xmss;

import java.io.IOException;
import java.security.PrivateKey;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;

import org.bouncycastle.pqc.asn1.XMSSKeyParams;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Set;

import org.bouncycastle.pqc.crypto.xmss.XMSSPrivateKeyParameters;

/**
 * PKCS#8 XMSS private key. All fields are assigned only in load.
 */
public class XmssPrivateKey
    implements PrivateKey
{
    /**
     * transient: default Java serialization skips these fields.
     */
    private transient XMSSPrivateKeyParameters keyState;
    private transient ASN1ObjectIdentifier treeParams;
    private transient ASN1Set attributes;

    public XmssPrivateKey(PrivateKeyInfo keyInfo)
        throws IOException
    {
        this.load(keyInfo);
    }

    private void load(PrivateKeyInfo keyInfo)
        throws IOException
    {
        attributes = keyInfo.getAttributes();
        XMSSKeyParams params = XMSSKeyParams.getInstance(keyInfo.getPrivateKeyAlgorithm().getParameters());
        // The tree parameters come from the parsed algorithm parameters, not from a digest name as
        // in the public key.
        treeParams = params.getTreeDigest().getAlgorithm();
        keyState = (XMSSPrivateKeyParameters)org.bouncycastle.pqc.crypto.util.PrivateKeyFactory.createKey(keyInfo);
    }

    public boolean equals(Object o)
    {
        if (o == this)
        {
            return true;
        }

        if (o instanceof XmssPrivateKey)
        {
            XmssPrivateKey other = (XmssPrivateKey)o;

            // Equal only when the tree parameters match and the d() arrays compare equal.
            return treeParams.equals(other.treeParams) && org.bouncycastle.util.Arrays.areEqual(keyState.toByteArray(), other.keyState.toByteArray());
        }

        return false;
    }

    public String getAlgorithm()
    {
        return "XMSS";
    }

    public byte[] getEncoded()
    {
        try {
            return org.bouncycastle.pqc.crypto.util.PrivateKeyInfoFactory.createPrivateKeyInfo(keyState, attributes).getEncoded();
        } catch (IOException ignored){
            // Null on encoding failure, as Key.getEncoded permits.
            return null;
        }
    }

    public String getFormat()
    {
        return "PKCS#8";
    }

    public int hashCode()
    {
        return treeParams.hashCode() + org.bouncycastle.util.Arrays.hashCode(keyState.toByteArray()) * 37;
    }
}
