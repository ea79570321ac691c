/*
 * Builds the value for one template element from its first child named value that yields a result.
 * The sources are tried in this order: a literal text attribute, a named entity field substituted
 * as a selector against the message, a message attribute whose name an entity field holds, and
 * finally a reflectively created ValueCalculator. The generator holds the entity, message, filter
 * and output document, and passes the last three to any calculator it creates.
 */
package com.fenlefen.message.generator;

import com.fenlefen.circuit.Filter;
import com.fenlefen.circuit.Message;
import com.fenlefen.el.Selector;
import com.fenlefen.es.Entity;
import com.fenlefen.trace.Trace;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ValueGenerator {
	
	private Entity entity;
	private Message m;
	private Filter filter;
	private Document generatedDoc;
	
	public ValueGenerator(Entity entity, Message m, Filter filter, Document generatedDoc) {
		this.entity = entity;
		this.m = m;
		this.filter = filter;
		this.generatedDoc = generatedDoc;
	}
	
	/**
	 * Returns null when the element has no children or when no value child produces anything.
	 */
	public NodeValue getTemplateValue(Element node) {
		NodeList valueNodes = node.getChildNodes();
		if (valueNodes.getLength() == 0) {
			return null;
		}
		// Non-element children and elements not named value are skipped. A value element that sets
		// none of the four sources lets the loop go on to later siblings.
		for (int i=0; i<valueNodes.getLength(); i++) {
			Node valueNode = valueNodes.item(i);
			if (valueNode.getNodeType() == Node.ELEMENT_NODE) {
			    if (valueNode.getNodeName().equals("value")) {
				    // this is a node value
				    Element valueEle = (Element)valueNode;
				    MessageGenerator.MessageNodeType type = MessageGenerator.MessageNodeType.text;
				    String typeStr = valueEle.getAttribute("type");
				    if (typeStr != null && !typeStr.equals("")) {
				    	// An unknown type name makes valueOf throw IllegalArgumentException, which
				    	// is not caught here.
				    	type = MessageGenerator.MessageNodeType.valueOf(typeStr);
				    }
				    String text = valueEle.getAttribute("text");
				    if (text != null && !text.equals("")) {
				    	return new TextNodeValue(text);
				    }
				    String entityField = valueEle.getAttribute("entityField");
				    // A non-empty entityField decides the outcome by itself: an empty entity value
				    // returns null without trying the later sources.
				    if (entityField != null && !entityField.equals("")) {
				        String value = entity.getStringValue(entityField);
				        if (value != null && !value.equals("")) {
			        	    // substitute the value from the entity 
					        value = (String)new Selector<String>(value, String.class).substitute(m);
				            return new TextNodeValue(value);
				        }
				        return null;
				    } else {
				        String entityFieldMsgAttr = valueEle.getAttribute("entityFieldMsgAttr");
				        if (entityFieldMsgAttr != null && !entityFieldMsgAttr.equals("")) {
				        	// the entity field names the message attribute holding the value
				        	String messageAttrName = entity.getStringValue(entityFieldMsgAttr);
				        	Object value = m.get(messageAttrName);
				            if (value == null) {
				            	return null;
				            }
				            // The type picks the form: text needs a non-empty string. Node accepts
				            // an XML string, a DOM node, or a list whose first element is a Node;
				            // any other value gives null. A type other than these two falls
				            // through to the class check.
				            if (type == MessageGenerator.MessageNodeType.text) {
					            if (value != null && !((String)value).equals("")) {
					                return new TextNodeValue((String)value);
					            }
					            return null;
				            } else if (type == MessageGenerator.MessageNodeType.node) {
				            	if (value instanceof String) {
				            	    return new XmlStringNodeValue((String)value);
				            	} else if (value instanceof Node) {
				            		return new XmlNodeValue((Node)value);
				            	} else if (value instanceof List<?>) {
				            		List<?> l = (List<?>)value;
				            		if (l.size() > 0 && l.get(0) instanceof Node) {
				            			return new XmlNodeValue((Node)l.get(0));
				            		}
				            		return null;
				            	} else {
				            		return null;
				            	}
				            }
				        }
				        String clazz = valueEle.getAttribute("class");
				        if (clazz != null && !clazz.equals("")) {
				            try {
				        	    // Needs a public no-argument constructor. Any failure, including a
				        	    // class that is not a ValueCalculator, is logged and returns null.
				        	    ValueCalculator valueCalculator = (ValueCalculator)Class.forName(clazz).newInstance();
				        	    valueCalculator.setFilter(filter);
				        	    valueCalculator.setMessage(m);
				        	    valueCalculator.setDocument(generatedDoc);
				        	    // The optional parameter list is comma-separated and passed to
				        	    // setParams.
				        	    String params = valueEle.getAttribute("generateValueParams");
				        	    if (params != null && !params.equals("")) {
				        	        valueCalculator.setParams(params);
				        	    }
				        	    return valueCalculator.getValue();
				            } catch (Exception e) {
				        	    Trace.error(e);
				        	    return null;
				            }
				        }
				    }
		        }
			}
		}
		return null;
	}
	
}
