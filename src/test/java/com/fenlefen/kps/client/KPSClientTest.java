/*
 * Runs a local HttpServer on a loopback port that records every request and answers from a fixed
 * table keyed by "METHOD uri". Each test then drives KPSClient or KPSAdminClient against it and
 * checks two things: the decoded reply, and the raw request read back through last(). The server
 * and the request log are static and shared by both tests. They are set up once before all tests
 * and stopped after, and clients only reach the server through URLs built by cc().
 */
package com.fenlefen.kps.client;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.*;

import javax.ws.rs.NotAuthorizedException;
import javax.ws.rs.NotFoundException;

import org.junit.jupiter.api.*;

import com.fenlefen.api.nm.ConnectionContext;
import com.fenlefen.kps.Factory;
import com.fenlefen.kps.Model;
import com.fenlefen.kps.json.ModelS;
import com.fenlefen.kps.json.NodeConfigS;
import com.sun.net.httpserver.HttpServer;

/** G5 KPS clients (Jersey 2) against a node manager stand-in that answers known "METHOD path" with JSON, records requests. */
class KPSClientTest {
    /**
     * Created in start() and read by cc() for its port, so cc() works only after start() has run.
     */
    static HttpServer nm;
    /**
     * Each entry is "METHOD uri Range body". A request without a Range header records the literal
     * "null" there, as the assertions expect.
     */
    static final List<String> got = new ArrayList<>();
    /**
     * Keys must match the full request URI including any query string, so the cursor entry only
     * answers "?owner=ann". A request whose key is absent gets no 200 reply.
     */
    static final Map<String, String> answers = Map.of(
        "GET /api/kps", "{\"types\":[{\"identity\":\"T\",\"description\":null,\"properties\":{\"id\":\"java.lang.String\"}}],\"stores\":[],\"aliases\":{\"a\":\"S\"}}",
        "POST /api/kps/tokens", "[{\"id\":\"t9\"}]",
        "GET /api/kps/tokens", "[{\"id\":\"t1\"},{\"id\":\"t2\"}]",
        "GET /api/kps/cursor/open/10/tokens?owner=ann", "{\"cursorId\":\"c1\"}",
        "GET /api/kpsadmin/config/g1/i1", "{\"groupId\":\"g1\",\"instanceId\":\"i1\",\"config\":{\"hosts\":\"h1\"}}",
        "GET /api/kpsadmin/isDone", "{\"done\":false,\"message\":\"running\"}");

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the OS pick a free port, and a backlog of 0 asks for the system default.
        nm = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        nm.createContext("/", x -> {
            String req = x.getRequestMethod() + " " + x.getRequestURI();
            String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // The handler runs on a server thread while tests read the list on their own thread,
            // so both sides lock on it.
            synchronized (got) {
                got.add(req + " " + x.getRequestHeaders().getFirst("Range") + " " + body);
            }
            String answer = answers.get(req);
            // The status is chosen in order. A missing or different Authorization header gives 401
            // whatever the route; otherwise a known route gives 200, an unknown GET 404 and any
            // other unknown method 204. For example, GET /api/kps/tokens/nosuch with correct
            // credentials gives 404, and the model PUT gives 204.
            int status = !("Basic " + Base64.getEncoder().encodeToString("admin:pw".getBytes())).equals(x.getRequestHeaders().getFirst("Authorization"))
                ? 401 : answer != null ? 200 : x.getRequestMethod().equals("GET") ? 404 : 204;
            x.getResponseHeaders().add("Content-Type", "application/json");
            // Only a 200 carries a body; every other status sends no bytes, so answer is never
            // dereferenced when it is null.
            byte[] out = status == 200 ? answer.getBytes(StandardCharsets.UTF_8) : new byte[0];
            // A length of -1 tells HttpServer that the 204 has no body at all.
            x.sendResponseHeaders(status, status == 204 ? -1 : out.length);
            x.getResponseBody().write(out);
            x.close();
        });
        nm.start();
    }

    @AfterAll
    static void stop() {
        nm.stop(0);
    }

    /**
     * Clients append their own paths to "/api/kps" or "/api/kpsadmin". The password decides
     * whether the server answers or returns 401.
     */
    static ConnectionContext cc(String api, String password) {
        return new ConnectionContext("http://127.0.0.1:" + nm.getAddress().getPort() + "/api/" + api, "admin", password);
    }

    /**
     * The handler records a request before replying, so once a client call returns, its request is
     * the last entry. Calling this with nothing recorded throws.
     */
    static String last() {
        synchronized (got) {
            return got.get(got.size() - 1);
        }
    }

    @Test
    void g5ReadsAndWritesModelsAndObjects() throws Exception {
        KPSClient c = new KPSClient(cc("kps", "pw"));
        Model model = new Model();
        model.addType(Factory.createType("T", "tokens", Map.of("id", "java.lang.String")));
        model.addAlias("a", model.createStore("com.fenlefen.kps.storeImpl.StoreImpl", "S", "store", model.getTypes().get("T"), Map.of("key", "id")));
        c.createModel(model);
        // The PUT gets 204 with no body; the check is that the model was sent as JSON with its
        // alias and store config.
        assertTrue(last().startsWith("PUT /api/kps null {") && last().contains("\"aliases\":{\"a\":\"S\"}") && last().contains("\"config\":{\"key\":\"id\""), last());
        ModelS m = c.getModel();
        assertEquals(List.of("T", "java.lang.String", "S"), List.of(m.types.get(0).identity, m.types.get(0).properties.get("id"), m.aliases.get("a")));
        assertEquals("t9", ((Map<?, ?>[]) c.createStoreObject("tokens", Map.of("owner", "ann")))[0].get("id"));
        assertEquals("POST /api/kps/tokens null {\"owner\":\"ann\"}", last());
        // The range 0..9 is sent as the header "items=0-9" on a GET with an empty body.
        assertEquals(2, c.readStoreObjects("tokens", 0, 9).length);
        assertEquals("GET /api/kps/tokens items=0-9 ", last());
        assertEquals("c1", c.cursorOpen("tokens", 10, Map.of("owner", List.of("ann"))).get("cursorId"));
        // The table has no answer for this GET, so the 404 surfaces as NotFoundException.
        assertThrows(NotFoundException.class, () -> c.getStoreObject("tokens", "nosuch"));
        // A wrong password gets 401 from the server, which surfaces as NotAuthorizedException.
        assertThrows(NotAuthorizedException.class, () -> new KPSClient(cc("kps", "wrong")).getModel());
    }

    @Test
    void g5AdministersStores() throws Exception {
        KPSAdminClient a = new KPSAdminClient(cc("kpsadmin", "pw"));
        NodeConfigS node = new NodeConfigS();
        node.groupId = "g1";
        node.instanceId = "i1";
        node.config.put("hosts", "h1");
        a.createConfig(node);
        // The PUT path is built from groupId and instanceId, and the whole node is serialized as
        // the body.
        assertEquals("PUT /api/kpsadmin/config/g1/i1 null {\"groupId\":\"g1\",\"instanceId\":\"i1\",\"config\":{\"hosts\":\"h1\"}}", last());
        assertEquals("h1", a.getConfig(node).config.get("hosts"));
        a.restore("tokens", "backup 1.json", "s3cret&");
        // Restore sends a form-encoded body, so the space becomes "+" and "&" becomes "%26".
        assertEquals("POST /api/kpsadmin/restore/tokens null file=backup+1.json&passphrase=s3cret%26", last());
        assertEquals("running", a.isDone().message);
    }
}
