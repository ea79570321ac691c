/*
 * Builds XML elements into a target document from a template document that is parsed once at
 * construction. A call picks the messageTemplate element by its ID and walks its node elements
 * depth first. Each node can be skipped by an include condition, or by having no value and no
 * nested node. Otherwise it becomes an element with a namespace, namespace declarations,
 * attributes and a value, appended under its parent's generated element. Values come from a
 * ValueGenerator built for each node from the entity, message, filter and target document.
 */
package com.fenlefen.message.generator;

import com.fenlefen.circuit.Filter;
import com.fenlefen.circuit.Message;
import com.fenlefen.common.xml.XmlParserCache;
import com.fenlefen.es.Entity;
import com.fenlefen.trace.Trace;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class MessageGenerator {
  
  enum MessageNodeType {text, node }
  
  private Filter filter;
  private Entity entity;
  private Document messageTemplateDoc;
 
  public MessageGenerator(InputStream is, Filter filter, Entity entity) throws IOException, SAXException {
    this.filter = filter;
    this.entity = entity;
    // The stream is read as UTF-8 once, and every later call searches this parsed template.
    messageTemplateDoc = XmlParserCache.getDocument(XmlParserCache.getSource(is, "utf-8"));
  }
  
  public void generateMessageFromTemplate(String messageTemplateId, Document generatedDoc, Element appendToEle, Message m) {
    Element messageTemplateEle = null;
    // The whole template is searched, and the first element whose ID attribute equals the
    // requested one wins.
    NodeList templateNodes = messageTemplateDoc.getElementsByTagName("messageTemplate");
    for (int i=0; i<templateNodes.getLength(); i++) {
      String id = ((Element)templateNodes.item(i)).getAttribute("ID");
      if (id.equals(messageTemplateId)) {
        messageTemplateEle = (Element) templateNodes.item(i);
        break;
      }
    }
    // An unknown ID only traces an error and leaves the target document unchanged.
    if (messageTemplateEle == null) {
      Trace.error("Fail to find message template with ID:" + messageTemplateId + ". Message not generated.");
      return;
    }
    NodeList nodes = messageTemplateEle.getChildNodes();
    
    for (int i=0; i<nodes.getLength(); i++) {
      Node node = nodes.item(i);
      // Only direct node children start a branch; deeper ones are reached through addNode's
      // recursion.
      if (node.getNodeType() == Node.ELEMENT_NODE) {
        if (node.getNodeName().equals("node")) {
          Element nodeEle = (Element)node;
          addNode(generatedDoc, appendToEle, nodeEle, m);
        }
      }
    }
  }

  private void addNode(Document generatedDoc, Element appendToEle, Element nodeEle, Message m) {
    // This counts node descendants at any depth and only decides whether a node without a value is
    // still kept.
    NodeList childNodeElements = nodeEle.getElementsByTagName("node");
    String nodeName = nodeEle.getAttribute("name");
    String includeConditionClazz = nodeEle.getAttribute("includeCondition");
    if (includeConditionClazz != null && !includeConditionClazz.equals("")) {
      try {
        // The condition class is loaded by name and needs a public no-argument constructor. Params
        // are set only when that attribute is non-empty, before include is asked.
        IncludeCondition includeCondition = (IncludeCondition)Class.forName(includeConditionClazz).newInstance();
        includeCondition.setFilter(filter);
        includeCondition.setMessage(m);
        
        String includeConditionParams = nodeEle.getAttribute("includeConditionParams");
        if (includeConditionParams != null && !includeConditionParams.equals("")) {
          includeCondition.setParams(includeConditionParams);
        }
        if (!includeCondition.include()) {
          return;
        }
      } catch (Exception e) {
        // Any failure in loading or evaluating the condition drops this node and its whole
        // subtree.
        Trace.error(e);
        return;
      } 
    }
    
    ValueGenerator valueGenerator = new ValueGenerator(entity, m, filter, generatedDoc);
    
    NodeValue value = valueGenerator.getTemplateValue(nodeEle);
    // A node without a value is still emitted when it has nested node elements, as an empty
    // container for them.
    if (value == null) {
      if (childNodeElements.getLength() == 0) {
        // Neither the node has value defined nor has child nodes, it means no value defined, do not add this node
        return;
      }
    } 
    TemplateNodeNamespace namespace = getNamespace(nodeEle, valueGenerator);
    
    // The name is always written as prefix:name, using the namespace resolved for this node or an
    // ancestor.
    Element newNode = generatedDoc.createElementNS(namespace.uri, namespace.prefix + ":" + nodeName);
    
    List<TemplateNodeNamespace> namespaceAttributes = getNamespaceAttributes(nodeEle, valueGenerator);
    for (TemplateNodeNamespace nsAttr : namespaceAttributes) {
      newNode.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:" + nsAttr.prefix, nsAttr.uri);
    }
   

    List<TemplateAttribute> attributes = getAttributes(nodeEle, valueGenerator);
    for (TemplateAttribute attr : attributes) {
      newNode.setAttributeNS(null, attr.name, attr.value);
    }
 
    if (value != null) {
     value.setValue(newNode, generatedDoc); 
    }
    // The element is attached before its children are built, and each child is appended to it, so
    // the output nesting mirrors the template.
    appendToEle.appendChild(newNode);
    
    NodeList childNodes = nodeEle.getChildNodes();
    for (int i=0; i<childNodes.getLength(); i++) {
      if (childNodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
        if (childNodes.item(i).getNodeName().equals("node")) {
          Element childNode = (Element) childNodes.item(i);
          addNode(generatedDoc, newNode, childNode, m);
        }
      }
    }
  }
  
  private TemplateNodeNamespace getNamespace(Element node, ValueGenerator valueGenerator) {
    Element namespaceEle = getNamespaceNode(node);
    return createNamespace(namespaceEle, valueGenerator);
  }
  
  /**
   * Uses the node's first namespace child. When there is none, it climbs to the parent and
   * repeats, so nested nodes inherit an ancestor's namespace.
   */
  private Element getNamespaceNode(Element node) {
    Element namespaceEle = null;
    NodeList childNodes = node.getChildNodes();
    for (int i=0; i<childNodes.getLength(); i++) {
      Node child = childNodes.item(i);
      if (child.getNodeType() == Node.ELEMENT_NODE) {
        if (child.getNodeName().equals("namespace")) {
          namespaceEle = (Element) child;
          break;
        }
      }
    }
    
    if (namespaceEle == null) {
      // get namespace from parent node
      return getNamespaceNode((Element)node.getParentNode());
    }
    
    return namespaceEle;
  }
  
  private TemplateNodeNamespace createNamespace(Element namespaceEle, ValueGenerator valueGenerator) {
    TemplateNodeNamespace ns = new TemplateNodeNamespace();
    
    // The namespace element's own value gives the URI, and the first prefix element inside it
    // gives the prefix; both are cast to text values.
    TextNodeValue nsValue = (TextNodeValue) valueGenerator.getTemplateValue(namespaceEle);
    ns.uri = nsValue.getValue();
    
    Element prefixEle = (Element) namespaceEle.getElementsByTagName("prefix").item(0);
    TextNodeValue prefixValue = (TextNodeValue) valueGenerator.getTemplateValue(prefixEle);
    ns.prefix = prefixValue.getValue();
    
    return ns;
  }
  
  /**
   * Only the first direct namespaceAttributes child is read, but the namespace elements inside it
   * are found at any depth.
   */
  private List<TemplateNodeNamespace> getNamespaceAttributes(Element node, ValueGenerator valueGenerator) {
    List<TemplateNodeNamespace> nsAttrs = new ArrayList<TemplateNodeNamespace>();
    NodeList childNodes = node.getChildNodes();
    Element namespaceAttrEle = null;
    for (int i=0; i<childNodes.getLength(); i++) {
      Node child = childNodes.item(i);
      if (child.getNodeType() == Node.ELEMENT_NODE) {
        if (child.getNodeName().equals("namespaceAttributes")) {
          namespaceAttrEle = (Element) child;
          break;
        }
      }
    }
    if (namespaceAttrEle != null) {
      NodeList namespaceNodes = namespaceAttrEle.getElementsByTagName("namespace");
      
      for (int i=0; i<namespaceNodes.getLength(); i++) {
        nsAttrs.add(createNamespace((Element) namespaceNodes.item(i), valueGenerator));
      }
    }   
    
    return nsAttrs;
  }
  
  /**
   * Attributes come only from the node's direct attribute children.
   */
  private List<TemplateAttribute> getAttributes(Element node, ValueGenerator valueGenerator) {
    List<TemplateAttribute> attrs = new ArrayList<TemplateAttribute>();
    NodeList childNodes = node.getChildNodes();
    for (int i=0; i<childNodes.getLength(); i++) {
      Node child = childNodes.item(i);
      if (child.getNodeType() == Node.ELEMENT_NODE) {
        if (child.getNodeName().equals("attribute")) {
          Element namespaceAttrEle = (Element) child;
          attrs.add(createAttribute(namespaceAttrEle, valueGenerator));
        }
      }
    }
    
    return attrs;
  }
  
  private TemplateAttribute createAttribute(Element attributeEle, ValueGenerator valueGenerator) {
    TemplateAttribute attr = new TemplateAttribute();
    
    // The attribute name is fixed text in the template; only the value is computed.
    attr.name = attributeEle.getAttribute("name");
    
    TextNodeValue value = (TextNodeValue) valueGenerator.getTemplateValue(attributeEle);
    attr.value = value.getValue();
    
    return attr;
  }

}
