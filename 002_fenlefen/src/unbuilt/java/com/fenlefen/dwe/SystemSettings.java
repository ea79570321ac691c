package com.fenlefen.dwe;

import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.precipitate.SolutionPack;

/**
 * This class provides simple access to the system-level settings. These settings can be used to configure any
 * number of base-level services.
 */
public class SystemSettings extends NativeModule {

	private static SettingStore base;

	public SystemSettings () {
	}

	public static SettingStore getInstance () {
		return base;
	}

	public void configure (SolutionPack pack,Entity e) throws EntityStoreException {

		// Each configure replaces the static store, so getInstance returns null until the first
		// configure and the newest store afterwards.
		base = new SettingStore();
		super.configure(pack,e);
		base.configure(pack,e);
	}
}
