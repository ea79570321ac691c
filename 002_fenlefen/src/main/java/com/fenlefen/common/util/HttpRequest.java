package com.fenlefen.common.util;

import com.fenlefen.common.soap.HttpHeader;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Common functionality for HTTP Requests and/or related objects.
 * Used to provide common methods and standards in a uniform
 * interface.
 */
public interface HttpRequest {
       
    /**
     * Writes the HTTP request to the OutputStream specified in byte usable for sending
     * over an HTTP link.
     * @param outStream the stream to output the request to
     */
    public void writeHttpRequest(OutputStream outStream) throws IOException;
   
    /**
     * Return the Http Protocol version used for making the request.
     */
    public String getProtocol();
    
    /**
     * Set the Http Protocol version for this request
     * @param prot the Http Protocol version
     */
    public void setProtocol(String prot);
        
    /**
     * Return the File or document that is the target of the request.
     * This may not be the file or document this URL refers too if there
     * is an associated Proxy.
     */
    public String getPostFile();
   
    /**
     * Set the name of the target file or document to request
     * @param file the name of the target file or document
     */
    public void setPostFile(String file);
    
    /**
     * Add a HTTP header for the request
     * @param name the header name
     * @param value the value of the header
     */
    public void addHeader(String name, String value);
    
    /**
     * Get the Http Headers for this request.
     */
    public HttpHeader getHeader();
    
}
