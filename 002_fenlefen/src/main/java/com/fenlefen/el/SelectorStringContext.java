package com.fenlefen.el;

import com.fenlefen.common.Dictionary;

import java.beans.FeatureDescriptor;
import java.util.Iterator;

import javax.el.ELContext;
import javax.el.ELResolver;
import javax.el.ExpressionFactory;
import javax.el.FunctionMapper;
import javax.el.VariableMapper;

/**
 * The EL context of one evaluation of a selector: its root names come from a
 * {@link Dictionary}, its resolvers and conversions from {@link SelectorString}.
 */
public class SelectorStringContext extends ELContext {

	final Dictionary dict;
	private final ELResolver resolver;
	private final StringBuilder pattern = new StringBuilder();

	SelectorStringContext(Dictionary dict) {
		this.dict = dict;
		this.resolver = new ContextResolver(SelectorString.createResolver());
		putContext(ExpressionFactory.class, SelectorString.factory);
	}

	public ELResolver getELResolver() {
		return resolver;
	}

	public FunctionMapper getFunctionMapper() {
		return null;
	}

	public VariableMapper getVariableMapper() {
		return null;
	}

	/**
	 * Records a property being looked up, so that the dotted name of the
	 * property being resolved is known (e.g. "a.b" for ${a.b}, "list[0]" for ${list[0]}).
	 *
	 * @param base the object the property is looked up in, null for a root name
	 * @param prop the property
	 */
	public void pushPattern(Object base, Object prop) {
		if (base == null) {
			pattern.setLength(0);
			pattern.append(prop);
		} else if (prop instanceof Number) {
			pattern.append('[').append(prop).append(']');
		} else {
			pattern.append('.').append(prop);
		}
	}

	/**
	 * @return the name of the property last resolved
	 */
	String getPattern() {
		return pattern.toString();
	}

	/**
	 * Converts with the conversion registered for the type and the value's class,
	 * if there is one, else as EL does.
	 */
	public Object convertToType(Object obj, Class<?> type) {
		SelectorCoercion<?> coercion = (obj == null) ? null : SelectorString.findConversion(type, obj.getClass());
		if (coercion != null) {
			return convert(coercion, obj, type);
		}
		return super.convertToType(obj, type);
	}

	/**
	 * Hands this context to the resolvers, also where the EL implementation
	 * calls them with a context of its own that wraps this one.
	 */
	private class ContextResolver extends ELResolver {
		private final ELResolver resolvers;

		ContextResolver(ELResolver resolvers) {
			this.resolvers = resolvers;
		}

		public Object getValue(ELContext context, Object base, Object property) {
			return resolvers.getValue(SelectorStringContext.this, base, property);
		}

		public Object invoke(ELContext context, Object base, Object method, Class<?>[] paramTypes, Object[] params) {
			return resolvers.invoke(SelectorStringContext.this, base, method, paramTypes, params);
		}

		public Class<?> getType(ELContext context, Object base, Object property) {
			return resolvers.getType(SelectorStringContext.this, base, property);
		}

		public void setValue(ELContext context, Object base, Object property, Object value) {
			resolvers.setValue(SelectorStringContext.this, base, property, value);
		}

		public boolean isReadOnly(ELContext context, Object base, Object property) {
			return resolvers.isReadOnly(SelectorStringContext.this, base, property);
		}

		public Iterator<FeatureDescriptor> getFeatureDescriptors(ELContext context, Object base) {
			return resolvers.getFeatureDescriptors(SelectorStringContext.this, base);
		}

		public Class<?> getCommonPropertyType(ELContext context, Object base) {
			return resolvers.getCommonPropertyType(SelectorStringContext.this, base);
		}

		public Object convertToType(ELContext context, Object obj, Class<?> type) {
			return resolvers.convertToType(SelectorStringContext.this, obj, type);
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object convert(SelectorCoercion coercion, Object obj, Class type) {
		return coercion.convert(obj, type);
	}
}
