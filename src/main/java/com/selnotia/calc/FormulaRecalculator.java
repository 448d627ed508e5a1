package com.selnotia.calc;

import com.selnotia.spreadsheet.Cell;
import com.selnotia.spreadsheet.CellFormat;
import com.selnotia.spreadsheet.CellRange;
import com.selnotia.spreadsheet.CellRange3;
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
import com.selnotia.spreadsheet.SheetLoader;
import com.selnotia.spreadsheet.SheetState;
import com.selnotia.spreadsheet.TextFormula;
import com.selnotia.ss.metrics.SheetMetrics;
import com.selnotia.util.CacheOwner;
import com.selnotia.util.EvalOptions;
import com.selnotia.util.FormulaException;
import com.selnotia.util.FormulaInput;
import com.selnotia.util.MutableCharBuffer;
import com.selnotia.util.NameRef;
import com.selnotia.util.SharedBase;
import com.selnotia.util.ValueBase;

/**
 * A plain stand-in for the recalculation engine that a sheet container hands its work to. It
 * compiles formulas into formulas kept as their text, does not evaluate them (their cells keep
 * their values), and counts what it was asked to do.
 */
public class FormulaRecalculator extends SharedBase implements SheetHandler
{
    private final SheetMetrics metrics = new SheetMetrics();
    private SheetContainer container;
    private CacheOwner owner;
    private int depth;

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

    public void begin(boolean lite)
    {
        depth++;
    }

    public void notifyDelegateBegin()
    {
        depth++;
    }

    public void notifyDelegateEnd()
    {
        if (depth > 0)
            depth--;
    }

    public void notifyDelegateRefresh()
    {
    }

    public void notifyDelegateUpdate()
    {
    }

    public SheetMetrics getSheetMetrics()
    {
        return metrics;
    }

    // ─── compiling ───

    private Formula compile(String text, SheetDrawing ref, int row, int col)
    {
        metrics.countCompiled();
        return new TextFormula(text, ref, row, col);
    }

    public Formula compileRange(CellRange3 range)
    {
        return compile("=" + range, null, range.getFirstRow(), range.getFirstCol());
    }

    public Formula compileCrossRef(SheetDrawing sheetRef, Sheet2 defaultSheet, CellRange3 range)
    {
        return compile("=" + range, sheetRef, range.getFirstRow(), range.getFirstCol());
    }

    public Formula compileFormulaRef(FormulaTokens innerRef)
    {
        return compile("=" + innerRef.getText(), null, innerRef.getRow(), innerRef.getCol());
    }

    public Formula compileExpression(Sheet2 addinSheet, Sheet2 overrideSheet, FormulaTokens expression)
    {
        return compile("=" + expression.getText(), null, expression.getRow(), expression.getCol());
    }

    public Formula compileConstant(ValueBase value) throws FormulaException
    {
        return compile(String.valueOf(value), null, 0, 0);
    }

    public Formula compileInput(FormulaInput input) throws FormulaException
    {
        return compile(input.getText(), null, input.getRow(), input.getCol());
    }

    public Formula compileText(String formula, Sheet2 defaultSheet, SheetDrawing ref, int left, int top, int mode,
            short[] localeInfo, EvalOptions opt) throws FormulaException
    {
        return compile(formula, ref, top, left);
    }

    public Formula compileTokens(NameRef input, Sheet2 defaultSheet, SheetDrawing ref, int left, int top, int mode,
            short[] localeInfo, EvalOptions opt) throws FormulaException
    {
        return compile(input.getName(), ref, top, left);
    }

    public Formula compileTokens(NameRef input, Sheet2 defaultSheet, SheetDrawing ref, int left, int top, int mode,
            short[] localeInfo, EvalOptions opt, boolean reloaded) throws FormulaException
    {
        return compile(input.getName(), ref, top, left);
    }

    public Formula compileTokensTyped(NameRef input, FormulaType type, Sheet2 defaultSheet, SheetDrawing ref, int left,
            int top, int mode, short[] localeInfo, EvalOptions opt) throws FormulaException
    {
        return compile(input.getName(), ref, top, left);
    }

