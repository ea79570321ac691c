package com.fenlefen.circuit;

import com.fenlefen.common.Dictionary;

import java.util.HashMap;
import java.util.Map;

/**
 * The message a circuit works on: named values (e.g. "http.headers",
 * "authentication.subject.id") that filters, selectors and alerts read and write.
 */
public class Message implements Dictionary {

	private final Object id;
	private final Object creator;
	/**
	 * This is a plain HashMap: null names and values are allowed, and there is no locking.
	 */
	private final Map<String, Object> values = new HashMap<String, Object>();

	/**
	 * @param id the message's correlation id, or null
	 * @param creator the object that creates the message
	 */
	public Message(Object id, Object creator) {
		this.id = id;
		this.creator = creator;
	}

	public Object get(String name) {
		return values.get(name);
	}

	/**
	 * Sets a named value.
	 *
	 * @return the value the name had before, or null
	 */
	public Object put(String name, Object value) {
		// Putting null keeps the name with a null value. get cannot tell that apart from an absent
		// name; remove deletes the name.
		return values.put(name, value);
	}

	/**
	 * Removes a named value.
	 *
	 * @return the value the name had, or null
	 */
	public Object remove(String name) {
		return values.remove(name);
	}
}
