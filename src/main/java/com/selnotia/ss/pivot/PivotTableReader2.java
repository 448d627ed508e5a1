/*
 * Reads one pivot table definition part from a stream into a PivotTable2. readPivotTable opens an
 * XmlReader over the stream and calls readTableAttributes, which resets the table's flags to
 * defaults, applies the root attributes and binds the pivot cache named by cacheId. It then walks
 * the child elements in document order and hands each known one to its own read method, which
 * fills the table through its setters and lists. The axis, page and data field readers look fields
 * up by index, so they see only fields already added by pivotFields; the walk itself enforces no
 * order. Once the walk ends, finishLoading runs and any entries in pendingFieldAreas are resolved
 * against the finished table.
 */
package com.selnotia.ss.pivot;

import com.selnotia.enums.PivotScope;
import com.selnotia.enums.PivotTopNType;
import com.selnotia.rules.DynamicFilterType;
import com.selnotia.rules.NamedValueCursor;
import com.selnotia.spreadsheet.CellFormat;
import com.selnotia.spreadsheet.FormatProperties;
import com.selnotia.spreadsheet.OoxmlPartBase;
import com.selnotia.spreadsheet.SheetImpl;
import com.selnotia.ss.Workbook;
import com.selnotia.spreadsheet.WorkbookXmlReader;
import com.selnotia.util.ReferenceParser;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.XlsException;
import com.selnotia.xmlio.NamespaceContext;
import com.selnotia.xmlio.XmlException;
import com.selnotia.xmlio.XmlReader;
import com.selnotia.xmlio.XmlReaderFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Built for one sheet and one set of pivot caches, and reusable across calls to readPivotTable.
 * Each read method creates its own NamedValueCursor, loads the current element's attributes into
 * it, and then iterates that element's children with the same XmlReader.
 */
public class PivotTableReader2 {
    /**
     * Source of shared workbook tables: readDataFields looks number formats up here with
     * getFormatAt, and readFormats looks differential formats up with getNameAt.
     */
    private final OoxmlPartBase workbook;
    /**
     * Turns the cacheId attribute into a cache. If no cache exists for that id,
     * readTableAttributes returns false and readPivotTable returns null.
     */
    private final PivotCacheReader cacheSet;
    /**
     * Passed to every FormatProperties built for a conditional format, and to
     * readConditionalFormatting when a filter's autoFilter is read.
     */
    private final SheetImpl sheet;
    /**
     * Taken from sheet.workbook in the constructor. Its reader options configure the XmlReader and
     * every NamedValueCursor created here.
     */
    private final Workbook context;
    /**
     * Pairs records with pivot areas that can only be resolved once the whole table is loaded.
     * readPivotTable sets each key's resolvedArea from pivotTable.resolveArea after finishLoading,
     * then clears the map and sets it to null. A null map means nothing is pending.
     */
    public HashMap<ArRecord, PivotFieldState2> pendingFieldAreas;

    /**
     * The sheet is dereferenced at once to reach its workbook, so a null sheet fails here with a
     * NullPointerException rather than later during a read.
     */
    public PivotTableReader2(OoxmlPartBase workbook, SheetImpl sheet, PivotCacheReader cacheSet) {
        this.workbook = workbook;
        this.cacheSet = cacheSet;
        this.sheet = sheet;
        this.context = sheet.workbook;
    }

    /**
     * Baseline applied at the start of readTableAttributes, before any attribute is read. A flag
     * whose attribute is absent keeps the value set here, and any value set on the table before
     * the read is overwritten. For example, indent is 1 unless an indent attribute says otherwise,
     * and compact and compactData start true.
     */
    private void setDefaultFlags(PivotTable2 pivot) {
        pivot.setDataOnRows(false);
        pivot.setShowError(false);
        pivot.setShowMissing(true);
        pivot.setShowItems(true);
        pivot.setDisableFieldList(false);
        pivot.setShowMultipleLabel(true);
        pivot.setShowDataDropDown(true);
        pivot.setShowDrill(true);
        pivot.setPrintDrill(false);
        pivot.setShowMemberPropertyTips(true);
        pivot.setShowDataTips(true);
        pivot.setEnableWizard(true);
        pivot.setEnableDrill(true);
        pivot.setEnableFieldProperties(true);
        pivot.setPreserveFormatting(true);
        pivot.setUseAutoFormatting(false);
        pivot.setPageOverThenDown(false);
        pivot.setSubtotalHiddenItems(false);
        pivot.setRowGrandTotals(true);
        pivot.setColGrandTotals(true);
        pivot.setFieldPrintTitles(false);
        pivot.setItemPrintTitles(false);
        pivot.setMergeItem(false);
        pivot.setShowDropZones(true);
        pivot.setIndent(1);
        pivot.setShowEmptyRow(false);
        pivot.setShowEmptyCol(false);
        pivot.setShowHeaders(true);
        pivot.setOutline(false);
        pivot.setOutlineData(false);
        pivot.setCompact(true);
        pivot.setCompactData(true);
        pivot.setPublished(false);
        pivot.setGridDropZones(false);
        pivot.setImmersive(true);
        pivot.setMultipleFieldFilters(true);
        pivot.setFieldListSortAscending(false);
        pivot.setCustomListSort(true);
    }

    /**
     * Maps the t attribute of an axis item line to a short code, ignoring case: "data" gives 0,
     * "default" 1, "sum" 2, and so on up to "blank" 14. A null or unrecognised text gives 0, the
     * same code as "data". Matching is exact apart from case, so "stdDev" gives 9 and never
     * swallows "stdDevP", which gives 10.
     */
    private short parseSubtotal(String text) {
        if (text == null) {
            return 0;
        }

        if (text.equalsIgnoreCase("data")) {
            return 0;
        }
        else if (text.equalsIgnoreCase("default")) {
            return 1;
        }
        else if (text.equalsIgnoreCase("sum")) {
            return 2;
        }
        else if (text.equalsIgnoreCase("countA")) {
            return 3;
        }
        else if (text.equalsIgnoreCase("avg")) {
            return 4;
        }
        else if (text.equalsIgnoreCase("max")) {
            return 5;
        }
        else if (text.equalsIgnoreCase("min")) {
            return 6;
        }
        else if (text.equalsIgnoreCase("product")) {
            return 7;
        }
        else if (text.equalsIgnoreCase("count")) {
            return 8;
        }
        else if (text.equalsIgnoreCase("stdDev")) {
            return 9;
        }
        else if (text.equalsIgnoreCase("stdDevP")) {
            return 10;
        }
        else if (text.equalsIgnoreCase("var")) {
            return 11;
        }
        else if (text.equalsIgnoreCase("varP")) {
            return 12;
        }
        else if (text.equalsIgnoreCase("grand")) {
            return 13;
        }
        else if (text.equalsIgnoreCase("blank")) {
            return 14;
        }
        else {
            return 0;
        }
    }

