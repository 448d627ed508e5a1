package com.selnotia.calc;

import com.selnotia.formula.ExternalReference;
import com.selnotia.formula.Operand;
import com.selnotia.formula.RecalcEngine;
import com.selnotia.spreadsheet.Cell;
import com.selnotia.spreadsheet.CellFormat;
import com.selnotia.spreadsheet.CellRange;
import com.selnotia.spreadsheet.CellRange2;
import com.selnotia.spreadsheet.CellRange3;
import com.selnotia.spreadsheet.ChartRange;
import com.selnotia.spreadsheet.DrawObject;
import com.selnotia.spreadsheet.EvalTask;
import com.selnotia.spreadsheet.Formula;
import com.selnotia.spreadsheet.FormulaNode;
import com.selnotia.spreadsheet.FormulaTokens;
import com.selnotia.spreadsheet.FormulaType;
import com.selnotia.spreadsheet.Sheet2;
import com.selnotia.spreadsheet.SheetContainer;
import com.selnotia.spreadsheet.SheetCursor;
import com.selnotia.spreadsheet.SheetDrawing;
import com.selnotia.spreadsheet.SheetHandler;
import com.selnotia.spreadsheet.SheetImpl;
import com.selnotia.spreadsheet.SheetLoader;
import com.selnotia.spreadsheet.SheetRef;
import com.selnotia.spreadsheet.SheetState;
import com.selnotia.spreadsheet.TextFormula;
import com.selnotia.ss.Workbook;
import com.selnotia.ss.metrics.SheetMetrics;
import com.selnotia.util.CacheOwner;
import com.selnotia.util.CharBuffer;
import com.selnotia.util.EvalOptions;
import com.selnotia.util.FormulaException;
import com.selnotia.util.FormulaInput;
import com.selnotia.util.MutableCharBuffer;
import com.selnotia.util.NameRef;
import com.selnotia.util.SharedBase;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.ValueBase;
import com.selnotia.util.XlsException;

/**
 * The recalculation engine that a sheet container hands its work to. It hands the work on to the
 * formula engine (RecalcEngine) of the workbooks that the books of the container are the views
 * of (Sheet2.getDocument): a sheet stands for the sheet of the same number in its book's
 * workbook, a formula compiles into the engine's formula (kept with its text) and evaluates into
 * the engine's result. A book that is the view of no workbook has no engine: its formulas don't
 * compile and evaluate to nothing.
 */
public class FormulaRecalculator extends SharedBase implements SheetHandler
{
    private final SheetMetrics metrics = new SheetMetrics();
    private SheetContainer container;
    private CacheOwner owner;

    public void attach(SheetContainer container, CacheOwner owner)
    {
        this.container = container;
        this.owner = owner;
    }

    public SheetContainer getContainer()
    {
        return container;
    }

    public CacheOwner getOwner()
    {
        return owner;
    }

    public SheetMetrics getSheetMetrics()
    {
        return metrics;
    }

    // ─── the workbooks of the engine ───

    /**
     * The workbook that the book is the view of, or null.
     */
    static Workbook documentOf(Sheet2 book)
    {
        return book == null ? null : book.getDocument();
    }

    /**
     * The sheet of the workbook that the sheet stands for, or null.
     */
    static SheetImpl sheetOf(SheetDrawing sheet)
    {
        Workbook document = sheet == null ? null : documentOf(sheet.getBook());
        if (document == null || sheet.getSheetNumber() >= document.getSheetCount())
            return null;
        return document.getSheetAt(sheet.getSheetNumber());
    }

    /**
     * The first book of the container that is the view of a workbook with an engine, or null.
     */
    private Sheet2 defaultBook()
    {
        for (int i = 0; container != null && i < container.getSheetCount(); i++) {
            Workbook document = documentOf(container.getSheet(i));
            if (document != null && document.environment != null)
                return container.getSheet(i);
        }
        return null;
    }

    /**
     * The formula engine of the book's workbook; for a book without one, the engine of the
     * container's books. Null when there is none.
     */
    RecalcEngine engineOf(Sheet2 book)
    {
        Workbook document = documentOf(book);
        if (document == null || document.environment == null)
            document = documentOf(defaultBook());
        return document == null ? null : document.calcEngine();
    }

    RecalcEngine engineOf(SheetDrawing sheet)
    {
        return engineOf(sheet == null ? null : sheet.getBook());
    }

    private static CellRange2 rangeOf(CellRange3 range)
    {
        return new CellRange2(range.getFirstRow(), range.getFirstCol(), range.getLastRow(), range.getLastCol());
    }

