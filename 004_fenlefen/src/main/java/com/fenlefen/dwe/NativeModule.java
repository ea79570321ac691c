package com.fenlefen.dwe;

import com.fenlefen.config.ConfigContext;
import com.fenlefen.config.LoadableModule;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.util.ShorthandKeyFinder;
import com.fenlefen.trace.Trace;

/**
 * Base of the modules that the gateway configures from one entity each and that
 * hold no resources to release: a subclass reads the entity in configure and then
 * calls this class's configure.
 */
public abstract class NativeModule implements LoadableModule {

	public void configure(ConfigContext pack, Entity e) throws EntityStoreException {
		Trace.debug(getClass().getName() + " configured from " + ShorthandKeyFinder.segmentOf(e));
	}

	public void load(LoadableModule parent, String type) {
	}

	public void unload() {
	}
}
