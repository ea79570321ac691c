package com.fenlefen.es.loader;

import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loads a type set file (entity store XML holding entity types, and possibly
 * entities) into a store.
 */
public class Loader {

	public void load(EntityStore es, File file) throws EntityStoreException, IOException {
		// The file is closed even when importData throws.
		try (InputStream in = new FileInputStream(file)) {
			es.importData(in);
		}
	}
}
