package com.selnotia.encryption;

import com.selnotia.io.RandomAccessReader;
import com.selnotia.io.RandomAccessWriter;
import com.selnotia.util.Uuid;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A set of property values read from and written to a property set stream.
 */
public class PropertySet
{

	private Uuid stream;
	private ArrayList<PropertyValue> properties = new ArrayList<PropertyValue>();
	private int sectionCount;
	private int offset; // start position of the property set in the stream
	private int codePage = 1252; // code page of the strings read

	public PropertySet(Uuid stream, int sOffset)
	{
		this.stream = stream;
		offset = sOffset;
	}

	/**
	 * Layout at offset: section length, property count, then count pairs of (ID, offset relative
	 * to offset), then the values.
	 */
	public void read(RandomAccessReader reader) throws IOException
	{
		byte[] buff = new byte[4];
		int offset = this.offset;
		reader.seek(offset);
		sectionCount = ByteIo.readInt(reader, buff);
		int pixieCount = ByteIo.readInt(reader, buff); // property count

		int propertyOffset;
		ArrayList<Integer> offsets = new ArrayList<Integer>();
		for (int i = 0; i < pixieCount; ++i)
		{
			int propertyId = ByteIo.readInt(reader, buff);
			propertyOffset = ByteIo.readInt(reader, buff);
			properties.add(new PropertyValue(propertyId));
			offsets.add(Integer.valueOf(propertyOffset));
		}
		// The code page is read first, wherever it stands, as the dictionary and the strings are in it.
		for (int i = 0; i < pixieCount; ++i)
		{
			PropertyValue pixie = properties.get(i);
			if (pixie.getPropertyId() == 1)
			{
				reader.seek(offset + offsets.get(i).intValue());
				pixie.read(reader, 0);
				codePage = ((Number) pixie.getValue()).intValue() & 0xffff;
			}
		}

		// use streamLength to calculate last property length
		int streamLength = (int) reader.length();
		// The stream end stands in as the end of the last property, so its length is an upper
		// bound rather than exact.
		offsets.add(Integer.valueOf(streamLength));

		HashMap<Integer, String> dict = new HashMap<Integer, String>();
		for (int i = 0; i < pixieCount; ++i)
		{
			PropertyValue pixie = properties.get(i);
			int prevStartOffset = offsets.get(i).intValue();
			int nextStartOffset = offsets.get(i + 1).intValue();
			// Table offsets are relative to the start of the set.
			reader.seek(offset + offsets.get(i).intValue());
			// dictionary or property?
			int propertyLength = nextStartOffset - prevStartOffset;
			// IDs 0 and 1 are consumed here and dropped from the list; only ID 0 is parsed as a
			// name dictionary.
			if (pixie.getPropertyId() < 2) // read dictionary
			{
				readProperty(pixie, reader, propertyLength, dict);
				// remove dictionary pixie and continue processing
				properties.remove(i);
				offsets.remove(i);
				pixieCount--;
				--i;
			}
			else
			{
				pixie.setCodePage(codePage);
				pixie.read(reader, propertyLength);
				// Names resolve only from a dictionary that comes before the property in the
				// table.
				String name = dict.get(pixie.getPropertyId());
				if (dict != null && name != null)
					pixie.setName(name);
			}
		}
	}

	private HashMap<Integer, String> readDictionary(RandomAccessReader reader) throws IOException
	{
		byte[] buff = new byte[4];
		int dictPixieCount = ByteIo.readInt(reader, buff);
		HashMap<Integer, String> dict = new HashMap<Integer, String>();
		for (int i = 0; i < dictPixieCount; ++i)
		{
			int propertyId = ByteIo.readInt(reader, buff);
			String propertyName = ByteIo.readAnsiString(reader, -1, codePage);
			dict.put(propertyId, propertyName);
		}
		return dict;
	}

	private void readProperty(PropertyValue pixie, RandomAccessReader reader, int propertyLength, HashMap<Integer, String> dict)
			throws IOException
	{
		// read property value
		if (pixie.getPropertyId() == 0) // dictionary
		{
			HashMap<Integer, String> tmp = readDictionary(reader);
			dict.putAll(tmp);
		}
		else
			pixie.read(reader, propertyLength);
	}

	private HashMap<Integer, String> buildDictionary()
	{
		HashMap<Integer, String> dict = new HashMap<Integer, String>();
		int iCount = properties.size();
		for (int i = 0; i < iCount; ++i)
		{
			PropertyValue prop = properties.get(i);
			if (prop.getName() != null)
				dict.put(prop.getPropertyId(), prop.getName());
		}
		if (dict.size() > 0)
		{
			PropertyValue dictProp = new PropertyValue(0);
			dictProp.setValue(dict);
			// The dictionary goes first, so it is written at the first offset.
			properties.add(0, dictProp); // at the beginning of the properties
		}
		return dict;
	}

	public void write(RandomAccessWriter stream) throws IOException
	{
		// Offsets in the table are written relative to this position.
		offset = (int) stream.getFilePointer();
		// Placeholder, overwritten with the section length once all values are written.
		ByteIo.writeInt(stream, 0);
		long pixieOffset;
		long currentOffset;
		int size;

		HashMap<Integer, String> dict = buildDictionary();

		PropertyValue sPixie = new PropertyValue(1);
		sPixie.type = VariantType.Int16;
		int codePage = 1252;
		codePage = dict.size() == 0 ? 1252 : 65001;
		sPixie.setValue(Short.valueOf((short) codePage));

		PropertyValue pixie;
		for (int i = properties.size() - 1; i >= 0; i--)
		{
			pixie = properties.get(i);
			pixie.setCodePage(codePage);
		}
		// The code page follows the dictionary.
		properties.add(dict.size() == 0 ? 0 : 1, sPixie);

		int pixieCount = properties.size();
		ByteIo.writeInt(stream, pixieCount); // write prop count
		pixieOffset = stream.getFilePointer();
		// reserve the property entries (8 bytes each), padded with zero bytes
		long tempLen = 8*pixieCount;
		byte[] temp = new byte[1];
		while (pixieOffset + tempLen > stream.getFilePointer())
		{	
			stream.write(temp, 0, 1);
		}
		//move pointer back.
		stream.seek(pixieOffset + tempLen);

		// foreach property in this section
		List<Integer> offsets = new ArrayList<Integer>();
		for (int i = 0; i < pixieCount; ++i)
		{
			pixie = properties.get(i);
			// write property value, each time return a new offset
			currentOffset = stream.getFilePointer();
			offsets.add(Integer.valueOf((int) currentOffset));
			pixie.write(stream); // write 'Property' value
		}
		currentOffset = stream.getFilePointer();
		// Skips the length and count to reach the reserved table.
		stream.seek(offset + 8);
		// now that we have all offsets.....physicalName, offset
		int count = offsets.size();
		for (int i = 0; i < count; ++i)
		{
			size = offsets.get(i).intValue() - offset;
			ByteIo.writeInt(stream, properties.get(i).getPropertyId());
			ByteIo.writeInt(stream, size);
		}
		properties.remove(dict.size() == 0 ? 0 : 1);
		if (dict.size() > 0)
			properties.remove(0);
		// update section count to represent section length
		sectionCount = (int) currentOffset - offset;
		stream.seek(offset);
		ByteIo.writeInt(stream, sectionCount);
		// Leaves the writer at the end of the set for whatever follows.
		stream.seek(currentOffset);
	}

	public ArrayList<PropertyValue> getProperties()
	{
		return properties;
	}

	public Uuid getStream()
	{
		return stream;
	}
}
