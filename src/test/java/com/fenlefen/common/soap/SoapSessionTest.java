package com.fenlefen.common.soap;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.*;
import java.util.function.Function;
import javax.net.ssl.*;

import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

import com.fenlefen.common.FenlefenException;
import com.fenlefen.common.util.*;
import com.fenlefen.dwe.Service;
import com.fenlefen.es.util.ShorthandKeyFinder;
import com.fenlefen.security.Pki;

/** I4: SOAP over HTTP(S) to a test server on loopback, basic authentication, faults; failover in a URL set. */
class SoapSessionTest {
    /**
     * HTTP/1.0 with no Content-Length, so the client reads the body until the server closes the
     * connection after writing.
     */
    static final String OK = "HTTP/1.0 200 OK\r\nContent-Type: text/xml\r\n\r\n<s:Envelope xmlns:s=\"" + SoapBase.NAMESPACE
        + "\"><s:Body><ok/></s:Body></s:Envelope>";

    /** Answers each request (null: closes without answer); one request per connection. */
    static class Server implements Closeable {
        final ServerSocket socket;
        final List<String> requests = Collections.synchronizedList(new ArrayList<>());

        /**
         * The accept loop runs on its own thread until close(). An IOException from a broken or
         * closed connection only moves on to the next accept.
         */
        Server(ServerSocket socket, Function<String, String> answer) {
            this.socket = socket;
            new Thread(() -> {
                while (!socket.isClosed()) {
                    try (Socket s = socket.accept()) {
                        StringBuilder sb = new StringBuilder();
                        // A request must carry Content-Length. The end is fixed once, when the
                        // headers first end in a blank line, at that length plus the body length.
                        // For example, 120 header chars and "Content-Length: 300" give end = 420.
                        // Each byte counts as one char.
                        for (int end = -1; end < 0 || sb.length() < end; ) {
                            sb.append((char) s.getInputStream().read());
                            java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?s).*Content-Length: (\\d+)\r\n.*\r\n\r\n")
                                .matcher(sb);
                            if (end < 0 && m.matches())
                                end = sb.length() + Integer.parseInt(m.group(1));
                        }
                        String req = sb.toString();
                        requests.add(req);
                        // A null answer sends nothing. The socket is closed either way when the
                        // try block ends.
                        String a = answer.apply(req);
                        if (a != null)
                            s.getOutputStream().write(a.getBytes());
                    } catch (IOException e) { // next connection
                    }
                }
            }).start();
        }

        Server(Function<String, String> answer) throws IOException {
            // Port 0 takes a free port. The server listens on loopback only.
            this(new ServerSocket(0, 5, InetAddress.getLoopbackAddress()), answer);
        }

        String url() {
            // The scheme follows the socket type, so a TLS server socket gives an https URL.
            return (socket instanceof SSLServerSocket ? "https" : "http") + "://127.0.0.1:" + socket.getLocalPort() + "/shop";
        }

