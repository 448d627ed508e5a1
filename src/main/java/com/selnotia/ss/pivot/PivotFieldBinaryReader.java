/*
 * Reads one pivot field from a binary record stream into an ArRecord. readPivotField first calls
 * readPivotFieldFlags, which resets the record to defaults, reads a fixed 20-byte block of masks
 * and counts, then reads up to three length-prefixed strings and applies every decoded bit. It
 * then walks the records that follow, one by one. Item records become FilterItems through
 * readPivotItem, and pivot-area records are read into areas created on the table and handed to
 * AreaLinks. Every method reads from the one shared stream, so the order of the reads is the
 * record layout, and reordering any of them misaligns everything after it.
 */
package com.selnotia.ss.pivot;

import com.selnotia.spreadsheet.RecordReader;
import com.selnotia.style.RichString;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.XlsException;

import java.io.IOException;

/**
 * Parser for pivot field definitions from binary records.
 */
public class PivotFieldBinaryReader {

    /**
     * Receives every field-and-area pair found in 0x00f7 records; this class never stores the
     * pairing itself.
     */
    private final AreaLinks context;
    /**
     * Shared cursor for every read in this class; each read consumes bytes in sequence from the
     * current record.
     */
    private RecordReader stream;

    /**
     * A reader of pivot table records that links each field to its pivot area once the table is
     * read.
     */
    public interface AreaLinks {
        /**
         * Keeps area as the one to link to field.
         */
        void linkArea(ArRecord field, PivotFieldState2 area);
    }

    public PivotFieldBinaryReader(AreaLinks context,
                                  RecordReader stream) {
        this.context = context;
        this.stream = stream;
    }

    /**
     * Every value set here is set again later in readPivotFieldFlags. These defaults remain only
     * if a read throws partway through. Name, captions, axis, sort type, rank and source index are
     * not reset, so on a reused ArRecord they keep earlier values until overwritten.
     */
    private void applyDefaults(ArRecord op) {
        op.setDataField(false);
        op.setShowDropDowns(true);
        op.setHiddenLevel(false);
        op.setCompact(true);
        op.setAllDrilled(false);
        op.setOutline(true);
        op.setSubtotalTop(true);
        op.setDragToRow(true);
        op.setDragToCol(true);
        op.setMultipleItemSelectionAllowed(false);
        op.setDragToPage(true);
        op.setDragToData(true);
        op.setDragOff(true);
        op.setCustomSort(true);
        op.setInsertBlankRow(false);
        op.setServerField(false);
        op.setInsertPageBreak(false);
        op.setSortEnabled(false);
        op.setAutoSort(true);
        op.setHideNewItems(false);
        op.setMeasureFilter(false);
        op.setIncludeNewItemsInFilter(false);
        op.setItemPageCount(10);
        op.setDataSourceSort(false);
        op.setNonAutoSortDefault(false);
        op.setDefaultSubtotal(true);
        op.setSumSubtotal(false);
        op.setCountASubtotal(false);
        op.setAvgSubtotal(false);
        op.setMaxSubtotal(false);
        op.setMinSubtotal(false);
        op.setProductSubtotal(false);
        op.setCountSubtotal(false);
        op.setStdDevSubtotal(false);
        op.setStdDevPSubtotal(false);
        op.setVarSubtotal(false);
        op.setVarPSubtotal(false);
        op.setShowPropCell(false);
        op.setShowPropTip(false);
    }

