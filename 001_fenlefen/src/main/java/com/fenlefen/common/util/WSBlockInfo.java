/*
 * Wraps one WS-Security header element and reads values out of it through the DOM API. The
 * constructor stores the element, its namespace and the matching utility namespace, then validates
 * any Timestamp child against a drift allowance from system settings, so an invalid timestamp
 * makes construction fail. Lookups come in two kinds: namespaced searches over all descendants
 * that return the first match or null, and utility lookups over direct children that throw when a
 * name matches in the wrong namespace. Most of the value and attribute readers build on these and
 * turn a missing item into an exception.
 */
package com.fenlefen.common.util;

import com.fenlefen.common.Constants;
import com.fenlefen.common.DefaultNamespace;
import com.fenlefen.common.FenlefenException;
import com.fenlefen.dwe.SystemSettings;
import com.fenlefen.trace.Trace;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WSBlockInfo implements Constants
{
  private Element wsBlock;
  private int wsBlockNumber;
  private String wsNamespace;
  /**
   * Derived from the block namespace in the constructor; every utility element or attribute found
   * by local name must carry exactly this URI or the lookup throws.
   */
  private String wssuNamespace;
  
  // checked timestamp
  private Timestamp timestamp;

  
  public WSBlockInfo (Element wsBlock, String ns) throws FenlefenException
  {
    this(wsBlock, 0, ns);
  }
  
  /**
   * The drift setting is read in seconds and scaled to milliseconds, so a setting of 300 gives
   * 300000; because the check runs inside the constructor, a caller never receives an instance
   * whose timestamp failed validation.
   */
  public WSBlockInfo (Element wsBlock, int wsBlockNumber, String ns) 
    throws FenlefenException
  {
    this.wsBlock = wsBlock;
    this.wsBlockNumber = wsBlockNumber;
    this.wsNamespace = ns;
    this.wssuNamespace = DefaultNamespace.getWSSEUtilityNamespace(ns);
    
    int maxTokenAgeMilli = SystemSettings.getInstance().
                              getIntegerSetting("tokenDriftTimeSecs") * 1000;
    checkTimeStamp(maxTokenAgeMilli);
  }

  
  private void checkTimeStamp(long driftTime) throws FenlefenException
  {
    Element parent = wsBlock;
    if (parent == null) {
      Trace.debug("No parent for the WS block so no need to check the timestamp");
      return;
    }
    
    // check timestamp if there is one
    Element timestamp = getWSUtilityElement(parent, "Timestamp");
    if (timestamp == null) {
      Trace.debug("No <Timestamp> element in WS block, timestamp validation not needed");
      return;
    }

    Trace.debug("<Timestamp> element in WS block, timestamp validation needed");
    // Created and Expires must be direct children in the utility namespace; a same-named child in
    // another namespace throws here instead of being ignored.
    Element created = getWSUtilityElement(timestamp, "Created");
    Element expires = getWSUtilityElement(timestamp, "Expires");            
    String createdStr = (created==null) ? null : getWSElementValue(created);
    String expiredStr = (expires==null) ? null : getWSElementValue(expires);   

    // Run the check if we have valid values
    if (createdStr==null || expiredStr==null || createdStr.length()<=0 || expiredStr.length()<=0 ) {
      // A missing or empty Created or Expires skips validation with only a trace message, and the
      // Timestamp below is still recorded with those null or empty strings.
      Trace.debug("Unable to validate the timestamp - Created: " + createdStr +  " Expires: " + expiredStr);
    }
    else {
      // DateUtility decides validity from both strings and the drift in milliseconds; a false
      // result aborts construction of the whole object.
      boolean timestampValid = DateUtility.isTimeStampValid(createdStr, expiredStr, driftTime);
      if (!timestampValid) {
        throw new FenlefenException("The WS-Security Block has an invalid timestamp");
      }
    }
    // Id is optional and comes back null when absent, but an Id attribute in a foreign namespace
    // throws.
    String id = getWSUtilityAttributeValue(timestamp, "Id");
    this.timestamp = new Timestamp(id, createdStr, expiredStr);
  }
  
  /**
   * Null when there is no block or no Timestamp child; otherwise it holds the Id, Created and
   * Expires text, even when those could not be checked.
   */
  public Timestamp getTimestamp()
  {
    return timestamp;
  }
  
  public Element getWSBlock()
  {
    return wsBlock;
  }
  
  public int getWSBlockNumber()
  {
    return wsBlockNumber;
  }
  
  public String getWSNamespace()
  {
    return wsNamespace;
  }
  
  public String getWSSUNamespace()
  {
    return wssuNamespace;
  }
  
  // Parent element must exist otherwise we throw an exception
  public Element getWSElementFromParent(String parent, String element) 
    throws FenlefenException
  {        
    // The parent is the first descendant of the block with that name in the block namespace, and
    // the child is then searched anywhere beneath it in the same namespace.
    Element parentElem = getWSElement(wsNamespace, parent);
    if (parentElem == null) {
      throw new FenlefenException("No element '" + parent + "' found in the WS Block "); 
    }
    
    return getWSElement(parentElem, element);
  }                
  
  public Element getWSElement(Element parentElem, String element) 
  {        
    return getWSElement(parentElem, wsNamespace, element);
  }
  
  public Element getWSElement(Element parentElem, String namesp, String element) 
  {        
    // getElementsByTagNameNS searches all descendants in document order, not just children, so a
    // deeper element with the same name can be returned; the first item wins.
    NodeList elementsList = parentElem.getElementsByTagNameNS(namesp, element);
    
    // check that we have elements
    if (elementsList.getLength() > 0) {
      // We have some nodes so check to make sure its a element 
      Object obj = elementsList.item(0);
      if (obj instanceof Element) {
        return (Element)obj;
      }
    }
    
    return null;
  }                

  public Element getWSElement(String element) 
  { 
    return getWSElement(wsNamespace, element);
  }
  
  
  // return null if no element exists
  public Element getWSElement(String namesp, String element) 
  {      
    // A missing block or namespace yields null rather than an exception; the value readers then
    // turn that null into their own not-found error.
    if (wsBlock == null || namesp == null) {
      return null;
    }
    
    return getWSElement(wsBlock, namesp, element);
  }
  
  
  // returns null if there is no such child element
  public Element getWSUtilityElement(Element element, String localname) throws FenlefenException
  {    
    Node node = getWSUtilityNode(element, localname, Node.ELEMENT_NODE);
    if (node == null) {
      return null;
    }
    // The cast holds because getWSUtilityNode only returns nodes of the requested ELEMENT_NODE
    // type.
    return (Element)node;
  }

  // Returns null if there is no such attribute; it must be in the utility ns
  public String getWSUtilityAttributeValue(Element element, String attribName) 
    throws FenlefenException
  {    
    Attr attr = getWSUtilityAttribute(element, attribName); 
    if (attr == null) {
      return null;
    }
    return attr.getValue();
  }
  
  // Returns null if there is no such attribute; it must be in the utility ns
  public Attr getWSUtilityAttribute(Element element, String attribName) 
    throws FenlefenException
  {    
    // Matching is by local name alone, so the first attribute with that name is taken whatever its
    // namespace and must then pass the utility namespace check.
    NamedNodeMap attributes = element.getAttributes();
    for (int i=0, count=attributes.getLength(); i < count; i++) {
      Node child = attributes.item(i);
      String localName = child.getLocalName();
      if (localName != null && localName.equals(attribName)) {
        checkWSUtilityNamespace(child);
        return (Attr) child;
      }
    }
    return null;
  }

  // We check that the ns is in the utility domain otherwise we throw an exception
  public void checkWSUtilityNamespace(Node node)
    throws FenlefenException
  {
    String utilityNamespace = node.getNamespaceURI();
    // A node with no namespace also fails, since only an exact match with the utility namespace
    // returns normally.
    if (utilityNamespace != null && utilityNamespace.equals(wssuNamespace)) {
      return;
    }
    
    throw new FenlefenException("The utility namespace of the node " + node.getLocalName() + 
 " is '" + utilityNamespace + "' but it should be '" + wssuNamespace + "'");
  }
  
  // The node must be a child of the Element passed in and 
  // it must be in the namespace of the utility namespace
  // only returns the first matching node
  private Node getWSUtilityNode(Element element, String nodeName, int type) throws FenlefenException
  {
    // Only direct children are scanned, unlike getWSElement; the first one whose type and local
    // name match is namespace-checked and returned, so later siblings are never considered.
    NodeList children = element.getChildNodes();
    for (int i=0, count=children.getLength(); i < count; i++) {
      Node child = children.item(i);
      if (child.getNodeType() == type) {
      	String localName = child.getLocalName();
        if (localName != null && localName.equals(nodeName)) {
           checkWSUtilityNamespace(child);
           return child;
          } 
        }
    }
    return null;
  }
  
  public String getWSUtilityElementValue(String element, String localname) throws FenlefenException
  {
    // The outer element may sit anywhere in the block namespace, while the utility element must be
    // its direct child; either one missing throws.
    Element wsElement = getWSElement(element);
    if (wsElement == null) {
        throw new FenlefenException("No element " + element + " found in WS block");
    }
    Element elem = getWSUtilityElement(wsElement, localname);
    if (elem == null) {
        throw new FenlefenException("No WS utility element " + localname + " found for the Element " + element);
    }
    return getWSElementValue(elem);
  }
  
  public String getWSUtilityElementValue(Element parent, String element) throws FenlefenException
  {
    Element elem = getWSUtilityElement(parent, element);
    if (elem == null) {
        throw new FenlefenException("No WS utility element " + element + " found for the Element " + parent.getNodeName());
    }
    return getWSElementValue(elem);
  }

  public String getWSElementValue(String namesp, String element) throws FenlefenException
  {
    Element elem = getWSElement(namesp, element);
    if (elem == null) {
        throw new FenlefenException("Element '" + element + "' in namespace " + namesp + "not found in the WS block");
    }
    return getWSElementValue(elem);
  }
  
  public String getWSElementValue(Element parentElem, String element) throws FenlefenException
  {
    Element elem = getWSElement(parentElem, element);
    if (elem == null) {
      throw new FenlefenException("Element '" + element + "' not found in element " + parentElem.getTagName());   
    }
    return getWSElementValue(elem);
  }  

  public String getWSElementValue(String element) throws FenlefenException
  {
    return getWSElementValue(wsNamespace, element);
  }    
  
  public String getWSElementValue(Element elem) 
  {
    // Each direct text child is trimmed before joining, so text " ab ", a nested element, then "
    // cd " yields "abcd"; text inside nested elements and CDATA sections is left out, and an
    // element with no text gives an empty string.
    StringBuffer buf = new StringBuffer();
    
    NodeList children = elem.getChildNodes();
    for (int i=0, count=children.getLength(); i < count; i++) {
      Node child = children.item(i);
      if (child.getNodeType() == Node.TEXT_NODE) {
        buf.append(child.getNodeValue().trim());
      }
    }
    return buf.toString();
  } 

  public String getAttributeValue(String element, String attribName) throws FenlefenException
  {
    return getAttributeValue(wsNamespace, element, attribName);
  }  

  public String getAttributeValue(String namesp, String element, String attribName) throws FenlefenException
  {
    // With no block this returns null instead of throwing, unlike the element-not-found case
    // below.
    if (wsBlock == null) {
      return null;
    }
    
    Element elem = getWSElement(namesp, element);
    if (elem == null) {
        throw new FenlefenException("Element '" + element + "' in namespace " + namesp + "not found in the WS block");
    }
    
    return getAttributeValue(elem, attribName);
  }
  
  public String getAttributeValue(Element elem, String attribName) throws FenlefenException
  {
    return getAttributeValue(elem, attribName, null);
  } 
  
  public String getAttributeValue(Element elem, String attribName, String attribNamespace) throws FenlefenException
  {
    String value = null;
    // An empty namespace is treated like null and falls back to a lookup by qualified name.
    if (attribNamespace!=null && !attribNamespace.equals(""))
    {
      value = elem.getAttributeNS(attribNamespace, attribName);
    }
    else
    {
      value = elem.getAttribute(attribName);
    }
    
    // DOM returns an empty string for an absent attribute, so an attribute present with an empty
    // value is reported as not found too.
    if (value == null || value.length() == 0) {
      throw new FenlefenException("Attribute '" + attribName + "' not found for element '" + elem.getLocalName() + "' in the WS block");
    }
    return value;
  }

  public String getWSElementLocaName(Element parentElem, String element) throws FenlefenException
  {
    if (parentElem == null) {
      throw new FenlefenException("No parent element passed " + element);
    }
    Element elem = getWSElement(parentElem, element);
    return getWSElementLocalName(elem);
  }
    
  public String getWSElementLocalName(Element elem)
  {
    // Returns the element's prefix, or an empty string when it has none; for wsse:Security the
    // result is "wsse".
    String prefix = elem.getPrefix();
    if (prefix == null) {
      prefix = "";
    }
    return prefix;
  }
  
  
  /**
   * Searches from the whole block using the block namespace.
   */
  public String getWSElementLocaName(String element) throws FenlefenException
  {
    return getWSElementLocaName(wsBlock, element);    
  }

}
