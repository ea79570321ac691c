/*
 * Runs targets of the example Ant build es-example.xml against a file entity store and checks the
 * store, the exported XML, logged lines and written files. Most tests configure the build
 * in-process through project() and run(), capturing its messages in log. b6 and b7 fork Ant's main
 * through Fork, so Ant's command-line options and the JVM's system properties apply. The instance
 * @TempDir gives each test a fresh directory, so every test builds its store from the targets it
 * runs.
 */
package com.fenlefen.ant.es;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.fenlefen.Fork;
import com.fenlefen.ant.es.taskdefs.ForceDeleteEntityTask;
import com.fenlefen.ant.es.taskdefs.ImportTask;
import com.fenlefen.ant.es.types.ESConnectionDataType;
import com.fenlefen.ant.es.types.EntityFinder;
import com.fenlefen.common.crypto.PasswordCipher;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreFactory;
import com.fenlefen.es.util.ShorthandKeyFinder;

/** B1-B8: the entity-store Ant tasks, run from the example build file es-example.xml. */
class EsExampleBuildTest {

    /**
     * The path is relative to the working directory, so the tests must run from the parent of
     * 001_fenlefen; it is made absolute for the forked JVM, which runs in dir.
     */
    static final File RESOURCES = new File("001_fenlefen/src/main/resources").getAbsoluteFile();
    static final File EXAMPLE = new File(RESOURCES, "ant/es-example.xml");
    /**
     * Shorthand keys give one /[Type]field=value step per level; Orders and Stock sit under the
     * Shop group, and the policy directly under the root.
     */
    static final String SHOP = "/[WebServiceRepository]name=Web Services/[WebServiceGroup]name=Shop";
    static final String ORDERS = SHOP + "/[WebService]name=Orders";
    static final String STOCK = SHOP + "/[WebService]name=Stock";
    static final String POLICY = "/[Policy]name=Audit";

    @TempDir
    Path dir;
    /**
     * Both streams of every project made in a test go here, at INFO level and above.
     */
    final ByteArrayOutputStream log = new ByteArrayOutputStream();

    Project project(Map<String, String> props) {
        Project p = new Project();
        p.init();
        DefaultLogger logger = new DefaultLogger();
        logger.setOutputPrintStream(new PrintStream(log, true));
        logger.setErrorPrintStream(new PrintStream(log, true));
        logger.setMessageOutputLevel(Project.MSG_INFO);
        p.addBuildListener(logger);
        // These user properties are read by the build: the store file, the passphrase for
        // encrypted fields and the export file. The props given are set afterwards and can
        // override them.
        p.setUserProperty("store", dir.resolve("store.xml").toString());
        p.setUserProperty("passphrase", "secret");
        p.setUserProperty("export", dir.resolve("export.xml").toString());
        props.forEach(p::setUserProperty);
        return p;
    }

    Project run(Map<String, String> props, String... targets) {
        Project p = project(props);
        // The build file is parsed after the user properties are set; Ant keeps user properties
        // over any the file defines.
        ProjectHelper.configureProject(p, EXAMPLE);
        p.executeTargets(new Vector<>(List.of(targets)));
        return p;
    }

    EntityStore store() throws Exception {
        String url = "file:" + dir.resolve("store.xml");
        // This opens the file the build wrote, with no connection properties; it is called only
        // after the targets have run.
        EntityStore es = EntityStoreFactory.getInstance().getEntityStoreForURL(url);
        es.connect(url, new Properties());
        return es;
    }

    static Entity find(EntityStore es, String key) throws Exception {
        // Returns null when no entity matches the key, which b4 and the force-delete test rely on.
        return new ShorthandKeyFinder(es).getEntity(key);
    }

    String fork(String... args) throws Exception {
        // The store and passphrase go as -D options on Ant's command line; the child runs in dir,
        // so relative outputs such as Schemas.csv and the trace files land there.
        List<String> cmd = new ArrayList<>(List.of("-f", EXAMPLE.getPath(), "-Dstore=" + dir.resolve("store.xml"), "-Dpassphrase=secret"));
        cmd.addAll(List.of(args));
        String out = Fork.run(dir.toFile(), List.of("-DVINSTDIR=" + RESOURCES), "org.apache.tools.ant.Main", cmd.toArray(new String[0]));
        // Ant prints BUILD SUCCESSFUL only when every target succeeded, and the child's exit code
        // isn't checked, so this check stands in for it.
        assertTrue(out.contains("BUILD SUCCESSFUL"), out);
        return out;
    }

