/*
 * Base for tasks that gather entities and then act on them. Entities collect in one list from
 * three sources. Nested findEntity and shorthand elements are configured by Ant before execute and
 * each queries the store at once. The optional key attribute names an EntityFinder that is queried
 * during execute. execute then passes the combined list to the subclass's processEntities and
 * turns a false result into a build failure only when failOnError is set. The list is not
 * de-duplicated, so an entity matched twice appears twice.
 */
package com.fenlefen.ant.es.taskdefs;

import com.fenlefen.ant.es.types.EntityFinder;
import com.fenlefen.ant.es.types.FindEntityDataType;
import com.fenlefen.ant.es.types.ShorthandKeyFinderDataType;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.UnknownTypeException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;

/**
 * Frontend for identifying entities and selecting an action to perform on those entities.
 * Supported by providing entities using nested elements.
 */
public abstract class EntityTask extends ESTask {

	List<Entity> entities = new ArrayList<Entity>();

	String key = null;

	/**
	 * Implement this method to add abilities to this task.
	 */
	public abstract boolean processEntities(List<Entity> entities, EntityStore es);
	
	/**
	 * Execution hook.
	 */
	public void execute() throws BuildException {
		EntityStore es = getStore();
		if (es == null) {
			throw new BuildException("Not connected to entitystore");
		}
        // Entities from the key are appended after those from nested elements. A failing finder
        // only logs when failOnError is off, and processing still runs on whatever was gathered.
        if (key != null) {
            log("looking for EntityFinder with id " + key);
            EntityFinder finder = (EntityFinder) getProject().getReference(key);
            try {
				Entity[] found = finder.getEntities(es);
				entities.addAll(Arrays.asList(found));
			} catch (Exception e) {
				log(e.getMessage(), Project.MSG_ERR);
				if (isFailOnError()) {
					throw new BuildException("No entities from EntityFinder with id " + key, e);
				}
			}
        }
		boolean status = processEntities(getEntities(), es);
		if (!status && isFailOnError()) {
			throw new BuildException("Processing of entity failed: " + this.getClass().getName());
		}
	}

	/**
	 * Load up the entities matched by the nested findEntity element.
	 */
	public void addConfiguredfindEntity(FindEntityDataType t) {
		log("addFindEntityDataType called");
		// Nested elements query the store while the build file is being configured, so the store
		// reference must already resolve at that point.
		EntityStore es = getStore();
		if (es == null) {
			throw new BuildException("Not connected to entitystore");
		}
		log("Got the root pk: "+es.getRootPK().toString());
		try {
			Entity[] e = t.getEntities(es);
			// A null or empty result adds nothing and is not an error.
			if (e!=null && e.length>0) {
				entities.addAll(Arrays.asList(e));
			}
		} catch (UnknownTypeException e) {
			throw new BuildException(e);
		} catch (EntityStoreException e) {
			throw new BuildException(e);
		}
	}
		
	/**
	 * Load up the entities matched by the nested shorthand element.
	 */
	public void addConfiguredshorthand(ShorthandKeyFinderDataType t) {
		log("addConfiguredshorthand called");
		EntityStore es = getStore();
		if (es == null) {
			throw new BuildException("Not connected to entitystore");
		}
		try {
			Entity[] e = t.getEntities(es);
			if (e!=null && e.length>0) {
				entities.addAll(Arrays.asList(e));
			}
		} catch (UnknownTypeException e) {
			throw new BuildException(e);
		} catch (EntityStoreException e) {
			throw new BuildException(e);
		}
	}
	
	public List<Entity> getEntities() {
		return entities;
	}

	public void setEntities(List<Entity> entities) {
		this.entities = entities;
	}
	
	public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
