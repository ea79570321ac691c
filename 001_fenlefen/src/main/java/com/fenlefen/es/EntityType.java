package com.fenlefen.es;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The type of an entity: its declared fields, the fields that form its key among its
 * siblings, constant fields that every entity of the type holds, and the type it
 * extends, whose fields, keys and constants it inherits.
 */
public class EntityType {
	private final String name;
	private EntityType superType;
	private boolean isAbstract;
	private Map<String, FieldType> fields = new LinkedHashMap<String, FieldType>();
	private Map<String, Field> constants = new LinkedHashMap<String, Field>();
	private List<String> keys = new ArrayList<String>();

	EntityType(String name) {
		this.name = name;
	}

	/** (Re)defines this type in place, so entities and subtypes keep pointing at it. */
	void define(EntityType superType, boolean isAbstract, Map<String, FieldType> fields, Map<String, Field> constants, List<String> keys) {
		// The maps and list are kept as given, not copied, so later changes made through them
		// change this type.
		this.superType = superType;
		this.isAbstract = isAbstract;
		this.fields = fields;
		this.constants = constants;
		this.keys = keys;
	}

	public String getName() {
		return name;
	}

	EntityType getSuperType() {
		return superType;
	}

	boolean isAbstract() {
		return isAbstract;
	}

	/** @return true if this type is t or extends it */
	boolean isA(EntityType t) {
		// Types are compared by identity, not name. The supertype chain must end in null, or this
		// loop never ends.
		for (EntityType e = this; e != null; e = e.superType) {
			if (e == t) {
				return true;
			}
		}
		return false;
	}

	/** @return the declaration of the named field, inherited ones included, or null */
	public FieldType getFieldType(String fieldName) {
		// The nearest declaration wins, so a field declared in a subtype hides the supertype's
		// field of that name.
		for (EntityType e = this; e != null; e = e.superType) {
			FieldType ft = e.fields.get(fieldName);
			if (ft != null) {
				return ft;
			}
		}
		return null;
	}

	/** @return the constant field of that name, inherited ones included, or null */
	Field getConstant(String fieldName) {
		for (EntityType e = this; e != null; e = e.superType) {
			Field f = e.constants.get(fieldName);
			if (f != null) {
				return f;
			}
		}
		return null;
	}

	/** @return the declared fields, inherited ones first */
	List<FieldType> getAllFieldTypes() {
		// Each level builds a new list, so adding to it leaves the maps alone. A field declared
		// again in a subtype appears twice, the supertype's first.
		List<FieldType> all = superType == null ? new ArrayList<FieldType>() : superType.getAllFieldTypes();
		all.addAll(fields.values());
		return all;
	}

	/** @return the constants, inherited ones included, a constant redefined in a subtype once */
	List<Field> getAllConstants() {
		// The walk goes from this type upward and keeps the first constant seen per name. A
		// subtype's constant wins, and own constants come before inherited ones.
		Map<String, Field> all = new LinkedHashMap<String, Field>();
		for (EntityType e = this; e != null; e = e.superType) {
			for (Field f : e.constants.values()) {
				if (!all.containsKey(f.getName())) {
					all.put(f.getName(), f);
				}
			}
		}
		return new ArrayList<Field>(all.values());
	}

	/** @return the names of the fields that tell siblings of this type apart, inherited ones first */
	public List<String> getKeyFieldNames() {
		// A new list is made at each level, so adding to it never changes the own keys.
		List<String> all = superType == null ? new ArrayList<String>() : superType.getKeyFieldNames();
		all.addAll(keys);
		return all;
	}

	/** The own (not inherited) parts of this type, for writing it out. */
	Map<String, FieldType> getOwnFieldTypes() {
		// These return the live collections, so edits through them change the type.
		return fields;
	}

	Map<String, Field> getOwnConstants() {
		return constants;
	}

	List<String> getOwnKeys() {
		return keys;
	}

	/**
	 * Creates a field of this type holding the given values.
	 * @throws IllegalArgumentException if the type declares no such field
	 */
	public Field createField(String fieldName, Value[] values) {
		FieldType ft = getFieldType(fieldName);
		if (ft == null) {
			throw new IllegalArgumentException("Entity type " + name + " has no field " + fieldName);
		}
		// The values are not checked against the field's cardinality or value type.
		return new Field(ft, Arrays.asList(values));
	}

	@Override
	public String toString() {
		return name;
	}
}
