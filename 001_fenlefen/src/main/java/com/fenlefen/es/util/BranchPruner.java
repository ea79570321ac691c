package com.fenlefen.es.util;

import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.Field;
import com.fenlefen.es.Value;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Deletes a branch of the tree, first cutting the references that entities outside
 * the branch hold to entities in it: such values are dropped, and a field left
 * without values holds the null reference.
 */
public class BranchPruner {
	private final EntityStore es;

	public BranchPruner(EntityStore es) {
		this.es = es;
	}

	public void prune(ESPK pk) throws EntityStoreException {
		Set<ESPK> branch = new HashSet<ESPK>();
		// The whole branch is gathered first, so references between its own members are left alone
		// and go with the branch.
		collect(pk, branch);
		for (ESPK member : branch) {
			for (ESPK referrer : es.findReferringEntities(member)) {
				// Referrers inside the branch are deleted anyway and need no cutting.
				if (!branch.contains(referrer)) {
					cutReferences(es.getEntity(referrer), branch);
				}
			}
		}
		// Deletion comes last, after every outside reference into the branch is gone.
		es.deleteEntity(pk);
	}

	private void collect(ESPK pk, Set<ESPK> branch) throws EntityStoreException {
		branch.add(pk);
		for (ESPK child : es.listChildren(pk, null)) {
			collect(child, branch);
		}
	}

	private void cutReferences(Entity e, Set<ESPK> branch) throws EntityStoreException {
		for (Field f : e.getInstanceFields()) {
			if (f.isRefType()) {
				List<Value> kept = new ArrayList<Value>();
				for (Value v : f.getValues()) {
					if (!branch.contains(v.getRef())) {
						kept.add(v);
					}
				}
				// A field emptied by the cut gets one null reference instead of no values.
				if (kept.isEmpty()) {
					kept.add(new Value(EntityStore.ES_NULL_PK));
				}
				f.setValues(kept.toArray(new Value[kept.size()]));
			}
		}
		es.updateEntity(e);
	}
}
