package com.fenlefen.es;

import java.util.Collections;
import java.util.List;

/**
 * Declaration of a field of an entity type: its name, its value type ("string",
 * "integer", "boolean", "binary", "encrypted", or "@TypeName" for a reference to an
 * entity of that type), its cardinality ("1", "?", "*" or "+") and default values.
 */
public class FieldType {
	private final String name;
	private final String type;
	private final String cardinality;
	private final List<Value> defaults;

	FieldType(String name, String type, String cardinality, List<Value> defaults) {
		this.name = name;
		this.type = type;
		this.cardinality = cardinality;
		// This is an unmodifiable view, so later changes to the caller's list still show through
		// it.
		this.defaults = Collections.unmodifiableList(defaults);
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public Object getCardinality() {
		// The cardinality string is returned, typed as Object.
		return cardinality;
	}

	public List<Value> getDefaultValues() {
		return defaults;
	}

	public boolean isRefType() {
		// Reference types carry an "@" before the target type name, e.g. "@DbConnection".
		return type.startsWith("@");
	}

	@Override
	public String toString() {
		// For example, "name:string1".
		return name + ":" + type + cardinality;
	}
}
