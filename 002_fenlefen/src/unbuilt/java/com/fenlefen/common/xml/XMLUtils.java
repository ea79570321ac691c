/*
 * Static DOM helpers for building and parsing documents through XmlParserCache, serialising nodes
 * with a cached Transformer, escaping text, and collecting namespace declarations. The namespace
 * helpers build on each other. getNamespaces reads the xmlns attributes of one element, and
 * getInScopeNamespaces walks up through the ancestors. getUndefinedNamespaces compares the
 * prefixes used in a subtree with those declared inside it and above it, so that
 * addUndefinedNamespaces can copy the missing declarations onto the node.
 * getInclusiveNamespacesPrefixList lists the in-scope prefixes that the element does not itself
 * visibly use.
 */
package com.fenlefen.common.xml;

import com.fenlefen.common.FenlefenException;
import com.fenlefen.jaxprovider.libxml.NodeImpl;
import com.fenlefen.trace.Trace;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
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
import org.xml.sax.SAXException;

public class XMLUtils {
  static final String XMLNS = "xmlns";

  static final String DTD_NOT_ALLOWED = "A DTD is not allowed in the incoming message";

  private static final String LESS_THAN = "&lt;";

  private static final String GRTR_THAN = "&gt;";

  private static final String APOS = "&apos;";

  private static final String AMP = "&amp;";

  private static final String QUOT = "&quot;";

  private static final String CR = "&#xD;";

  private static final String LF = "&#xA;";

  private static final String TAB = "&#x9;";

  public static Document newDocument() {
    return XmlParserCache.newDocument();
  }

  /**
   * Writes UTF-8 output and keeps the XML declaration.
   */
  public static String serialise(Node node) throws TransformerException {
    return serialise(new DOMSource(node), "UTF-8", false);
  }

  /**
   * The encoding and declaration properties are set on the transformer from XmlTransformerCache
   * before each transform. A null encoding leaves the transformer's current encoding in place, and
   * that setting is read back to decode the bytes.
   */
  public static String serialise(DOMSource source, String encoding, boolean omitXMLDeclaration) throws TransformerException {
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    XmlTransformerCache.CachedTransformer cachedXformer = XmlTransformerCache.get();
    Transformer transformer = cachedXformer.transformer;
    if (encoding != null)
      transformer.setOutputProperty("encoding", encoding); 
    transformer.setOutputProperty("omit-xml-declaration", omitXMLDeclaration ? "yes" : "no");
    transformer.transform(source, new StreamResult(os));
    try {
      // Decodes the bytes with the same encoding the transformer wrote them in. An unknown
      // encoding name is rethrown as a TransformerException.
      return os.toString(encoding != null ? encoding : transformer.getOutputProperty("encoding"));
    } catch (UnsupportedEncodingException uee) {
      throw new TransformerException(uee);
    } 
  }

  /**
   * Every parse failure is logged and wrapped in a FenlefenException; invalid XML also logs a
   * fixed message.
   */
  public static Document parseURL(String urlString) throws FenlefenException {
    try {
      return XmlParserCache.getDocument(urlString);
    } catch (ParserConfigurationException e) {
      Trace.error(e);
      throw new FenlefenException(e);
    } catch (SAXException e) {
      Trace.error("The message contains invalid XML");
      Trace.error(e);
      throw new FenlefenException(e);
    } catch (IOException e) {
      Trace.error(e);
      throw new FenlefenException(e);
    } 
  }

  /**
   * The validateDTD modes are: null, empty or "validate" (any case) parse with validation;
   * "ignore" parses without it; "block" rejects input containing a DOCTYPE and otherwise parses
   * without validation. Any other value validates.
   */
  public static Document parse(String xml, String validateDTD) throws FenlefenException {
    if (validateDTD == null || validateDTD.length() == 0 || validateDTD.equalsIgnoreCase("validate"))
      return parse(xml, true); 
    if (validateDTD.equalsIgnoreCase("ignore"))
      return parse(xml, false); 
    if (validateDTD.equalsIgnoreCase("block")) {
      if (checkDTDExists(xml))
        throw new FenlefenException("A DTD is not allowed in the incoming message"); 
      return parse(xml, false);
    } 
    return parse(xml, true);
  }

