/*
 * Filters objects held in memory against conditions taken from request parameters. The constructor
 * pairs the "field", "op" and "value" lists by index into expressions and reads an optional single
 * "lop". filter then reads each item's field through the caller's ValueOf and compares it
 * according to the type returned. Strings compare as numbers when both sides parse as long and as
 * text otherwise, lists are tested for membership, and null is tested against an empty value.
 * Under AND every expression must hold, while under OR the first expression that matches is
 * enough.
 */
package com.fenlefen.api.common;

import com.axway.defence.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.ws.rs.core.MultivaluedMap;

/**
 * A query to be used with a custom search; it doesn't require a database,
 * and can work on objects in memory.  
 * 
 */
public class ParameterizedQuery {

	/**
	 * GELE takes a comma-separated pair and tests lower <= value <= upper, with both bounds
	 * inclusive.
	 */
	public enum Operation {EQ, GE, GT, LE, LT, NE, LIKE, GELE}
	public enum LogicOperation {AND, OR}

	/**
	 * Supplied by the caller to read a named field from an item. filter handles a String, a List
	 * or null, and any other returned type fails the expression.
	 */
	public interface ValueOf<T> {
		public Object valueOf(T object, String field);
	}

	private final class Expression {
		private final String field;
		private final Operation op;
		private final String value;
		private String[] values;
		/**
		 * For GELE the value must split into exactly two parts: "10,20" passes, while "10" or
		 * "10,20,30" are rejected.
		 */
		private Expression(String name, String operation, String valueOrRange) {
			if (StringUtil.isEmptyOrNull(name)) {
				throw new IllegalArgumentException("Invalid field");
			}
			if (StringUtil.isEmptyOrNull(operation)) {
				throw new IllegalArgumentException("Invalid op");
			}
			this.field = name;
			try {
				// Names match case-insensitively, so "ge" becomes GE, and an unknown name is
				// reported with the raw text.
				this.op = Operation.valueOf(operation.toUpperCase());
			} catch (IllegalArgumentException ex) {
				throw new IllegalArgumentException("Invalid operation: " + operation);
			}
			this.value = valueOrRange;
			if (op.equals(Operation.GELE)) {
				this.values = value.split(",");
				if (values.length != 2) {
					throw new IllegalArgumentException("Invalid expression: " + this);
				}
			}
		}
		@Override
		public String toString() {
			return field + ' ' + op + ' ' + value;
		}
	}
	private LogicOperation lop = LogicOperation.AND;
	private List<Expression> expressions = new ArrayList<ParameterizedQuery.Expression>();

	/**
	 * With no "field" parameter the expression list stays empty and filter keeps every item.
	 */
	public ParameterizedQuery(MultivaluedMap<String, String> parameters) {
		if (!parameters.containsKey("field")) {
			return;
		}
		if (!parameters.containsKey("op")) {
			throw new IllegalArgumentException("Missing parameter: op");
		}
		if (!parameters.containsKey("value")) {
			throw new IllegalArgumentException("Missing parameter: value");
		}
		List<String> fields = parameters.get("field");
		List<String> ops = parameters.get("op");
		List<String> values = parameters.get("value");
		List<String> lops = parameters.get("lop");
		// The lists must have equal sizes because entry i of each one forms expression i.
		if (fields.size() != ops.size() || fields.size() != values.size()) {
			throw new IllegalArgumentException("Missing one of these parameters: field, op, or value");
		}
		// lop defaults to AND, and more than one value is rejected rather than silently choosing
		// one.
		if (lops != null && lops.size() > 0) {
			if (lops.size() == 1) {
				try {
					lop = LogicOperation.valueOf(lops.get(0).toUpperCase());
				} catch (IllegalArgumentException ex) {
					throw new IllegalArgumentException("Invalid logic operation: " + lops.get(0));
				}
			} else {
				throw new IllegalArgumentException("Only one logic operator 'lop' may be specified");
			}
		}
		for (int i = 0; i < fields.size(); i++) {
			expressions.add(new Expression(fields.get(i), ops.get(i), values.get(i)));
		}
	}
	
