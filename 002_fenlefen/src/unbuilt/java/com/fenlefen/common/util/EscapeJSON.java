/*
 * Escapes a string for a JSON string literal by rewriting backspace, tab, newline, form feed,
 * carriage return, quote and backslash as two-character sequences; other characters, including
 * other control codes, pass through unchanged, and null stays null.
 */
package com.fenlefen.common.util;

/**
 * JSON string data escaping class.
 */
public final class EscapeJSON {
    public static String escape (String input) {
        if (null == input)
            return null;
        
        StringBuilder sb = new StringBuilder (input);
        for (int i=0; i<sb.length (); i++) {
            switch (sb.charAt (i)) {
                case (char) 0x8:
                    // replace(i++, i, ...) swaps the character at the old index for a backslash
                    // and advances i, insert puts the letter after it, and the loop's own i++ then
                    // skips that letter; so a, newline, b becomes a\nb and no character is scanned
                    // twice.
                    sb.replace (i++, i, "\\");
                    sb.insert (i, "b");
                    break;
                case (char) 0x9:
                    sb.replace (i++, i, "\\");
                    sb.insert (i, "t");
                    break;
                case (char) 0xA:
                    sb.replace (i++, i, "\\");
                    sb.insert (i, "n");
                    break;
                case (char) 0xC:
                    sb.replace (i++, i, "\\");
                    sb.insert (i, "f");
                    break;
                case (char) 0xD:
                    sb.replace (i++, i, "\\");
                    sb.insert (i, "r");
                    break;
                case (char) 0x22:
                    sb.replace (i++, i, "\\");
                    sb.insert (i, "\"");
                    break;
                case (char) 0x5C:
                    sb.replace (i++, i, "\\");
                    sb.insert (i, "\\");
                    break;
                default :
                    break;
            }
        }
        return sb.toString ();
    }
}
