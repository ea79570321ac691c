/*
 * Decodes base64 as it is read, from a stream or from a string, using Commons Codec's
 * Base64InputStream.
 */
package com.fenlefen.system;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.binary.Base64InputStream;

/** Reads the bytes that base64 text decodes to. */
public class Base64DecodingInputStream extends Base64InputStream {

    public Base64DecodingInputStream(InputStream in) {
        // false puts Base64InputStream in decoding mode, not encoding mode.
        super(in, false);
    }

    public Base64DecodingInputStream(String base64) {
        // Base64 text is all ASCII, so the string becomes one byte per character.
        this(new ByteArrayInputStream(base64.getBytes(StandardCharsets.US_ASCII)));
    }
}
