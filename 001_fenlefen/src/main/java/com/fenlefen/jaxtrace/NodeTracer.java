/*
 * Wraps a W3C DOM node so that each DOM call is logged with Trace.debug under a per-node prefix
 * and then forwarded to the wrapped node. One class stands in for elements, attributes, comments,
 * fragments, entity references, CDATA sections, processing instructions and plain text. Methods of
 * a narrower interface cast impl to that interface, so calling one on a node of another kind
 * throws ClassCastException. Nodes coming back from the wrapped DOM go through
 * DocumentTracer.wrap, and child lists and attribute maps come back in NodeListTracer and
 * NamedNodeMapTracer. Node arguments are unwrapped before forwarding, either by casting to
 * NodeTracer or through DocumentTracer.unwrap.
 */
package com.fenlefen.jaxtrace;

import com.fenlefen.trace.Trace;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.EntityReference;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;
import org.w3c.dom.TypeInfo;
import org.w3c.dom.UserDataHandler;

public class NodeTracer implements Node, Attr, Comment, DocumentFragment, EntityReference, CDATASection, ProcessingInstruction // also used for text
{
	/**
	 * The real DOM node that every call is forwarded to, set once by init.
	 */
	protected Node impl;
	/**
	 * Log prefix of the form "{docId.nodeId} ", built in init so each line in the trace can be
	 * tied to one wrapper.
	 */
	protected String pfx;
	
	/**
	 * Owning document tracer; it supplies the id counters, the allnodes registry and the wrap used
	 * on every node result.
	 */
	protected DocumentTracer doc;
	
	/**
	 * Leaves every field null, and every method dereferences impl, pfx and doc, so init must be
	 * called before the object is used.
	 */
	NodeTracer()
	{
	}
	
	NodeTracer(DocumentTracer doc, Node impl)
	{
		init(doc, impl);
	}
	
	/**
	 * Shared setup for both constructors, so that a subclass or factory can create the object
	 * first and bind it later.
	 */
	void init(DocumentTracer doc, Node impl)
	{
		this.impl = impl;
		this.doc = doc;
		// The post-increment takes the current counter and then advances it: with docId 3 and
		// nextNodeId 7 the prefix becomes "{3.7} " and nextNodeId becomes 8.
		pfx = "{"+doc.docId+"."+doc.nextNodeId ++ +"} ";
		Trace.debug(pfx+"new node for "+impl);
		// Records this wrapper in doc.allnodes under the raw node, so the document tracer can map
		// the wrapped node back to this wrapper.
		doc.allnodes.put(impl, this);
	}
	
	public void normalize() {
		Trace.debug(pfx+"normalize()");
		impl.normalize();
	}

	public void removeAttribute(String name) throws DOMException {
		Trace.debug(pfx+"removeAttribute("+name+")");
		((Element)impl).removeAttribute(name);
	}

	/**
	 * The clone is a fresh raw node, so it is passed to doc.wrap rather than returned directly.
	 */
	public Node cloneNode(boolean deep) {
		Node result = doc.wrap(impl.cloneNode(deep));
		Trace.debug(pfx+"cloneNode()"+result);
		return result;
	}

	/**
	 * The argument is unwrapped through DocumentTracer.unwrap. The DOM result, the attribute that
	 * was replaced or null, goes back through wrap.
	 */
	public Attr setAttributeNode(Attr newAttr) throws DOMException {
		Trace.debug(pfx+"setAttributeNode(XXX)");
		return (Attr)doc.wrap(((Element)impl).setAttributeNode((Attr)DocumentTracer.unwrap(newAttr)));
	}

	public String getNodeName() {
		String result = impl.getNodeName();
		Trace.debug(pfx+"getNodeName()->"+result);
		return result;
	}

	public String getNodeValue() throws DOMException {
		String result = impl.getNodeValue();
		Trace.debug(pfx+"getNodeValue()->"+result);
		return result;
	}

	public void setNodeValue(String nodeValue) throws DOMException {
		Trace.debug(pfx+"setNodeValue("+nodeValue+")");
		impl.setNodeValue(nodeValue);
	}

