package com.selnotia.ss.pivot;

import com.selnotia.spreadsheet.CellRange2;
import com.selnotia.spreadsheet.CopyContext;
import com.selnotia.spreadsheet.SheetImpl;
import com.selnotia.ss.Workbook;
import com.selnotia.util.Const;
import com.selnotia.util.ContextBase;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.DeepCopy;
import com.selnotia.util.EventDispatcher;
import com.selnotia.util.EventNotifier;
import com.selnotia.util.IndexArray;
import com.selnotia.util.Indexed;
import com.selnotia.util.ListenerSupport;
import com.selnotia.util.Mutable;
import com.selnotia.util.MutableArray;
import com.selnotia.util.SharedConst;
import com.selnotia.util.XlsException;

import java.util.EventListener;
import java.util.EventObject;

/**
 * Holds the workbook's pivot caches in pivotTables. During execute it also holds the PivotTable2
 * objects collected from the sheets in tables. It dispatches change events and vetoable state
 * checks.
 */
public class PivotTables extends ContextBase implements CommandHolder.Command {
    private final MutableArray tables;
    protected class PivotEventSource {}
    
    protected static abstract class PivotEvent extends EventObject {
        protected abstract void fireTo(PivotChangeListener listener);
        
        PivotEvent(PivotEventSource source) {
            super(source);
        }
    }

    /**
     * type is stored on the dispatcher before firing, so the shared updateListener event, which
     * carries no type, can pass it on.
     */
    public static class PivotEventDispatcher extends EventDispatcher {
        private PivotChangeListener.ChangeType type;
        @Override
        protected void notifyListener(EventListener listener, EventObject event) {
            PivotEvent dispatcherEvent = (PivotEvent)event;
            dispatcherEvent.fireTo((PivotChangeListener)listener);
        }
        
        private void fireEvent(EventObject event, PivotChangeListener.ChangeType type) throws XlsException {
            this.type = type;
            this.fire(event);
        }
    }
    
    private static class PivotNameEvent extends PivotStateEvent {
        final String name;
        final String value;
        
        @Override
        protected void check(PivotFilterListener listener) throws IllegalStateException {
            if(!listener.accept(name, value)) {
                throw new IllegalStateException();
            }
        }
        
        PivotNameEvent(PivotTables tables, String name, String value) {
            super(tables);
            this.name = name;
            this.value = value;
        }
    }
    
    private static abstract class PivotStateEvent extends EventObject {
        protected void check(PivotFilterListener listener) throws IllegalStateException {
        }
        
        protected PivotStateEvent(PivotTables tables) {
            super(tables);
        }
    }
    
    /**
     * A listener vetoes a state event by throwing IllegalStateException from check; the fire
     * methods below turn that into false.
     */
    private static class PivotStateDispatcher extends EventNotifier {
        @Override
        protected void notifyListener(EventListener listener, EventObject event) throws IllegalStateException {
            PivotStateEvent dispatcherEvent = (PivotStateEvent)event;
            dispatcherEvent.check((PivotFilterListener)listener);
        }
    }
    
    private final IndexArray pivotTables;
    private final Workbook workbook;
    private final PivotEventDispatcher eventDispatcher = new PivotEventDispatcher();
    private final PivotStateDispatcher stateDispatcher = new PivotStateDispatcher();
    private transient PivotEventSource eventSource;
    /**
     * getEventSource() runs during field initialization and creates eventSource lazily. Because
     * eventSource has no initializer, that instance is kept and shared with updateListener.
     */
    private final ListenerSupport sourceHolder = new ListenerSupport(getEventSource());
    private final PivotStateEvent activeCheck = new PivotStateEvent(this) {
        @Override
        protected void check(PivotFilterListener listener) throws IllegalStateException {
            if(!listener.isEnabled()) {
                throw new IllegalStateException();
            }
        }
    };
    private final PivotStateEvent refreshCheck = new PivotStateEvent(this) {
        @Override
        protected void check(PivotFilterListener listener) throws IllegalStateException {
            if(!listener.isVisible()) {
                throw new IllegalStateException();
            }
        }
    };

