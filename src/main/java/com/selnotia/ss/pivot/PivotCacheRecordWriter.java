/*
 * Writes the records of a pivot cache either as an xml records part or as a stream of binary
 * records. Both paths first ask the cache to update its records. They then walk records by index
 * and fields by column, take each value from the field's grouped or pending items, and bind it to
 * the cache's owner before writing. Fields with shared items and the wrap-text flag are written as
 * an index into those items, and other values are written by kind. The binary layout uses the
 * record types the binary cache reader accepts: a header with the count, a start record per row,
 * one value record per field, and an end record.
 */
package com.selnotia.ss.pivot;

import com.selnotia.ss.layout.IntValue;
import com.selnotia.spreadsheet.RecordWriter;
import com.selnotia.spreadsheet.RichTextWriter;
import com.selnotia.util.XlsException;
import com.selnotia.util.XmlWriter;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Calendar;

/**
 * <p>
 * Writes pivot cache records in xml or binary format.
 * </p>
 */
public class PivotCacheRecordWriter {

    /**
     * A failure while updating records is printed, and the records the cache then reports are
     * still written.
     */
    public void writeXml(WorkbookSheet cache, StringWriter writer) throws IOException {
        try {
            cache.updateRecords();
        } catch (XlsException e) {
            e.printStackTrace();
        }
        // The count attribute is the cache's record count, which the xml reader compares with the
        // definition's count.
        int count = cache.getRecordCount();
        writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n<pivotCacheRecords xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\" " +
            "xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\" count=\"" + count + "\">");

