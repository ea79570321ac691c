/*
 * Wraps an IOException as a FenlefenException whose message holds its class name and message.
 */
package com.fenlefen.common.soap;

import com.fenlefen.common.FenlefenException;

import java.io.IOException;

public class IOFenlefenException extends FenlefenException {
    
    public IOFenlefenException(IOException ioExcep) {
        super("type=" + ioExcep.getClass().getName() + " msg=" + ioExcep.getMessage());
    }
}
