package com.fenlefen.vary;

/**
 * Java wrapper around a native field handle kept in cookie.
 */
public class VariantField {
    /**
     * Add a new field to a type.  This is called as part of wrapper
     * class initialisation.
     *
     * @param type the type to add the field to
     */
    VariantField(VariantType type) {
        /* add this field to the list of fields that the type keeps */
        type.addField(this);
    }
    /**
     * Create a new wrapper class.  This is called as part of wrapper
     * class initialisation.
     *
     * @param cookie an opaque handle corresponding to this field
     */
    VariantField(long cookie) {
        this.cookie = cookie;
    }
    @Override
    public native void finalize();
    
    /**
     * Zero until a subclass constructor stores the nativeInit result.
     */
    protected long cookie;
}
