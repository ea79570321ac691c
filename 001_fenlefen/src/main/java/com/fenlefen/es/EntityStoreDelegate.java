package com.fenlefen.es;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Searches and helpers built on the {@link EntityStore} operations.
 */
public class EntityStoreDelegate {

	/**
	 * Finds the entities of a type below an entity, at any depth, whose field holds
	 * the given value (any entity of the type if fieldName is null).
	 */
	public static Entity[] findEntity(EntityStore es, ESPK start, String fieldName, String value, EntityType type) throws EntityStoreException {
		// Matches are collected in pre-order: an entity comes before the entities below it.
		List<Entity> found = new ArrayList<Entity>();
		find(es, start, fieldName, value, type, found);
		return found.toArray(new Entity[found.size()]);
	}

	private static void find(EntityStore es, ESPK parent, String fieldName, String value, EntityType type, List<Entity> found) throws EntityStoreException {
		// Every child is searched below, whether or not it matches, so a match under an entity of
		// another type is still found.
		for (ESPK pk : es.listChildren(parent, null)) {
			Entity e = es.getEntity(pk);
			// isA also accepts subtypes of the given type. A null fieldName matches every entity
			// of the type.
			if (e.getType().isA(type) && (fieldName == null || e.getStringValues(fieldName).contains(value))) {
				found.add(e);
			}
			find(es, pk, fieldName, value, type, found);
		}
	}

	/** @return the children of that type in store order */
	public static SortedSet<Entity> getSortedChildEntities(EntityStore es, ESPK parent, EntityType type) throws EntityStoreException {
		return getSortedChildEntities(es, parent, type, new String[0]);
	}

	/**
	 * @return the children of that type ordered by the given fields (numerically where
	 *         both values are integers), then by store order
	 */
	public static SortedSet<Entity> getSortedChildEntities(EntityStore es, ESPK parent, EntityType type, final String[] sortBy) throws EntityStoreException {
		// The list is kept so that a child's position in it can serve as the final tie-break.
		final List<ESPK> order = new ArrayList<ESPK>(es.listChildren(parent, type));
		SortedSet<Entity> sorted = new TreeSet<Entity>(new Comparator<Entity>() {
			public int compare(Entity a, Entity b) {
				for (String f : sortBy) {
					int c = compareValues(a.getStringValue(f), b.getStringValue(f));
					if (c != 0) {
						return c;
					}
				}
				// Distinct children have distinct positions, so they never compare as 0. A TreeSet
				// drops an element that compares 0 to one it holds, so this keeps every child.
				return order.indexOf(a.getPK()) - order.indexOf(b.getPK());
			}
		});
		for (ESPK pk : order) {
			sorted.add(es.getEntity(pk));
		}
		return sorted;
	}

	private static int compareValues(String a, String b) {
		// A missing value sorts before any value, and two missing values are equal.
		if (a == null || b == null) {
			return a == null ? (b == null ? 0 : -1) : 1;
		}
		try {
			// Both values must parse for numeric order: "9" comes before "10". If either fails,
			// the untrimmed texts are compared, where "10" comes before "9".
			return Long.compare(Long.parseLong(a.trim()), Long.parseLong(b.trim()));
		} catch (NumberFormatException e) {
			return a.compareTo(b);
		}
	}

	/** @return a new entity of the named type holding the type's default values */
	public static Entity createDefaultedEntity(EntityStore es, String typeName) throws EntityStoreException {
		EntityType type = es.getTypeForName(typeName);
		Entity e = new Entity(type);
		for (FieldType ft : type.getAllFieldTypes()) {
			Collection<Value> defaults = ft.getDefaultValues();
			// Fields with no default values are left unset on the new entity.
			if (!defaults.isEmpty()) {
				e.setField(ft.getName(), defaults.toArray(new Value[defaults.size()]));
			}
		}
		return e;
	}
}
