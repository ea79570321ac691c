/*
 * Resolves top-level EL identifiers against one Message, reading with message.get and writing with
 * message.put. Only a null base with a String property is handled. Each "_dot_" in the name
 * becomes "." first, so the identifier a_dot_b maps to key a.b.
 */
package com.fenlefen.el;

import com.fenlefen.circuit.Message;

import java.beans.FeatureDescriptor;
import java.util.Iterator;

import javax.el.ELContext;
import javax.el.ELResolver;

/**
 * This class implements an EL resolver that resolves field values
 * from a {@link com.fenlefen.circuit.Message}.
 */
public class MessageResolver extends ELResolver {
	private Message message;

	MessageResolver(Message m) {
		this.message = m;
	}

	/**
	 * Only the top level of an expression is served; nested bases fall through to other resolvers.
	 */
	boolean isResolvable(Object base) {
		return base == null;
	}

	boolean resolve(ELContext context, Object base, Object prop) {
		boolean result = isResolvable(base) && (prop instanceof String);
		context.setPropertyResolved(result);
		return result;
	}

	public Class<?> getCommonPropertyType(ELContext context, Object base) {
		return isResolvable(base) ? String.class : null;
	}

	public Iterator<FeatureDescriptor> getFeatureDescriptors(ELContext context, Object base) {
		return null;
	}

	public Class<?> getType(ELContext context, Object base, Object prop) {
		return resolve(context, base, prop) ? Object.class : null;
	}

	public Object getValue(ELContext context, Object base, Object key) {
		return resolve(context, base, key) ? message.get(getKey(key)) : null;
	}

	public boolean isReadOnly(ELContext context,
			Object base,
			Object property) {
		return false;
	}
	
	private String getKey (Object o) {
		return ((String)o).replaceAll("_dot_", ".");
	}
	
	public void setValue(ELContext ctx, Object base, Object property, Object value) {
		// Otherwise nothing is stored and the property stays unresolved for other resolvers.
		if(resolve(ctx, base, property)) {
			message.put(getKey(property), value);
		}
	}

}
