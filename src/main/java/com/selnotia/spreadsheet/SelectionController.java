/*
 * Extends SelectionBase with an active cell, an anchor, a set of SelectionHandlers and several
 * RangeApplier views. refreshActiveView picks the view that text is applied through. AreaView
 * applies text at the first cell of the first range on every selected sheet. ChainedView tries one
 * handler's applier and falls back to AreaView. CompositeView runs several appliers and then
 * AreaView. A depth counter set by enter and exit marks batches: afterAccess resets state only at
 * depth zero, and beforeAccess runs a deferred edit only then.
 */
package com.selnotia.spreadsheet;

import com.selnotia.ss.filter.AutoFilter;
import com.selnotia.ss.filter.FilterModel;
import com.selnotia.ss.layout.MultiSelection;
import com.selnotia.text.ArgumentBuffer;
import com.selnotia.text.ArgumentList;
import com.selnotia.util.AccessGuard;
import com.selnotia.util.CacheOwner;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;
import com.selnotia.util.MutableBase;
import com.selnotia.util.MutableCharBuffer;
import com.selnotia.util.SharedConst;
import com.selnotia.util.SpreadsheetException;
import com.selnotia.util.TypedList;

import java.util.Arrays;

public class SelectionController extends SelectionBase
{
    /**
     * Works only when the selection is one range of one cell. It takes the owner's lock, checks
     * requireSingleCell and hands off to the active view, while the bound getters report the
     * AreaView extent without that check.
     */
    protected class SingleCellView extends AccessScope implements RangeApplier
    {
        protected SingleCellView()
        {
        }

        @Override
        protected Mutable newCopy(CopyInfo cacheContext)
        {
            // The resolved object becomes the enclosing controller of the new view, so the copy is
            // bound to it rather than to this view's controller.
            SelectionController selectionController = (SelectionController)resolve(cacheContext);
            return selectionController.new SingleCellView();
        }

        @Override
        protected void copyFrom(Const crs, CopyInfo cacheContext)
        {
            super.copyFrom(crs, cacheContext);
        }

        public String getText() throws SpreadsheetException
        {
            acquire();
            try {
                // Throws before the active view is touched; finally still releases the lock.
                requireSingleCell();
                RangeApplier rangeView = getActiveView();
                String text = rangeView.getText();
                return text;
            } finally {
                release();
            }
        }

        /**
         * Bounds need no single-cell check; they span every range of the selection.
         */
        public int getMinColumn()
        {
            acquire();
            RangeApplier areaView = getAreaView();
            int minCol = areaView.getMinColumn();
            release();
            return minCol;
        }

        public int getMaxColumn()
        {
            acquire();
            RangeApplier areaView = getAreaView();
            int maxCol = areaView.getMaxColumn();
            release();
            return maxCol;
        }

        public int getMinRow()
        {
            acquire();
            RangeApplier areaView = getAreaView();
            int minRow = areaView.getMinRow();
            release();
            return minRow;
        }

        public int getMaxRow()
        {
            acquire();
            RangeApplier areaView = getAreaView();
            int maxRow = areaView.getMaxRow();
            release();
            return maxRow;
        }

        public int applyFromString(String str) throws SpreadsheetException
        {
            acquire();
            try {
                MutableCharBuffer buffer = new MutableCharBuffer(str);
                // applyTo acquires the lock again inside this hold, so each call takes the owner
                // lock twice.
                int result = applyTo(buffer);
                return result;
            } finally {
                release();
            }
        }

        public int applyTo(MutableCharBuffer buffer) throws SpreadsheetException
        {
            acquire();
            try {
                requireSingleCell();
                RangeApplier rangeView = getActiveView();
                int result = rangeView.applyTo(buffer);
                return result;
            } finally {
                release();
            }
        }

        public int applyToWithOptions(MutableCharBuffer buffer, ArgumentList applyOptions) throws SpreadsheetException
        {
            acquire();
            try {
                requireSingleCell();
                RangeApplier rangeView = getActiveView();
                int result = rangeView.applyToWithOptions(buffer, applyOptions);
                return result;
            } finally {
                release();
            }
        }

    }

    /**
     * Covers the whole selection. Text is applied through applyToSheets at the first cell of the
     * first range on each sheet, and getText names that same cell.
     */
    protected class AreaView extends AccessScope implements RangeApplier
    {
        protected AreaView()
        {
        }

