package com.fenlefen.common.dime;

import com.fenlefen.common.FenlefenException;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/**
 * Writes attachments as a DIME message (draft-nielsen-dime-02), splitting
 * payloads larger than the chunk size into chunked records.
 */
public class DimeGenerator
{
	/**
	 * Flag bits sit in the low three bits of the first header byte, below the version shifted left
	 * by 3.
	 */
	private static final int MB = 0x04;
	private static final int ME = 0x02;
	private static final int CF = 0x01;

	public static void generateDime(List attachments, OutputStream output, long chunkSize) throws IOException, FenlefenException
	{
		if (chunkSize <= 0)
			throw new FenlefenException("DIME chunk size must be positive: " + chunkSize);

		DataOutputStream out = new DataOutputStream(output);
		int count = attachments.size();
		for (int i = 0; i < count; i++) {
			DimeAttachment att = (DimeAttachment)attachments.get(i);
			byte[] payload = att.getPayloadBytes();
			int offset = 0;
			boolean first = true;
			// A do-while so an empty payload still yields one record of length 0.
			do {
				// E.g. a 10-byte payload with chunk size 4 gives records of 4, 4 and 2 bytes, CF
				// set on the first two.
				int length = (int)Math.min(chunkSize, payload.length - offset);
				boolean last = offset + length == payload.length;

				int flags = 0;
				if (i == 0 && first)
					flags |= MB;
				if (i == count - 1 && last)
					flags |= ME;
				if (!last)
					flags |= CF;

				// later chunks carry no options, id or type, and the type format "unchanged"
				byte[] options = first ? att.getOptions() : new byte[0];
				byte[] id = first ? att.getIdBytes() : new byte[0];
				byte[] type = first ? att.getTypeBytes() : new byte[0];
				TypeNameFormat format = first ? att.getTypeNameFormat() : TypeNameFormat.UNCHANGED;

				// Only the low five bits of the version survive writeByte.
				out.writeByte((att.getVersion() << 3) | flags);
				// TYPE_T goes in the high nibble; the low nibble stays zero.
				out.writeByte(format.getValue() << 4);
				// writeShort keeps only 16 bits, so options, id and type must be shorter than
				// 65536 bytes.
				out.writeShort(options.length);
				out.writeShort(id.length);
				out.writeShort(type.length);
				out.writeInt(length);
				writePadded(out, options, 0, options.length);
				writePadded(out, id, 0, id.length);
				writePadded(out, type, 0, type.length);
				writePadded(out, payload, offset, length);

				offset += length;
				first = false;
			} while (offset < payload.length);
		}
		// Flushed but not closed; the caller still owns output.
		out.flush();
	}

	private static void writePadded(DataOutputStream out, byte[] data, int offset, int length) throws IOException
	{
		out.write(data, offset, length);
		for (int i = padding(length); i > 0; i--)
			out.write(0);
	}

	/** The bytes that pad a field of the given length to a 4-byte boundary. */
	static int padding(int length)
	{
		// E.g. length 5 gives 3, length 8 gives 0.
		return (4 - (length % 4)) % 4;
	}
}
