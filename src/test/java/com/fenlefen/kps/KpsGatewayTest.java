/*
 * Starts a MariaDB server on loopback and then the bundled gateway configuration extended with KPS
 * packages, and tests the key property stores through them. The database package "db." has a
 * read-write store kept in the kps_object table and a read store backed by a SELECT on a prepared
 * "people" table. The Cassandra package "c." has a token store, with its Cassandra settings added
 * to the configuration. The tests also cover the shipped PortalApiKeyStore, its lookup through
 * selectors, and mapping an annotated class through KpsStorage. All tests share the one server and
 * gateway started in `start` and shut down in `stop`.
 */
package com.fenlefen.kps;

import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.*;
import java.util.*;

import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

import com.fenlefen.common.Dictionary;
import com.fenlefen.dwe.Service;
import com.fenlefen.el.Selector;
import com.fenlefen.kps.impl.KPS;
import com.fenlefen.kps.query.KeyQuery;
import com.fenlefen.persistence.FieldConverter;
import com.fenlefen.persistence.annotations.*;
import com.fenlefen.persistence.kps.*;

/** G1 the KPS module of the shipped gateway configuration, G2 JDBC and G3 JPA stores, G4 Cassandra stores (stand-in), G7 annotated objects. */
class KpsGatewayTest {
    /**
     * Static, so the directory is shared by the whole class and outlives the single start of the
     * server.
     */
    @TempDir
    static Path dir;
    static Process server;
    static String url;

    static String ent(String type, int id, String fields, String children) {
        return "<entity type=\"" + type + "\" id=\"" + id + "\">" + fields + children + "</entity>";
    }

    static String f(String name, String v) {
        return "<field name=\"" + name + "\">" + (v.startsWith("@") ? "<value ref=\"" + v.substring(1) + "\"/>" : "<value>" + v + "</value>") + "</field>";
    }

    /** A KPS package: its data source is entity id+2, its type "T" (properties "name:class[:value class]") id+4. */
    static String pkg(int id, String alias, String dataSource, String[] props, String stores) {
        // Each property entity gets id `id * 100 + p.length()`. Since `p` grows with every
        // property, the ids differ: the first is 91000 for package 910, and later ones add the
        // length of the XML built so far.
        String p = "";
        for (String n : props) {
            String[] w = n.split(":");
            // A third part such as "java.lang.String" in "scopes:java.util.List:java.lang.String"
            // becomes the property's "value" field.
            p += ent("KPSTypeProperty", id * 100 + p.length(), f("name", w[0]) + f("type", w[1]) + (w.length > 2 ? f("value", w[2]) : ""), "");
        }
        // The package's dataSource points at id + 2, so the caller's data source entity must have
        // that id (912 for 910); the type is id + 4, which the stores refer to (914, 954).
        return ent("KPSPackage", id, f("name", alias) + f("alias", alias) + f("dataSource", "@" + (id + 2)), ent("KPSDataSourceGroup", id + 1, f("name", "D"),
            dataSource) + ent("KPSTypeGroup", id + 3, f("name", "T"), ent("KPSType", id + 4, f("name", "T"), p)) + ent("KPSStoreGroup", id + 5, f("name", "S"), stores));
    }

