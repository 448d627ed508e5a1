package com.selnotia.k;

/**
 * The type of a property value, by its type code.
 */
public enum ValueType
{
	Empty(0x0000),
	Null(0x0001),
	/** A 2-byte signed integer. */
	Int16(0x0002),
	/** A 4-byte signed integer. */
	Int32(0x0003),
	Double(0x0005),
	/** A boolean stored as a 4-byte integer. */
	Bool(0x000B),
	/** A value preceded by its own type code. */
	Object(0x000C),
	UInt32(0x0013),
	Int(0x0016),
	/** A string in the code page. */
	AsciiString(0x001E),
	/** A Unicode string. */
	String(0x001F),
	/** A FILETIME: 100-ns intervals since January 1, 1601. */
	DateTime(0x0040),
	/** A length-prefixed array of bytes. */
	Blob(0x0041),
	/** The bit that marks a vector of values. */
	Vector(0x1000),
	ObjectArray(0x1000 | 0x000C),
	AsciiStringArray(0x1000 | 0x001E),
	StringArray(0x1000 | 0x001F);

	public final int code;

	ValueType(int code)
	{
		this.code = code;
	}

	/**
	 * Returns the type of the code, or null when no type has that code.
	 */
	public static ValueType fromCode(int code)
	{
		for (ValueType type : values())
			if (type.code == code)
				return type;
		return null;
	}
}
