/*
 * Reads a spreadsheetml package into the workbook it was given, with writeParts as the entry
 * point: it empties the workbook, then reads the theme colours, the styles (and, when asked, the
 * document properties) through OoxmlStyleReader, then the shared strings, then the workbook part.
 * The workbook part is read in one pass into lists of sheet names, parts, states, defined names,
 * pivot cache parts and external link parts. These are applied afterwards in a fixed order: sheets
 * created and named, external books registered, names set, pivot caches loaded, the tables of
 * every sheet, and only then the cells of each sheet, its views and its hidden state. The cell,
 * row, column and conditional format readers index cellXfs and dxfs by the file's s and dxfId
 * numbers. Per-sheet state (the shared formulas, the array range of the current cell, and the
 * running row and column) lives in fields that the readers reset as they go, so these methods
 * depend on being called in document order.
 */
package com.selnotia.spreadsheet;

import com.selnotia.formula.ExternName;
import com.selnotia.formula.ExternalBook;
import com.selnotia.formula.RecalcEngine;
import com.selnotia.opc.PackageStore;
import com.selnotia.opc.Relationship;
import com.selnotia.opc.Relationships;
import com.selnotia.ss.Workbook;
import com.selnotia.ss.filter.AutoFilter2;
import com.selnotia.ss.filter.RowGroup;
import com.selnotia.ss.link.LinkData;
import com.selnotia.ss.pivot.WorkbookSheet;
import com.selnotia.ss.pivot.PivotCacheReader;
import com.selnotia.ss.pivot.PivotTableReader2;
import com.selnotia.style.ColorUtil;
import com.selnotia.style.FontFormat;
import com.selnotia.style.RgbColor;
import com.selnotia.style.ThemeColor;
import com.selnotia.util.CharBuffer;
import com.selnotia.util.FormatOptions;
import com.selnotia.util.NumberFormatCode;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.XlsException;
import com.selnotia.xmlio.XmlException;
import com.selnotia.xmlio.XmlReader;
import com.selnotia.xmlio.XmlReaderFactory;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a spreadsheetml package (.xlsx) into a workbook: the sheets of the workbook part and
 * its defined names, the shared strings, the theme colours and the styles, and of each sheet the
 * values, formulas and formats of its cells, its merged cells and its auto filter.
 */
public class WorkbookXmlReader extends OoxmlPartBase {

    /**
     * Names of the elements of the workbook part and of the persons part, spelled as in the file.
     */
    public enum WorkbookTag {
        workbook, workbookPr, sheets, sheet, definedNames, definedName, personList, person, fileSharing,
        workbookProtection, bookViews, workbookView, pivotCaches, pivotCache, calcPr, externalReferences,
        externalReference, externalLink, externalBook, sheetNames, sheetName, sheetDataSet, sheetData, row, cell, v
    }

    /**
     * Names of the attributes of the workbook part and of the persons part.
     */
    public enum WorkbookAttr {
        name, sheetId, state, id, localSheetId, hidden, date1904, displayName, userId, providerId, userName,
        reservationPassword, workbookPassword, lockStructure, lockWindows, showHorizontalScroll, showVerticalScroll,
        showSheetTabs, firstSheet, activeTab, cacheId, iterate, iterateCount, iterateDelta, val, r, t,
        calcOnSave
    }

    /**
     * Names of the elements of the worksheet, shared strings and style parts that are read here,
     * spelled as in the file.
     */
    public enum SheetTag {
        worksheet, sheetData, row, c, f, v, is, sst, si, t, r, mergeCells, mergeCell,
        autoFilter, filterColumn, filters, filter, customFilters, customFilter, top10,
        b, i, u, strike, sz, color, name, rFont, family, charset, vertAlign, outline, shadow, condense,
        drawing, legacyDrawing, sheetPr, tabColor, outlinePr, pageSetUpPr, sheetViews, sheetView, pane, selection,
        sheetFormatPr, cols, col, sheetProtection, printOptions, pageMargins, pageSetup, headerFooter, oddHeader,
        oddFooter, rowBreaks, colBreaks, brk, conditionalFormatting, cfRule, formula, dataValidations,
        dataValidation, formula1, formula2, hyperlinks, hyperlink, tableParts, tablePart,
        colorScale, dataBar, iconSet, cfvo
    }

    /**
     * Names of the attributes of the worksheet, shared strings and style parts; x_and stands for
     * the attribute "and".
     */
    public enum SheetAttr {
        r, s, t, ref, si, val, rgb, theme, tint, indexed, auto, colId, hiddenButton, showButton, x_and,
        operator, top, percent, filterVal, id, summaryBelow, summaryRight, fitToPage, tabSelected, showGridLines,
        showRowColHeaders, showZeros, rightToLeft, showFormulas, showOutlineSymbols, view, topLeftCell, zoomScale,
        zoomScaleSheetLayoutView, zoomScalePageLayoutView, xSplit, ySplit, activePane, state, pane, activeCell, sqref,
        defaultColWidth, defaultRowHeight, customHeight, outlineLevelRow, outlineLevelCol, min, max, width, style,
        hidden, customWidth, outlineLevel, collapsed, ht, customFormat, password, sheet, objects, scenarios, formatCells,
        formatColumns, formatRows, insertColumns, insertRows, insertHyperlinks, deleteColumns, deleteRows,
        selectLockedCells, sort, autoFilter, pivotTables, selectUnlockedCells, horizontalCentered, verticalCentered,
        headings, gridLines, left, right, bottom, header, footer, paperSize, scale, firstPageNumber, fitToWidth,
        fitToHeight, pageOrder, orientation, blackAndWhite, draft, cellComments, useFirstPageNumber, horizontalDpi,
        verticalDpi, copies, scaleWithDoc, alignWithMargins, type, dxfId, priority, stopIfTrue, text, timePeriod,
        errorStyle, allowBlank, showDropDown, showInputMessage, showErrorMessage, errorTitle, error, promptTitle,
        prompt, location, tooltip, display,
        gte, iconSet, showValue, reverse, minLength, maxLength, pivot
    }

    /** The operators of a custom filter, at the index that AutoFilter2 gives each. */
    private static final String[] FILTER_OPERATORS = {null, "lessThan", "equal", "lessThanOrEqual", "greaterThan",
            "notEqual", "greaterThanOrEqual"};

    /** The error texts of the file, at the index of their file code in ERROR_CODES. */
    static final String[] ERROR_TEXTS = {"#NULL!", "#DIV/0!", "#VALUE!", "#REF!", "#NAME?", "#NUM!", "#N/A"};

    /**
     * Kept parallel to ERROR_TEXTS: errorCode returns the entry at the same index, so both arrays
     * must keep seven entries in the same order.
     */
    private static final byte[] ERROR_CODES = {0x00, 0x07, 0x0F, 0x17, 0x1D, 0x24, 0x2A};

    /**
     * Group 1 is an optional $ before the column, group 2 one to three capital letters, group 3 an
     * optional $ before the row, and group 4 the row digits. moveReferences moves the column only
     * when group 1 is empty and the row only when group 3 is empty. For example, $B3 gives "$",
     * "B", "" and "3". Lower-case letters don't match, so a token such as b3 is never moved.
     */
    private static final Pattern CELL_REFERENCE = Pattern.compile("(\\$?)([A-Z]{1,3})(\\$?)([0-9]+)");

    /** The cell formats of the style part, by their index in the file. */
    public final List<CellData> cellXfs = new ArrayList<CellData>();

    /** The differential formats of the style part, by their index in the file. */
    public final List<FormatProperties> dxfs = new ArrayList<FormatProperties>();

    /**
     * Filled by readSharedStrings in file order, so the number in a t="s" cell value picks its
     * text; readCell turns a number past the end into an empty string.
     */
    private final List<String> sharedStrings = new ArrayList<String>();

    /**
     * Loaded from theme1.xml in writeParts before the styles are read, so readColor can turn a
     * theme index into a colour while fonts and fills are read; getColorScheme hands it out.
     */
    private final ThemeColorScheme themeColors = new ThemeColorScheme();

    /** The pivot caches read from the workbook part, by their id; null while there are none. */
    private PivotCacheReader pivotCaches;

    /** The formula of each shared formula of the sheet being read, with the cell it was given in. */
    private final List<SharedFormula> sharedFormulas = new ArrayList<SharedFormula>();

    /** The range of the array formula of the cell being read, as its f element gives it; null for none. */
    private String arrayRange;

    /** The row and column of the cell being read, from which a row or cell with no r attribute follows. */
    private int cellRow;
    /**
     * readRow sets cellRow and sets cellCol back to 0; readCell sets cellCol to one past the cell
     * it just read, so a cell with no r attribute lands in the next column of the current row.
     */
    private int cellCol;

    /**
     * The master of a group of shared formulas: the cell that carried the text, and that text.
     * readFormula moves its references for each other cell of the group.
     */
    private static final class SharedFormula {
        final int row;
        final int col;
        final String text;

        SharedFormula(int row, int col, String text) {
            this.row = row;
            this.col = col;
            this.text = text;
        }
    }

    /**
     * Only passes the package and the workbook to OoxmlPartBase, whose packageStore and workbook
     * fields every reader here uses; nothing is read until writeParts runs.
     */
    public WorkbookXmlReader(PackageStore packageStore, Workbook workbook) {
        super(packageStore, workbook);
    }

    @Override
    public ThemeColorScheme getColorScheme() {
        // Empty until writeParts has loaded the theme part; a package without a theme leaves it as
        // constructed.
        return themeColors;
    }

    /**
     * Reads the package into the workbook, which is emptied first.
     */
    @Override
    public void writeParts() throws IOException, XlsException {
        Workbook book = this.workbook;
        // The workbook is emptied before any part is read, so the sheets, names and formats of the
        // file are not added on top of what it held.
        book.resetContents(true);
        // Recalculation is locked before any part is read; the finally block runs clearLoading
        // whether the read ends normally or with an exception.
        book.lockRecalc();
        try {
            InputStream theme = packageStore.getInputStream("/xl/theme/theme1.xml");
            if (theme != null) {
                // The theme bytes are read once and used twice, for setLastSheetName and, through
                // a new stream over the same bytes, for the theme colours, so the package stream
                // is not read a second time.
                byte[] xml = theme.readAllBytes();
                book.setLastSheetName(new String(xml, "UTF-8"));
                themeColors.loadFromStream(new java.io.ByteArrayInputStream(xml));
            }
            // The styles are read with this reader as a callback, and before any sheet, so the
            // formats, fonts and colours that cells refer to by index are there when the cells are
            // read.
            OoxmlStyleReader styleReader = new OoxmlStyleReader(book, packageStore);
            styleReader.readStyles(this);
            // Document properties are read only when the workbook's docPropParsing is set.
            if (book.docPropParsing) {
                styleReader.readProperties();
            }
            readSharedStrings();
            readWorkbookPart();
        } catch (XmlException ex) {
            throw new IOException(ex.getMessage(), ex);
        } finally {
            book.clearLoading();
        }
    }

    /**
     * Returns null when the package has no such part, and each caller decides what that means:
     * shared strings and sheets are skipped, while a missing workbook part is an InvalidFile
     * error. The two classes tell the factory which enums name the part's elements and attributes.
     */
    private XmlReader open(String part, Class tags, Class attributes) throws IOException, XmlException {
        InputStream in = packageStore.getInputStream(part);
        return in == null ? null : new XmlReaderFactory().createReader(tags, attributes, in, workbook.getContext());
    }

    private void readSharedStrings() throws IOException, XmlException {
        XmlReader reader = open("/xl/sharedStrings.xml", SheetTag.class, SheetAttr.class);
        if (reader == null) {
            return;
        }
        try {
            // Each si child adds one entry, even an empty one, so the list indexes stay aligned
            // with the numbers that t="s" cells carry.
            for (SheetTag tag : (Iterable<SheetTag>) reader.childNames()) {
                if (tag == SheetTag.si) {
                    sharedStrings.add(readText(reader));
                }
            }
        } finally {
            // end runs in finally, so it is called even when an element fails to parse.
            reader.end();
        }
    }

