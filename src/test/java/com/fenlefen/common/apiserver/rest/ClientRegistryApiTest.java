/*
 * Starts the gateway once for the whole class from conf/gateway.xml, with a user store of four
 * users and the client registry listening on a free loopback port, then drives its REST API over
 * HTTP. start() rewrites two empty placeholder entities in that XML by string replacement, writes
 * the result to a temporary directory and starts Service from it. It then logs in as alice and
 * keeps her session cookie in the static cookie field, which call() attaches to each request.
 * ClientRegistryMoreApiTest also uses the static base, cookie, user, ent, f, login, send, call and
 * map, and overwrites base and cookie in its own setup. All tests share one running server and one
 * admin session, so applications created by one test stay visible to the others.
 */
package com.fenlefen.common.apiserver.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fenlefen.dwe.Service;

/** F: the client-application REST API as the gateway serves it, over HTTP on loopback. */
class ClientRegistryApiTest {
    /**
     * One client for every request; send() uses it with a String body handler, and the image test
     * uses it directly with a byte-array handler.
     */
    static final HttpClient http = HttpClient.newHttpClient();
    static final ObjectMapper json = new ObjectMapper();
    /**
     * Set in start(), or in ClientRegistryMoreApiTest's start, before any request; holds the
     * scheme, loopback host, chosen port and the /api/portal/v1.1 prefix.
     */
    static String base;
    /**
     * Holds only the name=value part of alice's Set-Cookie header, which is what a Cookie request
     * header needs; attributes after the first semicolon are cut off.
     */
    static String cookie;

    /**
     * Because the field is static, JUnit creates one directory for the whole class; it becomes
     * VINSTDIR and holds the rewritten gateway.xml.
     */
    @TempDir
    static Path dir;

    /**
     * Type and fields are inserted as given, with no XML escaping, so they must not contain quotes
     * or angle brackets.
     */
    static String ent(String type, int id, String fields) {
        return "<entity type=\"" + type + "\" id=\"" + id + "\">" + fields + "</entity>";
    }

    /**
     * Pieces built by f() are concatenated to form the fields argument of ent().
     */
    static String f(String name, String value) {
        return "<field name=\"" + name + "\"><value>" + value + "</value></field>";
    }

    /** A UserStore user; a null role or email leaves that attribute out. */
    static String user(int id, String name, String password, String role, String email) {
        // The password is stored Base64-encoded from its platform-charset bytes, and the two
        // attributes take ids id+1 and id+2. For example, user(710, ...) yields User 710 with
        // attributes 711 and 712, so users spaced ten apart, as in start(), never share an id.
        return ent("User", id, f("name", name) + f("password", Base64.getEncoder().encodeToString(password.getBytes()))
            + (role == null ? "" : ent("IdentityAttribute", id + 1, f("name", "role") + f("value", role)))
            + (email == null ? "" : ent("IdentityAttribute", id + 2, f("name", "email") + f("value", email))));
    }

