package com.fenlefen.kps;

import java.util.Map;

/** The properties that the objects of a store have, each with its Java type. */
public interface Type {

	/**
	 * The key under which Model.addType files the type.
	 */
	String getIdentity();

	String getDescription();

	/**
	 * @return property name to type, e.g. "java.lang.String" or
	 *         "java.util.Map&lt;java.lang.String,java.lang.Object&gt;"
	 */
	Map<String, Object> getProperties();
}