	/**
	 * The name lookup only feeds the log line, and the numeric code is returned unchanged. Any
	 * code outside the twelve DOM constants is logged as "UNSPECIFIED...".
	 */
	public short getNodeType() {
		short result = impl.getNodeType();
		String strType;
        switch (result) {
		case Node.ELEMENT_NODE: strType = "ELEMENT_NODE"; break;
		case Node.ATTRIBUTE_NODE: strType = "ATTRIBUTE_NODE"; break;
		case Node.TEXT_NODE: strType = "TEXT_NODE"; break;
		case Node.CDATA_SECTION_NODE: strType = "CDATA_SECTION_NODE"; break;
		case Node.ENTITY_REFERENCE_NODE: strType = "ENTITY_REFERENCE_NODE"; break;
		case Node.ENTITY_NODE: strType = "ENTITY_NODE"; break;
		case Node.PROCESSING_INSTRUCTION_NODE: strType = "PROCESSING_INSTRUCTION_NODE"; break;
		case Node.COMMENT_NODE: strType = "COMMENT_NODE"; break;
		case Node.DOCUMENT_NODE: strType = "DOCUMENT_NODE"; break;
		case Node.DOCUMENT_TYPE_NODE: strType = "DOCUMENT_TYPE_NODE"; break;
		case Node.DOCUMENT_FRAGMENT_NODE: strType = "DOCUMENT_FRAGMENT_NODE"; break;
		case Node.NOTATION_NODE: strType = "NOTATION_NODE"; break;
		default:
		    strType = "UNSPECIFIED...";
		}
		Trace.debug(pfx+"getNodeType()->"+result+"("+impl.getClass().getName()+":"+strType+")");
		return result;
	}

	public Node getParentNode() {
	Node result = doc.wrap(impl.getParentNode());
		Trace.debug(pfx+"getParentNode()->"+result);
		return result;
	}

	/**
	 * Builds a new NodeListTracer on every call rather than reusing one, and logs only the list
	 * length.
	 */
	public NodeList getChildNodes() {
		NodeList result = new NodeListTracer(doc, impl.getChildNodes());
		Trace.debug(pfx+"getChildNodes()->"+result.getLength());
		return result;
	}

	public Node getFirstChild() {
		Node result = doc.wrap(impl.getFirstChild());
		Trace.debug(pfx+"getFirstChild()->"+result);
		return result;
	}

	public Node getLastChild() {
		Node result = doc.wrap(impl.getLastChild());
		Trace.debug(pfx+"getLastChild()->"+result);
		return result;
	}

	public Node getPreviousSibling() {
		Node result = doc.wrap(impl.getPreviousSibling());
		Trace.debug(pfx+"getPreviousSibling()->"+result);
		return result;
	}

	public Node getNextSibling() {
		Node result = doc.wrap(impl.getNextSibling());
		Trace.debug(pfx+"getNextSibling()->"+result);
		return result;
	}

	/**
	 * Wraps the raw attribute map in a new NamedNodeMapTracer on each call, and logs its size.
	 */
	public NamedNodeMap getAttributes() {
		NamedNodeMap result = new NamedNodeMapTracer(doc, impl.getAttributes());
		Trace.debug(pfx+"getAttributes()->"+result.getLength());
		return result;
	}

	public Document getOwnerDocument() {
		Document result = (Document)doc.wrap(impl.getOwnerDocument());
		Trace.debug(pfx+"getOwnerDocument()->"+result);
		return result;
	}

	/**
	 * newChild must be a NodeTracer, since it is cast without a check.
	 */
	public Node insertBefore(Node newChild, Node refChild) throws DOMException {
		// a null refChild means append at the end
		Node refImpl = refChild == null ? null : ((NodeTracer)refChild).impl;
		Node result = doc.wrap(impl.insertBefore(((NodeTracer)newChild).impl, refImpl));
		// The log line is written after forwarding, so if the wrapped node throws DOMException the
		// call leaves no trace. The data setters further down log before they forward.
		Trace.debug(pfx+"insertBefore("+newChild+","+refChild+")->"+result);
		return result;
	}

	public Node replaceChild(Node newChild, Node oldChild) throws DOMException {
		// Both arguments must be NodeTracer wrappers; the raw node that is returned, the old
		// child, is wrapped again.
		Node result = doc.wrap(impl.replaceChild(((NodeTracer)newChild).impl, ((NodeTracer)oldChild).impl));
		Trace.debug(pfx+"replaceChild("+newChild+","+oldChild+")->"+result);
		return result;
	}

	public Node removeChild(Node oldChild) throws DOMException {
		// oldChild must be a wrapper whose impl is a child of impl.
		Node result = doc.wrap(impl.removeChild(((NodeTracer)oldChild).impl));
		Trace.debug(pfx+"removeChild("+oldChild+")->"+result);
		return result;
	}

	public Node appendChild(Node newChild) throws DOMException {
		Node result = doc.wrap(impl.appendChild(((NodeTracer)newChild).impl));
		Trace.debug(pfx+"appendChild("+newChild+")->"+result);
		return result;
	}

