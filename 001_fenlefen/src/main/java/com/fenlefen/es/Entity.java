package com.fenlefen.es;

import com.fenlefen.common.base64.Decoder;
import com.fenlefen.common.base64.Encoder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An entity: a typed set of fields at a place in the store's tree. Entities handed out
 * by an {@link EntityStore} are copies; changes reach the store through
 * {@link EntityStore#updateEntity(Entity)}.
 * <p>
 * Reading a field the entity does not hold gives the type's constant or default
 * values; reading a field its type does not declare throws IllegalArgumentException.
 */
public class Entity {
	private final EntityType type;
	private ESPK pk = EntityStore.ES_NULL_PK;
	private ESPK parentPK = EntityStore.ES_NULL_PK;
	private final Map<String, Field> fields = new LinkedHashMap<String, Field>();

	public Entity(EntityType type) {
		this.type = type;
	}

	/**
	 * Each held field is copied through Field.copy, so changes to the copy's fields do not reach
	 * this entity. Keys are shared since ESPK is immutable.
	 */
	Entity copy() {
		Entity e = new Entity(type);
		e.pk = pk;
		e.parentPK = parentPK;
		for (Field f : fields.values()) {
			e.fields.put(f.getName(), f.copy());
		}
		return e;
	}

	/** Replaces the fields this entity holds by those of another entity. */
	void takeFieldsOf(Entity other) {
		// Cleared first, so fields held here but not in the other entity are dropped.
		fields.clear();
		for (Field f : other.fields.values()) {
			fields.put(f.getName(), f.copy());
		}
	}

	/** Fits the held fields to the type's current declarations, dropping undeclared ones. */
	void refitFields() {
		// Removing goes through the iterator to avoid a ConcurrentModificationException.
		for (Iterator<Map.Entry<String, Field>> it = fields.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, Field> f = it.next();
			FieldType ft = type.getFieldType(f.getKey());
			if (ft == null) {
				it.remove();
			} else {
				// Rebuilt on the type's current FieldType, keeping the old values.
				f.setValue(new Field(ft, f.getValue().valueList()));
			}
		}
	}

	void setPKs(ESPK pk, ESPK parentPK) {
		this.pk = pk;
		this.parentPK = parentPK;
	}

	public EntityType getType() {
		return type;
	}

	public ESPK getPK() {
		return pk;
	}

	public ESPK getParentPK() {
		return parentPK;
	}

	/** @return true if the entity holds a value for the field, or the type a constant */
	public boolean containsKey(String name) {
		// A constant counts as contained even though it is never held.
		return fields.containsKey(name) || type.getConstant(name) != null;
	}

	/**
	 * @return the field as held, as a constant, or as defaulted from the type;
	 *         null if the type declares no such field
	 */
	public Field getField(String name) {
		// Held value wins over a constant, and a constant over the type's defaults. The constant
		// is copied so callers never get the type's own Field.
		Field f = fields.get(name);
		if (f == null) {
			f = type.getConstant(name);
			if (f != null) {
				f = f.copy();
			} else {
				FieldType ft = type.getFieldType(name);
				if (ft != null) {
					f = new Field(ft, ft.getDefaultValues());
				}
			}
		}
		return f;
	}

	/**
	 * Throws only when the type declares neither a field nor a constant of that name.
	 */
	private List<Value> values(String name) {
		Field f = fields.get(name);
		if (f == null) {
			f = getField(name);
			if (f == null) {
				throw new IllegalArgumentException("Entity type " + type.getName() + " has no field " + name);
			}
		}
		return f.valueList();
	}

	/** @return every field of the entity: held, defaulted and constant */
	public Field[] getAllFields() {
		List<Field> all = new ArrayList<Field>();
		for (FieldType ft : type.getAllFieldTypes()) {
			all.add(getField(ft.getName()));
		}
		for (Field c : type.getAllConstants()) {
			// A constant whose name is also a declared field already came in through getField
			// above.
			if (type.getFieldType(c.getName()) == null) {
				all.add(c.copy());
			}
		}
		return all.toArray(new Field[all.size()]);
	}

	/** @return the fields this entity holds values for */
	public Field[] getInstanceFields() {
		return fields.values().toArray(new Field[fields.size()]);
	}

	public String getStringValue(String name) {
		List<Value> v = values(name);
		// Only the first value; null when the field holds none.
		return v.isEmpty() ? null : v.get(0).getData();
	}

	public Collection<String> getStringValues(String name) {
		List<String> result = new ArrayList<String>();
		for (Value v : values(name)) {
			result.add(v.getData());
		}
		return result;
	}

	/** @return the field as an integer, 0 if it has no value */
	public int getIntegerValue(String name) {
		String s = getStringValue(name);
		// Trimmed, so " 42 " gives 42. Non-numeric text throws NumberFormatException.
		return s == null ? 0 : Integer.parseInt(s.trim());
	}

	/** @return true if the field holds "true" (any case) or "1" */
	public boolean getBooleanValue(String name) {
		String s = getStringValue(name);
		// "TRUE" and " 1 " give true. Any other text, such as "yes", gives false.
		return s != null && ("1".equals(s.trim()) || "true".equalsIgnoreCase(s.trim()));
	}

	/** @return the base64 decoded field, null if it has no value */
	public byte[] getBinaryValue(String name) {
		String s = getStringValue(name);
		return s == null ? null : Decoder.decode(s);
	}

	/** @return the (still encrypted) bytes of an encrypted field, null if it has no value */
	public byte[] getEncryptedValue(String name) throws EntityStoreException {
		try {
			return getBinaryValue(name);
		} catch (IllegalArgumentException e) {
			throw new EntityStoreException("Cannot read encrypted field " + name, e);
		}
	}

	/** @return the first reference the field holds, {@link EntityStore#ES_NULL_PK} if none */
	public ESPK getReferenceValue(String name) {
		for (Value v : values(name)) {
			// Values without a reference are skipped. Returns ES_NULL_PK rather than null.
			if (v.getRef() != null) {
				return v.getRef();
			}
		}
		return EntityStore.ES_NULL_PK;
	}

	public Collection<ESPK> getReferences(String name) {
		List<ESPK> result = new ArrayList<ESPK>();
		for (Value v : values(name)) {
			if (v.getRef() != null) {
				result.add(v.getRef());
			}
		}
		return result;
	}

	public void setField(Field field) {
		// Constants cannot be set, only declared fields. The given Field is kept as is, not
		// copied.
		if (type.getFieldType(field.getName()) == null) {
			throw new IllegalArgumentException("Entity type " + type.getName() + " has no field " + field.getName());
		}
		fields.put(field.getName(), field);
	}

	public void setField(String name, Value[] values) {
		setField(type.createField(name, values));
	}

	public void setStringField(String name, String value) {
		setField(name, new Value[] { new Value(value) });
	}

	public void setMVStringField(String name, String[] values) {
		Value[] v = new Value[values.length];
		for (int i = 0; i < values.length; i++) {
			v[i] = new Value(values[i]);
		}
		setField(name, v);
	}

	public void setReferenceField(String name, ESPK ref) {
		setField(name, new Value[] { new Value(ref) });
	}

	/** Holds already encrypted bytes in the field, base64 encoded. */
	public void setEncryptedValue(String name, byte[] encrypted) {
		setStringField(name, Encoder.encodeNoLineBreaks(encrypted));
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(type.getName()).append('[');
		String sep = "";
		for (String k : type.getKeyFieldNames()) {
			sb.append(sep).append(k).append('=').append(getField(k).valueList());
			sep = ",";
		}
		return sb.append("] pk=").append(pk).toString();
	}
}
