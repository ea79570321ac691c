/*
 * Builds string IDs of the form "Id-", the zero-padded creation time in milliseconds, "-", the
 * zero-padded base, "-", then a counter. The time and base are fixed when the instance is built,
 * and the counter rises by one per call, so IDs from one instance differ only in the last part.
 */
package com.fenlefen.common.util;

import java.util.Random;

public class IDGenerator {
    private String baseID;
    private String time = Long.toString(System.currentTimeMillis());
    private int idx;
    
    /**
     * Puts padc before str until str reaches width. For example, width 16 and "ab12" give twelve
     * zeros then "ab12". A str already at or over width is appended unchanged.
     */
    private static void pad(StringBuilder sb, int width, char padc, String str) {
        for (int len = str.length(); len < width; len++) {
            sb.append(padc);
        }
        sb.append(str);
    }
    
    private int nextId() {
        return ++idx;
    }
    
    public final String newID() {
        StringBuilder sb = new StringBuilder();
        sb.append("Id-");
        pad(sb, 16, '0', time);
        sb.append('-');
        pad(sb, 16, '0', baseID);
        sb.append('-');
        sb.append(nextId());
        return sb.toString();
    }
    
    static ThreadLocal<Random> uniqueForThread = new ThreadLocal<Random>()
    {
        @Override
        protected Random initialValue()
        {
            return new Random();
        }
    };
    
    String getBase() {
        // XORs the thread's hash code with a random int from that thread's Random and prints the
        // result in hex. The int is sign-extended to long, so a negative result prints as 16 hex
        // digits.
        return Long.toHexString(Thread.currentThread().hashCode() ^ uniqueForThread.get().nextInt());
    }

    public IDGenerator() {
        this(null);
    }

    public IDGenerator(String baseId) {
        baseID = (baseId == null) ? getBase() : baseId;
    }
    
    public static String getSingleID() {
        return new IDGenerator().newID(); 
    }
}
