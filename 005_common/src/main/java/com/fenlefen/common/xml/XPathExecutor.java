/*
 * Compiles an XPath object's expression once and evaluates it against DOM nodes in several ways:
 * as a node list, as its first node, as a boolean, as a string, as the text of the first useful
 * node, or as the serialised XML of every match. The accessors pass through to the wrapped XPath.
 * After construction the instance holds only that XPath and its compiled form.
 */
package com.fenlefen.common.xml;

import com.fenlefen.common.crypto.CryptoConstants;
import com.fenlefen.common.util.StringUtil;
import com.fenlefen.common.util.XPathWrapper;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XPathExecutor { 

	static Logger        logger      = LoggerFactory.getLogger(XPathExecutor.class);

	private XPath info;
	private XPathExpression compiled;

	public String getXpathExpression() {
		return this.info.getExpression();
	}

	public Map<String, String> getXpathPrefixes() {
		return this.info.getNamespaceMappings();
	}
	
	public CryptoConstants.EncryptNodeType getEncryptNodeType () {
		return this.info.getEncryptNodeType();
	}
	
	public XPathExecutor(String jsonpath) throws XPathExpressionException, IOException { 
		this(XPath.read(jsonpath));
	}
	
	public XPathExecutor(String xpathStr, Map<String, String> idMap) throws XPathExpressionException { 
		this(new XPath(xpathStr, idMap));
	}

	public XPathExecutor(XPath xpath) throws XPathExpressionException { 
		this.info = xpath;
		try {
			// Compiling here makes a bad expression fail at construction; the XPath instance,
			// which implements NamespaceContext, is passed along with the expression.
			this.compiled = XPathWrapper.compile(info.getExpression(), null, info, null);
		} catch (XPathExpressionException xp) {
			throw xp;
		} catch (Exception e) {
			throw new XPathExpressionException(e);
		}
	}

	
	public Node getFirstNode (Node dom) throws XPathExpressionException { 
		
		Object result = compiled.evaluate(dom, XPathWrapper.SELECT);
		// The cast requires SELECT to yield a NodeList; an empty result gives null rather than an
		// exception.
		NodeList nodes = (NodeList) result;
		if (nodes.getLength() == 0) { 
			return null;
		} else { 
			return nodes.item(0);
		}
		
	}
	
	public List<Node> getNodes (Node dom) throws XPathExpressionException { 
		
		Object result = compiled.evaluate(dom, XPathWrapper.SELECT);
		
		List<Node> nodeList = new LinkedList<Node>();
		
		NodeList nodes = (NodeList) result;
		
		for (int i = 0; i < nodes.getLength(); i++) { 
			nodeList.add(nodes.item(i));
		}
		
		return nodeList;
		
	}
	
	/***** Evaluate the expression as a boolean *****/
	public boolean runXPathCheck (Node dom) throws XPathExpressionException {
		Object result = compiled.evaluate(dom, XPathConstants.BOOLEAN);
		return ((Boolean)result).booleanValue();
	}
	
	/***** Evaluate the expression and return the content it selects *****/
	public String getNodeContent (Node dom) throws XPathExpressionException {
		String resource = null;
		Object result = null;
		
		// Try to handle all return types. It supports a return
		// of a Node (or set of nodes), String and Number types

		try {
			// Evaluation is tried as NODESET, then STRING, then NUMBER, and each fallback runs
			// only when the previous type cannot be produced. If the NUMBER attempt fails, that
			// exception propagates. For //item/@id the first attempt succeeds and the trimmed
			// attribute value is returned.
			result = compiled.evaluate(dom, XPathConstants.NODESET);

		} catch (XPathExpressionException e) {
			logger.debug("XPath does not return a NODESET, check for STRING");
			try {
				result = compiled.evaluate(dom, XPathConstants.STRING);
				logger.debug("XPath returns a STRING");
				resource = (String)result;
			} catch (XPathExpressionException e2) {
				logger.debug("XPath does not return a STRING, check for NUMBER");
				result = compiled.evaluate(dom, XPathConstants.NUMBER);
				logger.debug("XPath does return a NUMBER");
				Double num = (Double)result;
				resource = num.toString();
			}
		}
		// Only the NODESET path leaves a NodeList in result; the other paths have already set
		// resource.
		if (result instanceof NodeList) {
			resource = processXPathResult((NodeList)result);
		}
		if (logger.isDebugEnabled()) {
			logger.debug ("XPathExecutor.getNodeContent: The string found by the XPATH expression is :" + resource);
		}
		return resource;
	}
	
	/**
	 * Walks the nodes in order and stops at the first one that yields non-blank text, returning it
	 * trimmed; an attribute ends the walk at once even if its value is blank. Node types other
	 * than text, attribute and element leave the previous value in place, so when every match is
	 * blank the last value seen is returned.
	 */
	private String processXPathResult (NodeList nodeList) throws XPathExpressionException {
		String resource = null;
		int length = nodeList.getLength();

		if (length > 0) {
			for (int i = 0; i < length; i++) {
				Node resourceNode = nodeList.item(i);
				short type = resourceNode.getNodeType();
				if (type == Node.TEXT_NODE) {
					resource = resourceNode.getNodeValue();
				} else if (type == Node.ATTRIBUTE_NODE) {
					resource = ((Attr) resourceNode).getValue();
					if (resource != null)
						resource = resource.trim();
					break;
				} else if (type == Node.ELEMENT_NODE) {
					// Only the element's direct text children count, each trimmed: <v> ab <x/> cd
					// </v> gives ab plus cd, and whitespace removal then leaves abcd.
					StringBuffer buf = new StringBuffer();
					NodeList children = resourceNode.getChildNodes();
					int count = children.getLength();
					for (int j = 0; j < count; j++) {
						Node child = children.item(j);
						if (child.getNodeType() == Node.TEXT_NODE)
							buf.append(child.getNodeValue().trim());
					}
					String base64 = buf.toString();
					// strip any whitespace left inside the collected text
					resource = StringUtil.removeWhiteSpaces(base64);
				}
				if (resource != null && resource.trim().length() != 0) {
					resource = resource.trim();
					break;
				}
			}
		} else {
			// An empty node set is an error here, unlike in getFirstNode and getNodes.
			throw new XPathExpressionException("XPathExecutor.getNodeContent: No nodes returned by XPath");
		}
		
		return resource;
	}
	
	public String getStringFromXPath (Node dom) throws XPathExpressionException {
		// Uses XPath string conversion, which gives an empty string rather than an error when
		// nothing matches.
		Object result = compiled.evaluate(dom, XPathConstants.STRING);
		return (String)result;
	}
	
	public String getSerialisedNodes (Node dom) throws XPathExpressionException { 
		String resource = null;
		Object result = compiled.evaluate(dom, XPathWrapper.SELECT);
		NodeList nodeList = (NodeList) result; 
		int length = nodeList.getLength();
		if (length > 0){
			StringBuffer serialised = new StringBuffer("");
			for (int i = 0 ; i < length ; i++){
				try{
					// Each matching node is serialised on its own and the pieces are joined with
					// no separator, so two matched elements give two adjacent XML fragments.
					serialised.append(XMLUtils.serialise(new DOMSource(nodeList.item(i)), "utf-8", true));
				}catch(TransformerException te){
					logger.error(te.getMessageAndLocation(), te);
					throw new XPathExpressionException("XPathExecutor.getSerialisedNodes: Failed to serialise node");
				}
			}
			resource = serialised.toString();
		}else{
			throw new XPathExpressionException("XPathExecutor.getSerialisedNodes: No nodes returned by XPath");
		}
		
		if (logger.isDebugEnabled()){
			logger.debug("XPathExecutor.getSerialisedNodes: The string found by the XPATH expression is :" + resource);
		}
		return resource;
	}
}
