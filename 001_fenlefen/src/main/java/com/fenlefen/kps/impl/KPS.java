/*
 * Builds the key-value store configuration from an entity store into a Model. It starts at a
 * KPSRoot entity, walks each KPSPackage under it, and loads the package's types before its stores,
 * because each store looks up its type by package-qualified id. Each store gets a property map
 * assembled from its data source, its keys, its processors and its package, and its aliases are
 * registered. After all packages load, Cassandra-backed stores get their schemas initialised
 * unless the model is config-only. configure must run first: it sets the entity store and root,
 * and it puts the password cipher into the model context that createEncoder and Cassandra password
 * decryption read.
 */
package com.fenlefen.kps.impl;

import com.fenlefen.circuit.cache.CacheContainer;
import com.fenlefen.common.Config;
import com.fenlefen.common.Dictionary;
import com.fenlefen.common.apiserver.service.CoreServiceRegistry;
import com.fenlefen.common.crypto.PasswordCipher;
import com.fenlefen.common.ldap.Credentials;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.config.LoadableModule;
import com.fenlefen.el.Selector;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.UnknownTypeException;
import com.fenlefen.kps.Context;
import com.fenlefen.kps.CreateObjectFailure;
import com.fenlefen.kps.CurrentPlatform;
import com.fenlefen.kps.Encoder;
import com.fenlefen.kps.Factory;
import com.fenlefen.kps.LoadFailure;
import com.fenlefen.kps.Model;
import com.fenlefen.kps.Platform;
import com.fenlefen.kps.Store;
import com.fenlefen.kps.Type;
import com.fenlefen.kps.admin.AdminAsync;
import com.fenlefen.kps.admin.Schema;
import com.fenlefen.kps.json.Json;
import com.fenlefen.kps.storeImpl.cassandra.CassandraSchema;
import com.fenlefen.kps.storeImpl.cassandra.CassandraStore;
import com.fenlefen.persistence.kps.KPSInstanceProvider;
import com.fenlefen.persistence.kps.KPSInterface;
import com.fenlefen.runtime.interfaces.ServiceHelper;
import com.fenlefen.runtime.interfaces.ServiceInfo;
import com.fenlefen.store.cert.CertStore;
import com.fenlefen.trace.Trace;

import java.io.File;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.ehcache.Cache;

import org.apache.commons.lang.StringUtils;

public class KPS extends KPSInstanceProvider implements LoadableModule, Platform, KPSInterface {

    /**
     * Set either by the EntityStore constructor or by configure. load reads it, so load called
     * after only the no-arg constructor fails, and that failure is wrapped in a LoadFailure.
     */
    private EntityStore es;
    private Entity root;
    /**
     * Replaced in configure by a Model built on a Context that holds passwordCipher, confDir and
     * entityStore. Before that, it is the bare Model from the no-arg constructor.
     */
    private Model model;

    static {
        // Runs once, when the class is first initialised, so the resolver is registered with
        // Selector before any instance exists.
        Selector.addResolver(new KPSResolver());
    }

    public Encoder createEncoder() throws GeneralSecurityException {
        // Reuses the PasswordCipher held by the EncoderImpl that configure stored in the context
        // and wraps it in a new EncoderImpl. This depends on configure having stored that entry.
        EncoderImpl encoder = (EncoderImpl) model.getContext().get().get("passwordCipher");
        PasswordCipher cipher = encoder.getPasswordCipher();
        return new EncoderImpl(cipher);
    }

    public Encoder createEncoder(String passphrase) throws GeneralSecurityException {
        return new EncoderImpl(passphrase);
    }

    public Cache getCache(String cacheName) {
        return CacheContainer.getInstance().getCache(cacheName);
    }

    public Store get(String alias) {
        // Returns null for an unknown alias without logging anything. getStore does the same
        // lookup but logs an error.
        return model.getAliases().get(alias);
    }

    public void start() {
    }

