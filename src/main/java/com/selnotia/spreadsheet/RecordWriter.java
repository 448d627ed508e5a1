/*
 * Serializes records into a growable byte buffer and sends them to a sink as header plus body.
 * Typed writers (bytes, shorts, ints, doubles, strings, rich text) append little-endian bytes
 * through writeBytes using the small tmp scratch array. Once setRecordType and setOutputStream
 * have been called, flushBuffer writes a variable-length header of type and body length, then the
 * body, and empties the buffer. Formula bytes are produced separately by encodeFormula into a
 * pending buffer and appended later with flushPending or finishPending.
 */
package com.selnotia.spreadsheet;

import com.selnotia.ss.Workbook;

import com.selnotia.io.DataSink;
import com.selnotia.io.StreamDataSink;
import com.selnotia.formula.FormulaCodec;
import com.selnotia.formula.RecalcEngine;
import com.selnotia.binary.ByteConverter;
import com.selnotia.style.FormatRuns;
import com.selnotia.style.RichString;
import com.selnotia.util.AbstractValue;
import com.selnotia.util.TextBuffer;

import java.io.IOException;
import java.io.OutputStream;

public class RecordWriter
{
  byte[] pending;
  int resultCount;
  public int pendingLength;
  public StyleTable styleTable;
  public Workbook workbook;
  private int recordType;
  public byte[] buffer;
  public int bufferLength;
  /**
   * Kept equal to buffer.length; writeBytes relies on it to decide when to grow.
   */
  private int bufferCapacity;
  RecalcEngine calcCache;
  FormulaCodec evaluator;
  /**
   * Shared scratch for encoded values and headers, so each writer must finish with tmp before the
   * next one refills it.
   */
  private byte[] tmp;
  DataSink sink;
  
  
  
  public RecordWriter(Workbook book, StyleTable styleTable)
  {
    this.workbook = book;
    this.buffer = new byte[8228];
    this.bufferCapacity = this.buffer.length;
    this.styleTable = styleTable;
    this.tmp = new byte[8]; //scratch for encoded values
  }
  
  public void setOutputStream(OutputStream os)
  {
    sink = new StreamDataSink(os);
  }
  
  public void setRecordType(int recordType)
  {
    this.recordType = recordType;
  }
  
  public void writeByte(byte b)
  {
    tmp[0] = b;
    writeBytes(tmp, 0, 1);
  }
  
  public void writeFlag(byte encoding)
  {
    this.tmp[0] = encoding;//flag bit
    writeBytes(this.tmp, 0, 1);
  }
  
