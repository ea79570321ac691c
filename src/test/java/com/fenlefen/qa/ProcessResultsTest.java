package com.fenlefen.qa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fenlefen.Fork;

/** K6: ProcessResults main turns the QA result files of "c:\results" into summary.csv, oldest run first. */
class ProcessResultsTest {

    @TempDir
    Path dir;

    @Test
    void mainWritesOneColumnPerRunInDateOrder() throws Exception {
        // A directory literally named "c:\results" inside the working directory, which the forked
        // run starts in.
        Path results = Files.createDirectory(dir.resolve("c:\\results"));
        Path late = Files.writeString(results.resolve("a-late.txt"), "Failed: A[boom]\nPassed: B\nTotal: 2\n");
        // The last line follows Total and must not be counted.
        Path early = Files.writeString(results.resolve("b-early.txt"),
            "Passed: A\nFailed: B[assert]\nNot run: C\nTotal: 3\nPassed: after total is ignored\n");
        // By name a-late sorts first. Moving b-early one minute earlier makes it the first column,
        // so file time is what orders the columns.
        early.toFile().setLastModified(late.toFile().lastModified() - 60_000);

        String out = Fork.run(dir.toFile(), "com.fenlefen.qa.ProcessResults");

        assertTrue(out.contains("Results: b-early.txt: Passed=1 Failed=1 Not run: 1"), out);
        // S passed, F failed, NA not run, ? not in that run. Lines end in CRLF.
        assertEquals("Test Case, b-early.txt, a-late.txt\r\nA, S, F\r\nB, F, S\r\nC, NA, ?\r\n",
            Files.readString(results.resolve("summary.csv")), out);
    }
}
