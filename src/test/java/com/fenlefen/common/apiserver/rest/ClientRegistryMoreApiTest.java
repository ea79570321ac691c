/*
 * Starts a second gateway in the same way as ClientRegistryApiTest, but with only alice in the
 * user store and a syslog alert system aimed at a UDP socket that this class opens on loopback. It
 * reuses that class's static helpers, writing its own port into base and its own session into
 * cookie, so the two classes must not run at the same time in one JVM. The tests cover encrypted
 * export and import of an application, scope discovery from the configuration, an application's
 * OAuth resources and scopes, an image download that ignores the Referer check, and alerts read
 * back from the socket.
 */
package com.fenlefen.common.apiserver.rest;

import static com.fenlefen.common.apiserver.rest.ClientRegistryApiTest.call;
import static com.fenlefen.common.apiserver.rest.ClientRegistryApiTest.map;
import static com.fenlefen.common.apiserver.rest.ClientRegistryApiTest.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fenlefen.dwe.Service;

/** F6, F10-F13: more of the client-application REST API, through the gateway (helpers of ClientRegistryApiTest). */
class ClientRegistryMoreApiTest {
    @TempDir
    static Path dir;
    /**
     * Receives the gateway's alerts. It is opened in start() before the XML is written, because
     * its port goes into the configuration.
     */
    static DatagramSocket syslog;