    @BeforeAll
    static void start() throws Exception {
        // Binding port 0 lets the OS pick a free port; the socket is closed again so that the
        // gateway can bind that port itself.
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        base = "http://127.0.0.1:" + port + "/api/portal/v1.1";
        // The path is resolved against the working directory, so the tests must run from the
        // directory that contains 004_fenlefen. The empty UserStore 61 is replaced by four users:
        // alice (admin), bob (resourceowner), carl (email but no role) and dave (resourceowner
        // without an email). The empty ClientRegistrySettings 62 receives the chosen port.
        // replace() only matches the self-closing element text exactly; any other form leaves the
        // placeholder unchanged.
        String xml = Files.readString(Path.of("004_fenlefen/src/main/resources/conf/gateway.xml"))
            .replace("<entity type=\"UserStore\" id=\"61\"/>", "<entity type=\"UserStore\" id=\"61\">"
                + user(700, "alice", "secret", "admin", "alice@example.org")
                + user(710, "bob", "pw", "resourceowner", "bob@example.org") + user(720, "carl", "pw", null, "carl@example.org")
                + user(730, "dave", "pw", "resourceowner", null) + "</entity>")
            .replace("<entity type=\"ClientRegistrySettings\" id=\"62\"/>", ent("ClientRegistrySettings", 62, f("port", "" + port)));
        // Set before Service.start and cleared in stop(), so each test class points it at its own
        // temporary directory.
        System.setProperty("VINSTDIR", dir.toString());
        // writeString returns the path it wrote, so the gateway starts from the rewritten copy
        // rather than the shipped file.
        Service.start(Files.writeString(dir.resolve("gateway.xml"), xml).toFile());
        // This single login gives every test the admin session; a response without Set-Cookie
        // makes orElseThrow fail the setup of the whole class.
        cookie = login("alice", "secret").headers().firstValue("Set-Cookie").orElseThrow().split(";")[0];
    }

    @AfterAll
    static void stop() {
        // Stops the singleton started in start(); the other test class starts and stops the same
        // singleton in its own setup.
        Service.getInstance().stop();
        System.clearProperty("VINSTDIR");
    }

    /**
     * The credentials are form-encoded without URL-encoding, so user and password must not contain
     * &, = or spaces.
     */
    static HttpResponse<String> login(String user, String password) throws Exception {
        return send(HttpRequest.newBuilder(URI.create(base + "/login")).header("Content-Type", "application/x-www-form-urlencoded")
            .POST(HttpRequest.BodyPublishers.ofString("username=" + user + "&password=" + password)));
    }

