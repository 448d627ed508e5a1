/*
 * Writes a workbook into an OPC package as SpreadsheetML parts: the workbook part, one worksheet
 * or chart sheet part per sheet, styles, theme, shared strings, external links, pivot caches and
 * pivot tables, tables, drawings, comments, document properties and the relationship parts that
 * tie them together. writeParts drives everything, and its order matters. Pivot caches and
 * external links are written before the sheets so that pivot tables and formulas can refer to
 * them. Styles and shared strings are written after the sheets, because writing cells, rows and
 * columns registers formats and texts through styleIndex and stringIndex. The xf list, its
 * identity index and the custom number format ids are reset at the start of writeParts and are
 * shared by all the writing methods.
 */
package com.selnotia.spreadsheet;

import com.selnotia.drawing.Shape;
import com.selnotia.encryption.CustomPropertySet;
import com.selnotia.encryption.Property;
import com.selnotia.formula.AreaRefToken;
import com.selnotia.formula.AreaSheetPtg;
import com.selnotia.formula.ArrayFormula;
import com.selnotia.formula.CommentShape;
import com.selnotia.formula.ExternName;
import com.selnotia.formula.ExternRefToken;
import com.selnotia.formula.ExternalBook;
import com.selnotia.formula.FormulaToken;
import com.selnotia.drawing.ShapeGroup;
import com.selnotia.drawing.ThreadedCommentThread;
import com.selnotia.l.condition.CfContext;
import com.selnotia.l.condition.CfRule;
import com.selnotia.l.condition.RuleKind;
import com.selnotia.l.condition.SortType;
import com.selnotia.opc.PackageStore;
import com.selnotia.opc.Relationship;
import com.selnotia.opc.Relationships;
import com.selnotia.ss.Workbook;
import com.selnotia.ss.filter.AutoFilter2;
import com.selnotia.ss.filter.RowGroup;
import com.selnotia.ss.pivot.WorkbookSheet;
import com.selnotia.ss.pivot.PivotCacheRecordWriter;
import com.selnotia.ss.pivot.PivotFieldCollection;
import com.selnotia.ss.pivot.PivotCacheWriter;
import com.selnotia.ss.pivot.PivotTable2;
import com.selnotia.ss.pivot.PivotTableWriter;
import com.selnotia.ss.link.LinkData;
import com.selnotia.style.BorderSpec;
import com.selnotia.style.FontFormat;
import com.selnotia.style.IndexedPalette;
import com.selnotia.style.RgbColor;
import com.selnotia.util.FormatOptions;
import com.selnotia.util.NumberFormatCode;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.XlsException;
import com.selnotia.util.XmlWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes a workbook as a spreadsheetml package (.xlsx): the workbook part with its sheets, a
 * worksheet part for each sheet with the values, formulas and formats of its cells, its merged
 * cells and its auto filter, the shared strings, and the styles with the cell formats and the
 * differential formats that the pivot tables, tables and rules of the sheets use.
 */
public class RichTextWriter extends OoxmlPartBase {

    /**
     * The default namespace of the workbook, worksheet, chart sheet, external link, shared strings
     * and styles roots that this class builds.
     */
    static final String MAIN_NS = "http://schemas.openxmlformats.org/spreadsheetml/2006/main";

    /**
     * Serves both as the namespace of the r: prefix and, with a suffix such as /worksheet or
     * /styles appended, as the type of each relationship added here.
     */
    static final String REL_NS = "http://schemas.openxmlformats.org/officeDocument/2006/relationships";

    /**
     * Starts each XML part that this class builds itself; the UTF-8 it declares matches the bytes
     * that writePart encodes.
     */
    private static final String XML_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\r\n";

    /** The names of the fill patterns by their code. */
    private static final String[] PATTERNS = {"none", "solid", "mediumGray", "darkGray", "lightGray", "darkHorizontal",
            "darkVertical", "darkDown", "darkUp", "darkGrid", "darkTrellis", "lightHorizontal", "lightVertical",
            "lightDown", "lightUp", "lightGrid", "lightTrellis", "gray125", "gray0625"};

    /** The names of the border styles by their code. */
    private static final String[] BORDER_STYLES = {null, "thin", "medium", "dashed", "dotted", "thick", "double", "hair",
            "mediumDashed", "dashDot", "mediumDashDot", "dashDotDot", "mediumDashDotDot", "slantDashDot"};

    /**
     * Indexed by the horizontal alignment code of a cell format or dxf. writeStyles writes
     * horizontal only for codes above 0, so "general" never appears in a cell format.
     */
    private static final String[] HORIZONTAL = {"general", "left", "center", "right", "fill", "justify",
            "centerContinuous", "distributed"};

    /**
     * Indexed by the vertical alignment code. writeStyles treats code 2, "bottom", as the unset
     * value and writes no vertical attribute for it.
     */
    private static final String[] VERTICAL = {"top", "center", "bottom", "justify", "distributed"};

    /**
     * Whether the file keeps the calculated values as they are; otherwise it asks for a full
     * calculation when it is opened, as no calculation chain is written.
     */
    private boolean strictMode;

    /**
     * The distinct shared strings, in the order they were first used; an "s" cell writes its
     * text's index in this list.
     */
    private final List<String> strings = new ArrayList<String>();

    /**
     * Maps each distinct text to its index in strings, so a text that repeats is stored once.
     */
    private final Map<String, Integer> stringIndexes = new HashMap<String, Integer>();

    /**
     * Counts every shared-string use, repeats included. It becomes the count attribute of sst,
     * while strings.size() becomes uniqueCount.
     */
    private int stringCount;

    /**
     * The cell formats in the order their xf index was given. Entry 0 is the book's default style,
     * which writeParts puts there before any sheet is written.
     */
    private final List<CellData> xfs = new ArrayList<CellData>();

    /**
     * Keyed by object identity, so two distinct CellData objects with equal settings still get
     * separate xf entries.
     */
    private final Map<CellData, Integer> xfIndexes = new IdentityHashMap<CellData, Integer>();

    /** The ids given to the number formats past the built-in ones, from 164 on. */
    private final Map<NumberFormatCode, Integer> formatIds = new IdentityHashMap<NumberFormatCode, Integer>();

    /** The definition part written for each pivot cache. */
    private final Map<WorkbookSheet, String> cacheParts = new IdentityHashMap<WorkbookSheet, String>();

    /**
     * Keeps the package to write into and the workbook. Nothing is written until write or
     * writeParts is called.
     */
    public RichTextWriter(PackageStore packageStore, Workbook workbook) {
        super(packageStore, workbook);
    }

    /**
     * Must be set before write is called, because writeParts reads it when it builds the calcPr
     * element.
     */
    public void setStrictMode(boolean strictMode) {
        this.strictMode = strictMode;
    }

    /**
     * Writes the parts of the workbook into the package.
     */
    public void write() throws IOException, XlsException {
        // Delegates to writeParts; every part is created in the package during this one call.
        writeParts();
    }

