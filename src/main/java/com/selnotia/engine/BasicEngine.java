package com.selnotia.engine;

import com.selnotia.calc.EngineResult;
import com.selnotia.calc.SheetRefEntry;
import com.selnotia.formula.ExternalReference;
import com.selnotia.formula.Operand;
import com.selnotia.formula.RecalcEngine;
import com.selnotia.layout.FormatterTable;
import com.selnotia.layout.SheetFormatter;
import com.selnotia.spreadsheet.CellRange;
import com.selnotia.spreadsheet.CellRange2;
import com.selnotia.spreadsheet.CellRange3;
import com.selnotia.spreadsheet.ChartRange;
import com.selnotia.spreadsheet.DrawObject;
import com.selnotia.spreadsheet.EvalTask;
import com.selnotia.spreadsheet.FormulaTokens;
import com.selnotia.spreadsheet.FormulaType;
import com.selnotia.spreadsheet.SheetCollection;
import com.selnotia.spreadsheet.SheetImpl;
import com.selnotia.spreadsheet.SheetRef;
import com.selnotia.spreadsheet.Sheet2;
import com.selnotia.ss.BiffException;
import com.selnotia.ss.CellBlock;
import com.selnotia.ss.CellEntry;
import com.selnotia.ss.CellHit;
import com.selnotia.ss.CellSource;
import com.selnotia.ss.FormulaRef;
import com.selnotia.ss.Renderable;
import com.selnotia.ss.SheetContainer;
import com.selnotia.ss.SheetContext;
import com.selnotia.ss.SheetEngine;
import com.selnotia.ss.SheetNode;
import com.selnotia.ss.SheetWriter;
import com.selnotia.ss.StyleKey;
import com.selnotia.ss.Workbook;
import com.selnotia.ss.Worksheet;
import com.selnotia.ss.metrics.SheetMetrics;
import com.selnotia.util.BookHandle;
import com.selnotia.util.CharBuffer;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.EngineContext;
import com.selnotia.util.EvalOptions;
import com.selnotia.util.FormulaInput;
import com.selnotia.util.Mutable;
import com.selnotia.util.MutableCharBuffer;
import com.selnotia.util.NameRef;
import com.selnotia.util.SharedBase;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.ValueBase;
import com.selnotia.util.XlsException;

/**
 * The sheet engine that a sheet container hands its work to. It hands the work on to the formula
 * engine (RecalcEngine) of the engine context of each book: a book stands for the workbook of the
 * same name in that context, a sheet for the sheet of the same number in it; ranges and formulas
 * open into the engine's formulas, and hits evaluate into its results.
 */
public class BasicEngine extends SharedBase implements SheetEngine {
    private final SheetMetrics layout = new SheetMetrics();
    private final FormatterTable formatTable = new FormatterTable();
    private SheetContainer container;
    private BookHandle book;
    private int pauseDepth;
    private boolean recalcPending;

    /**
     * The workbook the engine serves alone, when it was made for one; null for the engine of a
     * sheet container.
     */
    private Workbook document;

    public BasicEngine() {
    }

    /**
     * The engine of one workbook: it works through the workbook's own formula engine.
     */
    public BasicEngine(Workbook document) {
        this.document = document;
    }

    @Override
    protected Mutable newCopy(CopyInfo copyinfo) {
        return new BasicEngine(document);
    }

    @Override
    protected void copyState(Const c, CopyInfo copyinfo) {
        BasicEngine other = (BasicEngine) c;
        pauseDepth = other.pauseDepth;
        recalcPending = other.recalcPending;
    }

    public void attachOwner(SheetContainer newOwner, BookHandle newContainer) {
        container = newOwner;
        book = newContainer;
    }

    public SheetContainer getContainer() {
        return container;
    }

    public BookHandle getBook() {
        return book;
    }

    // ─── the workbooks of the engine ───

    /**
     * The workbook of the book's engine context that has the book's name, or null.
     */
    static Workbook documentOf(Worksheet ws) {
        EngineContext context = ws == null ? null : ws.getBook();
        return context == null ? null : SheetCollection.forContext(context).find(ws.getName());
    }

    /**
     * The sheet of the workbook that the sheet stands for, or null.
     */
    public static SheetImpl sheetOf(SheetContext node) {
        Workbook document = node == null ? null : documentOf(node.getBook());
        if (document == null || node.getSheetNumber() >= document.getSheetCount())
            return null;
        return document.getSheetAt(node.getSheetNumber());
    }

    /**
     * The first book of the container that has an engine context, or null.
     */
    private Worksheet defaultBook() {
        for (int i = 0; container != null && i < container.sheetCount(); i++)
            if (container.sheetAt(i).getBook() != null)
                return container.sheetAt(i);
        return null;
    }