    private final PivotEvent updateListener = new PivotEvent(this.getEventSource()) {
        @Override
        protected void fireTo(PivotChangeListener listener) {
            listener.onChanged(PivotTables.this.eventDispatcher.type);
        }
    };

    public PivotTables(Workbook wb) {
        this.workbook = wb;
        this.pivotTables = new IndexArray(WorkbookSheet.class);
        this.tables = new MutableArray(PivotTable2.class);
    }
    
    /** 
     * Creates a new, empty instance for the given copy context.
     *
     * @return new object view
     */
    @Override
    public Mutable createView(CopyInfo info) {
        CopyContext ctx = (CopyContext)info;
        // An external copy binds the new instance to the target workbook.
        Workbook wb = ctx.isExternal() ? ctx.getTargetWorkbook() : getWorkbook();
        return new PivotTables(wb);
    }
    
    /** Copies a subset or all of the contents (base contents).
     * @param obj object
     * 
     */
    @Override
    public void copyBase(Const obj, CopyInfo info) {
        
        PivotTables otables = (PivotTables)obj;
        
        pivotTables.copy(otables.pivotTables, info);
        
        super.copyBase(obj, info);
        
    }
    
    /** Clears, removes all of the base contents.
     * 
     */
    @Override
    public void clear() {
        super.clear();
        pivotTables.clear();
    }
    
    /** Clears the base contents and disposes the pivot caches.
     * 
     */
    @Override
    public void release() {
        // Unlike clear, the caches are disposed rather than just emptied.
        super.clear();
        
        pivotTables.dispose();
    }
    
    /** Refreshes all pivot tables.
     * 
     */
    protected void refreshAll() {
        for(int i = 0; i < getCount(); i++) {
            getPivotTable(i).refresh();
        }       
    }
    
    protected Workbook getWorkbook() {
        return workbook;
    }

    /** Gets the number of pivot caches in this workbook.
     */
    public int getCount() {
        return pivotTables.size();
    }
    
    /** Gets a WorkbookSheet at the index position ( 0-based).
     * 
     * @param index index (0-based)
     * @return WorkbookSheet
     */
    public WorkbookSheet getPivotTable(int index) {
        return (WorkbookSheet)pivotTables.get(index);
    }

    /** Adds a WorkbookSheet to the list.
     * 
     * @param item WorkbookSheet
     */
    public void add(WorkbookSheet item) {
        pivotTables.add((Object) item);
    }
    
    /**
     * Adds a new pivot cache.
     */
    public WorkbookSheet addNewPivotTable() {
        WorkbookSheet sw = new WorkbookSheet(workbook);
        add(sw);
        
        // The index cache is cleared so later lookups see the new cache.
        removeAllTables();
        
        return sw;
    }
    
    /** Removes a WorkbookSheet from this list.
     * 
     * @param table WorkbookSheet
     */
    public void remove(WorkbookSheet table) {
        pivotTables.remove( pivotTables.indexOf( table));
    }
    
    @Override
    protected void copyInto(SharedConst obj, CopyInfo info, boolean clearOld) {
        
        DeepCopy.copy(
            (SharedConst)pivotTables, 
            obj != null? (SharedConst)((PivotTables)obj).pivotTables : (SharedConst)null, 
            info);
        
    }
    
    public WorkbookSheet copyTable(PivotTables tables, WorkbookSheet newTable) {

        // A cache from the same workbook is returned as is. Otherwise contents are copied with a
        // context from this workbook to the cache's workbook.
        if(newTable.getWorkbook() == getWorkbook()) {
            // no need to do anything
            return newTable;
        }

        CopyContext ctx = new CopyContext(getWorkbook(), newTable.getWorkbook());

        tables.copyContents(this, ctx);
        
        return (WorkbookSheet)pivotTables.copyIndexed((Indexed)newTable, (CopyInfo)ctx);
        
    }

