package com.fenlefen.es;

/**
 * One value of a field: a string (strings, integers, booleans and base64 encoded
 * binary or encrypted data are all held as text) or a reference to an entity.
 */
public class Value {
	private final String data;
	private final ESPK ref;

	public Value(String data) {
		this.data = data;
		this.ref = null;
	}

	public Value(ESPK ref) {
		this.data = null;
		this.ref = ref;
	}

	/** @return the text of this value, null for a reference */
	public String getData() {
		return data;
	}

	/** @return the referenced entity, null for a text value */
	public ESPK getRef() {
		return ref;
	}

	/** @return true for a missing text or a null reference */
	public boolean isNull() {
		// A reference to ES_NULL_PK counts as null, just like a missing text.
		return data == null && (ref == null || ref.equals(EntityStore.ES_NULL_PK));
	}

	@Override
	public String toString() {
		// String.valueOf prints "null" when neither text nor reference is set.
		return data != null ? data : String.valueOf(ref);
	}
}
