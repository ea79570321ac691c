package com.fenlefen.dwe;

import com.fenlefen.common.base64.Decoder;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.config.LoadableModule;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.Field;
import com.fenlefen.es.Value;
import com.fenlefen.trace.Trace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the field values of the system settings entity, keyed by field name.
 */
public class SettingStore implements LoadableModule {
	private Map<String, Object> settings = new HashMap<String, Object>();

	/**
	 * A field with several values is stored as a List of their data. A single value is stored as
	 * its String, or as its reference when the data is null. Fields with no values or a null
	 * reference are not stored, so lookups treat them as absent.
	 */
	public void configure(ConfigContext pack, Entity entity) throws EntityStoreException {
		Field[] fields = entity.getAllFields();
		for (int i = 0 ; i < fields.length ; i++) {
			String name = fields[i].getName();
			Value[] values = fields[i].getValues();
			if (values.length > 1) {
				ArrayList<String> vals = new ArrayList<String>();
				for (int j = 0 ; j < values.length ; j++) {
					vals.add(values[j].getData());
				}
				Trace.debug("SystemSettingStore.configure: Multi-valued : " + name + "=" + vals);
				this.settings.put(name, vals);
			} else if (values.length == 1) {
				String value = values[0].getData();
				if (value != null) {
					if (Trace.isDebugEnabled()){
						Trace.debug("SystemSettingStore.configure: " + name + "=" + value);
					}
					this.settings.put(name, value);
				} else {
					ESPK pk = values[0].getRef();
					if (pk != EntityStore.ES_NULL_PK) {
						if (Trace.isDebugEnabled()){
							Trace.debug("SystemSettingStore.configure: " + name + "=" + pk.toString());
						}
						this.settings.put(name, pk);
					}
				}
			}
		}
	}

	public void unload() {
		Trace.debug("unloading setting store");
	}

	public void load(LoadableModule parent, String entityType) {
	}

	/**
	 * Get the value of the SystemSettings called key
	 * @param key name of the entry in SystemSetting
	 * @return the value of the setting, or null if not defined
	 */
	public String getSetting(String key) {
		// Only valid for single-string settings. A stored List or ESPK makes the cast throw
		// ClassCastException.
		return (String) this.settings.get(key);
	}
	
	public String getSetting(String key, String def) {
		// The default is used only when the key was never stored. A stored key always holds a
		// non-null value.
		if(settings.containsKey(key) )
			return getSetting(key);
		return def;
	}
	
    /** Get list of values defined with a multi entry setting.
     * @param key SystemSetting to get values of.
     * @return null if the value does not exist, list of Strings of the SystemSetting values if defined.
     *
     */
    public List<?> getSettings(String key) {
		Object value= this.settings.get(key);
		// A single value is wrapped in a one-element list so callers can treat both shapes alike.
		// An absent key returns null.
		if(value instanceof String)
		{
			List<String> values= new ArrayList<String>();
			values.add((String)value);
			return values;
		}
		return (List<?>)value;
	}
    
    /**
     * Return the value of setting as a boolean [true|false]
     * @param key name of the entry in SystemSetting
     * @return true or false
     */
	public boolean getBooleanSetting(String key) {
	    String str = (String) this.settings.get(key);
	    if ( str == null || str.equals("0") )
	        return false;
	    // Only 1, y, yes, t, true and on (case-insensitive apart from 1) give true. Any other text
	    // is false.
	    if ( str.equals("1") || str.equalsIgnoreCase("y") || str.equalsIgnoreCase("yes") || str.equalsIgnoreCase("t") || str.equalsIgnoreCase("true") || str.equalsIgnoreCase("on") ) 
	        return true;
	    return false;
	}
	
    public boolean getBooleanSetting(String key, boolean def) {
		if(settings.containsKey(key) )
			return getBooleanSetting(key);
		return def;
	}
	
	/**
	 * Return the value of the SystemSettings key as an integer
	 * @param key name of the entry in SystemSetting
	 * @return the value of the String as expressed as a Java int
	 */
	public int getIntegerSetting(String key) {
		String str = (String)this.settings.get(key);
		// An absent key or non-numeric text makes this throw NumberFormatException.
		return new Integer(str);
	}
	
	public int getIntegerSetting(String key, int def) {
		if(settings.containsKey(key) )
			return getIntegerSetting(key);
		return def;
	}
	
	/**
	 * Return the value of the SystemSettings key decoded from base 64
	 * @param key name of the entry in SystemSetting
	 * @return the value of the system setting decoded into an array of bytes.
	 */
	public byte[] getBinarySetting(String key) {
		String data = (String)this.settings.get(key);
		return Decoder.decode(data);
	}
	
	public ESPK getReferenceValue(String key) {
		if(settings.containsKey(key))
		{
			return (ESPK) settings.get(key);
		}
		else
		{
			return EntityStore.ES_NULL_PK;
		}
	}

}
