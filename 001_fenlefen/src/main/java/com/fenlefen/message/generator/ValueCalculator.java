/*
 * Base for pluggable calculators that build a NodeValue. The filter, message and target document
 * are injected through setters before getValue() runs. getActor resolves a selector against the
 * message and maps the marker ##current## to null.
 */
package com.fenlefen.message.generator;

import com.fenlefen.circuit.Filter;
import com.fenlefen.circuit.Message;
import com.fenlefen.el.Selector;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.w3c.dom.Document;

public abstract class ValueCalculator {
	
	protected Filter filter;
	protected Message m;
	protected Document doc;
	protected List<String> params = new ArrayList<String>();
	
	public void setFilter(Filter f) {
		filter = f;
	}
	
	public void setMessage(Message m) {
		this.m = m;
	}
	
	public void setDocument(Document doc) {
		this.doc = doc;
	}
	
	public abstract NodeValue getValue();
	
	public void setParams(String paramList) {
		// Empty tokens are dropped, so "a,,b" yields [a, b]; repeated calls keep appending to
		// params.
		StringTokenizer tokenizer = new StringTokenizer(paramList, ",");
		while (tokenizer.hasMoreTokens()) {
			params.add(tokenizer.nextToken().trim());
		}
	}
	
	public String getActor(Selector<String> actor) {
		if (actor != null) {
			String value = (String)actor.substitute(m);
			if (value.equals("##current##")) {
				return null;
			}
			return value;
		}
		return null;
	}

}
