/*
 * Forwards NodeList calls to the wrapped list, wraps each returned node through the owning
 * DocumentTracer, and traces each call under the document's docId.
 */
package com.fenlefen.jaxtrace;

import com.fenlefen.trace.Trace;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NodeListTracer implements NodeList
{
	protected NodeList impl;
	protected DocumentTracer doc;
	
	NodeListTracer(DocumentTracer doc, NodeList impl)
	{
		this.doc = doc;
		this.impl = impl;
	}

	public Node item(int index) {
		// Index range handling is left to the wrapped list.
		Node result = doc.wrap(impl.item(index));
		Trace.debug("{"+doc.docId+"} nodelist.item("+index+")->"+result);
		return result;
	}

	public int getLength() {
		int result = impl.getLength();
		Trace.debug("{"+doc.docId+"} nodelist.getLength()->"+result);
		return result;
	}
}
