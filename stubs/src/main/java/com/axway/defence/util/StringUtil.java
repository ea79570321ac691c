/*
 * Stand-in for com.axway.defence.util.StringUtil of Axway's "defence"
 * library (not available): only the member the project calls.
 */
package com.axway.defence.util;

public final class StringUtil {

    private StringUtil() {}

    /**
     * @return true if the string is null or has no characters
     */
    public static boolean isEmptyOrNull(String s) {
        return s == null || s.isEmpty();
    }
}
