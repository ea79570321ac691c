package com.fenlefen.common.dime;

/**
 * The TYPE_T field of a DIME record: how the record's TYPE is to be read.
 */
public final class TypeNameFormat
{
	/**
	 * The only instances, since the constructor is private, so formats can be compared by
	 * identity.
	 */
	public static final TypeNameFormat UNCHANGED = new TypeNameFormat(0x00);
	public static final TypeNameFormat MEDIA_TYPE = new TypeNameFormat(0x01);
	public static final TypeNameFormat URI = new TypeNameFormat(0x02);
	public static final TypeNameFormat UNKNOWN = new TypeNameFormat(0x03);
	public static final TypeNameFormat NONE = new TypeNameFormat(0x04);

	/**
	 * Each format must sit at the index equal to its code, as get indexes by code.
	 */
	private static final TypeNameFormat[] ALL = { UNCHANGED, MEDIA_TYPE, URI, UNKNOWN, NONE };

	private final int value;

	private TypeNameFormat(int value)
	{
		this.value = value;
	}

	/** The format with the given TYPE_T code. */
	public static TypeNameFormat get(int value)
	{
		if (value < 0 || value >= ALL.length)
			throw new IllegalArgumentException("Unknown DIME type name format: " + value);
		return ALL[value];
	}

	int getValue()
	{
		return value;
	}

	public String toString()
	{
		// The numeric code, e.g. "1" for MEDIA_TYPE.
		return Integer.toString(value);
	}
}
