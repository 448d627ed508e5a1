/*
 * Serializes a pivot table definition in two forms: an XML pivotTableDefinition document through
 * write, and a sequence of binary records through writeBinary. Both entry points first call
 * prepare on the CalcContext. They then walk the sections in one fixed order: table attributes,
 * location, pivot fields, row fields and items, column fields and items, page fields, data fields,
 * formats and style info. The context's list of format entries is split by each entry's filtered
 * flag. Unfiltered entries become formats, whose style index comes from the shared StyleTable.
 * Filtered entries become XML conditional formats, which the binary path has no counterpart for.
 */
package com.selnotia.ss.pivot;

import com.selnotia.enums.PivotScope;
import com.selnotia.enums.PivotTopNType;
import com.selnotia.ss.CellRange;
import com.selnotia.ss.RecordWriter;
import com.selnotia.ss.StringUtil;
import com.selnotia.ss.StyleTable;
import com.selnotia.util.CharSink;
import com.selnotia.util.NoValueException;
import com.selnotia.util.XmlWriter;

import java.io.IOException;
import java.io.StringWriter;

/**
 * Writes out definition of a pivot table.
 */
public class PivotTableWriter {
    /**
     * Used only to turn a format entry's settings into the style index written as dxfId in XML,
     * and as the index inside each binary format record.
     */
    private StyleTable styles;

    public PivotTableWriter(StyleTable _styles) {
      styles = _styles;
    }

