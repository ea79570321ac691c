/*
 * Provides a JPA-backed store in which every transaction gets its own EntityManager, all drawn
 * from one EntityManagerFactory held by the store. The factory is built lazily from the store's
 * config on the first getNewEntityManager call. disconnect closes the factory and clears it, so
 * the next transaction builds a new one. createSchemaStore passes this store's dbConnectionName to
 * the schema store it creates, so both use the same connection.
 */
package com.fenlefen.kps.storeImpl.jpa;

import com.fenlefen.common.db.JPAConfig;
import com.fenlefen.kps.CreateObjectFailure;
import com.fenlefen.kps.Factory;
import com.fenlefen.kps.Store;
import com.fenlefen.kps.Transaction;
import com.fenlefen.kps.Type;
import com.fenlefen.kps.storeImpl.AbstractStore;
import com.fenlefen.kps.storeImpl.Utils;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.FlushModeType;

public class JpaStoreGeneric extends AbstractStore {
	static public final String DESC="Fenlefen generic JPA implementation.";
	private EntityManagerFactory emf;
	public JpaStoreGeneric() {
		super();
		config.put("description",DESC);
	}

	public Transaction beginTransaction() {
		return new JpaTransactionImpl(this,getNewEntityManager());
	}

	@Override
	public void disconnect() {
		synchronized(JpaStoreGeneric.class) {
			try {
				if (emf!=null)
					emf.close();
			} catch(Exception x) {
				Utils.error(this,"Error closing db connection: "+x);
			}
			emf=null;
		}
	}

	public Store createSchemaStore(Type type,Map<String,Object> config) throws CreateObjectFailure {
		// persist connection name
		String dbConnectionName = (String)this.config.get("dbConnectionName");
		// Writes into the caller's config map, replacing any dbConnectionName it already held.
		config.put("dbConnectionName", dbConnectionName);
		return Factory.createStore(getImplId(),"KPS Schema","Schema store for cassandra storeage.",type,config,getContext());
	}

	protected synchronized EntityManager getNewEntityManager() {
		if (emf==null) {
			Map<String,String> extraProps = new HashMap<String, String>();
			for (Map.Entry<String, Object> entry : config.entrySet()) {
				String name = entry.getKey(); 
				// Only openjpa-prefixed entries reach the factory; their values are cast to
				// String, so a non-String value here throws ClassCastException.
				if (name.startsWith("openjpa")) {
					extraProps.put(name, (String)entry.getValue());
				}
			}
			String dbConnectionName = (String)config.get("dbConnectionName");
			
			if (null != dbConnectionName) {
				emf = JPAConfig.getEMFForExistingConnection(dbConnectionName, extraProps);
			} else {
				emf = JPAConfig.getEMFForNewConnection(extraProps);
			}
		}
		EntityManager result = emf.createEntityManager();
		// COMMIT flush mode means pending changes are written at commit rather than being required
		// before each query.
		result.setFlushMode(FlushModeType.COMMIT);
		return result;
	}
}
