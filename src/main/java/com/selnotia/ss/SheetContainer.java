/*
 * Keeps the ordered worksheets of one book and itself implements SheetEngine. Instances come from
 * a per-owner ObjectCache; sheets are found by name or identity with a walk over the list.
 * Lifecycle calls such as invalidateAll, flushCache, prepare and the access and view pairs are
 * forwarded to a delegate engine, but only after getDelegate has built one. Most other engine
 * methods are inert here: they return null, do nothing or throw. The inner RecalcTask runs on the
 * book's executor, flipping an index every 125 ms and repainting rows of one sheet context while a
 * task is pending; removeSheet stops it when it targets the removed sheet.
 */
package com.selnotia.ss;

import com.selnotia.calc.SheetRefEntry;
import com.selnotia.engine.BasicEngine;
import com.selnotia.engine.advanced.AdvancedEngine;
import com.selnotia.spreadsheet.CellRange3;
import com.selnotia.spreadsheet.CellRange;
import com.selnotia.spreadsheet.EvalTask;
import com.selnotia.spreadsheet.FormulaTokens;
import com.selnotia.spreadsheet.FormulaType;
import com.selnotia.spreadsheet.StyleSheet;
import com.selnotia.ss.metrics.SheetMetrics;
import com.selnotia.util.BookHandle;
import com.selnotia.util.CacheOwner;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.EvalOptions;
import com.selnotia.util.FormulaInput;
import com.selnotia.util.Mutable;
import com.selnotia.util.MutableCharBuffer;
import com.selnotia.util.NameRef;
import com.selnotia.util.ObjectCache;
import com.selnotia.util.Scheduler;
import com.selnotia.util.SharedBase;
import com.selnotia.util.SharedConst;
import com.selnotia.util.TypedList;
import com.selnotia.util.ValueBase;

/**
 * Container class which maintains a list of sheets; delegates sheet-oriented interface calls to
 * a lazily created {@link SheetEngine}.
 */
public class SheetContainer extends SharedBase implements SheetEngine {
    /**
     * The book this container serves; it interns names for findSheetByName and supplies the
     * executor and the lock used by RecalcTask.
     */
    BookHandle owner;
    /**
     * Created for Worksheet elements; its positions are the indices used by sheetAt and by
     * SheetIterator.
     */
    TypedList sheetList;
    StyleSheet group;
    /**
     * Built on the first getScratch call and then reused, so every caller shares one instance.
     */
    CopyContext scratch;
    /**
     * One task per container; removeSheet consults it before a sheet leaves the list.
     */
    RecalcTask recalcTask = new RecalcTask();
    /**
     * Null until getDelegate runs; volatile, so the unlocked first check in getDelegate sees a
     * fully built engine.
     */
    volatile SheetEngine delegate;
    /**
     * create builds a SheetContainer for a BookHandle whenever the cache asks for one.
     */
    private static ObjectCache factory = new ObjectCache() {
        @Override
        protected Object create(CacheOwner owner) {
            return new SheetContainer((BookHandle) owner);
        }
    };

    /**
     * The constructor is private, so containers come from here; the cache decides whether an
     * existing one is returned.
     */
    static SheetContainer createFor(BookHandle owner) {
        return (SheetContainer) factory.get(owner);
    }

    private SheetContainer(BookHandle owner) {
        this.owner = owner;
        sheetList = new TypedList(Worksheet.class);
    }

    /**
     * Containers cannot be copied through the Mutable path; copyShared is the copy hook that
     * works.
     */
    @Override
    protected Mutable newCopy(CopyInfo copyinfo) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected void copyState(Const c, CopyInfo copyinfo) {
        throw new UnsupportedOperationException();
    }

    /**
     * After the base shared copy, copies the source's engine into this container's engine; the
     * source's getDelegate builds its engine if it has none. If this container has no engine yet,
     * nothing beyond the base copy happens.
     */
    @Override
    protected void copyShared(SharedConst c, CopyInfo copyinfo, boolean deepcopy) {
        super.copyShared(c, copyinfo, deepcopy);
        if (delegate != null)
            delegate.copy(((SheetContainer) c).getDelegate(), copyinfo);
    }

