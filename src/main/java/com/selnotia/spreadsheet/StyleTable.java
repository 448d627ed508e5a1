package com.selnotia.spreadsheet;

import com.selnotia.drawing.Shape;
import com.selnotia.drawing.ShapeGroup;
import com.selnotia.drawing.ThreadedCommentThread;
import com.selnotia.enums.ThresholdType;
import com.selnotia.formula.AddinFunctionRef;
import com.selnotia.formula.ArrayFormula;
import com.selnotia.formula.CommentShape;
import com.selnotia.formula.FuncRegistry;
import com.selnotia.formula.RecalcEngine;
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
import com.selnotia.ss.link.LinkData;
import com.selnotia.ss.pivot.PivotCacheRecordWriter;
import com.selnotia.ss.pivot.PivotCacheWriter;
import com.selnotia.ss.pivot.PivotFieldCollection;
import com.selnotia.ss.pivot.PivotTable2;
import com.selnotia.ss.pivot.PivotTableWriter;
import com.selnotia.ss.pivot.WorkbookSheet;
import com.selnotia.style.BorderSpec;
import com.selnotia.style.FontFormat;
import com.selnotia.style.RgbColor;
import com.selnotia.style.ThemeColor;
import com.selnotia.util.NumberFormatCode;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.XlsException;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Writes a workbook as a binary spreadsheet package (.xlsb): the workbook part with its sheets,
 * the references into its sheets and its defined names,
 * a worksheet part for each sheet with the values, formulas and formats of its cells, its merged
 * cells and its auto filter, with its drawing, its comments, its tables and its pivot tables in
 * parts of their own, a chart sheet part with the drawing of its chart for each chart sheet, and
 * the styles with the number formats, fonts, fills, borders and cell formats the cells use. Every
 * part is a sequence of records that a RecordWriter writes.
 */
public class StyleTable extends OoxmlPartBase {

    private static final String REL_NS = RichTextWriter.REL_NS;

    /**
     * Whether the file keeps the calculated values as they are; otherwise it asks for a full
     * calculation when it is opened.
     */
    private boolean strictMode;

    private final List<CellData> xfs = new ArrayList<CellData>();

    private final Map<CellData, Integer> xfIndexes = new IdentityHashMap<CellData, Integer>();

    /** The definition part written for each pivot cache. */
    private final Map<WorkbookSheet, String> cacheParts = new IdentityHashMap<WorkbookSheet, String>();

    public StyleTable(PackageStore packageStore, Workbook workbook) {
        super(packageStore, workbook);
    }

    public void setStrictMode(boolean strictMode) {
        this.strictMode = strictMode;
    }

    /**
     * Writes the parts of the workbook into the package.
     */
    public void write() throws IOException, XlsException {
        writeParts();
    }

    @Override
    public void writeParts() throws IOException, XlsException {
        Workbook book = this.workbook;
        // Table ids must be unique in the package, and the table parts give their formats by the
        // index of the differential formats.
        book.renumberTables();
        collectKeys(book, indexByKey);
        xfs.clear();
        xfIndexes.clear();
        xfs.add(book.getDefaultStyle());
        xfIndexes.put(book.getDefaultStyle(), 0);
        RecordWriter rw = new RecordWriter(book, this);
        // formulas give a sheet reference and a name of the book as their place in the tables of
        // workbook.bin: the references into this book (362) and the names (39)
        List<CommentShape> sheetRefs = new ArrayList<CommentShape>();
        RecalcEngine engine = book.calcEngine();
        for (int i = 0; i < engine.refCount(); i++) {
            if (engine.getRef(i).book.getSheet() == book) {
                engine.getRef(i).setLegacyNewIndex(sheetRefs.size());
                sheetRefs.add(engine.getRef(i));
            }
        }
        for (int i = 0; i < book.getDefinedNameCount(); i++) {
            book.getNameEntry(i).setLegacyNewIndex(i);
        }
        // the pivot parts give a number format as the id writeStyles gives it: the others than the
        // built-in ones from 164 on
        int builtIn = book.getContext().getProfile().builtinFormats.length;
        for (int i = builtIn; i < book.getFillCount(); i++) {
            if (book.getFormatFor(i) != null) {
                book.getFormatFor(i).setLegacyNewIndex(i + 164 - builtIn);
            }
        }
        // a function of the add-in book (CONCAT, TEXTJOIN, ...) is a name as well, after the book's
        // own, written under its name in formulas: the reader takes such a name as the function
        List<String> addinNames = new ArrayList<String>();
        for (int i = 0; i < engine.groupCount(); i++) {
            for (int j = 0; engine.getGroup(i).isMarked() && j < engine.getGroup(i).getRefCount(); j++) {
                AddinFunctionRef addin = engine.getGroup(i).getRefAt(j);
                String prefix = FuncRegistry.prefixFor(book, addin.addinName);
                String name = (prefix == null ? "" : prefix) + addin.addinName;
                DefinedName kept = book.findRef(name, null);
                addin.setLegacyNewIndex(kept != null ? kept.getLegacyNewIndex()
                        : book.getDefinedNameCount() + addinNames.size());
                if (kept == null) {
                    addinNames.add(name);
                }
            }
        }

        partWriter.buildStringTable(packageStore);
        Relationships bookRels = new Relationships();
        Map<Integer, String> pivotCacheIds = writePivotCaches(rw, bookRels);
        int sheetCount = book.getSheetCount();
        String[] sheetIds = new String[sheetCount];
        for (int i = 0; i < sheetCount; i++) {
            SheetImpl sheet = book.getSheetAt(i);
            boolean chartSheet = sheet.getChartSheetChart() != null;
            String part = nextSheetName(chartSheet ? 1 : 0, true);
            Relationships sheetRels = new Relationships();
            if (chartSheet) {
                rw.setOutputStream(packageStore.createPart(part, "application/vnd.ms-excel.chartsheet"));
                writeChartSheet(sheet, rw, sheetRels);
            } else {
                rw.setOutputStream(packageStore.createPart(part, "application/vnd.ms-excel.worksheet"));
                writeSheet(sheet, rw, sheetRels);
                writePivotTables(sheet, rw, sheetRels);
            }
            if (sheetRels.size() > 0) {
                writeRelationshipsPart(relsPathFor(part), sheetRels);
            }
            sheetIds[i] = bookRels.add(new Relationship("/" + part,
                    REL_NS + (chartSheet ? "/chartsheet" : "/worksheet")));
        }
        rw.setOutputStream(packageStore.createPart("xl/styles.bin", "application/vnd.ms-excel.styles"));
        writeStyles(rw);
        bookRels.add(new Relationship("/xl/styles.bin", REL_NS + "/styles"));

        rw.setOutputStream(packageStore.createPart("xl/workbook.bin",
                "application/vnd.ms-excel.sheet.binary.macroEnabled.main"));
        begin(rw, 131);
        rw.flushBuffer();
        begin(rw, 153);
        // the book's switches at the bits the reader takes them from: the 1904 date system, the
        // horizontal scroll bar, the sheet tabs and full screen
        rw.writeInt((book.isDate1904() ? 1 : 0) | (book.showHorizontalScroll ? 0x8 : 0) | (book.showTabs ? 0x20 : 0)
                | (book.fullScreen ? 0x400 : 0));
        rw.writeInt(0);
        rw.writeString(null);
        rw.flushBuffer();
        if (book.isStructureProtected()) {
            // the password key and the locks of the structure and the windows, as the reader reads them
            int flags = book.getProtectionFlags();
            begin(rw, 534);
            rw.writeShort(book.passwordKey);
            rw.writeShort((short) 0);
            rw.writeShort((short) (((flags & Integer.MIN_VALUE) != 0 ? 0x1 : 0) | ((flags & 0x40000000) != 0 ? 0x2 : 0)));
            rw.flushBuffer();
        }
        // the window of the book: its place and size, the share of the sheet tabs in its width, the
        // first tab shown and the active sheet, and whether it is minimized, shows its scroll bars
        // and shows its sheet tabs
        WorkbookViewInfo window = shownView();
        begin(rw, 135);
        rw.flushBuffer();
        begin(rw, 158);
        rw.writeInt(window.getBounds().left);
        rw.writeInt(window.getBounds().top);
        rw.writeInt(window.getBounds().getWidth());
        rw.writeInt(window.getBounds().getHeight());
        rw.writeInt((int) Math.round(window.getScale() * 1000));
        rw.writeInt(window.getTabRatio());
        rw.writeInt(window.getActiveSheetIndex());
        rw.writeByte((byte) ((window.isMinimized() ? 0x04 : 0) | (book.showHorizontalScroll ? 0x08 : 0)
                | (book.showVerticalScroll ? 0x10 : 0) | (book.showTabs ? 0x20 : 0)));
        rw.flushBuffer();
        begin(rw, 136);
        rw.flushBuffer();
        begin(rw, 143);
        rw.flushBuffer();
        for (int i = 0; i < sheetCount; i++) {
            SheetImpl sheet = book.getSheetAt(i);
            begin(rw, 156);
            short hidden = sheet.getHiddenState();
            rw.writeInt(hidden <= 0 ? 0 : hidden == 1 ? 1 : 2);
            rw.writeInt(i + 1);
            rw.writeUnicodeString(sheetIds[i]);
            rw.writeUnicodeString(sheet.getName());
            rw.flushBuffer();
        }
        begin(rw, 144);
        rw.flushBuffer();
        if (!sheetRefs.isEmpty()) {
            begin(rw, 353);
            rw.flushBuffer();
            begin(rw, 357);
            rw.flushBuffer();
            begin(rw, 362);
            rw.writeInt(sheetRefs.size());
            for (CommentShape ref : sheetRefs) {
                rw.writeInt(0);
                rw.writeInt(ref.firstIndex);
                rw.writeInt(ref.lastIndex);
            }
            rw.flushBuffer();
            begin(rw, 354);
            rw.flushBuffer();
        }
        for (int i = 0; i < book.getDefinedNameCount(); i++) {
            DefinedName name = book.getNameEntry(i);
            begin(rw, 39);
            rw.writeInt((name.isHidden() ? 1 : 0) | (name.isBuiltIn() ? 0x20 : 0));
            rw.writeByte((byte) 0);
            rw.writeInt(name.sheet == null ? -1 : name.sheet.getSheetNumber());
            rw.writeUnicodeString((name.isBuiltIn() ? "_xlnm." : "") + name.getName());
            rw.writeInt(name.getFormula() == null ? 0 : rw.encodeFormula(name.getFormula(), 0, 0, 0));
            if (name.getFormula() == null) {
                rw.writeInt(0);
            } else {
                rw.finishPending();
            }
            rw.writeInt(-1);
            rw.flushBuffer();
        }
        for (String name : addinNames) {
            begin(rw, 39);
            rw.writeInt(1);
            rw.writeByte((byte) 0);
            rw.writeInt(-1);
            rw.writeUnicodeString(name);
            rw.writeInt(0);
            rw.writeInt(0);
            rw.writeInt(-1);
            rw.flushBuffer();
        }
        begin(rw, 157);
        // The calculation properties: automatic calculation, 100 iterations of 0.001, one thread,
        // A1 references and full precision, a full calculation on load unless the values are
        // kept as they are, and a calculation before saving while the book's calculation is due.
        rw.writeInt(0);
        rw.writeInt(1);
        rw.writeInt(100);
        rw.writeDouble(0.001);
        rw.writeInt(1);
        rw.writeShort((short) (0x0002 | 0x0008 | (strictMode ? 0 : 0x0001) | (book.needsRecalc ? 0x0020 : 0)));
        rw.flushBuffer();
        if (!pivotCacheIds.isEmpty()) {
            begin(rw, 384);
            rw.flushBuffer();
            for (Map.Entry<Integer, String> cache : pivotCacheIds.entrySet()) {
                begin(rw, 386);
                rw.writeInt(cache.getKey());
                rw.writeUnicodeString(cache.getValue());
                rw.flushBuffer();
            }
            begin(rw, 385);
            rw.flushBuffer();
        }
        begin(rw, 132);
        rw.flushBuffer();

        StringWriter sw = new StringWriter();
        writeRelationships(sw, bookRels);
        OutputStream out = packageStore.createPart("xl/_rels/workbook.bin.rels");
        out.write(sw.toString().getBytes("UTF-8"));
        Relationships packageRels = new Relationships();
        packageRels.add(new Relationship("xl/workbook.bin", REL_NS + "/officeDocument"));
        new RichTextWriter(packageStore, book).writeDocumentProperties(packageRels);
        sw = new StringWriter();
        writeRelationships(sw, packageRels);
        out = packageStore.createPart("_rels/.rels");
        out.write(sw.toString().getBytes("UTF-8"));
    }

