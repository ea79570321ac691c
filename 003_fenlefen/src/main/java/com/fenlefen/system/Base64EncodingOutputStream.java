package com.fenlefen.system;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Base64;

/** Writes what it is given as base64 text, when it is closed; lines are separated, not ended. */
public class Base64EncodingOutputStream extends FilterOutputStream {

    /**
     * Indexed by lineEnding. When lineLength is positive, any other value than 0, 1 or 2 throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final byte[][] LINE_ENDINGS = { {}, { '\n' }, { '\r', '\n' } };

    private final ByteArrayOutputStream held;
    private final Base64.Encoder encoder;

    public Base64EncodingOutputStream(OutputStream out) {
        this(out, 76, 512, 1);
    }

    /**
     * @param lineLength characters a line, 0 for one line
     * @param bufferSize the initial size of the buffer that holds the bytes until closing
     * @param lineEnding 0 for none, 1 for LF, 2 for CRLF
     */
    public Base64EncodingOutputStream(OutputStream out, int lineLength, int bufferSize, int lineEnding) {
        super(out);
        held = new ByteArrayOutputStream(bufferSize);
        // The MIME encoder rounds lineLength down to a multiple of 4; for example, 78 gives
        // 76-character lines.
        encoder = lineLength > 0 ? Base64.getMimeEncoder(lineLength, LINE_ENDINGS[lineEnding]) : Base64.getEncoder();
    }

    @Override
    public void write(int b) {
        held.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) {
        held.write(b, off, len);
    }

    @Override
    public void close() throws IOException {
        // All input stays in memory until here, and nothing is written before close.
        out.write(encoder.encode(held.toByteArray()));
        super.close();
    }
}
