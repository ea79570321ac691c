package com.fenlefen.config;

import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;

/**
 * A unit of functionality configured from an entity of the entity store.
 *
 * configure passes in the entity holding the module's configuration, load tells the
 * module that it is being loaded, and unload that it must tear down its functionality.
 */
public interface LoadableModule {

	/**
	 * Reads and keeps the module's configuration.
	 *
	 * @param ctx the context the configuration is read from
	 * @param e the entity holding the module's configuration
	 */
	public void configure(ConfigContext ctx, Entity e) throws EntityStoreException;

	/**
	 * Tells the module that it is being loaded.
	 *
	 * @param parent the module loading this one, or null
	 * @param type the name of the entity type the module was configured from
	 */
	public void load(LoadableModule parent, String type);

	/** Tells the module to release all its resources. */
	public void unload();
}