    /**
     * Maps a data field's subtotal attribute to an aggregate code, ignoring case. The numbering
     * differs from parseSubtotal: "sum" is 0 here but 2 there, and "count" is 1 here but 8 there,
     * so the two tables cannot be swapped. A null or unknown text gives 0, the same code as "sum".
     */
    private short parseAggregateFunction(String text) {
        if (text == null) {
            return 0;
        }

        if (text.equalsIgnoreCase("sum")) {
            return 0;
        }
        else if (text.equalsIgnoreCase("count")) {
            return 1;
        }
        else if (text.equalsIgnoreCase("average")) {
            return 2;
        }
        else if (text.equalsIgnoreCase("max")) {
            return 3;
        }
        else if (text.equalsIgnoreCase("min")) {
            return 4;
        }
        else if (text.equalsIgnoreCase("product")) {
            return 5;
        }
        else if (text.equalsIgnoreCase("countNums")) {
            return 6;
        }
        else if (text.equalsIgnoreCase("stdDev")) {
            return 7;
        }
        else if (text.equalsIgnoreCase("stdDevp")) {
            return 8;
        }
        else if (text.equalsIgnoreCase("var")) {
            return 9;
        }
        else if (text.equalsIgnoreCase("varp")) {
            return 10;
        }
        else {
            return 0;
        }
    }

    /**
     * Maps a data field's showDataAs attribute to a code, ignoring case, from "normal" 0 to
     * "index" 8. A null or unknown text gives 0. readDataFields treats 0 as meaning no base field
     * is needed.
     */
    private short parseShowDataAs(String text) {
        if (text == null) {
            return 0;
        }

        if (text.equalsIgnoreCase("normal")) {
            return 0;
        }
        else if (text.equalsIgnoreCase("difference")) {
            return 1;
        }
        else if (text.equalsIgnoreCase("percent")) {
            return 2;
        }
        else if (text.equalsIgnoreCase("percentDiff")) {
            return 3;
        }
        else if (text.equalsIgnoreCase("runTotal")) {
            return 4;
        }
        else if (text.equalsIgnoreCase("percentOfRow")) {
            return 5;
        }
        else if (text.equalsIgnoreCase("percentOfCol")) {
            return 6;
        }
        else if (text.equalsIgnoreCase("percentOfTotal")) {
            return 7;
        }
        else if (text.equalsIgnoreCase("index")) {
            return 8;
        }
        else {
            return 0;
        }
    }

    /**
     * Returns the table it was given, filled from the stream. It returns null only when the stream
     * is null or the cacheId names no known cache. Otherwise finishLoading always runs and the
     * table is returned, whether the element walk finished or stopped partway.
     */
    public PivotTable2 readPivotTable(WorkbookXmlReader xmlReader, PivotTable2 pivotTable, InputStream inputTable) throws XlsException, IOException {
        try {

            // Leaving here skips setDefaultFlags and finishLoading, so the table passed in is
            // returned to no one and stays untouched.
            if (inputTable == null) { return null; }

            XmlReaderFactory readerFactory = new XmlReaderFactory();

            NamespaceContext nsCtx = new NamespaceContext("http://schemas.openxmlformats.org/spreadsheetml/2006/main");
            nsCtx.add("r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");

            // The two schema enum classes give the reader the record tags and attribute names it
            // recognises for this part.
            XmlReader xml = readerFactory.createReader(PivotTableXmlSchema.RecordTag.class, PivotTableXmlSchema.ElementAttribute.class, inputTable, context.getReaderOptions());

            // The root attributes are loaded before the child iterator is created, the order every
            // reader in this class follows. A false result has already applied the defaults and
            // every attribute to the table, but finishLoading is skipped.
            if (!readTableAttributes(pivotTable, xml)) { return null; }

            // Elements with no case here, such as unknown extensions, are passed over. For
            // example, a rowItems element placed before rowFields is read against an axis that has
            // no fields yet.
            Iterator<String> iter0 = xml.elements().iterator();
            while (iter0.hasNext()) {
                String rec = iter0.next();
                switch (rec) {
                    case "location":
                        readLocation(pivotTable, xml);
                        break;
                    case "pivotFields":
                        readPivotFields(pivotTable, xml);
                        break;
                    case "rowFields":
                        readAxisFields(true, pivotTable, xml);
                        break;
                    case "rowItems":
                        readAxisItems(true, pivotTable, xml);
                        break;
                    case "colFields":
                        readAxisFields(false, pivotTable, xml);
                        break;
                    case "colItems":
                        readAxisItems(false, pivotTable, xml);
                        break;
                    case "pageFields":
                        readPageFields(pivotTable, xml);
                        break;
                    case "dataFields":
                        readDataFields(pivotTable, xml);
                        break;
                    case "formats":
                        readFormats(pivotTable, xml);
                        break;
                    case "conditionalFormats":
                        readConditionalFormats(pivotTable, xml);
                        break;
                    case "pivotHierarchies":
                        readPivotHierarchies(pivotTable, xml);
                        break;
                    case "pivotTableStyleInfo":
                        readStyleInfo(pivotTable, xml);
                        break;
                   case "filters":
                        readFilters(xmlReader, pivotTable, xml);
                        break;
                   case "extLst":
                        readExtensions(pivotTable, xml);
                        break;
                }
            }
        }
        catch (Exception ex){
            // parse errors are ignored; the table keeps what was read so far
        }
        // finishLoading must come before the pending areas are resolved, so that resolveArea sees
        // the completed table.
        pivotTable.finishLoading();
        // Clearing and nulling the map after resolution means a second readPivotTable call on this
        // reader starts with nothing pending.
        if (pendingFieldAreas != null) {
            for (Map.Entry<ArRecord, PivotFieldState2> f : pendingFieldAreas.entrySet()) {
                f.getKey().resolvedArea = pivotTable.resolveArea(f.getValue());
            }
            pendingFieldAreas.clear();
            pendingFieldAreas = null;
        }
        return pivotTable;
    }

