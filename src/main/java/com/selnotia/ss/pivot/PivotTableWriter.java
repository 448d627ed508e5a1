/*
 * Turns a pivot table model into either a SpreadsheetML pivotTableDefinition XML part or a run of
 * binary records. Both public entry points first call prepareWrite on the pivot, then walk its
 * sections in a fixed order: table attributes, location, pivot fields, row and column fields with
 * their item runs, page fields, data fields, formats, hierarchies, filters and extensions. In XML
 * each section becomes an element with a count attribute and children. In binary it becomes a
 * begin record, child records and an end record. Per-field and per-area output goes to
 * PivotFieldWriter and PivotAreaWriter, and format keys are interned into the passed workbook or
 * style table, which changes that object as a side effect.
 */
package com.selnotia.ss.pivot;

import com.selnotia.enums.PivotScope;
import com.selnotia.enums.PivotTopNType;
import com.selnotia.rules.DynamicFilterType;
import com.selnotia.spreadsheet.Bounds;
import com.selnotia.spreadsheet.OoxmlPartBase;
import com.selnotia.spreadsheet.RecordWriter;
import com.selnotia.spreadsheet.RichTextWriter;
import com.selnotia.spreadsheet.StyleTable;
import com.selnotia.spreadsheet.TableStyle;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.XlsException;
import com.selnotia.util.XmlWriter;

import java.io.IOException;
import java.io.StringWriter;
import java.util.List;

/**
 * Write a PIVOT table in OOXML format or as binary records.
 */
public class PivotTableWriter {
    /**
     * Constructor
     * @param workbook the workbook being written
     */
    public PivotTableWriter(OoxmlPartBase workbook) {
    }

