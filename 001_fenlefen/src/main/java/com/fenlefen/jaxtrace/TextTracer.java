/*
 * Gives text nodes a Text-typed wrapper, inheriting every behavior from NodeTracer.
 */
package com.fenlefen.jaxtrace;

import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class TextTracer extends NodeTracer implements Text
{	
	TextTracer(DocumentTracer doc, Node impl)
	{
		super(doc, impl);
	}    
}
