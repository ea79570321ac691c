package com.fenlefen.dwe;

import com.fenlefen.config.ConfigContext;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;

public class SystemSettings extends NativeModule {
	private static SettingStore base;
	
	/**
	 * get a handle on the global SystemSettings
	 * @return the global instance, or null if not yet configured
	 */
	public static SettingStore getInstance() {
		return base;
	}

	@Override
	public void configure(ConfigContext pack, Entity e)
			throws EntityStoreException {
		// The fresh, empty store is published before configuration, so getInstance sees no
		// settings until base.configure completes.
		base = new SettingStore();
		super.configure(pack, e);
		base.configure(pack, e);
	}
}
