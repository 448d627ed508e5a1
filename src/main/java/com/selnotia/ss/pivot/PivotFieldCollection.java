package com.selnotia.ss.pivot;

import com.selnotia.spreadsheet.Bounds;
import com.selnotia.spreadsheet.SheetImpl;
import com.selnotia.spreadsheet.CopyContext;
import com.selnotia.util.EventNotifier;
import com.selnotia.util.Const;
import com.selnotia.util.CopyUtil;
import com.selnotia.util.EventDispatcher;
import com.selnotia.util.Indexed;
import com.selnotia.util.IndexArray;
import com.selnotia.util.ListenerList;
import com.selnotia.util.Mutable;
import com.selnotia.util.NoValueException;
import com.selnotia.util.MutableArray;
import com.selnotia.util.SharedConst;
import com.selnotia.util.ContextBase;
import com.selnotia.util.XlsException;

import java.util.EventListener;
import java.util.EventObject;

/**
 * Collection of {@linkplain WorkbookSheet} objects of a workbook.
 */
public class PivotFieldCollection extends ContextBase implements PivotUpdateScope.Updater {

    /** Keeps the pivot sheets */
    private final IndexArray fields;
    /**
     * This is the book given at construction; createView picks the target book for a copy.
     */
    private final com.selnotia.ss.Workbook book;
    /**
     * Dispatches change events to the state listeners.
     */
    private final PivotFieldNotifier changeNotifier = new PivotFieldNotifier();
    /**
     * Validator.
     */
    private final PivotCheckDispatcher checkDispatcher = new PivotCheckDispatcher();

    /**
     * This calls getEventSource() during field initialization, which creates eventSource before
     * its own declaration is reached.
     */
    private final ListenerList listeners = new ListenerList(getEventSource());

    /**
     * Construct an empty collection.
     */
    public PivotFieldCollection(com.selnotia.ss.Workbook book) {
        this.book = book;
        fields = new IndexArray(WorkbookSheet.class);
        // Assigned here, although it is declared further down, because it is final.
        pivotTables = new MutableArray(PivotTable2.class);
    }

    @Override
    public Mutable createView(com.selnotia.util.CopyInfo info) {
        // Copies across books or external copies bind to the target book. The returned collection
        // is empty, and copyFrom fills in its fields.
        CopyContext ci = (CopyContext)info;
        com.selnotia.ss.Workbook book;
        if (ci.isCrossBook() || ci.isExternal())
            book = ci.getTargetBook();
        else
            book = getBook();

        PivotFieldCollection newPivotFields = new PivotFieldCollection(book);
        return newPivotFields;
    }

    @Override
    public void copyFrom(Const from, com.selnotia.util.CopyInfo info) {
        PivotFieldCollection pivotFields = (PivotFieldCollection)from;
        // copy the collection
        fields.copy(pivotFields.fields, info);

        super.copyFrom(from, info);
    }

    @Override
    public void clear() {
        super.clear();
        fields.clear();
    }

    @Override
    public void release() {
        // Unlike clear(), this disposes of the field collection instead of emptying it.
        super.clear();
        fields.dispose();
    }

    /**
     * Refreshes each {@linkplain WorkbookSheet} of the collection.
     */
    protected void refreshAll() {
        for (int i = 0; i < size(); i++) {
            WorkbookSheet pivot = getField(i);
            pivot.refresh();
        }
    }

    protected com.selnotia.ss.Workbook getBook() {
        return book;
    }

    /**
     * Number of pivot sheets.
     */
    public int size() {
        return fields.size();
    }

    /** Returns the pivot sheet denoted by the given index. */
    public WorkbookSheet getField(int index) {
        return (WorkbookSheet)fields.get(index);
    }

    /**
     * Adds the pivot sheet to the collection.
     */
    public void addField(WorkbookSheet field) {
        fields.add((Object) field);
    }

    public WorkbookSheet createField() {
        WorkbookSheet field = new WorkbookSheet(book);
        addField(field);
        compact();
        return field;
    }

    /**
     * Removes a pivot sheet from the collection.
     */
    public void removeField(WorkbookSheet field) {
        fields.remove(fields.indexOf(field));
    }

    /** Returns the field at the given zero-based index. */
    public WorkbookSheet getFieldAt(int index) {
        return getField(index);
    }

    @Override
    protected void copyInto(SharedConst other, com.selnotia.util.CopyInfo info, boolean shift) {
        // A null other is passed on as a null source.
        CopyUtil.shareContents((SharedConst) fields, other != null ? (SharedConst) ((PivotFieldCollection)other).fields : (SharedConst) null, info);
    }

    /**
     * Copies the fields of this collection into target, so that a field copied next finds the
     * fields it refers to there.
     */
    public void prepareCopy(PivotFieldCollection target, CopyContext context) {
        copyInto(target, context, false);
    }

