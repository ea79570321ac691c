/*
 * Constructed BER value whose children are all created from one class, so a SEQUENCE OF can be
 * read and iterated as typed elements.
 */
package com.fenlefen.asn1;

import java.io.IOException;
import java.util.Iterator;

public class Sequence<T extends BERObject> extends BERObject
    implements Iterable<T>
{
    private Class<? extends BERObject> cls;

    public Sequence(Class<? extends BERObject> cls) {
        this.cls = cls;
    }
    /**
     * cls needs an accessible no-argument constructor; any reflection failure is rethrown as an
     * Error.
     */
    public BERObject getChild(BERTag tag) throws IOException {
        try {
            return cls.newInstance();
        } catch(Exception exp) {
            throw new Error(exp);               
        }
    }

    /**
     * Only valid after read(), because constructed is null until then.
     */
    public Iterator<T> iterator() {
        return (Iterator<T>) constructed.iterator();
    }

}
