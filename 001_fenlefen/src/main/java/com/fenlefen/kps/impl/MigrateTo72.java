/*
 * Copies a legacy key/property configuration held under a KDSRoot entity into a new KPSRoot tree
 * in the same entity store, then removes the legacy branch. migrate runs a fixed sequence.
 * loadOldConfig reads KDS types, stores and aliases into the three in-memory maps, and the create
 * methods turn those maps into KPS types, data sources and stores under one "Imported" package. A
 * MetaRef pointing at KDSRoot is then repointed to KPSRoot, and the KDSRoot branch is pruned.
 * Stores link to their type and data source through maps of entity keys returned by the earlier
 * create steps, so createTypes and createDataSources must run before createStores.
 */
package com.fenlefen.kps.impl;

import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.EntityType;
import com.fenlefen.es.UnknownTypeException;
import com.fenlefen.es.Value;
import com.fenlefen.es.util.BranchPruner;
import com.fenlefen.es.util.ShorthandKeyFinder;
import com.fenlefen.es.xes.PortableESPK;
import com.fenlefen.es.xes.PortableESPKFactory;
import com.fenlefen.kps.BadId;
import com.fenlefen.kps.CreateObjectFailure;
import com.fenlefen.kps.Factory;
import com.fenlefen.kps.Store;
import com.fenlefen.kps.Type;
import com.fenlefen.kps.client.ClientStoreImpl;
import com.fenlefen.kps.json.Json;
import com.fenlefen.kps.storeImpl.Keys;
import com.fenlefen.trace.Trace;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** migrate the old KDS config to the new KPS config. */
public class MigrateTo72 {

    /**
     * The entity store holding both the KDS entities that are read and the KPS entities that are
     * written; every method works on this one store.
     */
    private EntityStore es;
    /**
     * Filled by loadOldConfig with one type per migrated store, keyed by the type identity, which
     * is the store's own identity; createTypes writes one KPSType per entry.
     */
    private Map<String,Type> types;
    /**
     * Filled by loadOldConfig and keyed by store identity; stores skipped during loading never
     * enter this map, so no data source or store entity is made for them.
     */
    private Map<String,Store> stores;
    /** aliases map from alias string to the associated store. */
    private Map<String,Store> aliases;

    /**
     * All three maps start empty and only loadOldConfig fills them, so the create methods depend
     * on migrate having called it first.
     */
    public MigrateTo72( EntityStore es ) {
        this.es = es;
        this.types = new HashMap<String,Type>();
        this.stores = new HashMap<String,Store>();
        this.aliases = new HashMap<String,Store>();
    }
    
    // migration overview:
    //
    // 1. Get types
    //    KDSRoot
    //      KDSType
    //          KDSProperty
    // 2. Get stores
    //    KDSRoot
    //      KDSStore
    //          KDSProperty (name, value)
    // 3. Create equivalent KPSRoot with equivalent entities:
    //    KPSRoot
    //      KPSPackage ('Imported')
    //          KPSTypeGroup
    //              KPSType
    //                  KPSTypeProperty
    //          KPSDataSourceGroup
    //          KPSStoreGroup
    //              KPSReadWriteStore
    //                  KPSProperty
    
    public void migrate() throws Exception {
        // Both guards run before any write. Types and data sources are created before stores
        // because createStores needs their keys. The MetaRef update must precede pruning because
        // it looks up entities that refer to KDSRoot.
        Trace.always( "Migrating to KPS 7.2..." );            
        // The legacy config is read even when a KPSRoot already exists, so alias validation in
        // loadOldConfig still runs before the migrationDone check below.
        if(!loadOldConfig()) return;
        if(migrationDone()) return;

        // createEntity always adds a new child; migrationDone has just shown that no KPSRoot
        // exists, so this one is the only one.
        ESPK rootPK = createEntity(es.getRootPK(), "KPSRoot", "Key Property Stores");
        Trace.debug("Created/got KPSRoot.");
        ESPK defaultPackagePK = createEntity(rootPK, "KPSPackage", "Imported");
        Entity defaultPackage = es.getEntity(defaultPackagePK);
        defaultPackage.setStringField("alias", "");
        Trace.debug("Created/got default KPSPackage.");
        // Maps type identities, which equal store identities, to the keys of the new KPSType
        // entities.
        Map<String,ESPK> typeIds = createTypes(defaultPackagePK);
        Trace.debug("Created types.");
        
        // Maps each store identity to the data source entity chosen for it by its connection key.
        Map<String,ESPK> dataSourceIds = createDataSources(defaultPackagePK);
        Trace.debug("Created data sources.");
        createStores(defaultPackagePK, typeIds, dataSourceIds);
        Trace.debug("Created stores.");
        // Runs while KDSRoot still exists, because the lookup of referring entities needs its key.
        fixForParialImport();
        // Pruning comes last so that every earlier step can still read the KDS entities.
        deleteOldStuff();

        Trace.always( "Migration to KPS 7.2 done." );                            
    }

