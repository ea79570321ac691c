/*
 * Describes an element to look for by namespace, local name and 1-based position, and finds the
 * matching elements under a start element. The encrypt node type is only stored for callers.
 * search tries a namespaced lookup first; when no namespace is set it falls back to a plain
 * tag-name lookup, and then to the start element itself.
 */
package com.fenlefen.common.xml;

import com.fenlefen.circuit.crypt.CryptoConstants;

import java.util.ArrayList;
import java.util.Collection;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ElementSpecifier {
  public final String namespace;
  public final String name;
  public final int index;
  public CryptoConstants.EncryptNodeType encryptNodeType;

  public Collection<Element> search(Element start) {
    NodeList nodes = start.getElementsByTagNameNS(this.namespace, this.name);
    ArrayList<Element> list = new ArrayList();
    if (nodes.getLength() == 0) {

      if (this.namespace == null || this.namespace.equals("")) {
        nodes = start.getElementsByTagName(this.name);
      }
      if (nodes.getLength() == 0) {
        // When nothing below start matches, start itself is returned if its local name matches and
        // either no namespace is set or its namespace URI equals the one set.
        if (this.name.equals(start.getLocalName())) {
          if (this.namespace == null || this.namespace.equals("")) {
            list.add(start);
            return list;
          } 
          if (this.namespace != null && 
              !this.namespace.equals("") && this.namespace.equals(start.getNamespaceURI())) {
            list.add(start);
            return list;
          } 
        } 
      } 
    } 
    // Index 0 keeps every match, and index n keeps only the nth match, so index 2 reads item(1).
    // An index above the match count gives an empty list.
    if (this.index == 0) {
      for (int i = 0; i < nodes.getLength(); i++) {
        list.add((Element)nodes.item(i));
      }
    } else if (this.index <= nodes.getLength()) {
      int extractionIndex = this.index - 1;
      list.add((Element)nodes.item(extractionIndex));
    } 
    return list;
  }

  public ElementSpecifier(String namespace, String local, int index, CryptoConstants.EncryptNodeType encryptNodeType) {
    this.namespace = namespace;
    this.name = local;
    this.index = index;
    this.encryptNodeType = encryptNodeType;
  }
}
