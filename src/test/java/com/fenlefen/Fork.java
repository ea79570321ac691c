/*
 * Runs a class's main in a fresh JVM and returns its output. The child uses this JVM's java
 * executable, class path and native library path, then the extra JVM options, the main class and
 * its arguments, in the given working directory.
 */
package com.fenlefen;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Runs a class's main in a new JVM, as its users run it, and gives back what it printed. */
public final class Fork {

    private Fork() { }

    public static String run(File dir, List<String> jvmArgs, String mainClass, String... args) throws Exception {
        List<String> cmd = new ArrayList<>();
        cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        // This is carried over so the child resolves native libraries as the test JVM does.
        cmd.add("-Djava.library.path=" + System.getProperty("java.library.path"));
        cmd.addAll(jvmArgs);
        cmd.add(mainClass);
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
        // Output is read to its end before waitFor, so a child that fills the pipe can't block.
        // The exit code isn't checked, so callers judge by the output.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        p.waitFor();
        return out;
    }

    public static String run(File dir, String mainClass, String... args) throws Exception {
        return run(dir, List.of(), mainClass, args);
    }
}