        public void close() throws IOException {
            socket.close();
        }
    }

    static SoapRequest request() throws Exception {
        HttpHeader h = new HttpHeader();
        h.setContentType("text/xml; charset=utf-8");
        SoapRequest r = new SoapRequest(h, SoapMessageTest.ENV);
        r.setSoapAction("urn:get", false);
        return r;
    }

    static SoapResponse post(String url, SSLSocketFactory f, String user, String pw) throws Exception {
        SoapSession s = new SoapSession(new URL(url), -1, null, 0, f);
        s.authenticate(user, pw, HttpSession.AUTH_BASIC_PROMPT);
        return s.post(request(), 5000);
    }

    @Test
    void postsOverHttpAndHttps() throws Exception {
        try (Server http = new Server(r -> OK)) {
            SoapResponse resp = post(http.url(), null, null, null);
            assertEquals(200, resp.getReturnCode());
            assertTrue(resp.getSoapEnvelope().getContent().contains("<ok/>"));
            String req = http.requests.get(0);
            assertTrue(req.startsWith("POST /shop HTTP/1.0\r\n") && req.contains("SOAPAction: urn:get\r\n")
                && req.endsWith(SoapMessageTest.ENV), req);
        }
        // One key store serves both sides: the server presents the stranger certificate with the
        // other key, and the client trusts the certificates it finds in the same store.
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setKeyEntry("s", Pki.otherKey.getPrivate(), "pw".toCharArray(), new Certificate[] { Pki.stranger });
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("PKIX");
        kmf.init(ks, "pw".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
        tmf.init(ks);
        SSLContext server = SSLContext.getInstance("TLS"), client = SSLContext.getInstance("TLS");
        // The client has no key managers, so it offers no certificate of its own.
        server.init(kmf.getKeyManagers(), null, null);
        client.init(null, tmf.getTrustManagers(), null);
        try (Server https = new Server(server.getServerSocketFactory().createServerSocket(0, 5, InetAddress.getLoopbackAddress()), r -> OK)) {
            assertTrue(post(https.url(), client.getSocketFactory(), null, null).getSoapEnvelope().getContent().contains("<ok/>"));
        }
    }

    /** Basic credentials sent after a 401 challenge; a refused login; a SOAP fault (500). */
    @Test
    void authenticationAndFaults() throws Exception {
        // The exact header line the server expects, encoded from "bob:pw".
        String basic = "Authorization: Basic " + Base64.getEncoder().encodeToString("bob:pw".getBytes()) + "\r\n";
        // Any request without those exact credentials is challenged with 401, so a wrong password
        // is challenged again.
        try (Server s = new Server(r -> r.contains(basic) ? OK : "HTTP/1.0 401 No\r\nWWW-Authenticate: Basic realm=\"x\"\r\n\r\n")) {
            assertEquals(200, post(s.url(), null, "bob", "pw").getReturnCode());
            // The first request goes without credentials. Only after the challenge is the request
            // sent again with them.
            assertEquals(2, s.requests.size(), "challenged, then sent with credentials");
            assertEquals(SoapResponse.HTTP_AUTHN_BASIC, post(s.url(), null, "bob", "wrong").getStatusCode());
        }
        // A 500 with a SOAP fault body maps to a SOAP error. The same status with an HTML body
        // below maps to an HTTP error.
        String fault = "HTTP/1.0 500 F\r\nContent-Type: text/xml\r\n\r\n" + SoapResponse.createFault("s:Server", "down", null, null);
        try (Server s = new Server(r -> fault)) {
            assertEquals(SoapResponse.SOAP_PROTOCOL_ERROR, post(s.url(), null, null, null).getStatusCode());
        }
        try (Server s = new Server(r -> "HTTP/1.0 500 Oops\r\nContent-Type: text/html\r\n\r\n<html><body>down</body></html>")) {
            assertEquals(SoapResponse.HTTP_PROTOCOL_ERROR, post(s.url(), null, null, null).getStatusCode());
        }
    }

    /** The URL of the first priority drops the connection: the next takes the request, the first rests for its fail time. */
    @Test
    void urlSetFailsOverByPriority(@TempDir Path dir) throws Exception {
        // The dropper reads the whole request, then closes without an answer.
        try (Server dropper = new Server(r -> null); Server good = new Server(r -> OK)) {
            URLManager set = urlSet(dir, dropper.url(), good.url());
            // The first post reaches the dropper, fails there, and is taken by the URL of priority
            // 2.
            assertTrue(set.postSOAP(request(), null, null, null).getSoapEnvelope().getContent().contains("<ok/>"));
            // The second post skips the dropper, which rests for its failTime of 60, so the
            // dropper has seen one request and the good server two.
            set.postSOAP(request(), null, null, null);
            assertEquals(1, dropper.requests.size());
            assertEquals(2, good.requests.size());
        }
    }

    static URLManager urlSet(Path dir, String first, String second) throws Exception {
        String f = "<field name=\"%s\" type=\"%s\" cardinality=\"?\"/>", types = "<entityType name=\"UrlSet\">" + String.format(f, "name",
            "string") + "</entityType><entityType name=\"UrlSetMember\">" + String.format(f, "URL", "string") + String.format(f, "priority",
            "integer") + String.format(f, "failTime", "integer") + String.format(f, "socketTimeout", "integer")
            + String.format(f, "proxyHost", "string") + String.format(f, "proxyPort", "integer") + String.format(f, "sslCertificate", "@Certificate")
            + "</entityType>";
        // The priority also forms the id: priority 1 gives id "911" and priority 2 gives "912".
        // Each member has failTime 60 and socketTimeout 5.
        String m = "<entity type=\"UrlSetMember\" id=\"91%1$d\"><field name=\"URL\"><value>%2$s</value></field><field name=\"priority\"><value>%1$d"
            + "</value></field><field name=\"failTime\"><value>60</value></field><field name=\"socketTimeout\"><value>5</value></field></entity>";
        // The second URL is written first, so the test shows that priority, not order in the file,
        // decides.
        String set = "<entity type=\"UrlSet\" id=\"910\"><field name=\"name\"><value>shop</value></field>" + String.format(m, 2, second)
            + String.format(m, 1, first) + "</entity>";
        // The path is relative to the working directory. The types and the set go in just before
        // the Root entity.
        Path gw = Files.writeString(dir.resolve("gw.xml"), Files.readString(Path.of("004_fenlefen/src/main/resources/conf/gateway.xml"))
            .replace("<entity type=\"Root\" id=\"1\">", types + "<entity type=\"Root\" id=\"1\">" + set));
        Service.start(gw.toFile());
        URLManager u = new URLManager(Service.getInstance().getStore(),
            new ShorthandKeyFinder(Service.getInstance().getStore()).getEntity("/[UrlSet]name=shop"));
        u.load(Service.getInstance().getStore());
        return u;
    }
}
