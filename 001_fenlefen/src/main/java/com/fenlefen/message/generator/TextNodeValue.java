/*
 * Appends a fixed string as a text child of a DOM node, adding nothing when the string is null or
 * empty.
 */
package com.fenlefen.message.generator;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class TextNodeValue implements NodeValue {
	
	private String value;
	
	public TextNodeValue(String value) {
		this.value = value;
	}

	@Override
	public void setValue(Node node, Document doc) {
		if (value != null && !value.equals("")) {
		    node.appendChild(doc.createTextNode(value));
		}
	}
	
	public String getValue() {
		return value;
	}

}
