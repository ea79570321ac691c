package com.fenlefen.store.keypairs;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * This class models an SSH public/private key pair, each key as its key file holds it
 * (private key PEM, public key "type base64 comment").
 */
public class KeyPair {
    private final byte[] encodedPrivateKey;
    private final byte[] encodedPublicKey;

    public KeyPair(byte[] privateKey, byte[] publicKey) {
        // The arrays are kept as given, not copied, and the getters return those same arrays.
        encodedPrivateKey = privateKey;
        encodedPublicKey = publicKey;
    }

    public byte[] getPrivateKeyEncoded() {
        return encodedPrivateKey;
    }

    public byte[] getPublicKeyEncoded() {
        return encodedPublicKey;
    }

    /**
     * Gets the MD5 fingerprint of an SSH public key, as ssh-keygen shows it.
     * @param key - the key blob (the base64 part of a public key line, decoded)
     * @return String - the MD5 digest of the blob in hex pairs joined by ':'
     */
    public static String getFingerPrintFromBase64DecodedData(byte[] key) {
        try {
            // The digest is taken over the decoded blob, not over the base64 text.
            byte[] digest = MessageDigest.getInstance("MD5").digest(key);
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                if (sb.length() > 0) {
                    sb.append(':');
                }
                // The & 0xff keeps negative bytes to two digits: byte -1 prints "ff". Sixteen
                // bytes give 16 pairs and 15 colons, 47 characters in all.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not expected to happen.
            throw new IllegalStateException("no MD5 digest", e);
        }
    }
}
