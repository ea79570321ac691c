/*
 * Builds loggers the way the gateway does and checks what each one emits. Each test writes a small
 * XML entity store from a shared schema, reads the concrete type's "class" constant, instantiates
 * that class reflectively and configures it with the entity. Output is then checked in rolled
 * files, an XML trail, captured console text, UDP datagrams on a loopback socket, or the dev log.
 * Before each test SystemSettings is configured with a minute-precision date format, and
 * System.out and System.err are redirected into one buffer. After each test both streams are
 * restored.
 */
package com.fenlefen.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

import com.fenlefen.DevLog;
import com.fenlefen.dwe.SystemSettings;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreFactory;
import com.fenlefen.log.socket.SocketLogger;
import com.fenlefen.log.syslog.SyslogLogger;
import com.fenlefen.precipitate.ESSolutionPack;

/** D1-D7, D9, D14: loggers made and configured from a store entity, whose type's constant "class" names the logger. */
class LoggersTest {

    /**
     * Expected timestamps are formatted with this same pattern through now(), so they compare
     * against logged dates to the minute.
     */
    static final String DATE = "yyyy-MM-dd HH:mm";
    /**
     * The abstract Logger type gives maxLogFileSize a default of 1 and enabled a default of true.
     * It also allows optional references to a signing certificate and a syslog server.
     */
    static String types = "<entityType name='SystemSettings'><constant name='class' type='string' value='com.fenlefen.dwe.SystemSettings'/>"
        + "<field name='dateFormat' type='string' cardinality='1'/></entityType><entityType name='SyslogServer'>"
        + "<field name='host' type='string' cardinality='1' key='true'/><field name='facility' type='string' cardinality='1'/></entityType>"
        + "<entityType name='Logger' abstract='true'><field name='maxLogFileSize' type='integer' cardinality='1'><default>1</default></field>"
        + "<field name='enabled' type='boolean' cardinality='1'><default>true</default></field>"
        + "<field name='signingCert' type='@Logger' cardinality='?'/><field name='syslogServer' type='@SyslogServer' cardinality='?'/>";

    static {
        // These optional string fields are appended inside Logger, which is why the type is closed
        // only afterwards.
        for (String f : new String[] { "format", "facility", "directoryName", "baseLogFileName", "maxFiles" }) {
            types += "<field name='" + f + "' type='string' cardinality='?'/>";
        }
        types += "</entityType>";
        // Each concrete type is named after the text following the first dot and extends Logger.
        // Its class constant is the full class name, so "syslog.SyslogLogger" gives type
        // SyslogLogger.
        for (String c : new String[] { "rolloverfile.TextRollOverLogger", "rolloverfile.XMLRollOverLogger", "console.ConsoleLogger",
            "syslog.SyslogLogger", "syslog.LocalUnixSyslogLogger", "trace.TraceLogger" }) {
            types += "<entityType name='" + c.substring(c.indexOf('.') + 1) + "' extends='Logger'>"
                + "<constant name='class' type='string' value='com.fenlefen.log." + c + "'/></entityType>";
        }
    }

    @TempDir
    Path dir;
    EntityStore es;
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * JUnit makes a new instance per test, so these fields capture the real streams before
     * settings() swaps them.
     */
    final PrintStream oldOut = System.out, oldErr = System.err;

    @BeforeEach
    void settings() throws Exception {
        // Creates the first store of the test; any later store() call overwrites the same file and
        // replaces es.
        store("<entity type='SystemSettings' id='2'><field name='dateFormat'><value>" + DATE + "</value></field></entity>");
        // Configures the date format that logged timestamps follow, which is what DATE and now()
        // rely on.
        new SystemSettings().configure(new ESSolutionPack(es, null, null), first("SystemSettings"));
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        // Errors go to the same buffer, so error reports from loggers appear in output().
        System.setErr(System.out);
    }

    @AfterEach
    void restore() {
        System.setOut(oldOut);
        System.setErr(oldErr);
    }

    /**
     * Every entity is placed under the Root entity with id 1, after all type declarations.
     */
    void store(String entities) throws Exception {
        String url = "file:" + Files.writeString(dir.resolve("store.xml"),
            "<entityStoreData>" + types + "<entity type='Root' id='1'>" + entities + "</entity></entityStoreData>");
        es = EntityStoreFactory.getInstance().getEntityStoreForURL(url);
        es.connect(url, new Properties());
    }

    /**
     * Returns the first child of Root for the type name and throws if there is none. make() passes
     * the abstract name Logger here.
     */
    Entity first(String type) throws Exception {
        return es.getEntity(es.listChildren(es.getRootPK(), es.getTypeForName(type)).iterator().next());
    }

    /** Makes and configures the logger of a store holding these entities, as the gateway does. */
    Logger make(String entities) throws Exception {
        store(entities);
        Entity e = first("Logger");
        // The class comes from the concrete type's constant, and the logger needs a public
        // no-argument constructor.
        Logger l = (Logger) Class.forName(e.getStringValue("class")).getDeclaredConstructor().newInstance();
        l.configure(es, null, e);
        return l;
    }

