/*
 * Starts an embedded Jetty with the SAML PDP servlet mapped twice: at /pdp with no settings, and
 * at /signed with init parameters naming alice as response and assertion signer. It then posts
 * SOAP-wrapped AuthzDecisionQuery messages over HTTP and inspects the parsed XML replies. The
 * static url is set once in start and used by both post overloads, and stop shuts Jetty after all
 * tests. verify checks an enveloped signature against the public key of Pki's leaf certificate.
 * Tampered evidence or a tampered signed query is expected to give status 500, and a SOAP body
 * without a query gives a SOAP Fault.
 */
package com.fenlefen.common.saml;

import static com.fenlefen.security.Pki.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.transforms.Transforms;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.*;
import org.xml.sax.InputSource;

import com.fenlefen.common.xml.XMLUtils;
import com.fenlefen.common.xml.XmlParserCache;
import com.fenlefen.security.Pki;

/** I6: the SAML PDP responder servlet in an embedded Jetty answers SAML 2.0 queries with signed responses. */
class SamlPdpServletTest {
    /**
     * SAML and SAMLP come from SamlTest so both test classes look up elements in the same
     * namespaces; DSIG is the XML Signature namespace used to find Signature elements.
     */
    static final String SAML = SamlTest.SAML, SAMLP = SamlTest.SAMLP, DSIG = "http://www.w3.org/2000/09/xmldsig#";
    static Server jetty;
    static String url;

    @BeforeAll
    static void start(@TempDir Path dir) throws Exception {
        Pki.startGateway(dir);
        // Port 0 lets the system pick a free port, and binding to the loopback address keeps the
        // server local; the real port is read back once Jetty has started.
        jetty = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        ServletContextHandler ctx = new ServletContextHandler();
        ctx.addServlet(SamlPdpServlet.class, "/pdp");
        // The /signed holder gets signer init parameters while the /pdp holder gets none, so
        // replies from /pdp carry no Signature, as switchesAndFaults asserts.
        ServletHolder signed = ctx.addServlet(SamlPdpServlet.class, "/signed");
        signed.setInitParameter("ResponseSigner", "alice");
        signed.setInitParameter("AssertionSigner", "alice");
        jetty.setHandler(ctx);
        jetty.start();
        // getLocalPort gives the bound port only after start(); the trailing slash lets post
        // append a servlet path directly.
        url = "http://127.0.0.1:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort() + "/";
    }

    @AfterAll
    static void stop() throws Exception {
        jetty.stop();
    }

    /**
     * The query ID q-17 is what the response must echo in InResponseTo, and it is also the target
     * of the "#q-17" reference when the query is signed.
     */
    static final String QUERY = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
        + "<samlp:AuthzDecisionQuery xmlns:samlp=\"" + SAMLP + "\" xmlns:saml=\"" + SAML + "\" ID=\"q-17\" Version=\"2.0\" "
        + "IssueInstant=\"2026-01-01T00:00:00Z\" Resource=\"urn:shop/orders\"><saml:Subject><saml:NameID Format=\"urn:oasis:names:"
        + "tc:SAML:1.1:nameid-format:emailAddress\">alice@example.org</saml:NameID></saml:Subject><saml:Action>Read</saml:Action>"
        + "</samlp:AuthzDecisionQuery></soap:Body></soap:Envelope>";

    static Object[] post(String params, String body) throws Exception {
        return post("pdp", params, body);
    }

