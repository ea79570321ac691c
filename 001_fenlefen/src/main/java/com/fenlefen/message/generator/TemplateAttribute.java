/*
 * Plain holder for a name and value string pair.
 */
package com.fenlefen.message.generator;

public class TemplateAttribute {
	
	String name;
	String value;
	
}