    Logger logger(String type, String... fields) throws Exception {
        return make(entity(type, "9", fields));
    }

    /**
     * Fields are name/value pairs. A value starting with "<" is inserted raw, such as a reference
     * element; any other value is wrapped in <value>.
     */
    static String entity(String type, String id, String... fields) {
        StringBuilder b = new StringBuilder("<entity type='" + type + "' id='" + id + "'>");
        for (int i = 0; i < fields.length; i += 2) {
            b.append("<field name='").append(fields[i]).append("'>").append(fields[i + 1].startsWith("<") ? fields[i + 1]
                : "<value>" + fields[i + 1] + "</value>").append("</field>");
        }
        return b.append("</entity>").toString();
    }

    /** A SyslogLogger sending to the host, with more fields. */
    Logger syslog(String host, String facility, String... more) throws Exception {
        // The logger, id 9, gets a reference to server entity 5. It is spliced in right after its
        // opening tag.
        return make(entity("SyslogServer", "5", "host", host, "facility", facility)
            + entity("SyslogLogger", "9", more).replace("id='9'>", "id='9'><field name='syslogServer'><value ref='5'/></field>"));
    }

    static LogMessage msg(int level, String text) {
        // Every message has the same id, address, filter type and name, and payload. Across the
        // tests, level 3 prints as Success, 2 as Failure and 1 as Fatal.
        return new LogMessage(level, text, "id-7", "10.0.0.9", "Authentication", "Check user", "<a>b</a>".getBytes());
    }

    static String now() {
        return new SimpleDateFormat(DATE).format(new Date());
    }

