/*
 * Serializes one pivot field in two forms: as a pivotField XML element through writeField, and as
 * a run of binary records through writeFieldBinary. Both entry points call reset on the field
 * first, then write the field's own settings, then its item list, then a sort-state step. The same
 * getters feed both forms, so the XML attributes and the binary bit flags mirror each other. A
 * setting added to one path must be added to the other to keep the two formats consistent. The
 * helpers keep no state, so one writer can serve any number of fields.
 */
package com.selnotia.ss.pivot;

import com.selnotia.ss.BinaryRecordWriter;
import com.selnotia.util.NoValueException;
import com.selnotia.util.XmlWriter;

import java.io.IOException;

public class PivotFieldWriter {

    /**
     * Package-private, so only code in this package creates writers.
     */
    PivotFieldWriter() {
    }

    /**
     * The attributes are written right after startElement and before any child, so they belong to
     * pivotField; the items and the sort-state step follow, and endElement then closes pivotField.
     */
    protected void writeField(PivotField2 field, XmlWriter writer) throws IOException, NoValueException {
        writer.startElement("pivotField");
        // reset runs before any getter of the field is read, the same as in writeFieldBinary.
        field.reset();
        writeFieldAttributes(field, writer);
        writeItems(field, writer);
        writeSortState(field, writer);
        writer.endElement();
    }

    private void writeSortState(PivotField2 field, XmlWriter writer)
            throws IOException {
        if (field.getSummaryMode() != 0) {
        }
    }

    /**
     * Writes the items element of the field.
     *
     * @return whether any item was written
     */
    private boolean writeItems(PivotField2 field, XmlWriter writer) throws IOException, NoValueException {

        // A count of zero or below writes nothing and returns false, so no empty items element
        // appears; otherwise the count attribute is followed by one item element for each index
        // from 0 to count minus one.
        int wcrt = field.getItemCountRaw();
        if (wcrt > 0) {
            writer.startElement("items");
            writer.writeAttribute("count", wcrt, 0);
            for (int i = 0; i < wcrt; i++) {
                FilterItem item = field.getItemAt(i);
                writer.startElement("item");

                writer.writeAttribute("n", item.getCriteriaText(), null);
                int filterIndex = item.getColumnIndex();
                // Column index 0 writes no t attribute; any other value is turned into a name by
                // subtotalName, so 4 gives "avg".
                if (filterIndex != 0)
                    writer.writeAttribute("t", subtotalName(filterIndex));
                writer.writeAttribute("h", item.isHidden(), false);
                writer.writeAttribute("s", item.isChecked(), false);
                // The sd value comes from isColumnField; the binary writer stores the inverse of
                // the same getter as bit 0x0002.
                writer.writeAttribute("sd", item.isColumnField(), true);
                writer.writeAttribute("f", item.isPinned(), false);
                writer.writeAttribute("m", item.isBlank(), false);
                writer.writeAttribute("c", item.isExpandable(), false);
                // The legacy index goes with -1 as the third argument, which is the Cache value
                // the binary writer uses for items with a non-zero subtotal.
                writer.writeAttribute("x", item.getLegacyIndex(), -1);
                writer.writeAttribute("d", item.isLocked(), false);

                writer.writeAttribute("e", item.isEnabled2(), true);

                writer.endElement();
            }
            writer.endElement();
            return true;
        }

        return false;
    }

    /**
     * Maps a subtotal code to its name, from 0 "data" through 14 "blank"; any negative code or any
     * code above 14 returns null.
     */
    private String subtotalName(int t) {
        switch (t) {
        case 0:
            return "data";
        case 1:
            return "default";
        case 2:
            return "sum";
        case 3:
            return "countA";
        case 4:
            return "avg";
        case 5:
            return "max";
        case 6:
            return "min";
        case 7:
            return "product";
        case 8:
            return "count";
        case 9:
            return "stdDev";
        case 10:
            return "stdDevP";
        case 11:
            return "var";
        case 12:
            return "varP";
        case 13:
            return "grand";
        case 14:
            return "blank";
        default:
            return null;

        }
    }

    /**
     * Each named axis code is a single bit: 1 row, 2 column, 4 page and 8 values, with 0 for none;
     * combined bits and other values return null.
     */
    private String axisName(int t) {
        switch (t) {
        case 0:
            return "axisNone";
        case 1:
            return "axisRow";
        case 2:
            return "axisCol";
        case 4:
            return "axisPage";
        case 8:
            return "axisValues";
        default:
            return null;

        }
    }

