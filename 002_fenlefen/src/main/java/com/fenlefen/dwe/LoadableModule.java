package com.fenlefen.dwe;

import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.precipitate.SolutionPack;

/**
 * A LoadableModule is a unit of functionality that is configured from an entity
 * in the entity store.
 *
 * The configure method passes in the entity holding the module's configuration,
 * load notifies the module that it is being loaded, and unload notifies it that it
 * must tear down its functionality.
 */
public interface LoadableModule {
	/**
 	 * Notifies this module that load is being called.
 	 *
 	 * @param e the LoadableModule with which load is being passed
	 * @param id the identifier passed along with the load
	 */
	public void load (LoadableModule e,String id);

	/**
 	 * Notifies a loadable module that it is being unloaded. At this point, it must terminate
 	 * all of its resources and functionality.
	 */
	public void unload ();

	/**
	 * This method is responsible for reading and storing a provided configuration
	 *
	 * @param p the solution pack that owns the configuration that is being loaded
	 * @param e the entity of the configuration that is being loaded
	 */
	public void configure (SolutionPack p,Entity e) throws EntityStoreException;
}
