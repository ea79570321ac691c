/*
 * Starts the gateway once in this JVM from a temp copy of gateway.xml, which the settings and
 * registry tests rely on, and launches further gateways as separate JVMs through gateway(). A
 * child is judged by the log it writes into the same directory: the "gateway started" marker,
 * per-module configured and loaded lines, and no ERROR or Exception text. Each process test then
 * stops its child and checks the exit code.
 */
package com.fenlefen.dwe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fenlefen.alert.AlertEntry;
import com.fenlefen.alert.AlertManager;
import com.fenlefen.alert.AlertNotificationService;
import com.fenlefen.audit.IEventMap;
import com.fenlefen.common.apiserver.service.CoreServiceRegistry;
import com.fenlefen.runtime.interfaces.ServiceHelper;

/** A1 the gateway process, A2 system settings, A8 service registry; start errors. */
class ServiceTest {
    /**
     * A relative path, resolved against the working directory, so the tests must run from the
     * folder that holds the module directories.
     */
    static final Path CONF = Path.of("004_fenlefen/src/main/resources/conf/gateway.xml");

    @TempDir
    static Path dir;

    @BeforeAll
    static void start() throws Exception {
        Service.start(Files.copy(CONF, dir.resolve("gw.xml")).toFile());
    }

    /** Starts the gateway's main in a new JVM, its output in dir/log; waits for it to exit or start. */
    static Process gateway(String log, String... args) throws Exception {
        // The child uses this JVM's java binary, class path and library path; the 1500 ms connect
        // timeout set here is what the first test expects to see logged.
        List<String> cmd = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-cp", System.getProperty("java.class.path"), "-Djava.library.path=" + System.getProperty("java.library.path"),
            "-DVDISTDIR=" + Path.of("001_fenlefen/src/main/resources").toAbsolutePath(),
            "-Dcom.axway.rmi.socket.connect.timeout=1500", Service.class.getName()));
        Collections.addAll(cmd, args);
        // Standard error is merged into standard output, and both go to the log file that the loop
        // below rereads.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(dir.resolve(log).toFile()).start();
        // Polls every 100 ms for up to 300 rounds, about 30 s, and stops early if the child exits
        // or logs "gateway started". The process is returned either way, so callers check isAlive
        // and the log themselves.
        for (int i = 0; i < 300 && p.isAlive() && !Files.readString(dir.resolve(log)).contains("gateway started"); i++) {
            Thread.sleep(100);
        }
        return p;
    }

    @Test
    void startsAsAProcessWithEveryModuleLoaded() throws Exception {
        Path conf = Files.copy(CONF, dir.resolve("a1.xml"));
        Process p = gateway("a1.log", conf.toString());
        try {
            String log = Files.readString(dir.resolve("a1.log"));
            assertTrue(p.isAlive() && log.contains("gateway started"), log);
            assertTrue(log.contains("RMI socket connect timeout: 1500ms"), log);
            // Each entry is matched literally with contains, so the MimeType entry expects a
            // backslash before the slash in the log.
            for (String m : List.of("SystemSettings]", "NamespaceConfiguration]", "MimeType]mimeType=image\\/jpeg", "PGPKeyPairs]", "AlertManager]")) {
                assertTrue(log.contains("module [" + m + " configured") && log.contains("module [" + m + " loaded"), m + "\n" + log);
            }
            // Splitting on a marker gives one more piece than there are matches, so equal lengths
            // mean as many configured entries as loaded ones; for example, 5 and 5 give 6 pieces
            // each.
            assertEquals(log.split(" configured \\(").length, log.split("\\S loaded\n").length, log);
            assertFalse(log.contains("ERROR") || log.contains("Exception"), log);
        } finally {
            p.destroy();
            assertTrue(p.waitFor(10, TimeUnit.SECONDS));
        }
        // destroy sends SIGTERM, and a JVM ended by that signal exits with 128 + 15 = 143.
        assertEquals(143, p.exitValue());
        // mismatch returns -1 only for identical files, so the gateway left its configuration
        // unchanged.
        assertEquals(-1, Files.mismatch(CONF, conf));
    }

    @Test
    void wrongConfigurationPathIsOneFatalLineAndExitCode1() throws Exception {
        Process p = gateway("wrong.log", dir.resolve("nosuch.xml").toString());
        boolean exited = p.waitFor(20, TimeUnit.SECONDS);
        // Kills the child if it has not exited within 20 s, so it cannot outlive the test; exited
        // still records whether it stopped on its own.
        p.destroyForcibly();
        assertTrue(exited);
        assertEquals(1, p.exitValue());
        List<String> out = Files.readAllLines(dir.resolve("wrong.log"));
        assertEquals(1, out.size(), out.toString());
        assertTrue(out.get(0).matches("FATAL .*cannot start the gateway: no configuration file .*nosuch\\.xml"), out.get(0));
        assertFalse(Files.exists(dir.resolve("nosuch.xml")));
    }

    @Test
    void moduleWithMissingClassIsReportedAndTheOthersLoad() throws Exception {
        // Adds a CertStore entity before AlertManager and a CertStore type extending
        // LoadableModule whose class constant names a class that does not exist. Both replaced
        // strings must match gateway.xml exactly, or the text stays unchanged and the error check
        // fails.
        String xml = Files.readString(CONF)
            .replace("<entity type=\"AlertManager\" id=\"24\"/>", "<entity type=\"CertStore\" id=\"25\"/><entity type=\"AlertManager\" id=\"24\"/>")
            .replace("<entityType name=\"AlertManager\"", "<entityType name=\"CertStore\" extends=\"LoadableModule\">"
                + "<constant name=\"class\" type=\"string\" value=\"com.fenlefen.NoSuchStore\"/></entityType><entityType name=\"AlertManager\"");
        Process p = gateway("missing.log", Files.writeString(dir.resolve("missing.xml"), xml).toString());
        try {
            String log = Files.readString(dir.resolve("missing.log"));
            assertTrue(p.isAlive() && log.contains("gateway started"), log);
            assertTrue(log.lines().anyMatch(l -> l.matches("ERROR .* module \\[CertStore\\] not loaded: no class com\\.fenlefen\\.NoSuchStore")), log);
            assertTrue(log.contains("module [AlertManager] loaded"), log);
            assertFalse(log.contains("Exception"), log);
        } finally {
            p.destroy();
            p.waitFor(10, TimeUnit.SECONDS);
        }
    }

    @Test
    void systemSettingsAnswerFromTheConfiguration() {
        SettingStore s = SystemSettings.getInstance();
        assertEquals("yyyy-MM-dd HH:mm:ss.SSS", s.getSetting("dateFormat"));
        // The configured value wins over the default passed in, here "1".
        assertEquals("60000", s.getSetting("idletimeout", "1"));
        assertEquals("dflt", s.getSetting("noSuchSetting", "dflt"));
        assertNull(s.getSetting("noSuchSetting"));
        assertEquals(300, s.getIntegerSetting("tokenDriftTimeSecs"));
        assertEquals(7, s.getIntegerSetting("noSuchSetting", 7));
    }

    @Test
    void registryHoldsTheCoreServices() throws Exception {
        CoreServiceRegistry r = CoreServiceRegistry.getInstance();
        ServiceHelper h = r.getService(ServiceHelper.class);
        // The registry returns the Service singleton itself as the ServiceHelper.
        assertSame(Service.getInstance(), h);
        assertEquals("Fenlefen API Gateway", h.getServiceInfo().getTitle());
        assertEquals("domain-1/group-1/Default Group",
            h.getServiceInfo().getDomainID() + "/" + h.getServiceInfo().getGroupID() + "/" + h.getServiceInfo().getGroupName());
        assertEquals("x", new String(h.getPasswordCipher().decrypt("x".getBytes())));
        assertTrue(r.getService(AlertNotificationService.class).updateMetrics(new AlertEntry("s", AlertEntry.INFO, "m", "p", "f")));
        assertTrue(AlertManager.getInstance().process(new AlertEntry("s", AlertEntry.WARN, "m", "p", "f"), Collections.emptyList(), 0));
        assertTrue(r.getService(IEventMap.class).isEnabled(12345));
    }
}
