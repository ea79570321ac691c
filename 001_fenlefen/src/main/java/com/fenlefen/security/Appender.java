package com.fenlefen.security;

import com.fenlefen.common.DefaultNamespace;
import com.fenlefen.common.FenlefenException;
import com.fenlefen.common.util.VersionHandler;
import com.fenlefen.common.util.XMLUtil;
import com.fenlefen.trace.Trace;

import java.util.HashSet;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <p>
 * Facilitates operations on SOAP headers, e.g., appending SOAP header elements to
 * WS-Security headers. When the message is not SOAP, the operations fall back to
 * the document element, so it can be used for securing both SOAP and arbitrary
 * XML messages.
 * 
 */
public class Appender {

	public static final String WSSE_OASIS_URI = "http://schemas.xmlsoap.org/ws/2003/06/secext";
    public static final String WSU_OASIS_URI = "http://schemas.xmlsoap.org/ws/2003/06/utility";
    
    public final static String WSSE_2002_04_URI = "http://schemas.xmlsoap.org/ws/2002/04/secext";
    public final static String WSU_2002_04_URI = "http://schemas.xmlsoap.org/ws/2002/04/utility";
    public final static String WSSE_2002_07_URI = "http://schemas.xmlsoap.org/ws/2002/07/secext";
    public final static String WSU_2002_07_URI = "http://schemas.xmlsoap.org/ws/2002/07/utility";
    public final static String WSSE_2002_12_URI = "http://schemas.xmlsoap.org/ws/2002/12/secext";
    public final static String WSU_2002_12_URI = "http://schemas.xmlsoap.org/ws/2002/07/utility";

	private static final String ILLEGAL_SOAP = "The supplied document not a valid SOAP message.";
	private static final String ILLEGAL_XML = "The supplied document not a valid XML message.";
	
	
	//list of known WSSE namespaces
	private static HashSet<String> wsse = new HashSet<String>();
	static{
		// findWSBlock accepts a Security block without an explicit namespace only if its namespace
		// is in this set.
		wsse.add(DefaultNamespace.getWSSENamespace());
		for (String uri: DefaultNamespace.getWSSENamespaces()) {
			wsse.add(uri);
		}
	}
	
    /**
     * Set by createHeader: 2 for a SOAP 1.2 envelope, 1 for SOAP 1.1 or any other namespace
     * DefaultNamespace accepts. findWSBlock and createWSBlock read it to choose actor or role. It
     * keeps the value from the last createHeader call on this instance, and stays 1 if no call has
     * succeeded.
     */
    private int version = 1;

	private static NodeList searchDOM(Document dom, String uri, String local) {
		if (null == dom) {
			return null;
		}
		return dom.getElementsByTagNameNS(uri, local);
	}
	
	/** the document element must be the SOAP enveloppe
	 *  a missing header is created. */
	public Element createHeader(Document document)
		throws FenlefenException {
		Element enveloppe = document.getDocumentElement();
		if (enveloppe == null) {
			throw new FenlefenException("Appender.createHeader: Empty document");
		}

		String nname = enveloppe.getLocalName();
		if (nname == null || !nname.equals("Envelope")) {
			throw new FenlefenException(ILLEGAL_SOAP);
		}
		String prefix;
		String suri = enveloppe.getNamespaceURI();
		if (suri == null) {
			throw new FenlefenException(ILLEGAL_SOAP);
		} else if (suri.equals("http://schemas.xmlsoap.org/soap/envelope/")) {
		    version = 1;
		} else if (suri.equals("http://www.w3.org/2003/05/soap-envelope")) {
            version = 2;
		} else {
		    DefaultNamespace.assertValidSoapNamespace(suri);
            version = 1;
		}

		// getElementsByTagNameNS searches the whole document in document order, so the first
		// Header in the envelope namespace is returned, wherever it sits.
		NodeList headers = searchDOM(document, suri, "Header");
		if (headers != null && headers.getLength() > 0) {
			return (Element) headers.item(0);
		}
		prefix = enveloppe.getPrefix();
		// The envelope uses a default namespace, so the soap prefix is declared on it, bound to
		// the same URI, so that the new Header can be prefixed.
		if (prefix == null) {
			/* we have to define the 'soap:' name space prefix */
			enveloppe.setAttributeNS(
					"http://www.w3.org/2000/xmlns/",
					"xmlns:soap",
					suri);
			prefix = "soap";
		}
		Element header = document.createElementNS(suri, prefix + ":Header");

		// The Header goes before every existing child, so it ends up ahead of Body. A newline text
		// node precedes it.
		Node firstChild = enveloppe.getFirstChild();
		if (firstChild != null) {
			enveloppe.insertBefore(
				document.createTextNode("\n  "), 
				firstChild);
			enveloppe.insertBefore(header, firstChild);
		} else {
			enveloppe.appendChild(document.createTextNode("\n  "));
			enveloppe.appendChild(header);
		}
		 
		return header;
	}

