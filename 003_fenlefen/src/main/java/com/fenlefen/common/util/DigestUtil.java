package com.fenlefen.common.util;

import com.fenlefen.trace.Trace;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.xml.bind.DatatypeConverter;

/**
 *
 * Utility class of digest related computation.
 *
 */
public abstract class DigestUtil
{
    public static final String MD5_DIGEST_ALGORITHM = "MD5";
    public static final String SHA1_DIGEST_ALGORITHM = "SHA1";

    /**
     * Compute and return a MD5 message digest for the specified bytes.
     * @param bMessage a byte array for which the digest is calculated
     * @return a string representation of the message digest for the bytes passed in
     */
    public static String getMD5MessageDigest(byte[] bMessage) {
        return getMessageDigest(bMessage, MD5_DIGEST_ALGORITHM);
    }

    /**
     * Compute and return a SHA1 message digest for the specified bytes.
     * @param bMessage a byte array for which the digest is calculated
     * @return a string representation of the message digest for the bytes passed in
     */
    public static String getSHA1MessageDigest(byte[] bMessage) {
        return getMessageDigest(bMessage, SHA1_DIGEST_ALGORITHM);
    }

    /**
     * Compute and return a message digest for the specified bytes following the specified digest algorithm
     * @param bMessage a byte array for which the digest is calculated
     * @param sAlgorithm a string specifying the algorithm to be used
     * @return a string representation of the message digest for the bytes passed in
     */
    public static String getMessageDigest(byte[] bMessage, final String sAlgorithm) {
        MessageDigest messageDigest;
        try {
            messageDigest = MessageDigest.getInstance(sAlgorithm);
        } catch (Exception ex) {
            Trace.error("Could not create message digest");
            Trace.debug(ex);
            // An unknown algorithm name gives an empty string, not an exception, so callers must
            // check for it.
            return "";
        }
        //The digest method returns a byte array and because we need to be able
        // to print it, we need to convert it back to a String format.
        byte [] bFingerPrint = messageDigest.digest(bMessage);
        return digestToString(bFingerPrint);
    }

    public static String digestToString(byte[] bFingerPrint) {
        return digestToString(bFingerPrint, true);
    }

    public static String digestToString(byte[] bFingerPrint, final boolean colons) {
        StringBuffer strBuff = new StringBuffer(DatatypeConverter.printHexBinary(bFingerPrint));
        // Hex pairs are split by colons: bytes 0x0A 0xFF give 0A:FF. One byte or none gets no
        // colon. Each insert lengthens the buffer, so the next slot is 3 further on.
        if ((strBuff.length() > 2) && (colons)) {
            for (int iCnt = 2; iCnt < strBuff.length(); iCnt+=3) {
                strBuff.insert(iCnt, ':');
            }
        }

        return strBuff.toString().toUpperCase();
    }
    
    /**
     * A side-channel attack resistant comparison mechanism for char arrays. (under the assumption that MessageDigest.isEqual does the trick)
     * The intermediate byte arrays are zeroed out after the comparison.
     * @param s1 char array 1
     * @param s2 char array 2
     * @return true if the given char arrays resolve to the same byte[], false otherwise
     */
    public static boolean isDigestEqual( char[] s1 , char[] s2 ) {
    	boolean result = false;
    	// Null on either side is unequal, even when both are null.
    	if( s1 == null || s2 == null ) return false;
    	byte[] b1 = CharUtil.charToBytes( s1 );
		byte[] b2 = CharUtil.charToBytes( s2 );
    	try {
    		result = MessageDigest.isEqual( b1 , b2 );
    		
    	} finally {
    		// zero out password arrays
    		Arrays.fill( b1 , (byte) 0 );
    		Arrays.fill( b2 , (byte) 0 );
    	}
    	return result;
    }
    
}
