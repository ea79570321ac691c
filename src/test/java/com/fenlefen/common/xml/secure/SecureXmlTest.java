/*
 * Checks the hardened JAXP factories. Parse runs in a forked JVM through Fork.run with chosen JVM
 * options, so the DocumentBuilderFactory system property picks the factory there. It parses
 * xxe.xml and then plain.xml, printing "refused" or "parsed [text]" for each. Before each test,
 * files() writes a secret file, a document whose external entity names it, and a plain document
 * into dir. SecureXML's factory and the StAX and transformer factories are checked in this JVM.
 */
package com.fenlefen.common.xml.secure;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.*;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.SAXParseException;

import com.fenlefen.Fork;
import com.fenlefen.common.xml.SecureXML;

/** H13: the XXE-hardened JAXP factories and SecureXML. */
class SecureXmlTest {

    @TempDir
    Path dir;

    public static class Parse {
        public static void main(String[] args) throws Exception {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            for (String file : args) {
                try {
                    System.out.println("parsed ["
                        + f.newDocumentBuilder().parse(new File(file)).getDocumentElement().getTextContent() + "]");
                } catch (SAXParseException e) {
                    // Only a parse error prints this; any other exception ends main.
                    System.out.println("refused");
                }
            }
        }
    }

    @BeforeEach
    void files() throws Exception {
        Files.writeString(dir.resolve("secret.txt"), "TOPSECRET");
        String xxe = "<!DOCTYPE r [<!ENTITY x SYSTEM '" + dir.resolve("secret.txt").toUri() + "'>]><r>&x;</r>";
        Files.writeString(dir.resolve("xxe.xml"), xxe);
        Files.writeString(dir.resolve("plain.xml"), "<r>plain</r>");
    }

    private String parse(String... jvmArgs) throws Exception {
        // The file names are relative, so they are resolved in the forked JVM's working directory.
        return Fork.run(dir.toFile(), List.of(jvmArgs), Parse.class.getName(), "xxe.xml", "plain.xml");
    }

    @Test
    void secureFactoriesRefuseExternalEntitiesAndParsePlainXml() throws Exception {
        String out = parse("-Djavax.xml.parsers.DocumentBuilderFactory=" + SecureDocumentBuilderFactory.class.getName());
        // The order matters: the entity document is refused, and the plain one after it still
        // parses.
        assertTrue(out.contains("refused\nparsed [plain]"), out);

        DocumentBuilderFactory f = SecureXML.createDocumentBuilderFactory();
        assertThrows(SAXParseException.class, () -> f.newDocumentBuilder().parse(dir.resolve("xxe.xml").toFile()));
        assertEquals("plain", f.newDocumentBuilder().parse(dir.resolve("plain.xml").toFile()).getDocumentElement().getTextContent());
        assertEquals(false, new SecureXMLInputFactory().getProperty("javax.xml.stream.supportDTD"));
        assertTrue(new SecureTransformerFactory().getFeature(javax.xml.XMLConstants.FEATURE_SECURE_PROCESSING));
    }

    @Test
    void aFeatureRelaxedByPropertyLeavesTheOthersOn() throws Exception {
        // The SecureFeatures value holds name=value entries each ended by ';'; the entry junk,
        // which has no value, must not stop the later entry from applying.
        String out = parse("-Djavax.xml.parsers.DocumentBuilderFactory=" + SecureDocumentBuilderFactory.class.getName(),
            "-D" + SecureDocumentBuilderFactory.class.getName() + ".SecureFeatures=junk;"
                + "http://apache.org/xml/features/disallow-doctype-decl=false;");
        // the DOCTYPE is let in, the external entity still is not read
        assertTrue(out.contains("parsed []\nparsed [plain]"), out);
    }
}
