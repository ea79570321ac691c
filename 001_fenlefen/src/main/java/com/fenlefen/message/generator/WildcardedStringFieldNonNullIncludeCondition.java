package com.fenlefen.message.generator;

import com.fenlefen.circuit.Filter;
import com.fenlefen.el.Selector;
import com.fenlefen.trace.Trace;

import java.lang.reflect.Field;

import javax.el.PropertyNotFoundException;

// this include condition checks if a field in the filter is null or not 
// the parameters to the include condition are:
// 1. name of the field to check
//
// the field must be a public field of type Selector<String>, otherwise this
// check will not work
public class WildcardedStringFieldNonNullIncludeCondition extends BaseIncludeCondition {
	
	private Filter filter;
	
	@Override
	public void setFilter(Filter f) {
		this.filter = f;
	}

	@Override
    public boolean include() {
	    try {
		    Class<? extends Filter> c = filter.getClass();
		    // The first parameter names a public field, which may be inherited. A missing
		    // parameter or a field that is not a Selector throws past these catches.
		    Field field = c.getField(params.get(0));
		    Selector<String> wild = (Selector<String>)field.get(filter);
		    if (wild == null) {
			    return false;
		    }
		    // Returns true only when substitution gives a non-empty string. A null result, an
		    // empty result or PropertyNotFoundException gives false.
		    String wilded = (String)wild.substitute(m);
		    if (wilded != null && !wilded.equals("")) {
			    return true;
		    }
	    } catch (IllegalAccessException e) {
		    Trace.error(e);
		    return false;
	    } catch (NoSuchFieldException e) {
		    Trace.error(e);
		    return false;
	    } catch (PropertyNotFoundException e) {
	    	Trace.error(e);
	    	return false;
	    }
	    return false;
    }

}
