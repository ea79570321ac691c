/*
 * Checks that a DocumentTracer wrapped around a parsed DOM document answers like the document it
 * wraps and writes each call to the trace. Each test parses a small document, wraps it, and works
 * only through the wrapper. The first test checks the results and the trace text captured from
 * standard error; the second checks comments and attributes. The before and after methods redirect
 * stderr and set the trace level to DEBUG around every test, then put both back.
 */
package com.fenlefen.jaxtrace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Attr;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.fenlefen.trace.Trace;

/** E4 trace every DOM call on a document. */
class DocumentTracerTest {

    /**
     * Holds everything written to System.err during one test; a new instance is made for each
     * test.
     */
    private final ByteArrayOutputStream err = new ByteArrayOutputStream();
    private PrintStream oldErr;
    private int oldLevel;

    /**
     * Saves the current stderr and trace level before replacing them, so `restore` can put the
     * same objects back.
     */
    @BeforeEach
    void captureTrace() {
        oldErr = System.err;
        oldLevel = Trace.getLevel();
        // The stream autoflushes and uses UTF-8, matching how the trace is decoded from `err`.
        System.setErr(new PrintStream(err, true, StandardCharsets.UTF_8));
        Trace.setLevel(Trace.DEBUG);
    }

    /**
     * Puts back the trace level and stderr so later tests are not affected by DEBUG tracing.
     */
    @AfterEach
    void restore() {
        Trace.setLevel(oldLevel);
        System.setErr(oldErr);
    }

    /**
     * Parses with namespace awareness turned on.
     */
    private static Document parse(String xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void answersAsTheOriginalAndTracesEachCall() throws Exception {
        Document orig = parse("<r a='1'><c>t</c></r>");
        Document doc = new DocumentTracer(orig);
        Element root = doc.getDocumentElement();
        assertEquals("1", root.getAttribute("a"));
        assertEquals("t", doc.getElementsByTagName("c").item(0).getTextContent());
        root.appendChild(doc.createElement("n"));
        // The parent reached from a found node is the same wrapper object as `root`, and
        // `getOwnerDocument` gives the tracer rather than `orig`.
        assertSame(root, doc.getElementsByTagName("n").item(0).getParentNode());
        assertSame(doc, root.getOwnerDocument());

        // The appended element appears in the wrapped document, so changes pass through the
        // wrapper.
        assertEquals("n", orig.getDocumentElement().getLastChild().getNodeName());
        String trace = err.toString(StandardCharsets.UTF_8);
        // Trace entries are expected in the form "method(args)->result".
        assertTrue(trace.contains("getAttribute(a)->1"), trace);
        assertTrue(trace.contains("getTextContent()->t"), trace);
        assertTrue(trace.contains("createElement(n)"), trace);
        assertTrue(trace.contains("appendChild("), trace);
    }

    @Test
    void otherNodeKindsAnswerAsTheOriginal() throws Exception {
        Document doc = new DocumentTracer(parse("<r/>"));
        Element root = doc.getDocumentElement();

        Comment comment = doc.createComment("note");
        // "note" has 4 characters; `appendData` makes it "notes".
        assertEquals(4, comment.getLength());
        comment.appendData("s");
        assertEquals("notes", comment.getData());

        Attr attr = doc.createAttribute("x");
        attr.setValue("1");
        root.setAttributeNode(attr);
        assertEquals("1", root.getAttribute("x"));
        // After `setAttributeNode` the attribute's owner element is the same wrapper as `root`.
        assertSame(root, attr.getOwnerElement());
        root.removeAttributeNode(attr);
        // Per DOM, `getAttribute` returns an empty string, not null, once the attribute is
        // removed.
        assertEquals("", root.getAttribute("x"));
    }
}