    /**
     * Returns the field itself if it belongs to this collection's book, otherwise a copy of it
     * imported into this collection.
     */
    public WorkbookSheet transferField(PivotFieldCollection other, WorkbookSheet field) {
        // A field of the same book is returned as is and not copied. Otherwise the source
        // collection prepares the copy, and the imported copy becomes part of this collection.
        if (field.getWorkbook() == getBook()) {
            return field;
        }

        CopyContext copyInfo = new CopyContext(getBook(), field.getWorkbook());
        other.prepareCopy(this, copyInfo);
        return (WorkbookSheet)fields.copyIndexed((Indexed) field, (com.selnotia.util.CopyInfo) copyInfo);
    }

    /**
     * Passes the given flags to every field of the collection.
     */
    public void applyFlags(
        boolean goneFlag, boolean substFlag, 
        boolean parentUniqueName, boolean doSmthngFlag, short semantic)
        throws InterruptedException {
        // Walks backwards and skips empty slots.
        unused:
        for (int i = fields.size(); --i >= 0;) {
            WorkbookSheet field = (WorkbookSheet)fields.get(i);
            if (field == null) {
                continue unused;
            }
            field.markUsed(goneFlag, substFlag, parentUniqueName, doSmthngFlag, semantic);
        }
    }

    public void markUnused(WorkbookSheet field) {
        field.setUnusedIndexFlag();
    }

    /**
     * Clears the fields flagged as unused and removes them from the collection.
     */
    public void removeUnused() {
        // Flagged fields are cleared first, and after that the collection drops its unused
        // entries.
        for (int tablecount = fields.size(); --tablecount >= 0;) {
            WorkbookSheet table = (WorkbookSheet)fields.get(tablecount);
            if (table == null) {
                continue;
            }
            if (table.isUnusedIndexFlag()) {
                table.clear();
            }
        }
        fields.compact(0);
    }

    /**
     * Compacts the collection.
     */
    public void compact() {
        fields.resetAll();
    }

    /**
     * Resets the index flags of the collection.
     */
    public void clearAll() {
        fields.resetTo(0);
    }

    /**
     * Rebuilds this collection: resets the flags, keeps the fields that have listeners,
     * removes the others and compacts the collection.
     */
    protected void rebuild() {
        // Flags are reset first, so a mark left over from an earlier pass cannot keep a field.
        // Only fields with listeners are marked.
        clearAll();
        // set used
        for (int i = fields.size(); --i >= 0;) {
            WorkbookSheet field = (WorkbookSheet)fields.get(i);
            if (field != null && field.hasListeners()) {
                field.setUsedIndexFlag();
            }
        }
        // delete unused
        removeUnused();

        // compact collection
        compact();
    }

    /**
     * Collects the pivot tables of every sheet of the book into the given list.
     */
    public void updateSheets(MutableArray handler) {
        final com.selnotia.ss.Workbook book = this.book;
        for (int i = book.getSheetCount(); --i >= 0;) {
            SheetImpl s = (SheetImpl)book.getSheet(i);

            s.collectPivotRanges(handler);
        }
    }

    /**
     * Pivot tables collected from the sheets during {@link #update()}.
     */
    private final MutableArray pivotTables;

    public void addListener(EventListener listener) {
        listeners.addListener(listener);
    }

    /**
     * Collects the pivot tables of all sheets and recalculates them.
     */
    @Override
    public void refresh() throws XlsException {

        // Cleared first so that tables from a previous call are not recalculated again. Tables are
        // then recalculated in reverse order of collection.
        pivotTables.clear();
        updateSheets(pivotTables);
        for (int count = pivotTables.size(); --count >= 0;) {
            PivotTable2 table = (PivotTable2)pivotTables.get(count);
            table.refresh();
        }

    }

    /**
     * Auto-fits the columns of the pivot table if requested and notifies the listeners of it.
     */
    public void addPivotTable(PivotTable2 calcContext) {
        // A NoValueException from fitting or firing is swallowed. If fitting throws, the listeners
        // are not notified.
        try {
            //auto fit field columns
            if(calcContext.isAutoFit()){
               autoFitColumns(calcContext);
            }
            listeners.fireEvent((Object) calcContext);
        } catch (NoValueException e) {
        }
    }

    protected void autoFitColumns(PivotTable2 calcContext) {
        Bounds af = calcContext.getLocation();
        // Fitting starts one column before the data, but widths are stored from the first data
        // column. The array length ac - wc equals ac - start + 1. For example, start 3 and ac 6
        // give wc 2 and four slots, indexes 0..3.
        int wc = calcContext.getFirstDataCol() - 1;
        int ac = af.getLastCol();
        SheetImpl book = calcContext.getSheet();
        getBook().incrementLock();
        try{
            getBook().recalcNow(true);
            book.autoFitRows(af.getFirstRow(), wc, af.getLastRow(), ac, false);
            book.setColWidthAuto(af.getFirstRow(), wc, af.getLastRow(), ac, false);
            
            int[] colWidths = new int[ac - wc];
            int start = calcContext.getFirstDataCol();
            for (int c = start; c <= ac; c++) {
                colWidths[c - start]= book.getColWidth(c);
            }
            calcContext.setColumnWidths(colWidths);
    
            int col = start;
            //set col width, one call for each run of equal widths
            for (int c = start; c <= ac; c++) {
                // Testing c == ac first keeps index c + 1 from being read past the end. For
                // example, widths [10,10,12] from column 3 give setColWidth(3,4,10) and then
                // setColWidth(5,5,12).
                if (c == ac || colWidths[c - start] != colWidths[(c + 1) - start]) {
                    if(col==c){
                        book.setColWidth(c, c, colWidths[c - start], false);
                    }else{
                        book.setColWidth(col, c, colWidths[c - start], false);
                    }
                    col = c + 1;
                }
            }
        }catch(XlsException ex){
            
        }
        // This also runs after an XlsException has been caught above.
        getBook().releaseLock();

    }

