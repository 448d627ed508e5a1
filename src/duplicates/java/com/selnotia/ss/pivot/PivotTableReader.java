/*
 * Turns a pivot table definition XML element into settings on a CalcContext supplied by the
 * caller. read first resets the context to defaults and applies the root attributes, returning
 * null when a cacheId names no known cache. It then reads each known child section in a fixed
 * order, each through its own private method, and calls finish on the context last. Each repeating
 * section requires a non-negative count attribute up front and throws RecordException otherwise;
 * several also compare that count with what the context holds afterwards and throw AssertionError
 * on a mismatch. Three lookup methods turn text codes for item types, subtotals and show-data-as
 * modes into short numbers, falling back to 0.
 */
package com.selnotia.ss.pivot;

import com.selnotia.enums.PivotScope;
import com.selnotia.enums.PivotTopNType;
import com.selnotia.ss.CellFormat;
import com.selnotia.ss.CellRange;
import com.selnotia.ss.ConditionFormatImp;
import com.selnotia.ss.SheetContext2;
import com.selnotia.ss.StyleTable;
import com.selnotia.util.CharSink;
import com.selnotia.util.NoValueException;
import com.selnotia.util.RecordException;
import com.selnotia.util.ReferenceParser;
import com.selnotia.xml.XmlHelper;

import java.io.IOException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Keeps no per-table state: every read call works only on the CalcContext it is handed, and the
 * helper readers are created inside each call, so one instance can be reused for several tables
 * that share the same styles, sheet context and copy strategy.
 */
