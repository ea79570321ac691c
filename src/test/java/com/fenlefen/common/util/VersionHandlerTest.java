/*
 * Starts the gateway service once from a copy of its config, which supplies the drift setting,
 * then builds SOAP envelopes with one wsse:Security block per actor and timestamp pair.
 * VersionHandler is asked for the block of an actor. Blocks are numbered by position, and one
 * without an actor attribute is found with "" or null. The lookup throws when no block has the
 * actor, when the timestamp is outside the allowed window, or when the timestamp is in another
 * utility namespace.
 */
package com.fenlefen.common.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.StringReader;
import java.nio.file.*;
import java.time.Instant;

import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import com.fenlefen.common.FenlefenException;
import com.fenlefen.common.xml.XmlParserCache;
import com.fenlefen.dwe.Service;

/** I5: the WS-Security block of a SOAP message by actor/role, and its timestamp checked against the gateway's drift setting. */
class VersionHandlerTest {
    static final String WSSE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
    static final String WSU = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";

    @BeforeAll
    static void start(@TempDir Path dir) throws Exception {
        Service.start(Files.copy(Path.of("004_fenlefen/src/main/resources/conf/gateway.xml"), dir.resolve("gw.xml")).toFile());
    }

    static Document soap(String ns, String actorAttr, String... blocks) throws Exception {
        StringBuilder sb = new StringBuilder("<s:Envelope xmlns:s=\"" + ns + "\" xmlns:wsse=\"" + WSSE + "\" xmlns:wsu=\"" + WSU
            + "\"><s:Header>");
        // blocks holds pairs of actor value and inner XML; a null actor leaves out the attribute,
        // and an odd count fails on blocks[i + 1].
        for (int i = 0; i < blocks.length; i += 2)
            sb.append("<wsse:Security").append(blocks[i] == null ? "" : " s:" + actorAttr + "=\"" + blocks[i] + "\"").append('>')
                .append(blocks[i + 1]).append("</wsse:Security>");
        return XmlParserCache.getDocument(new InputSource(new StringReader(sb + "</s:Header><s:Body/></s:Envelope>")));
    }

    static String ts(String ns, long createdSecs, long expiresSecs) {
        Instant now = Instant.now();
        // Times are offsets in seconds from now, written in UTC by Instant.toString; ns redeclares
        // the wsu prefix on the element, so any other value puts the timestamp outside WSU.
        return "<wsu:Timestamp xmlns:wsu=\"" + ns + "\" wsu:Id=\"ts1\"><wsu:Created>" + now.plusSeconds(createdSecs)
            + "</wsu:Created><wsu:Expires>" + now.plusSeconds(expiresSecs) + "</wsu:Expires></wsu:Timestamp>";
    }

    @Test
    void findsTheBlockOfTheActorAndChecksItsTimestamp() throws Exception {
        // SOAP 1.1. Block 0 has no actor, was created 60 s ago and expires in 300 s. Block 1, for
        // urn:old, expired 600 s ago.
        Document dom = soap("http://schemas.xmlsoap.org/soap/envelope/", "actor", null, ts(WSU, -60, 300), "urn:old", ts(WSU, -900, -600));
        VersionHandler vh = new VersionHandler();
        assertEquals(11, vh.getSoapVersion(dom));
        WSBlockInfo info = vh.getWSBlockInfo(dom, "");
        assertEquals(0, info.getWSBlockNumber());
        assertEquals(WSSE, info.getWSNamespace());
        assertEquals("ts1", info.getTimestamp().getId());
        assertSame(info, vh.getWSBlockInfo(dom, ""), "cached");
        FenlefenException expired = assertThrows(FenlefenException.class, () -> vh.getWSBlockInfo(dom, "urn:old"));
        assertTrue(expired.getMessage().contains("invalid timestamp"), expired.getMessage());
        assertThrows(FenlefenException.class, () -> vh.getWSBlockInfo(dom, "urn:nobody"));
    }

    /** SOAP 1.2 role; a timestamp created beyond the drift (300 s) ahead; a timestamp in a foreign utility namespace. */
    @Test
    void roleDriftAndUtilityNamespace() throws Exception {
        Document dom = soap("http://www.w3.org/2003/05/soap-envelope", "role", "urn:r", ts(WSU, -10, 60), null, ts(WSU, 200, 600),
            "urn:future", ts(WSU, 400, 600), "urn:foreign", ts("urn:not-wsu", -10, 60));
        VersionHandler vh = new VersionHandler();
        assertEquals("role", vh.getActorRoleTag(dom));
        assertEquals(0, vh.getWSBlockInfo(dom, "urn:r").getWSBlockNumber());
        // Created 200 s ahead, inside the 300 s drift, so accepted; the urn:future block at 400 s
        // ahead is past it.
        assertEquals(1, vh.getWSBlockInfo(dom, null).getWSBlockNumber(), "created within the drift");
        assertThrows(FenlefenException.class, () -> vh.getWSBlockInfo(dom, "urn:future"));
        assertThrows(FenlefenException.class, () -> vh.getWSBlockInfo(dom, "urn:foreign"));
        // An envelope in no SOAP namespace and with no blocks is refused; a new handler keeps
        // anything cached for dom out of it.
        assertThrows(FenlefenException.class, () -> new VersionHandler().getWSBlockInfo(soap("urn:no-soap", "actor"), ""));
    }
}
