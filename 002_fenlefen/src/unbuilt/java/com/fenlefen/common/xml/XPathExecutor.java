package com.fenlefen.common.xml;

import com.fenlefen.circuit.crypt.CryptoConstants;
import com.fenlefen.common.util.StringUtil;
import com.fenlefen.common.util.XPathWrapper;
import com.fenlefen.trace.Trace;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Attr;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This Object performs XPath actions and returns a String, Node(s) or boolean as
 * the result.
 */
public class XPathExecutor {
	
	
	// The XPath object for which this XPathExecutor exists. 
	private XPath info;
	
	// The compiled XPathExpression
	private XPathExpression compiled;

	
	/**
	 * Get the xpath expression
	 * @return the xpath expression
	 */
	public String getXpathExpression(){
		return info.getExpression();
	}
	
	/**
	 * Get the EncryptNodeType
	 * @return the EncryptNodeType
	 */
	public CryptoConstants.EncryptNodeType getEncryptNodeType(){
		return info.getEncryptNodeType();
	}

	
	
	/**
	 * Make an executor from an imported expression in dot-notation
	 * @param xpathStr
	 * @throws XPathExpressionException
	 * @throws IOException
	 */
	public XPathExecutor(String xpathStr) throws XPathExpressionException, IOException {
		this(XPath.read(xpathStr));
	}
	
	/** Make a new executor from an XPath expression in string form.
	 * @param xpathStr The XPath expression.
	 * @param namespaceMappings a Map of namespace prefixes to namespace URIs.
	 * @throws XPathExpressionException
	 */
	public XPathExecutor(String xpathStr, Map<String,String> namespaceMappings) throws XPathExpressionException {
		this(new XPath(xpathStr, namespaceMappings));
		
	}

	/** Make a new executor from an XPath expression described by an XPath Object.
	 * @param xpath The XPath object.
	 * @throws XPathExpressionException
	 */
	public XPathExecutor(XPath xpath) throws XPathExpressionException {
		this.info = xpath;
		 
		try {
			// Any failure other than XPathExpressionException is wrapped, so every constructor
			// declares only that checked type; an XPathExpressionException is rethrown as is so it
			// is not wrapped twice.
			this.compiled = XPathWrapper.compile(info.getExpression(), null, info, null);
		}
		catch (XPathExpressionException xp) {
			throw xp;
		}
		catch (Exception e) {
			throw new XPathExpressionException(e);
		}
	}
	
	
	/**
	 * 
	 * Will query the dom in the context of this Xpath and return the first Node. <br>
	 * Will return null if nothing is found. 
	 * @param dom
	 * @return the Node found or null
	 * @throws XPathExpressionException
	 */
	public Node getFirstNode(Node dom) throws XPathExpressionException {
		// The cast requires the expression to select nodes; an empty selection gives null here,
		// whereas getNodeContent and getSerialisedNodes throw.
		Object result = compiled.evaluate(dom, XPathWrapper.SELECT);
		NodeList nodes = (NodeList) result;
		if (nodes.getLength() == 0) {
			return null;
		}
		else
			return nodes.item(0);
	}
	
	/** 
	 * Will query the dom in the context of this Xpath and return a List<Node>. <br>
	 * The list will be empty if nothing is found.
	 * @param dom
	 * @return a list with the Nodes found. 
	 * @throws XPathExpressionException
	 */
	public List<Node> getNodes(Node dom) throws XPathExpressionException {
		Object result = compiled.evaluate(dom, XPathWrapper.SELECT);
		// A new list is built on every call, so the caller may change it freely.
		List<Node> nodeList = new LinkedList<Node>();
		NodeList nodes = (NodeList) result;
		for (int i=0;i<nodes.getLength();i++) {
			nodeList.add(nodes.item(i));
		}
		return nodeList;
	}
	
	/** Execute the XPathExpression that you set up in the constructor and return the result.
	 * @param dom The DOM to apply the XPath expression to.
	 * @return true if there is a node that the XPath points at
	 * false if there is no node that the xpath points at
	 * @throws XPathExpressionException
	 */

	public boolean runXPathCheck (Node dom) throws XPathExpressionException 
	{
		// XPath boolean conversion applies: a non-empty node set, a non-empty string or a non-zero
		// number is true.
		Object result = compiled.evaluate(dom,XPathConstants.BOOLEAN);
		return ((Boolean)result).booleanValue();
	}
	
