/*
 * Reads a pivot area from binary records into a PivotFieldState2. readPivotAreaFlags decodes the
 * field index and one packed flag word from the current record. readPivotArea then walks the
 * records that follow until an end record (248) or the end of the stream (-1). Record 251 opens a
 * reference through findItem, and each later 382 record adds one item index to it, so a 382 needs
 * a 251 before it. Record 249 carries a count that record 250 checks against the state's rank.
 */
package com.selnotia.ss.pivot;

import com.selnotia.spreadsheet.CellRange2;
import com.selnotia.spreadsheet.RecordReader;
import com.selnotia.ss.CellRange;
import com.selnotia.util.XlsException;

import java.io.IOException;

import org.w3c.dom.Element;

public class PivotAreaBinaryReader {

    /**
     * Source of records; when readPivotArea is called, its current record must be the pivot area
     * header.
     */
    private RecordReader reader;

    PivotAreaBinaryReader(RecordReader reader) {
        this.reader = reader;
    }

    /**
     * Sets defaults that the decoded values then replace; the style range is not touched here, so
     * it is set only when the offset flag is present.
     */
    private void resetDefaults(PivotFieldState2 pa) {
        pa.setLevel(1);
        pa.setHidden(true);
        pa.setSelected(false);
        pa.setLocked(false);
        pa.setHighlighted(false);
        pa.setEnabled(false);
        pa.setPrinted(true);
        pa.setEditable(false);
        pa.setFormat(0);
    }

    private void readPivotAreaFlags(PivotFieldState2 pa) throws XlsException, IOException {
        resetDefaults(pa);
        // field index followed by the packed flags
        int field = reader.readInt();
        int flags = reader.readInt();

        // Flag word layout: bits 0-7 area type, 8-15 single flags, 16-19 axis, 20-27 field
        // position. For example 0x00312001 gives area type 1, outline set, axis 1 and field
        // position 3.
        byte areaType = (byte) (flags & 0xFF);
        boolean dataOnly = (flags & 0x100) != 0;
        boolean labelOnly = (flags & 0x200) != 0;
        boolean grandRow = (flags & 0x400) != 0;
        boolean grandCol = (flags & 0x800) != 0;
        boolean cacheIndex = (flags & 0x1000) != 0;
        boolean outline = (flags & 0x2000) != 0;
        boolean hasOffsetRange = (flags & 0x4000) != 0;
        boolean collapsedLevelsAreSubtotals = (flags & 0x8000) != 0;
        byte axis = (byte) ((flags & 0xF0000) >> 16);
        byte fieldPosition = (byte) ((flags & 0xFF00000) >> 20);

        CellRange2 offsetRng = null;
        // The four ints follow only when bit 0x4000 is set; they come as first row, first column,
        // last row, last column, while CellRange2 takes both rows before the columns.
        if (hasOffsetRange) {
            // offset range
            int rwFirst = reader.readInt();
            int colFirst = reader.readInt();
            int rwLast = reader.readInt();
            int colLast = reader.readInt();
            offsetRng = new CellRange2(rwFirst, rwLast, colFirst, colLast);
            pa.setStyle(new CellRange(offsetRng));
        }

        pa.setIndex(field);
        pa.setLevel(areaType);
        pa.setHidden(dataOnly);
        pa.setSelected(labelOnly);
        pa.setLocked(grandRow);
        pa.setHighlighted(grandCol);
        pa.setEnabled(cacheIndex);
        pa.setPrinted(outline);
        pa.setEditable(collapsedLevelsAreSubtotals);
        pa.setFormat(axis);
        // the field position is kept only for axis values 1 to 4
        if (axis < 1 || axis > 4) {
            fieldPosition = 0;
        }
        pa.setWidth(fieldPosition);
    }

    /**
     * Returns pa on record 248 or at the end of the stream; records with unknown ids go to
     * printRecordId and are skipped.
     */
    protected PivotFieldState2 readPivotArea(PivotFieldState2 pa, Element ctxEl) throws XlsException, IOException {
        readPivotAreaFlags(pa);

        int context = 0;
        IndexedItem parentRef = null;
        while (true) {
            reader.nextRecord();
            int id = reader.getRecordType();
            if (id == -1) {
                break;
            }
            switch (id) {
                case 248:
                    // end of the pivot area
                    return pa;
                case 249:
                    // Remembers the reference count announced by record 249 for the check at
                    // record 250.
                    context = reader.readInt();
                    break;
                case 250:
                    // Record 250 closes the reference list: the count from 249 must equal the
                    // state's rank, otherwise an AssertionError is thrown.
                    if (context != pa.getRank()) {
                        throw new AssertionError();
                    }
                    break;
                case 251: {
                    // Reference header: field id, item count, a 16-bit flag set and a byte of
                    // flags; of the flags only the selected bit (flgs 0x01) reaches the state.
                    int fldId = reader.readInt();
                    int fldCount = reader.readInt();
                    short indexFlags = reader.readShort();
                    byte flgs = reader.readByte();

                    boolean byPosition = (indexFlags & 0x01) != 0;
                    boolean relative = (indexFlags & 0x02) != 0;
                    boolean dataField = (indexFlags & 0x04) != 0;
                    boolean defaultStyle = (indexFlags & 0x08) != 0;
                    boolean applyNumberFormatting = (indexFlags & 0x10) != 0;
                    boolean applyFontData = (indexFlags & 0x20) != 0;
                    boolean applyProtection = (indexFlags & 0x40) != 0;
                    boolean applyBorder = (indexFlags & 0x80) != 0;
                    boolean applyPatterns = (indexFlags & 0x100) != 0;
                    boolean applyAlignment = (indexFlags & 0x200) != 0;
                    boolean applyVerticalText = (indexFlags & 0x400) != 0;
                    boolean applyCellDiffStyle = (indexFlags & 0x800) != 0;
                    boolean selected = (flgs & 0x01) != 0;
                    boolean applyNewProtection = (flgs & 0x02) != 0;
                    boolean applyNewAlignment = (flgs & 0x04) != 0;
                    // findItem gets the reference for this field and selection, which becomes the
                    // target of the 382 records that follow.
                    parentRef = pa.findItem(fldId, selected);
                    parentRef.setIndex(fldCount);
                    break;
                }
                // End-of-reference and item trailer records carry nothing to read.
                case 252:
                case 383:
                    break;
                case 382:
                    // Adds an item index to the reference opened by the latest 251 record.
                    parentRef.setFormat(reader.readInt());
                    break;
                default:
                    reader.printRecordId(id);
                    break;
            }
        }
        return pa;
    }
}