    /**
     * Parse and apply the attribtues of the pivotField element into the given Options.
     */
    private void readPivotFieldFlags(ArRecord op) throws XlsException, IOException {
        applyDefaults(op);
        // Fixed block of 1+2+1+4+2+2+4+4 = 20 bytes, read in this exact order; the optional
        // strings come only after all of it.
        byte miscMask1 = stream.readByte();
        short misc1 = stream.readShort();
        byte type2 = stream.readByte();
        int misc2 = stream.readInt();
        short misc3 = stream.readShort();
        short misc4 = stream.readShort();
        int itemPageCount = stream.readInt();
        int rankBy = stream.readInt();

        // Bits 0x01 to 0x800 of misc1 each switch one subtotal function; any higher bits are
        // ignored.
        boolean def = (misc1 & 0x01) != 0;
        boolean sum = (misc1 & 0x02) != 0;
        boolean countA = (misc1 & 0x04) != 0;
        boolean avg = (misc1 & 0x08) != 0;
        boolean max = (misc1 & 0x10) != 0;
        boolean min = (misc1 & 0x20) != 0;
        boolean product = (misc1 & 0x40) != 0;
        boolean count = (misc1 & 0x80) != 0;
        boolean stddev = (misc1 & 0x100) != 0;
        boolean stddevP = (misc1 & 0x200) != 0;
        boolean var = (misc1 & 0x400) != 0;
        boolean varP = (misc1 & 0x800) != 0;

        // Besides field options, type2 holds the presence bits for the three optional strings:
        // 0x08 unique member property, 0x20 name and 0x40 subtotal caption.
        boolean allDrilled = (type2 & 0x01) != 0;
        boolean hasNoDropDowns = (type2 & 0x02) != 0;
        boolean hiddenLevel = (type2 & 0x04) != 0;
        boolean hasUniqueMemberProperty = (type2 & 0x08) != 0;
        boolean compact = (type2 & 0x10) != 0;
        boolean hasName = (type2 & 0x20) != 0;
        boolean hasSubtotalCaption = (type2 & 0x40) != 0;
        boolean dataSourceSort = (type2 & 0x80) != 0;

        // misc3
        boolean dragToRow = (misc3 & 0x01) != 0;
        // Bit 0x400 of misc3 is not decoded. The short is sign-extended before masking, but each
        // single-bit test such as 0x8000 still sees only its own bit.
        boolean dragToCol = (misc3 & 0x02) != 0;
        boolean dragToPage = (misc3 & 0x04) != 0;
        boolean dragOff = (misc3 & 0x08) != 0;
        boolean dragToData = (misc3 & 0x10) != 0;
        boolean showAll = (misc3 & 0x20) != 0;
        boolean outline = (misc3 & 0x40) != 0;
        boolean insertBlankRow = (misc3 & 0x80) != 0;
        boolean subtotalTop = (misc3 & 0x100) != 0;
        boolean serverField = (misc3 & 0x200) != 0;
        boolean insertPageBreak = (misc3 & 0x800) != 0;
        boolean sortOrder1 = (misc3 & 0x1000) != 0;
        boolean sortOrder2 = (misc3 & 0x2000) != 0;
        boolean autoShow = (misc3 & 0x4000) != 0;
        boolean topAutoShow = (misc3 & 0x8000) != 0;
        // misc4
        boolean hideNewItems = (misc4 & 0x1) != 0;
        // Bits 0x80 and 0x100 are decoded here but never applied to op.
        boolean measureFilter = (misc4 & 0x2) != 0;
        boolean includeNewItemsInFilter = (misc4 & 0x4) != 0;
        boolean multipleItemSelect = (misc4 & 0x8) != 0;
        boolean nonAutoSortDefault = (misc4 & 0x10) != 0;
        boolean showPropCell = (misc4 & 0x20) != 0;
        boolean showPropTip = (misc4 & 0x40) != 0;
        boolean is_date_field = (misc4 & 0x80) != 0;
        boolean has_autofilter = (misc4 & 0x100) != 0;

        // cbName
        if (hasName) {
            int cchName = stream.readInt();
            TextBuffer name = stream.readStringData((RichString) null, 0, cchName);
            op.setName(name);
        }
        // cbSubtotalCaption
        if (hasSubtotalCaption) {
            int cbSubtotalCaption = stream.readInt();
            TextBuffer subtotal = stream.readStringData((RichString) null, 0, cbSubtotalCaption);
            // A null result from readStringData is stored as an empty caption; the name above is
            // stored as returned, with no such substitution.
            op.setSubtotalCaption(subtotal != null ? subtotal.toString() : "");
        }
        // uniqueMemberProperty
        if (hasUniqueMemberProperty) {
            int cbUniqueMemberProp = stream.readInt();
            TextBuffer ump = stream.readStringData((RichString) null, 0, cbUniqueMemberProp);
            op.setUniqueMemberProperty(ump != null ? ump.toString() : "");
        }

        // The axis comes from the lowest set bit, but dataField is true only when the whole byte
        // equals 0x08. For example, 0x09 gives axis 1 and dataField false.
        op.setAxis(parseAxisFlags(miscMask1));
        op.setDataField(miscMask1 == 0x08); /*DATA*/
        op.setShowDropDowns(!hasNoDropDowns);
        op.setHiddenLevel(hiddenLevel);
        op.setCompact(compact);
        op.setAllDrilled(allDrilled);
        op.setSourceIndex(misc2);
        op.setOutline(outline);
        op.setSubtotalTop(subtotalTop);
        op.setDragToRow(dragToRow);
        op.setDragToCol(dragToCol);
        op.setMultipleItemSelectionAllowed(multipleItemSelect);
        op.setDragToPage(dragToPage);
        op.setDragToData(dragToData);
        op.setDragOff(dragOff);
        op.setCustomSort(showAll);
        op.setInsertBlankRow(insertBlankRow);
        op.setServerField(serverField);
        op.setInsertPageBreak(insertPageBreak);
        op.setSortEnabled(autoShow);
        op.setAutoSort(topAutoShow);
        op.setHideNewItems(hideNewItems);
        op.setMeasureFilter(measureFilter);
        op.setIncludeNewItemsInFilter(!includeNewItemsInFilter);
        op.setItemPageCount(itemPageCount);
        // With sortOrder1 clear the result is 0, whatever sortOrder2 is. With it set, sortOrder2
        // picks 1 or 2. For example, misc3 0x3000 gives 1 and 0x1000 gives 2.
        op.setSortType((short) (sortOrder1 ? sortOrder2 ? 1 : 2 : 0));
        op.setDataSourceSort(dataSourceSort);
        op.setNonAutoSortDefault(nonAutoSortDefault);
        op.setRankBy(rankBy);
        op.setDefaultSubtotal(def);
        op.setSumSubtotal(sum);
        op.setCountASubtotal(countA);
        op.setAvgSubtotal(avg);
        op.setMaxSubtotal(max);
        op.setMinSubtotal(min);
        op.setProductSubtotal(product);
        op.setCountSubtotal(count);
        op.setStdDevSubtotal(stddev);
        op.setStdDevPSubtotal(stddevP);
        op.setVarSubtotal(var);
        op.setVarPSubtotal(varP);
        op.setShowPropCell(showPropCell);
        op.setShowPropTip(showPropTip);
    }