	public Element appendToHeader(Document document, Element node) throws FenlefenException {
		return this.appendToHeader(document, node, true);
	}

	public Element appendToHeader(Document document, Element node, boolean addLineFeeds)
		throws FenlefenException
	{
	    Element header = null; 
		try {
		    header = createHeader(document);		    
		} catch (FenlefenException exp) {
		    // The message is not SOAP, so just assuming as XML message and appending to root
		    Trace.debug("The message is not SOAP, so assuming XML message");
		    // Any createHeader failure, including an empty document or a non-Envelope root, falls
		    // back to the document element.
		    return appendToRoot(document, node);		    
		}
		if (addLineFeeds)
			header.appendChild(document.createTextNode("\n    "));
		
		// A node owned by another document must be deep-copied with importNode before it is
		// appended. The element placed in the tree is then the copy, not the caller's node.
		if (document == node.getOwnerDocument()) {
			header.appendChild(node);
		} else {
			header.appendChild(document.importNode(node, true));
		}
		
		if (addLineFeeds)
			header.appendChild(document.createTextNode("\n  "));

		return header;
	}
	
	public Element addToHeaderAsFirstChild( Document document, Element node ) throws FenlefenException {
		
		Element FirstElement = null;
		Element header = null;
		try {
		    header = createHeader(document);
		} catch (FenlefenException exp) {
		    // The message is not SOAP, so just assuming as XML message and appending to root
		    Trace.debug("The message is not SOAP, so assuming XML message");
		    return appendToRoot(document, node);		    
		}
		
		NodeList addedNodes = header.getChildNodes(); 
		
		// Text and whitespace nodes are skipped, so the node lands before the first element child.
		for(int i = 0; i < addedNodes.getLength(); i++) {
			//We iterate until we find the first element to add our token before 
			//regardless of if it is incorrect order. If position matters then we can not
			//blindly add it before the next element
			Node nextNode = addedNodes.item(i); 
			if (nextNode.getNodeType() == Node.ELEMENT_NODE) {
				FirstElement = (Element) nextNode;
				break;
			}
		}	
		
		if(document != node.getOwnerDocument()) {
			node = (Element) document.importNode(node, true);
		}
		
		if( FirstElement != null ) { 
			header.insertBefore(node, FirstElement);
		} else {
			// No element child yet, so the node is simply appended
			header.appendChild(node);
		}
		
		return header;
	}
	
	
	/**
	 * 	This will append an element to the document element, or make it the
	 * 	document element if there is none.
	 * 
	 * @param document
	 * @param node
	 */
	public Element appendToRoot (Document document, Element node) throws FenlefenException
	{
	    try {
	        // Unlike the header methods, the node is not imported here. Any DOM exception is
	        // reported as ILLEGAL_XML.
	        Element root=document.getDocumentElement();
	        if(root!=null) {
	            root.appendChild(node);
	            return root;
	        }
	        // A document without a root element gets the node as its root, and the node itself is
	        // returned.
	        document.appendChild(node);
	        return node;
	    } catch (Exception exp) {
	        Trace.error(exp);
	        throw new FenlefenException(ILLEGAL_XML);
	    }  
	}