    /**
     * The key is interned as a NameRef only for the duration of findSheet and released afterwards;
     * the release runs only when findSheet returns normally.
     */
    public Worksheet findSheetByName(String key) {
        NameRef keyName = owner.intern(key);
        Worksheet sheet = findSheet(keyName);
        owner.release(keyName);
        return sheet;
    }

    /**
     * Identity search from the last index down to 0; deleted sheets still count as contained.
     */
    public boolean containsSheet(Worksheet sheet) {
        for (int last = sheetList.size(); --last >= 0;) {
            if (sheet == sheetAt(last)) return true;
        }
        return false;
    }

    /**
     * Makes two passes over the list: first with checkHidden true, then with false. A match under
     * true therefore wins. For example, with [A, B], where A matches only with false and B matches
     * with true, B is returned. Deleted sheets are skipped in both passes; null follows two
     * misses.
     */
    public Worksheet findSheet(NameRef name) {
        int count = sheetList.size();
        // The loop runs exactly twice, with checkHidden true and then false, and the break after
        // the false pass ends it.
        for (boolean checkHidden = true;; checkHidden = false) {
            for (int bound = 0; bound < count; ++bound) {
                Worksheet ws = sheetAt(bound);
                if (!ws.deleted && ws.matchesName(name, checkHidden)) return ws;
            }
            if (!checkHidden) break;
        }
        return null;
    }

    public Worksheet sheetAt(int index) {
        return (Worksheet) sheetList.get(index);
    }

    /**
     * Adds no duplicate check, so adding the same sheet twice lists it twice; the sheet's context
     * is set to this container after it is appended.
     */
    void addSheet(Worksheet sheet) {
        sheetList.add((Object) sheet);
        sheet.setContext(this);
    }

    public int sheetCount() {
        return sheetList.size();
    }

    public StyleSheet getGroup() {
        return group;
    }

    /**
     * Stops the recalc task first when it points at this sheet, so its timer no longer repaints a
     * sheet that is leaving. Then it removes the first entry identical to the sheet, if there is
     * one.
     */
    void removeSheet(Worksheet sheet) {
        if (recalcTask.getSheet() == sheet) recalcTask.stop();
        int index = 0;
        // Find this sheet in the list by index; use pointer equality
        while (index < sheetList.size()) {
            if (sheet == sheetAt(index)) {
                sheetList.remove(index, 1);
                break;
            }
            index++;
        }
        // Runs even when the sheet was not found; both calls do nothing until the engine exists.
        invalidateAll();
        flushCache();
    }

    /**
     * Double-checked creation: tries AdvancedEngine and falls back to BasicEngine on any
     * Throwable, including errors such as a failed class load. attachOwner runs before the field
     * is assigned, so other threads never see an engine without its owner.
     */
    public final SheetEngine getDelegate() {
        if (delegate != null) return delegate;
        // The lock is the class object, so engine creation is serialised across every container of
        // this class, not just this one.
        synchronized (getClass()) {
            if (delegate != null) return delegate;
            SheetEngine engine;
            try {
                engine = new AdvancedEngine();
            } catch (Throwable t) {
                // fall back to the basic engine when the advanced one cannot be created
                engine = new BasicEngine();
            }
            engine.attachOwner(this, owner);
            delegate = engine;
        }
        return delegate;
    }

    /**
     * Unlike pauseRecalc below, this is not forwarded to the engine; lockSheet and unlockSheet are
     * likewise inert here.
     */
    public void setRecalcPending(boolean toValue) {}

    public void lockSheet(Worksheet sheet, boolean readLock, boolean multiLock) throws InterruptedException {}

    /**
     * Does nothing until getDelegate has built an engine, so calling it never forces creation; the
     * same guard is used by every forwarding method.
     */
    public void pauseRecalc() {
        if (delegate != null && delegate != this) delegate.pauseRecalc();
    }

    public void resumeRecalc() {
        if (delegate != null && delegate != this) delegate.resumeRecalc();
    }

    public void onSheetChanged(Worksheet sheet) {}

    /**
     * These hit factories return null here and are not forwarded to the engine; the same holds for
     * nameForCode, openWriter, createDefaultHit, createCellEntry and the result factories.
     */
    public CellRange createBoundHit(CellHit target, SheetContext node, int row, int col, boolean flag) { return null; }

