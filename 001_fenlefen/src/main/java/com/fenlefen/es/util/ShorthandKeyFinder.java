package com.fenlefen.es.util;

import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.EntityType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Finds entities by shorthand key: a path from the root of segments
 * "[Type]field=value,field=value" separated by "/". A segment matches the children of
 * that type (or of a type extending it) whose fields hold the given values; "[Type]"
 * alone matches all children of the type, and "[Type]**" all descendants of the type
 * at any depth. In values, "\" escapes "/", "," and "\" itself. "/" alone is the root.
 * <p>
 * Example: "/[DbConnectionGroup]name=Database Connections/[DbConnection]name=db1".
 */
public class ShorthandKeyFinder {
	private final EntityStore es;

	public ShorthandKeyFinder(EntityStore es) {
		this.es = es;
	}

	/** @return the entities the key matches, in tree order */
	public List<Entity> getEntities(String key) throws EntityStoreException {
		// Insertion order keeps tree order. An entity reached twice, e.g. by "**" from nested
		// matches, is kept once.
		Set<ESPK> current = new LinkedHashSet<ESPK>();
		current.add(es.getRootPK());
		for (String segment : split(key, '/')) {
			// A leading "/" or "//" gives empty segments, which are skipped. So "/" and "" both
			// give the root.
			if (segment.isEmpty()) {
				continue;
			}
			int close = segment.indexOf(']');
			if (!segment.startsWith("[") || close < 0) {
				throw new EntityStoreException("Bad shorthand key segment '" + segment + "' in " + key);
			}
			EntityType type = es.getTypeForName(segment.substring(1, close));
			String rest = segment.substring(close + 1);
			Set<ESPK> next = new LinkedHashSet<ESPK>();
			for (ESPK pk : current) {
				// Only the exact rest "**" means descendants. Anything else is read as field
				// pairs.
				if (rest.equals("**")) {
					addDescendants(pk, type, next);
				} else {
					Map<String, String> wanted = parseFields(rest);
					for (ESPK child : es.listChildren(pk, type)) {
						if (matches(es.getEntity(child), wanted)) {
							next.add(child);
						}
					}
				}
			}
			// Each segment searches below the previous matches. With no matches, every later
			// segment finds nothing.
			current = next;
		}
		List<Entity> result = new ArrayList<Entity>();
		for (ESPK pk : current) {
			result.add(es.getEntity(pk));
		}
		return result;
	}

	/** @return the first entity the key matches, null if none */
	public Entity getEntity(String key) throws EntityStoreException {
		List<Entity> found = getEntities(key);
		return found.isEmpty() ? null : found.get(0);
	}

	/** @return the shorthand key segment naming an entity among its siblings */
	public static String segmentOf(Entity e) {
		StringBuilder sb = new StringBuilder("[").append(e.getType().getName()).append(']');
		String sep = "";
		for (String k : e.getType().getKeyFieldNames()) {
			String v = e.getStringValue(k);
			// A missing key value is written as empty, which matches() compares equal to a missing
			// value. A type with no key fields gives "[Type]", which matches all its siblings of
			// that type.
			sb.append(sep).append(k).append('=').append(escape(v == null ? "" : v));
			sep = ",";
		}
		return sb.toString();
	}

	private void addDescendants(ESPK pk, EntityType type, Set<ESPK> found) throws EntityStoreException {
		// Every child is descended into, whatever its type, so matches below other types are found
		// too.
		Collection<ESPK> ofType = es.listChildren(pk, type);
		for (ESPK child : es.listChildren(pk, null)) {
			if (ofType.contains(child)) {
				found.add(child);
			}
			addDescendants(child, type, found);
		}
	}

	private static boolean matches(Entity e, Map<String, String> wanted) {
		for (Map.Entry<String, String> w : wanted.entrySet()) {
			String v;
			try {
				v = e.getStringValue(w.getKey());
			} catch (IllegalArgumentException noSuchField) {
				return false;
			}
			if (!w.getValue().equals(v == null ? "" : v)) {
				return false;
			}
		}
		return true;
	}

	private static Map<String, String> parseFields(String rest) {
		Map<String, String> result = new LinkedHashMap<String, String>();
		for (String pair : split(rest, ',')) {
			int eq = pair.indexOf('=');
			// Pairs with no "=", or with an empty name, are ignored. For a repeated name the last
			// one wins. "name=" wants an empty value.
			if (eq > 0) {
				// The split is at the first "=", so "a=b=c" wants field a to hold "b=c".
				result.put(pair.substring(0, eq), unescape(pair.substring(eq + 1)));
			}
		}
		return result;
	}

	/** Splits at unescaped separators, keeping the escapes. */
	private static List<String> split(String s, char sep) {
		List<String> parts = new ArrayList<String>();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// A trailing lone "\" is kept as an ordinary character.
			if (c == '\\' && i + 1 < s.length()) {
				sb.append(c).append(s.charAt(++i));
			} else if (c == sep) {
				parts.add(sb.toString());
				sb.setLength(0);
			} else {
				sb.append(c);
			}
		}
		// The last part is always added: "a/" gives "a" and "", and "" gives one empty part.
		parts.add(sb.toString());
		return parts;
	}

	private static String unescape(String s) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' && i + 1 < s.length()) {
				c = s.charAt(++i);
			}
			sb.append(c);
		}
		return sb.toString();
	}

	private static String escape(String s) {
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray()) {
			// Backslash is escaped too, so unescape restores the text exactly: "a/b" becomes
			// "a\/b". "=" and "]" are left as they are.
			if (c == '\\' || c == '/' || c == ',') {
				sb.append('\\');
			}
			sb.append(c);
		}
		return sb.toString();
	}
}
