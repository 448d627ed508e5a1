package com.selnotia.encryption;

import com.selnotia.io.RandomAccessReader;
import com.selnotia.io.RandomAccessWriter;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * A typed value of a property set entry.
 */
public class PropertyValue
{
	/**
	 * Set on the raw ID: 0x01000005 reports hasFlag() true and getMaskedId() 5.
	 */
	private int propertyId;
	private String name;
	public VariantType type;
	public Object value;
	private int flagMask = 0x01000000; // flag bit of a written property
	/**
	 * The code page of the section, in which 8-bit strings and dictionary names are read and
	 * written.
	 */
	private int codePage = 1252;

	/**
	 * 
	 */
	public PropertyValue()
	{
		type = VariantType.Empty; // initialize type, assume empty property
	}

	/**
	 * Typed arrays let callers cast string vectors to String[] and integer vectors to Integer[];
	 * any other element type gives a plain Object[].
	 */
	private Object[] createArray(VariantType t, int count)
	{
		switch (t)
		{
		case AsciiString:
		case String:
			return new String[count];
		case Int:
		case Int32:
			return new Integer[count];
		}
		return new Object[count];
	}

	/**
	 * @param propertyId
	 */
	public PropertyValue(int propertyId)
	{
		this.propertyId = propertyId;
		type = VariantType.Empty; // initialize type, assume empty property
	}

	/**
	 * @param rdr
	 *            - random access reader
	 * @param sectionLength
	 *            - length to read
	 * @return value to store
	 * @throws IOException
	 */
	private Object readVariant(RandomAccessReader rdr, int sectionLength) throws IOException
	{
		// read property type
		byte[] b4 = new byte[4]; // temp byte buffer
		VariantType vt = VariantType.fromCode(ByteIo.readInt(rdr, b4)); // value type
		return readValue(vt, rdr, sectionLength - 4);
	}

	/**
	 * @param rdr
	 *            - random access reader
	 * @param sectionLength
	 *            - length to read
	 * @throws IOException
	 */
	public void read(RandomAccessReader rdr, int sectionLength) throws IOException
	{
		// read property type
		byte[] b4 = new byte[4]; // temp byte buffer
		type = VariantType.fromCode(ByteIo.readInt(rdr, b4)); // value type
		// Only the vector bit decides the layout: with it clear one value follows, otherwise a
		// count and that many values.
		if ((type.typeCode & VariantType.Vector.typeCode) == VariantType.Empty.typeCode)
			value = readValue(type, rdr, sectionLength);
		else
			value = readVector(rdr, sectionLength);
	}

	private Object readValue(VariantType vt, RandomAccessReader rdr, int sectionLength) throws IOException
	{
		Object result = null;
		byte[] b8 = new byte[8];
		switch (vt)
		{
		case AsciiString: // code page is used
			// The length passed excludes the 4-byte type code already consumed.
			result = ByteIo.readAnsiString(rdr, sectionLength - 4, codePage);
			break;
		case String:
			result = ByteIo.readUnicodeString(rdr, sectionLength - 4);
			break;
		case Int:
		case Int32:
			result = ByteIo.readInt(rdr, b8); // 4-byte integer
			break;
		case Empty: // no real value was present
		case Null:
			result = null; // null
			break;
		case Int16:
			result = ByteIo.readInt16(rdr, b8); // 2-byte signed integer
			// The 2-byte value occupies a 4-byte slot, so 2 bytes are skipped to keep what follows
			// aligned.
			rdr.seek(rdr.getFilePointer() + 2); // skip up to 4 bytes (aligning)
			break;
		case Double: // 8-byte double
			result = ByteIo.readDouble(rdr, b8);
			break;
		case Bool: // boolean flag
			result = ByteIo.readInt(rdr, b8) != 0; // 4-byte integer flag
			break;
		case Object: // inline object
			sectionLength -= 4; // subtract property type field length
			// The nested value carries its own type code, which readVariant reads before the value
			// itself.
			result = readVariant(rdr, sectionLength); // recursive call
			break;
		case UInt32:
			result = ByteIo.readInt(rdr, b8);
			break;
		case DateTime:
			rdr.read(b8, 0, 8); // 8-byte FileTime (1601 epoch, 100-ns
								// intervals)
			long ft = // assemble long FileTime value
			ByteUtil.toLong(b8, 0);
			// Hundred-nanosecond ticks between the two epochs: (369*365 + 89) days * 86400 s *
			// 10^7 = 116444736000000000.
			final long adjust = ((long) 369 * 365 + (long) 89) * (long) 24 * (long) 3600 * (long) 10000000;
			// Dividing by 10000 turns 100-ns ticks into milliseconds; a stored value equal to
			// adjust yields Date(0).
			Date date = new Date((ft - adjust) / 10000L);
			if (getPropertyId() == 10)
			{
			}
			result = date; // value has been converted to millisec.
			break;
		case Blob:
			// The byte count is bounded by the bytes left in the reader before the buffer is
			// allocated.
			int len = checkLength(rdr, ByteIo.readInt(rdr, b8));
			byte[] abyte = new byte[len];
			rdr.read(abyte, 0, len);
			result = abyte;
			break;
		}
		return result;
	}