	/**
	 * Returns a new list holding the matching items in source order.
	 */
	public <T> Collection<T> filter(Iterable<? extends T> from, ValueOf<T> query) {
		List<T> items = new ArrayList<T>();
		Iterator<? extends T> it = from.iterator();
		while (it.hasNext()) {
			T item = it.next();
			boolean matches = true;
			for (Expression expression : this.expressions) {
				final String field = expression.field;
				final Object objValue = query.valueOf(item, expression.field);
				final Operation op = expression.op;
				if (field == null || field.length() == 0) {
					throw new IllegalArgumentException("Illegal expression: " + expression);
				}
				// Under OR each expression starts again from true, so the &= below reflects only
				// this expression.
				if (lop == LogicOperation.OR) {
					// get at least one true
					matches = true;
				}
				// handle polymorphism here; order matters
				if (objValue instanceof String) {
					String value = (String) objValue; 
					if (op.equals(Operation.GELE)) {
						// Numeric comparison is tried first because text ordering differs: for the
						// range "10,20", value "9" fails as a number but would pass as text, since
						// "9" sorts after "10".
						final String[] s = expression.value.split(",");
	                    final String s0 = s[0];
	                    final String s1 = s[1];
	                    if (isLong(value) && isLong(s0) && isLong(s1)) {
	                        final Long val = Long.parseLong(value);
	                        final Long val0 = Long.parseLong(expression.values[0]);
	                        final Long val1 = Long.parseLong(expression.values[1]);
	                        matches &= (val.compareTo(val0) >= 0 && val.compareTo(val1) <= 0);
	                    } else {
	                    	matches &= (value.compareTo(s0) >= 0 && value.compareTo(s1) <= 0);
	                    }
	                } else if (isLong(value) && isLong(expression.value)) {
	                	final Long lhs = Long.parseLong(value);
	                	final Long rhs = Long.parseLong(expression.value);
	                    if (op.equals(Operation.EQ)) {
	                    	matches &= (lhs.equals(rhs));
	                    } else if (op.equals(Operation.GE)) {
	                    	matches &= (lhs.compareTo(rhs) >= 0);
	                    } else if (op.equals(Operation.GT)) {
	                    	matches &= (lhs.compareTo(rhs) > 0);
	                    } else if (op.equals(Operation.LE)) {
	                    	matches &= (lhs.compareTo(rhs) <= 0);
	                    } else if (op.equals(Operation.LT)) {
	                    	matches &= (lhs.compareTo(rhs) < 0);
	                    } else if (op.equals(Operation.NE)) {
	                    	matches &= (!lhs.equals(rhs));
	                    } else if (op.equals(Operation.LIKE)) {
	    					throw new IllegalArgumentException("Illegal expression: " + expression);
	                    }
	                } else {
	                    // This is plain text ordering. LIKE is a case-insensitive substring test,
	                    // so "Alpha" LIKE "PH" matches.
	                    if (op.equals(Operation.EQ)) {
	                    	matches &= (value.equals(expression.value));
	                    } else if (op.equals(Operation.GE)) {
	                    	matches &= (value.compareTo(expression.value) >= 0);
	                    } else if (op.equals(Operation.GT)) {
	                    	matches &= (value.compareTo(expression.value) > 0);
	                    } else if (op.equals(Operation.LE)) {
	                    	matches &= (value.compareTo(expression.value) <= 0);
	                    } else if (op.equals(Operation.LT)) {
	                    	matches &= (value.compareTo(expression.value) < 0);
	                    } else if (op.equals(Operation.NE)) {
	                    	matches &= (!value.equals(expression.value));
	                    } else if (op.equals(Operation.LIKE)) {
	    					matches &= value.toLowerCase().contains(expression.value.toLowerCase());
	                    }
	                }
				} else if (objValue instanceof List) {
					// Lists support only membership, and LIKE here needs an exact element, the
					// same as EQ. Other operators leave matches unchanged.
					List<String> value = (List<String>) objValue;
					if (expression.value.length() > 0) {
						if (op.equals(Operation.EQ)) {
							matches &= (value.indexOf(expression.value) >= 0);
						} else if (op.equals(Operation.NE)) {
	                    	matches &= (value.indexOf(expression.value) < 0);
	                    } else if (op.equals(Operation.LIKE)) {
	    					matches &= (value.indexOf(expression.value) >= 0);
	                    }
					} else if (op.equals(Operation.EQ) || op.equals(Operation.LIKE)) {
						matches &= (value.size() == 0);
					} else if (op.equals(Operation.NE)) {
						matches &= (value.size() != 0);
					}
				} else if (objValue == null) {
					// A missing field equals "" and is NE to any non-empty value. Other operators
					// leave matches unchanged.
					if (op.equals(Operation.EQ) || op.equals(Operation.LIKE)) {
						matches &= (expression.value.length() == 0);
					} else if (op.equals(Operation.NE)) {
						matches &= (expression.value.length() != 0);
					}
				} else {
					// Any other value type cannot be compared, so the expression fails.
					matches = false;
				}
				// Under OR the first success decides the item, and the remaining expressions are
				// skipped.
				if (lop == LogicOperation.OR && matches) {
					break;
				}
			}
			if (matches) {
				items.add(item);
			}
		}
		return items;
	}
	
	/**
     * Returns true if str can be parsed as a long
     */
    private static boolean isLong(String str) {
        // Accepts an optional sign. Null or out-of-range text such as "99999999999999999999"
        // returns false, so the comparison falls back to text.
        try {
            Long.parseLong(str);
        } catch (NumberFormatException ex) {
            return false;
        }
        return true;
    }

	@Override
	public String toString() {
		// Lists each expression as "field OP value".
		return "ParameterizedQuery [lop=" + lop + ", expressions=" + expressions + "]";
	}
}
