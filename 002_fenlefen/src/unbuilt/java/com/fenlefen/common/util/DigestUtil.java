/*
 * Hashes a byte array with MD5 or SHA1 through MessageDigest and renders the digest as upper-case
 * hex, by default as colon-separated byte pairs.
 */
package com.fenlefen.common.util;

import com.fenlefen.trace.Trace;

import java.math.BigInteger;
import java.security.MessageDigest;

public final class DigestUtil {
    public static final String MD5_DIGEST_ALGORITHM = "MD5";
    public static final String SHA1_DIGEST_ALGORITHM = "SHA1";
    
    private DigestUtil() {
    }
    
    public static String getMD5MessageDigest(byte[] bMessage) {
        return getMessageDigest(bMessage, MD5_DIGEST_ALGORITHM);        
    }

    public static String getSHA1MessageDigest(byte[] bMessage) {
        return getMessageDigest(bMessage, SHA1_DIGEST_ALGORITHM);        
    }
    
    private static String getMessageDigest(byte[] bMessage, String sAlgorithm) {
        MessageDigest messageDigest;
        try {
            messageDigest = MessageDigest.getInstance(sAlgorithm);
        }
        catch(Exception ex) {
            Trace.error("Could not create message digest");
            Trace.debug(ex);
            // An unavailable algorithm yields an empty string instead of an exception, so an empty
            // result signals failure.
            return "";
        }
        byte[] bFingerPrint = messageDigest.digest(bMessage);
        return digestToString(bFingerPrint);
    }
    
    public static String digestToString(byte[] bFingerPrint) {
        return digestToString(bFingerPrint, true);
    }
    
    public static String digestToString(byte[] bFingerPrint, boolean colons) {
        // BigInteger with signum 1 reads the bytes as unsigned but drops leading zeros; the loop
        // pads back to two digits per byte, so {0x0A, 0xFF} goes from aff to 0aff, and an empty
        // array gives 00.
        StringBuffer strBuff = new StringBuffer(new BigInteger(1, bFingerPrint).toString(16));
        while (strBuff.length() < bFingerPrint.length * 2 || strBuff.length()%2==1) {
            strBuff.insert(0, '0');
        }

        if (strBuff.length() > 2 && colons) {
            // A step of 3 covers two hex digits plus the colon just inserted, so 0aff becomes
            // 0a:ff.
            for (int iCnt = 2; iCnt < strBuff.length(); iCnt += 3) {
                strBuff.insert(iCnt, ':');
            }
        }
        return  strBuff.toString().toUpperCase();
    }    
}
