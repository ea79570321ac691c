/*
 * Runs SSOJerseyFilter in front of the Echo resource in a Jersey application on an embedded Jetty
 * server, with an internal and an external service-provider file written under a temporary
 * VINSTDIR. Tests put tokens into JerseyTokenStore under a session cookie name, then make real
 * HTTP requests with chosen Cookie and SSOClient-ID headers. Echo returns the request attributes
 * the filter set, so each response shows the status and what the filter attached. The server and
 * the token stores are static and shared by both tests.
 */
package com.fenlefen.common.apiserver.filter.sso;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.core.Context;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

import com.fenlefen.apiportal.api.portal.v1_2.SingleSignOn;

import io.axway.commons.sso.agent.data.AssertionAttribute;
import io.axway.commons.sso.agent.data.NameId;
import io.axway.commons.sso.agent.token.Token;

/** F14: the SSO filter in a Jersey 2 application (Jetty), with the internal and the external SP configuration. */
class SSOJerseyFilterTest {
    @TempDir
    static Path vinstdir;
    static Server server;
    static String base;

    /** The application: answers what the filter set on the request. */
    @javax.ws.rs.Path("{any: .*}")
    public static class Echo {
        @GET
        public String get(@Context HttpServletRequest req) {
            // Attributes the filter did not set print as "null"; the last field is the cookie name
            // of the configuration that matched.
            return req.getAttribute("authentication.subject.id") + "|" + req.getAttribute("user.email") + "|"
                + req.getAttribute("authentication.subject.role") + "|" + req.getAttribute("authentication.organization.name")
                + "|" + req.getAttribute(SingleSignOn.getNameOfHeaderFieldStoringSSOCookieName());
        }
    }

    @BeforeAll
    static void start() throws Exception {
        Files.createDirectories(vinstdir.resolve("conf"));
        // The internal configuration, whose session cookie is APIMGRSESSION.
        Files.writeString(vinstdir.resolve("conf/service-provider.xml"), "<config><serviceProvider entityId=\"apimgr\""
            + " sessionIdCookieName=\"APIMGRSESSION\" logoutRedirectUri=\"/api/portal/v1.2/out\"/></config>");
        // The external configuration, whose session cookie is PORTALSESSION.
        Files.writeString(vinstdir.resolve("conf/service-provider-apiportal.xml"), "<config><serviceProvider entityId=\"portal\""
            + " sessionIdCookieName=\"PORTALSESSION\" logoutRedirectUri=\"/portal/out\"/></config>");
        // Set before the server starts, so the filter reads these two files from the temporary
        // directory.
        System.setProperty("VINSTDIR", vinstdir.toString());
        // Port 0 lets the system choose a free port, and the real port is read back below.
        server = new Server(new java.net.InetSocketAddress("127.0.0.1", 0));
        ServletContextHandler ctx = new ServletContextHandler();
        // The filter is registered as a provider next to Echo, so it sees every request under the
        // mapped path.
        ctx.addServlet(new ServletHolder(new ServletContainer(new ResourceConfig(Echo.class, SSOJerseyFilter.class))), "/api/portal/v1.2/*");
        server.setHandler(ctx);
        server.start();
        base = "http://127.0.0.1:" + server.getURI().getPort() + "/api/portal/v1.2";
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
        // Clears the filter's static state after the server has stopped.
        SSOJerseyFilter.cleanup();
    }

    static String get(String path, String cookie, String clientId) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        if (cookie != null) {
            c.setRequestProperty("Cookie", cookie);
        }
        if (clientId != null) {
            c.setRequestProperty("SSOClient-ID", clientId);
        }
        int status = c.getResponseCode();
        // For a status of 400 or more getInputStream throws, so the error stream is read instead,
        // and it may be null.
        try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
            return status + " " + (in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    static Token token(String user, String nameId, Map<String, List<String>> mapped, AssertionAttribute... attrs) {
        // A null nameId leaves the token with no NameId at all.
        return new Token(user, nameId == null ? null : new NameId(nameId), List.of(attrs), mapped);
    }

    @Test
    void onlySignedInSessionsPassWithTheirUserAttributes() throws Exception {
        // Organization comes from the mapped attributes and the e-mail and role from the assertion
        // attributes; only the first of the two role values is echoed.
        new JerseyTokenStore("APIMGRSESSION").putToken("s-alice", token("alice", "alice@idp", Map.of("organization", List.of("Org1")),
            new AssertionAttribute("mail", List.of("alice@example.org")), new AssertionAttribute("role", List.of("admin", "oadmin"))));
        new JerseyTokenStore("APIMGRSESSION").putToken("s-bob", token(null, "bob", null));

        assertTrue(get("/users/me", null, null).startsWith("401 "));
        // A session id that was never stored is refused just as a missing cookie is.
        assertTrue(get("/users/me", "APIMGRSESSION=s-guess", null).startsWith("401 "));
        assertEquals("200 alice|alice@example.org|admin|Org1|APIMGRSESSION", get("/users/me", "APIMGRSESSION=s-alice", null));
        // no user name in the token: the subject's NameID names the user
        assertEquals("200 bob|null|null|null|APIMGRSESSION", get("/users/me", "APIMGRSESSION=s-bob", null));
    }

    @Test
    void requestsGoToTheConfigurationTheyName() throws Exception {
        // The token is stored only under the portal's cookie name.
        new JerseyTokenStore("PORTALSESSION").putToken("s-carol", token("carol", null, null));

        // Both an /sso/external path and a plain path accept the portal cookie.
        assertEquals("200 carol|null|null|null|PORTALSESSION", get("/sso/external/me", "PORTALSESSION=s-carol", null));
        assertEquals("200 carol|null|null|null|PORTALSESSION", get("/apps", "PORTALSESSION=s-carol", null));
        // the portal's session is not one of the API Manager's
        assertTrue(get("/apps", "APIMGRSESSION=s-carol", null).startsWith("401 "));
        // the SSOClient-ID header and the /sso/login path choose the internal configuration over the cookie
        assertTrue(get("/apps", "PORTALSESSION=s-carol", "apimgr").startsWith("401 "));
        assertTrue(get("/sso/login", "PORTALSESSION=s-carol", null).startsWith("401 "));
    }
}
