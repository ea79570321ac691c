/*
 * Splits a string at $ markers into literal fragments and ${name} references, then rebuilds it by
 * looking each name up. The constructor fills two parallel lists: fragments holds text pieces with
 * a null slot for each reference, and wildcardRefs holds the names in the same order. substitute
 * walks fragments and takes the next name from wildcardRefs at each null, so both lists must stay
 * in step. For example, "a${x}b$$c" parses to fragments ["a", null, "b", "$", "c"] and refs ["x"].
 */
package com.fenlefen.common.util;

import com.fenlefen.circuit.format.MessagePropertiesFormatter;
import com.fenlefen.circuit.format.MessagePropertiesFormatterRegistry;
import com.fenlefen.common.Dictionary;
import com.fenlefen.el.StringEncoder;
import com.fenlefen.trace.Trace;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WildcardedString {

    /**
     * Each null entry stands for the wildcardRefs entry at the same position among the nulls.
     */
    protected List<String> fragments = new ArrayList<String>();
    protected List<String> wildcardRefs = new ArrayList<String>();
    protected String stringWithWildcards;
    protected StringEncoder escaper;
    
	/**
	 * The system property, if set, must exactly match one of the enum constant names, because
	 * valueOf rejects anything else while the class is being initialised.
	 */
	static MissingAttributeBehaviour missingAttrBehaviour = MissingAttributeBehaviour.LEAVE_ATTR;
    static {
    	missingAttrBehaviour = MissingAttributeBehaviour.valueOf(System.getProperty("ExpandMissingAttributeBehaviour", "LEAVE_ATTR"));
    	Trace.debug("expansion behavior if attribute not present is: " + missingAttrBehaviour);
    }

    enum MissingAttributeBehaviour {
    	EMPTY_STRING,
    	LEAVE_ATTR,
    	THROW_EXCEPTION
    }

    public WildcardedString(String value) {
        // With null input both lists stay empty and the original string stays null, so substitute
        // returns null.
        if(value == null) {
	    	return;
	    }
        stringWithWildcards = value;
        int prev = 0, pos = 0;                                  // positions within value
        
        while((pos = value.indexOf("$", prev)) >= 0) {          // continue while we find $
            if(pos > 0) {                                       // if there is a character before the $
                fragments.add(value.substring(prev, pos));      // add the fragment
            }
            
            if(pos == value.length() - 1) {                     // if it's last character of the string
                fragments.add("$");                             // output the trailing $ as is
                prev = pos + 1;
                continue;
            }
            
            if(value.charAt(pos + 1) == '{') {                  // if the $ is followed by a '{'
                // The search takes the first closing brace after the $, so a name cannot contain
                // '}'.
                int endName = value.indexOf('}', pos);          // find the '}'
                
                if(endName < 0) {                               // '}' has not be found, syntax error
                    Trace.error("Syntax error in property: " + value);
                    // Stopping here leaves prev before the bad reference, so the tail from "$"
                    // onward is kept as plain text.
                    break;
                }
                
                String propertyName = value.substring(pos + 2, endName);
                fragments.add(null);
                wildcardRefs.add(propertyName);
                prev = endName + 1;
                continue;
            }
            
            // "$$" collapses to one literal "$" only when the string is parsed here and
            // substituted with at least one reference present.
            if (value.charAt(pos + 1) == '$') {                 // if $ is followed by $
                fragments.add("$");                             // we escape it and dump one $
                prev = pos + 2;
                continue;
            }
            
            // if none of the above has happened, $ is followed by something unknown
            // we output it as is
            fragments.add(value.substring(pos, pos + 2));
            prev = pos + 2;
        }
        
        // we're done or there is no more property reference. dump rest of string as fragment
        if(prev < value.length()) {
            fragments.add(value.substring(prev));
        }
    }
    
    /**
     * The escaper is applied in substitute to each expanded value, never to the literal fragments.
     */
    public WildcardedString(String value, StringEncoder escaper) {
        this(value);
        this.escaper=escaper;
    }
    
    public List<String> getFragments() {
        return fragments;
    }
    
    public List<String> getWildcardRefs() {
        return wildcardRefs;
    }
    
    public boolean containsWildcards() {
        return (wildcardRefs.size() > 0);
    }

	public String getOriginalStringWithWildcards() {
        return stringWithWildcards;
    }
    
	public String substitute(Dictionary dictionary) throws MissingPropertyException {
        // Without any reference the stored text is returned as is, so "$$" pairs are not
        // collapsed.
        if (!containsWildcards()) {
            return getOriginalStringWithWildcards();
        }

        StringBuffer buff = new StringBuffer();
        Iterator<String> it1 = fragments.iterator();
        Iterator<String> it2 = wildcardRefs.iterator();

        while (it1.hasNext()) {
            String fragment = (String)it1.next();

            if (fragment == null) {
                String name = it2.next();
                MessagePropertiesFormatter formatter = MessagePropertiesFormatterRegistry.get(name);
                // Lookup order is dictionary, then JVM system property, then environment variable,
                // and the first non-null wins.
                Object replacement = dictionary.get(name);
                if (replacement == null)
                	replacement = System.getProperty(name);
                if (replacement == null)
                	replacement = System.getenv(name);
                if (replacement == null) {
                	// LEAVE_ATTR rebuilds the "${name}" text, so an unresolved reference survives
                	// into the output.
                	switch(missingAttrBehaviour) {
                	case EMPTY_STRING:
                    	replacement = "";
                		break;
                	case LEAVE_ATTR:
                    	replacement = "${" + name + "}";
                		break;
                	case THROW_EXCEPTION:
                		throw new MissingPropertyException(name);
                	default:
                    	replacement = "${" + name + "}";
                		break;
                	}
                }
                
                // The formatter registered under the same name formats the value before any
                // escaping, and a null result becomes an empty string.
                fragment = formatter.displayFormat(replacement);
                
                if(escaper!=null)
                	fragment=escaper.encode(fragment);
                
                if (fragment == null) {
                    fragment = "";
                }
            }
            buff.append(fragment);
        }

        return buff.toString();
    }
}
