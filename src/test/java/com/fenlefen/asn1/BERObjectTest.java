/*
 * Reads BER bytes into BERObject trees, both directly through the read helper and by running the
 * class's main in a separate JVM. The direct tests check the encoded length, the children, the
 * decoded string value and the indented dump output. The main tests check that a complete file
 * prints nothing and that a cut file reports an IOException.
 */
package com.fenlefen.asn1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fenlefen.Fork;

/** K2 ASN.1 BER reader. */
class BERObjectTest {

    /**
     * Each test gets its own directory for the files that main reads.
     */
    @TempDir
    Path dir;

    /** SEQUENCE { OID 1.2.840.113549.1.1.11, INTEGER 5, UTF8String "hé" } */
    private static final byte[] DER = {
        0x30, 0x13,
        0x06, 0x09, 0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 0x01, 0x01, 0x0b,
        0x02, 0x01, 0x05,
        0x0c, 0x03, 0x68, (byte) 0xc3, (byte) 0xa9 };

    /**
     * The BERTag is read first, from the same stream, and read then continues from the byte after
     * the tag and length.
     */
    private static BERObject read(byte[] ber) throws IOException {
        InputStream is = new ByteArrayInputStream(ber);
        BERObject o = new BERObject();
        o.read(new BERTag(is), is);
        return o;
    }

    @Test
    void mainReadsAFileAndReportsATruncatedOne() throws Exception {
        Files.write(dir.resolve("ok.der"), DER);
        // Twelve bytes keep the two-byte SEQUENCE header and the two-byte OID header, then stop
        // one byte short of the OID's nine content bytes.
        Files.write(dir.resolve("cut.der"), Arrays.copyOf(DER, 12));
        // A file that parses completely leaves main's output empty.
        assertEquals("", Fork.run(dir.toFile(), "com.fenlefen.asn1.BERObject", "ok.der"));
        String out = Fork.run(dir.toFile(), "com.fenlefen.asn1.BERObject", "cut.der");
        assertTrue(out.contains("IOException: unexpected end of input"), out);
    }

    @Test
    void readsIndefiniteLengthHighTagsAndObjectIds() throws Exception {
        // [APPLICATION 100] indefinite { OID 2.999.3, INTEGER 5, end-of-contents }
        BERObject o = read(new byte[] { 0x7f, 0x64, (byte) 0x80,
            0x06, 0x03, (byte) 0x88, 0x37, 0x03, 0x02, 0x01, 0x05, 0x00, 0x00 });
        // Ten is the content length after the three header bytes: OID 5 + INTEGER 3 +
        // end-of-contents 2.
        assertEquals(10, o.encodedLength);
        // The end-of-contents marker ends the content but is not kept as a child.
        assertEquals(2, o.constructed.size());
        // The third child of the SEQUENCE holds the UTF-8 content decoded to a Java string.
        assertEquals("h\u00e9", read(DER).constructed.get(2).primitive);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream old = System.out;
        // Autoflush is on, so everything dump prints reaches the buffer before the stream is
        // swapped back.
        System.setOut(new PrintStream(out, true));
        try {
            o.dump();
        } finally {
            System.setOut(old);
        }
        // Each child is indented one space under its parent, and the indefinite length shows as
        // -1.
        assertEquals(String.join(System.lineSeparator(),
                "com.fenlefen.asn1.BERObject APPLICATION 100 cons, len -1",
                " com.fenlefen.asn1.BERObject OBJECTID prim, len 3",
                " com.fenlefen.asn1.BERObject INTEGER prim, len 1", ""), out.toString());
        // an object identifier whose last octet announces more
        assertThrows(IOException.class, () -> read(new byte[] { 0x30, 0x05, 0x06, 0x01, (byte) 0x88, 0x02, 0x00 }));
    }
}