	/** Execute the XPathExpression that you set up in the constructor and return the result.
	 * @param dom The DOM to apply the XPath expression to.
	 * @return The object represented by the content of the XPath expression.
	 * @throws XPathExpressionException
	 */
	public String getNodeContent (Node dom) throws XPathExpressionException 
	{
		String resource = null;
		Object result = null;
		try {	
			// The result types are tried in order NODESET, STRING, NUMBER, and a failure of the
			// last one propagates. A number comes back through Double.toString, so 3 becomes
			// "3.0".
			result = compiled.evaluate(dom, XPathConstants.NODESET);
		}catch(XPathExpressionException e) {
			Trace.debug("XPath does not return a NODESET, check for STRING");
			try {
				result = compiled.evaluate(dom,XPathConstants.STRING);
				Trace.debug("XPath returns a STRING");
				resource = (String)result;
			} catch(XPathExpressionException e2) {
				Trace.debug("XPath does not return a STRING, check for NUMBER");
				result = compiled.evaluate(dom,XPathConstants.NUMBER);
				Trace.debug("XPath does return a NUMBER");
				Double num =  (Double)result;
				resource = num.toString();
				
			}
		}
		// Only node-set results reach processXPathResult, and an empty node set throws there.
		if (result instanceof NodeList)
			resource = this.processXPathResult((NodeList)result);
		if (Trace.isDebugEnabled())
			Trace.debug("XPathExecutor.getNodeContent: The string found by the XPATH expression is :" + resource);
	
		return resource;
	}
	
	 /* PRIVATE 
	 * analyses the nodelist and returns a String
	 * A node list will contain one node if there is a match with the 
	 * expression following an XPath search. A node list might also contain 
	 * an XML document.
	 * 
	 * if there is an instance of a Text node then the content of the node is returned.
	 * 
	 * if there is an attribute node then its trimmed value is returned.
	 * 
	 * if there is an element node then the content of its child text nodes is 
	 * concatenated and returned with all white space removed.
	 * 
	 */
	private String processXPathResult(NodeList nodeList) throws XPathExpressionException {
		// Returns the first non-blank value, trimmed. An attribute ends the search even when its
		// value is blank. Node types other than text, attribute and element leave the result
		// unchanged, so it can be null. If every value is blank, the last blank value is returned.
		String resource = null;	
		
		int length = nodeList.getLength();
		if (length <= 0)
		{
			throw new XPathExpressionException("XPathExecutor.getNodeContent: No nodes returned by XPath");		  
		}
		else
		{
			Node resourceNode;
		
			for (int i=0;i<length;i++)
			{
				resourceNode = nodeList.item(i);
			
				int type = resourceNode.getNodeType();
				if (type == Node.TEXT_NODE)
				{
					resource = resourceNode.getNodeValue();
				}
				// Attribute node
				else if (type == Node.ATTRIBUTE_NODE)
				{
					resource = ((Attr)resourceNode).getValue();
					if (resource != null)
					{					    	
						resource = resource.trim();					 
					}
					break;
				}
				else if (type == Node.ELEMENT_NODE)
				{
					// Only direct text children count. Each is trimmed and then joined, so " ab ",
					// <x/>, " cd " gives "abcd".
					StringBuffer buf = new StringBuffer();
					NodeList children = resourceNode.getChildNodes();
					int count = children.getLength();
					for (int j = 0; j < count; ++j) {
						Node child = children.item(j);
						if (child.getNodeType() == Node.TEXT_NODE)  {
							buf.append(child.getNodeValue().trim());
						}
					}
					String base64 = buf.toString();
					resource =  StringUtil.removeWhiteSpaces(base64);
				}
				// A blank value does not stop the loop, so a later node can still supply the
				// content.
				if(resource != null && resource.trim().length()!= 0) {
					resource = resource.trim();
					break;
				}

			}
		}
		return resource;
	}
	
	/** Execute the XPathExpression and return it as a string
	 * @param dom The DOM to apply the XPath expression to.
	 * @return The object represented by the content of the XPath expression.
	 * @throws XPathExpressionException
	 */
	public String getStringFromXPath(Node dom) throws XPathExpressionException 
	{
		Object result =  compiled.evaluate(dom,XPathConstants.STRING);
		return (String)result;
	}
	
	/**
	 * Run the XPath and return the serialised form
	 * @param dom
	 * @return the serialized string
	 * @throws XPathExpressionException
	 */
   	public String getSerialisedNodes (Node dom) throws XPathExpressionException {
		String resource = null;
		// Each selected node is serialised on its own as utf-8, and the results are joined with no
		// separator.
		Object result = compiled.evaluate(dom, XPathWrapper.SELECT);
		
		NodeList nodeList = (NodeList) result;
		int length = nodeList.getLength();
		
		if (length <= 0) {
			throw new XPathExpressionException("XPathExecutor.getSerialisedNodes: No nodes returned by XPath");		  
		}
		
		StringBuffer serialised = new StringBuffer("");
		
		for (int i=0;i<length;i++) {
			try {
				serialised.append(XMLUtils.serialise(new DOMSource(nodeList.item(i)),"utf-8", true));
				
			} catch (TransformerException e) {
				Trace.error(e);

				// The cause is only logged and is not attached to the exception that is thrown.
				throw new XPathExpressionException("XPathExecutor.getSerialisedNodes: Failed to serialise node");
			}
			
			
		}
		resource = serialised.toString();
		
		if (Trace.isDebugEnabled())
			Trace.debug("XPathExecutor.getSerialisedNodes: The string found by the XPATH expression is :" + resource);

		return resource;
	}

}