        @Override
        protected Mutable newCopy(CopyInfo cacheContext)
        {
            SelectionController selectionController = (SelectionController)resolve(cacheContext);
            return selectionController.new AreaView();
        }

        @Override
        protected void copyFrom(Const crs, CopyInfo cacheContext)
        {
            super.copyFrom(crs, cacheContext);
        }

        public String getText()
        {
            // Clears the controller's shared buffer, then appends to it.
            buffer.setString("");
            appendFirstArea(buffer);
            // The string is taken from the shared buffer, so a later getText or applyFromString
            // overwrites the buffer but not the string already returned.
            return buffer.toString();
        }

        public int getMinColumn()
        {
            return SelectionController.this.getMinColumn();
        }

        public int getMaxColumn()
        {
            return SelectionController.this.getMaxColumn();
        }

        public int getMinRow()
        {
            return SelectionController.this.getMinRow();
        }

        public int getMaxRow()
        {
            return SelectionController.this.getMaxRow();
        }

        public int applyFromString(String str) throws SpreadsheetException
        {
            // Also writes the controller's shared buffer, replacing any text a previous call left
            // there.
            buffer.setString(str);
            return applyAll(buffer);
        }

        public int applyTo(MutableCharBuffer buffer) throws SpreadsheetException
        {
            // Goes through applyAll, which passes null options.
            return applyAll(buffer);
        }

        public int applyToWithOptions(MutableCharBuffer buffer, ArgumentList applyOptions) throws SpreadsheetException
        {
            return applyToSheets(buffer, applyOptions);
        }

    }

    /**
     * Both acquire and release go to the owning controller's lock, so views of one controller
     * share a single lock.
     */
    protected abstract class AccessScope extends MutableBase
    {
        public void acquire()
        {
            lockAccess();
        }

        public void release()
        {
            unlockAccess();
        }

        /**
         * Gives target, a view of the same class, the state of this one.
         */
        @Override
        public void copyTo(Const target, CopyInfo cacheContext)
        {
            ((Mutable) target).copy(this, cacheContext);
        }

    }

    /**
     * Holds a growable array of appliers. applyTo runs each child in order and then AreaView,
     * ORing all results, so AreaView always runs last. getText ignores the children.
     */
    class CompositeView extends ViewBase implements RangeApplier
    {
        CompositeView()
        {
            super(SelectionController.this);
        }

        @Override
        public Mutable newCopy(CopyInfo cacheContext)
        {
            SelectionController selectionController = (SelectionController)resolve(cacheContext);
            return selectionController.new CompositeView();
        }

        @Override
        public void copyFrom(Const crs, CopyInfo cacheContext)
        {
            CompositeView other = (CompositeView)crs;
            // Capacity doubles until it fits. Example: 4 slots and count 9 give 8, then 16.
            if (this.children.length < other.count) {
                int capacity = this.children.length * 2;
                while (capacity < other.count) {
                    capacity *= 2;
                }
                this.children = new RangeApplier[capacity];
            }
            for (int i = 0; i < other.count; ++i) {
                RangeApplier child = other.children[i];
                this.children[i] = child != null ? (RangeApplier)child.resolve(cacheContext) : null;
            }
            // Slots past count are nulled, so no child of the earlier state stays referenced.
            Arrays.fill(this.children, other.count, this.children.length, null);
            this.count = other.count;
        }

        void clearChildren()
        {
            this.count = 0;
            Arrays.fill(this.children, null);
        }

        void addChild(RangeApplier child)
        {
            // A full array doubles before the new child is stored at index count.
            if (this.count == this.children.length) {
                RangeApplier[] grown = new RangeApplier[this.children.length * 2];
                System.arraycopy(this.children, 0, grown, 0, this.children.length);
                this.children = grown;
            }
            this.children[this.count++] = child;
        }

        public String getText() throws SpreadsheetException
        {
            return getAreaView().getText();
        }

        public int applyTo(MutableCharBuffer buffer) throws SpreadsheetException
        {
            int result = 0;
            for (int i = 0; i < this.count; ++i) {
                result |= this.children[i].applyTo(buffer);
            }
            result |= getAreaView().applyTo(buffer);
            return result;
        }

        public int applyToWithOptions(MutableCharBuffer buffer, ArgumentList applyOptions) throws SpreadsheetException
        {
            int result = 0;
            for (int i = 0; i < this.count; ++i) {
                result |= this.children[i].applyToWithOptions(buffer, applyOptions);
            }
            result |= getAreaView().applyToWithOptions(buffer, applyOptions);
            return result;
        }

