/*
 * Starts the gateway from a copy of its shipped configuration and checks that MimeType maps
 * extensions to types and types back to extensions from it.
 */
package com.fenlefen.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fenlefen.dwe.Service;

/** A3: the gateway's MimeType modules answer from the configuration. */
class MimeTypeTest {

    @BeforeAll
    static void start(@TempDir Path dir) throws Exception {
        // The source path is relative to the working directory, so the test must run from the
        // folder that holds 004_fenlefen.
        Service.start(Files.copy(Path.of("004_fenlefen/src/main/resources/conf/gateway.xml"), dir.resolve("gw.xml")).toFile());
    }

    @Test
    void typesAndExtensionsComeFromTheConfiguration() {
        assertEquals("application/json", MimeType.typeForExtension("json").toString());
        assertEquals("text/xml", MimeType.typeForExtension("wsdl").toString());
        // An unknown extension falls back to application/octet-stream, while an unknown type gives
        // null below.
        assertEquals("application/octet-stream", MimeType.typeForExtension("nosuch").toString());
        assertEquals("jpg", MimeType.extensionForMime("image/jpeg"));
        assertNull(MimeType.extensionForMime("application/x-nosuch"));
    }
}
