/*
 * Holds one aliased PGP key pair in two forms. The first is the raw encoded private and public key
 * bytes fixed at construction. The second is the parsed BouncyCastle key ring collections, which
 * stay null until a caller attaches them through the setters.
 */
package com.fenlefen.store.pgpkeypairs;

import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.PGPSecretKeyRingCollection;

/**
 * This class models a public/private PGP key pair
 */
public class PGPKeyPair {
    String alias;
    byte[] encodedPublicKey = null;
    byte[] encodedPrivateKey = null;
    PGPPublicKeyRingCollection publicKey = null;
    PGPSecretKeyRingCollection privateKey = null;

    /**
     * The private key bytes come before the public key bytes, and either may be null, which the
     * has methods then report.
     */
    public PGPKeyPair(String strAlias, byte[] strPrivateKey, byte[] strPublicKey) {
        alias = strAlias;
        encodedPrivateKey = strPrivateKey;
        encodedPublicKey = strPublicKey;
    }

    public String getAlias() {
        return alias;
    }

    /**
     * Checks only the encoded bytes, so this can be true while getPrivateKey still returns null
     * because no parsed collection was set.
     */
    public boolean hasPrivateKey() {
        return (encodedPrivateKey != null);
    }

    public byte[] getPrivateKeyEncoded() {
        return encodedPrivateKey;
    }

    public boolean hasPublicKey() {
        return (encodedPublicKey != null);
    }

    public byte[] getPublicKeyEncoded() {
        return encodedPublicKey;
    }

    public PGPPublicKeyRingCollection getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(PGPPublicKeyRingCollection pkrc) {
        publicKey = pkrc;
    }

    public PGPSecretKeyRingCollection getPrivateKey() {
        return privateKey;
    }

    public void setPrivateKey(PGPSecretKeyRingCollection pkrc) {
        privateKey = pkrc;
    }
}
