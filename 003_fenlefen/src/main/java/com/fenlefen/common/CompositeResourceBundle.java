package com.fenlefen.common;

import com.fenlefen.trace.Trace;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * CompositeResourceBundle is a Composite implementation of ResourceBundle that
 * allows a developer to build a ResourceBundle from other ResourceBundles.  This
 * is useful for providing a base level of ResourceBundles that are "overrideable"
 * by a set of other ResourceBundles
 *
 */
public class CompositeResourceBundle extends ResourceBundle {

    /**
     * Flattened key-to-string view of every added bundle. A key added later replaces the earlier
     * value, so the last bundle added wins.
     */
    private Hashtable<String, String> lookup = new Hashtable<String, String>();

    /**
     * Constructor for an empty CompositeResourceBundle
     */
    public CompositeResourceBundle() {
    }

    /**
     * Constructor for a CompositeResourceBundle from an existing ResourceBundle
     * @param resourceBundle The ResouceBundle to use to initialize on
     */
    public CompositeResourceBundle(ResourceBundle resourceBundle) {
        addBundle(resourceBundle);
    }

    @Override
    public Enumeration<String> getKeys() {
        return lookup.keys();
    }

    /**
     * A missing key throws here, after a debug trace that names the key.
     */
    @Override
    protected Object handleGetObject(String key) {
        Object obj = lookup.get(key);
        if (obj == null) {
            Trace.debug("Can't find resource from: " + this.getClass().getName() + " key: " + key);
            throw new MissingResourceException("Can't find resource " + key, this.getClass().getName(), key);
        }
        return obj;
    }

    /**
     * A null bundle is ignored. Values are stored through toString, so resources that are not
     * strings come back as strings.
     */
    public void addBundle(ResourceBundle bundle)
    {
    	if(bundle == null)
    	{
    		return;
    	}
    	
        Enumeration<String> keys = bundle.getKeys();
        while (keys.hasMoreElements()) {
            String key = keys.nextElement();
            Object value = bundle.getObject(key);
            lookup.put(key, value.toString());
        }
    }
}