    @Test
    void b1LoadsTheTypeSetAndImportsTheEntities() throws Exception {
        Project p = run(Map.of(), "load");
        EntityStore es = store();
        Entity orders = find(es, ORDERS), stock = find(es, STOCK), policy = find(es, POLICY);
        // services is a multi-valued reference ordered Orders then Stock; service is a single
        // reference to Orders.
        assertEquals(List.of(orders.getPK(), stock.getPK()), new ArrayList<>(policy.getReferences("services")));
        assertEquals(orders.getPK(), policy.getReferenceValue("service"));
        assertTrue(find(es, STOCK + "/[Schema]URL=items.xsd").getStringValue("contents").contains("name=\"item\""));
        // The build registers its imported entities under the reference id imported as an
        // EntityFinder, which matches 8 entities in the store.
        assertEquals(8, ((EntityFinder) p.getReference("imported")).getEntities(es).length);
    }

    @Test
    void b2ExportsThePolicyWithTypesAndWhatItRefersTo() throws Exception {
        run(Map.of(), "export");
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(dir.resolve("export.xml").toFile());
        assertTrue(names(doc, "entityType").contains("Policy"));
        NodeList values = doc.getElementsByTagName("value");
        List<String> exported = new ArrayList<>();
        for (int i = 0; i < values.getLength(); i++) {
            exported.add(values.item(i).getTextContent());
        }
        assertTrue(exported.containsAll(List.of("Audit", "Orders", "Stock", "orders.xsd", "items.xsd")), exported.toString());
        // Shop is left out, although Orders and Stock under it are exported.
        assertFalse(exported.contains("Shop"), exported.toString());
    }

    static List<String> names(Document doc, String tag) {
        NodeList l = doc.getElementsByTagName(tag);
        List<String> r = new ArrayList<>();
        for (int i = 0; i < l.getLength(); i++) {
            r.add(((Element) l.item(i)).getAttribute("name"));
        }
        return r;
    }

    @Test
    void b3EditsFieldsIncludingAnEncryptedOneAndAReference() throws Exception {
        // Giving description as a property keeps the edit target from reading it from standard
        // input, which b8 does.
        run(Map.of("description", "Warehouse stock"), "edit");
        EntityStore es = store();
        Entity stock = find(es, STOCK);
        assertEquals("Warehouse stock", stock.getStringValue("description"));
        assertEquals(List.of("shop", "stock"), new ArrayList<>(stock.getStringValues("tags")));
        // password is stored encrypted; decrypting it with the passphrase the build used gives
        // back the plain text.
        byte[] plain = new PasswordCipher("secret".toCharArray()).decrypt(stock.getEncryptedValue("password"));
        assertEquals("stock-service-secret", new String(plain, StandardCharsets.UTF_8));
        // edit repoints the policy's single service reference from Orders, where load left it, to
        // Stock.
        assertEquals(stock.getPK(), find(es, POLICY).getReferenceValue("service"));
    }

    @Test
    void b4ForceDeletesASubtreeAndCutsTheReferencesToIt() throws Exception {
        run(Map.of(), "delete");
        EntityStore es = store();
        assertNull(find(es, SHOP));
        // The ** pattern matches the repository and everything below it; only the repository
        // itself is left.
        assertTrue(new ShorthandKeyFinder(es).getEntities("/[WebServiceRepository]**").size() == 1);
        Entity policy = find(es, POLICY);
        assertEquals(EntityStore.ES_NULL_PK, policy.getReferenceValue("service"));
        // allMatch also holds for an empty list, which is what cutting both entries gives if they
        // are removed as in the next test.
        assertTrue(policy.getReferences("services").stream().allMatch(EntityStore.ES_NULL_PK::equals));
    }

    @Test
    void forceDeleteCutsSingleAndMultiValuedReferences() throws Exception {
        Project p = run(Map.of(), "load");
        ForceDeleteEntityTask delete = new ForceDeleteEntityTask();
        // The task gets the project that ran load and resolves its key there.
        delete.setProject(p);
        delete.setKey("ordersService");
        delete.execute();
        EntityStore es = store();
        assertNull(find(es, ORDERS));
        assertNull(find(es, ORDERS + "/[Schema]URL=orders.xsd"));
        Entity policy = find(es, POLICY);
        assertEquals(EntityStore.ES_NULL_PK, policy.getReferenceValue("service"));
        // The single reference is set to ES_NULL_PK, while the multi-valued one loses the Orders
        // entry and keeps Stock.
        assertEquals(List.of(find(es, STOCK).getPK()), new ArrayList<>(policy.getReferences("services")));
    }

    @Test
    void b5FindsEntitiesAndLogsTheShorthandKeys() throws Exception {
        run(Map.of(), "find");
        // This keeps the text after "[traceshortcuts] N. " on each line, and only the results that
        // start with /, which are the keys.
        List<String> keys = log.toString().lines().filter(l -> l.contains("[traceshortcuts] "))
                .map(l -> l.replaceFirst(".*\\[traceshortcuts\\] \\d+\\. ", "")).filter(l -> l.startsWith("/"))
                .collect(Collectors.toList());
        // There are 9 keys: the root first, then the tree as the log lists it, with the policy
        // last at index 8.
        assertEquals(9, keys.size(), log.toString());
        assertEquals(List.of("/", "/[WebServiceRepository]name=Web Services", SHOP, ORDERS), keys.subList(0, 4));
        assertEquals(POLICY, keys.get(8));
        EntityStore es = store();
        for (String k : keys) {
            // Each logged key resolves to exactly one entity, so none of them is ambiguous.
            assertEquals(1, new ShorthandKeyFinder(es).getEntities(k).size(), k);
        }
        assertTrue(log.toString().contains("Found 1 referring entities"), log.toString());
    }

