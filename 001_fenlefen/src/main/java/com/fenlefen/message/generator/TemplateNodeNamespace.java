/*
 * Plain holder pairing a namespace prefix with its URI.
 */
package com.fenlefen.message.generator;

public class TemplateNodeNamespace {
	
	String prefix;
	String uri;

}