    /**
     * The formula engine of the book's engine context; for a book without one, that of the
     * workbook the engine was made for, else that of the container's books. Null when there is
     * none.
     */
    RecalcEngine engineOf(Worksheet ws) {
        if ((ws == null || ws.getBook() == null) && document != null)
            return document.calcEngine();
        if (ws == null || ws.getBook() == null)
            ws = defaultBook();
        return ws == null ? null : SheetCollection.forContext(ws.getBook()).getFormulaEngine();
    }

    private static CellRange2 rangeOf(CellRange3 range) {
        return new CellRange2(range.getFirstRow(), range.getFirstCol(), range.getLastRow(), range.getLastCol());
    }

    private static BiffException failure(XlsException e) {
        return new BiffException(e.getMessage() != null ? e.getMessage() : BiffException.INVALIDBITS);
    }

    // ─── recalculation ───

    /**
     * Brings the calculation of the book up to date; forWrite recalculates, forUpdate only when
     * the book may have changed.
     */
    public void lockSheet(Worksheet subject, boolean forWrite, boolean forUpdate) throws InterruptedException {
        RecalcEngine engine = engineOf(subject);
        Workbook document = documentOf(subject);
        if (engine != null && document != null)
            engine.refreshBook(document, forWrite, forUpdate);
    }

    /**
     * Recalculates the book; readLock forces every formula, multiLock marks the recalculation as
     * pending.
     */
    public void unlockSheet(Worksheet sheet, boolean readLock, boolean multiLock) throws InterruptedException {
        RecalcEngine engine = engineOf(sheet);
        Workbook document = documentOf(sheet);
        if (engine != null && document != null)
            engine.recalcBook(document, readLock, multiLock);
    }

    public void pauseRecalc() {
        pauseDepth++;
        RecalcEngine engine = engineOf(null);
        if (engine != null)
            engine.ensureReady();
    }

    public void resumeRecalc() {
        if (pauseDepth > 0) pauseDepth--;
        RecalcEngine engine = engineOf(null);
        if (engine != null)
            engine.flushIfNeeded();
    }

    public boolean isRecalcPaused() {
        return pauseDepth > 0;
    }

    /**
     * Runs the pending refresh of the engine; pending runs it even where calculation is off.
     */
    public void setRecalcPending(boolean pending) throws InterruptedException {
        recalcPending = pending;
        RecalcEngine engine = engineOf(null);
        if (engine != null)
            engine.refreshAll(pending);
    }

    public boolean isRecalcPending() {
        return recalcPending;
    }

    /**
     * Drops the calculated state of the book; the engine works it out again in the background.
     */
    public void onSheetChanged(Worksheet subject) {
        RecalcEngine engine = engineOf(subject);
        Workbook document = documentOf(subject);
        if (engine != null && document != null)
            engine.flushBook(document);
    }

    public void beforeRemove(Worksheet ws) {
        RecalcEngine engine = engineOf(ws);
        Workbook document = documentOf(ws);
        if (engine != null && document != null)
            engine.resetBook(document);
    }

    public void afterRemove(Worksheet ws) {
        onSheetChanged(ws);
    }

    /**
     * The engine rebuilds its references before it is used next.
     */
    public void invalidateAll() {
        RecalcEngine engine = engineOf(null);
        if (engine != null)
            engine.markDirty();
    }

    public void flushCache() {
        RecalcEngine engine = engineOf(null);
        if (engine != null)
            engine.markPending();
    }

    public void flushPending() {
        RecalcEngine engine = engineOf(null);
        if (engine != null)
            engine.refreshQuietly();
    }

    /**
     * The references of the formulas are brought up to date before the engine is used next.
     */
    public void notifyChange(FormulaTokens change) {
        invalidateAll();
    }

    public void layoutSheetRange(Worksheet from, int fx, int fy, int w, int h, int x, int y,
                                 Worksheet to, int tox, int toy, int dist, int gap,
                                 int direction, int flags, int blockMax) {
        RecalcEngine engine = engineOf(from);
        Workbook source = documentOf(from);
        Workbook target = documentOf(to);
        if (engine != null && source != null && target != null)
            engine.updateRange(source, fx, fy, w, h, x, y, target, tox, toy, dist, gap, direction, flags, blockMax);
    }

    public void applyIndices(Worksheet changeTarget, int[] cellIndices) {
        RecalcEngine engine = engineOf(changeTarget);
        Workbook document = documentOf(changeTarget);
        if (engine != null && document != null)
            engine.remapRows(document, cellIndices);
    }