    /**
     * Maps the axis bit mask to the axis value; the lowest set bit wins.
     */
    private short parseAxisFlags(int axisFlags) {
        // Only the low four bits count. For example, 0x06 returns 2, and 0x00 or a mask with only
        // higher bits such as 0x10 returns 0.
        short axis = 0;
        if ((axisFlags & 0x01) != 0) {
            axis = 1;
        } else if ((axisFlags & 0x02) != 0) {
            axis = 2;
        } else if ((axisFlags & 0x04) != 0) {
            axis = 4;
        } else if ((axisFlags & 0x08) != 0) {
            axis = 8;
        }
        return axis;
    }

    /**
     * Read the pivot field flags and the records that follow them, up to the
     * end record of the field or the end of the stream.
     */
    protected ArRecord readPivotField(ArRecord op, PivotTable2 pt) throws XlsException, IOException {

        // The flags occupy the start of the current record, so they are read before the loop
        // advances to the next record.
        readPivotFieldFlags(op);

        // Holds the count from the most recent 0x011b record, or 0 if none has been seen.
        int itemCount = 0;
        for (;;) {
            // The loop advances first and then reads the type. A type of -1 means no records
            // remain, and the field is returned with whatever was read so far.
            stream.nextRecord();
            int recordType = stream.getRecordType();
            if (recordType == -1) {
                return op;
            }
            switch (recordType) {
                // 0x0023 consumes four bytes and sets stream.finished; 0x0024 clears it again.
                case 0x0023:
                    stream.readInt();
                    stream.finished = true;
                    break;
                case 0x0024:
                    stream.finished = false;
                    break;
                case 0x00f7:
                    // Each 0x00f7 record allocates a fresh area from the table and reads it with a
                    // new PivotAreaBinaryReader on the same stream. Several such records in one
                    // field each produce their own linkArea call.
                    PivotFieldState2 field = pt.newPivotArea();
                    PivotAreaBinaryReader par = new PivotAreaBinaryReader(stream);
                    par.readPivotArea(field, null);
                    this.context.linkArea(op, field);
                    break;
                case 0x00f8:
                // The payloads of these record types are not read here; the next loop pass simply
                // moves on.
                case 0x00fa:
                case 0x00fc:
                case 0x0119:
                case 0x017f:
                case 0x01cb:
                case 0x01cc:
                    break;
                case 0x00f9:
                    stream.readInt();
                    break;
                case 0x00fb:
                    // Consumes two ints, a short and a byte. The flags decoded below are not
                    // stored on op.
                    stream.readInt();
                    stream.readInt();
                    // misc flags
                    short flags1 = stream.readShort();
                    byte flags2 = stream.readByte();
                    boolean pfreeze = (flags1 & 0x01) != 0; //0
                    boolean freezeFil = (flags1 & 0x02) != 0;//1
                    boolean popupRange = (flags1 & 0x04) != 0;//2
                    boolean hasExtref = (flags1 & 0x08) != 0;//3
                    boolean v4 = (flags1 & 0x10) != 0;//4
                    boolean fromSetPhs = (flags1 & 0x20) != 0;//5
                    boolean sxvitmlist = (flags1 & 0x40) != 0;//6
                    boolean hidePages = (flags1 & 0x80) != 0;//7
                    boolean hasNullChar = (flags1 & 0x100) != 0;//8
                    boolean hideRptM = (flags1 & 0x200) != 0;//9
                    boolean showEmpVal = (flags1 & 0x400) != 0;//10
                    boolean hideReptEmp = (flags1 & 0x800) != 0;//11

                    boolean m1stNdPrefixt = (flags2 & 0x01) != 0;//0
                    boolean fSxpio = (flags2 & 0x02) != 0;//1
                    boolean thirdFlag = (flags2 & 0x04) != 0;//2
                    break;
                case 0x011a:
                    // Each 0x011a record adds exactly one item to op.
                    readPivotItem(op);
                    break;
                case 0x011b:
                    itemCount = stream.readInt();
                    break;
                case 0x011c:
                    // Compares the declared count with the items actually added. With no 0x011b
                    // record seen, itemCount is 0, so any item added makes this throw. The error
                    // is an AssertionError, not an XlsException.
                    if (itemCount != op.getItemCount()) {
                        throw new AssertionError();
                    }
                    break;
                case 0x011e:
                    // End of this field; the stream is left on this record for the caller.
                    return op;
                case 0x017e:
                    stream.readInt();
                    break;
                case 0x0425:
                    stream.readInt();
                    stream.readInt();
                    stream.readInt();
                    break;
                default:
                    // Unknown record types are reported and skipped, so parsing continues.
                    stream.printRecordId(recordType);
                    break;
            }
        }
    }

