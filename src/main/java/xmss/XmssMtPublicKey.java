package xmss;

import java.io.IOException;
import java.security.PublicKey;

import ug.o_2;

import uh.n0_2;

import wj.t_2;

/**
 * X.509 XMSS^MT public key. Its fields are assigned only in load.
 */
public class XmssMtPublicKey
    implements PublicKey
{
    private transient o_2 treeParams;
    private transient t_2 publicState;

    public XmssMtPublicKey(n0_2 publicKeyInfo)
        throws IOException
    {
        load(publicKeyInfo);
    }

    private void load(n0_2 publicKeyInfo)
        throws IOException{

        publicState = (t_2) vj.c_2.a(publicKeyInfo);
        // An unknown digest name throws IllegalArgumentException here, not IOException. The key
        // factories still report it as InvalidKeySpecException.
        treeParams = DigestLookup.digestByName(publicState.b());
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
            return treeParams.v(other.treeParams) && ik.a_2.c(publicState.f(), other.publicState.f());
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
            return vj.d_2.a(publicState).getEncoded();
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
        return treeParams.hashCode() + ik.a_2.F(publicState.f()) * 37;
    }
}