    public static KPSInterface getInstance() {
        return KPSInstanceProvider.get();
    }

    public Model getModel() {
        return model;
    }

    public Store getStore(String alias) {
        Store result = model.getAliases().get(alias);
        if (result == null) {
            Trace.error("KPS Table with alias: " + alias + " does not exist.");
        }
        return result;
    }

    public Set<String> getAliases() {
        return model.getAliases().keySet();
    }

    public KPS() throws EntityStoreException {
        // Registers this instance as the current platform before the model field is assigned.
        CurrentPlatform.setPlatform(this);
        this.model = new Model();
    }

    public KPS(EntityStore entityStore) throws EntityStoreException {
        this();
        this.es = entityStore;

        // Only the first KPSRoot child of the entity store root is used. If there are none,
        // construction fails with an EntityStoreException.
        Collection<ESPK> roots = es.listChildren(es.getRootPK(), es.getTypeForName("KPSRoot"));

        if (!roots.isEmpty()) {
            root = es.getEntity(roots.iterator().next());
        } else {
            throw new EntityStoreException("KPS ROOT object does not exist in the entity store.");
        }
    }

    public void unload() {
        // The finally block destroys the shared Cassandra client even if listing the stores
        // throws.
        try {
            for (Store store : model.getStores().values()) {
                try {
                    // A store that fails to disconnect is logged, and the loop goes on to the
                    // remaining stores.
                    store.disconnect();
                } catch (Exception e) {
                    Trace.error("Failed to disconnect from store: " + store.getIdentity(), e);
                }
            }
        } finally {
            CassandraStore.destroyCassandraClient();
        }
    }

    public void load(LoadableModule parent, String entityType) {
    }

    public void configure(ConfigContext pack, Entity object) throws EntityStoreException {

        // Registered first, so getInstance returns this object even if loading below fails.
        KPSInstanceProvider.set(this);

        this.es = pack.getStore();
        this.root = object;

        Context context = new Context();

        if (pack.getCipher() == null) {
            // A missing cipher is only logged. The EncoderImpl below is still built with the null
            // cipher.
            Trace.error("Password cipher is not set!");
        }

        context.get().put("passwordCipher", new EncoderImpl(pack.getCipher()));
        File confDir = new File(Config.getUserConf(), "kps");

        if (!confDir.exists()) {
            // mkdir creates only the last directory level, so the user configuration directory
            // must already exist for kps to be created inside it.
            confDir.mkdir();
        }

        context.get().put("confDir", confDir);
        context.get().put("entityStore", es);

        // The model is built only after every context entry is in place, so stores created during
        // load can find them.
        model = new Model(context);

        try {
            load();
        } catch (LoadFailure e) {
            Trace.error("Failed to load kps from entity store", e);
        }
    }

    public void load() throws LoadFailure {
        // Clearing first lets repeated calls rebuild the model from scratch instead of adding to
        // earlier types, stores and aliases.
        model.clear();
        Trace.info("Loading KPS configuration.");
        try {
            Collection<ESPK> packagePKs = es.listChildren(root.getPK(), es.getTypeForName("KPSPackage"));
            for (ESPK packagePK : packagePKs) {
                Entity packageEntity = es.getEntity(packagePK);
                String packageName = packageEntity.getStringValue("name");
                if (Trace.isDebugEnabled()) {
                    Trace.debug("Loading package: " + packageName);
                }
                Trace.indentEnter();
                try {
                    // Types must be loaded before stores, because loadStores looks up each store's
                    // type in model.getTypes().
                    loadTypes(packagePK, packageName);
                } finally {
                    Trace.indentLeave();
                }
                Trace.indentEnter();
                try {
                    loadStores(packageEntity);
                } finally {
                    Trace.indentLeave();
                }
            }
            // The schema setup and the change check are skipped entirely when the model is
            // config-only.
            if (!model.isConfigOnly()) {
                initialiseCassandraSchema();
                Schema.checkForChanges(model.getStores().values());
            }
        } catch (Exception e) {
            // Any exception here, including one from schema initialisation, becomes a LoadFailure.
            // Errors in a single type or store are caught inside loadTypes and loadStores and do
            // not reach this point.
            throw new LoadFailure(e);
        }
    }

