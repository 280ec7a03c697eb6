package xmss;

import java.io.IOException;
import java.security.PublicKey;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

import org.bouncycastle.pqc.crypto.xmss.XMSSPublicKeyParameters;

/**
 * X.509 XMSS public key. Unlike the other key classes, equality and hashing go through the full
 * encoding of the public state.
 */
public class XmssPublicKey
    implements PublicKey
{
    private transient ASN1ObjectIdentifier treeParams;
    private transient XMSSPublicKeyParameters publicState;

    public XmssPublicKey(SubjectPublicKeyInfo publicKeyInfo)
        throws IOException
    {
        load(publicKeyInfo);
    }

    private void load(SubjectPublicKeyInfo publicKeyInfo) throws IOException{

        publicState = (XMSSPublicKeyParameters) org.bouncycastle.pqc.crypto.util.PublicKeyFactory.createKey(publicKeyInfo);
        // An unknown digest name throws IllegalArgumentException from the constructor.
        treeParams = DigestLookup.digestByName(publicState.getTreeDigest());
    }

    public boolean equals(Object o)
    {
        if (o == this)
        {
            return true;
        }

        if (o instanceof XmssPublicKey)
        {
            XmssPublicKey other = (XmssPublicKey)o;

            try
            {
                // getEncoded can throw, so equality needs the try. A failed encoding counts as not
                // equal.
                return treeParams.equals(other.treeParams) && org.bouncycastle.util.Arrays.areEqual(publicState.getEncoded(), other.publicState.getEncoded());
            }
            catch (IOException e)
            {
                return false;
            }
        }

        return false;
    }

    public final String getAlgorithm()
    {
        return "XMSS";
    }

    public byte[] getEncoded()
    {
        try {
            return org.bouncycastle.pqc.crypto.util.SubjectPublicKeyInfoFactory.createSubjectPublicKeyInfo(publicState).getEncoded();
        } catch (IOException e){
            return null;
        }
    }

    public String getFormat()
    {
        return "X.509";
    }

    public int hashCode()
    {
        try
        {
            return treeParams.hashCode() + org.bouncycastle.util.Arrays.hashCode(publicState.getEncoded()) * 37;
        }
        catch (IOException e)
        {
            // If encoding fails, only the tree parameters are hashed. This still returns a value
            // instead of throwing.
            return treeParams.hashCode();
        }
    }
}
