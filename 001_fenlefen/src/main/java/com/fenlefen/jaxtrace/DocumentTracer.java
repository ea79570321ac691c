/*
 * Wraps a DOM Document so that each Document method passes the call to the wrapped document and
 * logs it at debug level, with its arguments and result, after the prefix pfx. Nodes that come
 * back are passed through wrap, which picks a tracer class by node kind, so they are returned
 * wrapped; nodes passed in by the caller go through unwrap first. Each instance takes a document
 * number from a counter that all instances share, and allnodes maps wrapped nodes to their tracers
 * by identity.
 */
package com.fenlefen.jaxtrace;

import com.fenlefen.trace.Trace;

import java.util.IdentityHashMap;
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMException;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.EntityReference;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;

/**
 * A Document that traces every DOM call made on it and on its nodes: each node
 * handed out is wrapped in a tracer that writes the call and its result to the
 * trace (debug level) and passes it on to the wrapped document.
 * Usage: Document traced = new DocumentTracer(document);
 */
public class DocumentTracer extends NodeTracer implements Document
{
	/**
	 * Shared by every DocumentTracer; read and incremented only under the class lock in the
	 * constructor.
	 */
	private static int nextDocId;
	
	int docId;
	int nextNodeId;
	/**
	 * Identity keys keep distinct nodes apart even when their equals() would match; wrap reads
	 * this map to reuse a tracer made earlier for the same node.
	 */
	Map<Node, NodeTracer> allnodes = new IdentityHashMap<Node, NodeTracer>();
	
	public DocumentTracer(Document impl)
	{
		// The class lock makes the read and increment one step, so tracers built on different
		// threads get different docIds.
		synchronized (DocumentTracer.class) {
			docId = nextDocId++;
		}
		// The tracer is passed as its own owning document, with impl as the document being traced.
		init(this, impl);
	}
	
	/**
	 * @return the tracer of a node of this document, made on first use
	 */
	Node wrap(Node node)
	{
		// Null and nodes that are already tracers pass through as they are, so wrapping a result
		// twice never nests tracers.
		if (node == null || node instanceof NodeTracer)
			return node;
		NodeTracer result = allnodes.get(node);
		if (result != null)
			return result;
		// The node kind picks the tracer class; an element gets an ElementTracer, and a document
		// node becomes a new DocumentTracer with its own docId and its own node map.
		switch (node.getNodeType()) {
		case Node.ELEMENT_NODE: return new ElementTracer(this, node);
		case Node.TEXT_NODE: return new TextTracer(this, node);
		case Node.DOCUMENT_NODE: return new DocumentTracer((Document)node);
		// These three kinds come back unwrapped, so calls made on them are not traced.
		case Node.DOCUMENT_TYPE_NODE:
		case Node.ENTITY_NODE:
		case Node.NOTATION_NODE:
			// no tracer for these kinds
			return node;
		// Any other kind, such as attributes, comments, CDATA sections, fragments and processing
		// instructions, gets a plain NodeTracer.
		default: return new NodeTracer(this, node);
		}
	}
	
	/**
	 * @return the node a tracer wraps, or the node itself
	 */
	static Node unwrap(Node node)
	{
		// Used before a node is handed to the wrapped document (importNode, adoptNode,
		// renameNode), so that the document gets its own node object and not a tracer.
		return (node instanceof NodeTracer) ? ((NodeTracer)node).impl : node;
	}
	
	private Document getDocument()
	{
		return (Document)impl;
	}

	public DocumentType getDoctype() {
		// The doctype is returned unwrapped, as wrap would also leave it.
		DocumentType result = getDocument().getDoctype();
		Trace.debug(pfx+"getDoctype()->"+result);
		return result;
	}

	public DOMImplementation getImplementation() {
		DOMImplementation result = getDocument().getImplementation();
		Trace.debug(pfx+"getImplementation()->"+result);
		return result;
	}

	public Element getDocumentElement() {
		// The result is wrapped before it is logged, so the trace line shows the tracer's string
		// form.
		Element result = (Element)wrap(getDocument().getDocumentElement());
		Trace.debug(pfx+"getDocumentElement()->"+result);
		return result;
	}

	public Element createElement(String tagName) throws DOMException {
		Element result = (Element)wrap(getDocument().createElement(tagName));
		Trace.debug(pfx+"createElement("+tagName+")->"+result);
		return result;
	}

	public DocumentFragment createDocumentFragment() {
		DocumentFragment result = (DocumentFragment)wrap(getDocument().createDocumentFragment());
		Trace.debug(pfx+"createDocumentFragment()->"+result);
		return result;
	}

	public Text createTextNode(String data) {
		Text result = (Text)wrap(getDocument().createTextNode(data));
		Trace.debug(pfx+"createTextNode("+data+")->"+result);
		return result;
	}

	public Comment createComment(String data) {
		Comment result = (Comment)wrap(getDocument().createComment(data));
		Trace.debug(pfx+"createComment("+data+")->"+result);
		return result;
	}

	public CDATASection createCDATASection(String data) throws DOMException {
		CDATASection result = (CDATASection)wrap(getDocument().createCDATASection(data));
		Trace.debug(pfx+"createCDATASection("+data+")->"+result);
		return result;
	}

	public ProcessingInstruction createProcessingInstruction(String target, String data) throws DOMException {
		ProcessingInstruction result = (ProcessingInstruction)wrap(getDocument().createProcessingInstruction(target, data));
		Trace.debug(pfx+"createProcessingInstruction("+target+", "+data+")->"+result);
		return result;
	}

