/*
 * Reads a pivotField XML element into an ArRecord. Attributes are applied first, over defaults,
 * through the shared NamedValueCursor. Then the items and autoSortScope children are handled.
 * Items become FilterItems, and the number added must match the declared count. Each pivotArea
 * under autoSortScope is created on the table and recorded in the context's pendingFieldAreas map,
 * keyed by field. Text attributes map to the same short codes the binary reader produces, for
 * example axisPage to 4. The cursor must be loaded from the current element before any selectByKey
 * call.
 */
package com.selnotia.ss.pivot;

import com.selnotia.rules.NamedValueCursor;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.XlsException;
import com.selnotia.xmlio.XmlException;
import com.selnotia.xmlio.XmlReader;

import java.io.IOException;
import java.util.HashMap;

/**
 * Parser for pivot field definitions from xlsx files.
 */
public class PivotFieldXmlReader {

    /**
     * Owns the pendingFieldAreas map, which this class creates on first use.
     */
    private PivotTableReader2 context;

    public PivotFieldXmlReader(PivotTableReader2 context) {
        this.context = context;
    }

    /**
     * Unlike the binary reader, these defaults are the final values for any attribute the element
     * omits.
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

    private short parseAxis(String value) {
        // The match ignores case. A null or unrecognised value returns 0, the same as axisNone.
        // For example, "AXISROW" gives 1.
        if (value != null) {
            if (value.equalsIgnoreCase("axisNone")) return 0;
            if (value.equalsIgnoreCase("axisRow")) return 1;
            if (value.equalsIgnoreCase("axisCol")) return 2;
            if (value.equalsIgnoreCase("axisPage")) return 4;
            if (value.equalsIgnoreCase("axisValues")) return 8;
        }
        return 0;
    }

    private short parseSortType(String value) {
        // Anything other than ascending or descending, including null, gives 0, the same as
        // manual.
        if (value != null) {
            if (value.equalsIgnoreCase("manual")) return 0;
            if (value.equalsIgnoreCase("ascending")) return 1;
            if (value.equalsIgnoreCase("descending")) return 2;
        }
        return 0;
    }

    private short parseSubtotalType(String value) {
        // "data", null and any unknown text all give 0. readPivotItems treats 0 as a data item
        // that needs an x index, so t="foo" without x is rejected.
        if (value != null) {
            if (value.equalsIgnoreCase("data")) return 0;
            if (value.equalsIgnoreCase("default")) return 1;
            if (value.equalsIgnoreCase("sum")) return 2;
            if (value.equalsIgnoreCase("countA")) return 3;
            if (value.equalsIgnoreCase("avg")) return 4;
            if (value.equalsIgnoreCase("max")) return 5;
            if (value.equalsIgnoreCase("min")) return 6;
            if (value.equalsIgnoreCase("product")) return 7;
            if (value.equalsIgnoreCase("count")) return 8;
            if (value.equalsIgnoreCase("stdDev")) return 9;
            if (value.equalsIgnoreCase("stdDevP")) return 10;
            if (value.equalsIgnoreCase("var")) return 11;
            if (value.equalsIgnoreCase("varP")) return 12;
            if (value.equalsIgnoreCase("grand")) return 13;
            if (value.equalsIgnoreCase("blank")) return 14;
        }
        return 0;
    }

    /**
     * Parse a pivotField element with its attributes, items and autoSortScope
     * sub-elements.
     */
    public ArRecord readPivotField(ArRecord op,
                                  PivotTable2 pt, XmlReader reader,
                                  NamedValueCursor values) throws XlsException, IOException, XmlException {
        // Attributes are loaded while the reader is on pivotField itself. Child elements other
        // than items and autoSortScope are passed over.
        readPivotFieldAttributes(op, reader, values);
        for (String elementName : reader.elements()) {
            switch (elementName) {
                case "items":
                    readPivotItems(op, reader, values);
                    break;
                case "autoSortScope":
                    readAutoSortScope(op, pt, reader, values);
                    break;
                default:
                    break;
            }
        }
        // Returns the same object passed in, now filled in.
        return op;
    }

