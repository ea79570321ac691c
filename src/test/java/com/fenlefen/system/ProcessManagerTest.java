/*
 * Starts, queries and stops a shell loop through ProcessManager, which keeps tick.pid and tick.log
 * in the given folder. Its results are 0 for success or running and 1 otherwise. The pid file lets
 * the test check the real process in /proc.
 */
package com.fenlefen.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A6: start, status and stop of a service process (native svcshell). */
class ProcessManagerTest {

    @TempDir
    Path dir;

    /** a process that runs, not one left as a zombie */
    static boolean running(long pid) throws Exception {
        Path stat = Path.of("/proc/" + pid + "/stat");
        // The state letter follows the last ") ", because the command name in parentheses may
        // itself hold spaces or parentheses; Z (zombie) and X (dead) count as not running.
        return Files.exists(stat) && "ZX".indexOf(Files.readString(stat).replaceAll("^.*\\) ", "").charAt(0)) < 0;
    }

    @Test
    void startsReportsAndStopsAService() throws Exception {
        String d = dir.toString(), cmd = "while true; do echo tick; sleep 0.2; done";
        ProcessManager pm = new ProcessManager();
        assertEquals(1, pm.status(d, "tick", cmd, null));
        assertEquals(0, pm.start(d, "tick", cmd, null));
        long pid = Long.parseLong(Files.readString(dir.resolve("tick.pid")).trim());
        try {
            assertEquals(1, pm.start(d, "tick", cmd, null));
            assertEquals(0, pm.status(d, "tick", cmd, null));
            assertTrue(running(pid));
            // Half a second lets the loop, which prints every 0.2 seconds, write into the log at
            // least once.
            Thread.sleep(500);
            assertTrue(Files.readString(dir.resolve("tick.log")).contains("tick"));
            assertEquals(0, pm.stop(d, "tick", cmd, null));
            assertFalse(running(pid));
            assertEquals(1, pm.status(d, "tick", cmd, null));
            assertEquals(1, pm.stop(d, "tick", cmd, null));
        } finally {
            // Kills the loop if an assertion failed before stop ran.
            ProcessHandle.of(pid).ifPresent(ProcessHandle::destroyForcibly);
        }
    }
}
