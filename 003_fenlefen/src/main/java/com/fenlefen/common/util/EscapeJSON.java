/*
 * Escapes a string for a JSON string literal in two passes. The first pass finds the first
 * character that needs escaping. The second pass starts there and copies runs of plain characters
 * in bulk between the escapes it appends.
 */
package com.fenlefen.common.util;

/**
 * Escapes strings for use inside JSON string literals.
 */
public final class EscapeJSON {

        private static final char[] HEXA = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

        public static final String escape(String input) {
                if (null == input) return null;

                final int len = input.length();
                // Index of the first character that needs escaping, or -1 if there is none.
                int begin = -1;
                for (int i = 0; i < len; ++i) {
                        final char c = input.charAt(i);
                        switch (c) {
                        case '"':
                        case '\\':
                        case '/':
                        case '\b':
                        case '\f':
                        case '\n':
                        case '\r':
                        case '\t':
                                begin = i;
                                break;
                        default:
                                // Control characters and anything above 0x7f are flagged. The
                                // break here leaves only the switch, and the break after the
                                // switch then ends the scan, while continue moves on to the next
                                // character.
                                if (c < 0x20 || c > 0x7f) {
                                        begin = i;
                                        break;
                                }
                                continue;
                        }
                        break;
                }

                // When nothing needs escaping, the same input object is returned without copying.
                if (begin == -1) return input;

                final StringBuilder sb = new StringBuilder(len + 16);

                // First index of input not yet copied to sb. For example, with a"b, begin is 1, so
                // "a" is appended, then \", and the trailing "b" is appended after the loop,
                // giving a\"b.
                int start = 0;
                for (int i = begin; i < len; ++i) {
                        final char c = input.charAt(i);
                        final String r;
                        switch (c) {
                        case '"':
                                r = "\\\"";
                                break;
                        case '\\':
                                r = "\\\\";
                                break;
                        case '/':
                                r = "\\/";
                                break;
                        case '\b':
                                r = "\\b";
                                break;
                        case '\f':
                                r = "\\f";
                                break;
                        case '\n':
                                r = "\\n";
                                break;
                        case '\r':
                                r = "\\r";
                                break;
                        case '\t':
                                r = "\\t";
                                break;
                        default:
                                // Printable ASCII is left in place and is copied later as part of
                                // a run.
                                if (c >= 0x20 && c <= 0x7f)    continue;

                                if (start != i) sb.append(input, start, i);
                                start = i + 1;
                                sb.append("\\u");
                                if (c > 0xffff) sb.append(Integer.toHexString(c));
                                else {
                                    sb.append(HEXA[(c >> 12) & 0xf]);
                                    sb.append(HEXA[(c >>  8) & 0xf]);
                                    sb.append(HEXA[(c >>  4) & 0xf]);
                                    sb.append(HEXA[(c      ) & 0xf]);
                                }
                                continue;
                        }

                        if (start != i) sb.append(input, start, i);
                        start = i + 1;
                        sb.append(r);
                }

                // Copies the trailing run that follows the last escape.
                if (start != len) sb.append(input, start, len);

                return sb.toString();
        }

}
