/*
 * Parses a property type spec, with spaces removed, into a main class and optional key and value
 * classes, then converts incoming values to match. For List, Set and Map properties, convert
 * builds a fresh ArrayList, LinkedHashSet or LinkedHashMap and converts each element, key or value
 * with the private convert. Scalar properties go straight to the private convert, which keeps
 * values already of the class, renders anything as String, turns dates into epoch milliseconds and
 * parses numbers and strings.
 */
package com.fenlefen.kps.impl;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One property of a type, parsed from "class", "class&lt;value&gt;" or
 * "class&lt;key,value&gt;"; converts values to the property's class.
 */
public class PropertyImpl {
	private final String name;
	private final String spec;
	private final Class<?> requiredClass;
	private final Class<?> requiredKeyClass;
	private final Class<?> requiredValueClass;

	PropertyImpl(String name, String spec) throws ClassNotFoundException {
		this.name = name;
		// Spaces are stripped, so "Map<String, Object>" and "Map<String,Object>" parse and print
		// alike; getSpec returns this stripped form.
		this.spec = spec.replace(" ", "");
		int lt = this.spec.indexOf('<');
		if (lt < 0) {
			requiredClass = load(this.spec);
			requiredKeyClass = null;
			requiredValueClass = null;
		} else {
			if (!this.spec.endsWith(">")) {
				throw new ClassNotFoundException("Bad property type: " + spec);
			}
			requiredClass = load(this.spec.substring(0, lt));
			// Takes the text between the first '<' and the final '>' and splits it on commas;
			// "java.util.Map<String,Long>" gives key java.lang.String and value java.lang.Long. A
			// nested parameter such as List<String> is no loadable class name, so it fails with
			// ClassNotFoundException.
			String[] params = this.spec.substring(lt + 1, this.spec.length() - 1).split(",");
			if (params.length == 2) {
				requiredKeyClass = load(params[0]);
				requiredValueClass = load(params[1]);
			} else if (params.length == 1) {
				requiredKeyClass = null;
				requiredValueClass = load(params[0]);
			} else {
				// Three or more parameters are rejected with the same exception type as an unknown
				// class.
				throw new ClassNotFoundException("Bad property type: " + spec);
			}
		}
	}

	private static Class<?> load(String className) throws ClassNotFoundException {
		// Names without a dot are taken from java.lang, so "Long" loads java.lang.Long, while
		// "java.util.List" is used as given.
		return Class.forName(className.indexOf('.') < 0 ? "java.lang." + className : className);
	}

	public Class<?> getRequiredClass() {
		return requiredClass;
	}

	public Class<?> getRequiredKeyClass() {
		return requiredKeyClass;
	}

	public Class<?> getRequiredValueClass() {
		return requiredValueClass;
	}

	String getSpec() {
		return spec;
	}

	/** @return the value as an instance of the property's class */
	@SuppressWarnings("unchecked")
	public Object convert(Object value) {
		if (value == null) {
			return null;
		}
		// Set-typed properties collect into a LinkedHashSet, so duplicate elements collapse in
		// first-seen order.
		if (List.class.isAssignableFrom(requiredClass) || Set.class.isAssignableFrom(requiredClass)) {
			if (!(value instanceof Collection)) {
				throw wrongType(value);
			}
			Collection<Object> result = Set.class.isAssignableFrom(requiredClass) ? new LinkedHashSet<Object>() : new ArrayList<Object>();
			for (Object o : (Collection<?>) value) {
				// With no parameter class, elements are copied unconverted.
				result.add(requiredValueClass == null ? o : convert(o, requiredValueClass));
			}
			return result;
		}
		if (Map.class.isAssignableFrom(requiredClass)) {
			if (!(value instanceof Map)) {
				throw wrongType(value);
			}
			Map<Object, Object> result = new LinkedHashMap<Object, Object>();
			for (Map.Entry<Object, Object> e : ((Map<Object, Object>) value).entrySet()) {
				// Keys that convert to equal values overwrite one another, e.g. Long keys "1" and
				// Integer 1 both become 1L and leave one entry.
				result.put(requiredKeyClass == null ? e.getKey() : convert(e.getKey(), requiredKeyClass),
						requiredValueClass == null ? e.getValue() : convert(e.getValue(), requiredValueClass));
			}
			return result;
		}
		return convert(value, requiredClass);
	}

