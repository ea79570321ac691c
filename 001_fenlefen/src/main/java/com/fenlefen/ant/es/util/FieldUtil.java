package com.fenlefen.ant.es.util;

import com.fenlefen.common.base64.Encoder;
import com.fenlefen.common.crypto.PasswordCipher;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.Field;
import com.fenlefen.es.FieldType;
import com.fenlefen.es.Value;
import com.fenlefen.es.xes.PortableESPK;

import java.security.GeneralSecurityException;
import java.util.List;

import org.apache.tools.ant.BuildException;

public class FieldUtil {
	
    /**
     * A missing field is created with the values whatever appendValue says; an existing one gets
     * the values added or replaced, depending on appendValue.
     */
    public static void setMVField(Entity entity, String fieldName, String[] values, boolean appendValue) throws EntityStoreException {
    	Field field = entity.getField(fieldName);
    	
    	if(field == null) {
    		entity.setMVStringField(fieldName, values);
		} else {
	    	if(appendValue) {
	    		//If the field is already set, just add value
	    		for(int i = 0 ; i < values.length ; i++) {
					Value v = new Value(values[i]); 
					field.addValue(v);
				}

	    		entity.setField(field);

	    	} else {
	    		//If the field is already set, just replace the previous values
	    		entity.setMVStringField(fieldName, values);
	    	}
    	}
    }
	
    public static void setField(Entity entity, String fieldName, String value, boolean appendValue) throws EntityStoreException {
    	setMVField(entity, fieldName, new String[] {value}, appendValue);
    }

    public static void setEncryptedField(Entity entity, String fieldName, String value, String passphrase, boolean appendValue) throws BuildException, EntityStoreException, GeneralSecurityException {
        //Encrypt specified value with specified key
        PasswordCipher cipher = new PasswordCipher(passphrase.toCharArray());
        // getBytes uses the platform default charset, so the encrypted bytes depend on the JVM's
        // encoding. The result is encoded to text so it fits a string field.
        byte[] encryptedValue = cipher.encrypt(value.getBytes());
        String encodedBinary = Encoder.encode(encryptedValue);
        setField(entity, fieldName, encodedBinary, appendValue);
    }
	
    
    /**
     * Each reference is stored under its portable key. If the field is missing, the first ref
     * creates it. Later refs are added only when appending; otherwise all refs replace the values
     * at the end.
     */
    public static void setFieldRef(Entity entity, String fieldName, Entity[] refs, EntityStore es, boolean appendValue) throws EntityStoreException {
    	Field field = entity.getField(fieldName);
    	
    	//New values that need to be set
    	Value[] values = new Value[refs.length];
    	for(int i = 0 ; i < refs.length ; i++) {
			ESPK pk = refs[i].getPK();
	        //Convert to portable PK
	        pk = PortableESPK.toPortableKey(es, pk);
	        values[i] = new Value(pk);
	        if(field == null) {
	            entity.setReferenceField(fieldName, pk);
	            // Read the field again so that the following refs are added to the field just
	            // created.
	            field = entity.getField(fieldName);
	        } 
	        else if(appendValue) {
	            //If the field is already set, just add value
	            field.addValue(values[i]);
	        }
		}
    	
    	// Replacing with the full array keeps the ref that created the field and keeps refs in
    	// their given order.
    	if(!appendValue) {
    		//If the field is already set, just replace the previous values
            field.setValues(values);
    	}
        entity.setField(field);
    }

    /** Return true if field is optional
     * A field is not optional if
     * - it's cardinality is '1', or
     * - it's default values is not empty for single value 
     *   or if it's a list  
     */
    public static boolean isFieldOptional(Field field) {
    	
    	FieldType fieldType = field.getType();
    	// Cardinality is an Object, so only the String "?" counts; any other type makes the field
    	// not optional.
    	Object cardinality = fieldType.getCardinality();
    	List<Value> values = fieldType.getDefaultValues();
    	// Optional only if cardinality = '?'
    	// and the value is either 
    	// - empty (no default values), or
    	// - single value that is null
    	boolean isOptional = (cardinality instanceof String)
    			&& "?".equals(cardinality)
    			&& (values.isEmpty() 
    					|| ((values.size() == 1) 
    							&& values.get(0).isNull()));
    	return isOptional;    	
    }
    
}
