package com.fenlefen.common.db;

import com.fenlefen.common.crypto.PasswordCipher;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;

import java.security.GeneralSecurityException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.apache.commons.dbcp.BasicDataSource;

/**
 * A pool of connections to the database that a "DbConnection" entity names:
 * fields "url" (JDBC URL), "username" and "password" (encrypted with the
 * configuration's cipher). Shared through {@link DbConnectionCache}; the pool
 * closes when its last user closes it.
 */
public class DbConnection {
	private final String name;
	private final String url;
	private final String username;
	private final String password;
	private final String driver;
	private final BasicDataSource pool = new BasicDataSource();
	private int users;

	DbConnection(Entity entity, PasswordCipher cipher) throws EntityStoreException {
		name = entity.getStringValue("name");
		url = entity.getStringValue("url");
		username = entity.getStringValue("username");
		byte[] encrypted = entity.getEncryptedValue("password");
		try {
			// The password is decrypted once here; it is null when the entity holds none.
			password = encrypted == null ? null : new String(cipher.decrypt(encrypted), "UTF-8");
			// DriverManager must already have a driver that accepts this URL; its class name goes
			// to the pool and to JPAConfig.
			driver = DriverManager.getDriver(url).getClass().getName();
		} catch (GeneralSecurityException | java.io.UnsupportedEncodingException e) {
			throw new EntityStoreException("Cannot decrypt the password of database connection " + name, e);
		} catch (SQLException e) {
			throw new EntityStoreException("Database connection " + name + ": no JDBC driver for " + url, e);
		}
		pool.setUrl(url);
		pool.setUsername(username);
		pool.setPassword(password);
		pool.setDriverClassName(driver);
	}

	String getUrl() {
		return url;
	}

	String getUsername() {
		return username;
	}

	String getPassword() {
		return password;
	}

	String getDriver() {
		return driver;
	}

	/** Called by {@link DbConnectionCache}, under its lock. */
	DbConnection use() {
		// Each hand-out counts as one user, and each close removes one.
		users++;
		return this;
	}

	/** @return a connection from the pool; close it to give it back */
	public Connection getConnection() throws SQLException {
		return pool.getConnection();
	}

	/** Gives up this use of the connection; the last one closes the pool. */
	public void close() throws SQLException {
		// This takes the same lock as DbConnectionCache's static synchronized methods, so no
		// getConnection can hand this object out between the count reaching zero and its removal.
		synchronized (DbConnectionCache.class) {
			if (--users > 0) {
				return;
			}
			DbConnectionCache.remove(this);
		}
		// The pool is closed outside the lock. The object is already out of the cache, so no new
		// user can reach it.
		pool.close();
	}
}
