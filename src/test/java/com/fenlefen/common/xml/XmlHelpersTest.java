/*
 * Parses documents through XmlParserCache and checks XPath selection, built both from an XPath
 * written out as JSON and from an expression with the NS prefix map, plus the XMLUtils and XMLUtil
 * helpers on the same document. The second test accepts either a parse error or a document for an
 * external entity, as long as the file's text is not read in.
 */
package com.fenlefen.common.xml;

import static org.junit.jupiter.api.Assertions.*;

import java.io.StringWriter;
import java.nio.file.*;
import java.util.Map;

import javax.xml.xpath.XPathExpressionException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.*;
import org.xml.sax.SAXException;

import com.fenlefen.common.crypto.CryptoConstants.EncryptNodeType;
import com.fenlefen.common.util.XMLUtil;

/** L7 XML helpers: parser cache, XPath (also stored as JSON), serialising, namespaces, XMLUtil, escaping. */
class XmlHelpersTest {

    static final Map<String, String> NS = Map.of("s", "urn:s", "w", "urn:w");

    private static Document parse(String xml) throws Exception {
        return XmlParserCache.getDocument(XmlParserCache.getSource(xml));
    }

    @Test
    void selectsWithStoredXPathsOnCachedParserDocuments() throws Exception {
        Document doc = parse("<s:E xmlns:s='urn:s' xmlns:w='urn:w' xmlns='urn:d'><s:B w:Id=' b1 '><w:D>QUJD\n REVG</w:D><w:D>2</w:D></s:B></s:E>");
        StringWriter json = new StringWriter();
        new XPath("/s:E/s:B/w:D", NS, "content").write(json);
        XPathExecutor x = new XPathExecutor(json.toString());
        assertEquals(EncryptNodeType.content, x.getEncryptNodeType());
        // Only the first D is read, with its newline and space removed, so QUJD\n REVG becomes
        // QUJDREVG; the second D, 2, is not added.
        assertEquals("QUJDREVG", x.getNodeContent(doc));
        assertEquals("<w:D xmlns:w=\"urn:w\">2</w:D>", XMLUtils.serialise(x.getNodes(doc).get(1)).replaceFirst("<\\?.*\\?>", ""));
        assertEquals("b1", new XPathExecutor("//@w:Id", NS).getNodeContent(doc));
        assertTrue(new XPathExecutor("count(//w:D) = 2", NS).runXPathCheck(doc));
        // A path that matches nothing throws instead of giving an empty result.
        assertThrows(XPathExpressionException.class, () -> new XPathExecutor("//w:None", NS).getSerialisedNodes(doc));

        Element b = (Element) doc.getDocumentElement().getFirstChild();
        // Namespaces declared on ancestors count too, with the default one under the empty-string
        // key.
        assertEquals(Map.of("s", "urn:s", "w", "urn:w", "", "urn:d"), XMLUtils.getInScopeNamespaces(b));
        assertEquals("#default", XMLUtils.getInclusiveNamespacesPrefixList(b));
        assertEquals("urn:w", XMLUtil.getFirstElementChild(b).getNamespaceURI());
        // Unlike getNodeContent, this keeps the whitespace and finds D by its local name without a
        // prefix.
        assertEquals("QUJD\n REVG", XMLUtil.getElementContents(b, "D"));
        assertThrows(RuntimeException.class, () -> XMLUtil.getElementContents(b, "None"));
        // A newline becomes &#xA; and an existing &lt; is escaped again to &amp;lt;, which
        // unescape turns back exactly.
        assertEquals("&lt;a&gt;&apos;&amp;lt;&#xA;", XMLUtils.escape("<a>'&lt;\n"));
        assertEquals("<a>'&lt;\n", XMLUtils.unescape("&lt;a&gt;&apos;&amp;lt;&#xA;"));
    }

    @Test
    void parserCacheRejectsBrokenXmlAndReadsNoExternalEntity(@TempDir Path dir) throws Exception {
        assertThrows(SAXException.class, () -> parse("<a><b></a>"));
        Path secret = Files.writeString(dir.resolve("secret.txt"), "TOPSECRET");
        String text = "";
        try {
            text = parse("<!DOCTYPE r [<!ENTITY x SYSTEM '" + secret.toUri() + "'>]><r>&x;</r>").getDocumentElement().getTextContent();
        } catch (SAXException refused) {
        }
        assertFalse(text.contains("TOPSECRET"), text);
    }
}