    /**
     * Parse and apply the attributes of the pivotField element into the given Options.
     */
    private void readPivotFieldAttributes(ArRecord op,
                                          XmlReader reader,
                                          NamedValueCursor values) throws XlsException, IOException, XmlException {

        // The cursor is loaded before the defaults are applied, so each attribute found afterwards
        // overrides its default. Name, captions, axis, sort type, rank and source index are not
        // defaulted, so they keep any earlier value when absent.
        values.load(reader);
        applyDefaults(op);
        if (values.selectByKey("name")) {
            op.setName(new TextBuffer(values.getCurrentValue()));
        }
        short axis = 0;
        // The axis is written to op only when the attribute exists; a missing axis leaves op's
        // current axis unchanged.
        if (values.selectByKey("axis")) {
            axis = parseAxis(values.getCurrentValue());
            op.setAxis(axis);
        }
        if (values.selectByKey("dataField")) {
            op.setDataField(values.asBoolean());
        }
        if (values.selectByKey("subtotalCaption")) {
            op.setSubtotalCaption(values.getCurrentValue());
        }
        if (values.selectByKey("showDropDowns")) {
            op.setShowDropDowns(values.asBoolean());
        }
        if (values.selectByKey("hiddenLevel")) {
            op.setHiddenLevel(values.asBoolean());
        }
        if (values.selectByKey("uniqueMemberProperty")) {
            op.setUniqueMemberProperty(values.getCurrentValue());
        }
        if (values.selectByKey("compact")) {
            op.setCompact(values.asBoolean());
        }
        if (values.selectByKey("allDrilled")) {
            op.setAllDrilled(values.asBoolean());
        }
        if (values.selectByKey("numFmtId")) {
            op.setSourceIndex(values.asInt());
        }
        if (values.selectByKey("outline")) {
            op.setOutline(values.asBoolean());
        }
        if (values.selectByKey("subtotalTop")) {
            op.setSubtotalTop(values.asBoolean());
        }
        if (values.selectByKey("dragToRow")) {
            op.setDragToRow(values.asBoolean());
        }
        if (values.selectByKey("dragToCol")) {
            op.setDragToCol(values.asBoolean());
        }
        if (values.selectByKey("multipleItemSelectionAllowed")) {
            op.setMultipleItemSelectionAllowed(values.asBoolean());
        }
        if (values.selectByKey("dragToPage")) {
            op.setDragToPage(values.asBoolean());
        }
        if (values.selectByKey("dragToData")) {
            op.setDragToData(values.asBoolean());
        }
        if (values.selectByKey("dragOff")) {
            op.setDragOff(values.asBoolean());
        }
        if (values.selectByKey("showAll")) {
            op.setCustomSort(values.asBoolean());
        }
        if (values.selectByKey("insertBlankRow")) {
            op.setInsertBlankRow(values.asBoolean());
        }
        if (values.selectByKey("serverField")) {
            op.setServerField(values.asBoolean());
        }
        if (values.selectByKey("insertPageBreak")) {
            op.setInsertPageBreak(values.asBoolean());
        }
        if (values.selectByKey("autoShow")) {
            op.setSortEnabled(values.asBoolean());
        }
        if (values.selectByKey("topAutoShow")) {
            op.setAutoSort(values.asBoolean());
        }
        if (values.selectByKey("hideNewItems")) {
            op.setHideNewItems(values.asBoolean());
        }
        if (values.selectByKey("measureFilter")) {
            op.setMeasureFilter(values.asBoolean());
        }
        if (values.selectByKey("includeNewItemsInFilter")) {
            op.setIncludeNewItemsInFilter(values.asBoolean());
        }
        if (values.selectByKey("itemPageCount")) {
            op.setItemPageCount(values.asInt());
        }
        short sort = 0;
        if (values.selectByKey("sortType")) {
            sort = parseSortType(values.getCurrentValue());
            op.setSortType(sort);
        }
        if (values.selectByKey("dataSourceSort")) {
            op.setDataSourceSort(values.asBoolean());
        }
        if (values.selectByKey("nonAutoSortDefault")) {
            op.setNonAutoSortDefault(values.asBoolean());
        }
        if (values.selectByKey("rankBy")) {
            op.setRankBy(values.asInt());
        }
        if (values.selectByKey("defaultSubtotal")) {
            op.setDefaultSubtotal(values.asBoolean());
        }
        if (values.selectByKey("sumSubtotal")) {
            op.setSumSubtotal(values.asBoolean());
        }
        if (values.selectByKey("countASubtotal")) {
            op.setCountASubtotal(values.asBoolean());
        }
        if (values.selectByKey("avgSubtotal")) {
            op.setAvgSubtotal(values.asBoolean());
        }
        if (values.selectByKey("maxSubtotal")) {
            op.setMaxSubtotal(values.asBoolean());
        }
        if (values.selectByKey("minSubtotal")) {
            op.setMinSubtotal(values.asBoolean());
        }
        if (values.selectByKey("productSubtotal")) {
            op.setProductSubtotal(values.asBoolean());
        }
        if (values.selectByKey("countSubtotal")) {
            op.setCountSubtotal(values.asBoolean());
        }
        if (values.selectByKey("stdDevSubtotal")) {
            op.setStdDevSubtotal(values.asBoolean());
        }
        if (values.selectByKey("stdDevPSubtotal")) {
            op.setStdDevPSubtotal(values.asBoolean());
        }
        if (values.selectByKey("varSubtotal")) {
            op.setVarSubtotal(values.asBoolean());
        }
        if (values.selectByKey("varPSubtotal")) {
            op.setVarPSubtotal(values.asBoolean());
        }
        if (values.selectByKey("showPropCell")) {
            op.setShowPropCell(values.asBoolean());
        }
        if (values.selectByKey("showPropTip")) {
            op.setShowPropTip(values.asBoolean());
        }
    }