	public void updateTables(boolean delrow, boolean delcol, boolean isDelete, boolean insOnMerged,
                          short flags) throws InterruptedException {

		for(int j = pivotTables.size(); --j >= 0; ) {
			WorkbookSheet pv = (WorkbookSheet)pivotTables.get( j);
			if(pv != null) {
				pv.markUsed(delrow, delcol, isDelete, insOnMerged, 
                                 flags);
			}
		}
   
	}

    public void removeAllTables() {

        pivotTables.resetAll();

    }

    /** Sets the index marks of all tables.  */
    public void resetTables() {

        pivotTables.markAllUnused();

    }
           
           
    /**
     * A cache flagged unused is kept when it still has a referrer or is pinned; otherwise it is
     * removed. The walk runs from the end, so a removal does not shift an entry still to be
     * visited.
     */
    public void flagUnusedTables() {

        for(int j = pivotTables.size(); --j >= 0; ) {
            WorkbookSheet pv = (WorkbookSheet)pivotTables.get( j);
            if(pv != null) {
                if( pv.isUnusedIndexFlag()) {
                    if(pv.hasListeners()) {
                        // a table that is still referenced is kept
                        pv.setUsedIndexFlag();
                    } else { 
                       //we remove the unused tables now
                       pv.clear();
                       pivotTables.remove(j, 1);
                    }
                }
            }        
        }
        
        for (int j = pivotTables.size(); --j >= 0; ) {
            WorkbookSheet pv = (WorkbookSheet) pivotTables.get(j);
            if (pv != null) {
                pv.setUsedIndexFlag();
            }
        }

    }


    /** Removes the unused pivot caches and clears the cache.  */
    protected void refreshIndexFlags() {
        // Order matters: clear the marks, flag the caches in use, drop or keep the unused ones,
        // then clear the index cache.
        resetTables();

        // flag the tables that are in use
        for(int j = pivotTables.size(); --j >= 0; ) {
            final WorkbookSheet pv = (WorkbookSheet)pivotTables.get( j);
            if(pv != null) {
                if(pv.hasListeners()) {
                    pv.setUsedIndexFlag();
                }
            }
        }
        
        // remove all unused tables
        flagUnusedTables();
    
        removeAllTables();
    }
    
    public void applyToSheets(MutableArray tables) {
        for(int i = workbook.getSheetCount(); i-- > 0; ) {
            ((SheetImpl)workbook.getSheet(i)).collectPivotRanges(tables);
        }
    }

    @Override
    public void execute() throws XlsException {
        // Refilled on every run, so tables from an earlier run are not refreshed again.
        tables.clear();
        applyToSheets(tables);
        
        for(int i = tables.size(); i-- > 0; ) {
            PivotTable2 table = (PivotTable2)tables.get(i);
            table.refresh();
        }
    }

    /**
     * Returns false as soon as a listener vetoes the name and value pair.
     */
    protected boolean fireNamedEvent(String name, String value) {
        PivotStateEvent event = new PivotNameEvent(this, name, value);
        
        try {
            stateDispatcher.fire(event);
            return true;
        } catch(IllegalStateException e) {
            return false;
        }
    }

    protected boolean fireActiveEvent() {
        try {
            stateDispatcher.fire(activeCheck);
            return true;
        } catch(IllegalStateException e) {
            return false;
        }
    }

    protected boolean fireRefreshEvent() {
        try {
            stateDispatcher.fire(refreshCheck);
            return true;
        } catch(IllegalStateException e) {
            return false;
        }
    }

    public boolean tryNamedEvent(String name, String value) {
        return fireNamedEvent(name, value);
    }
    
    public boolean tryActiveEvent() {
        return fireActiveEvent();
    }
    
    public boolean tryRefreshEvent() {
        return fireRefreshEvent();
    }

    /**
     * Fires the shared update event with the given change type; an XlsException from the dispatch
     * is dropped.
     */
    public void addListener(PivotChangeListener.ChangeType type) {
        try {
            eventDispatcher.fireEvent(updateListener, type);
        } catch(XlsException xlsExc) {
            
        }
    }

