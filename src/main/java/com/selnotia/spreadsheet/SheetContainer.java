/*
 * Keeps the sheets of one workbook owner in order and gives them a formula handler. forWorkbook
 * fetches containers from a static ObjectCache whose create callback builds one for an owner;
 * since the constructor is private, that is the only way to get one. The container's own
 * SheetHandler methods do nothing, return null or throw. The working handler is the delegate that
 * getDelegate creates lazily, and the notifyDelegate methods forward to it only once it exists.
 * Copying runs only through copyShared, which copies the other container's delegate state into
 * this one's.
 */
package com.selnotia.spreadsheet;

import com.selnotia.calc.FormulaRecalculator;
import com.selnotia.calc.SheetRefEntry;
import com.selnotia.calc.fast.FastFormulaRecalculator;
import com.selnotia.ss.metrics.SheetMetrics;
import com.selnotia.util.CacheOwner;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.EvalOptions;
import com.selnotia.util.FormulaException;
import com.selnotia.util.FormulaInput;
import com.selnotia.util.Mutable;
import com.selnotia.util.MutableCharBuffer;
import com.selnotia.util.NameRef;
import com.selnotia.util.ObjectCache;
import com.selnotia.util.SharedBase;
import com.selnotia.util.SharedConst;
import com.selnotia.util.ValueBase;
import com.selnotia.util.TypedList;

public class SheetContainer extends SharedBase implements SheetHandler {
    /**
     * The owner whose intern and release turn sheet names into NameRef values.
     */
    CacheOwner workbook;
    /**
     * Entries whose deleted flag is set stay in this list; findSheet(NameRef) skips them.
     */
    TypedList sheets;
    StyleSheet styles;
    CopyContext cache;
    private static ObjectCache factory = new ObjectCache() {
        @Override
        protected Object create(CacheOwner workbook) {
            return new SheetContainer(workbook);
        }
    };
    /**
     * Volatile, so the unlocked read at the start of getDelegate sees a handler that was fully
     * attached inside the lock.
     */
    volatile SheetHandler delegate;

    private SheetContainer(CacheOwner workbook) {
        this.workbook = workbook;
        this.sheets = new TypedList(Sheet2.class);
    }

    /**
     * Containers are never copied as new instances. copyShared is the only copy path.
     */
    @Override
    protected Mutable newCopy(CopyInfo proto) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected void copyState(Const obj, CopyInfo proto) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected void copyShared(SharedConst other, CopyInfo proto, boolean local) {
        super.copyShared(other, proto, local);
        // Only a container that already has a delegate copies. Calling getDelegate on the other
        // container creates its delegate if it has none.
        if (this.delegate != null) {
            this.delegate.copyFrom(((SheetContainer) other).getDelegate(), proto);
        }
    }

    static SheetContainer forWorkbook(CacheOwner workbook) {
        return (SheetContainer) factory.get(workbook);
    }

    public Sheet2 findSheet(String name) {
        // Each interned name is matched by a release after the lookup.
        NameRef nref = this.workbook.intern(name);
        Sheet2 sheet = findSheet(nref);
        this.workbook.release(nref);
        return sheet;
    }

    public boolean containsSheet(Sheet2 sheet) {
        // Scans from the end and compares by identity, not by name.
        for (int index = this.sheets.size(); index > 0; index--) {
            if (sheet == getSheet(index - 1)) {
                return true;
            }
        }
        return false;
    }

    public Sheet2 findSheet(NameRef nref) {
        // Runs two passes, with matchesName getting true first and then false. A sheet that
        // matches only in the second pass loses to any sheet that matches in the first, even one
        // later in the list; deleted sheets are skipped in both passes.
        boolean canSkipHidden = true;
        int count = this.sheets.size();
        // first pass with canSkipHidden set, second pass without it
        while (true) {
            for (int index = 0; index < count; index++) {
                Sheet2 current = getSheet(index);
                if (!current.deleted && current.matchesName(nref, canSkipHidden)) {
                    return current;
                }
            }
            if (!canSkipHidden) {
                // Null after the second pass means no sheet that is not deleted matches.
                return null;
            }
            canSkipHidden = false;
        }
    }

    public Sheet2 getSheet(int index) {
        return (Sheet2) this.sheets.get(index);
    }

    void addSheet(Sheet2 sheet) {
        this.sheets.add(sheet);
    }

    public int getSheetCount() {
        return this.sheets.size();
    }

    public StyleSheet getStyles() {
        return this.styles;
    }