    public void shutdown() {
        CassandraStore.destroyCassandraClient();
        AdminAsync.shutdown();
    }

    private void initialiseCassandraSchema() throws CreateObjectFailure {
        // Create proxy store with the same data source, so one schema instance can catch up all these
        // stores.
        Collection<Store> cassandraStores = getCassandraStores();
        if (cassandraStores.isEmpty())
            return;
        // The schema store is built from the first Cassandra store found. It is appended to the
        // list returned by getCassandraStores, which is a new list, so the model's own stores are
        // not changed.
        Store schemaStore = Schema.createSchemaStore(cassandraStores.iterator().next());
        cassandraStores.add(schemaStore);
        try {
            new CassandraSchema().initSchemas(cassandraStores);
        } finally {
            // The schema store is disconnected even if initSchemas throws. The summary is printed
            // only when initialisation succeeds.
            schemaStore.disconnect();
        }
        CassandraSchema.summary();
    }

    private Collection<Store> getCassandraStores() {
        Collection<Store> result = new ArrayList<Store>();
        for (Store store : model.getStores().values())
            if (store.getClass().getName().equals("com.fenlefen.kps.storeImpl.cassandra.CassandraStore"))
                result.add(store);
        return result;
    }

    private void loadTypes(ESPK packagePK, String packageName) throws UnknownTypeException,
            EntityStoreException {
        // Only the first KPSTypeGroup of the package is read. If the package has none, it
        // contributes no types.
        ESPK firstChild = getFirstChild(packagePK, "KPSTypeGroup");
        if (firstChild == null) {
            return;
        }

        Collection<ESPK> typePKs = es.listChildren(firstChild, es.getTypeForName("KPSType"));
        for (ESPK typePK : typePKs) {
            Entity entity = es.getEntity(typePK);
            // A package "p" with type "t" gives the identity "p_t".
            String identity = getId(packageName, entity.getStringValue("name"));
            Trace.debug("Creating type: " + identity);
            try {
                Map<String, Object> properties = new HashMap<String, Object>();

                Collection<ESPK> propertyPKs = es.listChildren(typePK, es.getTypeForName("KPSTypeProperty"));

                for (ESPK propertyPK : propertyPKs) {
                    Entity e = es.getEntity(propertyPK);
                    String ptype = e.getStringValue("type");
                    String pkey = e.getStringValue("key");
                    String pvalue = e.getStringValue("value");

                    if (StringUtils.isNotEmpty(pkey)) {
                        // Builds a generic-style type string. Type "map" with key "string" and
                        // value "int" becomes "map<string,int>". Type "list" with only the value
                        // "string" becomes "list<string>". With neither set, the type is used
                        // unchanged.
                        ptype = ptype + "<" + pkey + "," + pvalue + ">";
                    } else if (StringUtils.isNotEmpty(pvalue)) {
                        ptype = ptype + "<" + pvalue + ">";
                    }

                    // If two properties share a name, the later one replaces the earlier in the
                    // map.
                    properties.put(e.getStringValue("name"), ptype);
                }
                Type type = Factory.createType(identity, entity.getStringValue("description"), properties);
                model.addType(type);
            } catch (Exception e) {
                // A type that fails is logged and skipped, and stores that reference it later get
                // a null type.
                Trace.error("Failed to load KPS type: " + identity, e);
            }
        }
    }