    /**
     * Writes the attributes of the pivotField element.
     */
    private void writeFieldAttributes(PivotField2 field, XmlWriter writer) throws IOException {
        writer.writeAttribute("name", field.getName(), null);

        // Kinds 0 and 8 write no axis attribute, so only codes 1, 2 and 4, plus any unmapped code,
        // reach axisName.
        int axisType = field.getItemKind();
        if (axisType != 0 && axisType != 8) {
            writer.writeAttribute("axis", axisName(axisType));
        }
        writer.writeAttribute("dataField", field.isDataField(), false);
        writer.writeAttribute("subtotalCaption", field.getFormulaText(), null);
        writer.writeAttribute("showDropDowns", field.isCalcAllowed(), true);

        writer.writeAttribute("hiddenLevel", field.isExternal(), false);
        writer.writeAttribute("uniqueMemberProperty", field.getSourceName(), null);
        writer.writeAttribute("compact", field.isDirty(), true);

        writer.writeAttribute("allDrilled", field.isCompact(), false);
        // A field without a number format writes 0, the same value the binary writer uses.
        int fid = 0;
        if (field.getNumberFormat() != null) {
            fid = field.getNumberFormat().getLegacyNewIndex();
        }

        writer.writeAttribute("numFmtId", fid, 0);
        writer.writeAttribute("outline", field.isHideEmptyItems(), true);

        writer.writeAttribute("subtotalTop", field.isShowTotalsFlag(), true);
        writer.writeAttribute("dragToRow", field.isAllowSelectFlag(), true);
        writer.writeAttribute("dragToCol", field.isAllowMoveFlag(), true);
        writer.writeAttribute("multipleItemSelectionAllowed", field.isHiddenOption(), false);
        writer.writeAttribute("dragToPage", field.isAllowGroupFlag(), true);
        writer.writeAttribute("dragToData", field.isVisibleFlag(), true);
        writer.writeAttribute("dragOff", field.isAllowSummaryFlag(), true);
        writer.writeAttribute("showAll", field.isCustomSortFlag(), true);
        writer.writeAttribute("insertBlankRow", field.isShowTotalsOption(), false);
        writer.writeAttribute("serverField", field.isSkipOption(), false);
        writer.writeAttribute("insertPageBreak", field.isRecalcNeeded(), false);
        // The sort-enabled value is kept in a local because it also decides, further down, whether
        // rankBy is written.
        boolean autoSort = field.isSortEnabled();
        writer.writeAttribute("autoShow", autoSort, false);
        writer.writeAttribute("topAutoShow", field.isAutoSortFlag(), true);
        writer.writeAttribute("hideNewItems", field.isHiddenFlag(), false);
        writer.writeAttribute("measureFilter", field.isEnabledFlag(), false);
        writer.writeAttribute("includeNewItemsInFilter", field.isAutoCalc(), false);
        writer.writeAttribute("itemPageCount", field.getItemLimitValue(), 10);
        int mode = field.getSummaryMode();
        // Mode 0 writes no sortType; 1 gives "ascending", 2 gives "descending", and any other
        // non-zero mode gets null from sortTypeName.
        if (mode != 0)
            writer.writeAttribute("sortType", sortTypeName(mode));
        writer.writeAttribute("dataSourceSort", field.isFilterOption(), false);
        writer.writeAttribute("nonAutoSortDefault", field.isNoneOption(), false);

        if (autoSort) {
            writer.writeAttribute("rankBy", field.getSelectedSummary());
        }
        // The twelve subtotal switches follow the same order as the bits 0x0001 through 0x0800 of
        // BreakColumns in writeFlagsBinary.
        writer.writeAttribute("defaultSubtotal", field.isLayoutOrdered(), true);
        writer.writeAttribute("sumSubtotal", field.isSubtotalAt0(), false);
        writer.writeAttribute("countASubtotal", field.isSubtotalAt1(), false);
        writer.writeAttribute("avgSubtotal", field.isSubtotalAt2(), false);
        writer.writeAttribute("maxSubtotal", field.isSubtotalAt3(), false);
        writer.writeAttribute("minSubtotal", field.isSubtotalAt4(), false);
        writer.writeAttribute("productSubtotal", field.isSubtotalAt5(), false);
        writer.writeAttribute("countSubtotal", field.isSubtotalAt6(), false);
        writer.writeAttribute("stdDevSubtotal", field.isSubtotalAt7(), false);
        writer.writeAttribute("stdDevPSubtotal", field.isSubtotalAt8(), false);
        writer.writeAttribute("varSubtotal", field.isSubtotalAt9(), false);
        writer.writeAttribute("varPSubtotal", field.isSubtotalAt10(), false);
        writer.writeAttribute("showPropCell", field.isReserved(), false);
        writer.writeAttribute("showPropTip", field.isReservedTwo(), false);

    }

