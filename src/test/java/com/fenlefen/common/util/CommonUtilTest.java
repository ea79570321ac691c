package com.fenlefen.common.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.nio.file.*;
import java.util.*;

import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

import com.fenlefen.Fork;
import com.fenlefen.common.FenlefenException;

/** K3 X509AttrTokeniser; L2 JSONOnDisk; L7 FileUtil, IOUtil and dates. */
class CommonUtilTest {

    @TempDir
    Path dir;

    @Test
    void tokeniserMainSplitsDistinguishedNames() throws Exception {
        String out = Fork.run(dir.toFile(), "com.fenlefen.common.util.X509AttrTokeniser");
        for (String v : new String[] { "cn=[Bloggs, Joe]", "cn=[Bloggs =Blogger= Joe]", "cn=[Bloggs \"Blogger\" Joe]", "o=[VeriSign, Inc.]" })
            assertTrue(out.contains(v), out);
    }


    @Test
    void jsonOnDiskWritesReadsAndKeepsTheOldVersion() throws Exception {
        JSONOnDisk<Map> disk = new JSONOnDisk<>();
        disk.write(Map.of("v", 1), dir.toFile(), "c.json");
        disk.write(Map.of("v", 2), dir.toFile(), "c.json", 1, "old");
        assertEquals(Map.of("v", 2), disk.read(dir.toFile(), "c.json", Map.class));
        assertEquals(Map.of("v", 1), disk.read(dir.toFile(), "old1.json", Map.class));
        Files.writeString(dir.resolve("bad.json"), "{not json");
        assertNull(disk.read(dir.toFile(), "bad.json", Map.class));
    }

    @Test
    void fileUtilSavesCopiesCompressesAndChecksPaths() throws Exception {
        byte[] data = "line\n".repeat(1000).getBytes();
        File saved = dir.resolve("a/b/data.txt").toFile(), copy = dir.resolve("c/copy.txt").toFile();
        FileUtil.saveFile(saved.getPath(), data);
        FileUtil.copyFile(saved, copy);
        assertArrayEquals(data, FileUtil.decompress(FileUtil.loadFileAndCompress(copy)));
        assertEquals(new File(dir.toFile(), "f.xml"), FileUtil.createValidFile(dir.toFile(), "f.xml"));
        for (String bad : new String[] { "../etc/passwd", "a\u0000b" })
            assertThrows(IOException.class, () -> FileUtil.createValidFile(bad), bad);
    }

    @Test
    void timestampsAreCheckedAgainstNowWithDrift() throws Exception {
        assertEquals("2004-03-01T12:00:00Z", DateUtility.getZuluString(1078142400000L));
        long now = System.currentTimeMillis();
        String hourAgo = DateUtility.getZuluString(now - 3_600_000), inAnHour = DateUtility.getZuluString(now + 3_600_000);
        assertTrue(DateUtility.isTimeStampValid(hourAgo, inAnHour, 0));
        assertFalse(DateUtility.isTimeStampValid(inAnHour, inAnHour, 0));
        assertTrue(DateUtility.isTimeStampValid(inAnHour, inAnHour, 7_200_000));
        assertThrows(FenlefenException.class, () -> DateUtility.isTimeCreatedValid(hourAgo, 60_000, 60_000));
        assertThrows(FenlefenException.class, () -> DateUtility.isFromTimeStampValid("yesterday", 0));
        assertEquals(3_600_000, SimpleDateFormatPool.parse("yyyy-MM-dd", "GMT", "2004-03-01").getTime()
            - SimpleDateFormatPool.parse("yyyy-MM-dd", "GMT+01:00", "2004-03-01").getTime());
    }
}
