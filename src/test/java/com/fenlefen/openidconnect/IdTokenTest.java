/*
 * Builds OpenID Connect ID tokens through IdToken.Builder with a shared ObjectMapper, signs them
 * with RS256 or HS256, and parses the compact string back with IdToken.parse. The RS256 signature
 * is checked with the JDK Signature API, and the header, claims, at_hash and c_hash are compared
 * with their set values. The second test pins the hash rule independently (SHA-256, left half,
 * base64url without padding) and lists the algorithms and inputs that are refused.
 */
package com.fenlefen.openidconnect;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.security.*;
import java.util.*;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fenlefen.jose.crypto.SignatureAlgorithm;
import com.fenlefen.jose.jwt.JWS;

/** H7: build and sign an OpenID Connect ID token, parse it back and check its hashes. */
class IdTokenTest {

    static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * NOW is in seconds and is taken once when the class loads, so builder() sets an expiry 300
     * seconds after it.
     */
    static final long NOW = System.currentTimeMillis() / 1000;

    static IdToken.Builder builder() {
        return new IdToken.Builder("alice", NOW, NOW + 300, "https://gw.example.org", "client-1").setMapper(MAPPER);
    }

    @Test
    void signedIdTokenParsesWithItsClaims() throws Exception {
        KeyPair rsa = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        String atHash = IDTokenUtils.getHash(SignatureAlgorithm.RS256, "access-token-1");
        String token = builder().setKid("key-1").setNonce("n-0S6").setAt_hash(atHash)
            .setAlgorithm(SignatureAlgorithm.RS256).setPrivateKey(rsa.getPrivate()).build().generateSignatureString();

        IdToken id = IdToken.parse(MAPPER, token);
        Signature verify = Signature.getInstance("SHA256withRSA");
        verify.initVerify(rsa.getPublic());
        // The RSA check runs over the bytes getContentBytes returns, with the public half of the
        // pair that signed the token.
        verify.update(id.getContentBytes());
        assertTrue(verify.verify(id.getSignatureBytes()));
        IdToken.Claim claim = (IdToken.Claim) id.getClaim();
        assertEquals("alice", claim.sub);
        assertEquals("n-0S6", claim.nonce);
        assertEquals("RS256", id.getHeader().alg);
        assertEquals("key-1", id.getHeader().kid);
        assertEquals("JWT", id.getHeader().typ);
        assertTrue(id.verifyAtHash(atHash));
        assertFalse(id.verifyAtHash(IDTokenUtils.getHash(SignatureAlgorithm.RS256, "another-token")));
        // The token was built without setC_hash, so verifyCHash is expected to accept any value.
        assertTrue(id.verifyCHash("anything"), "no c_hash claim: nothing to check");
    }

    @Test
    void hashRuleHmacTokensAndRejectedInput() throws Exception {
        // SHA-256 of "code-1" gives 32 bytes; the first 16 (128 bits) encode to 22 base64url
        // characters without padding.
        byte[] sha = MessageDigest.getInstance("SHA-256").digest("code-1".getBytes(StandardCharsets.US_ASCII));
        String left = Base64.getUrlEncoder().withoutPadding().encodeToString(Arrays.copyOf(sha, 16));
        // The argument carries surrounding quotes, and the same hash is expected, so getHash
        // strips them before hashing.
        assertEquals(left, IDTokenUtils.getHash(SignatureAlgorithm.HS256, "\"code-1\""), "quotes stripped, left half");
        assertNull(IDTokenUtils.getHash(SignatureAlgorithm.HS1, "code-1"));

        // Signs with HS256 using the one-byte HMAC key "k" and sets c_hash to the value computed
        // above.
        JWS hs = builder().setC_hash(left).setAlgorithm(SignatureAlgorithm.HS256).setKeyBytes("k".getBytes()).build();
        IdToken id = IdToken.parse(MAPPER, hs.generateSignatureString());
        assertEquals("HS256", id.getHeader().alg);
        assertTrue(id.verifyCHash(left));
        assertFalse(id.verifyCHash("other"));
        // JWS.sign is expected to throw rather than fall back to another algorithm when given HS1
        // or RS1.
        assertThrows(NoSuchAlgorithmException.class, () -> JWS.sign(hs, "k".getBytes(), SignatureAlgorithm.HS1, MAPPER));
        PrivateKey rsa = KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate();
        assertThrows(NoSuchAlgorithmException.class, () -> JWS.sign(hs, rsa, SignatureAlgorithm.RS1, MAPPER), "signed as asked or not at all");

        // A null in the fourth constructor argument is refused at once, before build.
        assertThrows(IllegalArgumentException.class, () -> new IdToken.Builder("alice", NOW, NOW + 1, null, "client-1"));
        assertThrows(IllegalArgumentException.class,
            () -> builder().setAlgorithm(SignatureAlgorithm.RS1).build(), "only RS256 and HS256 sign");
        // Unlike builder(), this uses plain issuer and audience strings and sets no key bytes;
        // build is expected to refuse it.
        assertThrows(IllegalArgumentException.class,
            () -> new IdToken.Builder("alice", NOW, NOW + 1, "iss", "aud").setAlgorithm(SignatureAlgorithm.HS256).build());
        // "a.b" has two dot-separated parts instead of a compact JWS's three, and parsing it is
        // expected to throw IllegalStateException.
        assertThrows(IllegalStateException.class, () -> IdToken.parse(MAPPER, "a.b"));
    }
}