    private static FormulaException failure(XlsException e)
    {
        return new FormulaException(e.getMessage() != null ? e.getMessage() : "eBadFormula");
    }

    // ─── compiling ───

    /**
     * Compiles the text in the workbook of the book (the sheet's book when none is given), relative
     * to row, col of the sheet.
     */
    private Formula compile(String text, Sheet2 book, SheetDrawing sheet, int row, int col, int mode,
            short[] localeInfo, boolean extended) throws FormulaException
    {
        if (book == null && sheet != null)
            book = sheet.getBook();
        RecalcEngine engine = engineOf(book);
        if (engine == null || text == null || text.length() == 0)
            throw new FormulaException("eBadFormula");
        CharBuffer buffer = engine.ctx.obtainString(text);
        try {
            DrawObject compiled = engine.compileBufferFlag(buffer, documentOf(book), sheetOf(sheet), row, col, mode,
                    localeInfo, engine.ctx.getConfig(), extended);
            if (compiled == null)
                throw new FormulaException("eBadFormula");
            metrics.countCompiled();
            return new EngineFormula(text, sheet, row, col, compiled);
        } catch (XlsException e) {
            throw failure(e);
        } finally {
            engine.ctx.releaseBuffer(buffer);
        }
    }

    /**
     * As compile, with null for a text that doesn't compile.
     */
    private Formula compileQuietly(String text, Sheet2 book, SheetDrawing sheet, int row, int col)
    {
        try {
            return compile(text, book, sheet, row, col, 0, null, false);
        } catch (FormulaException e) {
            return null;
        }
    }

    private Formula formulaOf(DrawObject compiled, String text, SheetDrawing sheet, int row, int col)
    {
        if (compiled == null)
            return null;
        metrics.countCompiled();
        return new EngineFormula(text, sheet, row, col, compiled);
    }

    /**
     * The engine's formula of the formula; a formula kept only as its text is compiled here.
     */
    private DrawObject compiledOf(Formula formula, SheetDrawing sheet, int row, int col)
    {
        if (formula instanceof EngineFormula)
            return ((EngineFormula) formula).getCompiled();
        if (formula instanceof TextFormula) {
            Formula compiled = compileQuietly(((TextFormula) formula).getText(), null, sheet, row, col);
            return compiled == null ? null : ((EngineFormula) compiled).getCompiled();
        }
        return null;
    }

    public Formula compileRange(CellRange3 range)
    {
        RecalcEngine engine = engineOf((Sheet2) null);
        return engine == null ? null
                : formulaOf(engine.compileRange(rangeOf(range)), "=" + range, null, range.getFirstRow(),
                        range.getFirstCol());
    }

    public Formula compileCrossRef(SheetDrawing sheetRef, Sheet2 defaultSheet, CellRange3 range)
    {
        RecalcEngine engine = engineOf(defaultSheet);
        SheetImpl sheet = sheetOf(sheetRef);
        if (engine == null || sheet == null)
            return null;
        return formulaOf(engine.compileRangeRef(sheet, documentOf(defaultSheet), rangeOf(range)), "=" + range,
                sheetRef, range.getFirstRow(), range.getFirstCol());
    }

    public Formula compileFormulaRef(FormulaTokens innerRef)
    {
        return compileQuietly(innerRef.getText(), defaultBook(), null, innerRef.getRow(), innerRef.getCol());
    }

    public Formula compileExpression(Sheet2 addinSheet, Sheet2 overrideSheet, FormulaTokens expression)
    {
        return compileQuietly(expression.getText(), overrideSheet != null ? overrideSheet : addinSheet, null,
                expression.getRow(), expression.getCol());
    }

    /**
     * Compiles a value that an evaluation gave.
     */
    public Formula compileConstant(ValueBase value) throws FormulaException
    {
        RecalcEngine engine = engineOf((Sheet2) null);
        if (engine == null || !(value instanceof EngineResult))
            throw new FormulaException("eBadFormula");
        Operand operand = ((EngineResult) value).getValue();
        return formulaOf(engine.compileValue(operand), String.valueOf(((EngineResult) value).getText().getText()),
                null, 0, 0);
    }

    public Formula compileInput(FormulaInput input) throws FormulaException
    {
        return compile(input.getText(), defaultBook(), null, input.getRow(), input.getCol(), 0, null, false);
    }

    public Formula compileText(String formula, Sheet2 defaultSheet, SheetDrawing ref, int left, int top, int mode,
            short[] localeInfo, EvalOptions opt) throws FormulaException
    {
        return compile(formula, defaultSheet, ref, left, top, mode, localeInfo, false);
    }