	private Object convert(Object value, Class<?> c) {
		// The instance check comes first, so a Timestamp asked for as Date is returned unchanged.
		if (value == null || c.isInstance(value)) {
			return value;
		}
		if (c == String.class) {
			// Any value becomes a String through toString, so a Date gives its default text, not
			// milliseconds.
			return value.toString();
		}
		// java.time values are first mapped to the java.sql types in the default time zone, then
		// follow the Date path below.
		if (value instanceof LocalDateTime) {
			value = Timestamp.valueOf((LocalDateTime) value);
		} else if (value instanceof LocalDate) {
			value = java.sql.Date.valueOf((LocalDate) value);
		}
		if (value instanceof Date) {
			// Dates become epoch milliseconds, so a Date can turn into a Long or a java.sql.Date
			// of the same instant.
			value = ((Date) value).getTime();
		}
		if (value instanceof Number || value instanceof String) {
			String s = value.toString().trim();
			try {
				if (c == Long.class) {
					// A non-BigDecimal Number takes longValue, which drops any fraction (Double
					// 2.7 gives 2). Strings and BigDecimals must be whole and in range: "2.0"
					// gives 2, but "2.5" fails.
					return value instanceof Number && !(value instanceof BigDecimal) ? ((Number) value).longValue() : new BigDecimal(s).longValueExact();
				} else if (c == Integer.class) {
					// The exact methods throw ArithmeticException for a fraction or an
					// out-of-range value, e.g. 40000 as Short, and the catch turns that into
					// wrongType.
					return new BigDecimal(s).intValueExact();
				} else if (c == Short.class) {
					return new BigDecimal(s).shortValueExact();
				} else if (c == Byte.class) {
					return new BigDecimal(s).byteValueExact();
				} else if (c == Double.class) {
					// Floating types parse the decimal text with no exactness check.
					return Double.valueOf(s);
				} else if (c == Float.class) {
					return Float.valueOf(s);
				} else if (c == BigDecimal.class) {
					return new BigDecimal(s);
				} else if (c == BigInteger.class) {
					return new BigDecimal(s).toBigIntegerExact();
				} else if (c == Date.class || c == Timestamp.class || c == java.sql.Date.class || c == java.sql.Time.class) {
					// Temporal targets read the value as whole epoch milliseconds.
					long t = new BigDecimal(s).longValueExact();
					if (c == Timestamp.class) {
						return new Timestamp(t);
					} else if (c == java.sql.Date.class) {
						return new java.sql.Date(t);
					} else if (c == java.sql.Time.class) {
						return new java.sql.Time(t);
					}
					return new Date(t);
				} else if (c == Boolean.class) {
					// Only "1", "0" and true or false in any case count as booleans; "yes" and
					// classes not listed here fall to the final wrongType.
					if (s.equals("1") || s.equalsIgnoreCase("true")) {
						return Boolean.TRUE;
					} else if (s.equals("0") || s.equalsIgnoreCase("false")) {
						return Boolean.FALSE;
					}
				}
			} catch (ArithmeticException | NumberFormatException e) {
				throw wrongType(value);
			}
		}
		throw wrongType(value);
	}

	private IllegalArgumentException wrongType(Object value) {
		// The message shows the stripped spec and the rejected value's class.
		return new IllegalArgumentException("Property " + name + " is of type " + spec + ", not " + value.getClass().getName() + ": " + value);
	}

	public String toString() {
		return name + ": " + spec;
	}
}
