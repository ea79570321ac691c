package com.fenlefen.common.util;

import com.fenlefen.common.FenlefenException;
import com.fenlefen.trace.Trace;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class XMLUtil 
{  
    
    /* getAttributeValue (Element,String)
     * --------------------------
     * Returns the value of the given attribute will return null
     * if the attribute is not defined.
     */
    public static String getAttributeValue(Element e, String attr)
    {
        String str;

        // DOM returns "" for an absent attribute, so absent and empty both give null.
        if((str=e.getAttribute(attr))!=null && str.length()>0) {
            return str;        	
        } else {
        	return null;
        }
    }

    /**
     * Searches direct children only, matching by local name; this is null for elements built
     * without namespaces, and such elements never match. The matched element's direct child node
     * values, comments included, are joined and trimmed. If no child matches, an exception is
     * thrown.
     */
    public static String getElementContents(Element parent, String elemname) throws FenlefenException {
        NodeList nodelist;
        String value;
        Element e;
        Node n;

        if((nodelist=parent.getChildNodes())!=null) {

            for(int i=0; i<nodelist.getLength(); i++) {     // check each node
                n = nodelist.item(i);

                if(!(n instanceof Element)) continue;       // is it element?
                else e = (Element)n;
                
                String name = e.getLocalName();             // check the name
                if(name!=null&&name.equals(elemname)) {     // if it is required element extract contents
                    StringBuffer buf = new StringBuffer();
                    
                    // The outer counter and list are reused here. This is only harmless because
                    // the method returns straight after.
                    for(nodelist=e.getChildNodes(),i=0; nodelist!=null && i<nodelist.getLength(); i++) {
                        value = nodelist.item(i).getNodeValue();     // slightly drastic, but works!
                        if(value!=null) {
                            buf.append(value);
                        }
                    }
                    
                    return buf.toString().trim();
                }
            }
        }

        throw new FenlefenException("Expected child element "+elemname+" under element "+parent.getLocalName());
    }


	public static String getAttribute(NamedNodeMap attrs, String name)
	{
		return getAttribute(attrs, name, "");
	}

	public static String getAttribute(NamedNodeMap attrs, String name, String defaultValue)
	{
		String value;

		Attr attr=(Attr)attrs.getNamedItem(name);
		if(attr!=null) {
			value=attr.getValue();
			// Present values are trimmed; the default is returned as given.
			return value.trim();
		} else {
			return defaultValue;
		}
	}


	public static Integer getIntegerAttribute(NamedNodeMap attrs, String name)
	{
		// A missing attribute yields "", which fails integer parsing with NumberFormatException.
		return new Integer(getAttribute(attrs, name));
	}

	/**
	 * Gets the text contents of a node.
	 * @param node the node from which the contents should be found.
	 * @return the trimmed text of the first child of the node.
	 */
	public static String getText(Node node)
	{
		// The first child must be a Text node. Otherwise this throws ClassCastException, or
		// NullPointerException when there are no children.
		Text text = (Text)node.getFirstChild();
		return text.getData().trim();
	}

	/**
	 * Returns all text contained in an element.
	 * @param element the element from which text should be taken.
	 * @return all text being exhibited by the element.
	 */
	public static String getElementContent( Element element )
	{
		StringBuffer content = new StringBuffer();
		NodeList children = element.getChildNodes();
		for ( int i = 0; i < children.getLength(); i++ )
		{
			Node node = children.item( i );
			// Only plain text children count; CDATA sections have a different node type and are
			// skipped.
			if ( node.getNodeType() == Node.TEXT_NODE )
			{
				content.append( node.getNodeValue() );
			}
		}
		return content.toString().trim();
	}

	public static Element createElement(Document document, String name, String nsPrefix, String namespace)
	{
		if( null == document ) 
		{
			return null;
		}

		StringBuffer qname = new StringBuffer(nsPrefix);
		// The prefix is always joined with ':', so an empty prefix gives ":name".
		qname.append(':');
		qname.append(name);
		return document.createElementNS( namespace, qname.toString() );
	}

	/**
	 * Creates a text node holding a newline followed by the given number of spaces
	 */
	public static Text createNewLineTextNode(Document document, int indent) 
	{
		StringBuffer str = new StringBuffer("\n");
		for(int i=0; i<indent; i++) 
		{
			str.append(' ');
		}
		return document.createTextNode(str.toString());
	}

	/**
	 * Gets the first element child of a node
	 */
	public static Element getFirstElementChild(Node node)
	{
		NodeList childNodes = node.getChildNodes();
		for(int i=0; i<childNodes.getLength(); i++) {
			if(childNodes.item(i).getNodeType()==Node.ELEMENT_NODE) {
				return (Element)childNodes.item(i);
			}
		}
		return null;
	}

	private static final String BLANK_SPACE="                                                            ";

	/** given a properly indented string (containing \\n), indents each line,
	 *  including the first, with the given number of spaces
	 */
	public static String createTextBlock(String data, int indent) {
		try {
		    StringBuffer buf = new StringBuffer();

		    StringReader reader = new StringReader(data);
		    BufferedReader buffer = new BufferedReader(reader);
		    String line = null;
		    // indent must lie between 0 and the length of BLANK_SPACE, or substring throws. That
		    // exception is not caught below.
		    String space = BLANK_SPACE.substring(0, indent);
		    boolean first=true;
		    
		    // readLine accepts \n, \r and \r\n. Lines are rejoined with \n only, and a trailing
		    // line break is dropped.
		    while ((line = buffer.readLine()) != null) {
			if(!first) {
			    buf.append('\n');				
			}			
			buf.append(space);
			buf.append(line);
			
			first=false;
		    }
		    return buf.toString();
		}
		catch (IOException e) {
		    Trace.error(e);
		}
		
		return data;
	}
}
