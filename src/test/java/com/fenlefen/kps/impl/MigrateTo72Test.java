/*
 * Writes a temporary XML entity store and checks what MigrateTo72 makes of it. The store combines
 * every entity type declared in the /conf/gateway.xml resource with a set of KDS types described
 * in shorthand, plus a Root entity wrapping the given children. The first test migrates a KDS tree
 * and checks the resulting KPS entities through ShorthandKeyFinder paths and references. It then
 * loads the result with KPS and checks aliases, store config and type properties. The second test
 * checks that a store which already has a KPSRoot keeps both roots.
 */
package com.fenlefen.kps.impl;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

import com.fenlefen.es.*;
import com.fenlefen.es.util.ShorthandKeyFinder;
import com.fenlefen.kps.Store;

/** G6 migrating a KDS configuration to KPS 7.2, then loading it. */
class MigrateTo72Test {
    /**
     * A fresh directory per test, holding es.xml and serving as the base for the file store's
     * path.
     */
    @TempDir
    Path dir;

    /**
     * Fields come before child entities inside the element; the id is written as an attribute.
     */
    static String e(String type, int id, String fields, String... children) {
        return "<entity type=\"" + type + "\" id=\"" + id + "\">" + fields + String.join("", children) + "</entity>";
    }

    static String f(String name, String value) {
        return "<field name=\"" + name + "\">" + (value.startsWith("@") ? "<value ref=\"" + value.substring(1) + "\"/>" : "<value>" + value.replace("<", "&lt;").replace(">", "&gt;") + "</value>") + "</field>";
    }

    /** A KDS store of type Token; each setting is "name=value". */
    static String store(int id, String identity, String impl, String... settings) {
        // Property ids are id*10 plus the length of the XML built so far. Store 20's first
        // property gets 200, and later ones get larger ids as props grows.
        String props = "";
        for (String p : settings) {
            // The split limit of 2 keeps any later "=" in the value. "objectGet=SELECT * FROM t
            // WHERE id = ?" keeps "SELECT * FROM t WHERE id = ?" whole.
            props += e("KDSProperty", id * 10 + props.length(), f("name", p.split("=", 2)[0]) + f("value", p.split("=", 2)[1]));
        }
        // Every store points at entity 11, the Token KDSType built in the first test.
        return e("KDSStore", id, f("identity", identity) + f("impl", "com.fenlefen.kps.storeImpl." + impl) + f("type", "@11"), props);
    }

    EntityStore open(String root) throws Exception {
        StringBuilder types = new StringBuilder();
        // (?s) lets a type body span lines, and the lazy .*? stops at the first closing tag. Both
        // self-closing and bodied entityType declarations are copied.
        Matcher m = Pattern.compile("(?s)<entityType name=\"[^\"]*\"( [^>]*)?(/>|>.*?</entityType>)").matcher(
            new String(getClass().getResourceAsStream("/conf/gateway.xml").readAllBytes(), "UTF-8"));
        while (m.find()) {
            types.append(m.group()).append('\n');
        }
        String kds = "";
        // Each string is a type name followed by fields. A trailing 1 means cardinality 1, ?
        // optional and * many, while "@X" makes the field a reference to type X.
        for (String t : new String[] { "KDSRoot name?", "KDSType identity1 description?", "KDSProperty name1 type? value?", "MetaRef refs*@Entity",
                "KDSStore identity1 impl1 description? type1@KDSType", "KDSAlias alias1 identity1" }) {
            String[] w = t.split(" ");
            kds += "<entityType name=\"" + w[0] + "\">";
            for (int i = 1; i < w.length; i++) {
                // Tracing "type1@KDSType": the name is cut at the first marker ("type"), the type
                // becomes "@KDSType", and the cardinality keeps only the markers ("1"). Only a
                // first field with cardinality 1 is a key, so KDSType.identity is a key but
                // KDSRoot.name is not.
                kds += "<field name=\"" + w[i].replaceAll("[1?*].*", "") + "\" type=\"" + (w[i].contains("@") ? w[i].replaceAll(".*@", "@") : "string")
                    + "\" cardinality=\"" + w[i].replaceAll("[^1?*]", "") + "\"" + (i == 1 && w[i].endsWith("1") ? " key=\"true\"" : "") + "/>";
            }
            kds += "</entityType>";
        }
        // The given root XML is placed inside the Root entity with id 1, after all type
        // declarations.
        Path file = Files.writeString(dir.resolve("es.xml"), "<entityStoreData>" + types + kds + "<entity type=\"Root\" id=\"1\">" + root + "</entity></entityStoreData>");
        EntityStore es = EntityStoreFactory.getInstance().getEntityStoreForURL(file.toUri().toString());
        // The store is opened with the same file URL it was looked up by.
        es.connect(file.toUri().toString(), new Properties());
        return es;
    }

