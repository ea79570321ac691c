/*
 * Helpers for reading SOAP messages held as DOM documents or files. The namespace of the envelope
 * element decides which Body element getBodyNode searches for, and the first element child of that
 * Body gives the operation that getSOAPOperationQName returns. loadSoapMessage uses the file's
 * extension and first non-blank character to decide whether it holds a DIME stream, HTTP headers
 * plus a body, or bare XML, and builds a SoapMessage with matching headers. getSOAPAction and
 * getMethodName read the action and the operation's local name for request handling.
 */
package com.fenlefen.common.soap;

import com.fenlefen.circuit.CircuitAbortException;
import com.fenlefen.circuit.Message;
import com.fenlefen.common.DefaultNamespace;
import com.fenlefen.common.FenlefenException;
import com.fenlefen.common.util.FileUtil;
import com.fenlefen.common.util.TraverseDOMElements;
import com.fenlefen.mime.Body;
import com.fenlefen.mime.HeaderSet;
import com.fenlefen.mime.XMLBody;
import com.fenlefen.trace.Trace;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.xml.namespace.QName;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SoapUtils {
	public static final String DIME = "application/dime";
	public static final String BODY = "Body";
	private static final String ENC_DATA = "EncryptedData";

	private static final String ENC_DATA_NS = "http://www.w3.org/2001/04/xmlenc#";

	public static String getSoapNamespace(Document dom) {
		String namespace = null;
		// The document is locked so that code synchronizing on the same document cannot
		// interleave; the result is the namespace URI of the root element, which is null when it
		// has none.
		synchronized (dom) {			
			Element docElement = dom.getDocumentElement();
			namespace = docElement.getNamespaceURI();
		}
		return namespace;
	}
	
	public static String getSoapNamespace(Message m) {
		String namespace = null;
		try {
			Document soapMessage = XMLBody.getDocument(m);
			namespace = getSoapNamespace(soapMessage);
		} catch (IOException ie) {
			// On failure the error is logged and null is returned.
			Trace.error("Failed to get document from message object.");
		}
		return namespace;
	}
	
	public static Node getBodyNode(Document dom) throws FenlefenException {
		String namespace = getSoapNamespace(dom);
		// The namespace is checked before the search, so only accepted SOAP namespaces are used to
		// find Body.
		DefaultNamespace.assertValidSoapNamespace(namespace);
		return getBodyNode(dom,namespace);
	}

	public static Node getBodyNode(Document dom, String namespace) throws FenlefenException {
		Node service;
		
		try {
		Node body = TraverseDOMElements.traverseDocument(dom, namespace, BODY);
		if (body == null) return null;
			service = body.getFirstChild();
			// Text, whitespace and comment nodes ahead of the operation are skipped; null is
			// returned when Body is absent or has no element child.
			while ((service != null) && (service.getNodeType() != Node.ELEMENT_NODE)) 
				service = service.getNextSibling();
		} 
		catch (FenlefenException e) { throw e; } 
		catch (Exception e) 
		{
			// Other exceptions are wrapped with their message, while a FenlefenException passes
			// through unchanged.
			String errmsg = "Error parsing message: "+e.getMessage();
			throw new FenlefenException (errmsg);
		}
		return service;
	}
	
	public static SoapMessage loadSoapMessage(String filename) throws FenlefenException {
		return loadSoapMessage(new File(filename));
	}
	
	public static SoapMessage loadSoapMessage(File file ) throws FenlefenException {
		try (FileInputStream input =new FileInputStream(file);
			BufferedInputStream binput = new BufferedInputStream(input);) {
			SoapMessage message = null;

			String extension = FileUtil.getExtension(file);
			// Files ending in dim or dime, in any letter case, are parsed as DIME, and the
			// envelope part's content id is then copied to the message header.
			if (extension.equalsIgnoreCase("dim") || extension.equalsIgnoreCase("dime")) {
				Trace.debug("Opening a DIME message");
		
				HttpHeader header = new HttpHeader();
				header.setContentType(DIME);
		
				message = new SoapMessage( header, binput );
				// Use the content id of the SOAP envelope for the message
				String soapEnvContentId = message.getSoapEnvelope().getHeader().getContentId();                 
				message.getHeader().setContentId(soapEnvContentId);		
			} else if (fileHasHttpHeaders(file)) {
				message = new SoapMessage(binput);
			} else {
				// For bare XML the whole file is read once to guess the charset, with utf-8 as the
				// default, and then parsed from the separate buffered stream, which is still at
				// its start.
				byte[] contents = FileUtil.loadFile(file);             
				String encoding = SoapMessage.guessEncoding( new String(contents), "utf-8" );

				HttpHeader header = new HttpHeader();
				header.setContentType( "text/xml; charset=\"" + encoding + '\"' );
				message = new SoapMessage( header, binput );
			}
			return message;
		} catch( Exception e ) { 
			Trace.error(e);
			throw new FenlefenException(e); 
		} 
	}
	private static boolean fileHasHttpHeaders(File file) {
		FileInputStream input = null;
	        BufferedInputStream binput = null;
	        boolean hasHttpHeaders = false;
	        try {
	            input = new FileInputStream(file);
	            binput = new BufferedInputStream(input);        
	            int read = -1;
	            // Only the first non-whitespace character decides: '<' means the file begins with
	            // XML, and anything else is taken as the start of an HTTP header. An empty or
	            // all-whitespace file, or a read error, gives false.
	            while ((read = binput.read()) != -1) 
	            {
	                char chr = (char) read;
	                if (Character.isWhitespace(chr)) continue;
	                else if (chr == '<') hasHttpHeaders = false;
	                else hasHttpHeaders = true;
	                break;
	            }
	        } catch (Exception e) {
		    Trace.error(e);
		} finally {
		    try {
			if (binput != null)
			    binput.close();
			if (input != null)
			    input.close();
		    } catch (Exception e) {
			Trace.error(e);
		    }
		}
		return hasHttpHeaders;
	}	
	
	public static String getSOAPAction(HeaderSet headers, Body body) throws CircuitAbortException {
		String requestAction = "UNKNOWN ACTION";
		try {
			requestAction = headers.getHeader("SOAPAction");
			if( requestAction != null)
			{
				int len = requestAction.length();
				if (len > 1) 
				{
					// A value wrapped in double quotes is unwrapped, e.g. "urn:op" in quotes
					// becomes urn:op; a value of length one is kept as it is.
					if ((requestAction.charAt(0) == '"') && (requestAction.charAt(len - 1) == '"')) 
						requestAction = requestAction.substring(1, len - 1);
				} 
			} else {
				// Without the header, the action parameter of the body's content type is used, or
				// the empty string when that parameter is absent; with no body the result stays
				// null.
				Trace.debug("looking in the content-type header for the SOAPAction");
				if (body != null)
				{
					String contentType = body.getContentType().toString();
					Trace.debug("Content-type is " + contentType);
					if((contentType != null) && (contentType.length()>0))
					{
						requestAction = (String) body.getContentType().get("action");
						if (requestAction == null)
						{
							Trace.debug("Setting the SOAP action to the empty string");
							requestAction = "";
						}
					} else
						requestAction = "";
				}
			}
			if (Trace.isDebugEnabled()) Trace.debug("SOAPAction is: " + requestAction);
		} catch( Exception e ) { 
			Trace.error(e);
			// Any failure aborts the circuit and keeps the original exception as the cause.
			throw new CircuitAbortException( e ); 
		}
		return (requestAction);
	}

	public static String getMethodName(Node reqMethod)
		throws CircuitAbortException
	{
		if (reqMethod == null)
			throw new CircuitAbortException("Node passed in getMethodName is null");
			
		// getLocalName gives null for nodes created without namespace support; that case is
		// rejected below, along with an empty name.
		String reqMethodName = reqMethod.getLocalName();
		if(Trace.isDebugEnabled())
		{
			String reqMethodNamespace = reqMethod.getNamespaceURI();
			Trace.debug("Resolving SOAP Method - Incoming: [" + ((reqMethodNamespace==null) ? "" : (reqMethodNamespace + ":")) + reqMethodName + "]");
		}
		if(reqMethodName == null || reqMethodName.length()<=0)
		{
			String errMsg = "Problem getting methodName for operationName";
			throw new CircuitAbortException(errMsg);
		}
		return reqMethodName;
	}

   public final static QName getSOAPOperationQName(Message m) {
       QName qname = null;
       try {
         Document doc = XMLBody.getDocument(m);
         Node bodyChild = getBodyNode(doc);
         if( bodyChild != null) {
             qname = new QName(bodyChild.getNamespaceURI(), bodyChild.getLocalName());
        }
       } catch( Exception e ) {
        Trace.error( "Unable to determine the SOAP operation", e );
        // A failure to read the body marks the message with a 400 response status and returns
        // null; a Body without an element child also returns null but sets no status.
        m.put("http.response.status", 400);
      }
      return qname;
  }
  
  public static boolean isEncryptedData(QName op) {
	  // True only for the EncryptedData element in the XML Encryption namespace, which is what
	  // getSOAPOperationQName returns when that element is the first element in the body.
	  return op.getLocalPart().equals(ENC_DATA) && op.getNamespaceURI().equals(ENC_DATA_NS);
  }
  
}
