package com.fenlefen.security;

import static org.junit.jupiter.api.Assertions.*;

import java.io.StringReader;
import java.util.*;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.*;
import org.xml.sax.InputSource;

import com.fenlefen.circuit.Message;
import com.fenlefen.common.DefaultNamespace;
import com.fenlefen.el.Selector;

/** H10: the WS-Security appender, and the algorithm suites (as a selector names them) and tables. */
class WsSecurityTest {
    static Document parse(String xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        return f.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    /** Tokens go into the actor's wsse:Security block of the SOAP header, both made when missing. */
    @Test
    void appendsToSecurityHeader() throws Exception {
        Document d = parse("<s:Envelope xmlns:s='http://schemas.xmlsoap.org/soap/envelope/'><s:Body/></s:Envelope>");
        Appender a = new Appender();
        Element sec = a.appendToWSSecurity(d, "gw", d.createElementNS("urn:t", "t:A"));
        assertSame(sec, a.appendToWSSecurity(d, "gw", d.createElementNS("urn:t", "t:B")));
        assertEquals("Header", sec.getParentNode().getLocalName());
        assertEquals(DefaultNamespace.getWSSENamespace(), sec.getNamespaceURI());
        assertEquals("gw", sec.getAttributeNS("http://schemas.xmlsoap.org/soap/envelope/", "actor"));
        assertEquals(2, sec.getElementsByTagNameNS("urn:t", "*").getLength());
        // plain XML: under the document element
        d = parse("<doc/>");
        assertFalse(Appender.isValidSOAP(d));
        assertSame(d.getDocumentElement(), a.appendToWSSecurity(d, null, d.createElementNS("urn:t", "t:A")).getParentNode());
    }

    /** A suite as a selector names it; a signature or digest URI of the tables names its abbreviation's algorithm. */
    @Test
    void suitesAndTables() {
        Message m = new Message(null, this);
        m.put("suite", "Basic256Sha256Rsa15");
        AlgorithmSuite s = new Selector<AlgorithmSuite>("${suite}", AlgorithmSuite.class).substitute(m);
        assertEquals("http://www.w3.org/2001/04/xmlenc#rsa-1_5 http://www.w3.org/2001/04/xmlenc#sha256",
            s.getAsymmetricKeyWrap(false) + " " + s.getDigest(false));
        Map<String, Object> named = new HashMap<>(AlgorithmSuite.algorithmURIs);
        named.putAll(Algorithms.sigAlgorithms);
        named.forEach((abbreviation, uri) -> {
            String u = uri.toString();
            if (u.contains("xmldsig") && u.contains("#") || u.contains("xmlenc#sha")) {
                assertEquals(abbreviation.toLowerCase(), u.substring(u.indexOf('#') + 1).replace("-", ""), u);
            }
        });
    }
}