public class PivotTableReader
  {
    /**
     * Supplies differential cell formats for format entries, looked up by dxfId, and number
     * formats for data fields, looked up by numFmtId.
     */
    private final StyleTable styles;
    /**
     * Resolves cacheId to a cache sheet in readDefinition and is handed to each PivotFieldReader.
     */
    private final CopyStrategy copyStrategy;
    /**
     * Passed to every ConditionFormatImp built while reading conditional formats.
     */
    private final SheetContext2 sheetContext;

    public PivotTableReader(StyleTable styles, SheetContext2 sheetContext, CopyStrategy copyStrategy)
      {
        this.styles = styles;
        this.copyStrategy = copyStrategy;
        this.sheetContext = sheetContext;
      }

    /**
     * Returns the same calc it was given once it is filled, or null when readDefinition reports
     * that cacheId names no known cache; in that case no child section is read and finish is not
     * called. Sections are found by element name, so their order in the XML does not matter, but
     * the order of calls here does: the axis, page and data field readers look up fields by index
     * in calc, so pivotFields is read before them.
     */
    public CalcContext read(CalcContext calc, Element element) throws NoValueException, IOException
      {
        if (!readDefinition(calc, element)) return null;
        Element node = XmlHelper.getChild(element, "location");
        if (node != null) readLocation(calc, node);
        node = XmlHelper.getChild(element, "pivotFields");
        if (node != null) readPivotFields(calc, node);
        node = XmlHelper.getChild(element, "rowFields");
        if (node != null) readAxisFields(true, calc, node);
        node = XmlHelper.getChild(element, "rowItems");
        if (node != null) readAxisItems(true, calc, node);
        node = XmlHelper.getChild(element, "colFields");
        if (node != null) readAxisFields(false, calc, node);
        node = XmlHelper.getChild(element, "colItems");
        if (node != null) readAxisItems(false, calc, node);
        node = XmlHelper.getChild(element, "pageFields");
        if (node != null) readPageFields(calc, node);
        node = XmlHelper.getChild(element, "dataFields");
        if (node != null) readDataFields(calc, node);
        node = XmlHelper.getChild(element, "formats");
        if (node != null) readFormats(calc, node);
        node = XmlHelper.getChild(element, "conditionalFormats");
        if (node != null) readConditionalFormats(calc, node);
        node = XmlHelper.getChild(element, "pivotTableStyleInfo");
        if (node != null) readStyleInfo(calc, node);
        // Runs only after every section has been read; an exception thrown by any reader above
        // skips it.
        calc.finish();
        return calc;
      }

    /**
     * Only the name attribute is taken, and it is wrapped in a CharSink before being stored.
     */
    private void readStyleInfo(CalcContext calc, Element element)
      {
        if (XmlHelper.hasAttribute(element, "name"))
            calc.setStyleName(new CharSink(XmlHelper.getAttribute(element, "name")));
      }

    /**
     * Returns false only when a cacheId attribute is present and the copy strategy finds no cache
     * for it; without cacheId the result is true and no cache is set. Every other attribute is
     * optional and overwrites the default applied just before it.
     */
    private boolean readDefinition(CalcContext calc, Element element) throws NoValueException, IOException
      {
        // Defaults must come first so that any attribute present below replaces them rather than
        // being replaced by them.
        applyDefaults(calc);
        CalcContext.PivotTableStyle ps = calc.getStyle();
        boolean valid = true;
        if (XmlHelper.hasAttribute(element, "name"))
            calc.setName(XmlHelper.getAttribute(element, "name"));
        if (XmlHelper.hasAttribute(element, "cacheId"))
        {
            WorkbookSheet sheet = copyStrategy.findCache(XmlHelper.getIntAttribute(element, "cacheId"));
            valid = sheet != null;
            if (valid)
              calc.setCache(sheet);
        }
        if (XmlHelper.hasAttribute(element, "dataOnRows"))
            calc.setDataOnRows(XmlHelper.getBooleanAttribute(element, "dataOnRows"));
        if (XmlHelper.hasAttribute(element, "dataPosition"))
            calc.setDataPosition(XmlHelper.getIntAttribute(element, "dataPosition"));
        // The int is cast to short, which keeps only its low 16 bits.
        if (XmlHelper.hasAttribute(element, "autoFormatId"))
            ps.setAutoFormatId((short) XmlHelper.getIntAttribute(element, "autoFormatId"));
        if (XmlHelper.hasAttribute(element, "applyNumberFormats"))
            calc.setApplyNumberFormats(XmlHelper.getBooleanAttribute(element, "applyNumberFormats"));
        if (XmlHelper.hasAttribute(element, "applyBorderFormats"))
            calc.setApplyBorderFormats(XmlHelper.getBooleanAttribute(element, "applyBorderFormats"));
        if (XmlHelper.hasAttribute(element, "applyFontFormats"))
            calc.setApplyFontFormats(XmlHelper.getBooleanAttribute(element, "applyFontFormats"));
        if (XmlHelper.hasAttribute(element, "applyPatternFormats"))
            calc.setApplyPatternFormats(XmlHelper.getBooleanAttribute(element, "applyPatternFormats"));
        if (XmlHelper.hasAttribute(element, "applyAlignmentFormats"))
            calc.setApplyAlignmentFormats(XmlHelper.getBooleanAttribute(element, "applyAlignmentFormats"));
        if (XmlHelper.hasAttribute(element, "applyWidthHeightFormats"))
            calc.setApplyWidthHeightFormats(XmlHelper.getBooleanAttribute(element, "applyWidthHeightFormats"));
        if (XmlHelper.hasAttribute(element, "dataCaption"))
            calc.setDataCaption(XmlHelper.getAttribute(element, "dataCaption"));
        if (XmlHelper.hasAttribute(element, "grandTotalCaption"))
            calc.setGrandTotalCaption(XmlHelper.getAttribute(element, "grandTotalCaption"));
        if (XmlHelper.hasAttribute(element, "errorCaption"))
            calc.setErrorCaption(XmlHelper.getAttribute(element, "errorCaption"));
        if (XmlHelper.hasAttribute(element, "showError"))
            calc.setShowError(XmlHelper.getBooleanAttribute(element, "showError"));
        if (XmlHelper.hasAttribute(element, "missingCaption"))
            calc.setMissingCaption(XmlHelper.getAttribute(element, "missingCaption"));
        if (XmlHelper.hasAttribute(element, "showMissing"))
            calc.setShowMissing(XmlHelper.getBooleanAttribute(element, "showMissing"));
        if (XmlHelper.hasAttribute(element, "pageStyle"))
            calc.setPageStyle(XmlHelper.getAttribute(element, "pageStyle"));
        if (XmlHelper.hasAttribute(element, "pivotTableStyle"))
            calc.setPivotTableStyle(XmlHelper.getAttribute(element, "pivotTableStyle"));
        if (XmlHelper.hasAttribute(element, "vacatedStyle"))
            calc.setVacatedStyle(XmlHelper.getAttribute(element, "vacatedStyle"));
        if (XmlHelper.hasAttribute(element, "tag"))
            calc.setTag(XmlHelper.getAttribute(element, "tag"));
        if (XmlHelper.hasAttribute(element, "updatedVersion"))
            calc.setUpdatedVersion(XmlHelper.getIntAttribute(element, "updatedVersion"));
        if (XmlHelper.hasAttribute(element, "minRefreshableVersion"))
            calc.setMinRefreshableVersion(XmlHelper.getIntAttribute(element, "minRefreshableVersion"));
        if (XmlHelper.hasAttribute(element, "showItems"))
            calc.setShowItems(XmlHelper.getBooleanAttribute(element, "showItems"));
        if (XmlHelper.hasAttribute(element, "disableFieldList"))
            calc.setDisableFieldList(XmlHelper.getBooleanAttribute(element, "disableFieldList"));
        if (XmlHelper.hasAttribute(element, "showMultipleLabel"))
            calc.setShowMultipleLabel(XmlHelper.getBooleanAttribute(element, "showMultipleLabel"));
        if (XmlHelper.hasAttribute(element, "showDataDropDown"))
            calc.setShowDataDropDown(XmlHelper.getBooleanAttribute(element, "showDataDropDown"));
        if (XmlHelper.hasAttribute(element, "showDrill"))
            calc.setShowDrill(XmlHelper.getBooleanAttribute(element, "showDrill"));
        if (XmlHelper.hasAttribute(element, "printDrill"))
            calc.setPrintDrill(XmlHelper.getBooleanAttribute(element, "printDrill"));
        if (XmlHelper.hasAttribute(element, "showMemberPropertyTips"))
            calc.setShowMemberPropertyTips(XmlHelper.getBooleanAttribute(element, "showMemberPropertyTips"));
        if (XmlHelper.hasAttribute(element, "showDataTips"))
            calc.setShowDataTips(XmlHelper.getBooleanAttribute(element, "showDataTips"));
        if (XmlHelper.hasAttribute(element, "enableWizard"))
            calc.setEnableWizard(XmlHelper.getBooleanAttribute(element, "enableWizard"));
        if (XmlHelper.hasAttribute(element, "enableDrill"))
            calc.setEnableDrill(XmlHelper.getBooleanAttribute(element, "enableDrill"));
        if (XmlHelper.hasAttribute(element, "enableFieldProperties"))
            calc.setEnableFieldProperties(XmlHelper.getBooleanAttribute(element, "enableFieldProperties"));
        if (XmlHelper.hasAttribute(element, "preserveFormatting"))
            calc.setPreserveFormatting(XmlHelper.getBooleanAttribute(element, "preserveFormatting"));
        if (XmlHelper.hasAttribute(element, "useAutoFormatting"))
            calc.setUseAutoFormatting(XmlHelper.getBooleanAttribute(element, "useAutoFormatting"));
        if (XmlHelper.hasAttribute(element, "pageWrap"))
            calc.setPageWrap(XmlHelper.getIntAttribute(element, "pageWrap"));
        if (XmlHelper.hasAttribute(element, "pageOverThenDown"))
            calc.setPageOverThenDown(XmlHelper.getBooleanAttribute(element, "pageOverThenDown"));
        if (XmlHelper.hasAttribute(element, "subtotalHiddenItems"))
            calc.setSubtotalHiddenItems(XmlHelper.getBooleanAttribute(element, "subtotalHiddenItems"));
        if (XmlHelper.hasAttribute(element, "rowGrandTotals"))
            calc.setRowGrandTotals(XmlHelper.getBooleanAttribute(element, "rowGrandTotals"));
        if (XmlHelper.hasAttribute(element, "colGrandTotals"))
            calc.setColGrandTotals(XmlHelper.getBooleanAttribute(element, "colGrandTotals"));
        if (XmlHelper.hasAttribute(element, "fieldPrintTitles"))
            calc.setFieldPrintTitles(XmlHelper.getBooleanAttribute(element, "fieldPrintTitles"));
        if (XmlHelper.hasAttribute(element, "itemPrintTitles"))
            calc.setItemPrintTitles(XmlHelper.getBooleanAttribute(element, "itemPrintTitles"));
        if (XmlHelper.hasAttribute(element, "mergeItem"))
            calc.setMergeItem(XmlHelper.getBooleanAttribute(element, "mergeItem"));
        if (XmlHelper.hasAttribute(element, "showDropZones"))
            calc.setShowDropZones(XmlHelper.getBooleanAttribute(element, "showDropZones"));
        if (XmlHelper.hasAttribute(element, "createdVersion")) {
            int v = XmlHelper.getIntAttribute(element, "createdVersion");
            calc.setCreatedVersion(v);
            // createdVersion 4 switches compact and compactData off, overriding their true
            // defaults; because the compact and compactData attributes are read further down,
            // explicit values for them still win over this.
            if (v == 4) {
                calc.setCompact(false);
                calc.setCompactData(false);
            }
        }
        if (XmlHelper.hasAttribute(element, "indent"))
            calc.setIndent(XmlHelper.getIntAttribute(element, "indent"));
        if (XmlHelper.hasAttribute(element, "showEmptyRow"))
            calc.setShowEmptyRow(XmlHelper.getBooleanAttribute(element, "showEmptyRow"));
        if (XmlHelper.hasAttribute(element, "showEmptyCol"))
            calc.setShowEmptyCol(XmlHelper.getBooleanAttribute(element, "showEmptyCol"));
        if (XmlHelper.hasAttribute(element, "showHeaders"))
            calc.setShowHeaders(XmlHelper.getBooleanAttribute(element, "showHeaders"));
        if (XmlHelper.hasAttribute(element, "compact"))
            calc.setCompact(XmlHelper.getBooleanAttribute(element, "compact"));
        if (XmlHelper.hasAttribute(element, "outline"))
            calc.setOutline(XmlHelper.getBooleanAttribute(element, "outline"));
        if (XmlHelper.hasAttribute(element, "outlineData"))
            calc.setOutlineData(XmlHelper.getBooleanAttribute(element, "outlineData"));
        if (XmlHelper.hasAttribute(element, "compactData"))
            calc.setCompactData(XmlHelper.getBooleanAttribute(element, "compactData"));
        if (XmlHelper.hasAttribute(element, "published"))
            calc.setPublished(XmlHelper.getBooleanAttribute(element, "published"));
        if (XmlHelper.hasAttribute(element, "gridDropZones"))
            calc.setGridDropZones(XmlHelper.getBooleanAttribute(element, "gridDropZones"));
        if (XmlHelper.hasAttribute(element, "immersive"))
            calc.setImmersive(XmlHelper.getBooleanAttribute(element, "immersive"));
        if (XmlHelper.hasAttribute(element, "multipleFieldFilters"))
            calc.setMultipleFieldFilters(XmlHelper.getBooleanAttribute(element, "multipleFieldFilters"));
        if (XmlHelper.hasAttribute(element, "chartFormat"))
            calc.setChartFormat(XmlHelper.getIntAttribute(element, "chartFormat"));
        if (XmlHelper.hasAttribute(element, "rowHeaderCaption"))
            calc.setRowHeaderCaption(XmlHelper.getAttribute(element, "rowHeaderCaption"));
        if (XmlHelper.hasAttribute(element, "colHeaderCaption"))
            calc.setColHeaderCaption(XmlHelper.getAttribute(element, "colHeaderCaption"));
        if (XmlHelper.hasAttribute(element, "fieldListSortAscending"))
            calc.setFieldListSortAscending(XmlHelper.getBooleanAttribute(element, "fieldListSortAscending"));
        if (XmlHelper.hasAttribute(element, "customListSort"))
            calc.setCustomListSort(XmlHelper.getBooleanAttribute(element, "customListSort"));
        return valid;
      }

    /**
     * Sets the values assumed when the root element omits an attribute. Settings with no entry
     * here, such as the name, captions, versions, autoFormatId, page wrap and chart format, keep
     * whatever calc already held.
     */
    private void applyDefaults(CalcContext calc)
      {
        calc.setDataOnRows(false);
        calc.setShowError(false);
        calc.setShowMissing(true);
        calc.setShowItems(true);
        calc.setDisableFieldList(false);
        calc.setShowMultipleLabel(true);
        calc.setShowDataDropDown(true);
        calc.setShowDrill(true);
        calc.setPrintDrill(false);
        calc.setShowMemberPropertyTips(true);
        calc.setShowDataTips(true);
        calc.setEnableWizard(true);
        calc.setEnableDrill(true);
        calc.setEnableFieldProperties(true);
        calc.setPreserveFormatting(true);
        calc.setUseAutoFormatting(false);
        calc.setPageOverThenDown(false);
        calc.setSubtotalHiddenItems(false);
        calc.setRowGrandTotals(true);
        calc.setColGrandTotals(true);
        calc.setFieldPrintTitles(false);
        calc.setItemPrintTitles(false);
        calc.setMergeItem(false);
        calc.setShowDropZones(true);
        calc.setIndent(1);
        calc.setShowEmptyRow(false);
        calc.setShowEmptyCol(false);
        calc.setShowHeaders(true);
        calc.setOutline(false);
        calc.setOutlineData(false);
        calc.setCompact(true);
        calc.setCompactData(true);
        calc.setPublished(false);
        calc.setGridDropZones(false);
        calc.setImmersive(true);
        calc.setMultipleFieldFilters(true);
        calc.setFieldListSortAscending(false);
        calc.setCustomListSort(true);
      }

    /**
     * Parses the ref attribute into a range and stores a new CellRange built from its four bounds,
     * passed as first row, last row, first column, last column. The header and data offsets and
     * the page counts are copied as given. Without ref the range is left as it was.
     */
    private void readLocation(CalcContext calc, Element element) throws NoValueException, IOException
      {
        String s = null;
        if (XmlHelper.hasAttribute(element, "ref"))
         {
            s = XmlHelper.getAttribute(element, "ref");
            CellRange cellRange = new ReferenceParser().parseRange(s);
            calc.setRange(new CellRange(
                    cellRange.getFirstRow(),
                    cellRange.getLastRow(),
                    cellRange.getFirstCol(),
                    cellRange.getLastCol()
            ));
         }
        if (XmlHelper.hasAttribute(element, "firstHeaderRow"))
            calc.setFirstHeaderRow(XmlHelper.getIntAttribute(element, "firstHeaderRow"));
        if (XmlHelper.hasAttribute(element, "firstDataRow"))
            calc.setFirstDataRow(XmlHelper.getIntAttribute(element, "firstDataRow"));
        if (XmlHelper.hasAttribute(element, "firstDataCol"))
            calc.setFirstDataCol(XmlHelper.getIntAttribute(element, "firstDataCol"));
        if (XmlHelper.hasAttribute(element, "rowPageCount"))
            calc.setRowPageCount(XmlHelper.getIntAttribute(element, "rowPageCount"));
        if (XmlHelper.hasAttribute(element, "colPageCount"))
            calc.setColPageCount(XmlHelper.getIntAttribute(element, "colPageCount"));
      }

    /**
     * Each pivotField child is read by one PivotFieldReader into the next slot calc hands out, in
     * document order. Afterwards count must equal the pivot field count calc reports, so count="3"
     * with only two children ends in AssertionError.
     */
    private void readPivotFields(CalcContext calc, Element element) throws NoValueException, IOException
      {
        int expect = -1;
        if (XmlHelper.hasAttribute(element, "count"))
            expect = XmlHelper.getIntAttribute(element, "count");
        // A missing count leaves expect at -1, so an absent count and a negative one both fail
        // here.
        if (expect < 0)
            throw new RecordException();
        NodeList children = XmlHelper.getChildren(element, "pivotField");
        PivotFieldReader reader = new PivotFieldReader(copyStrategy);
        int i = 0;
        while (i < children.getLength())
        {
            Element child = (Element) children.item(i++);
            reader.readField(calc.getNextPivotField(), child);
        }
        if (expect != calc.getPivotFieldCount())
            throw new AssertionError();
      }

    private void readAxisFields(boolean rows, CalcContext calc, Element element) throws RecordException, IOException
      {
        // rows picks the row field list when true and the column field list when false; the same
        // choice is made in readAxisItems.
        PivotTable axis = rows ? calc.getRowFields() : calc.getColFields();
        int expect = -1;
        if (XmlHelper.hasAttribute(element, "count"))
            expect = XmlHelper.getIntAttribute(element, "count");
        if (expect < 0) throw new RecordException();
        NodeList children = XmlHelper.getChildren(element, "field");
        int i = 0;
        while (i < children.getLength())
         {
            Element child = (Element) children.item(i++);
            CellRef source = null;
            int fx = 0;
            // An absent x counts as index 0.
            if (XmlHelper.hasAttribute(child, "x"))
               fx = XmlHelper.getIntAttribute(child, "x");
            // index -2 stands for the data field
            if (fx == -2)
                source = calc.getDataFieldMarker();
            else
                source = calc.getFieldAt(fx);
            // An index that calc cannot resolve yields null and aborts the whole read.
            if (source == null)
                throw new RecordException();
            // Sources of any other type are added without marking a cache.
            if (source instanceof PivotField2)
                ((PivotField2) source).getPivotCache().setUsed(true);
            axis.tryAddItem(source);
         }
        // Compared with the axis count after every tryAddItem call, so the number of fields the
        // axis ends up holding must equal count.
        if (expect != axis.getFieldCount())
            throw new AssertionError();
      }

    /**
     * Builds one run per i child on the chosen axis. The t attribute selects the item type, r both
     * shifts the run and gives the first column that its x values fill, and i shifts the ordinal.
     * For r="1" with x children v="3" and v="0", applyValue receives (1, 3, field at 1) and then
     * (2, 0, field at 2). Here count only has to be present and non-negative.
     */
    private void readAxisItems(boolean rows, CalcContext calc, Element element) throws RecordException, IOException
      {
        PivotTable axis = rows ? calc.getRowFields() : calc.getColFields();
        int expectSize = -1;
        if (XmlHelper.hasAttribute(element, "count"))
            expectSize = XmlHelper.getIntAttribute(element, "count");
        if (expectSize < 0) throw new RecordException();
        short t = 0;
        int r;
        int i;
        CellNode node = null;
        NodeList children = XmlHelper.getChildren(element, "i");
        int c = 0;
        while (c < children.getLength())
          {
            Element child = (Element) children.item(c++);
            r = 0;
            i = 0;
            int rank = 0;
            t = 0;
            if (XmlHelper.hasAttribute(child, "t"))
                t = parseItemType(XmlHelper.getAttribute(child, "t"));
            int column = 0;
            if (XmlHelper.hasAttribute(child, "r"))
              {
                r = XmlHelper.getIntAttribute(child, "r");
                column = r;
              }
            if (XmlHelper.hasAttribute(child, "i"))
                i = XmlHelper.getIntAttribute(child, "i");
            // i is handed to shiftOrdinal here before the same variable is reset and reused as the
            // loop counter below, so moving these calls after the loop would pass the counter
            // instead of the attribute.
            node = axis.createRun(t);
            node.shiftColumn(r);
            node.shiftOrdinal(i);
            NodeList grandchildren = XmlHelper.getChildren(child, "x");
            i = 0;
            while (i < grandchildren.getLength())
            {
                Element grandchild = (Element) grandchildren.item(i);
                rank = 0;
                // An x child without v contributes 0.
                if (XmlHelper.hasAttribute(grandchild, "v"))
                    rank = XmlHelper.getIntAttribute(grandchild, "v");
                // the value 1048832 is stored as -5
                node.applyValue(column, rank != 1048832 ? rank : -5, axis.getFieldAt(column));
                i++;
                column++;
            }
        }
      }

    /**
     * Matches case-insensitively, so "Grand" gives 13; null or an unlisted name gives 0, the same
     * code as "data".
     */
    private short parseItemType(String text)
      {
        if (text != null)
         {
            if (text.equalsIgnoreCase("data")) return 0;
            if (text.equalsIgnoreCase("default")) return 1;
            if (text.equalsIgnoreCase("sum")) return 2;
            if (text.equalsIgnoreCase("countA")) return 3;
            if (text.equalsIgnoreCase("avg")) return 4;
            if (text.equalsIgnoreCase("max")) return 5;
            if (text.equalsIgnoreCase("min")) return 6;
            if (text.equalsIgnoreCase("product")) return 7;
            if (text.equalsIgnoreCase("count")) return 8;
            if (text.equalsIgnoreCase("stdDev")) return 9;
            if (text.equalsIgnoreCase("stdDevP")) return 10;
            if (text.equalsIgnoreCase("var")) return 11;
            if (text.equalsIgnoreCase("varP")) return 12;
            if (text.equalsIgnoreCase("grand")) return 13;
            if (text.equalsIgnoreCase("blank")) return 14;
         }
        return 0;
      }

    /**
     * Each pageField child must carry fld, an index into calc's pivot fields; the field found is
     * cast to PivotField2 and added to the page criteria before any other attribute is applied.
     * item and hier are applied only when they are 0 or more, because an absent attribute leaves
     * -1; name and cap only when present. At the end the criteria must hold exactly count fields.
     */
    private void readPageFields(CalcContext calc, Element element) throws IOException, NoValueException
      {
        ListCriterion criteria = calc.getPageFields();
        PivotField2 current = null;
        String labels = null;
        String text = null;
        int fields = -1;
        if (XmlHelper.hasAttribute(element, "count"))
            fields = XmlHelper.getIntAttribute(element, "count");
        if (fields < 0) throw new RecordException();
        NodeList children = XmlHelper.getChildren(element, "pageField");
        int i = 0;
        Element child;
        int pi;
        int pidx;
        while (i < children.getLength()) {
            child = (Element) children.item(i);
            current = null;
            pi = -1;
            pidx = -1;
            labels = null;
            text = null;
            if (XmlHelper.hasAttribute(child, "fld")) {
                if (current != null)
                    throw new AssertionError();
                // A field of any other type makes this cast throw ClassCastException.
                current = (PivotField2) calc.getPivotFieldAt(XmlHelper.getIntAttribute(child, "fld"));
                criteria.add(current);
            }
            if (XmlHelper.hasAttribute(child, "item"))
                pi = XmlHelper.getIntAttribute(child, "item");
            if (XmlHelper.hasAttribute(child, "hier"))
                pidx = XmlHelper.getIntAttribute(child, "hier");
            if (XmlHelper.hasAttribute(child, "name"))
                labels = XmlHelper.getAttribute(child, "name");
            if (XmlHelper.hasAttribute(child, "cap"))
                text = XmlHelper.getAttribute(child, "cap");
            // A pageField without fld is rejected only after its other attributes were read, so
            // none of them has been applied to any field yet.
            if (current == null)
                throw new RecordException();
            if (pi >= 0)
                current.selectItemIndex(pi);
            if (pidx >= 0)
                current.setGroupIndex(pidx);
            if (labels != null)
                current.setLabelSource(labels);
            if (text != null)
                current.setTextSource(text);
            i++;
        }

        if (fields != criteria.getFieldCount())
            throw new AssertionError();
      }

    /**
     * Each format child may name a dxfId, and its pivotArea children sit directly beneath it.
     * Every one of those areas gets a new area state from calc, filled by one shared SharedBase
     * and paired with that format's CellFormat, so a format with three pivotArea children adds
     * three entries sharing one CellFormat. count must be present and non-negative but is not
     * compared afterwards.
     */
    private void readFormats(CalcContext calc, Element element) throws NoValueException, IOException
      {
        PivotFieldState2 state = null;
        CellFormat cf = null;
        int fc = -1;
        if (XmlHelper.hasAttribute(element, "count"))
            fc = XmlHelper.getIntAttribute(element, "count");
        if (fc < 0) throw new RecordException();
        NodeList children = XmlHelper.getChildren(element, "format");
        SharedBase scopeReader = new SharedBase();
        int i = 0;
        while (i < children.getLength())
        {
            Element child = (Element) children.item(i);
            // Reset for every format so that one without dxfId passes null rather than the
            // previous entry's format.
            cf = null;
            if (XmlHelper.hasAttribute(child, "dxfId"))
              {
                int dxf = XmlHelper.getIntAttribute(child, "dxfId");
                cf = styles.getCellFormat(dxf);
              }
            NodeList scopes = XmlHelper.getChildren(child, "pivotArea");
            int j = 0;
            while (j < scopes.getLength())
            {
                Element scopeElement = (Element) scopes.item(j);
                state = calc.newArea();
                scopeReader.readInto(state, scopeElement);
                calc.addCellFormat(cf, state);
                j++;
            }
            i++;
        }
      }

    /**
     * Unlike formats, the pivotArea elements here sit inside a pivotAreas wrapper; a
     * conditionalFormat without that wrapper still builds its ConditionFormatImp but adds nothing
     * to calc. After each area is added, the format's scope, priority and type are copied into the
     * settings of calc's last selection.
     */
    private void readConditionalFormats(CalcContext calc, Element element) throws NoValueException, IOException
      {
        PivotFieldState2 state = null;
        ConditionFormatImp cf = null;
        int fc = -1;
        if (XmlHelper.hasAttribute(element, "count"))
            fc = XmlHelper.getIntAttribute(element, "count");
        if (fc < 0) throw new RecordException();
        NodeList children = XmlHelper.getChildren(element, "conditionalFormat");
        SharedBase areaReader = new SharedBase();
        int i = 0;
        while (i < children.getLength())
        {
            Element child = (Element) children.item(i);
            // One new ConditionFormatImp per conditionalFormat, shared by all of its areas.
            cf = new ConditionFormatImp(sheetContext);
            // When attributes are absent, the defaults are scope selection, priority 0 and type
            // none.
            PivotScope scope = PivotScope.selection;
            PivotTopNType type = PivotTopNType.none;
            int fieldIndex = 0;
            if (XmlHelper.hasAttribute(child, "scope"))
                scope = Enum.valueOf(PivotScope.class, XmlHelper.getAttribute(child, "scope"));
            if (XmlHelper.hasAttribute(child, "priority"))
                fieldIndex = XmlHelper.getIntAttribute(child, "priority");
            if (XmlHelper.hasAttribute(child, "type"))
                type = Enum.valueOf(PivotTopNType.class, XmlHelper.getAttribute(child, "type"));
            Element areas = XmlHelper.getChild(child, "pivotAreas");
            if (areas != null)
              {
                NodeList scopes = XmlHelper.getChildren(areas, "pivotArea");
                int j = 0;
                while (j < scopes.getLength())
                {
                    Element areaElement = (Element) scopes.item(j);
                    state = calc.newArea();
                    areaReader.readInto(state, areaElement);
                    calc.addConditionalFormat(cf, state);
                    // Reads the selection at the last index and, if it is not null, casts its info
                    // to PivotFieldSettings; an info of any other type throws ClassCastException.
                    Selection sel = calc.getSelectionAt(calc.getSelectionCount() - 1);
                    if (sel != null)
                    {
                        PivotFieldSettings settings = (PivotFieldSettings) sel.getInfo();
                        settings.fieldIndex = fieldIndex;
                        settings.scope = scope;
                        settings.topNType = type;
                    }
                    j++;
                }
              }
            i++;
        }
      }

    /**
     * Each dataField child must carry fld; the field it names is fetched or created among calc's
     * data fields and its cache is marked as used. The subtotal is always set, to 0 when absent.
     * baseField and baseItem take effect only when showDataAs maps to a non-zero code, so they are
     * ignored with "normal", with an unknown mode or with no showDataAs at all. At the end the
     * data field count must equal count.
     */
    private void readDataFields(CalcContext calc, Element element) throws RecordException, IOException
      {
        ItemRangeCalc axis = calc.getDataFields();
        int expectSize = -1;
        if (XmlHelper.hasAttribute(element, "count"))
            expectSize = XmlHelper.getIntAttribute(element, "count");
        if (expectSize < 0) throw new RecordException();
        NodeList children = XmlHelper.getChildren(element, "dataField");
        int i = 0;
        while (i < children.getLength())
         {
            Element child = (Element) children.item(i++);
            String label = null;
            PivotDataField def = null;
            // -1 means no base field, since only values of 0 or more are applied.
            int fx = -1;
            // 1048832 means no base item was given
            int bx = 1048832;
            int format = 0;
            if (XmlHelper.hasAttribute(child, "fld"))
             {
                if (def != null)
                    throw new AssertionError();
                def = axis.getOrCreateDataField(calc.getFieldAt(XmlHelper.getIntAttribute(child, "fld")));
                def.getSource2().getPivotCache().setUsed(true);
             }
            if (XmlHelper.hasAttribute(child, "name"))
                label = XmlHelper.getAttribute(child, "name");
            if (def == null)
                throw new RecordException();
            // "sum" and an absent subtotal both produce 0.
            short sub = 0;
            if (XmlHelper.hasAttribute(child, "subtotal"))
                sub = parseSubtotal(XmlHelper.getAttribute(child, "subtotal"));
            def.setSubtotal(sub);
            short sda = 0;
            if (XmlHelper.hasAttribute(child, "showDataAs"))
             {
                sda = parseShowDataAs(XmlHelper.getAttribute(child, "showDataAs"));
                def.setShowDataAs(sda);
             }
            if (XmlHelper.hasAttribute(child, "baseField"))
                fx = XmlHelper.getIntAttribute(child, "baseField");
            if (XmlHelper.hasAttribute(child, "baseItem"))
                bx = XmlHelper.getIntAttribute(child, "baseItem");
            if (XmlHelper.hasAttribute(child, "numFmtId"))
                format = XmlHelper.getIntAttribute(child, "numFmtId");
            if (def == null)
                throw new RecordException();
            if (label != null)
                def.setName(new CharSink(label));
            if (fx >= 0 && sda != 0)
                def.setParentFieldByIndex(fx);
            // Any other baseItem value is passed through unchanged, so baseItem="4" with
            // showDataAs="difference" sets parent item index 4.
            if (bx != 1048832 && sda != 0)
             {
                // 1048828 and 1048829 are stored as the previous (-1) and next (-2) item
                if (bx == 1048828)
                    bx = -1;
                else if (bx == 1048829)
                    bx = -2;
                def.setParentItemIndex(bx);
             }
            // A numFmtId of 0, or none at all, leaves the number format untouched; larger ids are
            // resolved through the style table.
            if (format > 0)
                def.setOrderMap(styles.getNumberFormat(format));
         }
        if (expectSize != axis.getFieldCount())
            throw new AssertionError();
      }

    /**
     * Case-insensitive lookup; null or an unlisted name returns 0, which is also the code for
     * "sum", so an unknown subtotal cannot be told apart from sum.
     */
    private short parseSubtotal(String text)
      {
        if (text != null)
          {
            if (text.equalsIgnoreCase("sum")) return 0;
            if (text.equalsIgnoreCase("count")) return 1;
            if (text.equalsIgnoreCase("average")) return 2;
            if (text.equalsIgnoreCase("max")) return 3;
            if (text.equalsIgnoreCase("min")) return 4;
            if (text.equalsIgnoreCase("product")) return 5;
            if (text.equalsIgnoreCase("countNums")) return 6;
            if (text.equalsIgnoreCase("stdDev")) return 7;
            if (text.equalsIgnoreCase("stdDevp")) return 8;
            if (text.equalsIgnoreCase("var")) return 9;
            if (text.equalsIgnoreCase("varp")) return 10;
          }
        return 0;
      }

    /**
     * Case-insensitive lookup; null or an unlisted name returns 0, the code for "normal", which
     * makes readDataFields skip the base field and base item.
     */
    private short parseShowDataAs(String text)
      {
        if (text != null)
         {
            if (text.equalsIgnoreCase("normal")) return 0;
            if (text.equalsIgnoreCase("difference")) return 1;
            if (text.equalsIgnoreCase("percent")) return 2;
            if (text.equalsIgnoreCase("percentDiff")) return 3;
            if (text.equalsIgnoreCase("runTotal")) return 4;
            if (text.equalsIgnoreCase("percentOfRow")) return 5;
            if (text.equalsIgnoreCase("percentOfCol")) return 6;
            if (text.equalsIgnoreCase("percentOfTotal")) return 7;
            if (text.equalsIgnoreCase("index")) return 8;
         }
        return 0;
      }
  }
