package com.fenlefen.kps.storeImpl.jpa;

/**
 * Composite primary key that is typeId first then objectId.
 */
public class ObjectId {
	public String typeId;
	public String objectId;


	@Override
	public boolean equals(Object other) {
		if(this == other) return true;
		if(!(other instanceof ObjectId)) return false;
		// Both fields must be non-null, or equals throws NullPointerException.
		return typeId.equals(((ObjectId)other).typeId) && objectId.equals(((ObjectId)other).objectId);
	}

	@Override
	public int hashCode() {
		// Consistent with equals. Splits such as "ab"+"c" and "a"+"bc" merely collide.
		return (typeId+objectId).hashCode();
	}
}