	public boolean hasChildNodes() {
		boolean result = impl.hasChildNodes();
		Trace.debug(pfx+"hasChildNodes()->"+result);
		return result;
	}

	public boolean isSupported(String feature, String version) {
		boolean result = impl.isSupported(feature, version);
		Trace.debug(pfx+"isSupported("+feature+", "+version+")->"+result);
		return result;
	}

	public String getNamespaceURI() {
		String result = impl.getNamespaceURI();
		Trace.debug(pfx+"getNamespaceURI()->"+result);
		return result;
	}

	public String getPrefix() {
		String result = impl.getPrefix();
		Trace.debug(pfx+"getPrefix()->"+result);
		return result;
	}

	public void setPrefix(String prefix) throws DOMException {
		// Logged only after the prefix has been set, so a rejected prefix produces no log line.
		impl.setPrefix(prefix);
		Trace.debug(pfx+"setPrefix("+prefix+")");
	}

	public String getLocalName() {
		String result = impl.getLocalName();
		Trace.debug(pfx+"getLocalName()->"+result);
		return result;
	}

	public boolean hasAttributes() {
		boolean result = impl.hasAttributes();
		Trace.debug(pfx+"hasAttributes()->"+result);
		return result;
	}

	public String getBaseURI() {
		String result = impl.getBaseURI();
		Trace.debug(pfx+"getBaseURI()->"+result);
		return result;
	}

	public short compareDocumentPosition(Node other) throws DOMException {
		// other must be a NodeTracer, because the comparison runs between the two raw nodes.
		short result = impl.compareDocumentPosition(((NodeTracer)other).impl);
		Trace.debug(pfx+"compareDocumentPosition("+other+")->"+result);
		return result;
	}

 	public String getTextContent() throws DOMException {
		String result = impl.getTextContent();
		Trace.debug(pfx+"getTextContent()->"+result);
		return result;
	}

	public void setTextContent(String textContent) throws DOMException {
		// Logged after the call, so a failed replacement is not traced.
		impl.setTextContent(textContent);
		Trace.debug(pfx+"setTextContent("+textContent+")");
	}

	public boolean isSameNode(Node other) {
		// The identity check compares the raw nodes. Two wrappers around the same impl therefore
		// count as the same node.
		boolean result = impl.isSameNode(((NodeTracer)other).impl);
		Trace.debug(pfx+"isSameNode("+other+")->"+result);
		return result;
	}

	public String lookupPrefix(String namespaceURI) {
		String result = impl.lookupPrefix(namespaceURI);
		Trace.debug(pfx+"lookupPrefix("+namespaceURI+")->"+result);
		return result;
	}

	public boolean isDefaultNamespace(String namespaceURI) {
		boolean result = impl.isDefaultNamespace(namespaceURI);
		Trace.debug(pfx+"isDefaultNamespace("+namespaceURI+")->"+result);
		return result;
	}

	public String lookupNamespaceURI(String prefix) {
		String result = impl.lookupNamespaceURI(prefix);
		Trace.debug(pfx+"lookupNamespaceURI("+prefix+")->"+result);
		return result;
	}

	public boolean isEqualNode(Node node) {
		// Structural equality is checked on the raw nodes, and node must be a NodeTracer.
		boolean result = impl.isEqualNode(((NodeTracer)node).impl);
		Trace.debug(pfx+"isEqualNode("+node+")->"+result);
		return result;
	}

	public Object getFeature(String feature, String version) {
		Object result = impl.getFeature(feature, version);
		Trace.debug(pfx+"getFeature("+feature+", "+version+")->"+result);
		return result;
	}

	public Object setUserData(String key, Object data, UserDataHandler handler) {
		// data and handler pass through unchanged, and only the key is logged.
		Object result = impl.setUserData(key, data, handler);
		Trace.debug(pfx+"setUserData("+key+")->"+result);
		return result;
	}

	public Object getUserData(String key) {
		Object result = impl.getUserData(key);
		Trace.debug(pfx+"getUserData("+key+")->"+result);
		return result;
	}    
    
	public String getTagName() {
		String result = ((Element) impl).getTagName();
		Trace.debug(pfx+"getTagName()->"+result);
		return result;
	}

	public String getData() throws DOMException {
		// ProcessingInstruction is not a CharacterData, so it is tested first. Text, Comment and
		// CDATA nodes all take the CharacterData branch.
		String result = impl instanceof ProcessingInstruction ? ((ProcessingInstruction) impl).getData() : ((CharacterData) impl).getData();
		Trace.debug(pfx+"getData()->"+result);
		return result;
	}