    public void applyRange(Worksheet ws, int bits1, int bits2, int bits3) {
        RecalcEngine engine = engineOf(ws);
        Workbook document = documentOf(ws);
        if (engine != null && document != null)
            engine.shiftRows(document, bits1, bits2, bits3);
    }

    /**
     * Binds the formulas of the first book to the sheets of the second, padding giving the sheet
     * of the second for each sheet of the first.
     */
    public void copyBetween(Worksheet from, Worksheet to, SheetContext[] padding) {
        RecalcEngine engine = engineOf(from);
        Workbook source = documentOf(from);
        Workbook target = documentOf(to);
        if (engine == null || source == null || target == null)
            return;
        SheetImpl[] mapping = new SheetImpl[padding.length];
        for (int i = 0; i < padding.length; i++)
            mapping[i] = sheetOf(padding[i]);
        engine.bindSheets(source, target, mapping);
    }

    public void applyPosition(SheetContext node, int builderSeed, int lineNumber) {
        RecalcEngine engine = engineOf(node == null ? null : node.getBook());
        SheetImpl sheet = sheetOf(node);
        if (engine != null && sheet != null)
            engine.recalcCell(sheet, builderSeed, lineNumber);
    }

    // ─── evaluating ───

    private static DrawObject compiledOf(CellHit hit) {
        return hit instanceof EngineHit ? ((EngineHit) hit).getCompiled() : null;
    }

    private static CellRange resultOf(ChartRange result) {
        return result instanceof Operand ? new EngineResult((Operand) result, (Sheet2) null) : null;
    }

    public CellRange createBoundHit(CellHit scratch, SheetContext node, int rowIndex, int offset, boolean format) {
        return createBoundHitEx(scratch, node, rowIndex, offset, format, false);
    }

    /**
     * The result of the formula at row rowIndex, column offset of the sheet; format takes the
     * value from a reference, writable keeps an array whole. Null when the sheet stands for none.
     */
    public CellRange createBoundHitEx(CellHit scratch, SheetContext node, int rowIndex, int offset, boolean format, boolean writable) {
        RecalcEngine engine = engineOf(node == null ? null : node.getBook());
        SheetImpl sheet = sheetOf(node);
        DrawObject compiled = compiledOf(scratch);
        if (engine == null || sheet == null || compiled == null)
            return null;
        return resultOf(engine.evalCell(compiled, sheet, rowIndex, offset, format, writable));
    }

    public CellRange createNamedHit(String name, SheetContext node, int rowIndex, int offset, boolean inclusive, EvalOptions refCursor) throws BiffException {
        RecalcEngine engine = engineOf(node == null ? null : node.getBook());
        SheetImpl sheet = sheetOf(node);
        if (engine == null || sheet == null)
            throw new BiffException(BiffException.INVALIDBITS);
        try {
            return resultOf(engine.parseAndEval(name, sheet, rowIndex, offset, inclusive, engine.ctx.getConfig()));
        } catch (XlsException e) {
            throw failure(e);
        }
    }

    /**
     * The result of the formula at the cell of the task.
     */
    public CellRange createEyHit(CellHit scratch, SheetContext node, EvalTask ref) {
        return createBoundHit(scratch, node, ref.getRow(), ref.getCol(), false);
    }

    public MutableCharBuffer createResult(CellHit hit, Worksheet subject, SheetContext node, int rowCount, int colCount, EvalOptions cursor) {
        return createResultEx(hit, subject, node, rowCount, colCount, cursor, 0, false);
    }

    /**
     * The text of the formula, with its references written for the cell at row rowCount, column
     * colCount of the sheet; maxNext is the number of characters left off the start of the text,
     * singleRow writes the formula without checking it for changes first.
     */
    public MutableCharBuffer createResultEx(CellHit hit, Worksheet subject, SheetContext node, int rowCount,
            int colCount, EvalOptions cursor, int maxNext, boolean singleRow) {
        if (subject == null && node != null)
            subject = node.getBook();
        RecalcEngine engine = engineOf(subject);
        Workbook document = documentOf(subject);
        DrawObject compiled = compiledOf(hit);
        if (engine == null || document == null || compiled == null)
            return null;
        TextBuffer result = engine.evalFormulaFlag(compiled, document, sheetOf(node), rowCount, colCount,
                engine.ctx.getConfig(), maxNext, singleRow);
        return result == null ? null : new MutableCharBuffer(result.toString());
    }

    public MutableCharBuffer createResultForEy(CellHit hit, Worksheet subject, EvalTask ref, EvalOptions cursor) {
        return createResult(hit, subject, hit.getNode(), ref.getRow(), ref.getCol(), cursor);
    }