    @BeforeAll
    static void start() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // Overwrites the shared base so that call(), send() and multipart() reach this class's
        // server.
        ClientRegistryApiTest.base = "http://127.0.0.1:" + port + "/api/portal/v1.1";
        String xml = Files.readString(Path.of("004_fenlefen/src/main/resources/conf/gateway.xml"))
            .replace("<entity type=\"UserStore\" id=\"61\"/>", "<entity type=\"UserStore\" id=\"61\">"
                + ClientRegistryApiTest.user(700, "alice", "secret", "admin", "alice@example.org") + "</entity>")
            .replace("<entity type=\"ClientRegistrySettings\" id=\"62\"/>",
                ClientRegistryApiTest.ent("ClientRegistrySettings", 62, ClientRegistryApiTest.f("port", "" + port)));
        // Port 0 on loopback gives a free UDP port. The 5-second timeout makes receive() throw
        // instead of blocking forever when an alert never arrives.
        syslog = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        syslog.setSoTimeout(5000);
        // Fills the empty AlertManager 24 with one SyslogAlertSystem whose host is the loopback
        // address and the socket's port, joined by a colon.
        xml = xml.replace("<entity type=\"AlertManager\" id=\"24\"/>", "<entity type=\"AlertManager\" id=\"24\">"
            + ClientRegistryApiTest.ent("SyslogAlertSystem", 9000, ClientRegistryApiTest.f("name", "syslog")
                + ClientRegistryApiTest.f("host", InetAddress.getLoopbackAddress().getHostAddress() + ":" + syslog.getLocalPort())) + "</entity>");
        System.setProperty("VINSTDIR", dir.toString());
        Service.start(Files.writeString(dir.resolve("gateway.xml"), xml).toFile());
        // Replaces the shared cookie with a session on this server, since a session from the other
        // class's server would be unknown here.
        ClientRegistryApiTest.cookie = ClientRegistryApiTest.login("alice", "secret").headers().firstValue("Set-Cookie").orElseThrow().split(";")[0];
    }

    @AfterAll
    static void stop() {
        Service.getInstance().stop();
        System.clearProperty("VINSTDIR");
        syslog.close();
    }

    static String newApp(String name) throws Exception {
        // The name is inserted into the JSON without escaping, so it must not contain quotes or
        // backslashes.
        return (String) map(call("POST", "/applications", "{\"name\":\"" + name + "\"}")).get("id");
    }

    /** F11: an encrypted export of an application (API key, OAuth client) imports back; a wrong password is refused. */
    @Test
    void f11ExportImportEncrypted() throws Exception {
        String app = newApp("Exported");
        String key = (String) map(call("POST", "/applications/" + app + "/apikeys", "{\"applicationId\":\"" + app + "\",\"enabled\":true}")).get("id");
        String client = (String) map(call("POST", "/applications/" + app + "/oauth",
            "{\"applicationId\":\"" + app + "\",\"enabled\":true,\"type\":\"confidential\",\"redirectUrls\":[\"https://x/cb\"]}")).get("id");
        // multipart() takes name/value pairs: a file name, the password, two flags set to on, and
        // the id of the application to export.
        HttpResponse<String> export = multipart("/migrate/applications/export", "filename", "x.dat", "password", "pw1",
            "apikeys", "on", "oauth", "on", "appIds", app);
        assertEquals(200, export.statusCode(), export.body());
        // The body is the export itself; the absence of the application name shows that the
        // content is not plain text.
        assertTrue(!export.body().contains("Exported"));
        // Deleting the application first means the import must recreate it under the same id,
        // which the checks below rely on.
        assertEquals(204, call("DELETE", "/applications/" + app, null).statusCode());
        // A wrong password still answers 200, which importFile asserts, but reports an importCount
        // of 0 and an error entry.
        Map<?, ?> wrong = importFile(export.body(), "nope");
        assertEquals(0, wrong.get("importCount"));
        assertTrue(wrong.containsKey("error"));
        Map<?, ?> imported = importFile(export.body(), "pw1");
        // The single application counts once, and its API key and OAuth client come back with it,
        // checked by their ids.
        assertEquals(1, imported.get("importCount"), imported.toString());
        assertEquals("Exported", map(call("GET", "/applications/" + app, null)).get("name"));
        assertTrue(call("GET", "/applications/" + app + "/apikeys", null).body().contains(key));
        assertTrue(call("GET", "/applications/" + app + "/oauth", null).body().contains(client));
    }

    /** F10: the scopes and protected paths of the configuration's token-validating filter (conf/gateway.xml). */
    @Test
    void f10ScopeDiscovery() throws Exception {
        // This is an exact JSON match, so field order, the null description and the absence of
        // spaces are all part of the expectation.
        assertEquals("[{\"scope\":\"resource.READ\",\"description\":null}]", call("GET", "/discovery/scopes", null).body());
        List<?> resources = ClientRegistryApiTest.json.readValue(call("GET", "/discovery/oauthresources", null).body(), List.class);
        assertEquals(1, resources.size());
        // The single protected resource comes from the token-validating filter in the shipped
        // configuration, with its URI prefix and scope list.
        assertEquals("/api/oauth/protected", ((Map<?, ?>) resources.get(0)).get("uriprefix"));
        assertEquals(List.of("resource.READ"), ((Map<?, ?>) resources.get(0)).get("scopes"));
    }

    /** F6: an application's OAuth resources and scopes; the scopes available to it. */
    @Test
    void f6ResourcesAndScopes() throws Exception {
        String app = newApp("Scoped");
        // This resource sets enabled; the second resource below omits it and must still be created
        // with 201.
        HttpResponse<String> res = call("POST", "/applications/" + app + "/oauthresource",
            "{\"uriprefix\":\"/api/oauth/protected\",\"scopes\":[\"resource.READ\"],\"enabled\":true}");
        assertEquals(201, res.statusCode(), res.body());
        HttpResponse<String> scope = call("POST", "/applications/" + app + "/scope", "{\"scope\":\"resource.WRITE\",\"isDefault\":false}");
        assertEquals(201, scope.statusCode(), scope.body());
        HttpResponse<String> unflagged = call("POST", "/applications/" + app + "/oauthresource", "{\"uriprefix\":\"/api/plain\",\"scopes\":[\"resource.READ\"]}");
        assertEquals(201, unflagged.statusCode(), unflagged.body());
        HttpResponse<String> resources = call("GET", "/applications/" + app + "/oauthresource", null);
        assertEquals(200, resources.statusCode(), resources.body());
        assertTrue(resources.body().contains((String) map(res).get("id")) && resources.body().contains("\"uriprefix\":\"/api/oauth/protected\""));
        String scopes = call("GET", "/applications/" + app + "/scope", null).body();
        assertTrue(scopes.contains((String) map(scope).get("id")) && scopes.contains("\"scope\":\"resource.WRITE\""), scopes);
        // The application's available scopes include resource.READ, the scope declared by the
        // configuration's filter.
        assertTrue(call("GET", "/applications/" + app + "/availablescopes", null).body().contains("\"scope\":\"resource.READ\""));
    }

    /** F12: a @CsrfUnprotected method (the image download) answers a referer of another origin as any other. */
    @Test
    void f12CsrfUnprotected() throws Exception {
        String app = newApp("Pictured");
        HttpRequest.Builder image = HttpRequest.newBuilder(URI.create(ClientRegistryApiTest.base + "/applications/" + app + "/image/"))
            .header("Cookie", ClientRegistryApiTest.cookie);
        // Only requires that the plain request is not 400; whatever status it gets, the request
        // with a cross-origin Referer must get the same.
        int plain = send(image).statusCode();
        assertTrue(plain != 400);
        // header() adds a Referer to the reused builder, and the Cookie header stays in place.
        assertEquals(plain, send(image.header("Referer", "http://evil.example/page")).statusCode());
    }

    /** F13: registering an application raises its alerts (register, approve) through the AlertManager to syslog
     *  (other tests' changes alert too: read until both come, a missing one times out). */
    @Test
    void f13AlertOnRegistration() throws Exception {
        String app = newApp("Alerted");
        StringBuilder alerts = new StringBuilder();
        // Alerts from other tests may arrive first, so datagrams are read until both messages for
        // this id have been seen. Each receive() waits at most 5 seconds and then throws, which
        // fails the test.
        while (!alerts.toString().contains("(" + app + ") registered") || !alerts.toString().contains("(" + app + ") approved")) {
            // A fresh 2048-byte buffer is used for each datagram; a longer datagram would be cut
            // to 2048 bytes.
            DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
            syslog.receive(p);
            alerts.append(new String(p.getData(), 0, p.getLength())).append('\n');
        }
        // The loop only looks for fragments containing the id; these checks assert the full
        // wording, including the name and the registering user.
        assertTrue(alerts.toString().contains("Application 'Alerted' (" + app + ") registered by alice"), alerts.toString());
        assertTrue(alerts.toString().contains("Application 'Alerted' (" + app + ") approved"), alerts.toString());
    }

    static Map<?, ?> importFile(String content, String password) throws Exception {
        // The content goes into a part named file, which multipart() sends with a fixed file name.
        HttpResponse<String> r = multipart("/migrate/applications/import", "file", content, "password", password);
        assertEquals(200, r.statusCode(), r.body());
        return map(r);
    }

    /** A multipart form POST of name/value pairs; a part "file" is sent as a file. */
    static HttpResponse<String> multipart(String path, String... nameValues) throws Exception {
        // Pairs are read two at a time, so an odd count throws ArrayIndexOutOfBoundsException on
        // the last name. A part named file gets a filename and an octet-stream type; the other
        // parts are plain fields. Because the body is a String, file content must be text, and no
        // value may contain the line --b.
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < nameValues.length; i += 2) {
            body.append("--b\r\nContent-Disposition: form-data; name=\"").append(nameValues[i])
                .append(nameValues[i].equals("file") ? "\"; filename=\"x.dat\"\r\nContent-Type: application/octet-stream" : "\"")
                .append("\r\n\r\n").append(nameValues[i + 1]).append("\r\n");
        }
        // The closing delimiter --b-- ends the form.
        return send(HttpRequest.newBuilder(URI.create(ClientRegistryApiTest.base + path)).header("Cookie", ClientRegistryApiTest.cookie)
            .header("Content-Type", "multipart/form-data; boundary=b").POST(HttpRequest.BodyPublishers.ofString(body + "--b--\r\n")));
    }
}
