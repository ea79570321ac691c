package com.fenlefen.el;

import com.fenlefen.common.Dictionary;

import javax.el.ELResolver;

/**
 * A selector: a text holding ${...} expressions, evaluated over a {@link Dictionary}
 * (often a {@link com.fenlefen.circuit.Message}) and converted to a type.
 * For example, new Selector&lt;String&gt;("${http.request.uri}", String.class).substitute(m).
 *
 * A text that is one reference to a name the dictionary does not hold selects null;
 * inside other text, such a reference is handled as the system property
 * ExpandMissingPropertyBehaviour says (LEAVE_ATTR by default).
 */
public class Selector<T> {

	/** What a reference to a name that has no value becomes. */
	public enum MissingPropertyBehaviour {
		/** the empty string */
		EMPTY_STRING,
		/** the reference as written, e.g. "${name}" */
		LEAVE_ATTR,
		/** a javax.el.PropertyNotFoundException */
		THROW_EXCEPTION
	}

	static MissingPropertyBehaviour missingPropertyBehaviour =
		MissingPropertyBehaviour.valueOf(System.getProperty("ExpandMissingPropertyBehaviour", "LEAVE_ATTR"));

	private final SelectorString selector;
	private final Class<T> type;

	/**
	 * @param expression the text, with ${...} expressions; null selects null
	 * @param type the type the result is converted to
	 */
	public Selector(String expression, Class<T> type) {
		this.selector = (expression == null) ? null : new SelectorString(expression);
		this.type = type;
	}

	/**
	 * Adds a resolver to every evaluation; see {@link SelectorString#addResolver}.
	 */
	public static void addResolver(ELResolver resolver) {
		SelectorString.addResolver(resolver);
	}

	/**
	 * Evaluates the expression over a dictionary.
	 *
	 * @param dict the names and values the expression selects from
	 * @return the value, converted to the selector's type
	 */
	public T substitute(Dictionary dict) {
		if (selector == null) {
			return null;
		}
		return type.cast(selector.evaluate(new SelectorStringContext(dict), type, missingPropertyBehaviour));
	}
}
