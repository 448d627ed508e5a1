/*
 * Writes the records of a PivotCache in two forms. writeXml produces pivotCacheRecords XML text.
 * writeBinary produces a count record of type 193, one type 33 record per row, then an empty type
 * 194 record, which BinaryCacheReader reads back. Both first call prepareRecords, wrapping its
 * BadRefException in IOException. Before reading each value, they set its base date from the
 * cache.
 */
package com.selnotia.ss.pivotcache;

import com.selnotia.ss.BiffWriter;
import com.selnotia.ss.XmlUtil;
import com.selnotia.util.BadRefException;
import com.selnotia.util.DateUtil;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Calendar;

public class CacheRecordWriter
{

   CacheRecordWriter()
   {

   }

   /**
    * record ::= &lt;r fields>&lt;/r>
    field ::= ( x | s | d | n | b | m | e)
    */
   protected void writeXml(PivotCache rows, StringWriter out)
         throws IOException
   {
      try
      {
         rows.prepareRecords();
      }
      catch (BadRefException e)
      {
         throw new IOException(e);
      }
      // This count goes into the root count attribute, which the readers compare with
      // getRecordCount.
      int rowCount = rows.getRecordCount();
      out.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n"+
     "<pivotCacheRecords xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\" xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\" count=\"" + rowCount + "\">");
      for (int i = 0; i < rowCount; i++)
      {
         out.write("<r>");
         int columns = rows.getFieldCount();
         for (int column = 0; column < columns; column++)
         {
            CacheField field = rows.getField(column);
            CacheValue value = field.getValue(i);
            value.setBaseDate(rows.getBaseDate());
            // written as an index into the shared items
            if(field.getSharedItemCount()>0 && field.usesSharedItems()){
            	out.write("<x v=\""+value.getSharedIndex()+"\"/>");
            }else{
            	writeXmlCell(value,out);
            }
         }
         out.write("</r>");
      }
      out.write("</pivotCacheRecords>");
   }
   /**
    field ::= ( s | d | n | b | m | e)
    */
   private void writeXmlCell(CacheValue value,StringWriter out) throws IOException
   {
      String s;
      if(value.isNumber()) s="n";
      else if(value.isString()) s="s";
      else if(value.isDate()) s="d";
      else if(value.isBoolean()) s="b";
      else if(value.isMissing()) s="m";
      else if(value.isError()) s="e";
      else s="e";
      out.write("<"+s+" ");
      if(value.isNumber()) out.write("v=\""+value.getNumber() +"\" ");
      else if(value.isString()) out.write("v=\""+XmlUtil.escape(value.getString()) +"\" ");
      else if(value.isDate()) out.write("v=\""+XmlUtil.escape(DateUtil.format(value.getDate())) +"\" ");
      else if(value.isBoolean()) out.write("v=\""+value.getBoolean() +"\" ");
      else if(!value.isMissing() && value.isError()) out.write("v=\""+XmlUtil.escape(value.getErrorText()) +"\" ");
      out.write("/>");
   }



   protected void writeBinary(PivotCache rows, BiffWriter out)
      throws IOException
   {
      try
      {
         rows.prepareRecords();
      }
      catch (BadRefException e)
      {
         throw new IOException(e);
      }
      int rowCount = rows.getRecordCount();
      out.beginRecord(193);
      out.writeInt(rowCount);
      out.endRecord();

      CacheField field;
      for (int row = 0; row < rowCount; row++)
      {
         out.beginRecord(33);
         int numCols = rows.getFieldCount();
         for (int colIndex = 0; colIndex < numCols; colIndex++)
         {

            field = rows.getField(colIndex);
            CacheValue value = field.getValue(row);
            value.setBaseDate(rows.getBaseDate());

            // Here usesSharedItems alone decides whether the int index is written, without looking
            // at the shared item count.
            if (field.usesSharedItems())
            {//SharedItems:index
               out.writeInt(value.getSharedIndex());
            }
            else if (value.isNumber())
            {//Number
               out.writeDouble(value.getNumber());
            }
            else if (value.isString())
            {//String
               out.writeString(value.getString());
            }
            else if (value.isBoolean())
            {//Boolean
               out.writeByte((byte) (value.getBoolean() ? 1 : 0));
            }
            else if (value.isError())
            {//Error
               // The error code is taken by casting the value to ErrorValue and is stored in a
               // single byte.
               out.writeByte((byte) ((ErrorValue) value).getErrorCode());
            }
            else if (value.isDate())
            {//DateTime
               Calendar cal = value.getDate();

               int yr = cal.get(Calendar.YEAR);
               // Calendar months are 0-based, and the month is written unchanged, as the reader
               // expects. Year and month are written as shorts; the remaining parts are cast to
               // single bytes.
               int month = cal.get(Calendar.MONTH);
               byte day = (byte) cal.get(Calendar.DAY_OF_MONTH);
               byte hour = (byte) cal.get(Calendar.HOUR_OF_DAY);
               byte minute = (byte) cal.get(Calendar.MINUTE);
               byte second = (byte) cal.get(Calendar.SECOND);

               out.writeShort(yr);
               out.writeShort(month);
               out.writeByte(day);
               out.writeByte(hour);
               out.writeByte(minute);
               out.writeByte(second);

            }
            else
            {//Number
               out.writeDouble(value.getNumber());
            }
         }
         out.endRecord();
      }
      // An empty type 194 record marks the end of the records; the binary reader accepts it and
      // reads on.
      out.beginRecord(194);
      out.endRecord();
   }

}
