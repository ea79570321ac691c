/*
 * Scans the annotated class once, in the constructor, into two maps keyed by stored name. The
 * writers map gives the values that make up the stored map, and the readers map gives the members
 * a stored map is applied to. Each single-object operation looks up the store by alias at call
 * time, opens a transaction and closes it in finally. By contrast, all and search hand the open
 * transaction to a KpsSearchResult, which the caller closes. On reads, each value passes through
 * the member's converter and is then coerced to the member's declared type.
 */
package com.fenlefen.persistence.kps;

import com.fenlefen.kps.ObjectExists;
import com.fenlefen.kps.ObjectNotFound;
import com.fenlefen.kps.Store;
import com.fenlefen.kps.Transaction;
import com.fenlefen.kps.query.KeyQuery;
import com.fenlefen.persistence.FieldConverter;
import com.fenlefen.persistence.annotations.StorageField;
import com.fenlefen.persistence.annotations.StorageObject;

import java.beans.Introspector;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps objects of an annotated class in the KPS store that its {@link KpsObject}
 * names. Its {@link StorageField} members are the stored properties: a field is
 * written and read, a getter written, a setter set on reads (through its
 * converter, if any). Of a split-store class ({@link StorageObject#splitStore()})
 * only the members also marked {@link KpsField} are kept in KPS.
 */
public class KpsStorage<T> {
	private final Class<T> type;
	private final String alias;
	/**
	 * Keys are stored names; LinkedHashMap keeps members in the order they were found.
	 */
	private final Map<String, AccessibleObject> writers = new LinkedHashMap<String, AccessibleObject>();
	private final Map<String, AccessibleObject> readers = new LinkedHashMap<String, AccessibleObject>();

	public KpsStorage(Class<T> type) {
		this.type = type;
		KpsObject kpsObject = type.getAnnotation(KpsObject.class);
		if (kpsObject == null) {
			throw new IllegalArgumentException(type.getName() + " is not a @KpsObject");
		}
		alias = kpsObject.defstore();
		StorageObject so = type.getAnnotation(StorageObject.class);
		boolean split = so != null && so.splitStore();
		// Declared fields include private ones, and the subclass is visited first. With
		// putIfAbsent, a subclass field therefore wins over a superclass field of the same stored
		// name.
		for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				StorageField sf = f.getAnnotation(StorageField.class);
				if (sf != null && !Modifier.isStatic(f.getModifiers()) && (!split || f.isAnnotationPresent(KpsField.class))) {
					f.setAccessible(true);
					String name = sf.value().isEmpty() ? f.getName() : sf.value();
					writers.putIfAbsent(name, f);
					readers.putIfAbsent(name, f);
				}
			}
		}
		// getMethods returns only public methods, inherited ones included. They are added with
		// put, so an annotated getter or setter replaces a field entry of the same name.
		for (Method m : type.getMethods()) {
			StorageField sf = m.getAnnotation(StorageField.class);
			if (sf == null || Modifier.isStatic(m.getModifiers()) || (split && !m.isAnnotationPresent(KpsField.class))) {
				continue;
			}
			String n = m.getName();
			// Strips "is" or else the first three characters: getUserId gives "UserId", which
			// decapitalizes to "userId", and isActive gives "active".
			String bean = n.startsWith("is") ? n.substring(2) : n.substring(3);
			String name = sf.value().isEmpty() ? Introspector.decapitalize(bean) : sf.value();
			// An annotated method that is neither a no-argument getter nor a one-argument setter
			// is ignored.
			if (m.getParameterCount() == 0 && m.getReturnType() != void.class && (n.startsWith("get") || n.startsWith("is"))) {
				writers.put(name, m);
			} else if (m.getParameterCount() == 1 && n.startsWith("set")) {
				readers.put(name, m);
			}
		}
	}

	/**
	 * Looked up on each call. This throws IllegalStateException when no KPS is configured or the
	 * alias names no store.
	 */
	private Store getStore() {
		KPSInterface kps = KPSInstanceProvider.get();
		Store store = kps == null ? null : kps.getStore(alias);
		if (store == null) {
			throw new IllegalStateException("No KPS store with alias " + alias + " for " + type.getName());
		}
		return store;
	}

	/** Stores a new object; generated properties (e.g. its id) are set on it. */
	public void create(T object) throws ObjectExists {
		// The map that create returns is set back onto the object, so values the store generated
		// reach it.
		Transaction t = getStore().beginTransaction();
		try {
			set(object, t.create(toMap(object)));
		} finally {
			t.close();
		}
	}

	/** Sets the stored properties of the object with the id on the given object. */
	public void read(Object id, T into) throws ObjectNotFound {
		Transaction t = getStore().beginTransaction();
		try {
			set(into, t.get(id));
		} finally {
			t.close();
		}
	}

	/** Writes the object's stored properties; those that are null are removed. */
	public void update(T object) throws ObjectExists, ObjectNotFound {
		Transaction t = getStore().beginTransaction();
		try {
			t.update(toMap(object));
		} finally {
			t.close();
		}
	}

	public void delete(Object id) throws ObjectNotFound {
		Transaction t = getStore().beginTransaction();
		try {
			t.delete(id);
		} finally {
			t.close();
		}
	}

	/** @return every object of the store; close it when done */
	public KpsSearchResult<T> all() {
		// A query with no keys selects without a key column.
		return new KpsSearchResult<T>(this, getStore().beginTransaction(), new KeyQuery(Collections.emptyList()));
	}

	/** @return the objects whose stored property has the value; close it when done */
	public KpsSearchResult<T> search(String key, Object value) {
		return new KpsSearchResult<T>(this, getStore().beginTransaction(), new KeyQuery(key, value));
	}

	T newObject(Map<String, Object> stored) {
		try {
			// Needs a constructor with no arguments. A failure here, including one that is not
			// accessible, is rethrown as IllegalStateException.
			T result = type.getDeclaredConstructor().newInstance();
			set(result, stored);
			return result;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot create a " + type.getName(), e);
		}
	}

	private Map<String, Object> toMap(T object) {
		Map<String, Object> result = new HashMap<String, Object>();
		for (Map.Entry<String, AccessibleObject> w : writers.entrySet()) {
			try {
				// Null values stay in the map, which is how update removes properties.
				Object value = w.getValue() instanceof Field ? ((Field) w.getValue()).get(object) : ((Method) w.getValue()).invoke(object);
				result.put(w.getKey(), value);
			} catch (IllegalAccessException | InvocationTargetException e) {
				throw new IllegalStateException("Cannot get " + w.getKey() + " of " + type.getName(), e);
			}
		}
		return result;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void set(T object, Map<String, Object> stored) {
		for (Map.Entry<String, AccessibleObject> r : readers.entrySet()) {
			// A name absent from the stored map leaves the member untouched, but a name present
			// with null is still processed.
			if (!stored.containsKey(r.getKey())) {
				continue;
			}
			Object value = stored.get(r.getKey());
			AccessibleObject member = r.getValue();
			try {
				StorageField sf = member.getAnnotation(StorageField.class);
				// FieldConverter.class itself means no converter; otherwise a new converter
				// instance is made for every value.
				if (sf.fromStorage() != FieldConverter.class) {
					value = ((FieldConverter) sf.fromStorage().getDeclaredConstructor().newInstance()).convert(object, value);
				}
				Class<?> target = member instanceof Field ? ((Field) member).getType() : ((Method) member).getParameterTypes()[0];
				value = coerce(value, target);
				// A null is skipped for a primitive member, keeping its current value, because
				// setting null there would fail.
				if (value == null && target.isPrimitive()) {
					continue;
				}
				if (member instanceof Field) {
					((Field) member).set(object, value);
				} else {
					((Method) member).invoke(object, value);
				}
			} catch (ReflectiveOperationException | IllegalArgumentException e) {
				// A value that coerce could not make fit the member also ends up here.
				throw new IllegalStateException("Cannot set " + r.getKey() + " of " + type.getName() + " to " + value, e);
			}
		}
	}

	/**
	 * Numbers are narrowed or widened to the target: Integer 5 into a long gives 5L, and Double
	 * 2.7 into an int gives 2. A non-List collection is copied into an ArrayList for a List
	 * target. Any other value is returned unchanged.
	 */
	private static Object coerce(Object value, Class<?> target) {
		if (value == null) {
			return null;
		}
		if (target == long.class || target == Long.class) {
			return value instanceof Number ? ((Number) value).longValue() : value;
		} else if (target == int.class || target == Integer.class) {
			return value instanceof Number ? ((Number) value).intValue() : value;
		} else if (target == double.class || target == Double.class) {
			return value instanceof Number ? ((Number) value).doubleValue() : value;
		} else if (target == String.class && !(value instanceof String)) {
			return value.toString();
		} else if (target == List.class && value instanceof Collection && !(value instanceof List)) {
			return new ArrayList<Object>((Collection<?>) value);
		} else if (target == Set.class && value instanceof Collection && !(value instanceof Set)) {
			return new LinkedHashSet<Object>((Collection<?>) value);
		}
		return value;
	}
}
