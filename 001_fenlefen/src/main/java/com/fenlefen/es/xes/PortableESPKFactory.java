package com.fenlefen.es.xes;

import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.util.ShorthandKeyFinder;

import java.util.LinkedList;

/**
 * Makes {@link PortableESPK}s for the entities of a store.
 */
public class PortableESPKFactory {

	public static PortableESPKFactory newInstance() {
		return new PortableESPKFactory();
	}

	/**
	 * @return the portable key of an entity: its shorthand key, "/" for the root;
	 *         null for the null reference {@link EntityStore#ES_NULL_PK}
	 * @throws IllegalArgumentException if the store holds no such entity
	 */
	public PortableESPK createPortableESPK(EntityStore es, ESPK pk) {
		if (pk instanceof PortableESPK) {
			return (PortableESPK) pk;
		}
		if (EntityStore.ES_NULL_PK.equals(pk)) {
			return null;
		}
		try {
			LinkedList<String> segments = new LinkedList<String>();
			Entity e = es.getEntity(pk);
			// A key the store does not know is reported as an argument error.
			if (e == null) {
				throw new IllegalArgumentException("No such entity: " + pk);
			}
			// The walk climbs through parents up to the root, putting each segment in front so the
			// path reads from the root down. Every parent chain must reach the root.
			while (!e.getPK().equals(es.getRootPK())) {
				segments.addFirst(ShorthandKeyFinder.segmentOf(e));
				e = es.getEntity(e.getParentPK());
			}
			StringBuilder sb = new StringBuilder();
			for (String s : segments) {
				sb.append('/').append(s);
			}
			// The root alone has no segments and becomes "/".
			return new PortableESPK(segments.isEmpty() ? "/" : sb.toString());
		} catch (EntityStoreException ex) {
			// Store failures are rethrown unchecked, so callers such as toPortableKey need not
			// handle EntityStoreException.
			throw new IllegalArgumentException("Cannot make a portable key for " + pk, ex);
		}
	}
}
