package com.fenlefen.common.util;

/**
 * Boolean conversion helpers.
 */
public final class BooleanUtil {

    private BooleanUtil() {}

    /**
     * Reads a boolean setting: "true", "yes", "on" and "1" (in any case,
     * surrounding white space ignored) are true, anything else, and null, is false.
     *
     * @param value the text to convert
     * @return the boolean value of the text
     */
    public static boolean toBoolean(String value) {
        if (value == null) {
            return false;
        }
        String v = value.trim();
        // "1" is compared exactly after the trim: " 1 " is true, while "01" and "2" are false.
        return v.equalsIgnoreCase("true") || v.equalsIgnoreCase("yes")
            || v.equalsIgnoreCase("on") || v.equals("1");
    }
}
