/*
 * Finder that searches an EntityStore for entities of a named type whose field matches a value.
 * Without a start point, the search begins at the store root. With one, the start point names
 * another finder in the project, and the search runs from each entity that finder returns, with
 * all the results joined. Finders can thus be chained by id.
 */
package com.fenlefen.ant.es.types;

import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreDelegate;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.EntityType;
import com.fenlefen.es.UnknownTypeException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.tools.ant.BuildException;

public class FindEntityDataType extends BaseEntityFinder {
	String fieldName=null;
	String value=null;
	String type=null;
	boolean descend = true;
	String startPoint=null;
	
	@Override
	public Entity[] getEntities(EntityStore store) throws UnknownTypeException,EntityStoreException {

		// The type is resolved first, so an unknown type name fails the lookup before any start
		// point finder runs.
		EntityType t = store.getTypeForName(type);
		log("Looking up the entitystore for type: " + t.toString() + " fieldName " + fieldName + " value " + value);

		Entity[] ret = null;
		if (startPoint != null) {
			if (getProject() == null) {
				throw new BuildException("Cannot retrieve found; project unset");
			}
			// The start point must name an EntityFinder registered as a project reference.
			EntityFinder finder = (EntityFinder)getProject().getReference(startPoint);
			
			Entity[] startingEntities = finder.getEntities(store);

			// Results are appended in the order of the starting entities; overlapping searches can
			// return the same entity more than once.
			List<Entity> entities = new ArrayList<Entity>();
			for (int i=0;i<startingEntities.length;++i) {
				log("starting find at " + startingEntities[i].getPK());

				Entity[] found = EntityStoreDelegate.findEntity(store, startingEntities[i].getPK(), fieldName, value, t);
				entities.addAll(Arrays.asList(found));
			}
			ret = entities.toArray(new Entity[entities.size()]);
		} else {
			ret = EntityStoreDelegate.findEntity(store, store.getRootPK(), fieldName, value, t);
		}

		log("Found " + ret.length + " entities");
		return ret;

	}
	
	
	public String getFieldName() {
		return fieldName;
	}
	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public boolean isDescend() {
		return descend;
	}
	public void setDescend(boolean descend) {
		this.descend = descend;
	}

	public String getStartPoint() {
		return startPoint;
	}
	public void setStartPoint(String startPoint) {
		this.startPoint = startPoint;
	}

}
