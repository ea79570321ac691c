package com.fenlefen.security.openssl;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

/**
 * An ASN.1 object identifier, in dotted form (e.g. "2.5.29.14").
 */
public class ObjectID {
    /** The subject key identifier certificate extension. */
    public static final ObjectID subjectKeyIdentifier = new ObjectID("2.5.29.14");

    private final String oid;

    ObjectID(String oid) {
        this.oid = oid;
    }

    /**
     * Reads the content octets of a BER-encoded object identifier.
     *
     * @param is     the stream, positioned after the identifier's tag and length
     * @param length the number of content octets
     */
    public ObjectID(InputStream is, int length) throws IOException {
        // An identifier needs at least one subidentifier.
        if (length == 0)
            throw new IOException("empty object identifier");
        StringBuilder dotted = new StringBuilder();
        BigInteger arc = BigInteger.ZERO;
        boolean first = true;
        for (int i = 0; i < length; i++) {
            int b = is.read();
            if (b == -1)
                throw new IOException("unexpected end of input");
            // Each octet adds 7 bits, and a set high bit means more octets follow: 0x81 0x00 gives
            // 128. BigInteger keeps arcs of any length from overflowing.
            arc = arc.shiftLeft(7).or(BigInteger.valueOf(b & 0x7f));
            if ((b & 0x80) != 0) {
                // A final octet with its high bit set would leave the last arc unfinished.
                if (i == length - 1)
                    throw new IOException("truncated object identifier");
                continue;
            }
            if (first) {
                // the first subidentifier holds the first two arcs: 40 * X + Y
                int x = arc.compareTo(BigInteger.valueOf(80)) >= 0 ? 2 : arc.intValue() / 40;
                dotted.append(x).append('.').append(arc.subtract(BigInteger.valueOf(40L * x)));
                first = false;
            } else {
                dotted.append('.').append(arc);
            }
            // Reset so the next subidentifier starts from zero.
            arc = BigInteger.ZERO;
        }
        oid = dotted.toString();
    }

    /** @return the identifier in dotted form */
    public String getOID() {
        return oid;
    }
}