    @Override
    public void writeParts() throws IOException, XlsException {
        Workbook book = this.workbook;
        // Table ids must be unique in the package, while each sheet numbers its own tables.
        book.renumberTables();
        // indexByKey is the map that writeStyles later turns into the dxfs element. It is handed
        // to collectKeys before any sheet is written.
        collectKeys(book, indexByKey);
        // The format tables are cleared so that a second run numbers xfs and custom number formats
        // from scratch. The default style then takes xf 0, so a null style and the default style
        // both map to index 0.
        xfs.clear();
        xfIndexes.clear();
        formatIds.clear();
        xfs.add(book.getDefaultStyle());
        xfIndexes.put(book.getDefaultStyle(), 0);

        partWriter.buildStringTable(packageStore);
        Relationships bookRels = new Relationships();
        // Pivot caches must come before the sheets. This call fills cacheParts, and
        // writePivotTables looks up each table's cache definition there; if the order were
        // reversed, pivot table parts would get no relationship to their cache.
        String pivotCaches = writePivotCaches(bookRels);
        // External links must also come before the sheets. addExternalAreas numbers each
        // referenced book through setLegacyNewIndex, and the formulas written afterwards use that
        // number.
        String externalLinks = writeExternalLinks(bookRels);
        int sheetCount = book.getSheetCount();
        String[] sheetIds = new String[sheetCount];
        for (int i = 0; i < sheetCount; i++) {
            SheetImpl sheet = book.getSheetAt(i);
            boolean chartSheet = sheet.getChartSheetChart() != null;
            // nextSheetName gets 1 for a chart sheet and 0 for a worksheet. The name it returns is
            // used both for the part and for the workbook relationship below.
            String part = nextSheetName(chartSheet ? 1 : 0, false);
            if (chartSheet) {
                writeChartSheet(sheet, part);
            } else {
                writeSheet(sheet, part);
            }
            // The relationship id is kept by sheet index, so the sheets element written later can
            // pair each sheet with its part.
            sheetIds[i] = bookRels.add(new Relationship("/" + part,
                    REL_NS + (chartSheet ? "/chartsheet" : "/worksheet")));
        }
        // Styles are written only after every sheet, because writeSheet registers each cell, row
        // and column format it meets through styleIndex. Writing them earlier would leave s
        // indexes pointing past the end of cellXfs.
        writeStyles();
        bookRels.add(new Relationship("/xl/styles.xml", REL_NS + "/styles"));
        writeTheme(book);
        bookRels.add(new Relationship("/xl/theme/theme1.xml", REL_NS + "/theme"));
        // The shared strings part and its relationship exist only when some cell stored a plain
        // string through stringIndex.
        if (!strings.isEmpty()) {
            writeSharedStrings();
            bookRels.add(new Relationship("/xl/sharedStrings.xml", REL_NS + "/sharedStrings"));
        }

        StringWriter sw = new StringWriter();
        sw.write(XML_HEADER);
        sw.write("<workbook xmlns=\"" + MAIN_NS + "\" xmlns:r=\"" + REL_NS + "\">");
        Workbook.SecurityInfo sharing = book.docInfo;
        // fileSharing is written only when there is a reservation hash. Only the low 16 bits are
        // kept, as four hex digits; for example, 0x1ABCD writes ABCD.
        if (sharing != null && sharing.hash != 0) {
            sw.write("<fileSharing" + (sharing.author != null ? " userName=\"" + escapeXml(sharing.author) + "\"" : "")
                    + " reservationPassword=\"" + String.format("%04X", sharing.hash & 0xFFFF) + "\"/>");
        }
        if (book.isDate1904()) {
            sw.write("<workbookPr date1904=\"1\"/>");
        }
        // In the protection flags, the top bit (Integer.MIN_VALUE) sets lockStructure and bit 30
        // (0x40000000) sets lockWindows. A passwordKey of zero leaves the workbookPassword
        // attribute out.
        if (book.isStructureProtected()) {
            int flags = book.getProtectionFlags();
            sw.write("<workbookProtection" + (book.passwordKey != 0 ? " workbookPassword=\""
                    + String.format("%04X", book.passwordKey & 0xFFFF) + "\"" : "") + " lockStructure=\""
                    + ((flags & Integer.MIN_VALUE) != 0 ? 1 : 0) + "\" lockWindows=\"" + ((flags & 0x40000000) != 0 ? 1 : 0)
                    + "\"/>");
        }
        WorkbookViewInfo bookView = shownView();
        sw.write("<bookViews><workbookView");
        // Each of these switches is written only when it is off, so attributes that are on keep
        // their default of true.
        if (!book.showHorizontalScroll) {
            sw.write(" showHorizontalScroll=\"0\"");
        }
        if (!book.showVerticalScroll) {
            sw.write(" showVerticalScroll=\"0\"");
        }
        if (!book.showTabs) {
            sw.write(" showSheetTabs=\"0\"");
        }
        if (bookView.getTabRatio() > 0) {
            sw.write(" firstSheet=\"" + bookView.getTabRatio() + "\"");
        }
        // shownView supplies the active tab. Index 0, the first sheet, writes no activeTab
        // attribute.
        if (bookView.getActiveSheetIndex() > 0) {
            sw.write(" activeTab=\"" + bookView.getActiveSheetIndex() + "\"");
        }
        sw.write("/></bookViews>");
        sw.write("<sheets>");
        for (int i = 0; i < sheetCount; i++) {
            SheetImpl sheet = book.getSheetAt(i);
            // sheetId is the sheet's position plus one, so the first sheet gets 1.
            sw.write("<sheet name=\"" + escapeXml(sheet.getName()) + "\" sheetId=\"" + (i + 1) + "\"");
            // A hidden state of 0 writes no state attribute, 1 writes hidden, and any value above
            // 1 writes veryHidden.
            short hidden = sheet.getHiddenState();
            if (hidden == 1) {
                sw.write(" state=\"hidden\"");
            } else if (hidden > 1) {
                sw.write(" state=\"veryHidden\"");
            }
            sw.write(" r:id=\"" + sheetIds[i] + "\"/>");
        }
        sw.write("</sheets>");
        // The pieces are inserted in the order the workbook element's schema requires:
        // externalReferences, definedNames, calcPr, then pivotCaches. Some of these strings were
        // built earlier in the method.
        sw.write(externalLinks);
        writeDefinedNames(sw);
        // Outside strict mode the file asks for a full recalculation on open, since no calcChain
        // part is written. calcOnSave is turned off only when the book has no recalculation
        // pending.
        sw.write("<calcPr" + (strictMode ? "" : " fullCalcOnLoad=\"1\"") + (book.isIterate() ? " iterate=\"1\"" : "")
                + " iterateCount=\"" + book.getMaxIterations() + "\" iterateDelta=\"" + book.getIterationDelta() + "\""
                + (book.needsRecalc ? "" : " calcOnSave=\"0\"") + "/>");
        sw.write(pivotCaches);
        sw.write("</workbook>");
        writePart("xl/workbook.xml", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet.main+xml", sw);

        // The workbook's relationships are written last, once every part that adds to bookRels has
        // been created: caches, links, sheets, styles, theme and strings.
        writeRelationshipsPart("xl/_rels/workbook.xml.rels", bookRels);
        Relationships packageRels = new Relationships();
        // The package-level relationship targets a path with no leading slash, taken relative to
        // the package root.
        packageRels.add(new Relationship("xl/workbook.xml", REL_NS + "/officeDocument"));
        // The document properties add their own relationships to packageRels, so _rels/.rels can
        // only be written after them.
        writeDocumentProperties(packageRels);
        writeRelationshipsPart("_rels/.rels", packageRels);
    }

    /**
     * Writes an external link part, named by nextExternalLinkName, for each book other than this
     * one that the formulas of its charts, cells and names refer to: the book's path, the names
     * of its sheets and the values of the cells referred to, which the formulas read while the
     * book is not open. The books are numbered from 1 in that order, the number that the formulas
     * written give them.
     *
     * @return the externalReferences element of the workbook part, or "" when there is no link
     */
    private String writeExternalLinks(Relationships bookRels) throws IOException {
        // books holds the referenced books in the order they are first met. A book's position
        // here, counted from 1, is the number it gets.
        List<ExternalBook> books = new ArrayList<ExternalBook>();
        // the cells referred to in each book, by sheet: first row, first column, last row, last column
        Map<ExternalBook, Map<Integer, int[]>> areas = new IdentityHashMap<ExternalBook, Map<Integer, int[]>>();
        // Chart draw objects are walked first, then cell formulas, then defined names; this order
        // decides how the books are numbered.
        for (int i = 0; i < workbook.getSheetCount(); i++) {
            ShapeGroup shapes = workbook.getSheetAt(i).getDrawingContainer();
            for (int j = 0; shapes != null && j < shapes.size(); j++) {
                // Only TextRun shapes hold draw objects whose formulas are searched; every other
                // shape is skipped.
                if (!(shapes.get(j) instanceof TextRun)) {
                    continue;
                }
                TextRun chart = (TextRun) shapes.get(j);
                for (int k = 0; k < chart.getDrawObjectCount(); k++) {
                    // Chart formulas are read as seen from A1, so row 0 and column 0 are passed
                    // for relative references.
                    addExternalAreas(chart.getDrawObject(k), 0, 0, books, areas);
                }
            }
            SheetImpl sheet = workbook.getSheetAt(i);
            for (int row = 0; row <= sheet.getLastRowIndex(); row++) {
                CellRow cells = sheet.getRow(row);
                // A missing row leaves cells null, which starts the column loop at 0 and ends it
                // at once. A negative minimum index is clamped to 0.
                for (int col = cells == null ? 0 : Math.max(cells.getMinIndex(), 0); cells != null && col <= cells.getLastIndex(); col++) {
                    CellRecord cell = cells.getCell(col);
                    ArrayFormula array = cell == null ? null : cell.getArrayFormula();
                    // an array formula counts once, from its first cell
                    if (cell != null && cell.hasFormula() && (array == null || array.getX1() == row && array.getX2() == col)) {
                        addExternalAreas(cell.getOwner(), row, col, books, areas);
                    }
                }
            }
        }
        for (int i = 0; i < workbook.getDefinedNameCount(); i++) {
            DefinedName name = workbook.getNameEntry(i);
            if (name != null && !name.isDeleted()) {
                // Defined-name formulas are also read relative to A1.
                addExternalAreas(name.formula, 0, 0, books, areas);
            }
        }
        StringBuilder references = new StringBuilder();
        for (ExternalBook book : books) {
            // Each book gets its own link part, plus a relationships part whose target is the
            // book's path.
            String part = nextExternalLinkName(false);
            Relationships linkRels = new Relationships();
            // The display name becomes the relationship target with spaces replaced by %20; for
            // example, "Q1 Sales.xlsx" becomes "Q1%20Sales.xlsx".
            String bookId = linkRels.add(new Relationship(book.getDisplayName().replace(" ", "%20"),
                    REL_NS + "/externalLinkPath", true));
            StringWriter sw = new StringWriter();
            sw.write(XML_HEADER);
            sw.write("<externalLink xmlns=\"" + MAIN_NS + "\" xmlns:r=\"" + REL_NS + "\"><externalBook r:id=\""
                    + bookId + "\"><sheetNames>");
            // sheetNames lists the book's names in index order. The sheetId of each sheetData
            // below is that same index.
            for (int i = 0; i < book.getNameCount(); i++) {
                sw.write("<sheetName val=\"" + escapeXml(book.getNameAt(i).getName()) + "\"/>");
            }
            sw.write("</sheetNames>");
            // areas has an entry for every book in books, because addExternalAreas fills both at
            // the same moment.
            if (!areas.get(book).isEmpty()) {
                sw.write("<sheetDataSet>");
                for (Map.Entry<Integer, int[]> sheetArea : areas.get(book).entrySet()) {
                    // the cells of the open book, else those kept from the file the link was read from
                    int index = sheetArea.getKey().intValue();
                    // If the referenced book is open, its sheet supplies the current values;
                    // otherwise the cells cached on the ExternName at that index are read.
                    SheetImpl sheet = book.getSheet() != null ? book.getSheet().getSheetAt(index) : null;
                    ExternName name = book.getNameAt(index);
                    int[] area = sheetArea.getValue();
                    sw.write("<sheetData sheetId=\"" + index + "\">");
                    // Every cell of the area is visited, but only cells that hold a value produce
                    // XML, and a row with no such cell is left out.
                    for (int row = area[0]; row <= area[2]; row++) {
                        StringBuilder cells = new StringBuilder();
                        for (int col = area[1]; col <= area[3]; col++) {
                            // The cached row is looked up only when no open sheet is available and
                            // the name has cached cells.
                            CellRow cached = sheet == null && name.cells != null ? name.getRow(row) : null;
                            CellRecord cell = sheet != null ? sheet.getCell(row, col)
                                    : cached != null ? cached.getCell(col) : null;
                            // type stays null for numbers, the default cell type, so no t
                            // attribute is written for them.
                            String type = cell == null ? null : cell.isString() ? "str" : cell.isBoolean() ? "b"
                                    : cell.isError() ? "e" : null;
                            // Error codes 1 to 7 map to ERROR_TEXTS[code - 1], and any other code
                            // falls back to index 2; for example, code 9 reads ERROR_TEXTS[2].
                            String value = cell == null ? null : cell.isNumber() ? number(cell.getNumber())
                                    : cell.isString() ? escapeXml(cell.text)
                                    : cell.isBoolean() ? (cell.getBoolean() ? "1" : "0")
                                    : cell.isError() ? WorkbookXmlReader.ERROR_TEXTS[cell.getErrorCode() >= 1
                                            && cell.getErrorCode() <= 7 ? cell.getErrorCode() - 1 : 2] : null;
                            if (value != null) {
                                cells.append("<cell r=\"").append(WorkbookXmlReader.columnName(col)).append(row + 1)
                                        .append(type != null ? "\" t=\"" + type : "").append("\"><v>").append(value)
                                        .append("</v></cell>");
                            }
                        }
                        if (cells.length() > 0) {
                            sw.write("<row r=\"" + (row + 1) + "\">" + cells + "</row>");
                        }
                    }
                    sw.write("</sheetData>");
                }
                sw.write("</sheetDataSet>");
            }
            sw.write("</externalBook></externalLink>");
            writePart(part, "application/vnd.openxmlformats-officedocument.spreadsheetml.externalLink+xml", sw);
            writeRelationshipsPart(relsPathFor(part), linkRels);
            // The workbook's relationship id for this link goes into an externalReference, in the
            // same order in which the books were numbered.
            references.append("<externalReference r:id=\"")
                    .append(bookRels.add(new Relationship("/" + part, REL_NS + "/externalLink"))).append("\"/>");
        }
        // Returning an empty string when there is no link lets writeParts insert the result
        // without checking it.
        return references.length() == 0 ? "" : "<externalReferences>" + references + "</externalReferences>";
    }

    /**
     * Adds the books other than this one that a formula refers to, numbering each new one, and
     * widens the area of the cells it refers to on a single sheet of the book. Relative references
     * are taken from the cell at row and col.
     */
    private void addExternalAreas(DrawObject formula, int row, int col, List<ExternalBook> books,
            Map<ExternalBook, Map<Integer, int[]>> areas) {
        // Only an ArrayFormula carries a token list here; any other DrawObject gives a null token
        // and adds nothing.
        FormulaToken token = formula instanceof ArrayFormula ? ((ArrayFormula) formula).head : null;
        for (; token != null; token = token.next) {
            CommentShape range = token instanceof ExternRefToken ? ((ExternRefToken) token).range : null;
            // Tokens that are not external references are skipped, as are references back into
            // this workbook and books whose isMarked holds.
            if (range == null || range.book.getSheet() == workbook || range.book.isMarked()) {
                continue;
            }
            // A book is numbered when first met: after the add, books.size() is its 1-based
            // number, so the first book gets 1. The TreeMap keeps its sheets in ascending index
            // order for writing.
            if (!areas.containsKey(range.book)) {
                books.add(range.book);
                areas.put(range.book, new java.util.TreeMap<Integer, int[]>());
                range.book.setLegacyNewIndex(books.size());
            }
            AreaSheetPtg cells = token instanceof AreaSheetPtg ? (AreaSheetPtg) token : null;
            AreaRefToken cell = token instanceof AreaRefToken ? (AreaRefToken) token : null;
            // Relative parts are offset by the formula's cell, then masked to 1048576 rows
            // (0xfffff) and 16384 columns (0x3fff); for example, a relative row of -1 at row 0
            // gives 1048575. A single-cell token gives an area whose two corners are the same
            // cell.
            int[] area = cells != null
                    ? new int[] {cells.firstRowRelative ? (cells.firstRow + row) & 0xfffff : cells.firstRow,
                            cells.firstColRelative ? (cells.firstCol + col) & 0x3fff : cells.firstCol,
                            cells.lastRowRelative ? (cells.lastRow + row) & 0xfffff : cells.lastRow,
                            cells.lastColRelative ? (cells.lastCol + col) & 0x3fff : cells.lastCol}
                    : cell != null
                            ? new int[] {cell.relRow ? (cell.row + row) & 0xfffff : cell.row,
                                    cell.relCol ? (cell.col + col) & 0x3fff : cell.col,
                                    cell.relRow ? (cell.row + row) & 0xfffff : cell.row,
                                    cell.relCol ? (cell.col + col) & 0x3fff : cell.col}
                            : null;
            // Only a reference to a single sheet of the book widens an area. A span of sheets, or
            // a negative firstIndex, only registers the book.
            if (area != null && range.firstIndex >= 0 && range.firstIndex == range.lastIndex) {
                // The first area for a sheet is stored as it is, and later areas widen it to their
                // bounding box; for example, [2,1,4,1] and then [0,3,1,3] give [0,1,4,3]. The
                // stored array is changed in place.
                int[] cover = areas.get(range.book).putIfAbsent(Integer.valueOf(range.firstIndex), area);
                if (cover != null) {
                    cover[0] = Math.min(cover[0], area[0]);
                    cover[1] = Math.min(cover[1], area[1]);
                    cover[2] = Math.max(cover[2], area[2]);
                    cover[3] = Math.max(cover[3], area[3]);
                }
            }
        }
    }

    /**
     * Writes the defined names with the text of their formulas; the built-in ones (print areas
     * and titles, filter ranges) take the _xlnm. prefix.
     */
    private void writeDefinedNames(StringWriter sw) {
        // Built the same way as in writeSheet, so defined names and cell formulas are formatted
        // alike.
        FormatOptions options = FormatOptions.create(workbook.getContext().getConfig(), 536870912);
        StringBuilder names = new StringBuilder();
        int count = workbook.getDefinedNameCount();
        for (int i = 0; i < count; i++) {
            DefinedName name = workbook.getNameEntry(i);
            // A name is skipped if its text is missing, if it is deleted, or if it has no formula.
            if (name == null || name.getName() == null || name.isDeleted() || name.formula == null) {
                continue;
            }
            // Formulas are formatted as seen from A1, and the leading '=' is removed because
            // definedName holds the bare expression.
            String formula = name.formatFormula(workbook, 0, 0, options);
            if (formula.startsWith("=")) {
                formula = formula.substring(1);
            }
            names.append("<definedName name=\"").append(name.isBuiltIn() ? "_xlnm." : "")
                    .append(escapeXml(name.getName())).append('"');
            // A negative sheet index marks a workbook-level name, which writes no localSheetId.
            if (name.getSheetIndex() >= 0) {
                names.append(" localSheetId=\"").append(name.getSheetIndex()).append('"');
            }
            if (name.isHidden()) {
                names.append(" hidden=\"1\"");
            }
            names.append('>').append(escapeXml(formula)).append("</definedName>");
        }
        // The definedNames element is left out entirely when no name qualifies.
        if (names.length() > 0) {
            sw.write("<definedNames>");
            sw.write(names.toString());
            sw.write("</definedNames>");
        }
    }

    /**
     * Writes the document properties of the workbook: the core properties (title, author, dates
     * and the like), the application properties and the custom properties, and adds each part to
     * the package relationships.
     */
    void writeDocumentProperties(Relationships packageRels) throws IOException {
        // Every getter below is called on info, so the workbook must supply one.
        com.selnotia.k.DocumentProperties info = workbook.getEncryptionInfo();
        StringWriter sw = new StringWriter();
        sw.write(XML_HEADER);
        sw.write("<cp:coreProperties xmlns:cp=\"http://schemas.openxmlformats.org/package/2006/metadata/core-properties\""
                + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:dcterms=\"http://purl.org/dc/terms/\""
                + " xmlns:dcmitype=\"http://purl.org/dc/dcmitype/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">");
        writeProperty(sw, "dc:title", info.getTitle());
        writeProperty(sw, "dc:subject", info.getSubject());
        writeProperty(sw, "dc:creator", info.getAuthor());
        writeProperty(sw, "cp:keywords", info.getKeywords());
        writeProperty(sw, "dc:description", info.getComments());
        writeProperty(sw, "cp:lastModifiedBy", info.getLastAuthor());
        // date returns null for a missing date, and writeProperty skips null, so no lastPrinted
        // element is written in that case.
        writeProperty(sw, "cp:lastPrinted", date(info.getLastPrinted()));
        // created and modified are written directly because they need the xsi:type attribute,
        // which writeProperty cannot add.
        if (info.getCreationDate() != null) {
            sw.write("<dcterms:created xsi:type=\"dcterms:W3CDTF\">" + date(info.getCreationDate()) + "</dcterms:created>");
        }
        if (info.getLastSaveDate() != null) {
            sw.write("<dcterms:modified xsi:type=\"dcterms:W3CDTF\">" + date(info.getLastSaveDate()) + "</dcterms:modified>");
        }
        writeProperty(sw, "cp:category", info.getCategory());
        sw.write("</cp:coreProperties>");
        writePart("docProps/core.xml", "application/vnd.openxmlformats-package.core-properties+xml", sw);
        packageRels.add(new Relationship("docProps/core.xml",
                "http://schemas.openxmlformats.org/package/2006/relationships/metadata/core-properties"));

        sw = new StringWriter();
        sw.write(XML_HEADER);
        sw.write("<Properties xmlns=\"http://schemas.openxmlformats.org/officeDocument/2006/extended-properties\""
                + " xmlns:vt=\"http://schemas.openxmlformats.org/officeDocument/2006/docPropsVTypes\">");
        writeProperty(sw, "Template", info.getTemplate());
        writeProperty(sw, "Manager", info.getManager());
        writeProperty(sw, "Company", info.getCompany());
        writeProperty(sw, "Application", info.getApplicationName());
        // Integer.MIN_VALUE marks an unknown word count, which writes no Words element.
        if (info.getWordCount() != Integer.MIN_VALUE) {
            sw.write("<Words>" + info.getWordCount() + "</Words>");
        }
        sw.write("</Properties>");
        writePart("docProps/app.xml", "application/vnd.openxmlformats-officedocument.extended-properties+xml", sw);
        packageRels.add(new Relationship("docProps/app.xml", REL_NS + "/extended-properties"));

        CustomPropertySet custom = workbook.getExtraInfo();
        StringBuilder properties = new StringBuilder();
        // Custom property ids start at 2 and rise by one for each property written; skipped
        // properties take no id.
        int pid = 2;
        for (int i = 0; i < custom.getPropertyCount(); i++) {
            Property property = custom.getProperty(i);
            Object value = property.getValue();
            // A property with no name or no value is skipped.
            if (property.getName() == null || value == null) {
                continue;
            }
            // Boolean maps to bool, Double and Float to r8, any other Number to i4, Date to
            // filetime, and everything else to lpwstr through toString.
            String type = value instanceof Boolean ? "bool" : value instanceof Double || value instanceof Float ? "r8"
                    : value instanceof Number ? "i4" : value instanceof java.util.Date ? "filetime" : "lpwstr";
            // Dates use the same UTC text as the core properties, and booleans are written as true
            // or false.
            String text = value instanceof java.util.Date ? date((java.util.Date) value)
                    : value instanceof Boolean ? ((Boolean) value ? "true" : "false") : escapeXml(value.toString());
            properties.append("<property fmtid=\"{D5CDD505-2E9C-101B-9397-08002B2CF9AE}\" pid=\"").append(pid++)
                    .append("\" name=\"").append(escapeXml(property.getName())).append("\"><vt:").append(type).append('>')
                    .append(text).append("</vt:").append(type).append("></property>");
        }
        // The custom part and its relationship exist only when at least one property was written.
        if (properties.length() > 0) {
            sw = new StringWriter();
            sw.write(XML_HEADER);
            sw.write("<Properties xmlns=\"http://schemas.openxmlformats.org/officeDocument/2006/custom-properties\""
                    + " xmlns:vt=\"http://schemas.openxmlformats.org/officeDocument/2006/docPropsVTypes\">");
            sw.write(properties.toString());
            sw.write("</Properties>");
            writePart("docProps/custom.xml", "application/vnd.openxmlformats-officedocument.custom-properties+xml", sw);
            packageRels.add(new Relationship("docProps/custom.xml", REL_NS + "/custom-properties"));
        }
    }

    /**
     * A null or empty value writes no element at all.
     */
    private static void writeProperty(StringWriter sw, String tag, String value) {
        if (value != null && value.length() > 0) {
            sw.write("<" + tag + ">" + escapeXml(value) + "</" + tag + ">");
        }
    }

    /**
     * A date as the document properties write it: in universal time, to the second.
     */
    private static String date(java.util.Date date) {
        // Passes null through, so callers can hand the result straight to writeProperty.
        if (date == null) {
            return null;
        }
        // A new formatter is made on each call and set to UTC; for example, the epoch gives
        // 1970-01-01T00:00:00Z.
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    /**
     * Encodes the text as UTF-8, the encoding that XML_HEADER declares.
     */
    private void writePart(String name, String contentType, StringWriter content) throws IOException {
        OutputStream out = packageStore.createPart(name, contentType);
        out.write(content.toString().getBytes("UTF-8"));
    }

    /**
     * Builds the XML with writeRelationships and creates the part through the createPart overload
     * that takes no content type.
     */
    private void writeRelationshipsPart(String name, Relationships rels) throws IOException {
        StringWriter sw = new StringWriter();
        writeRelationships(sw, rels);
        OutputStream out = packageStore.createPart(name);
        out.write(sw.toString().getBytes("UTF-8"));
    }

    private void writeSheet(SheetImpl sheet, String part) throws IOException, XlsException {
        // Built the same way as in writeDefinedNames, so cell formulas and defined names are
        // formatted alike.
        FormatOptions options = FormatOptions.create(workbook.getContext().getConfig(), 536870912);
        StringWriter sw = new StringWriter();
        sw.write(XML_HEADER);
        sw.write("<worksheet xmlns=\"" + MAIN_NS + "\" xmlns:r=\"" + REL_NS + "\">");
        // The children follow the order the worksheet schema requires: sheetPr, sheetViews,
        // sheetFormatPr, cols, sheetData, sheetProtection, autoFilter, mergeCells, conditional
        // formats, validations, hyperlinks, page setup, drawing, legacyDrawing and tableParts.
        // Moving any of these calls would break that order.
        writeSheetProperties(sw, sheet);
        writeSheetView(sw, sheet);
        writeColumns(sw, sheet);
        sw.write("<sheetData>");
        // Rows past the last row with cells are still visited, up to the last row with settings of
        // its own, so an empty row that is hidden or resized is kept.
        int lastRow = Math.max(sheet.getLastRowIndex(), lastRowSetting(sheet));
        for (int row = 0; row <= lastRow; row++) {
            CellRow cells = row <= sheet.getLastRowIndex() ? sheet.getRow(row) : null;
            StringBuilder cellXml = new StringBuilder();
            // Uses the same clamping as writeExternalLinks: a null row runs no columns.
            for (int col = cells == null ? 0 : Math.max(cells.getMinIndex(), 0); cells != null && col <= cells.getLastIndex(); col++) {
                CellRecord cell = cells.getCell(col);
                if (cell != null) {
                    writeCell(sheet, row, col, cell, options, cellXml);
                }
            }
            // A row element is written only if the row has a cell or a setting; an empty row with
            // default settings is left out.
            String rowAttributes = rowAttributes(sheet.rowInfo.get(row), sheet.getDefaultRowHeight());
            if (cellXml.length() > 0 || rowAttributes.length() > 0) {
                sw.write("<row r=\"" + (row + 1) + "\"" + rowAttributes + ">");
                sw.write(cellXml.toString());
                sw.write("</row>");
            }
        }
        sw.write("</sheetData>");
        writeSheetProtection(sw, sheet);

        // getFormatInfo holds the sheet's own filter, and nothing is written until that filter has
        // a range.
        RowGroup filter = sheet.getFormatInfo();
        if (filter != null && filter.getRange() != null) {
            // Passing true makes writeTableFilter use the sheet's current range rather than a
            // saved one.
            writeTableFilter(new XmlWriter(sw), filter, true);
        }

        RangeList merged = sheet.getMergedAreas();
        if (merged != null && merged.size() > 0) {
            sw.write("<mergeCells count=\"" + merged.size() + "\">");
            for (int i = 0; i < merged.size(); i++) {
                CellRange3 range = merged.get(i);
                sw.write("<mergeCell ref=\"" + reference(range.getFirstRow(), range.getFirstCol(), range.getLastRow(),
                        range.getLastCol()) + "\"/>");
            }
            sw.write("</mergeCells>");
        }

        // Every relationship of the sheet part is collected here: hyperlinks, drawing, comments,
        // VML, tables and pivot tables. They are written together once the part is done.
        Relationships sheetRels = new Relationships();
        writeConditionalFormats(sw, sheet);
        writeDataValidations(sw, sheet);
        writeHyperlinks(sw, sheet, sheetRels);
        writePageSetup(sw, sheet.getPrintInfo());

        String drawingId = writeDrawing(sheet, sheetRels);
        if (drawingId != null) {
            sw.write("<drawing r:id=\"" + drawingId + "\"/>");
        }
        String legacyDrawingId = writeComments(sheet, sheetRels);
        if (legacyDrawingId != null) {
            sw.write("<legacyDrawing r:id=\"" + legacyDrawingId + "\"/>");
        }
        writeTables(sw, sheet, sheetRels);
        // Pivot tables have no element in the worksheet XML; they are tied to the sheet only
        // through its relationships.
        writePivotTables(sheet, sheetRels);
        sw.write("</worksheet>");
        writePart(part, "application/vnd.openxmlformats-officedocument.spreadsheetml.worksheet+xml", sw);
        // A sheet with no relationship gets no relationships part.
        if (sheetRels.size() > 0) {
            writeRelationshipsPart(relsPathFor(part), sheetRels);
        }
    }

    /**
     * Writes the part of a chart sheet: its view and the drawing that holds its chart over the
     * whole sheet.
     */
    private void writeChartSheet(SheetImpl sheet, String part) throws IOException, XlsException {
        Relationships sheetRels = new Relationships();
        // The drawing relationship targets the path that nextDrawingName returns here.
        String drawingPath = nextDrawingName();
        partWriter.saveSheetWithRels(packageStore, sheet);
        String drawingId = sheetRels.add(new Relationship("/" + drawingPath, REL_NS + "/drawing"));
        StringWriter sw = new StringWriter();
        sw.write(XML_HEADER);
        sw.write("<chartsheet xmlns=\"" + MAIN_NS + "\" xmlns:r=\"" + REL_NS + "\"><sheetViews><sheetView");
        // The chart sheet is marked selected when its number equals the active tab of the shown
        // view.
        if (sheet.getSheetNumber() == shownView().getActiveSheetIndex()) {
            sw.write(" tabSelected=\"1\"");
        }
        sw.write(" workbookViewId=\"0\"/></sheetViews><drawing r:id=\"" + drawingId + "\"/></chartsheet>");
        writePart(part, "application/vnd.openxmlformats-officedocument.spreadsheetml.chartsheet+xml", sw);
        // The relationships part is written every time, since it always holds the drawing.
        writeRelationshipsPart(relsPathFor(part), sheetRels);
    }

    /**
     * Writes the sheetPr element: the tab colour, whether the page setup fits the sheet to pages,
     * and where the summary rows and columns of outlines stand.
     */
    private void writeSheetProperties(StringWriter sw, SheetImpl sheet) {
        RgbColor tabColor = sheet.getPrintSettings();
        // An indexed colour with index 0 counts as no tab colour, while any colour that is not
        // indexed counts.
        boolean hasTabColor = tabColor != null && (tabColor.getIndex() != 0 || !tabColor.isIndexed());
        boolean fitToPage = sheet.getPrintInfo().isFitToPage();
        boolean summaryBelow = !sheet.isRowOutlineSummaryBeforeDetail();
        boolean summaryRight = !sheet.isColOutlineSummaryBeforeDetail();
        // With no tab colour, no fit-to-page, and summaries below and to the right (the defaults),
        // sheetPr is left out entirely.
        if (!hasTabColor && !fitToPage && summaryBelow && summaryRight) {
            return;
        }
        sw.write("<sheetPr>");
        if (hasTabColor) {
            writeColorElement(sw, "tabColor", tabColor);
        }
        // outlinePr is written when either summary is not in its default place, and it then
        // carries both attributes.
        if (!summaryBelow || !summaryRight) {
            sw.write("<outlinePr summaryBelow=\"" + (summaryBelow ? 1 : 0) + "\" summaryRight=\""
                    + (summaryRight ? 1 : 0) + "\"/>");
        }
        if (fitToPage) {
            sw.write("<pageSetUpPr fitToPage=\"1\"/>");
        }
        sw.write("</sheetPr>");
    }

    /** The names of the four panes, by their index in a sheet view. */
    private static final String[] PANES = {"bottomRight", "topRight", "bottomLeft", "topLeft"};

    /**
     * Writes the sheetViews element with the view of the sheet: its display switches, view type,
     * zoom, split or frozen panes and selection; and the sheetFormatPr element with the default
     * column width and row height.
     */
    private void writeSheetView(StringWriter sw, SheetImpl sheet) {
        // Takes the view tied to the shown workbook view, or else the sheet's default view; view
        // is not null after this.
        SheetViewInfo view = sheet.getCellEntry(shownView());
        if (view == null) {
            view = sheet.getDefaultView();
        }
        StringBuilder xml = new StringBuilder("<sheetViews><sheetView");
        // A sheet is marked selected if its view says so or if it is the active tab.
        if (view.isSelected() || sheet.getSheetNumber() == shownView().getActiveSheetIndex()) {
            xml.append(" tabSelected=\"1\"");
        }
        if (view.isShowFormulas()) {
            xml.append(" showFormulas=\"1\"");
        }
        if (!view.isGridlinesShown()) {
            xml.append(" showGridLines=\"0\"");
        }
        // Headings are hidden if the view hides them, or if the row and column headers are both
        // invisible.
        if (!view.isHeadingsShown() || !(sheet.rowHeader.visible || sheet.colHeader.visible)) {
            xml.append(" showRowColHeaders=\"0\"");
        }
        if (!view.isShowZeros()) {
            xml.append(" showZeros=\"0\"");
        }
        if (view.isRightToLeft()) {
            xml.append(" rightToLeft=\"1\"");
        }
        if (view.outlineBar != null && !view.outlineBar.getOptions().isOutlineVisible()) {
            xml.append(" showOutlineSymbols=\"0\"");
        }
        if (view.getViewType() == 1) {
            xml.append(" view=\"pageBreakPreview\"");
        } else if (view.getViewType() == 2) {
            xml.append(" view=\"pageLayout\"");
        }
        // Pane 3, top-left, gives the first visible cell; A1 writes no topLeftCell.
        if (view.getTopRow(3) != 0 || view.getLeftColumn(3) != 0) {
            xml.append(" topLeftCell=\"").append(reference(view.getTopRow(3), view.getLeftColumn(3), view.getTopRow(3),
                    view.getLeftColumn(3))).append('"');
        }
        // A zoom of 100, or any zoom that is not positive, writes nothing. The other two zoom
        // values are written whenever they are positive.
        if (view.getZoom() != 100 && view.getZoom() > 0) {
            xml.append(" zoomScale=\"").append(view.getZoom()).append('"');
        }
        if (view.getNormalZoom() > 0) {
            xml.append(" zoomScaleSheetLayoutView=\"").append(view.getNormalZoom()).append('"');
        }
        if (view.getPageZoom() > 0) {
            xml.append(" zoomScalePageLayoutView=\"").append(view.getPageZoom()).append('"');
        }
        xml.append(" workbookViewId=\"0\">");
        // 3 (top-left) is the pane when the view has no split, and in that case the selection
        // carries no pane attribute.
        int activePane = 3;
        if (view.hasPanes()) {
            boolean frozen = view.isFrozen() || view.isFrozenNoSplit();
            // Frozen panes are active in the pane that scrolls: the bottom-right one where rows and
            // columns are frozen.
            activePane = !frozen ? view.getActivePane() : !view.hasRowSplit() ? 1 : !view.hasColumnSplit() ? 2 : 0;
            xml.append("<pane");
            if (frozen) {
                // Frozen splits are counted in cells from the first column and row of the top-left
                // pane; for example, a split column of 5 with a left column of 2 writes xSplit 3.
                if (view.getSplitColumn() > 0) {
                    xml.append(" xSplit=\"").append(view.getSplitColumn() - view.getLeftColumn(3)).append('"');
                }
                if (view.getSplitRow() > 0) {
                    xml.append(" ySplit=\"").append(view.getSplitRow() - view.getTopRow(3)).append('"');
                }
            } else {
                // An unfrozen split writes its stored position as it is and skips any axis that is
                // zero.
                long x = view.getSplitPosition().x;
                long y = view.getSplitPosition().y;
                if (x > 0) {
                    xml.append(" xSplit=\"").append(x).append('"');
                }
                if (y > 0) {
                    xml.append(" ySplit=\"").append(y).append('"');
                }
            }
            // The pane's topLeftCell is the first cell of pane 0, bottom-right.
            xml.append(" topLeftCell=\"").append(reference(view.getTopRow(0), view.getLeftColumn(0), view.getTopRow(0),
                    view.getLeftColumn(0))).append('"');
            // The mask & 3 keeps any pane code within the four names.
            xml.append(" activePane=\"").append(PANES[activePane & 3]).append('"');
            // frozenSplit takes priority over frozen, and a pane that is not frozen is written as
            // a split.
            xml.append(" state=\"").append(view.isFrozenNoSplit() ? "frozenSplit" : frozen ? "frozen" : "split")
                    .append("\"/>");
        }
        // The selection is written only when it has at least one range; its active cell is written
        // as a one-cell reference.
        DisplayOptions selection = view.getDisplayOptions();
        if (selection != null && selection.size() > 0) {
            CellPosition active = selection.getActiveCell();
            xml.append("<selection");
            if (activePane != 3) {
                xml.append(" pane=\"").append(PANES[activePane & 3]).append('"');
            }
            xml.append(" activeCell=\"").append(reference(active.row, active.col, active.row, active.col))
                    .append("\" sqref=\"");
            // The sqref lists each selected range separated by spaces, for example "A1:B2 D4".
            for (int i = 0; i < selection.size(); i++) {
                CellRange2 range = selection.get(i);
                xml.append(i > 0 ? " " : "").append(reference(range.getFirstRow(), range.getFirstCol(),
                        range.getLastRow(), range.getLastCol()));
            }
            xml.append("\"/>");
        }
        xml.append("</sheetView></sheetViews>");
        sw.write(xml.toString());

        // Widths are stored in 1/256 of a character and heights in twentieths of a point, so a
        // width of 2304 writes 9 and a height of 300 writes 15.
        sw.write("<sheetFormatPr defaultColWidth=\"" + number(sheet.getDefaultColWidth() / 256.0)
                + "\" defaultRowHeight=\"" + number(sheet.getDefaultRowHeight() / 20.0) + "\"");
        // customHeight marks a default row height that was set by the user.
        if (sheet.rowInfo.customDefault) {
            sw.write(" customHeight=\"1\"");
        }
        if (sheet.rowInfo.level > 0) {
            sw.write(" outlineLevelRow=\"" + sheet.rowInfo.level + "\"");
        }
        if (sheet.colInfo.level > 0) {
            sw.write(" outlineLevelCol=\"" + sheet.colInfo.level + "\"");
        }
        sw.write("/>");
    }

    /**
     * Whether a run of rows or columns holds only what every index holds by default.
     */
    static boolean isDefault(RowInfo run) {
        // Height alone does not make a run non-default. rowAttributes writes a height only
        // together with customHeight.
        return !run.customHeight && !run.hidden && !run.collapsed && run.outlineLevel == 0 && run.style == null;
    }

    /**
     * Writes the cols element with a col for each run of columns that has a width, style, outline
     * or hidden state of its own.
     */
    private void writeColumns(StringWriter sw, SheetImpl sheet) {
        StringBuilder xml = new StringBuilder();
        // colInfo uses the same RowInfo runs as rows: height holds the width and customHeight
        // marks a custom width.
        for (RowInfo run = sheet.colInfo.first; run != null; run = run.next) {
            if (isDefault(run)) {
                continue;
            }
            // Indexes are 0-based in the runs and 1-based in the file, so a run over columns 0 to
            // 2 writes min 1 and max 3. A width of 2560 writes 10.
            xml.append("<col min=\"").append(run.firstIndex + 1).append("\" max=\"").append(run.lastIndex + 1)
                    .append("\" width=\"").append(number(run.height / 256.0)).append('"');
            if (run.style != null) {
                // styleIndex adds the style to xfs if it is new, so columns can add cell formats
                // before writeStyles runs.
                xml.append(" style=\"").append(styleIndex(run.style)).append('"');
            }
            if (run.hidden) {
                xml.append(" hidden=\"1\"");
            }
            if (run.customHeight) {
                xml.append(" customWidth=\"1\"");
            }
            if (run.outlineLevel > 0) {
                xml.append(" outlineLevel=\"").append(run.outlineLevel).append('"');
            }
            if (run.collapsed) {
                xml.append(" collapsed=\"1\"");
            }
            xml.append("/>");
        }
        // No cols element is written when every run is default.
        if (xml.length() > 0) {
            sw.write("<cols>" + xml + "</cols>");
        }
    }

    /**
     * The last row that a run of rows with settings of their own reaches; a run that goes on to
     * the end of the sheet counts with its first row.
     */
    static int lastRowSetting(SheetImpl sheet) {
        // Returns -1 when no run has settings, which leaves writeSheet's row loop ending at the
        // last row with cells.
        int last = -1;
        for (RowInfo run = sheet.rowInfo.first; run != null; run = run.next) {
            if (!isDefault(run)) {
                // An open-ended last run counts with its first row, so a setting that covers the
                // rest of the sheet does not make writeSheet emit rows to the very end. For
                // example, a run that starts at row 10 and has no next run gives 10.
                last = run.next == null ? run.firstIndex : run.lastIndex;
            }
        }
        return last;
    }

    /**
     * The attributes of a row element for the settings of the row: its height, style, outline and
     * hidden state.
     */
    private String rowAttributes(RowInfo run, int defaultHeight) {
        // A default run adds no attributes, so writeSheet drops an empty row that has default
        // settings.
        if (isDefault(run)) {
            return "";
        }
        StringBuilder xml = new StringBuilder();
        // a row in the book's default style (index 0) has no format of its own
        if (run.style != null && styleIndex(run.style) != 0) {
            xml.append(" s=\"").append(styleIndex(run.style)).append("\" customFormat=\"1\"");
        }
        if (run.customHeight) {
            // Height is in twentieths of a point, so 360 writes ht 18; it is written only for
            // custom heights.
            xml.append(" ht=\"").append(number(run.height / 20.0)).append("\" customHeight=\"1\"");
        }
        if (run.hidden) {
            xml.append(" hidden=\"1\"");
        }
        if (run.outlineLevel > 0) {
            xml.append(" outlineLevel=\"").append(run.outlineLevel).append('"');
        }
        if (run.collapsed) {
            xml.append(" collapsed=\"1\"");
        }
        return xml.toString();
    }

    /**
     * Writes the sheetProtection element of a protected sheet: its password key and what users
     * may still do; each attribute is 1 where the protection forbids the action.
     */
    private void writeSheetProtection(StringWriter sw, SheetImpl sheet) {
        if (!sheet.isProtected()) {
            return;
        }
        SheetImpl.SheetFlags flags = sheet.createFormatter();
        StringBuilder xml = new StringBuilder("<sheetProtection");
        // Only the low 16 bits of the hash are written, as four hex digits; a zero hash writes no
        // password.
        if (flags.getPasswordHash() != 0) {
            xml.append(" password=\"").append(String.format("%04X", flags.getPasswordHash() & 0xFFFF)).append('"');
        }
        xml.append(" sheet=\"1\"");
        // Each getter reports whether an action is allowed, so each attribute is the inverse: a
        // getter that returns true writes 0.
        xml.append(" objects=\"").append(flags.isObjects() ? 0 : 1).append('"');
        xml.append(" scenarios=\"").append(flags.isScenarios() ? 0 : 1).append('"');
        xml.append(" formatCells=\"").append(flags.isFormatCells() ? 0 : 1).append('"');
        xml.append(" formatColumns=\"").append(flags.isFormatColumns() ? 0 : 1).append('"');
        xml.append(" formatRows=\"").append(flags.isFormatRows() ? 0 : 1).append('"');
        xml.append(" insertColumns=\"").append(flags.isInsertColumns() ? 0 : 1).append('"');
        xml.append(" insertRows=\"").append(flags.isInsertRows() ? 0 : 1).append('"');
        xml.append(" insertHyperlinks=\"").append(flags.isInsertHyperlinks() ? 0 : 1).append('"');
        xml.append(" deleteColumns=\"").append(flags.isDeleteColumns() ? 0 : 1).append('"');
        xml.append(" deleteRows=\"").append(flags.isDeleteRows() ? 0 : 1).append('"');
        xml.append(" selectLockedCells=\"").append(flags.isSelectLockedCells() ? 0 : 1).append('"');
        xml.append(" sort=\"").append(flags.isSort() ? 0 : 1).append('"');
        xml.append(" autoFilter=\"").append(flags.isAutoFilter() ? 0 : 1).append('"');
        xml.append(" pivotTables=\"").append(flags.isPivotTables() ? 0 : 1).append('"');
        xml.append(" selectUnlockedCells=\"").append(flags.isSelectUnlockedCells() ? 0 : 1).append('"');
        sw.write(xml.append("/>").toString());
    }

    /** The names of the rule types of conditional formats, by their code. */
    private static final String[] RULE_TYPES = {null, "cellIs", "expression", "colorScale", "dataBar", null,
            "iconSet", "aboveAverage", "containsBlanks", "containsErrors", "containsText", "duplicateValues",
            "endsWith", "notContainsBlanks", "notContainsErrors", "notContainsText", "timePeriod", "top10",
            "uniqueValues", "beginsWith"};

    /** The names of the operators of conditional formats, by their code. */
    private static final String[] RULE_OPERATORS = {null, "between", "notBetween", "equal", "notEqual",
            "greaterThan", "lessThan", "greaterThanOrEqual", "lessThanOrEqual", "beginsWith", "containsText",
            "endsWith", "notContains"};

    /**
     * Writes a conditionalFormatting element for each list of rules of the sheet, with the
     * ranges they cover and each rule with its differential format, formulas, and its colour
     * scale, data bar or icon set.
     */
    private void writeConditionalFormats(StringWriter sw, SheetImpl sheet) throws XlsException {
        // priority counts across all rule lists of the sheet and rises for every rule written,
        // whether or not the rule's own priority is used.
        int priority = 1;
        for (int i = 0; i < sheet.countRows(); i++) {
            // findListener(i) gives the i-th rule list; a list with no ranges or no rules writes
            // nothing.
            MergeList list = sheet.findListener(i);
            if (list.getRangeCount() == 0 || list.getRuleCount() == 0) {
                continue;
            }
            // The rules' formulas are expressed relative to the first cell of this first range.
            CellRange2 first = list.getRange(0);
            sw.write("<conditionalFormatting" + (list.pivot ? " pivot=\"1\"" : "") + " sqref=\"" + sqref(list.getRangeCount(), list, null) + "\">");
            for (int j = 0; j < list.getRuleCount(); j++) {
                CellFormat rule = list.getRule(j);
                // getType wins when it is positive; otherwise getConditionType is used. Codes 0
                // and 5, which are empty in RULE_TYPES, and codes out of range skip the rule
                // without advancing priority.
                int type = rule.getType() > 0 ? rule.getType() : rule.getConditionType();
                if (type <= 0 || type >= RULE_TYPES.length || RULE_TYPES[type] == null) {
                    continue;
                }
                sw.write("<cfRule type=\"" + RULE_TYPES[type] + "\"");
                // The differential format of the rule as it applies: the style given to the rule,
                // else the format read with it (CellFormat.applyTo).
                CellStyle style = rule.getStyle();
                // A new FormatProperties is the empty format. The rule's style is copied into one,
                // and a dxfId is written only if the result differs from the empty format.
                FormatProperties dxf = new FormatProperties(sheet);
                if (style != null) {
                    dxf.fromXfRecord(style);
                }
                if (!dxf.equals(new FormatProperties(sheet))) {
                    sw.write(" dxfId=\"" + internKey(dxf) + "\"");
                }
                // A positive stored priority wins; otherwise the running count is used, so the
                // third rule written on the sheet gets 3.
                sw.write(" priority=\"" + (rule.priority > 0 ? rule.priority : priority) + "\"");
                priority++;
                if (rule.stopIfTrue) {
                    sw.write(" stopIfTrue=\"1\"");
                }
                // operator is written only for types 1, 10, 12, 15 and 19, which RULE_TYPES names
                // cellIs, containsText, endsWith, notContainsText and beginsWith.
                if (rule.getOperator() > 0 && rule.getOperator() < RULE_OPERATORS.length && (type == 1 || type == 10
                        || type == 12 || type == 15 || type == 19)) {
                    sw.write(" operator=\"" + RULE_OPERATORS[rule.getOperator()] + "\"");
                }
                if (rule.text != null) {
                    sw.write(" text=\"" + escapeXml(rule.text) + "\"");
                }
                if (type == 16 && rule.datePeriod != null) {
                    // The period's enum name, with its first letter lowered, becomes the
                    // attribute; a constant named LastWeek would write lastWeek.
                    String period = rule.datePeriod.name();
                    sw.write(" timePeriod=\"" + Character.toLowerCase(period.charAt(0)) + period.substring(1) + "\"");
                }
                sw.write(">");
                // Up to two formula elements are written, in operand order; a missing or empty
                // operand writes none.
                String formula1 = ruleFormula(rule.operand1, first);
                String formula2 = ruleFormula(rule.operand2, first);
                if (formula1 != null) {
                    sw.write("<formula>" + escapeXml(formula1) + "</formula>");
                }
                if (formula2 != null) {
                    sw.write("<formula>" + escapeXml(formula2) + "</formula>");
                }
                // Types 3, 4 and 6 (colorScale, dataBar and iconSet) add their own child element
                // after the formulas. A data bar that has no settings is written with a new
                // DataBar's values.
                if (type == 3) {
                    writeColorScale(sw, rule.getColorScale());
                } else if (type == 4) {
                    writeDataBar(sw, rule.dataBar != null ? rule.dataBar : new DataBar());
                } else if (type == 6) {
                    writeIconSet(sw, rule.percentSet());
                }
                sw.write("</cfRule>");
            }
            sw.write("</conditionalFormatting>");
        }
    }

    /** The colour written for a data bar that has none set. */
    static final int DEFAULT_BAR_COLOR = 0xFF638EC6;

    /**
     * Writes the colorScale element of a rule: a cfvo for each threshold, then their colours.
     */
    private static void writeColorScale(StringWriter sw, ColorScale scale) {
        sw.write("<colorScale>");
        List<?> criteria = scale.getRules();
        // The criteria are walked twice because every cfvo must come before the colours. Each
        // criterion must be castable both to ConditionValue and to ColorScaleCriterion.
        for (Object criterion : criteria) {
            writeThreshold(sw, (ConditionValue) criterion);
        }
        for (Object criterion : criteria) {
            RgbColor color = ((ColorScaleCriterion) criterion).getColors();
            // A criterion without a colour gets new RgbColor(true), so the number of color
            // elements always equals the number of cfvo elements.
            writeColorElement(sw, "color", color != null ? color : new RgbColor(true));
        }
        sw.write("</colorScale>");
    }

    /**
     * Writes the dataBar element of a rule: its bar lengths, whether the value shows, the
     * thresholds it runs between (the range's minimum and maximum where none is set) and its
     * colour.
     */
    private static void writeDataBar(StringWriter sw, DataBar bar) {
        sw.write("<dataBar");
        // 10 and 90 are the schema's default lengths, so only other values are written.
        if (bar.getMinLength() != 10) {
            sw.write(" minLength=\"" + bar.getMinLength() + "\"");
        }
        if (bar.getMaxLength() != 90) {
            sw.write(" maxLength=\"" + bar.getMaxLength() + "\"");
        }
        if (!bar.isShowValue()) {
            sw.write(" showValue=\"0\"");
        }
        sw.write(">");
        // A missing threshold falls back to the range's minimum or maximum.
        writeThreshold(sw, bar.getMinCriterion() != null ? bar.getMinCriterion()
                : new ConditionValue(com.selnotia.enums.ThresholdType.min, null));
        writeThreshold(sw, bar.getMaxCriterion() != null ? bar.getMaxCriterion()
                : new ConditionValue(com.selnotia.enums.ThresholdType.max, null));
        // Uses getRGB of the bar's colour, or DEFAULT_BAR_COLOR when none is set.
        writeRgbElement(sw, "color", bar.getColor() != null ? bar.getColor().getRGB() : DEFAULT_BAR_COLOR);
        sw.write("</dataBar>");
    }

    /**
     * Writes the iconSet element of a rule: the icons of its preset, whether the value shows,
     * whether the icons run in reverse, and the threshold of each icon.
     */
    private static void writeIconSet(StringWriter sw, PercentSet set) {
        ConditionValue[] steps = set.getItems();
        // getPresetIndex indexes iconSetNames directly. The thresholds follow in item order, one
        // per icon.
        sw.write("<iconSet iconSet=\"" + ConditionValue.iconSetNames[set.getPresetIndex()] + "\"");
        if (!set.isShowValue()) {
            sw.write(" showValue=\"0\"");
        }
        // The reverse attribute is driven by isShowSeries.
        if (set.isShowSeries()) {
            sw.write(" reverse=\"1\"");
        }
        sw.write(">");
        for (ConditionValue step : steps) {
            writeThreshold(sw, step);
        }
        sw.write("</iconSet>");
    }

    /**
     * Writes a cfvo element: the kind of threshold, its value (none for the minimum and the
     * maximum), and gte="0" where a value must exceed the threshold rather than reach it.
     */
    private static void writeThreshold(StringWriter sw, ConditionValue threshold) {
        // A threshold with no type is written as num.
        com.selnotia.enums.ThresholdType kind = threshold.getType() != null ? threshold.getType()
                : com.selnotia.enums.ThresholdType.num;
        sw.write("<cfvo type=\"" + kind.name() + "\"");
        // min and max never carry a val. For other kinds a leading '=' is removed, so =A1 writes
        // A1.
        if (kind != com.selnotia.enums.ThresholdType.min && kind != com.selnotia.enums.ThresholdType.max
                && threshold.getValue() != null) {
            String value = threshold.getValue();
            sw.write(" val=\"" + escapeXml(value.startsWith("=") ? value.substring(1) : value) + "\"");
        }
        // Only the GreaterThan operator writes gte="0"; any other operator leaves the attribute
        // out.
        if (threshold.compareOperator == ConditionValue.ComparisonOperator.GreaterThan) {
            sw.write(" gte=\"0\"");
        }
        sw.write("/>");
    }

    /**
     * The text of a formula of a rule, as seen from the first cell of its range; null where the
     * rule has none.
     */
    private String ruleFormula(CellFormat.Operand operand, CellRange2 origin) {
        // Stored text is used as it is. Only when there is none is the parsed formula turned into
        // text through calcEngine, relative to origin's first cell.
        String text = operand.text;
        if (text == null && operand.formula != null) {
            text = workbook.calcEngine().evalFormula(operand.formula, workbook, null, origin.getFirstRow(),
                    origin.getFirstCol(), workbook.getContext().configFor(1073741825)).toString();
        }
        if (text != null && text.startsWith("=")) {
            text = text.substring(1);
        }
        // Empty text and null both return null, so the caller writes no formula element.
        return text == null || text.length() == 0 ? null : text;
    }

    /**
     * The ranges of a rule list or a validation as an sqref: the references parted by spaces.
     */
    private static String sqref(int count, MergeList list, ConditionalFormat validation) {
        // Reads ranges from list when it is non-null, and otherwise from validation, which must
        // then be non-null.
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < count; i++) {
            CellRange2 range = list != null ? list.getRange(i) : validation.getRangeAt(i);
            // Ranges are separated by spaces, and single cells are written without a colon; for
            // example, A1 and then B2:C3 give "A1 B2:C3".
            text.append(i > 0 ? " " : "").append(reference(range.getFirstRow(), range.getFirstCol(),
                    range.getLastRow(), range.getLastCol()));
        }
        return text.toString();
    }

    /** The names of the data validation types, operators and error styles, by their code. */
    private static final String[] VALIDATION_TYPES = {"none", "whole", "decimal", "list", "date", "time",
            "textLength", "custom"};

    private static final String[] VALIDATION_OPERATORS = {"between", "notBetween", "equal", "notEqual",
            "greaterThan", "lessThan", "greaterThanOrEqual", "lessThanOrEqual"};

    private static final String[] ERROR_STYLES = {"stop", "warning", "information"};

    /**
     * Writes the dataValidations element with each validation of the sheet.
     */
    private void writeDataValidations(StringWriter sw, SheetImpl sheet) {
        StringBuilder xml = new StringBuilder();
        int count = 0;
        // getMerge(i) gives the i-th validation. A validation with no ranges is skipped and not
        // counted.
        for (int i = 0; i < sheet.getMergeCount(); i++) {
            ConditionalFormat validation = sheet.getMerge(i);
            if (validation == null || validation.getRangeCount() == 0) {
                continue;
            }
            count++;
            int type = validation.getType();
            // Unknown type codes are written as none.
            xml.append("<dataValidation type=\"").append(type >= 0 && type < VALIDATION_TYPES.length
                    ? VALIDATION_TYPES[type] : "none").append('"');
            int style = validation.getErrorStyle();
            // errorStyle 0 and operator 0 are the schema defaults (stop and between), so only
            // higher codes are written.
            if (style > 0 && style < ERROR_STYLES.length) {
                xml.append(" errorStyle=\"").append(ERROR_STYLES[style]).append('"');
            }
            int operator = validation.getOperator();
            if (operator > 0 && operator < VALIDATION_OPERATORS.length) {
                xml.append(" operator=\"").append(VALIDATION_OPERATORS[operator]).append('"');
            }
            if (validation.allowBlank) {
                xml.append(" allowBlank=\"1\"");
            }
            if (validation.showDropDown) {
                xml.append(" showDropDown=\"1\"");
            }
            if (validation.showInputMessage) {
                xml.append(" showInputMessage=\"1\"");
            }
            if (validation.showErrorMessage) {
                xml.append(" showErrorMessage=\"1\"");
            }
            appendText(xml, "errorTitle", validation.getErrorTitle());
            appendText(xml, "error", validation.getErrorMessage());
            appendText(xml, "promptTitle", validation.getInputTitle());
            appendText(xml, "prompt", validation.getInputMessage());
            xml.append(" sqref=\"").append(sqref(validation.getRangeCount(), null, validation)).append("\">");
            // Formulas are read as seen from A1 and lose any leading '='.
            String formula1 = validation.getFormula1(0, 0);
            String formula2 = validation.getFormula2(0, 0);
            if (formula1 != null && formula1.length() > 0) {
                xml.append("<formula1>").append(escapeXml(formula1.startsWith("=") ? formula1.substring(1) : formula1))
                        .append("</formula1>");
            }
            if (formula2 != null && formula2.length() > 0) {
                xml.append("<formula2>").append(escapeXml(formula2.startsWith("=") ? formula2.substring(1) : formula2))
                        .append("</formula2>");
            }
            xml.append("</dataValidation>");
        }
        // The dataValidations element is left out when no validation was written.
        if (count > 0) {
            sw.write("<dataValidations count=\"" + count + "\">" + xml + "</dataValidations>");
        }
    }

    /**
     * Adds an escaped attribute led by a space, or nothing when the value is null or empty.
     */
    private static void appendText(StringBuilder xml, String name, String value) {
        if (value != null && value.length() > 0) {
            xml.append(' ').append(name).append("=\"").append(escapeXml(value)).append('"');
        }
    }

    /**
     * Writes the hyperlinks element: a link into the workbook takes its location, any other link
     * an external relationship to its address.
     */
    private void writeHyperlinks(StringWriter sw, SheetImpl sheet, Relationships sheetRels) {
        int count = sheet.getHyperlinkCount();
        // A sheet with no links writes no hyperlinks element.
        if (count == 0) {
            return;
        }
        sw.write("<hyperlinks>");
        for (int i = 0; i < count; i++) {
            LinkData link = sheet.getHyperlink(i);
            CellRange2 area = link.getArea();
            StringBuilder xml = new StringBuilder("<hyperlink ref=\"").append(reference(area.getFirstRow(),
                    area.getFirstCol(), area.getLastRow(), area.getLastCol())).append('"');
            // A null address is treated as empty.
            String address = link.getAddress() == null ? "" : link.getAddress();
            // Type 0 links point inside the workbook and need no relationship; every other type
            // goes through an external relationship.
            if (link.getType() == 0) {
                appendText(xml, "location", address);
            } else {
                String target = link.getType() == 3 && !address.startsWith("file:") ? "file:///" + address : address;
                xml.append(" r:id=\"").append(sheetRels.add(new Relationship(target.replace(" ", "%20"),
                        REL_NS + "/hyperlink", true))).append('"');
            }
            appendText(xml, "tooltip", link.getToolTip());
            appendText(xml, "display", link.getDisplayText());
            sw.write(xml.append("/>").toString());
        }
        sw.write("</hyperlinks>");
    }

    /**
     * Writes the definition and the records of each pivot cache of the workbook through the pivot
     * cache writers, and adds the definitions to the workbook's relationships.
     *
     * @return the pivotCaches element of the workbook part, empty when there is no cache
     */
    private String writePivotCaches(Relationships bookRels) throws IOException {
        // Cleared first so that writePivotTables never sees a definition from an earlier run.
        cacheParts.clear();
        PivotFieldCollection caches = workbook.getPivotCache();
        // An empty string lets writeParts insert the result without checking it.
        if (caches.size() == 0) {
            return "";
        }
        // Cache ids are assigned before any cacheId attribute is read below.
        assignPivotCacheIds(workbook);
        StringBuilder xml = new StringBuilder("<pivotCaches>");
        for (int i = 0; i < caches.size(); i++) {
            WorkbookSheet cache = caches.getField(i);
            String definition = nextPivotCacheDefinitionName(false);
            Relationships cacheRels = new Relationships();
            String recordsId = null;
            // The records part is written only for caches that save data; otherwise the definition
            // gets a null records id and no relationships part.
            if (cache.isSaveData()) {
                String records = nextPivotCacheRecordsName(false);
                StringWriter sw = new StringWriter();
                new PivotCacheRecordWriter().writeXml(cache, sw);
                writePart(records, "application/vnd.openxmlformats-officedocument.spreadsheetml.pivotCacheRecords+xml", sw);
                recordsId = cacheRels.add(new Relationship("/" + records, REL_NS + "/pivotCacheRecords"));
            }
            StringWriter sw = new StringWriter();
            new PivotCacheWriter(workbook, this).writeDefinition(cache, recordsId, sw);
            writePart(definition, "application/vnd.openxmlformats-officedocument.spreadsheetml.pivotCacheDefinition+xml",
                    sw);
            if (cacheRels.size() > 0) {
                writeRelationshipsPart(relsPathFor(definition), cacheRels);
            }
            // Recorded for writePivotTables, which runs later for each sheet.
            cacheParts.put(cache, definition);
            xml.append("<pivotCache cacheId=\"").append(cache.cacheId).append("\" r:id=\"")
                    .append(bookRels.add(new Relationship("/" + definition, REL_NS + "/pivotCacheDefinition")))
                    .append("\"/>");
        }
        return xml.append("</pivotCaches>").toString();
    }

    /**
     * Writes a part for each pivot table of the sheet through the pivot table writer, related to
     * the definition of its cache, and adds the parts to the sheet's relationships.
     */
    private void writePivotTables(SheetImpl sheet, Relationships sheetRels) throws IOException, XlsException {
        for (int i = 0; i < sheet.getPivotRangeCount(); i++) {
            PivotTable2 pivot = sheet.getPivotRange(i);
            String part = nextPivotTableName(false);
            StringWriter sw = new StringWriter();
            new PivotTableWriter(this).writeXml(this, pivot, sw);
            writePart(part, "application/vnd.openxmlformats-officedocument.spreadsheetml.pivotTable+xml", sw);
            // A table whose cache has no written definition gets no relationships part, but it is
            // still tied to the sheet.
            String definition = cacheParts.get(pivot.getPivotCache());
            if (definition != null) {
                Relationships tableRels = new Relationships();
                tableRels.add(new Relationship("/" + definition, REL_NS + "/pivotCacheDefinition"));
                writeRelationshipsPart(relsPathFor(part), tableRels);
            }
            sheetRels.add(new Relationship("/" + part, REL_NS + "/pivotTable"));
        }
    }

    /**
     * Writes a table part for each table of the sheet through the table writer, with the parts
     * that belong to it, and the tableParts element that names them.
     */
    private void writeTables(StringWriter sw, SheetImpl sheet, Relationships sheetRels) throws IOException, XlsException {
        StyleSheet tables = sheet.getTables();
        if (tables == null || tables.size() == 0) {
            return;
        }
        StringBuilder xml = new StringBuilder();
        for (int i = 0; i < tables.size(); i++) {
            // Each table gets the next table part name; the table writer returns the relationships
            // that its part needs.
            String part = nextTableName(false);
            Relationships tableRels = new TableWriter().writeTablePart(this, packageStore, sheet, tables.getTable(i),
                    part);
            if (tableRels.size() > 0) {
                writeRelationshipsPart(relsPathFor(part), tableRels);
            }
            xml.append("<tablePart r:id=\"").append(sheetRels.add(new Relationship("/" + part, REL_NS + "/table")))
                    .append("\"/>");
        }
        // count equals the number of tables, and each table is listed by one tablePart.
        sw.write("<tableParts count=\"" + tables.size() + "\">" + xml + "</tableParts>");
    }

    /**
     * Writes the print options, page margins, page setup, header and footer and the page breaks
     * of the sheet.
     */
    private void writePageSetup(StringWriter sw, PrintInfo print) {
        StringBuilder xml = new StringBuilder();
        // printOptions is written only when at least one of the options is on.
        if (print.isCenteredHorizontally()) {
            xml.append(" horizontalCentered=\"1\"");
        }
        if (print.isCenteredVertically()) {
            xml.append(" verticalCentered=\"1\"");
        }
        if (print.isRowColHeadings()) {
            xml.append(" headings=\"1\"");
        }
        if (print.isGridlines()) {
            xml.append(" gridLines=\"1\"");
        }
        if (xml.length() > 0) {
            sw.write("<printOptions" + xml + "/>");
        }
        // pageMargins is always written, with every margin.
        sw.write("<pageMargins left=\"" + number(print.getLeftMargin()) + "\" right=\"" + number(print.getRightMargin())
                + "\" top=\"" + number(print.getTopMargin()) + "\" bottom=\"" + number(print.getBottomMargin())
                + "\" header=\"" + number(print.getHeaderMargin()) + "\" footer=\"" + number(print.getFooterMargin())
                + "\"/>");
        xml.setLength(0);
        xml.append("<pageSetup paperSize=\"").append(print.getPaperSize()).append('"');
        // Defaults are omitted: scale 100, fit 1 by 1, an automatic first page number, and
        // down-then-over page order.
        if (print.getScale() != 100) {
            xml.append(" scale=\"").append(number(print.getScale())).append('"');
        }
        // A set first page number writes both firstPageNumber and, further on, useFirstPageNumber.
        if (!print.isAutoFirstPage()) {
            xml.append(" firstPageNumber=\"").append(print.getFirstPageNumber()).append('"');
        }
        if (print.getFitWidth() != 1) {
            xml.append(" fitToWidth=\"").append(print.getFitWidth()).append('"');
        }
        if (print.getFitHeight() != 1) {
            xml.append(" fitToHeight=\"").append(print.getFitHeight()).append('"');
        }
        if (print.getOrder() == 1) {
            xml.append(" pageOrder=\"overThenDown\"");
        }
        xml.append(" orientation=\"").append(print.isLandscape() ? "landscape" : "portrait").append('"');
        if (print.isBlackAndWhite()) {
            xml.append(" blackAndWhite=\"1\"");
        }
        if (print.isDraft()) {
            xml.append(" draft=\"1\"");
        }
        if (print.isComments()) {
            xml.append(" cellComments=\"atEnd\"");
        }
        if (!print.isAutoFirstPage()) {
            xml.append(" useFirstPageNumber=\"1\"");
        }
        if (print.horizontalDpi > 0) {
            xml.append(" horizontalDpi=\"").append(print.horizontalDpi).append('"');
        }
        if (print.verticalDpi > 0) {
            xml.append(" verticalDpi=\"").append(print.verticalDpi).append('"');
        }
        if (print.getCopies() > 1) {
            xml.append(" copies=\"").append(print.getCopies()).append('"');
        }
        sw.write(xml.append("/>").toString());
        String header = print.getHeaderText();
        String footer = print.getFooterText();
        PrintInfo.HeaderFooter headerFooter = print.getHeaderFooter();
        // headerFooter appears when there is header or footer text, or when either switch is off.
        // Only the odd-page header and footer are written.
        if ((header != null && header.length() > 0) || (footer != null && footer.length() > 0)
                || !headerFooter.scaleWithDoc || !headerFooter.alignWithMargin) {
            sw.write("<headerFooter");
            if (!headerFooter.scaleWithDoc) {
                sw.write(" scaleWithDoc=\"0\"");
            }
            if (!headerFooter.alignWithMargin) {
                sw.write(" alignWithMargins=\"0\"");
            }
            sw.write(">");
            if (header != null && header.length() > 0) {
                sw.write("<oddHeader>" + escapeXml(header) + "</oddHeader>");
            }
            if (footer != null && footer.length() > 0) {
                sw.write("<oddFooter>" + escapeXml(footer) + "</oddFooter>");
            }
            sw.write("</headerFooter>");
        }
        // Row breaks are written with max 16383 and column breaks with max 1048575.
        writeBreaks(sw, "rowBreaks", print.getRowBreaks(), 16383);
        writeBreaks(sw, "colBreaks", print.getColBreaks(), 1048575);
    }

    private static void writeBreaks(StringWriter sw, String tag, IntBreakList breaks, int max) {
        // Writes nothing for an empty list. Every break is written as manual, so count and
        // manualBreakCount are equal.
        int count = breaks.getSize();
        if (count == 0) {
            return;
        }
        sw.write("<" + tag + " count=\"" + count + "\" manualBreakCount=\"" + count + "\">");
        for (int i = 0; i < count; i++) {
            // Only the first getSize() entries of getValues() are used.
            sw.write("<brk id=\"" + breaks.getValues()[i] + "\" max=\"" + max + "\" man=\"1\"/>");
        }
        sw.write("</" + tag + ">");
    }

    /**
     * Writes the drawing part of the sheet with the charts, pictures and shapes it anchors (all
     * but the comments and check boxes, which go to the VML drawing), and adds it to the sheet's
     * relationships.
     *
     * @return the id of the drawing's relationship, or null when the sheet has nothing to draw
     */
    private String writeDrawing(SheetImpl sheet, Relationships sheetRels) throws IOException, XlsException {
        ShapeGroup shapes = sheet.getDrawingContainer();
        boolean hasDrawing = false;
        // The loop stops at the first shape that belongs in a drawing part: one that is not
        // deleted, not a comment thread of shape type 4, and not a check box.
        for (int i = 0; i < shapes.size() && !hasDrawing; i++) {
            Shape shape = shapes.get(i);
            hasDrawing = !shape.isDeleted() && !(shape instanceof ThreadedCommentThread && shape.shapeType == 4)
                    && !(shape instanceof CheckBoxObject);
        }
        if (!hasDrawing) {
            return null;
        }
        // The relationship targets the name that nextDrawingName returns, and the part writer is
        // then asked to save the sheet.
        String drawingPath = nextDrawingName();
        partWriter.saveSheet(packageStore, sheet);
        return sheetRels.add(new Relationship("/" + drawingPath, REL_NS + "/drawing"));
    }

    /**
     * Writes the comments part of the sheet and the VML drawing that holds the comments' note
     * shapes and the sheet's form controls, and adds both to the sheet's relationships.
     *
     * @return the id of the VML drawing's relationship, or null when the sheet has no comment
     *         and no form control
     */
    private String writeComments(SheetImpl sheet, Relationships sheetRels) throws IOException, XlsException {
        ShapeGroup shapes = sheet.getDrawingContainer();
        boolean hasComments = false;
        // A comment is a ThreadedCommentThread with shape type 4, the same test that writeDrawing
        // uses to leave comments out.
        for (int i = 0; i < shapes.size() && !hasComments; i++) {
            Shape shape = shapes.get(i);
            hasComments = shape instanceof ThreadedCommentThread && shape.shapeType == 4;
        }
        // With no comment and no shape counted by the part writer, no VML drawing is needed.
        if (!hasComments && partWriter.countShapes(sheet) == 0) {
            return null;
        }
        if (hasComments) {
            String commentsPath = nextCommentName(false);
            // The comments part is written only when there are comments; the VML drawing below is
            // written in both cases.
            new CommentsWriter().writeCommentsXml(packageStore, sheet, commentsPath, this,
                    new ArrayList<ThreadedCommentThread>());
            sheetRels.add(new Relationship("/" + commentsPath, REL_NS + "/comments"));
        }
        String vmlPath = nextVmlDrawingName();
        partWriter.writeVmlDrawing(packageStore, sheet, vmlPath);
        return sheetRels.add(new Relationship("/" + vmlPath, REL_NS + "/vmlDrawing"));
    }

    private void writeCell(SheetImpl sheet, int row, int col, CellRecord cell, FormatOptions options,
            StringBuilder out) {
        // styleIndex registers the cell's format, so the xf list grows as cells are written; a
        // null style maps to 0.
        int style = styleIndex(cell.getStyle());
        // Formula text loses its leading '=', so =SUM(A1:A3) becomes SUM(A1:A3).
        String formula = cell.hasFormula() ? sheet.getFormulaText(row, col, options) : null;
        if (formula != null && formula.startsWith("=")) {
            formula = formula.substring(1);
        }
        boolean hasFormula = formula != null && formula.length() > 0;
        String type = null;
        String value = null;
        if (cell.isNumber()) {
            value = number(cell.getNumber());
        } else if (cell.isString()) {
            // A formula's string result is stored inline as type str, while a plain string goes to
            // the shared string table as type s with its index.
            if (hasFormula) {
                type = "str";
                value = escapeXml(cell.text);
            } else {
                type = "s";
                value = String.valueOf(stringIndex(cell.text));
            }
        } else if (cell.isBoolean()) {
            type = "b";
            value = cell.getBoolean() ? "1" : "0";
        } else if (cell.isError()) {
            type = "e";
            short code = cell.getErrorCode();
            // Uses the same error mapping as the external links: codes 1 to 7 take
            // ERROR_TEXTS[code - 1], and any other code takes index 2.
            value = escapeXml(WorkbookXmlReader.ERROR_TEXTS[code >= 1 && code <= 7 ? code - 1 : 2]);
        }
        // A cell with no value, no formula and the default style writes nothing.
        if (value == null && !hasFormula && style == 0) {
            return;
        }
        out.append("<c r=\"").append(WorkbookXmlReader.columnName(col)).append(row + 1).append('"');
        if (style != 0) {
            out.append(" s=\"").append(style).append('"');
        }
        if (type != null) {
            out.append(" t=\"").append(type).append('"');
        }
        out.append('>');
        ArrayFormula array = cell.getArrayFormula();
        // A formula that is not an array formula writes an f element. An array formula writes f
        // only in its first cell; the other cells of the array carry only their value.
        if (hasFormula && array == null) {
            out.append("<f>").append(escapeXml(formula)).append("</f>");
        } else if (hasFormula && array.getX1() == row && array.getX2() == col) {
            // an array formula is given in its first cell, over the range it fills
            out.append("<f t=\"array\" ref=\"").append(WorkbookXmlReader.columnName(col)).append(row + 1).append(':')
                    .append(WorkbookXmlReader.columnName(array.getY2())).append(array.getY1() + 1).append("\">")
                    .append(escapeXml(formula)).append("</f>");
        }
        if (value != null) {
            out.append("<v>").append(value).append("</v>");
        }
        out.append("</c>");
    }

    private static String number(double value) {
        // Whole values smaller than 1e15 in size are written without a decimal point: 12.0 gives
        // 12, 1.5 stays 1.5, and 1e16 gives 1.0E16.
        if (value == Math.rint(value) && Math.abs(value) < 1e15) {
            return String.valueOf((long) value);
        }
        return String.valueOf(value);
    }

    private int stringIndex(String text) {
        // Every call counts as a use; for example, a, b, a gives indexes 0, 1, 0 with count 3 and
        // uniqueCount 2.
        stringCount++;
        Integer index = stringIndexes.get(text);
        if (index == null) {
            index = strings.size();
            strings.add(text);
            stringIndexes.put(text, index);
        }
        return index;
    }

    private int styleIndex(CellData style) {
        // Null means the default style, index 0. A new style is appended and keeps its index for
        // the rest of the run.
        if (style == null) {
            return 0;
        }
        Integer index = xfIndexes.get(style);
        if (index == null) {
            index = xfs.size();
            xfs.add(style);
            xfIndexes.put(style, index);
        }
        return index;
    }

    private void writeSharedStrings() throws IOException {
        StringWriter sw = new StringWriter();
        sw.write(XML_HEADER);
        sw.write("<sst xmlns=\"" + MAIN_NS + "\" count=\"" + stringCount + "\" uniqueCount=\"" + strings.size() + "\">");
        for (String text : strings) {
            // Text with leading or trailing whitespace, such as " x", is marked
            // xml:space="preserve" so the spaces survive reading; empty text is not marked.
            boolean preserve = text.length() > 0
                    && (Character.isWhitespace(text.charAt(0)) || Character.isWhitespace(text.charAt(text.length() - 1)));
            sw.write(preserve ? "<si><t xml:space=\"preserve\">" : "<si><t>");
            sw.write(escapeXml(text));
            sw.write("</t></si>");
        }
        sw.write("</sst>");
        writePart("xl/sharedStrings.xml", "application/vnd.openxmlformats-officedocument.spreadsheetml.sharedStrings+xml",
                sw);
    }

    private void writeStyles() throws IOException {
        Workbook book = this.workbook;
        List<FontFormat> fonts = new ArrayList<FontFormat>();
        Map<FontFormat, Integer> fontIndexes = new IdentityHashMap<FontFormat, Integer>();
        List<String> fills = new ArrayList<String>();
        // Fills 0 and 1 are reserved for none and gray125. A cell fill equal to one of them shares
        // that index; any other fill is added from index 2 on.
        fills.add("<fill><patternFill patternType=\"none\"/></fill>");
        fills.add("<fill><patternFill patternType=\"gray125\"/></fill>");
        List<String> borders = new ArrayList<String>();
        // Border 0 is the empty border. borderXml produces exactly this text for a format with no
        // borders, so such formats share index 0.
        borders.add("<border><left/><right/><top/><bottom/><diagonal/></border>");
        // Sorted by id, so the numFmt entries come out in ascending order.
        Map<Integer, String> numFmts = new java.util.TreeMap<Integer, String>();
        StringBuilder cellXfs = new StringBuilder();

        // Font 0 is the book's first font. Fonts are deduplicated by identity, while fills and
        // borders are deduplicated by their XML text.
        FontFormat defaultFont = book.getFontAt(0);
        if (defaultFont != null) {
            fonts.add(defaultFont);
            fontIndexes.put(defaultFont, 0);
        }
        for (CellData xf : xfs) {
            // numberFormatId also adds a custom format's code to numFmts.
            int numFmtId = numberFormatId(xf.styleRef, numFmts);
            int fontId = 0;
            if (xf.font != null) {
                Integer index = fontIndexes.get(xf.font);
                if (index == null) {
                    index = fonts.size();
                    fonts.add(xf.font);
                    fontIndexes.put(xf.font, index);
                }
                fontId = index;
            }
            // fillXml and borderXml produce the text that indexOf compares, so formats with
            // identical fills or borders share one entry.
            int fillId = indexOf(fills, fillXml(xf.pattern, xf.foreground, xf.background));
            int borderId = indexOf(borders, borderXml(xf.data));
            // Every xf refers to the single cellStyleXfs entry through xfId 0.
            cellXfs.append("<xf numFmtId=\"").append(numFmtId).append("\" fontId=\"").append(fontId)
                    .append("\" fillId=\"").append(fillId).append("\" borderId=\"").append(borderId)
                    .append("\" xfId=\"0\"");
            if (xf.flagT) {
                cellXfs.append(" applyNumberFormat=\"1\"");
            }
            if (xf.flagU) {
                cellXfs.append(" applyFont=\"1\"");
            }
            if (xf.flagX) {
                cellXfs.append(" applyFill=\"1\"");
            }
            if (xf.flagW) {
                cellXfs.append(" applyBorder=\"1\"");
            }
            if (xf.flagV) {
                cellXfs.append(" applyAlignment=\"1\"");
            }
            if (xf.enabled) {
                cellXfs.append(" applyProtection=\"1\"");
            }
            if (xf.quotePrefix) {
                cellXfs.append(" quotePrefix=\"1\"");
            }
            cellXfs.append('>');
            int horizontal = xf.getHAlign();
            // alignment is written if any setting differs from its default; vertical code 2,
            // bottom, counts as the default.
            if (horizontal > 0 || xf.rowIndex != 2 || xf.wrapText || xf.getIndent() > 0 || xf.rotation != 0
                    || xf.shrinkToFit || xf.readingOrder != 0) {
                cellXfs.append("<alignment");
                if (horizontal > 0 && horizontal < HORIZONTAL.length) {
                    cellXfs.append(" horizontal=\"").append(HORIZONTAL[horizontal]).append('"');
                }
                if (xf.rowIndex != 2 && xf.rowIndex >= 0 && xf.rowIndex < VERTICAL.length) {
                    cellXfs.append(" vertical=\"").append(VERTICAL[xf.rowIndex]).append('"');
                }
                if (xf.rotation != 0) {
                    // Rotation 91 becomes 255, and negative angles map to 90 minus the angle, so
                    // -45 gives 135; other angles are written as they are.
                    cellXfs.append(" textRotation=\"").append(xf.rotation == 91 ? 255 : xf.rotation < 0 ? 90 - xf.rotation : xf.rotation).append('"');
                }
                if (xf.wrapText) {
                    cellXfs.append(" wrapText=\"1\"");
                }
                if (xf.getIndent() > 0) {
                    cellXfs.append(" indent=\"").append(xf.getIndent()).append('"');
                }
                if (xf.shrinkToFit) {
                    cellXfs.append(" shrinkToFit=\"1\"");
                }
                if (xf.readingOrder != 0) {
                    cellXfs.append(" readingOrder=\"").append(xf.readingOrder).append('"');
                }
                cellXfs.append("/>");
            }
            // protection is written for a cell that is unlocked or hidden; locked and not hidden
            // is the default and writes nothing.
            if (!xf.locked || xf.flagLo) {
                cellXfs.append("<protection locked=\"").append(xf.locked ? 1 : 0).append("\" hidden=\"")
                        .append(xf.flagLo ? 1 : 0).append("\"/>");
            }
            cellXfs.append("</xf>");
        }

        StringWriter sw = new StringWriter();
        sw.write(XML_HEADER);
        // The children follow the styleSheet schema order: numFmts, fonts, fills, borders,
        // cellStyleXfs, cellXfs, cellStyles, dxfs, then colors.
        sw.write("<styleSheet xmlns=\"" + MAIN_NS + "\">");
        // numFmts is left out when every format is built in.
        if (!numFmts.isEmpty()) {
            sw.write("<numFmts count=\"" + numFmts.size() + "\">");
            for (Map.Entry<Integer, String> format : numFmts.entrySet()) {
                sw.write("<numFmt numFmtId=\"" + format.getKey() + "\" formatCode=\""
                        + escapeXmlAttribute(format.getValue(), false) + "\"/>");
            }
            sw.write("</numFmts>");
        }
        sw.write("<fonts count=\"" + fonts.size() + "\">");
        for (FontFormat font : fonts) {
            writeFont(sw, font, "font");
        }
        sw.write("</fonts>");
        sw.write("<fills count=\"" + fills.size() + "\">");
        for (String fill : fills) {
            sw.write(fill);
        }
        sw.write("</fills>");
        sw.write("<borders count=\"" + borders.size() + "\">");
        for (String border : borders) {
            sw.write(border);
        }
        sw.write("</borders>");
        // There is one master cell style and one Normal cell style, and every xf points to them
        // through xfId 0.
        sw.write("<cellStyleXfs count=\"1\"><xf numFmtId=\"0\" fontId=\"0\" fillId=\"0\" borderId=\"0\"/></cellStyleXfs>");
        sw.write("<cellXfs count=\"" + xfs.size() + "\">");
        sw.write(cellXfs.toString());
        sw.write("</cellXfs>");
        sw.write("<cellStyles count=\"1\"><cellStyle name=\"Normal\" xfId=\"0\" builtinId=\"0\"/></cellStyles>");
        // One dxf is written for each key of indexByKey, in its iteration order.
        sw.write("<dxfs count=\"" + indexByKey.size() + "\">");
        for (FormatProperties dxf : indexByKey.keySet()) {
            writeDxf(sw, dxf);
        }
        sw.write("</dxfs>");
        IndexedPalette palette = book.getPalette();
        // A palette that is not the default writes all 64 indexed colours, with the alpha byte
        // forced to 0xFF.
        if (!palette.isDefault()) {
            sw.write("<colors><indexedColors>");
            for (int i = 0; i < 64; i++) {
                writeRgbElement(sw, "rgbColor", palette.getColor(i) | 0xFF000000);
            }
            sw.write("</indexedColors></colors>");
        }
        sw.write("</styleSheet>");
        writePart("xl/styles.xml", "application/vnd.openxmlformats-officedocument.spreadsheetml.styles+xml", sw);
    }

    /**
     * Writes the theme the book was read with, or the default theme, whose accent colours are the
     * colours of chart series with an automatic format.
     */
    private void writeTheme(Workbook book) throws IOException {
        // getLastSheetName holds the theme text the book carries; when it is null, the bundled
        // theme resource is read instead.
        String theme = book.getLastSheetName();
        if (theme == null) {
            try (InputStream in = RichTextWriter.class.getResourceAsStream("/com/selnotia/theme.xml")) {
                theme = new String(in.readAllBytes(), "UTF-8");
            }
        }
        StringWriter sw = new StringWriter();
        // The theme text is written as it is, with no header added.
        sw.write(theme);
        writePart("xl/theme/theme1.xml", "application/vnd.openxmlformats-officedocument.theme+xml", sw);
    }

    private static int indexOf(List<String> list, String item) {
        // A linear search using equals; an item that is missing is appended and gets the next
        // index.
        int index = list.indexOf(item);
        if (index < 0) {
            index = list.size();
            list.add(item);
        }
        return index;
    }

    /**
     * The id of a number format in the file; a format past the built-in ones is listed with its
     * code in numFmts.
     */
    private int numberFormatId(NumberFormatCode format, Map<Integer, String> numFmts) {
        if (format == null) {
            return 0;
        }
        int id = formatId(format);
        // A custom id is listed once, with its code text as formatted through the workbook's
        // context.
        if (id >= 164 && !numFmts.containsKey(id)) {
            TextBuffer code = new TextBuffer();
            format.formatTo(workbook.getContext(), workbook.getContext().configFor(1073741825), code);
            numFmts.put(id, code.toString());
        }
        return id;
    }

    /**
     * The id a pivot part writes for a number format: 0 for none or a general format, as for a
     * cell without one, else the id the format has in the styles part.
     */
    public int pivotFormatId(NumberFormatCode format) {
        // A general format writes 0 even when formatId would give it another id.
        return format == null || format.general ? 0 : formatId(format);
    }

    /**
     * The id of a number format in the file: a built-in format keeps its index in the format
     * table, and the others are numbered from 164 on in the order they are met.
     */
    private int formatId(NumberFormatCode format) {
        // If the format has no index, it is interned into the workbook and looked up again.
        int index = workbook.getStyleIndexOf(format);
        if (index < 0) {
            index = workbook.getStyleIndexOf(workbook.internFormat(format));
        }
        // An index that falls inside the built-in table is used as the id itself.
        if (index >= 0 && index < workbook.getContext().getProfile().builtinFormats.length) {
            return index;
        }
        // Custom formats are keyed by the workbook's format at that index, so formats that share
        // an index share an id. The first custom format gets 164, the next 165.
        NumberFormatCode key = workbook.getFormatFor(index);
        Integer id = formatIds.get(key);
        if (id == null) {
            id = 164 + formatIds.size();
            formatIds.put(key, id);
        }
        return id;
    }

    private static String fillXml(int pattern, RgbColor foreground, RgbColor background) {
        // Pattern 0 and unknown codes produce exactly the text of fill 0, so they map to it.
        if (pattern <= 0 || pattern >= PATTERNS.length) {
            return "<fill><patternFill patternType=\"none\"/></fill>";
        }
        StringWriter sw = new StringWriter();
        sw.write("<fill><patternFill patternType=\"" + PATTERNS[pattern] + "\">");
        if (foreground != null) {
            writeColorElement(sw, "fgColor", foreground);
        }
        if (background != null) {
            writeColorElement(sw, "bgColor", background);
        }
        sw.write("</patternFill></fill>");
        return sw.toString();
    }

    private static String borderXml(BorderSpec border) {
        StringWriter sw = new StringWriter();
        // A border with no sides and no diagonals produces exactly the text of border 0.
        sw.write("<border");
        if (border.showDiagonalUp) {
            sw.write(" diagonalUp=\"1\"");
        }
        if (border.showDiagonalDown) {
            sw.write(" diagonalDown=\"1\"");
        }
        sw.write(">");
        writeBorderSide(sw, "left", border.leftStyle, border.leftColor);
        writeBorderSide(sw, "right", border.rightStyle, border.rightColor);
        writeBorderSide(sw, "top", border.topStyle, border.topColor);
        writeBorderSide(sw, "bottom", border.bottomStyle, border.bottomColor);
        writeBorderSide(sw, "diagonal", border.diagonalStyle, border.diagonalColor);
        sw.write("</border>");
        return sw.toString();
    }

    private static void writeBorderSide(StringWriter sw, String side, int style, RgbColor color) {
        // Style 0 and unknown codes write an empty side element, which keeps all five sides
        // present.
        if (style <= 0 || style >= BORDER_STYLES.length) {
            sw.write("<" + side + "/>");
            return;
        }
        sw.write("<" + side + " style=\"" + BORDER_STYLES[style] + "\">");
        if (color != null) {
            writeColorElement(sw, "color", color);
        }
        sw.write("</" + side + ">");
    }

    /**
     * Writes a font as a font element of the styles, or as the run properties of rich text when
     * tag is rPr, whose font name element is rFont.
     */
    public void writeFont(StringWriter sw, FontFormat font, String tag) {
        sw.write("<" + tag + ">");
        if (font.bold) {
            sw.write("<b/>");
        }
        if (font.italic) {
            sw.write("<i/>");
        }
        if (font.strikeout) {
            sw.write("<strike/>");
        }
        if (font.condense) {
            sw.write("<condense/>");
        }
        if (font.outline) {
            sw.write("<outline/>");
        }
        if (font.shadow) {
            sw.write("<shadow/>");
        }
        if (font.underline) {
            // Underline style 2 writes double, 0x21 singleAccounting and 0x22 doubleAccounting;
            // any other style writes plain single.
            int style = font.underlineStyle;
            sw.write(style == 2 ? "<u val=\"double\"/>" : style == 0x21 ? "<u val=\"singleAccounting\"/>"
                    : style == 0x22 ? "<u val=\"doubleAccounting\"/>" : "<u/>");
        }
        if (font.escapement == 1) {
            sw.write("<vertAlign val=\"superscript\"/>");
        } else if (font.escapement == 2) {
            sw.write("<vertAlign val=\"subscript\"/>");
        }
        // Height is in twentieths of a point, so 220 writes sz 11; a height of zero or less writes
        // no size.
        if (font.height > 0) {
            sw.write("<sz val=\"" + number(font.height / 20.0) + "\"/>");
        }
        if (font.getColor() != null) {
            writeColorElement(sw, "color", font.getColor());
        }
        // A tag of rPr takes rFont, and every other tag takes name.
        if (font.fontName != null) {
            sw.write("<" + ("rPr".equals(tag) ? "rFont" : "name") + " val=\"" + escapeXmlAttribute(font.fontName, false)
                    + "\"/>");
        }
        // family and charset are written only when they are positive.
        if (font.family > 0) {
            sw.write("<family val=\"" + font.family + "\"/>");
        }
        if (font.charset > 0) {
            sw.write("<charset val=\"" + font.charset + "\"/>");
        }
        sw.write("</" + tag + ">");
    }

    /**
     * Writes a differential format with the groups and values that it sets, in the way the style
     * reader reads them back.
     */
    private void writeDxf(StringWriter sw, FormatProperties dxf) {
        sw.write("<dxf>");
        // Each group is written only when its group flag holds. Inside a group, each element needs
        // a flag that marks it as set. Where a second flag gives the value, false writes val="0",
        // so the dxf turns that setting off rather than leaving it unchanged.
        if (dxf.isFontBold()) {
            sw.write("<font>");
            if (dxf.isFontItalic() && dxf.isFontShadow()) {
                sw.write(dxf.isFontOutline() ? "<b/>" : "<b val=\"0\"/>");
            }
            if (dxf.isFontItalic() && dxf.isFontStrike()) {
                sw.write(dxf.isFontUnderline() ? "<i/>" : "<i val=\"0\"/>");
            }
            if (dxf.isFontCondensed()) {
                sw.write(dxf.isFontExtended() ? "<strike/>" : "<strike val=\"0\"/>");
            }
            if (dxf.isFontCharset()) {
                // getFontWeight carries the underline code here: 0 writes none, 2 double, -1
                // singleAccounting, -2 doubleAccounting, and anything else single.
                int underline = dxf.getFontWeight();
                sw.write("<u val=\"" + (underline == 0 ? "none" : underline == 2 ? "double"
                        : underline == -1 ? "singleAccounting" : underline == -2 ? "doubleAccounting" : "single") + "\"/>");
            }
            if (dxf.isFontKerning()) {
                sw.write("<sz val=\"" + number(dxf.getFontHeight() / 20.0) + "\"/>");
            }
            if (dxf.isShrinkFlag() && dxf.getFillColor() != null) {
                writeColorElement(sw, "color", dxf.getFillColor());
            }
            if (dxf.textRotated && dxf.formatName != null) {
                sw.write("<name val=\"" + escapeXmlAttribute(dxf.formatName, false) + "\"/>");
            }
            if (dxf.formatHidden && dxf.formatCode != null) {
                sw.write("<scheme val=\"" + escapeXmlAttribute(dxf.formatCode, false) + "\"/>");
            }
            sw.write("</font>");
        }
        // The number format is written with both its id from formatId and its code text.
        if (dxf.isDiagonalBorder() && dxf.getEmbeddedObject() != null) {
            NumberFormatCode format = dxf.getEmbeddedObject();
            TextBuffer code = new TextBuffer();
            format.formatTo(workbook.getContext(), workbook.getContext().configFor(1073741825), code);
            sw.write("<numFmt numFmtId=\"" + formatId(format) + "\" formatCode=\""
                    + escapeXmlAttribute(code.toString(), false) + "\"/>");
        }
        if (dxf.isBorderRightSet()) {
            sw.write("<fill><patternFill");
            if (dxf.isBorderTopSet() && dxf.getFillStyle() >= 0 && dxf.getFillStyle() < PATTERNS.length) {
                sw.write(" patternType=\"" + PATTERNS[dxf.getFillStyle()] + "\"");
            }
            sw.write(">");
            if (dxf.isBorderBottomSet() && dxf.getBorderColor() != null) {
                // The colour goes to bgColor for fill style 1 and to fgColor for any other style.
                writeColorElement(sw, dxf.getFillStyle() == 1 ? "bgColor" : "fgColor", dxf.getBorderColor());
            }
            if (dxf.isDiagonalSet() && dxf.getPatternColor() != null) {
                writeColorElement(sw, "bgColor", dxf.getPatternColor());
            }
            sw.write("</patternFill></fill>");
        }
        if (dxf.isWrapped()) {
            sw.write("<alignment");
            if (dxf.isShrinkToFit() && dxf.getHorizontalAlign() >= 0 && dxf.getHorizontalAlign() < HORIZONTAL.length) {
                sw.write(" horizontal=\"" + HORIZONTAL[dxf.getHorizontalAlign()] + "\"");
            }
            if (dxf.isMerged() && dxf.getVerticalAlign() >= 0 && dxf.getVerticalAlign() < VERTICAL.length) {
                sw.write(" vertical=\"" + VERTICAL[dxf.getVerticalAlign()] + "\"");
            }
            if (dxf.isCentered()) {
                sw.write(" textRotation=\"" + dxf.getRotationAngle() + "\"");
            }
            if (dxf.isJustified()) {
                // wrapText is written as 1 or 0 from isAngled.
                sw.write(" wrapText=\"" + (dxf.isAngled() ? 1 : 0) + "\"");
            }
            if (dxf.isIndented()) {
                sw.write(" indent=\"" + dxf.getPatternIndex() + "\"");
            }
            if (dxf.isQuotePrefix()) {
                sw.write(" shrinkToFit=\"" + (dxf.isMirrored() ? 1 : 0) + "\"");
            }
            if (dxf.isLocked()) {
                sw.write(" readingOrder=\"" + dxf.getIndentLevel() + "\"");
            }
            sw.write("/>");
        }
        if (dxf.isLeftBorder()) {
            BorderSpec border = dxf.getBorders();
            sw.write("<border>");
            if (dxf.isTopBorder()) {
                writeBorderSide(sw, "left", border.leftStyle, border.leftColor);
            }
            if (dxf.isDiagonalUp()) {
                writeBorderSide(sw, "right", border.rightStyle, border.rightColor);
            }
            if (dxf.isRightBorder()) {
                writeBorderSide(sw, "top", border.topStyle, border.topColor);
            }
            if (dxf.isBottomBorder()) {
                writeBorderSide(sw, "bottom", border.bottomStyle, border.bottomColor);
            }
            if (dxf.isDiagonalDown()) {
                // The inner vertical and horizontal borders come from the border's own fields.
                writeBorderSide(sw, "vertical", border.verticalStyle, border.verticalColor);
            }
            if (dxf.isBorderLeftSet()) {
                writeBorderSide(sw, "horizontal", border.horizontalStyle, border.horizontalColor);
            }
            sw.write("</border>");
        }
        if (dxf.isReservedFlag2()) {
            sw.write("<protection");
            if (dxf.isReservedFlag()) {
                sw.write(" hidden=\"" + (dxf.isReservedFlag4() ? 1 : 0) + "\"");
            }
            // locked is always written inside protection; hidden is written only when its flag
            // holds.
            sw.write(" locked=\"" + (dxf.isReservedFlag3() ? 1 : 0) + "\"/>");
        }
        sw.write("</dxf>");
    }

    private static String reference(int firstRow, int firstCol, int lastRow, int lastCol) {
        // Rows and columns are 0-based: (0,0,0,0) gives A1 and (0,0,2,1) gives A1:B3.
        String first = WorkbookXmlReader.columnName(firstCol) + (firstRow + 1);
        if (firstRow == lastRow && firstCol == lastCol) {
            return first;
        }
        return first + ":" + WorkbookXmlReader.columnName(lastCol) + (lastRow + 1);
    }

    /**
     * Writes an autoFilter element with the filter columns that have criteria. sheetFilter tells
     * that the filter is the sheet's own, whose range the sheet keeps; otherwise it is the range
     * the filter was given, as for the filter of a table or a pivot table.
     */
    public void writeTableFilter(XmlWriter writer, RowGroup filter, boolean sheetFilter) {
        // A null range writes an autoFilter element with no ref.
        CellRange2 range = sheetFilter ? filter.getRange() : filter.getSavedRange();
        writer.startElement("autoFilter");
        if (range != null) {
            writer.writeRawAttribute("ref", reference(range.getFirstRow(), range.getFirstCol(), range.getLastRow(),
                    range.getLastCol()));
        }
        int count = filter.getRowCount();
        for (int i = 0; i < count; i++) {
            AutoFilter2 column = filter.getRow(i);
            // Columns with no conditions are skipped unless dirtyFlag is set.
            if (column.hasNoConditions() && !column.dirtyFlag) {
                continue;
            }
            writer.startElement("filterColumn");
            // colId is selectedIndex when it is set, and otherwise the column's position i.
            writer.writeRawIntAttribute("colId", column.selectedIndex >= 0 ? column.selectedIndex : i);
            if (column.dirtyFlag) {
                writer.writeRawAttribute("hiddenButton", "1");
            }
            if (column.autoRecalc) {
                writer.writeRawAttribute("showButton", "0");
            }
            // isCustom writes a top10 filter; otherwise a non-empty value list writes filters;
            // otherwise any remaining conditions write custom filters, with up to two conditions.
            if (column.isCustom()) {
                writer.startElement("top10");
                if (!column.isDescendingFlag()) {
                    writer.writeRawAttribute("top", "0");
                }
                if (column.isPercentFlag()) {
                    writer.writeRawAttribute("percent", "1");
                }
                writer.writeRawIntAttribute("val", column.getTopCountValue());
                if (column.getFirstValue() != null) {
                    writer.writeRawAttribute("filterVal", escapeXml(column.getFirstValue()));
                }
                writer.endElement();
            } else if (column.valueList != null && !column.valueList.isEmpty()) {
                writer.startElement("filters");
                for (String value : column.valueList) {
                    writer.startElement("filter");
                    writer.writeRawAttribute("val", escapeXml(value));
                    writer.endElement();
                }
                writer.endElement();
            } else if (!column.hasNoConditions()) {
                writer.startElement("customFilters");
                if (column.isAllowed()) {
                    writer.writeRawAttribute("and", "1");
                }
                writeCustomFilter(writer, column.getFirstOperator(), column.getFirstValue());
                writeCustomFilter(writer, column.getSecondOperator(), column.getSecondValue());
                writer.endElement();
            }
            writer.endElement();
        }
        writer.endElement();
    }

    private static void writeCustomFilter(XmlWriter writer, int operator, String value) {
        // Operator 0 means no condition. Operator 2 writes no operator attribute, which leaves the
        // schema default in place.
        if (operator == 0) {
            return;
        }
        writer.startElement("customFilter");
        if (operator != 2) {
            writer.writeRawAttribute("operator", WorkbookXmlReader.operatorName(operator));
        }
        writer.writeRawAttribute("val", escapeXml(value));
        writer.endElement();
    }

    /**
     * Writes a sortState element: the sorted range and a sortCondition for each rule, with the
     * differential format of a rule that sorts by a colour.
     */
    public void writeTableRange(XmlWriter writer, CfContext sort) {
        // A sort state with no range writes nothing.
        if (sort.range == null) {
            return;
        }
        writer.startElement("sortState");
        writer.writeRawAttribute("ref", reference(sort.range.getFirstRow(), sort.range.getFirstCol(),
                sort.range.getLastRow(), sort.range.getLastCol()));
        int count = sort.ruleSet.ruleCount();
        for (int i = 0; i < count; i++) {
            CfRule rule = sort.ruleSet.getRule(i);
            writer.startElement("sortCondition");
            // OnBottom counts as descending for every kind except value.
            if (rule.type == SortType.Descending || (rule.type == SortType.OnBottom && rule.kind != RuleKind.value)) {
                writer.writeRawAttribute("descending", "1");
            }
            if (rule.kind == RuleKind.cellColor || rule.kind == RuleKind.fontColor) {
                writer.writeRawAttribute("sortBy", rule.kind.name());
            } else if (rule.kind == RuleKind.icon) {
                writer.writeRawAttribute("sortBy", "icon");
            }
            if (rule.range != null) {
                writer.writeRawAttribute("ref", reference(rule.range.getFirstRow(), rule.range.getFirstCol(),
                        rule.range.getLastRow(), rule.range.getLastCol()));
            }
            // Every kind other than value and icon writes a dxfId from internKey of the rule's
            // format.
            if (rule.kind != RuleKind.value && rule.kind != RuleKind.icon) {
                writer.writeRawIntAttribute("dxfId", internKey(rule.getFormat()));
            }
            writer.endElement();
        }
        writer.endElement();
    }
}
