/*
 * Loads a type set from a file into the connected entity store through a Loader, optionally
 * resetting the store first. A missing store or any load failure is logged and fails the build
 * only when fail-on-error is set.
 */
package com.fenlefen.ant.es.taskdefs;

import com.fenlefen.es.EntityStore;
import com.fenlefen.es.loader.Loader;

import java.io.File;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;

public class LoadTypesetTask extends ESTask {

	String fileName = null;

	boolean reset = false;

	public void execute() throws BuildException {
		EntityStore es = getStore();
		if (es == null) {
			log("Not connected to entitystore", Project.MSG_INFO);
			if (isFailOnError()) {
				throw new BuildException("Not connected to entitystore");
			}
			return;
		}

		try {
			Loader loader = new Loader();
			if (reset) {
				log("Resetting store...", Project.MSG_INFO);
				// The reset runs before the load, and a failed load does not undo it.
				es.reset();
			}
			loader.load(es, new File(fileName));
		} catch (Exception e) {
			log(e.getMessage(), Project.MSG_ERR);
			if (isFailOnError()) {
				throw new BuildException(e);
			}
		}
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public boolean isReset() {
		return reset;
	}

	public void setReset(boolean reset) {
		this.reset = reset;
	}

}
