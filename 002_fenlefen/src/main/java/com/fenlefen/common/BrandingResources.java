package com.fenlefen.common;

import com.fenlefen.trace.Trace;

import java.util.ResourceBundle;

/** This class is a map of the internal codename to the branded product name
 * Basically it can be used with something like:
 * 
 * BrandingResources.getProductDisplayName("CoreEntity");
 */
public class BrandingResources {
	/**
	 * Stays null if loading failed. getString then fails inside the catch below, and the key
	 * itself is returned.
	 */
	private static ResourceBundle productNames;
	static {
		
		try {
			productNames = ResourceBundle.getBundle("products");
		} catch(Throwable t) {
			Trace.error("Unable to load the product key -> name mappings", t);
		}
	}
	
	/** 
	 * Given a product key, return the branded display name for it, or the key
	 * itself when no mapping can be found.
	 * 
	 * @param productKey
	 * @return the branding approved product display name
	 */ 
	public static String getProductDisplayName(String productKey) {
		String result = null;
		if (productKey != null) {
			try {
				result = productNames.getString(productKey);
			} catch(Throwable exp) { 
				// Frame 1 is the caller of this method, so the trace reports where the unknown key
				// came from.
				StackTraceElement e = (new Throwable()).getStackTrace()[1];
				String loc = "("+e.getFileName()+(e.getLineNumber()>=0?":"+e.getLineNumber()+")":")");
				Trace.error("Couldn't locate product key '"+productKey+"' in the branding map "+loc);
				result = productKey;
			}
		} else {
			// A null key yields null.
			result = productKey;
		}
		return result;
	}
}
