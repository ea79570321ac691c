/*
 * Checks DataURI parsing and generation, the base64 Encoder and Decoder, and how toggles, system
 * properties and configuration directories read system properties. The property test copies all
 * system properties first and restores them at the end, because it sets several that other tests
 * could read.
 */
package com.fenlefen.common;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.net.*;
import java.util.Properties;

import org.junit.jupiter.api.*;

import com.fenlefen.common.base64.*;

/** L3 DataURI; L5 toggles, system properties, platform and configuration directories; L6 base64. */
class CommonTest {

    @Test
    void dataUriGivesTypeAndBase64Data() throws Exception {
        DataURI uri = new DataURI("data:image/png;base64,aGVsbG8=");
        assertEquals("image/png", uri.getMimeType());
        assertEquals("base64", uri.getEncoding());
        // The encoded data comes back still in base64 and is decoded separately.
        assertEquals("hello", Decoder.decodeToString(uri.getEncodedData()));
        // These are rejected in turn: null, a non-data scheme, no comma, and two commas.
        for (String bad : new String[] { null, "http://host/x", "data:text/plain", "data:text/plain,a,b" })
            assertThrows(MalformedURLException.class, () -> new DataURI(bad), bad);
    }

    @Test
    void generatedDataUriIsAUri() throws Exception {
        String uri = new DataURI().generate(new ByteArrayInputStream(new byte[100]), "application/octet-stream");
        // Passing the result through java.net.URI shows it is a valid URI, and the data must
        // decode back to the 100 zero bytes.
        assertArrayEquals(new byte[100], Decoder.decode(new DataURI(URI.create(uri).toString()).getEncodedData()));
    }

    @Test
    void base64InLinesAndBack() {
        byte[] bytes = new byte[120];
        // 120 bytes encode to 160 characters, so the first line break falls after 76 characters.
        assertEquals(76, Encoder.encode(bytes).indexOf('\n'));
        assertArrayEquals(bytes, Decoder.decode(Encoder.encode(bytes)));
        // 60 bytes give 80 characters, which split into two lines of 40 with no trailing newline.
        assertEquals("A".repeat(40) + "\n" + "A".repeat(40), Encoder.encode(new byte[60], 40));
    }

    @Test
    void togglesAndSettingsComeFromSystemPropertiesElseDefaults() {
        SystemProperty p = SystemProperty.SSOUserAutoApproval;
        // The clone is restored in the finally block.
        Properties saved = (Properties) System.getProperties().clone();
        try {
            // FeatureToggle looks its name up under the APIGW_TOGGLE_FEATURE_ prefix.
            System.setProperty("APIGW_TOGGLE_FEATURE_T2ON", "true");
            System.setProperty("t2.legacy", "true");
            assertTrue(new FeatureToggle("T2ON").isEnabled());
            // The property named first enables the ProductionToggle.
            assertTrue(new ProductionToggle("t2.legacy", "T2OFF").isEnabled());
            // With that property unset the toggle is disabled, and throwIfDisabled throws
            // IllegalStateException.
            assertThrows(IllegalStateException.class, new ProductionToggle("t2.unset", "T2OFF")::throwIfDisabled);
            assertTrue(p.getBoolean());
            // "no" reads as false.
            System.setProperty(p.getName(), "no");
            assertFalse(p.getBoolean());
            // With nothing set, the int setting falls back to its default of 300000.
            assertEquals(300000, SystemProperty.DbConntectionRemoveAbandonedTimeout.getInt());
            System.setProperty("VDISTDIR", "/dist");
            System.setProperty("VINSTDIR", "/inst");
            // The system configuration lies under VDISTDIR and the user configuration under
            // VINSTDIR.
            assertEquals(new File("/dist/system/conf"), Config.getSystemConf());
            assertEquals(new File("/inst/conf"), Config.getUserConf());
            assertTrue(Platform.getOSDir().startsWith("Linux."), Platform.getOSDir());
        } finally {
            System.setProperties(saved);
        }
    }
}
