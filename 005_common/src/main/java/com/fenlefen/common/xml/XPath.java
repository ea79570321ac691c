/*
 * Holds an XPath expression with its prefix-to-namespace mappings and an optional node type, and
 * implements NamespaceContext so the same object can resolve the expression's prefixes.
 * addNamespaceMapping keeps two maps in step: one from prefix to URI, and one from URI to every
 * prefix given for it. The static write and read methods convert an instance to and from a JSON
 * object with expression, namespaces and optional encryptNodeType fields, using one shared Jackson
 * factory.
 */
package com.fenlefen.common.xml;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fenlefen.common.crypto.CryptoConstants;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.NamespaceContext;

public class XPath implements NamespaceContext {
	
	String xpath = null;
	private final Map<String, String> prefix2uri = new HashMap<>();
	private final Map<String, List<String>> uri2prefix = new HashMap<>();
	/**
	 * Null unless set by the three-argument constructor, read or the setter; write omits the field
	 * when it is null.
	 */
	CryptoConstants.EncryptNodeType encryptNodeType;

	public  XPath(final String expression) {
		xpath = expression;
	}
	
	public XPath(final String expression, final Map<String, String> map) {
		this(expression);
		addNamespaceMappings(map);
	}

	public XPath(final String expression, final Map<String, String> map, String encryptNodeType) {
		this(expression, map);
		// The string is converted by name through valueOf, so it must match an EncryptNodeType
		// constant name.
		this.encryptNodeType = CryptoConstants.EncryptNodeType.valueOf(encryptNodeType);
	}
	

	static JsonFactory jsonF = new JsonFactory();
	
	public void write(Writer w) throws IOException {
		JsonGenerator jg = jsonF.createGenerator(w);
		jg.useDefaultPrettyPrinter();
		write(this, jg);
		// Closing the generator flushes the JSON; with Jackson's default settings it also closes
		// the Writer.
		jg.close();
	}

	public static XPath read(String s) throws IOException {
		JsonParser parser = jsonF.createParser(s);
		return read(parser);
	}

	public static XPath read(Reader r) throws IOException {
		JsonParser parser = jsonF.createParser(r);
		return read(parser);
	}

	
	/**
	 * Output looks like {"expression": "//a:b", "namespaces": {"a": "urn:x"}}, with
	 * encryptNodeType added only when it is set; namespaces come from prefix2uri, so each prefix
	 * appears once.
	 */
	public static void write(XPath xp, JsonGenerator jg) throws IOException {
		jg.writeStartObject();
		jg.writeObjectField("expression", xp.getExpression());
		jg.writeFieldName("namespaces");
		jg.writeStartObject();
		for(Map.Entry<String, String> ent : xp.getNamespaceMappings().entrySet()) {
			jg.writeStringField(ent.getKey(), ent.getValue());
		}
		jg.writeEndObject();
		if(xp.getEncryptNodeType() != null) {
			jg.writeObjectField("encryptNodeType", xp.getEncryptNodeType().toString());
		}
		jg.writeEndObject();
	}

	public static XPath read(JsonParser jp) throws IOException {
		// The parser must be positioned before the object, so the first token read has to be its
		// opening brace.
		if(jp.nextToken() != JsonToken.START_OBJECT) {
			throw new IOException("expected start of object");
		}
		Map<String, String> namespaces = new HashMap<>();
		String expression = null;
		String encryptNodeType = null;
		while(jp.nextToken() != JsonToken.END_OBJECT) {
			String name = jp.getCurrentName();
			if(name.equals("expression")) {
				jp.nextToken();
				expression = jp.getText();
			} else if(name.equals("namespaces")) {
				if(jp.nextToken() != JsonToken.START_OBJECT) {
					throw new IOException("namespaces field not an object");
				}
				while(jp.nextToken() != JsonToken.END_OBJECT) {
					String prefix = jp.getCurrentName();
					jp.nextToken();
					String namespace = jp.getText();
					namespaces.put(prefix, namespace);
				}
			} else if(name.equals("encryptNodeType")) {
				jp.nextToken();
				encryptNodeType = jp.getText();
			}
		}
		// Namespaces and encryptNodeType may be absent, but a missing expression rejects the whole
		// object.
		if(expression == null) {
			throw new IOException("No expression in Encryption XPath");
		}

		if (encryptNodeType == null)
			return new XPath(expression, namespaces);
		else
			return new XPath(expression, namespaces, encryptNodeType);
	}

	public void addNamespaceMapping(final String prefix, final String uri) {
		// A later mapping for the same prefix replaces its URI here, while the reverse list keeps
		// growing: adding a to urn:x twice lists a twice under urn:x.
		prefix2uri.put(prefix, uri);

		List<String> prefixes = uri2prefix.get(uri);
		if(prefixes == null) {
			prefixes = new ArrayList<String>();
			uri2prefix.put(uri, prefixes);
		}
		prefixes.add(prefix);
	}

	public void addNamespaceMappings(final Map<String, String> js) {
		for (Map.Entry<String, String> entry : js.entrySet()) {
			addNamespaceMapping(entry.getKey(), entry.getValue());
		}
	}

	public String getExpression () {
		return xpath;
	}

	public Map<String,String> getNamespaceMappings () {
		// Returns the map field itself, so a caller's changes reach getNamespaceURI but not
		// getPrefix or getPrefixes.
		return prefix2uri;
	}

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
	
    public String getNamespaceURI(String prefix) {
        return prefix2uri.get(prefix);
    }

    /**
     * Picks the prefix that was registered first for the URI, and returns null when none was
     * registered.
     */
    public String getPrefix(String namespaceURI) {
    	final List<String> prefixes = uri2prefix.get(namespaceURI);
    	if(prefixes == null || prefixes.size() == 0) {
    		return null;
    	}
    	return prefixes.get(0);
    }

    public Iterator<String> getPrefixes(String namespaceURI) {
    	final List<String> prefixes = uri2prefix.get(namespaceURI);
    	return prefixes == null ? null : prefixes.iterator();
    }

}
