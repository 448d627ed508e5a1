/*
 * Reads a binary pivot cache records part into the fields of a WorkbookSheet, appending one item
 * per value to the field it belongs to. The part is a stream of typed records. A header sets every
 * field's pending count, and a start-of-record record resets the column. Single-value records then
 * fill consecutive fields from that column, while a values record reads a whole record in field
 * order, with each field's flags choosing how its bytes are read. Bad columns, shared-item indexes
 * and string lengths fail as an invalid file, and the final record count must match the header.
 */
package com.selnotia.ss.pivot;

import com.selnotia.opc.PackageStore;
import com.selnotia.spreadsheet.RecordReader;
import com.selnotia.spreadsheet.BiffSheetReader;
import com.selnotia.spreadsheet.CellRecord;
import com.selnotia.style.RichString;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.XlsException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

/**
 * <p>
 * Reads pivot cache records in binary format.
 * </p>
 */
public class PivotCacheBinaryReader {

    /**
     * The sub-reader is built on the given reader's workbook; readPivotCache points it at each
     * part's stream.
     */
    PivotCacheBinaryReader(PivotTableReader owner, BiffSheetReader reader) {
        this.owner = owner;
        // Create sub-reader
        this.reader = new RecordReader(reader.getWorkbook(), reader);
    }

    /**
     * dest must be non-null and already hold its fields, since every value is matched to an
     * existing field by column; the stream is closed even when reading fails.
     */
    protected WorkbookSheet readPivotCache(WorkbookSheet dest, PackageStore package2, String definitionPath) throws XlsException, IOException {
        if (dest == null)
            throw new AssertionError();

        InputStream is = package2.getStream(definitionPath);
        try {
        reader.setInputStream(is);
        // count stays 0 when no header record appears, so the final check then expects an empty
        // cache; col is the field the next single-value record fills.
        int len, count = 0;
        CellValue item = null;
        String string = null;
        FieldValue field;

        int col = 0;
        for (;;) {
            reader.nextRecord();
            int type = reader.getRecordType();
            // A type of -1 ends the stream and the loop.
            if (type == -1)
                break;

            switch (type) {
                case 0x0014: // missing value
                    // Each single-value record takes the field at col and moves col on, so one
                    // record's values land on fields 0, 1, 2 in order.
                    field = fieldAt(dest, col++);
                    item = field.missingItem();

                    field.pushItem(item);
                    break;

                case 0x0015: // number
                    field = fieldAt(dest, col++);
                    item = field.numberItem(reader.readDouble());

                    field.pushItem(item);
                    break;

                case 0x0016: // boolean
                    field = fieldAt(dest, col++);
                    item = field.booleanItem(reader.readByte() == 1);

                    field.pushItem(item);
                    break;

                case 0x0017: // error
                    field = fieldAt(dest, col++);
                    item = field.errorItem(CellRecord.toErrorCode(reader.readByte()));

                    field.pushItem(item);
                    break;

                case 0x0018: // string
                    field = fieldAt(dest, col++);
                    len = reader.readInt();
                    // The length must be non-negative and no larger than what the reader reports
                    // as available; with 10 bytes available, a length of 11 fails as an invalid
                    // file.
                    if (len < 0 || len > reader.available())
                        throw new XlsException("InvalidFile");
                    string = reader.readStringData((RichString) null, 0, len).toString();
                    item = field.stringItem(string);

                    field.pushItem(item);
                    break;

                case 0x0019: // date
                    field = fieldAt(dest, col++);
                    short year = reader.readShort();
                    short month = reader.readShort();
                    byte day = reader.readByte();
                    byte hour = reader.readByte();
                    byte minute = reader.readByte();
                    byte second = reader.readByte();

                    // Calendar.getInstance starts from the current time, so milliseconds are
                    // cleared for equal dates to match; the month is set unchanged, so it is
                    // zero-based, as the writer stores Calendar.MONTH.
                    Calendar calendar = Calendar.getInstance();
                    calendar.set(year, month, day, hour, minute, second);
                    calendar.set(Calendar.MILLISECOND, 0);
                    item = field.dateItem(calendar);

                    field.pushItem(item);
                    break;

                case 0x001A: // shared item index
                    field = fieldAt(dest, col++);
                    // The index refers to the field's existing shared items and is range-checked
                    // before peekItem looks it up.
                    item = field.peekItem(checkIndex(field, reader.readInt()));

                    field.pushItem(item);
                    break;

                case 0x0021: // values of one record
                    readRecordValues(dest);
                    break;

                case 0x0022: // start of a record
                    col = 0;
                    break;

                case 0x00C1: // header with record count
                    count = reader.readInt();
                    if (count < 0)
                        throw new XlsException("InvalidFile");
                    // Every field learns how many records to expect before any value arrives.
                    int fieldCount = dest.getCellCount();
                    for (int i = 0; i < fieldCount; i++)
                        dest.cellAt(i).setPending(count);
                    break;

                case 0x00C2: // end of records
                    break;

                default:
                    // Unhandled record types are passed over by skipping the bytes the reader
                    // reports as available.
                    reader.skipBytes(reader.available());
                    break;
            }
        }

        // The cache's record count after reading must equal the header's count.
        if (dest.getRecordCount() != count)
            throw new AssertionError();
        } finally {
            is.close();
        }

        return dest;
    }