    /**
     * Takes only the first KDSRoot under the store root and hands its PK to BranchPruner;
     * loadOldConfig already found at least one, so the iterator is not empty when called from
     * migrate.
     */
    private void deleteOldStuff() throws UnknownTypeException, EntityStoreException {
        ESPK rootPk = es.getRootPK();
        Collection<ESPK> kdsRoots = es.listChildren(rootPk, es.getTypeForName("KDSRoot"));
        Trace.debug("kdsRoots: " + kdsRoots);

        Entity kdsRoot = es.getEntity(kdsRoots.iterator().next());
        BranchPruner pruner = new BranchPruner(es);
        pruner.prune(kdsRoot.getPK());
        Trace.debug("Deleted KDSRoot root.");
    }

    /**
     * Repoints a MetaRef that refers to KDSRoot so that it refers to the new KPSRoot, instead of
     * the branch deleteOldStuff prunes next. Only the first KDSRoot and KPSRoot under the store
     * root are used, and only the first referring entity is examined; any other referrers are left
     * as they are.
     */
    private void fixForParialImport() throws EntityStoreException {

        ESPK rootPk = es.getRootPK();
        Trace.debug("rootPk: " + rootPk);
        
        Collection<ESPK> kdsRoots = es.listChildren(rootPk, es.getTypeForName("KDSRoot"));
        Trace.debug("kdsRoots: " + kdsRoots);
        
        Entity kdsRoot = es.getEntity(kdsRoots.iterator().next());
        Trace.debug("kdsRoot: " + kdsRoot);

         // fix any refs...

        Collection<ESPK> kpsRoots = es.listChildren(rootPk, es.getTypeForName("KPSRoot"));
        // migrate created a KPSRoot before calling this, so the collection has at least one
        // element.
        Entity kpsRoot = es.getEntity(kpsRoots.iterator().next());
        Trace.debug("kpsRoot: " + kpsRoot);

        Collection<ESPK> refs = es.findReferringEntities(kdsRoot.getPK());
        // When nothing refers to KDSRoot, the method ends without changes.
        if(refs.size() > 0) {
            Entity ref = es.getEntity(refs.iterator().next());
                         
            // A referrer of any type other than MetaRef is left untouched.
            if(ref.getType().getName().equals("MetaRef")) {
                ESPK oldpk = kdsRoot.getPK();
                ESPK newpk = kpsRoot.getPK();
                Value[] vals = ref.getField("refs").getValues();
                // Each value that points at the old root is swapped in place while the others keep
                // their order; refs [A, KDSRoot, B] becomes [A, KPSRoot, B].
                for(int i = 0; i < vals.length; i++) {
                    if(oldpk.equals(vals[i].getRef())) vals[i] = new Value(newpk);
                }
                // The changed array is set back on the field, and updateEntity then writes it to
                // the store; without that call the change would stay on the in-memory entity.
                ref.setField("refs", vals);
                es.updateEntity(ref);
            }
        }
    }

