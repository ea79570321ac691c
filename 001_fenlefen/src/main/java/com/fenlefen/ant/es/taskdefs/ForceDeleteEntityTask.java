package com.fenlefen.ant.es.taskdefs;

import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.Field;
import com.fenlefen.es.Value;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;

/**
 * Deletes the matched entities together with all of their descendants,
 * first removing references to each deleted entity from the entities
 * that refer to it. Use with care.
 */
public class ForceDeleteEntityTask extends EntityTask {

	public ForceDeleteEntityTask() {
		super();
	}

	/**
	 * A null or empty list only logs, and the result then follows failOnError. Otherwise the
	 * result is always true, because failures inside forceDeleteEntity are either thrown as
	 * BuildException or only logged.
	 */
	public boolean processEntities(List<Entity> entries, EntityStore es) {
		if ((entries == null)||(entries.size() == 0)) {
			log("No entities to be deleted");
			return isFailOnError();
		}

		for (int i = 0; i < entries.size(); i++) {
			Entity e = entries.get(i);
			log("About to delete " + e);
			forceDeleteEntity(e, es);
		}

		return true;
	}

	/**
	 * Forcibly deletes the entity and all children
	 *
	 * @param entity	The entity to delete
	 * @param store		The current entity store
	 */
	public void forceDeleteEntity(Entity entity, EntityStore store) {
		try {
			Collection<ESPK> children = store.listChildren(entity.getPK(), null);
			// A leaf is unlinked from every referrer before it is deleted, so no referring entity
			// is left holding its PK.
			if (children.isEmpty()) {
				// the entity has no children - we can delete it and any references to it
				removeReferences(entity, store);
				store.deleteEntity(entity.getPK());
				log("Deleted entity: " + entity);
			} 
			else {
				Iterator<ESPK> it = children.iterator();
				while (it.hasNext()) {
					ESPK espk = it.next();
					Entity e = store.getEntity(espk);
					// Read before the child is deleted, because the parent check below needs it
					// once the child is gone.
					ESPK parentPK = e.getParentPK();
					log("Checking entity for children: " + e.toString());
					if (store.listChildren(e.getPK(),null).size() > 0 ) {
						// this entity has children - recursively force delete
						log("Entity has children - recursing ...");
						// The recursive call removes e's whole subtree and then e itself.
						forceDeleteEntity(e, store);
					}
					else {
						// the entity has no children - we can delete it and any references to it
						log("Entity has no children - deleting: " + e);
						removeReferences(e, store);
						store.deleteEntity(espk);
						log("Deleted child entity: " + e);

						// The parent entity should now have no children - if 
						// true, delete the parent.
						if ((store.listChildren(parentPK, null)).isEmpty()) {
							// When the last child is a leaf, its removal empties the parent, which
							// is `entity`, and the parent is deleted here.
							removeReferences(store.getEntity(parentPK), store);
							store.deleteEntity(parentPK);
							log("Deleted the parent Entity");
						}
	
					} // end no children
				} // end of while
				// a last child that had children of its own leaves the entity: delete it now
				if (store.getEntity(entity.getPK()) != null) {
					removeReferences(entity, store);
					store.deleteEntity(entity.getPK());
				}

			}
		}
		catch (EntityStoreException ese) {
			// A failure stops work on this subtree and keeps what was already deleted. Without
			// failOnError, processEntities goes on to the next entry.
			log("Problem when forcing delete of the entity '" + entity.getPK() + ": " + ese.getMessage());
			log(ese.getMessage(), Project.MSG_ERR);
			if (isFailOnError()) {
				throw new BuildException(ese);
			}
		}
	}

	/**
	 * Removes references to the entity that is about to be deleted
	 *
	 * @param entityToDelete		The entity to delete
	 * @param store				The current entity store
	 * @throws EntityStoreException
	 */
	private void removeReferences(Entity entityToDelete, EntityStore store) throws EntityStoreException {

		// Each referrer is loaded and all of its reference fields are scanned. Only the field
		// names are collected here, and nullifyReferences rewrites them.
		Collection<ESPK> referringEntities = store.findReferringEntities(entityToDelete.getPK());
		Iterator<ESPK> it = referringEntities.iterator();

		// For each referring entity remove any reference to the 'entityToDelete'
		while (it.hasNext()) {

			ESPK referringESPK = it.next();
			log("Removing references to: " + entityToDelete);
			Entity referringEntity = store.getEntity(referringESPK);
			log("Processing referring Entity: " + referringEntity);

			// Using a list here because we cannot easily guarantee the number of references
			List<String> listOfReferenceNames = new Vector<String>();

			Field[] fields = referringEntity.getInstanceFields();
			for (Field f : fields) {
				if (f.isRefType()) {
					Collection<ESPK> references = referringEntity.getReferences(f.getName());

					for (ESPK ref : references) {

						// the NULL PK ends the scan of this field
						if (ref == EntityStore.ES_NULL_PK) {
							break;
						}
						Entity refEntity = store.getEntity(ref);
						log("Referring Entity is: " + refEntity);
						ESPK refEntityPK = refEntity.getPK();
						// One match is enough to mark the field, so the scan stops at the first
						// hit.
						if ((refEntityPK != null) && refEntityPK.equals(entityToDelete.getPK())) {
							listOfReferenceNames.add(f.getName());
							break;
						}
					}
				}
			}

			String[] referenceNames = new String[listOfReferenceNames.size()];
			referenceNames = (String[]) listOfReferenceNames.toArray(referenceNames);

			// This is called for every referrer, even when no field matched. With an empty array
			// the entity is still written back.
			nullifyReferences(referringEntity, store, referenceNames, entityToDelete.getPK());
		}
	}

	/**
	 * Rewrites the named reference fields of the entity and updates it in the store.
	 * A field holding a single reference is set to the NULL PK; otherwise the
	 * references other than the deleted entity's PK are kept.
	 *
	 * @param entity			The referring entity to update
	 * @param store				The current entity store
	 * @param referenceNames	The list of references to be nullified
	 * @param deletedPK		The PK of the entity being deleted
	 */
	public void nullifyReferences(Entity entity, EntityStore store, String[] referenceNames, ESPK deletedPK) {

		if (entity == null) return;

		try {
			for (int j = 0;j < referenceNames.length;j++) {

				log("Getting the reference " + referenceNames[j] + " from the entity " + entity);
				Collection<ESPK> references = entity.getReferences(referenceNames[j]);
				Value[] values = null;

				// The array has room for all but one entry. With references [A, D, B] and D
				// deleted, the values are [A, B].
				if (references.size() > 1) {
					values = new Value[references.size() - 1];

					int position = 0;
					Iterator<ESPK> it = references.iterator();
					while (it.hasNext()) {
						ESPK pk = it.next();

						// keep every reference except one to the deleted entity
						if (!pk.equals(deletedPK)) {
							values[position] = new Value(pk);
							position++;
						}
					}
				}
				else {
					// a single reference is replaced by the NULL PK
					values = new Value[] { new Value(EntityStore.ES_NULL_PK) };
				}

				// this creates a reference field and adds the field to the entity
				Field field = entity.getType().createField(referenceNames[j], values);
				entity.setField(field);
			}

			// commit the changes to the store - we are finished
			store.updateEntity(entity);
			log("Updated the entity in nullifyReferences: " + entity);
		}
		catch (Exception exp) {
			log("Problem when removing references from: '" + entity.getPK() + "' in ForceDeleteEntityTask.nullifyReferences: " + exp.getMessage());
			if (isFailOnError()) {
				throw new BuildException(exp);
			}
		}
	}
}