    /**
     * Returns false only when a cacheId attribute is present and cacheSet has no cache for it.
     * With no cacheId at all the result stays true and no cache is set. Attributes are applied in
     * the fixed order of the checks below, not in document order, and that order matters for
     * compact and compactData.
     */
    private boolean readTableAttributes(PivotTable2 pivotTable, XmlReader xml) throws XlsException, IOException, XmlException {

        NamedValueCursor recordAttr = new NamedValueCursor(context.getReaderOptions());
        recordAttr.load(xml);
        boolean result = true;
        setDefaultFlags(pivotTable);
        // The auto-format info object is fetched once and updated in place when autoFormatId is
        // present.
        PivotTable2.AutoFormatInfo currentFormatInfo = pivotTable.getAutoFormatInfo();
        if (recordAttr.selectByKey("name")) { pivotTable.setName(recordAttr.getCurrentValue()); }
        // The assignment inside the condition records whether the cache was found, and the cache
        // is set only when it exists.
        if (recordAttr.selectByKey("cacheId")) { WorkbookSheet cache = this.cacheSet.getCache(recordAttr.asInt());
            if ((result = cache != null)) { pivotTable.setCache(cache); }
        }
        if (recordAttr.selectByKey("dataOnRows")) { pivotTable.setDataOnRows(recordAttr.asBoolean()); }
        if (recordAttr.selectByKey("dataPosition")) { pivotTable.setDataPosition(recordAttr.asInt()); }
        if (recordAttr.selectByKey("autoFormatId")) { currentFormatInfo.setId(recordAttr.asInt()); }
        if (recordAttr.selectByKey("applyNumberFormats")) { pivotTable.setApplyNumberFormats(recordAttr.asBoolean()); }
        if (recordAttr.selectByKey("applyBorderFormats")) { pivotTable.setApplyBorderFormats(recordAttr.asBoolean()); }
        if (recordAttr.selectByKey("applyFontFormats")) { pivotTable.setApplyFontFormats(recordAttr.asBoolean()); }
        if (recordAttr.selectByKey("applyPatternFormats")) { pivotTable.setApplyPatternFormats(recordAttr.asBoolean()); }
        if (recordAttr.selectByKey("applyAlignmentFormats")) { pivotTable.setApplyAlignmentFormats(recordAttr.asBoolean()); }
        if (recordAttr.selectByKey("applyWidthHeightFormats")) { pivotTable.setApplyWidthHeightFormats(recordAttr.asBoolean()); }
        if (recordAttr.selectByKey("dataCaption")) { pivotTable.setDataCaption(recordAttr.getCurrentValue()); }
        if (recordAttr.selectByKey("grandTotalCaption")) { pivotTable.setGrandTotalCaption(recordAttr.getCurrentValue()); }
        if (recordAttr.selectByKey("errorCaption")) { pivotTable.setErrorCaption(recordAttr.getCurrentValue()); }
        if (recordAttr.selectByKey("showError")) { pivotTable.setShowError(recordAttr.asBoolean()); }
        if (recordAttr.selectByKey("missingCaption")) { pivotTable.setMissingCaption(recordAttr.getCurrentValue()); }
        if (recordAttr.selectByKey("showMissing")) { pivotTable.setShowMissing(recordAttr.asBoolean()); }
        if (recordAttr.selectByKey("pageStyle")) { pivotTable.setPageStyle(recordAttr.getCurrentValue()); }
        if (recordAttr.selectByKey("pivotTableStyle")) { pivotTable.setPivotTableStyle(recordAttr.getCurrentValue()); }
        if (recordAttr.selectByKey("vacatedStyle")) { pivotTable.setVacatedStyle(recordAttr.getCurrentValue()); }
        if (recordAttr.selectByKey("tag")) { pivotTable.setTag(recordAttr.getCurrentValue()); }
        if (recordAttr.selectByKey("updatedVersion")) { pivotTable.setUpdatedVersion(recordAttr.asInt()); }
        if (recordAttr.selectByKey("minRefreshableVersion")) { pivotTable.setMinRefreshableVersion(recordAttr.asInt()); }
        if (recordAttr.selectByKey("showItems")) { pivotTable.setShowItems(recordAttr.asBoolean()); }
        if (recordAttr.selectByKey("disableFieldList")) { pivotTable.setDisableFieldList(recordAttr.asBoolean()); }
        if (recordAttr.selectByKey("showMultipleLabel")) { pivotTable.setShowMultipleLabel(recordAttr.asBoolean()); }
        if (recordAttr.selectByKey("showDataDropDown")) { pivotTable.setShowDataDropDown(recordAttr.asBoolean()); }
        if (recordAttr.selectByKey("showDrill")) { pivotTable.setShowDrill(recordAttr.asBoolean()); }
        if (recordAttr.selectByKey("printDrill")) { pivotTable.setPrintDrill(recordAttr.asBoolean()); }
        if (recordAttr.selectByKey("showMemberPropertyTips")) { pivotTable.setShowMemberPropertyTips(recordAttr.asBoolean()); }
        if (recordAttr.selectByKey("showDataTips")) { pivotTable.setShowDataTips(recordAttr.asBoolean()); }
        if (recordAttr.selectByKey("enableWizard")) { pivotTable.setEnableWizard(recordAttr.asBoolean()); }
        if (recordAttr.selectByKey("enableDrill")) { pivotTable.setEnableDrill(recordAttr.asBoolean()); }
        if (recordAttr.selectByKey("enableFieldProperties")) { pivotTable.setEnableFieldProperties(recordAttr.asBoolean()); }
        if (recordAttr.selectByKey("preserveFormatting")) { pivotTable.setPreserveFormatting(recordAttr.asBoolean()); }
        if (recordAttr.selectByKey("useAutoFormatting")) { pivotTable.setUseAutoFormatting(recordAttr.asBoolean()); }
        if (recordAttr.selectByKey("pageWrap")) { pivotTable.setPageWrap(recordAttr.asInt()); }
        if (recordAttr.selectByKey("pageOverThenDown")) { pivotTable.setPageOverThenDown(recordAttr.asBoolean()); }
        if (recordAttr.selectByKey("subtotalHiddenItems")) { pivotTable.setSubtotalHiddenItems(recordAttr.asBoolean()); }
        if (recordAttr.selectByKey("rowGrandTotals")) { pivotTable.setRowGrandTotals(recordAttr.asBoolean()); }
        if (recordAttr.selectByKey("colGrandTotals")) { pivotTable.setColGrandTotals(recordAttr.asBoolean()); }
        if (recordAttr.selectByKey("fieldPrintTitles")) { pivotTable.setFieldPrintTitles(recordAttr.asBoolean()); }
        if (recordAttr.selectByKey("itemPrintTitles")) { pivotTable.setItemPrintTitles(recordAttr.asBoolean()); }
        if (recordAttr.selectByKey("mergeItem")) { pivotTable.setMergeItem(recordAttr.asBoolean()); }
        if (recordAttr.selectByKey("showDropZones")) { pivotTable.setShowDropZones(recordAttr.asBoolean()); }
        // createdVersion 4 switches compact and compactData off. Because the compact and
        // compactData checks come later, explicit attributes still win. For example,
        // createdVersion="4" with compact="1" ends with compact true and compactData false.
        if (recordAttr.selectByKey("createdVersion")) { int createVersion = recordAttr.asInt(); pivotTable.setCreatedVersion(createVersion);
            if(createVersion == 4) { pivotTable.setCompact(false); pivotTable.setCompactData(false); }
        }
        if (recordAttr.selectByKey("indent")) { pivotTable.setIndent(recordAttr.asInt()); }
        if (recordAttr.selectByKey("showEmptyRow")) { pivotTable.setShowEmptyRow(recordAttr.asBoolean()); }
        if (recordAttr.selectByKey("showEmptyCol")) { pivotTable.setShowEmptyCol(recordAttr.asBoolean()); }
        if (recordAttr.selectByKey("showHeaders")) { pivotTable.setShowHeaders(recordAttr.asBoolean()); }
        if (recordAttr.selectByKey("compact")) { pivotTable.setCompact(recordAttr.asBoolean()); }
        if (recordAttr.selectByKey("outline")) { pivotTable.setOutline(recordAttr.asBoolean()); }
        if (recordAttr.selectByKey("outlineData")) { pivotTable.setOutlineData(recordAttr.asBoolean()); }
        if (recordAttr.selectByKey("compactData")) { pivotTable.setCompactData(recordAttr.asBoolean()); }
        if (recordAttr.selectByKey("published")) { pivotTable.setPublished(recordAttr.asBoolean()); }
        if (recordAttr.selectByKey("gridDropZones")) { pivotTable.setGridDropZones(recordAttr.asBoolean()); }
        if (recordAttr.selectByKey("immersive")) { pivotTable.setImmersive(recordAttr.asBoolean()); }
        if (recordAttr.selectByKey("multipleFieldFilters")) { pivotTable.setMultipleFieldFilters(recordAttr.asBoolean()); }
        if (recordAttr.selectByKey("chartFormat")) { pivotTable.setChartFormat(recordAttr.asInt()); }
        if (recordAttr.selectByKey("rowHeaderCaption")) { pivotTable.setRowHeaderCaption(recordAttr.getCurrentValue()); }
        if (recordAttr.selectByKey("colHeaderCaption")) { pivotTable.setColHeaderCaption(recordAttr.getCurrentValue()); }
        if (recordAttr.selectByKey("fieldListSortAscending")) { pivotTable.setFieldListSortAscending(recordAttr.asBoolean()); }
        if (recordAttr.selectByKey("customListSort")) { pivotTable.setCustomListSort(recordAttr.asBoolean()); }
        return result;
    }

