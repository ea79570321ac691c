package com.fenlefen.radius;

/**
 * Vendor-Specific values are carried as raw byte arrays.
 */
public class VendorSpecificAttributeType extends AttributeType {
    VendorSpecificAttributeType(int id,String name) {
        super(id,name);
    }

    @Override
    public Object encode(String s) {
        // Uses the platform default charset; null in gives null out.
        return s != null ? s.getBytes() : null;
    }

    /**
     * presents raw byte values as a string; anything else gives null.
     */
    @Override
    public String toString(Object value) {
        return (value != null && value instanceof byte[]) ? new String((byte[]) value) : null;
    }
}
