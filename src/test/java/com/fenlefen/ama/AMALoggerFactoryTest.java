/*
 * Checks that an slf4j logger from AMALoggerFactory writes through Trace to System.err. The {}
 * arguments are filled in, and the level leads each line. Debug and trace calls are dropped at
 * INFO, and an error carries the exception with its stack.
 */
package com.fenlefen.ama;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.slf4j.Logger;

import com.fenlefen.trace.Trace;

/** D13 slf4j loggers write to the trace, at the trace's level. */
class AMALoggerFactoryTest {

    @Test
    void slf4jCallsBecomeTraceLines() {
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream old = System.err;
        // The global trace level and System.err are saved first and restored in finally, so other
        // tests keep their settings even if a log call throws.
        int level = Trace.getLevel();
        // Autoflush with UTF-8 so every trace line is in err before it's read.
        System.setErr(new PrintStream(err, true, StandardCharsets.UTF_8));
        try {
            Trace.setLevel(Trace.INFO);
            Logger log = AMALoggerFactory.getLogger(getClass());
            log.info("user {} did {}", "alice", "login");
            log.warn("{} retries left", 2);
            log.debug("hidden {}", "x");
            log.trace("hidden too");
            log.error("failed", new IllegalStateException("boom"));
        } finally {
            System.setErr(old);
            Trace.setLevel(level);
        }
        String trace = err.toString(StandardCharsets.UTF_8);
        // (?s) lets the final .* run across the stack trace lines; [^\n]* between the level and
        // the text allows whatever the trace writes there.
        assertTrue(trace.matches("(?s)INFO [^\n]* user alice did login\nINFO [^\n]* 2 retries left\n"
            + "ERROR [^\n]* failed java.lang.IllegalStateException: boom\n\tat .*") && !trace.contains("hidden"), trace);
    }
}
