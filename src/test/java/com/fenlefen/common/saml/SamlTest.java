package com.fenlefen.common.saml;

import static com.fenlefen.security.Pki.*;
import static com.fenlefen.security.saml.Assertion.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.StringReader;
import java.nio.file.*;
import java.time.Instant;
import java.util.*;

import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.*;
import org.xml.sax.InputSource;

import com.fenlefen.common.FenlefenException;
import com.fenlefen.common.xml.*;
import com.fenlefen.dwe.Service;

/** I8: SAML 2.0 assertions formatted; I7: found in a WS-Security block or by XPath, checked and read. */
class SamlTest {
    static final String SAML = "urn:oasis:names:tc:SAML:2.0:assertion", SAMLP = "urn:oasis:names:tc:SAML:2.0:protocol";

    @BeforeAll
    static void start(@TempDir Path dir) throws Exception {
        Service.start(Files.copy(Path.of("004_fenlefen/src/main/resources/conf/gateway.xml"), dir.resolve("gw.xml")).toFile());
    }

    /** A SOAP message whose WS-Security block holds an authorization (Permit or Deny) and an attribute assertion. */
    static Document message(String decision, long notBefore, long notAfter) throws Exception {
        Document doc = XmlParserCache.getDocument(new InputSource(new StringReader("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/"
            + "envelope/\"><s:Header><wsse:Security xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-"
            + "secext-1.0.xsd\"/></s:Header><s:Body/></s:Envelope>")));
        Instant now = Instant.now();
        Map<String, Object> d = new HashMap<>(Map.of(ASSERTION_ID, "authz-1", ASSERTION_TIME, now.toString(), MAJOR_VERSION, "2.0",
            ISSUER_ID, "urn:issuer", SUBJECT_ID, "alice@x", NOT_BEFORE, now.plusSeconds(notBefore).toString(), NOT_AFTER,
            now.plusSeconds(notAfter).toString(), SUBJECT_CONFIRMATION_METHOD, SUBJ_CONF_HOLDER_OF_KEY_VERSION_2_0,
            SUBJECT_CONFIRMATION_PUBLIC_KEY, leafKey.getPublic(), AUTHZ_DECISION, decision));
        d.putAll(Map.of(AUTHZ_RESOURCE, "urn:shop", AUTHZ_ACTION, new ArrayList<>(List.of("Read")), ATTRIBUTE_NAME,
            new ArrayList<>(List.of("role")), ATTRIBUTE_NAMESPACE, new ArrayList<>(List.of("urn:ns")), ATTRIBUTE_VALUE,
            new ArrayList<>(List.of(List.of("admin", "buyer")))));
        SamlFormatter_2_0 f = new SamlFormatter_2_0(SAML, SAMLP, doc);
        Node block = doc.getDocumentElement().getFirstChild().getFirstChild();
        block.appendChild(f.getAuthzAssertion(d));
        d.put(ASSERTION_ID, "attr-1");
        block.appendChild(f.getAttribAssertion(d));
        return doc;
    }

    @Test
    void formatsSaml20Assertions() throws Exception {
        Document doc = XmlParserCache.getDocument(new InputSource(new StringReader(XMLUtils.serialise(message("Permit", -60, 300)))));
        Element a = (Element) doc.getElementsByTagNameNS(SAML, "Assertion").item(0);
        assertEquals("2.0", a.getAttribute("Version"));
        assertEquals("urn:issuer", a.getElementsByTagNameNS(SAML, "Issuer").item(0).getTextContent());
        Element stmt = (Element) a.getElementsByTagNameNS(SAML, "AuthzDecisionStatement").item(0);
        assertEquals("urn:shop", stmt.getAttribute("Resource"));
        assertEquals("Read", stmt.getTextContent());
        Element ec = (Element) a.getElementsByTagNameNS("http://www.w3.org/2009/xmldsig11#", "ECKeyValue").item(0);
        assertEquals("KeyValue", ec.getParentNode().getLocalName());
        byte[] spki = leafKey.getPublic().getEncoded();
        assertEquals(b64(Arrays.copyOfRange(spki, spki.length - 65, spki.length)), ec.getLastChild().getTextContent(), "the point");
        assertEquals("urn:oid:1.2.840.10045.3.1.7", ((Element) ec.getFirstChild()).getAttribute("URI"));
    }

    @Test
    void extractsChecksAndReadsAssertions() throws Exception {
        Document doc = message("Permit", -60, 300);
        ExtractedSamlToken t = new WsSamlExtractor("", 300_000, 2).extract(doc, "urn:shop");
        assertEquals("authz-1", t.assertion.getAttribute("ID"));
        SamlInterpreterBase in = SamlInterpreterFactory.createInterpreterFromAssertion(t.assertion);
        SamlInterpreterBase.isPermissionValid(in.getAuthZWithResource(t.assertion, "urn:shop"));
        assertEquals("alice@x", in.getSubject(t.assertion).getNameIdentifierValue());
        assertNotNull(in.getSubjectConfirmationKeyValue(t.assertion));
        t = new WsSamlExtractor(null, 300_000, 3).extract(doc, null);
        assertEquals("[role (urn:ns) = [admin, buyer]]", in.getAllAttributes(in.getAttributeStatementByIndex(t.assertion, 0)).toString());
        XPathExecutor byId = new XPathExecutor(in.getXPathToFindAssertionById("attr-1"));
        assertEquals("attr-1", new XPathSamlExtractor(byId, 0, 3).extract(doc, null).assertion.getAttribute("ID"));
    }

    /** Expired; not yet valid beyond the drift (but within it: valid); another resource; denied; no assertion. */
    @Test
    void refusesInvalidAssertions() throws Exception {
        WsSamlExtractor authz = new WsSamlExtractor("", 60_000, 2);
        assertTrue(assertThrows(FenlefenException.class, () -> authz.extract(message("Permit", -600, -300), null)).getMessage().contains("expired"));
        assertTrue(assertThrows(FenlefenException.class, () -> authz.extract(message("Permit", 120, 600), null)).getMessage().contains("not yet"));
        authz.extract(message("Permit", 30, 600), null);
        assertThrows(FenlefenException.class, () -> authz.extract(message("Permit", -60, 300), "urn:other"));
        Element denied = (Element) message("Deny", -60, 300).getElementsByTagNameNS(SAML, "AuthzDecisionStatement").item(0);
        assertThrows(FenlefenException.class, () -> SamlInterpreterBase.isPermissionValid(denied));
        Document none = message("Permit", -60, 300);
        Node block = none.getElementsByTagNameNS(SAML, "Assertion").item(0).getParentNode();
        while (block.hasChildNodes())
            block.removeChild(block.getFirstChild());
        assertThrows(FenlefenException.class, () -> new WsSamlExtractor("", 0, 1).extract(none, null));
    }
}