    private void loadStores(Entity packageEntity) throws UnknownTypeException, EntityStoreException {
        String packageName = packageEntity.getStringValue("name");

        ESPK firstChild = getFirstChild(packageEntity.getPK(), "KPSStoreGroup");
        if (firstChild == null) {
            return;
        }

        Collection<ESPK> storePKs = es.listChildren(firstChild, es.getTypeForName("KPSStore"));
        for (ESPK storePK : storePKs) {
            Entity storeEntity = es.getEntity(storePK);

            String identity = getId(packageName, storeEntity.getStringValue("name"));
            Trace.debug("Creating Store: " + identity);
            try {
                String description = storeEntity.getStringValue("description");

                // The referenced type's name is qualified with this store's own package name
                // before the lookup.
                String typeName = es.getEntity(storeEntity.getReferenceValue("type")).getStringValue("name");
                String typeId = getId(packageName, typeName);

                // The result is null if that type failed to load, and the null is passed on to
                // createStore.
                Type type = model.getTypes().get(typeId);

                // Throws when neither the store nor the package names a data source. The catch
                // below then skips the store.
                Entity dataSource = getDataSource(packageEntity, storeEntity);

                String impl = getImpl(storeEntity, dataSource);

                Map<String, Object> properties = new HashMap<String, Object>();

                // Properties are added in this order: data source, keys, other properties,
                // package, internal, cache. Later puts win, so developer properties can override
                // data-source and key entries, while package and internal always override
                // developer ones.
                createDataSourceProperties(dataSource, properties);

                createKeyProperties(identity, storeEntity, properties);

                createOtherProperties(identity, storeEntity, properties);

                properties.put("package", packageName);
                properties.put("internal", packageEntity.getBooleanValue("internal"));

                createCacheProperty(packageEntity, properties);

                model.createStore(impl, identity, description, type, properties);

                String packageAliasPrefix = packageEntity.getStringValue("alias");
                // With a package alias of "ab_" and a store alias of "x", the full alias is
                // "ab_x". An empty or null prefix leaves the alias unchanged.
                if (StringUtils.isEmpty(packageAliasPrefix)) {
                    packageAliasPrefix = "";
                }

                for (String alias : storeEntity.getStringValues("aliases")) {
                    String fullAlias = packageAliasPrefix + alias;
                    model.addAlias(fullAlias, model.getStores().get(identity));
                    Trace.debug("Alias: " + fullAlias + " -> " + identity);
                }

            } catch (Exception e) {
                // Each store's failure is logged, and loading continues with the package's
                // remaining stores.
                Trace.error("Failed to load KPS store: " + identity, e);
            }
        }
    }

    private void createCacheProperty(Entity packageEntity, Map<String, Object> properties) throws EntityStoreException {
        ESPK cachePK = packageEntity.getReferenceValue("cache");

        // A null reference means the package has no cache, and then no cacheName is set.
        if (!EntityStore.ES_NULL_PK.equals(cachePK)) {
            Entity cache = es.getEntity(cachePK);
            properties.put("cacheName", cache.getStringValue("name"));
        }
    }

    private Entity getDataSource(Entity packageEntity, Entity storeEntity) throws EntityStoreException {

        ESPK dataSourcePK = storeEntity.getReferenceValue("dataSource");

        // The store's own data source takes precedence, and the package's is used only as a
        // fallback.
        if (EntityStore.ES_NULL_PK.equals(dataSourcePK)) {
            dataSourcePK = packageEntity.getReferenceValue("dataSource");
        }

        if (EntityStore.ES_NULL_PK.equals(dataSourcePK)) {
            throw new EntityStoreException(
                    "A data source has not been specified for this store or for the store package.");
        }

        Entity storeds = es.getEntity(dataSourcePK);

        return storeds;
    }

    private String getId(String packageName, String name) {
        // Store and type identities share this format, which is how loadStores matches a store to
        // its type.
        return packageName + "_" + name;
    }

