package com.fenlefen.message.generator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.fenlefen.circuit.Message;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreFactory;

/** E1 build XML from a template: an entity field (with a selector), a message value and a generated ID. */
class MessageGeneratorTest {

    /**
     * Prefix x puts every node in urn:x as x:Name. entityField takes the entity's field value.
     * entityFieldMsgAttr takes the message attribute named by the field. class fills the node from
     * the generator. A node whose field is unset is left out.
     */
    static final String TEMPLATE = "<templates><messageTemplate ID='t'>"
        + "<namespace><value text='urn:x'/><prefix><value text='x'/></prefix></namespace>"
        + "<node name='Header'>"
        + "  <node name='Actor'><value entityField='actor'/></node>"
        + "  <node name='Body'><value entityFieldMsgAttr='bodyAttr'/></node>"
        + "  <node name='Id'><value class='com.fenlefen.message.generator.IDGenerator'/></node>"
        + "  <node name='Skipped'><value entityField='unset'/></node>"
        + "</node></messageTemplate></templates>";

    @TempDir
    Path dir;

    @Test
    void buildsAnElementFromTheTemplate() throws Exception {
        // A file-backed entity store inside the temporary directory.
        String url = "file:" + dir.resolve("store.xml");
        EntityStore store = EntityStoreFactory.getInstance().getEntityStoreForURL(url);
        store.connect(url, new Properties());
        // Type Gen is keyed by name. Field unset is declared but given no value, for the Skipped
        // node. actor holds a ${http.user} reference to be filled from the message.
        store.importData(new ByteArrayInputStream(("<entityStoreData>"
            + "<entityType name='Gen'><field name='name' type='string' cardinality='1' key='true'/>"
            + "<field name='actor' type='string' cardinality='?'/><field name='bodyAttr' type='string' cardinality='?'/>"
            + "<field name='unset' type='string' cardinality='?'/></entityType>"
            + "<entity type='Gen' parent='/'><field name='name'><value>g</value></field>"
            + "<field name='actor'><value>user ${http.user}</value></field>"
            + "<field name='bodyAttr'><value>payload</value></field></entity>"
            + "</entityStoreData>").getBytes(StandardCharsets.UTF_8)));
        // Only one Gen entity sits under the root, so the first child is it.
        Entity entity = store.getEntity(store.listChildren(store.getRootPK(), store.getTypeForName("Gen")).iterator().next());

        Message m = new Message(null, this);
        // Resolves ${http.user} in actor, giving "user alice".
        m.put("http.user", "alice");
        // bodyAttr holds "payload", so Body gets this attribute's value.
        m.put("payload", "hello");
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root = doc.createElement("root");
        doc.appendChild(root);
        new MessageGenerator(new ByteArrayInputStream(TEMPLATE.getBytes(StandardCharsets.UTF_8)), null, entity)
            .generateMessageFromTemplate("t", doc, root, m);

        // The outer template node is appended straight under root.
        Element header = (Element) root.getFirstChild();
        assertEquals("x:Header", header.getTagName());
        assertEquals("urn:x", header.getNamespaceURI());
        assertEquals("user alice", header.getElementsByTagName("x:Actor").item(0).getTextContent());
        assertEquals("hello", header.getElementsByTagName("x:Body").item(0).getTextContent());
        assertTrue(header.getElementsByTagName("x:Id").item(0).getTextContent().length() > 0);
        assertEquals(0, header.getElementsByTagName("x:Skipped").getLength());
        // Connecting to the file URL is expected to have written the store file.
        assertTrue(Files.exists(dir.resolve("store.xml")));
    }
}
