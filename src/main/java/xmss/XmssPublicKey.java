package xmss;

import java.io.IOException;
import java.security.PublicKey;

import ug.o_2;

import uh.n0_2;

import wj.z_2;

/**
 * X.509 XMSS public key. Unlike the other key classes, equality and hashing go through the full
 * encoding of the public state.
 */
public class XmssPublicKey
    implements PublicKey
{
    private transient o_2 treeParams;
    private transient z_2 publicState;

    public XmssPublicKey(n0_2 publicKeyInfo)
        throws IOException
    {
        load(publicKeyInfo);
    }

    private void load(n0_2 publicKeyInfo) throws IOException{

        publicState = (z_2) vj.c_2.a(publicKeyInfo);
        // An unknown digest name throws IllegalArgumentException from the constructor.
        treeParams = DigestLookup.digestByName(publicState.b());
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
                return treeParams.v(other.treeParams) && ik.a_2.c(publicState.getEncoded(), other.publicState.getEncoded());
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
            return vj.d_2.a(publicState).getEncoded();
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
            return treeParams.hashCode() + ik.a_2.F(publicState.getEncoded()) * 37;
        }
        catch (IOException e)
        {
            // If encoding fails, only the tree parameters are hashed. This still returns a value
            // instead of throwing.
            return treeParams.hashCode();
        }
    }
}