    void removeSheet(Sheet2 sheet) {
        // Removes only the first identical entry.
        for (int index = 0; index < this.sheets.size(); index++) {
            if (sheet == getSheet(index)) {
                this.sheets.remove(index, 1);
                // The update goes out before the refresh, and both are sent even when the sheet
                // was not in the list.
                notifyDelegateUpdate();
                notifyDelegateRefresh();
                return;
            }
        }
        notifyDelegateUpdate();
        notifyDelegateRefresh();
    }

    public final SheetHandler getDelegate() {
        // Fast path without the lock. The second check inside the lock stops two threads from both
        // creating a handler.
        if (this.delegate != null) {
            return this.delegate;
        }
        // getClass() gives the same Class object for every SheetContainer, so handler creation is
        // serialized across all containers, not per instance.
        synchronized (getClass()) {
            if (this.delegate != null) {
                return this.delegate;
            }
            SheetHandler handler;
            try {
                // Any Throwable while building the fast recalculator, such as a LinkageError when
                // its class cannot load, falls back to FormulaRecalculator.
                handler = new FastFormulaRecalculator();
            } catch (Throwable th) {
                handler = new FormulaRecalculator();
            }
            // The handler is attached before the volatile write, so no thread sees an unattached
            // delegate.
            handler.attach(this, this.workbook);
            this.delegate = handler;
        }
        return this.delegate;
    }

    @Override
    public void begin(boolean lite) {
    }

    @Override
    public void recalcSheet(Sheet2 sheet, boolean verify, boolean refreshOnly) throws InterruptedException {
    }

    @Override
    public void notifyDelegateBegin() {
        // Forwards only when a delegate exists and is not this container, which would call itself
        // again. Before the first getDelegate call, the notification is dropped.
        if (this.delegate != null && this.delegate != this) {
            this.delegate.notifyDelegateBegin();
        }
    }

    @Override
    public void notifyDelegateEnd() {
        if (this.delegate != null && this.delegate != this) {
            this.delegate.notifyDelegateEnd();
        }
    }

    @Override
    public void scheduleRecalc(Sheet2 sheet) {
    }

    @Override
    public CellRange evaluate(Formula formula, SheetDrawing ref, int left, int top, boolean isUI) {
        // Evaluation through the container itself yields no range; the same holds for the other
        // evaluate methods here.
        return null;
    }

    @Override
    public CellRange evaluate(Formula formula, SheetDrawing ref, int left, int top, boolean isUI, boolean asTable) {
        return null;
    }

    @Override
    public CellRange evaluateFormula(String formula, SheetDrawing defaultSheet, int left, int top, boolean isUI, EvalOptions options) {
        return null;
    }

    @Override
    public CellRange evaluateInto(Formula formula, SheetDrawing defaultSheet, EvalTask task) {
        return null;
    }

    @Override
    public void moveRange(Sheet2 fromSheet, int fromCol, int fromRow, int fromColTo, int fromRowTo, int rowDelta, int colDelta, Sheet2 dstSheet, int dstCol, int dstRow, int srcCol, int srcRow, int srcColTo, int srcRowTo, int mergeOverlap) {
    }

    @Override
    public void recalcFormula(FormulaTokens formula) {
    }

    @Override
    public void remapIndices(Sheet2 sheet, int[] remap) {
    }

    @Override
    public void trimRanges(Sheet2 sheet, int sheetIndex, int firstIndex, int lastIndex) {
    }

    @Override
    public void setUpdatedSheets(Sheet2 first, Sheet2 last, SheetDrawing[] refs) {
    }

    @Override
    public void recalcQuietly() {
    }

    @Override
    public Cell.Factory getCellFactory() {
        // Returns a new factory on each call.
        return new Cell.Factory();
    }

    @Override
    public Cell createCell(SheetDrawing ref, CellFormat format, int left, int top, Formula formula) {
        // Ignores left, top and formula and builds a plain Cell.
        return new Cell(ref, format);
    }

    @Override
    public String lookupFunctionName(int index, short format) {
        return null;
    }

    @Override
    public SheetLoader newSheetCursor(Sheet2 sheet, short width, boolean hidden) {
        return null;
    }

    @Override
    public SheetState newSheetState(Sheet2 sheet) {
        // One of the few creators here that returns a real object.
        return new SheetState(sheet);
    }

    @Override
    public CellRange newCellTemplate() {
        return null;
    }

    @Override
    public SheetCursor newSheetCursorAlt(Sheet2 ref, short rowFirst, boolean byRow) {
        return null;
    }

    @Override
    public void attach(SheetContainer fhandler, CacheOwner holder) {
    }

    @Override
    public void resetSheet(Sheet2 sheet) {
    }

