package com.fenlefen.ant.es.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fenlefen.Fork;

/** K7: URLTester main picks the JSESSIONID out of its cookie header. */
class URLTesterTest {

    @Test
    void mainPrintsTheSessionId(@TempDir Path dir) throws Exception {
        // Runs in a separate JVM; the printed id is compared with surrounding whitespace trimmed.
        assertEquals("962d8d113606c0f113a5f5966ada", Fork.run(dir.toFile(), "com.fenlefen.ant.es.util.URLTester").trim());
    }
}
