/*
 * Reads and writes one section of a property set, made of a size, a count, a table of id and
 * offset pairs, and then each value. read builds the PropertyValue list, consumes the id-0 entry
 * as a name dictionary and the id-1 entry outside the list, and leaves only ids of 2 and up. write
 * inserts a dictionary and an id-1 Int16 entry at the front and writes the values after a
 * zero-filled table. It then seeks back to fill in the table and the size, and removes the
 * inserted entries so the list again holds only the caller's values.
 */
package com.selnotia.k;

import com.selnotia.encryption.VariantType;
import com.selnotia.f.DataSink;
import com.selnotia.f.DataSource;
import com.selnotia.util.Uuid;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PropertySection {
	private Uuid stream;
	/**
	 * Start of the section in the stream; the caller supplies it before read, and write resets it
	 * to the sink's position.
	 */
	private int offset;
	private ArrayList<PropertyValue> properties = new ArrayList<PropertyValue>();
	private int sectionSize;

	public PropertySection(Uuid stream, int offset) {
		this.stream = stream;
		this.offset = offset;
	}

	public void read(DataSource stream) throws IOException {
		byte[] buf = new byte[4];
		stream.seek(offset);
		sectionSize = PropertyIo.readInt32(stream, buf);
		int propCount = PropertyIo.readInt32(stream, buf);
		// Each id and offset pair takes 8 bytes, so a count larger than the remaining bytes
		// divided by 8 is rejected before the loop. For example, 40 bytes left allows at most 5
		// pairs.
		if (propCount > (stream.length() - stream.position()) / 8) {
			throw new IOException();
		}
		ArrayList<Integer> idOffsets = new ArrayList<Integer>();
		for (int i = 0; i < propCount; ++i) {
			int id = PropertyIo.readInt32(stream, buf);
			int bid = PropertyIo.readInt32(stream, buf);
			properties.add(new PropertyValue(id));
			idOffsets.add(bid);
		}
		// The stream length is appended so that the last entry also has a following offset to take
		// its size from.
		idOffsets.add((int) stream.length());
		HashMap<Integer, String> dictionary = new HashMap<Integer, String>();
		for (int i = 0; i < propCount; ++i) {
			PropertyValue property = properties.get(i);
			int offset1 = idOffsets.get(i);
			int offset2 = idOffsets.get(i + 1);
			// Table offsets are relative to the section start, so offset is added before seeking.
			stream.seek(offset + idOffsets.get(i));
			int size = offset2 - offset1;
			// Removing an entry shifts the later ones down, which is why both i and propCount are
			// decremented: the loop then visits the next entry at the same index. A name reaches
			// only those entries that follow the dictionary in the table.
			if (property.getId() < 2) {
				readPropertyInto(property, stream, size, dictionary);
				properties.remove(i);
				idOffsets.remove(i);
				--propCount;
				--i;
			} else {
				property.readValue(stream, size);
				String name = dictionary.get(property.getId());
				if (dictionary != null && name != null) {
					property.setName(name);
				}
			}
		}
	}

	private HashMap<Integer, String> readDictionary(DataSource stream) throws IOException {
		byte[] buf = new byte[4];
		int dictWords = PropertyIo.readInt32(stream, buf);
		// Each dictionary entry needs at least its 4-byte id, so a count beyond the remaining
		// bytes divided by 4 is rejected.
		if (dictWords > (stream.length() - stream.position()) / 4) {
			throw new IOException();
		}
		HashMap<Integer, String> dict = new HashMap<Integer, String>();
		for (int i = 0; i < dictWords; ++i) {
			int id = PropertyIo.readInt32(stream, buf);
			String val = PropertyIo.readAsciiString(stream, -1);
			dict.put(id, val);
		}
		return dict;
	}

	private void readPropertyInto(PropertyValue property, DataSource stream, int size, HashMap<Integer, String> dict) throws IOException {
		if (property.getId() == 0) // DICTIONARY
		{
			dict.putAll(readDictionary(stream));
		} else {
			property.readValue(stream, size);
		}
	}

	/**
	 * The id-0 entry is inserted at index 0 only when at least one property has a name; write
	 * relies on that position when it removes the entry afterwards.
	 */
	private HashMap<Integer, String> buildDictionary() {
		HashMap<Integer, String> dictionary = new HashMap<Integer, String>();
		for (int i = 0, count = properties.size(); i < count; ++i) {
			PropertyValue curProp = properties.get(i);
			if (curProp.getName() != null) {
				dictionary.put(curProp.getId(), curProp.getName());
			}
		}
		if (dictionary.size() > 0) {
			PropertyValue prop = new PropertyValue(0);
			prop.setValue(dictionary);
			properties.add(0, prop);
		}
		return dictionary;
	}

	public void write(DataSink stream) throws IOException {
		offset = (int) stream.position();
		HashMap<Integer, String> dictionary;
		long currStreamPos = 0;
		PropertyIo.writeInt32(stream, 0);
		dictionary = buildDictionary();
		PropertyValue lastProp = new PropertyValue(1);
		lastProp.type = VariantType.Int16;
		lastProp.setValue(Integer.valueOf(dictionary.size() == 0 ? 1252 : -535));
		for (int i = properties.size() - 1; i >= 0; --i) {
			PropertyValue curProp = properties.get(i);
		}
		// The id-1 entry goes directly after the dictionary, or first when there is none, so ids 0
		// and 1 lead the table.
		properties.add(dictionary.size() > 0 ? 1 : 0, lastProp);
		int count = properties.size();
		PropertyIo.writeInt32(stream, count);
		currStreamPos = stream.position();
		// room for an id and an offset per property
		long skipped = count << 2 << 1;
		byte[] bytes = new byte[1];
		// Zero bytes are written until the table space exists, so the later seek back to offset +
		// 8 lands inside data that has already been written.
		while (currStreamPos + skipped > stream.position()) {
			stream.write(bytes, 0, bytes.length);
		}
		stream.seek(currStreamPos + skipped);
		List<Integer> idOffsets = new ArrayList<Integer>();
		for (int i = 0; i < count; ++i) {
			PropertyValue prop = properties.get(i);
			idOffsets.add((int) stream.position());
			int propertySize = prop.write(stream);
		}
		long streamEnd = stream.position();
		// offset + 8 skips the size and count words to reach the table.
		stream.seek(offset + 8);
		int idSize = idOffsets.size();
		for (int i = 0; i < idSize; ++i) {
			int rel = idOffsets.get(i) - offset;
			PropertyIo.writeInt32(stream, properties.get(i).getId());
			PropertyIo.writeInt32(stream, rel);
		}
		// Drops the entries added above, two with a dictionary and one without, so calling write
		// again rebuilds them instead of duplicating them.
		properties.subList(0, dictionary.size() > 0 ? 2 : 1).clear();
		sectionSize = (int) streamEnd - offset;
		stream.seek(offset);
		// The size is patched in last because it is known only after every value is written; the
		// final seek leaves the sink at the section end.
		PropertyIo.writeInt32(stream, sectionSize);
		stream.seek(streamEnd);
	}

	public ArrayList<PropertyValue> getProperties() {
		return properties;
	}

	public Uuid getStream() {
		return stream;
	}
}
