/*
 * Splits a header value, such as a Digest challenge, into name/value properties. It splits on
 * delimiter characters that fall outside double quotes and strips one layer of quotes from each
 * value. A token without '=' is stored under DUMMY, which toString(char) recognises by reference
 * and prints as a bare name.
 */
package com.fenlefen.common.util;

import java.util.Enumeration;
import java.util.Properties;

public final class HeaderTokeniser extends Properties 
{
    private final static String DUMMY = "";

    private boolean lower = false;

	private String delimiter = ",";

	public HeaderTokeniser (String value, boolean lower)
	{
		this (value, ",", lower);
	}

	/**
	 * Each character of delimiter is a separator on its own. A quote preceded by a backslash does
	 * not toggle quoting, and quote characters stay in the token. Empty tokens between adjacent
	 * delimiters are skipped.
	 */
	public HeaderTokeniser (String value, String delimiter, boolean lower)
	{
		this.delimiter = delimiter;
		this.lower = lower;
		if (value == null || value.length() == 0) return;
		
		StringBuffer token = new StringBuffer();
		boolean quoted = false;
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			if (c == '"' && (i == 0 || value.charAt(i - 1) != '\\'))
				quoted = !quoted;
			if (!quoted && delimiter.indexOf(c) >= 0)
			{
				if (token.length() > 0)
					addValue(token.toString());
				token.setLength(0);
			}
			else
				token.append(c);
		}
		if (token.length() > 0)
			addValue(token.toString());
	}

	/**
	 * Entries come out in the Hashtable's iteration order, not the input order, joined by the
	 * delimiter plus a space.
	 */
	public String toString(char quote) 
	{
		StringBuffer buf = new StringBuffer();
		
		Enumeration<?> keys = keys();
		while (keys.hasMoreElements())
		{
			String name = (String) keys.nextElement();
			String value = (String ) get(name);
			
			buf.append(name);
			if (value != DUMMY)
			{
				buf.append('=');
				if (quote == '\'') buf.append('\'');
				if (quote == '"') buf.append('"');
				buf.append (value);
				if (quote == '\'') buf.append('\'');
				if (quote == '"') buf.append('"');
			}
			if (keys.hasMoreElements())
			{
				buf.append(delimiter);
				buf.append(' ');
			}
		}

		return buf.toString();
	}

	private void addValue(String token)
	{
		// For realm="a b", nonce=xyz the names are trimmed and the values become a b and xyz; only
		// names that have '=' are lowercased.
		int eq = token.indexOf('=');
		if (eq < 0)
		{
			setProperty(token, DUMMY);
			return;
		}

		String name = token.substring(0, eq).trim();
		if (lower)
			name = name.toLowerCase();

		/* remove quotes around values */
		String value = token.substring(eq + 1).trim();
		int length = value.length();
		if (length > 1 && value.charAt(0) == '"' && value.charAt(length - 1) == '"')
			value = value.substring(1, length - 1).trim();
		length = value.length();
		if (length > 1 && value.charAt(0) == '\'' && value.charAt(length - 1) == '\'')
			value = value.substring(1, length - 1).trim();

		setProperty(name, value);
	}
}
