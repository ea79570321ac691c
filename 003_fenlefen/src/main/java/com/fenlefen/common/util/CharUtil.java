package com.fenlefen.common.util;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Helpers for char arrays holding secrets, which are never turned into Strings.
 */
public final class CharUtil {

    private CharUtil() {}

    /**
     * Encodes a char array as UTF-8 without creating a String; the
     * intermediate buffer is zeroed out.
     *
     * @param chars the characters to encode
     * @return the UTF-8 bytes of the characters
     */
    public static byte[] charToBytes(char[] chars) {
        ByteBuffer buffer = StandardCharsets.UTF_8.encode(CharBuffer.wrap(chars));
        // The encoder's backing array may be longer than the encoded bytes, so only position to
        // limit is copied.
        byte[] bytes = Arrays.copyOfRange(buffer.array(), buffer.position(), buffer.limit());
        // Zeroes the whole array, spare capacity included.
        Arrays.fill(buffer.array(), (byte) 0);
        return bytes;
    }
}
