package com.fenlefen.radius;

import com.fenlefen.dispose.DefaultDisposable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Represents the contents of a RADIUS packet, including the 'header'. The contents
 * of received packets are loaded into this object in natural forms, and methods
 * contained in this object are used to contruct the set of attributes associated with
 * elements of the packet.
 * 
 * It implements the Map type. Keys are AttributeType objects.
 * Values are associated with those keys are not simple objects - instead they
 * are List objects containing objects relevant to the underlying attribute types.
 * This allows the standard Map mechanism of one value associated with a key
 * to complement the multivalued attributes of some forms of radius attributes.
 * The type of the values in a list depends on the
 * nature of the handling of the key - see AttributeType for details of
 * this.
 */
public class Packet extends DefaultDisposable implements Map<AttributeType,List<Object>> {
    static {
        // This is the same library as Client. Repeated loadLibrary calls for one name are ignored,
        // so either class may be initialised first.
        System.loadLibrary("vradius");
    }


    /**
     * all the known RADIUS packet types. Some of these are never actually
     * going to be used.
     */
    public enum Type {
        /**
         * These values are the RADIUS packet codes passed to native init. Reserved also acts as
         * getType's fallback.
         */
        Access_Request( 1),
        Access_Accept( 2),
        Access_Reject( 3),
        Accounting_Request( 4),
        Accounting_Response(5), Access_Challenge(11), Status_Server(12),Status_Client(13),
        Reserved(255);
        private int value;
        Type(int v) {
            value = v;
        }
    }

    //
    // a number of native implemented methods to do the work:

    @Override
    public native void clear();

    @Override
    public native boolean containsKey(Object key);

    @Override
    public boolean containsValue(Object v) {
        // This answers false for any argument; values are never searched.
        return false;
    }

    /**
     * returns a (read-only) set containing the contents of the packet.
     */
    @Override
    public Set<Map.Entry<AttributeType,List<Object>>> entrySet() {
        return new PacketEntrySet(this);
    }

    /**
     * returns the values associated with the given key. The type of the
     * objects depends on the underlying AttributeType.
     */
    @Override
    public List<Object> get(Object key) {
        // The result is never null. It is a fresh list holding whatever the native overload
        // appended.
        List<Object> l = new ArrayList<Object>();
        get(key,l);
        return l;
    }

    private native void get(Object key,List<Object> values);

    @Override
    public native boolean isEmpty();

    @Override
    public native Set<AttributeType> keySet();

    @Override
    public native List<Object> put(AttributeType key,List<Object> value);
    /**
     * Wraps one value in a one-element list. A List<String> argument is not a List<Object>, so it
     * lands here and is stored as a single value.
     */
    public List<Object> put(AttributeType key,Object value) {
        ArrayList<Object> ar = new ArrayList<Object>(1);
        ar.add(value);
        return put(key,ar);
    }

    /**
     * stores a string value in object, performing any necessary
     * conversions into whatever representation is required for
     * that attribute.
     */
    public native void putString(AttributeType key,String value);

    /**
    * retrieves a string value in object, performing any necessary
    * conversions into whatever representation is required for
    * that attribute.
     */
    public native String getString(AttributeType key);
 
    @Override
    public native void putAll(Map<? extends AttributeType,? extends List<Object>> values);

    @Override
    public native List<Object> remove(Object key);

    @Override
    public native int size();

    @Override
    public native List<List<Object>> values();


    public native void dispose();
    /**
     * returns a new packet object, with the given type
     * @param client - client under which the packet should be generated
     * @param type type of packet to initialise with.
     * @return opaque cookie
     */
    public static native long init(Client client,int type);

    
    /**
     * handle for the cookie, contains the opaque value of the underlying object
     */
    private long cookie;

    /**
     * disposes this object.
     */
    @Override
    protected void finalize() {
        // Releases the native object when the packet is garbage collected, on the finalizer
        // thread.
        dispose();
    }

    /**
     * constructs a new packet of the given type. No attributes will be
     * associated to start with, but some will probably have to be added to make
     * the packet actually do anything.
     */
    Packet(Client client,Type type) {
        // The enum's numeric value is what reaches native init, together with the owning client.
        cookie = init(client,type.value);
    }

    /**
     * fetches the type value for this packet, as represented by the underlying
     * type.
     * @return integer value of the type of the packet. See
     * {@link #init(Client client,int typeCode)}.
     */
    public native int getTypeCode();
    /**
     * fetches the type of the packet. If the type is unknown or
     * not defined in the Type enum, Reserved will be returned.
     */
    public Type getType() {
        // Codes outside the enum map to Reserved. For example, a packet reporting code 7 gives
        // Reserved, just as 255 does.
        int code = getTypeCode();
        for(Type t : Type.values()) {
            if (t.value == code)
                return t;
        }
        return Type.Reserved;
    }

    /**
     * Wraps an existing native handle without calling init.
     */
    private Packet(long cookie) {
        this.cookie = cookie;
    }

}
