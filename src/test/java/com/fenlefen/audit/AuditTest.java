/*
 * Tests the audit log end to end. A one-time setup points the log directory at a temporary folder,
 * limits files to 300 bytes with at most four kept, and registers an event map that disables event
 * 999. The tests then write records through the static Audit methods and read them back as JSON
 * "events" arrays. They check filtering, suppression of repeated time-checked events, newest-first
 * search across rolled files, tolerance of a cut-off line, and the event catalogue and counter.
 * All tests share one static log directory, so records written by one test remain visible to the
 * others.
 */
package com.fenlefen.audit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fenlefen.common.apiserver.service.CoreServiceRegistry;

/** D10-D12: the audit log under VINSTDIR/logs, files of 300 bytes, at most 4; event 999 is disabled. */
class AuditTest {

    @TempDir
    static Path dir;

    /**
     * Runs once before every test. The registered lambda treats each event id except 999 as
     * enabled.
     */
    @BeforeAll
    static void auditLog() {
        System.setProperty("VINSTDIR", dir.toString());
        System.setProperty("auditLogRotateFileSize", "300");
        System.setProperty("auditLogRotateMaxFiles", "4");
        CoreServiceRegistry.getInstance().registerService(id -> id != 999, IEventMap.class);
    }

    /**
     * Collects the elements of the "events" array from a reader result, so assertions can count
     * and index them.
     */
    static List<JsonNode> events(String json) throws Exception {
        List<JsonNode> l = new ArrayList<>();
        new ObjectMapper().readTree(json).get("events").forEach(l::add);
        return l;
    }

    @Test
    void d10RestFormWritesAJsonRecord() throws Exception {
        Audit.write("User 'admin' logged in to the system", 107);
        List<String> lines = Files.readAllLines(dir.resolve("logs/audit.log"));
        JsonNode e = new ObjectMapper().readTree(lines.get(lines.size() - 1));
        // Joins four fields so that one assertion checks them all. With the two-argument write,
        // the user comes out as N/A and the outcome as success.
        assertEquals("User 'admin' logged in to the system 107 N/A success", e.get("message").asText() + " " + e.get("eventId") + " "
            + e.get("user").asText() + " " + e.get("outcome").asText());
        // The timestamp is in milliseconds and must lie within one minute of now.
        assertTrue(Math.abs(System.currentTimeMillis() - e.get("timeStamp").asLong()) < 60000);
    }

    @Test
    void disabledAndRepeatedEventsAreNotWritten() throws Exception {
        Audit.write("never", 999, "bob", AuditData.FAILURE, "");
        Audit.writeTimecheckedMessage("disk full", 150, "system");
        Audit.writeTimecheckedMessage("disk full", 150, "system");
        assertTrue(events(Audit.readAuditMessagesById(999)).isEmpty());
        assertEquals(1, events(Audit.readAuditMessagesById(150)).size());
        // the five minutes count from when the event was written: written 4 minutes ago, then again 2 minutes later
        Field f = Audit.class.getDeclaredField("eventTimestamps");
        f.setAccessible(true);
        @SuppressWarnings("unchecked")
        Map<Integer, Long> written = (Map<Integer, Long>) f.get(null);
        // The recorded time is moved back 240000 ms, which is 4 minutes: still under five, so the
        // write is suppressed. Another 120000 ms makes 6 minutes, so the next write passes and the
        // count for 150 goes from 1 to 2.
        written.put(150, written.get(150) - 240000L);
        Audit.writeTimecheckedMessage("disk full", 150, "system");
        written.put(150, written.get(150) - 120000L);
        Audit.writeTimecheckedMessage("disk full", 150, "system");
        assertEquals(2, events(Audit.readAuditMessagesById(150)).size());
    }