    /**
     * Load the old config. 
     * @return true if the config exists and can thus be migrated, false otherwise.
     * @throws UnknownTypeException
     * @throws EntityStoreException
     * @throws CreateObjectFailure
     * @throws BadId
     */
    private boolean loadOldConfig() throws UnknownTypeException, EntityStoreException, CreateObjectFailure, BadId {
        // Only the first KDSRoot is read, even if several exist.
        Trace.info("Loading old KPS configuration.");

        Collection<ESPK> roots = es.listChildren( es.getRootPK(), es.getTypeForName( "KDSRoot" ) );
        if(roots.size() == 0) {
            Trace.info("Pre 7.2 KPS config does not exist in this entity store.");
            return false;
        }
        Entity root = es.getEntity( roots.iterator().next() );
        Trace.debug( "Loading types:" );
        // Keyed by the KDS type identity and used only to resolve each store's type below, so a
        // KDS type that no store references is not carried over.
        Map<String,Type> oldTypes = new HashMap<String, Type>();
        Collection<ESPK> typePKs = es.listChildren( root.getPK(), es.getTypeForName( "KDSType" ) );
        for ( ESPK typePK : typePKs ) {
            Entity entity = es.getEntity( typePK );
            String identity = entity.getStringValue( "identity" );
            Trace.debug( "Type id: " + identity );
            // Each KDSProperty child contributes a name-to-type-name entry; a repeated name keeps
            // the last value read.
            Map<String,Object> properties = new HashMap<String, Object>();
            Collection<ESPK> propertyPKs = es.listChildren( typePK, es.getTypeForName( "KDSProperty" ) );
            for ( ESPK propertyPK : propertyPKs ) {
                Entity e = es.getEntity( propertyPK );
                String name = e.getStringValue( "name" );
                String type = e.getStringValue( "type" );
                Trace.debug( "Property: name: " + name + " -> " + type );
                properties.put( name, type );
            }
            Type type = Factory.createType( identity, entity.getStringValue( "description" ), properties );
            oldTypes.put( type.getIdentity(), type );
            Trace.info( "Loaded type: " + type.getIdentity() );
        }

        Trace.debug( "Loading Stores:" );
        Json json = new Json();
        Collection<ESPK> storePKs = es.listChildren( root.getPK(), es.getTypeForName( "KDSStore" ) );
        for ( ESPK storePK : storePKs ) {
            Entity entity = es.getEntity( storePK );
            String identity = entity.getStringValue( "identity" );
            String impl = entity.getStringValue( "impl" );
            
            // check impl and exclude some old, removed impls:
            
            if(impl.equals("com.fenlefen.kps.storeImpl.CertStoreWrapper")) {
                // Stores whose impl is one of the two removed classes, or whose identity is one of
                // the two OAuth registries, get no type or store entry; aliases naming them are
                // dropped further down.
                Trace.info("Not upgrading store: " + identity);
                Trace.info("Its store impl: com.fenlefen.kps.storeImpl.CertStoreWrapper: is no longer supported.");
                Trace.info("Use the find cert and extract cert attributes filters instead.");
                continue; // not supported
            }
            if(impl.equals("com.fenlefen.kps.storeImpl.jpa.JpaStoreSpecific")) {
                Trace.info("Not upgrading store: " + identity);
                Trace.info("Its store impl: com.fenlefen.kps.storeImpl.jpa.JpaStoreSpecific: is no longer supported.");
                continue; // not supported
            }
            if(identity.equals("ClientApplicationRegistry") ||
               identity.equals("ApiKeyStore")) {
                Trace.info("Not upgrading stores: ClientApplicationRegistry or ApiKeyStore.");
                Trace.info("OAuth Client Application data is migrated via migrateFrom71.py as described in the KPS migration guide.");
                continue; // handled by migrateFrom71.py
            }
            
            String description = entity.getStringValue( "description" );
            // The store's "type" field is a reference to a KDSType entity, whose identity is the
            // key into oldTypes.
            String typeId = es.getEntity( entity.getReferenceValue( "type" ) ).getStringValue( "identity" );
            Type oldType = oldTypes.get( typeId );
            // Each store gets its own type, named after the store, that copies the description and
            // properties of the shared KDS type. Stores Users and Admins that both reference KDS
            // type Person become types Users and Admins, each with Person's properties.
            Type newType = Factory.createType( identity, oldType.getDescription(), oldType.getProperties() );
            types.put( newType.getIdentity(), newType );
            // Store config is built from the KDSProperty children as name-to-string-value pairs; a
            // repeated name keeps the last one.
            Map<String,Object> properties = new HashMap<String, Object>();
            Collection<ESPK> propertyPKs = es.listChildren( storePK, es.getTypeForName( "KDSProperty" ) );
            for ( ESPK propertyPK : propertyPKs ) {
                Entity e = es.getEntity( propertyPK );
                String name = e.getStringValue( "name" );
                String value = e.getStringValue( "value" );
                properties.put( name, value );
            }
            // Runs on the property map before that map is passed to init; its return value is not
            // used.
            json.fromJsonProperties( properties, null );
            // The store is built from the legacy impl class name, and createStores and
            // getConnectionKey later branch on the store's impl id to pick the store kind and data
            // source.
            Store store = new ClientStoreImpl( impl );
            store.init( identity, description, newType, properties, null );
            stores.put( store.getIdentity(), store );
            Trace.info( "Loaded store: " + store.getIdentity() );                    
        }

        Trace.debug( "Aliases:" );
        Collection<ESPK> aliasPKs = es.listChildren( root.getPK(), es.getTypeForName( "KDSAlias" ) );
        for ( ESPK aliasPK : aliasPKs ) {
            Entity entity = es.getEntity( aliasPK );
            String alias = entity.getStringValue( "alias" );
            // Validation happens before the store lookup, so it runs even for aliases that end up
            // dropped.
            Validator.validateAlias(alias);
            String identity = entity.getStringValue( "identity" );
            
            // Aliases refer to stores by identity, and an alias whose store was skipped or never
            // existed is dropped. Several aliases may share one store, and a repeated alias string
            // keeps the last store put for it.
            Store store = stores.get( identity );
            if(store != null) {
                Trace.info( "Loadad alias: " + alias + " -> " + identity );                    
                aliases.put( alias, store );
            } else {
                Trace.info("Removing unused alias: " + alias + " -> " + identity);
            }
        }
        // Returns true even when every store was skipped, so migrate still creates the KPS tree,
        // with groups holding no types or stores.
        return true;
    }

