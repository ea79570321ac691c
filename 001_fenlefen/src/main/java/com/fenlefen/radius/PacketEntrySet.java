/*
 * Presents a Packet as a read-only set of its attributes. size and isEmpty ask the packet each
 * time, so they follow later changes. Iteration goes through a new PacketIterator on each call,
 * and the mutating methods throw Error.
 */
package com.fenlefen.radius;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

class PacketEntrySet implements Set<Map.Entry<AttributeType,List<Object>>> {
    Packet packet;
    PacketEntrySet(Packet p) {
        packet = p;
    }

    // set-based methods - read only
    
    @Override
    public boolean add(Map.Entry<AttributeType,List<Object>> e) {
        // Error, not UnsupportedOperationException, so a catch of Exception does not intercept it.
        throw new Error("read-only set");
    }
    @Override
    public boolean addAll(Collection<? extends Map.Entry<AttributeType,List<Object>>> c) {
        throw new Error("read-only set");
    }
    @Override
    public void clear() {
        throw new Error("read-only set");
    }
    @Override
    public boolean contains(Object o) {
        return false;
    }
    @Override
    public boolean containsAll(Collection<?> c) {
        return false;
    }
    @Override
    public boolean isEmpty() {
        return packet.size() == 0;
    }
    @Override
    public Iterator<Map.Entry<AttributeType,List<Object>>> iterator() {
        // A new native-backed iterator is made for each call, so separate loops do not share a
        // position.
        return new PacketIterator(packet);
    }
    @Override
    public boolean remove(Object o) {
        throw new Error("read-only set");
    }
    @Override
    public boolean removeAll(Collection<?> c) {
        throw new Error("read-only set");
    }
    @Override
    public boolean retainAll(Collection<?> c) {
        throw new Error("read-only set");
    }
    @Override
    public int size() {
        return packet.size();
    }
    @Override
    public Object[] toArray() {
        return null;
    }
    @Override
    public <T> T[] toArray(T[] a) {
        return null;
    }
}