	private static Element findHeader(Document document)
		throws FenlefenException {
		Element enveloppe = document.getDocumentElement();
		String nname = enveloppe.getLocalName();
		// Unlike createHeader, a missing Header is not created here; null is returned instead.
		if (nname == null || !nname.equals("Envelope")) {
			throw new FenlefenException(ILLEGAL_SOAP);
		}
		String suri = enveloppe.getNamespaceURI();
		if (suri == null) {
			throw new FenlefenException(ILLEGAL_SOAP);
		}
		
		DefaultNamespace.assertValidSoapNamespace(suri);

		NodeList headers = searchDOM(document, suri, "Header");
		if (headers == null || headers.getLength() <= 0) {
			return null;
		}
		return (Element) headers.item(0);
	}

	public static String findWSNamespace(Document document) throws FenlefenException{
		// The Security block in the SOAP header takes precedence. Otherwise the WSSE namespace is
		// derived from the first supported wsu namespace found.
		String ns = findWSNamespaceInSoapHeader(document);
		if(ns == null){
			String wsuns = findWSUNamespace(document);
			if(wsuns != null)
				ns = DefaultNamespace.getWSSENamespace(wsuns);
		}
		return ns;
	}

	
	/** 
	 * the namespace which is used by wsse in WS-Security.
	 * Can be null
	 * */
	public static String findWSNamespaceInSoapHeader(Document document) {
		// unlike other methods in this class we do not want an exception to 
		// happen here; a non-SOAP message simply yields null
		Element header = null;
		try{
			header = findHeader(document);
		}catch(FenlefenException exp){
			Trace.debug("The message being processed is not SOAP");
		}
		if(header == null)
			return null;
		
		NodeList security = header.getChildNodes();
		if (security == null || security.getLength() == 0) {
			return null;
		}
		for (int i = 0; i < security.getLength(); i++) {
			Node node = security.item(i);
			if (node instanceof Element) {
				Element elt = (Element) node;
				String local = elt.getLocalName();
				if (local != null && local.equals("Security")) {
					return elt.getNamespaceURI();
				}
			}

		}
		return null;
	}

	/**
	 * The WS-Utility namespace of the first id attribute on a child of the
	 * document element whose namespace is supported, or null.
	 */
	public static String findWSUNamespace(Document doc){

	    // Only direct children of the document element are scanned. Attribute local names are
	    // compared case-insensitively with "id". Ids in namespaces DefaultNamespace rejects are
	    // skipped.
	    NodeList nodes = doc.getDocumentElement().getChildNodes();
	    for(int i=0; i<nodes.getLength(); i++){
	        Node node = nodes.item(i);
	        if(!(node instanceof Element))
	            continue;
	        NamedNodeMap attrs = node.getAttributes();
	        for(int j=0; j<attrs.getLength(); j++){
	            Node attr = attrs.item(j);
	            String an = attr.getLocalName();
	            if(an != null && an.equalsIgnoreCase("id")){ // now check ns
	                try{
	                    String ns = DefaultNamespace.checkWSUtilityNamespace(attr);
	                    // at this point we have a valid wsu namespace
	                    // "remember" that and return
	                    if (Trace.isDebugEnabled()) {
	                        Trace.debug("Found WSU namespace " + ns + ", on node " + node.getNodeName());
	                    }
	                    return ns;
	                }catch(FenlefenException dnse){
	                    // we do not support the actual wsu namespace so  
	                    // continue looking until the end
	                }
	            }
	        }
	    }
	    return null;
	}
	
	public static String getWSUNamespace(String wsseuri) throws FenlefenException{
		if(wsseuri == null)
			return null;
		return DefaultNamespace.getWSSEUtilityNamespace(wsseuri);
	}