    private void createKeyProperties(String identity, Entity storeEntity, Map<String, Object> properties)
            throws EntityStoreException {

        // A key is recorded only when it is non-empty. A KPSReadWriteStore without one is rejected
        // below.
        if (storeEntity.containsKey("key")) {
            String key = storeEntity.getStringValue("key");
            if (StringUtils.isNotEmpty(key)) {
                properties.put("key", key);
            }
        }

        if (storeEntity.getType().getName().equals("KPSReadWriteStore")) {
            if (StringUtils.isEmpty((String) properties.get("key"))) {
                throw new EntityStoreException("You must specify a primary key for the table: " + identity);
            }
        }

        if (storeEntity.containsKey("readKey")) {
            List<String> readKey = getPropertyList(storeEntity, "readKey");

            // readKey and indexes are added only when at least one non-blank entry remains.
            if (!readKey.isEmpty()) {
                properties.put("readKey", readKey);
            }
        }

        if (storeEntity.containsKey("indexes")) {
            List<String> indexes = getPropertyList(storeEntity, "indexes");

            if (!indexes.isEmpty()) {
                properties.put("indexes", indexes);
            }
        }

    }

    @SuppressWarnings("unchecked")
    private void createOtherProperties(String identity, Entity storeEntity, Map<String, Object> properties)
            throws EntityStoreException {

        Map<String, Object> devProperties = new HashMap<String, Object>();
        // Each KPSProperty child contributes a name and value string pair. Duplicate names keep
        // the last value.
        Collection<ESPK> propertyPKs = es.listChildren(storeEntity.getPK(), es.getTypeForName("KPSProperty"));
        for (ESPK propertyPK : propertyPKs) {
            Entity e = es.getEntity(propertyPK);
            String name = e.getStringValue("name");
            String value = e.getStringValue("value");
            devProperties.put(name, value);
        }
        // The processorN entries are cast to maps further down, so after this call they must be
        // maps rather than strings.
        new Json().fromJsonProperties(devProperties, null);
        // Process the fancier properties
        List<Map<String, Object>> processors = new ArrayList<Map<String, Object>>();

        // Build processor from propertyMap
        if (storeEntity.containsKey("autoGenerated")) {
            List<String> autoGenerated = getPropertyList(storeEntity, "autoGenerated");
            if (!autoGenerated.isEmpty()) {
                for (String prop : autoGenerated) {
                    Map<String, Object> processor = new HashMap<String, Object>();
                    processor.put("className", "com.fenlefen.kps.processorImpl.UUIDGenerator");
                    processor.put("keyField", prop);
                    processors.add(processor);
                }
            }
        }

        // Add previous processors
        for (int index = 0;; index++) {
            // Collects processor0, processor1 and so on, stopping at the first missing index. With
            // processor0 and processor2 defined, only processor0 is taken, and processor2 stays
            // behind to be copied later under its own name.
            String key = "processor" + index;
            Object o = devProperties.get(key);
            if (o == null) {
                break;
            }
            processors.add((Map<String, Object>) o);
            devProperties.remove(key);
        }

        // Build processor from propertyMap
        if (storeEntity.containsKey("encrypted")) {
            List<String> encrypted = getPropertyList(storeEntity, "encrypted");
            if (!encrypted.isEmpty()) {
                String pk = (String) properties.get("key");
                if (StringUtils.isNotEmpty(pk)) {
                    for (String enc : encrypted) {
                        // The primary key cannot be encrypted, so naming it among the encrypted
                        // fields rejects the whole store.
                        if (pk.equals(enc)) {
                            throw new EntityStoreException("The property: " + pk
                                    + " can not be encrypted in table: " + identity
                                    + " as it is a primary key.");
                        }
                    }
                }

                // A single SecureProcessor covers every encrypted field. It is appended last and
                // receives its own copy of the list.
                Map<String, Object> processor = new HashMap<String, Object>();
                processor.put("className", "com.fenlefen.kps.processorImpl.SecureProcessor");
                processor.put("secureProperties", new ArrayList<String>(encrypted));
                processors.add(processor);
            }
        }

        // Add processors to properties
        for (int index = 0; index < processors.size(); index++) {
            Map<String, Object> processor = processors.get(index);
            properties.put("processor" + index, processor);
        }

        // Add other properties
        properties.putAll(devProperties);

        if (storeEntity.containsKey("getQuery")) {
            // getQuery is copied whenever the attribute exists, even if its value is empty.
            properties.put("getQuery", storeEntity.getStringValue("getQuery"));
        }
    }