    @Test
    void d11ReadsAndSearchesNewestFirstAcrossRolledFiles() throws Exception {
        // Rolling first makes the six records below start in a new file; at 300 bytes a file they
        // reach audit.log.2.
        Audit.forceRoll();
        long start = System.currentTimeMillis();
        for (int i = 0; i < 6; i++) {
            Audit.write("change " + i, 200 + i, i % 2 == 0 ? "alice" : "carol", i < 3 ? AuditData.SUCCESS : AuditData.FAILURE, "");
        }
        assertTrue(Files.exists(dir.resolve("logs/audit.log.2")));
        List<JsonNode> found = events(Audit.readAuditMessagesByUser("carol"));
        // Carol wrote the odd indices, so newest first gives changes 5, 3 and 1.
        assertEquals(List.of("change 5", "change 3", "change 1"), found.stream().map(n -> n.get("message").asText()).toList());
        found = events(Audit.readNumberAuditMessagesById(2, 200, 205));
        // A limit of 2 over ids 200 to 205 keeps only the two newest, 205 and 204.
        assertEquals(List.of(205, 204), found.stream().map(n -> n.get("eventId").asInt()).toList());
        // The limit of 10 exceeds the four matches, so the id range 201 to 204 and the time window
        // decide the result.
        found = events(Audit.searchAuditMessages(10, 201, 204, start, System.currentTimeMillis()));
        assertEquals(List.of(204, 203, 202, 201), found.stream().map(n -> n.get("eventId").asInt()).toList());
        assertTrue(events(Audit.readAuditMessagesByOutcome(AuditData.FAILURE)).stream().anyMatch(n -> n.get("eventId").asInt() == 203));
        assertEquals("change 5", events(Audit.readNumberAuditMessages(1)).get(0).get("message").asText());
        // no more than 4 files are kept: the oldest records go
        for (int i = 0; i < 30; i++) {
            Audit.write("filler " + i, 300, "dave", AuditData.SUCCESS, "");
        }
        // Thirty filler records push rotation past four files, so the oldest file, holding events
        // 200 to 205, is dropped.
        assertFalse(Files.exists(dir.resolve("logs/audit.log.4")));
        assertTrue(events(Audit.readAuditMessagesById(200, 205)).isEmpty());
    }

    @Test
    void aSearchKeepsTheWholeLinesOfAFileWithACutOffLine(@TempDir Path logs) throws Exception {
        String good = new ObjectMapper().writeValueAsString(new AuditData("login", 107, "alice", AuditData.SUCCESS, ""));
        // The second line is unterminated JSON, yet the reader must still return the complete line
        // written for alice.
        Files.writeString(logs.resolve("audit.log"), good + "\n{\"message\":\"cut off\n");
        AuditFileReader reader = new AuditFileReader(logs.toFile());
        reader.setUser("alice");
        assertEquals(1, events(reader.readAuditMessages()).size());
    }

    @Test
    void d12CatalogueAndCounter() throws Exception {
        AuditEvents catalogue = new AuditEvents(Set.of(new EventCategory("Login", List.of(new Event(107, true), new Event(108, false))),
            new EventCategory("Apps", List.of(new Event(500, true)))));
        assertTrue(catalogue.getEventEnabled(107));
        assertFalse(catalogue.getEventEnabled(108));
        // An id missing from every category counts as disabled.
        assertFalse(catalogue.getEventEnabled(4242));
        assertEquals(500, catalogue.getCategory("Apps").getEvents().get(0).getId());

        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream old = System.err;
        System.setErr(new PrintStream(err, true, StandardCharsets.UTF_8));
        try {
            // The counter writes to stderr, so System.err is captured and restored in finally. Its
            // message must appear for the fifth 401 event but not for the fourth.
            Audit.addListener(new AuditEventCounter());
            for (int i = 0; i < 5; i++) {
                Audit.write("failed login", 401, "eve", AuditData.FAILURE, "");
            }
        } finally {
            System.setErr(old);
        }
        String trace = err.toString(StandardCharsets.UTF_8);
        assertFalse(trace.contains("Number of '401' events is 4"), trace);
        assertTrue(trace.contains("Number of '401' events is 5"), trace);
    }
}
