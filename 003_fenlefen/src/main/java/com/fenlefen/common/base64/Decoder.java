/*
 * Turns base64 text into bytes, or into a String built from those bytes with the platform default
 * charset.
 */
package com.fenlefen.common.base64;

public class Decoder {

    public static byte[] decode(String base64String) {
        return Base64Util.decode(base64String);
    }
    
    public static String decodeToString(String base64String) {
        byte[] decodeedBytes = Base64Util.decode(base64String);
        return new String(decodeedBytes);
    }
    
}
