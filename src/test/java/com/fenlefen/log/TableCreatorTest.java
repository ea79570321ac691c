package com.fenlefen.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fenlefen.Fork;

/** D8 the TableCreator tool, against a MariaDB server (Debian's mariadb-server) of its own on loopback. */
class TableCreatorTest {

    @TempDir
    static Path dir;
    static Process server;
    static String url;

    @BeforeAll
    static void startMariaDB() throws Exception {
        // Install and server get the same user and data directory, so the server runs on the files
        // mariadb-install-db just created.
        String user = "--user=" + System.getProperty("user.name"), data = "--datadir=" + dir.resolve("data");
        // "normal" gives root a password login with an empty password, so the JDBC connections
        // over TCP can log in as root with "".
        Process install = new ProcessBuilder("mariadb-install-db", "--no-defaults", user, data, "--auth-root-authentication-method=normal",
            "--skip-test-db").redirectErrorStream(true).redirectOutput(dir.resolve("install.log").toFile()).start();
        assertEquals(0, install.waitFor(), () -> log("install.log"));
        int port;
        // Port 0 asks the OS for a free port; the socket is closed again so mariadbd can bind it.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        server = new ProcessBuilder("mariadbd", "--no-defaults", user, data, "--socket=" + dir.resolve("sock"), "--port=" + port,
            "--bind-address=127.0.0.1").redirectErrorStream(true).redirectOutput(dir.resolve("server.log").toFile()).start();
        // createDatabaseIfNotExist makes the "logs" schema on first connect, since the install
        // skips the test database.
        url = "jdbc:mysql://127.0.0.1:" + port + "/logs?createDatabaseIfNotExist=true";
        // Polls every 100 ms until a TCP connect succeeds. It fails after 600 tries (about 60 s),
        // or at once if mariadbd has exited, and shows the server log.
        for (int i = 0; ; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                break;
            } catch (java.io.IOException e) {
                assertTrue(i < 600 && server.isAlive(), () -> log("server.log"));
                Thread.sleep(100);
            }
        }
    }

    @AfterAll
    static void stop() throws Exception {
        // Waits for the exit so the data directory is no longer in use when the temporary
        // directory is deleted.
        server.destroy();
        server.waitFor();
    }

    static String log(String name) {
        try {
            return Files.readString(dir.resolve(name));
        } catch (java.io.IOException e) {
            return e.toString();
        }
    }

    static String run(String script) throws Exception {
        // Every call overwrites the same tables.sql.
        Path f = Files.writeString(dir.resolve("tables.sql"), script);
        return Fork.run(dir.toFile(), "com.fenlefen.log.TableCreator", "-URL", url, "-un", "root", "-pw", "", "-f", f.toString());
    }

    static List<String> tables() throws Exception {
        List<String> names = new ArrayList<>();
        try (Connection c = DriverManager.getConnection(url, "root", "");
             ResultSet rs = c.getMetaData().getTables("logs", null, "%", new String[] { "TABLE" })) {
            while (rs.next()) {
                names.add(rs.getString("TABLE_NAME"));
            }
        }
        return names;
    }

    @Test
    void d8CreatesTheLoggingTables() throws Exception {
        // The DROPs run before the tables exist, so the tool has to report an unknown table and
        // carry on. The script's first line is a comment.
        String out = run("# logging and signing tables\nDROP TABLE audit_log_sign;\nDROP TABLE audit_trail;\n"
            + "CREATE TABLE audit_trail (\n  id INT NOT NULL AUTO_INCREMENT,\n  logText TEXT,\n  PRIMARY KEY (id)\n);\n"
            + "CREATE TABLE audit_log_sign (\n  id INT NOT NULL,\n  signature BLOB\n);\nINSERT INTO audit_trail (logText) VALUES ('started');\n");
        assertTrue(out.contains("UNKNOWN TABLE") && !out.contains("ERROR CONNECTING"), out);
        assertTrue(tables().containsAll(List.of("audit_log_sign", "audit_trail")), tables().toString());
        // A new connection sees the inserted row only if the tool committed it.
        try (Connection c = DriverManager.getConnection(url, "root", "");
             ResultSet rs = c.createStatement().executeQuery("SELECT logText FROM audit_trail")) {
            assertTrue(rs.next() && rs.getString(1).equals("started"), "the script's row is committed");
        }
    }

    @Test
    void stopsAtAFailingStatementAndPrintsUsageForBadArguments() throws Exception {
        // The middle statement uses an unknown type; the one after it must not run.
        String out = run("CREATE TABLE good (id INT);\nCREATE TABLE bad (id NOSUCHTYPE);\nCREATE TABLE after (id INT);\n");
        assertTrue(out.contains("Unable to execute statement:\nCREATE TABLE bad (id NOSUCHTYPE)"), out);
        assertFalse(tables().contains("after"));
        // Without -un, -pw and -f the tool prints its usage.
        out = Fork.run(dir.toFile(), "com.fenlefen.log.TableCreator", "-URL", url);
        assertTrue(out.startsWith("Usage: 'com.fenlefen.log.TableCreator [-h] [-URL] [-un] [-pw] [-f SQLscript]"), out);
    }
}
