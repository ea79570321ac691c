/*
 * Ant data type describing one field: a name, an optional single value, an optional key, an append
 * flag and any number of nested value elements.
 */
package com.fenlefen.ant.es.types;

import java.util.Vector;

import org.apache.tools.ant.types.DataType;

public class FieldDataType extends DataType {
	String key,name,value;
	/**
	 * Nested value elements collected by addValue; getValues returns this same vector, not a copy.
	 */
	private Vector<ValueDataType> values;
	boolean appendField;
	
	public  FieldDataType(){
		appendField = false;
		values = new Vector<ValueDataType>();
	}
	public String getKey() {return key;}
	public void setKey(String key) {this.key = key;}
	public String getName() {return name;}
	public void setName(String name) {this.name = name;}
	public String getValue() {return value;}
	public void setValue(String value) {this.value = value;}
	public boolean isAppendField() {return appendField;}
	public void setAppendField(boolean appendField) {this.appendField = appendField;}
	
	public void addValue(ValueDataType value) {
		System.out.print("addValue called: " + value);
		if (values == null) {
			values = new Vector<ValueDataType>();
		}
		values.addElement(value);		
	}
	
	
	public Vector<ValueDataType> getValues() {
		return values;
	}
	public void setValues(Vector<ValueDataType> values) {
		this.values = values;
	}
	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("Field:");
		buf.append(" ");
		buf.append(getName());
		if (getValue()!=null) {
			buf.append(" value:");
			buf.append(" ");
			buf.append(getValue());
		}
		if (values.size() > 0) {
			buf.append(" values:");
			buf.append(" ");
			buf.append(values.toString());
		}
		if (getKey()!=null) {
			buf.append(" key:");
			buf.append(" ");
			buf.append(getKey());
		}
		return buf.toString();
	}	
}
