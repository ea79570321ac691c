package com.fenlefen.common.util;

import com.fenlefen.circuit.format.MessagePropertiesFormatter;
import com.fenlefen.circuit.format.MessagePropertiesFormatterRegistry;
import com.fenlefen.common.Dictionary;
import com.fenlefen.el.Selector;
import com.fenlefen.el.StringEncoder;
import com.fenlefen.trace.Trace;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Util class to parse a string and hold reference to any wildcard in the form of ${wildcardToReplace}
 */
public class WildcardedString {
	protected List<String> fragments = new ArrayList<String>();
	protected List<String> wildcardRefs = new ArrayList<String>();
	protected String stringWithWildcards;
	protected StringEncoder escaper;
	
	static Selector.MissingPropertyBehaviour missingPropBehaviour = Selector.MissingPropertyBehaviour.LEAVE_ATTR;
	
	static {
		// Read once at class load and shared by every instance. A value that is not an enum
		// constant name makes valueOf throw, so the class fails to initialise.
		missingPropBehaviour = Selector.MissingPropertyBehaviour.valueOf(System.getProperty("ExpandMissingPropertyBehaviour", "LEAVE_ATTR"));
		Trace.debug("expansion behavior if attribute not present is: " + missingPropBehaviour);
	}
	
	/**
	 * If sValue contains wildcards in the form of ${wildcardAttribute}, then the attribute name will be retrieved and 
	 * stored in {@link #getWildcardRefs} and {@link #substitute} will replace these wildcards
	 * 
	 * @param sValue string to check for wildcards
	 */
	public WildcardedString(String sValue){
		// A null input leaves both lists empty and the original string null, so substitute returns
		// null.
		if (sValue == null){
			return;
		}
		stringWithWildcards = sValue;
		int prev = 0, pos;
		// Example: a$$b${x} gives fragments [a, $, b, null] and refs [x], since $$ collapses to
		// one $.
		while( (pos = sValue.indexOf("$", prev)) >= 0){
			if(pos > 0) {
				this.fragments.add(sValue.substring(prev, pos));
		    }
			if (pos == sValue.length() -1){
				//last character is $ ... this is not a wildcard
				this.fragments.add("$");
				prev = pos + 1;
				continue;
			}			
			if (sValue.charAt(pos+1) != '{'){
				if (sValue.charAt(pos+1) == '$'){ //a $$ is an escape
					this.fragments.add("$");
					prev = pos + 2;
					continue;
				}
				// A $ followed by any other character is kept verbatim together with that
				// character. For example, a$b gives [a, $b].
				this.fragments.add(sValue.substring(pos, pos + 2));
				prev = pos + 2;
				continue;
			}
			// The name runs to the first } after the $, so it may itself contain a {.
			int endName = sValue.indexOf('}', pos);
	        if( endName < 0 ){
	        	Trace.error("Syntax error in property: " + sValue);
	        	// An unclosed ${ stops parsing, and the rest of the string from the $ onward is
	        	// kept as literal text.
	        	prev = pos;
	        	break;
	        }
	        String propertyName = sValue.substring(pos + 2, endName);
	        // a null fragment marks the position of a wildcard
	        fragments.add(null);
	        wildcardRefs.add(propertyName);
	        prev = endName + 1;
		}
		if( prev < sValue.length() ) {
            this.fragments.add(sValue.substring(prev));
		 }
	}
	
	public WildcardedString(String sValue, StringEncoder encoder) {
		this(sValue);
		this.escaper = encoder;
	}
	
	/**
	 * Returns the substrings of this string that are not wildcards, with a null entry at the position of each wildcard. Wildcards are of the form ${property}. The list of strings is ordered from left to right.
	 * If this string is test${start}middle${end} then the list will contain [test, null, middle, null]
	 * @return the fragments of this string
	 */
	public List<String> getFragments() {
		return this.fragments;
	}
	
	/**
	 * If this string contains wildcard, it will return the list of wildcards referenced. Wildcards are of the form ${property}. The list of strings is order from left to right.
	 * If this string is test${start}middle${end} then the list will contains [start, end]
	 * @return the names of the referenced wildcards
	 */
	public List<String> getWildcardRefs() {
		return this.wildcardRefs;
	}
	
	/**
	 * Returns true if string this wildcarded string contains at least one parameter in the form ${This wildcard}.
	 * 
	 * @return true if at least one wildcard is present
	 */
	public boolean containsWildcards(){
		return wildcardRefs.size() > 0;
	}
	
	public String getOriginalStringWithWildcards(){
		return stringWithWildcards;
	}
	
    /**
     * return the value of this string with all value substituted from 
     * the property name in wilcards.
     * 
     * @param dictionary source of the wildcard values
     */
	public String substitute(Dictionary dictionary) throws MissingPropertyException {
		if (!containsWildcards()){
			//to speed up the process just return the original value
			return getOriginalStringWithWildcards();
		}
		
		StringBuffer buff = new StringBuffer();
		Iterator<String> it1, it2;
       
		// The iterators advance in step: each null fragment consumes the next name. This holds
		// because the constructor always adds a null and a name together.
		for(it1 = fragments.iterator(), it2 = wildcardRefs.iterator(); it1.hasNext();) {
        	String fragment = it1.next();
        	
            if (fragment == null) {
                String name = it2.next();
                MessagePropertiesFormatter formatter = MessagePropertiesFormatterRegistry.get(name);

                //first dictionary, then system properties, then environment
                Object replacement = dictionary.get(name);
                if (replacement == null) {
                	replacement = System.getProperty(name);
                	if (replacement == null){
                		replacement = System.getenv(name);
                	}
                }
        
                if (replacement == null) {
                    switch (missingPropBehaviour) {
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
                    }
                }
        
                // The formatter also receives the ${name} placeholder or empty string chosen for a
                // missing value. Encoding runs after formatting.
                fragment = formatter.displayFormat(replacement);
                if (escaper != null){
                	fragment = escaper.encode(fragment);
                }
                if (fragment == null) {
                    fragment = "";
                }
            }
            buff.append(fragment);
        }
        return buff.toString();
	}
}