    public Formula compileTokens(NameRef input, Sheet2 defaultSheet, SheetDrawing ref, int left, int top, int mode,
            short[] localeInfo, EvalOptions opt) throws FormulaException
    {
        return compile(input.getName(), defaultSheet, ref, left, top, mode, localeInfo, false);
    }

    /**
     * reloaded reads the references of a formula that was saved with extended references.
     */
    public Formula compileTokens(NameRef input, Sheet2 defaultSheet, SheetDrawing ref, int left, int top, int mode,
            short[] localeInfo, EvalOptions opt, boolean reloaded) throws FormulaException
    {
        return compile(input.getName(), defaultSheet, ref, left, top, mode, localeInfo, reloaded);
    }

    public Formula compileTokensTyped(NameRef input, FormulaType type, Sheet2 defaultSheet, SheetDrawing ref, int left,
            int top, int mode, short[] localeInfo, EvalOptions opt) throws FormulaException
    {
        return compile(input.getName(), defaultSheet, ref, left, top, mode, localeInfo, false);
    }

    public Formula compileFromList(MutableCharBuffer list, Sheet2 defaultSheet, SheetDrawing ref, int left, int top,
            int mode, short[] localeInfo, EvalOptions opt) throws FormulaException
    {
        return compile(list.toString(), defaultSheet, ref, left, top, mode, localeInfo, false);
    }

    /**
     * Compiles the text of a task's formula, in R1C1 notation relative to the task's cell.
     */
    public Formula compileForEval(MutableCharBuffer list, Sheet2 defaultSheet, EvalTask task, short[] localeInfo,
            EvalOptions opt) throws FormulaException
    {
        return compile(list.toString(), defaultSheet, task.getSheet(), task.getRow(), task.getCol(), 8192, localeInfo,
                false);
    }

    // ─── evaluating ───

    public CellRange evaluate(Formula formula, SheetDrawing ref, int left, int top, boolean isUI)
    {
        return evaluate(formula, ref, left, top, isUI, false);
    }

    /**
     * The result of the formula at row left, column top of the sheet; with isUI the value is
     * taken from a reference. asTable keeps an array whole. Null when the sheet's book has no
     * engine.
     */
    public CellRange evaluate(Formula formula, SheetDrawing ref, int left, int top, boolean isUI, boolean asTable)
    {
        RecalcEngine engine = engineOf(ref);
        SheetImpl sheet = sheetOf(ref);
        DrawObject compiled = compiledOf(formula, ref, left, top);
        if (engine == null || sheet == null || compiled == null)
            return null;
        metrics.countEvaluated();
        return resultOf(engine.evalCell(compiled, sheet, left, top, isUI, asTable), ref.getBook());
    }

    private static CellRange resultOf(ChartRange result, Sheet2 book)
    {
        return result instanceof Operand ? new EngineResult((Operand) result, book) : null;
    }

    public CellRange evaluateFormula(String formula, SheetDrawing defaultSheet, int left, int top, boolean isUI,
            EvalOptions options) throws FormulaException
    {
        RecalcEngine engine = engineOf(defaultSheet);
        SheetImpl sheet = sheetOf(defaultSheet);
        if (engine == null || sheet == null)
            throw new FormulaException("eBadFormula");
        try {
            metrics.countEvaluated();
            return resultOf(engine.parseAndEval(formula, sheet, left, top, isUI, engine.ctx.getConfig()),
                    defaultSheet.getBook());
        } catch (XlsException e) {
            throw failure(e);
        }
    }

    /**
     * The result of the formula at the task's cell.
     */
    public CellRange evaluateInto(Formula formula, SheetDrawing defaultSheet, EvalTask task)
    {
        return evaluate(formula, task.getSheet() != null ? task.getSheet() : defaultSheet, task.getRow(), task.getCol(),
                false);
    }

    /**
     * The text of the formula, with its references written for the cell at row left, column top
     * of the sheet.
     */
    public MutableCharBuffer evaluateToResult(Formula formula, Sheet2 defaultSheet, SheetDrawing ref, int left, int top,
            EvalOptions opt)
    {
        return evaluateToResult(formula, defaultSheet, ref, left, top, opt, 0, false);
    }