    @Override
    public void refreshSheet(Sheet2 sheet) {
    }

    @Override
    public void notifyDelegateUpdate() {
        if (this.delegate != null && this.delegate != this) {
            this.delegate.notifyDelegateUpdate();
        }
    }

    @Override
    public Formula compileRange(CellRange3 range) {
        // The container itself cannot compile ranges, cross references, formula references or
        // expressions.
        throw new UnsupportedOperationException();
    }

    @Override
    public Formula compileCrossRef(SheetDrawing sheetRef, Sheet2 defaultSheet, CellRange3 range) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Formula compileFormulaRef(FormulaTokens innerRef) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Formula compileExpression(Sheet2 addinSheet, Sheet2 overrideSheet, FormulaTokens expression) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Formula compileConstant(ValueBase value) throws FormulaException {
        // Every value, input, text and token compile on the container fails with the eBadFormula
        // code.
        throw new FormulaException("eBadFormula");
    }

    @Override
    public Formula compileInput(FormulaInput input) throws FormulaException {
        throw new FormulaException("eBadFormula");
    }

    @Override
    public Formula compileText(String formula, Sheet2 defaultSheet, SheetDrawing ref, int left, int top, int mode, short[] localeInfo, EvalOptions opt) throws FormulaException {
        throw new FormulaException("eBadFormula");
    }

    @Override
    public Formula compileTokens(NameRef input, Sheet2 defaultSheet, SheetDrawing ref, int left, int top, int mode, short[] localeInfo, EvalOptions opt) throws FormulaException {
        throw new FormulaException("eBadFormula");
    }

    @Override
    public Formula compileTokens(NameRef input, Sheet2 defaultSheet, SheetDrawing ref, int left, int top, int mode, short[] localeInfo, EvalOptions opt, boolean reloaded) throws FormulaException {
        throw new FormulaException("eBadFormula");
    }

    @Override
    public Formula compileTokensTyped(NameRef input, FormulaType type, Sheet2 defaultSheet, SheetDrawing ref, int left, int top, int mode, short[] localeInfo, EvalOptions opt) throws FormulaException {
        throw new FormulaException("eBadFormula");
    }

    @Override
    public Formula compileFromList(MutableCharBuffer list, Sheet2 defaultSheet, SheetDrawing ref, int left, int top, int mode, short[] localeInfo, EvalOptions opt) throws FormulaException {
        throw new FormulaException("eBadFormula");
    }

    @Override
    public Formula compileForEval(MutableCharBuffer list, Sheet2 defaultSheet, EvalTask task, short[] localeInfo, EvalOptions opt) throws FormulaException {
        throw new FormulaException("eBadFormula");
    }

    @Override
    public void applyRecalc(Sheet2 sheet, boolean only, boolean verify) throws InterruptedException {
    }

    @Override
    public void applyCellSpan(SheetDrawing ref, int left, int top) {
    }

    @Override
    public void notifyDelegateRefresh() {
        if (this.delegate != null && this.delegate != this) {
            this.delegate.notifyDelegateRefresh();
        }
    }

    @Override
    public MutableCharBuffer evaluateToResult(Formula formula, Sheet2 defaultSheet, SheetDrawing ref, int left, int top, EvalOptions opt) {
        return null;
    }

    @Override
    public MutableCharBuffer evaluateToResult(Formula formula, Sheet2 defaultSheet, SheetDrawing ref, int left, int top, EvalOptions opt, int indexType, boolean isSafe) {
        return null;
    }

    @Override
    public MutableCharBuffer evaluateToResult(Formula formula, Sheet2 defaultSheet, EvalTask list, EvalOptions opt) {
        return null;
    }

    @Override
    public FormulaNode createCellTask(SheetDrawing ref, Formula formula, boolean isProtected, boolean isUI) {
        throw new UnsupportedOperationException();
    }

    @Override
    public FormulaNode createNamedTask(Sheet2 sheet, String name, CellRange3 range) {
        throw new UnsupportedOperationException();
    }

    @Override
    public SheetMetrics getSheetMetrics() {
        return null;
    }

    public final CopyContext getCache() {
        // One context is kept per container and reset on each call, so a context obtained earlier
        // is reset by the next call; finish using it before asking again.
        if (this.cache == null) {
            this.cache = new CopyContext();
        } else {
            this.cache.reset();
        }
        return this.cache;
    }

    @Override
    public SheetRefEntry newEntry() {
        return null;
    }

    @Override
    public SheetRefEntry mergeEntry(SheetRefEntry from, Sheet2 defaultSheet) {
        return null;
    }
}
