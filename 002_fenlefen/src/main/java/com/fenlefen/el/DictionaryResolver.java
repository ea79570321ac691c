package com.fenlefen.el;

import com.fenlefen.common.Dictionary;

import java.beans.FeatureDescriptor;
import java.util.Iterator;

import javax.el.ELContext;
import javax.el.ELResolver;

/**
 * This class implements an EL resolver that resolves values
 * from a Dictionary.
 * The Root object needs to be a Dictionary
 * Other than that, almost any name can be resolved, and the 
 * value is retrieved by converting the key to a String.
 */
public class DictionaryResolver extends ELResolver {

	private Dictionary getRoot (ELContext context) {
		// Assumes the context is a SelectorStringContext; any other context type throws
		// ClassCastException.
		return ((SelectorStringContext)context).dict;
	}

	/**
	 * A null base is the start of an expression, so the root dictionary answers it; a base that is
	 * not a Dictionary gives null.
	 */
	private Dictionary getDict (ELContext context,Object base) {
		/* Can access the root object or a dictionary. */
		return (base == null) ? getRoot(context) : ( (base instanceof Dictionary) ? (Dictionary)base : null );
	}

	private Dictionary resolve (ELContext context,Object base,Object prop) {
		Dictionary dict = getDict(context,base);

		SelectorStringContext ctx = (SelectorStringContext)context;
		// Every lookup is pushed onto the context, including those this resolver leaves
		// unresolved.
		ctx.pushPattern(base,prop);

		context.setPropertyResolved((dict != null) && (prop instanceof String));
		return dict;
	}

	public Class<?> getCommonPropertyType (ELContext context,Object base) {
		return getDict(context,base)!=null?String.class:null;
	}

	public Iterator<FeatureDescriptor> getFeatureDescriptors (ELContext context,Object base) {
		return null;
	}

	public Class<?> getType (ELContext context,Object base,Object prop) {
		return (resolve(context,base,prop) != null)?Object.class:null;
	}

	public Object getValue (ELContext context,Object base,Object key) {
		Dictionary dict = resolve(context,base,key);
		if (dict == null) return null;

		Object o = dict.get((String)key);
		if (o == null) {
			// A missing key yields a ChildDictionary instead of null, so a dotted path such as
			// a.b.c keeps resolving with the combined prefix.
			o = new ChildDictionary(dict,(String)key);
		}
		return o;
	}

	public boolean isReadOnly (ELContext context,Object base,Object property) {
		return false;
	}

	public void setValue (ELContext ctx,Object base,Object property,Object value) {
		throw new javax.el.PropertyNotWritableException(property.toString());
	}

	public Object invoke(ELContext context,Object base,Object method,Class<?>[] paramTypes,Object[] params) {
		context.setPropertyResolved(false);
		return null;
	}
}