    /**
     * The text of an si or is element: its t element, or the t elements of its runs one after the
     * other.
     */
    private static String readText(XmlReader reader) throws XmlException {
        // For example, an si holding two runs whose t elements are "Hel" and "lo" gives "Hello".
        // Only t text is kept: other children of the element or of its runs add nothing, so the
        // formatting of runs is dropped.
        StringBuilder text = new StringBuilder();
        for (SheetTag tag : (Iterable<SheetTag>) reader.childNames()) {
            if (tag == SheetTag.t) {
                text.append(reader.text());
            } else if (tag == SheetTag.r) {
                for (SheetTag run : (Iterable<SheetTag>) reader.childNames()) {
                    if (run == SheetTag.t) {
                        text.append(reader.text());
                    }
                }
            }
        }
        return text.toString();
    }

    private void readWorkbookPart() throws IOException, XmlException, XlsException {
        // The relationships of the workbook part turn the id attributes of sheet, pivotCache and
        // externalReference elements into part paths. An id with no relationship is dropped.
        Relationships rels = readRelationships("/xl/_rels/workbook.xml.rels");
        XmlReader reader = open("/xl/workbook.xml", WorkbookTag.class, WorkbookAttr.class);
        if (reader == null) {
            throw new XlsException("InvalidFile");
        }
        // names, parts, states and types hold one entry for each sheet element, at the same index.
        // That index is also the sheet's index in the workbook. parts and types are null for a
        // sheet whose relationship was not found.
        List<String> names = new ArrayList<String>();
        List<String> parts = new ArrayList<String>();
        List<String> states = new ArrayList<String>();
        List<String> types = new ArrayList<String>();
        // Each entry is {name, localSheetId, formula text, "1" or null for hidden}, applied once
        // the sheets exist.
        List<String[]> definedNames = new ArrayList<String[]>();
        // A TreeMap keyed by cacheId, so readPivotCaches loads the caches in ascending id order; a
        // repeated cacheId keeps the last part given for it.
        Map<Integer, String> pivotCacheParts = new java.util.TreeMap<Integer, String>();
        List<String> linkParts = new ArrayList<String>();
        // Stays -1 until the first workbookView is read, so later views are ignored; -1 becomes
        // sheet 0 when showViews is called.
        int activeTab = -1;
        try {
            for (WorkbookTag tag : (Iterable<WorkbookTag>) reader.childNames()) {
                switch (tag) {
                case workbookPr:
                    for (WorkbookAttr attr : (Iterable<WorkbookAttr>) reader.attributeNames()) {
                        if (attr == WorkbookAttr.date1904) {
                            workbook.setDate1904(reader.readBoolean());
                        }
                    }
                    break;
                case pivotCaches:
                    for (WorkbookTag cacheTag : (Iterable<WorkbookTag>) reader.childNames()) {
                        String cache = null;
                        String id = null;
                        for (WorkbookAttr attr : (Iterable<WorkbookAttr>) reader.attributeNames()) {
                            if (attr == WorkbookAttr.cacheId) {
                                cache = reader.text();
                            } else if (attr == WorkbookAttr.id) {
                                id = reader.text();
                            }
                        }
                        // A pivotCache needs both a cacheId and an id that resolves. cacheId is
                        // trimmed and parsed as an integer, so a non-numeric one throws
                        // NumberFormatException and ends the read.
                        if (cacheTag == WorkbookTag.pivotCache && cache != null && id != null && rels.get(id) != null) {
                            pivotCacheParts.put(Integer.valueOf(cache.trim()), resolvePartPath("xl/", rels.get(id).getId()));
                        }
                    }
                    break;
                case externalReferences:
                    // The order of linkParts is the order of the externalReference elements, which
                    // readExternalLinks turns into the book numbers [1], [2] and so on of
                    // formulas. The leading slash makes each entry a package path, like the sheet
                    // parts.
                    for (WorkbookTag linkTag : (Iterable<WorkbookTag>) reader.childNames()) {
                        for (WorkbookAttr attr : (Iterable<WorkbookAttr>) reader.attributeNames()) {
                            Relationship rel = attr == WorkbookAttr.id ? rels.get(reader.text()) : null;
                            if (linkTag == WorkbookTag.externalReference && rel != null) {
                                linkParts.add("/" + resolvePartPath("xl/", rel.getId()));
                            }
                        }
                    }
                    break;
                case calcPr:
                    for (WorkbookAttr attr : (Iterable<WorkbookAttr>) reader.attributeNames()) {
                        if (attr == WorkbookAttr.iterate) {
                            workbook.setIterate(reader.readBoolean());
                        } else if (attr == WorkbookAttr.iterateCount) {
                            workbook.setMaxIterations(reader.readInt());
                        } else if (attr == WorkbookAttr.iterateDelta) {
                            workbook.setIterationDelta(reader.readDouble());
                        } else if (attr == WorkbookAttr.calcOnSave) {
                            workbook.needsRecalc = reader.readBoolean();
                        }
                    }
                    break;
                case fileSharing:
                case workbookProtection:
                    // fileSharing and workbookProtection share one reader; the flag tells it which
                    // of the two elements the attributes come from.
                    readBookProtection(reader, tag == WorkbookTag.fileSharing);
                    break;
                case bookViews:
                    for (WorkbookTag viewTag : (Iterable<WorkbookTag>) reader.childNames()) {
                        // Only the first workbookView is read; its return value is the active tab.
                        if (viewTag == WorkbookTag.workbookView && activeTab < 0) {
                            activeTab = readBookView(reader);
                        }
                    }
                    break;
                case sheets:
                    for (WorkbookTag sheetTag : (Iterable<WorkbookTag>) reader.childNames()) {
                        // Children other than sheet add nothing to the lists, so the list indexes
                        // count sheet elements only.
                        if (sheetTag != WorkbookTag.sheet) {
                            continue;
                        }
                        String name = null;
                        String id = null;
                        String state = null;
                        for (WorkbookAttr attr : (Iterable<WorkbookAttr>) reader.attributeNames()) {
                            switch (attr) {
                            case name:
                                name = reader.text();
                                break;
                            case id:
                                id = reader.text();
                                break;
                            case state:
                                state = reader.text();
                                break;
                            default:
                                break;
                            }
                        }
                        // A sheet whose id has no relationship keeps its name but gets a null part
                        // and type, so the sheet is created and named but has no tables or cells
                        // read into it.
                        Relationship rel = id != null ? rels.get(id) : null;
                        names.add(name);
                        parts.add(rel != null ? "/" + resolvePartPath("xl/", rel.getId()) : null);
                        states.add(state);
                        types.add(rel != null ? rel.getType() : null);
                    }
                    break;
                case definedNames:
                    for (WorkbookTag nameTag : (Iterable<WorkbookTag>) reader.childNames()) {
                        if (nameTag != WorkbookTag.definedName) {
                            continue;
                        }
                        String name = null;
                        String sheet = null;
                        String hidden = null;
                        for (WorkbookAttr attr : (Iterable<WorkbookAttr>) reader.attributeNames()) {
                            if (attr == WorkbookAttr.name) {
                                name = reader.text();
                            } else if (attr == WorkbookAttr.localSheetId) {
                                sheet = reader.text();
                            } else if (attr == WorkbookAttr.hidden) {
                                hidden = reader.readBoolean() ? "1" : null;
                            }
                        }
                        // The element's text is the formula. hidden is stored as "1" or null so
                        // the flag fits in the string array.
                        definedNames.add(new String[] {name, sheet, reader.text(), hidden});
                    }
                    break;
                default:
                    break;
                }
            }
        } finally {
            reader.end();
        }

        // Sheets the workbook already has are reused by index, and more are appended one at a
        // time, so after the loop there are at least names.size() sheets. Sheets beyond that count
        // are left as they are.
        for (int i = 0; i < names.size(); i++) {
            if (i >= workbook.getSheetCount()) {
                workbook.insertSheets(workbook.getSheetCount(), 1);
            }
            workbook.getSheetAt(i).setName(names.get(i));
            // A relationship of the chartsheet type gives the sheet type 1; other sheets keep the
            // type they were created with.
            if ((RichTextWriter.REL_NS + "/chartsheet").equals(types.get(i))) {
                workbook.getSheetAt(i).setSheetType((short) 1);
            }
        }
        // External books come before the defined names because resolves and resolveTokens depend
        // on the replacements that readExternalLinks fills; a name that refers to [1] can then
        // have the book's path put in.
        readExternalLinks(linkParts);
        FormatOptions options = FormatOptions.create(workbook.getContext().getConfig(), 536870912);
        for (String[] name : definedNames) {
            // A definedName with no name or no text is skipped.
            if (name[0] == null || name[2] == null) {
                continue;
            }
            // Built-in names carry the six-character _xlnm. prefix in the file, which is cut off;
            // for example, _xlnm.Print_Area is stored as Print_Area and marked built-in.
            boolean builtIn = name[0].startsWith("_xlnm.");
            String text = builtIn ? name[0].substring(6) : name[0];
            // localSheetId is a zero-based sheet index, and the name belongs to that sheet; with
            // no localSheetId the scope is null and the name belongs to the workbook.
            SheetImpl scope = name[1] != null ? workbook.getSheetAt(Integer.parseInt(name[1])) : null;
            // The text is rewritten by resolveTokens only when resolves says it holds book numbers
            // to replace. findRefExact then looks the name up again by its stored text and scope
            // to set its flags, which relies on setRangeValue having created it under that text
            // and scope.
            workbook.setRangeValue(scope, scope, 0, 0, text, resolves(name[2]) ? resolveTokens(name[2]) : name[2],
                    options);
            DefinedName definedName = workbook.findRefExact(text, scope);
            definedName.setBuiltin(builtIn);
            definedName.setHidden(name[3] != null);
        }
        // Pivot caches are read after the sheets are named and before any sheet part is read,
        // because readSheet passes pivotCaches to the pivot tables of each sheet.
        readPivotCaches(pivotCacheParts);
        // The tables of every sheet come before the cells, so that a formula naming a table of
        // any sheet compiles.
        for (int i = 0; i < names.size(); i++) {
            if (parts.get(i) != null) {
                readTables(workbook.getSheetAt(i), parts.get(i));
            }
        }
        // The second pass reads cells only after the tables of all sheets are in place; a sheet
        // with a null part gets no cells.
        for (int i = 0; i < names.size(); i++) {
            if (parts.get(i) != null) {
                readSheet(workbook.getSheetAt(i), parts.get(i));
            }
        }
        // An activeTab of -1, which means no workbookView was read, becomes sheet 0.
        showViews(Math.max(activeTab, 0));
        // Hidden states are set after showViews has made activeTab the active sheet. A state other
        // than hidden or veryHidden, or none at all, leaves the sheet's hidden state as it was.
        for (int i = 0; i < states.size(); i++) {
            String state = states.get(i);
            if ("hidden".equals(state)) {
                workbook.getSheetAt(i).setHiddenState((short) 1);
            } else if ("veryHidden".equals(state)) {
                workbook.getSheetAt(i).setHiddenState((short) 2);
            }
        }
    }

