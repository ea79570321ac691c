package com.fenlefen.vary;

/**
 * Field holding a String value in each object of a variant type.
 */
public class StringField extends VariantField {
    /**
     * Add a new field to a VariantType.
     *
     * @param type the type to add the field to
     * @param name the name of the field
     */
    public StringField(VariantType type, String name) {
        super(type);
        // The superclass has already registered this wrapper with the type; the native handle is
        // assigned only afterwards.
        this.cookie = nativeInit(type, name);
    }
    
    /**
     * Create a wrapper corresponding to an existing field in a
     * VariantType.
     *
     * @param cookie an opaque handle corresponding to this field
     */
    public StringField(long cookie) {
        // Only wraps the given handle; no type's field list is changed.
        super(cookie);
    }
    private static native long nativeInit(VariantType type, String name);
    
    /**
     * Return the value of a String field in a particular object.
     *
     * @param obj the object
     *
     * @return the value of the field
     */
    public native String get(VariantObject obj);
    
    /**
     * Set the value of a String field in a particular object.
     *
     * @param obj   the object
     *
     * @param value the value to set
     */
    public native void set(VariantObject obj, String value);
}