    /**
     * Write a pivot table definition element into a XML.
     * @param workbook A {@link RichTextWriter} instance.
     * @param pivot A {@link PivotTable2} instance.
     * @param stringWriter A java string writer.
     * @throws IOException when the stream could not be written.
     * @throws XlsException when the pivot table could not be written.
     */
    public void writeXml(RichTextWriter workbook, PivotTable2 pivot, StringWriter stringWriter) throws IOException, XlsException {
        // The writer appends to the caller's StringWriter. When this method returns, the buffer
        // holds the whole part, and nothing is flushed or closed here.
        XmlWriter xmlWriter = new XmlWriter(stringWriter);
        xmlWriter.writeRaw("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        // This root element stays open until the final endElement. Every section below writes into
        // it, so table attributes must come before the first child element.
        xmlWriter.startElement("pivotTableDefinition");
        xmlWriter.writeRawAttribute("xmlns", "http://schemas.openxmlformats.org/spreadsheetml/2006/main");
        xmlWriter.writeRawAttribute("xmlns:r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
        // prepareWrite runs before any getter is read. Both this method and writeBinary call it
        // first, and every later section reads the state it prepares.
        pivot.prepareWrite();
        // Attributes go on the still-open pivotTableDefinition element, so this call has to stay
        // ahead of writeLocation, which opens the first child.
        writeTableAttributes(pivot, xmlWriter);
        // The child calls below follow the child order of the SpreadsheetML pivotTableDefinition
        // sequence: location, fields, row then column axes, pages, data, formats, conditional
        // formats, hierarchies, style info, filters and extLst. Reordering them would produce a
        // part that fails schema order.
        writeLocation(pivot, xmlWriter);
        writePivotFields(workbook, pivot, xmlWriter);
        // Row fields and row items are written as a pair, then the column pair. Each pair uses the
        // same axis object and reads it through the isRow flag.
        writeAxisFields(true, pivot, xmlWriter);
        writeAxisItems(true, pivot, xmlWriter);
        writeAxisFields(false, pivot, xmlWriter);
        writeAxisItems(false, pivot, xmlWriter);
        writePageFields(pivot, xmlWriter);
        writeDataFields(workbook, pivot, xmlWriter);
        writeFormats(workbook, pivot, xmlWriter);
        writeConditionalFormats(workbook, pivot, xmlWriter);
        writePivotHierarchies(pivot, xmlWriter);
        writeStyleInfo(workbook, pivot, xmlWriter);
        writeFilters(workbook, pivot, xmlWriter);
        writeExtensions(workbook, pivot, xmlWriter);
        xmlWriter.endElement();
    }

    /**
     * Writes the formats element for entries that are not editable and that carry at least one
     * kind of format. Editable entries go to writeConditionalFormats instead. Each written format
     * gets a dxfId interned in the workbook plus the pivot area at the same index.
     */
    private void writeFormats(RichTextWriter workbook, PivotTable2 pivot, XmlWriter xmlWriter) {
        // 0. Is there any ?
        int count = countFormats(pivot);
        // When nothing qualifies, the element is left out entirely and no empty formats tag is
        // written.
        if (count==0)
            return;

        // 1. Write tag
        xmlWriter.startElement("formats");
        // The count is the number of qualifying entries, not getFormatCount. The loop below writes
        // exactly that many format children.
        xmlWriter.writeRawAttribute("count", String.valueOf(count));

        // 2. Write values
        for (int i = 0; i < count; ++i) {
            PivotItem2 item = pivot.getPivotItem(i);
            // load is called before getField, as in both count methods, so the item's field is
            // populated before its format flags are tested.
            item.load();
            PivotField2 field = item.getField();
            // This skip test is the exact negation of the test in countFormats. The two must stay
            // in step, or the count attribute will not match the number of children written.
            if (field.isEditable() || (!field.hasFontFormat() && !field.hasBorderFormat()
                && !field.hasFillFormat() && !field.hasAlignmentFormat() && !field.hasNumberFormat())) {
                count++;
                continue;
            }
            xmlWriter.startElement("format");
            // internKey returns the workbook's index for this format, registering it if needed.
            // That index becomes dxfId, so the workbook's style list is changed as a side effect.
            xmlWriter.writeRawAttribute("dxfId", String.valueOf(workbook.internKey(field.getFormat())));
            // The area is looked up with the same index i as the pivot item, so areas and items
            // are paired by position. A new PivotAreaWriter is created for each format.
            new PivotAreaWriter().writePivotArea(pivot.getArea(i), xmlWriter);
            xmlWriter.endElement();
        }
        xmlWriter.endElement();
    }

    /**
     * Writes conditionalFormats for the editable entries, the same ones countConditionalFormats
     * counts. Each one becomes a conditionalFormat with priority, an optional scope and type, and
     * a single pivot area.
     */
    private void writeConditionalFormats(OoxmlPartBase workbook, PivotTable2 pivot, XmlWriter xmlWriter) {
        // 0. Is there any ?
        int count = countConditionalFormats(pivot);
        if (count==0)
            return;

        // 1. Write tag
        xmlWriter.startElement("conditionalFormats");
        xmlWriter.writeRawAttribute("count", String.valueOf(count));

        // 2. Write values
        for (int i = 0; i < count; ++i) {
            PivotItem2 item = pivot.getPivotItem(i);
            item.load();
            PivotField2 field = item.getField();
            // This is the inverse of the countConditionalFormats test, which keeps the count
            // attribute and the number of children equal.
            if (!field.isEditable()) {
                count++;
                continue;
            }
            xmlWriter.startElement("conditionalFormat");
            // priority, scope and topNType are read straight from public fields of the field
            // rather than through getters.
            int priority = field.priority;
            PivotScope scope = field.scope;
            PivotTopNType topN = field.topNType;
            // scope is left out when it is selection, and type is left out when it is none. Both
            // are written through String.valueOf, so the attribute value is the enum constant's
            // string form.
            if (scope != PivotScope.selection)
                // only write when it's changed
                xmlWriter.writeRawAttribute("scope", String.valueOf(scope));
            if (topN != PivotTopNType.none)
                // only write when it's changed
                xmlWriter.writeRawAttribute("type", String.valueOf(topN));
            // priority is always written, with no default check.
            xmlWriter.writeRawAttribute("priority", String.valueOf(priority));
            // write pivotAreas
            xmlWriter.startElement("pivotAreas");
            // Each conditional format carries exactly one area, so this count is fixed at 1 to
            // match the single writePivotArea call below.
            xmlWriter.writeRawAttribute("count", "1");
            PivotAreaWriter areaWriter = new PivotAreaWriter();
            areaWriter.writePivotArea(pivot.getArea(i), xmlWriter);
            xmlWriter.endElement();
            // The first endElement closes pivotAreas and the second closes conditionalFormat.
            xmlWriter.endElement();
        }
        xmlWriter.endElement();
    }

    /*
     * Counts the formats of the pivot table that are conditional formats.
     */
    private int countConditionalFormats(PivotTable2 pivot) {
        // The loop scans every entry the pivot reports and counts those whose field is editable. A
        // zero format count returns 0 before any item is loaded.
        int pivotFormularCount = pivot.getFormatCount(), count = 0;
        if (pivotFormularCount==0)
            return 0;
        for (int i = 0; i < pivotFormularCount; ++i) {
            PivotItem2 item = pivot.getPivotItem(i);
            // load is needed before getField. Calling it here as well means counting can run
            // before writing without depending on earlier loads.
            item.load();
            PivotField2 field = item.getField();
            if (field.isEditable())
                count++;
        }
        return count;
    }

    /*
     * Counts the formats of the pivot table that are not conditional formats
     * and carry some formatting.
     */
    public static int countFormats(PivotTable2 pivot) {
        // Unlike countConditionalFormats, this method is public and static. writeBinaryFormats
        // calls it too, so the XML and binary outputs agree on the count.
        int pivotFormularCount = pivot.getFormatCount(), count = 0;
        if (pivotFormularCount==0)
            return 0;
        for (int i = 0; i < pivotFormularCount; ++i) {
            PivotItem2 item = pivot.getPivotItem(i);
            item.load();
            PivotField2 field = item.getField();
            // An entry counts only if it is not editable and has at least one of the font, border,
            // fill, alignment or number formats. An entry with none of them is dropped from both
            // the count and the output.
            if (!field.isEditable() && (field.hasFontFormat() || field.hasBorderFormat()
                || field.hasFillFormat() || field.hasAlignmentFormat() || field.hasNumberFormat())) {
                count++;
            }
        }
        return count;
    }

    private void writeTableAttributes(PivotTable2 pivot, XmlWriter xmlWriter) {
        // name and cacheId are always written, while most of the following attributes use the
        // IfChanged writers, which take the value followed by its default.
        xmlWriter.writeStringAttribute("name", pivot.getName());
        // cacheId is a nullable Integer on the cache info. It is unboxed only after the null check
        // below.
        Integer cacheId = pivot.getCacheInfo().cacheId;
        // A missing cache id is written as the id of the cache the table shows, because cacheId
        // is a required attribute of pivotTableDefinition.
        xmlWriter.writeRawAttribute("cacheId",
            String.valueOf(cacheId != null ? cacheId .intValue() : pivot.getCacheInfo().getDefaultCacheId()));
        xmlWriter.writeBooleanAttributeIfChanged("dataOnRows",
            pivot.isDataOnRows(), false);
        xmlWriter.writeIntAttributeIfChanged("dataPosition",
            pivot.getDataPosition(), -1);
        xmlWriter.writeIntAttributeIfChanged("autoFormatId",
            pivot.getAutoFormatId(), -1);
        // The six apply*Formats flags are always written as 1 or 0, unlike the surrounding boolean
        // attributes, which go through writeBooleanAttributeIfChanged with a default.
        xmlWriter.writeRawAttribute("applyNumberFormats",
            pivot.isApplyNumberFormats() ? "1" : "0");
        xmlWriter.writeRawAttribute("applyBorderFormats",
            pivot.isApplyBorderFormats() ? "1" : "0");
        xmlWriter.writeRawAttribute("applyFontFormats",
            pivot.isApplyFontFormats() ? "1" : "0");
        xmlWriter.writeRawAttribute("applyPatternFormats",
            pivot.isApplyPatternFormats() ? "1" : "0");
        xmlWriter.writeRawAttribute("applyAlignmentFormats",
            pivot.isApplyAlignmentFormats() ? "1" : "0");
        xmlWriter.writeRawAttribute("applyWidthHeightFormats",
            pivot.isApplyWidthHeightFormats() ? "1" : "0");
        xmlWriter.writeStringAttributeIfChanged("dataCaption",
            pivot.getDataCaption(), null);
        // The null check comes before escapeXml, so the escaper only ever gets a non-null caption.
        // The same guard is repeated for the error, missing, row header and column header
        // captions.
        if (pivot.getGrandTotalCaption() != null)
            xmlWriter.writeStringAttributeIfChanged("grandTotalCaption",
                RichTextWriter.escapeXml(pivot.getGrandTotalCaption()), null);
        if (pivot.getErrorCaption() != null)
            xmlWriter.writeStringAttributeIfChanged("errorCaption",
                RichTextWriter.escapeXml(pivot.getErrorCaption()), null);
        xmlWriter.writeBooleanAttributeIfChanged("showError",
            pivot.isShowError(), false);
        if (pivot.getMissingCaption() != null)
            xmlWriter.writeStringAttributeIfChanged("missingCaption",
                RichTextWriter.escapeXml(pivot.getMissingCaption()), null);
        // Unlike most flags here, showMissing defaults to true, so it is written only when the
        // pivot turns it off.
        xmlWriter.writeBooleanAttributeIfChanged("showMissing",
            pivot.isShowMissing(), true);
        xmlWriter.writeStringAttributeIfChanged("pageStyle",
            pivot.getPageStyle(), null);
        xmlWriter.writeStringAttributeIfChanged("pivotTableStyle",
            pivot.getPivotTableStyle(), null);
        xmlWriter.writeStringAttributeIfChanged("vacatedStyle",
            pivot.getVacatedStyle(), null);
        xmlWriter.writeStringAttributeIfChanged("tag",
            pivot.getTag(), null);
        xmlWriter.writeIntAttributeIfChanged("updatedVersion",
            pivot.getUpdatedVersion(), 0);
        xmlWriter.writeIntAttributeIfChanged("minRefreshableVersion",
            pivot.getMinRefreshableVersion(), 0);
        xmlWriter.writeBooleanAttributeIfChanged("showItems",
            pivot.isShowItems(), true);
        xmlWriter.writeBooleanAttributeIfChanged("showMultipleLabel",
            pivot.isShowMultipleLabel(), true);
        xmlWriter.writeBooleanAttributeIfChanged("showDataDropDown",
            pivot.isShowDataDropDown(), true);
        xmlWriter.writeBooleanAttributeIfChanged("showDrill",
            pivot.isShowDrill(), true);
        xmlWriter.writeBooleanAttributeIfChanged("printDrill",
            pivot.isPrintDrill(), false);
        xmlWriter.writeBooleanAttributeIfChanged("showMemberPropertyTips",
            pivot.isShowMemberPropertyTips(), true);
        xmlWriter.writeBooleanAttributeIfChanged("showDataTips",
            pivot.isShowDataTips(), true);
        xmlWriter.writeBooleanAttributeIfChanged("enableWizard",
            pivot.isEnableWizard(), true);
        xmlWriter.writeBooleanAttributeIfChanged("enableDrill",
            pivot.isEnableDrill(), true);
        xmlWriter.writeBooleanAttributeIfChanged("enableFieldProperties",
            pivot.isEnableFieldProperties(), true);
        xmlWriter.writeBooleanAttributeIfChanged("preserveFormatting",
            pivot.isPreserveFormatting(), true);
        xmlWriter.writeBooleanAttributeIfChanged("useAutoFormatting",
            pivot.isUseAutoFormatting(), false);
        xmlWriter.writeIntAttributeIfChanged("pageWrap",
            pivot.getPageWrap(), 0);
        xmlWriter.writeBooleanAttributeIfChanged("pageOverThenDown",
            pivot.isPageOverThenDown(), false);
        xmlWriter.writeBooleanAttributeIfChanged("subtotalHiddenItems",
            pivot.isSubtotalHiddenItems(), false);
        xmlWriter.writeBooleanAttributeIfChanged("rowGrandTotals",
            pivot.isRowGrandTotals(), true);
        xmlWriter.writeBooleanAttributeIfChanged("colGrandTotals",
            pivot.isColGrandTotals(), true);
        xmlWriter.writeBooleanAttributeIfChanged("fieldPrintTitles",
            pivot.isFieldPrintTitles(), false);
        xmlWriter.writeBooleanAttributeIfChanged("itemPrintTitles",
            pivot.isItemPrintTitles(), false);
        xmlWriter.writeBooleanAttributeIfChanged("mergeItem",
            pivot.isMergeItem(), false);
        xmlWriter.writeBooleanAttributeIfChanged("showDropZones",
            pivot.isShowDropZones(), true);
        xmlWriter.writeIntAttributeIfChanged("createdVersion",
            pivot.getCreatedVersion(), 0);
        // indent defaults to 1, not 0, so an indent of 1 writes nothing and an indent of 0 writes
        // indent="0".
        xmlWriter.writeIntAttributeIfChanged("indent",
            pivot.getIndent(), 1);
        xmlWriter.writeBooleanAttributeIfChanged("showEmptyRow",
            pivot.isShowEmptyRow(), false);
        xmlWriter.writeBooleanAttributeIfChanged("showEmptyCol",
            pivot.isShowEmptyCol(), false);
        xmlWriter.writeBooleanAttributeIfChanged("showHeaders",
            pivot.isShowHeaders(), true);
        xmlWriter.writeBooleanAttributeIfChanged("compact",
            pivot.isCompact(), true);
        xmlWriter.writeBooleanAttributeIfChanged("outline",
            pivot.isOutline(), false);
        xmlWriter.writeBooleanAttributeIfChanged("outlineData",
            pivot.isOutlineData(), false);
        xmlWriter.writeBooleanAttributeIfChanged("compactData",
            pivot.isCompactData(), true);
        xmlWriter.writeBooleanAttributeIfChanged("published",
            pivot.isPublished(), false);
        xmlWriter.writeBooleanAttributeIfChanged("gridDropZones",
            pivot.isGridDropZones(), false);
        xmlWriter.writeBooleanAttributeIfChanged("immersive",
            pivot.isImmersive(), true);
        xmlWriter.writeBooleanAttributeIfChanged("multipleFieldFilters",
            pivot.isMultipleFieldFilters(), true);
        xmlWriter.writeIntAttributeIfChanged("chartFormat",
            pivot.getChartFormat(), 0);
        if (pivot.getRowHeaderCaption() != null)
            xmlWriter.writeStringAttributeIfChanged("rowHeaderCaption",
                RichTextWriter.escapeXml(pivot.getRowHeaderCaption()), null);
        if (pivot.getColHeaderCaption() != null)
            xmlWriter.writeStringAttributeIfChanged("colHeaderCaption",
                RichTextWriter.escapeXml(pivot.getColHeaderCaption()), null);
        xmlWriter.writeBooleanAttributeIfChanged("fieldListSortAscending",
            pivot.isFieldListSortAscending(), false);
        xmlWriter.writeBooleanAttributeIfChanged("customListSort",
            pivot.isCustomListSort(), true);
    }

    /**
     * Writes the location element: the table range as ref, plus header and data positions given
     * relative to that range.
     */
    private void writeLocation(PivotTable2 pivot, XmlWriter xmlWriter) {
        xmlWriter.startElement("location");
        // ref is the Bounds string form of the location. The data column below is computed from
        // the same object's first column.
        xmlWriter.writeRawAttribute("ref", pivot.getLocation().toString());
        xmlWriter.writeRawIntAttribute("firstHeaderRow",
            pivot.getFirstHeaderRow());
        xmlWriter.writeRawIntAttribute("firstDataRow", pivot.getFirstDataRowOffset());
        // For example, a location starting at column 3 with the first data column at 5 gives
        // firstDataCol 2.
        int firstDataCol = pivot.getFirstDataCol() - pivot.getLocation().getFirstCol();
        // The data row and column are offsets from the first cell of ref. A negative first data
        // column is written as 0, so -1 becomes 0.
        if (firstDataCol<0)
            firstDataCol = 0;
        xmlWriter.writeRawIntAttribute("firstDataCol", firstDataCol);
        // The page counts are left out when they are 0.
        xmlWriter.writeIntAttributeIfChanged("rowPageCount", pivot.getRowPageCount(), 0);
        xmlWriter.writeIntAttributeIfChanged("colPageCount", pivot.getColPageCount(), 0);
        xmlWriter.endElement();
    }

    /**
     * Writes one pivotHierarchy per entry of getHierarchies. Each element gets an attribute only
     * when its flag is in the non-default state.
     */
    private void writePivotHierarchies(PivotTable2 pivot, XmlWriter xmlWriter) throws IOException, XlsException {
        int count = pivot.getHierarchies().size();
        // An empty list means no pivotHierarchies element at all.
        if (count<=0)
            return;

        xmlWriter.openElement("pivotHierarchies");
        xmlWriter.writeIntAttribute("count", count);
        for (PivotFlags flags : pivot.getHierarchies()) {
            xmlWriter.openElement("pivotHierarchy");
            // Each attribute is written only inside its own non-default branch, so the written
            // value is fixed. dragToRow, dragToCol and dragToPage can only be written as 0, and
            // dragToData only as 1. The mapping is visible to dragToRow, enabled to dragToCol,
            // sortable to dragToPage and hidden to dragToData.
            if (!flags.visible)
                xmlWriter.writeStringAttribute("dragToRow", flags.visible ? "1" : "0");
            if (!flags.enabled)
                xmlWriter.writeStringAttribute("dragToCol", flags.enabled ? "1" : "0");
            if (!flags.sortable)
                xmlWriter.writeStringAttribute("dragToPage", flags.sortable ? "1" : "0");
            if (flags.hidden)
                xmlWriter.writeStringAttribute("dragToData", flags.hidden ? "1" : "0");
            // closeElement ends one pivotHierarchy. The closeElement after the loop ends the
            // pivotHierarchies wrapper.
            xmlWriter.closeElement();
        }
        xmlWriter.closeElement();
    }

    /**
     * Writes pivotFields with one child per pivot field, in getPivotField order. Axis, page and
     * data field entries elsewhere point back to these positions.
     */
    private void writePivotFields(RichTextWriter workbook, PivotTable2 pivot, XmlWriter xmlWriter) throws IOException, XlsException {
        int count = pivot.getPivotFieldCount();
        if (count<=0)
            return;

        // 1. Write tag
        xmlWriter.startElement("pivotFields");
        xmlWriter.writeRawAttribute("count", String.valueOf(count));

        // 2. Write values
        PivotFieldWriter writer = new PivotFieldWriter();
        for (int i = 0; i < count; ++i) {
            writer.writePivotField(workbook, pivot.getPivotField(i), xmlWriter);
        }
        xmlWriter.endElement();
    }

    /**
     * Writes rowFields or colFields, depending on isRow, as a list of field elements whose x
     * attribute is the node's new index.
     */
    private void writeAxisFields(boolean isRow, PivotTable2 pivot, XmlWriter xmlWriter) {
        PivotFieldAxis axis = isRow ? pivot.getRowFields() : pivot.getColFields();

        // 0. Is there any ?
        int count = axis.getFieldCount();
        if (count<=0)
            return;

        // 1. Write tag
        xmlWriter.startElement(isRow ? "rowFields" : "colFields");
        xmlWriter.writeRawAttribute("count", String.valueOf(count));

        // 2. Write values
        for (int i = 0; i < count; ++i) {
            PivotNodeBase node = axis.getField(i);
            xmlWriter.startElement("field");
            // An index of -1 leaves out the x attribute, so that field element has no attributes.
            xmlWriter.writeIntAttributeIfChanged("x", node.getNewIndex(), -1);
            xmlWriter.endElement();
        }
        xmlWriter.endElement();
    }

    /**
     * Writes rowItems or colItems. Each run from the axis becomes an i element, whose x children
     * hold resolved item indexes for the axis fields from the run's start column to the last
     * field.
     */
    private void writeAxisItems(boolean isRow, PivotTable2 pivot, XmlWriter xmlWriter) {
        PivotFieldAxis axis = isRow ? pivot.getRowFields() : pivot.getColFields();
        int itemSize = axis.getFieldCount();
        // The element depends on the run count, not the field count. An axis with fields but no
        // runs writes no items element.
        int count = axis.getRunCount();
        if (count==0)
            return;

        xmlWriter.startElement(isRow ? "rowItems" : "colItems");
        xmlWriter.writeRawAttribute("count", String.valueOf(count));
        for (int i = 0; i < count; ++i) {
            xmlWriter.startElement("i");
            CellNode item = axis.getRun(i);
            // attributes
            short itemType = item.getType();
            // A type of 0 leaves out t, so itemTypeName is only reached with non-zero types.
            if (itemType!=0)
                xmlWriter.writeRawAttribute("t", itemTypeName(itemType));
            // getColumnIndex is written as r and is also where the inner loop starts. A run with
            // r=1 on a three-field axis therefore writes x children only for fields 1 and 2.
            int rowIndex = item.getColumnIndex();
            xmlWriter.writeIntAttributeIfChanged("r", rowIndex, 0);
            xmlWriter.writeIntAttributeIfChanged("i", item.getOrdinalValue(), 0);
            // sub items 
            for (int j = rowIndex; j < itemSize; j++) {
                // The field argument stays axis.getField(rowIndex), the run's starting field, for
                // every j. Only the position j changes from one pass to the next.
                int index = item.resolveIndex(j, axis.getField(rowIndex));
                // A resolved index of -1 writes no x child. The binary path skips these indexes
                // too, but it also skips -5, which the XML path keeps.
                if (index ==-1)
                    continue;
                xmlWriter.startElement("x");
                // -5 is written as the value 1048832. A 0 leaves out v, so x with no attribute
                // stands for index 0.
                xmlWriter.writeIntAttributeIfChanged("v", index == -5 ? 1048832 : index, 0);
                xmlWriter.endElement();
            }
            xmlWriter.endElement();
        }
        xmlWriter.endElement();
    }

    /**
     * Maps a run's numeric type to its ST_ItemType name: 0 to data, then default, the subtotal
     * functions, grand and blank up to 14. Any other number gives null.
     */
    private String itemTypeName(int index) {
        switch (index) {
        // ST_ItemType
        case 0: return "data";
        case 1: return "default";
        case 2: return "sum";
        case 3: return "countA";
        case 4: return "avg";
        case 5: return "max";
        case 6: return "min";
        case 7: return "product";
        case 8: return "count";
        case 9: return "stdDev";
        case 10: return "stdDevP";
        case 11: return "var";
        case 12: return "varP";
        case 13: return "grand";
        case 14: return "blank";
        }
        return null;
    }

    /**
     * Writes pageFields with fld, item, hier, name and cap for each page field, in list order.
     */
    private void writePageFields(PivotTable2 pivot, XmlWriter xmlWriter) {
        PageFieldList pageFields = pivot.getPageFields();
        int count = pageFields.getFieldCount();
        if (count <= 0)
            return;

        // 1. Write tag
        xmlWriter.startElement("pageFields");
        xmlWriter.writeRawAttribute("count", String.valueOf(count));
        // 2. Write attributes
        for (int i = 0; i < count; ++i) {
            xmlWriter.startElement("pageField");
            // Page field nodes are cast to ArRecord, so any other node type fails here with a
            // ClassCastException.
            ArRecord pivotField = (ArRecord)pageFields.getField(i);
            int newIndex = pivotField.getNewIndex();
            // fld is always written. item and hier are left out when they are -1, and name and cap
            // are left out when they are null.
            xmlWriter.writeRawIntAttribute("fld", newIndex);
            xmlWriter.writeIntAttributeIfChanged("item",
                pivotField.getSelectedIndex(), -1);
            xmlWriter.writeIntAttributeIfChanged("hier",
                pivotField.getHierarchyIndex(), -1);
            xmlWriter.writeStringAttributeIfChanged("name",
                pivotField.getName().toString(), null);
            xmlWriter.writeStringAttributeIfChanged("cap",
                pivotField.getCaption(), null);
            xmlWriter.endElement();
        }
        xmlWriter.endElement();
    }

    /**
     * Writes dataFields. Each entry holds an escaped name, the source field index, optional
     * subtotal and showDataAs names, baseField, baseItem and numFmtId.
     */
    private void writeDataFields(RichTextWriter workbook, PivotTable2 pivot, XmlWriter xmlWriter) {
        ItemRangeCalc dataFields = pivot.getDataFields();
        int count = dataFields.getFieldCount();
        if (count <= 0)
            return;

        // 1. Write tag
        xmlWriter.startElement("dataFields");
        xmlWriter.writeRawAttribute("count", String.valueOf(count));
        // 2. Write attributes
        for (int i = 0; i < count; ++i) {
            xmlWriter.startElement("dataField");

            // Each entry of the data field list is cast to PivotDataField before use.
            PivotDataField dataField = (PivotDataField) dataFields.getField(i);
            xmlWriter.writeRawAttribute("name",
                RichTextWriter.escapeXml(dataField.getName().toString()));
            xmlWriter.writeRawIntAttribute("fld", dataField.getFieldIndex());
            int type = dataField.getSummaryTypeValue();
            // A summary type of 0 leaves out subtotal, so subtotalName is only reached for types 1
            // to 10. For example, type 2 writes subtotal="average".
            if (type!=0) {
                String subTotal = subtotalName(type);
                xmlWriter.writeRawAttribute("subtotal", subTotal);
            }
            int showData = dataField.getSummaryIndexValue();
            // showDataAs follows the same rule: 0 is left out, and for example 5 writes
            // percentOfRow.
            if (showData!=0) {
                String showDataStr = showDataAsName(showData);
                xmlWriter.writeRawAttribute("showDataAs", showDataStr);
            }
            xmlWriter.writeIntAttributeIfChanged("baseField",
                dataField.getParentIndex(), -1);
            // getSortIndex supplies baseItem. Two negative values are changed into fixed large
            // numbers, and a value equal to the default 1048832 leaves out the attribute.
            int index = dataField.getSortIndex();
            if (index==-1)
                index = 1048828;
            else if (index==-2)
                index = 1048829;
            xmlWriter.writeIntAttributeIfChanged("baseItem", index, 1048832);
            // Without a number format, or with a general one, the id is 0, which also leaves out numFmtId.
            xmlWriter.writeIntAttributeIfChanged("numFmtId",
                workbook.pivotFormatId(dataField.getNumberFormat()), 0);
            xmlWriter.endElement();
        }
        xmlWriter.endElement();
    }

    /**
     * Maps a showDataAs index from 0 to 8 to its name. Any other value returns null.
     */
    private String showDataAsName(int index) {
        switch (index) {
        case 0: return "normal";
        case 1: return "difference";
        case 2: return "percent";
        case 3: return "percentDiff";
        case 4: return "runTotal";
        case 5: return "percentOfRow";
        case 6: return "percentOfCol";
        case 7: return "percentOfTotal";
        case 8: return "index";
        }
        return null;
    }

    /**
     * Maps a subtotal index from 0 to 10 to its function name. These names differ from
     * itemTypeName: the indexes are numbered differently, and the variance names here use
     * lower-case p.
     */
    private String subtotalName(int index) {
        switch (index) {
        case 0: return "sum";
        case 1: return "count";
        case 2: return "average";
        case 3: return "max";
        case 4: return "min";
        case 5: return "product";
        case 6: return "countNums";
        case 7: return "stdDev";
        case 8: return "stdDevp";
        case 9: return "var";
        case 10: return "varp";
        }
        return null;
    }

    /**
     * Resolves the pivot's table style and writes pivotTableStyleInfo. Before writing, it stores
     * each style element's interned format key back into the TableStyle.
     */
    private void writeStyleInfo(RichTextWriter workbook, PivotTable2 pivot, XmlWriter xmlWriter) {
        // 1. Resolve the style
        if (pivot==null)
            throw new AssertionError();
        // A null style name leaves out the name attribute and skips the interning step, but the
        // element itself is still written.
        TextBuffer stylebuf = pivot.getStyleName();
        String styleName = null;
        if (stylebuf != null) {
            styleName = stylebuf.toString();
            // The style is looked up by name in the workbook's stylesByName map. A name with no
            // matching style is still written as the name attribute.
            TableStyle tableStyle = pivot.getWorkbook().stylesByName.get(styleName);
            if (tableStyle != null) {
                int count = tableStyle.getStyleCount();
                for (int i = 0; i < count; ++i) {
                    // Each element format is interned into the writing workbook, and its index is
                    // stored with setElementSize. This changes the shared TableStyle object held
                    // by the pivot's workbook.
                    int index = workbook.internKey(tableStyle.getElementFormat(i));
                    tableStyle.setElementSize(i, index);
                }
            }
        }

        // 2. Write tag
        xmlWriter.startElement("pivotTableStyleInfo");
        if (styleName != null)
            xmlWriter.writeRawAttribute("name", RichTextWriter.escapeXml(styleName));
        // The four show* flags are read from public fields and are always written as 1 or 0.
        xmlWriter.writeRawAttribute("showRowHeaders",
            pivot.showRowHeaders ? "1" : "0");
        xmlWriter.writeRawAttribute("showColHeaders",
            pivot.showColHeaders ? "1" : "0");
        xmlWriter.writeRawAttribute("showRowStripes",
            pivot.showRowStripes ? "1" : "0");
        xmlWriter.writeRawAttribute("showColStripes",
            pivot.showColStripes ? "1" : "0");

        if (pivot.showLastColumn)
            xmlWriter.writeRawAttribute("showLastColumn", "1"); // Written only when true
        xmlWriter.endElement();
    }
    
    /**
     * Writes a filters element with one filter child per PivotFilter. Each child gets fld, the
     * type name, a fixed evalOrder, id and the optional strings, and then the filter body is
     * written by the workbook.
     */
    private void writeFilters(RichTextWriter workbook,PivotTable2 pivot,
            XmlWriter xmlWriter) throws XlsException {
          List<PivotFilter> filters = pivot.getFilters();
          int filterCount = filters.size();
          // With no filters, nothing is written here, whereas writeBinaryFilters still writes
          // begin and end records for an empty list.
          if (filterCount==0)
              return;
          xmlWriter.openElement("filters");
          xmlWriter.writeStringAttribute("count", 
                             String.valueOf(filterCount));
          for (PivotFilter filter : filters) {
              int fldIndex = filter.fieldIndex;
              int memberIndex = filter.measureIndex;
              DynamicFilterType type = filter.type;
              int id = filter.filterId;
              int valueIndex1 = filter.rangeStart;
              int valueIndex2 = filter.rangeEnd;
              String name = filter.name;
              String description = filter.description;
              String value1 = filter.stringValue1;
              String value2 = filter.stringValue2;
              boolean emitName = name!=null;
              boolean emitDescription = description!=null;
              boolean emitStringValue1 = value1!=null;
              boolean emitStringValue2 = value2!=null;
              xmlWriter.openElement("filter");
              xmlWriter.writeStringAttribute("fld", 
                            String.valueOf(fldIndex));
              // type.name() is the Java enum constant name, so the constant names of
              // DynamicFilterType are what appear in the XML.
              xmlWriter.writeStringAttribute("type",type.name());
              // evalOrder is written as -1 for every filter, whatever its position in the list.
              xmlWriter.writeStringAttribute("evalOrder", "-1");
              xmlWriter.writeStringAttribute("id", 
                            String.valueOf(id));
              // name, description and the two string values are each written only when non-null,
              // in that order.
              if (emitName) {
                  xmlWriter.writeStringAttribute("name",
                                    name);
              }
              if (emitDescription) {
                  xmlWriter.writeStringAttribute("description", 
                                    description);
              }
              if (emitStringValue1) {
                  xmlWriter.writeStringAttribute("stringValue1", 
                                    value1);
              }
              if (emitStringValue2) {
                  xmlWriter.writeStringAttribute("stringValue2", 
                                    value2);
              }
              // The filter's filterSpec is written as children of the still-open filter element,
              // so closeElement must come after this call.
              workbook.writeTableFilter(xmlWriter,
                  filter.filterSpec, false);
              xmlWriter.closeElement();
          }            
          xmlWriter.closeElement();
    }

    /**
     * Writes extLst holding up to two ext entries: an x14 pivotTableDefinition for three extra
     * flags, and an xpdl pivotTableDefinition16 for layout defaults that differ from their usual
     * values.
     */
    private void writeExtensions(OoxmlPartBase workbook, PivotTable2 pivot, XmlWriter xmlWriter) throws XlsException {
        // 0. Is there any ?
        boolean hasX14 = pivot.visualTotalsForSets || pivot.hideValuesRow
            || pivot.altText != null, hasXpdl = !pivot.enabledSubtotalsDefault
            || !pivot.subtotalsOnTopDefault || pivot.insertBlankRowDefault;
        if (!hasX14 && !hasXpdl)
            return;

        // 1. Write tag
        xmlWriter.openElement("extLst");

        // 2. Write values

        if (hasX14) {
            xmlWriter.openElement("ext");
            xmlWriter.writeStringAttribute("uri", "{962EF5D1-5CA2-4c93-8EF4-DBF5C05439D2}");
            // The x14 namespace is declared on the ext element itself, so the prefixed child below
            // resolves without any declaration on the root.
            xmlWriter.writeQualifiedAttribute("xmlns", "x14",  null, "http://schemas.microsoft.com/office/spreadsheetml/2009/9/main");
            xmlWriter.openElement("x14:pivotTableDefinition");
            // Each x14 attribute is written only in its non-default state, as a 1 or as the alt
            // text string.
            if (pivot.visualTotalsForSets) 
                xmlWriter.writeStringAttribute("visualTotalsForSets", "1");
            if (pivot.hideValuesRow) 
                xmlWriter.writeStringAttribute("hideValuesRow", "1");
            if (pivot.altText != null)
                xmlWriter.writeStringAttribute("altText", pivot.altText);
            xmlWriter.closeElement();
            xmlWriter.closeElement();
        }

        if (hasXpdl) {
            xmlWriter.openElement("ext");
            xmlWriter.writeStringAttribute("uri", "{747A6164-185A-40DC-8AA5-F01512510D54}");
            // The xpdl namespace is also declared on its own ext element.
            xmlWriter.writeQualifiedAttribute("xmlns", "xpdl",  null, "http://schemas.microsoft.com/office/spreadsheetml/2016/pivotdefaultlayout");
            xmlWriter.openElement("xpdl:pivotTableDefinition16");
            // Two of these flags are written as 0 when turned off, and InsertBlankRowDefault as 1
            // when turned on. The usual states write nothing.
            if (!pivot.enabledSubtotalsDefault) 
                xmlWriter.writeStringAttribute("EnabledSubtotalsDefault", "0");
            if (!pivot.subtotalsOnTopDefault) 
                xmlWriter.writeStringAttribute("SubtotalsOnTopDefault", "0");
            if (pivot.insertBlankRowDefault) 
                xmlWriter.writeStringAttribute("InsertBlankRowDefault", "1");
            xmlWriter.closeElement();
            xmlWriter.closeElement();
        }
        xmlWriter.closeElement();
    }

    /**
     * Write a pivot table definition record in BIFF format. 
     * @param styleTable A {@link StyleTable} instance.
     * @param pivot A {@link PivotTable2} instance.
     * @param recordWriter A {@link RecordWriter} instance.
     * @throws IOException when the stream could not be written.
     * @throws XlsException when the pivot table could not be written.
     */
    public void writeBinary(StyleTable styleTable, PivotTable2 pivot, RecordWriter recordWriter) throws IOException, XlsException {
        // As in writeXml, prepareWrite is called before any record is built from the pivot.
        pivot.prepareWrite();
        // Every section below uses the same record pattern: setRecordType, write the fields, then
        // flushBuffer. A set followed at once by a flush makes an empty marker record.
        writeBinaryTableAttributes(pivot, recordWriter);
        writeBinaryLocation(pivot, recordWriter);
        writeBinaryPivotFields(pivot, recordWriter);
        writeBinaryAxisFields(true, pivot, recordWriter);
        writeBinaryAxisItems(true, pivot, recordWriter);
        writeBinaryAxisFields(false, pivot, recordWriter);
        writeBinaryAxisItems(false, pivot, recordWriter);
        writeBinaryPageFields(pivot, recordWriter);
        writeBinaryDataFields(pivot, recordWriter);
        writeBinaryFormats(styleTable, pivot, recordWriter);
        writeBinaryHierarchies(pivot, recordWriter);
        // The binary order differs from the XML order. There are no conditional format records,
        // and a query name record comes between hierarchies and filters.
        writeBinaryQueryName(pivot, recordWriter);
        writeBinaryFilters(styleTable, pivot, recordWriter);
        writeBinaryExtensions(pivot, recordWriter);
        // After all sections are flushed, this empty record of type 315 closes the table, pairing
        // with the type 280 attribute record written first.
        recordWriter.setRecordType(315);
        recordWriter.flushBuffer();
    }

    /**
     * Packs the table flags into three ints, then writes four bytes, four more ints, the name and
     * each optional string whose flag bit is set. All of it goes into one record of type 280.
     */
    private void writeBinaryTableAttributes(PivotTable2 pivot, RecordWriter recordWriter) throws IOException {
        PivotTable2.CacheInfo layoutInfo = pivot.getLayoutInfo();

        // 1. Values to write
        // 1.1 Dword
        int dword0 = 0, dword1 = 0;
        // dataOnRows is stored as 1 when data is on rows and 2 otherwise, not as 0 or 1.
        byte dataOnRows = (byte)(pivot.isDataOnRows() ? 0x01 : 0x02);
        // pageWrap and the two version numbers are cut to a byte by the cast, so only their low 8
        // bits are kept.
        byte pageWrap = (byte)pivot.getPageWrap();
        byte updatedVersion = (byte)pivot.getUpdatedVersion();
        byte minRefreshableVersion = (byte)pivot.getMinRefreshableVersion();
        
        int dataPosition = pivot.getDataPosition();
        // The layout cache index is written as given, except that -1 is replaced by 1 just before
        // writing.
        int pivotReserved9 = layoutInfo.getCacheIndex();
        int chartFormat = pivot.getChartFormat();
        Integer cacheId = pivot.getCacheInfo().cacheId;
        // When no cache id is set, this falls back to the cache's default id, as the XML path does.
        int reserved11 = cacheId != null ? cacheId.intValue() : pivot.getCacheInfo().getDefaultCacheId();
        // reserved12 starts with createdVersion cast to a byte in its low bits. The flag bits
        // start at bit 8 above it.
        int reserved12 = 0 | (byte)pivot.getCreatedVersion();
        boolean fShowDrill = false;
        if (pivot.isShowItems())
            reserved12 |= (1 << 8);
        // Each fShowDrill test reads a bit that none of the statements before it sets: 0x0200,
        // 0x0800 and 0x2000. Bit 12 therefore depends only on whatever createdVersion put into
        // those positions.
        fShowDrill = (reserved12 & 0x0200) != 0;
        if (pivot.isShowFieldCaptions())
            reserved12 |= (1 << 10);
        fShowDrill = (reserved12 & 0x0800) != 0;
        if (fShowDrill)
            reserved12 |= (1 << 12);
        fShowDrill = (reserved12 & 0x2000) != 0;
        if (pivot.isShowMultipleLabel())
            reserved12 |= (1 << 14);
        // Bits 16, 20 and 23 are set when the feature is off rather than on.
        if (!pivot.isShowDataDropDown()) // opposite rule for fHideDataDrop
            reserved12 |= (1 << 16);
        if (!pivot.isShowDrill())  // opposite rule for fHideDrill
            reserved12 |= (1 << 20);
        if (pivot.isPrintDrill())
            reserved12 |= (1 << 21);
        if  (pivot.isShowMemberPropertyTips())
            reserved12 |= (1 << 22);
        if  (!pivot.isShowDataTips())  // opposite rule for fHideDataTips
            reserved12 |= (1 << 23);
        // The indent's low seven bits go into bits 24 to 30, so an indent of 1 adds 0x01000000.
        // Bit 31 is left for the hidden-headers flag below.
        dword1 = reserved12 | ((byte)pivot.getIndent() & 0x7F) << 24;
        if (!pivot.isShowHeaders())  // opposite rule for fShowRowColHeaders
            dword1 |= 0x80000000;
        
        // $[2]
        String dataCaption = pivot.getDataCaption();
        String grandTotalCaption = pivot.getGrandTotalCaption();
        String errorCaption = pivot.getErrorCaption();
        String missingCaption = pivot.getMissingCaption();
        String pageStyle = pivot.getPageStyle();
        String pivotTableStyle = pivot.getPivotTableStyle();
        String vacatedStyle = pivot.getVacatedStyle();
        String tag = pivot.getTag();
        String rowHeaderCaption = pivot.getRowHeaderCaption();
        String colHeaderCaption = pivot.getColHeaderCaption();
        
        // $[3]
        dword0 = 65536; // bit 16 is always set
        // dword0 uses bits 2 to 15 and 17 to 30, with bit 16 always set. Bits 0, 1 and 31 are
        // never set here.
        if  (pivot.isShowEmptyRow())
            dword0 |= (1 << 2);
        if  (pivot.isShowEmptyCol())
            dword0 |= (1 << 3);
        if  (pivot.isEnableWizard())
            dword0 |= (1 << 4);
        if  (pivot.isEnableDrill())
            dword0 |= (1 << 5);
        if (pivot.isEnableFieldProperties())
            dword0 |= (1 << 6);
        if (pivot.isPreserveFormatting())
            dword0 |= (1 << 7);
        if (pivot.isUseAutoFormatting())
            dword0 |= (1 << 8);
        if (pivot.isShowError())
            dword0 |= (1 << 9);
        if (pivot.isShowMissing())
            dword0 |= (1 << 10);
        if (pivot.isPageOverThenDown())
            dword0 |= (1 << 11);
        if (pivot.isSubtotalHiddenItems())
            dword0 |= (1 << 12);
        if (pivot.isRowGrandTotals())
            dword0 |= (1 << 13);
        if (pivot.isColGrandTotals())
            dword0 |= (1 << 14);
        if (pivot.isFieldPrintTitles())
            dword0 |= (1 << 15);
        if (pivot.isItemPrintTitles())
            dword0 |= (1 << 17);
        if (pivot.isMergeItem())
            dword0 |= (1 << 18);
        boolean hasDataCaption = dataCaption != null; 
        if (hasDataCaption) 
            dword0 |= (1 << 19);
        boolean hasGrandTotalCaption = grandTotalCaption != null; 
        if (hasGrandTotalCaption) 
            dword0 |= (1 << 20);
        boolean hasPageStyle = pageStyle != null;
        if (hasPageStyle) 
            dword0 |= (1 << 21);
        // The pivot style is the one string that also needs a non-empty value: an empty style
        // leaves bit 22 clear and writes no string.
        boolean hasPivotStyle = pivot.getPivotTableStyle() != null && pivot.getPivotTableStyle().length() > 0;
        if (hasPivotStyle) 
            dword0 |= (1 << 22);
        boolean hasVacatedStyle = vacatedStyle != null;
        if (hasVacatedStyle) 
            dword0 |= (1 << 23);
        if (pivot.isApplyNumberFormats())
            dword0 |= (1 << 24);
        if (pivot.isApplyFontFormats())
            dword0 |= (1 << 25);
        if (pivot.isApplyAlignmentFormats())
            dword0 |= (1 << 26);
        if (pivot.isApplyBorderFormats())
            dword0 |= (1 << 27);
        if (pivot.isApplyPatternFormats())
            dword0 |= (1 << 28);
        if (pivot.isApplyWidthHeightFormats())
            dword0 |= (1 << 29);
        boolean hasTag = tag != null;
        if (hasTag) 
            dword0 |= (1 << 30);
        
        // $[4]
        int dword10= 0;
        // dword10 holds the layout and caption-presence flags in bits 0 to 14. Bits 4, 6, 7, 8, 9
        // and 14 are set when the matching feature or caption is off or absent.
        if  (pivot.isCompact())
            dword10  |= (1 << 0);
        if  (pivot.isOutline())
            dword10  |= (1 << 1);
        if  (pivot.isOutlineData())
            dword10 |= (1 << 2);
        if  (pivot.isCompactData())
            dword10 |= (1 << 3);
        // Written inverted
        boolean fDeposit = pivot.isGridDropZones();
        fDeposit = !fDeposit;
        if (fDeposit)
            dword10  |= (1 << 4);
        if  (pivot.isPublished())
            dword10  |= (1 << 5);
        // The error and missing caption bits mean "absent". The later writes test !fNotCaption and
        // !fNotMissCaption, so a caption is written only when its bit is clear.
        boolean fNotCaption = errorCaption==null ; // opposite rule for fShowErrCaption
        if (fNotCaption)
            dword10  |= (1 << 6);
        boolean fNotMissCaption = missingCaption==null; // opposite rule for fShowMissCaption
        if (fNotMissCaption)
            dword10  |= (1 << 7);
        boolean fTacularEvolution = pivot.isImmersive();
        fTacularEvolution = !fTacularEvolution;  // Written inverted
        if (fTacularEvolution)
            dword10 |= (1 << 8);
        boolean fDisableMultipleFilters = pivot.isMultipleFieldFilters();
        fDisableMultipleFilters = !fDisableMultipleFilters; // Written inverted
        if (fDisableMultipleFilters)
            dword10 |= (1 << 9);

        boolean hasRowHeaderCaption = rowHeaderCaption != null;
        if (hasRowHeaderCaption)
            dword10 |= (1 << 10);
        boolean hasColHeaderCaption = colHeaderCaption != null;
        if (hasColHeaderCaption)
            dword10 |= (1 << 11);

        if  (pivot.isFieldListSortAscending())
            dword10 |= (1 << 12);
        // Bit 13 is not used
        if  (!pivot.isCustomListSort())
            dword10 |= (1 << 14);

        // 2. Write
        if (pivotReserved9 == -1)
            pivotReserved9 = 1;
        recordWriter.setRecordType(280);
        // The three flag ints go out in the order dword1, dword0, dword10, which is not the order
        // they were built in.
        recordWriter.writeInt(dword1);
        recordWriter.writeInt(dword0);
        recordWriter.writeInt(dword10);
        recordWriter.writeFlag(dataOnRows);
        recordWriter.writeFlag(pageWrap);
        recordWriter.writeFlag(updatedVersion);
        recordWriter.writeFlag(minRefreshableVersion);
        recordWriter.writeInt(dataPosition);
        recordWriter.writeInt(pivotReserved9);
        recordWriter.writeInt(chartFormat);
        recordWriter.writeInt(reserved11);
        // After the fixed part comes the name, which is always present, then the optional strings
        // in a fixed order. The order is data, grand total, error and missing captions, page,
        // pivot and vacated styles, tag, then column header before row header. A reader matches
        // them up only through the flag bits.
        recordWriter.writeUnicodeString(pivot.getName().toString());
        if (hasDataCaption) 
            recordWriter.writeUnicodeString(dataCaption);
        if (hasGrandTotalCaption)
            recordWriter.writeUnicodeString(grandTotalCaption);
        if (!fNotCaption) 
            recordWriter.writeUnicodeString(errorCaption);
        if (!fNotMissCaption) 
            recordWriter.writeUnicodeString(missingCaption);
        if (hasPageStyle)
            recordWriter.writeUnicodeString(pageStyle);
        if (hasPivotStyle) 
            recordWriter.writeUnicodeString(pivotTableStyle);
        if (hasVacatedStyle) 
            recordWriter.writeUnicodeString(vacatedStyle);
        if (hasTag) 
            recordWriter.writeUnicodeString(tag);
        if (hasColHeaderCaption)
            recordWriter.writeUnicodeString(colHeaderCaption);
        if (hasRowHeaderCaption)
            recordWriter.writeUnicodeString(rowHeaderCaption);
        recordWriter.flushBuffer();
    }

    /**
     * Writes the location record, type 314, with the absolute range, header and data positions and
     * page counts, followed by an empty record of type 313.
     */
    private void writeBinaryLocation(PivotTable2 pivot, RecordWriter recordWriter) throws IOException {
        Bounds ref = pivot.getLocation();
        int firstRow = ref.getFirstRow();
        int firstCol = ref.getFirstCol();
        int lastRow = ref.getLastRow();
        int lastCol = ref.getLastCol();
        // These come from the header row and data column getters rather than the offsets used by
        // writeLocation, so here the values are not made relative to the range's first cell.
        int firstHeaderRow = pivot.getHeaderRowStart();
        int firstDataRow = pivot.getHeaderRowEnd();
        int firstDataCol = pivot.getDataColStart();
        int cchPgFldRow  = pivot.getRowPageCount();
        int cchPgFldCol  = pivot.getColPageCount();
        // The first header row is capped at the first data row. For example, header 5 and data 3
        // writes 3 for both.
        if (firstHeaderRow>firstDataRow)
            firstHeaderRow = firstDataRow;

        recordWriter.setRecordType(314);
        // The range is written in the order first row, last row, first column, last column. The
        // Bounds getters are read in a different order above.
        recordWriter.writeInt(firstRow);
        recordWriter.writeInt(lastRow);
        recordWriter.writeInt(firstCol);
        recordWriter.writeInt(lastCol);
        recordWriter.writeInt(firstHeaderRow);
        recordWriter.writeInt(firstDataRow);
        recordWriter.writeInt(firstDataCol);
        recordWriter.writeInt(cchPgFldRow);
        recordWriter.writeInt(cchPgFldCol);
        recordWriter.flushBuffer();

        recordWriter.setRecordType(313);
        recordWriter.flushBuffer();
    }

    /**
     * Writes the pivot field block: a count record of type 287, the records for each field from
     * PivotFieldWriter, and an end record of type 288.
     */
    private void writeBinaryPivotFields(PivotTable2 pivot, RecordWriter recordWriter) throws IOException, XlsException {
        int pivotFieldCount = pivot.getPivotFieldCount();

        // 1. Values to write
        int ivd = pivotFieldCount;

        // 2. Write
        // 2.1 Write general descrption
        recordWriter.setRecordType(287);
        // Unlike the XML path, this block is written even when the field count is 0. In that case
        // the begin record carries 0 and the end record follows at once.
        recordWriter.writeInt(ivd);
        recordWriter.flushBuffer();

         // 2.2 Write attributes
         PivotFieldWriter writer = new PivotFieldWriter();
         for (int i = 0; i < pivotFieldCount; ++i) {
             writer.writeRecords(pivot, pivot.getPivotField(i), recordWriter);
         }

         // 2.X Gather up
         recordWriter.setRecordType(288);
         recordWriter.flushBuffer();
    }

    /**
     * Writes one record listing the axis field count followed by each field's new index. Row axes
     * use types 309 and 310, column axes 311 and 312.
     */
    private void writeBinaryAxisFields(boolean isRow, PivotTable2 pivot, RecordWriter recordWriter) throws IOException {
        PivotFieldAxis axis = isRow ? pivot.getRowFields() : pivot.getColFields();
        int count = axis.getFieldCount();
        if (count<=0)
            return;

        // 1. Values to write
        int istXd = count;

        // 2. Write values
        // 2.1 Write general descrption
        if (isRow)
            recordWriter.setRecordType(309);
        else
            recordWriter.setRecordType(311);
        recordWriter.writeInt(istXd);
        for (int i = 0; i < count; ++i) {
            // Each index is written as a full int, with no change for -1, whereas the XML path
            // leaves the attribute out for -1.
            int istXx = axis.getField(i).getNewIndex();
            recordWriter.writeInt(istXx);
        }

        // 2.X Gather up
        recordWriter.flushBuffer();
        if (isRow)
            recordWriter.setRecordType(310);
        else
            recordWriter.setRecordType(312);
        recordWriter.flushBuffer();
    }

    /**
     * Writes the axis item runs: a count record, then for each run a header record, an optional
     * index list and an end record, closed by an axis end record. Rows use types 299 to 300 and
     * columns 301 to 302.
     */
    private void writeBinaryAxisItems(boolean isRow, PivotTable2 pivot, RecordWriter recordWriter) throws IOException {
        PivotFieldAxis axis = isRow ? pivot.getRowFields() : pivot.getColFields();

        // 0. Is there any ?
        int fieldNumber = axis.getFieldCount();
        int itemCount = axis.getRunCount();
        if (itemCount == 0)
            return;

        // 2. Write
        // 2.0. Write general descrption
        if (isRow)
            recordWriter.setRecordType(299);
        else
            recordWriter.setRecordType(301);
        recordWriter.writeInt(itemCount);
        recordWriter.flushBuffer();

        // Write items
        for (int i = 0; i < itemCount; ++i) {
            CellNode item = axis.getRun(i);
            int istXi = item.getColumnIndex();
            int indexStart = istXi;
            short dt = item.getType();
            int canShow = item.getOrdinalValue();
            // The first pass counts the indexes that will be written, so the header record can
            // hold the count before the list record. Both passes skip -1 and -5, which keeps size
            // equal to the number of ints in record 388.
            int size = 0;
            for (int j = indexStart; j < fieldNumber; ++j) {
                // As in the XML path, the field argument is fixed at the run's starting field,
                // axis.getField(indexStart), while j moves forward.
                int index = item.resolveIndex(j, axis.getField(indexStart));
                if (index ==-1 || index == -5)
                    continue;
                ++size;
            }
            // 2.1 Write atom
            recordWriter.setRecordType(297);
            // The run's start column and type are written as unsigned shorts, and the index count
            // and ordinal value as ints.
            recordWriter.writeUnsignedShort(istXi);
            recordWriter.writeUnsignedShort(dt);
            recordWriter.writeInt(size);
            recordWriter.writeInt(canShow);
            recordWriter.flushBuffer();
            // 2.2 Write attributes
            if (fieldNumber>0 && size>0) {
                recordWriter.setRecordType(388);
                // $[X]
                for (int j = indexStart; j < fieldNumber; ++j) {
                    int index = item.resolveIndex(j, axis.getField(indexStart));
                    if (index ==-1 || index == -5)
                        continue;
                    recordWriter.writeInt(index);
                }
                recordWriter.flushBuffer();
                // 2.X Gather up
                recordWriter.setRecordType(389);
                recordWriter.flushBuffer();
            }
            // 2.X Gather up
            recordWriter.setRecordType(298);
            recordWriter.flushBuffer();
        }

        // 2.X Gather up
        if (isRow)
            recordWriter.setRecordType(300);
        else
            recordWriter.setRecordType(302);
        recordWriter.flushBuffer();
    }

    /**
     * Writes the page field block: a count record of type 291, then a type 289 record and a type
     * 290 end record for each field, then a closing record of type 292.
     */
    private void writeBinaryPageFields(PivotTable2 pivot, RecordWriter recordWriter) throws IOException {
        PageFieldList pageFields = pivot.getPageFields();
        int count = pageFields.getFieldCount();
        if (count<=0)
            return;

        // 1. Write tag
        recordWriter.setRecordType(291);
        recordWriter.writeInt(count);
        recordWriter.flushBuffer();
        // 2. Write attributes
        for (int i = 0; i < count; ++i) {
            ArRecord pivotField = (ArRecord)pageFields.getField(i);
            String name = pivotField.getName().toString();
            String caption = pivotField.getCaption();
            int newIndex = pivotField.getNewIndex();
            int itemIndex = pivotField.getSelectedIndex();
            int indexMember = pivotField.getHierarchyIndex();
            // Bit 0x01 marks a name and bit 0x02 a caption. The strings follow the flag byte in
            // that order, only for bits that are set.
            byte reserved = (byte)0x00;
            boolean writeName = name != null;
            if (writeName)
                reserved |= 0x01;
            boolean writeCaption = caption != null;
            if (writeCaption)
                reserved |= 0x02;
            // A selected index of -1 is written as 1048830, while the XML path leaves out the item
            // attribute for -1.
            if (itemIndex == -1)
                itemIndex = 1048830;
            recordWriter.setRecordType(289);
            recordWriter.writeInt(newIndex);
            recordWriter.writeInt(itemIndex);
            recordWriter.writeInt(indexMember);
            recordWriter.writeFlag(reserved);
            if (writeName)
                recordWriter.writeUnicodeString(name);
            if (writeCaption)
                recordWriter.writeUnicodeString(caption);
            recordWriter.flushBuffer();
            recordWriter.setRecordType(290);
            recordWriter.flushBuffer();
        }
        recordWriter.setRecordType(292);
        recordWriter.flushBuffer();
    }

    /**
     * Writes the data field block: a count record of type 295, then a type 293 record and a type
     * 294 end record for each field, then a closing record of type 296.
     */
    private void writeBinaryDataFields(PivotTable2 pivot, RecordWriter recordWriter) throws IOException {
        ItemRangeCalc dataFields = pivot.getDataFields();
        int count = dataFields.getFieldCount();
        if (count<=0)
            return;
 
        // 1. Write tag
        recordWriter.setRecordType(295);
        recordWriter.writeInt(count);
        recordWriter.flushBuffer();
        // 2. Write attributes
        for (int i = 0; i < count; ++i) {
            PivotDataField dataField = (PivotDataField) dataFields.getField(i);
            // The binary name comes from getDisplayName(true), while the XML path writes
            // getName().
            String name = dataField.getDisplayName(true).toString();
            int newIndex = dataField.getFieldIndex();
            int subtoalFunc = dataField.getSummaryTypeValue();
            int showDataAs = dataField.getSummaryIndexValue();
            int indexBaseField = dataField.getParentIndex();
            // The sort index is written as is, without the -1 and -2 changes that writeDataFields
            // makes to baseItem.
            int index = dataField.getSortIndex();
            // A missing number format writes 0. Otherwise the format's legacy index is used rather
            // than the workbook's pivot format id.
            int numFmt = dataField.getNumberFormat() != null ? dataField
                    .getNumberFormat().getLegacyNewIndex() : 0;
            byte reserved = (byte)0x00;
            boolean writeName = name != null;
            if (writeName)
                reserved |= 0x01;
            recordWriter.setRecordType(293);
            recordWriter.writeInt(newIndex);
            recordWriter.writeInt(subtoalFunc);
            recordWriter.writeInt(showDataAs);
            recordWriter.writeInt(indexBaseField);
            recordWriter.writeInt(index);
            recordWriter.writeInt(numFmt);
            recordWriter.writeFlag(reserved);
            if (name!= null)
                recordWriter.writeUnicodeString(name);
            recordWriter.flushBuffer();
            recordWriter.setRecordType(294);
            recordWriter.flushBuffer();
        }
        recordWriter.setRecordType(296);
        recordWriter.flushBuffer();
    }

    /**
     * Binary form of writeFormats. It uses the same countFormats total and skip rule, and writes a
     * type 303 record holding a flag of 1 and the interned style key, then the area records and a
     * type 304 end record.
     */
    private void writeBinaryFormats(StyleTable styleTable,  PivotTable2 pivot, RecordWriter recordWriter) throws IOException {
        // 0. Is there any ?
        int count = countFormats(pivot);
        if (count==0)
            return;

        // 1. Write tag
        recordWriter.setRecordType(305);
        recordWriter.writeInt(count);
        recordWriter.flushBuffer();
        // 2. Write attributes
        for (int i = 0; i < count; ++i) {
            PivotItem2 item = pivot.getPivotItem(i);
            item.load();
            PivotField2 field = item.getField();
            if (field.isEditable() || (!field.hasFontFormat() && !field.hasBorderFormat()
                    && !field.hasFillFormat() && !field.hasAlignmentFormat() && !field.hasNumberFormat())) {
                  count++;
                  continue;
              }
            // The key is interned into the StyleTable, which changes that table as a side effect,
            // just as internKey changes the workbook on the XML path.
            int value = styleTable.internKey(field.getFormat());
            recordWriter.setRecordType(303);
            int bFormat = 1;
            int type = value;
            recordWriter.writeUnsignedShort(bFormat);
            recordWriter.writeInt(type);
            recordWriter.flushBuffer();
            new PivotAreaWriter().writeBinaryPivotArea(pivot.getArea(i), recordWriter);
            recordWriter.setRecordType(304);
            recordWriter.flushBuffer();
        }
        recordWriter.setRecordType(306);
        recordWriter.flushBuffer();
    }

    /**
     * Writes one flag record per hierarchy. visible, enabled, sortable and hidden map to bits 4,
     * 5, 6 and 8. For example, visible and sortable give 0x50.
     */
    private void writeBinaryHierarchies(PivotTable2 pivot, RecordWriter recordWriter) throws IOException {
        int count = pivot.getHierarchies().size();
        if (count<=0)
            return;
        
        // 1. Write tag
        recordWriter.setRecordType(316);
        recordWriter.writeInt(count);
        recordWriter.flushBuffer();
        // 2. Write attributes
        for (PivotFlags flags : pivot.getHierarchies()) {
            int flagBits = 0;
            int cVal = 0;
            if (flags.visible)
                flagBits |= (1 << 4);
            if (flags.enabled)
                flagBits |= (1 << 5);
            if (flags.sortable)
                flagBits |= (1 << 6);
            if (flags.hidden)
                flagBits |= (1 << 8);
            // The name string is always null here, so cVal stays 0 and no string follows the
            // flags.
            String reserved22Str = null;
            boolean emitName = reserved22Str != null;
            if (emitName)
                cVal |= 0x0001;
            recordWriter.setRecordType(318);
            recordWriter.writeInt(flagBits);
            recordWriter.writeUnsignedShort(cVal);
            if (emitName)
                recordWriter.writeString(reserved22Str);
            recordWriter.flushBuffer();
            recordWriter.setRecordType(319);
            recordWriter.flushBuffer();
        }
        recordWriter.setRecordType(317);
        recordWriter.flushBuffer();
    }

    /**
     * Writes a single record of type 513 holding a fixed flag word and the pivot's style name as
     * the string, or null when no style name is set.
     */
    private void writeBinaryQueryName(PivotTable2 pivot, RecordWriter recordWriter) throws IOException {
        TextBuffer stylebuf = pivot.getStyleName();
        // 1. Values to write
        String queryName = null;
        if (stylebuf != null)
            queryName = stylebuf.toString();
        // 50 is binary 110010, so of the six tests below, only those for 0x02, 0x10 and 0x20 read
        // true.
        int flags = 50;
        boolean fBasicCaller = (flags & 0x0001) != 0;
        boolean fInsertAllDataFields  = (flags & 0x0002) != 0;
        boolean fExtendedRefresh  = (flags & 0x0004) != 0;
        boolean fSingleStmt  = (flags & 0x0008) != 0;
        boolean fIsOledb  = (flags & 0x0010) != 0;
        boolean fSavePwd  = (flags & 0x0020) != 0;
        recordWriter.setRecordType(513);
        recordWriter.writeUnsignedShort(flags);
        recordWriter.writeString(queryName);
        recordWriter.flushBuffer();
    }

    /**
     * Writes the filter block: a count record of type 599, then for each filter a type 601 record,
     * the filter spec records from the style table and a type 602 end record, then a closing
     * record of type 600.
     */
    private void writeBinaryFilters(StyleTable styleTable,
           PivotTable2 pivot, RecordWriter writer) throws IOException {
       List<PivotFilter> filters = pivot.getFilters();
       int filterCount = filters.size();
       // The begin and end records are written even when there are no filters, so an empty list
       // still produces a count record holding 0.
       writer.setRecordType(599);
       writer.writeInt(filterCount);
       writer.flushBuffer();
       for (PivotFilter f : filters) {
           int fldIndex = f.fieldIndex;
           int memberIndex = f.measureIndex;
           // The binary path writes the type's numeric code, where the XML path writes the enum
           // constant name.
           int typeValue = f.type.code;
           int id = f.filterId;
           int valueIndex1 = f.rangeStart;
           int valueIndex2 = f.rangeEnd;
           String name = f.name;
           String description = f.description;
           String value1 = f.stringValue1;
           String value2 = f.stringValue2;
           boolean emitName = name!=null;
           boolean emitDescription = description!=null;
           boolean emitStringValue1 = value1!=null;
           boolean emitStringValue2 = value2!=null;
           // Bits 0x01 to 0x08 mark the name, description and two string values. The strings
           // follow in that same order, each only when its bit is set.
           int flags = 0;
           if (emitName)
               flags |= 0x0001;
           if (emitDescription)
               flags |= 0x0002;
           if (emitStringValue1)
               flags |= 0x0004;
           if (emitStringValue2)
               flags |= 0x0008;
           writer.setRecordType(601);
           writer.writeInt(fldIndex);
           writer.writeInt(memberIndex);
           writer.writeInt(typeValue);
           // A fixed 0 sits between the type code and the filter id in every type 601 record.
           writer.writeInt(0);
           writer.writeInt(id);
           writer.writeInt(valueIndex1);
           writer.writeInt(valueIndex2);
           writer.writeUnsignedShort(flags);
           if (emitName)
               writer.writeUnicodeString(name);
           if (emitDescription)
               writer.writeUnicodeString(description);
           if (emitStringValue1)
               writer.writeUnicodeString(value1);
           if (emitStringValue2)
               writer.writeUnicodeString(value2);
           writer.flushBuffer();
           // The filter spec is written as separate records after the type 601 record is flushed
           // and before the type 602 end record.
           styleTable.writeTableFilter(f.filterSpec, writer, false);
           writer.setRecordType(602);
           writer.flushBuffer();
       }
       writer.setRecordType(600);
       writer.flushBuffer();
    }

    /**
     * Binary form of writeExtensions. It uses the same two presence tests, and each extension is
     * wrapped in a type 35 begin record holding its identifier and a type 36 end record.
     */
    private void writeBinaryExtensions(PivotTable2 pivot, RecordWriter recordWriter) throws IOException {
        // 0. Is there any ?
        boolean hasX14 = pivot.visualTotalsForSets || pivot.hideValuesRow
            || pivot.altText != null, hasXpdl = !pivot.enabledSubtotalsDefault
            || !pivot.subtotalsOnTopDefault || pivot.insertBlankRowDefault;
        if (!hasX14 && !hasXpdl)
            return;

        // 2. Write
        // 2.1 Write x14 extension
        if (hasX14) {
            // 2.1.1 extension begin
            recordWriter.setRecordType(35);
            recordWriter.writeInt(BIFF_PIVOT_TABLE_X14_EXTENSION);
            recordWriter.flushBuffer();

            // attributes
            int flags = 0;
            // flags starts at 0, so this read and the other flag reads before their matching if
            // statements always see false.
            boolean visualTotalsForSets = (flags & 0x0001) != 0;
            // visualTotalsForSets sets bit 0x02. Bit 0x10 is set when the values row is not
            // hidden. For example, visual totals on and values row shown give 0x12.
            if (pivot.visualTotalsForSets) 
                flags |= 0x0002;
            boolean fShowDrill = (flags & 0x0004) != 0;
            boolean fPrintDrill = (flags & 0x0008) != 0;
            if (!pivot.hideValuesRow) 
                flags |= 0x0010;
            boolean fShowDataTips = (flags & 0x0020) != 0;
            String altText = pivot.altText;
            String hierarchyIndexStr = null;
            String itemIndexStr = null;

            recordWriter.setRecordType(1062); 
            recordWriter.writeInt(0);
            // The flag byte sits between two fixed zero ints and is followed by the alt text and
            // two strings that are always null.
            recordWriter.writeFlag((byte)flags);
            recordWriter.writeInt(0);
            recordWriter.writeString(altText);
            recordWriter.writeString(hierarchyIndexStr);
            recordWriter.writeString(itemIndexStr);
            recordWriter.flushBuffer();
            // 2.1.2 pivot table begin
            recordWriter.setRecordType(5001);
            recordWriter.flushBuffer();
            // 2.1.X gather up
            recordWriter.setRecordType(1063);
            recordWriter.flushBuffer();
            // 2.1.X gather up
            recordWriter.setRecordType(36);
            recordWriter.flushBuffer();
        }

        // 2.2 xpdl extension
        if (hasXpdl) {
            // 2.2.1 extension begin
            recordWriter.setRecordType(35);
            recordWriter.writeInt(BIFF_PIVOT_TABLE_XPDL_EXTENSION);
            recordWriter.flushBuffer();

            // attributes, always written as zero
            int hideRowLabels = 0;
            int hideColLabels = 0;
            int hideCompactRowIndent = 0;
            // Each test reads a variable that is still 0, so none of the branches runs.
            if ((hideRowLabels & 0x0001) != 0)
                hideRowLabels |= 0x0001;
            if ((hideColLabels & 0x0001) != 0)
                hideColLabels |= 0x0002;
            if ((hideCompactRowIndent & 0x0001) != 0)
                hideCompactRowIndent |= 0x0004;
            recordWriter.setRecordType(5000);
            recordWriter.writeFlag((byte)hideRowLabels);
            recordWriter.writeFlag((byte)hideColLabels);
            recordWriter.writeFlag((byte)hideCompactRowIndent);
            recordWriter.flushBuffer();
            // 2.2.X gather up
            recordWriter.setRecordType(5001);
            recordWriter.flushBuffer();
            // 2.2.X gather up
            recordWriter.setRecordType(36);
            recordWriter.flushBuffer();
        }
    }

    /**
     * These identifiers go into the type 35 begin record of each extension block, so a reader can
     * tell the x14 block from the xpdl block.
     */
    final static int BIFF_PIVOT_TABLE_X14_EXTENSION = 3586;
    final static int BIFF_PIVOT_TABLE_XPDL_EXTENSION = 4355;
}
