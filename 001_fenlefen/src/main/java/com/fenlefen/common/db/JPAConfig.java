package com.fenlefen.common.db;

import com.fenlefen.dwe.Service;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.util.ShorthandKeyFinder;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

/**
 * Entity manager factories of the persistence unit "kps" (META-INF/persistence.xml),
 * on a database connection of the gateway's configuration or on the connection
 * that OpenJPA settings name.
 */
public class JPAConfig {
	/**
	 * This must match a persistence-unit name in META-INF/persistence.xml.
	 */
	private static final String PERSISTENCE_UNIT = "kps";

	/**
	 * @param dbConnectionName the name of a "DbConnection" entity of the running gateway's
	 *                         configuration, under "DbConnectionGroup" "Database Connections"
	 * @param extraProps further OpenJPA settings
	 */
	public static EntityManagerFactory getEMFForExistingConnection(String dbConnectionName, Map<String, String> extraProps) {
		// With no service instance there is no configuration to look the connection up in.
		Service service = Service.getInstance();
		if (service == null) {
			throw new IllegalStateException("No gateway configuration holds the database connection " + dbConnectionName);
		}
		DbConnection connection;
		try {
			Entity entity = new ShorthandKeyFinder(service.getStore())
					.getEntity("/[DbConnectionGroup]name=Database Connections/[DbConnection]name=" + dbConnectionName);
			if (entity == null) {
				throw new IllegalArgumentException("No database connection named " + dbConnectionName);
			}
			// This is a fresh DbConnection, not one from DbConnectionCache; only its decrypted
			// settings are read, and its pool is not used here.
			connection = new DbConnection(entity, service.getPasswordCipher());
		} catch (EntityStoreException e) {
			throw new IllegalArgumentException("Cannot read the database connection " + dbConnectionName, e);
		}
		// The map is copied so the caller's map stays unchanged. The entries below override any
		// the caller gave for the same keys.
		Map<String, String> props = new HashMap<String, String>(extraProps);
		props.put("openjpa.ConnectionURL", connection.getUrl());
		props.put("openjpa.ConnectionDriverName", connection.getDriver());
		// User and password are set only when present, so values from extraProps otherwise stay in
		// place.
		if (connection.getUsername() != null) {
			props.put("openjpa.ConnectionUserName", connection.getUsername());
		}
		if (connection.getPassword() != null) {
			props.put("openjpa.ConnectionPassword", connection.getPassword());
		}
		return Persistence.createEntityManagerFactory(PERSISTENCE_UNIT, props);
	}

	/** @param extraProps the OpenJPA settings, with the connection (openjpa.ConnectionURL, ...) */
	public static EntityManagerFactory getEMFForNewConnection(Map<String, String> extraProps) {
		// The map is copied so later changes to the caller's map do not reach the factory.
		return Persistence.createEntityManagerFactory(PERSISTENCE_UNIT, new HashMap<String, String>(extraProps));
	}
}
