/*
 * Signs a JWT as a JWS with RS256 and HS256, writes it in compact form, parses it back and checks
 * the claims and time window. The RSA test checks the signature independently with JCA over the
 * text before the last dot. The HMAC test recomputes the MAC over the content bytes and compares
 * the results. It then checks the issuer, audience, expiry, skew and not-before rules, and expects
 * duplicate JSON keys and a key that does not fit the algorithm to be rejected.
 */
package com.fenlefen.jose.jwt;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.*;
import java.util.*;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fenlefen.jose.crypto.SignatureAlgorithm;

/** H6: sign a JWT as a JWS, write it out, parse it back and check it. */
class JWSTest {

    static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Current time in seconds, taken once when the class loads, so every token shares the same
     * issue and expiry times.
     */
    static final long NOW = System.currentTimeMillis() / 1000;

    /**
     * Builds a token issued at NOW that expires at NOW + 60 seconds, with key id "k1" and a custom
     * "role" claim.
     */
    static JWT jwt(String alg) {
        JWT.Claim claim = new JWT.Claim().setIssuer("gateway").setAudience("app").setPrincipal("alice")
            .setIssuedAtTimeSeconds(NOW).setExpirationTimeSeconds(NOW + 60);
        claim.addExtension("role", "admin");
        return new JWT(new Header().setAlgorithm(alg).setType("JWT").setKeyID("k1"), claim);
    }

    @Test
    void rs256TokenRoundTripsAndVerifies() throws Exception {
        KeyPair rsa = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        String token = JWS.sign(jwt("RS256"), rsa.getPrivate(), SignatureAlgorithm.RS256, MAPPER).generateSignatureString();

        JWS parsed = JWS.parse(token, MAPPER);
        Signature verify = Signature.getInstance("SHA256withRSA");
        verify.initVerify(rsa.getPublic());
        // The signing input is the ASCII text of "header.payload", everything before the last dot
        // of the compact token.
        verify.update(token.substring(0, token.lastIndexOf('.')).getBytes(StandardCharsets.US_ASCII));
        assertTrue(verify.verify(parsed.getSignatureBytes()));
        assertEquals("RS256", parsed.getHeader().alg);
        assertEquals("k1", parsed.getHeader().kid);
        assertEquals("alice", parsed.getClaim().prn);
        assertEquals("admin", parsed.getClaim().getaddExtensions().get("role"));
        assertTrue(parsed.verifyIssuer("gateway"));
        // Accepts the token when any listed audience matches its "app".
        assertTrue(parsed.verifyAudience(List.of("other", "app")));
        // verifyTime takes milliseconds; the second argument is the allowed clock skew.
        assertTrue(parsed.verifyTime(System.currentTimeMillis(), 0));
    }

    @Test
    void hmacSignatureTimeWindowAndRejectedInput() throws Exception {
        JWS hs = JWS.sign(jwt("HS256"), "shared".getBytes(), SignatureAlgorithm.HS256, MAPPER);
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec("shared".getBytes(), "HmacSHA256"));
        // The HMAC-SHA256 of the content bytes with the same secret must equal the signature bytes
        // exactly.
        assertArrayEquals(mac.doFinal(hs.getContentBytes()), hs.getSignatureBytes());
        // Three dot-separated parts, each only word characters and "-", so no "+", "/" or "="
        // padding.
        assertTrue(hs.generateSignatureString().matches("[\\w-]+\\.[\\w-]+\\.[\\w-]+"), "base64url, unpadded");

        JWT t = jwt("HS256");
        long ms = NOW * 1000;
        // 61 000 ms after NOW is 1 s past expiry (NOW + 60), so the token is expired without skew
        // but accepted with a skew of 5, which shows the skew is counted in seconds.
        assertFalse(t.verifyTime(ms + 61_000, 0), "expired");
        assertTrue(t.verifyTime(ms + 61_000, 5), "expired but within the skew");
        // Not-before at NOW + 30 makes the token invalid at NOW itself.
        t.getClaim().setNotBeforeTimeSeconds(NOW + 30);
        assertFalse(t.verifyTime(ms, 0), "not yet valid");
        assertFalse(t.verifyIssuer("someone else"));
        assertFalse(t.verifyAudience(List.of("other")));

        // The payload repeats the "iss" key, and parsing must reject it with an IOException.
        String dup = enc("{\"alg\":\"HS256\"}") + "." + enc("{\"iss\":\"a\",\"iss\":\"b\"}") + ".c2ln";
        assertThrows(IOException.class, () -> JWS.parse(dup, MAPPER));
        KeyPair ec = KeyPairGenerator.getInstance("EC").generateKeyPair();
        // An EC private key cannot sign with RS256, so signing fails with InvalidKeyException.
        assertThrows(InvalidKeyException.class, () -> JWS.sign(t, ec.getPrivate(), SignatureAlgorithm.RS256, MAPPER));
    }

    /**
     * Base64url without padding, as used for each part of a JWS.
     */
    static String enc(String json) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }
}
