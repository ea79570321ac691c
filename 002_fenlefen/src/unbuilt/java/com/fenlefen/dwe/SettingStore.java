package com.fenlefen.dwe;

import com.fenlefen.common.base64.Decoder;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.Field;
import com.fenlefen.es.Value;
import com.fenlefen.precipitate.SolutionPack;
import com.fenlefen.trace.Trace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class provides simple access to settings. These settings can be used to configure any
 * number of services.
 */
public class SettingStore implements LoadableModule {

	/**
	 * Values are a String for single-valued fields and a List of Strings for multi-valued fields.
	 */
	private Map<String,Object> settings = new HashMap<String,Object>();

	public void configure (SolutionPack pack,Entity e) throws EntityStoreException {

		Field[] fields = e.getAllFields();
		Value[] values;
		String name;

		for (int i = 0; i < fields.length; i++) {

			name = fields[i].getName();
			values = fields[i].getValues();

			// Fields with no value are not stored at all, so lookups treat them as undefined.
			if (values.length > 1) {
				ArrayList<String> vals = new ArrayList<String>();
				for (int j = 0; j < values.length; j++) {
					vals.add(values[j].getData());
				}
				Trace.debug("SystemSettingStore.configure: Multi-valued : " + name + "=" + vals);
				settings.put(name, vals);
			} else if (values.length == 1) {
				String value = values[0].getData();
				if (Trace.isDebugEnabled()) Trace.debug("SystemSettingStore.configure: " + name + "=" + value);
				settings.put(name, value);
			}
		}
	}

	public void unload () {
		Trace.debug("unloading setting store");
	}

	public void load (LoadableModule e,String id) {
	}

	/**
	 * Obtain a setting from the Setting Store.
	 *
	 * @param key the setting to return
	 * @return the setting's contents, or null if the setting is not defined.
	 */
	public String getSetting (String key) {
		// Assumes a single-valued setting; a multi-valued one throws ClassCastException.
		return (String)settings.get(key);
	}

	/**
	 * Return the setting from the Setting Store.
	 * If this setting has a single value, it is returned in a list with a single item in it.
	 *
	 * @param key the setting to fetch
	 * @return a list with the contents of the setting, or null if the setting is not defined
	 */
	public List<?> getSettings(String key) {
		Object value = settings.get(key);
		if (value instanceof String) {
			List<String> values = new ArrayList<String>();
			values.add((String)value);
			return values;
		} else {
			// Multi-valued settings return the stored list itself.
			return (List<?>)value;
		}
	}

	/**
	 * Treat a setting as a boolean value.
	 * If the setting does not exist, then false is assumed.
	 * The values "1", "y", "yes", "t", "true" and "on" (case-insensitive)
	 * are taken as true; anything else is false.
	 *
	 * @param key the setting to fetch and interpret
	 */
	public boolean getBooleanSetting (String key) {
		String str = (String)settings.get(key);
		// Only the listed spellings give true, so values such as "no" or "2" give false. A
		// multi-valued setting throws ClassCastException.
		if (str != null && !str.equals("0")) {
			if (str.equals("1") || str.equalsIgnoreCase("y") || str.equalsIgnoreCase("yes") ||
				str.equalsIgnoreCase("t") || str.equalsIgnoreCase("true") || str.equalsIgnoreCase("on")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Treat a setting as a boolean value.
	 * @param key the setting to fetch and interpret
	 * @param def the value to be returned if key is unknown
	 */
	public boolean getBooleanSetting (String key,boolean def) {
		// A key that is present is always parsed, so an unrecognised value gives false even when
		// def is true.
		if (settings.containsKey(key)) {
			return getBooleanSetting(key);
		} else {
			return def;
		}
	}

	public int getIntegerSetting (String key) {
		String str = (String)settings.get(key);
		// A non-numeric value throws NumberFormatException, as does a missing key, since its null
		// value cannot be parsed.
		return new Integer(str).intValue();
	}

	public int getIntegerSetting (String key,int def) {
		// A present but unparsable value still throws and does not fall back to def.
		if (settings.containsKey(key)) {
			return getIntegerSetting(key);
		} else {
			return def;
		}
	}

	public byte[] getBinarySetting (String key) {
		String data = (String)settings.get(key);
		// The stored text is decoded as base64.
		return Decoder.decode(data);
	}
}
