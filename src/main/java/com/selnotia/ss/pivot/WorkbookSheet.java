/*
 * Keeps a pivot cache for a workbook: the fields read from a range or query source, the calculated
 * fields with their formulas, the calculated-item selections and the refresh metadata, and tells
 * the pivot tables registered as listeners when these change. Reading goes through initialize: a
 * range source fills the fields through the RowSink and RecordBuilder methods (setColumns or
 * setHeaders, then a row call and value setters per record, then finish or endRecords), and a
 * query pushes its headers and rows before endRecords runs. setHeaders builds the column-to-field
 * map that the value setters index, and endRecords clears it, so values can only be written
 * between those two calls. A load from a file fills the fields directly and ends with complete,
 * and updateRecords prepares the fields before the records are written.
 */
package com.selnotia.ss.pivot;

import com.selnotia.ss.layout.SelectionList;
import com.selnotia.opc.Relationship;
import com.selnotia.spreadsheet.DefinedName;
import com.selnotia.spreadsheet.DrawObject;
import com.selnotia.spreadsheet.RecordBuilder;
import com.selnotia.spreadsheet.RowSink;
import com.selnotia.ss.CellRange;
import com.selnotia.ss.Formula;
import com.selnotia.ss.RangeRef;
import com.selnotia.formula.RecalcEngine;
import com.selnotia.spreadsheet.SheetRef;
import com.selnotia.spreadsheet.SheetImpl;
import com.selnotia.ss.Workbook;
import com.selnotia.ss.SheetPart;
import com.selnotia.ss.layout.SelectionOwner;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.Const;
import com.selnotia.util.IndexedObject;
import com.selnotia.util.DeepCopy;
import com.selnotia.util.Copier;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.BiData;
import com.selnotia.util.FlagUtil;
import com.selnotia.util.LocaleIdUtil;
import com.selnotia.util.RuleBasedCollator;
import com.selnotia.util.FormatEnv;
import com.selnotia.util.FormatOptions;
import com.selnotia.util.FormatSymbols;
import com.selnotia.util.Mutable;
import com.selnotia.util.NoValueException;

import com.selnotia.util.SerialDateTime;
import com.selnotia.util.SharedConst;
import com.selnotia.util.SharedConstSource;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.EventObject;
import java.util.List;

/**
 * Holds the fields of a pivot source together with its calculated fields,
 * its selections and its content (a range or a query).
 */
