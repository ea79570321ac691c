/*
 * Returns the one syslog datagram an action sends to /dev/log. It starts a python3 child that
 * binds a Unix datagram socket at /dev/log, prints ready, waits up to 20 seconds for one datagram
 * and prints it, and unlinks the socket whatever happens. The action runs only after ready has
 * been read, so nothing is sent before the socket listens.
 */
package com.fenlefen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.function.Executable;

/** A receiver bound to /dev/log, as the local syslog daemon is: gives back the one datagram that an action sends. */
public final class DevLog {

    private DevLog() { }

    public static String receive(Executable action) throws Throwable {
        // The test is skipped, not failed, when something already owns /dev/log or the process
        // can't create files in /dev.
        assumeTrue(!new File("/dev/log").exists() && new File("/dev").canWrite(), "needs /dev/log free and /dev writable (root)");
        Process p = new ProcessBuilder("python3", "-c", "import socket,os\ns=socket.socket(socket.AF_UNIX,socket.SOCK_DGRAM)\n"
            + "s.bind('/dev/log')\nprint('ready',flush=True)\ns.settimeout(20)\ntry:\n print(s.recv(65536).decode(),flush=True)\n"
            + "finally:\n os.unlink('/dev/log')").redirectErrorStream(true).start();
        BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
        // Any other first line fails the test here, such as a python error, since stderr is merged
        // into the same stream.
        assertEquals("ready", r.readLine());
        action.execute();
        // This is the datagram as the child printed it; a timeout error from the child would be
        // read here instead, through the merged stderr.
        String line = r.readLine();
        p.waitFor();
        return line;
    }
}