    public CellRange createBoundHitEx(CellHit target, SheetContext node, int row, int col, boolean flag1, boolean flag2) { return null; }

    public CellRange createNamedHit(String name, SheetContext node, int row, int col, boolean flag, EvalOptions handle) { return null; }

    public CellRange createEyHit(CellHit target, SheetContext node, EvalTask eyRef) { return null; }

    public void layoutSheetRange(Worksheet from, int fx, int fy, int w, int h, int x, int y,
                                 Worksheet to, int tox, int toy, int dist, int gap,
                                 int direction, int flags, int blockMax) {}

    public void notifyChange(FormulaTokens change) {}

    public void applyIndices(Worksheet changeTarget, int[] cellIndices) {}

    public void applyRange(Worksheet ws, int bits1, int bits2, int bits3) {}

    public void copyBetween(Worksheet from, Worksheet to, SheetContext[] padding) {}

    public void flushPending() {}

    /**
     * Among the few engine methods that build real objects here, together with createBlock and
     * createSheetNode.
     */
    public CellBlock.Builder newBuilder() { return new CellBlock.Builder(); }

    /**
     * hint, maxCells and ref are ignored; the block is built from node and source alone.
     */
    public CellBlock createBlock(SheetContext node, CellSource source, int hint, int maxCells, CellHit ref) {
        return new CellBlock(node, source);
    }

    public String nameForCode(int code, short flags) { return null; }

    public SheetWriter openWriter(Worksheet target, short mode, boolean syncOwner) { return null; }

    public SheetNode createSheetNode(Worksheet owner) { return new SheetNode(owner); }

    public CellRange createDefaultHit() { return null; }

    public CellEntry createCellEntry(Worksheet target, short index, boolean key) { return null; }

    public void attachOwner(SheetContainer newOwner, BookHandle newContainer) {}

    public void beforeRemove(Worksheet ws) {}

    public void afterRemove(Worksheet ws) {}

    public void invalidateAll() {
        if (delegate != null && delegate != this) delegate.invalidateAll();
    }

    /**
     * The cursor factories throw UnsupportedOperationException instead of returning null.
     */
    public CellHit createCursor(CellRange3 bounds) { throw new UnsupportedOperationException(); }

    public CellHit createCursorAt(SheetContext node, Worksheet target, CellRange3 bounds) { throw new UnsupportedOperationException(); }

    public CellHit createCursorFor(FormulaTokens change) { throw new UnsupportedOperationException(); }

    public CellHit createCursorBetween(Worksheet from, Worksheet to, FormulaTokens change) { throw new UnsupportedOperationException(); }

    /**
     * Every open variant here fails with BiffException carrying INVALIDBITS.
     */
    public CellHit openRange(ValueBase hitRef) throws BiffException { throw new BiffException(BiffException.INVALIDBITS); }

    public CellHit openRangeByRef(FormulaInput sheetRange) throws BiffException { throw new BiffException(BiffException.INVALIDBITS); }

    public CellHit openNamedRange(String name, Worksheet target, SheetContext node, int offset, int maxRows, int claimed, short[] blob, EvalOptions handle) throws BiffException { throw new BiffException(BiffException.INVALIDBITS); }

    public CellHit openRangeByKey(NameRef key, Worksheet ws, SheetContext node, int maxRows, int claimed, int offset, short[] blob, EvalOptions handle) throws BiffException { throw new BiffException(BiffException.INVALIDBITS); }

    public CellHit openRangeByKeyEx(NameRef key, Worksheet ws, SheetContext node, int maxRows, int claimed, int offset, short[] blob, EvalOptions handle, boolean flag) throws BiffException { throw new BiffException(BiffException.INVALIDBITS); }

    public CellHit openRangeWithHv(NameRef key, FormulaType viewRef, Worksheet ws, SheetContext node, int maxRows, int claimed, int offset, short[] blob, EvalOptions handle) throws BiffException { throw new BiffException(BiffException.INVALIDBITS); }

    public CellHit openRangeByN(MutableCharBuffer ref, Worksheet target, SheetContext node, int maxRows, int claimed, int offset, short[] blob, EvalOptions handle) throws BiffException { throw new BiffException(BiffException.INVALIDBITS); }