  /**
   * Scans the text without parsing it and returns true when "<!DOCTYPE" occurs. The exception is a
   * DOCTYPE starting at index 2 or later with "<![CDATA[" before it: "<a><![CDATA[<!DOCTYPE"
   * returns false. A DOCTYPE at index 0 or 1 returns true without checking for CDATA.
   */
  private static boolean checkDTDExists(String xml) {
    int index = xml.indexOf("<!DOCTYPE");
    if (index == -1)
      return false; 
    if (index > 1) {
      String searchForCDATA = xml.substring(0, index);
      int cdataIndex = searchForCDATA.indexOf("<![CDATA[");
      if (cdataIndex != -1)
        return false; 
      return true;
    } 
    return true;
  }

  public static Document parse(String xml, boolean validate) throws FenlefenException {
    try {
      // Passes whether a DOCTYPE is present to the parser cache along with the validate flag.
      return XmlParserCache.getDocument(xml, validate, checkDTDExists(xml));
    } catch (ParserConfigurationException e) {
      throw new FenlefenException(e);
    } catch (SAXException e) {
      Trace.error("The message contains invalid XML");
      throw new FenlefenException(e);
    } catch (IOException e) {
      throw new FenlefenException(e);
    } catch (Throwable t) {
      throw new FenlefenException(t);
    } 
  }

  /**
   * Maps prefix to URI for the declarations on this element only; ancestors are not read. A plain
   * "xmlns" attribute is stored under the key "" and "xmlns:p" under "p". Other attributes are
   * skipped.
   */
  public static Map<String, String> getNamespaces(Element ele) {
    Map<String, String> namespaces = new HashMap<String, String>();
    NamedNodeMap attribs = ele.getAttributes();
    int count = attribs.getLength();
    String prefix = null;
    String local = null;
    String uri = null;
    for (int i = 0; i < count; i++) {
      Attr attribute = (Attr)attribs.item(i);
      String nodeName = attribute.getNodeName();
      int col = nodeName.indexOf(':');
      if (-1 == col) {
        prefix = "";
        local = nodeName;
      } else {
        prefix = nodeName.substring(0, col);
        local = nodeName.substring(col + 1);
      } 
      if (prefix != null)
        if (local.equals("xmlns")) {
          uri = attribute.getNodeValue();
          namespaces.put(prefix, uri);
        } else if (prefix.equals("xmlns")) {
          uri = attribute.getNodeValue();
          namespaces.put(local, uri);
        }  
    } 
    return namespaces;
  }

  /**
   * Walks from node up through its parents. Nearer nodes are visited first and existing keys are
   * never overwritten, so the nearest declaration of each prefix wins. Each element's own prefix
   * and namespace URI are recorded as well, even when it has no xmlns attribute for them.
   */
  public static Map<String, String> getInScopeNamespaces(Node node) {
    Map<String, String> namespaces = new HashMap<String, String>();
    Element element = null;
    // After the first plain xmlns attribute is met on the walk, later default declarations further
    // up are ignored.
    boolean hasDefault = false;
    while (node != null) {
      if (node instanceof Element) {
        element = (Element)node;
        String prefix = element.getPrefix();
        String local = element.getLocalName();
        String qname = element.getNodeName();
        // When the DOM gives no prefix, it is taken from the qualified name, e.g. "soap:Body"
        // gives prefix "soap".
        if (prefix == null) {
          int col = qname.indexOf(':');
          if (col > 0) {
            prefix = qname.substring(0, col);
            local = qname.substring(col + 1);
          } 
        } 
        String uri = element.getNamespaceURI();
        if (uri != null && !uri.equals("") && prefix != null && !namespaces.containsKey(prefix))
          namespaces.put(prefix, uri); 
        NamedNodeMap attribs = element.getAttributes();
        int count = attribs.getLength();
        for (int i = 0; i < count; i++) {
          Attr attribute = (Attr)attribs.item(i);
          String nodeName = attribute.getNodeName();
          int col = nodeName.indexOf(':');
          if (-1 == col) {
            prefix = "";
            local = nodeName;
          } else {
            prefix = nodeName.substring(0, col);
            local = nodeName.substring(col + 1);
          } 
          if (prefix != null)
            if (local.equals("xmlns") && !hasDefault) {
              hasDefault = true;
              uri = attribute.getNodeValue();
              if (!namespaces.containsKey(prefix))
                namespaces.put(prefix, uri);
            } else if (prefix.equals("xmlns")) {
              uri = attribute.getNodeValue();
              if (!namespaces.containsKey(local))
                namespaces.put(local, uri);
            }  
        } 
      } 
      node = node.getParentNode();
    } 
    return namespaces;
  }