    /**
     * @return true if all the migration is done already, false otherwise.
     * @throws UnknownTypeException
     * @throws EntityStoreException
     */
    private boolean migrationDone() throws UnknownTypeException, EntityStoreException {
        // Any KPSRoot under the store root counts as a completed migration whatever its contents,
        // so migrate stops even when an earlier run left that tree partly built.
        Collection<ESPK> roots = es.listChildren( es.getRootPK(), es.getTypeForName( "KPSRoot" ) );
        if(!roots.isEmpty()) {
            Trace.info("KPSRoot exists. Skipping migration. Note: old KPS types are KDS prefixed.");
            return true;
        }
        return false;
    }

    /**
     * Builds an entity of the named type with only its name set and adds it under parentPK; the
     * returned key comes from reading the added entity back. No check is made for an existing
     * child with the same name.
     */
    private ESPK createEntity( ESPK parentPK, String type, String name ) throws UnknownTypeException, EntityStoreException {
        EntityType entityType = es.getTypeForName( type );
        Entity entity = new Entity( entityType );
        entity.setStringField( "name", name );
        return es.getEntity( es.addEntity( parentPK, entity ) ).getPK();                    
    }

    /**
     * Creates one "Types" group under the package, then one KPSType per entry in types, with a
     * KPSTypeProperty child for each property. The returned map from type identity to KPSType key
     * is what createStores uses to set each store's type reference.
     */
    private Map<String, ESPK> createTypes( ESPK packagePK ) throws UnknownTypeException, EntityStoreException {
        Map<String,ESPK> result = new HashMap<String, ESPK>();
        ESPK typeGroupPK = createEntity(packagePK, "KPSTypeGroup", "Types");
        Trace.debug("Created/got Type Group.");
        for(Type type : types.values()) {
            EntityType entityType = es.getTypeForName( "KPSType" );
            Entity entity = new Entity( entityType );
            entity.setStringField( "name", type.getIdentity() );
            entity.setStringField("description", type.getDescription());
            ESPK entityPK = es.addEntity( typeGroupPK, entity );
            Trace.debug("Created KPSType entity for: " + type.getIdentity() + " with pk: " + entityPK);
            result.put(type.getIdentity(), entityPK);

            // add all property impls...
            Map<String,PropertyImpl> properties = ((TypeImpl)type).getPropertiesImpls();            
            // Each type is cast to TypeImpl and its properties read as PropertyImpl to reach the
            // required classes recorded below.
            for ( Map.Entry<String,PropertyImpl> keySet : properties.entrySet() ) {
                entityType = es.getTypeForName( "KPSTypeProperty" );
                Entity property = new Entity( entityType );
                property.setStringField("name", keySet.getKey() );
                
                PropertyImpl propertyImpl = keySet.getValue();
                Trace.debug("PropertyImpl: " + propertyImpl);
                
                // The property's "type" field always holds the required class name; "key" and
                // "value" are filled only when the property declares a key or value class, and
                // stay unset otherwise.
                String requiredClass = propertyImpl.getRequiredClass().getName();
                Trace.debug("requiredClass: " + requiredClass);
                property.setStringField("type", requiredClass);
                
                Class<?> requiredKey = propertyImpl.getRequiredKeyClass();
                Trace.debug("requiredKey: " + requiredKey);
                if(requiredKey != null) property.setStringField("key", requiredKey.getName());

                Class<?> requiredValue = propertyImpl.getRequiredValueClass();
                Trace.debug("requiredValue: " + requiredValue);
                if(requiredValue != null) property.setStringField("value", requiredValue.getName());

                ESPK ppk = es.addEntity(entityPK, property);
                Trace.debug("Created KPSTypeProperty entity with pk: " + ppk);
            }            
        }
        return result;
    }