    /**
     * Read the items for the pivot field.
     */
    private void readPivotItems(ArRecord op,
                                XmlReader reader,
                                NamedValueCursor values) throws XlsException, IOException, XmlException {

        // The count attribute is required. When it is missing, itemCount stays -1 and the file is
        // rejected. count="0" is accepted.
        values.load(reader);
        int itemCount = -1;
        if (values.selectByKey("count")) {
            itemCount = values.asInt();
        }
        if (itemCount < 0) {
            throw new XlsException("InvalidFile");
        }
        // look for items
        for (String elementName : reader.elements()) {
            // Reloaded for each child, so the lookups below see that child's attributes and not
            // those of items.
            values.load(reader);
            switch (elementName) {
                case "item":
                    // Per-item defaults are: not hidden, not selected, detail shown, e true and x
                    // -1 (no shared index).
                    String itemName = null;
                    boolean itemHidden = false;
                    boolean itemSelected = false;
                    boolean itemShowDetail = true;
                    boolean itemIsFormula = false;
                    boolean itemIsMissing = false;
                    boolean itemIsCalculated = false;
                    int itemXIndex = -1;
                    boolean itemHideDetails = false;
                    boolean itemExpanded = true;
                    if (values.selectByKey("n")) {
                        itemName = values.getCurrentValue();
                    }
                    short itemType = 0;
                    if (values.selectByKey("t")) {
                        itemType = parseSubtotalType(values.getCurrentValue());
                    }
                    if (values.selectByKey("h")) {
                        itemHidden = values.asBoolean();
                    }
                    if (values.selectByKey("s")) {
                        itemSelected = values.asBoolean();
                    }
                    if (values.selectByKey("sd")) {
                        itemShowDetail = values.asBoolean();
                    }
                    if (values.selectByKey("f")) {
                        itemIsFormula = values.asBoolean();
                    }
                    if (values.selectByKey("m")) {
                        itemIsMissing = values.asBoolean();
                    }
                    if (values.selectByKey("c")) {
                        itemIsCalculated = values.asBoolean();
                    }
                    if (values.selectByKey("x")) {
                        itemXIndex = values.asInt();
                    }
                    if (values.selectByKey("d")) {
                        itemHideDetails = values.asBoolean();
                    }
                    if (values.selectByKey("e")) {
                        itemExpanded = values.asBoolean();
                    }
                    // data items must reference a shared item index
                    if (itemType == 0 && itemXIndex < 0) {
                        throw new XlsException("InvalidFile");
                    }
                    // Items are added in document order, and non-data items without x are added
                    // with index -1.
                    FilterItem item = op.addItemAt(itemType, itemXIndex);
                    if (itemName != null) {
                        item.setName(itemName);
                    }
                    item.setHidden(itemHidden);
                    item.setSelected(itemSelected);
                    item.setShowDetail(itemShowDetail);
                    item.setCalculated(itemIsFormula);
                    item.setMissing(itemIsMissing);
                    item.setChildItems(itemIsCalculated);
                    item.setExpanded(itemHideDetails);
                    item.setDrillAcross(itemExpanded);
                    break;
                default:
                    break;
            }
        }
        // Runs after all children are read. For example, count="3" with two item elements throws
        // AssertionError rather than XlsException.
        if (itemCount != op.getItemCount()) {
            throw new AssertionError();
        }
    }

    /**
     * Parse the autoSortScope sub-element for a pivotField and register
     * each of its pivotArea sub-elements with the context.
     */
    private void readAutoSortScope(ArRecord op,
                                   PivotTable2 pt, XmlReader reader,
                                   NamedValueCursor values) throws XlsException, IOException, XmlException {

        // Clears the areas held on op before new ones are read.
        op.clearPivotAreas();
        // One reader instance is reused for every pivotArea child.
        PivotAreaXmlReader par = new PivotAreaXmlReader();
        for (String elementName : reader.elements()) {
            switch (elementName) {
                case "pivotArea":
                    PivotFieldState2 pivotArea = pt.newPivotArea();
                    par.readPivotArea(pivotArea, reader, values);
                    // The map is keyed by op, so each later pivotArea in the same scope replaces
                    // the earlier entry, and only the last one stays pending for this field.
                    if (context.pendingFieldAreas == null) context.pendingFieldAreas = new HashMap<ArRecord, PivotFieldState2>();
                    this.context.pendingFieldAreas.put(op, pivotArea);
                    break;
                default:
                    break;
            }
        }
    }
}