    public CellHit openRangeByNEy(MutableCharBuffer ref, Worksheet target, EvalTask eyRef, short[] blob, EvalOptions handle) throws BiffException { throw new BiffException(BiffException.INVALIDBITS); }

    public void unlockSheet(Worksheet sheet, boolean readLock, boolean multiLock) throws InterruptedException {}

    public void applyPosition(SheetContext node, int builderSeed, int lineNumber) {}

    public void flushCache() {
        if (delegate != null && delegate != this) delegate.flushCache();
    }

    public MutableCharBuffer createResult(CellHit target, Worksheet sheet, SheetContext node, int rowCount, int colCount, EvalOptions handle) { return null; }

    public MutableCharBuffer createResultEx(CellHit target, Worksheet sheet, SheetContext node, int rowCount, int colCount, EvalOptions handle, int flags, boolean immediate) { return null; }

    public MutableCharBuffer createResultForEy(CellHit target, Worksheet sheet, EvalTask ref, EvalOptions handle) { return null; }

    public FormulaRef openSubCursor(SheetContext node, CellHit bounds, boolean checkVolatile, boolean flag) {
        throw new UnsupportedOperationException();
    }

    public FormulaRef openNamedCursor(Worksheet target, String name, CellRange3 bounds) {
        throw new UnsupportedOperationException();
    }

    /**
     * No renderer or layout comes from the container itself.
     */
    public Renderable getRenderer(Worksheet sheet) { return null; }

    public Renderable getRendererFor(Worksheet sheet, StyleKey key) { return null; }

    public SheetMetrics getLayout() { return null; }

    public BookHandle getOwner() { return owner; }

    /**
     * Runs tasks of the sheets on the executor of the book.
     */
    public Scheduler getScheduler() { return new Scheduler(owner); }

    // get the shared scratch context, reset before it is handed out again
    public final CopyContext getScratch() {
        // The first call builds the context; later calls reset the same instance before returning
        // it, so any earlier holder finds its state cleared. No synchronisation guards this.
        if (scratch == null)
            scratch = new CopyContext();
        else scratch.reset();
        return scratch;
    }

    public SheetRefEntry getContext() { return null; }

    public SheetRefEntry attachContext(SheetRefEntry context, Worksheet sheet) { return null; }

    public void beginAccess() {
        if (delegate != null && delegate != this) delegate.beginAccess();
    }

    public void prepare() {
        if (delegate != null && delegate != this) delegate.prepare();
    }

    public void endAccess() {
        if (delegate != null && delegate != this) delegate.endAccess();
    }

    /**
     * Unlike the forwarding methods, this forces the engine to be built; null comes back only if
     * the engine is this container.
     */
    public Workbook getWorkbook() {
        SheetEngine engine = getDelegate();
        return engine != this ? engine.getWorkbook() : null;
    }

    /**
     * Forces engine creation just as getWorkbook does.
     */
    public com.selnotia.layout.FormatterTable getFormatTable() {
        SheetEngine engine = getDelegate();
        return engine != this ? engine.getFormatTable() : null;
    }

    public void refreshView() {
        if (delegate != null && delegate != this) delegate.refreshView();
    }

    public void repaintView() {
        if (delegate != null && delegate != this) delegate.repaintView();
    }

    /**
     * Monitor-guarded timer. index is -1 when idle and 0 or 1 while a task is pending; type is 1
     * after scheduleUpdate, 2 after scheduleRedraw and 0 after stop. One run loop on the book's
     * executor serves every task, started by the first startTask.
     */
    final class RecalcTask implements Runnable {

        public short getType() {
            return type;
        }

        public Worksheet getSheet() {
            return node != null ? node.sheet : null;
        }

        public SheetContext getNode() {
            return node;
        }

        /**
         * The bound getters read the rectangle that startTask last stored.
         */
        public int getMinRow() {
            return bounds.getFirstRow();
        }

        public int getMinCol() {
            return bounds.getFirstCol();
        }

        public int getMaxRow() {
            return bounds.getLastRow();
        }

        public int getMaxCol() {
            return bounds.getLastCol();
        }

        public int getRowCount() {
            return bounds.getRowCount();
        }