    /**
     * Creates one data source per distinct file directory or database connection name used by the
     * stores, plus one Cassandra data source, under a "Data Sources" group. Returns a map from
     * store identity to data source key.
     */
    private Map<String, ESPK> createDataSources( ESPK packagePK ) throws UnknownTypeException, EntityStoreException {
        ESPK dataSourceGroupPK = createEntity(packagePK, "KPSDataSourceGroup", "Data Sources");
        
        // compile set of connections needed:
        
        Set<String> connections = new HashSet<String>();
        // The set removes duplicates, so stores sharing a connection key share one data source.
        // Two file stores at /data/a.json and /data/b.json, neither a directory, both yield
        // "file-/data" and get a single File Storage entity.
        for(Store store : stores.values()) {
            String connection = getConnectionKey(store);
            if(connection != null) connections.add(connection);
        }
        
        PortableESPKFactory ppkf = PortableESPKFactory.newInstance();
        
        // create entities for these connections:
        
        Map<String, ESPK> dataSourceIds = new HashMap<String, ESPK>();
        // One counter numbers file and database sources together and grows only when an entity is
        // created; HashSet iteration order is not fixed, so which source gets which number can
        // vary between runs.
        int index = 0;
        for(String connection : connections) {
            Entity entity = null;
            if(connection.startsWith("file-")) {
                EntityType entityType = es.getTypeForName( "KPSFileDataSource" );
                entity = new Entity( entityType );
                String name = "File Storage " + index;
                entity.setStringField("name", name);
                entity.setStringField("description", name);
                String path = connection.substring("file-".length());
                // "NULL" is the marker getConnectionKey returns for a store with no path; in that
                // case no directory field is set.
                if(!path.equals("NULL")) entity.setStringField("directory", path);
                Trace.info("Creating file data source: " + name + ". Directory is: " + path);
            } else if(connection.startsWith("db-")) {
                EntityType entityType = es.getTypeForName( "KPSDatabaseDataSource" );
                entity = new Entity( entityType );
                String name = "Database Storage " + index;
                entity.setStringField("name", name);
                entity.setStringField("description", name);
                String connName = connection.substring("db-".length());
               
                ShorthandKeyFinder shkf = new ShorthandKeyFinder(es);
                
                // Looks up a DbConnection by name under the group named "Database Connections".
                // When none is found, the data source is still created but without the connection
                // reference, and the error asks for the connection to be created.
                Entity dbConn = shkf.getEntity("/[DbConnectionGroup]name=Database Connections/[DbConnection]name=" + connName);
                if(dbConn != null) {
                    entity.setReferenceField("dbConnecton", ppkf.createPortableESPK(es, dbConn.getPK()));
                } else {
                    Trace.error("Could not find database connection with name: " + connName + ". Please create this connection.");
                }
                Trace.info("Creating database data source: " + name + ". DB Connection is: " + dbConn);
            } else if(connection.startsWith("cassandra-")) {
                // later, down below...
            } else {
                // Keys with any other prefix are logged here and get no data source.
                Trace.error("Unknown connection type: " + connection);
            }

            // Only file and database keys reach here with an entity; a cassandra key or an unknown
            // key leaves it null, so nothing is added and index does not advance.
            if(entity != null) {
                ESPK entityPK = es.addEntity( dataSourceGroupPK, entity );
                dataSourceIds.put(connection, entityPK);

                index++;
            }
        }
        
        // The Cassandra source is created even if no store uses Cassandra, with read consistency
        // ONE and write consistency ANY.
        EntityType entityType = es.getTypeForName( "KPSCassandraDataSource" );
        Entity entity = new Entity( entityType );
        
        String id = "Embedded Storage";
        entity.setStringField("name", id);
        entity.setStringField("description", id);
        entity.setStringField("readConsistencyLevel","ONE");
        entity.setStringField("writeConsistencyLevel","ANY");
        Trace.info("Created cassandra data source.");

        ESPK entityPK = es.addEntity( dataSourceGroupPK, entity );
        // Registered under "cassandra-", the exact key getConnectionKey returns for
        // CassandraStore, so all Cassandra stores resolve to this one entity.
        dataSourceIds.put("cassandra-", entityPK);
        
        // create the map for the return value:
        
        Map<String, ESPK> result = new HashMap<String, ESPK>();
        // A store whose connection key is null gets no entry, and createStores then logs that it
        // has no data source.
        for(Store store : stores.values()) {
            String connection = getConnectionKey(store);
            if(connection != null) {
                ESPK dataSourcePK = dataSourceIds.get(connection);
                result.put(store.getIdentity(), dataSourcePK);
                connections.add(connection);
            }
        }
        
        return result;
    }