        RangeApplier[] children = new RangeApplier[4];
        int count;
    }

    /**
     * Runs its inner applier first. AreaView also runs only if the controller's innerHandled is
     * still false afterwards; it is cleared before each call. inner must be set before any call,
     * and clearInner leaves it null.
     */
    class ChainedView extends ViewBase implements RangeApplier
    {
        ChainedView()
        {
            super(SelectionController.this);
        }

        void clearInner()
        {
            this.inner = null;
        }

        void setInner(RangeApplier inner)
        {
            this.inner = inner;
        }

        @Override
        public Mutable newCopy(CopyInfo cacheContext)
        {
            SelectionController selectionController = (SelectionController)resolve(cacheContext);
            return selectionController.new ChainedView();
        }

        @Override
        public void copyFrom(Const crs, CopyInfo cacheContext)
        {
            ChainedView other = (ChainedView)crs;
            // A null inner stays null; otherwise the copy holds what the inner applier resolves
            // to.
            this.inner = other.inner != null ? (RangeApplier)other.inner.resolve(cacheContext) : null;
        }

        public String getText() throws SpreadsheetException
        {
            innerHandled = false;
            String text = this.inner.getText();
            if (!innerHandled) {
                text = getAreaView().getText();
            }
            return text;
        }

        public int applyTo(MutableCharBuffer buffer) throws SpreadsheetException
        {
            int result = 0;
            innerHandled = false;
            result |= this.inner.applyTo(buffer);
            if (!innerHandled) {
                result |= getAreaView().applyTo(buffer);
            }
            return result;
        }

        public int applyToWithOptions(MutableCharBuffer buffer, ArgumentList applyOptions) throws SpreadsheetException
        {
            int result = 0;
            innerHandled = false;
            result |= this.inner.applyToWithOptions(buffer, applyOptions);
            if (!innerHandled) {
                result |= getAreaView().applyToWithOptions(buffer, applyOptions);
            }
            return result;
        }

        RangeApplier inner;
    }

    /**
     * Base for handler-side views. The bound getters and applyFromString are final and always go
     * to the owner's AreaView, while getText and applyToWithOptions can be overridden.
     */
    public static abstract class ViewBase extends MutableBase implements RangeApplier
    {
        protected ViewBase(SelectionController selectionController)
        {
            owner = selectionController;
        }

        public final int getMinColumn()
        {
            return owner.getAreaView().getMinColumn();
        }

        public final int getMaxColumn()
        {
            return owner.getAreaView().getMaxColumn();
        }

        public final int getMinRow()
        {
            return owner.getAreaView().getMinRow();
        }

        public final int getMaxRow()
        {
            return owner.getAreaView().getMaxRow();
        }

        public final int applyFromString(String str) throws SpreadsheetException
        {
            return owner.getAreaView().applyFromString(str);
        }

        public String getText() throws SpreadsheetException
        {
            return owner.getAreaView().getText();
        }

        /**
         * Applies the text; a view that takes no options applies it as it is.
         */
        public int applyToWithOptions(MutableCharBuffer buffer, ArgumentList options) throws SpreadsheetException
        {
            return applyTo(buffer);
        }

        protected SelectionController owner;
    }

    public SelectionController(CacheOwner cacheOwner)
    {
        // initialize registers the store as the first handler.
        super(cacheOwner);
        initialize();
    }

    public SelectionController(SheetDrawing sheetDrawing)
    {
        this(sheetDrawing.container.context);
        // Raising the depth makes afterAccess inside setSheet skip resetState and makes
        // beforeAccess skip any deferred edit.
        enter();
        setSheet(sheetDrawing);
        exit();
    }

    public SelectionController(SheetDrawing sheetDrawing, CellRange3 cellRange3)
    {
        this(sheetDrawing);
        enter();
        addArea(cellRange3);
        exit();
    }

    /**
     * Scratch text shared by AreaView.getText and AreaView.applyFromString; each call overwrites
     * it.
     */
    private final transient MutableCharBuffer buffer = new MutableCharBuffer();

    /**
     * Created on first use by getAreaView; copyFrom copies into it only when the source has one.
     */
    private AreaView areaView;

    private SingleCellView singleCellView;

    private MultiSelection store;