	public int getLength() {
		// Valid only for CharacterData nodes. A processing instruction or an element here throws
		// ClassCastException.
		int result = ((CharacterData)impl).getLength();
		Trace.debug(pfx+"getLength()->"+result);
		return result;
	}

	public Text splitText(int offset) throws DOMException {
		// The DOM keeps the text before offset in this node and returns the rest as a new sibling.
		// For example, "abcdef" split at 2 keeps "ab" and returns "cdef", which is then wrapped.
		Text result = (Text) doc.wrap(((Text)impl).splitText(offset));
		Trace.debug(pfx+"splitText("+offset+")->"+result);
		return result;
	}

	public boolean isElementContentWhitespace() {
		boolean result = ((Text)impl).isElementContentWhitespace();
		Trace.debug(pfx+"isElementContentWhitespace()->"+result);
		return result;
	}

	public String getWholeText() {
		String result = ((Text)impl).getWholeText();
		Trace.debug(pfx+"getWholeText()->"+result);
		return result;
	}

	public Text replaceWholeText(String content) throws DOMException {
		Trace.debug(pfx+"ReplaceWholeText("+content+")");
		// By the DOM contract the raw result is null when content is empty, and that null also
		// goes through wrap.
		return (Text)doc.wrap(((Text)impl).replaceWholeText(content));
	}

	public void setData(String data) throws DOMException {
		Trace.debug(pfx+"setData("+data+")");
		// Same dispatch as getData: processing instructions first, everything else as
		// CharacterData.
		if (impl instanceof ProcessingInstruction)
			((ProcessingInstruction)impl).setData(data);
		else
			((CharacterData)impl).setData(data);
	}

	public String substringData(int offset, int count) {
		// Works in 16-bit units. For "abcdef", offset 1 and count 3 give "bcd", and a count
		// running past the end stops at the end of the data.
		String result = ((CharacterData)impl).substringData(offset, count);
		Trace.debug(pfx+"substringData("+offset+", "+count+")->"+result);
		return result;
	}

	public void appendData(String arg) throws DOMException {
		Trace.debug(pfx+"appendData("+arg+")");
		((CharacterData)impl).appendData(arg);
	}

	public void insertData(int offset, String text) {
		Trace.debug(pfx+"insertData("+offset+", "+text+")");
		((CharacterData)impl).insertData(offset, text);
	}

	public void deleteData(int offset, int count) throws DOMException {
		Trace.debug(pfx+"deleteData("+offset+", "+count+")");
		((CharacterData)impl).deleteData(offset, count);
	}

	public void replaceData(int offset, int count, String text) throws DOMException {
		Trace.debug(pfx+"replaceData("+offset+", "+count+", "+text+")");
		((CharacterData)impl).replaceData(offset, count, text);
	}

	public String getAttribute(String name) {
		String result = ((Element)impl).getAttribute(name);
		Trace.debug(pfx+"getAttribute("+name+")->"+result);
		return result;
	}

	public void setAttribute(String name, String value) {
		Trace.debug(pfx+"setAttribute("+name+", "+value+")");
		((Element)impl).setAttribute(name, value);
		
	}

	public Attr getAttributeNode(String name) throws DOMException {
		// The raw attribute is logged before it is wrapped, so this line shows impl's toString and
		// not the wrapper's prefix.
		Attr attr = ((Element)impl).getAttributeNode(name);
		Trace.debug(pfx+"getAttributeNode("+name+")->"+attr);
		return (Attr)doc.wrap(attr);
	}

	public Attr removeAttributeNode(Attr oldAttr) throws DOMException {
		Trace.debug(pfx+"removeAttributeNode(XXX)");
		// Unwraps through DocumentTracer.unwrap so that the raw element receives its own attribute
		// node.
		return (Attr)doc.wrap(((Element)impl).removeAttributeNode((Attr)DocumentTracer.unwrap(oldAttr)));
	}

	public String getAttributeNS(String namespaceURI, String localName) throws DOMException {
		String result = ((Element)impl).getAttributeNS(namespaceURI, localName);
		Trace.debug(pfx+"getAttributeNS("+namespaceURI+", "+localName+")->"+result);
		return result;
	}

	public void setAttributeNS(String namespaceURI, String qualifiedName, String value) throws DOMException {
		Trace.debug(pfx+"setAttributeNS("+namespaceURI+", "+qualifiedName+", "+value+")");
		((Element)impl).setAttributeNS(namespaceURI, qualifiedName, value);
	}

	public void removeAttributeNS(String namespaceURI, String localName) throws DOMException {
		Trace.debug(pfx+"removeAttributeNS("+namespaceURI+", "+localName+")");
		((Element)impl).removeAttributeNS(namespaceURI, localName);
	}

