/*
 * Resolves an EL property on a javax.naming.directory.SearchResult to the list of values of the
 * attribute with that name. register adds one shared instance to SelectorString. Lookups on any
 * other base return null without marking the property resolved, and writes are ignored.
 */
package com.fenlefen.el;

import java.beans.FeatureDescriptor;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.el.ELContext;
import javax.el.ELResolver;

/**
 * This class implements an EL resolver that resolves attribute values
 * from an LDAP search result.
 */
public class LdapSearchResultResolver extends ELResolver {

	private static LdapSearchResultResolver instance = null;

	/**
	 * Synchronized and guarded by the static field, so repeated calls add the resolver to
	 * SelectorString only once.
	 */
	public static synchronized void register () {
		if (instance == null) {
			instance = new LdapSearchResultResolver();
			SelectorString.addResolver(instance);
		}
	}

	public LdapSearchResultResolver() {
		super();
	}

	public Class<?> getCommonPropertyType (ELContext ctx,Object base) {
		return java.util.List.class;
	}

	public Iterator<FeatureDescriptor> getFeatureDescriptors (ELContext ctx,Object base) {
		return null;
	}

	public Class<?> getType (ELContext ctx,Object base,Object property) {
		return Object.class;
	}

	public Object getValue (ELContext ctx,Object base,Object property) {

		if (base instanceof javax.naming.directory.SearchResult) {
			// Marked resolved before the lookup, so a missing attribute ends the search with an
			// exception instead of passing to another resolver.
			ctx.setPropertyResolved(true);
			javax.naming.directory.SearchResult res = (javax.naming.directory.SearchResult)base;
			/* Return a list of values. */
			try {
				javax.naming.directory.Attributes attrs = res.getAttributes();
				javax.naming.directory.Attribute attr = null;

				if (property instanceof String)
					attr = attrs.get((String)property);

				// Non-String properties leave attr null and fail here, as do names absent from the
				// result.
				if (attr == null)
					throw new javax.el.PropertyNotFoundException();

				List<Object> vals = new ArrayList<Object>();
				for (int i = 0; i < attr.size(); i++)
					vals.add(attr.get(i));

				return vals;

			} catch (Throwable e) {
				// Naming errors while reading values, and the not-found thrown above, all leave as
				// PropertyNotFoundException.
				throw new javax.el.PropertyNotFoundException(e);
			}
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
