/*
 * Holds the XML envelope part of a SOAP message and answers questions about its content. Each
 * constructor hands the raw bytes, string or serialised DOM to SoapPart and then makes sure the
 * part header carries a Content-Id. getDocument trims the stored text and parses it on each call.
 * isSoapFault builds on getDocument and caches its answer in two flags, so the first call fixes
 * the result for later calls.
 */
package com.fenlefen.common.soap;

import com.fenlefen.common.FenlefenException;
import com.fenlefen.common.xml.XmlParserCache;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.NodeList;

public class SoapEnvelope extends SoapPart {

    
    private Document dom = null;
    private boolean isFault = false;
    private boolean parsedFault = false;
    /**
     * Shared by all instances and set up once when the class loads.
     */
    private static DocumentBuilderFactory factory = null;

    static {
	// Any failure while creating or configuring the factory is printed and swallowed, so the class
	// still loads with factory possibly null.
	try {
	    factory = DocumentBuilderFactory.newInstance();
	    factory.setNamespaceAware(true);
	    factory.setValidating(true);
	} catch (Exception exp) {
	    exp.printStackTrace();
	}
    }

    public SoapEnvelope(HttpHeader header, InputStream content) throws FenlefenException, IOException {
        super(header, content);
        updateHeader();
    }

    public SoapEnvelope(InputStream content) throws FenlefenException, IOException {
        super(content);
        updateHeader();
    }

    public SoapEnvelope(byte [] content) throws UnsupportedEncodingException {
        super(content);
        updateHeader();
    }

    public SoapEnvelope(HttpHeader header, byte[] content, int start) throws FenlefenException {
        super(header, content, start);
        updateHeader();
    }

    SoapEnvelope(HttpHeader header, byte[] content, int start, int end) throws FenlefenException {
        super(header, content, start, end);
        updateHeader();
    }

    SoapEnvelope(HttpHeader header, byte[] content, int start, String encoding) throws FenlefenException {
        super(header, content, start, encoding);
        updateHeader();
    }

    public SoapEnvelope(HttpHeader header, String content, String encoding) {
        super(header, content, encoding);
        updateHeader();
    }

    public SoapEnvelope(HttpHeader header, String content, boolean encoded) {
        super(header, content, encoded);
        updateHeader();
    }

	  public SoapEnvelope(HttpHeader header, String content, String encoding, int soapVersion) throws FenlefenException {
	        super(header, content, encoding, soapVersion);
	        updateHeader();
	  }	
	  
    /**
     * The DOM is turned into text before the superclass sees it, using the same encoding for the
     * serialised output and for the part.
     */
    public SoapEnvelope(HttpHeader header, Document dom, String encoding) throws FenlefenException {
        super(header, serialise(dom, encoding), encoding);
        updateHeader();
    }

    public boolean isSoapFault() {
        // parsedFault marks that the result was computed. This lets a cached false be told apart
        // from "not yet checked".
        if (parsedFault) return isFault;
        isFault = parseSoapFault();
        parsedFault = true;
        return isFault;
    }

    /**
     * Looks for a Fault element under the SOAP 1.1 envelope namespace first, then under the SOAP
     * 1.2 namespace. A match in either one means a fault.
     */
    private boolean parseSoapFault() {
        try {
            String name = "Fault";
            String uri = "http://schemas.xmlsoap.org/soap/envelope/";

            Document dom = getDocument();
            NodeList nodes = dom.getElementsByTagNameNS(uri, name);

            if (nodes != null && nodes.getLength() > 0)
                return true;
            uri = "http://www.w3.org/2003/05/soap-envelope";
            nodes = dom.getElementsByTagNameNS(uri, name);

            return (nodes != null && nodes.getLength() > 0);
        } catch (Exception e) {
            return false;
        }
    }

    public Document getDocument() throws FenlefenException {
        if (dom != null) 
            return dom;

        try {
            String content = getContent();
            // strip surrounding whitespace before parsing
            content = content.trim();

            return XmlParserCache.getDocument(XmlParserCache.getSource(content));
        } catch (Exception e) {
            // Every parse or read error is wrapped, with the original kept as the cause.
            FenlefenException ve = new FenlefenException("nested exception");
            ve.initCause(e);
            throw ve;
        }
    }

    private static String serialise(Document dom, String encoding) throws FenlefenException {
       try {
          DOMSource source = new DOMSource(dom);
          StringWriter writer = new StringWriter();
          StreamResult result = new StreamResult(writer);
          TransformerFactory fact = TransformerFactory.newInstance();
          Transformer transformer = fact.newTransformer();
          // The encoding goes into the serialised XML declaration, so it should match the encoding
          // later given to the part.
          transformer.setOutputProperty(OutputKeys.ENCODING, encoding);
          DocumentType type = dom.getDoctype();
          // Without these properties the transformer would drop the DOCTYPE, so its system and
          // public ids are copied across.
          if(type != null) {
             transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, type.getSystemId());
             transformer.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, type.getPublicId());
          }
          transformer.transform(source, result);
          return writer.toString();
       } catch (TransformerConfigurationException e) {
          throw new FenlefenException(e);
       } catch (TransformerException e) {
          throw new FenlefenException(e);
       }
    }

    /**
     * Ensures a multipart message can refer to this part. An existing Content-Id is kept, and only
     * a missing one becomes "soap-envelope".
     */
    private void updateHeader() {
        
        if (header.getContentId() == null)
                header.setContentId("soap-envelope");
    }
}
