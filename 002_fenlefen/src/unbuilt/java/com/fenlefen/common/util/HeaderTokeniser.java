package com.fenlefen.common.util;

import java.util.Enumeration;
import java.util.Properties;

/** 
 * Provides a means to process parameterised headers such as HTTP Headers fields.
 * Some common fields like for cookies or the WWW-Authentication will most likely
 * have a predictable structure and so can be quickly retrieved using the get(token)
 * methods, without always having to be recreated on the fly.
 */
public final class HeaderTokeniser extends Properties {
	/**
	 * Marker value stored for a bare name with no '='. toString compares against it by reference
	 * and then prints the name alone.
	 */
	private static final String DUMMY = "";

	/** 
	 * Constructor using ',' as the delimiter
	 * @param header  the header to tokenise
	 * @param lower  if true force the process to be case insensitive
	 */
	public HeaderTokeniser(String header, boolean lower) {
		this(header,",",lower);
	}

	/**
	 * A more complex constructor expecting the user to supply
	 * the delimiter token that separates header sections. For example ','.
	 * @param header  the header to tokenise
	 * @param delimiter the delimiter to separate name=value pairs by
	 * @param lower  if true force the process to be case insensitive
	 */
	public HeaderTokeniser(String header, String delimiter, boolean lower) {
		super();

		this.delimiter = delimiter;
		this.lower = lower;

		//A null or empty header yields no entries
		if(null != header && header.length() != 0) {
			StringBuffer token = new StringBuffer();
			boolean quoted = false;
			for(int i = 0; i < header.length(); i++) {
				char c = header.charAt(i);
				// A double quote toggles quoting unless a backslash comes before it. Delimiters
				// inside quotes stay in the token, so a="x,y",b=2 gives a -> x,y and b -> 2.
				if(c == '"' && (i == 0 || header.charAt(i - 1) != '\\')) {
					quoted = !quoted;
				}
				if(!quoted && delimiter.indexOf(c) >= 0) {
					// Adjacent delimiters leave an empty token, which is skipped.
					if(token.length() > 0) {
						addValue(token.toString());
					}
					token.setLength(0);
				} else {
					token.append(c);
				}
			}
			if(token.length() > 0) {
				addValue(token.toString());
			}
		}
	}

	/**
	 * Returns the name=value pairs joined by the delimiter
	 * @param quote the quote character (' or ") to wrap values in; any other character adds no quotes
	 * @return String representation of this object
	 */ 
	public String toString(char quote) {

		StringBuffer buf = new StringBuffer();

		Enumeration keys = this.keys();

		while(keys.hasMoreElements()) {

			String name = (String)keys.nextElement();
			String value = (String)get(name);
			buf.append(name);
			if(value != DUMMY) {
				buf.append('=');
				if(quote == '\''){
					buf.append('\'');
				}
				if(quote == '\"'){
					buf.append('\"');
				}
				buf.append(value);    
				if(quote == '\''){ 
					buf.append('\'');
				}
				if(quote == '\"'){
					buf.append('\"');
				}
			}

			//Not applicable to the final component
			if(keys.hasMoreElements()) {
				buf.append(delimiter);
				buf.append(' ');
			}
		}
		return buf.toString();
	}

	/* The delimiter which separates the name=val pairs */
	private String delimiter = ",";

	private boolean lower = false;

	/* 
	   Internal method designed to put the header value pair into the properties object.
	   It is also here that flags take effect such as case insensitivity. Note that
	   for the purposes of the concrete implementation we do not iterate through the Properties
	   object.
	*/
	private void addValue(String token) {
		// Splits at the first '=', so a value may itself contain '='. For a repeated name the last
		// value wins.
		int eq = token.indexOf('=');
		if(eq < 0) {
			setProperty(lower ? token.trim().toLowerCase() : token.trim(), DUMMY);
			return;
		}

		String name = token.substring(0, eq).trim();

		if(lower) {
			name = name.toLowerCase();
		}

		String value = token.substring(eq + 1).trim();
		int length = value.length();  
		// Strips one pair of double quotes and then one pair of single quotes, trimming inside
		// each.
		if(length > 1 && value.charAt(0) == '"' && value.charAt(length - 1) == '"'){
			value =  value.substring(1, length - 1).trim();
			length = value.length();
		}

		if(length > 1 && value.charAt(0) == '\'' && value.charAt(length - 1) == '\''){
			value =  value.substring(1, length - 1).trim();
		}


		setProperty(name, value);
	}
}
