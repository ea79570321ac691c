package com.fenlefen.ant.es.types;

import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;

import org.apache.tools.ant.types.DataType;

/**
 * Base for data types that supply an entity store; the first successful connect is cached and
 * reused.
 */
public abstract class EntityStoreDataType extends DataType {
	EntityStore es=null;
	String passphrase;
	
	/**
	 * Returns a connected EntityStore.  If an entity store has
	 * previously been connected for by this type, any subsequent
	 * calls will reuse the existing connected store. 
	 * @return Connected EntityStore
	 * @throws EntityStoreException if a connection cannot be obtained.
	 */
	public EntityStore getEntityStore() throws EntityStoreException{
		// A failed connect leaves es null, so the next call tries again.
		if (es == null) {
			es = connect();
		}
		return es;
	}
	
	abstract public EntityStore connect() throws EntityStoreException;

	public String getPassphrase() {
		return passphrase;
	}

	public void setPassphrase(String passphrase) {
		this.passphrase = passphrase;
	}
	
	
}
