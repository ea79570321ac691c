/*
 * Holds one field of an entity: the FieldType that declares it and a private, mutable list of its
 * values, which callers change through setValues and addValue.
 */
package com.fenlefen.es;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The values an entity holds for one field.
 */
public class Field {
	private final FieldType type;
	private final List<Value> values;

	Field(FieldType type, List<Value> values) {
		this.type = type;
		// The given list is copied, so later changes to the caller's list do not reach this field,
		// and a fixed-size list such as the one from Arrays.asList in EntityType.createField still
		// allows addValue.
		this.values = new ArrayList<Value>(values);
	}

	public String getName() {
		return type.getName();
	}

	public FieldType getType() {
		return type;
	}

	public boolean isRefType() {
		return type.isRefType();
	}

	public Value[] getValues() {
		// A new array on each call, so writing into it leaves the field's values unchanged.
		return values.toArray(new Value[values.size()]);
	}

	public void setValues(Value[] values) {
		this.values.clear();
		this.values.addAll(Arrays.asList(values));
	}

	public void addValue(Value value) {
		values.add(value);
	}

	/**
	 * Returns the live list, so changes through it change this field.
	 */
	List<Value> valueList() {
		return values;
	}

	/**
	 * The copy shares the FieldType and the Value objects, but the constructor gives it its own
	 * value list.
	 */
	Field copy() {
		return new Field(type, values);
	}

	@Override
	public String toString() {
		return getName() + "=" + values;
	}
}
