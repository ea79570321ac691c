/*
 * Gives entity finders an id that, once set while a project is present, registers the finder as a
 * project reference so other finders can look it up.
 */
package com.fenlefen.ant.es.types;

import org.apache.tools.ant.types.DataType;

public abstract class BaseEntityFinder extends DataType implements EntityFinder {
	String id;
	@Override
	public void setId(String id) {this.id = id;
	if (getProject() != null) {
		getProject().addReference(this.id, this);
		log("Added the project reference " + this.id);
	}
}
	@Override
	public String getId() {return id;}
}