    /**
     * Reads one record's values in field order, taking each value's layout from the field's flags
     * rather than from a type code.
     */
    private void readRecordValues(WorkbookSheet dest) throws XlsException, IOException {
        CellValue item = null;
        String string;
        short year, month, day, hour, minute, second;

        int fieldCount = dest.getCellCount();
        for (int index = 0; index < fieldCount; index++) {
            FieldValue field = dest.cellAt(index);
            // Calculated fields hold no stored value and are passed over without consuming bytes.
            if (field instanceof CalcField)
                continue;

            // Check validity
            if (reader.available() < 4) {
                // not enough bytes for reading
                break;
            }

            // Read and create SharedItem
            item = null;
            // A field with shared items always reads an int index, even if it is also numeric or a
            // date, because this check comes first.
            if (field.getSizeCount() > 0) {
                item = field.peekItem(checkIndex(field, reader.readInt()));
            } else if (field.isNumeric()) {
                item = field.numberItem(reader.readDouble());
            } else if (field.isFormulaFlag()) {
                int len = reader.readInt();
                if (len < 0 || len > reader.available())
                    throw new XlsException("InvalidFile");
                TextBuffer tempString = reader.readStringData((RichString) null, 0, len);
                // A null buffer is stored as an empty string.
                string = tempString != null ? tempString.toString() : "";
                item = field.stringItem(string);
            } else if (field.isDate()) {
                // Two shorts and four bytes, ten bytes in all, in the same layout as the single
                // date record.
                year = reader.readShort();
                month = reader.readShort();
                day = reader.readByte();
                hour = reader.readByte();
                minute = reader.readByte();
                second = reader.readByte();

                Calendar calendar = Calendar.getInstance();
                calendar.set(year, month, day, hour, minute, second);
                calendar.set(Calendar.MILLISECOND, 0);
                item = field.dateItem(calendar);
            } else {
                item = field.numberItem(reader.readDouble());
            }

            // Add parsed item
            field.pushItem(item);
        }
    }

    /**
     * With three fields, columns 0 to 2 pass, and a fourth value in one record, at column 3, fails
     * as an invalid file.
     */
    private static FieldValue fieldAt(WorkbookSheet dest, int col) throws XlsException {
        if (col < 0 || col >= dest.getCellCount())
            throw new XlsException("InvalidFile");
        return dest.cellAt(col);
    }

    /**
     * With five shared items, indexes 0 to 4 pass, and 5 or -1 fail as an invalid file.
     */
    private static int checkIndex(FieldValue field, int index) throws XlsException {
        if (index < 0 || index >= field.getSizeCount())
            throw new XlsException("InvalidFile");
        return index;
    }

    private RecordReader reader;

    PivotTableReader owner;
}