    private List<String> getPropertyList(Entity storeEntity, String propertyName) {
        List<String> result = new ArrayList<String>();

        // A null collection gives an empty list. Entries that are null, empty or whitespace-only
        // are dropped.
        Collection<String> properties = storeEntity.getStringValues(propertyName);
        if (properties != null) {
            for (String property : properties) {
                if (StringUtils.isNotEmpty(property) && StringUtils.isNotBlank(property)) {
                    result.add(property);
                }
            }
        }

        return result;
    }

    private void createDataSourceProperties(Entity dataSource, Map<String, Object> properties) throws EntityStoreException {
        // Only the three data source types below add properties. Any other type adds none.
        String dataSourcetype = dataSource.getType().getName();

        if (dataSourcetype.equals("KPSFileDataSource")) {
            String path = dataSource.getStringValue("directory");
            // The directory may contain ${...} variables. pathIsFile is TRUE only when the
            // resolved path names an existing regular file.
            path = resolve(path);
            properties.put("path", path);
            if (path != null) {
                if (new File(path).isFile()) {
                    Trace.debug("The configured KPS directory file, switching to file: " + path);
                    properties.put("pathIsFile", Boolean.TRUE);
                } else {
                    properties.put("pathIsFile", Boolean.FALSE);
                }
            } else {
                properties.put("pathIsFile", Boolean.FALSE);
            }
        } else if (dataSourcetype.equals("KPSDatabaseDataSource")) {
            ESPK dbConnectionRef = dataSource.getReferenceValue("dbConnecton");
            // The connection is recorded by the name read from the referenced entity rather than
            // by its reference.
            String dbConnectionName = es.getEntity(dbConnectionRef).getStringValue("name");
            properties.put("dbConnectionName", dbConnectionName);
            properties.put("openjpa.BrokerImpl", "non-finalizing");
        } else if (dataSourcetype.equals("KPSCassandraDataSource")) {
            properties.put("readConsistencyLevel", dataSource.getStringValue("readConsistencyLevel"));
            properties.put("writeConsistencyLevel", dataSource.getStringValue("writeConsistencyLevel"));

            try {
                // Every CassandraSettings entity under the entity store root is read in turn. If
                // there are several, later ones overwrite the properties set by earlier ones.
                Collection<ESPK> packagePKs = es.listChildren(es.getRootPK(),
                        es.getTypeForName("CassandraSettings"));
                for (ESPK packagePK : packagePKs) {
                    Entity settingsEntity = es.getEntity(packagePK);
                    if (settingsEntity.containsKey("keySpace")) {
                        String keySpace = settingsEntity.getStringValue("keySpace");
                        if (keySpace != null && !keySpace.isEmpty()) {
                            int CASSANDRA_KEYSPACE_LEN = 48;
                            // The keyspace is variable-resolved and then passed to createSafeId
                            // with a length limit of 48.
                            properties.put("keyspace",
                                    Validator.createSafeId(resolve(keySpace), CASSANDRA_KEYSPACE_LEN));
                        }
                    }
                    if (settingsEntity.containsKey("replicationStrategy")) {
                        properties.put("replicationStrategy",
                                settingsEntity.getStringValue("replicationStrategy"));
                    } else {
                        // When no strategy is configured, SimpleStrategy is used.
                        properties.put("replicationStrategy", "org.apache.cassandra.locator.SimpleStrategy");
                    }
                    if (settingsEntity.containsKey("replication")) {
                        properties.put("replication", resolve(settingsEntity.getStringValue("replication")));
                    }
                    if (settingsEntity.containsKey("username")) {
                        String username = settingsEntity.getStringValue("username");
                        properties.put("username",
                                new Selector<String>(username, String.class).substitute(Dictionary.empty));
                    }
                    if (settingsEntity.containsKey("password")) {
                        EncoderImpl encoder = (EncoderImpl) model.getContext().get().get("passwordCipher");
                        PasswordCipher cipher = encoder.getPasswordCipher();
                        // The password is decrypted with the cipher that configure put in the
                        // model context, then run through Selector substitution with an empty
                        // dictionary.
                        String password = new String(cipher.decrypt(settingsEntity.getEncryptedValue("password")));
                        properties.put("password",
                                new Selector<String>(password, String.class).substitute(Dictionary.empty));
                    }

                    StringBuffer hosts = new StringBuffer();
                    Integer port = null;
                    Collection<ESPK> cassandraPKs = es.listChildren(packagePK,
                            es.getTypeForName("CassandraServer"));
                    for (ESPK cassandraPK : cassandraPKs) {
                        Entity serverEntity = es.getEntity(cassandraPK);
                        // Hosts are joined with commas, so servers "a" and "b" give "a,b". The
                        // first server's port is kept, and every later server must use the same
                        // one.
                        if (hosts.length() > 0) {
                            hosts.append(",");
                        }
                        hosts.append((String) new Selector<String>(serverEntity.getStringValue("host"),
                                String.class).substitute(Dictionary.empty));
                        if (port == null) {
                            port = (Integer) new Selector<Integer>(serverEntity.getStringValue("port"),
                                    Integer.class).substitute(Dictionary.empty);
                        } else {
                            if (!port.equals(new Selector<Integer>(serverEntity.getStringValue("port"),
                                    Integer.class).substitute(Dictionary.empty))) {
                                // This exception is caught by the catch below and logged. The
                                // store is then created with whatever Cassandra properties were
                                // set before it.
                                throw new IllegalArgumentException(
                                        "Cassandra hosts must all use the same port number");
                            }
                        }
                    }
                    if (hosts.length() > 0) {
                        properties.put("hosts", hosts.toString());
                    }
                    if (port != null) {
                        properties.put("port", port);
                    }

                    ArrayList<X509Certificate> sslTrustedCerts = new ArrayList<X509Certificate>();
                    CertStore certStore = CertStore.getInstance();

                    boolean useSSL;

                    if (settingsEntity.containsKey("useSSL")) {
                        useSSL = settingsEntity.getBooleanValue("useSSL");
                    } else {
                        useSSL = false;
                    }

                    // useSSL is always recorded, but the certificate settings below are read only
                    // when SSL is on and a CertStore instance is available.
                    properties.put("useSSL", useSSL);

                    if (useSSL && certStore != null) {

                        // Client Certificate
                        Credentials sslClientCredentials;
                        if (settingsEntity.containsKey("sslCertificate")) {
                            ESPK cert = settingsEntity.getReferenceValue("sslCertificate");
                            // A null certificate reference counts as no client certificate, and
                            // then sslCertificate is left unset.
                            if (!cert.equals(EntityStore.ES_NULL_PK)) {
                                sslClientCredentials = Credentials.getFenlefenCredentials(cert);
                            } else {
                                sslClientCredentials = null;
                            }
                        } else {
                            sslClientCredentials = null;
                        }
                        if (sslClientCredentials != null) {
                            properties.put("sslCertificate", sslClientCredentials);
                        }

                        // Trusted Certificate List
                        if (settingsEntity.containsKey("sslTrustedCerts")) {
                            for (ESPK ca : settingsEntity.getReferences("sslTrustedCerts")) {
                                // Null references are skipped. The trusted certificate list is
                                // stored even when it is empty.
                                if (!ca.equals(EntityStore.ES_NULL_PK)) {
                                    sslTrustedCerts.add(certStore.getCertificate(ca));
                                }
                            }
                        }
                        properties.put("sslTrustedCerts", sslTrustedCerts);

                        if (settingsEntity.containsKey("sslCipherSuite")) {
                            properties.put("sslCipherSuite",
                                    settingsEntity.getStringValue("sslCipherSuite"));
                        }
                        if (settingsEntity.containsKey("sslProtocolOptionsMask")) {
                            // The mask is read from sslProtocolOptionsMask but stored under the
                            // key sslProtocolOptions.
                            properties.put("sslProtocolOptions",
                                    settingsEntity.getIntegerValue("sslProtocolOptionsMask"));
                        }

                    }
                }

            } catch (Exception e) {
                // Any failure while reading Cassandra settings is logged and not rethrown, so the
                // store is still created.
                Trace.error("Error reading cassandra settings ", e);
            }
        }

    }

