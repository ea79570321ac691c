package com.fenlefen.common.soap;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.nio.ByteBuffer;
import java.nio.file.*;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fenlefen.Fork;
import com.fenlefen.common.FenlefenException;
import com.fenlefen.dwe.InputStreamContentSource;
import com.fenlefen.mime.*;

/** I3: SOAP messages, plain, MIME and DIME, read and written by SoapMessage main and its callers. */
class SoapMessageTest {
    static final String ENV = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><m:get "
        + "xmlns:m=\"urn:shop\"/></soap:Body></soap:Envelope>";
    static final byte[] PIC = { (byte) 0x89, 'P', 'N', 'G', 0, 1, 2, 3, 4, 5, 6 };

    @TempDir
    Path dir;

    @Test
    void mainReadsAndWritesPlainMimeAndDime() throws Exception {
        Files.writeString(dir.resolve("plain.txt"), "POST /shop HTTP/1.0\r\nContent-Type: text/xml; charset=utf-8\r\n\r\n" + ENV);
        Fork.run(dir.toFile(), SoapMessage.class.getName(), "plain.txt", "plain.out");
        assertTrue(Files.readString(dir.resolve("plain.out")).endsWith("\r\n\r\n" + ENV));

        ByteArrayOutputStream mime = new ByteArrayOutputStream();
        mime.write(("POST /shop HTTP/1.0\r\nContent-Type: multipart/related; type=\"text/xml\"; boundary=\"MIMEb0und\"\r\n\r\n--MIMEb0und\r\n"
            + "Content-Type: text/xml; charset=utf-8\r\nContent-Id: env\r\n\r\n" + ENV + "\r\n--MIMEb0und\r\n"
            + "Content-Type: image/png\r\nContent-Id: pic.png\r\n\r\n").getBytes("ISO-8859-1"));
        mime.write(PIC);
        mime.write("\r\n--MIMEb0und--\r\n".getBytes());
        Files.write(dir.resolve("mime.txt"), mime.toByteArray());
        Fork.run(dir.toFile(), SoapMessage.class.getName(), "mime.txt", "mime.out");
        assertArrayEquals(PIC, Files.readAllBytes(dir.resolve("pic.png")), "the binary attachment, saved by its Content-Id");
        SoapMessage again = new SoapMessage(new FileInputStream(dir.resolve("mime.out").toFile()));
        assertEquals(ENV, again.getSoapEnvelope().getContent());
        assertArrayEquals(PIC, ((BinaryAttachment) again.getAttachment("pic.png")).getBinaryContent());
        // a boundary that starts with dashes, and no line break after the closing delimiter
        String dashed = mime.toString("ISO-8859-1").replace("MIMEb0und", "----=_Part_0_1");
        again = new SoapMessage(new ByteArrayInputStream(dashed.substring(0, dashed.length() - 2).getBytes("ISO-8859-1")));
        assertArrayEquals(PIC, ((BinaryAttachment) again.getAttachment("pic.png")).getBinaryContent());

        // the picture in two chunks, as a DIME sender may split it
        ByteArrayOutputStream dime = new ByteArrayOutputStream();
        dime.write("POST /shop HTTP/1.0\r\nContent-Type: application/dime\r\n\r\n".getBytes());
        dime.write(record(0x0C, 0x20, "env", "http://schemas.xmlsoap.org/soap/envelope/", ENV.getBytes()));
        dime.write(record(0x09, 0x10, "pic.dat", "image/png", java.util.Arrays.copyOf(PIC, 5)));
        dime.write(record(0x0A, 0x00, "", "", java.util.Arrays.copyOfRange(PIC, 5, PIC.length)));
        Files.write(dir.resolve("dime.txt"), dime.toByteArray());
        Fork.run(dir.toFile(), SoapMessage.class.getName(), "dime.txt", "dime.out");
        assertArrayEquals(PIC, Files.readAllBytes(dir.resolve("pic.dat")), "chunks joined");
        again = new SoapMessage(new FileInputStream(dir.resolve("dime.out").toFile()));
        assertEquals(ENV, again.getSoapEnvelope().getContent());
        assertEquals("image/png", again.getAttachment("pic.dat").getContentType());
        assertArrayEquals(PIC, ((BinaryAttachment) again.getAttachment("pic.dat")).getBinaryContent());
    }

