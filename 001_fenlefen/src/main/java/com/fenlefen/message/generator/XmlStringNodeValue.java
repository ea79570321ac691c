/*
 * Holds a raw XML string and, when applied, parses it and appends the parsed root element under a
 * given node. Parsing happens on every setValue call. A string that fails to parse is logged and
 * leaves the node unchanged.
 */
package com.fenlefen.message.generator;

import com.fenlefen.common.xml.XmlParserCache;
import com.fenlefen.trace.Trace;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class XmlStringNodeValue implements NodeValue {
	
	private String xmlStr;

	public XmlStringNodeValue(String xmlStr) {
		this.xmlStr = xmlStr;
	}
	
	private Node createXmlFromString(Document doc) {
	    try {
			// Parses into a separate document, then deep-imports its root element so the copy
			// belongs to doc and can be appended there.
			Document newDoc = XmlParserCache.getDocument(XmlParserCache.getSource(xmlStr));
			// import the document element of this new document into the passed in document
			return doc.importNode(newDoc.getDocumentElement(), true);
	    } catch (Exception e) {
		    Trace.error(e );
		    Trace.error("Failed to parse [" + xmlStr + "] as valid XML");
	    }
	    return null;
	}

	@Override
	public void setValue(Node node, Document doc) {
		if (xmlStr != null) {
		    Node value = createXmlFromString(doc);
		    if (value != null) {
			    node.appendChild(value);
		    }
		}
	}

}