    /**
     * Both views are reused across refreshes: refreshActiveView empties them and refills them each
     * time.
     */
    private final ChainedView chainView = new ChainedView();

    private final CompositeView compositeView = new CompositeView();

    /**
     * When true, the next getActiveView rebuilds activeView; refreshActiveView sets it back to
     * false.
     */
    private boolean needsRefresh = true;

    /**
     * Set by markDeferred; beforeAccess then calls currentSelection.applyDeferred once, outside a
     * batch, and clears it.
     */
    private boolean deferredEdit = false;

    private FormatInfo formatInfo;

    /**
     * The first entry is the store added by initialize; refreshActiveView walks the entries in
     * this order.
     */
    private final TypedList handlers = new TypedList(SelectionHandler.class);

    private RangeApplier activeView;

    /**
     * ChainedView clears it before calling its inner applier and reads it afterwards to decide
     * whether AreaView also runs.
     */
    private boolean innerHandled;

    /**
     * While non-null, refreshActiveView routes text through this handler's applier and clears
     * every other handler.
     */
    private SelectionHandler currentSelection;

    /**
     * Raised by enter and lowered by exit; isBusy is true while it is not zero.
     */
    private int lockDepth;

    protected SelectionController(SelectionController selectionController, CopyInfo cacheContext)
    {
        super(selectionController, cacheContext);
        // Gives the copy its own store, which copyFrom needs to be non-null before it calls
        // store.copy.
        initialize();
    }

    @Override
    protected Mutable newCopy(CopyInfo cacheContext)
    {
        return new SelectionController(this, cacheContext);
    }

    @Override
    protected void copyFrom(Const crs, CopyInfo cacheContext)
    {
        // The depth stays raised for the whole copy, so any afterAccess reached meanwhile skips
        // resetState.
        enter();
        SelectionController source = (SelectionController)crs;
        // Views are copied only if the source created them; getAreaView and getSingleCellView
        // create this side's view on demand.
        if (source.areaView != null) {
            source.areaView.copyTo(this.getAreaView(), cacheContext);
        }
        if (source.singleCellView != null) {
            source.singleCellView.copyTo(this.getSingleCellView(), cacheContext);
        }
        this.store.copy(source.store, cacheContext);
        this.chainView.copy(source.chainView, cacheContext);
        this.compositeView.copy(source.compositeView, cacheContext);
        this.needsRefresh = source.needsRefresh;
        this.deferredEdit = source.deferredEdit;
        super.copyFrom(crs, cacheContext);
        // formatInfo, activeView and currentSelection are all mapped through
        // ReferenceFormatter.copyOf with the same CopyInfo as the views.
        this.formatInfo = (FormatInfo)ReferenceFormatter.copyOf((SharedConst)source.formatInfo, cacheContext);
        this.handlers.copyElements(source.handlers, cacheContext);
        this.activeView = (RangeApplier) ReferenceFormatter.copyOf(source.activeView, cacheContext);
        this.currentSelection = (SelectionHandler) ReferenceFormatter.copyOf(source.currentSelection, cacheContext);
        this.selectionType = source.selectionType;
        this.activeRow = source.activeRow;
        this.activeCol = source.activeCol;
        this.activeRangeIndex = source.activeRangeIndex;
        this.anchor.set(source.anchor);
        exit();
    }

    /**
     * Outside a batch, each change discards the current selection and marks the view for
     * rebuilding; inside one it does nothing, and endBatch runs it later.
     */
    @Override
    protected void afterAccess()
    {
        if (!isBusy()) {
            resetState();
            needsRefresh = true;
        }
    }

    public boolean containsCell(int row, int col)
    {
        // getAreaCount and getArea run beforeAccess on each pass.
        for (int i = 0; i < getAreaCount(); i++) {
            if (getArea(i).contains(row, col)) {
                return true;
            }
        }
        
        return false;
    }

    public int getMinColumn()
    {
        // With no ranges the start value 32767 is returned. Example: ranges over columns 3 to 5
        // and 1 to 2 give a minimum of 1.
        int minCol = 32767;
        for (int i = getAreaCount(); i-- > 0;) {
            RangeTarget sel = this.getArea(i);
            if (sel.getFirstCol() < minCol) {
                minCol = sel.getFirstCol();
            }
        }
        return minCol;
    }