	public Attr getAttributeNodeNS(String namespaceURI, String localName) {
		Trace.debug(pfx+"getAttributeNodeNS("+namespaceURI+", "+localName+")");
		// The attribute may be null when absent, and it is wrapped as it is.
		return (Attr)doc.wrap(((Element)impl).getAttributeNodeNS(namespaceURI, localName));
	}

	public Attr setAttributeNodeNS(Attr newAttr) {		
		// Unwraps only a NodeTracer. Any other Attr is forwarded unchanged, whereas
		// setAttributeNode always goes through DocumentTracer.unwrap.
		if(newAttr instanceof NodeTracer)
			newAttr = (Attr) ((NodeTracer)newAttr).impl;		
		Trace.debug(pfx+"setAttributeNodeNS()");
		return (Attr)doc.wrap(((Element)impl).setAttributeNodeNS(newAttr));
	}

	public boolean hasAttribute(String name) throws DOMException {
		boolean result = ((Element)impl).hasAttribute(name);
		Trace.debug(pfx+"hasAttribute("+name+")->"+result);
		return result;
	}

	public boolean hasAttributeNS(String namespaceURI, String localName) throws DOMException {
		boolean result = ((Element)impl).hasAttributeNS(namespaceURI, localName);
		Trace.debug(pfx+"hasAttribute("+namespaceURI+", "+localName+")->"+result);
		return result;
	}

	public TypeInfo getSchemaTypeInfo() {
		Trace.debug(pfx+"getSchemaTypeInfo()");
		// Attr is tested first. Any other node type must be an Element, or the cast fails.
		return impl instanceof Attr ? ((Attr)impl).getSchemaTypeInfo() : ((Element)impl).getSchemaTypeInfo();
	}

	public void setIdAttribute(String name, boolean isId) throws DOMException {
		Trace.debug(pfx+"setIdAttribute("+name+", "+isId+")");
		((Element)impl).setIdAttribute(name, isId);
	}

	public void setIdAttributeNS(String namespaceURI, String localName, boolean isId) throws DOMException {
		Trace.debug(pfx+"setIdAttributeNS("+namespaceURI+", "+localName+", "+isId+")");
		((Element)impl).setIdAttributeNS(namespaceURI, localName, isId);
	}

	public void setIdAttributeNode(Attr idAttr, boolean isId) throws DOMException {
		// Unwraps the attribute with DocumentTracer.unwrap before handing it to the raw element.
		Trace.debug(pfx+"setIdAttributeNode()");
		((Element)impl).setIdAttributeNode((Attr)DocumentTracer.unwrap(idAttr), isId);
	}    

	public boolean getSpecified() {
		boolean result = ((Attr)impl).getSpecified();
		Trace.debug(pfx+"getSpecified()->"+result);
		return result;
	}

	public String getName() {
		String result = ((Attr)impl).getName();
		Trace.debug(pfx+"getName()->"+result);
		return result;
	}

	public Element getOwnerElement() {
		// An attribute that is not attached to an element yields null from the DOM, and that null
		// goes through wrap.
		Element result = (Element)doc.wrap(((Attr)impl).getOwnerElement());
		Trace.debug(pfx+"getOwnerElement()->"+result);
		return result;
	}

	public void setValue(String value) {
		Trace.debug(pfx+"setValue("+value+")");
		((Attr)impl).setValue(value);
	}

	public String getValue() {
		String result = ((Attr)impl).getValue();
		Trace.debug(pfx+"getValue()->"+result);
		return result;
	}

	public boolean isId() {
		boolean result = ((Attr)impl).isId();
		Trace.debug(pfx+"isId()->"+result);
		return result;
	}    

	public String getTarget() {
		// Only the call is logged, not the returned target.
		Trace.debug(pfx+"getTarget()");
		return ((ProcessingInstruction)impl).getTarget();
	}

	public NodeList getElementsByTagNameNS(String namespaceURI, String localName) {
		Trace.debug(pfx+"getElementsByTagNameNS('"+namespaceURI+"', '"+localName+")");
		// The raw live list is wrapped in a NodeListTracer, so items read from it come back
		// wrapped.
		return new NodeListTracer(doc, ((Element)impl).getElementsByTagNameNS(namespaceURI, localName));
	}
	
	public NodeList getElementsByTagName(String name) {
		Trace.debug(pfx+"getElementsByTagName("+name+")");		
		// impl is cast to Element, so this variant is available only for element wrappers.
		return new NodeListTracer(doc, ((Element)impl).getElementsByTagName(name));
	}	
}
