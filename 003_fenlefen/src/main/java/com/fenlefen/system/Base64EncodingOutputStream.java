package com.fenlefen.system;

import java.io.OutputStream;

import org.apache.commons.codec.binary.Base64OutputStream;

/** Writes what it is given as base64 text. */
public class Base64EncodingOutputStream extends Base64OutputStream {

    private static final byte[][] LINE_ENDINGS = { {}, { '\n' }, { '\r', '\n' } };

    public Base64EncodingOutputStream(OutputStream out) {
        this(out, 76, 512, 1);
    }

    /**
     * @param lineLength characters a line, 0 for one line
     * @param bufferSize how much is held before it is written
     * @param lineEnding 0 for none, 1 for LF, 2 for CRLF
     */
    public Base64EncodingOutputStream(OutputStream out, int lineLength, int bufferSize, int lineEnding) {
        super(new java.io.BufferedOutputStream(out, bufferSize), true, lineLength, LINE_ENDINGS[lineEnding]);
    }
}