  public void writeBytes(byte[] a, int offset, int aLen)
  {
    int pos3 = 0;
    do
    {
      int toWrite = aLen - pos3;
      // Growth is at least 8192 bytes, or exactly enough to fit the remaining input: with capacity
      // 8228, length 8200 and 100 bytes to write, the new capacity is max(16420, 8300) = 16420,
      // and the old bytes are copied over.
      if (toWrite > this.bufferCapacity - this.bufferLength) //>0, enlarge buffer, by at least 8192 bytes
      {
        byte[] newBuffer = new byte[this.bufferCapacity = Math.max(this.bufferCapacity + 8192, this.bufferLength + toWrite)];
        System.arraycopy(this.buffer, 0, newBuffer, 0, this.bufferLength);
        this.buffer = newBuffer;
      }
      System.arraycopy(a, offset, this.buffer, this.bufferLength, toWrite);
      offset += toWrite;
      this.bufferLength += toWrite;
      pos3 += toWrite;   
      if (pos3 == aLen) {
        return;
      }
      try
      {
        flushBuffer();
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    } while (true);
  }
  
  public void writeShort(short val)
  {
    this.tmp[0] = ((byte)val);
    this.tmp[1] = ((byte)(val >> 8));
    writeBytes(this.tmp, 0, 2);
  }
  
  public void writeUnsignedShort(int val)
  {
    // Only the low 16 bits of val are written, low byte first, so 65535 becomes 0xFF 0xFF.
    this.tmp[0] = ((byte)val);
    this.tmp[1] = ((byte)(val >> 8));
    writeBytes(this.tmp, 0, 2);
  }
  
  
  // flag byte: bit 0 set when format runs follow
  public void writeTextBuffer(TextBuffer tb1)
  {
    int characterLength = tb1.length;
    
    FormatRuns formatRuns = RichString.runsOf(tb1);
    
    // Same layout readFlaggedString expects: a flag byte, an int character count, UTF-16 units,
    // then, when bit 0 is set, an int run count and one (position, font index) short pair per run.
    writeByte((byte)(formatRuns != null ? 1 : 0)); //write flag, read back as the string flags
     
    writeInt(characterLength); //writeInt character count 4 bytes
     
    for (int j = 0; j < characterLength; j++)
    {
      writeShort((short)tb1.chars[j]);
    }
    
    if (formatRuns != null)
    {
      int formatRunCount = formatRuns.size();
      writeInt(formatRunCount); //writeInt formatRunCount, each run is characterPosition+fontIndex
      
      for (int j = 0; j < formatRunCount; j++)
      {
        writeShort((short)formatRuns.getPosition(j));
        
        formatRuns.getFont(j);
        writeShort((short)formatRuns.getFont(j).getLegacyNewIndex());
      }
    }
  }
  
  public void writeInt(int val)
  {
    this.tmp[0] = ((byte)val);
    this.tmp[1] = ((byte)(val >> 8));
    this.tmp[2] = ((byte)(val >> 16));
    this.tmp[3] = ((byte)(val >> 24));
    writeBytes(this.tmp, 0, 4);
  }
  public void writeString(String f)
  {
    // Null and empty strings both write -1 with no characters, so readNullableString reads either
    // back as null.
    int preixLen = -1;
    if ((f != null) && (f.length() > 0)) {
      preixLen = f.length();
    }
    writeInt(preixLen);
    for (int i = 0; i < preixLen; i++) {
      writeShort((short)f.charAt(i));
    }
  }
  public void writeUnicodeString(String val) {
    // Unlike writeString, an empty string is written as length 0, and val must not be null.
    int length = val.length();
    writeInt(length);
    for (int i = 0; i < length; i++)
      writeShort((short)val.charAt(i));
  }
  public void writeDouble(double value)
  {
    ByteConverter.putDouble(value, this.tmp, 0); //encode double value to array
    writeBytes(this.tmp, 0, 8);
  }
  
  public void writeRecordHeader() throws IOException
  {
    // Cleared first because the header is built in tmp, the same scratch the value writers use.
    AbstractValue.memzero(this.tmp, 0, 8); //clear scratch
    int type = this.recordType;
    int encodedByte = encodeLength(type, 0);
    // Type and body length are packed back to back. A 300-byte body encodes as 0xAC 0x02: low 7
    // bits 44 with the continuation bit, then 300 >> 7 = 2.
    encodedByte = encodeLength(this.bufferLength, encodedByte);
    this.sink.write(this.tmp, 0, encodedByte);
  }
  
  /**
   * Writes value into tmp from offset in 7-bit groups, lowest first, setting 0x80 on every byte
   * but the last, and returns the offset after the last byte; readRecordHeader decodes this form.
   */
  int encodeLength(int value, int offset)
  {
    int val = value;
    int pos = offset;
    if (val > 127)
    {
      this.tmp[(pos++)] = ((byte)(0x80 | val & 0x7F)); //continuation bit | low 7 bits, then encode the rest
      pos = encodeLength(val >> 7, pos);
    }
    else
    {
      this.tmp[(pos++)] = ((byte)(val & 0x7F)); //store valid last 7 bit
    }
    return pos;
  }
  
  public final void flushBuffer() throws IOException
  {
    writeRecordHeader();
    this.sink.write(this.buffer, 0, this.bufferLength);
    // Only the length is reset; the buffer keeps its grown capacity for the next record.
    this.bufferLength = 0;
  }
  
  public void writeRaw(byte[] buf, int start, int stop) throws IOException
  {
    this.sink.write(buf, start, stop);
  }
  
  public void finishPending()
  {
    if (this.pendingLength > 0) {
      writeBytes(this.pending, 0, this.pendingLength);
    }
    // When encodeFormula had no object, both counts are 0, so only the 4-byte zero is written; a
    // zero also follows whenever the record size equals the formula length.
    if (this.pendingLength == this.resultCount) {
      writeInt(0);
    }
  }
  
  public void flushPending()
  {
    if (this.pendingLength > 0) {
      writeBytes(this.pending, 0, this.pendingLength);
    }
  }
  
  // encodes the object's formula into the pending buffer
  public int encodeFormula(DrawObject header, int viewType, int heightHint, int scrollTop)
  {
    // Both counts are reset first, so a null object leaves nothing pending and returns 0.
    this.pendingLength = (this.resultCount = 0);
    if (header != null)
    {
      FormulaCodec e = getEvaluator();//initialize evaluator
      if (e.writeFormula(header, viewType, heightHint, scrollTop, 2048) == 2) {
        onCalculated();
      }
      this.pending = e.getBuffer();
      this.resultCount = e.getFormulaLength();
      this.pendingLength = e.getRecordSize();
    }
    return this.resultCount;
  }
  
  final RecalcEngine getCalcCache()
  {
    // Falls back to the workbook environment's formula engine when no cache is set.
    return this.calcCache == null ? this.workbook.environment.getFormulaEngine() : this.calcCache;
  }
  
  public final FormulaCodec getEvaluator()
  {
    // Created on first use and then reused, so every encodeFormula call shares one codec and its
    // buffer.
    if (this.evaluator == null) {
      this.evaluator = getCalcCache().createCodec(this.workbook, (short)3);
    }
    return this.evaluator;
  }
  
  public final void onCalculated() {}
}
