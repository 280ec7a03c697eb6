package xmss;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

class DigestLookup{

    /**
     * Matching is exact and case-sensitive. Any other name throws IllegalArgumentException.
     */
    static ASN1ObjectIdentifier digestByName(String name) {
        if (name.equals("SHA-256"))
        {
            return org.bouncycastle.asn1.nist.NISTObjectIdentifiers.id_sha256;
        }
        if (name.equals("SHA-512"))
        {
            return org.bouncycastle.asn1.nist.NISTObjectIdentifiers.id_sha512;
        }
        if (name.equals("SHAKE128"))
        {
            return org.bouncycastle.asn1.nist.NISTObjectIdentifiers.id_shake128;
        }
        if (name.equals("SHAKE256"))
        {
            return org.bouncycastle.asn1.nist.NISTObjectIdentifiers.id_shake256;
        }

        throw new IllegalArgumentException("unrecognized digest: " + name);
    }
}
