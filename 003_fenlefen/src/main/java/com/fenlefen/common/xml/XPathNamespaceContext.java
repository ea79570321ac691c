/*
 * Resolves XPath namespace prefixes to URIs from one prefix-to-URI map, filled through the
 * constructor or addNamespacePrefix before expressions are evaluated; reverse lookups throw
 * NoSuchMethodError.
 */
package com.fenlefen.common.xml;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.namespace.NamespaceContext;

public class XPathNamespaceContext implements NamespaceContext {
  Map<String, String> prefixToNamespace;

  public XPathNamespaceContext() {
    this.prefixToNamespace = new HashMap<>();
  }

  public XPathNamespaceContext(Map<String, String> items) {
    // The given map is kept as is, so later changes made through either reference are shared.
    this.prefixToNamespace = items;
  }

  public void addNamespacePrefix(String prefix, String uri) {
    this.prefixToNamespace.put(prefix, uri);
  }

  public String getNamespaceURI(String prefix) {
    return this.prefixToNamespace.get(prefix);
  }

  public String getPrefix(String namespaceURI) {
    throw new NoSuchMethodError();
  }

  public Iterator<String> getPrefixes(String namespaceURI) {
    throw new NoSuchMethodError();
  }
}
