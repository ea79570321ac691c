/*
 * A computed template value that writes itself onto a generated node.
 */
package com.fenlefen.message.generator;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public interface NodeValue {
  public void setValue(Node node, Document doc); 
}