    private String getImpl(Entity store, Entity dataSource) {
        // A KPSReadWriteStore picks its implementation from the data source type. If that type is
        // unrecognised, the method falls through to the store's impl attribute, as every other
        // store type does.
        String storeType = store.getType().getName();

        if (storeType.equals("KPSReadWriteStore")) {
            String dataSourcetype = dataSource.getType().getName();
            if (dataSourcetype.equals("KPSFileDataSource")) {
                return "com.fenlefen.kps.storeImpl.StoreImpl";
            } else if (dataSourcetype.equals("KPSDatabaseDataSource")) {
                return "com.fenlefen.kps.storeImpl.jpa.JpaStoreGeneric";
            } else if (dataSourcetype.equals("KPSCassandraDataSource")) {
                return "com.fenlefen.kps.storeImpl.cassandra.CassandraStore";
            }
        } else if (storeType.equals("KPSDatabaseReadStore")) {
            return "com.fenlefen.kps.storeImpl.JDBCStore";
        } else if (storeType.equals("KPSCertStore")) {
            return "com.fenlefen.kps.storeImpl.CertStoreWrapper";
        }

        return store.getStringValue("impl");
    }

    private ESPK getFirstChild(ESPK parentPK, String type) throws UnknownTypeException, EntityStoreException {
        Collection<ESPK> pks = es.listChildren(parentPK, es.getTypeForName(type));
        for (Iterator<ESPK> it = pks.iterator(); it.hasNext();) {
            // Returns the first element on the first pass of the loop, or null when there are no
            // children.
            return it.next();
        }
        return null;
    }