    // ─── opening ranges and formulas ───

    /**
     * Compiles the text in the workbook of the book (the sheet's book when none is given),
     * relative to row, col of the sheet.
     */
    private CellHit open(String text, Worksheet subject, SheetContext node, int row, int col, int flags,
            short[] cookie, boolean extended) throws BiffException {
        if (subject == null && node != null)
            subject = node.getBook();
        RecalcEngine engine = engineOf(subject);
        if (engine == null || text == null || text.length() == 0)
            throw new BiffException(BiffException.INVALIDBITS);
        CharBuffer buffer = engine.ctx.obtainString(text);
        try {
            DrawObject compiled = engine.compileBufferFlag(buffer, documentOf(subject), sheetOf(node), row, col, flags,
                    cookie, engine.ctx.getConfig(), extended);
            if (compiled == null)
                throw new BiffException(BiffException.INVALIDBITS);
            return new EngineHit(compiled, text, node, row, col);
        } catch (XlsException e) {
            throw failure(e);
        } finally {
            engine.ctx.releaseBuffer(buffer);
        }
    }

    private CellHit openQuietly(String text, Worksheet subject, int row, int col) {
        try {
            return open(text, subject, null, row, col, 0, null, false);
        } catch (BiffException e) {
            return null;
        }
    }

    public CellHit createCursor(CellRange3 ref) {
        RecalcEngine engine = engineOf(null);
        return engine == null ? null
                : new EngineHit(engine.compileRange(rangeOf(ref)), "=" + ref, null, ref.getFirstRow(), ref.getFirstCol());
    }

    public CellHit createCursorAt(SheetContext node, Worksheet subject, CellRange3 ref) {
        RecalcEngine engine = engineOf(subject);
        SheetImpl sheet = sheetOf(node);
        if (engine == null || sheet == null)
            return null;
        return new EngineHit(engine.compileRangeRef(sheet, documentOf(subject), rangeOf(ref)), "=" + ref, node,
                ref.getFirstRow(), ref.getFirstCol());
    }

    public CellHit createCursorFor(FormulaTokens change) {
        return openQuietly(change.getText(), defaultBook(), change.getRow(), change.getCol());
    }

    public CellHit createCursorBetween(Worksheet from, Worksheet to, FormulaTokens change) {
        return openQuietly(change.getText(), to != null ? to : from, change.getRow(), change.getCol());
    }

    /**
     * Opens a value that an evaluation gave.
     */
    public CellHit openRange(ValueBase hitRef) throws BiffException {
        RecalcEngine engine = engineOf(null);
        if (engine == null || !(hitRef instanceof EngineResult))
            throw new BiffException(BiffException.INVALIDBITS);
        EngineResult value = (EngineResult) hitRef;
        return new EngineHit(engine.compileValue(value.getValue()), value.getText().getText(), null, 0, 0);
    }

    public CellHit openRangeByRef(FormulaInput sheetRange) throws BiffException {
        return open(sheetRange.getText(), defaultBook(), null, sheetRange.getRow(), sheetRange.getCol(), 0, null, false);
    }

    public CellHit openNamedRange(String rangeName, Worksheet subject, SheetContext node, int start, int wholeCount, int slotCount, short[] cookie, EvalOptions refCursor) throws BiffException {
        return open(rangeName, subject, node, start, wholeCount, slotCount, cookie, false);
    }

    public CellHit openRangeByKey(NameRef key, Worksheet subject, SheetContext node, int start, int wholeCount, int slotCount, short[] cookie, EvalOptions refCursor) throws BiffException {
        return open(key.getName(), subject, node, start, wholeCount, slotCount, cookie, false);
    }

    /**
     * format reads the references of a formula that was saved with extended references.
     */
    public CellHit openRangeByKeyEx(NameRef key, Worksheet subject, SheetContext node, int start, int wholeCount, int slotCount, short[] cookie, EvalOptions refCursor, boolean format) throws BiffException {
        return open(key.getName(), subject, node, start, wholeCount, slotCount, cookie, format);
    }

    public CellHit openRangeWithHv(NameRef baseKey, FormulaType hv, Worksheet subject, SheetContext node, int start, int wholeCount, int slotCount, short[] cookie, EvalOptions refCursor) throws BiffException {
        return open(baseKey.getName(), subject, node, start, wholeCount, slotCount, cookie, false);
    }

    public CellHit openRangeByN(MutableCharBuffer eyRef, Worksheet subject, SheetContext node, int start, int wholeCount, int slotCount, short[] cookie, EvalOptions refCursor) throws BiffException {
        return open(eyRef.toString(), subject, node, start, wholeCount, slotCount, cookie, false);
    }