	/** returns the matching Security element if found, else the namespace of
	 *  a Security block (or the given one), or null if the header is empty */
	public Object findWSBlock(
		Document document,
		String actor,
		String ns) {

		Element header = null;
		
		try {
			header = createHeader(document);
		} catch (FenlefenException e) {
			Trace.debug(e);
		    Trace.debug("Failed to find or create SOAP header, assuming non-SOAP, i.e. XML");
			//the document may not have a SOAP header. This is a valid
			//WS-Security document.
			//Assuming it is not SOAP but rather XML
			header = document.getDocumentElement();		    
		}
		NodeList security = header.getChildNodes();
		if (security == null || security.getLength() == 0) {
			// A header with no children returns null even when ns was given. createWSBlock then
			// keeps the ns it passed in.
			return null;
		}
		for (int i = 0; i < security.getLength(); i++) {
			Node node = security.item(i);
			if (node instanceof Element) {
			    Element elt = (Element) node;
			    String local = elt.getLocalName();
			    String namespace = elt.getNamespaceURI();
	
			    // With ns given, only Security blocks in exactly that namespace are considered.
			    // Without it, the namespace must be one of the known WSSE namespaces.
			    if (local != null
			    	&& local.equals("Security")
			    	&& namespace != null
			    	&& namespace.length() != 0
			        && (ns != null || wsse.contains(namespace))
					&& (ns == null
						|| namespace.equals(ns))) {
				    String actorns = "actor";
					String suri = "http://schemas.xmlsoap.org/soap/envelope/";
		            // Relies on the createHeader call above having set version for this document.
		            // SOAP 1.1 uses the actor attribute and SOAP 1.2 uses role.
		            if (version > 1) {
		                actorns = "role";
		                suri = "http://www.w3.org/2003/05/soap-envelope";
		            }		            
					Attr actorattr = elt.getAttributeNodeNS(suri, actorns);
		
					// A block with no actor attribute, or an empty one, matches only a null or
					// empty actor. A given actor must equal the attribute value exactly.
					if (actorattr == null) {
					    if (actor == null || actor.length() == 0) {
							return elt;
					    }
					} else {
						String actval = actorattr.getValue();
						if (actor != null && actor.length() != 0) {
							if (actval != null && actval.equals(actor)) {
					    		return elt;
							}
						} else if (actval == null || actval.length() == 0) {
							return elt;
					    }
				    }

					// Remembers the namespace of the first Security block that did not match the
					// actor, so that createWSBlock builds the new block in that same namespace.
					if (ns == null) {
						ns = namespace;
					}

			    
			    }
			}

		}
		return ns;
	}

	/**
	 * This method creates WS-Security header block in the supplied 
	 * SOAP header
	 * 
	 * @param document the Document 
	 * @param actor the actor or role
	 * @param ns the WS-Security namespace to use, may be null
	 * @return the existing or newly created wsse:Security element
	 */
	public Element createWSBlock(Document document, String actor, String ns) {
	    	
		Object o =findWSBlock(document, actor, ns);
		
		// The result is either a matching Element, a String namespace hint, or null.
		if(o != null && o instanceof Element){
			return (Element)o;
		}else{
			String found = (String)o;
			if(found != null){
				ns = found;
			}
			
			if(ns == null){
				ns = DefaultNamespace.getWSSENamespace();
			}	
		}
		
		Element header = null;
		
		try {
		    header = createHeader(document);
		} catch (FenlefenException e) {
			Trace.debug(e);
		    Trace.debug("Failed to find or create SOAP header, assuming non-SOAP, i.e. XML");
		    /*
		     * the document may not have a SOAP header. We will assume that it is XML
		     */		    
		    header = document.getDocumentElement();		    
		}
		// The prefix is always wsse, and it is declared on the new element itself, so it resolves
		// wherever the element is placed.
		Element elt =
			document.createElementNS(ns, "wsse:Security");
		elt.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:wsse", ns);					
		header.appendChild(document.createTextNode("\n  "));
		header.appendChild(elt);
		header.appendChild(document.createTextNode("\n  "));
		if (actor != null && actor.length() > 0) {
		    String suri = "http://schemas.xmlsoap.org/soap/envelope/";
		    if (version == 2) {
		        suri = "http://www.w3.org/2003/05/soap-envelope";
		    }
			// The actor attribute reuses the header's prefix. When the header has none, soap is
			// declared on the Security element for the envelope URI.
			String prefix = header.getPrefix();
			if(prefix == null || prefix.length() == 0){
				prefix = "soap";
				elt.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:soap", suri);
			}
			String actorns;
			if (version == 1) {
			    actorns = prefix + ":actor";
			} else {
			    actorns = prefix + ":role";
			}			
			elt.setAttributeNS(suri, actorns, actor);
		}
		return elt;
	}