        for (int i = 0; i < count; i++) {
            writer.write("<r>");
            int numFields = cache.getColLimit();
            for (int j = 0; j < numFields; j++) {
                FieldValue field = cache.cellAt(j);
                // Range-group fields take the item at the record position with getItemAt; all
                // other fields take it from their pending items.
                CellValue item = field.isRangeGroup() ? field.getItemAt(i) : field.getPendingItem(i);

                item.bind(cache.getOwner());

                // A field with shared items and the wrap-text flag whose item has index 3 writes
                // <x v="3"/>.
                if (field.getSizeCount() > 0 && field.getWrapText()) {
                    writer.write("<x v=\"" + item.getIndex() + "\"/>");
                } else {
                    writeXmlCell(item, writer);
                }
            }
            writer.write("</r>");
        }
        writer.write("</pivotCacheRecords>");
    }

    /**
     * The tag is chosen by the first kind the item reports, in the order number, string, date,
     * boolean, missing, error; an item of no known kind still gets the e tag, but with no v
     * attribute.
     */
    private void writeXmlCell(CellValue item, StringWriter writer) throws IOException {
        String tag;

        if (item.isNumber()) {
            tag = "n";
        } else if (item.isString()) {
            tag = "s";
        } else if (item.isDate()) {
            tag = "d";
        } else if (item.isBoolean()) {
            tag = "b";
        } else if (item.isMissing()) {
            tag = "m";
        } else if (item.isError()) {
            tag = "e";
        } else
            tag = "e";

        writer.write("<" + tag + " ");

        if (item.isNumber()) {
            // The number goes through Java's double formatting, so 2.5 writes v="2.5" and 1e10
            // writes v="1.0E10".
            writer.write("v=\"" + item.getNumber() + "\" ");
        } else if (item.isString()) {
            writer.write("v=\"" + RichTextWriter.escapeXml(item.getString()) + "\" ");
        } else if (item.isDate()) {
            // Dates are written as ISO date-time text from XmlWriter, escaped like strings.
            writer.write("v=\"" + RichTextWriter.escapeXml(XmlWriter.formatDateTimeIso(item.getDate())) + "\" ");
        } else if (item.isBoolean()) {
            // Java prints the boolean as true or false.
            writer.write("v=\"" + item.getBoolean() + "\" ");
        } else if (item.isMissing()) {
            // missing values have no value attribute
        } else if (item.isError()) {
            writer.write("v=\"" + RichTextWriter.escapeXml(item.getErrorText()) + "\" ");
        }

        writer.write("/>");
    }

    /**
     * Unlike writeXml, an update failure here is dropped without any output, and writing goes on.
     */
    public void writeBinary(WorkbookSheet cache, RecordWriter writer) throws IOException {
        try {
            cache.updateRecords();
        } catch (XlsException ex) {
        }

        int count = cache.getRecordCount();
        // The binary reader hands this count to each field as its pending count and checks it at
        // the end.
        writer.setRecordType(0x00C1); // header
        writer.writeInt(count); // Count
        writer.flushBuffer();

        for (int i = 0; i < count; i++) {
            writeBinaryRow(writer, cache, i);
        }

        writer.setRecordType(0x00C2); // end of records
        writer.flushBuffer();
    }

    private void writeBinaryRow(RecordWriter writer, WorkbookSheet cache, int row) throws IOException {
        // This empty record makes the reader start filling from the first field again.
        writer.setRecordType(0x0022); // start of a record
        writer.flushBuffer();

        int numFields = cache.getColLimit();
        for (int i = 0; i < numFields; i++) {
            FieldValue field = cache.cellAt(i);
            CellValue item = field.isRangeGroup() ? field.getItemAt(row) : field.getPendingItem(row);

            item.bind(cache.getOwner());

            // Indexed is checked first, so an indexed field with shared items always writes an
            // index, whatever the item kind.
            if (field.getSizeCount() > 0 && field.getWrapText()) {
                // shared item index
                writer.setRecordType(0x001A);
                writer.writeInt(item.getIndex());
                writer.flushBuffer();
            } else if (item.isMissing()) {
                // missing value
                writer.setRecordType(0x0014);
                writer.flushBuffer();
            } else if (item.isNumber()) {
                double d = item.getNumber();

                // number
                writer.setRecordType(0x0015);
                writer.writeDouble(d); // value
                writer.flushBuffer();
            } else if (item.isString()) {
                String s = item.getString();

                // string
                writer.setRecordType(0x0018);
                writer.writeUnicodeString(s); // value
                writer.flushBuffer();
            } else if (item.isBoolean()) {
                boolean temp = item.getBoolean();

                // boolean
                writer.setRecordType(0x0016);
                writer.writeFlag(temp ? (byte) 1 : (byte) 0); // value
                writer.flushBuffer();
            } else if (item.isError()) {
                // Error items must be IntValue instances, or the cast throws ClassCastException;
                // the code is written as one byte, which the reader maps back with
                // CellRecord.toErrorCode.
                int err = ((IntValue) item).getErrorCode();

                // error
                writer.setRecordType(0x0017);
                writer.writeFlag((byte) err); // value
                writer.flushBuffer();
            } else if (item.isDate()) {
                Calendar calendar = item.getDate();
                int year = calendar.get(Calendar.YEAR);
                // Calendar.MONTH is zero-based and written unchanged, so March is stored as 2, and
                // the reader passes it straight back to Calendar.set.
                int month = calendar.get(Calendar.MONTH);
                // Day, hour, minute and second never exceed 59, so each fits in one signed byte;
                // milliseconds are not written.
                byte day = (byte) calendar.get(Calendar.DAY_OF_MONTH);
                byte hour = (byte) calendar.get(Calendar.HOUR_OF_DAY);
                byte minute = (byte) calendar.get(Calendar.MINUTE);
                byte second = (byte) calendar.get(Calendar.SECOND);

                // date
                writer.setRecordType(0x0019);
                writer.writeUnsignedShort(year); // year
                writer.writeUnsignedShort(month); // month
                writer.writeFlag(day); // day
                writer.writeFlag(hour); // hour
                writer.writeFlag(minute); // minute
                writer.writeFlag(second); // second
                writer.flushBuffer();
            } else {
                // An item of no recognised kind is written as a number from getNumber.
                double d = item.getNumber();

                // number
                writer.setRecordType(0x0015);
                writer.writeDouble(d); // value
                writer.flushBuffer();
            }
        }
    }
}