    /**
     * Opens the text in R1C1 notation relative to the cell of the task.
     */
    public CellHit openRangeByNEy(MutableCharBuffer eyRef, Worksheet subject, EvalTask rangeRef, short[] cookie, EvalOptions cursor) throws BiffException {
        return open(eyRef.toString(), subject, null, rangeRef.getRow(), rangeRef.getCol(), 8192, cookie, false);
    }

    /**
     * A reference that the formula of the sheet holds, as the engine keeps it.
     */
    public FormulaRef openSubCursor(SheetContext node, CellHit bounds, boolean checkVolatile, boolean flag) throws BiffException {
        RecalcEngine engine = engineOf(node == null ? null : node.getBook());
        SheetImpl sheet = sheetOf(node);
        DrawObject compiled = compiledOf(bounds);
        if (engine == null || sheet == null || compiled == null)
            throw new BiffException(BiffException.INVALIDBITS);
        try {
            return new Ref(engine.newRefHandle(sheet, compiled, checkVolatile, flag), node);
        } catch (XlsException e) {
            throw failure(e);
        }
    }

    /**
     * A reference by name to the range of the book.
     */
    public FormulaRef openNamedCursor(Worksheet subject, String name, CellRange3 ref) {
        RecalcEngine engine = engineOf(subject);
        Workbook document = documentOf(subject);
        if (engine == null || document == null)
            return null;
        return new Ref(engine.newExternalRef(document, name, rangeOf(ref)), null);
    }

    // ─── cells and books ───

    public CellBlock.Builder newBuilder() { return new CellBlock.Builder(); }

    public CellBlock createBlock(SheetContext node, CellSource baseIndex, int fixedMask, int dataLimit, CellHit result) {
        return new CellBlock(node, baseIndex);
    }

    public String nameForCode(int errorCode, short flags) { return null; }

    public SheetWriter openWriter(Worksheet subject, short flags, boolean fromStream) { return null; }

    public SheetNode createSheetNode(Worksheet subject) { return new SheetNode(subject); }

    /**
     * An empty result, to be set by an evaluation.
     */
    public CellRange createDefaultHit() {
        RecalcEngine engine = engineOf(null);
        return engine == null ? null : resultOf(engine.newRange());
    }

    public CellEntry createCellEntry(Worksheet target, short col, boolean format) { return null; }

    public Renderable getRenderer(Worksheet subject) { return null; }

    public Renderable getRendererFor(Worksheet subject, StyleKey key) { return null; }

    public SheetMetrics getLayout() { return layout; }

    public SheetRefEntry getContext() { return null; }

    public SheetRefEntry attachContext(SheetRefEntry context, Worksheet subject) { return null; }

    // ─── the formats and views of the books ───

    /**
     * Recalculation waits while the formats are read or written.
     */
    public void beginAccess() {
        pauseRecalc();
    }

    public void prepare() {
        flushPending();
    }

    public void endAccess() {
        resumeRecalc();
    }

    /**
     * The workbook the engine was made for; else that of the first book of the container that has
     * an engine context, or null.
     */
    public Workbook getWorkbook() {
        return document != null ? document : documentOf(defaultBook());
    }

    public FormatterTable getFormatTable() {
        return formatTable;
    }

    public void refreshView() {
        SheetFormatter active = formatTable.getActive();
        if (active != null)
            active.refresh();
    }

    public void repaintView() {
        SheetFormatter active = formatTable.getActive();
        if (active != null)
            active.repaint();
    }

    /**
     * A reference that formulas hold, as the engine keeps it.
     */
    static class Ref implements FormulaRef {
        private final ExternalReference reference;
        private final SheetContext node;
        private boolean used;

        Ref(SheetRef reference, SheetContext node) {
            this.reference = (ExternalReference) reference;
            this.node = node;
        }

        public void setUsed() {
            used = true;
        }

        public boolean isUsed() {
            return used;
        }

        public boolean matchesRef(FormulaRef other) {
            return other instanceof Ref && reference.matches(((Ref) other).reference);
        }

        /**
         * The formula that the reference stands for in the book, or null.
         */
        public CellHit resolve(Worksheet initial) {
            Workbook document = documentOf(initial);
            DrawObject compiled = document == null ? null : reference.findObject(document);
            return compiled == null ? null
                    : new EngineHit(compiled, reference.getName(), node, compiled.getFirstRow(), compiled.getFirstCol());
        }

        public String getRefName() {
            return reference.getName();
        }
    }
}
