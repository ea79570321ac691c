/*
 * Forwards each lookup to the parent Dictionary under prefix.key, so dotted names like a.b resolve
 * through nested lookups.
 */
package com.fenlefen.el;

import com.fenlefen.common.Dictionary;

public class ChildDictionary implements Dictionary {

	Dictionary parent;
	String prefix;

	ChildDictionary (Dictionary parent,String prefix) {
		this.parent = parent;
		this.prefix = prefix;
	}

	public String toString () {
		return "[invalid field]";
	}

	public Object get(String key) {
		return parent.get(prefix + "." + key);
	}
}