    @Test
    void g6MigratesTypesStoresDataSourcesAndAliases() throws Exception {
        String type = "";
        // Four properties under type 11 with ids 5000 plus the accumulated length. Only scopes
        // gets a generic list type, checked after loading.
        for (String p : new String[] { "id", "owner", "secret", "scopes" }) {
            type += e("KDSProperty", 5000 + type.length(), f("name", p) + f("type", p.equals("scopes") ? "java.util.List<java.lang.String>" : "java.lang.String"));
        }
        // A processor whose class is not one of the two known processors. It is expected to
        // survive as a plain KPSProperty and to appear in the loaded store config as a parsed map.
        String audit = "processor2={\"className\":\"com.example.Audit\",\"level\":1}";
        // The DbConnection named Maria is what the dbConnectionName settings point at. MetaRef 4
        // refers to KDSRoot 10 and must end up referring to the new KPSRoot.
        EntityStore es = open(e("DbConnectionGroup", 2, f("name", "Database Connections"), e("DbConnection", 3, f("name", "Maria") + f("url", "jdbc:mysql://h/kps")))
            + e("MetaRef", 4, f("refs", "@10")) + e("KDSRoot", 10, "", e("KDSType", 11, f("identity", "Token"), type),
                store(20, "Tokens", "jpa.JpaStoreGeneric", "dbConnectionName=Maria", "key=id", "readKey=[\"id\"]", "indexes=[\"owner\"]",
                    "processor0={\"className\":\"com.fenlefen.kps.processorImpl.UUIDGenerator\",\"keyField\":\"id\"}",
                    "processor1={\"className\":\"com.fenlefen.kps.processorImpl.SecureProcessor\",\"secureProperties\":[\"secret\"]}", audit),
                store(30, "Lookup", "JDBCStore", "dbConnectionName=Maria", "objectGet=SELECT * FROM t WHERE id = ?"),
                store(40, "Files", "StoreImpl", "path=" + dir.resolve("kds/tokens.json"), "key=id"),
                store(50, "Certs", "CertStoreWrapper"), store(60, "ClientApplicationRegistry", "jpa.JpaStoreGeneric"), store(80, "Custom", "CustomStore"),
                e("KDSAlias", 70, f("alias", "tokens") + f("identity", "Tokens")), e("KDSAlias", 71, f("alias", "lookup") + f("identity", "Lookup")),
                e("KDSAlias", 72, f("alias", "files") + f("identity", "Files")), e("KDSAlias", 73, f("alias", "certs") + f("identity", "Certs"))));
        new MigrateTo72(es).migrate();

        ShorthandKeyFinder k = new ShorthandKeyFinder(es);
        // Migrated stores are expected under a package named Imported, in a store group named
        // Stores.
        String pkg = "/[KPSRoot]name=Key Property Stores/[KPSPackage]name=Imported";
        Entity tokens = k.getEntity(pkg + "/[KPSStoreGroup]name=Stores/[KPSReadWriteStore]name=Tokens");
        assertEquals(List.of("id", "[tokens]", "[id]", "[owner]", "[id]", "[secret]"), List.of(tokens.getStringValue("key"),
            "" + tokens.getStringValues("aliases"), "" + tokens.getStringValues("readKey"), "" + tokens.getStringValues("indexes"),
            "" + tokens.getStringValues("autoGenerated"), "" + tokens.getStringValues("encrypted")));
        // The first KPSProperty child is expected to be the audit processor, its name and value
        // rejoined with "=".
        Entity p = es.getEntity(es.listChildren(tokens.getPK(), es.getTypeForName("KPSProperty")).iterator().next());
        assertEquals(audit, p.getStringValue("name") + "=" + p.getStringValue("value"));
        // The data source's reference field is spelled "dbConnecton"; the chain must lead back to
        // the DbConnection named Maria.
        assertEquals("Maria", es.getEntity(es.getEntity(tokens.getReferenceValue("dataSource")).getReferenceValue("dbConnecton")).getStringValue("name"));
        // A JDBCStore becomes a KPSDatabaseReadStore, with objectGet carried over as getQuery.
        assertEquals("SELECT * FROM t WHERE id = ?", k.getEntity(pkg + "/[KPSStoreGroup]name=Stores/[KPSDatabaseReadStore]name=Lookup").getStringValue("getQuery"));
        Entity files = es.getEntity(k.getEntity(pkg + "/[KPSStoreGroup]name=Stores/[KPSReadWriteStore]name=Files").getReferenceValue("dataSource"));
        // The file store's path kds/tokens.json yields a data source whose directory is the
        // parent, kds.
        assertEquals(dir.resolve("kds").toString(), files.getStringValue("directory"));
        assertTrue(es.listChildren(es.getRootPK(), es.getTypeForName("KDSRoot")).isEmpty());
        // The MetaRef that pointed at the old KDSRoot now holds the primary key of the new
        // KPSRoot.
        assertEquals(k.getEntity("/[KPSRoot]name=Key Property Stores").getPK(), es.getEntity(k.getEntities("/[MetaRef]").get(0).getPK()).getReferenceValue("refs"));

        KPS kps = new KPS(es);
        kps.load();
        // Only three aliases load, so the "certs" alias, whose store uses CertStoreWrapper, is not
        // expected after migration.
        assertEquals(List.of("files", "lookup", "tokens"), kps.getAliases().stream().sorted().toList());
        Store t = kps.getStore("tokens");
        assertEquals("com.fenlefen.kps.storeImpl.jpa.JpaStoreGeneric", t.getImplId());
        // The JSON value of the setting is parsed, so level comes back as the Integer 1.
        assertEquals(Map.of("className", "com.example.Audit", "level", 1), t.getConfig().get("processor2"));
        assertEquals(List.of("java.lang.String", "java.util.List<java.lang.String>"),
            List.of(t.getType().getProperties().get("owner"), t.getType().getProperties().get("scopes")));
    }

    @Test
    void leavesAConfigurationWithKpsAlone() throws Exception {
        // Both roots sit directly under Root, and neither has content.
        EntityStore es = open(e("KDSRoot", 10, "") + e("KPSRoot", 11, f("name", "Key Property Stores")));
        new MigrateTo72(es).migrate();
        // Migration is skipped when a KPSRoot exists, so the KDSRoot remains and no second KPSRoot
        // appears.
        assertEquals(1, es.listChildren(es.getRootPK(), es.getTypeForName("KDSRoot")).size());
        assertEquals(1, es.listChildren(es.getRootPK(), es.getTypeForName("KPSRoot")).size());
    }
}
