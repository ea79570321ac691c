package com.fenlefen.common.util;

import com.fenlefen.common.FenlefenException;

/**
 * Thrown when a property named in a wildcarded string has no value.
 */
public class MissingPropertyException extends FenlefenException {

    private static final long serialVersionUID = 1L;

    /**
     * @param name the name of the property that has no value
     */
    public MissingPropertyException(String name) {
        // The message names the property, for example "Missing property: db.url".
        super("Missing property: " + name);
    }
}