	public Element appendToWSSecurity(
		Document document,
		String actor,
		Element node, String ns) {
	    Element wsSecurityEle=createWSBlock(document, actor, ns);
		if (document == node.getOwnerDocument()) {
			wsSecurityEle.appendChild(node);
		} else {
			wsSecurityEle.appendChild(document.importNode(node, true));
		}
		wsSecurityEle.appendChild(document.createTextNode("\n  "));
		return wsSecurityEle;
	}
	
	public Element prependToWSSecurity(
			Document document,
			String actor,
			Element node, String ns) {
		    Element wsSecurityEle=createWSBlock(document, actor, ns);
		    Element ele= null;
		    		    
		    NodeList nl = wsSecurityEle.getChildNodes();		    
		    for(int i=0; i < nl.getLength(); i++) { 
		    	if(nl.item(i).getNodeType() == Node.ELEMENT_NODE) {
		    		ele = (Element)nl.item(i);
		    		break;
		    	}
		    }
		   
		    // An empty Security block falls back to append. That path calls createWSBlock again,
		    // which finds the same block.
		    if(ele == null)
		    	return this.appendToWSSecurity(document, actor, node, ns);
		    
			if (document == node.getOwnerDocument()) {
				wsSecurityEle.insertBefore(node,ele);
			} else {
			    wsSecurityEle.insertBefore(document.importNode(node, true), ele);
			}
			return wsSecurityEle;
		}

	/**
	 * returns the first next sibling as an element node, if there are none, returns null
	 */
	public static Element getNextSiblingElement(Node node){		
		Node next = node.getNextSibling();		

		if(next == null)
			return null;
		
		if(next.getNodeType()  == Node.ELEMENT_NODE)
			return (Element)next;

		// Recurses once per non-element sibling, so whitespace and comments are skipped.
		return Appender.getNextSiblingElement(next);  
	}

	public String setWSUNamespace(Document document, String actor,
								String ns, String wsunamespace) throws FenlefenException{
		Element security = createWSBlock(document, actor, ns);
		// The lookup uses the qualified name on the Security element only, so a wsu declaration on
		// an ancestor is not seen. An existing declaration wins over the requested wsunamespace.
		Attr attr = security.getAttributeNode("xmlns:wsu");
		if (attr == null) {
			if (wsunamespace == null) {
				String wssens = security.getNamespaceURI();
				wsunamespace = DefaultNamespace.getWSSEUtilityNamespace(wssens);
			}
			security.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:wsu", wsunamespace);
			return wsunamespace;
		}
		return attr.getNodeValue();
	}
	
	
	/* Adds security token as a Embedded child of the SecurityToken Reference element which will be child to wsse element
	 */
	public Element appendToWSSecurity(Document document, String actor, Element node, String wsseNS, boolean embedded){
		if(embedded){
			Element wsSecurityEle= createWSBlock(document, actor, wsseNS);		
			// A null wsseNS is replaced by the namespace of the block actually used.
			if ((null==wsseNS)&&(null!=wsSecurityEle))
				wsseNS=wsSecurityEle.getNamespaceURI();
			
			return embedSecurityToken(document, wsSecurityEle, wsseNS, node);			
		}else{
			return appendToWSSecurity(document, actor, node, wsseNS);
		}
	}

	
	
	public static Element embedSecurityToken(Document doc, Element wsSecurityEle, String wsseNS, Element securityTokenEle) {
		// Embedded takes the Security element's own prefix, while SecurityTokenReference always
		// uses wsse, declared locally.
		String wssePrefix = wsSecurityEle.getPrefix();							   		
		Element sec_token_ref_ele = XMLUtil.createElement(doc, "SecurityTokenReference", "wsse", wsseNS);				
		sec_token_ref_ele.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:wsse", wsseNS);					
		Element tokenEmebedded = doc.createElementNS(wsseNS, wssePrefix + ":Embedded");
		tokenEmebedded.appendChild(doc.createTextNode("\n    "));
		if (doc == securityTokenEle.getOwnerDocument()) {
			tokenEmebedded.appendChild(securityTokenEle);
		} else {
			tokenEmebedded.appendChild(doc.importNode(securityTokenEle, true));
		}				
		tokenEmebedded.appendChild(doc.createTextNode("\n    "));					
		
		sec_token_ref_ele.appendChild(doc.createTextNode("\n    "));		
		sec_token_ref_ele.appendChild(tokenEmebedded);				
		sec_token_ref_ele.appendChild(doc.createTextNode("\n    "));				
		
		
		wsSecurityEle.appendChild(doc.createTextNode("\n    "));
		wsSecurityEle.appendChild(sec_token_ref_ele);
		wsSecurityEle.appendChild(doc.createTextNode("\n  "));
		
		return wsSecurityEle;
	}

