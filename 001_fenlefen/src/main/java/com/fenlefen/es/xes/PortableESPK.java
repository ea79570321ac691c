package com.fenlefen.es.xes;

import com.fenlefen.es.ESPK;
import com.fenlefen.es.EntityStore;

/**
 * A key that names an entity by its shorthand key, the path of types and key field
 * values from the root: "/[Type]field=value/[ChildType]field=value,other=value".
 * It holds across stores, unlike the local keys a store issues.
 */
public class PortableESPK extends ESPK {
	private final String key;

	PortableESPK(String key) {
		// The base key gets 0. Equality and hashing here use only the shorthand key.
		super(0);
		this.key = key;
	}

	public String toShorthandString() {
		return key;
	}

	/**
	 * @return the portable form of a local key; a portable or null key as it is
	 */
	public static ESPK toPortableKey(EntityStore es, ESPK pk) {
		// Null keys and ES_NULL_PK are returned unchanged.
		if (pk == null || pk.equals(EntityStore.ES_NULL_PK) || pk instanceof PortableESPK) {
			return pk;
		}
		return PortableESPKFactory.newInstance().createPortableESPK(es, pk);
	}

	@Override
	public boolean equals(Object o) {
		// Only another portable key can be equal. A local key for the same entity never is.
		return o instanceof PortableESPK && ((PortableESPK) o).key.equals(key);
	}

	@Override
	public int hashCode() {
		return key.hashCode();
	}

	@Override
	public String toString() {
		return key;
	}
}
