package com.fenlefen.common.util;

/**
 * String helper methods.
 */
public final class StringUtil {

    private StringUtil() {}

    /**
     * Replaces every occurrence of a substring.
     *
     * @param source the string to search, may be null
     * @param search the substring to find
     * @param replacement the text put in place of each occurrence
     * @return the string with all occurrences replaced, or null if source is null
     */
    public static String replace(String source, String search, String replacement) {
        // An empty search would match at every position, so the source is returned unchanged
        // instead.
        if (source == null || search == null || search.length() == 0) {
            return source;
        }
        int start = 0;
        int pos = source.indexOf(search);
        // With no match, the same String object is returned and nothing is copied.
        if (pos < 0) {
            return source;
        }
        StringBuilder buf = new StringBuilder(source.length());
        while (pos >= 0) {
            buf.append(source, start, pos);
            // A null replacement deletes each occurrence.
            if (replacement != null) {
                buf.append(replacement);
            }
            // Searching resumes after each match, so matches never overlap and inserted text is
            // never searched; replace("aaa", "aa", "b") gives "ba".
            start = pos + search.length();
            pos = source.indexOf(search, start);
        }
        buf.append(source, start, source.length());
        return buf.toString();
    }

    /**
     * Removes all white space characters, e.g. the line breaks of base64 text.
     *
     * @param source the string, may be null
     * @return the string without white space, or null if source is null
     */
    public static String removeWhiteSpaces(String source) {
        if (source == null) {
            return null;
        }
        StringBuilder buf = new StringBuilder(source.length());
        for (int i = 0; i < source.length(); i++) {
            char c = source.charAt(i);
            // isWhitespace covers space, tab, CR, LF, FF and Unicode separators, but not the
            // no-break space.
            if (!Character.isWhitespace(c)) {
                buf.append(c);
            }
        }
        return buf.toString();
    }

    /**
     * Turns the alphabetic escape sequences \n, \r, \t, \f and \b into the
     * characters they stand for. A doubled backslash and any other backslash
     * sequence are left as they are.
     *
     * @param source the string, may be null
     * @return the string with the escapes translated, or null if source is null
     */
    public static String alphabeticEscape(String source) {
        // A string without a backslash comes back as the same object.
        if (source == null || source.indexOf('\\') < 0) {
            return source;
        }
        StringBuilder buf = new StringBuilder(source.length());
        int len = source.length();
        for (int i = 0; i < len; i++) {
            char c = source.charAt(i);
            // A backslash at the very end is copied as it is.
            if (c != '\\' || i + 1 >= len) {
                buf.append(c);
                continue;
            }
            char next = source.charAt(i + 1);
            switch (next) {
                case 'n':  buf.append('\n'); break;
                case 'r':  buf.append('\r'); break;
                case 't':  buf.append('\t'); break;
                case 'f':  buf.append('\f'); break;
                case 'b':  buf.append('\b'); break;
                // Other pairs are kept whole, so backslash-backslash-n stays unchanged: the
                // doubled backslash is consumed before the n is reached.
                default:   buf.append(c).append(next); break;
            }
            // This skips the character after the backslash, which was already handled.
            i++;
        }
        return buf.toString();
    }
}
