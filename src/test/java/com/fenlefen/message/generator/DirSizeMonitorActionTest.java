package com.fenlefen.message.generator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** E2 keep a directory under a size limit. */
class DirSizeMonitorActionTest {

    @TempDir
    Path dir;

    /** A file of a size, last modified at a minute of the epoch (older first). */
    private void file(String name, int size, int minute) throws IOException {
        Path p = Files.write(dir.resolve(name), new byte[size]);
        Files.setLastModifiedTime(p, FileTime.fromMillis(60_000L * (minute + 1)));
    }

    private Set<String> names() throws IOException {
        try (Stream<Path> s = Files.list(dir)) {
            return s.map(p -> p.getFileName().toString()).collect(TreeSet::new, Set::add, Set::addAll);
        }
    }

    @Test
    void deletesTheOldestMatchingFilesDownToTheLimit() throws Exception {
        file("b.log", 300, 2);
        file("a.log", 200, 1);
        file("c.log", 100, 3);
        file("old.txt", 5000, 0);
        Files.createDirectory(dir.resolve("d.log"));
        // The .log files hold 200 + 300 + 100 = 600 bytes against a limit of 450. Deleting the
        // oldest, a.log, leaves 400. old.txt is older and larger but does not match the pattern,
        // and d.log is a directory, so both stay.
        new DirSizeMonitorAction(dir.toFile(), 450, ".*\\.log").run();
        assertEquals(Set.of("b.log", "c.log", "d.log", "old.txt"), names());
    }

    @Test
    void deletesNoMoreThanTheLimitNeeds() throws Exception {
        file("a.log", 100, 1);
        file("b.log", 100, 2);
        file("c.log", 100, 3);
        // 300 bytes against 200. Removing a.log leaves exactly 200, which meets the limit, so
        // b.log stays.
        new DirSizeMonitorAction(dir.toFile(), 200, ".*\\.log").run();
        assertEquals(Set.of("b.log", "c.log"), names());
    }
}
