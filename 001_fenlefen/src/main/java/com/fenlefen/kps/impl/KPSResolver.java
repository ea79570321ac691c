/*
 * Resolves the EL steps of ${kps.ALIAS[KEY]...}. The bare name "kps" yields the KPS instance, a
 * property of that instance yields the store it returns for that name, and a property of a store
 * yields the object getCached finds. Every handled step marks the property resolved, except a
 * store lookup that returns null. Writes to these bases throw PropertyNotWritableException.
 */
package com.fenlefen.kps.impl;

import com.fenlefen.kps.ObjectNotFound;
import com.fenlefen.kps.Store;
import com.fenlefen.persistence.kps.KPSInstanceProvider;
import com.fenlefen.persistence.kps.KPSInterface;

import java.beans.FeatureDescriptor;
import java.util.Iterator;
import java.util.Map;

import javax.el.ELContext;
import javax.el.ELResolver;
import javax.el.PropertyNotWritableException;

/**
 * Resolves KPS objects in selectors: ${kps.ALIAS[KEY].PROPERTY} is the property
 * of the object with read key KEY in the store with alias ALIAS; an object that
 * is not there selects null.
 */
public class KPSResolver extends ELResolver {

	private Object resolve(ELContext context, Object base, Object prop) {
		KPSInterface kps = KPSInstanceProvider.get();
		// With no KPS instance or no property, nothing is marked resolved and null is returned.
		if (kps == null || prop == null) {
			return null;
		}
		if (base == null) {
			if (!"kps".equals(prop)) {
				return null;
			}
			context.setPropertyResolved(true);
			return kps;
		}
		if (base instanceof KPSInterface) {
			Store store = ((KPSInterface) base).getStore(prop.toString());
			// An unknown alias stays unresolved, leaving it to other resolvers.
			context.setPropertyResolved(store != null);
			return store;
		}
		if (base instanceof Store) {
			context.setPropertyResolved(true);
			try {
				// A missing object still counts as resolved and selects null instead of raising.
				return ((Store) base).getCached(prop);
			} catch (ObjectNotFound e) {
				return null;
			}
		}
		return null;
	}

	public Object getValue(ELContext context, Object base, Object property) {
		return resolve(context, base, property);
	}

	public Class<?> getType(ELContext context, Object base, Object property) {
		Object value = resolve(context, base, property);
		// Relies on resolve having set the resolved flag, so unresolved steps give null; a found
		// object that is a Map gives Map.class, and the instance or a store gives Object.class.
		return context.isPropertyResolved() ? (value instanceof Map ? Map.class : Object.class) : null;
	}

	public void setValue(ELContext context, Object base, Object property, Object value) {
		// For any other base, setValue does nothing and leaves the property unresolved.
		if (base == null ? "kps".equals(property) : (base instanceof KPSInterface || base instanceof Store)) {
			throw new PropertyNotWritableException(String.valueOf(property));
		}
	}

	public boolean isReadOnly(ELContext context, Object base, Object property) {
		return true;
	}

	public Iterator<FeatureDescriptor> getFeatureDescriptors(ELContext context, Object base) {
		return null;
	}

	public Class<?> getCommonPropertyType(ELContext context, Object base) {
		// Reports String as the key type for the bases this resolver handles, and null for others.
		return base == null || base instanceof KPSInterface || base instanceof Store ? String.class : null;
	}
}