public class WorkbookSheet extends IndexedObject
        implements SelectionOwner, SheetPart,
            FieldContainer,
            RowSink, RecordBuilder, SharedConstSource, CommandHolder.Command, PivotUpdateScope.Updater {

    /**
     * The workbook that owns the cache; the number format, the date system and every formula
     * compilation read through it, and the copy constructor picks it from the copy target.
     */
    private final Workbook workbook;

    /**
     * Refresh author, written by setRefreshedBy and setUserName; getUserName fills it from the JVM
     * property user.name when it is null or empty, and copyFrom gives the copy its own buffer.
     */
    private TextBuffer userName;

    /**
     * Refreshed date as a serial number: setRefreshedDate writes it, and initialize overwrites it
     * with the current serial each time the cache is read from its content.
     */
    private double zoomValue;

    /**
     * Written only by setRowLimit; copyFrom copies it and compare requires it to match.
     */
    private int rowLimit;

    /**
     * Number of source columns from the last setHeaders; endRecords clears placeholders only on
     * the first colLimit fields, updateRecords decides collapsing only for those, and
     * checkAutoSize treats 0 as having no source.
     */
    private int colLimit;

    // 0 - range, 3 - query
    private short contentType;

    /**
     * Source of the records: a SheetRef when contentType is 0 or a PivotQueryData when it is 3.
     * setContent keeps the tag in step with it, while setContentType alone does not.
     */
    private com.selnotia.spreadsheet.DataSource content;

    /**
     * Record count: setHeaders resets it to 0, beginRow adds one per row, and setRecordCount or
     * setCalcCount overwrite it with a count read from a file.
     */
    private int calcCount;

    private final FieldValue.FieldArray dirtyCells = new FieldValue.FieldArray();
    /**
     * Set by markRebuild when setHeaders finds the field list shrank; resetCalc clears it again.
     */
    private boolean needsRebuild;

    /**
     * Backs isSaveData and setSaveData; the constructor sets it to true.
     */
    private boolean visible;

    /**
     * Backs isLocked; while it is set isValid is false and isRefreshRequired is true.
     */
    private boolean locked;

    /**
     * Written by setRefreshOnLoad and read by isHiddenRows; it is one of the two flags that
     * isRefreshRequired ORs together.
     */
    private boolean hiddenRows;

    private boolean hiddenCols;

    /**
     * Backs isBackgroundQuery and setBackgroundQuery; false by default.
     */
    private boolean printable;

    /**
     * Backs isDefaultFlag and setEnableRefresh; the constructor sets it to true.
     */
    private boolean defaultFlag;

    /**
     * Callbacks for the tables that show the cache; each prebuilt SheetEvent below calls exactly
     * one of these methods.
     */
    public interface SheetListener extends EventListener {
        void onCellAdded(WorkbookSheet sheet);

        void onCellRemoved(WorkbookSheet sheet);

        void onSheetCreated();

        void onRangeAdded(FieldValue value);

        void onRangeRemoved(FieldValue value);

        void onRangeChanged(FieldValue value);
    }

    /**
     * Registered tables: getOwner returns the first one, addOwner skips an owner already present,
     * and every event is fired through this list.
     */
    private final SheetEventSource listeners = new SheetEventSource();

    /**
     * isNotHidden returns its negation; setHeaders clears it and checkAutoSize sets it when the
     * cache has no fields, no source columns or an unexpected record count.
     */
    private boolean autoSized;

    /**
     * All fields of the cache; after setHeaders the source fields occupy the first positions in
     * column order, and fields added by addValue, addField or defineName are appended.
     */
    private final FieldValue.FieldArray cellList = new FieldValue.FieldArray();

    /**
     * Calculated-item selections, each carrying a PivotItemGroup as its info; getCellList,
     * getChain and getChainCount all read this list.
     */
    private final SelectionList chainList = new SelectionList();

    /**
     * Selections queued while updateDepth is above zero; the outermost endUpdate moves them into
     * chainList and empties this list.
     */
    private final SelectionList pendingSelections = new SelectionList();

    /**
     * Nesting depth of beginUpdate and endUpdate; pending selections are flushed only when it
     * drops back to 0.
     */
    private int updateDepth;

    /**
     * Formulas of the calculated fields in the order they were added; defineName and putNamedRange
     * link each entry with its CalcField through setField and setCalcFormula.
     */
    private final PivotItemCollection.ItemList namedRanges = new PivotItemCollection.ItemList();

    public String label;
    public String comment;
    public String tag;

    public Integer count;
    public Boolean flagValue;

    public boolean modified = false;

    public SheetRef sourceRef;

    /**
     * getId returns it, or -1 while it is null.
     */
    public Integer cacheId;
    public int pivotCacheId;
    public boolean hasExtLst;
    /**
     * hasConnection reports whether it is non-null.
     */
    public String connectionId;
    public String sourceConnectionName;
    /**
     * The relationship of the part that holds the source, for a source in another part.
     */
    public Relationship sourceTarget;
    public boolean slicerData;
    public boolean supportSubquery;
    public boolean supportAdvancedDrill;
    public boolean subqueryNonVisual;
    public boolean subqueryCalcMem;
    public boolean addCalcMems;
    /**
     * Settings of the cache as a file holds them, kept so that it is written back with them.
     */
    public String extensionXml;
    /**
     * getRecordName prefers it over the worksheet source name when it is set.
     */
    public String sourceId;
    public String sourceFormula;
    public boolean autoRefresh;
    public boolean onDemand;
    public boolean saveValue;
    public boolean refreshOnOpen;
    public boolean expandDateDim;
    public boolean compact;
    public boolean compactData;
    public boolean outline;
    public boolean showHeaders;
    public int itemCount;
    /**
     * Set to true by complete once a file load has finished.
     */
    public boolean loaded;

    /**
     * Filled from a byte by setUpgradeVersion; copyFrom copies it.
     */
    private int upgradeVersion;
    private double version;
    private String description;
    private boolean upgradeOnRefresh;
    /**
     * Returned by getWorksheetSourceName and written by setSourceName.
     */
    private String sourceName;
    /**
     * Returned by the no-argument getNamedRange, which is unrelated to the int overload that reads
     * namedRanges.
     */
    private DefinedName sourceDefinedName;

    /**
     * The getters return these lists themselves, so callers add to them directly; copyFrom fills a
     * copy's lists with the same element objects through addAll.
     */
    private final ArrayList<Kpi> kpis = new ArrayList<Kpi>();
    private final ArrayList<MapEntry> maps = new ArrayList<MapEntry>();
    private final ArrayList<MeasureGroup> measureGroups = new ArrayList<MeasureGroup>();
    private final ArrayList<PivotFieldInfo> dimensions = new ArrayList<PivotFieldInfo>();
    private final ArrayList<CacheHierarchy> cacheHierarchies = new ArrayList<CacheHierarchy>();

    /**
     * The same object as content while the content is a query; setContent and clearContent reset
     * it to null.
     */
    private PivotQueryData chartRef;

    /**
     * Each event object is created once and fired again on every change; its source is this sheet,
     * and dispatch calls the matching listener method.
     */
    private SheetEvent cellAddedEvent = new SheetEvent(this) {
        @Override
        protected void dispatch(SheetListener var_server) {
            var_server.onCellAdded(this.getSheet());
        }
    };
    private SheetEvent cellRemovedEvent = new SheetEvent(this) {
        @Override
        protected void dispatch(SheetListener var_server) {
            var_server.onCellRemoved(this.getSheet());
        }
    };
    private SheetEvent sheetCreatedEvent = new SheetEvent(this) {
        @Override
        protected void dispatch(SheetListener var_server) {
            var_server.onSheetCreated();
        }
    };
    private SheetEvent rangeAddedEvent = new SheetEvent(this) {
        @Override
        protected void dispatch(SheetListener var_server) {
            var_server.onRangeAdded(this.getValue());
        }
    };

    private SheetEvent rangeRemovedEvent = new SheetEvent(this) {
        @Override
        protected void dispatch(SheetListener var_server) {
            var_server.onRangeRemoved(this.getValue());
        }
    };

    private SheetEvent rangeChangedEvent = new SheetEvent(this) {
        @Override
        protected void dispatch(SheetListener var_server) {
            var_server.onRangeChanged(this.getValue());
        }
    };

    /**
     * Event whose dispatch chooses one SheetListener method; getSheet casts the source back to the
     * sheet given to the constructor.
     */
    protected abstract static class SheetEvent extends EventObject {
        private FieldValue value;

        public WorkbookSheet getSheet() {
            return (WorkbookSheet) getSource();
        }

        protected abstract void dispatch(SheetListener listener);

        protected FieldValue getValue() {
            return value;
        }

        SheetEvent(WorkbookSheet sheet) {
            super(sheet);
        }
    }

    /**
     * Listener list typed to SheetListener; deliver lets each SheetEvent call its own listener
     * method.
     */
    public static class SheetEventSource extends BiData {
        @Override
        protected void deliver(EventListener listener, EventObject object) {
            ((SheetEvent) object).dispatch((SheetListener) listener);
        }

        public SheetEventSource() {
            super(SheetListener.class);
        }
    }

    protected WorkbookSheet(WorkbookSheet original, CopyInfo info) {
        super(original, info);

        // The copy belongs to the workbook the copy goes to; a copy within the book keeps the book.
        com.selnotia.spreadsheet.CopyContext context = com.selnotia.spreadsheet.CopyContext.of(info, null);
        workbook = context.hasWorkbook() ? context.getTargetWorkbook() : original.workbook;
        // A copy within the book, as a copied sheet's pivot table shows, joins the book's caches.
        if (workbook == original.workbook)
            workbook.getPivotCache().addField(this);
    }

    /**
     * Sets the flag defaults, visible and defaultFlag to true and the others to false; contentType
     * stays 0 and content null until a source is set.
     */
    public WorkbookSheet(Workbook workbook) {
        this.workbook = workbook;
        this.visible = true;
        this.locked = false;
        this.hiddenRows = false;
        this.hiddenCols = false;
        this.printable = false;
        this.defaultFlag = true;
    }

    /**
     * Range source: sets contentType and content directly instead of going through setContent.
     */
    public WorkbookSheet(Workbook workbook, SheetRef source) {
        this(workbook);
        this.contentType = 0;
        this.content = source;
    }

    @Override
    public Mutable createCopy(CopyInfo info) {
        return new WorkbookSheet(this, info);
    }

    /**
     * Copies scalar state, copies the listener, named-range, field and selection lists through
     * info, deep-copies chartRef and content, and shares the elements of the five metadata lists.
     * The public fields such as cacheId and sourceId, and sourceDefinedName, are not set here.
     */
    @Override
    protected void copyFrom(Const original, CopyInfo info) {
        WorkbookSheet originalWorkbookSheet = (WorkbookSheet) original;

        this.listeners.copy(originalWorkbookSheet.listeners, info);

        visible = originalWorkbookSheet.visible;
        locked = originalWorkbookSheet.locked;
        hiddenRows = originalWorkbookSheet.hiddenRows;
        hiddenCols = originalWorkbookSheet.hiddenCols;
        printable = originalWorkbookSheet.printable;
        defaultFlag = originalWorkbookSheet.defaultFlag;
        autoSized = originalWorkbookSheet.autoSized;
        contentType = originalWorkbookSheet.contentType;
        calcCount = originalWorkbookSheet.calcCount;
        rowLimit = originalWorkbookSheet.rowLimit;
        colLimit = originalWorkbookSheet.colLimit;
        // userName is copied into a new TextBuffer, so the two sheets don't share one mutable text.
        userName = (originalWorkbookSheet.userName != null) ? new TextBuffer(originalWorkbookSheet.userName) : null;
        zoomValue = originalWorkbookSheet.zoomValue;
        defaultRowHeight = originalWorkbookSheet.defaultRowHeight;
        defaultColWidth = originalWorkbookSheet.defaultColWidth;
        defaultFontSize = originalWorkbookSheet.defaultFontSize;
        this.namedRanges.copy(originalWorkbookSheet.namedRanges, info);
        this.cellList.copy(originalWorkbookSheet.cellList, info);
        this.chainList.copy(originalWorkbookSheet.chainList, info);
        this.chartRef = (PivotQueryData) DeepCopy.copyOf(originalWorkbookSheet.chartRef, info);
        kpis.addAll(originalWorkbookSheet.kpis);
        maps.addAll(originalWorkbookSheet.maps);
        measureGroups.addAll(originalWorkbookSheet.measureGroups);
        dimensions.addAll(originalWorkbookSheet.dimensions);
        cacheHierarchies.addAll(originalWorkbookSheet.cacheHierarchies);
        upgradeVersion = originalWorkbookSheet.upgradeVersion;
        version = originalWorkbookSheet.version;
        description = originalWorkbookSheet.description;
        upgradeOnRefresh = originalWorkbookSheet.upgradeOnRefresh;
        sourceName = originalWorkbookSheet.sourceName;
        super.copyFrom(original, info);

        this.content = (com.selnotia.spreadsheet.DataSource) DeepCopy.copyOf(originalWorkbookSheet.content, info);
    }

    /**
     * Returns 0 only when the compared scalars, the flags, the refresh author (compared as text
     * under the workbook format with its third argument true), the field list and the content all
     * match. A range content compares with matches, a query content gives its own compare result,
     * and any other tag gives 1.
     */
    @Override
    public int compare(Const var_original, CopyInfo info) {
        WorkbookSheet originalWorkbookSheet = (WorkbookSheet) var_original;
        if (this.zoomValue == originalWorkbookSheet.zoomValue &&
                this.calcCount == originalWorkbookSheet.calcCount &&
                this.autoSized == originalWorkbookSheet.autoSized &&
                this.rowLimit == originalWorkbookSheet.rowLimit &&
                this.colLimit == originalWorkbookSheet.colLimit &&
                this.contentType == originalWorkbookSheet.contentType &&
                (this.userName != null ? this.userName.compareTo(this.getNumberFormat(),
                        originalWorkbookSheet.userName, true) == 0 : (originalWorkbookSheet.userName == null)) &&
                this.visible == originalWorkbookSheet.visible &&
                this.locked == originalWorkbookSheet.locked &&
                this.hiddenRows == originalWorkbookSheet.hiddenRows &&
                this.hiddenCols == originalWorkbookSheet.hiddenCols &&
                this.printable == originalWorkbookSheet.printable &&
                this.defaultFlag == originalWorkbookSheet.defaultFlag &&
                this.cellList.equals(originalWorkbookSheet.cellList)) {
            switch (contentType) {
                case 0:
                    if (((SheetRef) this.content).matches(
                            (SheetRef) originalWorkbookSheet.content)) {
                        return 0;
                    }
                    break;

                case 3:
                    return ((PivotQueryData) this.content).compare(
                            (PivotQueryData) originalWorkbookSheet.content, info);

                default:
                    break;
            }
        }
        return 1;
    }


    /**
     * Drops content and chartRef together; it does nothing when content is already null, and it
     * leaves contentType as it was in both cases.
     */
    protected void clearContent() {
        if (this.content != null) {
            this.content = null;
            this.chartRef = null;
        }
    }

    protected boolean hasListeners() {
        return this.listeners.size() > 0;
    }

    /**
     * Maps contentType: 0 gives RANGE, 3 gives QUERY, and any other value gives null.
     */
    protected DataSource.SourceType getState() {
        switch (this.contentType) {
            case 0:
                return DataSource.SourceType.RANGE;

            case 3:
                return DataSource.SourceType.QUERY;

            default:
                return null;
        }
    }

    /**
     * Reads true until checkAutoSize finds a mismatch; every setHeaders call sets it back to true.
     */
    public final boolean isNotHidden() {
        return !this.autoSized;
    }


    /**
     * Backed by the visible field.
     */
    public final boolean isSaveData() {
        return this.visible;
    }

    protected final boolean isLocked() {
        return this.locked;
    }

    protected final boolean isHiddenRows() {
        return this.hiddenRows;
    }

    protected final boolean isHiddenCols() {
        return this.hiddenCols;
    }

    /**
     * Backed by the printable field.
     */
    protected final boolean isBackgroundQuery() {
        return this.printable;
    }

    protected final boolean isDefaultFlag() {
        return this.defaultFlag;
    }

    /**
     * True when the data must be refreshed when the file is opened.
     */
    public boolean isRefreshRequired() {
        // Either the locked flag or the flag written by setRefreshOnLoad makes this true.
        return this.hiddenRows || this.locked;
    }

    /**
     * Returns the calculated-item selections in chainList, not the fields in cellList.
     */
    protected final SelectionList getCellList() {
        return this.chainList;
    }

    public final void setSaveData(boolean value) {
        this.visible = value;
    }

    protected final void setLocked(boolean value) {
        this.locked = value;
    }

    /**
     * Writes hiddenRows, which isHiddenRows and isRefreshRequired read.
     */
    protected final void setRefreshOnLoad(boolean value) {
        this.hiddenRows = value;
    }

    protected final void setHiddenCols(boolean value) {
        this.hiddenCols = value;
    }

    protected final void setBackgroundQuery(boolean value) {
        this.printable = value;
    }

    /**
     * Writes defaultFlag.
     */
    protected final void setEnableRefresh(boolean value) {
        this.defaultFlag = value;
    }

    protected final void markRebuild() {
        this.needsRebuild = true;
    }

    /**
     * Clears the selection marks and the rebuild flag; endRecords and complete call it once the
     * fields are settled.
     */
    private void resetCalc() {
        this.chainList.clearMarks();
        this.needsRebuild = false;
    }

    protected final void setCalcCount(int value) {
        this.calcCount = value;
    }

    protected final void setRowLimit(int rowCount) {
        this.rowLimit = rowCount;
    }

    /**
     * Makes room for count fields, the number a cache stream declares before its fields.
     */
    protected final void setCellCount(int count) {
        // ensureCapacity would also set the list's size; resize keeps the fields already held
        if (count > this.cellList.size()) {
            // With two fields held, a count of 5 grows the list to five slots, while a count of 1
            // or 2 leaves it alone, so this never shrinks the list.
            this.cellList.resize(count);
        }
    }

    /**
     * The count lands in colLimit, which bounds the source-column steps of endRecords and
     * updateRecords.
     */
    protected final void setDatabaseFieldCount(int i) {
        this.colLimit = i;
    }

    protected final void setUserName(TextBuffer value) {
        this.userName = value;
    }

    protected final void setZoom(double value) {
        this.zoomValue = value;
    }

    /**
     * Changes only the tag; getState, compare, markUsed, getSourceRange and getSheetName cast
     * content according to it.
     */
    public final void setContentType(short value) {
        this.contentType = value;
    }

    /**
     * Removes one field without the resetAll reindexing that removeValue does.
     */
    protected void removeCell(int index) {
        this.cellList.removeRange(index, 1);
    }

    protected com.selnotia.spreadsheet.DataSource getContent() {
        return this.content;
    }

    /**
     * Sets the tag from the runtime class of value: a SheetRef gives 0 and a PivotQueryData gives
     * 3, while null or any other source leaves contentType unchanged and chartRef null.
     */
    public void setContent(com.selnotia.spreadsheet.DataSource value) {
        this.content = value;
        this.chartRef = null;
        if (value instanceof SheetRef) {
            this.setContentType((short) 0);
        } else if (value instanceof PivotQueryData) {
            // Query content is also kept as chartRef and gets this sheet, a RowSink, as its
            // row writer.
            this.chartRef = (PivotQueryData) value;
            this.setContentType((short) 3);
            ((PivotQueryData) value).setRowWriter(this);
        }
    }

    protected final Workbook getWorkbook() {
        return this.workbook;
    }

    /**
     * A new FormatEnv is built from the workbook context on each call.
     */
    protected final FormatEnv getNumberFormat() {
        return FormatEnv.of(this.getWorkbook().getContext());
    }

    /**
     * The workbook's date system: 0 for the 1900 system, 1 for the 1904 system.
     */
    protected int getDateMode() {
        return this.getWorkbook().isDate1904() ? 1 : 0;
    }

    protected int getCalcCount() {
        return this.calcCount;
    }

    protected int getCellCount() {
        return this.cellList.size();
    }

    protected int getColLimit() {
        return this.colLimit;
    }

    protected int getChainCount() {
        return this.chainList.size();
    }

    protected Selection getChain(int var_index) {
        return this.chainList.rangeAt(var_index);
    }

    /**
     * Adds directly, whatever updateDepth is; selections queued during an update go through
     * getPendingSelections instead.
     */
    protected void addChain(Selection chain) {
        this.chainList.add(chain);
    }

    /**
     * Starts a change of the calculated items; changes nest, and the outermost endUpdate ends
     * them.
     */
    protected void beginUpdate() {
        // Each call must be matched by an endUpdate, since pending selections are flushed only
        // when the depth returns to 0.
        this.updateDepth++;
    }

    /**
     * Ends a change of the calculated items. The outermost end adds the selections queued during
     * the change to the chains and tells the tables that show the cache.
     */
    protected void endUpdate() throws NoValueException {
        // With two beginUpdate calls, the first endUpdate leaves the depth at 1 and does nothing;
        // only the second reaches 0 and flushes.
        if (--this.updateDepth == 0) {
            for (int i = 0; i < this.pendingSelections.size(); i++) {
                this.addChain(this.pendingSelections.rangeAt(i));
            }
            this.pendingSelections.clear();
            // The listeners are told once per outermost end, even when no selection was queued.
            this.notifyCellAdded();
        }
    }

    /**
     * The selections of reused calculated items, added to the chains when the change ends.
     */
    protected SelectionList getPendingSelections() {
        return this.pendingSelections;
    }

    /**
     * Brings the chains up to date after a calculated item changed: each takes its target again.
     */
    protected void rebuildFields() {
        // Refreshes the selections without rebinding their groups; resetAll also binds them.
        this.chainList.refresh();
    }

    protected int getNamedCount() {
        return this.namedRanges.size();
    }

    protected PivotItemCollection.SharedFormulaBuilder getNamedRange(int var_index) {
        return (PivotItemCollection.SharedFormulaBuilder) this.namedRanges.get(var_index);
    }

    /**
     * An index equal to the count appends freeName. Any other index keeps the existing list entry
     * and moves its field over to freeName, which becomes that field's formula, so the field held
     * there must be a CalcField.
     */
    protected void putNamedRange(PivotItemCollection.SharedFormulaBuilder freeName, int var_index) {
        if (var_index == this.getNamedCount()) {
            this.namedRanges.add(freeName);
        } else {
            FieldValue source = ((PivotItemCollection.SharedFormulaBuilder) namedRanges.get(var_index)).getField();
            freeName.setField(source);
            ((CalcField) source).setCalcFormula(freeName);
        }
    }

    protected short getContentType() {
        return this.contentType;
    }

    protected double getZoom() {
        return this.zoomValue;
    }

    /**
     * An empty author is filled once from user.name and kept, so later reads and compare see that
     * name.
     */
    protected String getUserName() {
        if (this.userName == null || this.userName.isEmpty()) {
            this.userName = new TextBuffer();
            this.userName.setText(System.getProperty("user.name"));
        }

        return this.userName.toString();
    }

    /**
     * Built on first use from the workbook format and then kept; nothing here rebuilds it when the
     * workbook context changes.
     */
    private RuleBasedCollator formatCache;

    protected final RuleBasedCollator getFormatCache() {
        if (formatCache == null) {
            formatCache = LocaleIdUtil.createCellFormatFor(getNumberFormat());
        }
        return formatCache;
    }

    protected FieldValue cellAt(int var_index) {
        return (FieldValue) this.cellList.get(var_index);
    }

    /**
     * true creates a CalcField, false a plain FieldValue; the new field is appended and the whole
     * list reindexed through resetAll.
     */
    protected FieldValue addValue(boolean pivot) {
        FieldValue source;
        if (pivot) {
            source = new CalcField(this);
        } else {
            source = new FieldValue(this);
        }

        this.cellList.add(source);
        this.cellList.resetAll();
        return source;
    }

    protected FieldValue addNamed(TextBuffer var_name) {
        FieldValue source = new FieldValue(this, var_name);
        // The legacy index is set to the position the field takes, and the list isn't reindexed.
        // setHeaders moves fields and reindexes at its end.
        source.setLegacyNewIndex(this.cellList.size());

        this.cellList.add(source);

        return source;
    }

    /**
     * Removes by identity and then reindexes the remaining fields.
     */
    protected void removeValue(FieldValue source) {
        this.cellList.remove(source);
        this.cellList.resetAll();
    }

    /**
     * Both this getter and getBiData return the same listener list.
     */
    public SheetEventSource getListeners() {
        return this.listeners;
    }

    /**
     * The listeners of the cache, as the registrations of the tables that use it attach to them.
     */
    public BiData getBiData() {
        return this.listeners;
    }

    /**
     * Calls the cell-added callback on the one given listener directly, without going through the
     * listener list.
     */
    protected void fire(SheetListener var_server) {
        this.cellAddedEvent.dispatch(var_server);
    }

    /**
     * Calls finishPending on each field in list order.
     */
    protected void resetValues() {
        for (int i = 0; i < this.cellList.size(); i++) {
            this.cellList.getField(i).finishPending();
        }
    }

    /**
     * Commits every field, flushes every calculated-field formula and refreshes the selections,
     * then binds each selection's group to this sheet, walking from the last selection to the
     * first.
     */
    protected void resetAll() {

        for (int i = 0; i < this.cellList.size(); i++) {
            this.cellList.getField(i).commit();
        }

        for (int i = 0; i < this.getNamedCount(); i++) {
            this.getNamedRange(i).flush();
        }

        this.chainList.refresh();
        int i = this.getChainCount();
        while (i-- > 0) {
            Selection var_chain = this.chainList.rangeAt(i);
            // The cast requires each selection's info to be a PivotItemGroup, as writeList and
            // writeText set it.
            PivotItemCollection.PivotItemGroup group = (PivotItemCollection.PivotItemGroup) var_chain.getInfo();
            group.bind(this);
        }
    }

    /**
     * Reindexes the fields first, then clears their buffers from the last field to the first.
     */
    protected void clearBuffers() {
        this.cellList.resetAll();

        int var_index = this.getCellCount();
        while (--var_index >= 0) {
            this.cellList.getField(var_index).clearBuffer();
        }
    }

    /**
     * Marks the content source, the selection formulas and the named ranges as used.
     */
    public void markUsed(boolean valuesOnly, boolean resetAll, boolean markUsed,
                  boolean transactional, short var_orig) throws java.lang.InterruptedException {
        // Only a range content is marked; a query content and a missing content are skipped, as
        // are selections without a group or formula.
        if (content != null) {
            if (this.getContentType() == 0) {
                ((SheetRef) this.content).setUsedIndexFlag();
            }
        }

        for (int i = 0; i < this.chainList.size(); i++) {
            Selection var_chain = this.chainList.rangeAt(i);
            PivotItemCollection.PivotItemGroup g = (PivotItemCollection.PivotItemGroup) var_chain.getInfo();
            if (g != null && g.getFormula() != null) {
                g.getFormula().setUsed();
            }
        }

        this.namedRanges.markUsed();
    }

    /**
     * A range content fills the fields itself through the row callbacks; any other content is cast
     * to PivotCacheTarget, so content must be set before this runs.
     */
    protected void initialize() throws com.selnotia.util.XlsException {
        if (this.content instanceof SheetRef)
            ((SheetRef) this.content).fillSource(this);
        else {
            // The query hands its rows on while it refreshes; they end here as a range's do.
            ((com.selnotia.spreadsheet.PivotCacheTarget) this.content).pushHeaders(this);
            this.endRecords(true);
        }

        // The refreshed date becomes the moment of this read.
        zoomValue = SerialDateTime.currentSerial();

        // The refreshed version read by getRefreshedVersion becomes 3 after each read.
        this.defaultColWidth = 3;
    }


    /**
     * Matches the header names to the fields: each name reuses a free field of that name or gets a
     * new one at its column's position, fields neither matched nor fixed are left unmarked before
     * compact(0), and the list is reindexed. It must run before the value setters, which read
     * dirtyCells.
     */
    public void setHeaders(TextBuffer[] var_names, com.selnotia.util.NumberFormatCode[] var_formatArray) {
        this.autoSized = false;

        this.getNumberFormat();

        // Every field starts unmarked; the fields matched to a header, and the fixed ones, get
        // setUsedIndexFlag before compact(0) runs.
        this.cellList.markAllUnused();

        // dirtyCells is rebuilt here so that dirtyCells[i] is the field for source column i. The
        // set* methods of the row index it by column, so they work only between this call and endRecords,
        // which clears it.
        this.dirtyCells.clear();

        for (int var_i = 0; var_i < var_names.length; var_i++) {
            TextBuffer var_name = var_names[var_i];
            int var_count = 0;
            FieldValue var_cell;
            // reuse a field of that name, otherwise create one; a clashing name gets a numeric suffix
            do {
                // The first pass tries the name as given, and each later pass appends the pass
                // number to the original header. For a header Sales the tries are Sales, then
                // Sales2, then Sales3, since the counter is already 2 on the second pass.
                if (var_count++ > 0) {
                    var_name = new TextBuffer(var_names[var_i]);
                    var_name.append(var_count);
                }
                // The search starts past the columns already placed, whereas findNamed passes -1
                // to search from the first field.
                int var_k = this.cellList.findNameAfter(var_name, var_i - 1);
                var_cell = var_k >= 0 ? this.cellList.getField(var_k) : null;
                // A field is reused only if it has no group or a group of its own items, and getFixed()
                // is false. It is moved to position var_i so that list order follows column order.
                if (var_cell != null &&
                        (!var_cell.hasGroup() || var_cell.getGroup().isRoot()) &&
                        !var_cell.getFixed()) {
                    if (var_i != var_k) {
                        this.cellList.removeRange(var_k, 1);
                        this.cellList.insertElement(var_cell, var_i);
                    }

                    // Marks the reused field as kept for the compact below, and propagateGroups
                    // runs on it.
                    var_cell.setUsedIndexFlag();
                    var_cell.propagateGroups();
                } else {
                    // No reusable field: if an earlier column already took this name the pass
                    // repeats with a suffix, otherwise a new field is created and moved to the
                    // column's position.
                    int var_j;
                    for (var_j = 0; var_j < var_i; var_j++) {
                        if (var_name.compareTo(this.getNumberFormat(),
                                this.cellAt(var_j).getName(), true) == 0) {
                            break;
                        }
                    }

                    if (var_j < var_i) {
                        // A null result makes the do-while try the next suffix.
                        var_cell = null;
                    } else {
                        var_cell = this.addNamed(var_name);
                        var_cell.prepareGroup();
                        // addNamed appended the field at the end, so it is moved to position var_i
                        // unless it already sits there.
                        if (this.cellList.size() - 1 != var_i) {
                            this.cellList.removeRange(this.cellList.size() - 1, 1);
                            this.cellList.insertElement(var_cell, var_i);
                        }
                    }
                }
            } while (var_cell == null);
            // Position var_i of dirtyCells now names the field for this column.
            this.dirtyCells.add(var_cell);
            var_cell.flush();
            var_cell.resetPending();

            // When a format array is given, it must hold one entry per name.
            if (var_formatArray != null) {
                var_cell.setStyleRef(var_formatArray[var_i]);
            }
        }

        // Fixed fields are kept even when no header names them.
        for (int var_i = 0; var_i < this.cellList.size(); var_i++) {
            FieldValue var_cell = this.cellAt(var_i);
            if (var_cell.getFixed()) {
                var_cell.setUsedIndexFlag();
            }
        }

        // The size before compact; a different size afterwards means fields were dropped, so the
        // selections are marked for a rebuild.
        int var_firstUnusedIndex = this.cellList.size();
        this.cellList.compact(0);
        if (this.cellList.size() != var_firstUnusedIndex) {
            this.markRebuild();
        }
        this.cellList.resetAll();

        this.setDatabaseFieldCount(var_names.length);
        // calcCount restarts at 0. beginRow counts up from here, and checkAutoSize compares
        // against it.
        this.calcCount = 0;
    }

    /**
     * Always throws; the column count comes from the length of the names given to setHeaders.
     */
    public void setColumnCount(int var_fieldIndex) {
        throw new UnsupportedOperationException();
    }

    /**
     * Accepts and ignores the name; rows are counted only by beginRow.
     */
    public void addRow(TextBuffer var_fieldName) {

    }

    /**
     * Counts one record; the values of the row arrive through the value setters, indexed by
     * column.
     */
    public void beginRow() {
        this.calcCount++;
    }

    /**
     * Settles the fields after the last row, in this order: compact (every field when var_dupl is
     * true, otherwise only struck ones), freeze from last to first, clear flags and fire
     * cell-removed, unfreeze, flush groups, clear the placeholders of the source columns, clear
     * buffers, reset the calc state, fire cell-added, then reset dirty fields and caches. A
     * NoValueException is caught and ends the method at the step that threw it, and the later
     * steps, the clearing of dirtyCells included, do not run.
     */
    public void endRecords(boolean var_dupl) {
        try {
            int var_n = this.cellList.size();
            int i;
            for (i = 0; i < var_n; i++) {
                FieldValue var_cell = this.cellList.getField(i);
                if (var_dupl || var_cell.getStrike()) {

                    var_cell.compact();
                }
            }

            i = var_n;
            while (--i >= 0) {
                FieldValue var_cell = this.cellList.getField(i);

                var_cell.freeze();
            }


            this.clearFlags();

            // The size is read again after clearFlags, whose listeners run in between.
            var_n = this.cellList.size();

            FieldValue var_cell;
            int var_index;

            for (var_index = 0; var_index < var_n; var_index++) {
                var_cell = this.cellList.getField(var_index);


                var_cell.unfreeze();
            }


            for (var_index = 0; var_index < var_n; var_index++) {
                var_cell = this.cellList.getField(var_index);
                var_cell.flushGroup();
            }

            // Bounded by colLimit, the number of source columns from the last setHeaders, which
            // occupy the first colLimit positions.
            for (var_index = 0; var_index < this.getColLimit(); var_index++) {
                var_cell = this.cellList.getField(var_index);
                var_cell.clearPlaceholders();
            }

            for (var_index = 0; var_index < var_n; var_index++) {
                var_cell = this.cellList.getField(var_index);
                var_cell.clearBuffer();
            }

            this.resetCalc();

            this.listeners.fire(this.cellAddedEvent);

            // Walks from the last field to the first, resetting only dirty fields but clearing the
            // caches of all of them.
            for (var_index = var_n; --var_index >= 0; ) {
                var_cell = this.cellList.getField(var_index);
                if (var_cell.isDirty()) {
                    var_cell.reset();
                }

                var_cell.resetCaches();
            }

            // After this the set* methods of the row have no columns to write to until the next
            // setHeaders.
            this.dirtyCells.clear();
        } catch (NoValueException ex) {
        }
    }

    /**
     * Clears the locked and hidden flags on every field; clearFlags and refreshAll both start with
     * it.
     */
    private void clearAllFlags() {
        int var_n = this.cellList.size();
        for (int var_i = 0; var_i < var_n; var_i++) {
            FieldValue var_cell = this.cellList.getField(var_i);
            var_cell.setLocked(false);
            var_cell.setHidden(false);
        }
    }

    private void clearFlags() throws NoValueException {
        this.clearAllFlags();

        // Because flags are cleared before the listeners run, only fields that a listener marks
        // hidden during this event escape trimUnused below.
        this.listeners.fire(this.cellRemovedEvent);

        int var_n = this.cellList.size();
        for (int var_i = 0; var_i < var_n; var_i++) {
            FieldValue var_cell = this.cellList.getField(var_i);
            if (!var_cell.getHidden()) {
                var_cell.trimUnused();
            }
        }
    }

    public void setBoolean(int var_index, boolean var_boolean) {
        this.dirtyCells.getField(var_index).putBoolean(var_boolean, true);
    }

    /**
     * Created on first use and reused for every date; each call overwrites its fields before they
     * are read.
     */
    private SerialDateTime cdt;

    public void setDate(int var_index, double var_pSerialValue) {
        FieldValue dirtyCell = this.dirtyCells.getField(var_index);

        if (cdt == null) {
            cdt = new SerialDateTime();
        }
        // Splits the serial, under the workbook configuration, into year through second, which
        // putDate stores on the field.
        this.cdt.computeTimeAtWithEra(this.workbook.getContext().getConfig(), var_pSerialValue, 3);
        dirtyCell.putDate(this.cdt.year, this.cdt.month, this.cdt.day, this.cdt.hour24, this.cdt.minute, this.cdt.second, true);
    }

    public void setNumber(int var_index, double var_number) {
        this.dirtyCells.getField(var_index).putDouble(var_number, true);
    }

    /**
     * Also receives error codes from setValue(int, byte), widened to int.
     */
    public void putInteger(int var_index, int var_integer) {
        this.dirtyCells.getField(var_index).putInteger(var_integer, false, true);
    }

    public void setText(int var_index, TextBuffer var_string) {
        // text values are cut to 255 characters
        if (var_string.length > 255) {
            // A 300-character text keeps its first 255 characters in a new buffer, leaving the
            // caller's buffer as it was.
            var_string = new TextBuffer(var_string.chars, 0, 255);
        }
        this.dirtyCells.getField(var_index).putTextCached(var_string, true);
    }

    /**
     * An empty cell is recorded on the column's field through touchBlank.
     */
    public void setNull(int var_index) {
        this.dirtyCells.getField(var_index).touchBlank(true);
    }

    /**
     * Fixed answers to the source: no row names, column names required, and column formats wanted.
     */
    public boolean hasRowFieldNames() {
        return false;
    }

    public boolean hasColFieldNames() {
        return true;
    }

    public boolean requiresFieldNames() {
        return true;
    }

    public boolean wantsColumnFormats() {
        return true;
    }

    /**
     * The records of a range source, as ExternalReference.fillSource hands them on: the columns
     * are the fields, each row a record.
     */
    public void setColumns(TextBuffer[] names, com.selnotia.util.NumberFormatCode[] formats) {
        setHeaders(names, formats);
    }

    public void addRow() {
        beginRow();
    }

    public void setEmpty(int col) {
        setNull(col);
    }

    public void setValue(int col, boolean value) {
        setBoolean(col, value);
    }

    /**
     * Every double that comes through this overload is stored as a date through setDate; plain
     * numbers arrive only through setNumber.
     */
    public void setValue(int col, double serial) {
        setDate(col, serial);
    }

    /**
     * Error bytes are stored through putInteger.
     */
    public void setValue(int col, byte error) {
        putInteger(col, error);
    }

    public void setValue(int col, TextBuffer text) {
        setText(col, text);
    }

    /**
     * Forwards the flag as var_dupl, so true compacts every field.
     */
    public void finish(boolean compact) {
        endRecords(compact);
    }

    /**
     * A query source calls this once it has handed on its rows; the rows of a refresh end the
     * records.
     */
    public void setRefreshing(boolean refreshing) {
        // A false argument does nothing.
        if (refreshing) {
            endRecords(true);
        }
    }

    protected void flushCells() {
        this.cellList.resetAll();
    }

    protected void notifyCellAdded() throws NoValueException {
        this.listeners.fire(this.cellAddedEvent);
    }


    /**
     * Adds or replaces the calculated field named var_alias with the compiled formula. An existing
     * name must belong to a fixed field, otherwise DuplicateCalcName is thrown; a leading = is
     * dropped; for a replacement the new formula is first checked for cycles through other
     * calculated fields. The field and the formula are then linked both ways and the listeners
     * told.
     */
    void defineName(TextBuffer var_alias, TextBuffer var_formula,
                    ChartFormulaParser var_macro2,
                    FormatOptions var_altSymbols) throws com.selnotia.util.XlsException {
        FieldValue findCell = this.findNamed(var_alias);
        CalcField var_cell = null;
        if (findCell != null) {
            if (!findCell.getFixed()) {
                throw new NoValueException("DuplicateCalcName");
            }

            var_cell = (CalcField) findCell;
        }

        // The formula =Sales*2 compiles as Sales*2.
        if (var_formula.charAt(0) == '=') {
            var_formula = var_formula.substringFrom(1);
        }

        // The parser is cleared first because clonePoints below copies whatever points it holds
        // after the compile.
        var_macro2.clear();
        var_macro2.setAllowRelative(true);
        var_macro2.rejectWrite(false);
        var_macro2.setAbsolute(false);
        DrawObject var_items = getWorkbook().calcEngine().compileTextWithRecord(var_formula,
                getWorkbook(), var_macro2, null, var_altSymbols);
        PivotItemCollection.SharedFormulaBuilder var_range = new PivotItemCollection.SharedFormulaBuilder(null, var_items,
                var_macro2.clonePoints());

        if (var_cell != null) {
            // walk the calculated fields the formula refers to and reject cycles
            int[] var_list = new int[this.getNamedCount() + 1];
            int[] var_indice = new int[this.getNamedCount() + 1];
            int var_index = 0;
            var_list[0] = var_cell.getLegacyNewIndex();
            var_indice[0] = 0;

            PivotItemCollection.SharedFormulaBuilder var_pCalcRange = var_range;

            // Each pass scans the current formula from its resume point: a fixed target already on
            // the path is a cycle, otherwise it is pushed (the double increment and the loop's
            // decrement add one level) and the walk goes into its formula. A scan that finds
            // nothing steps back one level. Redefining C as A+1 while A's formula uses C gives the
            // path C, A, and the C found in A throws CircularFields.
            do {
                if (var_pCalcRange.getRefCount() > 0) {
                    for (int var_i = var_indice[var_index]; var_i < var_pCalcRange.getRefCount(); var_i++) {
                        SeriesRef var_succ2 = var_pCalcRange.getRef(var_i);
                        if (!var_succ2.isMissing()) {
                            FieldValue var_target = var_succ2.getSeriesRef();
                            // Plain source fields have no formula and are not walked.
                            if (var_target.getFixed()) {
                                int var_j = var_target.getLegacyNewIndex();

                                for (int var_k = 0; var_k <= var_index; var_k++) {
                                    if (var_j == var_list[var_k]) {
                                        throw new NoValueException("CircularFields");
                                    }
                                }

                                var_indice[var_index] = var_i + 1;
                                ++var_index;
                                var_indice[var_index] = 0;
                                var_list[var_index] = var_j;
                                ++var_index;
                                break;
                            }
                        }
                    }
                }

                if (var_index > 0) {
                    var_cell = (CalcField) this.cellAt(
                            var_list[var_index - 1]);
                    // At depth 1 the parent is the redefined field, whose formula is the new
                    // var_range and not yet its stored one. When the walk ends at depth 0,
                    // var_cell is again the redefined field.
                    if (var_index == 1) {
                        var_pCalcRange = var_range;
                    } else {
                        var_pCalcRange = var_cell.getCalcFormula();
                    }
                }
            } while (var_index-- > 0);
        }

        // A new name appends both the field and its formula; a replacement overwrites the old
        // formula's slot, so namedRanges keeps its order.
        if (var_cell == null) {
            var_cell = (CalcField) this.addValue(true);
            var_cell.setName(var_alias);
            this.namedRanges.add(var_range);
        } else {
            int var_o = this.namedRanges.indexOf(var_cell.getCalcFormula());
            this.namedRanges.set(var_o, var_range);
        }

        // The two links are set in both directions, as putNamedRange sets them.
        var_cell.setCalcFormula(var_range);
        var_range.setField(var_cell);
        this.notifyCellAdded();
    }

    /**
     * autoSized ends up true when the cache has no fields, no source columns, or a record count
     * other than var_lastFlagBits. With 10 records counted and an argument of 12 it becomes true,
     * and isNotHidden then returns false.
     */
    protected void checkAutoSize(int var_lastFlagBits) {
        this.autoSized = false;
        if ((this.getCellCount() <= 0) ||
                (this.colLimit <= 0) ||
                (this.calcCount != var_lastFlagBits)) {
            this.autoSized = true;
        }
    }

    public int indexOf(PivotObject var_source) {
        return this.cellList.indexOf(var_source);
    }

    protected SelectionList.ArgCache createArgCache(PivotTable2 var_offsetBase) {
        return this.chainList.new ArgCache(var_offsetBase);
    }

    /**
     * Searches from the first field and returns the first match, or null when none is found.
     */
    protected FieldValue findNamed(TextBuffer var_name) {
        int var_x = this.cellList.findNameAfter(var_name, -1);
        return (var_x == -1) ? null : cellAt(var_x);
    }

    /**
     * The body is empty; autoSized changes only through setHeaders and checkAutoSize.
     */
    public void setNotHidden(boolean var_notHidden) {
    }

    public void setRefreshedBy(String var_userName) {
        this.setUserName(new TextBuffer(var_userName));
    }

    /**
     * Stores the date in zoomValue, which getRefreshedDate reads back.
     */
    public void setRefreshedDate(double var_zoom) {
        this.setZoom(var_zoom);
    }

    /**
     * These three hold the created, refreshed and minimum refreshable versions, as their setters
     * and getters show, and all start at 3.
     */
    private int defaultRowHeight = 3;
    private int defaultColWidth = 3;
    private int defaultFontSize = 3;

    public void setCreatedVersion(int var_defaultRowHeight) {
        this.defaultRowHeight = var_defaultRowHeight;
    }

    public void setRefreshedVersion(int var_defaultColWidth) {
        this.defaultColWidth = var_defaultColWidth;
    }

    public void setMinRefreshableVersion(int var_defaultFontSize) {
        this.defaultFontSize = var_defaultFontSize;
    }

    public void setRecordCount(int var_cellOrConstant) {
        this.setCalcCount(var_cellOrConstant);
    }

    /**
     * Builds an external reference for the sheet name and bounds through the calc engine, and
     * installs it through setContent, which sets contentType from the reference's class.
     */
    public void setSourceRange(String var_arg_s1, CellRange var_range)
            throws NoValueException {
        this.setContent(this.getWorkbook().calcEngine().newExternalRef(
                this.getWorkbook(), var_arg_s1, new com.selnotia.spreadsheet.CellRange2(var_range.getFirstRow(),
                var_range.getFirstCol(), var_range.getLastRow(), var_range.getLastCol())));
    }

    /**
     * Only the first area of var_pixel is compiled; a reference without a sheet uses the
     * workbook's first sheet as its context.
     */
    public void setFormula(RangeRef var_pixel) throws com.selnotia.util.XlsException {
        RecalcEngine var_builder = getWorkbook().calcEngine();
        CellRange var_area = var_pixel.getArea(0);
        DrawObject var_items = var_builder.compileRangeRef(var_pixel.sheet, getWorkbook(), new com.selnotia.spreadsheet.CellRange2(
                var_area.getFirstRow(), var_area.getFirstCol(), var_area.getLastRow(), var_area.getLastCol()));
        SheetImpl var_context = var_pixel.sheet;
        if (var_context == null) {
            var_context = getWorkbook().getSheetAt(0);
        }
        this.setContent(var_builder.newRefHandle(var_context, var_items, true, false));
    }

    public FieldValue addField(String var_name, boolean var_declaredField) {
        return this.addField(new TextBuffer(var_name), var_declaredField);
    }

    /**
     * Works like addValue but names the field before appending it: true gives a CalcField, false a
     * plain FieldValue.
     */
    FieldValue addField(TextBuffer var_name, boolean var_declaredField) {
        FieldValue var_cell;
        if (var_declaredField) {
            var_cell = new CalcField(this);
        } else {
            var_cell = new FieldValue(this);
        }

        var_cell.setName(var_name);

        this.cellList.add(var_cell);
        this.cellList.resetAll();
        return var_cell;
    }

    /**
     * The byte is widened to int.
     */
    public void setUpgradeVersion(byte upgradeVersion) {
        this.upgradeVersion = upgradeVersion;
    }

    public void setVersion(double version) {
        this.version = version;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isUpgradeOnRefresh() {
        return upgradeOnRefresh;
    }

    public void setUpgradeOnRefresh(boolean upgradeOnRefresh) {
        this.upgradeOnRefresh = upgradeOnRefresh;
    }

    /**
     * The name of the table or range that the source refers to.
     */
    public String getWorksheetSourceName() {
        return sourceName;
    }

    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    public DefinedName getNamedRange() {
        return sourceDefinedName;
    }

    public void setSourceDefinedName(DefinedName name) {
        this.sourceDefinedName = name;
    }

    public boolean hasConnection() {
        return connectionId != null;
    }

    public List<Kpi> getKpis() {
        return kpis;
    }

    public List<MapEntry> getMaps() {
        return maps;
    }

    public List<MeasureGroup> getMeasureGroups() {
        return measureGroups;
    }

    List<PivotFieldInfo> getDimensions() {
        return dimensions;
    }

    public List<CacheHierarchy> getCacheHierarchies() {
        return cacheHierarchies;
    }

    /**
     * Backed by defaultRowHeight, which setCreatedVersion writes.
     */
    public int getCreatedVersion() {
        return defaultRowHeight;
    }

    public int getLegacyIndex() {
        return this.getLegacyNewIndex();
    }

    /**
     * The identifier of the cache in the workbook, or -1 when it has none.
     */
    public int getId() {
        return this.cacheId != null ? this.cacheId.intValue() : -1;
    }

    /**
     * True while the cache has fields and its source, when it has one, is not invalid.
     */
    public boolean isValid() {
        // Comes out false when the locked flag is set or when no field is held.
        return !this.isLocked() && this.getCellCount() > 0;
    }

    public int getRecordCount() {
        return this.getCalcCount();
    }

    /**
     * Counts the selections in chainList.
     */
    public int getCalculatedItemCount() {
        return this.getChainCount();
    }

    /**
     * True when the first field's pending count equals the record count; at least one field must
     * exist.
     */
    boolean isFirstCellNamed() {
        return this.cellAt(0).getPendingCount() == this.getCalcCount();
    }

    /**
     * Returns the raw tag: 0 for a range, 3 for a query, or any other value set through
     * setContentType.
     */
    public int getSourceType() {
        return this.getContentType();
    }

    public String getRefreshedBy() {
        return this.getUserName();
    }

    public double getRefreshedDate() {
        return this.getZoom();
    }

    /**
     * Backed by defaultColWidth, which initialize sets to 3.
     */
    public int getRefreshedVersion() {
        return defaultColWidth;
    }

    public int getMinRefreshableVersion() {
        return defaultFontSize;
    }

    /**
     * Returns an empty CellRange unless the content is a range whose reference, evaluated on the
     * first sheet at row 0 and column 0, yields a range.
     */
    public CellRange getSourceRange() {
        CellRange pattern = new CellRange();
        if (this.getContentType() == 0) {
            com.selnotia.spreadsheet.CellRange2 var_bounds = new com.selnotia.spreadsheet.CellRange2();
            com.selnotia.spreadsheet.ChartRange var_range = getWorkbook().calcEngine().evalCell(
                    ((SheetRef) this.getContent()).findObject(getWorkbook()), getWorkbook().getSheetAt(0), 0, 0, false);
            if (var_range != null && var_range.fillRange(var_bounds)) {
                pattern.set(var_bounds.getFirstRow(), var_bounds.getFirstCol(), var_bounds.getLastRow(), var_bounds.getLastCol());
            }
        }

        return pattern;
    }

    /**
     * Returns null for a query content, for a reference that can't be found, or for one that
     * doesn't evaluate to a range.
     */
    public RangeRef getSelectedRange() {
        if (this.getContentType() == 0) {
            DrawObject var_formula =
                    ((SheetRef) this.getContent()).findObject(getWorkbook());

            if (var_formula != null) {
                RangeRef var_reference = new RangeRef();
                com.selnotia.spreadsheet.ChartRange var_range = getWorkbook().calcEngine().evalCell(
                        var_formula, getWorkbook().getSheetAt(0), 0, 0, false);
                return var_range != null && var_range.toRangeRef(var_reference) ? var_reference : null;
            }
        }

        return null;
    }

    /**
     * For any content other than a range, the name of the workbook's first sheet is returned.
     */
    public String getSheetName() {
        if (this.getContentType() == 0) {
            return ((SheetRef) this.getContent()).getName();
        }
        return this.getWorkbook().getSheet(0).getName();
    }

    int getDefaultFontSize() {
        return this.defaultFontSize;
    }

    /**
     * Clears locked and hidden on every field and fires cell-removed without reading the source;
     * unlike clearFlags it trims nothing.
     */
    public void refreshAll() throws NoValueException {
        this.clearAllFlags();

        this.listeners.fire(this.cellRemovedEvent);
    }

    /**
     * Tells the tables that show the cache to refresh.
     */
    public void refresh() {
        this.listeners.fire(this.sheetCreatedEvent);
    }

    /**
     * Reads the cache again from its content, then tells the tables that show it to refresh.
     */
    public void execute() throws com.selnotia.util.XlsException {
        // Reads first and then tells the tables, so the tables see the new records when the event
        // arrives.
        this.initialize();
        this.refresh();
    }

    public FormulaWriter newFormulaWriter() {
        return new FormulaWriter();
    }

    /**
     * Adapts a FilterCriteria to IndexedItem: isPrinted gives the legacy index of its field,
     * getRank its item count, and setWidth the legacy index of item 0, the only index accepted.
     * getWidth requires a negated criteria.
     */
    private abstract class IndexedRef implements IndexedItem {
        abstract FilterCriteria source();

        public int isPrinted() {
            return ((FieldValue) this.source().getKind()).getLegacyNewIndex();
        }

        public void setIndex(int var_rank) {
        }

        public int getRank() {
            return this.source().getCount();
        }

        public boolean getWidth() {
            if (!this.source().isNegated()) {
                throw new AssertionError();
            }
            return true;
        }

        public int setWidth(int var_numberFormatIndex) {
            if (var_numberFormatIndex != 0) {
                throw new AssertionError();
            }
            return this.source().getItem(var_numberFormatIndex).getLegacyNewIndex();
        }

        public int getLevel() {
            return 0;
        }
    }

    /**
     * Builds a new selection of fields and items and adds it to the sheet's chains.
     */
    public class FormulaWriter {
        /**
         * Created by Selection.createForRow in the constructor; writeList or writeText adds it to
         * the sheet's chains.
         */
        private final Selection selection;

        private final WriterState state = new WriterState();

        /**
         * Receives the description of the selection: setIndex targets a field, setWidth sets the
         * token, and findItem adds one criteria per field.
         */
        private class WriterState extends PivotFieldState2.PivotFieldStateAdapter {
            @Override
            public void setIndex(int var_selectedIndex) {
                selection.setTargetRef(
                        cellAt(var_selectedIndex));
            }

            @Override
            public void setEnabled(boolean var_enabled) {
            }

            @Override
            public boolean isEnabled() {
                return true;
            }

            @Override
            public void setPrinted(boolean var_printed) {
            }

            @Override
            public boolean isPrinted() {
                return false;
            }

            @Override
            public void setWidth(int var_width) {
                selection.setToken(var_width);
            }

            @Override
            public void setFormat(int var_format) {
                if (var_format != 0) {
                    throw new AssertionError();
                }
            }

            public int getRank() {
                return selection.getCount();
            }

            /**
             * Creates a criteria for the field at var_key with order 1, adds it to the selection,
             * and returns a ref whose setFormat adds that field's item number var_value to it; the
             * selection must be nested.
             */
            public IndexedItem findItem(int var_key, boolean var_overwrite) {
                final FieldValue source = cellAt(var_key);
                final FilterCriteria crit = new FilterCriteria(
                        selection, source, var_overwrite);
                crit.setRowIndex(var_key);
                if (!selection.isNested()) {
                    throw new AssertionError();
                }

                crit.setOrder(1);
                selection.addItem(crit);

                IndexedRef ref = new IndexedRef() {
                    @Override
                    FilterCriteria source() {
                        return crit;
                    }

                    public void setFormat(int var_value) {
                        CellValue var_item = source.peekItem(var_value);
                        crit.addItem(var_item);
                    }
                };
                // getItemAt returns these refs by position, in the order of the findItem calls.
                this.entries.add(ref);
                return ref;
            }

            public IndexedItem getItemAt(int var_index) {
                return (IndexedItem) this.entries.get(var_index);
            }

            private final List entries = new ArrayList<>();
        }

        /**
         * Adds the mappings as points of a new parser, builds the group from the aliases and those
         * points, binds it, stores it on the selection, and adds the selection to the chains.
         */
        public void writeList(DrawObject var_aliases, ArrayList var_mappings) {
            ChartFormulaParser var_macro3 = new ChartFormulaParser(WorkbookSheet.this, false);
            for (int var_i = 0; var_i < var_mappings.size(); var_i++) {
                var_macro3.addPoint((SeriesRef) var_mappings.get(var_i));
            }
            PivotItemCollection.PivotItemGroup var_group = new PivotItemCollection.PivotItemGroup(
                    var_aliases, var_macro3.clonePoints());
            // The references come from a file by field and item index; they are bound to the
            // fields and items of the cache, which the file gives before its calculated items.
            var_group.bind(WorkbookSheet.this);
            this.selection.setInfo(var_group);
            WorkbookSheet.this.addChain(this.selection);
        }

        /**
         * Compiles var_string as a formula under the workbook's format options, where a null
         * string gives a group without a formula. The group is not bound here; resetAll binds the
         * groups of every selection.
         */
        public void writeText(String var_string)
                throws com.selnotia.util.XlsException {
            TextBuffer var_name = new TextBuffer(var_string);
            FormatOptions var_altSymbols = WorkbookSheet.this.getNumberFormat().getConfig();
            ChartFormulaParser var_macro2 = new ChartFormulaParser(WorkbookSheet.this, false);
            DrawObject var_arg_r1 = (var_string != null) ?
                    WorkbookSheet.this.getWorkbook().calcEngine().compileTextWithRecord(
                            var_name, WorkbookSheet.this.getWorkbook(), var_macro2, null, var_altSymbols) : null;
            PivotItemCollection.PivotItemGroup var_group = new PivotItemCollection.PivotItemGroup(var_arg_r1,
                    var_macro2.clonePoints());
            this.selection.setInfo(var_group);
            WorkbookSheet.this.addChain(this.selection);
        }

        public PivotFieldState2 getState() {
            return this.state;
        }

        public FormulaWriter() {
            this.selection = Selection.createForRow(WorkbookSheet.this);
        }
    }

    public RangeView newRangeView(int var_index) {
        return new RangeView(var_index);
    }

    /**
     * Read-only view of an existing selection.
     */
    public class RangeView {
        /**
         * Position in chainList; the selection is fetched again on each use, so a change of the
         * list also changes what the view shows.
         */
        private final int chainIndex;

        /**
         * Read-only state: findItem and setFormat throw, and the width is always 0.
         */
        private class RangeState extends PivotFieldState2.PivotFieldStateAdapter {
            @Override
            public boolean isEnabled() {
                return true;
            }

            @Override
            public boolean isPrinted() {
                return false;
            }

            @Override
            public int getWidth() {
                return 0;
            }

            public int getRank() {
                return RangeView.this.selection().getCount();
            }

            public IndexedItem findItem(int var_primaryIndex, boolean var_newLabel) {
                throw new UnsupportedOperationException();
            }

            /**
             * Each criteria of the viewed selection must hold exactly one item, and setWidth reads
             * item 0 of it.
             */
            public IndexedItem getItemAt(final int var_x) {
                final Selection selection = RangeView.this.selection();
                return new IndexedRef() {
                    @Override
                    public int setWidth(int var_numberFormatIndex) {
                        if (var_numberFormatIndex != 0) {
                            throw new AssertionError();
                        }
                        FilterCriteria crit = (FilterCriteria) selection.getItem(var_x);
                        FieldValue field = (FieldValue) crit.getKind();
                        return crit.getItem(var_numberFormatIndex).getLegacyNewIndex();
                    }

                    @Override
                    FilterCriteria source() {
                        FilterCriteria crit = (FilterCriteria) selection.getItem(var_x);
                        if (crit.getCount() != 1) {
                            throw new AssertionError();
                        }
                        return crit;
                    }

                    public void setFormat(int var_value) {
                        throw new UnsupportedOperationException();
                    }
                };
            }
        }

        private Selection selection() {
            return WorkbookSheet.this.getChain(this.chainIndex);
        }

        /**
         * The viewed selection must be nested.
         */
        public PivotFieldState2 getState() {
            if (!this.selection().isNested()) {
                throw new AssertionError();
            }
            return new RangeState();
        }

        /**
         * The index must lie from 0 up to, but not including, the current chain count.
         */
        private RangeView(int var_index) {
            if (var_index < 0 ||
                    var_index >= WorkbookSheet.this.getChainCount()) {
                throw new AssertionError();
            }
            this.chainIndex = var_index;
        }
    }

    public void setSheetTitle(String title) {
        this.sheetTitle = title;
    }

    public String getSheetTitle() {
        return this.sheetTitle;
    }

    private String sheetTitle;

    /**
     * Makes the cells of range on the sheet named sheetName the source of the cache.
     */
    public void addCellRange(String sheetName, com.selnotia.spreadsheet.Bounds range) throws NoValueException {
        this.setSourceRange(sheetName, new CellRange(range.getFirstRow(), range.getFirstCol(), range.getLastRow(), range.getLastCol()));
    }

    /**
     * Ends the loading of the cache from a file, once its definition and records are read: each
     * item is numbered by its position, as the file refers to it and as a load from the source
     * numbers it. The field references of its calculated fields' formulas, which .xls and .xlsb
     * give by field index, are bound to the fields, as resetAll binds them.
     */
    public void complete() {
        // Unlike endRecords it neither compacts nor freezes, fires no event and doesn't call
        // resetAll; loaded is set only after every step has run.
        this.resetCalc();
        for (int i = 0; i < this.getCellCount(); i++) {
            this.cellAt(i).clearBuffer();
            // A field with items x, y and z numbers them 0, 1 and 2.
            for (int j = 0; j < this.cellAt(i).getSizeCount(); j++) {
                this.cellAt(i).peekItem(j).setLegacyNewIndex(j);
            }
        }
        for (int i = 0; i < this.getNamedCount(); i++) {
            this.getNamedRange(i).flush();
        }
        this.loaded = true;
    }

    /**
     * Brings the fields up to date before the records are written: a source field keeps its
     * values in the records or refers to its items by index, as DbCursorWriter decides, each item
     * is numbered by its position, as a save numbers them, and the type summaries follow the
     * items.
     */
    public void updateRecords() throws com.selnotia.util.XlsException {
        for (int i = 0; i < this.getCellCount(); i++) {
            FieldValue field = this.cellAt(i);
            field.clearBuffer();
            if (i < this.getColLimit()) {
                // Only source columns are decided here. Because || stops at hasGroup, tryCollapse
                // runs only on a field without a group, and a field that has a group or that
                // tryCollapse rejects gets setWrapText(true).
                field.setWrapText(field.hasGroup() || !field.tryCollapse());
            }
            for (int j = 0; j < field.getSizeCount(); j++) {
                field.peekItem(j).setLegacyNewIndex(j);
            }
            // recalculate runs after the items are renumbered, so it works on the new numbering.
            field.recalculate();
        }
    }

    /**
     * The name under which the records of the cache are stored.
     */
    public String getRecordName() {
        return this.sourceId != null ? this.sourceId : this.getWorksheetSourceName();
    }

    /**
     * The first pivot table that shows the cache, or null.
     */
    public SheetListener getOwner() {
        // Returns the first registered listener, or null when none is registered.
        return this.listeners.size() > 0 ? (SheetListener) this.listeners.getListenerAt(0) : null;
    }

    /**
     * Registers owner, a pivot table that shows the cache, for the events of the cache.
     */
    public void addOwner(SheetListener owner) {
        // Returns without adding anything when the same object is already registered.
        for (int i = 0; i < this.listeners.size(); i++) {
            if (this.listeners.getListenerAt(i) == owner) {
                return;
            }
        }
        this.listeners.addListener(new com.selnotia.util.ListenerRegistration(owner));
    }
}
