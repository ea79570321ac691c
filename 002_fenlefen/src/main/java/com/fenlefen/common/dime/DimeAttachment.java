package com.fenlefen.common.dime;

/**
 * One DIME payload: the version, type format, options, id, type and data of a
 * record, or of all the chunks of a chunked record joined.
 */
public class DimeAttachment
{
	/**
	 * The arrays are held as passed, not copied, so callers and getters share them.
	 */
	private int version;
	private TypeNameFormat typeFormat;
	private byte[] options;
	private byte[] id;
	private byte[] type;
	private byte[] payload;

	public DimeAttachment(int version, TypeNameFormat typeFormat, byte[] options, byte[] id, byte[] type, byte[] payload)
	{
		this.version = version;
		this.typeFormat = typeFormat;
		this.options = options;
		this.id = id;
		this.type = type;
		this.payload = payload;
	}

	public int getVersion()
	{
		return version;
	}

	/** The TYPE_T code, as a decimal string. */
	public String getTypeFormat()
	{
		return typeFormat.toString();
	}

	TypeNameFormat getTypeNameFormat()
	{
		return typeFormat;
	}

	public byte[] getOptions()
	{
		return options;
	}

	public String getId()
	{
		// Bytes are decoded with the platform default charset; the same applies to getType.
		return new String(id);
	}

	byte[] getIdBytes()
	{
		return id;
	}

	public String getType()
	{
		return new String(type);
	}

	byte[] getTypeBytes()
	{
		return type;
	}

	public byte[] getPayloadBytes()
	{
		return payload;
	}

	public String toString()
	{
		return "DimeAttachment[version=" + version + ", typeFormat=" + typeFormat + ", options=" + new String(options)
			+ ", id=" + getId() + ", type=" + getType() + ", length=" + payload.length + "]";
	}
}