    public int getMaxColumn()
    {
        // With no ranges this returns 0; the same example gives a maximum of 5.
        int maxCol = 0;
        for (int i = getAreaCount(); i-- > 0;) {
            RangeTarget sel = this.getArea(i);
            if (sel.getLastCol() > maxCol) {
                maxCol = sel.getLastCol();
            }
        }
        return maxCol;
    }

    /**
     * Needs at least one range and one sheet, and writes the first range's top-left cell as named
     * by sheet 0.
     */
    public void appendFirstArea(MutableCharBuffer buffer)
    {
        RangeTarget range = getArea(0);
        getSheet(0).appendCellName(range.getFirstRow(), range.getFirstCol(), true, buffer);
    }

    public int getMinRow()
    {
        // The start value 1073741823 is returned when there are no ranges.
        int minRow = 1073741823;
        for (int i = getAreaCount(); i-- > 0;) {
            RangeTarget sel = this.getArea(i);
            if (sel.getFirstRow() < minRow) {
                minRow = sel.getFirstRow();
            }
        }
        return minRow;
    }

    public int getMaxRow()
    {
        int maxRow = 0;
        for (int i = getAreaCount(); i-- > 0;) {
            RangeTarget sel = this.getArea(i);
            if (sel.getLastRow() > maxRow) {
                maxRow = sel.getLastRow();
            }
        }
        return maxRow;
    }

    public int applyAll(MutableCharBuffer buffer) throws SpreadsheetException
    {
        return applyToSheets(buffer, null);
    }

    /**
     * Checks locking at the first cell of range 0, then applies the buffer at that same cell on
     * every sheet and ORs the results. When options are given, each one is replaced in the
     * caller's list by sheet 0's book resolution, and the buffer is wrapped with them.
     */
    public int applyToSheets(MutableCharBuffer buffer, ArgumentList applyOptions)
            throws SpreadsheetException
    {
        int result = 0;
        try {
            AccessGuard guard = getContext().getGuard();
            RangeTarget firstRange = getArea(0);
            int row = firstRange.getFirstRow();
            int col = firstRange.getFirstCol();
            // 11 has no 0x20 bit, so the single-sheet mask leaves it unchanged, and its low 12
            // bits are nonzero, so every sheet is checked.
            checkRangeLocked(row, col, row, col, (short) 11);
            if (applyOptions != null) {
                for (int j = 0; j < applyOptions.size(); ++j) {
                    applyOptions.set(j, getSheet(0).getBook()
                            .resolveArgument(applyOptions.get(j)));
                }
                buffer = new ArgumentBuffer(buffer, applyOptions);
            }
            for (int i = 0; i < getSheetCount(); i++) {
                SheetDrawing sheet = getSheet(i);
                result |= sheet.applyAt(getFormatInfo(), guard, row, col, buffer);
            }
            return result;
        }
        catch (SpreadsheetException e) {
            throw e;
        }
    }

    /**
     * Needs exactly one sheet and one area. A single cell grows to its region and must not be
     * empty; a larger area must meet the used range; the result must fit in 32767 columns. Any
     * existing filter is removed before the filter model gets the range and builds a new filter.
     */
    public AutoFilter applyAutoFilter() throws SpreadsheetException
    {
        if (getSheetCount() > 1) {
            throw new SpreadsheetException("NoMultipleSheets");
        }
        if (getAreaCount() > 1) {
            throw new SpreadsheetException("OnlyOneArea");
        }
        SheetDrawing sheet = getSheet(0);
        FilterModel book = sheet.getFilterModel();
        CellRange3 range = new CellRange3();
        copyAreaTo(0, range);
        if (range.isSingleCell()) {
            sheet.expandRegion(range, 0);
            if (sheet.isEmpty(range)) {
                throw new SpreadsheetException("Selection");
            }
        } else {
            CellRange3 sheetRange = new CellRange3();
            sheet.getUsedRange(sheetRange);
            if (!range.intersects(sheetRange)) {
                throw new SpreadsheetException("Selection");
            }
        }
        if (range.getColumnCount() > 32767) {
            throw new SpreadsheetException("Selection");
        }
        AutoFilter autoFilter = sheet.getAutoFilter();
        if (autoFilter != null) {
            autoFilter.remove();
        }
        book.setRange(range);
        return book.createAutoFilter();
    }