    /**
     * Writes the definition and the records of each pivot cache of the workbook through the pivot
     * cache writers, and adds the definitions to the workbook's relationships.
     *
     * @return the relationship id of each cache's definition by the cache's id
     */
    private Map<Integer, String> writePivotCaches(RecordWriter rw, Relationships bookRels) throws IOException {
        cacheParts.clear();
        Map<Integer, String> ids = new TreeMap<Integer, String>();
        PivotFieldCollection caches = workbook.getPivotCache();
        assignPivotCacheIds(workbook);
        for (int i = 0; i < caches.size(); i++) {
            WorkbookSheet cache = caches.getField(i);
            String definition = nextPivotCacheDefinitionName(true);
            Relationships cacheRels = new Relationships();
            String recordsId = null;
            if (cache.isSaveData()) {
                String records = nextPivotCacheRecordsName(true);
                rw.setOutputStream(packageStore.createPart(records, "application/vnd.ms-excel.pivotCacheRecords"));
                new PivotCacheRecordWriter().writeBinary(cache, rw);
                recordsId = cacheRels.add(new Relationship("/" + records, REL_NS + "/pivotCacheRecords"));
            }
            rw.setOutputStream(packageStore.createPart(definition, "application/vnd.ms-excel.pivotCacheDefinition"));
            new PivotCacheWriter(workbook, null).writeBinary(cache, rw, recordsId);
            if (cacheRels.size() > 0) {
                writeRelationshipsPart(relsPathFor(definition), cacheRels);
            }
            cacheParts.put(cache, definition);
            ids.put(cache.cacheId, bookRels.add(new Relationship("/" + definition, REL_NS + "/pivotCacheDefinition")));
        }
        return ids;
    }

