package com.fenlefen.common.base64;

public class Encoder {

	private Encoder() {
		// this class only contains static methods
	}

	/**
	 * Encodes a byte array into base 64.
	 * @param bytes an array containing the binary data to be encoded.
	 * @return a String containing the byte values translated to base 64.
	 */
	public static String encode(byte[] bytes) {
		return Base64Util.encodeBytes(bytes);
	}

	/**
	 * Encodes a byte array into base64 without line breaks.
	 * @param bytes an array containing the binary data to be encoded.
	 * @return a String containing the byte values translated to base 64.
	 */
	public static String encodeNoLineBreaks(byte[] bytes) {
		return Base64Util.encodeBytesNoLineBreaks(bytes);
	}

	/**
	 * Encodes a byte array into base64 with specified number of characters (at
	 * most) per line.
	 * @param bytes an array containing the binary data to be encoded.
	 * @param charsPerLine number of characters (at most) per line
	 * @return a String containing the byte values translated to base 64.
	 */
	public static String encode(byte[] bytes, int charsPerLine) {
		// Lines are cut from the unbroken encoding, so every line holds exactly charsPerLine
		// characters except possibly the last. charsPerLine must be positive.
		String base64NoLineBreaks = encodeNoLineBreaks(bytes);

		int base64StrLength = base64NoLineBreaks.length();
		StringBuffer buff = new StringBuffer();
		int beginIndex = 0;
		int endIndex = Math.min(beginIndex + charsPerLine, base64StrLength);
		// Empty input skips the loop and returns an empty string.
		while (beginIndex < base64StrLength) {
			String line = base64NoLineBreaks.substring(beginIndex, endIndex);
			buff.append(line);
			beginIndex += charsPerLine;
			endIndex += charsPerLine;
			if (endIndex > base64StrLength) {
				endIndex = base64StrLength;
			}
			// A newline goes only between lines, never after the last. For example, 10 characters
			// with charsPerLine 4 give lines of 4, 4 and 2.
			if (beginIndex < base64StrLength) {
				buff.append('\n');
			}
		}

		return buff.toString();
	}

	/**
	 * Encodes the given string into base 64.
	 * @param inputString a String to be encoded.
	 * @return a String containing the string values translated to base 64.
	 */
	public static String encode(String inputString) {
		// getBytes uses the platform default charset.
		return encode(inputString.getBytes());
	}
	
	
}