    static Element xml(Object f) throws Exception {
        // A Path is read as a file; anything else is parsed from its string form.
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f instanceof Path p ? Files.newInputStream(p)
            : new ByteArrayInputStream(f.toString().getBytes())).getDocumentElement();
    }

    static String receive(DatagramSocket s) throws Exception {
        DatagramPacket p = new DatagramPacket(new byte[4096], 4096);
        // A datagram that never arrives fails the test after ten seconds instead of blocking
        // forever.
        s.setSoTimeout(10000);
        s.receive(p);
        // Only the received length is decoded, not the whole 4096-byte buffer.
        return new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
    }

    String output() {
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test
    void d1TextRollOverLoggerWritesFormattedLines() throws Exception {
        // maxLogFileSize keeps its schema default of 1. The flushed "passed" line is therefore
        // rolled over to access.log.1 when "denied" is written, leaving a fresh access.log.
        Logger l = logger("TextRollOverLogger", "directoryName", dir + "/logs", "baseLogFileName", "access", "maxFiles", "2");
        l.writeLog(msg(3, "passed"), null);
        l.flush();
        l.writeLog(msg(2, "denied"), null);
        l.close();
        List<String> lines = Files.readAllLines(dir.resolve("logs/access.log"));
        assertTrue(lines.get(0).startsWith("# Fenlefen log access.log started"), lines.get(0));
        // The default line is the level text, date, id, quoted text, filter type and filter name.
        assertEquals("Failure " + now() + " id-7 'denied' Authentication Check user", lines.get(1));
        assertTrue(Files.readString(dir.resolve("logs/access.log.1")).contains("Success"));
    }

    @Test
    void d2XmlRollOverLoggerWritesLogEntries() throws Exception {
        Logger l = logger("XMLRollOverLogger", "directoryName", dir + "/logs", "baseLogFileName", "trail");
        l.writeLog(msg(2, "denied"), null);
        com.fenlefen.circuit.Message m = new com.fenlefen.circuit.Message(null, this);
        m.put("http.request.verb", "GET");
        m.put("http.request.uri", "/shop");
        // The payload of a message carrying a verb and URI is written with an HTTP request line.
        l.logMessagePayload(msg(3, "passed"), m, null);
        l.close();
        assertTrue(Files.readString(dir.resolve("logs/trail.xml")).contains("GET /shop HTTP/1.1"));
        Element root = xml(dir.resolve("logs/trail.xml"));
        Element e = (Element) root.getElementsByTagName("logEntry").item(0);
        // The first logEntry is the failure written before the payload.
        assertEquals("AuditTrail Failure id-7", root.getTagName() + " " + e.getAttribute("levelText") + " " + e.getAttribute("messageID"));
        assertEquals("denied", e.getElementsByTagName("logText").item(0).getTextContent());
    }

    @Test
    void d3ConsoleLoggerPrintsTheUserFormat() throws Exception {
        // Placeholders are replaced by the message's level text, id and text.
        logger("ConsoleLogger", "format", "${level}|${id}|${text}").writeLog(msg(3, "passed"), null);
        assertEquals("Success|id-7|passed", output().trim());
    }

    @Test
    void d4SyslogLoggerSendsDatagramsToTheServer() throws Exception {
        try (DatagramSocket server = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            Logger l = syslog("127.0.0.1:" + server.getLocalPort(), "LOCAL0", "format", "${level} ${text}");
            l.writeLog(msg(2, "denied"), null);
            l.writeLog(msg(1, "broken"), null);
            l.logMessagePayload(msg(3, "passed"), null, new DefaultLogPayloadFormatter());
            // The priority is facility times 8 plus severity. LOCAL0 is 16, giving 128, so Failure
            // becomes 131 and Fatal 130.
            assertEquals("<131>Failure denied", receive(server));
            assertEquals("<130>Fatal broken", receive(server));
            // The payload goes out as 133 (128 plus 5). Its text comes from
            // DefaultLogPayloadFormatter, which starts with the date.
            assertTrue(receive(server).startsWith("<133>" + now()));
        }
    }

    @Test
    void d5LocalSyslogLoggerWritesToDevLog() throws Throwable {
        String line = DevLog.receive(() -> {
            Logger l = logger("LocalUnixSyslogLogger", "facility", "local1", "format", "${id} ${text}");
            l.writeLog(msg(1, "broken"), null);
            l.close();
        });
        // local1 is facility 17, giving 136; Fatal adds 2 to make 138.
        assertTrue(line.startsWith("<138>") && line.endsWith(": id-7 broken"), line);
    }

    @Test
    void d6TraceLoggerTracesOnlyFailures() throws Exception {
        Logger l = logger("TraceLogger");
        l.writeLog(msg(3, "passed"), null);
        l.writeLog(msg(2, "denied"), null);
        String trace = output().trim();
        // Only the Failure message is traced, at ERROR, with its id, level text and time.
        assertTrue(trace.startsWith("ERROR ") && trace.contains("The message [id-7] logged Failure at " + now()), trace);
        assertTrue(trace.endsWith("with log description: denied") && !trace.contains("passed"), trace);
    }

    @Test
    void d7FormatsSubstituteTheMessageFields() throws Exception {
        // The Java "\\t" puts a backslash and t in the XML, which the formatter is expected to
        // turn into a tab. The entity is a ConsoleLogger, but its format is read by a SyslogLogger
        // configured directly.
        store(entity("ConsoleLogger", "9", "format", "${level}\\t${ip} [${text}] ${payload} ${filterType}/${filterName}"));
        SyslogLogger l = new SyslogLogger();
        l.configure(es, first("Logger"));
        assertEquals("Failure\t10.0.0.9 [denied] <a>b</a> Authentication/Check user", l.getFormatter().formatLog(msg(2, "denied")));
        String payload = new DefaultLogPayloadFormatter().formatLog(msg(3, "x"));
        // The payload format is the date, then the id and filter name, then a newline and the raw
        // payload bytes.
        assertTrue(payload.startsWith(now()) && payload.endsWith(" id-7 Check user\n<a>b</a>"), payload);
    }

    @Test
    void syslogFallsBackToUserAndReportsAnUnknownHost() throws Exception {
        try (DatagramSocket server = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            syslog("127.0.0.1:" + server.getLocalPort(), "nosuch").writeLog(msg(3, "passed"), null);
            // The unknown facility "nosuch" falls back to USER, which is 1. 1*8 plus 5 for Success
            // gives 13.
            assertTrue(receive(server).matches("<13>Success " + now() + " id-7 'passed' Authentication Check user"));
        }
        // An unresolvable host does not throw from writeLog; the problem is reported on the
        // captured streams.
        syslog("no-such-host.invalid", "USER").writeLog(msg(2, "denied"), null);
        assertTrue(output().contains("Problem writing the log message to the syslog: unknown syslog host no-such-host.invalid"), output());
    }

    @Test
    void d9LogEntryReadsACatalogueEntry() throws Exception {
        Element node = xml("<log_entry log_id='42' cat_type='authentication'><log_text>User {0} denied</log_text><cat_text>Auth</cat_text>"
            + "<log_params><log_param>user</log_param><log_param>realm</log_param></log_params></log_entry>");
        LogEntry e = new LogEntry(node, "AUTH_DENIED", LogEntry.LOG_TYPE_FAIL);
        // A missing context gives "##no_context##", and the parameter names come from the
        // log_param elements in order.
        assertEquals("42 User {0} denied authentication Auth ##no_context## [user, realm] true", e.getLogId() + " " + e.getLogText() + " "
            + e.getCategoryType() + " " + e.getCategoryText() + " " + e.getContextId() + " " + List.of(e.getParamNames()) + " " + e.isFailure());
        // Only the failure type makes isFailure true; the same node with "success" gives false.
        assertFalse(new LogEntry(node, "AUTH_OK", "success").isFailure());
    }

    @Test
    void d14SocketLoggerOnlyReportsThatItIsDeprecated() throws Exception {
        new SocketLogger(new ByteArrayOutputStream()).writeLog(msg(2, "denied"), null);
        // Exactly two ERROR lines are expected, matched by the {2} repeat: one from construction
        // or writing and one more, each saying the logger is deprecated.
        assertTrue(output().matches("(ERROR [^\n]* Socket logger has been deprecated. Remove from configuration\n){2}"), output());
    }
}
