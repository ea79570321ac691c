package com.fenlefen.es;

/**
 * Primary key of an entity in an {@link EntityStore}. A plain ESPK is local to the
 * store that issued it; {@link com.fenlefen.es.xes.PortableESPK} is the form that
 * names an entity by its path of keys and so holds across stores.
 */
public class ESPK {
	final long id;

	protected ESPK(long id) {
		this.id = id;
	}

	@Override
	public boolean equals(Object o) {
		// Needs the exact same class, so an instance of a subclass never equals a plain key with
		// the same id.
		return o != null && o.getClass() == getClass() && ((ESPK) o).id == id;
	}

	@Override
	public int hashCode() {
		return (int) (id ^ (id >>> 32));
	}

	@Override
	public String toString() {
		// Id 0 is the null reference, EntityStore.ES_NULL_PK.
		return id == 0 ? "ES_NULL_PK" : String.valueOf(id);
	}
}