	private Object[] readVector(RandomAccessReader rdr, int sectionLength) throws IOException
	{ // check vector flag
		byte[] b4 = new byte[4]; // temp byte buffer
		// Checked against the remaining bytes, so a corrupt count cannot size the array beyond the
		// data.
		int vectorLength = checkLength(rdr, ByteIo.readInt(rdr, b4)); // number of items in the vector
		VariantType vt = type; // type has the vector bit, so
								// clear vector bit
		int bt = type.typeCode;
		// Elements are read with the base type, so 0x101F reads each item as String.
		vt = VariantType.fromCode(bt & ~VariantType.Vector.typeCode);
		Object[] array = createArray(vt, vectorLength);
		for (int i = 0; i < vectorLength; ++i)
			array[i] = readValue(vt, rdr, sectionLength - 4); // four bytes are
																// taken by
																// vector length
		return array;
	}

	/**
	 * Rejects negatives and counts larger than what remains after the file pointer; otherwise
	 * returns len unchanged.
	 */
	private static int checkLength(RandomAccessReader rdr, int len) throws IOException
	{
		if (len < 0 || len > rdr.length() - rdr.getFilePointer())
			throw new IOException("Invalid length: " + len);
		return len;
	}

	public int write(RandomAccessWriter stream) throws IOException
	{
		int total = 0;
		// total counts every byte written so that writePadding can align the value.
		total += ByteIo.writeInt(stream, type.typeCode); // write 'Variant' type code
		if ((type.typeCode & VariantType.Vector.typeCode) == VariantType.Vector.typeCode)
		{ // write array
			total += writeArray(stream, (Object[]) value);
		}
		else
		{ // single Value
			if (getPropertyId() == 0)
			{ // dictionary
				// A dictionary has no type code of its own, so the 4 bytes just written are
				// overwritten; total still includes them.
				stream.seek(stream.getFilePointer() - 4);
				total += writeDictionary(stream, (HashMap<Integer, String>) value);
			}
			else
				total += writeValue(stream, value, type); // write 'Variant'
															// value(s)
		}
		// append trailing bytes for the written value
		total += ByteIo.writePadding(stream, total);
		return total;
	}

	private int writeDictionary(RandomAccessWriter stream, HashMap<Integer, String> d) throws IOException
	{
		int total = 0;
		total += ByteIo.writeInt(stream, d.size());
		for (Map.Entry<Integer, String> entry : d.entrySet())
		{
			total += ByteIo.writeInt(stream, entry.getKey().intValue());
			total += ByteIo.writeAnsiString(stream, entry.getValue(), codePage); // write dictionary name
		}
		return total;
	}

	/**
	 * Writes only the payload; the caller writes the type code. Unsupported types throw
	 * IOException.
	 */
	private int writeValue(RandomAccessWriter stream, Object value, VariantType type) throws IOException
	{
		int total = 0;
		byte[] b;
		switch (type)
		{
		case String:
			total += ByteIo.writeUnicodeString(stream, (String) value);
			break;
		case AsciiString: // code page is used
			total += ByteIo.writeAnsiString(stream, (String) value, codePage);
			break;
		case Int:
		case Int32:
			total += ByteIo.writeInt(stream, ((Integer) value).intValue()); // 4-byte
																		// integer
			break;
		case Empty: // no real value was present
			break;
		case Null: // no real value was present
			break;
		case Int16:
			total += ByteIo.writeInt16(stream, ((Number) value).intValue()); // 2-byte
																		// signed
																		// integer
			break;
		case Double: // 8-byte double
			total += ByteIo.writeDouble(stream, ((Double) value).doubleValue());
			break;
		case Bool: // boolean flag
			total += ByteIo.writeInt(stream, ((Boolean) value).booleanValue() ? 1 : 0); // 4-byte
																					// flag
			break;
		case Object: // inline object
			total += writeTypedValue(stream, value);
			break;
		case UInt32:
			total += ByteIo.writeInt(stream, ((Integer) value).intValue());
			break;
		case DateTime:
			Date date = (Date) value;
			if (getPropertyId() == 10)
			{
			}
			final long adjust = ((long) 369 * 365 + (long) 89) * (long) 24 * (long) 3600 * (long) 10000000;
			// convert millisec to FileTime
			long ft = date.getTime() * 10000L + adjust;
			b = ByteUtil.toBytes(ft);
			stream.write(b, 0, b.length);
			total += b.length;
			break;
		case Blob:
			total += writeBytes(stream, (byte[]) value);
			break;
		default:
			throw new IOException();
		}
		return total;
	}