    /**
     * With one sheet, bit 0x20 is cleared, and when no bit of the low 12 remains, nothing is
     * checked. Example: 0x20 on one sheet becomes 0 and is skipped, while on two sheets each sheet
     * checks it.
     */
    public void checkRangeLocked(int firstRow, int firstCol, int lastRow,
            int lastCol, short operation) throws SpreadsheetException
    {
        if (getSheetCount() == 1) {
            operation &= 0xffdf;
        }
        if((operation & 0xFFF)!=0)
	        for (int i = 0; i < getSheetCount(); i++) {
	            SheetDrawing sheet = getSheet(i);
	            sheet.checkLocked(firstRow, firstCol, lastRow, lastCol, operation);
	        }
    }

    public void checkAreasLocked(short operation) throws SpreadsheetException
    {
        // Checks each range separately on every sheet; the first locked one throws.
        for (int i = 0; i < getAreaCount(); i++) {
            RangeTarget range = getArea(i);
            checkRangeLocked(range.getFirstRow(), range.getFirstCol(), range.getLastRow(), range.getLastCol(),
                    operation);
        }
    }

    FormatSource getFormatInfo()
    {
        return formatInfo;
    }

    public void addHandler(SelectionHandler handler)
    {
        this.handlers.add((Object) handler);
    }

    private void initialize()
    {
        // The store comes from createStore, which a subclass can override, and is both kept in
        // store and registered as a handler.
        addHandler((SelectionHandler)setStore(createStore()));
    }

    protected MultiSelection createStore()
    {
        return new MultiSelection(this);
    }

    protected MultiSelection setStore(MultiSelection handler)
    {
        store = handler;
        return handler;
    }

    /**
     * Rebuilds only when flagged: it resets to AreaView and empties both reusable views. With a
     * current selection, that handler's applier is chained and every other handler is cleared.
     * Otherwise each handler is taken by mode: mode 2 is chained while the view is still AreaView;
     * any other nonzero mode joins CompositeView, and the chain is dropped; mode 0 is cleared and
     * skipped. Every nonzero handler is activated. Example: modes [1, 2] give a composite with
     * both appliers.
     */
    public final void refreshActiveView()
    {
        if (needsRefresh) {
            activeView = getAreaView();
            getChainView().clearInner();
            getCompositeView().clearChildren();
            if (currentSelection != null) {
                ChainedView chained = getChainView();
                chained.setInner(currentSelection.getApplier());
                activeView = chained;
                for (int i = 0; i < handlers.size(); ++i) {
                    SelectionHandler handler = (SelectionHandler)handlers
                            .elementAt(i);
                    if (handler == currentSelection) continue;
                    handler.clear();
                }
            } else {
                short order;
                for (int i = 0; i < handlers.size(); ++i) {
                    SelectionHandler handler = (SelectionHandler)handlers
                            .elementAt(i);
                    order = handler.getMode();
                    if (order == 2 && activeView == getAreaView()) {
                        ChainedView chained = getChainView();
                        chained.setInner(handler.getApplier());
                        activeView = chained;
                    }
                    else if (order != 0) {
                        CompositeView composite = getCompositeView();
                        composite.addChild(handler.getApplier());
                        activeView = composite;
                        getChainView().clearInner();
                    }
                    if (order == 0) {
                        handler.clear();
                        continue;
                    }
                    handler.activate();
                }
            }
        }
        // Cleared even when nothing was rebuilt, so it stays false until something sets it again.
        needsRefresh = false;
    }

    protected final RangeApplier getActiveView()
    {
        refreshActiveView();
        // Always returns a view that reflects the latest refresh.
        return activeView;
    }

    public void markDeferred()
    {
        // currentSelection must be non-null by the next beforeAccess outside a batch, which calls
        // applyDeferred on it.
        deferredEdit = true;
    }

    public SelectionHandler getCurrentSelection()
    {
        return currentSelection;
    }

    public void commitSelection()
    {
        if (currentSelection != null) {
            currentSelection.commit();
        }
    }

    public final void resetState()
    {
        // The raised depth makes beforeAccess inside discardSelection skip the deferred edit,
        // which is then dropped rather than applied.
        enter();
        discardSelection();
        exit();
    }

    void discardSelection()
    {
        beforeAccess();
        // The field is cleared before discard is called, so the handler is no longer current while
        // it discards; the view is then rebuilt at once.
        SelectionHandler selection = currentSelection;
        currentSelection = null;
        if (selection != null) {
            selection.discard();
        }
        deferredEdit = false;
        needsRefresh = true;
        refreshActiveView();
    }