    /** DIME written in small chunks reads back whole; a .dime file loads without HTTP headers; a cut message is refused. */
    @Test
    void dimeChunksFilesAndErrors() throws Exception {
        HttpHeader h = new HttpHeader();
        h.setContentType("application/dime");
        SoapMessage msg = new SoapMessage(h, ENV);
        msg.getSoapEnvelope().getHeader().setContentId("env");
        HttpHeader ah = new HttpHeader();
        ah.setContentId("pic");
        ah.setContentType("image/png");
        msg.addAttachment(new BinaryAttachment(ah, PIC));
        msg.setDimeChunkSize(4);
        byte[] dime = msg.getBinaryContent();
        assertEquals(0x05, dime[0] & 0x07, "first of the envelope's chunks: MB and CF");
        assertEquals(0, dime.length % 4, "records padded to 4 bytes");

        Files.write(dir.resolve("m.dime"), dime);
        SoapMessage loaded = SoapUtils.loadSoapMessage(dir.resolve("m.dime").toFile());
        assertEquals(ENV, loaded.getSoapEnvelope().getContent());
        assertEquals("env", loaded.getHeader().getContentId());
        assertArrayEquals(PIC, ((BinaryAttachment) loaded.getAttachment("pic")).getBinaryContent());

        byte[] cut = record(0x05, 0x10, "pic", "image/png", PIC); // MB and CF, then nothing
        assertThrows(FenlefenException.class, () -> new SoapMessage(h, cut));
        msg.setDimeChunkSize(0);
        assertThrows(IOException.class, () -> msg.writeTo(new ByteArrayOutputStream()));
    }

    /** A MIME body from its headers: the start part of a multipart/related body, SOAP 1.2 action from its type. */
    @Test
    void mimeBodiesAndSoapAction() throws Exception {
        String text = "Content-Type: multipart/related; start=\"<root>\";\r\n boundary=xyz\r\n\r\n--xyz\r\nContent-Type: text/plain\r\n\r\n"
            + "note\r\n--xyz\r\nContent-ID: <root>\r\nContent-Type: application/soap+xml; charset=utf-8; action=\"urn:get\"\r\n\r\n"
            + ENV + "\r\n--xyz--\r\n";
        InputStream in = new ByteArrayInputStream(text.getBytes("UTF-8"));
        HeaderSet hs = new HeaderSet();
        hs.parseMIME(in);
        Body b = Body.create(hs, null, new InputStreamContentSource(in));
        Body root = ((CompoundBody) b).getStartPart();
        assertEquals("get", ((XMLBody) root).getDocument().getDocumentElement().getFirstChild().getFirstChild().getLocalName());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.write(out, 0);
        assertTrue(out.toString("UTF-8").contains("\r\n--xyz--\r\n"), "written with its boundary");
        assertEquals("urn:get", SoapUtils.getSOAPAction(new HeaderSet(), root));
        hs.setHeader("SOAPAction", "\"urn:old\"");
        assertEquals("urn:old", SoapUtils.getSOAPAction(hs, root), "SOAP 1.1 header, quotes stripped");

        hs.setHeader("Content-Type", "multipart/mixed");
        assertThrows(IOException.class, () -> Body.create(hs, null, new InputStreamContentSource(new ByteArrayInputStream(new byte[0]))));
    }

    /** A DIME record (draft-nielsen-dime-02): version 1, flags, type format, no options, padded fields. */
    static byte[] record(int flags, int typeFormat, String id, String type, byte[] data) {
        ByteBuffer b = ByteBuffer.allocate(12 + pad(id.length()) + pad(type.length()) + pad(data.length));
        b.put((byte) (0x08 | flags)).put((byte) typeFormat).putShort((short) 0).putShort((short) id.length())
            .putShort((short) type.length()).putInt(data.length);
        b.put(id.getBytes()).position(b.position() + pad(id.length()) - id.length());
        b.put(type.getBytes()).position(b.position() + pad(type.length()) - type.length());
        b.put(data);
        return b.array();
    }

    static int pad(int n) {
        return (n + 3) / 4 * 4;
    }
}
