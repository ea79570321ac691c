package com.fenlefen.alert;

import java.io.FilterWriter;
import java.io.IOException;
import java.io.Writer;

/**
* A writer that rethrows failures of the underlying writer as plain IOExceptions.
*
*
*/
public class QuietWriter extends FilterWriter {
    
    /**
     * Protected, so instances come only from subclasses or from this package.
     */
    protected QuietWriter(final Writer writer) {
            super(writer);
    }
    
    /**
     * write a line of text to the stream, rethrowing any failure
     * as a new IOException.
     * 
     * @param logMsg
     * 		  The string we wish to write.
     */
    @Override
	public void write(final String logMsg) throws IOException {
            // Writes straight to the wrapped writer. The rethrown exception keeps only the
            // message, losing the original cause and subclass type. Only write(String) and flush
            // rewrap failures; the other write overloads and close keep FilterWriter's behaviour.
            try {
                    super.out.write(logMsg);
            } catch (final IOException ioe) {
                    throw new IOException(ioe.getMessage());
            }
    }

    /**
     * flush to ensure contents are written to the stream. 
     */
    @Override
	public void flush() throws IOException {
            try {
                    super.out.flush();
            } catch (final IOException ioe) {
                    throw new IOException(ioe.getMessage());
            }
    }
}