    @Test
    void b6WritesTheRepeatedSchemasToSchemasCsv() throws Exception {
        fork("schemas");
        // records end in CRLF; five columns, the last the MD5 digest in hex
        List<String> lines = List.of(Files.readString(dir.resolve("Schemas.csv")).split("\r\n"));
        // split drops a trailing empty string after the last CRLF, so 2 means exactly two records.
        assertEquals(2, lines.size(), lines.toString());
        assertTrue(lines.get(0).matches("items\\.xsd, 1, (\\d+), (\\d+), [0-9a-f]{32}"), lines.get(0));
        assertTrue(lines.get(1).matches("orders\\.xsd, 2, (\\d+), (\\d+), [0-9a-f]{32}"), lines.get(1));
    }

    @Test
    void b7TracesToARollingFile() throws Exception {
        // Targets run in the order given, trace then find. A 2048-byte size makes the trace roll
        // over into es-example.trc.1, checked next.
        fork("-Dtrace.dir=" + dir, "-Dtrace.size=2048", "-Dtrace.console=false", "trace", "find");
        Path rolled = dir.resolve("es-example.trc.1");
        assertTrue(Files.size(rolled) <= 2048);
        List<String> lines;
        try (Stream<Path> files = Files.list(dir)) {
            // The current and rolled trace files are searched together, since a wanted line can be
            // in either.
            lines = files.filter(f -> f.getFileName().toString().startsWith("es-example.trc"))
                    .flatMap(f -> readLines(f).stream()).collect(Collectors.toList());
        }
        assertTrue(lines.stream().anyMatch(l -> l.matches("INFO .* \\[es-example\\] +Target \"find\" started\\.")), lines.toString());
        assertTrue(lines.stream().anyMatch(l -> l.matches("INFO .*8\\. /\\[Policy\\]name=Audit")), lines.toString());
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("DEBUG ")), "level DEBUG");
        // Every rolled line begins with a level or with whitespace, as continuation lines of a
        // stack trace do.
        assertTrue(readLines(rolled).stream().allMatch(l -> l.matches("(FATAL|ERROR|INFO|DEBUG) .*|\\s.*")));
    }

    /**
     * IOException is wrapped so the method can be used inside a stream lambda.
     */
    static List<String> readLines(Path f) {
        try {
            return Files.readAllLines(f);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void b8PromptsForAValueIntoAProperty() throws Exception {
        InputStream in = System.in;
        // Without a description property, edit reads it from standard input; System.in is swapped
        // for one line of input and restored in finally.
        System.setIn(new ByteArrayInputStream("Warehouse stock\n".getBytes(StandardCharsets.UTF_8)));
        try {
            Project p = run(Map.of(), "edit");
            assertEquals("Warehouse stock", p.getProperty("description"));
        } finally {
            System.setIn(in);
        }
        // The prompted value reached the store, not only the project property.
        assertEquals("Warehouse stock", find(store(), STOCK).getStringValue("description"));
    }

    @Test
    void connectionReportsAWrongPassphraseAndRefusesANonFileStore() throws Exception {
        // This runs first so the store file exists, holding an encrypted field.
        run(Map.of("description", "x"), "edit");
        for (String pass : new String[] { "secret", "wrong" }) {
            ESConnectionDataType c = new ESConnectionDataType();
            c.setProject(project(Map.of()));
            c.setUrl("file:" + dir.resolve("store.xml"));
            c.setPassphrase(pass);
            c.getEntityStore();
            // A wrong passphrase is logged as Invalid passphrase while getEntityStore still
            // returns normally. log is shared by both passes, so the right passphrase must be
            // checked first, before any such line is written.
            assertEquals(pass.equals("wrong"), log.toString().contains("Invalid passphrase"), pass + ": " + log);
        }
        Project p = project(Map.of());
        ESConnectionDataType http = new ESConnectionDataType();
        http.setProject(p);
        http.setUrl("http://localhost/store.xml");
        // A non-file URL added as the project's store reference: the import fails with the
        // not-connected message rather than another error.
        p.addReference("store", http);
        ImportTask imp = new ImportTask();
        imp.setProject(p);
        imp.setFileName(new File(RESOURCES, "ant/es-example-data.xml").getPath());
        BuildException e = assertThrows(BuildException.class, imp::execute);
        assertEquals("Not connected to entitystore", e.getMessage());
    }
}
