/*
 * Adds a name to a SoapPart and keeps it equal to the header's Content-Id field. Constructors that
 * receive content read the name from Content-Id once the superclass constructor has run, while the
 * named constructors and setName write the given name into Content-Id.
 */
package com.fenlefen.common.soap;

import com.fenlefen.common.FenlefenException;

import java.io.IOException;
import java.io.InputStream;

public class SoapAttachment extends SoapPart {
    private String name;
    
    /**
     * Sets nothing, so a subclass that uses it, as BinaryAttachment does, has to assign header
     * before calling setName.
     */
    SoapAttachment() {}
    
    public SoapAttachment(HttpHeader header, InputStream instr) throws IOException, FenlefenException {
        super(header, instr);
        name = header.getField(HttpHeader.CONTENT_ID);
    }
        
    public SoapAttachment(InputStream instr) throws FenlefenException, IOException {
        super(instr);
        name = header.getField(HttpHeader.CONTENT_ID);
    }
    
    public SoapAttachment(HttpHeader header, byte[] content, int start) throws FenlefenException {
        super(header, content, start);
        name = header.getField(HttpHeader.CONTENT_ID); 
    }
    
    SoapAttachment(HttpHeader header, byte[] content, int start, int end) throws FenlefenException {
        super(header, content, start, end);
        name = header.getField(HttpHeader.CONTENT_ID); 
    }
    
    SoapAttachment(String name, HttpHeader header, byte[] content, int start, String encoding) throws FenlefenException {
        super(header, content, start, encoding);
        this.name = name;
        header.setField(HttpHeader.CONTENT_ID, name); 
    }
    
    public SoapAttachment(String name, HttpHeader header, String content, String encoding) {
        super(header, content, encoding);
        this.name = name;
        header.setField(HttpHeader.CONTENT_ID, name); 
    }
    
    public String getName() {
        return name;
    }
    
    /**
     * Updates both the field and the header's Content-Id, so getName and that header field agree
     * afterwards.
     */
    public void setName(String name) {
        this.name = name;
        header.setField(HttpHeader.CONTENT_ID, name);
    }
}