    /** Starts MariaDB (Debian's mariadb-server) on loopback, then the shipped gateway.xml with a Cassandra and a database package more. */
    @BeforeAll
    static void start() throws Exception {
        String user = "--user=" + System.getProperty("user.name"), data = "--datadir=" + dir.resolve("data");
        // Creates the data directory as the current user with no default option files, and fails
        // the test unless it exits with 0.
        assertEquals(0, new ProcessBuilder("mariadb-install-db", "--no-defaults", user, data, "--auth-root-authentication-method=normal",
            "--skip-test-db").redirectErrorStream(true).redirectOutput(dir.resolve("install.log").toFile()).start().waitFor());
        int port;
        // Finds a free port by binding port 0 and closing the socket before mariadbd binds it.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        server = new ProcessBuilder("mariadbd", "--no-defaults", user, data, "--socket=" + dir.resolve("sock"), "--port=" + port,
            "--bind-address=127.0.0.1").redirectErrorStream(true).redirectOutput(dir.resolve("server.log").toFile()).start();
        url = "jdbc:mysql://127.0.0.1:" + port + "/kps";
        // Retries a TCP connect every 100 ms, up to 600 times (about 60 s), and fails early if the
        // server process exits.
        for (int i = 0; ; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                break;
            } catch (java.io.IOException e) {
                assertTrue(i < 600 && server.isAlive());
                Thread.sleep(100);
            }
        }
        // Creates the "kps" database on first connect as root with an empty password, then the
        // "people" table read by the db.table store.
        try (Connection c = DriverManager.getConnection(url + "?createDatabaseIfNotExist=true", "root", ""); Statement s = c.createStatement()) {
            s.execute("CREATE TABLE people (name VARCHAR(40) PRIMARY KEY, age INT, born DATETIME)");
            // bob's "born" is NULL.
            s.execute("INSERT INTO people VALUES ('ann', 41, '1983-01-02 03:04:05'), ('bob', 7, NULL)");
        }
        // Database package 910: its data source 912 uses DbConnection 901. "People" keeps records
        // keyed by name, indexes "age" and encrypts "pin"; "Table" reads rows with the given
        // query, binding the key to the "?".
        String pkg = pkg(910, "db.", ent("KPSDatabaseDataSource", 912, f("name", "Maria") + f("dbConnecton", "@901"), ""),
            new String[] { "name:java.lang.String", "age:java.lang.Long", "born:java.lang.Long", "pin:java.lang.String", "seen:java.util.Date" },
            ent("KPSReadWriteStore", 921, f("name", "People") + f("type", "@914") + f("aliases", "people") + f("key", "name") + f("indexes", "age")
                + f("encrypted", "pin"), "") + ent("KPSDatabaseReadStore", 922, f("name", "Table") + f("type", "@914") + f("aliases", "table")
                + f("getQuery", "SELECT name, age, born FROM people WHERE name = ?"), ""));
        String conn = ent("DbConnectionGroup", 900, f("name", "Database Connections"),
            ent("DbConnection", 901, f("name", "Maria") + f("url", url) + f("username", "root"), ""));
        // The first replace adds both packages after the "Key Property Stores" name field. The
        // second puts the database connection group and the Cassandra settings before the KPSRoot
        // entity, so the packages' references to 901 resolve.
        String xml = new String(KpsGatewayTest.class.getResourceAsStream("/conf/gateway.xml").readAllBytes(), "UTF-8")
            .replace("<value>Key Property Stores</value></field>", "<value>Key Property Stores</value></field>" + pkg + pkg(950, "c.",
                ent("KPSCassandraDataSource", 952, f("name", "Cluster") + f("readConsistencyLevel", "QUORUM") + f("writeConsistencyLevel", "ANY"), ""),
                new String[] { "id:java.lang.String", "owner:java.lang.String", "scopes:java.util.List:java.lang.String" },
                ent("KPSReadWriteStore", 959, f("name", "Token Store") + f("type", "@954") + f("aliases", "tokens") + f("key", "id") + f("indexes", "owner"), "")))
            .replace("<entity type=\"KPSRoot\"", conn + ent("CassandraSettings", 960, f("name", "Cassandra") + f("keySpace", "${GROUPID}-kps"),
                ent("CassandraServer", 961, f("host", "127.0.0.1") + f("port", "9042"), "")) + "<entity type=\"KPSRoot\"");
        System.setProperty("VINSTDIR", dir.toString());
        // The gateway starts only after the database is reachable and the table exists.
        Service.start(Files.writeString(dir.resolve("gateway.xml"), xml).toFile());
    }

    @AfterAll
    static void stop() throws Exception {
        // Stops the gateway first, then clears the property and ends the database server, waiting
        // for it to exit.
        Service.getInstance().stop();
        System.clearProperty("VINSTDIR");
        server.destroy();
        server.waitFor();
    }

    @Test
    void g1ServesTheShippedStoresByAliasInFilesAndSelectors() throws Exception {
        Store keys = KPS.getInstance().getStore("PortalApiKeyStore");
        Transaction t = keys.beginTransaction();
        // Creating without an id makes the store generate a 36-character id and secret; the int 5
        // for createdOn is read back as 5L.
        Map<String, Object> created = t.create(Map.of("applicationId", "app1", "createdOn", 5));
        String id = (String) created.get("id");
        assertTrue(id.length() == 36 && ((String) created.get("secret")).length() == 36, created.toString());
        assertEquals(5L, t.get(id).get("createdOn"));
        assertEquals(List.of(id), ids(t.query(new KeyQuery("applicationId", "app1"))));
        // Creating again with an existing id must fail with ObjectExists.
        assertThrows(ObjectExists.class, () -> t.create(Map.of("id", id)));
        // A createdOn that is not a number is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> t.create(Map.of("createdOn", "yesterday")));
        t.close();
        ((KPS) KPS.getInstance()).load();
        // After a reload the store is looked up again, and its cache still has the committed
        // entry.
        keys = KPS.getInstance().getStore("PortalApiKeyStore");
        assertEquals("app1", keys.getCached(id).get("applicationId"));
        // A selector reaches a KPS record through `kps.<alias>['<key>'].<field>`.
        assertEquals("app1", new Selector<>("${kps.PortalApiKeyStore['" + id + "'].applicationId}", String.class).substitute(Dictionary.empty));
        // An unknown key gives null rather than an exception.
        assertNull(new Selector<>("${kps.PortalApiKeyStore.nosuch}", Object.class).substitute(Dictionary.empty));
    }

    @Test
    void g4CreatesTheKeyspaceTablesAndIndexesAndStoresInCassandra() throws Exception {
        Store tokens = KPS.getInstance().getStore("c.tokens");
        Transaction t = tokens.beginTransaction();
        t.create(Map.of("id", "t1", "owner", "ann", "scopes", List.of("read", "write")));
        // t2 has no scopes.
        t.create(Map.of("id", "t2", "owner", "bob"));
        assertEquals(List.of("read", "write"), t.get("t1").get("scopes"));
        assertEquals(List.of("t1"), ids(t.query(new KeyQuery("owner", "ann"))));
        // After the owner update both tokens match owner "bob".
        t.update(new HashMap<>(Map.of("id", "t1", "owner", "bob")));
        assertEquals(Set.of("t1", "t2"), new HashSet<>(ids(t.query(new KeyQuery("owner", "bob")))));
        // "scopes" is not indexed, so the query fails once its result is iterated.
        assertThrows(RuntimeException.class, () -> t.query(new KeyQuery("scopes", "read")).iterator());
        // Deleting by the query's result removes both tokens, so reading t1 then fails.
        t.delete(t.query(new KeyQuery("owner", "bob")));
        assertThrows(ObjectNotFound.class, () -> t.get("t1"));
        // The keyspace configured as "${GROUPID}-kps" is expected to be in use as "group_1_kps".
        assertEquals("group_1_kps", com.fenlefen.kps.storeImpl.cassandra.CassandraStore.getCurrentKeyspace());
        ((KPS) KPS.getInstance()).load();
        t.close();
    }

    /**
     * createdOn is not a stored field itself; it is reached through the annotated getter and
     * setter under the name "createdOn".
     */
    @StorageObject
    @KpsObject(defstore = "PortalOAuthStore")
    public static class Client {
        @StorageField public String id;
        @StorageField public String applicationId;
        @StorageField public boolean enabled;
        public Long createdOn;

        @StorageField("createdOn")
        public Long getCreated() {
            return createdOn;
        }

        /**
         * On reading from storage, the stored value passes through Minutes before the setter is
         * called.
         */
        @StorageField(value = "createdOn", fromStorage = Minutes.class)
        public void setCreated(Long created) {
            createdOn = created;
        }
    }

    /**
     * Integer division of the stored milliseconds by 60 000: 120 000 becomes 2 and values under 60
     * 000 become 0; a null value is not allowed here.
     */
    public static class Minutes implements FieldConverter<Client, Long, Long> {
        public Long convert(Client c, Long value) {
            return value / 60000;
        }
    }

    @Test
    void g7KeepsAnnotatedObjects() throws Exception {
        KpsStorage<Client> storage = new KpsStorage<>(Client.class);
        Client c = new Client();
        c.applicationId = "app9";
        c.enabled = true;
        c.createdOn = 120000L;
        // `create` fills in `c.id` with a generated 36-character id, which the later read, search
        // and delete use.
        storage.create(c);
        Client read = new Client();
        storage.read(c.id, read);
        // createdOn was stored as 120 000 and read back through Minutes as 2.
        assertEquals(List.of(c.id, "app9", true, 2L), List.of(read.id, read.applicationId, read.enabled, read.createdOn));
        read.enabled = false;
        // A null createdOn is stored as missing and read back as null.
        read.createdOn = null;
        storage.update(read);
        KpsSearchResult<Client> found = storage.search("applicationId", "app9");
        Client only = found.iterator().next();
        // The search result is closed once its one entry has been read.
        found.close();
        assertTrue(c.id.length() == 36 && !only.enabled && only.createdOn == null);
        // `c` still carries its id, so creating it again must fail with ObjectExists.
        assertThrows(ObjectExists.class, () -> storage.create(c));
        storage.delete(c.id);
        assertThrows(ObjectNotFound.class, () -> storage.read(c.id, new Client()));
        assertThrows(ObjectNotFound.class, () -> storage.delete(c.id));
    }

    /**
     * Collects the "id" field of each record; for stores keyed by another field it collects nulls,
     * and only the count matters.
     */
    static List<Object> ids(Iterable<Map<String, Object>> it) {
        List<Object> result = new ArrayList<>();
        it.forEach(o -> result.add(o.get("id")));
        return result;
    }

    @Test
    void g3KeepsObjectsInTheKpsObjectTable() throws Exception {
        Transaction t = KPS.getInstance().getStore("db.people").beginTransaction();
        // "pin" is an encrypted property, but `get` returns it as plain text.
        t.create(Map.of("name", "cy", "age", 30, "pin", "1234"));
        assertThrows(ObjectExists.class, () -> t.create(Map.of("name", "cy")));
        t.create(Map.of("name", "di", "age", 30, "seen", new java.util.Date(5000)));
        assertEquals(2, ids(t.query(new KeyQuery("age", "30"))).size());
        assertEquals("1234", t.get("cy").get("pin"));
        Map<String, Object> update = new HashMap<>(Map.of("name", "cy", "age", 31));
        // A HashMap is needed because Map.of does not allow null values; a null pin removes the
        // field.
        update.put("pin", null);
        t.update(update);
        // After the update the record has only name and age, and age comes back as a Long.
        assertEquals(Map.of("name", "cy", "age", 31L), t.get("cy"));
        // Updating a key that does not exist must fail with ObjectNotFound.
        assertThrows(ObjectNotFound.class, () -> t.update(Map.of("name", "ed")));
        // "born" is not indexed, so the query fails when iterated.
        assertThrows(RuntimeException.class, () -> t.query(new KeyQuery("born", 1)).iterator());
        assertEquals(new java.util.Date(5000), t.get("di").get("seen"));
        t.delete("di");
        assertThrows(ObjectNotFound.class, () -> t.delete("di"));
        t.close();
        // After di is deleted, cy is the only object of the package's type "db._T" in kps_object.
        try (Connection c = DriverManager.getConnection(url, "root", ""); Statement s = c.createStatement();
             ResultSet rs = s.executeQuery("SELECT objectId FROM kps_object WHERE typeId = 'db._T'")) {
            assertTrue(rs.next() && rs.getString(1).equals("cy") && !rs.next());
        }
    }

    @Test
    void g2ReadsRowsWithTheConfiguredQuery() throws Exception {
        Store table = KPS.getInstance().getStore("db.table");
        // The cached read runs the configured SELECT with "ann" as the key; the INT column comes
        // back as 41L.
        Map<String, Object> ann = table.getCached("ann");
        assertEquals(41L, ann.get("age"));
        // The query result has the "name" key, so `ids` gives one null entry and only the count is
        // checked.
        assertEquals(1, ids(table.beginTransaction().query(new KeyQuery("name", "bob"))).size());
        assertThrows(ObjectNotFound.class, () -> table.getCached("zed"));
        // This store only reads, so creating a record must fail.
        assertThrows(RuntimeException.class, () -> table.beginTransaction().create(Map.of("name", "x")));
    }
}