    /**
     * Reads the external link parts in their order: each gives the path of a book, the names of
     * its sheets and the values of the cells that formulas refer to. The book takes its place
     * among the books that formulas refer to, with those values, and the formulas of the charts,
     * cells and names read take its path where the file numbers it, [1] for the first.
     */
    private void readExternalLinks(List<String> parts) throws IOException, XmlException {
        // The loop index gives the book number: the part at index 0 becomes [1] in the
        // replacements.
        for (int i = 0; i < parts.size(); i++) {
            // The link part's own relationships hold the path of the book. relsPathFor takes a
            // path without its leading slash, so the slash is cut off and then added back.
            Relationships linkRels = readRelationships("/" + relsPathFor(parts.get(i).substring(1)));
            XmlReader reader = open(parts.get(i), WorkbookTag.class, WorkbookAttr.class);
            // A missing link part is skipped, and no replacement is made for its number. Later
            // parts keep their numbers, because i still counts the missing one.
            if (reader == null) {
                continue;
            }
            String path = null;
            List<String> sheets = new ArrayList<String>();
            // the cells of each sheet: sheet index, row, column, type and value
            List<String[]> cells = new ArrayList<String[]>();
            try {
                for (WorkbookTag tag : (Iterable<WorkbookTag>) reader.childNames()) {
                    if (tag != WorkbookTag.externalBook) {
                        continue;
                    }
                    for (WorkbookAttr attr : (Iterable<WorkbookAttr>) reader.attributeNames()) {
                        // The relationship target is the book's path; only %20 is turned back into
                        // a space, and no other escape is decoded.
                        Relationship rel = attr == WorkbookAttr.id ? linkRels.get(reader.text()) : null;
                        if (rel != null) {
                            path = rel.getId().replace("%20", " ");
                        }
                    }
                    for (WorkbookTag bookTag : (Iterable<WorkbookTag>) reader.childNames()) {
                        if (bookTag == WorkbookTag.sheetNames) {
                            for (WorkbookTag nameTag : (Iterable<WorkbookTag>) reader.childNames()) {
                                for (WorkbookAttr attr : (Iterable<WorkbookAttr>) reader.attributeNames()) {
                                    if (nameTag == WorkbookTag.sheetName && attr == WorkbookAttr.val) {
                                        sheets.add(reader.text());
                                    }
                                }
                            }
                        } else if (bookTag == WorkbookTag.sheetDataSet) {
                            readExternalCells(reader, cells);
                        }
                    }
                }
            } finally {
                reader.end();
            }
            // A link with no book path is dropped: no external book is registered and no
            // replacement is made for its number.
            if (path == null) {
                continue;
            }
            RecalcEngine engine = workbook.calcEngine();
            ExternalBook link = engine.newExternalBook();
            ExternalBook.Builder builder = link.newBuilder();
            builder.setPath(path);
            builder.addNames(sheets);
            // The book is built with its path and sheet names and handed to the engine; link now
            // holds whatever addExternalBook returns, and the cached cells go to the names of that
            // book.
            link = engine.addExternalBook(link, workbook);
            // the number of rows and columns each sheet's cells reach
            int[][] sizes = new int[sheets.size()][2];
            for (String[] cell : cells) {
                int sheet = Integer.parseInt(cell[0].trim());
                // A sheetId that is not the index of a listed sheet name is skipped; a non-numeric
                // one throws NumberFormatException.
                if (sheet < 0 || sheet >= sheets.size()) {
                    continue;
                }
                ExternName name = link.getNameAt(sheet);
                // clearCells runs only for a name that has no cells yet, so the cells of the same
                // sheet added earlier stay.
                if (name.cells == null) {
                    name.clearCells();
                }
                int row = parseRow(cell[1]);
                int col = parseColumn(cell[1]);
                CellRecord value = new CellRecord(workbook.getSheetAt(0), workbook.getXf(0));
                // str gives text, b a boolean (only 1 or true are true), and e an error through
                // errorCode; any other type is read as a number. An empty number value leaves the
                // record without a value.
                if ("str".equals(cell[2])) {
                    value.setString(cell[3]);
                } else if ("b".equals(cell[2])) {
                    value.setBoolean("1".equals(cell[3].trim()) || "true".equals(cell[3].trim()));
                } else if ("e".equals(cell[2])) {
                    value.setByteValue(errorCode(cell[3].trim()));
                } else if (cell[3].length() > 0) {
                    value.setNumber(Double.parseDouble(cell[3]));
                }
                CellRow cellRow = name.getOrCreateRow(row, workbook.getSheetAt(0));
                cellRow.growIfNeeded(col);
                cellRow.setCell(col, value);
                sizes[sheet][0] = Math.max(sizes[sheet][0], row + 1);
                sizes[sheet][1] = Math.max(sizes[sheet][1], col + 1);
                // setSize is called after every cell with the running maximum, so the last call
                // gives the full extent of the sheet.
                name.setSize(sizes[sheet][0], sizes[sheet][1]);
            }
            // replacements, a field from OoxmlPartBase, maps a book number as text to its path. It
            // is created with the first linked book, so resolves stays false for every formula
            // until a book is linked.
            if (replacements == null) {
                replacements = new java.util.Hashtable();
            }
            // For example, the second link part maps "2" to its path.
            replacements.put(String.valueOf(i + 1), path);
        }
    }

