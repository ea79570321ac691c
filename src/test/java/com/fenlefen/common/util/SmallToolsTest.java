/*
 * Checks Glob's matching, where * stands for any run of characters and ? for exactly one, both
 * directly and through its main, and runs SplicedIterable's main; each main runs in a forked JVM
 * through Fork.run and is judged by its printed text.
 */
package com.fenlefen.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fenlefen.Fork;

/** K8 Glob, K9 SplicedIterable, from their mains. */
class SmallToolsTest {

    @TempDir
    Path dir;

    @Test
    void globMainListsTheMatchingFiles() throws Exception {
        Files.createFile(dir.resolve("a.xml"));
        Files.createFile(dir.resolve("b.xml"));
        Files.createFile(dir.resolve("c.txt"));
        // The pattern is the absolute directory plus *.xml; each match is printed as "file: " and
        // its full path, and the .txt file must not appear.
        String out = Fork.run(dir.toFile(), "com.fenlefen.common.util.Glob", dir + "/*.xml");
        assertTrue(out.contains("file: " + dir.resolve("a.xml")), out);
        assertTrue(out.contains("file: " + dir.resolve("b.xml")), out);
        assertTrue(!out.contains("c.txt"), out);
    }

    @Test
    void globMatchesWildcards() {
        assertTrue(Glob.match("*.x?l", "store.xml"));
        assertTrue(!Glob.match("*.x?l", "store.xsd"));
    }

    @Test
    void splicedIterableMainSkipsEmptyLists() throws Exception {
        String out = Fork.run(dir.toFile(), "com.fenlefen.common.util.SplicedIterable");
        assertEquals("2", out.trim());
    }
}
