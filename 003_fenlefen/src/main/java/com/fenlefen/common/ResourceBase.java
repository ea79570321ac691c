package com.fenlefen.common;

import com.fenlefen.trace.Trace;

import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * ResourceBase is a base implementation that loads all resources from
 * properties files
 *
 */
public class ResourceBase {

	/**
	 * Holds one merged bundle per language key. Each is built on first request, then reused and
	 * never refreshed.
	 */
	private HashMap<String, CompositeResourceBundle> resourcesMap = new HashMap<String, CompositeResourceBundle>();
	/**
	 * Resources path, should be the same as the package name
	 */
	private String packageName = null;
	private final static String RESOURCES_FILE = ".resources";
	private final static String BRANDING_FILE = ".branding";
	private final static String DEFAULT_LANG = "default";
	private String resourcesFile = RESOURCES_FILE;
	private Class<?> clazz = this.getClass();


	/**
	 * Gets the class which is associated with this instance of resources
	 *
	 * @return the resource class associated with this bundle.
	 */
	public Class<?> getResourceClass() {
		return clazz;
	}

	public ResourceBase(Class<?> clazz) {

		this.clazz = clazz;
		String name = clazz.getName().toString();
		// For example, com.x.Foo gives package com.x and the default bundle base name
		// com.x.resources. A class with no package uses its full name.
		int dot = name.lastIndexOf('.');
		if (dot > -1) {
			packageName = name.substring(0, dot);
		} else {
			packageName = name;
		}
	}

	public ResourceBase(String packageName) {

		// clazz stays as this object's runtime class, so the second loader pass only runs if that
		// class's loader differs from cl.
		this.packageName = packageName;
	}
	/**
	 * Creates a resource bundle based ont he package name and class name
	 *
	 * @param clazz        The class associated with the resources
	 * @param resourceFile The suffix of the resources file to load
	 */
	public ResourceBase(Class<?> clazz, String resourceFile) {

		this(clazz);
		this.resourcesFile = resourceFile;
	}

	/**
	 * Initializes the locale in use
	 */
	public void init() {
		this.getBundle();
	}

	/**
	 * Retrieves the ResrouceBundle for the ResourceBase.
	 *
	 * @return The ResourceBundle that contains the resources
	 */
	private ResourceBundle getBundle() {
		return getBundle(DEFAULT_LANG);
	}
	public ResourceBundle getBundle(String language)  {
			CompositeResourceBundle resources = resourcesMap.get(language);
			if(resources == null)
			{
				resources = new CompositeResourceBundle();			

				ClassLoader cl = this.getClass().getClassLoader();

				// Order matters: branding is added after the default file, so its keys override
				// those of the default file.
				resources.addBundle(getBundle(packageName, this.getDefaultFile(),language, cl));
				resources.addBundle(getBundle(packageName, this.getBrandingFile(), language, cl));
				
				// this handle the case where the classLoader of the resources object is not 
				// the same as that of the object from which it is called
				if (!cl.equals(clazz.getClassLoader())) {
					// The class's own loader is consulted last, so its bundles override those
					// found through this object's loader.
					resources.addBundle(getBundle(packageName, this.getDefaultFile(),language, clazz.getClassLoader()));
					resources.addBundle(getBundle(packageName, this.getBrandingFile(), language, clazz.getClassLoader()));
				}

				resourcesMap.put(language, resources);
			}
			return resources;
	}
	
	public String getDefaultFile() {
		return resourcesFile;
	}

	public String getBrandingFile() {
		return BRANDING_FILE;
	}

	private ResourceBundle getBundle(String packageName, String file, String language,ClassLoader classLoader) {
		ResourceBundle packageResources = null;
		try {
			Locale locale = Locale.getDefault();
			// "default" means the JVM default locale. Any other value is used as a language code.
			if(!language.equals(DEFAULT_LANG))
			{
				locale = new Locale(language);
			}
		    packageResources = ResourceBundle.getBundle(packageName + file, locale, classLoader);
		} catch (MissingResourceException exp) {
			// A missing branding bundle is expected and not traced. A missing bundle is returned
			// as null, which addBundle ignores.
			if(Trace.isDebugEnabled() && !file.equals(BRANDING_FILE))
			{
				Trace.debug(exp.getMessage());
			}
		}
		return packageResources;
	}
	
	/** 
	 * Retrieves the message keys
	 * @return The message keys
	 */
	public Enumeration<String> getKeys()
	{
		if(resourcesMap.get(DEFAULT_LANG) == null)
		{
			// Builds the default bundle if needed. Keys reflect only the default language.
			getBundle(DEFAULT_LANG);
		}
		CompositeResourceBundle resources = resourcesMap.get(DEFAULT_LANG);
		return resources.getKeys();
	}
	
	/**
	 * Gets the resource string for a given key (name) and set of parameters
	 *
	 * @param name The key to lookup
	 * @see java.util.ResourceBundle#getString(String)
	 */
	public String getResourceString(String name) {
		String rs = null;
		ResourceBundle bundle = getBundle();
		rs = bundle.getString(name);

		if (rs == null) {
			return name;
		}

		return rs;
	}

	/**
	 * Gets the resource string for a given key (name), locale and set of parameters
	 *
	 * @param language, the localized language
	 * @param name, the key to lookup
	 * @see java.util.ResourceBundle#getString(String)
	 */
	public String getResourceStringByLang(String language, String name) {
		String rs = null;
		ResourceBundle bundle = getBundle(language);
		rs = bundle.getString(name);
		
		if (rs == null) {
			return name;
		}
		
		return rs;
	}
	
	/**
	 * Gets the resource string for a given key (name) and set of parameters
	 *
	 * @param name The key to lookup
	 * @param params The set of parameters to use for formatting the resource string value
	 * @see java.util.ResourceBundle#getString(String)
	 */
	public String getResourceString(String name, Object... params) {
		String rs = null;
		ResourceBundle bundle = getBundle();
		rs = bundle.getString(name);

		// A missing key throws MissingResourceException from getString before any formatting.
		return format(rs, params);
	}

	public static String format(String str, Object... values ) {
		// Placeholders are numbered, so format("{0} of {1}", 3, 5) gives "3 of 5". Single quotes
		// in the pattern escape text.
		return MessageFormat.format(str, values);

	}
	
	/**
	 * Gets the resource string for a given key (name), set of parameters and locale
	 *
	 * @param language, the localized language
	 * @param name, the key to lookup
	 * @param params, the set of parameters to use for formatting the resource string value
	 * @see java.util.ResourceBundle#getString(String)
	 */
	public String getResourceStringByLang(String language, String name, Object... params) {
		String rs = null;
		ResourceBundle bundle = getBundle(language);
		rs = bundle.getString(name);
	
		if (rs == null) {
			return name;
		}
	
		return format(rs, params);
	}
	
}
