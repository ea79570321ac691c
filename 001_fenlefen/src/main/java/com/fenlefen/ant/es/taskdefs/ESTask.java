package com.fenlefen.ant.es.taskdefs;

import com.fenlefen.ant.es.types.EntityStoreDataType;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;

import java.util.Hashtable;
import java.util.Iterator;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * Entitystore backed Ant task.
 **/
public abstract class ESTask extends Task {

    /**
     * Ant reference id of the store. Null means the first EntityStoreDataType found among the
     * project references.
     */
    String es = null;
    private boolean failOnError = true;

    
    public abstract void execute() throws BuildException;

	
	/**
	 * Get the entity store to be used for this operation
	 */
	public String getEs() {
		return es;
	}

	
	/**
	 * Set the entity store to be used for this operation
	 */
	public void setEs(String es) {
		this.es = es;
	}
    
	/**
	 * Return the entity store specified by the es parameter. If unset, the first entity store
	 * reference found is used. Returns null if the store cannot be opened.
	 */
	public EntityStore getStore() {
		try {
			// Only EntityStoreException maps to null. A BuildException from getEntityStoreDataType
			// still propagates.
			return getEntityStoreDataType().getEntityStore();
		} catch (EntityStoreException ex) {
			return null;
		}
	}
    
	/**
	 * @return The passphrase for the entity store
	 */
	public String getPassphrase() {
		return getEntityStoreDataType().getPassphrase();
	}

	/**
	 * Return the entity store specified by the es property
	 */
	public EntityStoreDataType getEntityStoreDataType() {
		if (getProject()==null) {
			throw new BuildException("Cannot retrieve refid; project unset");
		} 
		if (es!=null) {
			Object o = getProject().getReference(es);
			if (o==null) {
				throw new BuildException("Cannot retrieve refid for entitystore: "+es);
			}
			return (EntityStoreDataType) o;
		} else {
			// if no ent store specified, use first one
			Hashtable refs = getProject().getReferences();
			Iterator<Object> itr = refs.values().iterator();
			while (itr.hasNext()) {
				Object value = itr.next();
				if (value instanceof EntityStoreDataType) {
					return (EntityStoreDataType)value;
				}
			}
		}
		// Reached only when no project reference is an EntityStoreDataType.
		return null;
	}

    public boolean isFailOnError() {
        return failOnError;
    }

    public void setFailOnError(boolean failOnError) {
        this.failOnError = failOnError;
    }
}