    /**
     * indexType is the number of characters left off the start of the text; isSafe writes the
     * formula without checking it for changes first.
     */
    public MutableCharBuffer evaluateToResult(Formula formula, Sheet2 defaultSheet, SheetDrawing ref, int left, int top,
            EvalOptions opt, int indexType, boolean isSafe)
    {
        if (defaultSheet == null && ref != null)
            defaultSheet = ref.getBook();
        RecalcEngine engine = engineOf(defaultSheet);
        Workbook document = documentOf(defaultSheet);
        DrawObject compiled = compiledOf(formula, ref, left, top);
        if (engine == null || document == null || compiled == null)
            return null;
        metrics.countEvaluated();
        TextBuffer result = engine.evalFormulaFlag(compiled, document, sheetOf(ref), left, top, engine.ctx.getConfig(),
                indexType, isSafe);
        return result == null ? null : new MutableCharBuffer(result.toString());
    }

    public MutableCharBuffer evaluateToResult(Formula formula, Sheet2 defaultSheet, EvalTask task, EvalOptions opt)
    {
        return evaluateToResult(formula, defaultSheet, task.getSheet(), task.getRow(), task.getCol(), opt);
    }

    // ─── cells, sheets and ranges ───

    public Cell.Factory getCellFactory()
    {
        return new Cell.Factory();
    }

    public Cell createCell(SheetDrawing ref, CellFormat format, int left, int top, Formula formula)
    {
        return new Cell(ref, format);
    }

    /**
     * A reference that the formula of the sheet holds, as the engine keeps it.
     */
    public FormulaNode createCellTask(SheetDrawing ref, Formula formula, boolean isProtected, boolean isUI)
            throws FormulaException
    {
        RecalcEngine engine = engineOf(ref);
        SheetImpl sheet = sheetOf(ref);
        DrawObject compiled = compiledOf(formula, ref, formula.getRowIndex(), formula.getColumnIndex());
        if (engine == null || sheet == null || compiled == null)
            throw new FormulaException("eBadFormula");
        try {
            return new Node(engine.newRefHandle(sheet, compiled, isProtected, isUI), ref);
        } catch (XlsException e) {
            throw failure(e);
        }
    }

    /**
     * A reference by name to the range of the book.
     */
    public FormulaNode createNamedTask(Sheet2 sheet, String name, CellRange3 range)
    {
        RecalcEngine engine = engineOf(sheet);
        Workbook document = documentOf(sheet);
        if (engine == null || document == null)
            return null;
        return new Node(engine.newExternalRef(document, name, rangeOf(range)), null);
    }

    public void applyCellSpan(SheetDrawing ref, int left, int top)
    {
        RecalcEngine engine = engineOf(ref);
        SheetImpl sheet = sheetOf(ref);
        if (engine != null && sheet != null)
            engine.recalcCell(sheet, left, top);
    }

    public void applyRecalc(Sheet2 sheet, boolean only, boolean verify) throws InterruptedException
    {
        RecalcEngine engine = engineOf(sheet);
        Workbook document = documentOf(sheet);
        if (engine != null && document != null)
            engine.recalcBook(document, only, verify);
    }

    public void recalcSheet(Sheet2 sheet, boolean verify, boolean refreshOnly) throws InterruptedException
    {
        RecalcEngine engine = engineOf(sheet);
        Workbook document = documentOf(sheet);
        if (engine != null && document != null)
            engine.refreshBook(document, verify, refreshOnly);
    }

    /**
     * Drops the calculated state of the book; the engine works it out again in the background.
     */
    public void scheduleRecalc(Sheet2 sheet)
    {
        refreshSheet(sheet);
    }

    /**
     * The references of the formulas are brought up to date before the engine is used next.
     */
    public void recalcFormula(FormulaTokens formula)
    {
        RecalcEngine engine = engineOf((Sheet2) null);
        if (engine != null)
            engine.markDirty();
    }

    public void recalcQuietly()
    {
        RecalcEngine engine = engineOf((Sheet2) null);
        if (engine != null)
            engine.refreshQuietly();
    }

    public void refreshSheet(Sheet2 sheet)
    {
        RecalcEngine engine = engineOf(sheet);
        Workbook document = documentOf(sheet);
        if (engine != null && document != null)
            engine.flushBook(document);
    }

    public void resetSheet(Sheet2 sheet)
    {
        RecalcEngine engine = engineOf(sheet);
        Workbook document = documentOf(sheet);
        if (engine != null && document != null)
            engine.resetBook(document);
    }

    public void remapIndices(Sheet2 sheet, int[] remap)
    {
        RecalcEngine engine = engineOf(sheet);
        Workbook document = documentOf(sheet);
        if (engine != null && document != null)
            engine.remapRows(document, remap);
    }

    public void trimRanges(Sheet2 sheet, int sheetIndex, int firstIndex, int lastIndex)
    {
        RecalcEngine engine = engineOf(sheet);
        Workbook document = documentOf(sheet);
        if (engine != null && document != null)
            engine.shiftRows(document, sheetIndex, firstIndex, lastIndex);
    }

