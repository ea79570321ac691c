package com.fenlefen.mime;

import com.fenlefen.circuit.Message;
import com.fenlefen.common.xml.XmlParserCache;
import com.fenlefen.common.xml.XmlTransformerCache;
import com.fenlefen.dwe.InputStreamContentSource;

import java.io.IOException;
import java.io.OutputStream;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/** A body of an XML type, held as a DOM document. */
public class XMLBody extends Body {
	private final Document document;

	/**
	 * @param headers the entity's headers, or null for none but the Content-Type
	 */
	public XMLBody(HeaderSet headers, ContentType contentType, Document document) {
		super(headers, contentType);
		this.document = document;
	}

	XMLBody(HeaderSet headers, ContentType contentType, InputStreamContentSource source) throws IOException {
		super(headers, contentType);
		InputSource is = new InputSource(source.getInputStream());
		String charset = (String)contentType.get("charset");
		if (charset != null)
			is.setEncoding(charset);
		try {
			this.document = XmlParserCache.getDocument(is);
		} catch (SAXException e) {
			throw new IOException("cannot parse XML body: " + e.getMessage(), e);
		}
	}

	public Document getDocument() throws IOException {
		return document;
	}

	/**
	 * @return the document of the message's body (its "content.body" value)
	 * @throws IOException if the message has no XML body
	 */
	public static Document getDocument(Message m) throws IOException {
		Object body = m.get("content.body");
		if (!(body instanceof XMLBody))
			throw new IOException("the message has no XML body");
		return ((XMLBody)body).getDocument();
	}

	/**
	 * Writes the document in the charset of the content type (UTF-8 if it names none).
	 *
	 * @param flags no flags are defined; pass 0
	 */
	@Override
	public void writeContent(OutputStream out, int flags) throws IOException {
		String charset = (String)contentType.get("charset");
		XmlTransformerCache.CachedTransformer cached = XmlTransformerCache.get();
		try {
			Transformer t = cached.transformer;
			t.setOutputProperty(OutputKeys.ENCODING, charset == null ? "UTF-8" : charset);
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
			t.transform(new DOMSource(document), new StreamResult(out));
		} catch (TransformerException e) {
			throw new IOException("cannot write XML body: " + e.getMessage(), e);
		} finally {
			XmlTransformerCache.release(cached);
		}
	}
}