    /**
     * Builds the key that groups a store with others using the same storage. StoreImpl gives
     * "file-" plus a directory, and JDBCStore and JpaStoreGeneric give "db-" plus the configured
     * connection name. CassandraStore gives "cassandra-", and any other impl gives null after
     * logging an error.
     */
    private String getConnectionKey(Store store) {
        String implId = store.getImplId();
        String result = null;
        if(implId.equals("com.fenlefen.kps.storeImpl.StoreImpl")) {
            String path = (String)store.getConfig().get("path");
            // A missing path becomes the "NULL" marker, so all path-less file stores share one
            // data source with no directory set.
            if(path == null) {
                path = "NULL";
            } else {
                // see if it is a non directory path:
                File filePath = new File(path);
                // A path that is not a directory is taken as a file and replaced by its parent, so
                // /data/users.json becomes /data; File.isDirectory is also false for a path that
                // does not exist.
                if(!filePath.isDirectory()) {
                    Trace.debug("This is non-directory file path: " + path);
                    path = filePath.getParent();
                    Trace.debug("Parent dir is: " + path);
                }
            }
            result = "file-" + path;
        } else if(implId.equals("com.fenlefen.kps.storeImpl.JDBCStore")) {
            result = "db-" + getDbConnectionName(store);
        } else if(implId.equals("com.fenlefen.kps.storeImpl.jpa.JpaStoreGeneric")) {
            result = "db-" + getDbConnectionName(store);
        } else if(implId.equals("com.fenlefen.kps.storeImpl.cassandra.CassandraStore")) {
            result = "cassandra-";
        } else {
            Trace.error("Store: " + store.getIdentity() + ", has an unknwon impl type: " + implId + ". Config is: " + store.getConfig());
        }
        return result;
    }

