package com.fenlefen.radius;

import com.fenlefen.dispose.DefaultDisposable;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * an iterator to access the attributes in a packet
 */
class PacketIterator extends DefaultDisposable implements Iterator<Map.Entry<AttributeType,List<Object>>> {
    //
    // native routines

    /**
     * disposes the object
     */
    public native void dispose();

    /**
     * initialise and construct a new iterator on the given packet
     * @param packet packet to iterate over
     * @return opaque cookie for the object
     */
    private static native long init(Packet packet);

    /**
     * fills the given entry with the next entry in the packet.
     * @return true if there are no more entries
     */
    private native boolean getNext(PacketEntry entry);


    /**
     * nextEntry buffers one prefetched entry between hasNext and next. gotLast latches once
     * getNext reports the end.
     */
    private PacketEntry nextEntry;
    boolean gotLast;
    private long cookie;

    PacketIterator(Packet p) {
        cookie = init(p);
    }

    @Override
    public boolean hasNext() {
        if (gotLast)
            return false;
        // Fetches only when nothing is buffered, so repeated hasNext calls do not skip entries.
        if (nextEntry == null) {
            PacketEntry e = new PacketEntry();
            // getNext returns true at the end, the inverse of hasNext. The entry from that final
            // call is discarded.
            gotLast = getNext(e);
            if (!gotLast) {
                nextEntry = e;
            }
        }
        return !gotLast;
    }

    @Override
    public Map.Entry<AttributeType,List<Object>> next()
        throws NoSuchElementException
    {
        if (nextEntry == null) {
            hasNext();
        }
        if (nextEntry == null) {
            throw new NoSuchElementException();
        }
        PacketEntry  rv = nextEntry;
        // Clearing the buffer makes the following hasNext fetch a new entry.
        nextEntry = null;
        return rv;
    }

    /**
     * The packet is left unchanged and no exception is thrown.
     */
    @Override
    public void remove() {
        // do nothing
    }
}
