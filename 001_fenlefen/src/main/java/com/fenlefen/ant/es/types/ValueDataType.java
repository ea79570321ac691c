package com.fenlefen.ant.es.types;

import org.apache.tools.ant.types.DataType;

/** One value of a multi-valued field: &lt;value value="..."/&gt; or &lt;value&gt;...&lt;/value&gt;. */
public class ValueDataType extends DataType {
	String value;

	public String getValue() {return value;}
	public void setValue(String value) {this.value = value;}
	public void addText(String text) {
		// Nested text is appended to any value attribute, with ${...} properties expanded in the
		// text only.
		value = (value == null ? "" : value) + getProject().replaceProperties(text);
	}
	@Override
	public String toString() {
		return value;
	}
}