    /**
     * Builds the whole definition into output as one root element with the SpreadsheetML main and
     * relationships namespaces. The section calls below run in the order their child elements
     * appear, so reordering them reorders the XML.
     */
    public void write(CalcContext context, StringWriter output) throws IOException, NoValueException {
        XmlWriter out = new XmlWriter(output);
        out.writeDeclaration(
            "<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        out.startElement("pivotTableDefinition");
        out.attribute("xmlns", "http://schemas.openxmlformats.org/spreadsheetml/2006/main");
        out.attribute("xmlns:r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");

        // prepare runs before any section reads the context, and it runs again on every call to
        // write.
        context.prepare();
        writeCacheAttributes(context, out);
        writeLocation(context, out);
        writePivotFields(context, out);
        writeAxisFields(true, context, out);
        writeAxisItems(true, context, out);
        writeAxisFields(false, context, out);
        writeAxisItems(false, context, out);
        writePageFields(context, out);
        writeDataFields(context, out);
        writeFormats(context, out);
        writeConditionalFormats(context, out);
        writeStyleInfo(context, out);
        out.endElement();
    }

    private void writeFormats(CalcContext context, XmlWriter out) {
        // The count is computed before the loop because the count attribute is written before any
        // child element.
        int formatCount = countFormats(context);
        if (formatCount == 0)
            return;

        out.startElement("formats");
        out.attribute("count", String.valueOf(formatCount));
        // The loop bound grows as entries are skipped, so the scan walks the list until
        // formatCount entries have been written. For example, with entries [skip, keep, keep] the
        // count is 2. At i=0 the entry is skipped and the bound becomes 3. At i=1 and i=2 the
        // entries are written, and the loop ends at 3.
        for (int i = 0; i < formatCount; i++) {
            Selection selection = context.getSelection(i);
            selection.getType();
            PivotFieldSettings settings =
                (PivotFieldSettings) selection.getInfo();
            // Filtered entries belong to conditionalFormats. Unfiltered entries with none of the
            // five number, border, font, fill or alignment flags are written nowhere. This test is
            // repeated verbatim in countFormats and writeBinaryFormats, and all three must stay
            // identical or the scan ends too early or reads past the last entry.
            if (settings.isFiltered()
                || !(settings.isNumberFormatted()
                    || settings.isBorderFormatted()
                    || settings.isFontFormatted()
                    || settings.isFillFormatted()
                    || settings.isAlignmentFormatted())) {
                // a skipped entry extends the scan so that every counted format is reached
                formatCount++;
                continue;
            }

            out.startElement("format");
            // The same index i selects both the settings and the pivot area, so the context's
            // selection list and pivot area list must line up entry for entry.
            out.attribute("dxfId", String.valueOf(styles.indexOf(settings)));
            new PivotAreaWriter().write(context.getPivotArea(i), out);
            out.endElement();
        }
        out.endElement();  // formats
    }

    private void writeConditionalFormats(CalcContext context, XmlWriter out) {
        int formatCount = countConditionalFormats(context);
        if (formatCount == 0) {
            return;
        }

        out.startElement("conditionalFormats");
        out.attribute("count", String.valueOf(formatCount));
        // Uses the same growing-bound scan as writeFormats. For example, with entries [unfiltered,
        // filtered] the count is 1. At i=0 the entry is skipped and the bound becomes 2. At i=1
        // the filtered entry is written.
        for (int i=0; i<formatCount; ++i) {
            Selection selection = context.getSelection(i);
            selection.getType();
            PivotFieldSettings settings =
                (PivotFieldSettings) selection.getInfo();
            // This is the exact complement of the filtered test in writeFormats, so each filtered
            // entry lands here and never in formats.
            if (!settings.isFiltered()) {
                formatCount++;
                continue;
            }

            out.startElement("conditionalFormat");

            // The priority attribute is taken from the settings' fieldIndex and is always written.
            int priority = settings.fieldIndex;
            PivotScope scope = settings.scope;
            PivotTopNType topNType = settings.topNType;
            // The scope attribute is left out for the selection scope. Any other scope is written
            // as String.valueOf of the enum value, and type follows the same rule with none as the
            // omitted value.
            if (scope != PivotScope.selection) {
                out.attribute("scope", String.valueOf(scope));
            }
            if (topNType != PivotTopNType.none) {
                out.attribute("type", String.valueOf(topNType));
            }
            out.attribute("priority", String.valueOf(priority));

            // Each conditional format wraps exactly one pivot area, hence the fixed count of 1.
            out.startElement("pivotAreas");
            out.attribute("count", "1");
            new PivotAreaWriter().write(context.getPivotArea(i), out);
            out.endElement();

            out.endElement();
        }
        out.endElement();
    }

    /**
     * Counts the filtered entries among all format entries, returning 0 at once when the context
     * has none. writeConditionalFormats trusts this number as the count of entries its own test
     * will accept.
     */
    private int countConditionalFormats(CalcContext context) {
        int formatCount = context.getFormatCount();
        if (formatCount == 0)
            return(0);

        int count = 0;
        for (int i = 0; i < formatCount; i++) {
            Selection selection = context.getSelection(i);
            selection.getType();
            PivotFieldSettings settings =
                (PivotFieldSettings) selection.getInfo();
            if (settings.isFiltered()) {
                count++;
            }
        }
        return(count);
    }

    /**
     * Counts the entries that writeFormats and writeBinaryFormats will actually emit: unfiltered
     * entries with at least one format flag set. The empty branch is the skipped case.
     */
    private int countFormats(CalcContext context) {
        int formatCount = context.getFormatCount();
        if (formatCount == 0)
            return(0);

        int count = 0;
        for (int i = 0; i < formatCount; i++) {
            Selection selection = context.getSelection(i);
            selection.getType();
            PivotFieldSettings settings =
                (PivotFieldSettings) selection.getInfo();
            if (settings.isFiltered()
                || !(settings.isNumberFormatted()
                    || settings.isBorderFormatted()
                    || settings.isFontFormatted()
                    || settings.isFillFormatted()
                    || settings.isAlignmentFormatted())) {
                ;
            }
            else {
                count++;
            }
        }
        return(count);
    }

    /**
     * Writes the root element's attributes. Most calls pass the context's value together with a
     * default as the third argument. The six apply*Formats flags always go out as the literal
     * strings "1" or "0", whatever their value.
     */
    private void writeCacheAttributes(
        CalcContext context, XmlWriter out) {
        CalcContext.PivotTableStyle tableStyle =
            context.getTableStyle();
        out.attribute("name", context.getName());
        // A cache info without a cache id is written with cacheId 0.
        Integer cacheId = context.getCacheInfo().cacheId;
        out.attribute("cacheId",
            String.valueOf(cacheId != null ? cacheId : 0));
        out.attribute("dataOnRows", context.isDataOnRows(), false);
        out.attribute("dataPosition", context.getDataPosition(), -1);
        out.attribute("autoFormatId", tableStyle.getStyleId(), -1);   // default -1
        out.attribute("applyNumberFormats", context.isApplyNumberFormats() ? "1" : "0");
        out.attribute("applyBorderFormats", context.isApplyBorderFormats() ? "1" : "0");
        out.attribute("applyFontFormats", context.isApplyFontFormats() ? "1" : "0");
        out.attribute("applyPatternFormats", context.isApplyPatternFormats() ? "1" : "0");
        out.attribute("applyAlignmentFormats", context.isApplyAlignmentFormats() ? "1" : "0");
        out.attribute("applyWidthHeightFormats", context.isApplyWidthHeightFormats() ? "1" : "0");
        out.attribute("dataCaption", context.getDataCaption(), null);
        out.attribute("grandTotalCaption", context.getGrandTotalCaption(), null);
        out.attribute("errorCaption", context.getErrorCaption(), null);
        out.attribute("showError", context.isShowError(), false);
        out.attribute("missingCaption", context.getMissingCaption(), null);
        out.attribute("showMissing", context.isShowMissing(), true);
        out.attribute("pageStyle", context.getPageStyle(), null);
        out.attribute("pivotTableStyle", context.getPivotTableStyleName(), null);
        out.attribute("vacatedStyle", context.getVacatedStyle(), null);
        out.attribute("tag", context.getTag(), null);
        out.attribute("updatedVersion", context.getUpdatedVersion(), 0);
        out.attribute("minRefreshableVersion", context.getMinRefreshableVersion(), 0);
        out.attribute("showItems", context.isShowItems(), true);  // default true
        out.attribute("showMultipleLabel", context.isShowMultipleLabel(), true);
        out.attribute("showDataDropDown", context.isShowDataDropDown(), true);
        out.attribute("showDrill", context.isShowDrill(), true);
        out.attribute("printDrill", context.isPrintDrill(), false);
        out.attribute("showMemberPropertyTips",
            context.isShowMemberPropertyTips(), true);
        out.attribute("showDataTips", context.isShowDataTips(), true);
        out.attribute("enableWizard", context.isEnableWizard(), true);
        out.attribute("enableDrill", context.isEnableDrill(), true);
        out.attribute("enableFieldProperties",
            context.isEnableFieldProperties(), true);
        out.attribute("preserveFormatting",
            context.isPreserveFormatting(), true);
        out.attribute("useAutoFormatting", context.isUseAutoFormatting(), false);
        out.attribute("pageWrap", context.getPageWrap(), 0);
        out.attribute("pageOverThenDown", context.isPageOverThenDown(), false);
        out.attribute("subtotalHiddenItems", context.isSubtotalHiddenItems(), false);
        out.attribute("rowGrandTotals", context.isRowGrandTotals(), true);
        out.attribute("colGrandTotals", context.isColGrandTotals(), true);
        out.attribute("fieldPrintTitles", context.isFieldPrintTitles(), false);
        out.attribute("itemPrintTitles", context.isItemPrintTitles(), false);
        out.attribute("mergeItem", context.isMergeItem(), false);
        out.attribute("showDropZones", context.isShowDropZones(), true);
        out.attribute("createdVersion", context.getCreatedVersion(), 0);
        out.attribute("indent", context.getIndent(), 1);
        out.attribute("showEmptyRow", context.isShowEmptyRow(), false);
        out.attribute("showEmptyCol", context.isShowEmptyCol(), false);
        out.attribute("showHeaders", context.isShowHeaders(), true);
        out.attribute("compact", context.isCompact(), true);
        out.attribute("outline", context.isOutline(), false);
        out.attribute("outlineData", context.isOutlineData(), false);
        out.attribute("compactData", context.isCompactData(), true);
        out.attribute("published", context.isPublished(), false);
        out.attribute("gridDropZones", context.isGridDropZones(), false);
        out.attribute("immersive", context.isImmersive(), true);
        out.attribute("multipleFieldFilters", context.isMultipleFieldFilters(), true);
        out.attribute("chartFormat", context.getChartFormat(), 0);
        out.attribute("rowHeaderCaption", context.getRowHeaderCaption(), null);
        out.attribute("colHeaderCaption", context.getColHeaderCaption(), null);
        out.attribute("fieldListSortAscending", context.isFieldListSortAscending(), false);
        out.attribute("customListSort", context.isCustomListSort(), true);
    }

    /**
     * Writes the location element: ref is the CellRange's text, while firstHeaderRow and
     * firstDataRow are written as given without a default.
     */
    private void writeLocation(CalcContext context, XmlWriter out) {
        out.startElement("location");
        out.attribute("ref", context.getLocation().toString());
        out.attribute("firstHeaderRow", context.getFirstHeaderRow());
        out.attribute("firstDataRow", context.getFirstDataRow());
        int firstDataCol = context.getFirstDataCol();
        // A negative first data column is written as 0. For example, -1 becomes firstDataCol="0".
        if (firstDataCol < 0) {
            firstDataCol = 0;
        }
        out.attribute("firstDataCol", firstDataCol);
        out.attribute("rowPageCount", context.getRowPageCount(), 0);
        out.attribute("colPageCount", context.getColPageCount(), 0);
        out.endElement();
    }

    /**
     * Unlike the axis, page and data sections, this element is always written, with count="0" when
     * the table has no fields. Each field is serialized in index order by a single
     * PivotFieldSerializer.
     */
    private void writePivotFields(CalcContext context, XmlWriter out)
        throws IOException, NoValueException {
        out.startElement("pivotFields");
        int fieldCount = context.getPivotFieldCount();
        out.attribute("count", String.valueOf(fieldCount));
        PivotFieldSerializer writer = new PivotFieldSerializer();
        for (int i = 0; i < fieldCount; i++) {
            writer.writeField(context.getPivotField(i), out);
        }
        out.endElement();
    }

    /**
     * isRow selects the row or the column axis. The element is left out when that axis has no
     * fields, and each field child carries its field index as x, with -1 passed as the default.
     */
    private void writeAxisFields(boolean isRow, CalcContext context, XmlWriter out) {
        PivotTable axis = isRow ?
            context.getRowFields() : context.getColFields();

        int fieldCount = axis.getFieldCount();
        if (fieldCount > 0) {
            out.startElement(isRow ? "rowFields" : "colFields");
            out.attribute("count", String.valueOf(fieldCount));
            for (int i = 0; i < fieldCount; i++) {
                CellRef cellRef = axis.getField(i);
                out.startElement("field");
                out.attribute("x",
                    cellRef.getIndex(),
                    -1);
                out.endElement();
            }
            out.endElement();
        }
    }

    /**
     * Writes one i element per axis item. t holds the item type name, r is the column index where
     * the item's run starts, and i is its ordinal value. Each x child holds one resolved item
     * index from that column to the last field.
     */
    private void writeAxisItems(boolean isRow, CalcContext context, XmlWriter out) {
        PivotTable axis = isRow ? context.getRowFields() : context.getColFields();
        int fieldCount = axis.getFieldCount();
        int itemCount = axis.getItemCount();
        // The item count is checked on its own, so an axis with fields but no items still gets no
        // items element.
        if (itemCount == 0) {
            return;
        }

        out.startElement(isRow ? "rowItems" : "colItems");
        out.attribute("count", String.valueOf(itemCount));
        for (int row = 0; row < itemCount; row++) {
            out.startElement("i");
            CellNode cellNode = axis.getRun(row);
            short nodeType = cellNode.getType();
            // Type 0 gets no t attribute, and any other code is named by functionName.
            if (nodeType != 0) {
                out.attribute("t", functionName(nodeType));
            }
            int colIndex = cellNode.getColumnIndex();
            out.attribute("r", colIndex, 0);
            out.attribute("i", cellNode.getOrdinalValue(), 0);

            // Only positions from colIndex up to fieldCount - 1 are resolved. For example,
            // colIndex 1 with 3 fields checks positions 1 and 2, and every lookup passes the field
            // at colIndex.
            for (int col = colIndex; col < fieldCount; col++) {
                int item = cellNode.resolveIndex(col, axis.getField(colIndex));
                // A resolved value of -1 produces no x child, and -5 is written as 1048832. The
                // binary writer drops both instead.
                if (item == -1) {
                    continue;
                } else if (item == -5) {
                    item = 1048832;
                }
                out.startElement("x");
                out.attribute("v", item, 0);
                out.endElement();
            }
            out.endElement();
        }
        out.endElement();
    }

    /**
     * Maps an item type code from 0 to 14 to its name, and returns null for any other code.
     */
    private String functionName(int functionCode) {
        switch(functionCode) {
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
     * The element is left out when there are no page fields. Each entry is cast to PivotField2,
     * and fld is always written. item and hier are passed -1 as their default, and name and cap
     * are passed null.
     */
    private void writePageFields(CalcContext context, XmlWriter out) {
        ListCriterion pageFields = context.getPageFields();
        int count = pageFields.size();
        if (count > 0) {
            out.startElement("pageFields");
            out.attribute("count", String.valueOf(count));
            for (int i = 0; i < count; i++) {
                out.startElement("pageField");
                PivotField2 pageField = (PivotField2) pageFields.get(i);
                out.attribute("fld", pageField.getFieldIndex());
                out.attribute("item", pageField.getSelectedIndex(), -1);
                out.attribute("hier", pageField.getGroupIndex(), -1);  // default -1
                out.attribute("name", pageField.getLabelText(), null);
                out.attribute("cap", pageField.getCaptionText(), null);
                out.endElement();
            }
            out.endElement();
        }
    }

    /**
     * The element is left out when there are no data fields. Entries are cast to PivotDataField
     * and written in list order.
     */
    private void writeDataFields(CalcContext context, XmlWriter out) {
        ItemRangeCalc dataFields = context.getDataFields();
        int count = dataFields.size();
        if (count > 0) {
            out.startElement("dataFields");
            out.attribute("count", String.valueOf(count));
            for (int i = 0; i < count; i++) {
                out.startElement("dataField");
                PivotDataField dataField = (PivotDataField) dataFields.get(i);
                // The XML name is the sanitized display name of the field.
                out.attribute("name", StringUtil.sanitize(dataField.getDisplayName(true).toString()));
                out.attribute("fld", dataField.getFieldIndex());
                int subtotalCode = dataField.getTypeCode();
                // subtotal and showDataAs are written only for nonzero codes, so their code-0
                // names are never requested from here.
                if (subtotalCode != 0) {
                    out.attribute("subtotal", subtotalName(subtotalCode));
                }
                int showDataAsCode = dataField.getIndexPositionCode();
                if (showDataAsCode != 0) {
                    out.attribute("showDataAs", showDataAsName(showDataAsCode));
                }
                out.attribute("baseField", dataField.getParentNewIndex(), -1);
                int baseItemIndex = dataField.getGroupNewIndex();
                // A base item of -1 is written as 1048828 and -2 as 1048829, and any other value
                // passes through. The result is compared against the default 1048832, whereas
                // writeBinaryDataFields writes the raw value.
                if (baseItemIndex == -1) {
                    baseItemIndex = 1048828;
                }
                else if (baseItemIndex == -2) {
                    baseItemIndex = 1048829;
                }
                out.attribute(
                    "baseItem",
                    baseItemIndex,
                    1048832); // default 1048832
                // numFmtId is the number format's legacy index, or 0 when the field has no number
                // format.
                out.attribute("numFmtId",
                    dataField.getNumberFormat() != null ?
                    dataField.getNumberFormat().getLegacyNewIndex() : 0, 0); // default 0
                out.endElement();
            }
            out.endElement();
        }
    }

    /**
     * Maps a showDataAs code from 0 to 8 to its name, and returns null for any other code.
     */
    private String showDataAsName(int code) {
        switch (code) {
        case 0:
            return "normal"; // default
        case 1:
            return "difference";
        case 2:
            return "percent";
        case 3:
            return "percentDiff";
        case 4:
            return "runTotal";
        case 5:
            return "percentOfRow";
        case 6:
            return "percentOfCol";
        case 7:
            return "percentOfTotal";
        case 8:
            return "index";
        }
        return null;
    }

    /**
     * Maps a subtotal code from 0 to 10 to its name, and returns null for any other code.
     */
    private String subtotalName(int code) {
        switch (code) {
        case 0:
            return "sum"; // default
        case 1:
            return "count";
        case 2:
            return "average";
        case 3:
            return "max";
        case 4:
            return "min";
        case 5:
            return "product";
        case 6:
            return "countNums";
        case 7:
            return "stdDev";
        case 8:
            return "stdDevp";
        case 9:
            return "var";
        case 10:
            return "varp";
        }
        return null;
    }

    private void writeStyleInfo(CalcContext context, XmlWriter out) {
        if (context == null)
            throw new AssertionError();
        // The style name is written only when the context has table style info. The five show
        // flags below are fixed and never read from the context.
        CharSink styleInfo = context.getTableStyleInfo();
        String name = null;
        if (styleInfo != null) {
            name = styleInfo.toString();
        }
        out.startElement("pivotTableStyleInfo");
        if (name != null) {
            out.attribute("name", name);
        }
        out.attribute("showRowHeaders", "1");
        out.attribute("showColHeaders", "1");
        out.attribute("showRowStripes", "0");
        out.attribute("showColStripes", "0");
        out.attribute("showLastColumn", "1");
        out.endElement();
    }

    /**
     * Writes out the binary pivot table definition.
     */
    public void writeBinary(
        CalcContext context,
        RecordWriter out) throws IOException, NoValueException {
        // Runs the same sequence as write, except that there is no conditional format section. The
        // empty record 315 written last closes the definition.
        context.prepare();
        writeBinaryCacheAttributes(context, out);
        writeBinaryLocation(context, out);
        writeBinaryPivotFields(context, out);
        writeBinaryAxisFields(true, context, out);
        writeBinaryAxisItems(true, context, out);
        writeBinaryAxisFields(false, context, out);
        writeBinaryAxisItems(false, context, out);
        writeBinaryPageFields(context, out);
        writeBinaryDataFields(context, out);
        writeBinaryFormats(context, out);
        writeBinaryStyleInfo(context, out);
        out.beginRecord(315);
        out.endRecord();
    }

    /**
     * Packs the table's boolean settings into three 32-bit words. After them come four bytes, four
     * ints, the name and the optional strings, each optional string signalled by a flag bit.
     * Several bits mean "off" rather than "on": no data drop-down, no drill, no data tips, no
     * headers, not published, not immersive, single field filters, field list not ascending and no
     * custom list sort.
     */
    private void writeBinaryCacheAttributes(
        CalcContext context, RecordWriter out)
        throws IOException {
        CalcContext.PivotTableStyle tableStyle =
            context.getTableStyle();
        int flags0 = 0;
        // Bit 0x10000 of the second word is always set, whatever the context holds.
        int flags1 = 0x10000;
        int flags2 = 0;

        // Data on rows is encoded as 1 for true and 2 for false, not as 0 and 1.
        byte dataOnRows = (byte) (context.isDataOnRows() ? 1 : 2);
        // These three values are cut to their low 8 bits by the byte cast. For example, a page
        // wrap of 300 is written as 44.
        byte pageWrap = (byte) context.getPageWrap();
        byte updatedVersion = (byte) context.getUpdatedVersion();
        byte minRefreshableVersion = (byte) context.getMinRefreshableVersion();

        int dataPosition = context.getDataPosition();
        int styleId = tableStyle.getStyleId();
        int chartFormat = context.getChartFormat();
        int cacheRecordCount = context.getCacheInfo().getCacheRecordCount();
        // The created version goes in the low byte. The byte cast sign-extends when it is OR-ed
        // into the int, so this holds only for versions 0 to 127. For example, 200 becomes
        // 0xFFFFFFC8 and sets bits 8 to 31 as well.
        flags0 = flags0 |
            (byte) context.getCreatedVersion();
        if (context.isShowItems()) {
            flags0 = flags0 | 256; // showItems = true
        }
        boolean fShowAll = ((flags0 & 512) != 0);
        if (context.isBinaryViewOption()) {
            flags0 = flags0 | 1024;
        }
        boolean showPartialRows = ((flags0 & 2048) != 0);
        if (false) {
            flags0 = flags0 | 4096;
        }
        boolean isCacheOut = ((flags0 & 8192) != 0);
        if (context.isShowMultipleLabel()) {
            flags0 = flags0 | 16384;
        }
        if (!context.isShowDataDropDown()) {
            flags0 = flags0 | 65536;
        }
        if (!context.isShowDrill()) {
            flags0 = flags0 | 1048576;
        }
        if (context.isPrintDrill()) {
            flags0 = flags0 | 2097152; // printDrill = true
        }
        if (context.isShowMemberPropertyTips()) {
            flags0 = flags0 | 4194304; // showMemberPropertyTips == true
        }
        if (!context.isShowDataTips()) {
            flags0 = flags0 | 8388608;
        }
        // Indent occupies bits 24 to 30. The mask keeps its low 7 bits after the cast, so indent 1
        // gives 0x01000000 and indent 130 is stored as 2.
        flags0 = flags0 |
            ((byte) context.getIndent() & 0x7F) << 24;
        if (!context.isShowHeaders()) {
            // Bit 31 is the negative int literal 0x80000000, set only when headers are hidden.
            flags0 = flags0 | 0x80000000; // showHeaders = false
        }

        String dataCaption = context.getDataCaption();
        String grandTotalCaption = context.getGrandTotalCaption();
        String errorCaption = context.getErrorCaption();
        String missingCaption = context.getMissingCaption();
        String pageStyle = context.getPageStyle();
        String tableStyleName = context.getPivotTableStyleName();
        String vacatedStyle = context.getVacatedStyle();
        String tag = context.getTag();
        String rowHeaderCaption = context.getRowHeaderCaption();
        String colHeaderCaption = context.getColHeaderCaption();

        boolean compact = ((flags1 & 1) != 0);
        boolean outline = ((flags1 & 2) != 0);
        if (context.isShowEmptyRow()) {
            flags1 = flags1 | 4; // showEmptyRow = true
        }
        if (context.isShowEmptyCol()) {
            flags1 = flags1 | 8; // showEmptyCol = true
        }
        if (context.isEnableWizard()) {
            flags1 = flags1 | 16; // enableWizard = true
        }
        if (context.isEnableDrill()) {
            flags1 = flags1 | 32; // enableDrill = true
        }
        if (context.isEnableFieldProperties()) {
            flags1 = flags1 | 64; // enableFieldProperties = true
        }
        if (context.isPreserveFormatting()) {
            flags1 = flags1 | 128; // preserveFormatting = true
        }
        if (context.isUseAutoFormatting()) {
            flags1 = flags1 | 256; // useAutoFormatting = true
        }
        if (context.isShowError()) {
            flags1 = flags1 | 512; // showError = true
        }
        if (context.isShowMissing()) {
            flags1 = flags1 | 1024; // showMissing = true
        }
        if (context.isPageOverThenDown()) {
            flags1 = flags1 | 2048; // pageOverThenDown = true
        }
        if (context.isSubtotalHiddenItems()) {
            flags1 = flags1 | 4096; // subTotalHiddenItems = true
        }
        if (context.isRowGrandTotals()) {
            flags1 = flags1 | 8192; // rowGrandTotals = true
        }
        if (context.isColGrandTotals()) {
            flags1 = flags1 | 16384;
        }
        if (context.isFieldPrintTitles()) {
            flags1 = flags1 | 32768;
        }
        if (context.isItemPrintTitles()) {
            flags1 = flags1 | 131072;
        }
        if (context.isMergeItem()) {
            flags1 = flags1 | 262144;
        }
        // Bits 0x80000 to 0x800000 record that the data caption, grand total caption, page style,
        // table style name and vacated style are present. Each present string is written after the
        // name, in that order.
        boolean fUserCaptionDataField = (dataCaption != null);
        if (fUserCaptionDataField) {
            flags1 = flags1 | 0x80000;
        }
        boolean fUserCaptionGTL = (grandTotalCaption != null);
        if (fUserCaptionGTL) {
            flags1 = flags1 | 0x100000;
        }
        boolean hasPageStyle = (pageStyle != null);
        if (hasPageStyle) {
            flags1 = flags1 | 0x200000;
        }
        boolean hasTableStyleName = (tableStyleName != null);
        if (hasTableStyleName) {
            flags1 = flags1 | 0x400000;
        }
        boolean hasVacatedStyle = (vacatedStyle != null);
        if (hasVacatedStyle) {
            flags1 = flags1 | 0x800000;
        }
        // The six apply flags take bits 0x1000000 to 0x20000000 in this order: number, font,
        // alignment, border, pattern, width/height. That differs from the order of the XML
        // attributes.
        if (context.isApplyNumberFormats()) {
            flags1 = flags1 | 0x1000000;
        }
        if (context.isApplyFontFormats()) {
            flags1 = flags1 | 0x2000000;
        }
        if (context.isApplyAlignmentFormats()) {
            flags1 = flags1 | 0x4000000;
        }
        if (context.isApplyBorderFormats()) {
            flags1 = flags1 | 0x8000000;
        }
        if (context.isApplyPatternFormats()) {
            flags1 = flags1 | 0x10000000;
        }
        if (context.isApplyWidthHeightFormats()) {
            flags1 = flags1 | 0x20000000;
        }

        boolean hasTag = (tag != null);
        if (hasTag) {
            flags1 = flags1 | 0x40000000;
        }
        if (context.isCompact()) {
            flags2 = flags2 | 1;
        }
        if (context.isOutline()) {
            flags2 = flags2 | 2;
        }
        if (context.isOutlineData()) {
            flags2 = flags2 | 4;
        }
        if (context.isCompactData()) {
            flags2 = flags2 | 8;
        }
        if (context.isGridDropZones()) {
            flags2 = flags2 | 16;
        }
        if (!context.isPublished()) {
            flags2 = flags2 | 32; // published = false
        }
        // The error and missing caption bits mark absence, so their strings are written only when
        // the bit is clear.
        boolean noErrorCaption = (errorCaption == null);
        if (noErrorCaption) {
            flags2 = flags2 | 64;
        }
        boolean noMissingCaption = (missingCaption == null);
        if (noMissingCaption) {
            flags2 = flags2 | 128;
        }
        if (!context.isImmersive()) {
            flags2 = flags2 | 256; // immersive = false
        }
        if (!context.isMultipleFieldFilters()) {
            flags2 = flags2 | 512; // multipleFieldFilters = false
        }
        boolean fUserCaptionRowHeader = (rowHeaderCaption != null);
        if (fUserCaptionRowHeader) {
            flags2 = flags2 | 1024;
        }
        boolean fUserCaptionColHeader = (colHeaderCaption != null);
        if (fUserCaptionColHeader) {
            flags2 = flags2 | 2048;
        }
        if (!context.isFieldListSortAscending()) {
            flags2 = flags2 | 4096;
        }
        if (!context.isCustomListSort()) {
            flags2 = flags2 | 16384;
        }

        // A style id of -1 is stored as 1, while the XML path passes -1 as the autoFormatId
        // default.
        if (styleId == -1) {
            styleId = 1;
        }
        // Record 280 holds the flag words first, then dataOnRows, pageWrap and the two version
        // bytes, then data position, style id, chart format and the cache record count.
        out.beginRecord(280);
        out.writeInt(flags0);
        out.writeInt(flags1);
        out.writeInt(flags2);
        out.writeByte(dataOnRows);
        out.writeByte(pageWrap);
        out.writeByte(updatedVersion);
        out.writeByte(minRefreshableVersion);

        out.writeInt(dataPosition);
        out.writeInt(styleId);
        out.writeInt(chartFormat);
        out.writeInt(cacheRecordCount);
        out.writeString(context.getName().toString());
        // optional strings follow in the order of their presence flags
        if (fUserCaptionDataField) {
            out.writeString(dataCaption);
        }
        if (fUserCaptionGTL) {
            out.writeString(grandTotalCaption);
        }
        if (!noErrorCaption) {
            out.writeString(errorCaption);
        }
        if (!noMissingCaption) {
            out.writeString(missingCaption);
        }
        if (hasPageStyle) {
            out.writeString(pageStyle);
        }
        if (hasTableStyleName) {
            out.writeString(tableStyleName);
        }
        if (hasVacatedStyle) {
            out.writeString(vacatedStyle);
        }
        if (hasTag) {
            out.writeString(tag);
        }
        // The column header caption is written before the row header caption even though its flag
        // bit is higher, and a reader of record 280 depends on this order.
        if (fUserCaptionColHeader) {
            out.writeString(colHeaderCaption);
        }
        if (fUserCaptionRowHeader) {
            out.writeString(rowHeaderCaption);
        }
        out.endRecord();
    }

    /**
     * Writes record 314 with the range corners in first row, first column, last row, last column
     * order. It then writes the header row, data row and data column from getRowStart, getRowEnd
     * and getColStart, followed by the two page counts.
     */
    private void writeBinaryLocation(
        CalcContext context, RecordWriter out)
        throws IOException {
        CellRange loc = context.getLocation();
        int location0 = loc.getFirstRow();
        int location1 = loc.getFirstCol();
        int location2 = loc.getLastRow();
        int location3 = loc.getLastCol();
        int firstHeaderRowIndex = context.getRowStart();
        int firstDataRowIndex = context.getRowEnd();
        int firstDataColIndex = context.getColStart();
        int rowPageCount = context.getRowPageCount();
        int colPageCount = context.getColPageCount();
        // The header row is clamped so it never comes after the data row. For example, a row start
        // of 3 and a row end of 2 writes 2 for both.
        if (firstHeaderRowIndex > firstDataRowIndex) {
            firstHeaderRowIndex = firstDataRowIndex;
        }
        out.beginRecord(314);
        out.writeInt(location0);
        out.writeInt(location1);
        out.writeInt(location2);
        out.writeInt(location3);
        out.writeInt(firstHeaderRowIndex);
        out.writeInt(firstDataRowIndex);
        out.writeInt(firstDataColIndex);
        out.writeInt(rowPageCount);
        out.writeInt(colPageCount);
        out.endRecord();
        // The empty record 313 always follows the location record.
        out.beginRecord(313);
        out.endRecord();
    }

    private void writeBinaryPivotFields(
        CalcContext context, RecordWriter out)
        throws IOException {
        // Record 287 carries the field count and is written even when it is 0. It is followed by
        // each field's own records and the empty closing record 288.
        int fieldCount = context.getPivotFieldCount();
        out.beginRecord(287);
        out.writeInt(fieldCount);
        out.endRecord();
        PivotFieldSerializer writer = new PivotFieldSerializer();
        for (int i = 0; i < fieldCount; i++) {
            writer.writeFieldBinary(context.getPivotField(i), out);
        }
        out.beginRecord(288);
        out.endRecord();
    }

    /**
     * Row fields use records 309 and 310, and column fields use 311 and 312. Field indexes are
     * written raw, with none of the -1 default handling the XML path passes. Nothing is written
     * when the axis has no fields.
     */
    private void writeBinaryAxisFields(boolean isRow, CalcContext context, RecordWriter out)
        throws IOException {
        PivotTable axis = isRow ? context.getRowFields() : context.getColFields();
        int count = axis.getFieldCount();
        if (((count > 0))) {
            int rwField = count;
            // write the field indexes
            if (isRow)
                out.beginRecord(309);
            else
                out.beginRecord(311);
            out.writeInt(count);
            for (int i = 0; i < count; i++) {
                CellRef fld = axis.getField(i);
                out.writeInt(fld.getIndex());
            }
            out.endRecord();
            // write the closing record
            if (isRow)
                out.beginRecord(310);
            else
                out.beginRecord(312);
            out.endRecord();
        }
    }

    /**
     * Writes a header record carrying the item count (299 for rows, 301 for columns). For each
     * item it writes record 297, then optionally the 388 and 389 records holding the resolved
     * indexes, then the closing record 298. The section ends with record 300 or 302.
     */
    private void writeBinaryAxisItems(boolean isRow, CalcContext context, RecordWriter out)
        throws IOException {
        PivotTable axis = isRow ? context.getRowFields() : context.getColFields();
        int fieldCount = axis.getFieldCount();
        int itemCount = axis.getItemCount();
        if (itemCount == 0) {
            return;
        }
        if (isRow)
            out.beginRecord(299);
        else
            out.beginRecord(301);
        out.writeInt(itemCount);
        out.endRecord();
        for (int row = 0; row < itemCount; row++) {
            CellNode cellNode = axis.getRun(row);
            int colIndex = cellNode.getColumnIndex();
            int idxFirst = colIndex;
            short nodeType = cellNode.getType();
            int idxLim = fieldCount;
            int iVal = cellNode.getOrdinalValue();
            int iCnt = 0;
            for (int index = idxFirst; index < idxLim; index++) {
                int item = cellNode.resolveIndex(index, axis.getField(idxFirst));
                // Unlike the XML path, which writes -5 as 1048832, both -1 and -5 are dropped here
                // and left out of iCnt.
                if (item == -1 || item == -5) {
                    continue;
                }
                iCnt++;
            }
            // The do/while(false) runs once, so the break below can skip the index list records
            // while still reaching the closing record 298.
            do {
                out.beginRecord(297);
                // The column index and node type are written as 16-bit values.
                out.writeShort(colIndex);
                out.writeShort(nodeType);
                out.writeInt(iCnt);
                out.writeInt(iVal);
                out.endRecord();
                // The 388 and 389 records are left out when the axis has no fields or no index
                // survived the filter.
                if (!(((fieldCount > 0)) && (iCnt > 0))) break;
                out.beginRecord(388);
                // This pass must apply the same filter as the counting pass, because iCnt in
                // record 297 announces how many ints record 388 holds. For example, if positions 1
                // and 2 resolve to 4 and -5, iCnt is 1 and only 4 is written.
                for (int index = idxFirst; index < idxLim; index++) {
                    int item = cellNode.resolveIndex(index, axis.getField(idxFirst));
                    if (item != -1 && item != -5) {
                        out.writeInt(item);
                    } else {
                        int skipped = -1;
                    }
                }
                out.endRecord();
                out.beginRecord(389);
                out.endRecord();
            } while (false);
            out.beginRecord(298);
            out.endRecord();
        }
        if (isRow)
            out.beginRecord(300);
        else
            out.beginRecord(302);
        out.endRecord();
    }

    /**
     * Writes record 291 with the count, then for each page field a 289 record and a closing 290,
     * and finally 292. Nothing is written when there are no page fields.
     */
    private void writeBinaryPageFields(CalcContext context, RecordWriter out)
        throws IOException {
        ListCriterion pageFields = context.getPageFields();
        int count = pageFields.size();
        if (count > 0) {
            out.beginRecord(291);
            out.writeInt(count);
            out.endRecord();
            for (int i = 0; i < count; i++) {
                PivotField2 pageField = (PivotField2) pageFields.get(i);
                String name = pageField.getLabelText();
                String cap = pageField.getCaptionText();
                int fld = pageField.getFieldIndex();
                int selected = pageField.getSelectedIndex();
                int group = pageField.getGroupIndex();
                byte bFlags = 0;
                do {
                    boolean fHasName = (name != null);
                    boolean fHasCap = (cap != null);
                    // Bit 1 of the flag byte marks a name and bit 2 a caption. The strings follow
                    // the byte in that order, only when their bit is set.
                    bFlags |= ((fHasName) ? 1 : 0);
                    bFlags |= ((fHasCap) ? 2 : 0);
                    out.beginRecord(289);
                    out.writeInt(fld);
                    // A selected index of -1 is written as 1048830. The group index is written
                    // raw, where XML passes -1 as its default.
                    out.writeInt((selected == -1 ? 1048830 : selected));
                    out.writeInt(group);
                    out.writeByte(bFlags);
                    if (fHasName) {
                        out.writeString(name);
                    }
                    if (fHasCap) {
                        out.writeString(cap);
                    }
                    out.endRecord();
                } while (false);
                out.beginRecord(290);
                out.endRecord();
            }
            out.beginRecord(292);
            out.endRecord();
        }
    }

    /**
     * Writes record 295 with the count, then for each field a 293 record and a closing 294, and
     * finally 296. Unlike XML, the name is not sanitized here, function and position codes are
     * written even when 0, and the base item is written without the -1/-2 mapping.
     */
    private void writeBinaryDataFields(CalcContext context, RecordWriter out)
        throws IOException {
        ItemRangeCalc dataFields = context.getDataFields();
        int count = dataFields.size();
        if (((count > 0))) {
            out.beginRecord(295);
            out.writeInt(count);
            out.endRecord();
            for (int i = 0; i < count; i++) {
                PivotDataField dataField = (PivotDataField) dataFields.get(i);
                String name = dataField.getDisplayName(true).toString();
                int fld = dataField.getFieldIndex();
                int funcCode = dataField.getTypeCode();
                int posCode = dataField.getIndexPositionCode();
                int baseIndex = dataField.getParentNewIndex();
                int baseItem = dataField.getGroupNewIndex();
                int numberHeaderFormat = dataField.getNumberFormat() != null ?
                    dataField.getNumberFormat().getLegacyNewIndex() : 0;
                do {
                    boolean fHasName = (name != null);
                    byte bFlags = 0;
                    // Bit 1 of the flag byte marks that the display name string follows the fixed
                    // fields.
                    bFlags |= ((fHasName) ? 1 : 0);
                    out.beginRecord(293);
                    out.writeInt(fld);
                    out.writeInt(funcCode);
                    out.writeInt(posCode);
                    out.writeInt(baseIndex);
                    out.writeInt(baseItem);
                    out.writeInt(numberHeaderFormat);
                    out.writeByte(bFlags);
                    if (fHasName) {
                        out.writeString(name);
                    }
                    out.endRecord();
                } while (false);
                out.beginRecord(294);
                out.endRecord();
            }
            out.beginRecord(296);
            out.endRecord();
        }
    }

    private void writeBinaryFormats(CalcContext context, RecordWriter out)
                throws IOException {
        // Uses the same count and the same growing-bound scan as writeFormats, with record 305 as
        // the count header and 306 as the closing record.
        int formatCount = countFormats(context);
        if (formatCount == 0)
            return;

        out.beginRecord(305);
        out.writeInt(formatCount);
        out.endRecord();

        for (int i = 0; i < formatCount; i++) {
            Selection selection = context.getSelection(i);
            selection.getType();
            PivotFieldSettings settings = (PivotFieldSettings) selection.getInfo();
            boolean valid = !(settings.isFiltered()
                    || !(settings.isNumberFormatted()
                        || settings.isBorderFormatted()
                        || settings.isFontFormatted()
                        || settings.isFillFormatted()
                        || settings.isAlignmentFormatted()));
            if (!valid) {
                formatCount++;
                continue;
            }

            int formatIndex = styles.indexOf(settings);
            // Each format is record 303, holding the short value 1 and the style index, then its
            // pivot area records, then the empty record 304.
            out.beginRecord(303);
            out.writeShort(1);
            out.writeInt(formatIndex);
            out.endRecord();
            new PivotAreaWriter().write(context.getPivotArea(i), out);
            out.beginRecord(304);
            out.endRecord();
        }

        out.beginRecord(306);
        out.endRecord();
    }

    private void writeBinaryStyleInfo(CalcContext context, RecordWriter out)
        throws IOException {

        CharSink styleInfo = context.getTableStyleInfo();
        String name = null;
        if (styleInfo != null) {
            name = styleInfo.toString();
        }
        // The flags come from a constant that ignores the context: 0x32 is 0x20 | 0x10 | 0x02. The
        // bits the locals call fIsPT10, fShowLastColumn and fShowColHeaders are set, while row
        // headers and both stripe bits are clear. The 16-bit flags and the style name go into
        // record 513.
        int flags0 = 0x32;
        boolean fShowRowHeaders = ((flags0 & 1) != 0);
        boolean fShowColHeaders = ((flags0 & 2) != 0);
        boolean fShowRowStripes = ((flags0 & 4) != 0);
        boolean fShowColStripes = ((flags0 & 8) != 0);
        boolean fShowLastColumn = ((flags0 & 16) != 0);
        boolean fIsPT10 = ((flags0 & 32) != 0);
        out.beginRecord(513);
        out.writeShort(flags0);
        out.writeRawString(name);
        out.endRecord();
    }
}
