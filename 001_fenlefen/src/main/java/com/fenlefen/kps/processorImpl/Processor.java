package com.fenlefen.kps.processorImpl;

import com.fenlefen.kps.Store;

import java.util.Map;

/**
 * Works on the objects a store writes and reads. A store creates its processors
 * from its settings "processor0", "processor1", ...: maps whose "className" names
 * the processor and whose other entries configure it.
 */
public abstract class Processor {
	protected Store store;
	protected Map<String, Object> config;

	/**
	 * The store calls this right after creating the processor by reflection, before any hook runs.
	 * Subclasses therefore need a no-argument constructor. config is the processor's own settings
	 * map, "className" included.
	 */
	public void init(Store store, Map<String, Object> config) {
		this.store = store;
		this.config = config;
	}

	/** Before a new object is stored, e.g. to fill in generated properties. */
	public void onCreate(Map<String, Object> object) {
	}

	/** On the form of an object (new or update) that goes to the data source. */
	public void onWrite(Map<String, Object> object) throws Exception {
	}

	/** On an object read from the data source. */
	public void onRead(Map<String, Object> object) throws Exception {
	}
}
