/*
 * Resolves base[index] when base is a List that also implements RandomAccess and index is a
 * Number, reading the element with List.get. getType reads the element itself and reports its
 * runtime class; writes are ignored.
 */
package com.fenlefen.el;

import java.beans.FeatureDescriptor;
import java.util.Iterator;
import java.util.RandomAccess;

import javax.el.ELContext;
import javax.el.ELResolver;

/**
 * EL resolver that answers the question, what is base[index]
 * where base is a java.util.List that is also an instance of java.util.RandomAccess.
 */
public class RandomAccessListELResolver extends ELResolver {

	public Class<?> getCommonPropertyType(ELContext context, Object base) {
		return Integer.class;
	}

	public Iterator<FeatureDescriptor> getFeatureDescriptors(
			ELContext context,
			Object base) {
		return null;
	}

	private boolean isResolvable(ELContext ctx, Object object, Object field) {
		
		boolean val = ( (object instanceof java.util.List) && ( object instanceof RandomAccess) && field instanceof Number);
		ctx.setPropertyResolved(val);
		return val;
	}

	public Class<?> getType(ELContext ctx, Object object, Object index) {

		// Goes through getValue, so a null element gives null here too, and the resolved flag is
		// set on the way.
		Object o =  getValue(ctx,object,index);
		if (o != null){
			return o.getClass();
		} else {
			return null;
		}
	}

	public Object getValue(ELContext ctx, Object object, Object index) {
		// intValue truncates the index, so 2.7 reads element 2; an index out of range throws from
		// List.get.
		return isResolvable(ctx,object,index) ? ((java.util.List<?>)object).get(((Number)index).intValue()) : null;
	}

	public boolean isReadOnly(ELContext context, Object base, Object property) {
		return false;
	}

	public void setValue(ELContext context, Object base, Object property,
			Object value) {
	}

}
