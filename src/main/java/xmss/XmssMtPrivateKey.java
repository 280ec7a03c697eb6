package xmss;

import java.io.IOException;
import java.security.PrivateKey;

import mh.p_2;

import nj.j_2;

import ug.o_2;
import ug.x_2;

import wj.s_2;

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
    private transient s_2 keyState;
    private transient o_2 treeParams;
    private transient x_2 attributes;

    public XmssMtPrivateKey(p_2 keyInfo)
        throws IOException
    {
        this.load(keyInfo);
    }

    private void load(p_2 keyInfo)
        throws IOException
    {
        attributes = keyInfo.q();

        j_2 params = j_2.r(keyInfo.u().u());

        treeParams = params.u().q();

        keyState = (s_2)vj.a_2.b(keyInfo);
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
            return treeParams.v(other.treeParams) && ik.a_2.c(keyState.d(), other.keyState.d());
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
            return vj.b_2.a(keyState, attributes).getEncoded();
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
        return treeParams.hashCode() + ik.a_2.F(keyState.d()) * 37;
    }
}