    public final static String resolve(String result) {
        // Null, empty and ${-free strings are returned unchanged. If substitution yields null, the
        // original string is kept.
        if (StringUtils.isNotEmpty(result)) {
            if (result.contains("${")) {
                Map<String, Object> dictionary = new HashMap<String, Object>();
                dictionary.put("VDISTDIR", Config.getVDirAsString("VDISTDIR"));
                dictionary.put("VINSTDIR", Config.getVDirAsString("VINSTDIR"));

                try {
                    // Any Throwable from this service lookup is swallowed. In that case only
                    // VDISTDIR and VINSTDIR are available for substitution.
                    ServiceInfo serviceInfo = ((ServiceHelper) CoreServiceRegistry.getInstance()
                            .getService(ServiceHelper.class)).getServiceInfo();
                    dictionary.put("DOMAINID", serviceInfo.getDomainID());
                    dictionary.put("GROUPID", serviceInfo.getGroupID());
                    dictionary.put("GROUPNAME", serviceInfo.getGroupName());
                } catch (Throwable ex) {

                }
                Selector<String> valueSelector = new Selector<String>(result, String.class);
                String resolved = valueSelector.substitute(new Dictionary.MapAs(dictionary));
                if (resolved != null) {
                    result = resolved;
                }

            }
        }
        return result;
    }
}
