package com.fenlefen.common;

import com.fenlefen.trace.Trace;

import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Class to abstract the Java ResourceBundle
 */
public class ResourceBase {
	/**
	 * Appended directly to the package name. For example, package com.x with ".resources" gives
	 * the bundle base name "com.x.resources".
	 */
	private static final String RESOURCES_FILE=".resources";
	private static final String BRANDING_FILE=".branding";
	private static final String DEFAULT_LANG="default";
	private HashMap<String, CompositeResourceBundle> resourcesMap = new HashMap<String, CompositeResourceBundle>();
	private String packageName = null;
	private String resourcesFile = RESOURCES_FILE;
	private Class<?> clazz;
	
	/**
	 * The package is the class name up to its last dot. A class in the default package uses its
	 * whole name.
	 */
	public ResourceBase(Class<?> clazz){
		this.clazz = clazz;
		String name=clazz.getName().toString();
		int dot = name.lastIndexOf('.');
		if (dot > -1) {
			packageName = name.substring(0, dot);
		} else {
			packageName = name;
		}
	}	
	
	/**
	 * 
	 * @return Class provided in the constructor
	 */
	public Class<?> getResourceClass(){
		return clazz;
	}
	
	/**
	 * Constructor to instantiate an object to read the resources file of a given package.
	 * @param packageName the package in which the resource file is stored
	 */
	public ResourceBase(String packageName){		
		// This constructor leaves clazz unset, so getResourceClass returns null for instances
		// built this way.
		this.packageName= packageName;		
	}	
	
	/**
	 * Constructor to instantiate an object to read the resources file of a given class.
	 * @param clazz the class in which the resource file is stored
	 * @param resourcesFile a custom resource file
	 */
	public ResourceBase(Class clazz, String resourcesFile){
		this(clazz);		
		this.resourcesFile= resourcesFile;
	}
	
	/**
	 * Initialises the object by reading in the resources file associated with the
	 * instance. 
	 */
	public void init() {		
		getBundle();
	}
	
	/**
	 * Retrieves the default ResourceBundle for the locale.
	 * @return ResourceBundle for the default locale.
	 */
	private ResourceBundle getBundle()
	{		
		return getBundle(DEFAULT_LANG);
	}
	
	/**
	 * Retrieves the ResourceBundle for the language.
	 * @return ResourceBundle for the given language.
	 */
	public ResourceBundle getBundle(String language)
	{
		// One composite per language string, built on first request from the resources file and
		// then the branding file, and cached in resourcesMap for later calls.
		CompositeResourceBundle resources = resourcesMap.get(language);
		if (resources == null) {
			resources = new CompositeResourceBundle();
			resources.addBundle(getBundle(this.packageName, getDefaultFile(),
					language));
			resources.addBundle(getBundle(this.packageName, getBrandingFile(),
					language));
			resourcesMap.put(language, resources);
		}
		return resources;
	}
	
	/**
	 * Method to get the name of the resources file for a package can be overridden to provide 
	 * another resources file name 
	 * @return
	 */
	public String getDefaultFile(){
		return resourcesFile;
	}
	/**
	 * Method to get the name of the branding resources file for a package overridden by products 
	 * @return
	 */
	public String getBrandingFile(){
		return BRANDING_FILE;
	}
	
	/**
	 * Retrieves the default ResourceBundle for the locale getBundle(packageName, file, DEFAULT_LANG)
	 * @return ResourceBundle for the default locale.
	 */
	private ResourceBundle getBundle(String packageName, String file)
	{
		return getBundle(packageName, file,DEFAULT_LANG);
	}
	/**
	 * Retrieves the ResourceBundle for a resources file and a language.
	 */
	private ResourceBundle getBundle(String packageName,String file,String language)
	{		
		try {
			ResourceBundle packageResources = null;
			// The string "default" means the JVM default locale. Any other value is taken as a
			// language code, for example "fr" becomes new Locale("fr").
			Locale locale = Locale.getDefault();
			if (!language.equals(DEFAULT_LANG))
				locale = new Locale(language);
			packageResources = ResourceBundle.getBundle(packageName + file,
					locale, this.getClass().getClassLoader());
			return packageResources;
		} catch (MissingResourceException exp) {
			Trace.debug(exp.getMessage());
		}
		return null;
	}
	/**
	 * Return the needed properties keys 
	 * @return
	 */
	public Enumeration<String> getKeys(){
		ResourceBundle resources=null;
		// Builds the default composite on first use so that the lookup below finds it.
		if (resourcesMap.get(DEFAULT_LANG) == null) getBundle(DEFAULT_LANG);
		resources=resourcesMap.get(DEFAULT_LANG);
		return resources.getKeys();
	}

	/**
	 * Retrieves the value of a resource for the default user locale.
	 * 
	 * @param name
	 *            - name of the resource to retrieve.
	 * @return Value of the resource.
	 */
	public String getResourceString(String name) {		
		ResourceBundle bundle = getBundle();
		String value = bundle.getString(name);
		if (value == null)
			return name;
		return value;
	}
	  
	/**
	 * Retrieves the value of a resource for the language passed in
	 * 
	 * @param language
	 *            - a 2 character code describing the language
	 * @param name
	 *            - name of the resource to retrieve.
	 * @return Value of the resource.
	 */
	public String getResourceStringByLang(String language, String name) {		
		ResourceBundle bundle = getBundle(language);
		String value = bundle.getString(name);
		if (value == null)
			return name;
		return value;
	}

	/**
	 * Retrieves the value of a resource for the default user locale. Uses MessageFormat to parse information passed
	 * into the object.
	 * 
	 * @param name
	 *            - name of the resource to retrieve.
	 * @param params
	 *            An array of objects to be formatted and substituted.
	 * @return Value of the resource.
	 */
	public String getResourceString(String name, Object... params) {
		ResourceBundle bundle = getBundle();
		String resource = bundle.getString(name);
		return format(resource,params);
	}

	/**
	 * MessageFormat treats single quotes as escapes, so a literal apostrophe must be written as
	 * ''. For example, format("{0} of {1}", 3, 5) gives "3 of 5".
	 */
	public static String format(String pattern,Object... values){
		return	MessageFormat.format(pattern, values);
	}

	/**
	 * Retrieves the value of a resource for the language passed in Uses MessageFormat to parse information passed into
	 * the object.
	 * 
	 * @param language
	 *            - a 2 character code describing the language
	 * @param name
	 *            - Name of the resource to retrieve.
	 * @param params
	 *            - An array of objects to be formatted and substituted.
	 * @return Value of the resource.
	 */
	public String getResourceStringByLang(String language, String name, Object... params) {
		ResourceBundle bundle = getBundle(language);
		String value = bundle.getString(name);
		if (value == null)
			return name;
		return format(value,params);
	}
}
