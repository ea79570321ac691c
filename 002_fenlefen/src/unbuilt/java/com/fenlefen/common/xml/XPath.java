/*
 * Holds an XPath expression, its prefix-to-URI mappings and an optional encrypt node type, and
 * serves as a NamespaceContext for evaluating the expression. It reads and writes itself as JSON
 * through Jackson. The mappings live in two maps: one from prefix to URI, and one from URI to its
 * prefixes in the order they were added. addNamespaceMapping updates both maps together.
 */
package com.fenlefen.common.xml;

import com.fenlefen.circuit.crypt.CryptoConstants;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.NamespaceContext;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class XPath implements NamespaceContext {
  String xpath = null;

  private final Map<String, String> prefix2uri = new HashMap<String, String>();

  private final Map<String, List<String>> uri2prefix = new HashMap<String, List<String>>();

  CryptoConstants.EncryptNodeType encryptNodeType;

  public XPath(String expression) {
    this.xpath = expression;
  }

  public XPath(String expression, Map<String, String> mappings) {
    this(expression);
    addNamespaceMappings(mappings);
  }

  /**
   * The string must exactly match the name of an EncryptNodeType constant, or valueOf throws
   * IllegalArgumentException.
   */
  public XPath(String expression, Map<String, String> mappings, String encryptNodeType) {
    this(expression, mappings);
    this.encryptNodeType = CryptoConstants.EncryptNodeType.valueOf(encryptNodeType);
  }

  /**
   * One factory is shared by all instances for both reading and writing.
   */
  static JsonFactory jsonF = new JsonFactory();

  public void write(Writer w) throws IOException {
    JsonGenerator jg = jsonF.createJsonGenerator(w);
    jg.useDefaultPrettyPrinter();
    write(this, jg);
    jg.close();
  }

  public static XPath read(String s) throws IOException {
    JsonParser parser = jsonF.createJsonParser(s);
    return read(parser);
  }

  public static XPath read(Reader r) throws IOException {
    JsonParser parser = jsonF.createJsonParser(r);
    return read(parser);
  }

  /**
   * Writes an object of the form {"expression": ..., "namespaces": {prefix: uri, ...}}. An
   * "encryptNodeType" field is added only when one is set.
   */
  public static void write(XPath xp, JsonGenerator jg) throws IOException {
    jg.writeStartObject();
    jg.writeObjectField("expression", xp.getExpression());
    jg.writeFieldName("namespaces");
    jg.writeStartObject();
    for (Map.Entry<String, String> ent : xp.getNamespaceMappings().entrySet())
      jg.writeStringField(ent.getKey(), ent.getValue()); 
    jg.writeEndObject();
    if (xp.getEncryptNodeType() != null)
      jg.writeObjectField("encryptNodeType", xp.getEncryptNodeType().toString()); 
    jg.writeEndObject();
  }

  /**
   * The parser must be positioned before the opening brace. The "namespaces" value must be an
   * object of string pairs, and a missing "expression" raises an IOException. Without
   * "encryptNodeType" the type stays null.
   */
  public static XPath read(JsonParser jp) throws IOException {
    if (jp.nextToken() != JsonToken.START_OBJECT)
      throw new IOException("expected start of object"); 
    Map<String, String> namespaces = new HashMap<String, String>();
    String expression = null;
    String encryptNodeType = null;
    // Each pass reads a field name, and matched fields then advance to their value token.
    while (jp.nextToken() != JsonToken.END_OBJECT) {
      String name = jp.getCurrentName();
      if (name.equals("expression")) {
        jp.nextToken();
        expression = jp.getText();
        continue;
      } 
      if (name.equals("namespaces")) {
        if (jp.nextToken() != JsonToken.START_OBJECT)
          throw new IOException("namespaces field not an object"); 
        while (jp.nextToken() != JsonToken.END_OBJECT) {
          String prefix = jp.getCurrentName();
          jp.nextToken();
          String namespace = jp.getText();
          namespaces.put(prefix, namespace);
        } 
        continue;
      } 
      if (name.equals("encryptNodeType")) {
        jp.nextToken();
        encryptNodeType = jp.getText();
      } 
    } 
    if (expression == null)
      throw new IOException("No expression in Encryption XPath"); 
    if (encryptNodeType == null)
      return new XPath(expression, namespaces); 
    return new XPath(expression, namespaces, encryptNodeType);
  }

  /**
   * Several prefixes can share one URI; they are listed in the order added, and getPrefix returns
   * the first of them.
   */
  public void addNamespaceMapping(String prefix, String uri) {
    this.prefix2uri.put(prefix, uri);
    List<String> prefixes = this.uri2prefix.get(uri);
    if (prefixes == null) {
      prefixes = new ArrayList<String>();
      this.uri2prefix.put(uri, prefixes);
    } 
    prefixes.add(prefix);
  }

  public void addNamespaceMappings(Map<String, String> mappings) {
    for (Map.Entry<String, String> entry : mappings.entrySet())
      addNamespaceMapping(entry.getKey(), entry.getValue()); 
  }

  public String getExpression() {
    return this.xpath;
  }

  /**
   * Returns the live map, so changes made through it affect getNamespaceURI.
   */
  public Map<String, String> getNamespaceMappings() {
    return this.prefix2uri;
  }

  @Override
  public String toString() {
    StringBuffer buf = new StringBuffer();
    buf.append(getExpression());
    buf.append(" ,Namespaces: ");
    buf.append(getNamespaceMappings());
    return buf.toString();
  }

  public void setEncryptNodeType(CryptoConstants.EncryptNodeType encryptNodeType) {
    this.encryptNodeType = encryptNodeType;
  }

  public CryptoConstants.EncryptNodeType getEncryptNodeType() {
    return this.encryptNodeType;
  }

  @Override
  public String getNamespaceURI(String prefix) {
    return this.prefix2uri.get(prefix);
  }

  @Override
  public String getPrefix(String namespaceURI) {
    List<String> prefixes = this.uri2prefix.get(namespaceURI);
    // Returns the first prefix registered for the URI, or null when there is none.
    return (prefixes == null || prefixes.size() == 0) ? null : prefixes.get(0);
  }

  @Override
  public Iterator<String> getPrefixes(String namespaceURI) {
    List<String> prefixes = this.uri2prefix.get(namespaceURI);
    // Returns null, not an empty iterator, for an unknown URI.
    return (prefixes != null) ? prefixes.iterator() : null;
  }
}