    @Override
    protected void beforeAccess()
    {
        // While busy the deferred edit waits. enter and exit around it keep hooks reached from
        // applyDeferred from applying the edit again.
        if (deferredEdit && !isBusy()) {
            enter();
            currentSelection.applyDeferred();
            deferredEdit = false;
            exit();
        }
    }

    void enter()
    {
        ++lockDepth;
    }

    void exit()
    {
        --lockDepth;
    }

    boolean isBusy()
    {
        return lockDepth != 0;
    }

    /**
     * Batches nest. endBatch runs afterAccess only when the outermost batch closes. Example: two
     * beginBatch calls followed by one endBatch leave the depth at 1 and run nothing.
     */
    public void beginBatch()
    {
        enter();
    }

    public void endBatch()
    {
        exit();
        if (!isBusy()) {
            afterAccess();
        }
    }

    static final boolean assertionsDisabled = !SelectionController.class
            .desiredAssertionStatus();

    protected final ChainedView getChainView()
    {
        return chainView;
    }

    protected final CompositeView getCompositeView()
    {
        return compositeView;
    }

    /**
     * Created on first call and reused afterwards.
     */
    public RangeApplier getAreaView()
    {
        if (areaView == null) {
            areaView = new AreaView();
        }
        return areaView;
    }

    /**
     * Passes only for exactly one range spanning one row and one column; any other case throws
     * OnlyOneCell.
     */
    public final void requireSingleCell() throws SpreadsheetException
    {
        if (getAreaCount() != 1) {
            throw new SpreadsheetException("OnlyOneCell");
        }
        RangeTarget range = getArea(0);
        if (range.getRowCount() != 1 || range.getColumnCount() != 1) {
            throw new SpreadsheetException("OnlyOneCell");
        }
    }

    /**
     * Starts as 1; setSelectionType and copyFrom are the only writers here.
     */
    private short selectionType = 1;

    /**
     * The kind of the selection: 1 for cells, 0 for objects.
     */
    public short getSelectionType()
    {
        return selectionType;
    }

    public void setSelectionType(short type)
    {
        selectionType = type;
    }

    /**
     * Marks the view to be built again at the next access.
     */
    public void beginUpdate()
    {
        needsRefresh = true;
    }

    public SheetDrawing getDrawing(int index)
    {
        return getSheet(index);
    }

    public int getRangeCount()
    {
        return getAreaCount();
    }

    public CellRange3 getRange(int index)
    {
        // getRangeList runs beforeAccess; the index must be below the range count.
        return getRangeList().get(index);
    }

    // The active cell, the index of the range holding it and the anchor: the view side of the
    // selection (SelectionModel).
    private int activeRow;

    private int activeCol;

    private int activeRangeIndex;

    private final CellPosition anchor = new CellPosition();

    public int getActiveRow()
    {
        return activeRow;
    }

    public int getActiveColumn()
    {
        return activeCol;
    }

    public int getActiveRangeIndex()
    {
        return activeRangeIndex;
    }

    public CellPosition getAnchor()
    {
        return anchor;
    }

    /**
     * Stores the values as given, with no range check, and does not mark the view for rebuilding.
     */
    public void setActiveCell(int row, int col, int rangeIndex)
    {
        activeRow = row;
        activeCol = col;
        activeRangeIndex = rangeIndex;
    }

    public void select(int row, int col, boolean extend)
    {
        // Extending needs an existing range to stretch; otherwise the cell becomes the whole
        // selection, serving as active cell and anchor both.
        if (extend && getRangeCount() > 0) {
            extendTo(row, col);
            return;
        }
        selectRange(row, col, row, col, row, col, row, col, true);
    }

    public void selectRange(int firstRow, int firstCol, int lastRow, int lastCol, int activeRow,
            int activeCol, int anchorRow, int anchorCol, boolean last)
    {
        // The corners are ordered first, so the range is valid whichever way it was dragged.
        CellRange3 range = new CellRange3(Math.min(firstRow, lastRow), Math.min(firstCol, lastCol),
                Math.max(firstRow, lastRow), Math.max(firstCol, lastCol));
        int count = getRangeCount();
        // With no ranges, or with last set and several ranges, the selection collapses to this one
        // range; otherwise the active range is overwritten. Example: 3 ranges and activeRangeIndex
        // 5 overwrite range 2.
        if (count == 0 || (last && count > 1)) {
            replaceArea(range);
            activeRangeIndex = 0;
        }
        else {
            int index = Math.min(Math.max(activeRangeIndex, 0), count - 1);
            setAreaAt(index, range);
            activeRangeIndex = index;
        }
        this.activeRow = activeRow;
        this.activeCol = activeCol;
        anchor.setRow(anchorRow);
        anchor.setColumn(anchorCol);
        // Set after replaceArea or setAreaAt, whose afterAccess may already have reset state, so
        // the view is rebuilt on next use.
        needsRefresh = true;
    }

