package com.fenlefen.common.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class XMLUtil  {

   static final Logger logger = LoggerFactory.getLogger(XMLUtil.class);
   

   /**
    * Gets the value of the attribute with the particular name from the element.
    * Returns null if nothing is found.
    */
   public static String getAttributeValue(Element element, String attribute) {
      // DOM returns "" for an absent attribute, so absent and empty attributes both come back as
      // null.
      String value = element.getAttribute(attribute);
      if (value != null && value.length() > 0)
         return value;
      else
         return null;
   }
   
   /**
    * Looks into the child elements of the given parent, for one that is name elemname and 
    * return the contents of that child element, trimmed of leading and trailing whitespace.
    * It finds the first child. It does not check for several or peel off sub-children.
    * 
    * Throws a RuntimeException if it does not find one that matches properly.
    */
   public static String getElementContents(Element parent, String elemname) {
      NodeList nodes = parent.getChildNodes();
      for (int i=0; nodes!=null && i<nodes.getLength(); i++) {
         if (nodes.item(i) instanceof Element) {
            Element e = (Element) nodes.item(i);
            // getLocalName is null for elements created without namespace support, so such
            // elements never match.
            String name = e.getLocalName();
            if (name!=null && name.equals(elemname)) {
               StringBuffer buf = new StringBuffer();
               // The outer loop's nodes and i are reused here; this works only because the method
               // returns straight after.
               nodes = e.getChildNodes();
               for (i=0; nodes!=null && i<nodes.getLength(); i++) {
                  // Only direct children are read: child elements have a null node value and add
                  // nothing, while comment and CDATA text is included.
                  String val = nodes.item(i).getNodeValue();
                  if (val != null) {
                     buf.append(val);
                  }
               }
               return buf.toString().trim();
            }
        }
      }
      throw new RuntimeException("Expected child element "+elemname+" under element "+
                                 parent.getLocalName());
   }

   /**
    * Gets the value of attr or returns an empty string ("").
    */
   public static String getAttribute(NamedNodeMap attrs, String name) {
      return getAttribute(attrs, name, "");
   }
   
   /**
    * Gets the value of attr or returns the defaultValue
    */
   public static String getAttribute(NamedNodeMap attrs, String name, String defaultValue) {
      Attr attr = (Attr) attrs.getNamedItem(name);
      if (attr != null) {
         String value = attr.getValue();
         return value.trim();
      }
      else {
         return defaultValue;
      }
   }

   /**
    * Gets the value of attr into an integer. If the value does not exist, a NumberFormatException is thrown.
    */
   public static Integer getIntegerAttribute(NamedNodeMap attrs, String name) {
      // A missing attribute becomes "" and so throws NumberFormatException; surrounding whitespace
      // is trimmed first, so " 42 " gives 42.
      return new Integer(getAttribute(attrs, name));
   }

   /**
    * Gets the text of the node's first child, and returns it trimmed.
    */
   public static String getText(Node node) {
      // The first child must be a Text node (CDATASection qualifies); any other node type throws
      // ClassCastException, and a childless node throws NullPointerException.
      Text text = (Text) node.getFirstChild();
      return text.getData().trim();
   }

   public static String getElementContent(Element element) {
      StringBuffer content = new StringBuffer();
      NodeList children = element.getChildNodes();
      for (int i = 0; i < children.getLength(); i++) {
         Node node = children.item(i);
         // Unlike getElementContents, CDATA sections and comments are skipped here because only
         // TEXT_NODE children are read.
         if (node.getNodeType() == Node.TEXT_NODE) {
            content.append(node.getNodeValue());
         }
      }
      return content.toString().trim();
   }
      
   /**
    * Creates (and returns) an element, fully qualified as nsPrefix:name, using the namespace
    * URI (ns).
    */
   public static Element createElement(Document document, String name, String nsPrefix, String namespace) {
      if (null == document) {
         return null;
      }

      // e.g. prefix "enc" and name "EncryptedData" give "enc:EncryptedData".
      StringBuffer qname = new StringBuffer(nsPrefix);
      qname.append(':');
      qname.append(name);

      return document.createElementNS(namespace, qname.toString());
   }


   /**
    * Create a new text node holding a newline followed by indent spaces.
    */
   public static Text createNewLineTextNode(Document document, int indent) {
      StringBuffer str = new StringBuffer("\n");
      for (int i=0; i<indent; i++) {
         str.append(' ');
      }
      return document.createTextNode(str.toString());
   }
   
   
   /**
    * Returns the first element child of a node. This is useful where you know
    * there is an element child but perhaps not precisely where.
    * @param node the node to inspect
    * @return Element the element child, or null if the node has no element children
    */
   public static Element getFirstElementChild(Node node) {
      NodeList childNodes = node.getChildNodes();
      for (int i=0; i<childNodes.getLength(); i++) {
         if (childNodes.item(i).getNodeType()==Node.ELEMENT_NODE) {
        	 return (Element) childNodes.item(i);
         }
      }

      return null;
   }

   /**
    * Takes a large blob of text and splits it into lines, indents each and rebuilds
    * it as a single text block to embed in xml
    * @param data
    * @param indent
    * @return
    */
   public static String createTextBlock(String data, int indent) {
      try {
         StringBuffer buf = new StringBuffer();
         StringReader reader = new StringReader(data);
         BufferedReader buffer = new BufferedReader(reader);
         String line = null;
         // indent must be between 0 and 60, the length of the blank string, or substring throws
         // StringIndexOutOfBoundsException.
         String space = "                                                            ".substring(0, indent);
         boolean first = true;
         // readLine accepts \n, \r or \r\n, while the output always uses \n and drops a trailing
         // line break, e.g. "a\r\nb\n" with indent 2 gives "  a\n  b".
         while ((line = buffer.readLine()) != null) {
            // No newline before the first line.
            if (!first) {
               buf.append('\n');               
            }
            buf.append(space);
            buf.append(line);
            first = false;
         }

         return buf.toString();
      } catch (IOException e){
         throw new RuntimeException(e);
      }

   }
   
   private static final String BLANK_SPACE = "                                                            ";
   private static final String LESS_THAN = "&lt;";
   private static final String GRTR_THAN = "&gt;";
   private static final String APOS = "&apos;";
   private static final String AMP = "&amp;";
   private static final String QUOT = "&quot;";
   private static final String CR = "&#xD;";
   private static final String LF = "&#xA;";
   private static final String TAB = "&#x9;";
   
   /**
    * xml escape for non-abbreviated expressions. Escapes for <,  >, &, ', " and tab, line feeds and carriage returns.
    * @param data
    * @return
    */
   public static String escape(String data) {
      // Null and empty input are returned unchanged. Each character is escaped independently, so
      // already escaped text is escaped again: "&lt;" becomes "&amp;lt;".
      if ((data == null) || (data.length() == 0))
         return data;
      StringBuffer b = new StringBuffer(data.length());
      
      for (int i=0 ; i<data.length() ; i++) {
         switch (data.charAt(i)) {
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
            case '&': 
               b.append(AMP);
               break;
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
      }      
      
      return b.toString();
   }
   
   /**
    * xml unescape for non-abbreviated expressions. Unescapes <,  >, &, ', " and tab, line feeds and carriage returns.
    * @param data
    * @return
    */
   public static String unescape(String data) {
      if ((data == null) || (data.length() == 0))
         return data;
 
      // Only these eight entities are decoded; other named or numeric references are left as they
      // are.
      if (data.contains(LESS_THAN)) {
         data = data.replace(LESS_THAN, "<");
      }
      
      if (data.contains(GRTR_THAN)) {
         data = data.replace(GRTR_THAN, ">");
      }
      
      if (data.contains(APOS)) {
         data = data.replace(APOS,"'");    
      }
      
      if (data.contains(QUOT)) {
         data = data.replace(QUOT,"\"");    
      }
      
      if (data.contains(CR)) {
         data = data.replace(CR,"\r");
      }
      
      if (data.contains(LF)) {
         data = data.replace(LF,"\n");    
      }   
      
      if (data.contains(TAB)) {
         data = data.replace(TAB,"\t");    
      }
      
      // This must be done last, or AMP will muck up other entities here to unescape
      if (data.contains(AMP)) {
         // Round trip example: escape("&lt;") is "&amp;lt;", and decoding that here last gives
         // back "&lt;".
         data = data.replace(AMP,"&");    
      }
      
      return data;
   }
}