  public static Map<String, String> getAllParentNamespaces(Node node) {
    // Starts at the parent, so declarations on the node itself are left out.
    return getInScopeNamespaces(node.getParentNode());
  }

  /**
   * The default namespace is reported as "#default" rather than "", to match the names used by
   * getVisiblyUsedPrefixes.
   */
  public static Set<String> getInScopeNamespacePrefixes(Node node) {
    HashSet<String> prefixes = new HashSet<String>();
    Map<String, String> namespaceMap = getInScopeNamespaces(node);
    String defaultNamespaceUri = namespaceMap.get("");
    if (defaultNamespaceUri != null) {
      namespaceMap.remove("");
      namespaceMap.put("#default", defaultNamespaceUri);
    } 
    for (Iterator it = namespaceMap.keySet().iterator(); it.hasNext(); ) {
      String prefix = (String)it.next();
      prefixes.add(prefix);
    } 
    return prefixes;
  }

  /**
   * Collects the element's own prefix, or "#default" when it has none, plus the prefixes of its
   * prefixed attributes other than namespace declarations. A node that is not an element gives an
   * empty set.
   */
  public static Set<String> getVisiblyUsedPrefixes(Node node) {
    Set<String> visiblyUtilizedPrefixes = new HashSet<String>();
    if (node instanceof Element) {
      Element element = (Element)node;
      String prefix = element.getPrefix();
      String local = element.getLocalName();
      String qname = element.getNodeName();
      if (prefix == null) {
        int col = qname.indexOf(':');
        if (col > 0) {
          prefix = qname.substring(0, col);
          local = qname.substring(col + 1);
        } 
      } 
      if (prefix != null) {
        visiblyUtilizedPrefixes.add(prefix);
      } else {
        visiblyUtilizedPrefixes.add("#default");
      } 
      NamedNodeMap attribs = element.getAttributes();
      int count = attribs.getLength();
      for (int i = 0; i < count; i++) {
        Attr attribute = (Attr)attribs.item(i);
        String nodeName = attribute.getNodeName();
        int col = nodeName.indexOf(':');
        if (-1 != col) {
          prefix = nodeName.substring(0, col);
          local = nodeName.substring(col + 1);
          if (prefix != null)
            if (!local.equals("xmlns") && !prefix.equals("xmlns"))
              visiblyUtilizedPrefixes.add(prefix);  
        } 
      } 
    } 
    return visiblyUtilizedPrefixes;
  }

  /**
   * Returns the in-scope prefixes the node does not visibly use, separated by single spaces. For
   * example, with soap, wsu and #default in scope, a soap:Body element with no prefixed attributes
   * gives "wsu #default", in set iteration order.
   */
  public static String getInclusiveNamespacesPrefixList(Node node) {
    StringBuffer prefixList = new StringBuffer("");
    Set<String> inscopePrefixes = getInScopeNamespacePrefixes(node);
    Set<String> visiblyUsedPrefixes = getVisiblyUsedPrefixes(node);
    Iterator<String> it = inscopePrefixes.iterator();
    boolean first = true;
    while (it.hasNext()) {
      String prefix = it.next();
      if (!visiblyUsedPrefixes.contains(prefix)) {
        if (first) {
          first = false;
        } else {
          prefixList.append(" ");
        } 
        prefixList.append(prefix);
      } 
    } 
    return prefixList.toString();
  }

