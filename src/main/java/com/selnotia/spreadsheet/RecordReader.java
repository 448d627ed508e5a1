package com.selnotia.spreadsheet;

import com.selnotia.ss.Workbook;

import com.selnotia.io.DataSource;
import com.selnotia.io.StreamDataSource;
import com.selnotia.binary.ByteConverter;
import com.selnotia.style.FontFormat;
import com.selnotia.style.FormatRun;
import com.selnotia.style.FormatRuns;
import com.selnotia.style.RichString;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.Uuid;
import com.selnotia.util.XlsException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class RecordReader
{
  public final RichString richText = new RichString();
  Workbook book;
  BiffSheetReader fonts;
  public byte[] data;
  byte[] scratch;
  byte[] header;
  private int recordType;
  private int previousType;
  
  public int position; 
  private int limit; 
  int headerValue; 
  
  int headerLength;
  boolean isEnabled;
  public boolean stopped;
  /** Set between the records that open and close a group of records being read. */
  public boolean finished;
  
  
  public RecordReader(Workbook book, BiffSheetReader fonts)
  {
    this.book = book;
    this.data = new byte[8228];
    this.scratch = new byte[32];
    this.isEnabled = true;
    this.fonts = fonts;
    this.header = new byte[6];
  }
  
  public void setInputStream(InputStream is)
  {
    source = new StreamDataSource(is);
  }
  
  public void release()
  {
    if (fonts != null)
    {
      fonts = null;
    }
    if (richText != null)
    {
      richText.clear();
    }
    if (data != null)
    {
      data = null;
    }
    if (source != null)
    {
      source = null;
    }
  }
  
  public final int available()
  {
    return limit - position;
  }
  
  public final int getLimit()
  {
    return limit;
  }
  
  public final int getRecordType()
  {
    return recordType;
  }
  
  //reading next record to data byte array, 
  //note the data array will be updated with record data in nextRecord()
  public final int nextRecord() throws XlsException, IOException
  {
	   
    byte[] data = this.data;
    int position = this.position;
    int limit = this.limit;
    int recordType = this.recordType;
    int previousType = this.previousType;
    try
    {
      if (recordType != 60) { //record type : CONTINUE
        previousType = recordType;
      }
     
      recordType = readRecordHeader(true);//read record type
      
      this.headerValue = ((header[0] & 0xFF) | (header[1] << 8) | (header[2] << 16) | (header[3] << 24));
      
      if (recordType == -1) {
        return -1;
      }
      limit = readRecordHeader(false); //read true length of record data
      
      data = readRecordBody(data, limit); //expand data buffer to 'limit' length as data arrives
      position = 0;
    }
    finally
    {
      this.data = data;
      this.position = position;
      this.limit = limit;
      this.recordType = recordType;
      this.previousType = previousType;
    }
    return recordType;
  }
  
  //fill the data buffer with 'limit' bytes, growing it only as far as bytes are read
  private byte[] readRecordBody(byte[] data, int limit) throws XlsException, IOException
  {
    int filled = 0;
    while (filled < limit)
    {
      if (filled == data.length)
      {
        byte[] grown = new byte[Math.min(limit, Math.max(data.length * 2, 8228))];
        System.arraycopy(data, 0, grown, 0, filled);
        data = grown;
      }
      int chunk = Math.min(limit, data.length) - filled;
      if (source.read(data, filled, chunk) != chunk) {
        throwInvalidFile();
      }
      filled += chunk;
    }
    return data;
  }
  
  //reading all record data with the same record type into array
  public byte[] readRecordData(int type) throws XlsException, IOException
  {
    ByteArrayOutputStream buff = new ByteArrayOutputStream(); 			//Output Byte Array Stream
    for (int j = type; j == type; j = nextRecord()) //read records while the same type
    {
      buff.write(header, 0, headerLength); //add header
      buff.write(data, 0, limit); 					//add data
    }
    return buff.toByteArray();	//return byte array
  }
  
  public byte[] readRecordDataUntil(int type) throws XlsException, IOException
  {
    ByteArrayOutputStream buff = new ByteArrayOutputStream(); 			//Output Byte Array Stream
   
    int j = 0; 
    while (j != type)
    {
      buff.write(header, 0, headerLength);
      buff.write(data, 0, limit); 
      
      j = nextRecord();            
      if (j == -1) {
        throwInvalidFile();
      }
      if(j==type){
    	  buff.write(header, 0, headerLength);
          buff.write(data, 0, limit); 
          break;
      }
    }
    return buff.toByteArray();	//return byte array
  }
  
  public void printRecordId(int recordId)
  {
    TextBuffer debug = new TextBuffer();
    debug.append("recordID:  (");
    debug.appendHexFixed(recordId & 0x0000FFFF, 4);
    debug.append(")");
    System.out.println(debug);
  }
  
  
  //read record header
  private int readRecordHeader(boolean reset) throws IOException, XlsException
  {
    if (reset)
    {
      headerLength = 0;
      for (int i = 0; i < 6; i++) {
    	  header[i] = 0; //clear header bytes
      }
    }
    
    int read;
    if ((read = source.read(header, headerLength, 1)) != 1)
    {
      if (read == -1) {
        return -1;
      }
      throwInvalidFile();
    }
    
    byte b0 = header[(headerLength++)];
    int bits7 = b0 & 0x7F;              //get valid 7 BITS
    
    if ((b0 & 0x80) == 0) { //check eight bit of first byte = 0
	      return bits7;
	}
    
    if (source.read(header, headerLength, 1) != 1) {
      throwInvalidFile();
    }
    byte b1 = header[(headerLength++)];
    int bits14 = (b1 & 0x7F) << 7 | bits7;    //get 2nd valid 7 bit
    
    if ((b1 & 0x80) == 0) {
        return bits14;  //no continuation bit
    }         
    
    if (source.read(header, headerLength, 1) != 1) {
      throwInvalidFile();
    }
    byte b2 = header[(headerLength++)];
    int bits21 = (b2 & 0x7F) << 14 | bits14; //get 3rd valid 7 bit
    
    if ((b2 & 0x80) == 0) {
      return bits21;
    }
    
    if (source.read(header, headerLength, 1) != 1) {
      throwInvalidFile();
    }
    byte b3 = header[(headerLength++)];
    int value = (b3 & 0x7F) << 21 | bits21; //get 4th valid 7 bit
    
    return value;
  }
  
  public final int readUnsignedByte() throws XlsException, IOException
  {
    if (position < limit) {
      return data[(position++)] & 0xFF;
    }
    readFully(scratch, 0, 1);    
    return scratch[0] & 0xFF;
  }
  
  public final byte peekByte() throws XlsException, IOException
  {
    if (position < limit) {
      return (byte)(data[position] & 0xFF);
    }
    return -1;
  }
  
  public final byte readByte() throws XlsException, IOException
  {
    return (byte)readUnsignedByte();
  }
  
  public final double readDouble() throws XlsException, IOException
  {
    if (position + 8 <= limit)
    {
      position += 8;
      return ByteConverter.toDouble(data, position - 8);
    }
    readFully(scratch, 0, 8);
    return ByteConverter.toDouble(scratch, 0);
  }
  
  public final byte[] readBytes(int len) throws XlsException, IOException {
      byte[] bytes = new byte[len];
      readFully(bytes, 0, len);
      return bytes;
  }
  

  
  public final int readInt() throws XlsException, IOException
  {
    if (position + 4 <= limit)
    {
      position += 4;
      return data[(position - 4)] & 0xFF | (data[(position - 3)] & 0xFF) << 8 | (data[(position - 2)] & 0xFF) << 16 | data[(position - 1)] << 24;
    }
    readFully(scratch, 0, 4);
    return scratch[0] & 0xFF | (scratch[1] & 0xFF) << 8 | (scratch[2] & 0xFF) << 16 | scratch[3] << 24;
  }
  
  public final double readRkNumber() throws XlsException, IOException
  {
    int i;
    if (position + 4 <= limit)
    {
      i = data[position] & 0xFF | (data[(position + 1)] & 0xFF) << 8 | (data[(position + 2)] & 0xFF) << 16 | data[(position + 3)] << 24;
      
      position += 4;
    }
    else
    {
      i = readInt();
    }
    double lval;
    if ((i & 0x2) != 0)
    {
      lval = i >> 2;
    }
    else
    {
      long lval1 = (i & 0xFFFFFFFCL) << 32;
      lval = Double.longBitsToDouble(lval1);
    }
    if ((i & 0x1) != 0) {
      lval /= 100.0D;
    }
    return lval;
  }
  
  public final short readShort() throws XlsException, IOException
  {
    if (position + 2 <= limit)
    {
      position += 2;
      return (short)(data[(position - 2)] & 0xFF | data[(position - 1)] << 8);
    }
    readFully(scratch, 0, 2);
    
    return (short)(scratch[0] & 0xFF | scratch[1] << 8);
  }
  
  // skips n bytes, continuing into the following records
  public final void skipBytes(int n) throws XlsException, IOException
  {
    do
    {
      int toSkip = n > available() ? available() : n;
      position += toSkip;	
      n -= toSkip;
      if (n != 0)
      {
        readFully(scratch, 0, 1);
        n--;
      }
    } while (n != 0);
  }
  
  // read GUID
  public Uuid readGuid() throws XlsException, IOException {
	  Uuid bt = new Uuid();
	  readFully(bt.value,0,16); 
	  return bt; 
  }
  
  //read flags byte, length and string
  public final TextBuffer readFlaggedString() throws XlsException, IOException
  {
    int flags = readByte();				//read flags, bit 0: format runs
    int length = readInt();				//read length 
        
    return readStringData(null, flags, length);//read string
  }
  
  //read 2 byte string 0,...,n
  public final TextBuffer readUnicodeString() throws XlsException, IOException
  {
    return readStringData(null, 0, readInt());	//read string
  }
  
  //read string data with 0,..,n
  public final TextBuffer readStringData(RichString result, int flags, int length) throws XlsException, IOException
  {
    if ((length == 0)||(length== -1)) return new TextBuffer();	//return new TextBuffer empty for length zero || -1
    if (!isEnabled) return result;			
    if (length < 0) throwInvalidFile();
    
    int i = length;
    i -= 0;
    
    if (i > (limit - position) / 2) {	//length > (limit-pos)/2
      i = (limit - position) / 2; 	//i= (limit-pos)/2
    }
    
    boolean isFormat = (flags & 0x1) != 0;			 // get format bit \u0001
    boolean pharse = (flags & 0x2) != 0; //get phonetic bit \u0002
    TextBuffer dst;
    if (result == null)					//result null, create a new buffer
    {
      if (isFormat) dst = result = new RichString(i);
      else {
        dst = new TextBuffer(i);
      }
    }
    else
    {
      result.runs = null;
      result.clear();
      result.ensureCapacity(i);
      dst = result;
    }
    
    int count = 0;							//count 0
    for (; count < i; count++)				//buffering up to 'length'
    {
      dst.chars[(dst.length++)] = ((char)((data[position] & 0xFF) | (data[(position + 1)] << 8))); //read data
      position += 2; 						
    }
    
    count += 0;
    if (count != length)
    {
      skipBytes(available());
    }
    
    if (isFormat)
    {
      int h = readInt();
      int formatRunCount = h; // 4 byte formatRunCount
      if (formatRunCount < 1) {
        throwInvalidFile();
      }
      short characterPosition = readShort(); // read 2 byte characterPosition
      short fontIndex = readShort();           // read 2 byte fontIndex

      ArrayList<FormatRun> runList = new ArrayList<FormatRun>();
      
      for (int j = 0; ; j++)
      {
        FormatRun run = new FormatRun();
        FontFormat font = fonts.getFont(fontIndex);
        run.font = book.copyFont(font);
        run.position = characterPosition;             
        runList.add(run);
        
        if (j + 1 == formatRunCount)
        {
          break;
        }
        characterPosition = readShort();
        fontIndex = readShort();
      }
      FormatRun[] runs = runList.toArray(new FormatRun[runList.size()]);
      result.runs = new FormatRuns(runs);  //initial new formatRuns for result
    }
    // don't read phonetic
    return dst;
  }
  
  //read size bytes from buffer
  public final void readFully(byte[] buff, int off, int size) throws XlsException, IOException {
    int b2Read = 0;
    do
    {
      int b = size - b2Read;                   //check with remain
      if (b > limit - position) {
          b = limit - position;
      }
      System.arraycopy(data, position, buff, off + b2Read, b);  //copy data to the buffer
   
      position += b;							//move position
      b2Read += b;							//move index
      
      if (b2Read == size)   //no more data to read
        break;
      
      nextRecord();       //read next record
      
      if (recordType != 60)        //check invalidFile
        throwInvalidFile();
      
    } while (true);
  }
  
  public final void closeSource() throws IOException
  {
    if (source != null) {
      source.close();
    }
  }
  
  public static void throwInvalidFile() throws XlsException
  {
    throw new XlsException("InvalidFile");
  }
  

  DataSource source;
  
  public String readNullableString() throws XlsException, IOException
  {
    int prefixLen = readInt();
    if (prefixLen == -1) { 
    	return null; 
    }
    
    TextBuffer tb = readStringData(null, 0, prefixLen);  // unicode
    return tb.toString();
    
  }
  
  public String readString() throws XlsException, IOException { 
	    int prefixLen = readInt();
	    TextBuffer tb = readStringData(null, 0, prefixLen);  // unicode
	    return tb.toString(); 
  }

  public CellRange2 readRange() throws IOException, XlsException {
    int top = readInt();
    int bottom = readInt();
    int left = readInt();
    int right = readInt();
    return new CellRange2(top, left, bottom, right);
  }

  public ArrayList<CellRange2> readRanges() throws IOException, XlsException {
    ArrayList<CellRange2> ranges = new ArrayList();
    int length = readInt();
    for (int i = 0; i < length; i++) {
        int top = readInt();
        int bottom = readInt();
        int left = readInt();
        int right = readInt();
        ranges.add(new CellRange2(top, left, bottom, right));
    }
    return ranges;
  }
}
