/*
 * Stores header-style fields keyed by the lower-cased name, each value being a FieldPair that
 * keeps the name as given together with its value. setField, getField and removeField all
 * lower-case the name, so "Content-Id" and "content-id" reach one entry, and the latest setField
 * replaces the stored spelling. getFieldNames and toString walk the keys and read back the
 * original spellings; toString writes "Name: value" lines, each ended by CRLF, followed by one
 * blank CRLF line.
 */
package com.fenlefen.common.soap;

import com.fenlefen.trace.Trace;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class attempts to extend the Hashtable API to add the notion
 * of case-insensitive names.  However, existing public methods do not
 * comply with the API.
 */
   
public class CaseInsensitiveHashtable extends Hashtable {
    class FieldPair {
        public String name = null;
        public String value = null;

        FieldPair(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }
    
    /**
     * A Vector read in order through a cursor; getFieldNames fills it completely before handing it
     * out, so later changes to the table do not show in it.
     */
    class Enumerator extends Vector implements Enumeration {
        private int currentIndex = 0;

        public Enumerator() {
        }
        
        public boolean hasMoreElements() {
            return currentIndex < size();
        }
        
        public Object nextElement() {
            return get(currentIndex++);
        }
    }
    
    public CaseInsensitiveHashtable() {
        super();
    }
    
    /**
     * Keys that are not Strings are skipped with a debug trace; FieldPair values are kept under
     * the lower-cased key as they are, String values are wrapped through setField, and any other
     * value type is skipped with a trace.
     */
    public CaseInsensitiveHashtable(Hashtable copy) {
        super();

        Enumeration keys = copy.keys();
        String name = null;
        Object obj = null;
        while(keys.hasMoreElements()) {
            obj = keys.nextElement();
            if(!(obj instanceof String)) {
                Trace.debug("CaseInsensitiveHashtable copy omitting class " + obj.getClass().getName());
                continue;
            }
            name = (String)obj;
            obj = copy.get(name);
            if(obj instanceof FieldPair) {
                put(name.toLowerCase(), obj);
            } else if(obj instanceof String) {
                setField(name, (String)obj);
            } else {
                Trace.debug("CaseInsensitiveHashtable copy omitting class " + obj.getClass().getName());
            }
        }
    }
    
    public void setField(String name, String value) {
        String lowercase = name.toLowerCase();
        put(lowercase, new FieldPair(name, value));
    }
    
    public String getField(String name) {
        String lowercase = name.toLowerCase();
        // Values are cast to FieldPair, so an entry must have been stored through setField or
        // copied in as a FieldPair.
        FieldPair hp = (FieldPair)get(lowercase);
        if(hp == null) {
            return null;
        } else {
            return hp.value;
        }
    }

    /**
     * Example: getField("Host", "localhost") returns "localhost" when no Host field exists or its
     * stored value is null.
     */
    public String getField(String name, String defaulT) {
    	String val = getField(name);
    	if (val == null) {
    		val = defaulT;
    	}
    	return val;
    }
    
    /**
     * The key is lower-cased first, so removeField("HOST") deletes a field that was set as "Host".
     */
    public Object removeField(String key) {
        return remove(key.toLowerCase());
    }
    
    // a convenience method - strictly speaking we should
    // handle the case where the key isn't a string, but it
    // isn't our problem if you use this with non-Strings...
    public void put(String name, String value) {
        setField(name, value);
    }
    
    public Enumeration getFieldNames() {
        Enumeration keys = keys();
        Enumerator enumerator = new Enumerator();
        while(keys.hasMoreElements()) {
            enumerator.addElement(((FieldPair)get(keys.nextElement())).name);
        }
        return enumerator;
    }
    
    public String toString() {
        Enumeration keys = keys();
        StringBuffer buf = new StringBuffer();
        FieldPair fp = null;
        while(keys.hasMoreElements()) {
            fp = (FieldPair)get(keys.nextElement());
            buf.append(fp.name);
            buf.append(": ");
            buf.append(fp.value);
            buf.append("\r\n");
        }
        buf.append("\r\n");
        return buf.toString();
    }
}
