package com.fenlefen.ant.es.types;

import org.apache.tools.ant.types.DataType;

/** A trace sink in a build file; used unless enabled="false". */
public abstract class TraceDataType extends DataType {
	/**
	 * This defaults to true, so a sink with no enabled attribute is used.
	 */
	boolean enabled = true;

	public boolean isEnabled() {
		return enabled;
	}
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
