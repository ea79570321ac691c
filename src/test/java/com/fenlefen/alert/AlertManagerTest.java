/*
 * Sends alerts through the gateway's AlertManager and checks what each kind of alert system
 * delivers. start() opens loopback receivers for UDP syslog, SNMP traps, SMTP and a Twitter API
 * endpoint, and splices a set of alert system entities into a copy of /conf/gateway.xml. It then
 * starts the service on that copy. Each test builds notifications for named alert systems, passes
 * an AlertEntry or SLA message to process or alertTriggered, and reads the matching queue, socket
 * or file. The receivers, queues, store and temp dir are static and shared by all tests. stop()
 * restores the system properties and closes the receivers.
 */
package com.fenlefen.alert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.Snmp;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.transport.DefaultUdpTransportMapping;

import com.fenlefen.DevLog;
import com.fenlefen.circuit.Message;
import com.fenlefen.common.apiserver.service.CoreServiceRegistry;
import com.fenlefen.dwe.Service;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreDelegate;
import com.sun.net.httpserver.HttpServer;

/** C1-C8: alerts through the AlertManager as the gateway configures it from its AlertSystem entities. */
class AlertManagerTest {
    /**
     * This is the numeric loopback address, used both in alert system settings and in expected
     * output such as the OPSEC log line.
     */
    static final String LOOP = InetAddress.getLoopbackAddress().getHostAddress();
    /**
     * The tests expect the alert's text under this variable in every trap, v1 and v2c alike.
     */
    static final String MESSAGE_OID = "1.3.6.1.4.1.17998.10.1.1.1.1.5";