    /**
     * The URL is plain concatenation, so post("signed", "", QUERY) reaches url + "signed", and the
     * two-argument post("?InvalidId=Y", body) reaches url + "pdp?InvalidId=Y".
     */
    static Object[] post(String path, String params, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url + path + params).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        // HttpURLConnection throws from getInputStream on an error status, so the error stream is
        // read instead; either body is parsed as XML. The array holds the status code and the
        // parsed Document, which callers cast.
        InputStream in = c.getResponseCode() == 200 ? c.getInputStream() : c.getErrorStream();
        return new Object[] { c.getResponseCode(), XmlParserCache.getDocument(new InputSource(in)) };
    }

    static void verify(Element signed) throws Exception {
        // Marking ID as a DOM ID attribute lets the signature's same-document reference resolve to
        // this element; without it the reference cannot be dereferenced.
        signed.setIdAttributeNS(null, "ID", true);
        Element sig = (Element) signed.getElementsByTagNameNS(DSIG, "Signature").item(0);
        // The first Signature descendant in document order must be a direct child. For a Response,
        // this means its own signature must come before the signature inside its Assertion.
        assertSame(signed, sig.getParentNode(), "enveloped");
        assertTrue(new XMLSignature(sig, "").checkSignatureValue(leaf.getPublicKey()), "signed with alice's key");
    }

    @Test
    void answersAnAuthzDecisionQueryWithASignedResponse() throws Exception {
        Object[] r = post("signed", "", QUERY);
        assertEquals(200, r[0]);
        Document doc = (Document) r[1];
        Element resp = (Element) doc.getElementsByTagNameNS(SAMLP, "Response").item(0);
        assertEquals("q-17", resp.getAttribute("InResponseTo"));
        assertEquals("urn:oasis:names:tc:SAML:2.0:status:Success",
            ((Element) resp.getElementsByTagNameNS(SAMLP, "StatusCode").item(0)).getAttribute("Value"));
        Element a = (Element) resp.getElementsByTagNameNS(SAML, "Assertion").item(0);
        Element stmt = (Element) a.getElementsByTagNameNS(SAML, "AuthzDecisionStatement").item(0);
        assertEquals("Permit", stmt.getAttribute("Decision"));
        assertEquals("urn:shop/orders", stmt.getAttribute("Resource"));
        assertEquals("alice@example.org", a.getElementsByTagNameNS(SAML, "NameID").item(0).getTextContent());
        verify(a);
        verify(resp);
        // Only an exception can fail the test here; the interpreter's result is not asserted.
        SamlInterpreterBase in = SamlInterpreterFactory.createInterpreterFromAssertion(a);
        in.areConditionsValid(a, 0);

        // the signed assertion as evidence: its signature is checked, and a changed one is refused
        String evidence = XMLUtils.ElementToString(a);
        String withEvidence = QUERY.replace("</saml:Action>", "</saml:Action><saml:Evidence>" + evidence + "</saml:Evidence>");
        assertEquals(200, post("", withEvidence)[0]);
        // replace changes every occurrence, so the NameID inside the signed evidence changes along
        // with the query subject, which breaks the evidence signature.
        assertEquals(500, post("", withEvidence.replace("alice@example.org", "mallory@example.org"))[0]);

        // a signed query: its signature is checked too
        Document q = XmlParserCache.getDocument(new InputSource(new StringReader(QUERY)));
        Element query = (Element) q.getElementsByTagNameNS(SAMLP, "AuthzDecisionQuery").item(0);
        query.setIdAttributeNS(null, "ID", true);
        // An ECDSA SHA-256 signature is made with leafKey, and its element becomes the query's
        // first child, so the signature is enveloped.
        XMLSignature sig = new XMLSignature(q, "", XMLSignature.ALGO_ID_SIGNATURE_ECDSA_SHA256);
        query.insertBefore(sig.getElement(), query.getFirstChild());
        Transforms transforms = new Transforms(q);
        // The enveloped-signature transform leaves the Signature element out of the digest, so
        // inserting it does not change what was signed.
        transforms.addTransform(Transforms.TRANSFORM_ENVELOPED_SIGNATURE);
        sig.addDocument("#q-17", transforms, "http://www.w3.org/2001/04/xmlenc#sha256");
        // KeyInfo carries the leaf certificate so the servlet has a key to check the query
        // against.
        sig.addKeyInfo(leaf);
        sig.sign(leafKey.getPrivate());
        String signedQuery = XMLUtils.serialise(q);
        assertEquals(200, post("", signedQuery)[0]);
        // Changing the Resource after signing makes the referenced digest mismatch, which is
        // expected to give status 500.
        assertEquals(500, post("", signedQuery.replace("urn:shop/orders", "urn:shop/payments"))[0]);
    }

    /** Test switches of the PDP (deny, wrong id); a body that is no XML gets a SOAP fault. */
    @Test
    void switchesAndFaults() throws Exception {
        // The query-string switches are expected to flip the decision to Deny and replace
        // InResponseTo with INVALID_ID.
        Document doc = (Document) post("?InvalidDecision=Y&InvalidId=Y", QUERY)[1];
        assertEquals("Deny", ((Element) doc.getElementsByTagNameNS(SAML, "AuthzDecisionStatement").item(0)).getAttribute("Decision"));
        assertEquals("INVALID_ID", ((Element) doc.getElementsByTagNameNS(SAMLP, "Response").item(0)).getAttribute("InResponseTo"));
        assertEquals(0, doc.getElementsByTagNameNS(DSIG, "Signature").getLength(), "no signer named: unsigned");
        // Signer names sent as query parameters are expected to be ignored; only the servlet's
        // init parameters lead to signing.
        doc = (Document) post("?ResponseSigner=alice&AssertionSigner=alice", QUERY)[1];
        assertEquals(0, doc.getElementsByTagNameNS(DSIG, "Signature").getLength(), "a caller names no signer");
        // The envelope is well-formed XML but its Body is empty, so there is no query to answer.
        Object[] r = post("", "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body/></soap:Envelope>");
        assertEquals(500, r[0]);
        assertEquals(1, ((Document) r[1]).getElementsByTagNameNS("http://schemas.xmlsoap.org/soap/envelope/", "Fault").getLength());
    }
}
