/*
 * Prepares Cassandra storage for a set of stores. It first ensures the keyspace exists, then
 * creates each Cassandra store's table or adds known missing columns to it, and finally applies
 * the store's read and write consistency levels. Keyspace and replication settings come from the
 * first store in the collection. All DDL goes through the shared config keyspace operations object
 * from CassandraObjectFactory. summary only logs the connection settings currently held by
 * CassandraStore.
 */
package com.fenlefen.kps.storeImpl.cassandra;

import com.axway.apigw.cassandra.api.kps.BasicDdlOperations;
import com.axway.apigw.cassandra.factory.CassandraObjectFactory;
import com.fenlefen.kps.Store;
import com.fenlefen.kps.impl.Validator;
import com.fenlefen.kps.storeImpl.AbstractStore;
import com.fenlefen.kps.storeImpl.Keys;
import com.fenlefen.trace.Trace;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class CassandraSchema {
	
	public static void summary() {		
		Trace.info("Cassandra keyspace: " + CassandraStore.getCurrentKeyspace());
		Trace.info("Cassandra hosts: " + CassandraStore.getCurrentHosts());
		// Authentication counts as configured only for a non-null, non-empty username.
		boolean isAuthN = (null != CassandraStore.getCurrentUsername()) && (false == CassandraStore.getCurrentUsername().isEmpty());
		if(isAuthN){
			Trace.info("Authentication configured for Cassandra connection with username: " + CassandraStore.getCurrentUsername());
		} else {
			Trace.info("Authentication not configured for Cassandra connection");
		}
		if(CassandraStore.getCurrentUseSSL()){
			Trace.info("SSL configured for Cassandra connection");
		}
	}
	
	public void initSchemas(Collection<Store> stores) {
		try {
			if (Trace.isDebugEnabled())
				Trace.debug("Initialising Cassandra schemas.");
			// Paired with indentLeave in finally, so trace indentation is restored even when
			// initialisation fails; failures are logged, not rethrown.
			Trace.indentEnter();
			initKeyspace(stores);
			stores.forEach(CassandraSchema::initSchemaForStore);
		} catch (Exception e) {
			Trace.error("Error initializing Cassandra schemas", e);
		} finally {
			Trace.indentLeave();			
		}
	}
	
	private void initKeyspace(Collection<Store> stores) {
		// The collection must be non-empty and its first store must be a CassandraStore. Otherwise
		// the exception is caught and logged by initSchemas, and no table is initialised.
		CassandraStore cassandraStore = (CassandraStore) stores.iterator().next();
		cassandraStore.createCassandraClient(false, true);
		
		BasicDdlOperations configKeySpace = CassandraObjectFactory.getConfigCassandraKeySpace();
		String keySpaceName = cassandraStore.getKeyspace();
		String replication = cassandraStore.getReplication();
		// The boolean result selects between the created and the existing-keyspace log messages.
		if (configKeySpace.createKeyspaceIfNotExists(keySpaceName, cassandraStore.getNetworkStrategy(), replication)) {
			Trace.info("Created Cassandra keyspace: " + keySpaceName + ". Replication factor: " +  replication);
		} else {
			Trace.info("Using existing Cassandra keyspace: " + keySpaceName);
		}
	}

	static String getColumnFamilyName(CassandraStore store) {
		// Uses the configured columnFamilyName if present, else a safe id derived from the store
		// identity.
		String result = (String) store.getConfig().get("columnFamilyName");
		if (result == null)
			
			result = Validator.createSafeId(store.getIdentity());
		
		return result;
	}
	
	static void initColumnFamily(Store store, final String keyspaceName, String storeColumnFamilyName) {
		Trace.info("Creating table: " + storeColumnFamilyName);
		Keys keys =	((AbstractStore) store).getKeys();				
		// Indexes are the union of secondary keys and declared indexes; the HashSet drops a key
		// listed in both.
		Set<String> indexes = new HashSet<String>(keys.getSecondaryKey());
		indexes.addAll(keys.getIndexes());
		
		// Table columns are the property names of the store's type.
		CassandraObjectFactory.getConfigCassandraKeySpace().initColumnFamily(keyspaceName, storeColumnFamilyName, store.getType().getProperties().keySet(), indexes);
		Trace.debug("Done.");		
	}
	
	private static void initSchemaForStore(Store store) {
		// Non-Cassandra stores in the collection are skipped.
		if (!(store instanceof CassandraStore))
			return;
		BasicDdlOperations cassandraKeySpace = CassandraObjectFactory.getConfigCassandraKeySpace();
		Trace.debug("Initialising schema for store: " + store.getIdentity());

		String storeColumnFamilyName = getColumnFamilyName((CassandraStore) store);		
		String keyspace = ((CassandraStore) store).getKeyspace();		
		boolean columnFamilyExists = cassandraKeySpace.checkIfColumnFamilyExists(storeColumnFamilyName, keyspace);
		if (!columnFamilyExists)
			initColumnFamily(store, keyspace, storeColumnFamilyName);
		else
			updateColumnFamily(store, keyspace, storeColumnFamilyName);
		
		// Consistency levels are applied for both new and existing tables.
		cassandraKeySpace.setReadConsistency(keyspace	, storeColumnFamilyName, ((CassandraStore) store).getReadConsistencyLevel());
		cassandraKeySpace.setWriteConsistency(keyspace, storeColumnFamilyName, ((CassandraStore) store).getWriteConsistencyLevel());
	}

	private static void updateColumnFamily(Store store, String keyspaceName, String storeColumnFamilyName) {
		// Only these four table names receive extra columns; any other existing table is left as
		// it is before consistency levels are applied.
		if (storeColumnFamilyName.equals("api_portal_portalvirtualizedapi")) {
			addColumn(keyspaceName, storeColumnFamilyName, "apiRoutingKey");
			addColumn(keyspaceName, storeColumnFamilyName, "customProperties");
		} else if (storeColumnFamilyName.equals("api_portal_portalidentitystore")) {
			addColumn(keyspaceName, storeColumnFamilyName, "passwordSetOn");
		} else if (storeColumnFamilyName.equals("api_portal_portaluserstore")) {
			addColumn(keyspaceName, storeColumnFamilyName, "orgs2Role");
		} else if (storeColumnFamilyName.equals("api_portal_portalremotehost")) {
			addColumn(keyspaceName, storeColumnFamilyName, "alias");
			addColumn(keyspaceName, storeColumnFamilyName, "loadBalancing");
			addColumn(keyspaceName, storeColumnFamilyName, "addressing");
			addColumn(keyspaceName, storeColumnFamilyName, "responseTimeDecay");
			addColumn(keyspaceName, storeColumnFamilyName, "watchdog");
			// The remote host table also gets a named index on organizationId.
			addIndex(keyspaceName, storeColumnFamilyName, "organizationId", "api_portal_portalremotehost_organizationid_idx");
		} 		
	}

	private static void addColumn(String keyspaceName, String storeColumnFamilyName, String columnName) {
		Trace.debug("Adding column " + columnName + " to " + storeColumnFamilyName + " if it does not exist.");
		CassandraObjectFactory.getConfigCassandraKeySpace().addColumn(keyspaceName, storeColumnFamilyName, columnName);
		Trace.debug("Done.");	
	}
	
	private static void addIndex(String keyspaceName, String storeColumnFamilyName, String columnName, String indexName) {
		Trace.debug("Adding index " + indexName + " to " + storeColumnFamilyName + "." + columnName + " if it does not exist.");
		CassandraObjectFactory.getConfigCassandraKeySpace().addIndex(keyspaceName, storeColumnFamilyName, columnName, indexName);
		Trace.debug("Done.");		
	}
	

	
}
