package com.fenlefen.common.util;

import com.fenlefen.trace.Trace;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * IO utility methods.
 *
 */
public final class IOUtil {

    private IOUtil() {}

    /**
     * Closes the given OutputStream, logging any exceptions.
     *
     * @param output The OutputStream to close.
     */
    public static void shutdownStream(OutputStream output) {
        closeQuietly(output);
    }

    /**
     * Closes the given InputStream, logging any exceptions.
     *
     * @param input The InputStream to close.
     */
    public static void shutdownStream(InputStream input) {
        closeQuietly(input);
    }

    /**
     * Closes the given closeable without throwing the possible IOException.
     * Any IOException will be logged.
     *
     * @param closeable the object to close
     */
    public static void closeQuietly(Closeable closeable) {
        try {
            // A null argument is ignored.
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            Trace.error("Exception closing resource.", e);
        }
    }

    /**
     * Copies the specified <code>InputStream</code> to the <code>OutputStream</code>,
     * closing both streams afterwards.
     *
     * @param source the source to copy
     * @param destination the place to copy to
     * @throws IOException if reading or writing fails
     */
    public static void copy(InputStream source, OutputStream destination) throws IOException {

        // Buffered wrappers are used for both streams.
        final int BUFFER_SIZE = 4096;

        try {
            BufferedInputStream input = new BufferedInputStream(source);
            BufferedOutputStream output = new BufferedOutputStream(destination);

            byte[] buffer = new byte[BUFFER_SIZE];
            int count;

            while (-1 != (count = input.read(buffer, 0, BUFFER_SIZE))) {
                output.write(buffer, 0, count);
            }
            // The flush is required. Only destination is closed, never the output wrapper, so
            // unflushed bytes would be lost.
            output.flush();
        } finally {
            // Runs on success and on failure. Close errors are only logged, so a failed close
            // after a full copy is not reported to the caller.
            shutdownStream(source);
            shutdownStream(destination);
        }
    }
}
