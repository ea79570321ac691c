/*
 * Returns the entities matching the key by building a ShorthandKeyFinder over the given store and
 * turning its list into an array.
 */
package com.fenlefen.ant.es.types;

import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.UnknownTypeException;
import com.fenlefen.es.util.ShorthandKeyFinder;

import java.util.List;

/**
 * A {@link EntityFinder} that wraps {@link ShorthandKeyFinder} 
 */
public class ShorthandKeyFinderDataType extends BaseEntityFinder {
	String key = null;

	@Override
	public Entity[] getEntities(EntityStore store) throws UnknownTypeException, EntityStoreException {
		log("Looking for entity for shorthand key " + key);

		// A new ShorthandKeyFinder is built on every call, bound to the store passed in, so no
		// state carries over between calls.
		ShorthandKeyFinder skf = new ShorthandKeyFinder(store);
		List<Entity> entities = skf.getEntities(key);
		log("Found " + entities.size() + " entities for key " + key);
		return entities.toArray(new Entity[entities.size()]);
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

}