    /**
     * Writes one store entity per loaded store under a "Stores" group, linking it to its type and
     * data source and carrying over aliases, keys and processor settings. Stores with any other
     * impl are logged and skipped.
     */
    private void createStores( 
            ESPK packagePK, 
            Map<String, ESPK> typePKs,
            Map<String, ESPK> dataSourcePKs ) throws EntityStoreException {

        ESPK storesGroupPK = createEntity( packagePK, "KPSStoreGroup", "Stores" );
    
        for ( Store store : stores.values() ) {
            Trace.debug("Creating store for: " + store.getIdentity());
            Entity entity = null;
            String typeId = null;
            String implId = store.getImplId();
            // these are anything but regular key/property props:
            Map<String, Object> unknownProcessors = new HashMap<String, Object>();
            
            // StoreImpl, JpaStoreGeneric and CassandraStore become read/write stores; JDBCStore
            // becomes a database read store.
            if(implId.equals("com.fenlefen.kps.storeImpl.StoreImpl") ||
               implId.equals("com.fenlefen.kps.storeImpl.jpa.JpaStoreGeneric") ||
               implId.equals("com.fenlefen.kps.storeImpl.cassandra.CassandraStore")) {
                typeId = "KPSReadWriteStore";
            } else if( implId.equals( "com.fenlefen.kps.storeImpl.JDBCStore" )) {
                typeId = "KPSDatabaseReadStore";
            } else {
                Trace.error("Store: " + store.getIdentity() + ", has an unknwon impl type. Config is: " + store.getConfig());
                continue;
            }
            Trace.debug("Creating store of type: " + typeId + ". Store impl is: " + implId);

            EntityType entityType = es.getTypeForName( typeId );
            entity = new Entity( entityType );
            entity.setStringField( "name", store.getIdentity() );
            entity.setStringField("description", store.getDescription());
            // A missing or null type key only logs an error; the store is still written without a
            // type reference.
            ESPK typePK = typePKs.get(store.getType().getIdentity());
            if(typePK == null || EntityStore.ES_NULL_PK.equals(typePK)) {
                Trace.error("Could not find a type for this store.");
            } else {
                // References are stored as portable keys made from the raw ESPK, as is the data
                // source reference below.
                entity.setReferenceField("type", PortableESPK.toPortableKey(es, typePK));                
            }
            
            ESPK dataSourcePK = dataSourcePKs.get(store.getIdentity());
            if(dataSourcePK == null || EntityStore.ES_NULL_PK.equals(dataSourcePK)) {
                Trace.error("Could not find a data source for this store.");
            } else {
                entity.setReferenceField("dataSource", PortableESPK.toPortableKey(es, dataSourcePK));                
            }
            
            // The alias map runs from alias to store, so each store scans every entry and collects
            // those whose store identity matches its own. A store with no aliases is still written
            // and only logs an error.
            List<String> aliasList = new ArrayList<String>();
            for(String alias : aliases.keySet()) {
                Store st = aliases.get(alias);
                if(st.getIdentity().equals(store.getIdentity())) {
                    aliasList.add(alias);
                }
            }
            if(aliasList.size() > 0) {
                Trace.debug("Setting aliases to: " + aliasList);
                entity.setMVStringField("aliases", aliasList.toArray(new String[0]));
            } else {
                Trace.error("Could not find any aliases for this store.");
            }

            // handle store type specific configs:
            if(typeId.equals("KPSReadWriteStore")) {
                // Built from the store's type and config, Keys supplies the primary key, read key
                // list and index list written below; a missing primary or read key is logged and
                // the field stays unset.
                Keys keys = new Keys(store.getType(), store.getConfig());
                if(keys.hasPrimaryKey()) {
                    String key = keys.getPrimaryKey();
                    Trace.debug("Setting key to: " + key);
                    entity.setStringField("key", key);
                } else {
                    Trace.error("The read write store: " + store.getIdentity() + " does not have a primary key configured.");   
                }
                
                List<String> readKey = keys.getSecondaryKey();
                if(readKey != null && readKey.size() > 0) {
                    Trace.debug("Setting readKey to: " + readKey);
                    entity.setMVStringField("readKey", readKey.toArray(new String[0]));
                } else {
                    Trace.error("Could not find a read/selector key for this store.");
                }
                
                List<String> indexes = keys.getIndexes();
                if(indexes.size() > 0) {
                    Trace.debug("Setting indexes to: " + indexes);
                    entity.setMVStringField("indexes", indexes.toArray(new String[0]));
                } else {
                    Trace.debug("No indexes defined.");
                }
                
                // Sets, so a property named by several processors is written once.
                Set<String> autoGenerated = new HashSet<String>();
                Set<String> encrypted = new HashSet<String>();
                Map<String, Object> config = store.getConfig();
                for(String configKey : config.keySet()) {
                    if(configKey.startsWith("processor")) {
                        Map<String, Object> configVal = (Map<String, Object>)config.get(configKey);
                        Trace.debug("Config: Processor: " + configKey + ", configVal: " + configVal);
                        String className = (String)configVal.get("className");
                        
                        if(className.equals("com.fenlefen.kps.processorImpl.SecureProcessor")) {
                            // this is encrypted field:
                            List<String> secureProperties = (List<String>)configVal.get("secureProperties");
                            Trace.debug("secureProperties: " + secureProperties);
                            encrypted.addAll(secureProperties);
                        } else if(className.equals("com.fenlefen.kps.processorImpl.UUIDGenerator")) {
                            autoGenerated.add((String)configVal.get("keyField"));
                        } else {
                            Trace.debug("Found unknown object processor: " + configVal + ". Will add as JSON encoded property.");
                            unknownProcessors.put(configKey, configVal);
                        }
                    }
                }
                if(autoGenerated.size() > 0) {
                    Trace.debug("Setting autoGenerated to: " + autoGenerated);
                    entity.setMVStringField("autoGenerated", autoGenerated.toArray(new String[0]));
                } else {
                    Trace.debug("No auto generated properties defined.");
                }
                
                if(encrypted.size() > 0) {
                    Trace.debug("Setting encrypted to: " + encrypted);
                    entity.setMVStringField("encrypted", encrypted.toArray(new String[0]));
                } else {
                    Trace.debug("No auto encrypted properties defined.");
                }
            } else if(typeId.equals("KPSDatabaseReadStore")) {
                // The legacy objectGet query becomes the store's getQuery; an empty or missing
                // query logs an error and leaves the field unset.
                String objectGet = (String)store.getConfig().get("objectGet");
                if(objectGet != null && objectGet.length() > 0) {
                    entity.setStringField("getQuery", (String)store.getConfig().get("objectGet"));
                } else {
                    Trace.error("Query not specified for DB Read store (objectGet property).");
                }
            } else if(typeId.equals("KPSCertStore")) {
                String k = (String)store.getConfig().get("key");
                if(k != null && k.length() > 0) {
                    entity.setStringField("key", k);
                } else {
                    Trace.error("Property: key - not specified for Cert Store.");
                }
            }

            // The store is added only after all its fields are set, and its new key is then the
            // parent for the generic properties, so those must be written after this call. For a
            // database read store unknownProcessors is empty, so nothing further is added.
            ESPK entityPK = es.addEntity( storesGroupPK, entity );
            Trace.info( "Created table: " + store.getIdentity() + " with aliases: " + aliasList);
            
            // add any remaining config props which we did not pick up:
            
            addGenericProperties(entityPK, unknownProcessors);
        }
    }
    
    /**
     * Writes each entry as a KPSProperty child of parentPK, with the key as name and the value
     * JSON-encoded by Json.toJson, so processor maps keep their nested structure in one string
     * field.
     */
    private void addGenericProperties(ESPK parentPK, Map<String, Object> props) throws EntityStoreException {
        Json json = new Json();
        for(String key : props.keySet()) {
            Object value = props.get(key);
            String jsonVal = json.toJson(value);

            Trace.debug("Adding JSON encoded generic property: " + key + ", with value: " +
                        jsonVal);
            Entity property = new Entity(es.getTypeForName("KPSProperty"));
            property.setStringField("name", key);
            property.setStringField("value", jsonVal);
            es.addEntity(parentPK, property);
        }        
    }

    /**
     * Reads dbConnectionName from the store config. When it is missing, the method logs the error
     * and returns null, which getConnectionKey's string concatenation turns into the key
     * "db-null".
     */
    private String getDbConnectionName( Store store ) {
        String result = (String)store.getConfig().get("dbConnectionName");
        if(result == null) {
            Trace.error("No DB Connection name specified for store: " + store.getIdentity());
            Trace.error("Config is: " + store.getConfig());
        }
        return result;
    }
    
}