    /**
     * Dispatcher for change notifications.
     */
    public static class PivotFieldNotifier extends EventDispatcher {

        /**
         * Set by fireChange before dispatch; changeEvent passes it to every StateListener.
         */
        private StateListener.StateEvent pendingListener;

        @Override
        protected void notifyListener(EventListener pl, EventObject e) {
            PivotFieldEvent pfe = (PivotFieldEvent)e;
            pfe.dispatch((StateListener)pl);
        }

        private void fireChange(EventObject e, StateListener.StateEvent source) throws XlsException {
            pendingListener = source;
            fire(e);
        }
    }

    /**
     * Event passed to the state listeners.
     */
    protected abstract static class PivotFieldEvent extends EventObject {

        protected abstract void dispatch(StateListener listener);

        PivotFieldEvent(PivotListener source) {
            super(source);
        }
    }

    /**
     * Rejection is signalled by IllegalStateException, which the validate methods turn into false.
     */
    private static class PivotNameCheckEvent extends PivotCheckEvent {

        final String firstName;
        final String secondName;

        @Override
        protected void check(ValidationListener listener) throws IllegalStateException {
            if (!listener.validateNames(firstName, secondName)) {
                throw new IllegalStateException();
            }
        }

        PivotNameCheckEvent(PivotFieldCollection source, String firstName, String secondName) {
            super(source);
            this.firstName = firstName;
            this.secondName = secondName;
        }
    }

    /**
     * A general event to trigger a validation listener.
     */
    private abstract static class PivotCheckEvent extends EventObject {

        protected void check(ValidationListener listener) throws IllegalStateException {
        }

        protected PivotCheckEvent(PivotFieldCollection source) {
            super(source);
        }
    }

    private static class PivotCheckDispatcher extends EventNotifier {

        @Override
        protected void notifyListener(EventListener el, EventObject e) throws IllegalStateException {
            PivotCheckEvent pce = (PivotCheckEvent)e;
            pce.check((ValidationListener)el);
        }
    }

    /**
     * Structure check.
     */
    private final PivotCheckEvent structureCheck = new PivotCheckEvent(this) {

        @Override
        protected void check(ValidationListener listener) throws IllegalStateException {
            if (!listener.isValid()) {
                throw new IllegalStateException();
            }
        }
    };

    /**
     * Layout check.
     */
    private final PivotCheckEvent layoutCheck = new PivotCheckEvent(this) {

        @Override
        protected void check(ValidationListener listener) throws IllegalStateException {
            if (!listener.isReady()) {
                throw new IllegalStateException();
            }
        }
    };

    private final PivotFieldEvent changeEvent = new PivotFieldEvent(getEventSource()) {

        @Override
        protected void dispatch(StateListener listener) {
            listener.onStateChange(changeNotifier.pendingListener);
        }
    };
    /**
     * Has no initializer, because earlier field initializers already call getEventSource(). An
     * initializer here would replace the instance that listeners and changeEvent already hold.
     */
    private transient PivotEventSource eventSource;

    /**
     * Source object of the pivot events.
     */
    protected class PivotEventSource implements PivotListener {

    }

    /**
     * Returns false as soon as a listener's rejection surfaces as IllegalStateException.
     */
    protected boolean validateNames(String originalName, String name) {
        PivotNameCheckEvent pfe = new PivotNameCheckEvent(this, originalName, name);
        try {
            checkDispatcher.fire(pfe);
            return true;
        } catch (IllegalStateException ise) {
            return false;
        }
    }

    protected boolean validateStructure() {
        try {
            checkDispatcher.fire(structureCheck);
            return true;
        } catch (IllegalStateException ise) {
            return false;
        }
    }

    protected boolean validateLayout() {
        try {
            checkDispatcher.fire(layoutCheck);
            return true;
        } catch (IllegalStateException ise) {
            return false;
        }
    }

    public boolean checkNames(String originalName, String name) {
        return validateNames(originalName, name);
    }

    public boolean isStructureValid() {
        return validateStructure();
    }

    public boolean isLayoutValid() {
        return validateLayout();
    }

    public void addChangeListener(StateListener.StateEvent sl) {
        try {
            changeNotifier.fireChange(changeEvent, sl);
        } catch (XlsException nve) {
        }
    }

    /**
     * Created lazily, and the same instance is returned afterwards.
     */
    public PivotListener getEventSource() {
        if (eventSource == null) {
            eventSource = new PivotEventSource();
        }
        return eventSource;
    }
}
