/*
 * Keeps one shared DbConnection per entity key, with a reverse map so a connection can remove
 * itself when its last user closes it. Both maps change only under the class lock.
 */
package com.fenlefen.common.db;

import com.fenlefen.common.crypto.PasswordCipher;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;

import java.util.HashMap;
import java.util.Map;

/** The open database connections, one per "DbConnection" entity. */
public class DbConnectionCache {
	private static final Map<ESPK, DbConnection> connections = new HashMap<ESPK, DbConnection>();
	private static final Map<DbConnection, ESPK> keys = new HashMap<DbConnection, ESPK>();

	/**
	 * @return the connection the entity names, opened on first use; each caller
	 *         closes it when done
	 */
	public static synchronized DbConnection getConnection(EntityStore es, ESPK connectionPK, PasswordCipher cipher) throws EntityStoreException {
		DbConnection result = connections.get(connectionPK);
		if (result == null) {
			Entity entity = es.getEntity(connectionPK);
			if (entity == null) {
				throw new EntityStoreException("No database connection " + connectionPK);
			}
			result = new DbConnection(entity, cipher);
			connections.put(connectionPK, result);
			keys.put(result, connectionPK);
		}
		// Every call, new or cached, counts one more user, so each caller must call close exactly
		// once.
		return result.use();
	}

	static synchronized void remove(DbConnection connection) {
		// A connection with no key here has already been removed, so nothing else changes.
		ESPK pk = keys.remove(connection);
		if (pk != null) {
			connections.remove(pk);
		}
	}
}
