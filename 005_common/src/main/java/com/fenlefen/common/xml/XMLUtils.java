package com.fenlefen.common.xml;

import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A set of utilities for helping out with XML.
 */
public class XMLUtils {

	public static String serialise(Node node) throws TransformerException {
		return serialise(new DOMSource(node), "UTF-8", false);
	}

	public static String serialise(DOMSource source, String encoding, boolean omitXMLDeclaration) throws TransformerException {

		ByteArrayOutputStream os = new ByteArrayOutputStream();

		XmlTransformerCache.CachedTransformer cachedXformer = XmlTransformerCache.get();
		Transformer transformer = cachedXformer.transformer;
		
		// The transformer comes from a cache, so output properties persist between calls; with a
		// null encoding, the ENCODING last set on it is used for both writing and decoding.
		if (encoding != null) {
			transformer.setOutputProperty(OutputKeys.ENCODING, encoding);
		}

		// Set on every call so an earlier caller's choice does not carry over.
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, omitXMLDeclaration ? "yes" : "no");
		transformer.transform(source, new StreamResult(os));
		try {
			// Bytes are decoded with the same charset the transformer wrote; an encoding name Java
			// does not support is wrapped in a TransformerException here.
			return os.toString(encoding != null ? encoding : transformer.getOutputProperty(OutputKeys.ENCODING));
		} catch (UnsupportedEncodingException uee) {
			throw new TransformerException(uee);
		}
	}
	static final String XMLNS = "xmlns";
	static final String DTD_NOT_ALLOWED = "A DTD is not allowed in the incoming message";
	
	/**
	 * Returns all known defined namespaces for an element. Merges both form attributes and attribute name/value.
	 * All namespaces are return, including those with empty string prefix.
	 */
	public static Map<String, String> getNamespaces(Element ele) {
		Map<String, String> namespaces = new HashMap<String, String>();
		
		NamedNodeMap attribs = ele.getAttributes();
		int count = attribs.getLength();
		
		String prefix = null;
		String local = null;
		String qname;
		String uri = null;
		
		for (int i = 0; i < count; i++) {
		
			Attr attribute = (Attr)attribs.item(i);
			
			qname = attribute.getNodeName();
			
			// Split on the first colon: xmlns="u1" gives prefix "" and local "xmlns", stored as ""
			// -> u1; xmlns:p="u2" gives prefix "xmlns", stored as p -> u2.
			int col = qname.indexOf(':');
			if (-1 == col) {
				prefix = "";
				local = qname;
			} else {
				prefix = qname.substring(0, col);	
				local =qname.substring(col+1);																					
			}
		
			if (prefix != null) {
				if(local.equals(XMLNS)) {
					uri = attribute.getNodeValue();
					namespaces.put(prefix, uri);
				} else {
					if (prefix.equals(XMLNS)) {
						uri = attribute.getNodeValue();
						namespaces.put(local, uri);
					}
				}
			}		
		}
		return namespaces;
	}
	
	/**
	 * Return a map to represent the prefix/uri combinations for namespaces definitions in scope.
	 * Both defined namespaces in the document and attribute namespace settings are stored.
	 * This is collated by walking back up the documents ancestorStack.
	 * All namespaces are return, including those with empty string prefix.
	 */
	public static Map<String, String> getInScopeNamespaces(Node node) {
		Map<String, String> namespaces = new HashMap<String, String>();
		Element element = null;
		boolean hasDefault = false;		
		
		// Walks from node up to the root. Existing keys are never replaced, so the innermost
		// declaration of a prefix wins. An Attr has no parent node, so starting from one yields an
		// empty map.
		while (null != node) {

			if (node instanceof Element) { // Only Elements can carry namespace definitions			
				element = (Element)node;

				// Note that document parsed without namespace awareness might not show the prefix
				// Therefore look up the qualified name to find the prefix
				String prefix = element.getPrefix();
				String local = element.getLocalName();
				String qname = element.getNodeName(); // Backup in case parsed without namespaces selected

				if (prefix == null) {
					int col = qname.indexOf(':');
					if (col > 0) {
						prefix = qname.substring(0, col);
						local = qname.substring(col+1);
					}
				}
				String uri = element.getNamespaceURI();
				// If the URI is not set then this must be ok because the document was loaded without namespace support
				if ((uri != null) && (!uri.equals("")) && (prefix != null) && !namespaces.containsKey(prefix)) {
					namespaces.put(prefix, uri);	
				}

				NamedNodeMap attribs = element.getAttributes();
				int count = attribs.getLength();
				for (int i = 0; i < count; i++) {
					Attr attribute = (Attr)attribs.item(i);

					// Note that document parsed without namespace awareness might not show the prefix here either
					// Therefore look up the qualified name to find the prefix
					qname = attribute.getNodeName();
					if (-1 == qname.indexOf(':')) {
						prefix = "";
						local = qname;
					} else {
						prefix = qname.substring(0, qname.indexOf(':'));	
						local = qname.substring(qname.indexOf(':')+1);	
					}

					if (prefix != null) {
						// hasDefault makes the first default declaration met, the innermost one,
						// the only one kept for prefix "".
						if(local.equals(XMLNS) && !hasDefault) {			// Check this is first element for namespace
							hasDefault = true;							// Only first XMLNS element will hold the default namespace
							uri = attribute.getNodeValue();
							namespaces.put(prefix, uri);
						} else {
							if (prefix.equals(XMLNS) && !namespaces.containsKey(local)) {
								uri = attribute.getNodeValue();
								namespaces.put(local, uri);
							}
						}								
					}
				}
			}
			node = node.getParentNode();
		}
		return namespaces;
	}
	
	/**
	 * Returns all known defined namespaces in the current scope of an element's ancestor. 
	 * All namespaces are return, including those with empty string prefix.
	 */
	public static Map<String, String> getAllParentNamespaces(Node node) {
		// Starts at the parent, so the node's own declarations are excluded; a node with no parent
		// gives an empty map.
		return getInScopeNamespaces(node.getParentNode());
	}
	
	/**
	 * Returns all unique prefixes in scope for this element - whether it is an inherited one by namespace or a declared one.
	 * Adds a '#default' value prefix for an element namespace which has no explicit declared prefix.
	 * This is a set of all mapping exisitng within the scope. In Exclusive Canaonical this is what is used to add
	 * the required namespace refeyences during the c14n process via an inclusive namespace set which this 
	 * set can be used to calculate from.
	 */
	public static Set<String> getInScopeNamespacePrefixes(Node node) {
		Set<String> prefixes = new HashSet<String>();
		Map<String, String> namespaceMap = getInScopeNamespaces(node);
		String defaultNamespaceUri = namespaceMap.get("");
		if (defaultNamespaceUri != null) {
			// Renamed to the #default token Exclusive C14N uses in an inclusive prefix list; the
			// map is a fresh one, so the document is not touched.
			namespaceMap.remove(""); // Break any reference
			namespaceMap.put("#default", defaultNamespaceUri); // Write to new entry				
		}
		Iterator<String> it = namespaceMap.keySet().iterator();
		while (it.hasNext()) {
			String prefix = it.next();		
			prefixes.add(prefix);			
		}
		// No need to sort list	
		return prefixes;
	}
	
	/**
	 * Use just this element to work out the prefixes it uses - whether they have been inherited as part of the namespace
	 * or via as a declared namespace on this element.
	 */
	public static Set<String> getVisiblyUsedPrefixes(Node node) {
		Set<String> visiblyUtilizedPrefixes = new HashSet<String>();

		if (node instanceof Element) { // Only Elements can carry namespace definitions			
			Element element = (Element)node;

			// Note that document parsed without namespace awareness might not show the prefix here
			// Therefore look up the qualified name to find the prefix
			String prefix = element.getPrefix();
			String local = element.getLocalName();
			String qname = element.getNodeName(); // Backup in case parsed without namespace support

			if (prefix == null) {
				int col = qname.indexOf(':');
				if (col > 0) {
					prefix = qname.substring(0, col);
					local =qname.substring(col+1);
				}
			}
			// Unprefixed elements report #default even when they are in no namespace at all.
			if (prefix != null) {
				visiblyUtilizedPrefixes.add(prefix);
			}
			else {
				// An element without a prefix uses the default namespace
				visiblyUtilizedPrefixes.add("#default");
			}
			NamedNodeMap attribs = element.getAttributes();
			int count = attribs.getLength();
			for (int i = 0; i < count; i++) {
				Attr attribute = (Attr)attribs.item(i);

				// Note that document parsed without namespace awareness might not show the prefix here
				// Therefore look up the qualified name to find the prefix
				qname = attribute.getNodeName();
				
				int col = qname.indexOf(':');
				// Unprefixed attributes are in no namespace, so only prefixed ones are collected;
				// xmlns declarations are not counted as uses.
				if (-1 != col) {
					prefix = qname.substring(0, col);
					local =qname.substring(col+1);

					if (prefix != null && !(local.equals(XMLNS)||prefix.equals(XMLNS))) {			// Skip namespace declarations
						visiblyUtilizedPrefixes.add(prefix);
					}
				}
			}
		}
		return visiblyUtilizedPrefixes;
	}
		
	/**
	 * Returns a string that represents in inclusive namespace prefix list (space delimited), as defined
	 * by Exclusive XML c14n 1.0. This is the set of in scope namespaxce prefixes, minus any prefixes
	 * already defined on the actual node under measure for visibly used prefixes.
	 * Note that the visiblyUsedPrefixes may contain '#default' if the element node uses the default namespace
	 * in its name.
	 */
	public static String getInclusiveNamespacesPrefixList(Node node) {
		StringBuffer prefixList = new StringBuffer("");
		Set<String> inscopePrefixes = getInScopeNamespacePrefixes(node);
		Set<String> visiblyUsedPrefixes = getVisiblyUsedPrefixes(node);
		boolean first = true;
		// HashSet order is unspecified, so the tokens may come out in any order. With in-scope
		// {#default, a, b} and visibly used {a}, the result is "#default b" or "b #default". An
		// empty string means nothing to add.
		Iterator<String> it = inscopePrefixes.iterator();
		while (it.hasNext()) {
			String prefix = it.next();
			if (!visiblyUsedPrefixes.contains(prefix)) {
				if (first) {
					first = false;
				}
				else {
					prefixList.append(" ");
				}
				prefixList.append(prefix);
			}
		}
		return prefixList.toString();
	}
	
	/*
	 * If the Element has a default namsepace specified then return true, else return false
	 */
	private static boolean hasDefaultNamespace(Element element) {
		NamedNodeMap attrs = element.getAttributes();
		int count = attrs.getLength();
		for (int i=0; i<count; i++) {
			Attr attribute = (Attr) attrs.item(i);
			// Matches only attributes carrying the xmlns namespace URI, so an xmlns attribute from
			// a parse without namespace awareness is not counted.
			if(attribute.getName().equalsIgnoreCase(XMLNS) && "http://www.w3.org/2000/xmlns/".equalsIgnoreCase(attribute.getNamespaceURI())) {
				return true;
			}
		}			
		return false;
	}

	
	/**
	 * Returns a Node after adding all the Namespace (and prefix) attributes given in the map if not already defined.
	 * Where no prefix is given, an "xmlns" (automatic added during serialisation) 
	 * rather than "xmlns:name" (strict)
	 */
	public static Node addNamespacesToNode(Node node, Map<String, String> namespaces) {
		// Keys must be non-null, and node must be an Element unless the map is empty. Existing
		// declarations are never overwritten, so the node's own mapping wins over the map.
		Iterator<Map.Entry<String, String>> it = namespaces.entrySet().iterator();
		String prefix = null;
		String namespace = null;
		
		while (it.hasNext()) {
			
			Map.Entry<String, String> ns = it.next();
			prefix = ns.getKey();
			namespace = ns.getValue();			

			if(prefix.equals("")) {
				String xmlnsPlusPrefix = XMLNS;
				if(hasDefaultNamespace((Element) node)==false) {
					// Add the default namespace only when none is declared yet
					((Element) node).setAttributeNS("http://www.w3.org/2000/xmlns/", xmlnsPlusPrefix, namespace);
				}
			}							
			else {
				//Set xmlns:prefix=value
				String xmlnsPlusPrefix=XMLNS+":"+prefix;
				// Checked by qualified name, so an existing xmlns:prefix attribute on the element
				// blocks the new one.
				if(!((Element) node).hasAttribute(xmlnsPlusPrefix)) {
					((Element) node).setAttributeNS("http://www.w3.org/2000/xmlns/", xmlnsPlusPrefix, namespace);
				}
			}
		}			
		return node;
	}	
	
	private static final String LESS_THAN = "&lt;";
	private static final String GRTR_THAN = "&gt;";
	private static final String APOS = "&apos;";
	private static final String AMP = "&amp;";
	private static final String QUOT = "&quot;";
	private static final String CR = "&#xD;";
	private static final String LF = "&#xA;";
	private static final String TAB = "&#x9;";
	
	/**
	 * Escape XML entities 
	 */
	public static String escape(String data) {
		if (data == null || data.length() == 0) 
			return data;

		StringBuffer b = new StringBuffer(data.length());
		for (int i = 0; i < data.length(); i++) 
			switch (data.charAt(i)) {
			case '&':
				b.append(AMP);
				break;

			case '<':
				b.append(LESS_THAN);
				break;

			case '>':
				b.append(GRTR_THAN);
				break;

			case '\'':
				b.append(APOS);
				break;

			case '"':
				b.append(QUOT);
				break;

			// CR, LF and tab become character references so they survive attribute-value
			// normalisation, which would otherwise turn them into spaces.
			case '\r':
				b.append(CR);
				break;

			case '\n':
				b.append(LF);
				break;

			case '\t':
				b.append(TAB);
				break;

			default:
				b.append(data.charAt(i));
			}
		return b.toString();
	}

	/**
	 * Unescape XML entities.
	 */
	public static String unescape(String data) {
		if (data == null || data.length() == 0)
			return data;

		// Only the exact entity forms escape produces are recognised; other character references,
		// or these written in a different case, stay as they are.
		if (data.contains(LESS_THAN))
			data = data.replace(LESS_THAN, "<");
		
		if (data.contains(GRTR_THAN))
			data = data.replace(GRTR_THAN, ">");
		
		if (data.contains(APOS))
			data = data.replace(APOS, "'");
		
		if (data.contains(QUOT))
			data = data.replace(QUOT, "\"");
		
		if (data.contains(CR))
			data = data.replace(CR, "\r");
		
		if (data.contains(LF))
			data = data.replace(LF, "\n");
		
		if (data.contains(TAB))
			data = data.replace(TAB, "\t");
		
		// Ampersand substitution must be last, so that escaped sequences such as
		// '&amp;lt;' become '&lt;' and are not unescaped a second time.
		if (data.contains(AMP))
			data = data.replace(AMP, "&");

		return data;

	}
	
	/**
	 * Return all definations for owned and inherited namespaces that declare prefixes that are actually used within
	 * the document set on that namespace
 	 */
	 
	public static Map<String, String> getUndefinedNamespaces(Node node) {
		// All namespaces (prefixes) returned in a Map object
		// Track namespace prefixes that are currently used and do not have definition within the document descendants
		Map<String, String> undefinedNamespaces = new HashMap<String, String> ();
		// A prefix declared anywhere in the subtree counts as defined, since the declarations of
		// all descendants are merged into one map.
		Map<String, String> nodeDefinedNamespaces = getDefinedNamespaces(node);
		Set<String> usedPrefixes = getUsedPrefixes(node);
		Map<String, String> parentDefinedNamespaces = getAllParentNamespaces(node);
		Iterator<String> it = usedPrefixes.iterator();
		
		while (it.hasNext()) {
			String prefix = it.next();
			// Set all real prefixes having NamespaceURI definitions
			if(prefix.equals("#default")) {
				// #default from getVisiblyUsedPrefixes maps back to the empty-string key the
				// namespace maps use.
				prefix="";
			}
			if(nodeDefinedNamespaces.get(prefix)==null) {
				// Not a discovered prefix
				// Check if any parent namespace definition can be retrieved
				String uri = parentDefinedNamespaces.get(prefix);
				// Prefixes that no ancestor declares are left out rather than mapped to null.
				if(uri!=null) {
					undefinedNamespaces.put(prefix, uri);
				}
			}				
		}
		
		return undefinedNamespaces;
		
	}

	public static Map<String, String> getDefinedNamespaces(Node node) {
		// All namespaces (prefixes) returned in a Map object
		Map<String, String> definedNamespaces = new HashMap<String, String>();
		if(node.getNodeType() == Node.ELEMENT_NODE) {
			// Children are merged after their parent, so a deeper declaration overwrites: root
			// xmlns:p="u1" with child xmlns:p="u2" gives p -> u2.
			definedNamespaces.putAll(getNamespaces((Element) node));
		}
		
		NodeList nodes = node.getChildNodes();
		for (int i=0; i<nodes.getLength(); i++) {
			Node child = nodes.item(i);
			if(child.getNodeType() == Node.ELEMENT_NODE) {
				definedNamespaces.putAll(getDefinedNamespaces(child));
			}
		}
		return definedNamespaces;
		
	}
	
	public static Set<String> getUsedPrefixes(Node node) {
		// All namespaces (prefixes) returned in a Set object
		Set<String> prefixes = new HashSet<String>();
		if(node.getNodeType() == Node.ELEMENT_NODE) {
			prefixes.addAll(getVisiblyUsedPrefixes(node));
		}
		
		NodeList nodes = node.getChildNodes();
		for (int i=0; i<nodes.getLength(); i++) {
			Node child = nodes.item(i);
			if(child.getNodeType() == Node.ELEMENT_NODE) {
				prefixes.addAll(getUsedPrefixes(child));
			}
		}
		return prefixes;
		
	}
	
	/**
	 * This will return a textual representation of the specified Element. This implementation doesn't remove comments or change
	 * namespace prefixes.
	 * 
	 * @param element
	 *            element
	 * @return string
	 */
	public static String ElementToString(Element element) {
		try {
			// "yes" omits the XML declaration; DocumentToString keeps it. Transform failures
			// become an unchecked IllegalArgumentException.
			return serializeAsXML(element, "yes");
		} catch (TransformerException e) {
			throw new IllegalArgumentException("Malformed XML element",e);
		}
	}
	public static String DocumentToString(Document doc) {
		try {
			return serializeAsXML(doc, "no");
		} catch (TransformerException e) {
			throw new IllegalArgumentException("Malformed XML document",e);
		}
	}

	private static String serializeAsXML(Node node, String omitXMLDecl) throws TransformerException {
		XmlTransformerCache.CachedTransformer cachedXTransformer = XmlTransformerCache.get();
        Transformer transformer = cachedXTransformer.transformer;
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, omitXMLDecl);
		
		DOMSource source = new DOMSource(node);
		StreamResult result = new StreamResult(new StringWriter());
		transformer.transform(source, result);

		// Written to a StringWriter, so no byte decoding happens; the cached transformer's
		// ENCODING only affects the declaration text.
		return result.getWriter().toString();
	}
}
