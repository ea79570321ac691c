/*
 * Generates RSA, DSA and EC key pairs into a temporary keys folder. It then forks the security
 * Test main twice with a properties file that adds BouncyCastle, first with "sign" and then with
 * "BC", and checks the output of the second run.
 */
package com.fenlefen.security;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.*;
import java.security.*;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fenlefen.Fork;

/** H9: security/Test main signs with every JCA provider, then checks BouncyCastle against the others. */
class ProviderCrossCheckTest {

    @Test
    void signWithEachProviderThenVerifyBouncyCastleAgainstTheOthers(@TempDir Path dir) throws Exception {
        Files.createDirectory(dir.resolve("keys"));
        // Each entry holds the file prefix and the KeyPairGenerator name, so ECDSA keys come from
        // the "EC" generator.
        for (String[] alg : new String[][] { { "RSA", "RSA" }, { "DSA", "DSA" }, { "ECDSA", "EC" } }) {
            KeyPair kp = KeyPairGenerator.getInstance(alg[1]).generateKeyPair();
            Files.write(dir.resolve("keys/" + alg[0] + ".priv"), kp.getPrivate().getEncoded());
            Files.write(dir.resolve("keys/" + alg[0] + ".pub"), kp.getPublic().getEncoded());
        }
        Path props = Files.writeString(dir.resolve("bc.security"),
            "security.provider.13=org.bouncycastle.jce.provider.BouncyCastleProvider\n");
        // With a single "=", these entries are added to the JDK's java.security instead of
        // replacing it, so the stock providers stay registered next to BouncyCastle.
        List<String> jvm = List.of("-Djava.security.properties=" + props);
        Fork.run(dir.toFile(), jvm, "com.fenlefen.security.Test", "sign");
        String out = Fork.run(dir.toFile(), jvm, "com.fenlefen.security.Test", "BC");

        for (String signed : new String[] { "BC/RSA", "SunRsaSign/RSA", "SUN/DSA" })
            assertTrue(out.contains("Verify out/" + signed + "/SHA256: true"), out);
        assertTrue(!out.contains(": false") && !out.contains("verify failed"), out);
    }
}
