package xmss;

import java.io.IOException;
import java.security.PrivateKey;

import mh.p_2;

import nj.i_2;

import ug.o_2;
import ug.x_2;

import wj.y_2;

/**
 * PKCS#8 XMSS private key. All fields are assigned only in load.
 */
public class XmssPrivateKey
    implements PrivateKey
{
    /**
     * transient: default Java serialization skips these fields.
     */
    private transient y_2 keyState;
    private transient o_2 treeParams;
    private transient x_2 attributes;

    public XmssPrivateKey(p_2 keyInfo)
        throws IOException
    {
        this.load(keyInfo);
    }

    private void load(p_2 keyInfo)
        throws IOException
    {
        attributes = keyInfo.q();
        i_2 params = i_2.r(keyInfo.u().u());
        // The tree parameters come from the parsed algorithm parameters, not from a digest name as
        // in the public key.
        treeParams = params.s().q();
        keyState = (y_2)vj.a_2.b(keyInfo);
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
            return treeParams.v(other.treeParams) && ik.a_2.c(keyState.d(), other.keyState.d());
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
            return vj.b_2.a(keyState, attributes).getEncoded();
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
        return treeParams.hashCode() + ik.a_2.F(keyState.d()) * 37;
    }
}
