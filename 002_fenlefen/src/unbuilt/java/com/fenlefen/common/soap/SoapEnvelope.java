/*
 * Builds a SOAP envelope from a stream, bytes, a string or a DOM through the SoapPart
 * constructors, and every constructor then calls updateHeader to give the header a default content
 * id. The envelope is parsed into a DOM only on the first getDocument call, and that DOM is
 * cached. isSoapFault reads the cached DOM and remembers its answer. The DOM constructor first
 * turns the document into text with a JAXP Transformer.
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

/**
 * Represents an individual SOAP message stored in raw format.
 */

public class SoapEnvelope extends SoapPart {

	/**
	 * Stays null until getDocument parses the content; after that it is returned without
	 * reparsing.
	 */
	private Document dom = null;
	private boolean isFault = false;
	/**
	 * Guards isFault, so the fault search runs at most once per envelope.
	 */
	private boolean parsedFault = false;
	private static DocumentBuilderFactory factory = null;
	
	static {
		// If the factory cannot be created, the stack trace is printed and factory stays null
		// rather than failing class loading.
		try {
			factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setValidating(true);
		} catch(Exception exp) {
			exp.printStackTrace();
		}
	}

	public SoapEnvelope(HttpHeader header, InputStream body)
	throws FenlefenException, IOException
	{
		super(header,body);
		updateHeader();
	}
	
	public SoapEnvelope(InputStream body) 
	throws FenlefenException, IOException
	{
	    super(body);
	    updateHeader();
	}
	
	public SoapEnvelope(byte[] body) 
	throws UnsupportedEncodingException
	{
	    super(body);
	    updateHeader();
	}
	
	public SoapEnvelope(HttpHeader header, byte[] body, int len)
	throws FenlefenException
	{
		super(header,body,len);
		updateHeader();
	}
	
	SoapEnvelope(HttpHeader header, byte[] body, int off, int len)
	throws FenlefenException
	{
		super(header,body,off,len);
		updateHeader();
	}
	
	SoapEnvelope(HttpHeader header, byte[] body, int len, String enc)
	throws FenlefenException
	{
		super(header,body,len,enc);
		updateHeader();
	}
	
	public SoapEnvelope(HttpHeader header, String soap, String enc)
	{
	    super(header,soap,enc);
	    updateHeader();
	}
	
	public SoapEnvelope(HttpHeader header, String soap, boolean fault)
	{
	    super(header,soap,fault);
	    updateHeader();
	}
	
	
	public SoapEnvelope(HttpHeader header, String soap, String enc, int ver)
	throws FenlefenException
	{
	    super(header,soap,enc,ver);
	    updateHeader();
	}

	public SoapEnvelope(HttpHeader header,Document dom,String enc)
	throws FenlefenException
	{
		// serialise is static so it can run inside the super(...) argument, before this object
		// exists.
		super(header,serialise(dom,enc),enc);
		updateHeader();
	}

	public boolean isSoapFault() {
		if (this.parsedFault) return this.isFault;
		// A parse failure makes parseSoapFault return false, and that false is cached too, so
		// later calls do not try again.
		this.isFault = parseSoapFault();
		this.parsedFault = true;
		return this.isFault;
	}
	
	private boolean parseSoapFault(){
		try{
            String faultName = "Fault";
            String soapNS = NAMESPACE;
            Document dom = getDocument();
            // Looks for a Fault element at any depth in the SOAP 1.1 namespace, then in the 1.2
            // namespace, whatever soapVersion is set to.
            NodeList nodes = dom.getElementsByTagNameNS(NAMESPACE, faultName);
            //Check for elements with SOAP 1.1 fault namespace
            if(nodes != null && nodes.getLength() > 0) return true;
            soapNS = NAMESPACE12;
            nodes = dom.getElementsByTagNameNS(NAMESPACE12, faultName);
            //Check for elements with SOAP 1.2 fault namespace
            return nodes != null && nodes.getLength() > 0;
        }catch(Exception ignore){
            
        }
        return false;
	}

	public Document getDocument()
	throws FenlefenException
	{
		if (dom!=null) return dom;
		try {
		    String tmp = getContent();
		    // Trimming drops leading whitespace, which XML forbids before an XML declaration.
		    tmp = tmp.trim();
			Document d = XmlParserCache.getDocument(tmp, false, false);
			this.dom = d;
		} catch(Exception ex) {
			// Any parse failure is wrapped with its cause, and dom stays null, so the next call
			// tries again.
			FenlefenException ve = new FenlefenException("nested exception");
			ve.initCause(ex);
			throw ve;
		}
		return dom;
	}
    
    private static String serialise(Document dom,String enc)
    throws FenlefenException
    {
        try {
            DOMSource source = new DOMSource(dom);
            StringWriter writer = new StringWriter();
            StreamResult result = new StreamResult(writer);
            TransformerFactory fact = TransformerFactory.newInstance();
            Transformer transformer = fact.newTransformer();
            // The result goes into a String, so this only sets the encoding named in the output
            // XML declaration; no bytes are encoded here.
            transformer.setOutputProperty(OutputKeys.ENCODING,enc);
            DocumentType dt = dom.getDoctype();
            // Copying the doctype ids keeps the DOCTYPE in the serialised text.
            if (dt!=null) {
                transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM,dt.getSystemId());
                transformer.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC,dt.getPublicId());
            }
            transformer.transform(source,result);
            return writer.toString();
        } catch(TransformerConfigurationException tx) {
            throw new FenlefenException(tx);
        } catch(TransformerException tx) {
            throw new FenlefenException(tx);
        }
    }
	
    private void updateHeader() {
    	// Make sure we signal it is a SOAP part
        if (null == this.header.getContentId()) {
        	this.header.setContentId("soap-envelope");
        }
	}
}
