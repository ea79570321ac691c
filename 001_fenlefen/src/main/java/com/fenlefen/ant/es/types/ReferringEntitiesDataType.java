/*
 * Finder that runs the finder referenced by its start point key and returns every entity that
 * refers to any entity that finder found.
 */
package com.fenlefen.ant.es.types;

import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.UnknownTypeException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.tools.ant.BuildException;

public class ReferringEntitiesDataType extends BaseEntityFinder {
	String key=null;

	@Override
	public Entity[] getEntities(EntityStore store) throws UnknownTypeException,EntityStoreException {
		
		log("Looking up the entitystore for referring entities of " + key);

		if (key == null) {
			throw new BuildException("Key must never be null at this stage.");
		}
		if (getProject() == null) {
			throw new BuildException("Cannot retrieve found; project unset");
		}
		// The key must name an EntityFinder held in the project's references.
		EntityFinder finder = (EntityFinder)getProject().getReference(key);
		
		Entity[] found = finder.getEntities(store);

		List<Entity> referringEntities = new ArrayList<Entity>();
		for (int i=0; i<found.length;++i) {
			log("starting find at " + found[i].getPK());

			// Each referring key is loaded as a full entity; an entity that refers to two of the
			// found entities is added twice.
			Collection<ESPK> refers = store.findReferringEntities(found[i].getPK());
			for (ESPK key:refers) {
				referringEntities.add(store.getEntity(key));
			}
		}
		Entity[] ret = referringEntities.toArray(new Entity[referringEntities.size()]);
		
		log("Found " + ret.length + " referring entities");

		return ret;

	}

	public String getStartPoint() {
		return key;
	}
	public void setStartPoint(String startPoint) {
		this.key = startPoint;
	}

}
