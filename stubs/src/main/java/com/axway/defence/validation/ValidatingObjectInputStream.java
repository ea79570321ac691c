/*
 * Stand-in for com.axway.defence.validation.ValidatingObjectInputStream of
 * Axway's "defence" library (not available): an ObjectInputStream that
 * deserialises only objects of the classes named in its list, and rejects
 * every other class (and proxies of interfaces not in the list) before it
 * is loaded.
 */
package com.axway.defence.validation;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ValidatingObjectInputStream extends ObjectInputStream {

    private final Set<String> acceptedClassNames;

    /**
     * @param in the stream to read
     * @param acceptedClassNames the names (as Class.getName()) of the classes that may be read
     */
    public ValidatingObjectInputStream(InputStream in, List<String> acceptedClassNames) throws IOException {
        super(in);
        this.acceptedClassNames = new HashSet<String>(acceptedClassNames);
    }

    @Override
    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        check(desc.getName());
        return super.resolveClass(desc);
    }

    @Override
    protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
        for (String name : interfaces) {
            check(name);
        }
        return super.resolveProxyClass(interfaces);
    }

    private void check(String className) throws InvalidClassException {
        if (!acceptedClassNames.contains(className)) {
            throw new InvalidClassException(className, "Class not accepted for deserialisation");
        }
    }
}