    public void selectAll(boolean keepActive)
    {
        // One range covering the whole sheet replaces all others.
        replaceArea(new CellRange3(0, 0, CellRange3.MAX_ROW, CellRange3.MAX_COL));
        activeRangeIndex = 0;
        if (!keepActive) {
            activeRow = 0;
            activeCol = 0;
        }
        needsRefresh = true;
    }

    public void selectColumns(boolean keepActive)
    {
        // Each range keeps its columns and spans every row. Without keepActive, the active cell
        // moves to row 0 of the active range's first column, using range 0 when the index is out
        // of range.
        int count = getRangeCount();
        for (int i = 0; i < count; i++) {
            CellRange3 range = getRange(i);
            setAreaAt(i, new CellRange3(0, range.getFirstColumn(), CellRange3.MAX_ROW, range.getLastColumn()));
        }
        if (!keepActive && count > 0) {
            activeRow = 0;
            activeCol = getRange(activeRangeIndex < count ? activeRangeIndex : 0).getFirstColumn();
        }
        needsRefresh = true;
    }

    public void selectRows(boolean keepActive)
    {
        // Each range keeps its rows and spans every column. Without keepActive, the active cell
        // moves to column 0 of the active range's first row.
        int count = getRangeCount();
        for (int i = 0; i < count; i++) {
            CellRange3 range = getRange(i);
            setAreaAt(i, new CellRange3(range.getFirstRow(), 0, range.getLastRow(), CellRange3.MAX_COL));
        }
        if (!keepActive && count > 0) {
            activeRow = getRange(activeRangeIndex < count ? activeRangeIndex : 0).getFirstRow();
            activeCol = 0;
        }
        needsRefresh = true;
    }

    public void extendTo(int row, int col)
    {
        int anchorRow = anchor.getRow();
        int anchorCol = anchor.getColumn();
        // The range spans from the anchor to the given cell. Example: anchor (5, 2) extended to
        // (1, 4) gives rows 1 to 5 and columns 2 to 4.
        CellRange3 range = new CellRange3(Math.min(anchorRow, row), Math.min(anchorCol, col),
                Math.max(anchorRow, row), Math.max(anchorCol, col));
        int count = getRangeCount();
        // With no ranges the index is 0, which setAreaAt treats as an append.
        int index = count == 0 ? 0 : Math.min(Math.max(activeRangeIndex, 0), count - 1);
        setAreaAt(index, range);
        activeRangeIndex = index;
        // The active cell returns to the anchor, not to the cell just reached.
        activeRow = anchorRow;
        activeCol = anchorCol;
        needsRefresh = true;
    }

    /**
     * Appends the range and makes it active, with the anchor at its top-left; the active cell
     * itself is left unchanged.
     */
    public void addRange(CellRange3 range)
    {
        add(range);
        activeRangeIndex = getRangeCount() - 1;
        anchor.setRow(range.getFirstRow());
        anchor.setColumn(range.getFirstColumn());
    }

    /**
     * Appends a copy of the range.
     */
    public void add(CellRange3 range)
    {
        addArea(range);
    }

    public void addBounds(int firstRow, int firstCol, int lastRow, int lastCol)
    {
        // Appends a new range through setRange; existing ranges stay.
        setRange(firstRow, firstCol, lastRow, lastCol);
    }

    public void addCell(int row, int col)
    {
        setCell(row, col);
    }

    /**
     * The copy of the controller within the copy operation.
     */
    public Object getCopy(CopyInfo copyInfo)
    {
        // A null CopyInfo returns this controller itself rather than a clone.
        return copyInfo == null ? this : clone(copyInfo);
    }

    /**
     * Created on first call and reused afterwards.
     */
    public RangeApplier getSingleCellView()
    {
        if (singleCellView == null) {
            singleCellView = new SingleCellView();
        }
        return singleCellView;
    }

}
