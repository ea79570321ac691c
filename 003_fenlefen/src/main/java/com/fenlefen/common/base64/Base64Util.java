package com.fenlefen.common.base64;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

class Base64Util {

    private Base64Util() { }

    /** Decodes base64 text, skipping line breaks and other white space. */
    static byte[] decode(String base64) {
        // The MIME decoder ignores characters outside the base64 alphabet, line breaks included.
        return Base64.getMimeDecoder().decode(base64);
    }

    /** Base64 text in lines of 76 characters. */
    static String encodeBytes(byte[] bytes) {
        // Lines are 76 characters long, separated by '\n' only, with no trailing break.
        return new String(Base64.getMimeEncoder(76, new byte[] { '\n' }).encode(bytes), StandardCharsets.US_ASCII);
    }

    static String encodeBytesNoLineBreaks(byte[] bytes) {
        // Gives a single line with padding; 3 bytes encode to 4 characters.
        return Base64.getEncoder().encodeToString(bytes);
    }
}