    /**
     * It is static because start() writes gateway.xml, the conf directory and the files read back
     * by the tests here, once for the whole class.
     */
    @TempDir
    static Path dir;
    static DatagramSocket syslog;
    static Snmp snmp;
    static ServerSocket smtp;
    static HttpServer twitter;
    /**
     * These queues are filled on the SNMP listener, SMTP and HTTP server threads; tests take from
     * them with poll timeouts so a missing delivery fails instead of hanging.
     */
    static final BlockingQueue<PDU> traps = new LinkedBlockingQueue<>();
    static final BlockingQueue<String> mails = new LinkedBlockingQueue<>();
    static final BlockingQueue<String> tweets = new LinkedBlockingQueue<>();
    static EntityStore es;
    static AlertManager alerts;
    /**
     * This counts up from 9000 through sys(), giving every alert system its own id; the inline
     * OPSECFile entity uses the fixed id 8999, below that range.
     */
    static int id = 9000;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system pick a free port. The 5-second timeout makes received() throw
        // instead of hanging when no datagram arrives.
        syslog = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        syslog.setSoTimeout(5000);
        DefaultUdpTransportMapping udp = new DefaultUdpTransportMapping(new UdpAddress(InetAddress.getLoopbackAddress(), 0));
        snmp = new Snmp(udp);
        // Every PDU the listener gets, v1 or v2c, is queued in traps whatever its type.
        snmp.addCommandResponder(new CommandResponder() {
            public <A extends Address> void processPdu(CommandResponderEvent<A> e) {
                traps.add(e.getPDU());
            }
        });
        snmp.listen();
        // A free loopback port with a backlog of 5; smtpReceiver serves its connections one at a
        // time.
        smtp = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread t = new Thread(AlertManagerTest::smtpReceiver);
        // The thread is a daemon so a receiver blocked in accept can't keep the JVM alive.
        t.setDaemon(true);
        t.start();
        twitter = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Each request is recorded as method, path, Authorization header and the URL-decoded form
        // body, separated by spaces, so c6 can match the OAuth header and the status parameter;
        // the reply is a small JSON status with 200.
        twitter.createContext("/", x -> {
            tweets.add(x.getRequestMethod() + " " + x.getRequestURI().getPath() + " " + x.getRequestHeaders().getFirst("Authorization")
                + " " + URLDecoder.decode(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), StandardCharsets.UTF_8));
            byte[] out = "{\"id\":1,\"text\":\"ok\"}".getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(200, out.length);
            x.getResponseBody().write(out);
            x.close();
        });
        twitter.start();
        int closed;
        // A free port is bound and closed at once, so mail-down points at a port where nothing
        // listens any more.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = s.getLocalPort();
        }
        // the settings that point twitter4j and the native stand-ins at this test
        setting("twitter4j.restBaseURL", "http://" + LOOP + ":" + twitter.getAddress().getPort() + "/1.1/");
        // c7, c8 and the level test read back what the NTEventLog and OPSEC systems wrote from
        // these files.
        setting("nteventlog.file", dir.resolve("events.log").toString());
        setting("sam.file", dir.resolve("sam.log").toString());
        // This is the install directory; c8 expects the OPSEC configuration in its conf
        // subdirectory, which is created next.
        setting("VINSTDIR", dir.toString());
        Files.createDirectories(dir.resolve("conf"));

        // Each sys() call yields one alert system. syslog-user has a facility the system doesn't
        // know, syslog-nohost a host that can't be resolved, and tweet-notoken no access token.
        // The OPSEC system carries an inline OPSECFile child, and bad/name is a name whose
        // configuration fails. snmp1 asks for version 1; snmp2 has no version and sends v2c.
        // Twitter credentials are stored base64-encoded, and c6 expects them decoded in the OAuth
        // header.
        String systems = sys("Syslog", "syslog", "host", LOOP + ":" + syslog.getLocalPort(), "facility", "local0")
            + sys("Syslog", "syslog-user", "host", LOOP + ":" + syslog.getLocalPort(), "facility", "nosuch")
            + sys("Syslog", "syslog-nohost", "host", "nosuchhost.invalid")
            + sys("LocalSyslog", "local", "facility", "local1")
            + sys("SNMP", "snmp1", "nmsHost", LOOP, "nmsPort", "" + udp.getListenAddress().getPort(), "snmpVersion", "1")
            + sys("SNMP", "snmp2", "nmsHost", LOOP, "nmsPort", "" + udp.getListenAddress().getPort())
            + sys("Email", "mail", "smtp", LOOP, "port", "" + smtp.getLocalPort(), "to", "ops@example.org; dev@example.org",
                "from", "gw@example.org", "subject", "Alert on ${http.path}")
            + sys("Email", "mail-plain", "smtp", LOOP, "port", "" + smtp.getLocalPort(), "to", "ops@example.org", "from", "gw@example.org")
            + sys("Email", "mail-down", "smtp", LOOP, "port", "" + closed, "to", "ops@example.org", "from", "gw@example.org")
            + sys("Twitter", "tweet", "consumerKey", b64("ck"), "consumerSecret", b64("cs"), "accessToken", b64("at"),
                "accessTokenSecret", b64("ats"))
            + sys("Twitter", "tweet-notoken", "consumerKey", b64("ck"), "consumerSecret", b64("cs"))
            + sys("NTEventLog", "nt")
            + sys("OPSEC", "Check Point", "connectionInfo", "sam_server auth_port 18183", "",
                "<entity type=\"OPSECFile\" id=\"8999\"><field name=\"name\"><value>" + dir.resolve("opsec.p12")
                + "</value></field><field name=\"contents\"><value>" + b64("P12") + "</value></field></entity>")
            + sys("OPSEC", "bad/name", "connectionInfo", "x");
        String xml;
        try (InputStream in = AlertManagerTest.class.getResourceAsStream("/conf/gateway.xml")) {
            // This fills the empty AlertManager entity with id 24; if that exact element text
            // isn't in the resource, replace changes nothing and none of the systems exist.
            xml = new String(in.readAllBytes(), StandardCharsets.UTF_8)
                .replace("<entity type=\"AlertManager\" id=\"24\"/>", "<entity type=\"AlertManager\" id=\"24\">" + systems + "</entity>");
        }
        // es and alerts are fetched only after the service has loaded the written copy, so they
        // see its store and its alert systems.
        Service.start(Files.writeString(dir.resolve("gateway.xml"), xml).toFile());
        es = Service.getInstance().getStore();
        alerts = AlertManager.getInstance();
    }

    @AfterAll
    static void stop() throws Exception {
        // A property that was unset before, for which setProperty returned null, is cleared,
        // because System.setProperty rejects a null value.
        saved.forEach((k, v) -> {
            if (v == null) {
                System.clearProperty(k);
            } else {
                System.setProperty(k, v);
            }
        });
        syslog.close();
        snmp.close();
        smtp.close();
        twitter.stop(0);
    }

    static final Map<String, String> saved = new HashMap<>();

    /**
     * Each key is set once, in start(), so saved keeps the value from before the tests, null when
     * there was none, for stop().
     */
    static void setting(String key, String value) {
        saved.put(key, System.setProperty(key, value));
    }

    /**
     * This Base64-encodes the UTF-8 bytes, the form in which the Twitter credential fields are
     * stored.
     */
    static String b64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    /** An alert system entity of TYPE + "AlertSystem": name, then field/value pairs; an empty field name adds raw XML. */
    static String sys(String type, String name, String... fields) {
        // For example, sys("NTEventLog", "nt") gives an NTEventLogAlertSystem entity with the next
        // id and only its name field; the name is inserted unescaped.
        StringBuilder sb = new StringBuilder("<entity type=\"" + type + "AlertSystem\" id=\"" + id++ + "\"><field name=\"name\"><value>" + name + "</value></field>");
        // Fields go in pairs, so an odd count ends in an ArrayIndexOutOfBoundsException.
        for (int i = 0; i < fields.length; i += 2) {
            // An empty field name inserts the next value as raw XML, like the OPSECFile child.
            // Other values get & and < escaped, which is enough for text inside a value element.
            sb.append(fields[i].isEmpty() ? fields[i + 1]
                : "<field name=\"" + fields[i] + "\"><value>" + fields[i + 1].replace("&", "&amp;").replace("<", "&lt;") + "</value></field>");
        }
        return sb.append("</entity>").toString();
    }

    /** A tiny SMTP server: each message's envelope and data go to mails. */
    static void smtpReceiver() {
        // Connections are served one at a time until stop() closes the server socket. accept then
        // throws, the catch swallows it, and the loop condition ends the thread.
        while (!smtp.isClosed()) {
            try (Socket s = smtp.accept();
                 BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                 PrintWriter out = new PrintWriter(s.getOutputStream(), true)) {
                StringBuilder mail = new StringBuilder();
                // The greeting comes first, and every later command line is answered 250. The
                // command lines themselves, such as MAIL FROM and RCPT TO, are kept as the
                // envelope part of the recorded mail.
                out.print("220 test\r\n");
                out.flush();
                // The loop's update step flushes the reply written at the end of each pass; QUIT
                // or a closed stream ends it.
                for (String line; (line = in.readLine()) != null && !line.startsWith("QUIT"); out.flush()) {
                    if (line.startsWith("DATA")) {
                        out.print("354 go\r\n");
                        out.flush();
                        // Message data runs up to the lone dot line, headers then a blank line
                        // then the body; a stream that ends first ends the connection through the
                        // catch.
                        for (String l; !(l = in.readLine()).equals("."); ) {
                            mail.append(l).append('\n');
                        }
                        // One string per message, envelope lines then data; clearing the buffer
                        // lets a second message on the same connection start fresh.
                        mails.add(mail.toString());
                        mail.setLength(0);
                    } else {
                        mail.append(line).append('\n');
                    }
                    out.print("250 ok\r\n");
                }
                out.print("221 bye\r\n");
            } catch (Exception e) {
                // closed
            }
        }
    }

    /**
     * The alert system entity is looked up by its name field below the root, and a plain
     * notification is built for it; [0] needs the name to exist, as every name given to sys()
     * does.
     */
    static AlertNotification notification(String system) throws Exception {
        return AlertManager.createNotificationForAlertSystem(es, EntityStoreDelegate.findEntity(es, es.getRootPK(), "name", system,
            es.getTypeForName("AlertSystem"))[0].getPK());
    }

    /**
     * This builds a defaulted, unsaved notification entity of the given type that refers to the
     * named alert system; null leaves customMessage at its default.
     */
    static Entity notif(String system, String type, String message) throws Exception {
        Entity n = EntityStoreDelegate.createDefaultedEntity(es, type);
        n.setReferenceField("alertSystem", notification(system).getAlertSystemPk());
        if (message != null) {
            n.setStringField("customMessage", message);
        }
        return n;
    }

    /**
     * The custom message is sent in place of the alert text, with ${...} filled from the message
     * given to alertTriggered: in c1, "${http.path} failed" becomes "/orders failed".
     */
    static AlertNotification custom(String system, String message) throws Exception {
        return AlertManager.createNotification(es, notif(system, "AlertNotification", message));
    }

    /**
     * This takes the next datagram at the syslog receiver as UTF-8 text; the 2048-byte buffer cuts
     * longer ones short, and it throws SocketTimeoutException once the socket's timeout passes.
     */
    static String received() throws Exception {
        DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
        syslog.receive(p);
        return new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
    }

    /**
     * A message with http.path set to /orders, the value that ${http.path} in messages, subjects
     * and template file names resolves to.
     */
    static Message message() {
        Message m = new Message(null, AlertManagerTest.class);
        m.put("http.path", "/orders");
        return m;
    }

    /**
     * An AlertEntry at the given level with the given text; the other constructor arguments are
     * the same fixed strings for every entry.
     */
    static AlertEntry entry(int level, String text) {
        return new AlertEntry("test", level, text, "policy", "filter");
    }

    @Test
    void c1DispatchesToEveryNotifiedAlertSystem() throws Exception {
        // alertTriggered is true only when the dispatch succeeded. Here syslog gets the custom
        // text with the placeholder filled, and snmp2, having no custom message, gets the entry's
        // own text.
        assertTrue(alerts.alertTriggered(message(), entry(AlertEntry.ERROR, "backend down"),
            List.of(custom("syslog", "${http.path} failed"), notification("snmp2"))));
        // The priority is facility times 8 plus severity: local0 is 16 and ERROR is expected as
        // severity 3, so 16*8+3 = 131.
        assertEquals("<131>/orders failed", received());
        assertEquals("backend down", traps.poll(5, TimeUnit.SECONDS).getVariable(new OID(MESSAGE_OID)).toString());
    }

    @Test
    void c2RemoteSyslogOverUdp() throws Exception {
        // The two-argument process gives no result to check, so the datagram alone shows delivery;
        // WARN at local0 gives 16*8+4 = 132.
        alerts.process(entry(AlertEntry.WARN, "slow backend"), List.of(notification("syslog")));
        assertEquals("<132>slow backend", received());
    }

    @Test
    void c3LocalUnixSyslog() throws Throwable {
        // The three-argument process returns the dispatch result, asserted inside the action while
        // DevLog's receiver is bound.
        String line = DevLog.receive(() -> assertTrue(alerts.process(entry(AlertEntry.ERROR, "local alert"), List.of(notification("local")), 0)));
        // local1 is 17 and ERROR 3, so 17*8+3 = 139; only the start and the end are fixed, and
        // what the system puts between them isn't checked.
        assertTrue(line.startsWith("<139>") && line.endsWith(": local alert"), line);
    }

    @Test
    void c4SnmpV1AndV2cTraps() throws Exception {
        // snmp1 sends a v1 trap: the enterprise and specific trap fields identify an AlertEntry,
        // with 101 as its specific trap.
        assertTrue(alerts.process(entry(AlertEntry.ERROR, "v1 trap"), List.of(notification("snmp1")), 0));
        PDU v1 = traps.poll(5, TimeUnit.SECONDS);
        assertEquals(PDU.V1TRAP, v1.getType());
        assertEquals(new OID("1.3.6.1.4.1.17998"), ((PDUv1) v1).getEnterprise());
        assertEquals(101, ((PDUv1) v1).getSpecificTrap());
        assertEquals("v1 trap", v1.getVariable(new OID(MESSAGE_OID)).toString());

        // A v2c trap has no enterprise field, so its identity is read from a variable; here an SLA
        // breach is sent rather than an AlertEntry.
        assertTrue(alerts.process(new SlaBreachAlertMessage("test", "sla breached", "p", "f"), List.of(notification("snmp2")), 0));
        PDU v2 = traps.poll(5, TimeUnit.SECONDS);
        assertEquals(PDU.TRAP, v2.getType());
        assertEquals(new OID("1.3.6.1.4.1.17998.10.1.1.202"), v2.getVariable(new OID("1.3.6.1.6.3.1.1.4.1.0")));
        assertEquals("sla breached", v2.getVariable(new OID(MESSAGE_OID)).toString());
    }

    @Test
    void c5EmailOverSmtp() throws Exception {
        // An HTML body with a placeholder: the MIME type is set by reference to the store's
        // text/html MimeType entity.
        Entity n = notif("mail", "EmailAlertNotification", "<b>${http.path}</b> failed");
        n.setReferenceField("mimeType", EntityStoreDelegate.findEntity(es, es.getRootPK(), "mimeType", "text/html", es.getTypeForName("MimeType"))[0].getPK());
        assertTrue(alerts.alertTriggered(message(), entry(AlertEntry.ERROR, "x"), List.of(AlertManager.createNotification(es, n))));
        String mail = mails.poll(5, TimeUnit.SECONDS);
        // Both recipients come from the semicolon-separated to field, each as its own RCPT TO. The
        // subject placeholder is filled, and the body follows the blank line after the headers.
        assertTrue(mail.contains("MAIL FROM:<gw@example.org>") && mail.contains("RCPT TO:<ops@example.org>")
            && mail.contains("RCPT TO:<dev@example.org>") && mail.contains("Subject: Alert on /orders")
            && mail.contains("Content-Type: text/html; charset=UTF-8") && mail.contains("\n\n<b>/orders</b> failed"), mail);
    }

    @Test
    void c6TweetToTheTwitterApiStandIn() throws Exception {
        // An INFO entry is posted as a status update; the result is true even though the HTTP
        // exchange happens on another thread.
        assertTrue(alerts.process(entry(AlertEntry.INFO, "all well"), List.of(notification("tweet")), 0));
        String tweet = tweets.poll(5, TimeUnit.SECONDS);
        // The status parameter is matched after a space because the body starts the recorded
        // text's last part, and before & because another form parameter follows it.
        assertTrue(tweet.startsWith("POST /1.1/statuses/update.json OAuth ") && tweet.contains("oauth_consumer_key=\"ck\"")
            && tweet.contains("oauth_token=\"at\"") && tweet.contains(" status=all well&"), tweet);
    }

    @Test
    void c7NtEventLog() throws Exception {
        // events.log is appended to by several tests in any order, so only its last line is
        // checked, after a leading non-space field.
        assertTrue(alerts.process(entry(AlertEntry.ERROR, "disk full"), List.of(notification("nt")), 0));
        List<String> events = Files.readAllLines(dir.resolve("events.log"));
        String last = events.get(events.size() - 1);
        assertTrue(last.matches("\\S+ - Fenlefen API Gateway 7.7.0 ERROR category=2 event=2: disk full"), last);
    }

    @Test
    void c8OpsecBlocksTheClient() throws Exception {
        // These files were written while the configuration loaded in start(). The system's name,
        // with its space turned into an underscore, names the .cnf file, which holds
        // connectionInfo. The OPSECFile child's base64 contents were decoded into the file its
        // name field gives.
        Path cnf = dir.resolve("conf/opsec_Check_Point.cnf");
        assertEquals("sam_server auth_port 18183", Files.readString(cnf));
        assertEquals("P12", Files.readString(dir.resolve("opsec.p12")));
        // This AlertEntry constructor takes a client address, here LOOP, which OPSEC blocks;
        // failuresOfTheOtherSystems shows that the short form fails.
        assertTrue(alerts.process(new AlertEntry("test", System.currentTimeMillis(), AlertEntry.ERROR, "id", "attack", LOOP, "p", "f"),
            List.of(notification("Check Point")), 0));
        // One appended line: a leading non-space field, block, the client address and the path of
        // the .cnf file.
        assertTrue(Files.readString(dir.resolve("sam.log")).matches("\\S+ block " + LOOP + " " + cnf + "\n"));
    }

    @Test
    void dispatchSkipsUnconfiguredSystemsAndStopsAtAFailure() throws Exception {
        // an alert system whose configuration failed is left out, the others get the alert
        assertTrue(alerts.process(entry(AlertEntry.INFO, "one"), List.of(notification("bad/name"), notification("syslog")), 0));
        // Info at local0 gives 16*8+6 = 134.
        assertEquals("<134>one", received());
        // a system that fails ends the dispatch with false: the later ones get nothing
        assertFalse(alerts.alertTriggered(null, entry(AlertEntry.INFO, "two"), List.of(notification("syslog-nohost"), notification("syslog"))));
        // so does a failure to update the metrics, before any system is tried
        CoreServiceRegistry registry = CoreServiceRegistry.getInstance();
        AlertNotificationService metrics = registry.getService(AlertNotificationService.class);
        // The metrics service is replaced by one that always returns false, and restored in
        // finally so later tests update the metrics normally.
        registry.registerService(m -> false, AlertNotificationService.class);
        try {
            assertFalse(alerts.process(entry(AlertEntry.INFO, "three"), List.of(notification("syslog")), 0));
        } finally {
            registry.registerService(metrics, AlertNotificationService.class);
        }
        // A short timeout shows that nothing reached the receiver, neither the syslog after
        // syslog-nohost nor the three alert; the 5-second timeout is restored afterwards.
        syslog.setSoTimeout(300);
        try {
            assertThrows(SocketTimeoutException.class, AlertManagerTest::received);
        } finally {
            syslog.setSoTimeout(5000);
        }
    }

    @Test
    void alertLevelsMapOntoEachSystemsSeverities() throws Exception {
        alerts.process(entry(AlertEntry.WARN, "w"), List.of(notification("syslog-user")));
        // USER is facility 1 and WARN severity 4, so 1*8+4 = 12.
        assertEquals("<12>w", received()); // unknown facility: USER
        // Return values are ignored here; the file shows the mapping. SLA breach and clear
        // messages get category 3, while a plain WARN entry gets category 2 like c7's ERROR. The
        // event numbers differ by message kind.
        alerts.process(new SlaBreachAlertMessage("s", "breach", "p", "f"), List.of(notification("nt")));
        alerts.process(new SlaClearAlertMessage("s", "clear", "p", "f"), List.of(notification("nt")));
        alerts.process(entry(AlertEntry.WARN, "warn"), List.of(notification("nt")));
        String events = Files.readString(dir.resolve("events.log"));
        assertTrue(events.contains(" WARNING category=3 event=3: breach\n") && events.contains(" INFORMATION category=3 event=4: clear\n")
            && events.contains(" WARNING category=2 event=2: warn\n"), events);
        // An SLA clear on v1 is expected with specific trap 102, not the 101 of an AlertEntry, and
        // 5 in the variable under ...1.1.1.1.1.
        alerts.process(new SlaClearAlertMessage("s", "clear", "p", "f"), List.of(notification("snmp1")));
        PDUv1 v1 = (PDUv1) traps.poll(5, TimeUnit.SECONDS);
        assertEquals(102, v1.getSpecificTrap());
        assertEquals(5, v1.getVariable(new OID("1.3.6.1.4.1.17998.10.1.1.1.1.1")).toInt());
    }

    @Test
    void emailBodyFromTheDefaultMessageOrATemplate() throws Exception {
        // mail-plain has no subject and no MIME type, and the notification no custom message. The
        // default subject and a text/plain body with the alert text are expected.
        assertTrue(alerts.process(entry(AlertEntry.ERROR, "plain text"), List.of(notification("mail-plain")), 0));
        String mail = mails.poll(5, TimeUnit.SECONDS);
        assertTrue(mail.contains("Subject: API Gateway alert") && mail.contains("Content-Type: text/plain; charset=UTF-8")
            && mail.contains("\n\nplain text"), mail);
        // The template file name holds a placeholder too: dir + "${http.path}.txt" becomes dir +
        // "/orders.txt", the file written here, and its contents are filled, giving "path
        // /orders".
        Files.writeString(dir.resolve("orders.txt"), "path ${http.path}");
        Entity n = notif("mail-plain", "EmailAlertNotification", null);
        n.setStringField("messageTemplateFile", dir + "${http.path}.txt");
        assertTrue(alerts.alertTriggered(message(), entry(AlertEntry.ERROR, "x"), List.of(AlertManager.createNotification(es, n))));
        assertTrue(mails.poll(5, TimeUnit.SECONDS).contains("\n\npath /orders"));
        // A template file that doesn't exist makes the email system fail, so alertTriggered
        // returns false.
        n.setStringField("messageTemplateFile", dir + "/nosuch.txt");
        assertFalse(alerts.alertTriggered(message(), entry(AlertEntry.ERROR, "x"), List.of(AlertManager.createNotification(es, n))));
    }

    @Test
    void failuresOfTheOtherSystems() throws Exception {
        // mail-down's port has nothing listening, so sending fails and process returns false.
        assertFalse(alerts.process(entry(AlertEntry.ERROR, "x"), List.of(notification("mail-down")), 0));
        // OPSEC needs the client's address
        assertFalse(alerts.process(entry(AlertEntry.ERROR, "x"), List.of(notification("Check Point")), 0));
        // Twitter without an access token posts nothing
        assertTrue(alerts.process(entry(AlertEntry.ERROR, "x"), List.of(notification("tweet-notoken")), 0));
        // Waiting 300 ms with nothing queued shows that no request reached the HTTP endpoint, even
        // though process returned true.
        assertNull(tweets.poll(300, TimeUnit.MILLISECONDS));
    }
}