    /**
     * Only modes 0, 1 and 2 have names; writeFieldAttributes never passes 0 because it tests for a
     * non-zero mode first.
     */
    private String sortTypeName(int mode) {
        switch (mode) {
        case 0:
            return "manual";
        case 1:
            return "ascending";
        case 2:
            return "descending";
        default:
            return null;
        }
    }

    // binary
    protected void writeFieldBinary(PivotField2 field, BinaryRecordWriter writer) throws IOException {
        // Record 0x011d holds the field's fixed flags and its optional strings; after it come the
        // item records and the sort-state step, and an empty record 0x011e ends the field.
        field.reset();

        writer.beginRecord(0x011d);

        writeFlagsBinary(field, writer);
        writer.endRecord();
        writeItemsBinary(field, writer);// items
        writeSortStateBinary(field, writer);//sortState

        writer.beginRecord(0x011e);
        writer.endRecord();
    }

    /**
     * Builds the fixed part in local variables first and then writes it as byte, short, byte, int,
     * short, short, int, int, so the presence bits in Flags1 are set before any string is written.
     */
    private void writeFlagsBinary(PivotField2 field, BinaryRecordWriter writer) throws IOException {
        byte axis = (byte) field.getItemKind();

        int BreakColumns = 0;

        byte Flags1 = 0;

        int numFmtId = field.getNumberFormat() != null ? field.getNumberFormat().getLegacyNewIndex() : 0;

        int HelperFlags2 = 0;

        int HelperFlags3 = 0;

        int MaxNumItems = field.getItemLimitValue();

        int Reserved = field.getSelectedSummary();

        String Caption = field.getName();
        String FormulaCaption = field.getFormulaText();

        String UniqueName = field.getSourceName();

        // Each switch sets one bit; for example, a field with isLayoutOrdered and isSubtotalAt2
        // true gets 0x0001 | 0x0008 = 0x0009.
        if (field.isLayoutOrdered())
            BreakColumns |= 0x0001;
        if (field.isSubtotalAt0())
            BreakColumns |= 0x0002;
        if (field.isSubtotalAt1())
            BreakColumns |= 0x0004;
        if (field.isSubtotalAt2())
            BreakColumns |= 0x0008;
        if (field.isSubtotalAt3())
            BreakColumns |= 0x0010;
        if (field.isSubtotalAt4())
            BreakColumns |= 0x0020;
        if (field.isSubtotalAt5())
            BreakColumns |= 0x0040;
        if (field.isSubtotalAt6())
            BreakColumns |= 0x0080;
        if (field.isSubtotalAt7())
            BreakColumns |= 0x0100;
        if (field.isSubtotalAt8())
            BreakColumns |= 0x0200;
        if (field.isSubtotalAt9())
            BreakColumns |= 0x0400;
        if (field.isSubtotalAt10())
            BreakColumns |= 0x0800;

        if (field.isCompact())
            Flags1 |= 0x0001;
        boolean fPreserveVa = (Flags1 & 0x0002) != 0;
        if (field.isExternal())
            Flags1 |= 0x0004;
        // A null unique name leaves bit 0x0008 clear, and the string is then not written after the
        // fixed part.
        boolean fxvdNamePresent = (UniqueName != null);
        if (fxvdNamePresent)
            Flags1 |= 0x0008;
        if (field.isDirty())
            Flags1 |= 0x0010;
        boolean fAutoCaptionPresent = (Caption != null);
        if (fAutoCaptionPresent)
            Flags1 |= 0x0020;
        boolean fAutoFormulaCaptionPresent = (FormulaCaption != null);
        if (fAutoFormulaCaptionPresent)
            Flags1 |= 0x0040;
        if (field.isFilterOption())
            Flags1 |= 0x0080;

        if (field.isAllowSelectFlag())
            HelperFlags2 |= 0x0001;
        if (field.isAllowMoveFlag())
            HelperFlags2 |= 0x0002;
        if (field.isAllowGroupFlag())
            HelperFlags2 |= 0x0004;
        if (field.isAllowSummaryFlag())
            HelperFlags2 |= 0x0008;
        if (field.isVisibleFlag())
            HelperFlags2 |= 0x0010;
        if (field.isCustomSortFlag())
            HelperFlags2 |= 0x0020;
        if (field.isHideEmptyItems())
            HelperFlags2 |= 0x0040;
        if (field.isShowTotalsOption())
            HelperFlags2 |= 0x0080;
        if (field.isShowTotalsFlag())
            HelperFlags2 |= 0x0100;

        if (field.isSkipOption())
            HelperFlags2 |= 0x0200;
        if (field.isRecalcNeeded())
            HelperFlags2 |= 0x0800;
        boolean fRecalcApplied = (HelperFlags2 & 0x1000) != 0;
        // Only summary mode 1 sets bit 0x2000; mode 0, mode 2 and every other mode leave it clear.
        boolean fSortAscending = field.getSummaryMode() == 1?true:false;
        if (fSortAscending)
            HelperFlags2 |= 0x2000;

        if (field.isSortEnabled())
            HelperFlags2 |= 0x4000;
        if (field.isAutoSortFlag())
            HelperFlags2 |= 0x8000;

        if (field.isHiddenFlag())
            HelperFlags3 |= 0x0001;
        if (field.isAutoCalc())
            HelperFlags3 |= 0x0002;
        if (field.isEnabledFlag())
            HelperFlags3 |= 0x0004;

        if (field.isHiddenOption())
            HelperFlags3 |= 0x0008;
        if (field.isNoneOption())
            HelperFlags3 |= 0x0010;
        if (field.isReserved())
            HelperFlags3 |= 0x0020;
        if (field.isReservedTwo())
            HelperFlags3 |= 0x0040;

        boolean fxvdIsMemberProperty = (HelperFlags3 & 0x0080) != 0;
        boolean fReserved = (HelperFlags3 & 0x0100) != 0;

        writer.writeByte(axis);
        writer.writeShort(BreakColumns);
        writer.writeByte(Flags1);
        writer.writeInt(numFmtId);
        writer.writeShort(HelperFlags2);
        writer.writeShort(HelperFlags3);
        writer.writeInt(MaxNumItems);
        writer.writeInt(Reserved);

        // Bits 0x0020 and 0x0040 of Flags1 are set above when the caption and formula caption are
        // present. Each of these two strings follows the fixed part only when its bit is set.
        if (fAutoCaptionPresent) {
            writer.writeString(Caption);
        }

        if (fAutoFormulaCaptionPresent) {
            writer.writeString(FormulaCaption);
        }

        // The unique name comes last and is written only when bit 0x0008 of Flags1 was set.
        if (fxvdNamePresent) {
            writer.writeString(UniqueName);
        }

    }

