package com.fenlefen.radius;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * implements an individual entry in a packet
 */
class PacketEntry implements Map.Entry<AttributeType,List<Object>> {
    /**
     * the opaque key, as used by the native code
     */
    private int key;
    /**
     * the value part of the entry, i.e. all the values attached to the key
     */
    private final List<Object> value = new ArrayList<Object>();

    /**
     * An unregistered code gives a new placeholder named "unknown" on every call instead of
     * throwing.
     */
    @Override
    public AttributeType getKey() {
        try {
            return AttributeType.fromType(key);
        }
        catch (NoSuchFieldException nsf) {
            return new AttributeType(key,"unknown");
        }
    }

    @Override
    public List<Object> getValue() {
        return value;
    }

    @Override
    public List<Object> setValue(List<Object> value) {
        // Throws Error, not UnsupportedOperationException, so handlers catching the latter will
        // not catch this.
        throw new Error("read only entry");
    }
}
