/*
 * Compiles XPath expressions through one static XPathFactory created on first use, binding the
 * caller's namespace context so prefixed names in the expression resolve.
 */
package com.fenlefen.common.util;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.transform.ErrorListener;
import javax.xml.transform.SourceLocator;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

public class XPathWrapper {
	static XPathFactory xpathFactory;

	/**
	 * NODESET return type for evaluating compiled expressions that select node lists.
	 */
	public static QName SELECT = XPathConstants.NODESET;
	
	public static XPathExpression compile(String expression, SourceLocator locator, NamespaceContext namespaces, ErrorListener errorListener) throws XPathExpressionException { 
		if (xpathFactory == null)
			xpathFactory = XPathFactory.newInstance();
		// A new XPath per call keeps each namespace context separate from the others.
		XPath xp = xpathFactory.newXPath();
		xp.setNamespaceContext(namespaces);
		return xp.compile(expression);
	}
}
