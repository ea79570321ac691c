/*
 * Finder that looks up another finder by its project reference id, runs it against the store, and
 * returns the parent entity of each entity that finder returns.
 */
package com.fenlefen.ant.es.types;

import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.UnknownTypeException;

import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.BuildException;

public class EntityParentDataType extends BaseEntityFinder {
	String key=null;

	@Override
	public Entity[] getEntities(EntityStore store) throws UnknownTypeException,EntityStoreException {

		log("Looking up the entitystore for parents of " + key);

		// Both checks come before the lookup, because the referenced finder can only be fetched
		// through the project.
		if (key == null) {
			throw new BuildException("Key must never be null at this stage.");
		}
		if (getProject() == null) {
			throw new BuildException("Cannot retrieve found; project unset");
		}
		// The key must name an EntityFinder registered as a project reference, for example through
		// BaseEntityFinder.setId.
		EntityFinder finder = (EntityFinder)getProject().getReference(key);
		
		Entity[] found = finder.getEntities(store);

		// Parents keep the input order and are not deduplicated: three found children of one
		// parent give that parent three times.
		List<Entity> entities = new ArrayList<Entity>();
		for (int i=0; i < found.length; ++i) {
			log("starting find at " + found[i].getPK());
			Entity parent = store.getEntity(found[i].getParentPK());
			entities.add(parent);
		}
		Entity[] ret = entities.toArray(new Entity[entities.size()]);
		
		log("Found " + ret.length + " parent entities");

		return ret;

	}

	public String getStartPoint() {
		return key;
	}
	public void setStartPoint(String startPoint) {
		this.key = startPoint;
	}

}
