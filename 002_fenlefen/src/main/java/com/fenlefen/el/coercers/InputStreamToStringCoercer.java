/*
 * Drains an InputStream into memory and decodes it with the platform default charset. Null and
 * non-stream arguments raise IllegalArgumentException; a read error is logged and yields an empty
 * string, discarding anything already read.
 */
package com.fenlefen.el.coercers;

import com.fenlefen.el.SelectorCoercion;
import com.fenlefen.trace.Trace;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class InputStreamToStringCoercer implements SelectorCoercion<String> {

	public boolean canConvertFrom(Class<?> fromType) {
		return InputStream.class.isAssignableFrom(fromType);
	}

	public String convert(Object object, Class<String> type) {
		if (object == null) {
			throw new IllegalArgumentException("InputStreamToStringCoercer: Cannot coerce a null object.");
		}

		if (!(object instanceof InputStream)) {
			throw new IllegalArgumentException("InputStreamToStringCoercer: Cannot coerce an object of type " + object.getClass() + "to an InputStream.");
		}

		try {
			InputStream requestIs = (InputStream) object;
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			int size = 2048;
			byte[] buffer = new byte[size];
			int read;

			// Reads in 2048-byte chunks until read returns -1 at end of stream; the stream is
			// consumed but not closed here.
			while ((read = requestIs.read(buffer, 0, size)) > -1) {
				os.write(buffer, 0, read);
			}

			return os.toString();

		} catch (IOException e) {
			Trace.error(e);
		}

		return "";
	}

}
