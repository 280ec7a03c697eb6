package xmss;

import java.io.IOException;
import java.security.PublicKey;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

import org.bouncycastle.pqc.crypto.xmss.XMSSMTPublicKeyParameters;

/**
 * X.509 XMSS^MT public key. Its fields are assigned only in load.
 */
public class XmssMtPublicKey
    implements PublicKey
{
    private transient ASN1ObjectIdentifier treeParams;
    private transient XMSSMTPublicKeyParameters publicState;

    public XmssMtPublicKey(SubjectPublicKeyInfo publicKeyInfo)
        throws IOException
    {
        load(publicKeyInfo);
    }

    private void load(SubjectPublicKeyInfo publicKeyInfo)
        throws IOException{

        publicState = (XMSSMTPublicKeyParameters) org.bouncycastle.pqc.crypto.util.PublicKeyFactory.createKey(publicKeyInfo);
        // An unknown digest name throws IllegalArgumentException here, not IOException. The key
        // factories still report it as InvalidKeySpecException.
        treeParams = DigestLookup.digestByName(publicState.getTreeDigest());
    }

    public boolean equals(Object o)
    {
        if (o == this)
        {
            return true;
        }

        if (o instanceof XmssMtPublicKey)
        {
            XmssMtPublicKey other = (XmssMtPublicKey)o;

            // Compares tree parameters first and only then the f() arrays.
            return treeParams.equals(other.treeParams) && org.bouncycastle.util.Arrays.areEqual(publicState.toByteArray(), other.publicState.toByteArray());
        }

        return false;
    }

    public final String getAlgorithm()
    {
        return "XMSSMT";
    }

    public byte[] getEncoded()
    {
        try {
            return org.bouncycastle.pqc.crypto.util.SubjectPublicKeyInfoFactory.createSubjectPublicKeyInfo(publicState).getEncoded();
        } catch (IOException e){
            // Null on encoding failure, as Key.getEncoded permits.
            return null;
        }
    }

    public String getFormat()
    {
        return "X.509";
    }

    public int hashCode()
    {
        // Uses the same two parts equals compares.
        return treeParams.hashCode() + org.bouncycastle.util.Arrays.hashCode(publicState.toByteArray()) * 37;
    }
}
