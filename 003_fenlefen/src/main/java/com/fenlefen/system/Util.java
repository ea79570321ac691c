package com.fenlefen.system;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Util {

    /**
     * Group 1 captures the name in ${NAME} and group 2 the name in $NAME. Names start with a
     * letter or underscore.
     */
    private static final Pattern ENV_VAR = Pattern.compile("\\$\\{([A-Za-z_][A-Za-z0-9_]*)\\}|\\$([A-Za-z_][A-Za-z0-9_]*)");

    private Util() { }

    /** Copies everything from the input to the output. */
    public static long relay(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        long total = 0;
        for (int n; (n = in.read(buf)) != -1; total += n)
            out.write(buf, 0, n);
        return total;
    }

    /** The characters encoded in the charset, leaving no copy of them behind. */
    public static byte[] toBytes(char[] chars, Charset charset) {
        ByteBuffer bb = charset.encode(CharBuffer.wrap(chars));
        byte[] bytes = Arrays.copyOfRange(bb.array(), bb.position(), bb.limit());
        Arrays.fill(bb.array(), (byte) 0);
        return bytes;
    }

    /** The string that len bytes from offset in the buffer make in the named charset. */
    public static String makeString(ByteBuffer buf, int offset, int len, String charsetName) throws UnsupportedEncodingException {
        byte[] bytes = new byte[len];
        ByteBuffer dup = buf.duplicate();
        // The duplicate shares content but has its own position, so the caller's buffer is
        // untouched. The offset is absolute, not relative to its position.
        dup.position(offset);
        dup.get(bytes, 0, len);
        return new String(bytes, charsetName);
    }

    /** Replaces $NAME and ${NAME} with the environment variable's value; unknown names stay. */
    public static String envExpand(String s) {
        if (s == null)
            return null;
        Matcher m = ENV_VAR.matcher(s);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String name = m.group(1) != null ? m.group(1) : m.group(2);
            String value = System.getenv(name);
            // quoteReplacement keeps $ and \ in values literal. An unset variable leaves its
            // original text in place.
            m.appendReplacement(sb, Matcher.quoteReplacement(value != null ? value : m.group()));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
