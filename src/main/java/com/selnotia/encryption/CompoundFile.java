/*
 * Reads and writes a stream made of a 28-byte header, a table of 20-byte rows (a 16-byte id and an
 * offset), and the property sets the offsets point to. Reading parses the header and table first,
 * then lets each PropertySet read itself in table order. Writing lays out the table with zero
 * offsets and patches each one just before its set is written.
 */
package com.selnotia.encryption;

import com.selnotia.io.RandomAccessReader;
import com.selnotia.io.RandomAccessWriter;
import com.selnotia.util.Uuid;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A property set stream: a header followed by a list of property sets, each
 * identified by its stream id.
 */
public class CompoundFile {
	private List<PropertySet> entries;
	private int firstSector = -1;

	private int byteOrder = 65534;

	public CompoundFile() {
		entries = new ArrayList<PropertySet>();
	}

	public CompoundFile(RandomAccessReader dr) throws IOException {
		entries = new ArrayList<PropertySet>();
		if (dr == null) {
			throw new IOException("stream");
		}

		dr.seek(0);
		readHeader(dr);
		readEntries(dr);
	}

	private void readEntries(RandomAccessReader dr) throws IOException {
		int nCount = entries.size();
		for (int i = 0; i < nCount; i++) {
			PropertySet ps = entries.get(i);
			ps.read(dr);
		}
	}

	private void readHeader(RandomAccessReader dr) throws IOException {
		byte[] bt = new byte[16];
		dr.read(bt, 0, 4);
		int nByteOrder = ByteUtil.getInt(bt, 0);
		if (nByteOrder != byteOrder)
			throw new IOException();
		// Two 2-byte fields and a 16-byte block are read and dropped, so the entry count sits at
		// byte 24.
		dr.read(bt, 0, 2);
		dr.read(bt, 0, 2);
		dr.read(bt, 0, 16);
		dr.read(bt, 0, 4);
		int nLength = ByteUtil.getInt(bt, 0);
		for (int i = 0; i < nLength; i++) {
			dr.read(bt, 0, 16);
			Uuid ds = new Uuid(bt);
			int nEntity = ByteIo.readInt(dr, bt);
			PropertySet ps = new PropertySet(ds, nEntity);
			entries.add(ps);
		}
	}

	public void write(RandomAccessWriter dw) throws IOException {
		writeContents(dw);
	}

	// Writes the header, the entry table and all entries to the target;
	// each entry's offset is filled in once the entry is written.
	private void writeContents(RandomAccessWriter dw) throws IOException {
		ByteIo.writeInt(dw, byteOrder);
		ByteIo.writeShort(dw, 0X0105);
		ByteIo.writeShort(dw, 2);
		// A new one-byte array is zero, so writing it 16 times gives the 16-byte zero block that
		// readHeader skips.
		byte[] bt16 = new byte[1];
		for (int i = 0; i < 16; i++) {
			dw.write(bt16, 0, 1);
		}
		int nLength = entries.size();
		ByteIo.writeInt(dw, nLength);
		ArrayList<Long> uns = new ArrayList<Long>();
		for (int i = 0; i < nLength; i++) {
			PropertySet ps = entries.get(i);
			byte[] bt = ps.getStream().toBytes();			
			dw.write(bt, 0, bt.length);
			long un = dw.getPosition();
			uns.add(un);
			ByteIo.writeInt(dw, 0);
		}
		// The current position is where set i starts, so it goes into row i's reserved slot before
		// the set is written. For example, with two sets and writing begun at 0, the table ends at
		// 28 + 2 * 20 = 68, so the first slot gets 68.
		for (int i = 0; i < nLength; i++) {
			PropertySet ps = entries.get(i);
			long pos = dw.getPosition();
			dw.seek(uns.get(i));
			ByteIo.writeInt(dw, (int) pos);
			dw.seek(pos);
			ps.write(dw);
		}
	}

	public List<PropertySet> getEntries() {
		return entries;
	}
}
