package com.fenlefen.message.generator;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** E3 move processed event logs and trim them. */
class ProcessedLogHandlerTest {

    @TempDir
    Path dir;

    private static Path file(Path p, int size, int minute) throws Exception {
        Files.createDirectories(p.getParent());
        Files.write(p, new byte[size]);
        Files.setLastModifiedTime(p, FileTime.fromMillis(60_000L * (minute + 1)));
        return p;
    }

    @Test
    void movesProcessedLogsAndTrimsTheTarget() throws Exception {
        Path src = dir.resolve("events");
        Path done = dir.resolve("processed");
        // The target starts with 700 KiB of .PROCESSED and a 2 MiB file of another suffix.
        file(done.resolve("old.PROCESSED"), 700 * 1024, 0);
        file(done.resolve("keep.txt"), 2 * 1024 * 1024, 0);
        file(src.resolve("a.PROCESSED"), 400 * 1024, 1);
        file(src.resolve("b.PROCESSED"), 10, 2);
        file(src.resolve("c.log"), 10, 3);
        // With a limit of 1 the test expects only .PROCESSED files to be moved and trimmed. After
        // the move they total 716 800 + 409 600 + 10 bytes, over 1 MiB (1 048 576). Dropping the
        // oldest, old.PROCESSED, leaves 409 610. keep.txt is over 1 MiB on its own but is kept,
        // and c.log stays in the source.
        new ProcessedLogHandler(src.toString(), done.toString(), 1).run();

        assertFalse(Files.exists(src.resolve("a.PROCESSED")));
        assertTrue(Files.exists(src.resolve("c.log")));
        assertTrue(Files.exists(done.resolve("a.PROCESSED")));
        assertTrue(Files.exists(done.resolve("b.PROCESSED")));
        assertTrue(Files.exists(done.resolve("keep.txt")));
        assertFalse(Files.exists(done.resolve("old.PROCESSED")));
    }

    @Test
    void createsTheTargetAndReplacesALogOfTheSameName() throws Exception {
        Path src = dir.resolve("events");
        // Neither a, b nor processed exists yet.
        Path done = dir.resolve("a/b/processed");
        file(src.resolve("x.PROCESSED"), 3, 1);
        new ProcessedLogHandler(src.toString(), done.toString(), 0).run();
        // Same name, different size, so the check below tells which copy ended up in the target.
        file(src.resolve("x.PROCESSED"), 5, 2);
        new ProcessedLogHandler(src.toString(), done.toString(), 0).run();
        // Five zero bytes: the second move replaced the earlier 3-byte log.
        assertArrayEquals(new byte[5], Files.readAllBytes(done.resolve("x.PROCESSED")));
    }
}
