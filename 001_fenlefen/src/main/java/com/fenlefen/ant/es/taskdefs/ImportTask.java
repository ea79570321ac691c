/*
 * Imports entity data from a file into the connected entity store and, when a store key is set,
 * registers the newly created entities as a project reference. A missing store or any failure
 * during the import is logged and stops the build only when fail-on-error is set. The input stream
 * is closed whenever it was opened.
 */
package com.fenlefen.ant.es.taskdefs;

import com.fenlefen.ant.es.util.ConstantEntityFinder;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;

public class ImportTask extends ESTask {

	String fileName = null;

	String storeKey;

	public void execute() throws BuildException {
		EntityStore es = getStore();

		if (es == null) {
			log("Not connected to entitystore", Project.MSG_INFO);
			if (isFailOnError()) {
				throw new BuildException("Not connected to entitystore");
			} else {
				return;
			}
		}

		FileInputStream in = null;
		try {
			File file = new File(fileName);
			in = new FileInputStream(file);

			// Only the primary keys of the entities created by the import are kept; each one is
			// fetched again below to fill the entity array.
			Collection<ESPK> keys = es.importData(in).newPKs;
			if (storeKey != null) {
				Entity[] entities = new Entity[keys.size()];
				Iterator<ESPK> it = keys.iterator();
				int i = 0;
				while (it.hasNext()) {
					ESPK key = it.next();
					entities[i] = es.getEntity(key);
					i++;
				}
				// The finder is registered under the same key it is named with, so the imported
				// entities can be looked up from the project by storeKey.
				getProject().addReference(storeKey, ConstantEntityFinder.createEntityFinder(storeKey, entities, es));
			}
		} catch (Exception e) {
			log(e.getMessage(), Project.MSG_ERR);
			if (isFailOnError()) {
				throw new BuildException(e);
			}
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ex) {
					log(ex.getMessage(), Project.MSG_ERR);
				}
			}
		}
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getStoreKey() {
		return storeKey;
	}

	public void setStoreKey(String storeKey) {
		this.storeKey = storeKey;
	}

}