    /**
     * Reads the sheetDataSet element of an external book into cells: for each cell with a value,
     * the index of its sheet, its reference, its type and its value.
     */
    private static void readExternalCells(XmlReader reader, List<String[]> cells) throws XmlException {
        // The nesting is sheetDataSet > sheetData > row > cell > v. Element names are checked only
        // at the innermost level, so a value is added only when the whole path matches and its
        // sheetData has a sheetId and its cell has an r. A cell with no t counts as type n.
        for (WorkbookTag dataTag : (Iterable<WorkbookTag>) reader.childNames()) {
            String sheet = null;
            for (WorkbookAttr attr : (Iterable<WorkbookAttr>) reader.attributeNames()) {
                if (attr == WorkbookAttr.sheetId) {
                    sheet = reader.text();
                }
            }
            for (WorkbookTag rowTag : (Iterable<WorkbookTag>) reader.childNames()) {
                for (WorkbookTag cellTag : (Iterable<WorkbookTag>) reader.childNames()) {
                    String ref = null;
                    String type = "n";
                    for (WorkbookAttr attr : (Iterable<WorkbookAttr>) reader.attributeNames()) {
                        if (attr == WorkbookAttr.r) {
                            ref = reader.text();
                        } else if (attr == WorkbookAttr.t) {
                            type = reader.text();
                        }
                    }
                    for (WorkbookTag valueTag : (Iterable<WorkbookTag>) reader.childNames()) {
                        if (dataTag == WorkbookTag.sheetData && rowTag == WorkbookTag.row && cellTag == WorkbookTag.cell
                                && valueTag == WorkbookTag.v && sheet != null && ref != null) {
                            cells.add(new String[] {sheet, ref, type, reader.text()});
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads the fileSharing element, whose user and password key reserve the file, or the
     * workbookProtection element, whose password key and locks protect the structure and windows.
     */
    private void readBookProtection(XmlReader reader, boolean sharing) throws XmlException, XlsException {
        String user = null;
        String password = null;
        int flags = 0;
        for (WorkbookAttr attr : (Iterable<WorkbookAttr>) reader.attributeNames()) {
            switch (attr) {
            case userName:
                user = reader.text();
                break;
            case reservationPassword:
            case workbookPassword:
                password = reader.text();
                break;
            case lockStructure:
                // lockStructure sets the top bit of the flags and lockWindows the bit below it;
                // protectStructure receives both.
                flags |= reader.readBoolean() ? Integer.MIN_VALUE : 0;
                break;
            case lockWindows:
                flags |= reader.readBoolean() ? 0x40000000 : 0;
                break;
            default:
                break;
            }
        }
        // The password is a hexadecimal key cut to 16 bits. For example, CC3D becomes the short
        // -13251, which & 0xFFFF turns back into 0xCC3D for the sharing info. A missing or empty
        // password gives 0.
        short key = password != null && password.length() > 0 ? (short) Integer.parseInt(password, 16) : 0;
        if (sharing) {
            Workbook.SecurityInfo info = workbook.getSecurityInfo();
            // A workbook without SecurityInfo gets a new one, which is also stored in docInfo.
            if (info == null) {
                info = workbook.docInfo = workbook.new SecurityInfo();
            }
            info.author = user;
            info.hash = key & 0xFFFF;
        } else if (flags != 0 || key != 0) {
            workbook.protectStructure(true, null, flags);
            workbook.passwordKey = key;
        }
    }

    /**
     * Reads a workbookView element into the workbook: whether the scroll bars and sheet tabs show,
     * and the first tab shown; gives the index of the active sheet.
     */
    private int readBookView(XmlReader reader) throws XmlException {
        // A view with no activeTab makes sheet 0 the active one.
        int active = 0;
        for (WorkbookAttr attr : (Iterable<WorkbookAttr>) reader.attributeNames()) {
            switch (attr) {
            case showHorizontalScroll:
                workbook.showHorizontalScroll = reader.readBoolean();
                break;
            case showVerticalScroll:
                workbook.showVerticalScroll = reader.readBoolean();
                break;
            case showSheetTabs:
                workbook.showTabs = reader.readBoolean();
                break;
            case firstSheet:
                // firstSheet goes to setTabRatio of the default view; showViews later copies that
                // value to every window's view info.
                workbook.getDefaultView().setTabRatio(reader.readInt());
                break;
            case activeTab:
                active = reader.readInt();
                break;
            default:
                break;
            }
        }
        return active;
    }

    /**
     * Reads the definition of each pivot cache of the workbook, with its records, through the
     * pivot cache reader; the caches are kept by their id for the pivot tables of the sheets.
     */
    private void readPivotCaches(Map<Integer, String> parts) throws IOException, XlsException {
        // Set back to null first, so readSheet reads no pivot tables when the file has no caches.
        pivotCaches = null;
        if (parts.isEmpty()) {
            return;
        }
        pivotCaches = new PivotCacheReader(this, workbook);
        for (Map.Entry<Integer, String> part : parts.entrySet()) {
            // A cache entry is created in the workbook for each part and removed again when load
            // returns null, so only the caches that load are registered under their id.
            WorkbookSheet cache = workbook.getPivotCache().createField();
            cache.cacheId = part.getKey();
            Relationships cacheRels = readRelationships("/" + relsPathFor(part.getValue()));
            if (pivotCaches.load(cache, packageStore.getInputStream("/" + part.getValue()), cacheRels, packageStore,
                    null) == null) {
                workbook.getPivotCache().removeField(cache);
            } else {
                pivotCaches.register(part.getKey(), cache);
            }
        }
        // The caches name their source sheets, which the sheets read above now resolve.
        workbook.calcEngine().createCodec(workbook, (short) 3).linkAddins();
    }

    /**
     * Makes the sheet the active one, and gives the views of the workbook's windows the sheet
     * views that were read into its default view.
     */
    private void showViews(int activeTab) {
        // An activeTab past the last sheet changes nothing, not even the active sheet.
        if (activeTab >= workbook.getSheetCount()) {
            return;
        }
        workbook.getDefaultView().setActiveSheet(activeTab);
        // For each window, the view info takes the default view's tab ratio and, at the end, its
        // active sheet; each sheet's view for that window takes the settings read into the sheet's
        // default view.
        for (int i = 0; i < workbook.getViewCount(); i++) {
            WorkbookViewInfo window = workbook.getWindow(i).getViewInfo();
            window.setTabRatio(workbook.getDefaultView().getTabRatio());
            for (int j = 0; j < workbook.getSheetCount(); j++) {
                SheetImpl sheet = workbook.getSheetAt(j);
                SheetViewInfo view = sheet.getCellEntry(window);
                SheetViewInfo read = sheet.getDefaultView();
                // A sheet with no view for the window, or whose view for it is the default view
                // itself, needs no copy.
                if (view != null && view != read) {
                    // Besides assign, the view type, both zooms, the outline bar and the display
                    // options, which hold the selection, are copied one by one.
                    view.assign(read);
                    view.setViewType(read.getViewType());
                    view.setNormalZoom(read.getNormalZoom(), false);
                    view.setPageZoom(read.getPageZoom(), false);
                    view.outlineBar = read.outlineBar;
                    view.getDisplayOptions().copy(read.getDisplayOptions(), null);
                }
            }
            window.setActiveSheet(activeTab);
        }
    }

    private void readSheet(SheetImpl sheet, String part) throws IOException, XmlException, XlsException {
        XmlReader reader = open(part, SheetTag.class, SheetAttr.class);
        if (reader == null) {
            return;
        }
        // Shared formula numbers belong to one sheet, so the list is cleared before each sheet,
        // and an si number from another sheet finds no master.
        sharedFormulas.clear();
        FormatOptions options = FormatOptions.create(workbook.getContext().getConfig(), 536870912);
        String drawingId = null;
        String legacyDrawingId = null;
        // Hyperlinks are collected as attribute maps and added after the part is read, once the
        // sheet's relationships are loaded to resolve their ids.
        List<Map<SheetAttr, String>> links = new ArrayList<Map<SheetAttr, String>>();
        try {
            for (SheetTag tag : (Iterable<SheetTag>) reader.childNames()) {
                switch (tag) {
                case conditionalFormatting:
                    readConditionalFormats(reader, sheet);
                    break;
                case dataValidations:
                    for (SheetTag validationTag : (Iterable<SheetTag>) reader.childNames()) {
                        if (validationTag == SheetTag.dataValidation) {
                            readDataValidation(reader, sheet);
                        }
                    }
                    break;
                case hyperlinks:
                case tableParts:
                    for (SheetTag child : (Iterable<SheetTag>) reader.childNames()) {
                        if (child == SheetTag.hyperlink) {
                            links.add(attributes(reader));
                        }
                    }
                    break;
                case sheetPr:
                    readSheetProperties(reader, sheet);
                    break;
                case sheetViews:
                    for (SheetTag viewTag : (Iterable<SheetTag>) reader.childNames()) {
                        if (viewTag == SheetTag.sheetView) {
                            readSheetView(reader, sheet);
                        }
                    }
                    break;
                case sheetFormatPr:
                    readSheetFormat(attributes(reader), sheet);
                    break;
                case cols:
                    for (SheetTag colTag : (Iterable<SheetTag>) reader.childNames()) {
                        if (colTag == SheetTag.col) {
                            readColumns(attributes(reader), sheet);
                        }
                    }
                    break;
                case sheetProtection:
                    readSheetProtection(attributes(reader), sheet);
                    break;
                case printOptions:
                case pageMargins:
                case pageSetup:
                    readPageSetup(tag, attributes(reader), sheet.getPrintInfo());
                    break;
                case headerFooter:
                    readHeaderFooter(reader, sheet.getPrintInfo());
                    break;
                case rowBreaks:
                case colBreaks:
                    readBreaks(reader, tag == SheetTag.rowBreaks ? sheet.getPrintInfo().getRowBreaks()
                            : sheet.getPrintInfo().getColBreaks());
                    break;
                case sheetData:
                    // Starts at -1 so that a first row with no r attribute becomes row 0.
                    cellRow = -1;
                    for (SheetTag rowTag : (Iterable<SheetTag>) reader.childNames()) {
                        if (rowTag != SheetTag.row) {
                            continue;
                        }
                        // readRow sets cellRow and resets cellCol before the row's cells are read,
                        // which cells without an r attribute depend on.
                        readRow(attributes(reader), sheet);
                        for (SheetTag cellTag : (Iterable<SheetTag>) reader.childNames()) {
                            if (cellTag == SheetTag.c) {
                                readCell(reader, sheet, options);
                            }
                        }
                    }
                    break;
                case mergeCells:
                    for (SheetTag mergeTag : (Iterable<SheetTag>) reader.childNames()) {
                        if (mergeTag != SheetTag.mergeCell) {
                            continue;
                        }
                        for (SheetAttr attr : (Iterable<SheetAttr>) reader.attributeNames()) {
                            if (attr == SheetAttr.ref) {
                                // Each ref of a mergeCell is merged as a range; a ref holding one
                                // cell gives a one-cell range.
                                CellRange2 range = parseRange(reader.text());
                                sheet.mergeCells(range.getFirstRow(), range.getFirstCol(), range.getLastRow(),
                                        range.getLastCol(), false);
                            }
                        }
                    }
                    break;
                case autoFilter:
                    // The sheet's autoFilter is read into the sheet's own filter, with useSheet
                    // set.
                    readConditionalFormatting(reader, sheet, true);
                    break;
                case drawing:
                    for (SheetAttr attr : (Iterable<SheetAttr>) reader.attributeNames()) {
                        if (attr == SheetAttr.id) {
                            // Only the relationship id is kept here; it is resolved after the part
                            // is read, once the sheet's relationships are loaded.
                            drawingId = reader.text();
                        }
                    }
                    break;
                case legacyDrawing:
                    for (SheetAttr attr : (Iterable<SheetAttr>) reader.attributeNames()) {
                        if (attr == SheetAttr.id) {
                            legacyDrawingId = reader.text();
                        }
                    }
                    break;
                default:
                    break;
                }
            }
        } finally {
            reader.end();
        }
        // The relationships of the sheet part are read after the part because the ids collected
        // during the pass are resolved through them: hyperlinks, pivot tables, the drawing and the
        // legacy drawing.
        Relationships rels = readRelationships(relsPathFor(part));
        for (Map<SheetAttr, String> link : links) {
            readHyperlink(link, sheet, rels);
        }
        for (String target : rels.getIdsByType(RichTextWriter.REL_NS + "/pivotTable")) {
            String path = resolvePartPath("xl/worksheets/", target);
            InputStream in = packageStore.getInputStream("/" + path);
            // A pivot table is read only when its part exists and the workbook has pivot caches;
            // each one goes into a new pivot table of the sheet.
            if (in != null && pivotCaches != null) {
                new PivotTableReader2(this, sheet, pivotCaches).readPivotTable(this, sheet.newPivotTable(), in);
            }
        }
        // A drawing id that does not resolve is ignored.
        if (drawingId != null && rels.getIdOf(drawingId) != null) {
            partWriter.readDrawing(packageStore, sheet, rels.getIdOf(drawingId));
        }
        if (legacyDrawingId != null) {
            readComments(sheet, rels, legacyDrawingId);
        }
    }

    /**
     * Reads the tables that the sheet part relates to into the sheet.
     */
    private void readTables(SheetImpl sheet, String part) throws IOException, XmlException, XlsException {
        // Tables are found through the sheet part's relationships of the table type, not through
        // its tableParts element. Each table part's own relationships go to the table reader as a
        // map.
        for (String target : readRelationships(relsPathFor(part)).getIdsByType(RichTextWriter.REL_NS + "/table")) {
            String path = "/" + resolvePartPath("xl/worksheets/", target);
            InputStream in = packageStore.getInputStream(path);
            if (in != null) {
                new TableXmlReader().loadTable(this, packageStore, in, workbook, sheet,
                        readRelationships(relsPathFor(path.substring(1))).getMap(), workbook.stylesByName);
            }
        }
    }

    /**
     * The attributes of the current element by their name; the value of each is its text.
     */
    private static Map<SheetAttr, String> attributes(XmlReader reader) throws XmlException {
        // Holds the text of each attribute only; flag, number and decimal parse it and fall back
        // to the caller's default when an attribute is missing.
        Map<SheetAttr, String> values = new EnumMap<SheetAttr, String>(SheetAttr.class);
        for (SheetAttr attr : (Iterable<SheetAttr>) reader.attributeNames()) {
            values.put(attr, reader.text());
        }
        return values;
    }

    /**
     * Only "1" and "true" count as set. Any other text that is present, such as "0", "false" or
     * "yes", gives false, while a missing attribute gives the default.
     */
    private static boolean flag(Map<SheetAttr, String> attributes, SheetAttr name, boolean value) {
        String text = attributes.get(name);
        return text == null ? value : "1".equals(text) || "true".equals(text);
    }

    private static int number(Map<SheetAttr, String> attributes, SheetAttr name, int value) {
        String text = attributes.get(name);
        // The text is parsed as a double and rounded, so "12.5" gives 13 and "-0.5" gives 0. Empty
        // text gives the default, and other text that is not a number throws
        // NumberFormatException.
        return text == null || text.length() == 0 ? value : (int) Math.round(Double.parseDouble(text));
    }

    private static double decimal(Map<SheetAttr, String> attributes, SheetAttr name, double value) {
        String text = attributes.get(name);
        return text == null || text.length() == 0 ? value : Double.parseDouble(text);
    }

    /**
     * The cell format of the file at index s, as the workbook keeps it; null where there is none.
     */
    private CellData styleAt(Map<SheetAttr, String> attributes) {
        // s is tried first, then style, then 0. Index 0 gives null, like an index past cellXfs, so
        // the file's first cell format counts as none; the row and column readers then use the
        // workbook's default style.
        int index = number(attributes, SheetAttr.s, number(attributes, SheetAttr.style, 0));
        return index > 0 && index < cellXfs.size() ? workbook.copyStyle(cellXfs.get(index)) : null;
    }

    /**
     * Reads a conditionalFormatting element: the ranges its rules cover, and each rule with its
     * type, operator, differential format, colour scale, data bar or icon set, and formulas, which
     * are read as seen from the first
     * cell of the ranges.
     */
    private void readConditionalFormats(XmlReader reader, SheetImpl sheet) throws XmlException, XlsException {
        Map<SheetAttr, String> block = attributes(reader);
        String sqref = block.get(SheetAttr.sqref);
        // A block without sqref is skipped along with its rules.
        if (sqref == null) {
            return;
        }
        // sqref lists ranges separated by whitespace; for example, "A1:B4 D2" gives two ranges,
        // the second one cell.
        String[] refs = sqref.trim().split("\\s+");
        CellRange2[] ranges = new CellRange2[refs.length];
        for (int i = 0; i < refs.length; i++) {
            ranges[i] = parseRange(refs[i]);
        }
        // Every rule's formulas are read as seen from the first cell of the first range. For
        // example, with "C3:D9" the base is row 2, column 2, zero-based.
        int row = ranges[0].getFirstRow();
        int col = ranges[0].getFirstCol();
        List<CellFormat> rules = new ArrayList<CellFormat>();
        for (SheetTag tag : (Iterable<SheetTag>) reader.childNames()) {
            if (tag != SheetTag.cfRule) {
                continue;
            }
            Map<SheetAttr, String> attributes = attributes(reader);
            CellFormat rule = new CellFormat(sheet);
            // A rule with no type is parsed from an empty string.
            rule.setRuleType(parseRuleType(attributes.containsKey(SheetAttr.type) ? attributes.get(SheetAttr.type) : ""));
            // A rule with no priority gets 0, and the same value goes to rulePriority and order.
            rule.priority = number(attributes, SheetAttr.priority, 0);
            rule.rulePriority = rule.priority;
            rule.order = rule.priority;
            rule.stopIfTrue = flag(attributes, SheetAttr.stopIfTrue, false);
            int dxf = number(attributes, SheetAttr.dxfId, -1);
            // A dxfId outside dxfs leaves the rule without a format.
            if (dxf >= 0 && dxf < dxfs.size()) {
                rule.setFormat(dxfs.get(dxf));
            }
            if (attributes.get(SheetAttr.operator) != null) {
                rule.setOperator(parseOperator(attributes.get(SheetAttr.operator)));
            }
            rule.text = attributes.get(SheetAttr.text);
            if (attributes.get(SheetAttr.timePeriod) != null) {
                rule.datePeriod = parseDatePeriod(attributes.get(SheetAttr.timePeriod));
            }
            int formulas = 0;
            for (SheetTag formula : (Iterable<SheetTag>) reader.childNames()) {
                // A colour scale, data bar or icon set element is read into the rule, and the
                // continue below then skips it, since it is not a formula.
                if (formula == SheetTag.colorScale || formula == SheetTag.dataBar || formula == SheetTag.iconSet) {
                    readRuleScale(reader, formula, rule);
                }
                if (formula != SheetTag.formula) {
                    continue;
                }
                // The first formula child is formula1 and every later one goes to formula2, so
                // with three the last one stays.
                if (formulas++ == 0) {
                    rule.setFormula1(reader.text(), row, col);
                } else {
                    rule.setFormula2(reader.text(), row, col);
                }
            }
            rules.add(rule);
        }
        sheet.appendConditionalFormats(rules.toArray(new CellFormat[rules.size()]), ranges, false);
        // The pivot flag of the block is set only when the block had at least one rule.
        if (!rules.isEmpty()) {
            sheet.findListener(sheet.countRows() - 1).pivot = flag(block, SheetAttr.pivot, false);
        }
    }

    /**
     * Reads the colorScale, dataBar or iconSet element of a rule into the rule: the thresholds
     * (cfvo), the colours, and the settings of the bar or the icons.
     */
    private void readRuleScale(XmlReader reader, SheetTag tag, CellFormat rule) throws XmlException {
        // The scale's own attributes are kept for the data bar and icon set settings. Its cfvo and
        // color children are gathered in file order and paired by position.
        Map<SheetAttr, String> attributes = attributes(reader);
        List<ConditionValue> thresholds = new ArrayList<ConditionValue>();
        List<RgbColor> colors = new ArrayList<RgbColor>();
        for (SheetTag child : (Iterable<SheetTag>) reader.childNames()) {
            if (child == SheetTag.cfvo) {
                Map<SheetAttr, String> values = attributes(reader);
                ConditionValue threshold = new ConditionValue(
                        com.selnotia.enums.ThresholdType.valueOf(values.get(SheetAttr.type)), values.get(SheetAttr.val));
                // gte defaults to true, so a threshold is met at or above its value unless gte is
                // given as something other than 1 or true.
                threshold.compareOperator = flag(values, SheetAttr.gte, true)
                        ? ConditionValue.ComparisonOperator.GreaterThanorEqualTo
                        : ConditionValue.ComparisonOperator.GreaterThan;
                thresholds.add(threshold);
            } else if (child == SheetTag.color) {
                colors.add(readColor(reader));
            }
        }
        if (tag == SheetTag.colorScale) {
            // The rule's colour scale criteria are replaced: threshold i takes colour i, and a
            // threshold with no colour gets an automatic colour.
            List<ColorScaleCriterion> criteria = rule.getColorScale().getRules();
            criteria.clear();
            for (int i = 0; i < thresholds.size(); i++) {
                criteria.add(new ColorScaleCriterion(thresholds.get(i).getType(), thresholds.get(i).getValue(),
                        i < colors.size() ? colors.get(i) : new RgbColor(true)));
            }
        } else if (tag == SheetTag.dataBar) {
            // A data bar the rule already has is reused. minLength and maxLength default to 10 and
            // 90 and are cast to bytes.
            DataBar bar = rule.dataBar != null ? rule.dataBar : new DataBar();
            rule.dataBar = bar;
            bar.setMinLength((byte) number(attributes, SheetAttr.minLength, 10));
            bar.setMaxLength((byte) number(attributes, SheetAttr.maxLength, 90));
            bar.setShowValue(flag(attributes, SheetAttr.showValue, true));
            // Only a pair of thresholds sets the bar's minimum and maximum; any other count leaves
            // them as the bar had them.
            if (thresholds.size() == 2) {
                bar.setMinCriterion(thresholds.get(0));
                bar.setMaxCriterion(thresholds.get(1));
            }
            if (!colors.isEmpty()) {
                // Only the first colour is used, with its alpha kept.
                bar.setColor(new Color(colors.get(0).getRgb(), true));
            }
        } else {
            PercentSet set = rule.percentSet();
            String name = attributes.get(SheetAttr.iconSet);
            // The icon set's name is looked up in ConditionValue.iconSetNames; a missing or
            // unknown name gives preset 3.
            int preset = java.util.Arrays.asList(ConditionValue.iconSetNames).indexOf(name);
            set.setPreset(preset >= 0 ? preset : 3);
            set.setShowValue(flag(attributes, SheetAttr.showValue, true));
            set.setShowSeries(flag(attributes, SheetAttr.reverse, false));
            ConditionValue[] steps = set.getItems();
            // Thresholds beyond the preset's number of steps are dropped, and steps with no
            // threshold keep what getItems held.
            for (int i = 0; i < thresholds.size() && i < steps.length; i++) {
                PercentStep step = new PercentStep(set.getPresetIndex(), i, thresholds.get(i).getType(),
                        thresholds.get(i).getValue());
                step.compareOperator = thresholds.get(i).compareOperator;
                steps[i] = step;
            }
        }
    }

    /** The names of the data validation types and operators, by their code. */
    private static final List<String> VALIDATION_TYPES = java.util.Arrays.asList("none", "whole", "decimal", "list",
            "date", "time", "textLength", "custom");

    /**
     * The index of a name in these lists is the code given to the validation; readDataValidation
     * turns a missing or unknown name into 0, which is none or between.
     */
    private static final List<String> VALIDATION_OPERATORS = java.util.Arrays.asList("between", "notBetween",
            "equal", "notEqual", "greaterThan", "lessThan", "greaterThanOrEqual", "lessThanOrEqual");

    /**
     * Reads a dataValidation element into a validation of the sheet: its ranges, type, operator,
     * messages and formulas.
     */
    private void readDataValidation(XmlReader reader, SheetImpl sheet) throws XmlException, XlsException {
        Map<SheetAttr, String> attributes = attributes(reader);
        String sqref = attributes.get(SheetAttr.sqref);
        // A validation without sqref is skipped.
        if (sqref == null) {
            return;
        }
        RangeSet ranges = new RangeSet();
        for (String ref : sqref.trim().split("\\s+")) {
            ranges.add(parseRange(ref));
        }
        ConditionalFormat validation = new ConditionalFormat(sheet);
        validation.setRanges(ranges);
        validation.setType(Math.max(VALIDATION_TYPES.indexOf(attributes.get(SheetAttr.type)), 0));
        validation.setOperator(Math.max(VALIDATION_OPERATORS.indexOf(attributes.get(SheetAttr.operator)), 0));
        // The message type is clamped at 0 like the type and operator, so an unknown error style
        // gives 0.
        validation.setErrorStyle(Math.max(parseMessageType(attributes.get(SheetAttr.errorStyle)), 0));
        validation.isExtended = true;
        validation.allowBlank = flag(attributes, SheetAttr.allowBlank, false);
        validation.showDropDown = flag(attributes, SheetAttr.showDropDown, false);
        validation.showInputMessage = flag(attributes, SheetAttr.showInputMessage, false);
        validation.showErrorMessage = flag(attributes, SheetAttr.showErrorMessage, false);
        validation.setErrorTitle(attributes.get(SheetAttr.errorTitle));
        validation.setErrorMessage(attributes.get(SheetAttr.error));
        validation.setInputTitle(attributes.get(SheetAttr.promptTitle));
        validation.setInputMessage(attributes.get(SheetAttr.prompt));
        for (SheetTag tag : (Iterable<SheetTag>) reader.childNames()) {
            if (tag == SheetTag.formula1) {
                // Validation formulas are read as seen from row 0, column 0, unlike conditional
                // format formulas, which take the first cell of their ranges.
                validation.setFormula1(reader.text(), 0, 0);
            } else if (tag == SheetTag.formula2) {
                validation.setFormula2(reader.text(), 0, 0);
            }
        }
        sheet.addMerge(validation);
    }

    /**
     * Adds a hyperlink element to the sheet: a link with a relationship leads to its target (a
     * file or a web address), one without it to its location in the workbook.
     */
    private void readHyperlink(Map<SheetAttr, String> attributes, SheetImpl sheet, Relationships rels)
            throws XlsException {
        String ref = attributes.get(SheetAttr.ref);
        Relationship target = attributes.get(SheetAttr.id) != null ? rels.get(attributes.get(SheetAttr.id)) : null;
        // A link needs a ref and either an id that resolves or a location; one with neither is
        // dropped. An id that does not resolve falls back to the location.
        if (ref == null || (target == null && attributes.get(SheetAttr.location) == null)) {
            return;
        }
        String address = target != null ? target.getId() : attributes.get(SheetAttr.location);
        int type = 0;
        if (target != null) {
            address = address.replace("%20", " ");
            // A target that starts with # stays type 0, with the # cut off, like a location.
            if (address.startsWith("#")) {
                address = address.substring(1);
            } else if (address.startsWith("file:///")) {
                address = address.substring("file:///".length());
                type = 3;
            } else {
                type = address.startsWith("mailto:") || address.indexOf("://") >= 0 ? 1 : 4;
            }
            // For an outside target the location is added as a # fragment; for example, target
            // doc.xlsx with location Sheet2!A1 gives doc.xlsx#Sheet2!A1 of type 4.
            if (type != 0 && attributes.get(SheetAttr.location) != null) {
                address += "#" + attributes.get(SheetAttr.location);
            }
        }
        // The link covers the whole ref range; its display text and tooltip are null when the file
        // leaves them out.
        CellRange2 range = parseRange(ref);
        LinkData link = sheet.addHyperlink(range.getFirstRow(), range.getFirstCol(), range.getLastRow(),
                range.getLastCol(), address, type, attributes.get(SheetAttr.tooltip));
        link.setDisplayText(attributes.get(SheetAttr.display));
    }

    /**
     * Reads the sheetPr element: the tab colour, the outline summary positions and whether the
     * page setup fits the sheet to pages.
     */
    private void readSheetProperties(XmlReader reader, SheetImpl sheet) throws XmlException {
        for (SheetTag tag : (Iterable<SheetTag>) reader.childNames()) {
            if (tag == SheetTag.tabColor) {
                sheet.setPrintSettings(readColor(reader));
            } else if (tag == SheetTag.outlinePr) {
                Map<SheetAttr, String> attributes = attributes(reader);
                // The file's summaryBelow and summaryRight default to true, and the sheet keeps
                // the opposite: whether the summary comes before its detail. A missing attribute
                // therefore gives false.
                sheet.rowInfo.summaryBeforeDetail = !flag(attributes, SheetAttr.summaryBelow, true);
                sheet.colInfo.summaryBeforeDetail = !flag(attributes, SheetAttr.summaryRight, true);
            } else if (tag == SheetTag.pageSetUpPr) {
                sheet.getPrintInfo().setPrintFlag(flag(attributes(reader), SheetAttr.fitToPage, false));
            }
        }
    }

    /** The names of the four panes, by their index in a sheet view. */
    private static final List<String> PANES = java.util.Arrays.asList("bottomRight", "topRight", "bottomLeft",
            "topLeft");

    /**
     * Reads a sheetView element into the view of the sheet in the workbook's default view: its
     * display switches, view type, zoom, panes and selection.
     */
    private void readSheetView(XmlReader reader, SheetImpl sheet) throws XmlException {
        // The settings go to the sheet's default view, and showViews later copies them to the
        // sheet's view in each window.
        SheetViewInfo view = sheet.getDefaultView();
        Map<SheetAttr, String> attributes = attributes(reader);
        view.setShowFormulas(flag(attributes, SheetAttr.showFormulas, false));
        view.setGridlinesShown(flag(attributes, SheetAttr.showGridLines, true));
        // The one showRowColHeaders switch sets both the row and the column headers.
        boolean headings = flag(attributes, SheetAttr.showRowColHeaders, true);
        sheet.setRowHeaderVisible(headings);
        sheet.setColHeaderVisible(headings);
        view.setShowZeros(flag(attributes, SheetAttr.showZeros, true));
        view.setRightToLeft(flag(attributes, SheetAttr.rightToLeft, false));
        view.setSelected(flag(attributes, SheetAttr.tabSelected, false));
        // Only a hidden outline is recorded: a new outline bar with its outline hidden replaces
        // whatever bar the view had.
        if (!flag(attributes, SheetAttr.showOutlineSymbols, true)) {
            view.outlineBar = new SheetView.OutlineBar();
            view.outlineBar.getOptions().setOutlineVisible(false);
        }
        // zoomScale defaults to 100; the two layout zooms default to 0.
        view.setZoom(number(attributes, SheetAttr.zoomScale, 100));
        view.setNormalZoom((short) number(attributes, SheetAttr.zoomScaleSheetLayoutView, 0), false);
        view.setPageZoom((short) number(attributes, SheetAttr.zoomScalePageLayoutView, 0), false);
        String type = attributes.get(SheetAttr.view);
        // pageBreakPreview is view type 1 and pageLayout 2; normal, a missing view or any other
        // value gives 0.
        view.setViewType("pageBreakPreview".equals(type) ? 1 : "pageLayout".equals(type) ? 2 : 0);
        String topLeft = attributes.get(SheetAttr.topLeftCell);
        if (topLeft != null) {
            // topLeftCell sets the top row and left column of pane 3, the top-left pane.
            view.setTopRow(3, parseRow(topLeft));
            view.setLeftColumn(3, parseColumn(topLeft));
        }
        for (SheetTag tag : (Iterable<SheetTag>) reader.childNames()) {
            // The attributes of every child are read, though only pane and selection use them.
            Map<SheetAttr, String> values = attributes(reader);
            if (tag == SheetTag.pane) {
                String state = values.get(SheetAttr.state);
                boolean frozen = "frozen".equals(state) || "frozenSplit".equals(state);
                String cell = values.get(SheetAttr.topLeftCell);
                // A missing or unknown activePane gives 3, the top-left pane.
                int pane = PANES.indexOf(values.get(SheetAttr.activePane));
                // A pane with no topLeftCell passes row 0 and column 0, and missing splits pass 0.
                view.applyPaneSplit(frozen, "frozenSplit".equals(state), number(values, SheetAttr.xSplit, 0),
                        number(values, SheetAttr.ySplit, 0), cell == null ? 0 : parseRow(cell),
                        cell == null ? 0 : parseColumn(cell), pane < 0 ? 3 : pane);
            } else if (tag == SheetTag.selection && values.get(SheetAttr.sqref) != null) {
                DisplayOptions selection = view.getDisplayOptions();
                String active = values.get(SheetAttr.activeCell);
                // The first range of sqref becomes the selection's area, with the active cell as
                // both its active and its extent cell; with no activeCell the top-left cell of
                // that range is active. Each selection element sets the area again, so the last
                // one read stays.
                String[] refs = values.get(SheetAttr.sqref).trim().split("\\s+");
                CellRange2 first = parseRange(refs[0]);
                int activeRow = active != null ? parseRow(active) : first.getFirstRow();
                int activeCol = active != null ? parseColumn(active) : first.getFirstCol();
                selection.setArea(first.getFirstRow(), first.getFirstCol(), first.getLastRow(), first.getLastCol(),
                        activeRow, activeCol, activeRow, activeCol);
                for (int i = 1; i < refs.length; i++) {
                    selection.add(parseRange(refs[i]));
                }
            }
        }
    }

    /**
     * Reads the sheetFormatPr element: the default column width, in characters, and row height, in
     * points, and the deepest outline levels.
     */
    private void readSheetFormat(Map<SheetAttr, String> attributes, SheetImpl sheet) {
        SheetImpl.SheetFlags format = sheet.createFormatter();
        if (attributes.containsKey(SheetAttr.defaultColWidth)) {
            // Column widths are kept in 1/256 of a character and row heights in twentieths of a
            // point; for example, defaultColWidth 8.43 gives 2158 and defaultRowHeight 15 gives
            // 300.
            format.setDefaultColWidth((int) Math.round(decimal(attributes, SheetAttr.defaultColWidth, 0) * 256));
        }
        if (attributes.containsKey(SheetAttr.defaultRowHeight)) {
            format.setDefaultRowHeight((int) Math.round(decimal(attributes, SheetAttr.defaultRowHeight, 0) * 20));
        }
        format.setCustomRowHeight(flag(attributes, SheetAttr.customHeight, false));
        sheet.rowInfo.setLevel(number(attributes, SheetAttr.outlineLevelRow, 0), false);
        sheet.colInfo.setLevel(number(attributes, SheetAttr.outlineLevelCol, 0), false);
    }

    /**
     * Reads a col element: the width, in characters, style, outline and hidden state of a run of
     * columns.
     */
    private void readColumns(Map<SheetAttr, String> attributes, SheetImpl sheet) {
        // min and max are one-based; for example, min 2 and max 4 give columns 1 to 3. A missing
        // max makes the run one column long, and the last index is capped at 0x3FFF, 16383.
        int first = number(attributes, SheetAttr.min, 1) - 1;
        int last = Math.min(number(attributes, SheetAttr.max, first + 1) - 1, 0x3FFF);
        // The width in characters times 256; for example, 9.140625 gives 2340. A missing width
        // gives 0.
        int width = (int) Math.round(decimal(attributes, SheetAttr.width, 0) * 256);
        CellData style = styleAt(attributes);
        // A column with no format index, or with index 0, takes the workbook's default style.
        sheet.createFormatter().setColInfo(first, last, flag(attributes, SheetAttr.hidden, false),
                flag(attributes, SheetAttr.collapsed, false), number(attributes, SheetAttr.outlineLevel, 0),
                style != null ? style : workbook.getDefaultStyle(), width, flag(attributes, SheetAttr.customWidth, false), false);
    }

    /**
     * Reads the attributes of a row element: its height, in points, style, outline and hidden
     * state. A row with no r attribute follows the row before it.
     */
    private void readRow(Map<SheetAttr, String> attributes, SheetImpl sheet) {
        boolean customHeight = flag(attributes, SheetAttr.customHeight, false);
        // A row's s counts only when customFormat is set; otherwise the row gets no style of its
        // own.
        CellData style = flag(attributes, SheetAttr.customFormat, false) ? styleAt(attributes) : null;
        boolean hidden = flag(attributes, SheetAttr.hidden, false);
        int level = number(attributes, SheetAttr.outlineLevel, 0);
        boolean collapsed = flag(attributes, SheetAttr.collapsed, false);
        // r is one-based. A row without r follows the row before it, and since readSheet starts
        // cellRow at -1, a first such row is 0.
        cellRow = attributes.get(SheetAttr.r) != null ? Integer.parseInt(attributes.get(SheetAttr.r).trim()) - 1 : cellRow + 1;
        cellCol = 0;
        // A row with no custom height, style, hidden state, outline level or collapsed state is
        // not stored, though it still moves cellRow and resets cellCol.
        if (!customHeight && style == null && !hidden && level == 0 && !collapsed) {
            return;
        }
        int row = cellRow;
        // ht counts only with customHeight and is kept in twentieths of a point; for example,
        // 20.25 gives 405.
        int height = customHeight ? (int) Math.round(decimal(attributes, SheetAttr.ht, 0) * 20) : 0;
        sheet.createFormatter().setRowInfo(row, row, hidden, collapsed, level,
                style != null ? style : workbook.getDefaultStyle(), height, customHeight, false, 0.0);
    }

    /**
     * Reads the sheetProtection element: the sheet is protected, with its password key, and each
     * action whose attribute is 0 stays allowed.
     */
    private void readSheetProtection(Map<SheetAttr, String> attributes, SheetImpl sheet) {
        SheetImpl.SheetFlags flags = sheet.createFormatter();
        // In the file a set attribute locks the action, so each flag is stored negated, as whether
        // the action is allowed. objects, scenarios and both select attributes default to 0 and
        // stay allowed when missing; the others default to 1 and are locked when missing.
        flags.setObjects(!flag(attributes, SheetAttr.objects, false));
        flags.setScenarios(!flag(attributes, SheetAttr.scenarios, false));
        flags.setFormatCells(!flag(attributes, SheetAttr.formatCells, true));
        flags.setFormatColumns(!flag(attributes, SheetAttr.formatColumns, true));
        flags.setFormatRows(!flag(attributes, SheetAttr.formatRows, true));
        flags.setInsertColumns(!flag(attributes, SheetAttr.insertColumns, true));
        flags.setInsertRows(!flag(attributes, SheetAttr.insertRows, true));
        flags.setInsertHyperlinks(!flag(attributes, SheetAttr.insertHyperlinks, true));
        flags.setDeleteColumns(!flag(attributes, SheetAttr.deleteColumns, true));
        flags.setDeleteRows(!flag(attributes, SheetAttr.deleteRows, true));
        flags.setSelectLockedCells(!flag(attributes, SheetAttr.selectLockedCells, false));
        flags.setSort(!flag(attributes, SheetAttr.sort, true));
        flags.setAutoFilter(!flag(attributes, SheetAttr.autoFilter, true));
        flags.setPivotTables(!flag(attributes, SheetAttr.pivotTables, true));
        flags.setSelectUnlockedCells(!flag(attributes, SheetAttr.selectUnlockedCells, false));
        String password = attributes.get(SheetAttr.password);
        if (password != null && password.length() > 0) {
            // The password is a hexadecimal key cut to a short, as for the workbook; a missing or
            // empty one leaves the hash as it was.
            flags.setPasswordHash((short) Integer.parseInt(password, 16));
        }
        // Protection is on only when sheet is 1 or true; otherwise the element records the flags
        // and the key alone.
        flags.setProtectedFlag(flag(attributes, SheetAttr.sheet, false));
    }

    /**
     * Reads the printOptions, pageMargins and pageSetup elements into the page setup of the sheet.
     */
    private void readPageSetup(SheetTag tag, Map<SheetAttr, String> attributes, PrintInfo print) {
        // printOptions is recognised by any of its four attributes, and then all four are set
        // together, the missing ones to false.
        if (attributes.containsKey(SheetAttr.horizontalCentered) || attributes.containsKey(SheetAttr.headings)
                || attributes.containsKey(SheetAttr.gridLines) || attributes.containsKey(SheetAttr.verticalCentered)) {
            print.setCenteredHorizontally(flag(attributes, SheetAttr.horizontalCentered, false));
            print.setCenteredVertically(flag(attributes, SheetAttr.verticalCentered, false));
            print.setPrintRowColHeaders(flag(attributes, SheetAttr.headings, false));
            print.setGridlines(flag(attributes, SheetAttr.gridLines, false));
        }
        // pageMargins is recognised by its left attribute; each other margin it leaves out keeps
        // the value the page setup had.
        if (attributes.containsKey(SheetAttr.left)) {
            print.setLeftMargin(decimal(attributes, SheetAttr.left, print.getLeftMargin()));
            print.setRightMargin(decimal(attributes, SheetAttr.right, print.getRightMargin()));
            print.setTopMargin(decimal(attributes, SheetAttr.top, print.getTopMargin()));
            print.setBottomMargin(decimal(attributes, SheetAttr.bottom, print.getBottomMargin()));
            print.setHeaderMargin(decimal(attributes, SheetAttr.header, print.getHeaderMargin()));
            print.setFooterMargin(decimal(attributes, SheetAttr.footer, print.getFooterMargin()));
        }
        if (tag == SheetTag.pageSetup) {
            // A pageSetup with no attributes gives the default paper size, scale 100, one page
            // wide and one high, and one copy.
            print.setPaperSize((short) number(attributes, SheetAttr.paperSize, PrintInfo.DEFAULT_PAPER_SIZE));
            print.setScale(number(attributes, SheetAttr.scale, 100));
            print.setFitToWidth(number(attributes, SheetAttr.fitToWidth, 1));
            print.setFitHeight(number(attributes, SheetAttr.fitToHeight, 1));
            // firstPageNumber counts only when useFirstPageNumber is set.
            if (flag(attributes, SheetAttr.useFirstPageNumber, false)) {
                print.setFirstPage(number(attributes, SheetAttr.firstPageNumber, 1));
            }
            print.overThenDown = "overThenDown".equals(attributes.get(SheetAttr.pageOrder));
            print.setLandscape("landscape".equals(attributes.get(SheetAttr.orientation)));
            print.setBlackAndWhite(flag(attributes, SheetAttr.blackAndWhite, false));
            print.setDraft(flag(attributes, SheetAttr.draft, false));
            String comments = attributes.get(SheetAttr.cellComments);
            // Any cellComments value except none, such as atEnd or asDisplayed, turns comment
            // printing on; which of these was given is not kept.
            print.setComments(comments != null && !"none".equals(comments));
            print.horizontalDpi = (short) number(attributes, SheetAttr.horizontalDpi, 0);
            print.verticalDpi = (short) number(attributes, SheetAttr.verticalDpi, 0);
            print.setCopies(number(attributes, SheetAttr.copies, 1));
        }
    }

    /**
     * Reads the headerFooter element: the header and footer of the odd pages, and how they follow
     * the document.
     */
    private void readHeaderFooter(XmlReader reader, PrintInfo print) throws XmlException {
        Map<SheetAttr, String> attributes = attributes(reader);
        // scaleWithDoc and alignWithMargins default to true when the element leaves them out.
        print.getHeaderFooter().scaleWithDoc = flag(attributes, SheetAttr.scaleWithDoc, true);
        print.getHeaderFooter().alignWithMargin = flag(attributes, SheetAttr.alignWithMargins, true);
        for (SheetTag tag : (Iterable<SheetTag>) reader.childNames()) {
            if (tag == SheetTag.oddHeader) {
                // Only the odd-page header and footer are read; other children add nothing.
                print.setHeaderText(reader.text());
            } else if (tag == SheetTag.oddFooter) {
                print.setFooterText(reader.text());
            }
        }
    }

    /**
     * Reads the manual page breaks of a rowBreaks or colBreaks element.
     */
    private void readBreaks(XmlReader reader, IntBreakList breaks) throws XmlException {
        for (SheetTag tag : (Iterable<SheetTag>) reader.childNames()) {
            if (tag == SheetTag.brk) {
                // A brk with no id inserts 0.
                breaks.insert(number(attributes(reader), SheetAttr.id, 0));
            }
        }
    }

    /**
     * Reads the VML drawing that the sheet's legacyDrawing names, which makes the comments' note
     * shapes, then the comments part, which gives them their authors and text.
     */
    private void readComments(SheetImpl sheet, Relationships rels, String legacyDrawingId) throws XlsException {
        String vmlPath = rels.getIdOf(legacyDrawingId);
        // A legacyDrawing id that does not resolve skips both the shapes and the comments.
        if (vmlPath == null) {
            return;
        }
        // The VML shapes are read first, since the comments part then fills the notes they make;
        // with no comments part, removeChartObjects takes the shapes away again.
        partWriter.readShapes(packageStore, sheet, vmlPath, true);
        String commentsPath = rels.getIdByType(RichTextWriter.REL_NS + "/comments");
        if (commentsPath != null) {
            partWriter.readLegacyComments(packageStore, sheet, commentsPath, this);
        } else {
            sheet.removeChartObjects();
        }
    }

    private void readCell(XmlReader reader, SheetImpl sheet, FormatOptions options) throws XmlException, XlsException {
        String ref = null;
        // A cell with no s keeps style 0, which setStyle below is not called for.
        int style = 0;
        String type = "n";
        for (SheetAttr attr : (Iterable<SheetAttr>) reader.attributeNames()) {
            switch (attr) {
            case r:
                ref = reader.text();
                break;
            case s:
                style = reader.readInt();
                break;
            case t:
                type = reader.text();
                break;
            default:
                break;
            }
        }
        // A cell with no r takes the current row and the column after the previous cell; for
        // example, after C5 a cell without r lands at D5, row 4, column 3.
        int row = ref != null ? parseRow(ref) : cellRow;
        int col = ref != null ? parseColumn(ref) : cellCol;
        cellCol = col + 1;
        String value = null;
        String formula = null;
        // Cleared for each cell, because readFormula sets it only when the cell's formula is an
        // array formula.
        arrayRange = null;
        for (SheetTag tag : (Iterable<SheetTag>) reader.childNames()) {
            switch (tag) {
            case v:
                value = reader.text();
                break;
            case is:
                value = readText(reader);
                break;
            case f:
                formula = readFormula(reader, row, col);
                break;
            default:
                break;
            }
        }
        // a cell inside an array formula read before keeps that formula and takes its value
        CellRecord cell = sheet.isArrayFormula(row, col) ? sheet.getCell(row, col)
                : sheet.getCellWithDefaults(row, col, false, true, false);
        // Style index 0, like an index outside cellXfs, leaves the cell's style as it is.
        if (style > 0 && style < cellXfs.size()) {
            cell.setStyle(workbook.copyStyle(cellXfs.get(style)));
        }
        // The array formula goes to the cell that carries it, and the part of its ref after the
        // colon gives the last cell; for example, ref C1:C5 read at C1 spans rows 0 to 4 of column
        // 2.
        if (formula != null && formula.length() > 0 && arrayRange != null) {
            String last = arrayRange.substring(arrayRange.indexOf(':') + 1);
            sheet.setArrayFormula(row, col, parseRow(last), parseColumn(last), formula);
        } else if (formula != null && formula.length() > 0) {
            // the cell keeps the format of the file, not the one of the formula's function
            CellData format = cell.style;
            // The file stores formulas without the leading =, which the formula parser is given
            // here.
            sheet.setCellFormula(options, row, col, new TextBuffer("=" + formula));
            sheet.getCell(row, col).setStyle(format);
        }
        // the value last calculated goes to the cell that now holds the formula
        cell = sheet.getCell(row, col);
        if (value != null) {
            switch (type) {
            case "s":
                // A string index past the shared strings gives an empty string; an index that is
                // not a number throws NumberFormatException.
                int index = Integer.parseInt(value.trim());
                cell.setString(index < sharedStrings.size() ? sharedStrings.get(index) : "");
                break;
            case "str":
            case "inlineStr":
                cell.setString(value);
                break;
            case "b":
                cell.setBoolean("1".equals(value.trim()) || "true".equals(value.trim()));
                break;
            case "e":
                cell.setByteValue(errorCode(value.trim()));
                break;
            case "d":
                // a time of day alone comes without its date
                cell.setNumber(value.indexOf('-') < 0 ? SpreadsheetXmlReader.toSerial("1899-12-31T" + value.trim())
                        : SpreadsheetXmlReader.toSerial(value.trim()) - (workbook.isDate1904() ? 1462 : 0));
                break;
            default:
                // An empty v leaves a number cell without a value.
                if (value.length() > 0) {
                    cell.setNumber(Double.parseDouble(value));
                }
                break;
            }
        }
    }

    /**
     * Whether the text of a formula names a book in brackets that resolveTokens replaces: a book
     * the file links to, or [0]!, the book itself before one of its names. Other text is read as it
     * stands, so that a bracket in a string is kept.
     */
    private boolean resolves(String text) {
        return replacements != null || text.contains("[0]!");
    }

    /**
     * The formula of an f element. The first cell of a shared formula gives its text, which the
     * other cells of it take moved by their distance from that cell.
     */
    private String readFormula(XmlReader reader, int row, int col) throws XmlException {
        boolean shared = false;
        boolean array = false;
        String ref = null;
        int index = -1;
        for (SheetAttr attr : (Iterable<SheetAttr>) reader.attributeNames()) {
            if (attr == SheetAttr.t) {
                String type = reader.text();
                shared = "shared".equals(type);
                array = "array".equals(type);
            } else if (attr == SheetAttr.si) {
                index = reader.readInt();
            } else if (attr == SheetAttr.ref) {
                ref = reader.text();
            }
        }
        // The array range is kept only for an array formula, for readCell to read right after this
        // returns.
        if (array) {
            arrayRange = ref;
        }
        // the books that the file links to are numbered, [1] for the first; they take their paths
        String text = reader.text();
        if (resolves(text))
            text = resolveTokens(text);
        // A formula that is not shared, or is shared without an si, is returned as its text, which
        // may be empty.
        if (!shared || index < 0) {
            return text;
        }
        // The list is padded with nulls up to index si, so groups may start in any order.
        while (sharedFormulas.size() <= index) {
            sharedFormulas.add(null);
        }
        // A shared f with text is the master of its group: it replaces any earlier master with the
        // same si and is returned as it is.
        if (text.length() > 0) {
            sharedFormulas.set(index, new SharedFormula(row, col, text));
            return text;
        }
        SharedFormula master = sharedFormulas.get(index);
        // A follower takes the master's text moved by its distance; for example, a master at B2
        // with A1*2, read at B5, gives A4*2. A follower read before its master gets null and is
        // left without a formula.
        return master == null ? null : moveReferences(master.text, row - master.row, col - master.col);
    }

    /**
     * Moves the relative cell references of a formula by rows and columns; text in quotes and the
     * names of functions are left as they are.
     */
    static String moveReferences(String formula, int rows, int cols) {
        // The 8 spare characters leave room for references that grow, such as Z9 moved by one row
        // and column to AA10.
        StringBuilder out = new StringBuilder(formula.length() + 8);
        int n = formula.length();
        int i = 0;
        while (i < n) {
            char ch = formula.charAt(i);
            int j = i + 1;
            // A quoted run, a string in double quotes or a sheet name in single quotes, is copied
            // whole; a doubled quote inside it is taken as an escape and does not end the run. A
            // quote that is never closed copies the rest of the formula.
            if (ch == '"' || ch == '\'') {
                while (j < n && (formula.charAt(j) != ch || (j + 1 < n && formula.charAt(j + 1) == ch && ++j > 0))) {
                    j++;
                }
                j = Math.min(j + 1, n);
                out.append(formula, i, j);
            } else if (Character.isLetterOrDigit(ch) || ch == '$' || ch == '_') {
                // A word runs over letters, digits, $, _ and ., so a name such as Tax.Rate1 stays
                // one token and is not mistaken for a reference.
                while (j < n && (Character.isLetterOrDigit(formula.charAt(j)) || formula.charAt(j) == '$'
                        || formula.charAt(j) == '_' || formula.charAt(j) == '.')) {
                    j++;
                }
                String token = formula.substring(i, j);
                Matcher cell = CELL_REFERENCE.matcher(token);
                // A word followed by ( is a function name and is kept, even one shaped like a
                // reference, such as LOG10; a word that is not exactly a reference, such as a
                // defined name or a number, is kept as well.
                if ((j < n && formula.charAt(j) == '(') || !cell.matches()) {
                    out.append(token);
                } else {
                    // Only the parts without $ move; for example, moving by 2 rows and 1 column
                    // turns $A1 into $A3 and A$1 into B$1.
                    int col = columnOf(cell.group(2)) + (cell.group(1).isEmpty() ? cols : 0);
                    int row = Integer.parseInt(cell.group(4)) + (cell.group(3).isEmpty() ? rows : 0);
                    out.append(cell.group(1)).append(columnName(col)).append(cell.group(3)).append(row);
                }
            } else {
                out.append(ch);
            }
            i = j;
        }
        return out.toString();
    }

    private static byte errorCode(String text) {
        for (int i = 0; i < ERROR_TEXTS.length; i++) {
            if (ERROR_TEXTS[i].equals(text)) {
                return ERROR_CODES[i];
            }
        }
        // Text that is not among the error texts gets the code at index 2, the one that goes with
        // #VALUE!.
        return ERROR_CODES[2];
    }

    static int columnOf(String letters) {
        // Bijective base 26, where A is 1 and Z is 26 in each place, with 1 taken off at the end
        // for a zero-based index; for example, AB gives 1*26+2-1 = 27. Only capital letters give
        // meaningful results.
        int col = 0;
        for (int i = 0; i < letters.length(); i++) {
            col = col * 26 + (letters.charAt(i) - 'A' + 1);
        }
        return col - 1;
    }

    static String columnName(int col) {
        StringBuilder name = new StringBuilder();
        // The reverse of columnOf. For example, col 27 starts at c = 28, giving B from (28-1)%26 =
        // 1, then c = 1 gives A, so AB. A negative col gives an empty name.
        for (int c = col + 1; c > 0; c = (c - 1) / 26) {
            name.insert(0, (char) ('A' + (c - 1) % 26));
        }
        return name.toString();
    }

    static int parseColumn(String ref) {
        int i = 0;
        // Leading $ or other non-letters are skipped, then the letters are upper-cased, so $b$7
        // gives column 1. A reference with no letters gives -1.
        while (i < ref.length() && !Character.isLetter(ref.charAt(i))) {
            i++;
        }
        int start = i;
        while (i < ref.length() && Character.isLetter(ref.charAt(i))) {
            i++;
        }
        return columnOf(ref.substring(start, i).toUpperCase());
    }

    static int parseRow(String ref) {
        int i = 0;
        // Everything before the first digit is skipped, and the text from there on must be only
        // digits, so this takes a single cell reference; B$7 gives row 6. Text with no digits
        // throws NumberFormatException.
        while (i < ref.length() && !Character.isDigit(ref.charAt(i))) {
            i++;
        }
        return Integer.parseInt(ref.substring(i)) - 1;
    }

    /**
     * The range of a reference such as A1:C5 or A1.
     */
    static CellRange2 parseRange(String ref) {
        // $ signs are removed first. A1 alone gives the one-cell range from row 0, column 0 to row
        // 0, column 0, and B2:$D$5 gives rows 1 to 4, columns 1 to 3.
        ref = ref.replace("$", "");
        int colon = ref.indexOf(':');
        String first = colon < 0 ? ref : ref.substring(0, colon);
        String last = colon < 0 ? ref : ref.substring(colon + 1);
        return new CellRange2(parseRow(first), parseColumn(first), parseRow(last), parseColumn(last));
    }

    /**
     * Reads the children of a font element into the font: the styles, the size in points (kept in
     * twentieths of a point), the name, the family, the character set and the colour.
     */
    public void readFont(XmlReader reader, FontFormat font) throws XmlException {
        for (SheetTag tag : (Iterable<SheetTag>) reader.childNames()) {
            String val = null;
            // The val of every child except color is read here; color's attributes are left for
            // readColor.
            if (tag != SheetTag.color) {
                for (SheetAttr attr : (Iterable<SheetAttr>) reader.attributeNames()) {
                    if (attr == SheetAttr.val) {
                        val = reader.text();
                    }
                }
            }
            // A boolean child with no val, such as an empty b element, is on; val 0 or false turns
            // it off.
            boolean on = val == null || "1".equals(val) || "true".equals(val);
            switch (tag) {
            case b:
                font.bold = on;
                break;
            case i:
                font.italic = on;
                break;
            case strike:
                font.strikeout = on;
                break;
            case outline:
                font.outline = on;
                break;
            case shadow:
                font.shadow = on;
                break;
            case condense:
                font.condense = on;
                break;
            case u:
                // A u with no val is a single underline and none turns underlining off; an unknown
                // val keeps underlining on with style 0.
                font.underline = !"none".equals(val);
                font.underlineStyle = val == null || "single".equals(val) ? 1 : "double".equals(val) ? 2
                        : "singleAccounting".equals(val) ? 0x21 : "doubleAccounting".equals(val) ? 0x22 : 0;
                break;
            case vertAlign:
                // superscript is escapement 1 and subscript 2, and the superscript flag is kept in
                // step with it.
                font.escapement = "superscript".equals(val) ? 1 : "subscript".equals(val) ? 2 : 0;
                font.superscript = font.escapement == 1;
                break;
            case sz:
                if (val != null) {
                    // sz in points is kept in twentieths of a point; for example, 11 gives 220 and
                    // 10.5 gives 210.
                    font.height = (int) Math.round(Double.parseDouble(val) * 20);
                }
                break;
            case name:
            case rFont:
                if (val != null) {
                    font.fontName = val;
                }
                break;
            case family:
                if (val != null) {
                    font.family = Integer.parseInt(val);
                }
                break;
            case charset:
                if (val != null) {
                    font.charset = Integer.parseInt(val);
                }
                break;
            case color:
                font.setColor(readColor(reader));
                break;
            default:
                break;
            }
        }
    }

    /**
     * The colour of a colour element: automatic, a palette index, a theme colour with its tint, or
     * an ARGB value.
     */
    public RgbColor readColor(XmlReader reader) throws XmlException {
        // Starts as an automatic colour; of auto, indexed and rgb, the one that comes last in the
        // element wins, while theme and tint are kept aside.
        RgbColor color = new RgbColor(true);
        int theme = -1;
        double tint = 0;
        for (SheetAttr attr : (Iterable<SheetAttr>) reader.attributeNames()) {
            switch (attr) {
            case auto:
                color = new RgbColor(true);
                break;
            case indexed:
                color = new RgbColor(mapIndex(reader.readInt(), 0));
                break;
            case rgb:
                // rgb is ARGB in hexadecimal, parsed as a long so that values from 80000000
                // upwards fit before being cut to an int.
                int argb = (int) Long.parseLong(reader.text(), 16);
                color = new RgbColor(argb, workbook.getPalette().findNearestIndex(argb, 8));
                break;
            case theme:
                theme = reader.readInt();
                break;
            case tint:
                tint = reader.readDouble();
                break;
            default:
                break;
            }
        }
        // A theme attribute wins over auto, indexed and rgb whatever their order. The theme
        // colour, tinted when tint is not 0, becomes a ThemeColor that keeps the index and tint
        // along with the resulting RGB and its nearest palette entry.
        if (theme >= 0) {
            Color base = themeColors.getColor(theme);
            if (tint != 0) {
                base = ColorUtil.applyTint(base, tint);
            }
            int argb = base.getRGB();
            color = new ThemeColor(new RgbColor(argb, workbook.getPalette().findNearestIndex(argb, 8)), theme, tint);
        }
        return color;
    }

    /**
     * Registers a number format of the file under its id, parsing its code, and returns the id.
     */
    public int loadSheetFormula(int id, String code) throws XlsException {
        // A negative id is returned as it is and nothing is registered.
        if (id < 0) {
            return id;
        }
        // Every format id from 0 up to id that the workbook lacks is created, so the ids below id
        // exist too.
        for (int k = 0; k <= id; k++) {
            if (workbook.getFormatFor(k) == null) {
                workbook.getOrCreateNumberFormat(k, k, false);
            }
        }
        if (code != null) {
            NumberFormatCode format = workbook.getFormatFor(id);
            FormatOptions options = workbook.getContext().configFor(1073741825);
            CharBuffer text = new CharBuffer(workbook.getContext(), new TextBuffer(code));
            // A code that does not parse is kept as the format's literal text.
            if (!format.parseInto(workbook.getContext(), text, null, options)) {
                format.literalText = new TextBuffer(code);
            }
        }
        return id;
    }

    @Override
    public FormatProperties getNameAt(int index) {
        // The differential format at the index, or null outside dxfs.
        return index >= 0 && index < dxfs.size() ? dxfs.get(index) : null;
    }

    @Override
    public NumberFormatCode getFormatAt(int index) {
        return workbook.getFormatFor(index);
    }

    /**
     * Reads an autoFilter element and its filter columns. With useSheet the filter is the sheet's
     * own, which takes one filter for each column of the range; otherwise a new filter is made,
     * such as that of a table or of a pivot table, with a filter for each column the file lists.
     */
    public RowGroup readConditionalFormatting(XmlReader xml, SheetImpl sheet, boolean useSheet)
            throws XmlException, XlsException {
        XmlReader reader = xml.bind(SheetTag.class, SheetAttr.class);
        CellRange2 range = null;
        for (SheetAttr attr : (Iterable<SheetAttr>) reader.attributeNames()) {
            if (attr == SheetAttr.ref) {
                range = parseRange(reader.text());
            }
        }
        RowGroup rowGroup;
        if (useSheet) {
            // With a ref, the sheet's filter is checked against the range, set to it, and given
            // rows for it through newInserter; without a ref the sheet's filter keeps the range it
            // had.
            rowGroup = sheet.getFormatInfo();
            if (range != null) {
                rowGroup.validateRange(range);
                rowGroup.setRange(range);
                rowGroup.newInserter().insertRows(range);
            }
        } else {
            rowGroup = new RowGroup(sheet);
            if (range != null) {
                rowGroup.setRange(range);
            }
        }
        for (SheetTag tag : (Iterable<SheetTag>) reader.childNames()) {
            if (tag != SheetTag.filterColumn) {
                continue;
            }
            int column = 0;
            boolean hiddenButton = false;
            boolean showButton = true;
            for (SheetAttr attr : (Iterable<SheetAttr>) reader.attributeNames()) {
                switch (attr) {
                case colId:
                    column = reader.readInt();
                    break;
                case hiddenButton:
                    hiddenButton = reader.readBoolean();
                    break;
                case showButton:
                    showButton = reader.readBoolean();
                    break;
                default:
                    break;
                }
            }
            // On the sheet's own filter, colId picks that column's entry when there is one; past
            // the entries, and on a new filter every time, an entry is appended. The colId goes to
            // selectedIndex either way.
            AutoFilter2 filter = useSheet && column < rowGroup.getRowCount() ? rowGroup.getRow(column) : rowGroup.addRow();
            filter.selectedIndex = column;
            filter.dirtyFlag = hiddenButton;
            filter.autoRecalc = !showButton;
            readFilterColumn(reader, filter);
        }
        return rowGroup;
    }

    private void readFilterColumn(XmlReader reader, AutoFilter2 filter) throws XmlException, XlsException {
        for (SheetTag tag : (Iterable<SheetTag>) reader.childNames()) {
            switch (tag) {
            case filters: {
                List<String> values = new ArrayList<String>();
                for (SheetTag valueTag : (Iterable<SheetTag>) reader.childNames()) {
                    if (valueTag != SheetTag.filter) {
                        continue;
                    }
                    for (SheetAttr attr : (Iterable<SheetAttr>) reader.attributeNames()) {
                        if (attr == SheetAttr.val) {
                            values.add(reader.text());
                        }
                    }
                }
                // The first two values are passed on their own and all of them as a list; a
                // filters element with no values leaves the column as it was.
                if (!values.isEmpty()) {
                    filter.setValues(values.get(0), values.size() > 1 ? values.get(1) : null, values);
                }
                break;
            }
            case customFilters: {
                boolean and = false;
                for (SheetAttr attr : (Iterable<SheetAttr>) reader.attributeNames()) {
                    if (attr == SheetAttr.x_and) {
                        and = reader.readBoolean();
                    }
                }
                // At most two custom filters are read and any further ones are skipped. A missing
                // or unknown operator gives 2, the index of equal.
                int[] operators = new int[2];
                String[] values = new String[2];
                int count = 0;
                for (SheetTag conditionTag : (Iterable<SheetTag>) reader.childNames()) {
                    if (conditionTag != SheetTag.customFilter || count == 2) {
                        continue;
                    }
                    operators[count] = 2;
                    for (SheetAttr attr : (Iterable<SheetAttr>) reader.attributeNames()) {
                        if (attr == SheetAttr.operator) {
                            operators[count] = operatorCode(reader.text());
                        } else if (attr == SheetAttr.val) {
                            values[count] = reader.text();
                        }
                    }
                    count++;
                }
                // With one condition, the second operator is 0 and its value null; with none, both
                // operators are 0.
                filter.setFilterCondition(operators[0], operators[1], values[0], values[1], and);
                break;
            }
            case top10: {
                boolean top = true;
                boolean percent = false;
                // top10 defaults to the top 10 items. filterVal, when given, is passed as the
                // threshold text in place of val, and the count is cut to an int.
                double count = 10;
                String threshold = null;
                for (SheetAttr attr : (Iterable<SheetAttr>) reader.attributeNames()) {
                    switch (attr) {
                    case top:
                        top = reader.readBoolean();
                        break;
                    case percent:
                        percent = reader.readBoolean();
                        break;
                    case val:
                        count = reader.readDouble();
                        break;
                    case filterVal:
                        threshold = reader.text();
                        break;
                    default:
                        break;
                    }
                }
                filter.setNumericCondition(threshold != null ? threshold : String.valueOf(count), top, percent,
                        (int) count);
                break;
            }
            default:
                break;
            }
        }
    }

    private static int operatorCode(String name) {
        // Starts at 1 to skip the null at index 0.
        for (int i = 1; i < FILTER_OPERATORS.length; i++) {
            if (FILTER_OPERATORS[i].equals(name)) {
                return i;
            }
        }
        // An unknown or missing name gives 2, equal, the same default that readFilterColumn sets.
        return 2;
    }

    /**
     * The name of a custom filter operator by the index AutoFilter2 gives it; null for none.
     */
    static String operatorName(int operator) {
        // The reverse of operatorCode; 0 and any index outside the table give null.
        return operator > 0 && operator < FILTER_OPERATORS.length ? FILTER_OPERATORS[operator] : null;
    }
}
