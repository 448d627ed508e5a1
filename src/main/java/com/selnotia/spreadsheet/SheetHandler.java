/*
 * Declares the formula services a sheet container relies on. They cover compiling text, tokens,
 * ranges and constants into Formula objects, evaluating them into ranges or result text, and
 * recalculating, refreshing and resetting sheets. They also cover moving and remapping ranges,
 * creating cells, cursors and tasks, and passing begin, end, update and refresh notifications.
 * SheetContainer implements it with empty or failing bodies and hands real work to a delegate that
 * implements it too.
 */
package com.selnotia.spreadsheet;

import com.selnotia.calc.SheetRefEntry;
import com.selnotia.ss.metrics.SheetMetrics;
import com.selnotia.util.CacheOwner;
import com.selnotia.util.EvalOptions;
import com.selnotia.util.FormulaException;
import com.selnotia.util.FormulaInput;
import com.selnotia.util.MutableCharBuffer;
import com.selnotia.util.NameRef;
import com.selnotia.util.Shared;
import com.selnotia.util.ValueBase;

public interface SheetHandler extends Shared {
    /**
     * Assigned once, when the interface is initialized, from CopyContext.nextId().
     */
    int HANDLER_ID = CopyContext.nextId();

    void applyCellSpan(SheetDrawing ref, int left, int top);

    void applyRecalc(Sheet2 sheet, boolean only, boolean verify) throws InterruptedException;

    /**
     * SheetContainer.getDelegate calls this once on a new handler, passing itself and its owner,
     * before storing the handler where other threads can read it.
     */
    void attach(SheetContainer container, CacheOwner owner);

    /**
     * Like applyRecalc and recalcSheet, this may throw InterruptedException, so callers must
     * handle interruption.
     */
    void begin(boolean lite) throws InterruptedException;

    Cell createCell(SheetDrawing ref, CellFormat format, int left, int top, Formula formula);

    FormulaNode createCellTask(SheetDrawing ref, Formula formula, boolean isProtected, boolean isUI) throws FormulaException;

    FormulaNode createNamedTask(Sheet2 sheet, String name, CellRange3 range);

    CellRange evaluate(Formula formula, SheetDrawing ref, int left, int top, boolean isUI);

    CellRange evaluate(Formula formula, SheetDrawing ref, int left, int top, boolean isUI, boolean asTable);

    CellRange evaluateFormula(String formula, SheetDrawing defaultSheet, int left, int top, boolean isUI, EvalOptions options) throws FormulaException;

    CellRange evaluateInto(Formula formula, SheetDrawing defaultSheet, EvalTask task);

    MutableCharBuffer evaluateToResult(Formula formula, Sheet2 defaultSheet, SheetDrawing ref, int left, int top, EvalOptions opt);

    MutableCharBuffer evaluateToResult(Formula formula, Sheet2 defaultSheet, SheetDrawing ref, int left, int top, EvalOptions opt, int indexType, boolean isSafe);

    MutableCharBuffer evaluateToResult(Formula formula, Sheet2 defaultSheet, EvalTask task, EvalOptions opt);

    Cell.Factory getCellFactory();

    SheetMetrics getSheetMetrics();

    /**
     * The notifyDelegate methods carry no data, and SheetContainer forwards each one to its
     * delegate.
     */
    void notifyDelegateBegin();

    void notifyDelegateEnd();

    void notifyDelegateRefresh();

    void notifyDelegateUpdate();

    SheetRefEntry mergeEntry(SheetRefEntry from, Sheet2 defaultSheet);

    /**
     * Every coordinate pair here puts the column first, except the deltas, which take the row
     * delta before the column delta.
     */
    void moveRange(Sheet2 fromSheet, int fromCol, int fromRow, int fromColTo, int fromRowTo, int rowDelta, int colDelta, Sheet2 dstSheet, int dstCol, int dstRow, int srcCol, int srcRow, int srcColTo, int srcRowTo, int mergeOverlap);

    SheetRefEntry newEntry();

    CellRange newCellTemplate();

    SheetCursor newSheetCursorAlt(Sheet2 sheet, short rowFirst, boolean byRow);

    SheetState newSheetState(Sheet2 sheet);

    String lookupFunctionName(int index, short format);

    void recalcFormula(FormulaTokens formula);

    void recalcQuietly();

    void recalcSheet(Sheet2 sheet, boolean verify, boolean refreshOnly) throws InterruptedException;

    void refreshSheet(Sheet2 sheet);

    void remapIndices(Sheet2 sheet, int[] remap);

    void resetSheet(Sheet2 sheet);

    Formula compileRange(CellRange3 range);

    Formula compileCrossRef(SheetDrawing sheetRef, Sheet2 defaultSheet, CellRange3 range);

    Formula compileFormulaRef(FormulaTokens innerRef);

    Formula compileExpression(Sheet2 addinSheet, Sheet2 overrideSheet, FormulaTokens expression);

    /**
     * The constant, input, text, token and list compilers declare FormulaException; the range,
     * reference and expression compilers do not.
     */
    Formula compileConstant(ValueBase value) throws FormulaException;

    Formula compileInput(FormulaInput input) throws FormulaException;

    /**
     * The text and token compilers all take a default sheet, a reference drawing, left and top, a
     * mode, locale info and options, in that order.
     */
    Formula compileText(String formula, Sheet2 defaultSheet, SheetDrawing ref, int left, int top, int mode, short[] localeInfo, EvalOptions opt) throws FormulaException;

    Formula compileTokens(NameRef input, Sheet2 defaultSheet, SheetDrawing ref, int left, int top, int mode, short[] localeInfo, EvalOptions opt) throws FormulaException;

    /**
     * Adds a reloaded flag to the overload above.
     */
    Formula compileTokens(NameRef input, Sheet2 defaultSheet, SheetDrawing ref, int left, int top, int mode, short[] localeInfo, EvalOptions opt, boolean reloaded) throws FormulaException;

    Formula compileTokensTyped(NameRef input, FormulaType type, Sheet2 defaultSheet, SheetDrawing ref, int left, int top, int mode, short[] localeInfo, EvalOptions opt) throws FormulaException;

    Formula compileFromList(MutableCharBuffer list, Sheet2 defaultSheet, SheetDrawing ref, int left, int top, int mode, short[] localeInfo, EvalOptions opt) throws FormulaException;

    Formula compileForEval(MutableCharBuffer list, Sheet2 defaultSheet, EvalTask task, short[] localeInfo, EvalOptions opt) throws FormulaException;

    void scheduleRecalc(Sheet2 sheet);

    /**
     * refs carries the drawings for the sheet span from first to last.
     */
    void setUpdatedSheets(Sheet2 first, Sheet2 last, SheetDrawing[] refs);

    SheetLoader newSheetCursor(Sheet2 sheet, short width, boolean hidden);

    void trimRanges(Sheet2 sheet, int sheetIndex, int firstIndex, int lastIndex);
}
