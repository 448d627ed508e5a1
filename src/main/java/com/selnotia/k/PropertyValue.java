/*
 * Holds one property's type, value, id and optional name, and converts it to and from the section
 * byte format. That format is a 4-byte type code followed by the value, with vectors prefixed by
 * an element count. readValue dispatches on the type code to readVector or readTyped. write
 * mirrors this through writeVector, writeDictionary for id 0, or writeTyped, then adds padding
 * through PropertyIo.writePadding. The id may carry flagBit, which hasFlag and getPropertyId use
 * to mark an entry that extends an earlier one.
 */
package com.selnotia.k;

import com.selnotia.encryption.VariantType;
import com.selnotia.f.DataSink;
import com.selnotia.f.DataSource;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PropertyValue {
	public VariantType type = VariantType.Empty;
	public Object value;
	private String name;
	private int id;
	/**
	 * Bit 24 of the id. For example, the id 0x01000005 has the flag, and getPropertyId returns 5.
	 */
	private int flagBit = 1 << 24;
	private int reserved = 0;

	public PropertyValue() {
	}

	public PropertyValue(int id) {
		this.id = id;
	}

	/**
	 * String and integer element types get typed arrays, so those vectors come back as String[] or
	 * Integer[]; every other type gets Object[].
	 */
	private Object[] newArray(VariantType type, int count) {
		switch (type) {
		case AsciiString:
		case String:
			return new String[count];
		case Int:
		case Int32:
			return new Integer[count];
		default:
			return new Object[count];
		}
	}

	/**
	 * A nested value carries its own type code, so size is reduced by those 4 bytes before the
	 * value itself is read.
	 */
	private Object readObject(DataSource stream, int size) throws IOException {
		byte[] buf = new byte[4];
		return readTyped(VariantType.fromCode(PropertyIo.readInt32(stream, buf)), stream, size - 4);
	}

	public void readValue(DataSource stream, int size) throws IOException {
		byte[] buf = new byte[4];
		type = VariantType.fromCode(PropertyIo.readInt32(stream, buf));
		// Masking with the Vector code separates a vector of some element type from a single value
		// of that type.
		if ((type.typeCode & VariantType.Vector.typeCode) != VariantType.Empty.typeCode) {
			value = readVector(stream, size);
		} else {
			value = readTyped(type, stream, size);
		}
	}

	/**
	 * The string types pass size minus 4 as the length to their readers, while the fixed-size
	 * types read their own width and ignore size.
	 */
	private Object readTyped(VariantType curValue, DataSource stream, int size) throws IOException {
		byte[] buf = new byte[8];
		Object v = null;
		switch (curValue) {
		case AsciiString:
			v = PropertyIo.readAsciiString(stream, size - 4);
			break;
		case String:
			v = PropertyIo.readString(stream, size - 4);
			break;
		case Int:
		case Int32:
			v = PropertyIo.readInt32(stream, buf);
			break;
		case Empty:
		case Null:
			return null;
		case Int16:
			v = PropertyIo.readInteger(stream, buf);
			stream.seek(stream.position() + 2);
			break;
		case Double:
			v = PropertyIo.readDouble(stream, buf);
			break;
		case Bool:
			v = PropertyIo.readInt32(stream, buf) != 0;
			break;
		case Object:
			v = readObject(stream, size - 4);
			break;
		case UInt32:
			v = PropertyIo.readInt32(stream, buf);
			break;
		case DateTime:
			stream.read(buf, 0, 8);
			long time = ByteUtil.readLong(buf, 0);
			// FILETIME (100 ns ticks since 1601) to Java milliseconds
			v = new Date((time - 116444736000000000l) / 10000l);
			if (this.getId() != 10) {
			}
			break;
		case Blob:
			// The blob length is checked against the remaining bytes before the array is
			// allocated.
			int count = checkCount(stream, PropertyIo.readInt32(stream, buf));
			buf = new byte[count];
			stream.read(buf, 0, buf.length);
			v = buf;
			break;
		}
		return v;
	}

	/**
	 * The element type is the stored type with the Vector bit cleared, and each element is read
	 * through readTyped in turn.
	 */
	private Object[] readVector(DataSource stream, int size) throws IOException {
		byte[] buf = new byte[4];
		int count = checkCount(stream, PropertyIo.readInt32(stream, buf));
		VariantType valueType = VariantType.fromCode(type.typeCode & ~VariantType.Vector.typeCode);
		Object[] list = newArray(valueType, count);
		for (int i = 0; i < count; ++i) {
			Object o = readTyped(valueType, stream, size - 4);
			list[i] = o;
		}
		return list;
	}

	/**
	 * Rejects negative counts and counts larger than the bytes left. For example, a count of 100
	 * with 60 bytes remaining throws IOException.
	 */
	private static int checkCount(DataSource stream, int count) throws IOException {
		long remaining = stream.length() - stream.position();
		if (count < 0 || count > remaining) {
			throw new IOException();
		}
		return count;
	}

	/**
	 * Returns the byte count that is passed to writePadding, with the padding added in;
	 * PropertySection.write ignores the result.
	 */
	public int write(DataSink stream) throws IOException {
		int wSize = 0;
		wSize += PropertyIo.writeInt32(stream, type.typeCode);
		if ((type.typeCode & VariantType.Vector.typeCode) == VariantType.Vector.typeCode) {
			wSize += writeVector(stream, (Object[]) value);
		} else if (getId() == 0) {
			// The dictionary has no type code in front of it: seeking back 4 bytes makes its entry
			// count overwrite the code just written.
			stream.seek(stream.position() - 4);
			wSize += writeDictionary(stream, (HashMap<Integer, String>) value);
		} else {
			wSize += writeTyped(stream, value, type);
		}
		wSize += PropertyIo.writePadding(stream, wSize);
		return wSize;
	}

	private int writeTyped(DataSink stream, Object value, VariantType type) throws IOException {
		int wSize = 0;
		switch (type) {
		case AsciiString:
			wSize += PropertyIo.writeAsciiString(stream, (String) value);
			break;
		case String:
			wSize += PropertyIo.writeString(stream, (String) value);
			break;
		case Int32:
		case Int:
			wSize += PropertyIo.writeInt32(stream, ((Integer) value).intValue());
			break;
		case Empty:
		case Null:
			break;
		case Int16:
			wSize += PropertyIo.writeInt16(stream, ((Integer) value).intValue());
			break;
		case Double:
			wSize += PropertyIo.writeDouble(stream, ((Double) value).doubleValue());
			break;
		case Bool:
			wSize += PropertyIo.writeInt32(stream, (((Boolean) value).booleanValue()) ? 1 : 0);
			break;
		case Object:
			wSize += writeObject(stream, value);
			break;
		case UInt32:
			wSize += PropertyIo.writeInt32(stream, ((Integer) value).intValue());
			break;
		case DateTime:
			Date time = (Date) value;
			if (this.getId() != 10) {
			}
			// Java milliseconds to FILETIME (100 ns ticks since 1601)
			byte[] buf = ByteUtil.longToBytes(116444736000000000l + (time.getTime()) * 10000l);
			stream.write(buf, 0, buf.length);
			wSize += buf.length;
			break;
		case Blob:
			wSize += writeBlob(stream, (byte[]) value);
			break;
		default:
			throw new IOException();
		}
		return wSize;
	}

	private int writeBlob(DataSink stream, byte[] bytes) throws IOException {
		int wSize = 0;
		int count = bytes.length;
		wSize += PropertyIo.writeInt32(stream, count);
		stream.write(bytes, 0, count);
		wSize += count;
		return wSize;
	}

	/**
	 * Writes the element count, then each element with the element type, which is the stored type
	 * with the Vector bit cleared.
	 */
	private int writeVector(DataSink stream, Object[] list) throws IOException {
		int wSize = 0;
		int count = list.length;
		PropertyIo.writeInt32(stream, count);
		wSize += 4;
		VariantType valueType = VariantType.fromCode(type.typeCode & ~VariantType.Vector.typeCode);
		for (int i = 0; i < count; ++i) {
			Object o = list[i];
			wSize += writeTyped(stream, o, valueType);
		}
		return wSize;
	}

	/**
	 * Stores the value and type only for the type codes named in the switches, and returns false
	 * without changing anything for any other type. The range comparisons only choose which switch
	 * handles the type.
	 */
	public boolean setTypedValue(Object value, VariantType valueType) throws IOException {
		if (valueType.typeCode <= VariantType.String.typeCode) {
			if (valueType.typeCode <= VariantType.UInt32.typeCode) {
				switch (valueType) {
				case Int32:
				case Empty:
				case Null:
				case Int16:
				case Double:
				case Bool:
				case Object:
				case UInt32:
					this.value = value;
					setType(valueType);
					return true;
				}
			} else {
				switch (valueType) {
				case AsciiString:
				case String:
				case Int:
					this.value = value;
					setType(valueType);
					return true;
				}
			}
		} else if (valueType.typeCode <= VariantType.Vector.typeCode) {
			switch (valueType) {
			case DateTime:
			case Blob:
			case Vector:
				this.value = value;
				setType(valueType);
				return true;
			}
		} else {
			switch (valueType) {
			case StringArray:
			case AsciiStringArray:
			case ObjectArray:
				this.value = value;
				setType(valueType);
				return true;
			}
		}
		return false;
	}

	/**
	 * Writes the entry count, then an int id and an ASCII name per entry, in HashMap iteration
	 * order.
	 */
	private int writeDictionary(DataSink stream, HashMap<Integer, String> value) throws IOException {
		int wSize = 0;
		wSize += PropertyIo.writeInt32(stream, value.size());
		for (Iterator<Map.Entry<Integer, String>> it = value.entrySet().iterator(); it.hasNext();) {
			Map.Entry<Integer, String> s = it.next();
			wSize += PropertyIo.writeInt32(stream, s.getKey().intValue());
			wSize += PropertyIo.writeAsciiString(stream, s.getValue());
		}
		return wSize;
	}

	/**
	 * The Java class decides the type code. For example, Integer 7 is written as the Int32 code
	 * followed by the int, and the result is 4 plus writeTyped's count. Any other class throws
	 * IOException.
	 */
	private int writeObject(DataSink stream, Object obj) throws IOException {
		VariantType vType;
		if (obj instanceof Integer) {
			vType = VariantType.Int32;
		} else if (obj instanceof Double) {
			vType = VariantType.Double;
		} else if (obj instanceof Boolean) {
			vType = VariantType.Bool;
		} else if (obj instanceof String) {
			vType = VariantType.String;
		} else {
			throw new IOException();
		}
		PropertyIo.writeInt32(stream, vType.typeCode);
		int wSize = 4 + writeTyped(stream, obj, vType);
		return wSize;
	}

	public boolean hasFlag() {
		return (getId() & flagBit) != 0;
	}

	/**
	 * Strips flagBit, so a flagged entry maps back to the id of the entry it extends.
	 */
	public int getPropertyId() {
		if (hasFlag()) {
			return getId() - flagBit;
		} else {
			return getId();
		}
	}

	public VariantType getType() {
		return type;
	}

	public void setType(VariantType type) {
		this.type = type;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}
}