	/**
	 * Blob layout: 4-byte length, then the bytes; returns 4 + length.
	 */
	private int writeBytes(RandomAccessWriter stream, byte[] bits) throws IOException
	{
		int total = 0;
		int len = bits.length;
		total += ByteIo.writeInt(stream, len);
		stream.write(bits, 0, len);
		total += len;
		return total;
	}

	/**
	 * Vector layout: element count, then each element's payload with no per-element type code.
	 */
	private int writeArray(RandomAccessWriter stream, Object[] arr) throws IOException
	{
		int total = 0;
		int len = arr.length;
		ByteIo.writeInt(stream, len);
		total += 4;
		VariantType vt;
		VariantType at = type; // type must have the vector bit
		int bt = at.typeCode; // so clear it
		vt = VariantType.fromCode(bt & ~VariantType.Vector.typeCode);
		for (int i = 0; i < len; ++i)
			total += writeValue(stream, arr[i], vt); // writes only actual
														// values, not variant
														// type
		return total;
	}

	/**
	 * Accepts only the listed types, grouped by code range; on false both value and type are left
	 * unchanged.
	 */
	public boolean assignValue(Object newValue, VariantType newType) throws IOException
	{
		int code = newType.typeCode;
		if (code <= VariantType.String.typeCode)
		{
			if (code <= VariantType.UInt32.typeCode)
				switch (newType)
				{
				case Int32:
				case Empty:
				case Null:
				case Int16:
				case Double:
				case Bool:
				case Object:
				case UInt32:
					value = newValue;
					setType(newType);
					return true;
				default:
					return false;
				}
			switch (newType)
			{
			case AsciiString:
			case String:
			case Int:
				value = newValue;
				setType(newType);
				return true;
			default:
				return false;
			}
		}
		if (code <= VariantType.Vector.typeCode)
			switch (newType)
			{
			case DateTime:
			case Blob:
			case Vector:
				value = newValue;
				setType(newType);
				return true;
			default:
				return false;
			}
		// vector types
		switch (newType)
		{
		case AsciiStringArray:
		case StringArray:
		case ObjectArray:
			value = newValue;
			setType(newType);
			return true;
		default:
			return false;
		}
	}

	/**
	 * The Java class of value picks the type code written first; only Integer, Double, Boolean and
	 * String are accepted.
	 */
	private int writeTypedValue(RandomAccessWriter stream, Object value) throws IOException
	{
		int total = 0;
		VariantType vt;
		if (value instanceof Integer)
			vt = VariantType.Int32;
		else if (value instanceof Double)
			vt = VariantType.Double;
		else if (value instanceof Boolean)
			vt = VariantType.Bool;
		else if (value instanceof String)
			vt = VariantType.String;
		else
			throw new IOException();
		ByteIo.writeInt(stream, vt.typeCode); // write 'Variant' type code
		total += writeValue(stream, value, vt); // write 'Variant' value
		// Accounts for the 4-byte type code, whose write result is not added above.
		total += 4;
		return total;
	}

	// written attribute
	public boolean hasFlag()
	{
		return (getPropertyId() & flagMask) != 0;
	}

	/**
	 * Masked off the "written property" flag, if applicable.
	 * 
	 * @return int - the ID value stored in XLS, without the flag.
	 */
	public int getMaskedId()
	{
		// if not written, return bare id
		if (!hasFlag())
			return getPropertyId();
		// subtract written flag value
		return (getPropertyId() - flagMask);
	}

	// accessors
	/**
	 * 
	 * @return VariantType
	 */
	public VariantType getType()
	{
		return type;
	}

	public void setType(VariantType type)
	{
		this.type = type;
	}

	public int getPropertyId()
	{
		return propertyId;
	}

	public void setPropertyId(int physicalName)
	{
		this.propertyId = physicalName;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	private int reserved = 0;

	public Object getValue()
	{
		return value;
	}

	public void setValue(Object val)
	{
		value = val;
	}

	public void setCodePage(int codePage)
	{
		this.codePage = codePage;
	}

}
