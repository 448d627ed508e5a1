/*
 * Loads pivot cache rows from a named binary stream in storage into the given PivotCache, reading
 * records until the reader reports type -1. A type 33 record holds a whole row, decoded field by
 * field. Types 20 to 26 each carry one typed value for the field under a column cursor, and type
 * 34 moves that cursor back to field 0. A type 193 record supplies the row count that is checked
 * once the stream ends. Every decoded value is appended to its CacheField with addValue, so values
 * build up in the order they are read.
 */
package com.selnotia.ss.pivotcache;

import com.selnotia.io.PackageStorage;
import com.selnotia.ss.BiffReader;
import com.selnotia.ss.RecordContext;
import com.selnotia.ss.pivot.PivotRangeRenderer;
import com.selnotia.text.TextSource;
import com.selnotia.util.BadRefException;
import com.selnotia.util.TextBuffer;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

public class BinaryCacheReader
{
   PivotRangeRenderer workbook;
   private BiffReader reader;

   BinaryCacheReader(PivotRangeRenderer workbook, RecordContext table)
   {
      this.workbook = workbook;
      // The reader is built once from the context's input; readRecords then points it at the named
      // stream with open before reading any record.
      this.reader = new BiffReader(table.getInput(), table);
   }

   /**
    * Returns the same PivotCache it was given, filled in. The stream is closed in the finally
    * block even when decoding throws.
    */
   protected PivotCache readRecords(PivotCache rows, PackageStorage cacheStorage, String name)
         throws  BadRefException, IOException
   {
      if (rows == null) throw new AssertionError();

      InputStream in = cacheStorage.openStream(name);
      try
      {
      this.reader.open(in);


      CacheField field;

      int recordType;
      // Each single-value record (20 to 26) writes to the field at this cursor and advances it.
      // For example, records 21, 24, 34, 21 put a number in field 0 and a string in field 1, then
      // reset, so the second number also goes to field 0.
      int colIndex = 0;
      // Stays 0 unless a 193 record is seen, so a stream without one only passes the final check
      // when the cache holds zero records.
      int count = 0;

      CacheValue newValue = null;

      while (true)
      {
         this.reader.nextRecord();
         recordType = this.reader.getRecordType();
         if (recordType == -1) break;
         switch (recordType)
         {
         case 33:
            readCellValues(rows);
            break;
         case 20:
            field = rows.getField(colIndex++);
            newValue = field.missingValue();
            field.addValue(newValue);
            break;
         case 21:
            field = rows.getField(colIndex++);
            newValue = field.numberValue(this.reader.readDouble());
            field.addValue(newValue);
            break;
         case 22:
            field = rows.getField(colIndex++);
            // Only a byte value of 1 means true; any other byte is read as false.
            newValue = field.booleanValue(this.reader.readByte() == 1);
            field.addValue(newValue);
            break;
         case 23:
            field = rows.getField(colIndex++);
            newValue = field.errorValue(this.reader.readByte());
            field.addValue(newValue);
            break;
         case 24:
            field = rows.getField(colIndex++);
            // Strings are stored as an int length followed by the text, which is read with no
            // TextSource and offset 0.
            int len = this.reader.readInt();
            TextBuffer tb = this.reader.readString((TextSource) null, 0, len);
            newValue = field.stringValue(tb.toString());
            field.addValue(newValue);
            break;
         case 25:
            field = rows.getField(colIndex++);
            short yr = this.reader.readShort();
            short month = this.reader.readShort();
            byte day = this.reader.readByte();
            byte hour = this.reader.readByte();
            byte minute = this.reader.readByte();
            byte second = this.reader.readByte();

            // The month is passed straight to Calendar, which counts months from 0, the same as
            // writeBinary writes it. set() does not touch MILLISECOND, so that field is cleared
            // separately.
            Calendar cal = Calendar.getInstance();
            cal.set(yr, month, day, hour, minute, second);
            cal.set(Calendar.MILLISECOND, 0);

            newValue = field.dateValue(cal);
            field.addValue(newValue);
            break;
         case 26:
            field = rows.getField(colIndex++);
            newValue = field.sharedItemValue(this.reader.readInt());
            field.addValue(newValue);
            break;
         case 34:
            colIndex = 0;
            break;
         case 193:
            count = this.reader.readInt();
            break;
         case 194:
            break;
         default:
            // Any other record type is skipped whole, so the records after it stay aligned.
            this.reader.skipRecord(recordType);
         }

      }

      // This sits inside the try block, so the stream is still closed when the count check fails.
      if (rows.getRecordCount() != count) throw new AssertionError();
      }
      finally
      {
         in.close();
      }

      return rows;
   }

   /**
    * Decodes one type 33 row. Only the first getDataFieldCount fields are visited, and
    * DerivedField columns are passed over without reading any bytes. The field, not the data,
    * picks the layout, tested in this order: an int shared-item index when the field has shared
    * items, then length plus text for string fields, then the six date parts for date fields, and
    * otherwise a double.
    */
   private void readCellValues(PivotCache rows)
         throws  BadRefException, IOException
   {
      CacheValue newValue;
      CacheField field;
      int colIndex = 0;
      int numCols = rows.getDataFieldCount();
      for (; colIndex < numCols; colIndex++)
      {
         field = rows.getField(colIndex);
         if(field instanceof DerivedField) continue;
         newValue=null;
         if ((field.getSharedItemCount() > 0))
         {//SharedItems:index
            int sharediIndex = this.reader.readInt();
            newValue = field.sharedItemValue(sharediIndex);
            field.addValue(newValue);
         }
         else if (field.isStringField())
         {//String
            int len = this.reader.readInt();
            TextBuffer tb = this.reader.readString((TextSource) null, 0, len);
            // A null text buffer is stored as an empty string rather than failing.
            newValue = field.stringValue((tb != null ? tb.toString() : ""));
            field.addValue(newValue);
         }
         else if (field.isDateField())
         {//DateTime
            short yr = this.reader.readShort();
            short month = this.reader.readShort();
            byte day = this.reader.readByte();
            byte hour = this.reader.readByte();
            byte minute = this.reader.readByte();
            byte second = this.reader.readByte();

            // Same date rebuilding as the single-value record: the month stays 0-based and
            // milliseconds are cleared.
            Calendar cal = Calendar.getInstance();
            cal.set(yr, month, day, hour, minute, second);
            cal.set(Calendar.MILLISECOND, 0);

            newValue = field.dateValue(cal);
            field.addValue(newValue);
         }
         else
         {//Number
            newValue = field.numberValue(this.reader.readDouble());
            field.addValue(newValue);

         }

      }
   }

}
