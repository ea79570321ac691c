/*
 * Checks the relative-time wording in two ways. The main, run in a forked JVM, must print six
 * lines, each a phrase, a colon and a date. distanceOfTimeInWords is also called directly with
 * millisecond pairs built from MIN. When the first argument is the later time the phrase ends in
 * "ago"; when it is the earlier one, the bare distance comes back.
 */
package com.fenlefen.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fenlefen.Fork;

/** K4 "time ago" wording from the resource bundle com/fenlefen/common/util/resources.properties. */
class DurationFormatUtilsTest {

    private static final long MIN = 60_000L;

    @TempDir
    Path dir;

    @Test
    void mainWordsSixTimes() throws Exception {
        // Trimmed first so a trailing newline does not add an empty seventh element.
        String[] lines = Fork.run(dir.toFile(), "com.fenlefen.common.util.DurationFormatUtils").trim().split("\n");
        assertEquals(6, lines.length, String.join("\n", lines));
        for (String line : lines)
            assertTrue(line.matches("[a-z0-9 ]+: \\w{3}, \\d\\d \\w{3} \\d{4} .*"), line);
        // the last is three years back less at most one year of rolled days
        assertTrue(lines[5].matches("[23] years ago: .*"), lines[5]);
    }

    @Test
    void wordsEachRangeAndTheDirection() {
        DurationFormatUtils f = DurationFormatUtils.getInstance();
        assertEquals("10 seconds", f.distanceOfTimeInWords(0, 10_000));
        assertEquals("1 second ago", f.distanceOfTimeInWords(1_000, 0));
        assertEquals("30 minutes ago", f.distanceOfTimeInWords(30 * MIN, 0));
        assertEquals("about 1 hour ago", f.distanceOfTimeInWords(60 * MIN, 0));
        assertEquals("about 5 hours ago", f.distanceOfTimeInWords(300 * MIN, 0));
        assertEquals("1 day ago", f.distanceOfTimeInWords(1440 * MIN, 0));
        // 14400 min is 10 days. 57600 min (40 days) already reads as about 1 month, and 144000 min
        // (100 days) as 3 months. 1440000 min (1000 days, about 2.7 years) comes out as 2 years.
        assertEquals("10 days ago", f.distanceOfTimeInWords(14400 * MIN, 0));
        assertEquals("about 1 month ago", f.distanceOfTimeInWords(57600 * MIN, 0));
        assertEquals("3 months ago", f.distanceOfTimeInWords(144000 * MIN, 0));
        assertEquals("about 1 year ago", f.distanceOfTimeInWords(576000 * MIN, 0));
        assertEquals("2 years ago", f.distanceOfTimeInWords(1440000 * MIN, 0));
    }
}
