/*
 * Writes a small trace file under a temporary VINSTDIR, clicks the Run button of a SplitterUI
 * window and checks the analysis files it writes. These are split by level and by thread ID, plus
 * the message content of snd and rcv lines per thread. A second test checks that the parser reads
 * a line as Trace itself writes it.
 */
package com.fenlefen.trace.splitter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.awt.Component;
import java.awt.Container;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.AbstractButton;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fenlefen.trace.Trace;

/** K1 trace-file splitter: the Run button of the window on $VINSTDIR/trace/FenlefenGateway.trc. */
class SplitterUITest {

    @TempDir
    Path dir;

    /**
     * Searches nested containers depth-first and returns the first button whose text equals text
     * exactly, or null.
     */
    private static AbstractButton button(Container c, String text) {
        for (Component k : c.getComponents()) {
            if (k instanceof AbstractButton && text.equals(((AbstractButton) k).getText()))
                return (AbstractButton) k;
            if (k instanceof Container) {
                AbstractButton b = button((Container) k, text);
                if (b != null)
                    return b;
            }
        }
        return null;
    }

    private List<String> lines(String path) throws Exception {
        return Files.readAllLines(dir.resolve("trace/analysis").resolve(path));
    }

    @Test
    void runSplitsByLevelThreadAndSentAndReceivedMessages() throws Exception {
        Path trace = dir.resolve("trace/FenlefenGateway.trc");
        Files.createDirectories(dir.resolve("trace/analysis/bylevel"));
        // A stale output from an earlier run, which Run must delete.
        Files.writeString(dir.resolve("trace/analysis/bylevel/FATAL.trc"), "from a previous run");
        // The first line precedes any entry and must land in no output. The indented line
        // continues the ERROR entry. The closing empty string ends the file with a newline.
        Files.writeString(trace, String.join("\n",
                "before any entry",
                "INFO    14:02:31:273 [1a2b] Server started",
                "DEBUG   14:02:31:280 [1a2b] snd 5: <hello>",
                "ERROR   14:02:31:290 [3c4d] rcv 3: <abc>",
                "  continued error line",
                "DATA    14:02:31:300 [3c4d] data line", ""));
        // Cleared in finally, so the property does not reach other tests in the same JVM.
        System.setProperty("VINSTDIR", dir.toString());
        try {
            // doClick runs the action listeners on this thread, so the files are written by the
            // time it returns.
            button(new SplitterUI(), "Run").doClick();
        } finally {
            System.clearProperty("VINSTDIR");
        }
        assertFalse(Files.exists(dir.resolve("trace/analysis/bylevel/FATAL.trc")));
        assertEquals(List.of("INFO    14:02:31:273 [1a2b] Server started"), lines("bylevel/INFO.trc"));
        assertEquals(List.of("ERROR   14:02:31:290 [3c4d] rcv 3: <abc>", "  continued error line"),
                lines("bylevel/ERROR.trc"));
        assertEquals(List.of("INFO    14:02:31:273 [1a2b] Server started",
                "DEBUG   14:02:31:280 [1a2b] snd 5: <hello>"), lines("bythread-id/1a2b.trc"));
        assertEquals(List.of("ERROR   14:02:31:290 [3c4d] rcv 3: <abc>", "  continued error line",
                "DATA    14:02:31:300 [3c4d] data line"), lines("bythread-id/3c4d.trc"));
        // "snd 5: <hello>" yields the 5 characters between the angle brackets, in a file named by
        // thread ID and direction.
        assertEquals(List.of("hello"), lines("content-bythread-id/1a2b-snd.trc"));
        assertEquals(List.of("abc"), lines("content-bythread-id/3c4d-rcv.trc"));
    }

    @Test
    void parsesALineThatTraceWrites() throws Exception {
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream old = System.err;
        // Trace.info is expected to write to System.err; autoflush makes its text available at
        // once.
        System.setErr(new PrintStream(err, true));
        try {
            Trace.info("Server started");
        } finally {
            System.setErr(old);
        }
        // trim drops the line end, so the parser gets a single line.
        FenlefenTraceEntry entry = new FenlefenTraceParser(false, false).parse(err.toString().trim());
        assertNotNull(entry);
        assertEquals(FenlefenTraceEntry.TraceLevel.INFO, entry.getLevel());
    }
}