    public void refreshIfNeeded(PivotTable2 table) {
        if(table.isAutoFit()) {
            autoFitColumns(table);
        }
    }
    
    /**
     * The auto-size range starts one column before getStartCol(). For example, a start column of 3
     * and a last column of 6 give startCol 2 and a width array of 4 entries, for columns 3 to 6.
     */
    protected void autoFitColumns(PivotTable2 table) {
        CellRange2 r = table.getLocation();
        int startCol = table.getStartCol() - 1;
        int endCol = r.getLastCol();
        SheetImpl sheet = table.getSheet();
        try {
            // Recalculation comes first, so auto row heights and column widths are measured on
            // current values.
            getWorkbook().recalcNow(true);
            sheet.autoFitRows(r.getFirstRow(), startCol, r.getLastRow(), endCol, false);
            sheet.setColWidthAuto(r.getFirstRow(), startCol, r.getLastRow(), endCol, false);
            int[] colsWidths = new int[endCol-startCol];
            int startColOfGroup = table.getStartCol();
            for(int col = startColOfGroup; col <= endCol; col++) {
                colsWidths[col - startColOfGroup] = sheet.getColWidth(col);
            }
            table.setColumnWidths(colsWidths);
            int iStartColOfGroup = startColOfGroup;
            for(int col = iStartColOfGroup; col <= endCol; col++) {
                // Runs of adjacent equal widths are set in one call. For widths 10, 10, 12,
                // columns 3 to 4 get 10 and column 5 gets 12. Testing col == endCol first keeps
                // the lookahead inside the array.
                if( (col == endCol) || (colsWidths[col - startColOfGroup] != colsWidths[col+1 - startColOfGroup]) ) {
                    //we have found a group
                    if(iStartColOfGroup == col) {
                        sheet.setColWidth(col, col, colsWidths[col - startColOfGroup], false);
                    } else {
                        sheet.setColWidth(iStartColOfGroup, col, colsWidths[col - startColOfGroup], false);
                    }
                    iStartColOfGroup = col + 1;
                }
            }
        } catch(XlsException xlsExc) {
            //ignore
        }
    }
 

    /**
     * Created on first use. It is transient, so it is recreated after deserialization.
     */
    public PivotEventSource getEventSource() {
        if(eventSource == null) {
            eventSource = new PivotEventSource();
        }
        
        return eventSource;
    }
    
    /**
     * Gets the WorkbookSheet at the specified index position.
     *
     * @param nTableIndex The zero-based index position of the WorkbookSheet to retrieve.
     *
     * @return the WorkbookSheet at that position.
     */
    public WorkbookSheet getTable(int nTableIndex) {
        return getPivotTable(nTableIndex);
    }

    /**
     * Drops the lookup caches, after a table left its sheet.
     */
    public void invalidate() {
        removeAllTables();
    }

    /**
     * Asks the listeners to confirm the change name; false when one of them vetoes it.
     */
    public boolean confirm(String name, String message) {
        return tryNamedEvent(name, message);
    }

    /**
     * True when the listeners allow a table to be cut at the edge of the sheet.
     */
    public boolean allowTruncation() {
        return tryActiveEvent();
    }

    /**
     * True when the listeners allow a table to overwrite cells that hold values.
     */
    public boolean allowOverwrite() {
        return tryRefreshEvent();
    }

    /**
     * Tells the change listeners that a layout (a structure change) or the items (a data change)
     * of a table changed.
     */
    public void notify(PivotChangeListener.ChangeType changeType) {
        addListener(changeType);
    }

    /**
     * After table was laid out: fits its columns when it asks for it and tells the listeners.
     */
    public void tableUpdated(PivotTable2 table) {
        refreshIfNeeded(table);
        addListener(PivotChangeListener.ChangeType.data);
    }

    /**
     * Copies the caches of this collection into target, so that a cache copied next finds the
     * caches it refers to there.
     */
    public void copyContents(PivotTables target, CopyContext context) {
        copyInto(target, context, false);
    }

    public void markUnused(WorkbookSheet table) {
        table.setUnusedIndexFlag();
    }
}
