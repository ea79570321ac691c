/*
 * Provides a store whose transactions each run on their own JDBC connection. The connection comes
 * either from a named database connection looked up in the entity store, or from a lazily built
 * DBCP pool set up from the url, username, password and driver config keys. beginTransaction hands
 * the connection to a JDBCTransaction, which closes it when the transaction closes. disconnect
 * releases both sources and clears them, so the next getConnection builds them again.
 */
package com.fenlefen.kps.storeImpl;

import com.fenlefen.common.crypto.PasswordCipher;
import com.fenlefen.common.db.DbConnection;
import com.fenlefen.common.db.DbConnectionCache;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.util.ShorthandKeyFinder;
import com.fenlefen.kps.Transaction;
import com.fenlefen.kps.impl.EncoderImpl;

import java.sql.Connection;

import org.apache.commons.dbcp.BasicDataSource;

public class JDBCStore extends AbstractStore {
	public static final String DESC = "Fenlefen JDBC implementation (read only).";

	private BasicDataSource basicDataSource;

	/**
	 * Cached named connection. It is set only when the dbConnectionName config key is present, and
	 * then it is used instead of the pool.
	 */
	private DbConnection dbConnection;

	public JDBCStore() {
		config.put("description", DESC);
	}

	public Transaction beginTransaction() {
		return new JDBCTransaction(this, getConnection());
	}

	@Override
	public synchronized void disconnect() {
		// Each source is closed in its own try, so a failure closing one still lets the other
		// close; both fields are nulled either way.
		try {
			if (basicDataSource != null)
				basicDataSource.close();
		} catch (Exception e) {
			Utils.error(this, "Error closing db connection: " + e);
		}
		try {
			if (dbConnection != null)
				dbConnection.close();
		} catch (Exception e) {
			Utils.error(this, "Error closing db connection: " + e);
		}
		dbConnection = null;
		basicDataSource = null;
	}

	/**
	 * Synchronized together with disconnect, so lazy creation and teardown of the cached sources
	 * cannot interleave.
	 */
	private synchronized Connection getConnection() {
		try {
			String dbConnectionName = (String) config.get("dbConnectionName");
			if (dbConnectionName != null) {
				if (dbConnection == null) {
					EntityStore es = (EntityStore) context.get().get("entityStore");
					EncoderImpl encoder = (EncoderImpl) context.get().get("passwordCipher");
					PasswordCipher passwordCipher = encoder.getPasswordCipher();
					ShorthandKeyFinder shkf = new ShorthandKeyFinder(es);
					Entity entity = shkf
							.getEntity("/[DbConnectionGroup]name=Database Connections/[DbConnection]name=" + dbConnectionName);
					ESPK connectionPK = entity.getPK();
					dbConnection = DbConnectionCache.getConnection(es, connectionPK, passwordCipher);
				}
				return dbConnection.getConnection();
			}
			if (basicDataSource == null) {
				basicDataSource = new BasicDataSource();
				basicDataSource.setUsername((String) config.get("username"));
				basicDataSource.setPassword((String) config.get("password"));
				basicDataSource.setUrl((String) config.get("url"));
				basicDataSource.setDriverClassName((String) config.get("driver"));
			}
			return basicDataSource.getConnection();
		} catch (Exception e) {
			Utils.runtimeException(this, "Cannot get connection", e);
			return null;
		}
	}

}