    public Formula compileFromList(MutableCharBuffer list, Sheet2 defaultSheet, SheetDrawing ref, int left, int top,
            int mode, short[] localeInfo, EvalOptions opt) throws FormulaException
    {
        return compile(list.toString(), ref, top, left);
    }

    public Formula compileForEval(MutableCharBuffer list, Sheet2 defaultSheet, EvalTask task, short[] localeInfo,
            EvalOptions opt) throws FormulaException
    {
        return compile(list.toString(), task.getSheet(), task.getRow(), task.getCol());
    }

    // ─── evaluating ───

    public CellRange evaluate(Formula formula, SheetDrawing ref, int left, int top, boolean isUI)
    {
        metrics.countEvaluated();
        return null;
    }

    public CellRange evaluate(Formula formula, SheetDrawing ref, int left, int top, boolean isUI, boolean asTable)
    {
        metrics.countEvaluated();
        return null;
    }

    public CellRange evaluateFormula(String formula, SheetDrawing defaultSheet, int left, int top, boolean isUI,
            EvalOptions options) throws FormulaException
    {
        metrics.countEvaluated();
        return null;
    }

    public CellRange evaluateInto(Formula formula, SheetDrawing defaultSheet, EvalTask task)
    {
        metrics.countEvaluated();
        return null;
    }

    /**
     * The text of the formula, which is all that a formula kept as text evaluates to here.
     */
    public MutableCharBuffer evaluateToResult(Formula formula, Sheet2 defaultSheet, SheetDrawing ref, int left, int top,
            EvalOptions opt)
    {
        metrics.countEvaluated();
        return new MutableCharBuffer(String.valueOf(formula));
    }

    public MutableCharBuffer evaluateToResult(Formula formula, Sheet2 defaultSheet, SheetDrawing ref, int left, int top,
            EvalOptions opt, int indexType, boolean isSafe)
    {
        return evaluateToResult(formula, defaultSheet, ref, left, top, opt);
    }

    public MutableCharBuffer evaluateToResult(Formula formula, Sheet2 defaultSheet, EvalTask task, EvalOptions opt)
    {
        return evaluateToResult(formula, defaultSheet, task.getSheet(), task.getCol(), task.getRow(), opt);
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

    public FormulaNode createCellTask(SheetDrawing ref, Formula formula, boolean isProtected, boolean isUI)
            throws FormulaException
    {
        throw new FormulaException("eBadFormula");
    }

    public FormulaNode createNamedTask(Sheet2 sheet, String name, CellRange3 range)
    {
        return null;
    }

    public void applyCellSpan(SheetDrawing ref, int left, int top)
    {
    }

    public void applyRecalc(Sheet2 sheet, boolean only, boolean verify)
    {
        sheet.recalculate();
    }

    public void recalcSheet(Sheet2 sheet, boolean verify, boolean refreshOnly)
    {
        sheet.recalculate();
    }

    public void scheduleRecalc(Sheet2 sheet)
    {
        sheet.recalculate();
    }

    public void recalcFormula(FormulaTokens formula)
    {
    }

    public void recalcQuietly()
    {
    }

    public void refreshSheet(Sheet2 sheet)
    {
    }

    public void resetSheet(Sheet2 sheet)
    {
    }

    public void remapIndices(Sheet2 sheet, int[] remap)
    {
    }

    public void trimRanges(Sheet2 sheet, int sheetIndex, int firstIndex, int lastIndex)
    {
    }

    public void setUpdatedSheets(Sheet2 first, Sheet2 last, SheetDrawing[] refs)
    {
    }

    public void moveRange(Sheet2 fromSheet, int fromCol, int fromRow, int fromColTo, int fromRowTo, int rowDelta,
            int colDelta, Sheet2 dstSheet, int dstCol, int dstRow, int srcCol, int srcRow, int srcColTo, int srcRowTo,
            int mergeOverlap)
    {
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

    public CellRange newCellTemplate()
    {
        return null;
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
}