	public Attr createAttribute(String name) throws DOMException {
		Attr result = (Attr)wrap(getDocument().createAttribute(name));
		Trace.debug(pfx+"createAttribute("+name+")->"+result);
		return result;
	}

	public EntityReference createEntityReference(String name) throws DOMException {
		EntityReference result = (EntityReference)wrap(getDocument().createEntityReference(name));
		Trace.debug(pfx+"createEntityReference("+name+")->"+result);
		return result;
	}

	public NodeList getElementsByTagName(String tagname) {
		// Only the call is logged, with no result; the returned list is wrapped in a
		// NodeListTracer that refers back to this document.
		Trace.debug(pfx+"getElementsByTagName("+tagname+")");
		return new NodeListTracer(this, getDocument().getElementsByTagName(tagname));
	}

	public Node importNode(Node importedNode, boolean deep) throws DOMException {
		// The argument is unwrapped for the wrapped document, while the trace prints it as the
		// caller passed it; the imported copy comes back wrapped.
		Node result = wrap(getDocument().importNode(unwrap(importedNode), deep));
		Trace.debug(pfx+"importNode("+importedNode+", "+deep+")->"+result);
		return result;
	}

	public Element createElementNS(String namespaceURI, String qualifiedName) throws DOMException {
		Element result = (Element)wrap(getDocument().createElementNS(namespaceURI, qualifiedName));
		Trace.debug(pfx+"createElementNS("+namespaceURI+", "+qualifiedName+")->"+result);
		return result;
	}

	public Attr createAttributeNS(String namespaceURI, String qualifiedName) throws DOMException {
		Attr result = (Attr)wrap(getDocument().createAttributeNS(namespaceURI, qualifiedName));
		Trace.debug(pfx+"createAttributeNS("+namespaceURI+", "+qualifiedName+")->"+result);
		return result;
	}

	public NodeList getElementsByTagNameNS(String namespaceURI, String localName) {
		Trace.debug(pfx+"getElementsByTagNameNS('"+namespaceURI+"', '"+localName+")");
		return new NodeListTracer(this, getDocument().getElementsByTagNameNS(namespaceURI, localName));
	}

	public Element getElementById(String elementId) {
		Element result = (Element)wrap(getDocument().getElementById(elementId));
		Trace.debug(pfx+"getElementById("+elementId+")->"+result);
		return result;
	}

	public String getInputEncoding() {
		String result = getDocument().getInputEncoding();
		Trace.debug(pfx+"getInputEncoding()->"+result);
		return result;
	}

	public String getXmlEncoding() {
		String result = getDocument().getXmlEncoding();
		Trace.debug(pfx+"getXmlEncoding()->"+result);
		return result;
	}

	public boolean getXmlStandalone() {
		boolean result = getDocument().getXmlStandalone();
		Trace.debug(pfx+"getXmlStandalone()->"+result);
		return result;
	}

	public void setXmlStandalone(boolean xmlStandalone) throws DOMException {
		// Setters log before they pass the call on, so a call that throws DOMException still shows
		// in the trace.
		Trace.debug(pfx+"setXmlStandalone("+xmlStandalone+")");
		getDocument().setXmlStandalone(xmlStandalone);
	}

	public String getXmlVersion() {
		String result = getDocument().getXmlVersion();
		Trace.debug(pfx+"getXmlVersion()->"+result);
		return result;
	}

	public void setXmlVersion(String xmlVersion) throws DOMException {
		Trace.debug(pfx+"setXmlVersion("+xmlVersion+")");
		getDocument().setXmlVersion(xmlVersion);
	}

	public boolean getStrictErrorChecking() {
		boolean result = getDocument().getStrictErrorChecking();
		Trace.debug(pfx+"getStrictErrorChecking()->"+result);
		return result;
	}

	public void setStrictErrorChecking(boolean strictErrorChecking) {
		Trace.debug(pfx+"setStrictErrorChecking("+strictErrorChecking+")");
		getDocument().setStrictErrorChecking(strictErrorChecking);
	}

	public String getDocumentURI() {
		String result = getDocument().getDocumentURI();
		Trace.debug(pfx+"getDocumentURI()->"+result);
		return result;
	}

	public void setDocumentURI(String documentURI) {
		Trace.debug(pfx+"setDocumentURI("+documentURI+")");
		getDocument().setDocumentURI(documentURI);
	}

	public Node adoptNode(Node source) throws DOMException {
		// The source is unwrapped before adoption, and the adopted node is returned through wrap.
		Node result = wrap(getDocument().adoptNode(unwrap(source)));
		Trace.debug(pfx+"adoptNode("+source+")->"+result);
		return result;
	}

	public DOMConfiguration getDomConfig() {
		// The configuration is not a node, so it is returned as the wrapped document gave it.
		DOMConfiguration result = getDocument().getDomConfig();
		Trace.debug(pfx+"getDomConfig()->"+result);
		return result;
	}

	public void normalizeDocument() {
		// Logged before it runs, with no result to report.
		Trace.debug(pfx+"normalizeDocument()");
		getDocument().normalizeDocument();
	}

	public Node renameNode(Node n, String namespaceURI, String qualifiedName) throws DOMException {
		// The node is unwrapped before renaming; the result goes through wrap and may be a new
		// tracer if the wrapped document returns a different node.
		Node result = wrap(getDocument().renameNode(unwrap(n), namespaceURI, qualifiedName));
		Trace.debug(pfx+"renameNode("+n+", "+namespaceURI+", "+qualifiedName+")->"+result);
		return result;
	}
}
