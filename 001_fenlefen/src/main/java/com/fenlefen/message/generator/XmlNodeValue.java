package com.fenlefen.message.generator;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class XmlNodeValue implements NodeValue {
	
	private Node xmlNode;
	
	public XmlNodeValue(Node xmlNode) {
		this.xmlNode = xmlNode;
	}

	@Override
	public void setValue(Node node, Document doc) {
		// A null node appends nothing. The imported copy replaces the field, so a later call with
		// the same document skips the import.
		if (xmlNode != null) {
			// set the node's owner document of the message doc so it can be added to the message
			if (xmlNode.getOwnerDocument() != doc) {
				// need to make sure we've imported it into the right document
			    xmlNode = doc.importNode(xmlNode, true);
			}
		    node.appendChild(xmlNode);
		}
	}

}