        public int getColCount() {
            return bounds.getColCount();
        }

        public int getIndex() {
            return index;
        }

        protected HitIterator getCursor() {
            return cursor;
        }

        protected void setCursor(HitIterator c) {
            cursor = c;
        }

        public void scheduleRedraw(SheetContext node, int minRow, int minCol, int maxRow, int maxCol) {
            startTask((short) 2, node, minRow, minCol, maxRow, maxCol);
        }

        public void scheduleUpdate(SheetContext node, int minRow, int minCol, int maxRow, int maxCol) {
            startTask((short) 1, node, minRow, minCol, maxRow, maxCol);
        }

        /**
         * The unlocked index check skips the work when already idle. Cells are released only when
         * a task type was set. index -1 sends run back to an untimed wait. The old rows are
         * repainted while node still names them, and then node is dropped. notify wakes a waiting
         * runner only if one is active.
         */
        public void stop() {
            if (index >= 0) {
                synchronized (this) {
                    if (type != 0) releaseCells();
                    type = 0;
                    index = -1;
                    redraw();
                    node = null;
                    if (running) notify();
                }
            }
        }

        /**
         * Stops any current task first (the nested synchronized is re-entered by the same thread),
         * so its cells are released and its rows repainted. The new task then starts at index 0.
         * The executor receives this task only when no run loop is active; otherwise notify wakes
         * the waiting loop to pick up the new bounds.
         */
        private void startTask(short recalcType, SheetContext node, int minRow, int minCol, int maxRow, int maxCol) {
            synchronized (this) {
                if (index >= 0) {
                    stop();
                }
                type = recalcType;
                this.node = node;
                bounds.setBounds(minRow, minCol, maxRow, maxCol);
                index = 0;
                if (!running) {
                    stopped = false;
                    running = true;
                    owner.prepareExecutor();
                    owner.getExecutor().execute(this);
                }
                notify();
                redraw();
            }
        }

        /**
         * Holds the monitor throughout except inside wait. It waits without a timeout while index
         * is -1 and in 125 ms slices otherwise. Each slice flips index and repaints, but only if
         * owner.tryLock succeeds; a busy owner skips that tick instead of blocking. Interruption
         * ends the loop quietly, and clearing running lets the next startTask submit a new runner.
         */
        public void run() {
            synchronized (this) {
                try {
                    while (!stopped) {
                        // wait until a task is pending, then toggle every 125 ms
                        do {
                            if (index < 0) {
                                wait();
                            } else {
                                wait(125L);
                            }
                        } while (index < 0);
                        if (!stopped && owner.tryLock()) {
                            try {
                                // 0 becomes 1 and 1 becomes 0, so after startTask the sequence is
                                // 0, 1, 0, 1 every 125 ms; only stop sets -1.
                                index ^= 1;
                                redraw();
                            } finally {
                                owner.unlock();
                            }
                        }
                    }
                } catch (InterruptedException ie) {
                } finally {
                    running = false;
                }
            }
        }

        /**
         * Brackets the repaint in the sheet's beginUpdate and endUpdate; only the row span of
         * bounds is passed, not the columns.
         */
        private void redraw() {
            if (node != null) {
                node.sheet.beginUpdate();
                CellRange3 bounds = this.bounds;
                node.repaint(bounds.getFirstRow(), bounds.getLastRow(), false, false, false);
                node.sheet.endUpdate();
            }
        }

        /**
         * Calls release on the first cellCount entries of the sheet's cells array, when the task
         * still has a sheet and hasCells reports cells.
         */
        private void releaseCells() {
            Worksheet sheet = getSheet();
            if (sheet != null && sheet.hasCells()) {
                for (int idx = 0; idx < sheet.cellCount; idx++)
                    sheet.cells[idx].release();
            }
        }

        private short type = 0;
        private SheetContext node;
        private HitIterator cursor;
        private CellRange3 bounds = new CellRange3();
        /**
         * Starts at 0 rather than -1, so stop does its work even before any task was scheduled.
         */
        private int index = 0;
        private boolean stopped = false;
        /**
         * Set when the runner is submitted and cleared when run exits; written and read only under
         * the monitor.
         */
        private boolean running = false;
    }
}