    static HttpResponse<String> send(HttpRequest.Builder b) throws Exception {
        return http.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** A request as the logged-in admin; body JSON when given. */
    static HttpResponse<String> call(String method, String path, String body) throws Exception {
        // Each call carries the admin cookie. Content-Type is set only when there is a body, and
        // bodiless methods get noBody(), so GET and DELETE go through the same builder.
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(base + path)).header("Cookie", cookie);
        if (body != null) {
            b.header("Content-Type", "application/json");
        }
        return send(b.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body)));
    }

    static Map<?, ?> map(HttpResponse<String> r) throws Exception {
        // Parses the body as a JSON object with the Jackson 1 ObjectMapper; a JSON array or an
        // empty body throws. Small integers come back as Integer, which is what assertEquals with
        // an int literal compares against.
        return json.readValue(r.body(), Map.class);
    }

    @Test
    void f1LoginAndLogout() throws Exception {
        HttpResponse<String> in = login("bob", "pw");
        // A successful form login answers 303 with a redirect to /home and a new session cookie,
        // not 200.
        assertEquals(303, in.statusCode());
        assertTrue(in.headers().firstValue("Location").orElseThrow().endsWith("/home"));
        String session = in.headers().firstValue("Set-Cookie").orElseThrow().split(";")[0];
        HttpRequest.Builder me = HttpRequest.newBuilder(URI.create(base + "/currentuser")).header("Cookie", session);
        assertEquals(200, send(me).statusCode());
        // DELETE on /login ends the session; the same cookie then yields 401, which shows the
        // server itself dropped the session.
        HttpResponse<String> out = send(HttpRequest.newBuilder(URI.create(base + "/login")).header("Cookie", session).DELETE());
        assertEquals(204, out.statusCode());
        assertEquals(401, send(me).statusCode());
    }

    @Test
    void f2CurrentUser() throws Exception {
        Map<?, ?> me = map(call("GET", "/currentuser", null));
        assertEquals("alice", me.get("name"));
        assertEquals("admin", me.get("role"));
        assertEquals("alice@example.org", me.get("email"));
        // HTTP basic credentials: a user without a role is refused, one without an email is told so
        HttpRequest.Builder basic = HttpRequest.newBuilder(URI.create(base + "/currentuser"));
        // carl's credentials are valid but he has no role attribute, so Basic authentication is
        // refused. The builder is reused, and setHeader replaces the Authorization header instead
        // of adding a second one.
        assertEquals(401, send(basic.setHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString("carl:pw".getBytes()))).statusCode());
        HttpResponse<String> dave = send(basic.setHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString("dave:pw".getBytes())));
        // dave has a role but no email attribute; the email field then carries a message instead
        // of an address, and the raw body is shown if the check fails.
        assertEquals("no email address specified", map(dave).get("email"), dave.body()); // User keeps e-mail addresses in lower case
    }

    @Test
    void f3ApplicationsCrud() throws Exception {
        // Creation answers 201 and returns the application with a server-assigned string id, which
        // the later URLs use.
        HttpResponse<String> created = call("POST", "/applications", "{\"name\":\"App\",\"description\":\"d\",\"email\":\"a@b.c\",\"colour\":\"red\"}");
        assertEquals(201, created.statusCode(), created.body());
        Map<?, ?> app = map(created);
        String id = (String) app.get("id");
        assertEquals("App", map(call("GET", "/applications/" + id, null)).get("name"));
        // The PUT body repeats the id and sets enabled to false; the GET that follows checks both
        // changed fields.
        HttpResponse<String> updated = call("PUT", "/applications/" + id, "{\"id\":\"" + id + "\",\"name\":\"App2\",\"enabled\":false}");
        assertEquals(200, updated.statusCode(), updated.body());
        Map<?, ?> read = map(call("GET", "/applications/" + id, null));
        assertEquals("App2", read.get("name"));
        assertEquals(false, read.get("enabled"));
        // This is a substring test on the raw list body, so it only proves the id appears
        // somewhere in it.
        assertTrue(call("GET", "/applications", null).body().contains(id));
        assertEquals(204, call("DELETE", "/applications/" + id, null).statusCode());
        // After deletion the same id answers 404 rather than an empty application.
        assertEquals(404, call("GET", "/applications/" + id, null).statusCode());
    }

    /**
     * Creates an application with only a name and returns its id. There is no status check, so a
     * failed POST surfaces later as a null id or a parse error.
     */
    static String newApp() throws Exception {
        return (String) map(call("POST", "/applications", "{\"name\":\"K\"}")).get("id");
    }

    @Test
    void f4ApiKeys() throws Exception {
        String app = newApp();
        HttpResponse<String> key = call("POST", "/applications/" + app + "/apikeys", "{\"applicationId\":\"" + app + "\",\"enabled\":true}");
        assertEquals(201, key.statusCode(), key.body());
        String id = (String) map(key).get("id");
        assertTrue(call("GET", "/applications/" + app + "/apikeys", null).body().contains(id));
        assertEquals(204, call("DELETE", "/applications/" + app + "/apikeys/" + id, null).statusCode());
        // With its only key deleted, the list body must be exactly an empty JSON array.
        assertEquals("[]", call("GET", "/applications/" + app + "/apikeys", null).body());
    }

    @Test
    void f5OAuthClientAndNewSecret() throws Exception {
        String app = newApp();
        Map<?, ?> client = map(call("POST", "/applications/" + app + "/oauth",
            "{\"applicationId\":\"" + app + "\",\"enabled\":true,\"type\":\"confidential\",\"redirectUrls\":[\"https://x/cb\"]}"));
        // newsecret takes no body and returns the client with a fresh secret, which is then
        // compared with the secret from creation.
        HttpResponse<String> renewed = call("PUT", "/applications/" + app + "/oauth/" + client.get("id") + "/newsecret", null);
        assertEquals(200, renewed.statusCode(), renewed.body());
        // The new secret must be non-null and differ from the old one; map(renewed) parses the
        // body once for each check.
        assertTrue(!client.get("secret").equals(map(renewed).get("secret")) && map(renewed).get("secret") != null);
        String other = newApp();
        // Updating the client under another application's path answers 404, because a client is
        // only found beneath the application that owns it.
        assertEquals(404, call("PUT", "/applications/" + other + "/oauth/" + client.get("id"), "{\"id\":\"" + client.get("id") + "\",\"applicationId\":\""
            + other + "\",\"enabled\":false,\"type\":\"confidential\",\"redirectUrls\":[\"https://x/cb\"]}").statusCode());
        assertTrue(call("GET", "/applications/" + app + "/oauth", null).body().contains((String) client.get("id")));
    }

    @Test
    void f7ImageUploadAndDownload() throws Exception {
        String app = newApp();
        // A short arbitrary byte array; the round trip checks that the download returns exactly
        // the bytes uploaded.
        byte[] png = { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3 };
        String b = "----b";
        // The multipart body is assembled as bytes so that the binary part is never converted
        // through a String. Each delimiter is the boundary prefixed by --, and the closing
        // delimiter also ends with --.
        byte[] head = ("--" + b + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"i.png\"\r\nContent-Type: image/png\r\n\r\n").getBytes();
        byte[] tail = ("\r\n--" + b + "--\r\n").getBytes();
        byte[] body = new byte[head.length + png.length + tail.length];
        System.arraycopy(head, 0, body, 0, head.length);
        System.arraycopy(png, 0, body, head.length, png.length);
        System.arraycopy(tail, 0, body, head.length + png.length, tail.length);
        assertEquals(200, send(HttpRequest.newBuilder(URI.create(base + "/applications/" + app + "/image/")).header("Cookie", cookie)
            .header("Content-Type", "multipart/form-data; boundary=" + b).POST(HttpRequest.BodyPublishers.ofByteArray(body))).statusCode());
        // Uses a byte-array handler instead of send(), which would decode the body as text.
        HttpResponse<byte[]> img = http.send(HttpRequest.newBuilder(URI.create(base + "/applications/" + app + "/image/")).header("Cookie", cookie).build(),
            HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(200, img.statusCode());
        assertTrue(java.util.Arrays.equals(png, img.body()));
    }

    /** F9 portal services: the licence stays "not licensed" (A5). F8: no authorizations yet. */
    @Test
    void f9PortalServicesAndF8Authorizations() throws Exception {
        assertEquals(200, call("GET", "/title", null).statusCode());
        // license is a JSON boolean, so it is compared with Boolean false.
        assertEquals(false, map(call("GET", "/license", null)).get("license"));
        assertEquals(200, call("GET", "/config", null).statusCode());
        // Must be exactly an empty array, whatever applications and clients the other tests have
        // created.
        assertEquals("[]", call("GET", "/authorizations", null).body());
    }

    /** F1/F12 refusals: bad password, no session, a referer of another origin. */
    @Test
    void refusals() throws Exception {
        // A wrong password and an unknown user both get 401 from the form login instead of 303.
        assertEquals(401, login("alice", "wrong").statusCode());
        assertEquals(401, login("nobody", "secret").statusCode());
        assertEquals(401, send(HttpRequest.newBuilder(URI.create(base + "/applications"))).statusCode());
        // A cookie naming an unknown session is refused just as a request with no cookie.
        assertEquals(401, send(HttpRequest.newBuilder(URI.create(base + "/applications")).header("Cookie", "CLIENTREGISTRYSESSION=forged")).statusCode());
        // Same valid session, but with a Referer from another origin: the answer is 400, not 401,
        // so this check is separate from authentication.
        HttpRequest.Builder csrf = HttpRequest.newBuilder(URI.create(base + "/applications")).header("Cookie", cookie)
            .header("Referer", "http://evil.example/page");
        assertEquals(400, send(csrf).statusCode());
        // setHeader swaps in a Referer under base, and the same request then succeeds.
        assertEquals(200, send(csrf.setHeader("Referer", base + "/x")).statusCode());
    }
}
