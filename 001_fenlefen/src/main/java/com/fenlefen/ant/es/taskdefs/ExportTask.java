/*
 * Writes the entities gathered by EntityTask to one file through the store's exportContents, along
 * with whatever the export mask selects. Ant sets the boolean attributes through the setters, and
 * getMask folds them into that mask just before the export.
 */
package com.fenlefen.ant.es.taskdefs;

import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;

public class ExportTask extends EntityTask {

	String fileName = "export.xml";
	boolean exportTypes = false;
	boolean exportEntities = true;
	boolean exportClosure = true;
	boolean exportExportPortableESPKs = true;
	boolean exportRealizedTypes = false;
	boolean importDirectiveOverrideAll = false;
	boolean exportSoftRefClosure = false;
			
	public ExportTask() {
	}
	
	public boolean processEntities(List<Entity> entities, EntityStore es) {
		// With no entities nothing is written, and returning isFailOnError means execute does not
		// fail the build in this case.
		if (entities == null || entities.size() == 0) {
			log("No entities to be exported", Project.MSG_INFO);
			return isFailOnError();
		} else {
			// The primary keys go into a HashSet, so an entity gathered twice is passed only once.
			Collection<ESPK> startNodes = new HashSet<ESPK>();
			for (int i = 0; i < entities.size(); i++) {
				Entity entity = entities.get(i);
				startNodes.add(entity.getPK());
			}
			try {
				// A relative fileName resolves against the JVM working directory, and an existing
				// file is overwritten.
				File file = new File(fileName);
				OutputStream out = new FileOutputStream(file);
				try {
					es.exportContents(out, startNodes, getMask());
				} finally {
					if (out!=null) {
						out.close();
					}
				}
			} catch (Exception e) {
				// An export error is logged and rethrown only when failOnError is set; otherwise
				// the method returns true.
				log(e.getMessage(), Project.MSG_ERR);
				if (isFailOnError()) {
					throw new BuildException(e);
				}
			}
			return true;
		}
	}

	/**
	 * These bits sit above the four literal ones in getMask, so all seven flags combine without
	 * overlap.
	 */
	private static final int REALIZED_TYPES = 0x10;
	private static final int DIRFLAG_OVERRIDE_ALL = 0x20;
	private static final int EXPORT_SOFT_REF_CLOSURE = 0x40;
	
	
	/** 
	 * Calculate the export mask information
	 */
	public int getMask() {
		// Each enabled attribute ORs in its own bit: types 1, entities 2, closure 4, portable keys
		// 8, then 0x10, 0x20 and 0x40. The defaults (entities, closure and portable keys) give
		// 2|4|8 = 14, and adding exportTypes gives 15.
		int mask = 0;
		if (this.exportTypes) {
			mask |= 1;
		}
		if (this.exportEntities) {
			mask |= 2;
		}
		if (this.exportClosure) {
			mask |= 4;
		}
		if (this.exportExportPortableESPKs) {
			mask |= 8;
		}
		if (this.exportRealizedTypes) {
			mask |= REALIZED_TYPES;
		}
		if (this.importDirectiveOverrideAll) {
			mask |= DIRFLAG_OVERRIDE_ALL;
		}
		if (this.exportSoftRefClosure) {
			mask |= EXPORT_SOFT_REF_CLOSURE;
		}
		return mask;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public boolean isExportTypes() {
		return exportTypes;
	}

	public void setExportTypes(boolean exportTypes) {
		this.exportTypes = exportTypes;
	}

	public boolean isExportEntities() {
		return exportEntities;
	}

	public void setExportEntities(boolean exportEntities) {
		this.exportEntities = exportEntities;
	}

	public boolean isExportClosure() {
		return exportClosure;
	}

	public void setExportClosure(boolean exportClosure) {
		this.exportClosure = exportClosure;
	}

	public boolean isExportExportPortableESPKs() {
		return exportExportPortableESPKs;
	}

	public void setExportExportPortableESPKs(boolean exportExportPortableESPKs) {
		this.exportExportPortableESPKs = exportExportPortableESPKs;
	}

	public boolean isExportRealizedTypes() {
		return exportRealizedTypes;
	}

	public void setExportRealizedTypes(boolean exportRealizedTypes) {
		this.exportRealizedTypes = exportRealizedTypes;
	}

	public boolean isImportDirectiveOverrideAll() {
		return importDirectiveOverrideAll;
	}

	public void setImportDirectiveOverrideAll(boolean importDirectiveOverrideAll) {
		this.importDirectiveOverrideAll = importDirectiveOverrideAll;
	}

	public boolean isExportSoftRefClosure() {
		return exportSoftRefClosure;
	}

	public void setExportSoftRefClosure(boolean exportSoftRefClosure) {
		this.exportSoftRefClosure = exportSoftRefClosure;
	}
}