  /**
   * True only when an attribute named xmlns (any case) lies in the xmlns namespace URI.
   */
  private static boolean hasDefaultNamespace(Element element) {
    NamedNodeMap attrs = element.getAttributes();
    int count = attrs.getLength();
    for (int i = 0; i < count; i++) {
      Attr attribute = (Attr)attrs.item(i);
      if (attribute.getName().equalsIgnoreCase("xmlns") && attribute.getNamespaceURI().equalsIgnoreCase("http://www.w3.org/2000/xmlns/"))
        return true; 
    } 
    return false;
  }

  /**
   * The node must be an Element. Each prefix is added as an xmlns:prefix attribute unless that
   * attribute already exists, and the empty prefix becomes a default xmlns only when none is
   * declared. Existing declarations are never replaced.
   */
  public static Node addNamespacesToNode(Node node, Map<String, String> namespaces) {
    String prefix = null;
    String namespace = null;
    for (Iterator it = namespaces.entrySet().iterator(); it.hasNext(); ) {
      Map.Entry ns = (Map.Entry)it.next();
      prefix = (String)ns.getKey();
      namespace = (String)ns.getValue();
      if (prefix.equals("")) {
        String xmlnsPlusPrefix = "xmlns";
        if (!hasDefaultNamespace((Element)node))
          ((Element)node).setAttributeNS("http://www.w3.org/2000/xmlns/", xmlnsPlusPrefix, namespace); 
        continue;
      } 
      String xmlnsPlusPrefix = "xmlns:" + prefix;
      if (!((Element)node).hasAttribute(xmlnsPlusPrefix))
        ((Element)node).setAttributeNS("http://www.w3.org/2000/xmlns/", xmlnsPlusPrefix, namespace); 
    } 
    return node;
  }

  /**
   * Replaces the five markup characters, CR, LF and tab with references, so "a<b\n" becomes
   * "a&lt;b&#xA;". Null or empty input is returned unchanged.
   */
  public static String escape(String data) {
    if (data == null || data.length() == 0)
      return data; 
    StringBuffer b = new StringBuffer(data.length());
    for (int i = 0; i < data.length(); i++) {
      switch (data.charAt(i)) {
        case '<':
          b.append("&lt;");
          break;
        case '>':
          b.append("&gt;");
          break;
        case '\'':
          b.append("&apos;");
          break;
        case '"':
          b.append("&quot;");
          break;
        case '\r':
          b.append("&#xD;");
          break;
        case '\n':
          b.append("&#xA;");
          break;
        case '\t':
          b.append("&#x9;");
          break;
        case '&':
          b.append("&amp;");
          break;
        default:
          b.append(data.charAt(i));
          break;
      } 
    } 
    return b.toString();
  }

  /**
   * Reverses escape. &amp; is replaced last, so "&amp;lt;" becomes "&lt;" rather than "<".
   */
  public static String unescape(String data) {
    if (data == null || data.length() == 0)
      return data; 
    if (data.contains("&lt;"))
      data = data.replace("&lt;", "<"); 
    if (data.contains("&gt;"))
      data = data.replace("&gt;", ">"); 
    if (data.contains("&apos;"))
      data = data.replace("&apos;", "'"); 
    if (data.contains("&quot;"))
      data = data.replace("&quot;", "\""); 
    if (data.contains("&#xD;"))
      data = data.replace("&#xD;", "\r"); 
    if (data.contains("&#xA;"))
      data = data.replace("&#xA;", "\n"); 
    if (data.contains("&#x9;"))
      data = data.replace("&#x9;", "\t"); 
    if (data.contains("&amp;"))
      data = data.replace("&amp;", "&"); 
    return data;
  }

