/*
 * Starts a loopback HTTP responder whose reply each test sets through answer, then posts an OCSP
 * request for the leaf certificate through OCSPSession. A good answer must parse, while a bad OCSP
 * status, content type or HTTP code must raise IOException. The handler records in asked what it
 * received, so a test can tell whether the request reached it.
 */
package com.fenlefen.security.cert;

import static com.fenlefen.security.Pki.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.*;
import java.util.Date;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.ocsp.*;
import org.bouncycastle.operator.jcajce.*;
import org.junit.jupiter.api.*;

import com.sun.net.httpserver.HttpServer;

/** H3: an OCSP check over HTTP against a responder on loopback (BouncyCastle builds its answers). */
class OCSPSessionTest {
    static HttpServer responder;
    /** answer: HTTP status, content type, OCSP status */
    static volatile String answer;
    /**
     * Written on the server's handler thread and read by the test thread, hence volatile; it holds
     * the requested serial, or the exception the handler hit.
     */
    static volatile Object asked;

    @BeforeAll
    static void start() throws IOException {
        // Port 0 takes any free port, which check reads back through getAddress(); a backlog of 0
        // uses the system default.
        responder = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        responder.createContext("/ocsp", x -> {
            try {
                CertificateID id = new OCSPReq(x.getRequestBody().readAllBytes()).getRequestList()[0].getCertID();
                asked = id.getSerialNumber();
                // For example, "500 application/ocsp-response 2" gives HTTP 500, that content type
                // and OCSP status 2.
                String[] a = answer.split(" ");
                BasicOCSPRespBuilder b = new BasicOCSPRespBuilder(new RespID(new X509CertificateHolder(ca.getEncoded()).getSubject()));
                // Only the first request entry is answered, and always as good, because these
                // tests check transport and status, not revocation.
                b.addResponse(id, CertificateStatus.GOOD);
                byte[] der = new OCSPRespBuilder().build(Integer.parseInt(a[2]),
                    b.build(new JcaContentSignerBuilder("SHA256withECDSA").build(caKey.getPrivate()), null, new Date())).getEncoded();
                x.getResponseHeaders().set("Content-Type", a[1]);
                x.sendResponseHeaders(Integer.parseInt(a[0]), der.length);
                x.getResponseBody().write(der);
            } catch (Exception e) {
                // The exception replaces the serial in asked, so the serial check in the test
                // fails and shows it.
                asked = e;
            }
            x.close();
        });
        responder.start();
    }

    @AfterAll
    static void stop() {
        responder.stop(0);
    }

    static OCSPResponse check(String answer) throws Exception {
        // Set before posting, since the handler reads it on its own thread when the request
        // arrives.
        OCSPSessionTest.answer = answer;
        byte[] req = new OCSPReqBuilder().addRequest(new CertificateID(new JcaDigestCalculatorProviderBuilder().build().get(
            CertificateID.HASH_SHA1), new X509CertificateHolder(ca.getEncoded()), leaf.getSerialNumber())).build().getEncoded();
        // as URLManager makes the session for an OCSP URL: no port override, no proxy
        return new OCSPSession(new URL("http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + responder.getAddress().getPort()
            + "/ocsp"), -1, null, -1, null).post(new OCSPRequest(new iaik.x509.ocsp.OCSPRequest(req)), 5000);
    }

    @Test
    void postsRequestAndReadsResponse() throws Exception {
        OCSPResponse r = check("200 application/ocsp-response 0");
        assertEquals(leaf.getSerialNumber(), asked);
        assertEquals(0, r.getOCSPResponse().getResponseStatus());
    }

    /** "try later", a non-OCSP answer, an HTTP error */
    @Test
    void refusesUnusableAnswers() {
        // OCSP status 3 is tryLater, which must be refused even with HTTP 200.
        assertThrows(IOException.class, () -> check("200 application/ocsp-response 3"));
        assertThrows(IOException.class, () -> check("200 text/html 0"));
        assertThrows(IOException.class, () -> check("500 application/ocsp-response 2"));
    }
}
