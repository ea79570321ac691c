/*
 * Forwards every NamedNodeMap call to the wrapped map and passes each returned node through the
 * owning document's wrap. Each call then writes one debug trace line with its arguments and
 * result. Nodes handed in by callers go through DocumentTracer.unwrap before they reach the
 * underlying map, so setters take the same kind of node the map itself holds.
 */
package com.fenlefen.jaxtrace;

import com.fenlefen.trace.Trace;

import org.w3c.dom.DOMException;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class NamedNodeMapTracer implements NamedNodeMap
{
	protected NamedNodeMap impl;
	protected DocumentTracer doc;
	protected String pfx;
	
	NamedNodeMapTracer(DocumentTracer doc, NamedNodeMap impl)
	{
		this.doc = doc;
		this.impl = impl;
		// Built once, so every trace line names the document by its docId; a docId of 3 gives "{3}
		// namednodemap.getLength()->5".
		pfx = "{"+doc.docId+"} namednodemap.";
	}

	public Node getNamedItem(String name) {
		Node result = doc.wrap(impl.getNamedItem(name));
		Trace.debug(pfx+"getNamedItem("+name+")->"+result);
		return result;
	}

	public Node setNamedItem(Node arg) throws DOMException {
		// The argument is unwrapped on the way in and the node the map returns is wrapped on the
		// way out, while the trace prints the argument as the caller gave it.
		Node result = doc.wrap(impl.setNamedItem(DocumentTracer.unwrap(arg)));
		Trace.debug(pfx+"setNamedItem("+arg+")->"+result);
		return result;
	}

	public Node removeNamedItem(String name) throws DOMException {
		Node result = doc.wrap(impl.removeNamedItem(name));
		Trace.debug(pfx+"removeNamedItem("+name+")->"+result);
		return result;
	}

	public Node item(int index) {
		Node result = doc.wrap(impl.item(index));
		Trace.debug(pfx+"item("+index+")->"+result);
		return result;
	}

	public int getLength() {
		// Only a count comes back, so nothing passes through wrap here.
		int result = impl.getLength();
		Trace.debug(pfx+"getLength()->"+result);
		return result;
	}

	public Node getNamedItemNS(String namespaceURI, String localName) throws DOMException {
		Node result = doc.wrap(impl.getNamedItemNS(namespaceURI, localName));
		Trace.debug(pfx+"getNamedItemNS("+namespaceURI+", "+localName+")->"+result);
		return result;
	}

	public Node setNamedItemNS(Node arg) throws DOMException {
		Node result = doc.wrap(impl.setNamedItemNS(DocumentTracer.unwrap(arg)));
		Trace.debug(pfx+"setNamedItemNS("+arg+")->"+result);
		return result;
	}

	public Node removeNamedItemNS(String namespaceURI, String localName) throws DOMException {
		Node result = doc.wrap(impl.removeNamedItemNS(namespaceURI, localName));
		Trace.debug(pfx+"removeNamedItemNS("+namespaceURI+", "+localName+")->"+result);
		return result;
	}
}