  public static void addUndefinedNamespaces(Node node) {
    // With debug tracing on, the attributes are logged before and after the change.
    if (Trace.isDebugEnabled()) {
      Trace.debug("addUndefinedNamespaces: Node name=" + node.getNodeName());
      NamedNodeMap attrs = node.getAttributes();
      for (int i = 0; i < attrs.getLength(); i++) {
        Node attr = attrs.item(i);
        Trace.debug("addUndefinedNamespaces: Before => " + attr.getNodeName() + "=" + attr
            .getNodeValue());
      } 
    } 
    // A NodeImpl moves its inherited namespaces down by its own means. Any other DOM node gets the
    // missing declarations added as attributes.
    if (node instanceof NodeImpl) {
      NodeImpl ni = (NodeImpl)node;
      ni.pullDownNamespaces();
    } else {
      Map<String, String> undefinedNamespaces = getUndefinedNamespaces(node);
      addNamespacesToNode(node, undefinedNamespaces);
    } 
    if (Trace.isDebugEnabled()) {
      NamedNodeMap attrs = node.getAttributes();
      for (int i = 0; i < attrs.getLength(); i++) {
        Node attr = attrs.item(i);
        Trace.debug("addUndefinedNamespaces: After => " + attr.getNodeName() + "=" + attr
            .getNodeValue());
      } 
    } 
  }

  /**
   * For each prefix used anywhere in the subtree but declared nowhere in it, takes the URI from
   * the node's ancestors; prefixes the ancestors don't declare are dropped. For example, if a
   * subtree uses wsu and only an ancestor above it declares wsu, the result is {wsu=that URI}.
   */
  public static Map<String, String> getUndefinedNamespaces(Node node) {
    Map<String, String> undefinedNamespaces = new HashMap<String, String>();
    Map<String, String> nodeDefinedNamespaces = getDefinedNamespaces(node);
    Set<String> usedPrefixes = getUsedPrefixes(node);
    Map<String, String> parentDefinedNamespaces = getAllParentNamespaces(node);
    for (Iterator it = usedPrefixes.iterator(); it.hasNext(); ) {
      String prefix = (String)it.next();
      if (prefix.equals("#default"))
        prefix = ""; 
      if (nodeDefinedNamespaces.get(prefix) != null)
        continue; 
      String uri = parentDefinedNamespaces.get(prefix);
      if (uri != null)
        undefinedNamespaces.put(prefix, uri); 
    } 
    return undefinedNamespaces;
  }

  /**
   * Merges the declarations of the node and all of its descendant elements; type 1 is
   * ELEMENT_NODE. A child's map is merged after its parent's, so when a prefix is declared twice
   * the later element in document order wins.
   */
  public static Map<String, String> getDefinedNamespaces(Node node) {
    Map<String, String> definedNamespaces = new HashMap<String, String>();
    if (node.getNodeType() == 1)
      definedNamespaces.putAll(getNamespaces((Element)node)); 
    NodeList nodes = node.getChildNodes();
    for (int i = 0; i < nodes.getLength(); i++) {
      Node child = nodes.item(i);
      if (child.getNodeType() == 1)
        definedNamespaces.putAll(getDefinedNamespaces(child)); 
    } 
    return definedNamespaces;
  }

  /**
   * Union of the visibly used prefixes of the node and all of its descendant elements.
   */
  public static Set<String> getUsedPrefixes(Node node) {
    Set<String> prefixes = new HashSet<String>();
    if (node.getNodeType() == 1)
      prefixes.addAll(getVisiblyUsedPrefixes(node)); 
    NodeList nodes = node.getChildNodes();
    for (int i = 0; i < nodes.getLength(); i++) {
      Node child = nodes.item(i);
      if (child.getNodeType() == 1)
        prefixes.addAll(getUsedPrefixes(child)); 
    } 
    return prefixes;
  }

  /**
   * Checks each ancestor, stopping below the document node, for object identity with any member of
   * eles. The element itself is not tested.
   */
  public static boolean hasAncestorInList(Element eleToCheck, Collection eles) {
    Node currentNode = eleToCheck;
    while (true) {
      Node currentParentNode = currentNode.getParentNode();
      if (currentParentNode == currentNode.getOwnerDocument())
        return false; 
      for (Iterator it = eles.iterator(); it.hasNext(); ) {
        Node listNode = (Node)it.next();
        if (listNode == currentParentNode)
          return true; 
      } 
      currentNode = currentParentNode;
    } 
  }
}
