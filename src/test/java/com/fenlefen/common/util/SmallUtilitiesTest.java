/*
 * Checks several small utilities. Those that need a JVM option or change process-wide state are
 * the nested mains Spsso and Capture, run in a forked JVM through Fork.run and judged by their
 * output; the others run in this JVM. The class-loader test sets VINSTDIR and restores a saved
 * copy of the system properties afterwards.
 */
package com.fenlefen.common.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

import com.fasterxml.jackson.core.*;
import com.fenlefen.Fork;
import com.fenlefen.trace.Trace;

import sun.security.krb5.EncryptedData;

/** L8: SPSSOUtil, StdoutCapturePrintStream, VSConfigUtil, ModuleClassLoader, JarResources, JsonStreamDuplicateFinder. */
class SmallUtilitiesTest {

    @TempDir
    Path dir;

    /** Needs --add-exports java.security.jgss/sun.security.krb5=ALL-UNNAMED at run time. */
    public static class Spsso {
        public static void main(String[] args) throws Exception {
            // A DER SEQUENCE tag 0x30 with length 3 and three content bytes, followed by two zero
            // bytes.
            byte[] padded = { 0x30, 0x03, 1, 2, 3, 0, 0 };
            EncryptedData data = new EncryptedData(EncryptedData.ETYPE_AES128_CTS_HMAC_SHA1_96, null, padded);
            System.out.println(HexFormat.of().formatHex(SPSSOUtil.reset(data, padded, true)));
        }
    }

    /** Changes System.out for good, so it runs in a JVM of its own. */
    public static class Capture {
        public static void main(String[] args) {
            StdoutCapturePrintStream.redirectStdOutToTrace(Trace.INFO);
            System.out.println("captured line");
        }
    }

    @Test
    void spssoResetStripsThePaddingAfterTheDerValue() throws Exception {
        // The expected hex is the five DER bytes 30 03 01 02 03: the value ends after its declared
        // length of 3, and the two zeros after it are dropped.
        assertEquals("3003010203", Fork.run(dir.toFile(),
            List.of("--add-exports", "java.security.jgss/sun.security.krb5=ALL-UNNAMED"), Spsso.class.getName()).trim());
    }

    @Test
    void stdoutIsRedirectedToTheTrace() throws Exception {
        String out = Fork.run(dir.toFile(), List.of("-DVINSTDIR=" + dir), Capture.class.getName());
        // After the redirect, a println comes out in the trace format (level, a token, a bracketed
        // word, then the text), and the trace file is created under VINSTDIR/trace.
        assertTrue(out.matches("(?s)INFO +\\S+ \\[\\w+\\] captured line\\s*") && Files.exists(dir.resolve("trace/stdout.trc")), out);
    }

    @Test
    void entityStoreDetailsComeFromTheConfigFile() throws Exception {
        Path conf = Files.writeString(dir.resolve("c.xml"), "<C><EntityStore url='f:${HOME}'><Property name='u' value='me'/></EntityStore></C>");
        Properties props = new Properties();
        // ${HOME} is replaced from the environment, or left as written when HOME is unset, and
        // each Property child is copied into props.
        assertEquals("f:" + System.getenv().getOrDefault("HOME", "${HOME}"), VSConfigUtil.getConnectionDetails(conf.toFile(), props));
        assertEquals("me", props.getProperty("u"));
        Files.writeString(dir.resolve("xxe.xml"), "<!DOCTYPE c [<!ENTITY x SYSTEM '" + conf.toUri() + "'>]><c>&x;</c>");
        // The entity names the config file just written; getConfigDoc returns null rather than a
        // document with that entity expanded.
        assertNull(VSConfigUtil.getConfigDoc(dir.resolve("xxe.xml").toFile()));
    }

    @Test
    void moduleClassLoaderLoadsClassesAndResourcesFromModuleJars() throws Exception {
        Path src = Files.writeString(dir.resolve("H.java"), "package t2m; public class H { public String toString() { return \"hi\"; } }");
        // Compiles H with the JDK compiler into dir/t2m; -proc:none turns off annotation
        // processing, and 0 means the compile succeeded.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-proc:none", "-d", dir + "", src + ""));
        Path jar = Files.createDirectories(dir.resolve("system/lib/modules/sub")).resolve("m.jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            out.putNextEntry(new ZipEntry("t2m/H.class"));
            out.write(Files.readAllBytes(dir.resolve("t2m/H.class")));
            out.putNextEntry(new ZipEntry("t2m/r.txt"));
            out.write('r');
        }
        Properties saved = (Properties) System.getProperties().clone();
        System.setProperty("VINSTDIR", dir.toString());
        try {
            ModuleClassLoader loader = ModuleClassLoader.getInstance();
            assertEquals("hi", loader.loadClass("t2m.H").getDeclaredConstructor().newInstance().toString());
            assertEquals('r', loader.getResourceAsStream("t2m/r.txt").read());
            assertThrows(ClassNotFoundException.class, () -> loader.loadClass("t2m.Missing"));
            assertEquals('r', JarResources.getResources(jar.toString(), new String[] { "t2m/r.txt" })[0][0]);
        } finally {
            System.setProperties(saved);
        }
    }

    private static void findDuplicates(String json) throws IOException {
        JsonParser p = new JsonFactory().createParser(json);
        // The parser is first moved onto its opening token, because the finder takes the current
        // token along with the parser.
        JsonStreamDuplicateFinder.findDuplicates(p, p.nextToken());   // as JWS and IdToken call it
    }

    @Test
    void duplicateClaimsAreRefused() throws Exception {
        // The same key in a nested object and repeated values in an array are allowed; below, "a"
        // repeats at one level with an array between, and that throws.
        findDuplicates("{\"a\":[1,1],\"n\":{\"a\":2}}");
        assertThrows(IOException.class, () -> findDuplicates("{\"a\":1,\"b\":[],\"a\":2}"));
    }
}