    private void readLocation(PivotTable2 pivotTable, XmlReader xml) throws XlsException, IOException, XmlException {

        NamedValueCursor recordAttr = new NamedValueCursor(context.getReaderOptions());
        recordAttr.load(xml);
        // The range is set before firstDataCol is read, because that attribute is turned into an
        // absolute column using this location's first column.
        if (recordAttr.selectByKey("ref")) { String key = recordAttr.getCurrentValue(); pivotTable.setLocationRange(new ReferenceParser().parseRange(key)); }
        if (recordAttr.selectByKey("firstHeaderRow")) { pivotTable.setFirstHeaderRow(recordAttr.asInt()); }
        // firstDataRow is stored as given, as an offset, unlike firstDataCol below.
        if (recordAttr.selectByKey("firstDataRow")) { pivotTable.setFirstDataRowOffset(recordAttr.asInt()); }
        // Converts the relative column to an absolute one. For example, a location whose first
        // column index is 2 with firstDataCol="1" stores 3. Without a ref attribute, getLocation
        // returns whatever location the table already held.
        if (recordAttr.selectByKey("firstDataCol")) { pivotTable.setFirstDataCol(pivotTable.getLocation().getFirstCol() + recordAttr.asInt()); }
        if (recordAttr.selectByKey("rowPageCount")) { pivotTable.setRowPageCount(recordAttr.asInt()); }
        if (recordAttr.selectByKey("colPageCount")) { pivotTable.setColPageCount(recordAttr.asInt()); }
    }

    /**
     * Each pivotField child gets a new field from addNextField, appended in document order so that
     * its position is the index later lists refer to. PivotFieldXmlReader receives this reader and
     * the shared cursor to fill the field. After the children are read, the declared count must
     * equal the table's field count. The AssertionError thrown on a mismatch is an Error, not an
     * Exception, so the catch in readPivotTable does not stop it: it reaches the caller, and
     * finishLoading does not run.
     */
    private void readPivotFields(PivotTable2 pivotTable, XmlReader xml) throws XlsException, IOException, XmlException {

        NamedValueCursor recordAttr = new NamedValueCursor(context.getReaderOptions());
        recordAttr.load(xml);
        int size = -1;
        if (recordAttr.selectByKey("count")) { size = recordAttr.asInt(); }
        // A missing or negative count rejects the element before any field is added.
        if (size < 0) { throw new XlsException("InvalidFile"); }
        PivotFieldXmlReader fieldReader = new PivotFieldXmlReader(this);
        Iterator<String> iter0 = xml.elements().iterator();
        while (iter0.hasNext()) {
            String rec = iter0.next();
            switch (rec) {
                case "pivotField":
                    fieldReader.readPivotField(pivotTable.addNextField(), pivotTable, xml, recordAttr);
                    break;
            }
        }

        if (size != pivotTable.getFieldCount()) {
            throw new AssertionError();
        }
    }

