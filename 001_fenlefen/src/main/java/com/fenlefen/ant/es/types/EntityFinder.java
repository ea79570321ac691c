package com.fenlefen.ant.es.types;

import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.UnknownTypeException;

/**
 * Common contract of the finder types, which are chained by registering each under an id.
 */
public interface EntityFinder {
	
	/**
	 * Finds entities in an {@link EntityStore}.  The implmentor of this method may
	 * assume that the store is connected.
	 * 
	 * @param store EntityStore to search
	 * @throws UnknownTypeException
	 * @throws EntityStoreException
	 */
	public Entity[] getEntities(EntityStore store) throws UnknownTypeException,EntityStoreException;
	
	public void setId(String id);
	public String getId();
}