    /**
     * Binds the formulas of the first book to the sheets of the last, refs giving the sheet of
     * the last book for each sheet of the first.
     */
    public void setUpdatedSheets(Sheet2 first, Sheet2 last, SheetDrawing[] refs)
    {
        RecalcEngine engine = engineOf(first);
        Workbook source = documentOf(first);
        Workbook target = documentOf(last);
        if (engine == null || source == null || target == null)
            return;
        SheetImpl[] mapping = new SheetImpl[refs.length];
        for (int i = 0; i < refs.length; i++)
            mapping[i] = sheetOf(refs[i]);
        engine.bindSheets(source, target, mapping);
    }

    public void moveRange(Sheet2 fromSheet, int fromCol, int fromRow, int fromColTo, int fromRowTo, int rowDelta,
            int colDelta, Sheet2 dstSheet, int dstCol, int dstRow, int srcCol, int srcRow, int srcColTo, int srcRowTo,
            int mergeOverlap)
    {
        RecalcEngine engine = engineOf(fromSheet);
        Workbook source = documentOf(fromSheet);
        Workbook target = documentOf(dstSheet);
        if (engine != null && source != null && target != null)
            engine.updateRange(source, fromCol, fromRow, fromColTo, fromRowTo, rowDelta, colDelta, target, dstCol,
                    dstRow, srcCol, srcRow, srcColTo, srcRowTo, mergeOverlap);
    }

    public void begin(boolean lite) throws InterruptedException
    {
        RecalcEngine engine = engineOf((Sheet2) null);
        if (engine != null)
            engine.refreshAll(lite);
    }

    public void notifyDelegateBegin()
    {
        RecalcEngine engine = engineOf((Sheet2) null);
        if (engine != null)
            engine.ensureReady();
    }

    public void notifyDelegateEnd()
    {
        RecalcEngine engine = engineOf((Sheet2) null);
        if (engine != null)
            engine.flushIfNeeded();
    }

    /**
     * A sheet was added or removed: the engine rebuilds its references before it is used next.
     */
    public void notifyDelegateUpdate()
    {
        RecalcEngine engine = engineOf((Sheet2) null);
        if (engine != null)
            engine.markDirty();
    }

    public void notifyDelegateRefresh()
    {
        RecalcEngine engine = engineOf((Sheet2) null);
        if (engine != null)
            engine.markPending();
    }

    public String lookupFunctionName(int index, short format)
    {
        return new Sheet2.FunctionTable().getFunctionName(0, (short) index);
    }

    public SheetLoader newSheetCursor(Sheet2 sheet, short width, boolean hidden)
    {
        return null;
    }

    public SheetState newSheetState(Sheet2 sheet)
    {
        return new SheetState(sheet);
    }

    /**
     * An empty result, to be set by an evaluation.
     */
    public CellRange newCellTemplate()
    {
        RecalcEngine engine = engineOf((Sheet2) null);
        return engine == null ? null : resultOf(engine.newRange(), defaultBook());
    }

    public SheetCursor newSheetCursorAlt(Sheet2 sheet, short rowFirst, boolean byRow)
    {
        return new SheetCursor(sheet, rowFirst, byRow);
    }

    public SheetRefEntry newEntry()
    {
        return new SheetRefEntry(-1, new CellRange3());
    }

    /**
     * The entry that stands for the given one in the workbook: the given entry itself.
     */
    public SheetRefEntry mergeEntry(SheetRefEntry from, Sheet2 defaultSheet)
    {
        return from;
    }

    /**
     * A reference that formulas hold, as the engine keeps it.
     */
    static class Node implements FormulaNode
    {
        private final ExternalReference reference;
        private final SheetDrawing sheet;
        private boolean used;

        Node(SheetRef reference, SheetDrawing sheet)
        {
            this.reference = (ExternalReference) reference;
            this.sheet = sheet;
        }

        public void setUsed()
        {
            used = true;
        }

        public boolean isUsed()
        {
            return used;
        }

        public boolean sameAs(FormulaNode other)
        {
            return other instanceof Node && reference.matches(((Node) other).reference);
        }

        /**
         * The formula that the reference stands for in the book, or null.
         */
        public Formula resolve(Sheet2 book)
        {
            Workbook document = documentOf(book);
            DrawObject compiled = document == null ? null : reference.findObject(document);
            return compiled == null ? null
                    : new EngineFormula(reference.getName(), sheet, compiled.getFirstRow(), compiled.getFirstCol(),
                            compiled);
        }

        public String getName()
        {
            return reference.getName();
        }
    }
}
