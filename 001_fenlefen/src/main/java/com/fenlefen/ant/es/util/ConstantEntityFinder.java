/*
 * Serves an EntityFinder that hands back entities fixed when it is built instead of looking them
 * up. getEntities ignores the store passed in and returns the same array on every call, and the id
 * is a plain label that can be read and reset.
 */
package com.fenlefen.ant.es.util;

import com.fenlefen.ant.es.types.EntityFinder;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.UnknownTypeException;

public class ConstantEntityFinder implements EntityFinder {

	String id;
	Entity [] entities;
	
	public ConstantEntityFinder(String id, Entity entity) {
		this.id = id;
		this.entities = new Entity[] {entity};
	}
	
	public ConstantEntityFinder(String id, Entity[] entities) {
		this.id = id;
		// The caller's array is kept by reference, so later changes to its elements show up in
		// getEntities.
		this.entities = entities;
	}

	@Override
	public Entity[] getEntities(EntityStore store) throws UnknownTypeException,	EntityStoreException {
		return entities;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public void setId(String id) {
		this.id = id;
	}
	
	public static ConstantEntityFinder createEntityFinder(String id, Entity entity, EntityStore es) {
		ConstantEntityFinder entityFinder = new ConstantEntityFinder(id, entity);
		return entityFinder;
	}
	
	public static ConstantEntityFinder createEntityFinder(String id, Entity[] entities, EntityStore es) {
		ConstantEntityFinder entityFinder = new ConstantEntityFinder(id, entities);
		return entityFinder;
	}
	
}
