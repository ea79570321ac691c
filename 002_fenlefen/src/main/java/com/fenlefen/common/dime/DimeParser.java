package com.fenlefen.common.dime;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the records of a DIME message (draft-nielsen-dime-02) from a stream,
 * joining chunked records into one attachment each.
 */
public class DimeParser
{
	private DataInputStream in;
	/**
	 * Set when a record with the ME flag is read; later reads then throw EOFException.
	 */
	private boolean messageEnd = false;

	public DimeParser(InputStream in)
	{
		this.in = new DataInputStream(in);
	}

	/** Whether the stream holds another attachment, i.e. the message end record has not been read. */
	public boolean hasAttachments()
	{
		return !messageEnd;
	}

	public DimeAttachment getNextDimeAttachment() throws IOException
	{
		if (messageEnd)
			throw new EOFException("DIME message end already read");

		ByteArrayOutputStream data = new ByteArrayOutputStream();
		int version = 0;
		TypeNameFormat typeFormat = null;
		byte[] options = null;
		byte[] id = null;
		byte[] type = null;
		boolean chunked;
		do {
			// The 12-byte header as DimeGenerator writes it.
			int b0 = in.readUnsignedByte();
			int b1 = in.readUnsignedByte();
			int optionsLength = in.readUnsignedShort();
			int idLength = in.readUnsignedShort();
			int typeLength = in.readUnsignedShort();
			// The length is unsigned; anything over Integer.MAX_VALUE is rejected because arrays
			// are int-indexed.
			long dataLength = in.readInt() & 0xFFFFFFFFL;
			if (dataLength > Integer.MAX_VALUE)
				throw new IOException("DIME record too large: " + dataLength);

			chunked = (b0 & 0x01) != 0;
			if ((b0 & 0x02) != 0)
				messageEnd = true;
			byte[] recordOptions = readPadded(optionsLength);
			byte[] recordId = readPadded(idLength);
			byte[] recordType = readPadded(typeLength);
			data.write(readPadded((int)dataLength));

			// Later chunks' options, id and type are still read to keep the stream aligned, then
			// dropped.
			if (typeFormat == null) {
				// the first record (or first chunk) carries the id and type
				version = b0 >>> 3;
				// An unknown code throws IllegalArgumentException rather than IOException.
				typeFormat = TypeNameFormat.get(b1 >>> 4);
				options = recordOptions;
				id = recordId;
				type = recordType;
			}
			// messageEnd is already set here, so hasAttachments turns false after this error.
			if (chunked && messageEnd)
				throw new IOException("DIME message ends inside a chunked record");
		} while (chunked);

		return new DimeAttachment(version, typeFormat, options, id, type, data.toByteArray());
	}

	private byte[] readPadded(int length) throws IOException
	{
		byte[] field = new byte[length];
		in.readFully(field);
		int pad = DimeGenerator.padding(length);
		for (int i = 0; i < pad; i++)
			in.readUnsignedByte();
		return field;
	}
}
