/*
 * Resolves properties and method calls on any non-null base by reflection. Properties read public
 * fields through Class.getField. invoke tries each public method with the matching name and
 * argument count, converting numeric arguments that do not fit the parameter type through narrow
 * and widest. Argument mismatches move on to the next candidate, while an exception thrown by the
 * method itself stops the search.
 */
package com.fenlefen.el;

import edu.emory.mathcs.backport.java.util.Arrays;

import java.beans.FeatureDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Iterator;

import javax.el.ELContext;
import javax.el.ELResolver;

/**
 * This ELResolver mimics reflection.
 * Everything can come from anywhere as long as the name resolves to a public field or method on the object.
 */
public class ReflectingELResolver extends ELResolver {

	boolean isResolvable(Object base) {

		return base != null;
	}

	boolean resolve (ELContext context,Object base,Object prop) {

		boolean result = isResolvable(base);
		context.setPropertyResolved(result);
		return result;
	}

	public Class<?> getCommonPropertyType (ELContext context,Object base) {
		return isResolvable(base) ? String.class : null;
	}

	public Iterator<FeatureDescriptor> getFeatureDescriptors (ELContext context,Object base) {
		return null;
	}

	public Class<?> getType (ELContext context,Object base,Object prop) {
		return resolve(context,base,prop) ? Object.class : null;
	}

	public Object getValue (ELContext context,Object base,Object key) {
		if (!resolve(context,base,key)) return null;

		Class<? extends Object> c = base.getClass();
		
		try {
			// Only public fields, inherited ones included, are found; a missing field or a failed
			// read becomes PropertyNotFoundException.
			Field field = c.getField(key.toString());
			return field.get(base);
		} catch (Exception nsf) { throw new javax.el.PropertyNotFoundException(nsf); }
	}

	/**
	 * Converts through the long value, so a Double 3.9 for an int parameter becomes 3. short,
	 * float and double are accepted only when the number already has that wrapper type; anything
	 * else throws.
	 */
	private static Object widest(Object num,Class<?> type) {
		long l = ((Number)num).longValue();
		
		if (type.equals(byte.class) || type.isAssignableFrom(Byte.class))
			return (byte)l;

		else if (type.equals(int.class) || type.isAssignableFrom(Integer.class))
			return (int)l;

		else if (type.equals(long.class) || type.isAssignableFrom(Long.class))
			return l;

		else if (type.equals(short.class) && num instanceof Short || type.equals(float.class) && num instanceof Float
				|| type.equals(double.class) && num instanceof Double)
			return num;

		throw new IllegalArgumentException("no cast from " + num.getClass() + " to " + type);
	}
	
	private static Object[] narrow (Object[] origParams,Class<?>[] types) {
		Object[] params=origParams;
		for (int i=0; i<params.length; i++) {
			Object n=params[i];
			Class<?> t=types[i];

			if (n instanceof Number && !t.isAssignableFrom(n.getClass())) {
				// Copied before the first conversion, so the caller's array is left as it was.
				if (params==origParams) {
					params = Arrays.copyOf(params,params.length);
				}
				params[i]=widest(n,t);
			}
		}
		return params;
	}

	public Object invoke (ELContext context,Object base,Object method,Class<?>[] paramTypes,Object[] params) {
		
		Throwable lastCause = null;

		if (!resolve(context,base,method)) return null;
		
		for (Method m:base.getClass().getMethods()) {
			if (m.getName().equals(method)) {
				Class<?>[] methodTypes = m.getParameterTypes();
				// Candidates are picked by name and count only; types are checked by the
				// reflective call, whose failure records lastCause.
				if (methodTypes.length == params.length) {
					try { return m.invoke(base,narrow(params,methodTypes)); }
					catch (java.lang.reflect.InvocationTargetException ite) { throw new javax.el.MethodNotFoundException(ite); }
					catch (Exception ite) { lastCause = ite; }
				}
			}
		}
		// Reached when no candidate succeeded; lastCause stays null if no method matched both name
		// and count.
		throw new javax.el.MethodNotFoundException(lastCause);
	}

	public boolean isReadOnly (ELContext context,Object base,Object property) {
		return true;
 	}

	public void setValue (ELContext ctx,Object base,Object property,Object value) {
		throw new javax.el.PropertyNotWritableException();
	}
}
