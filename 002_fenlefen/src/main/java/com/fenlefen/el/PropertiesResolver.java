package com.fenlefen.el;

import java.beans.FeatureDescriptor;
import java.util.Iterator;
import java.util.Properties;

import javax.el.ELContext;
import javax.el.ELResolver;

/**
 * This class implements an EL resolver that resolves field values
 * from a Java Properties object.
 * The property is converted to a String and looked up as a key.
 */
public class PropertiesResolver extends ELResolver {

	private static PropertiesResolver instance = null;

	/**
	 * Only the first call creates the shared instance and adds it to SelectorString.
	 */
	public static synchronized void register () {
		if (instance == null) {
			instance = new PropertiesResolver();
			SelectorString.addResolver(instance);
		}
	}

	public PropertiesResolver() {
		super();
	}

	public Class<?> getCommonPropertyType (ELContext ctx,Object base) {
		return java.lang.Object.class;
	}

	public Iterator<FeatureDescriptor> getFeatureDescriptors (ELContext ctx,Object base) {
		return null;
	}

	public Class<?> getType (ELContext ctx,Object base,Object property) {
		return Object.class;
	}

	public Object getValue (ELContext ctx,Object base,Object property) {

		if (base instanceof Properties) {
			Properties props = (Properties)base;
			String name = property.toString();
			String value = props.getProperty(name);
			// A key whose value is not a String returns null but still counts as resolved, so no
			// later resolver is tried.
			ctx.setPropertyResolved((value != null) || props.containsKey(name));
			return value;
		}
		return null;
	}

	public boolean isReadOnly (ELContext ctx,Object base,Object property) {
		return true;
 	}

	public void setValue (ELContext ctx,Object base,Object property,Object value) {
		/* Not supported */
	}
}
