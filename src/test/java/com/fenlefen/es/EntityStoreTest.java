/*
 * Checks that the entity store refuses three changes that would break it and leaves both the file
 * and the in-memory store as they were. The test imports the example types and data into a store
 * file in a temporary directory, then tries to delete a referenced entity, to import an entity
 * holding a reference to a missing id, and to add a clashing Policy under the root. After each of
 * these is refused, the file text must match the snapshot taken before, and a reopened store as
 * well as the original must still show the old data and not the new entity.
 */
package com.fenlefen.es;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fenlefen.es.util.ShorthandKeyFinder;

/** The store rules the Ant tasks (B1-B4) rest on: changes that would break the store are refused and change nothing. */
class EntityStoreTest {

    /**
     * The path is relative, so the test must run from the directory that holds "001_fenlefen".
     */
    static final String DIR = "001_fenlefen/src/main/resources/ant/";
    /**
     * Shorthand key path, read by ShorthandKeyFinder, that leads to the Orders web service through
     * its repository and group.
     */
    static final String ORDERS = "/[WebServiceRepository]name=Web Services/[WebServiceGroup]name=Shop/[WebService]name=Orders";

    @TempDir
    Path dir;

    /**
     * Gets a store for a file URL inside the temporary directory and connects it; each call gives
     * a store that reads the current file contents.
     */
    EntityStore open() throws Exception {
        String url = "file:" + dir.resolve("store.xml");
        EntityStore es = EntityStoreFactory.getInstance().getEntityStoreForURL(url);
        es.connect(url, new Properties());
        return es;
    }

    @Test
    void refusesChangesThatBreakTheStoreAndKeepsTheFile() throws Exception {
        EntityStore es = open();
        // The type definitions are imported before the data, since the data's entities need those
        // types.
        for (String f : new String[] { "es-example-types.xml", "es-example-data.xml" }) {
            try (InputStream in = new FileInputStream(DIR + f)) {
                es.importData(in);
            }
        }
        // Snapshot of the file text before any refused change, compared again at the end.
        String before = Files.readString(dir.resolve("store.xml"));
        Entity orders = new ShorthandKeyFinder(es).getEntity(ORDERS);

        // Orders is referred to by other entities, so deleting it must fail with a message that
        // names the referrers.
        EntityStoreException refused = assertThrows(EntityStoreException.class, () -> es.deleteEntity(orders.getPK()));
        assertTrue(refused.getMessage().contains("referred to by"), refused.getMessage());

        // The "service" field refers to id 99, which no entity in this document or store has.
        String dangling = "<entityStoreData><entity type='Policy' parent='/'><field name='name'><value>New</value></field>"
                + "<field name='service'><value ref='99'/></field></entity></entityStoreData>";
        assertThrows(EntityStoreException.class,
                () -> es.importData(new ByteArrayInputStream(dangling.getBytes(StandardCharsets.UTF_8))));

        Entity twin = new Entity(es.getTypeForName("Policy"));
        twin.setStringField("name", "Audit");
        // Adding this Policy named "Audit" directly under the root is expected to be refused.
        assertThrows(EntityStoreException.class, () -> es.addEntity(es.getRootPK(), twin));

        // The file must be byte-for-byte unchanged after the three refusals.
        assertEquals(before, Files.readString(dir.resolve("store.xml")));
        EntityStore reopened = open();
        // A fresh store read from the file still has the Orders schema child and no "New" policy;
        // the check against `es` shows the failed import left nothing behind in memory either.
        assertNotNull(new ShorthandKeyFinder(reopened).getEntity(ORDERS + "/[Schema]URL=orders.xsd"));
        assertNull(new ShorthandKeyFinder(reopened).getEntity("/[Policy]name=New"));
        assertNull(new ShorthandKeyFinder(es).getEntity("/[Policy]name=New"));
    }
}