    /**
     * Writes a part for each pivot table of the sheet through the pivot table writer, related to
     * the definition of its cache, and adds the parts to the sheet's relationships.
     */
    private void writePivotTables(SheetImpl sheet, RecordWriter rw, Relationships sheetRels) throws IOException, XlsException {
        for (int i = 0; i < sheet.getPivotRangeCount(); i++) {
            PivotTable2 pivot = sheet.getPivotRange(i);
            String part = nextPivotTableName(true);
            rw.setOutputStream(packageStore.createPart(part, "application/vnd.ms-excel.pivotTable"));
            new PivotTableWriter(this).writeBinary(this, pivot, rw);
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
     * Writes the drawing part of the sheet with the charts, pictures and shapes it anchors (all but
     * the comments and check boxes) through the drawing writer, adds it to the sheet's relationships
     * and names it in the sheet (550).
     */
    private void writeDrawing(SheetImpl sheet, RecordWriter rw, Relationships sheetRels) throws IOException, XlsException {
        ShapeGroup shapes = sheet.getDrawingContainer();
        boolean hasDrawing = false;
        for (int i = 0; i < shapes.size() && !hasDrawing; i++) {
            Shape shape = shapes.get(i);
            hasDrawing = !shape.isDeleted() && !(shape instanceof ThreadedCommentThread && shape.shapeType == 4)
                    && !(shape instanceof CheckBoxObject);
        }
        if (!hasDrawing) {
            return;
        }
        String drawingPath = nextDrawingName();
        partWriter.saveSheet(packageStore, sheet);
        begin(rw, 550);
        rw.writeUnicodeString(sheetRels.add(new Relationship("/" + drawingPath, REL_NS + "/drawing")));
        rw.flushBuffer();
    }

    /**
     * Writes the comments part of the sheet through the comments writer and the VML drawing that
     * holds the comments' note shapes and the sheet's form controls, adds both to the sheet's
     * relationships and names the drawing in the sheet (551), where the reader takes the comments
     * and the controls from.
     */
    private void writeComments(SheetImpl sheet, RecordWriter rw, Relationships sheetRels) throws IOException, XlsException {
        ShapeGroup shapes = sheet.getDrawingContainer();
        boolean hasComments = false;
        for (int i = 0; i < shapes.size() && !hasComments; i++) {
            Shape shape = shapes.get(i);
            hasComments = shape instanceof ThreadedCommentThread && shape.shapeType == 4;
        }
        if (!hasComments && partWriter.countShapes(sheet) == 0) {
            return;
        }
        if (hasComments) {
            String commentsPath = nextCommentName(true);
            new CommentsWriter().writeCommentsBiff(packageStore, sheet, commentsPath, new RecordWriter(workbook, this),
                    new ArrayList<ThreadedCommentThread>());
            sheetRels.add(new Relationship("/" + commentsPath, REL_NS + "/comments"));
        }
        String vmlPath = nextVmlDrawingName();
        partWriter.writeVmlDrawing(packageStore, sheet, vmlPath);
        begin(rw, 551);
        rw.writeUnicodeString(sheetRels.add(new Relationship("/" + vmlPath, REL_NS + "/vmlDrawing")));
        rw.flushBuffer();
    }

    /**
     * Writes a part for each table of the sheet through the table writer, adds the parts to the
     * sheet's relationships and names them in the sheet's list of table parts (660, 661, 662).
     */
    private void writeTables(SheetImpl sheet, RecordWriter rw, Relationships sheetRels) throws IOException, XlsException {
        StyleSheet tables = sheet.getTables();
        if (tables == null || tables.size() == 0) {
            return;
        }
        begin(rw, 660);
        rw.writeInt(tables.size());
        rw.flushBuffer();
        for (int i = 0; i < tables.size(); i++) {
            String part = nextTableName(true);
            new TableWriter().writeTableBinary(this, packageStore, sheet, tables.getTable(i), part,
                    new RecordWriter(workbook, this));
            begin(rw, 661);
            rw.writeUnicodeString(sheetRels.add(new Relationship("/" + part, REL_NS + "/table")));
            rw.flushBuffer();
        }
        begin(rw, 662);
        rw.flushBuffer();
    }

    private void writeRelationshipsPart(String name, Relationships rels) throws IOException {
        StringWriter sw = new StringWriter();
        writeRelationships(sw, rels);
        packageStore.createPart(name).write(sw.toString().getBytes("UTF-8"));
    }

    private static void begin(RecordWriter rw, int type) {
        rw.setRecordType(type);
    }

    /**
     * Writes the part of a chart sheet: the drawing that holds its chart over the whole sheet,
     * written by the drawing writer and named in the sheet (550).
     */
    private void writeChartSheet(SheetImpl sheet, RecordWriter rw, Relationships sheetRels) throws IOException, XlsException {
        String drawingPath = nextDrawingName();
        partWriter.saveSheetWithRels(packageStore, sheet);
        begin(rw, 129);
        rw.flushBuffer();
        begin(rw, 550);
        rw.writeUnicodeString(sheetRels.add(new Relationship("/" + drawingPath, REL_NS + "/drawing")));
        rw.flushBuffer();
        begin(rw, 130);
        rw.flushBuffer();
    }

    private void writeSheet(SheetImpl sheet, RecordWriter rw, Relationships sheetRels) throws IOException, XlsException {
        int firstRow = Math.max(sheet.getFirstRowIndex(), 0);
        int lastRow = Math.max(sheet.getLastRowIndex(), 0);
        int firstCol = Integer.MAX_VALUE;
        int lastCol = 0;
        for (int row = firstRow; row <= lastRow; row++) {
            CellRow cells = sheet.getRow(row);
            if (cells != null && cells.getLastIndex() >= 0) {
                firstCol = Math.min(firstCol, cells.getMinIndex());
                lastCol = Math.max(lastCol, cells.getLastIndex());
            }
        }
        if (firstCol == Integer.MAX_VALUE) {
            firstCol = 0;
        }
        begin(rw, 129);
        rw.flushBuffer();
        // the sheet's properties, as the XLSX writer writes them: where the summary rows and columns
        // of outlines stand (a clear 0x40 or 0x80 puts them before their details), fit to page and
        // the tab colour
        RgbColor tabColor = sheet.getPrintSettings();
        boolean hasTabColor = tabColor != null && (tabColor.getIndex() != 0 || !tabColor.isIndexed());
        boolean fitToPage = sheet.getPrintInfo().isFitToPage();
        boolean summaryRowsBefore = sheet.isRowOutlineSummaryBeforeDetail();
        boolean summaryColsBefore = sheet.isColOutlineSummaryBeforeDetail();
        if (hasTabColor || fitToPage || summaryRowsBefore || summaryColsBefore) {
            begin(rw, 147);
            rw.writeShort((short) ((summaryRowsBefore ? 0 : 0x40) | (summaryColsBefore ? 0 : 0x80)
                    | (fitToPage ? 0x100 : 0)));
            rw.writeByte((byte) 0);
            writeColor(rw, hasTabColor ? tabColor : null);
            rw.writeInt(0);
            rw.writeInt(0);
            rw.writeString(sheet.getCodeName());
            rw.flushBuffer();
        }
        begin(rw, 148);
        rw.writeInt(firstRow);
        rw.writeInt(lastRow);
        rw.writeInt(firstCol);
        rw.writeInt(lastCol);
        rw.flushBuffer();
        writeSheetView(sheet, rw);
        begin(rw, 485);
        rw.writeInt(sheet.getDefaultColWidth());
        rw.writeShort((short) (sheet.getDefaultColWidth() / 256));
        rw.writeShort((short) sheet.getDefaultRowHeight());
        // the reader takes a clear first bit as a default row height set by the user
        rw.writeShort((short) (sheet.rowInfo.customDefault ? 0 : 1));
        rw.writeByte((byte) sheet.rowInfo.level);
        rw.writeByte((byte) sheet.colInfo.level);
        rw.flushBuffer();
        boolean colInfos = false;
        for (RowInfo run = sheet.colInfo.first; run != null; run = run.next) {
            if (!RichTextWriter.isDefault(run)) {
                if (!colInfos) {
                    begin(rw, 390);
                    rw.flushBuffer();
                    colInfos = true;
                }
                begin(rw, 60);
                rw.writeInt(run.firstIndex);
                rw.writeInt(run.lastIndex);
                rw.writeInt(run.height);
                rw.writeInt(styleIndex(run.style));
                rw.writeShort((short) ((run.hidden ? 0x0001 : 0) | (run.customHeight ? 0x0002 : 0)
                        | (run.outlineLevel << 8) | (run.collapsed ? 0x1000 : 0)));
                rw.flushBuffer();
            }
        }
        if (colInfos) {
            begin(rw, 391);
            rw.flushBuffer();
        }
        begin(rw, 145);
        rw.flushBuffer();
        int lastSetting = RichTextWriter.lastRowSetting(sheet);
        RowInfo run = sheet.rowInfo.first;
        for (int row = 0; row <= Math.max(lastRow, lastSetting); row++) {
            CellRow cells = row >= firstRow && row <= lastRow ? sheet.getRow(row) : null;
            boolean hasCells = cells != null && cells.getLastIndex() >= 0;
            while (run.lastIndex < row) {
                run = run.next;
            }
            if (!hasCells && RichTextWriter.isDefault(run)) {
                continue;
            }
            begin(rw, 0);
            rw.writeInt(row);
            rw.writeInt(styleIndex(run.style));
            rw.writeShort((short) run.height);
            rw.writeByte((byte) 0);
            rw.writeByte((byte) (run.outlineLevel | (run.collapsed ? 0x08 : 0) | (run.hidden ? 0x10 : 0)
                    | (run.customHeight ? 0x20 : 0) | (run.style != null ? 0x40 : 0)));
            rw.writeByte((byte) 0);
            if (!hasCells) {
                rw.writeInt(0);
                rw.flushBuffer();
                continue;
            }
            rw.writeInt(1);
            rw.writeInt(cells.getMinIndex());
            rw.writeInt(cells.getLastIndex());
            rw.flushBuffer();
            for (int col = cells.getMinIndex(); col <= cells.getLastIndex(); col++) {
                CellRecord cell = cells.getCell(col);
                if (cell != null) {
                    writeCell(rw, row, col, cell);
                }
            }
        }
        begin(rw, 146);
        rw.flushBuffer();
        if (sheet.isProtected()) {
            // the password key, the protection and each action as the reader takes it: 1 where allowed
            SheetImpl.SheetFlags flags = sheet.createFormatter();
            boolean[] allowed = {flags.isObjects(), flags.isScenarios(), flags.isFormatCells(),
                    flags.isFormatColumns(), flags.isFormatRows(), flags.isInsertColumns(), flags.isInsertRows(),
                    flags.isInsertHyperlinks(), flags.isDeleteColumns(), flags.isDeleteRows(),
                    flags.isSelectLockedCells(), flags.isSort(), flags.isAutoFilter(), flags.isPivotTables(),
                    flags.isSelectUnlockedCells()};
            begin(rw, 535);
            rw.writeShort(flags.getPasswordHash());
            rw.writeInt(1);
            for (boolean allow : allowed) {
                rw.writeInt(allow ? 1 : 0);
            }
            rw.flushBuffer();
        }

        RowGroup filter = sheet.getFormatInfo();
        if (filter != null && filter.getRange() != null) {
            writeTableFilter(filter, rw, true);
        }

        RangeList merged = sheet.getMergedAreas();
        if (merged != null && merged.size() > 0) {
            begin(rw, 177);
            rw.writeInt(merged.size());
            rw.flushBuffer();
            for (int i = 0; i < merged.size(); i++) {
                CellRange3 range = merged.get(i);
                begin(rw, 176);
                rw.writeInt(range.getFirstRow());
                rw.writeInt(range.getLastRow());
                rw.writeInt(range.getFirstCol());
                rw.writeInt(range.getLastCol());
                rw.flushBuffer();
            }
            begin(rw, 178);
            rw.flushBuffer();
        }
        writeConditionalFormats(sheet, rw);
        writeDataValidations(sheet, rw);
        writeHyperlinks(sheet, rw, sheetRels);
        writePageSetup(sheet.getPrintInfo(), rw);
        writeDrawing(sheet, rw, sheetRels);
        writeComments(sheet, rw, sheetRels);
        writeTables(sheet, rw, sheetRels);
        begin(rw, 130);
        rw.flushBuffer();
    }

    /**
     * Writes the validations of the sheet as the reader reads them: the list (573), each validation
     * with its switches, ranges, texts and formulas read for its first cell (64), and the list's end
     * (574).
     */
    private void writeDataValidations(SheetImpl sheet, RecordWriter rw) throws IOException, XlsException {
        List<ConditionalFormat> validations = new ArrayList<ConditionalFormat>();
        for (int i = 0; i < sheet.getMergeCount(); i++) {
            if (sheet.getMerge(i) != null && sheet.getMerge(i).getRangeCount() > 0) {
                validations.add(sheet.getMerge(i));
            }
        }
        if (validations.isEmpty()) {
            return;
        }
        begin(rw, 573);
        rw.writeShort((short) 0);
        rw.writeInt(0);
        rw.writeInt(0);
        rw.writeInt(0);
        rw.writeInt(validations.size());
        rw.flushBuffer();
        for (ConditionalFormat validation : validations) {
            CellRange2 first = validation.getRangeAt(0);
            begin(rw, 64);
            rw.writeInt(validation.getType() | validation.getErrorStyle() << 4 | (validation.allowBlank ? 0x0100 : 0)
                    | (validation.showDropDown ? 0x0200 : 0) | (validation.showInputMessage ? 0x00040000 : 0)
                    | (validation.showErrorMessage ? 0x00080000 : 0) | validation.getOperator() << 20);
            rw.writeInt(validation.getRangeCount());
            for (int i = 0; i < validation.getRangeCount(); i++) {
                CellRange2 range = validation.getRangeAt(i);
                rw.writeInt(range.getFirstRow());
                rw.writeInt(range.getLastRow());
                rw.writeInt(range.getFirstCol());
                rw.writeInt(range.getLastCol());
            }
            for (String text : new String[] {validation.getErrorTitle(), validation.getErrorMessage(),
                    validation.getInputTitle(), validation.getInputMessage()}) {
                rw.writeUnicodeString(text == null ? "" : text);
            }
            for (String text : new String[] {validation.getFormula1(0, 0), validation.getFormula2(0, 0)}) {
                DrawObject formula = text == null || text.length() == 0 ? null
                        : workbook.calcEngine().compileText(text, workbook, null, first.getFirstRow(),
                                first.getFirstCol(), 1085440, null, workbook.getContext().configFor(536870912));
                rw.writeInt(rw.encodeFormula(formula, first.getFirstRow(), first.getFirstCol(), 8192));
                rw.finishPending();
            }
            rw.flushBuffer();
        }
        begin(rw, 574);
        rw.flushBuffer();
    }

    /**
     * Writes a record for each hyperlink of the sheet as the XLSX writer writes it (494): a link into
     * the workbook takes its location, any other link an external relationship to its address.
     */
    private void writeHyperlinks(SheetImpl sheet, RecordWriter rw, Relationships sheetRels) throws IOException {
        for (int i = 0; i < sheet.getHyperlinkCount(); i++) {
            LinkData link = sheet.getHyperlink(i);
            CellRange2 area = link.getArea();
            String address = link.getAddress() == null ? "" : link.getAddress();
            begin(rw, 494);
            rw.writeInt(area.getFirstRow());
            rw.writeInt(area.getLastRow());
            rw.writeInt(area.getFirstCol());
            rw.writeInt(area.getLastCol());
            if (link.getType() == 0) {
                rw.writeString(null);
                rw.writeUnicodeString(address);
            } else {
                String target = link.getType() == 3 && !address.startsWith("file:") ? "file:///" + address : address;
                rw.writeString(sheetRels.add(new Relationship(target.replace(" ", "%20"), REL_NS + "/hyperlink", true)));
                rw.writeUnicodeString("");
            }
            rw.writeUnicodeString(link.getToolTip() == null ? "" : link.getToolTip());
            rw.writeUnicodeString(link.getDisplayText() == null ? "" : link.getDisplayText());
            rw.flushBuffer();
        }
    }

    /**
     * Writes the page setup of the sheet as the XLSX writer writes it, in the records the reader
     * reads it from: the print options (477), the page margins (476), the page setup (478) with its
     * paper, scale, resolutions, copies, first page, pages to fit and switches, the header and
     * footer of the odd pages (479, closed by 480), and the manual row and column breaks.
     */
    private static void writePageSetup(PrintInfo print, RecordWriter rw) throws IOException {
        begin(rw, 477);
        rw.writeShort((short) ((print.isCenteredHorizontally() ? 0x1 : 0) | (print.isCenteredVertically() ? 0x2 : 0)
                | (print.isRowColHeadings() ? 0x4 : 0) | (print.isGridlines() ? 0x8 : 0)));
        rw.flushBuffer();
        begin(rw, 476);
        rw.writeDouble(print.getLeftMargin());
        rw.writeDouble(print.getRightMargin());
        rw.writeDouble(print.getTopMargin());
        rw.writeDouble(print.getBottomMargin());
        rw.writeDouble(print.getHeaderMargin());
        rw.writeDouble(print.getFooterMargin());
        rw.flushBuffer();
        begin(rw, 478);
        rw.writeInt(print.getPaperSize());
        rw.writeInt((int) print.getScale());
        rw.writeInt(print.horizontalDpi);
        rw.writeInt(print.verticalDpi);
        rw.writeInt(print.getCopies());
        rw.writeInt(print.getFirstPageNumber());
        rw.writeInt(print.getFitWidth());
        rw.writeInt(print.getFitHeight());
        rw.writeShort((short) ((print.getOrder() == 1 ? 0x1 : 0) | (print.isLandscape() ? 0x2 : 0)
                | (print.isBlackAndWhite() ? 0x8 : 0) | (print.isDraft() ? 0x10 : 0) | (print.isAutoFirstPage() ? 0 : 0x80)));
        rw.writeString(null);
        rw.flushBuffer();
        PrintInfo.HeaderFooter headerFooter = print.getHeaderFooter();
        begin(rw, 479);
        rw.writeShort((short) ((headerFooter.scaleWithDoc ? 0x4 : 0) | (headerFooter.alignWithMargin ? 0x8 : 0)));
        rw.writeString(print.getHeaderText());
        rw.writeString(print.getFooterText());
        for (int i = 0; i < 4; i++) {
            rw.writeString(null);
        }
        rw.flushBuffer();
        begin(rw, 480);
        rw.flushBuffer();
        writeBreaks(print.getRowBreaks(), 392, 16383, rw);
        writeBreaks(print.getColBreaks(), 394, 1048575, rw);
    }

    /**
     * Writes the manual breaks of a list as the reader reads them: their count (392 for rows, 394
     * for columns), each break (396) with the first row or column of its page, the span from 0 to
     * the last given and its manual switch, and the end of the list (393 or 395).
     */
    private static void writeBreaks(IntBreakList breaks, int type, int last, RecordWriter rw) throws IOException {
        int count = breaks.getSize();
        if (count == 0) {
            return;
        }
        begin(rw, type);
        rw.writeInt(count);
        rw.writeInt(count);
        rw.flushBuffer();
        for (int i = 0; i < count; i++) {
            begin(rw, 396);
            rw.writeInt(breaks.getValues()[i]);
            rw.writeInt(0);
            rw.writeInt(last);
            rw.writeInt(1);
            rw.writeInt(0);
            rw.flushBuffer();
        }
        begin(rw, type + 1);
        rw.flushBuffer();
    }

    /**
     * Writes the view of the sheet that the book's first window shows, as the XLSX writer writes it:
     * its display switches, first row and column shown and zooms (137 in 133), its split or frozen
     * panes (151) and the selection with the active cell in the active pane (152).
     */
    private void writeSheetView(SheetImpl sheet, RecordWriter rw) throws IOException {
        WorkbookViewInfo shown = shownView();
        SheetViewInfo view = sheet.getCellEntry(shown);
        if (view == null) {
            view = sheet.getDefaultView();
        }
        boolean headings = view.isHeadingsShown() && (sheet.rowHeader.visible || sheet.colHeader.visible);
        boolean outlines = view.outlineBar == null || view.outlineBar.getOptions().isOutlineVisible();
        boolean selected = view.isSelected() || sheet.getSheetNumber() == shown.getActiveSheetIndex();
        begin(rw, 133);
        rw.flushBuffer();
        begin(rw, 137);
        rw.writeShort((short) ((view.isShowFormulas() ? 0x0002 : 0) | (view.isGridlinesShown() ? 0x0004 : 0)
                | (headings ? 0x0008 : 0) | (view.isShowZeros() ? 0x0010 : 0) | (view.isRightToLeft() ? 0x0020 : 0)
                | (selected ? 0x0040 : 0) | (outlines ? 0x0100 : 0) | 0x0200));
        rw.writeInt(view.getViewType());
        rw.writeInt(view.getTopRow(3));
        rw.writeInt(view.getLeftColumn(3));
        rw.writeInt(64);
        rw.writeShort((short) view.getZoom());
        rw.writeShort((short) 0);
        rw.writeShort(view.getNormalZoom());
        rw.writeShort(view.getPageZoom());
        rw.writeInt(0);
        rw.flushBuffer();
        int activePane = 3;
        if (view.hasPanes()) {
            boolean frozen = view.isFrozen() || view.isFrozenNoSplit();
            // frozen panes are active in the pane that scrolls, the bottom-right one where rows and
            // columns are frozen
            activePane = !frozen ? view.getActivePane() : !view.hasRowSplit() ? 1 : !view.hasColumnSplit() ? 2 : 0;
            begin(rw, 151);
            rw.writeDouble(frozen ? view.getSplitColumn() - view.getLeftColumn(3) : view.getSplitPosition().x);
            rw.writeDouble(frozen ? view.getSplitRow() - view.getTopRow(3) : view.getSplitPosition().y);
            rw.writeInt(view.getTopRow(0));
            rw.writeInt(view.getLeftColumn(0));
            rw.writeInt(activePane);
            rw.writeByte((byte) ((frozen ? 0x01 : 0) | (view.isFrozenNoSplit() ? 0x02 : 0)));
            rw.flushBuffer();
        }
        DisplayOptions selection = view.getDisplayOptions();
        if (selection != null && selection.size() > 0) {
            // the active cell and the index of its range, the first one, as the XLSX writer leaves it
            begin(rw, 152);
            rw.writeInt(activePane);
            rw.writeInt(selection.getActiveCell().row);
            rw.writeInt(selection.getActiveCell().col);
            rw.writeInt(0);
            rw.writeInt(selection.size());
            for (int i = 0; i < selection.size(); i++) {
                CellRange2 range = selection.get(i);
                rw.writeInt(range.getFirstRow());
                rw.writeInt(range.getLastRow());
                rw.writeInt(range.getFirstCol());
                rw.writeInt(range.getLastCol());
            }
            rw.flushBuffer();
        }
        begin(rw, 138);
        rw.flushBuffer();
        begin(rw, 134);
        rw.flushBuffer();
    }

    /**
     * Writes each list of cell value, formula, colour scale and data bar rules of the sheet as the
     * reader reads it: the list with its ranges (461), each rule with its differential format and
     * formulas (463), its colour scale or data bar, and its end (464), and the list's end (462).
     */
    private void writeConditionalFormats(SheetImpl sheet, RecordWriter rw) throws IOException, XlsException {
        int priority = 1;
        for (int i = 0; i < sheet.countRows(); i++) {
            MergeList list = sheet.findListener(i);
            List<CellFormat> rules = new ArrayList<CellFormat>();
            for (int j = 0; j < list.getRuleCount(); j++) {
                if (list.getRule(j).getType() >= 1 && list.getRule(j).getType() <= 4) {
                    rules.add(list.getRule(j));
                }
            }
            if (list.getRangeCount() == 0 || rules.isEmpty()) {
                continue;
            }
            CellRange2 first = list.getRange(0);
            begin(rw, 461);
            rw.writeInt(rules.size());
            rw.writeInt(list.pivot ? 1 : 0);
            rw.writeInt(list.getRangeCount());
            for (int j = 0; j < list.getRangeCount(); j++) {
                CellRange2 range = list.getRange(j);
                rw.writeInt(range.getFirstRow());
                rw.writeInt(range.getLastRow());
                rw.writeInt(range.getFirstCol());
                rw.writeInt(range.getLastCol());
            }
            rw.flushBuffer();
            for (CellFormat rule : rules) {
                FormatProperties dxf = new FormatProperties(sheet);
                if (rule.getStyle() != null) {
                    dxf.fromXfRecord(rule.getStyle());
                }
                CellFormat.Operand[] operands = {rule.operand1, rule.operand2};
                begin(rw, 463);
                rw.writeInt(rule.getType());
                rw.writeInt(rule.getType() == 2 ? 1 : rule.getType() == 3 ? 2 : rule.getType() == 4 ? 3 : 0);
                rw.writeInt(dxf.equals(new FormatProperties(sheet)) ? -1 : internKey(dxf));
                rw.writeInt(rule.priority > 0 ? rule.priority : priority);
                priority++;
                rw.writeInt(rule.getOperator());
                rw.writeDouble(0);
                rw.writeShort((short) (rule.stopIfTrue ? 0x0002 : 0));
                for (CellFormat.Operand operand : operands) {
                    rw.writeInt(operand.text != null || operand.formula != null ? 1 : 0);
                }
                rw.writeInt(0);
                rw.writeString(null);
                for (CellFormat.Operand operand : operands) {
                    // the references as the text gives them, not bound to the rule's sheet: the reader
                    // reads them into that sheet
                    ArrayFormula formula = operand.text == null ? operand.formula
                            : (ArrayFormula) workbook.calcEngine().compileText(operand.text, workbook, null,
                                    operand.row, operand.col, 1085440, null,
                                    workbook.getContext().configFor(536870912));
                    if (formula != null) {
                        rw.writeInt(rw.encodeFormula(formula, first.getFirstRow(), first.getFirstCol(), 0));
                        rw.finishPending();
                    }
                }
                rw.flushBuffer();
                if (rule.getType() == 3) {
                    writeColorScale(rw, rule.getColorScale());
                } else if (rule.getType() == 4) {
                    writeDataBar(rw, rule.dataBar);
                }
                begin(rw, 464);
                rw.flushBuffer();
            }
            begin(rw, 462);
            rw.flushBuffer();
        }
    }

    /**
     * Writes the colour scale of a rule: its start (469), the threshold of each stop (471), the
     * colour of each stop (564) and its end (470).
     */
    private void writeColorScale(RecordWriter rw, ColorScale scale) throws IOException, XlsException {
        begin(rw, 469);
        rw.flushBuffer();
        for (Object criterion : scale.getRules()) {
            writeThreshold(rw, (ConditionValue) criterion);
        }
        for (Object criterion : scale.getRules()) {
            begin(rw, 564);
            writeColor(rw, ((ColorScaleCriterion) criterion).getColors());
            rw.flushBuffer();
        }
        begin(rw, 470);
        rw.flushBuffer();
    }

    /**
     * Writes the data bar of a rule: its bar lengths and whether the value shows (467), the
     * thresholds it runs between (the range's minimum and maximum where none is set), its colour
     * (564) and its end (468).
     */
    private void writeDataBar(RecordWriter rw, DataBar bar) throws IOException, XlsException {
        begin(rw, 467);
        rw.writeByte((byte) bar.getMinLength());
        rw.writeByte((byte) bar.getMaxLength());
        rw.writeByte((byte) (bar.isShowValue() ? 1 : 0));
        rw.flushBuffer();
        writeThreshold(rw, bar.getMinCriterion() != null ? bar.getMinCriterion()
                : new ConditionValue(ThresholdType.min, null));
        writeThreshold(rw, bar.getMaxCriterion() != null ? bar.getMaxCriterion()
                : new ConditionValue(ThresholdType.max, null));
        begin(rw, 564);
        writeColor(rw, new RgbColor(bar.getColor() != null ? bar.getColor().getRGB()
                : RichTextWriter.DEFAULT_BAR_COLOR, 0));
        rw.flushBuffer();
        begin(rw, 468);
        rw.flushBuffer();
    }

    /**
     * Writes a threshold (471): its kind, by its code (the kinds in their order from 1), its
     * number, 1 where a value must reach it rather than exceed it, and the formula of a formula
     * threshold.
     */
    private void writeThreshold(RecordWriter rw, ConditionValue threshold) throws IOException, XlsException {
        ThresholdType kind = threshold.getType() != null ? threshold.getType() : ThresholdType.num;
        String value = threshold.getValue();
        double number = 0;
        if (value != null && kind != ThresholdType.min && kind != ThresholdType.max && kind != ThresholdType.formula) {
            try {
                number = Double.parseDouble(value);
            } catch (NumberFormatException e) {
                // a number threshold given as a formula keeps 0
            }
        }
        begin(rw, 471);
        rw.writeInt(kind.ordinal() + 1);
        rw.writeDouble(number);
        rw.writeInt(0);
        rw.writeInt(threshold.compareOperator == ConditionValue.ComparisonOperator.GreaterThan ? 0 : 1);
        ArrayFormula formula = kind == ThresholdType.formula && value != null
                ? (ArrayFormula) workbook.calcEngine().compileText(value.startsWith("=") ? value.substring(1) : value,
                        workbook, null, 0, 0, 1085440, null, workbook.getContext().configFor(536870912))
                : null;
        rw.writeInt(rw.encodeFormula(formula, 0, 0, 0));
        rw.finishPending();
        rw.flushBuffer();
    }

    /**
     * Writes one cell record: the value cell records 1 to 6, or for a formula the records 8 to 11
     * with the value last calculated and the formula tokens, and after the first cell of an array
     * formula the array's record (426).
     */
    private void writeCell(RecordWriter rw, int row, int col, CellRecord cell) throws IOException {
        int style = styleIndex(cell.getStyle());
        DrawObject formula = cell.isFormula() ? cell.getOwner() : null;
        int type;
        if (cell.isNumber()) {
            type = formula != null ? 9 : 5;
        } else if (cell.isString()) {
            type = formula != null ? 8 : 6;
        } else if (cell.isBoolean()) {
            type = formula != null ? 10 : 4;
        } else if (cell.isError()) {
            type = formula != null ? 11 : 3;
        } else if (formula != null) {
            type = 9;
        } else if (style != 0) {
            type = 1;
        } else {
            return;
        }
        begin(rw, type);
        rw.writeInt(col);
        rw.writeInt(style & 0xFFFFFF);
        switch (type) {
        case 5:
        case 9:
            rw.writeDouble(cell.isNumber() ? cell.getNumber() : 0);
            break;
        case 6:
        case 8:
            rw.writeUnicodeString(cell.text != null ? cell.text : "");
            break;
        case 4:
        case 10:
            rw.writeByte((byte) (cell.getBoolean() ? 1 : 0));
            break;
        case 3:
        case 11:
            rw.writeByte(CellRecord.toFileCode(cell.getErrorCode()));
            break;
        default:
            break;
        }
        ArrayFormula array = cell.getArrayFormula();
        if (array != null) {
            // each cell of an array formula points at the array's first cell, whose record is
            // followed by the formula over the array's range (426)
            rw.writeShort((short) 0);
            rw.writeInt(9);
            rw.writeByte((byte) 1);
            rw.writeInt(array.getX1());
            rw.writeInt(array.getX2());
            rw.writeInt(0);
        } else if (formula != null) {
            rw.writeShort((short) 0);
            int length = rw.encodeFormula(formula, row, col, 8192);
            rw.writeInt(length);
            rw.finishPending();
        }
        rw.flushBuffer();
        if (array != null && array.getX1() == row && array.getX2() == col) {
            begin(rw, 426);
            rw.writeInt(row);
            rw.writeInt(array.getY1());
            rw.writeInt(col);
            rw.writeInt(array.getY2());
            rw.writeByte((byte) 0);
            rw.writeInt(rw.encodeFormula(array, row, col, 24576));
            rw.finishPending();
            rw.flushBuffer();
        }
    }

    private int styleIndex(CellData style) {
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

    private void writeStyles(RecordWriter rw) throws IOException {
        Workbook book = this.workbook;
        List<FontFormat> fonts = new ArrayList<FontFormat>();
        Map<FontFormat, Integer> fontIndexes = new IdentityHashMap<FontFormat, Integer>();
        FontFormat defaultFont = book.getFontAt(0);
        if (defaultFont != null) {
            fonts.add(defaultFont);
            fontIndexes.put(defaultFont, 0);
        }
        List<String> fillKeys = new ArrayList<String>();
        List<CellData> fills = new ArrayList<CellData>();
        fillKeys.add("0");
        fills.add(null);
        fillKeys.add("17");
        fills.add(null);
        List<BorderSpec> borders = new ArrayList<BorderSpec>();
        borders.add(new BorderSpec());
        Map<Integer, NumberFormatCode> formats = new TreeMap<Integer, NumberFormatCode>();
        int[][] xfIds = new int[xfs.size()][4];
        for (int i = 0; i < xfs.size(); i++) {
            CellData xf = xfs.get(i);
            int numFmtId = 0;
            if (xf.styleRef != null) {
                numFmtId = Math.max(book.getStyleIndexOf(xf.styleRef), 0);
                int builtIn = book.getContext().getProfile().builtinFormats.length;
                if (numFmtId >= builtIn) {
                    numFmtId += 164 - builtIn;
                    formats.put(numFmtId, xf.styleRef);
                }
            }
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
            String fillKey = xf.pattern <= 0 ? "0" : xf.pattern + "/" + colorKey(xf.foreground) + "/" + colorKey(xf.background);
            int fillId = fillKeys.indexOf(fillKey);
            if (fillId < 0) {
                fillId = fillKeys.size();
                fillKeys.add(fillKey);
                fills.add(xf);
            }
            int borderId = -1;
            for (int b = 0; b < borders.size(); b++) {
                if (borders.get(b).sameAs(xf.data)) {
                    borderId = b;
                    break;
                }
            }
            if (borderId < 0) {
                borderId = borders.size();
                borders.add(xf.data);
            }
            xfIds[i] = new int[] {numFmtId, fontId, fillId, borderId};
        }

        begin(rw, 278);
        rw.flushBuffer();
        begin(rw, 615);
        rw.writeInt(formats.size());
        rw.flushBuffer();
        for (Map.Entry<Integer, NumberFormatCode> format : formats.entrySet()) {
            TextBuffer code = new TextBuffer();
            format.getValue().formatTo(book.getContext(), book.getContext().configFor(1073741825), code);
            begin(rw, 44);
            rw.writeShort((short) format.getKey().intValue());
            rw.writeUnicodeString(code.toString());
            rw.flushBuffer();
        }
        begin(rw, 616);
        rw.flushBuffer();

        begin(rw, 611);
        rw.writeInt(fonts.size());
        rw.flushBuffer();
        for (FontFormat font : fonts) {
            writeFont(rw, font);
        }
        begin(rw, 612);
        rw.flushBuffer();

        begin(rw, 603);
        rw.writeInt(fills.size());
        rw.flushBuffer();
        for (int i = 0; i < fills.size(); i++) {
            CellData xf = fills.get(i);
            begin(rw, 45);
            rw.writeInt(i == 1 ? 17 : xf == null ? 0 : xf.pattern);
            writeColor(rw, xf == null ? null : xf.foreground);
            writeColor(rw, xf == null ? null : xf.background);
            rw.writeInt(0);
            for (int k = 0; k < 5; k++) {
                rw.writeDouble(0);
            }
            rw.writeInt(0);
            rw.flushBuffer();
        }
        begin(rw, 604);
        rw.flushBuffer();

        begin(rw, 613);
        rw.writeInt(borders.size());
        rw.flushBuffer();
        for (BorderSpec border : borders) {
            begin(rw, 46);
            rw.writeByte((byte) ((border.showDiagonalDown ? 1 : 0) | (border.showDiagonalUp ? 2 : 0)));
            writeBorderLine(rw, border.topStyle, border.topColor);
            writeBorderLine(rw, border.bottomStyle, border.bottomColor);
            writeBorderLine(rw, border.leftStyle, border.leftColor);
            writeBorderLine(rw, border.rightStyle, border.rightColor);
            writeBorderLine(rw, border.diagonalStyle, border.diagonalColor);
            rw.flushBuffer();
        }
        begin(rw, 614);
        rw.flushBuffer();

        begin(rw, 626);
        rw.writeInt(1);
        rw.flushBuffer();
        begin(rw, 47);
        rw.writeShort((short) 0xFFFF);
        for (int k = 0; k < 4; k++) {
            rw.writeShort((short) 0);
        }
        rw.writeByte((byte) 0);
        rw.writeByte((byte) 0);
        rw.writeShort((short) (2 << 3 | 0x1000));
        rw.writeByte((byte) 0);
        rw.writeByte((byte) 0);
        rw.flushBuffer();
        begin(rw, 627);
        rw.flushBuffer();

        begin(rw, 617);
        rw.writeInt(xfs.size());
        rw.flushBuffer();
        for (int i = 0; i < xfs.size(); i++) {
            CellData xf = xfs.get(i);
            begin(rw, 47);
            rw.writeShort((short) 0);
            rw.writeShort((short) xfIds[i][0]);
            rw.writeShort((short) xfIds[i][1]);
            rw.writeShort((short) xfIds[i][2]);
            rw.writeShort((short) xfIds[i][3]);
            rw.writeByte((byte) (xf.rotation == 91 ? 255 : xf.rotation < 0 ? 90 - xf.rotation : xf.rotation));
            rw.writeByte((byte) xf.getIndent());
            int flags = (xf.getHAlign() & 7) | (xf.rowIndex & 7) << 3;
            if (xf.wrapText) {
                flags |= 0x40;
            }
            if (xf.shrinkToFit) {
                flags |= 0x100;
            }
            if (xf.merged) {
                flags |= 0x200;
            }
            flags |= (xf.readingOrder & 3) << 10;
            if (xf.locked) {
                flags |= 0x1000;
            }
            if (xf.flagLo) {
                flags |= 0x2000;
            }
            if (xf.quotePrefix) {
                flags |= 0x8000;
            }
            rw.writeShort((short) flags);
            int applied = (xf.flagT ? 1 : 0) | (xf.flagU ? 2 : 0) | (xf.flagV ? 4 : 0) | (xf.flagW ? 8 : 0)
                    | (xf.flagX ? 16 : 0) | (xf.enabled ? 32 : 0);
            rw.writeByte((byte) applied);
            rw.writeByte((byte) 0);
            rw.flushBuffer();
        }
        begin(rw, 618);
        rw.flushBuffer();

        begin(rw, 619);
        rw.writeInt(1);
        rw.flushBuffer();
        begin(rw, 48);
        rw.writeInt(0);
        rw.writeShort((short) 1);
        rw.writeByte((byte) 0);
        rw.writeByte((byte) 0xFF);
        rw.writeUnicodeString("Normal");
        rw.flushBuffer();
        begin(rw, 620);
        rw.flushBuffer();

        begin(rw, 505);
        rw.writeInt(indexByKey.size());
        rw.flushBuffer();
        for (FormatProperties dxf : indexByKey.keySet()) {
            writeDxf(rw, dxf);
        }
        begin(rw, 506);
        rw.flushBuffer();
        begin(rw, 279);
        rw.flushBuffer();
    }

    /**
     * Writes a differential format, the ones the pivot formats name by index, with the properties
     * that it sets in the way the style reader reads them back: its font, number format, fill and
     * alignment.
     */
    private void writeDxf(RecordWriter rw, FormatProperties dxf) throws IOException {
        begin(rw, 507);
        rw.writeInt(0);
        int countAt = rw.bufferLength;
        rw.writeShort((short) 0);
        int count = 0;
        if (dxf.isFontBold() && dxf.isFontItalic() && dxf.isFontShadow()) {
            count += property(rw, 25, 2);
            rw.writeShort((short) (dxf.isFontOutline() ? 700 : 400));
        }
        if (dxf.isFontBold() && dxf.isFontItalic() && dxf.isFontStrike()) {
            count += property(rw, 28, 1);
            rw.writeByte((byte) (dxf.isFontUnderline() ? 1 : 0));
        }
        if (dxf.isFontBold() && dxf.isFontCondensed()) {
            count += property(rw, 29, 1);
            rw.writeByte((byte) (dxf.isFontExtended() ? 1 : 0));
        }
        if (dxf.isFontBold() && dxf.isFontCharset()) {
            count += property(rw, 26, 2);
            rw.writeShort(dxf.getFontWeight());
        }
        if (dxf.isFontBold() && dxf.isFontKerning()) {
            count += property(rw, 36, 4);
            rw.writeInt(dxf.getFontHeight());
        }
        if (dxf.isFontBold() && dxf.isShrinkFlag() && dxf.getFillColor() != null) {
            count += property(rw, 5, 8);
            writeColor(rw, dxf.getFillColor());
        }
        if (dxf.isFontBold() && dxf.textRotated && dxf.formatName != null) {
            count += property(rw, 24, 2 + 2 * dxf.formatName.length());
            writeText(rw, dxf.formatName);
        }
        if (dxf.isDiagonalBorder() && dxf.getEmbeddedObject() != null) {
            Workbook book = this.workbook;
            TextBuffer code = new TextBuffer();
            dxf.getEmbeddedObject().formatTo(book.getContext(), book.getContext().configFor(1073741825), code);
            count += property(rw, 41, 2);
            rw.writeShort((short) Math.max(book.getStyleIndexOf(book.internFormat(dxf.getEmbeddedObject())), 0));
            count += property(rw, 38, 2 + 2 * code.length());
            writeText(rw, code.toString());
        }
        if (dxf.isBorderRightSet() && dxf.isBorderTopSet()) {
            count += property(rw, 0, 1);
            rw.writeByte(dxf.getFillStyle());
        }
        if (dxf.isBorderRightSet() && dxf.isBorderBottomSet() && dxf.getBorderColor() != null) {
            count += property(rw, dxf.getFillStyle() == 1 ? 2 : 1, 8);
            writeColor(rw, dxf.getBorderColor());
        }
        if (dxf.isBorderRightSet() && dxf.isDiagonalSet() && dxf.getPatternColor() != null) {
            count += property(rw, 2, 8);
            writeColor(rw, dxf.getPatternColor());
        }
        int[][] alignment = {
            {dxf.isShrinkToFit() ? 1 : 0, 15, dxf.getHorizontalAlign()},
            {dxf.isMerged() ? 1 : 0, 16, dxf.getVerticalAlign()},
            {dxf.isCentered() ? 1 : 0, 17, dxf.getRotationAngle()},
            {dxf.isJustified() ? 1 : 0, 20, dxf.isAngled() ? 1 : 0},
            {dxf.isQuotePrefix() ? 1 : 0, 22, dxf.isMirrored() ? 1 : 0},
            {dxf.isLocked() ? 1 : 0, 19, dxf.getIndentLevel()}};
        for (int[] value : alignment) {
            if (dxf.isWrapped() && value[0] != 0) {
                count += property(rw, value[1], 1);
                rw.writeByte((byte) value[2]);
            }
        }
        if (dxf.isWrapped() && dxf.isIndented()) {
            count += property(rw, 18, 2);
            rw.writeShort((short) dxf.getPatternIndex());
        }
        rw.buffer[countAt] = (byte) count;
        rw.buffer[countAt + 1] = (byte) (count >> 8);
        rw.flushBuffer();
    }

    /** Writes the type and the size of a property of a differential format; returns 1. */
    private static int property(RecordWriter rw, int type, int size) {
        rw.writeShort((short) type);
        rw.writeShort((short) (4 + size));
        return 1;
    }

    /** Writes a text as its length in characters and its characters. */
    private static void writeText(RecordWriter rw, String text) {
        rw.writeShort((short) text.length());
        for (int i = 0; i < text.length(); i++) {
            rw.writeShort((short) text.charAt(i));
        }
    }

    private static String colorKey(RgbColor color) {
        if (color == null) {
            return "-";
        }
        if (color instanceof ThemeColor) {
            return "t" + ((ThemeColor) color).getThemeIndex() + ":" + ((ThemeColor) color).getTint();
        }
        return color.isAuto() ? "a" : color.isIndexed() ? "i" + color.getIndex() : "r" + color.getRgb();
    }

    private void writeFont(RecordWriter rw, FontFormat font) throws IOException {
        begin(rw, 43);
        rw.writeShort((short) font.height);
        int grbit = (font.italic ? 0x02 : 0) | (font.strikeout ? 0x08 : 0) | (font.outline ? 0x10 : 0)
                | (font.shadow ? 0x20 : 0) | (font.condense ? 0x40 : 0);
        rw.writeShort((short) grbit);
        rw.writeShort((short) (font.bold ? 700 : 400));
        rw.writeShort((short) (font.escapement == 1 || font.escapement == 2 ? font.escapement : 0));
        rw.writeByte((byte) (font.underline ? (font.underlineStyle != 0 ? font.underlineStyle : 1) : 0));
        rw.writeByte((byte) font.family);
        rw.writeByte((byte) font.charset);
        rw.writeByte((byte) 0);
        writeColor(rw, font.getColor());
        rw.writeByte((byte) 0);
        rw.writeUnicodeString(font.fontName != null ? font.fontName : "Arial");
        rw.flushBuffer();
    }

    /**
     * Writes an 8-byte colour: its kind (automatic, palette index, RGB or theme) with the index,
     * the tint, and the red, green, blue and alpha bytes.
     */
    private static void writeColor(RecordWriter rw, RgbColor color) {
        int kind;
        int index = 0;
        double tint = 0;
        int argb = 0xFF000000;
        if (color == null || color.isAuto()) {
            kind = 0;
        } else if (color instanceof ThemeColor) {
            kind = 3 << 1 | 1;
            index = ((ThemeColor) color).getThemeIndex();
            tint = ((ThemeColor) color).getTint();
            argb = color.getRgb();
        } else if (color.isIndexed()) {
            kind = 1 << 1;
            index = color.getIndex();
        } else {
            kind = 2 << 1 | 1;
            argb = color.getRgb();
        }
        rw.writeByte((byte) kind);
        rw.writeByte((byte) index);
        rw.writeShort((short) Math.round(tint * 32767));
        rw.writeByte((byte) (argb >> 16));
        rw.writeByte((byte) (argb >> 8));
        rw.writeByte((byte) argb);
        rw.writeByte((byte) (argb >>> 24));
    }

    private static void writeBorderLine(RecordWriter rw, int style, RgbColor color) {
        rw.writeByte((byte) Math.max(style, 0));
        rw.writeByte((byte) 0);
        writeColor(rw, color);
    }

    /**
     * Writes an auto filter as records, the ones the binary reader reads back: its range, then for
     * each filter column with criteria the column and its values, its custom criteria or its top
     * ten criterion. sheetFilter tells that the filter is the sheet's own, whose range the sheet
     * keeps; otherwise it is the range the filter was given.
     */
    public void writeTableFilter(RowGroup filter, RecordWriter rw, boolean sheetFilter) throws IOException {
        CellRange2 range = sheetFilter ? filter.getRange() : filter.getSavedRange();
        begin(rw, 161);
        rw.writeInt(range != null ? range.getFirstRow() : 0);
        rw.writeInt(range != null ? range.getLastRow() : 0);
        rw.writeInt(range != null ? range.getFirstCol() : 0);
        rw.writeInt(range != null ? range.getLastCol() : 0);
        rw.flushBuffer();
        int count = filter.getRowCount();
        for (int i = 0; i < count; i++) {
            AutoFilter2 column = filter.getRow(i);
            if (column.hasNoConditions() && !column.dirtyFlag) {
                continue;
            }
            begin(rw, 163);
            rw.writeInt(column.selectedIndex >= 0 ? column.selectedIndex : i);
            rw.writeShort((short) ((column.dirtyFlag ? 1 : 0) | (column.autoRecalc ? 2 : 0)));
            rw.flushBuffer();
            if (column.isCustom()) {
                begin(rw, 170);
                rw.writeInt((column.isDescendingFlag() ? 1 : 0) | (column.isPercentFlag() ? 2 : 0));
                rw.writeInt(column.getTopCountValue());
                String threshold = column.getFirstValue();
                rw.writeDouble(threshold != null ? Double.parseDouble(threshold) : 0);
                rw.flushBuffer();
            } else if (column.valueList != null && !column.valueList.isEmpty()) {
                begin(rw, 165);
                rw.writeInt(0);
                rw.writeInt(0);
                rw.flushBuffer();
                for (String value : column.valueList) {
                    begin(rw, 167);
                    rw.writeUnicodeString(value);
                    rw.flushBuffer();
                }
                begin(rw, 166);
                rw.flushBuffer();
            } else if (!column.hasNoConditions()) {
                begin(rw, 172);
                rw.writeInt(column.isAllowed() ? 1 : 0);
                rw.flushBuffer();
                writeCustomFilter(rw, column.getFirstCondition());
                writeCustomFilter(rw, column.getSecondCondition());
                begin(rw, 173);
                rw.flushBuffer();
            }
            begin(rw, 164);
            rw.flushBuffer();
        }
        begin(rw, 162);
        rw.flushBuffer();
    }

    /**
     * Writes one custom criterion: the kind of its value (4 a number, 6 text, 8 a boolean or an
     * error, 12 and 14 the blank criteria), the operator, and the value.
     */
    private static void writeCustomFilter(RecordWriter rw, AutoFilter2.FilterCondition condition) throws IOException {
        if (condition.operator == 0 && condition.operatorCode == 0) {
            return;
        }
        begin(rw, 174);
        int kind = condition.operatorCode == 10 ? 6 : condition.operatorCode;
        rw.writeByte((byte) kind);
        rw.writeByte((byte) condition.operator);
        if (kind == 4) {
            rw.writeDouble(condition.firstValue.getNumber());
        } else {
            boolean error = kind == 8 && condition.firstValue.isError();
            rw.writeByte((byte) (kind == 8 ? (error ? condition.firstValue.getErrorCode()
                    : condition.firstValue.getBoolean() ? 1 : 0) : 0));
            rw.writeByte((byte) 0);
            rw.writeShort((short) 0);
            rw.writeInt(0);
            if (kind == 6) {
                rw.writeUnicodeString(condition.firstValue.isEmpty() ? "" : condition.firstValue.text.toString());
            }
        }
        rw.flushBuffer();
    }

    /**
     * Writes a sort state as records: the sorted range, then a condition for each rule with the
     * range it sorts by and whether it sorts down, by value or by a colour.
     */
    public void writeTableRange(CfContext sort, RecordWriter rw) throws IOException {
        if (sort.range == null) {
            return;
        }
        begin(rw, 530);
        rw.writeShort((short) 0);
        rw.writeInt(sort.range.getFirstRow());
        rw.writeInt(sort.range.getLastRow());
        rw.writeInt(sort.range.getFirstCol());
        rw.writeInt(sort.range.getLastCol());
        rw.flushBuffer();
        int count = sort.ruleSet.ruleCount();
        for (int i = 0; i < count; i++) {
            CfRule rule = sort.ruleSet.getRule(i);
            CellRange2 range = rule.range != null ? rule.range : sort.range;
            int kind = rule.kind != null ? rule.kind.code : 0;
            boolean descending = rule.type == SortType.Descending || rule.type == SortType.OnBottom;
            begin(rw, 532);
            rw.writeShort((short) ((descending ? 1 : 0) | kind << 1));
            rw.writeInt(range.getFirstRow());
            rw.writeInt(range.getLastRow());
            rw.writeInt(range.getFirstCol());
            rw.writeInt(range.getLastCol());
            if (rule.kind == RuleKind.cellColor || rule.kind == RuleKind.fontColor) {
                rw.writeInt(internKey(rule.getFormat()));
                rw.writeInt(0);
            } else {
                rw.writeInt(0);
                rw.writeInt(0);
            }
            rw.writeString(null);
            rw.flushBuffer();
            begin(rw, 533);
            rw.flushBuffer();
        }
        begin(rw, 531);
        rw.flushBuffer();
    }
}
