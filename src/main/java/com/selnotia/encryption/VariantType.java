package com.selnotia.encryption;

/***
 * Enumerates the type of data stored as a property value.
 */
public enum VariantType
{
	/***
	 * No value.
	 */
	Empty(0x0000),
	/***
	 * Null value.
	 */
	Null(0x0001),
	/***
	 * A 2-byte signed integer.
	 */
	Int16(0x0002),
	/***
	 * A 4-byte signed integer.
	 */
	Int32(0x0003),
	/***
	 * An 8-byte double value.
	 */
	Double(0x0005),
	/***
	 * A boolean flag stored as a 4-byte integer.
	 */
	Bool(0x000B),
	/***
	 * A nested value preceded by its own type code.
	 */
	Object(0x000C),
	/***
	 * An unsigned integer.
	 */
	UInt32(0x0013),
	/***
	 * A code page string.
	 */
	AsciiString(0x001E),
	/***
	 * A 4-byte integer.
	 */
	Int(0x0016),
	/***
	 * A Unicode string.
	 */
	String(0x001F),
	/***
	 * A 64-bit FILETIME: 100-ns intervals since January 1, 1601.
	 */
	DateTime(0x0040),
	/***
	 * A length-prefixed array of bytes.
	 */
	Blob(0x0041),
	/***
	 * Flag bit marking a vector of values.
	 */
	Vector(0x1000),
	/***
	 * A vector of inline objects.
	 */
	ObjectArray(Vector.typeCode | Object.typeCode),
	/***
	 * A vector of code page strings.
	 */
	AsciiStringArray(Vector.typeCode | AsciiString.typeCode),
	/***
	 * A vector of Unicode strings.
	 */
	StringArray(Vector.typeCode | String.typeCode);

	// data
	public int typeCode; // type code

	/**
	 * The combined codes above read Vector.typeCode, so Vector must stay declared before them.
	 */
	VariantType(int tc)
	{
		typeCode = tc;
	}

	/**
	 * Get the enum by its type code.
	 * 
	 * @param typeCode
	 *            type code of data stored in property.
	 * @returns VariantType enum or null if none match code.
	 */
	public static VariantType fromCode(int typeCode)
	{
		VariantType[] vals = VariantType.values();
		for (VariantType vt : vals)
		{
			// Only exact matches count: a vector of a base type with no constant here, such as
			// 0x1003, yields null.
			if (vt.typeCode == typeCode)
				return vt;
		}
		return null;
	}
}