    /**
     * The row flag picks the row or the column axis. Each field child adds one node to that axis
     * in document order. Its x attribute is a pivot field index, and -2 selects the table's data
     * node instead. Afterwards the declared count must match the axis size, with the same
     * AssertionError behaviour as in readPivotFields.
     */
    private void readAxisFields(boolean row, PivotTable2 pivotTable, XmlReader xml) throws XlsException, IOException, XmlException {

        NamedValueCursor recordAttr = new NamedValueCursor(context.getReaderOptions());
        recordAttr.load(xml);
        PivotFieldAxis targetAxis = row ? pivotTable.getRowFields() : pivotTable.getColFields();
        int size = -1;
        if (recordAttr.selectByKey("count")) { size = recordAttr.asInt(); }
        if (size < 0) { throw new XlsException("InvalidFile"); }
        Iterator<String> iter0 = xml.elements().iterator();
        while (iter0.hasNext()) {
            String rec = iter0.next();
            // The cursor is reloaded for each child, so selectByKey sees only that child's
            // attributes and not the parent's count.
            recordAttr.load(xml);
            switch (rec) {
                case "field":
                    // An x attribute that is missing leaves index at 0, so the child refers to the
                    // first pivot field.
                    int index = 0;
                    PivotNodeBase temp = null;
                    if (recordAttr.selectByKey("x")) { index = recordAttr.asInt(); }
                    if (index == -2) { temp = pivotTable.getDataNode(); }
                    else { temp = pivotTable.getField(index); }
                    // Covers both an index with no field and a table without a data node when -2
                    // is given.
                    if (temp == null) { throw new XlsException("InvalidFile"); }
                    targetAxis.addField(temp);
                    break;
            }
        }

        if (size != targetAxis.getFieldCount()) {
            throw new AssertionError();
        }
    }

    /**
     * Each i element describes one line of the axis. t gives the line type through parseSubtotal,
     * r gives how many leading positions repeat the line above, and i is recorded as the run's
     * ordinal. Its x children fill positions r, r+1 and so on. Example: r=1 with children v=3 and
     * v=0 copies position 0 from the line above, then places 3 at position 1 and 0 at position 2,
     * as traced in the x loop below.
     */
    private void readAxisItems(boolean row, PivotTable2 pivotTable, XmlReader xml) throws XlsException, IOException, XmlException {

        NamedValueCursor recordAttr = new NamedValueCursor(context.getReaderOptions());
        recordAttr.load(xml);
        PivotFieldAxis targetAxis = row ? pivotTable.getRowFields() : pivotTable.getColFields();
        int size = -1;
        if (recordAttr.selectByKey("count")) { size = recordAttr.asInt(); }
        if (size < 0) { throw new XlsException("InvalidFile"); }
        // The previous line. It is null for the first line, so nothing is copied into a first line
        // even when r is above 0.
        CellNode above = null;
        Iterator<String> iter0 = xml.elements().iterator();
        while (iter0.hasNext()) {
            String rec = iter0.next();
            recordAttr.load(xml);
            switch (rec) {
                case "i":
                    // baseIndex starts at r, so the first x lands at position r. last holds the
                    // value of the most recent x, which is not placed until the next x or the end
                    // of the line.
                    int key = 0, value = 0, baseIndex = 0, last = 0;
                    short type = 0;

                    if (recordAttr.selectByKey("t")) { type = parseSubtotal(recordAttr.getCurrentValue()); }
                    if (recordAttr.selectByKey("r")) { key = recordAttr.asInt(); baseIndex = key; }
                    if (recordAttr.selectByKey("i")) { value = recordAttr.asInt(); }

                    // The run is created with the parsed type, so isSubtotal below reflects the t
                    // attribute.
                    CellNode item = targetAxis.createEmptyRun(type);

                    item.shiftColumn(key);
                    item.shiftOrdinal(value);
                    // The first r positions repeat the items of the line above.
                    for (int k = 0; above != null && k < key; k++) {
                        // Only cells that are FilterItem instances are copied. Each copy is tied
                        // to the axis field at the same position.
                        if (above.getCell(k) instanceof FilterItem) { item.applyValue(k, above.getCell(k).getPosition(), targetAxis.getField(k)); }
                    }
                    // The line is stored before its x children are read. Since it is the same
                    // object, the next line still sees every value placed below.
                    above = item;
                    Iterator<String> iter1 = xml.elements().iterator();
                    while (iter1.hasNext()) {
                        String rec2 = iter1.next();
                        recordAttr.load(xml);
                        switch (rec2) {
                            case "x":
                                value = 0;
                                // An x without v counts as value 0.
                                if (recordAttr.selectByKey("v")) { value = recordAttr.asInt(); }
                                
                                // Each x is placed once the next one shows it is not the last.
                                if (baseIndex > key) { item.applyValue(baseIndex - 1, last, targetAxis.getField(baseIndex - 1)); }
                                // An x whose v equals 1048832 is stored as -5; any other value is
                                // kept as is. Trace with r=1: the first x sets last=3 and
                                // baseIndex=2. The second x places 3 at position 1, then sets
                                // last=0 and baseIndex=3.
                                last = value != 1048832 ? value : -5;
                                baseIndex++;
                                break;
                        }
                    }
                    // A subtotal line leaves out the placeholders between its items and the values
                    // node, so its last x belongs to the values node.
                    int at = item.isSubtotal() && targetAxis.isCompact() && baseIndex <= targetAxis.getLimit() ? targetAxis.getLimit() : baseIndex - 1;
                    // A line with no x children leaves baseIndex equal to r, so nothing is placed.
                    // Its content then comes only from the copied positions.
                    if (baseIndex > key) { item.applyValue(at, last, targetAxis.getField(at)); }
                    break;
            }
        }
    }