    /**
     * A count of zero or below writes no records and returns false. Otherwise the count record
     * 0x011b comes first, then each item gets a record 0x011a followed by an empty 0x0119, and an
     * empty 0x011c ends the list.
     */
    private boolean writeItemsBinary(PivotField2 field, BinaryRecordWriter writer) throws IOException {

        int wcrt = field.getItemCountRaw();
        if (wcrt > 0) {
            writer.beginRecord(0x011b);

            writer.writeInt(wcrt);

            writer.endRecord();

            for (int i = 0; i < wcrt; i++) {
                FilterItem item = field.getItemAt(i);
                // The byte cast keeps the low eight bits of the column index, which is written as
                // the item's subtotal code.
                byte Subtotal = (byte) item.getColumnIndex();
                int Cache = item.getLegacyIndex();
                String UniqueName = item.getCriteriaText();
                int Flags1 = 0;
                if (item.isHidden())
                    Flags1 |= 0x0001;
                // This bit is set when isColumnField is false, the inverse of the XML sd
                // attribute.
                if (!item.isColumnField())
                    Flags1 |= 0x0002;
                if (item.isPinned())
                    Flags1 |= 0x0004;
                if (item.isBlank())
                    Flags1 |= 0x0008;

                // Bit 0x0010 marks that a unique name follows; the wide string is written below
                // under the same null test.
                boolean bpresent = UniqueName != null;
                if (bpresent)
                    Flags1 |= 0x0010;
                boolean beditable = item.isLocked();

                // subtotal items carry no cache index and are never editable
                if (Subtotal != 0) {
                    beditable = false;
                    Cache = -1;
                }
                // A locked item with subtotal 2 ends with Cache -1 and bit 0x0020 clear, while the
                // same item with subtotal 0 keeps its legacy index and gets 0x0020.
                if (beditable)
                    Flags1 |= 0x0020;

                if (item.isExpandable())
                    Flags1 |= 0x0040;

                if (item.isEnabled2())
                    Flags1 |= 0x0080;

                boolean fUserDefined = (Flags1 & 0x0100) != 0;

                // Each item record holds the subtotal byte, the 16-bit flags and the cache index,
                // then the optional wide-string name.
                writer.beginRecord(0x011a);

                writer.writeByte(Subtotal);
                writer.writeShort(Flags1);
                writer.writeInt(Cache);
                if (UniqueName != null)
                    writer.writeWideString(UniqueName);
                writer.endRecord();

                writer.beginRecord(0x0119);
                writer.endRecord();

            }
            writer.beginRecord(0x011c);
            writer.endRecord();
            return true;
        }

        return false;
    }

    private void writeSortStateBinary(PivotField2 field, BinaryRecordWriter writer)
            throws IOException {
        if (field.getSummaryMode() != 0) {
        }
    }
}
