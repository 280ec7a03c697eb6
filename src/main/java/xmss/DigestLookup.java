package xmss;

import ug.o_2;

class DigestLookup{

    /**
     * Matching is exact and case-sensitive. Any other name throws IllegalArgumentException.
     */
    static o_2 digestByName(String name) {
        if (name.equals("SHA-256"))
        {
            return hh.b_2.c;
        }
        if (name.equals("SHA-512"))
        {
            return hh.b_2.e;
        }
        if (name.equals("SHAKE128"))
        {
            return hh.b_2.m;
        }
        if (name.equals("SHAKE256"))
        {
            return hh.b_2.n;
        }

        throw new IllegalArgumentException("unrecognized digest: " + name);
    }
}