    /**
     * Each pageField must name a field through fld. That field is added to the page list with
     * addFieldQuietly as soon as fld is read, before the remaining attributes are applied. After
     * the children, the declared count must equal the page list size, with the same AssertionError
     * behaviour as in readPivotFields.
     */
    private void readPageFields(PivotTable2 pivotTable, XmlReader xml) throws XlsException, IOException, XmlException {

        NamedValueCursor recordAttr = new NamedValueCursor(context.getReaderOptions());
        recordAttr.load(xml);
        PageFieldList targetField = pivotTable.getPageFields();
        int size = -1;
        if (recordAttr.selectByKey("count")) { size = recordAttr.asInt(); }
        if (size < 0) { throw new XlsException("InvalidFile"); }
        Iterator<String> iter0 = xml.elements().iterator();
        while (iter0.hasNext()) {
            String rec = iter0.next();
            recordAttr.load(xml);
            switch (rec) {
                case "pageField":
                    ArRecord tempField = null;
                    int tempItem = -1;
                    int tempHie = -1;
                    String tempName = null;
                    String tempCaption = null;

                    if (recordAttr.selectByKey("fld")) {
                        if (tempField != null) {
                            throw new AssertionError();
                        }
                        tempField = pivotTable.getField(recordAttr.asInt());
                        targetField.addFieldQuietly(tempField);
                    }
                    // Each optional value keeps a default when its attribute is missing: -1 for
                    // item and hier, null for name and caption.
                    if (recordAttr.selectByKey("item")) {tempItem = recordAttr.asInt(); }
                    if (recordAttr.selectByKey("hier")) {tempHie = recordAttr.asInt(); }
                    if (recordAttr.selectByKey("name")) {tempName = recordAttr.getCurrentValue(); }
                    if (recordAttr.selectByKey("cap")) {tempCaption = recordAttr.getCurrentValue(); }

                    if (tempField == null) { throw new XlsException("InvalidFile"); }

                    // Only an item index of 0 or more selects an item, so a missing item leaves
                    // the field's selection as it was.
                    if (tempItem >= 0) { tempField.selectItemIndex(tempItem); }
                    // The hierarchy is always written, so a page field without hier is set to -1.
                    tempField.setHierarchy(tempHie);
                    if (tempName != null) { tempField.setName(new TextBuffer(tempName)); }
                    if (tempCaption != null) { tempField.setCaption(tempCaption); }

                    break;
            }
        }

        if (size != targetField.getFieldCount()) {
            throw new AssertionError();
        }
    }

    /**
     * Each dataField wraps the pivot field named by fld through createField on the table's data
     * field list. subtotal is always written and defaults to the code for sum. showDataAs is
     * written only when present. The base field is applied only when it is 0 or more and
     * showDataAs is not 0. After the children, the declared count must equal the data field count,
     * with the same AssertionError behaviour as in readPivotFields.
     */
    private void readDataFields(PivotTable2 pivotTable, XmlReader xml) throws XlsException, IOException, XmlException {

        NamedValueCursor recordAttr = new NamedValueCursor(context.getReaderOptions());
        recordAttr.load(xml);
        ItemRangeCalc targetFields = pivotTable.getDataFields();
        int size = -1;
        if (recordAttr.selectByKey("count")) { size = recordAttr.asInt(); }
        if (size < 0) { throw new XlsException("InvalidFile"); }
        Iterator<String> iter0 = xml.elements().iterator();
        while (iter0.hasNext()) {
            String rec = iter0.next();
            recordAttr.load(xml);
            switch (rec) {
                case "dataField":
                    PivotDataField tempField = null;
                    String tempName = null;
                    int tempSubTotal;
                    int tempShowDataAs;
                    int tempBaseField = -1;
                    // 1048832 is the value baseItem keeps when the attribute is absent. It is
                    // compared against below to skip setSortRankValue.
                    int tempBaseItem = 1048832;
                    // Defaults to 0, so a data field without numFmtId still gets the format at
                    // index 0.
                    int tempNumFmt = 0;

                    if (recordAttr.selectByKey("fld")) {
                        if (tempField != null) {
                            throw new AssertionError();
                        }
                        tempField = targetFields.createField(pivotTable.getField(recordAttr.asInt()));
                    }
                    if (recordAttr.selectByKey("name")) {tempName = recordAttr.getCurrentValue(); }
                    // name is read before this check, but is applied only after it, so a dataField
                    // without fld changes nothing beyond what createField did.
                    if (tempField == null) { throw new XlsException("InvalidFile"); }
                    tempSubTotal = 0;
                    if (recordAttr.selectByKey("subtotal")) { tempSubTotal = parseAggregateFunction(recordAttr.getCurrentValue()); }
                    tempField.setSummaryTypeValue((short)tempSubTotal);

                    tempShowDataAs = 0;
                    if (recordAttr.selectByKey("showDataAs")) { tempShowDataAs = parseShowDataAs(recordAttr.getCurrentValue());
                        tempField.setSummaryIndexValue((short)tempShowDataAs); 
                    }
                    if (recordAttr.selectByKey("baseField")) {tempBaseField = recordAttr.asInt(); }
                    if (recordAttr.selectByKey("baseItem")) {tempBaseItem = recordAttr.asInt(); }
                    if (recordAttr.selectByKey("numFmtId")) {tempNumFmt = recordAttr.asInt(); }

                    if (tempName != null) { tempField.setName(new TextBuffer(tempName)); }
                    // Example: showDataAs="percentDiff" with baseField="2" stores summary index 3
                    // and parent field 2. The same baseField with showDataAs absent or "normal"
                    // sets no parent.
                    if (tempBaseField >= 0 && tempShowDataAs != 0) {
                        tempField.setParentFieldByIndex(tempBaseField);
                    }
                    // baseItem 1048828 becomes -1 and 1048829 becomes -2. Any other value other
                    // than 1048832 passes through unchanged to setSortRankValue.
                    if (tempBaseItem != 1048832) {
                        switch (tempBaseItem) {
                            case 1048828:
                                tempBaseItem = -1;
                                break;
                            case 1048829:
                                tempBaseItem = -2;
                                break;
                        }
                        tempField.setSortRankValue(tempBaseItem);
                    }
                    if (tempNumFmt >= 0) {
                        tempField.setNumberFormat(workbook.getFormatAt(tempNumFmt));
                    }

                    break;
            }
        }

        if (size != targetFields.getFieldCount()) {
            throw new AssertionError();
        }
    }

