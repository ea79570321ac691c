/*
 * Declares a traced node as a DOM Element, adding no methods.
 */
package com.fenlefen.jaxtrace;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ElementTracer extends NodeTracer implements Element
{	
	ElementTracer(DocumentTracer doc, Node impl)
	{
		super(doc, impl);
	}    
}
