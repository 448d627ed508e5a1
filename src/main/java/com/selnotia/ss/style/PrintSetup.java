/*
 * Holds optional page setup values read from a 32-bit bit group followed by an unsigned short for
 * copies. The bit group packs paper size, orientation, scale, gridlines, start page, dpi, draft,
 * centering and quality, then 8 padding bits. After reading, dpi and copies are never both kept: a
 * copies value of 0xFF keeps dpi, and any other value discards dpi.
 */
package com.selnotia.ss.style;

import com.selnotia.ss.records.BitReader;
import com.selnotia.ss.records.BitWriter;
import com.selnotia.ss.RecordReader;
import com.selnotia.ss.RecordWriter;
import com.selnotia.util.ReadException;

import java.io.IOException;

public class PrintSetup {
	/** 255 is read as null */
	public Short paperSize;
	public Short scale;
	public Boolean landscape;
	public Short startPage;
	public Boolean gridlines;
	public Integer dpi;
	public Boolean draft;
	public Boolean centered;
	public Short quality;
	public Integer copies;

	public PrintSetup() {

	}

	public boolean hasData() {
		return paperSize!=null || landscape!=null || scale!=null || gridlines!=null || startPage!=null || dpi!=null || draft!=null || centered!=null || quality!=null || copies!=null;
	}

	public PrintSetup(RecordReader reader) throws ReadException, IOException {
		BitReader bitReader = reader.readBits();
		paperSize = bitReader.readShortBits(3);
		if(paperSize==255)
			paperSize = null;
		landscape = bitReader.readBit();
		scale = bitReader.readShortBits(3);
		gridlines = bitReader.readBit();
		startPage = bitReader.readShortBits(8);
		dpi = bitReader.readIntBits(4);
		draft = bitReader.readBit();
		centered = bitReader.readBit();
		quality = bitReader.readShortBits(2);
		bitReader.skipBits(8);
		// Copies is read after the whole bit group, so its value decides whether the dpi already
		// read is kept.
		copies = reader.readUShort();
		// copies and dpi are never both kept
		if(copies==0xFF){
			copies=null;
		}else
			dpi = null;
	}
		
	public void write(RecordWriter writer) throws Exception{
		// At most one of dpi and copies may be set, matching what reading produces.
		if(dpi!=null && copies!=null)
			throw new AssertionError();
		BitWriter bitWriter = new BitWriter();
		// An absent paper size is passed to the writer as 0xFF, the value that reading turns back
		// into null.
		bitWriter.writeBits(paperSize!=null?paperSize:(short)0xFF, 3);
		bitWriter.writeNullableBit(landscape);
		bitWriter.writeShortBits(scale, 3);
		bitWriter.writeNullableBit(gridlines);
		bitWriter.writeShortBits(startPage, 8);
		bitWriter.writeNullableBits(dpi, 4);
		bitWriter.writeNullableBit(draft);
		bitWriter.writeNullableBit(centered);
		bitWriter.writeShortBits(quality, 2);
		bitWriter.writePadding(8);
		writer.writeBits(bitWriter);
		writer.writeNullableUShort(copies);
	}

	
}
