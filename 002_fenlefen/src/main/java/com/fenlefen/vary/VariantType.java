package com.fenlefen.vary;

import java.util.ArrayList;
import java.util.List;

public class VariantType {
	static {
		// Loaded once on class initialisation, before any constructor here can call nativeInit.
		System.loadLibrary("vjni");		
	}
    protected VariantType(long cookie) {
        this.cookie = cookie;
    }
    
    @Override
    public native void finalize();
    @Override
    public native String toString();
    /* create a new type, optionally derived from a parent type */
    public VariantType(String name, VariantType parent) {
        // parent may be null for a root type, as Base does.
        cookie = nativeInit(name, parent);
    }
    
    /**
     * Add a new field into this type.  This is called by field
     * initialisation.
     *
     * @param field the new field
     */
    protected void addField(VariantField field) {
        fields.add(field);
    }
    private static native long nativeInit(String name, VariantType parent);
    
    /**
     * Initialised before a subclass constructor body runs, so field wrappers created there can
     * call addField.
     */
    private List<VariantField> fields = new ArrayList<VariantField>();
    private long cookie;
}