    /**
     * Parse and apply an individual item in the pivot field.
     */
    private void readPivotItem(ArRecord op) throws IOException, XlsException {
        // Layout is a 1-byte type, 2-byte flags and a 4-byte index, followed by a text only when
        // flag 0x10 is set.
        byte itype = stream.readByte();
        short flags = stream.readShort();
        int itemIndex = stream.readInt();

        boolean iHidden = (flags & 0x01) != 0;//0
        boolean noDetail = (flags & 0x02) != 0;//1
        boolean iFmla = (flags & 0x04) != 0;//2
        boolean iMissing = (flags & 0x08) != 0;//3
        boolean hasTxt = (flags & 0x10) != 0;//4
        boolean iHideDetails = (flags & 0x20) != 0;//5
        boolean iCalc = (flags & 0x40) != 0;//6
        boolean iExpanded = (flags & 0x80) != 0;//7
        boolean flag8 = (flags & 0x100) != 0;//8
        if(itemIndex==447)
            itemIndex+=0;
        // The type and index are passed exactly as read from the record, with no range check here.
        FilterItem item = op.addItemAt(itype, itemIndex);
        if (hasTxt) {
            int cchTxt = stream.readInt();
            TextBuffer name = stream.readStringData((RichString) null, 0, cchTxt);
            item.setName(name != null ? name.toString() : "");
        }
        item.setHidden(iHidden);
        // Binary items are always marked selected, whereas the XML reader defaults to false.
        item.setSelected(true);
        item.setShowDetail(!noDetail);
        item.setCalculated(iFmla);
        item.setMissing(iMissing);
        item.setChildItems(iCalc);
        item.setExpanded(iHideDetails);
        item.setDrillAcross(iExpanded);
    }
}