	/**
	 * Convenience method for appending an element below the wsse:Security element on the soap:Header block (also
	 * creates the wsse:Security block if necessary)
	 * @param document the soap document to append further to
	 * @param actor the actor for which the security block should be appended  (if any) <br/>
	 * - unspecified if it is <code>null</code>
	 * @param node the Element to append as a child below wsse:Security 
	 * @return the wsse:Security Element
	 */
	public Element appendToWSSecurity(Document document, String actor, Element node){
		return appendToWSSecurity(document, actor, node, null); 
	}

	
	/**
	 * Walks up from node through its ancestors. It returns the actor or role of the first Security
	 * element in wsseNS, "##current##" if that element has no such attribute, and null if none is
	 * found.
	 */
	public static String findWsseActorOnCurrentOrParentNode(Document doc, Node node, String wsseNS) throws FenlefenException {
		if (null==node || node.getNodeType()!= Node.ELEMENT_NODE)
			return null;
		else {
			String local = node.getLocalName();
			String namespace = node.getNamespaceURI();
    			
			if (local != null
					&& local.equals("Security")
					&& namespace != null
					&& namespace.equals(wsseNS)) {
				VersionHandler versionHandler = new VersionHandler();
				int version = versionHandler.getSoapVersion(doc);
					
				String actorns = "actor";
				String suri = "http://schemas.xmlsoap.org/soap/envelope/";
				// VersionHandler reports SOAP 1.2 as 12, unlike the 1 and 2 kept in the version
				// field.
				if (version == 12) {
					actorns = "role";
					suri = "http://www.w3.org/2003/05/soap-envelope";
				}

				Attr actorattr = ((Element)node).getAttributeNodeNS(suri, actorns);
    			if (actorattr == null) {
    				return "##current##";
    			} else {
    				return actorattr.getValue();
    			}
			} else {
				return findWsseActorOnCurrentOrParentNode(doc, node.getParentNode(), wsseNS);
			}
		}
	}
	
	public static Element getWsseSecurityParentElement(Node node, String wsseNS) {
		// The starting node itself is never tested. Ancestors up to and including the document
		// element are.
		Element root = node.getOwnerDocument().getDocumentElement();
		while (!node.equals(root)) {
			node = node.getParentNode();
			if (node.getNodeType() == Node.ELEMENT_NODE
				&& node.getLocalName().equals("Security")
				&& node.getNamespaceURI().equals(wsseNS)) {
				return (Element)node;
			}
		}

		return null;
	}
	
	public static Element getFirstWsseSecurityParentElement(Node node) {
		Element root = node.getOwnerDocument().getDocumentElement();
		while (!node.equals(root)) {
			node = node.getParentNode();
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				String ns = node.getNamespaceURI();
				if(node.getLocalName().equals("Security") && DefaultNamespace.checkWSSENamespace(ns)){
					return (Element)node;
				}
			}
		}

		return null;
	}
	
	/**
	 * The same envelope checks as createHeader, returning false instead of throwing.
	 */
	public static boolean isValidSOAP(Document document) {  
        Element enveloppe = document.getDocumentElement(); 
        if(enveloppe==null)
        	return false;
        String nname = enveloppe.getLocalName(); 
        if (nname == null || !nname.equals("Envelope")) { 
            return false; 
        } 
        String suri = enveloppe.getNamespaceURI(); 
        if (suri == null) { 
            return false; 
        } 
        else if (suri.equals("http://schemas.xmlsoap.org/soap/envelope/")) { 
        	return true; 
        } 
        else if (suri.equals("http://www.w3.org/2003/05/soap-envelope")) { 
        	return true; 
        }
        try {
        	DefaultNamespace.assertValidSoapNamespace(suri); 
        } catch(FenlefenException ve) {
        	return false;
        }
       return true;  
	}
	
}