    /**
     * Each format element may name differential formatting through dxfId, looked up with
     * workbook.getNameAt. Every pivotArea inside it gets a fresh area from newPivotArea, which the
     * shared PivotAreaXmlReader fills using the shared cursor. The area is then paired with those
     * properties through addFormat. A format without dxfId pairs its areas with null.
     */
    private void readFormats(PivotTable2 pivotTable, XmlReader xml) throws XlsException, IOException, XmlException {
        NamedValueCursor recordAttr = new NamedValueCursor(context.getReaderOptions());
        recordAttr.load(xml);
        int count = -1;
        if (recordAttr.selectByKey("count")) {
            count = recordAttr.asInt();
        }
        if (count < 0) {
            throw new XlsException("InvalidFile");
        }
        FormatProperties tempProperties;
        PivotAreaXmlReader tempReader = new PivotAreaXmlReader();
        Iterator<String> iter0 = xml.elements().iterator();
        while (iter0.hasNext()) {
            String rec = iter0.next();
            recordAttr.load(xml);
            switch (rec) {
                case "format":
                    int dxfId = 0;
                    // Resetting here stops a format without dxfId from reusing the previous
                    // format's properties.
                    tempProperties = null;
                    if (recordAttr.selectByKey("dxfId")) {
                        dxfId = recordAttr.asInt(); // read DXF
                        tempProperties = workbook.getNameAt(dxfId);
                    }
                    Iterator<String> iter1 = xml.elements().iterator();
                    while (iter1.hasNext()) { // read pivot area
                        String rec2 = iter1.next();
                        switch (rec2) {
                            case "pivotArea":
                                PivotFieldState2 tempArea = pivotTable.newPivotArea();
                                tempReader.readPivotArea(tempArea, xml, recordAttr);
                                pivotTable.addFormat(tempProperties, tempArea);
                                break;
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Each conditionalFormat gets a new FormatProperties bound to the sheet, shared by all of its
     * areas. scope and type are parsed with Enum.valueOf, which needs the exact constant name and
     * throws IllegalArgumentException on any other text. Missing attributes keep the defaults of
     * selection, none and priority 0.
     */
    private void readConditionalFormats(PivotTable2 pivotTable, XmlReader xml) throws XlsException, IOException, XmlException {
        NamedValueCursor recordAttr = new NamedValueCursor(context.getReaderOptions());
        recordAttr.load(xml);
        int size = -1;
        if (recordAttr.selectByKey("count")) { size = recordAttr.asInt(); }
        if (size < 0) { throw new XlsException("InvalidFile"); }
        FormatProperties tempFormat;
        PivotScope tempScope;
        PivotTopNType tempType;
        int tempPriority;
        PivotAreaXmlReader tempReader = new PivotAreaXmlReader();
        Iterator<String> iter0 = xml.elements().iterator();
        while (iter0.hasNext()) {
            String rec = iter0.next();
            recordAttr.load(xml);
            switch (rec) {
                case "conditionalFormat":
                    tempFormat = new FormatProperties(sheet);
                    tempScope = PivotScope.selection;
                    tempType = PivotTopNType.none;
                    tempPriority = 0;
                    if (recordAttr.selectByKey("scope")) {
                        tempScope = Enum.valueOf(PivotScope.class, recordAttr.getCurrentValue());
                    }
                    if (recordAttr.selectByKey("type")) {
                        tempType = Enum.valueOf(PivotTopNType.class, recordAttr.getCurrentValue());
                    }
                    if (recordAttr.selectByKey("priority")) { tempPriority = recordAttr.asInt(); }

                    Iterator<String> iter1 = xml.elements().iterator();
                    while (iter1.hasNext()) {
                        String rec2 = iter1.next();
                        switch (rec2) {
                            case "pivotAreas":
                                // Areas sit one level deeper here than in readFormats, inside a
                                // pivotAreas element.
                                Iterator<String> iter2 = xml.elements().iterator();
                                while (iter2.hasNext()) {
                                    String rec3 = iter2.next();
                                    switch (rec3) {
                                        case "pivotArea":
                                            PivotFieldState2 tempArea = pivotTable.newPivotArea();
                                            tempReader.readPivotArea(tempArea, xml, recordAttr);
                                            pivotTable.addConditionalFormat(tempFormat, tempArea);
                                            // The item at the last area index is taken to belong
                                            // to the area just added. Each area of one
                                            // conditionalFormat receives the same priority, scope
                                            // and top-N type.
                                            PivotItem2 item = pivotTable.getPivotItemAt(pivotTable.getAreaCount() - 1);
                                            if (item != null) {
                                                PivotFilterSettings local = item.getRuleHolder();
                                                local.priority = tempPriority;
                                                local.scope = tempScope;
                                                local.topNType = tempType;
                                            }
                                            break;
                                    }
                                }
                                break;
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Appends one PivotFlags per pivotHierarchy, so list positions follow document order. The four
     * drag attributes are stored in visible, enabled, sortable and hidden, in that order. An
     * absent attribute leaves that field as the PivotFlags constructor set it.
     */
    private void readPivotHierarchies(PivotTable2 pivotTable, XmlReader xml) throws XlsException, IOException, XmlException {

        NamedValueCursor recordAttr = new NamedValueCursor(context.getReaderOptions());
        recordAttr.load(xml);
        int size = -1;
        if (recordAttr.selectByKey("count")) { size = recordAttr.asInt(); }
        if (size < 0) { throw new XlsException("InvalidFile"); }
        Iterator<String> iter0 = xml.elements().iterator();
        while (iter0.hasNext()) {
            String rec = iter0.next();
            recordAttr.load(xml);
            switch (rec) {
                case "pivotHierarchy":
                    PivotFlags flag = new PivotFlags();
                    if (recordAttr.selectByKey("dragToRow")) { flag.visible = recordAttr.asBoolean(); }
                    if (recordAttr.selectByKey("dragToCol")) { flag.enabled = recordAttr.asBoolean(); }
                    if (recordAttr.selectByKey("dragToPage")) { flag.sortable = recordAttr.asBoolean(); }
                    if (recordAttr.selectByKey("dragToData")) { flag.hidden = recordAttr.asBoolean(); }
                    pivotTable.getHierarchyFlags().add(flag);
                    break;
            }
        }
    }

    /**
     * Unlike the root flags, these five fields get no default from setDefaultFlags. An absent
     * attribute leaves whatever value the table already held.
     */
    private void readStyleInfo(PivotTable2 pivotTable, XmlReader xml) throws XlsException, IOException, XmlException {

        NamedValueCursor recordAttr = new NamedValueCursor(context.getReaderOptions());
        recordAttr.load(xml);
        if (recordAttr.selectByKey("name")) { pivotTable.setStyleName(new TextBuffer(recordAttr.getCurrentValue()));
        }
        if (recordAttr.selectByKey("showRowHeaders")) { pivotTable.showRowHeaders = recordAttr.asBoolean(); }
        if (recordAttr.selectByKey("showColHeaders")) { pivotTable.showColHeaders = recordAttr.asBoolean(); }
        if (recordAttr.selectByKey("showRowStripes")) { pivotTable.showRowStripes = recordAttr.asBoolean(); }
        if (recordAttr.selectByKey("showColStripes")) { pivotTable.showColStripes = recordAttr.asBoolean(); }
        if (recordAttr.selectByKey("showLastColumn")) { pivotTable.showLastColumn = recordAttr.asBoolean(); }
    }

    /**
     * Each filter child becomes a PivotFilter, added to the table's filter list after its own
     * children are read. type must be an exact DynamicFilterType constant name for Enum.valueOf.
     * An autoFilter child is parsed by the workbook reader's readConditionalFormatting against
     * this sheet, and its result replaces filterSpec. Attributes that are absent leave the
     * PivotFilter's own field values.
     */
    private void readFilters(WorkbookXmlReader xmlReader, PivotTable2 pivotTable, XmlReader xml) throws XlsException, IOException, XmlException {

        PivotFilter tempFilter = null;
        int size = -1;
        NamedValueCursor recordAttr = new NamedValueCursor(context.getReaderOptions());
        recordAttr.load(xml);
        if (recordAttr.selectByKey("count")) { size = recordAttr.asInt(); }
        Iterator<String> iter0 = xml.elements().iterator();
        while (iter0.hasNext()) {
            String rec = iter0.next();
            switch (rec) {
                case "filter":
                    // Attributes are loaded only for filter children, so other children neither
                    // reload the cursor nor are read.
                    recordAttr.load(xml);
                    int tempString = 0;
                    int tempId = 0;
                    int tempMeasure = 0;
                    tempFilter = new PivotFilter();
                    if (recordAttr.selectByKey("fld")) { tempFilter.fieldIndex = recordAttr.asInt(); }
                    if (recordAttr.selectByKey("type")) { tempFilter.type = Enum.valueOf(DynamicFilterType.class, recordAttr.getCurrentValue()); }
                    if (recordAttr.selectByKey("id")) { tempFilter.filterId = recordAttr.asInt(); }
                    if (recordAttr.selectByKey("evalOrder")) { tempString = recordAttr.asInt(); }
                    if (recordAttr.selectByKey("mpFld")) { tempFilter.mpField = recordAttr.asInt(); }
                    if (recordAttr.selectByKey("iMeasureFld")) { tempFilter.measureIndex = recordAttr.asInt(); }
                    if (recordAttr.selectByKey("iMeasureHier")) { tempFilter.measureHierarchy = recordAttr.asInt(); }
                    if (recordAttr.selectByKey("name")) { tempFilter.name = recordAttr.getCurrentValue(); }
                    if (recordAttr.selectByKey("description")) { tempFilter.description = recordAttr.getCurrentValue(); }
                    if (recordAttr.selectByKey("stringValue1")) { tempFilter.stringValue1 = recordAttr.getCurrentValue(); }
                    if (recordAttr.selectByKey("stringValue2")) { tempFilter.stringValue2 = recordAttr.getCurrentValue(); }
                    Iterator<String> iter1 = xml.elements().iterator();
                    while (iter1.hasNext()) {
                        String rec2 = iter1.next();
                        switch (rec2) {
                            case "autoFilter":
                                tempFilter.filterSpec = xmlReader.readConditionalFormatting(xml, sheet, false);
                                break;
                        }
                    }
                    pivotTable.getFilters().add(tempFilter);
                    break;
            }
        }
    }

    /**
     * Walks extLst, then each ext inside it, then the ext's children. Only pivotTableDefinition16
     * and pivotTableDefinition are read, and each sets public fields on the table. Attributes are
     * loaded for those inner children only, not for extLst or ext themselves.
     */
    private void readExtensions(PivotTable2 pivotTable, XmlReader xml) throws XlsException, IOException, XmlException {
        NamedValueCursor recordAttr = new NamedValueCursor(context.getReaderOptions());
        Iterator<String> iter0 = xml.elements().iterator();
        while (iter0.hasNext()) {
            String rec = iter0.next();
            switch (rec) {
                case "ext":
                    Iterator<String> iter1 = xml.elements().iterator();
                    while (iter1.hasNext()) {
                        // rec is reused for the inner element name. The outer switch has already
                        // used its value, so the outer loop is unaffected.
                        rec = iter1.next();
                        recordAttr.load(xml);
                        switch (rec) {
                            case "pivotTableDefinition16":
                                if(recordAttr.selectByKey("EnabledSubtotalsDefault")) { pivotTable.enabledSubtotalsDefault = recordAttr.asBoolean(); }
                                if(recordAttr.selectByKey("SubtotalsOnTopDefault")) { pivotTable.subtotalsOnTopDefault = recordAttr.asBoolean(); }
                                if(recordAttr.selectByKey("InsertBlankRowDefault")) { pivotTable.insertBlankRowDefault = recordAttr.asBoolean(); }
                                break;
                            case "pivotTableDefinition":
                                if(recordAttr.selectByKey("visualTotalsForSets")) { pivotTable.visualTotalsForSets = recordAttr.asBoolean(); }
                                if(recordAttr.selectByKey("hideValuesRow")) { pivotTable.hideValuesRow = recordAttr.asBoolean(); }
                                if(recordAttr.selectByKey("altText")) { pivotTable.altText = recordAttr.getCurrentValue(); }
                                break;
                        }
                    }
                    break;
            }
        }
    }
}
