/*
 * Keeps a pivot table on a sheet. It reads the records of its cache (the WorkbookSheet its
 * listener registration targets), filters and groups them through its row and column axes, page
 * fields and data cells, and writes the result into the sheet's cells. Fields live in one node
 * list whose slot 0 is the data node, so field index i sits at slot i + 1. Edits and cache events
 * set bits in pendingChanges and schedule an update; flushPending then runs either a full refresh
 * (walk the records, build runs, place the range, style and format) or only a relayout. Two sheet
 * selections, one over all the table's cells and one over its axis and data cells, refuse outside
 * edits to those cells. The class also holds the many table settings that the file readers and
 * writers set and get, and turns area descriptions into format views.
 */
package com.selnotia.ss.pivot;

import com.selnotia.ss.layout.SelectionList;
import com.selnotia.enums.PivotScope;
import com.selnotia.enums.PivotTopNType;
import com.selnotia.spreadsheet.AbstractSheetObject;
import com.selnotia.spreadsheet.DrawObject;
import com.selnotia.spreadsheet.CellFormat;
import com.selnotia.spreadsheet.CellRange2;
import com.selnotia.ss.CellRange;
import com.selnotia.spreadsheet.CellRecord;
import com.selnotia.spreadsheet.CellRecordIterator;
import com.selnotia.spreadsheet.CopyContext;
import com.selnotia.spreadsheet.FormatProperties;
import com.selnotia.spreadsheet.RangeSet;
import com.selnotia.spreadsheet.Selection;
import com.selnotia.spreadsheet.SheetImpl;
import com.selnotia.spreadsheet.Value;
import com.selnotia.ss.CellArea;
import com.selnotia.ss.Workbook;
import com.selnotia.util.CellValue;
import com.selnotia.util.ChangeListener;
import com.selnotia.util.Const;
import com.selnotia.util.ContextBase;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.EngineContext;
import com.selnotia.util.ListenerRegistration;
import com.selnotia.util.Mutable;
import com.selnotia.util.NumberFormatCode;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.TextComparer;
import com.selnotia.util.TypedArray;
import com.selnotia.util.FormatOptions;
import com.selnotia.util.XlsException;

import java.util.ArrayList;
import java.util.List;

public class PivotTable2 extends ContextBase
  implements WorkbookSheet.SheetListener, PivotListener2, CommandHolder.Command, ChangeListener, PivotUpdateScope.Updater, com.selnotia.ss.layout.SelectionOwner
{
  /**
   * Returned by the lookups below when they find no match. The static block gives it error code 4,
   * so callers get an error value rather than an empty one.
   */
  private static CellValue EMPTY = new CellValue();
  /**
   * Returned by lookupPivotData when the matched data cell has no cell object; it keeps the
   * default state of a new CellValue.
   */
  private static CellValue BLANK = new CellValue();
  /**
   * Scratch lists that getPivotData empties and refills on every call before handing them to
   * lookupPivotData. They are made on first use and shared between calls, so what one call put
   * there is gone once the next call starts.
   */
  private PivotNodeBase.PivotNodeList lookupNodes;
  private FilterItem.FilterItemList lookupItems;
  /**
   * Scratch buffer that findFieldByName writes the searched name into before the lookup; its text
   * changes on every such call.
   */
  public final TextBuffer nameKey;
  /**
   * Scratch range reused by updateBounds for each widened page slice and by
   * LabelSelection.onAttached to shift the table range.
   */
  private final CellRange2 rangeHolder;
  /**
   * Range set refilled for each view in applyViews before the view is written and its filter
   * applied; its sheet is set again on every use.
   */
  private final RangeSet dimension;
  /**
   * Top of a stack of idle parsers chained through their parent links. borrowParser pops and
   * pushes it, and null means the stack is empty.
   */
  private ChartFormulaSubParser parserPool;
  /**
   * The captions below stay null until their getter first needs one and then keep the default
   * text. getGrandTotalText prefers the caption held by the pivot state over this field.
   */
  private String grandTotalLabel;
  private String totalLabel;
  private String captionA;
  private String captionB;
  private String captionC;
  private String captionD;
  /**
   * Function names by function code 0 to 10, filled on first use by getFunctionName; codes 1 and 6
   * both give Count.
   */
  private String[] functionNames;
  /**
   * Prefixes by the same function codes 0 to 10, filled on first use by getSummaryPrefix.
   */
  private String[] summaryPrefixes;
  private String nameFormat;
  private String multipleItemsLabel;
  /**
   * Fixed text that getDefaultTitle returns.
   */
  private final TextBuffer blankLabel;
  /**
   * Label made on first use by getDataName; getDataCaption reads the data node's own name instead.
   */
  private TextBuffer dataLabel;
  /**
   * Union of the row, column, data and page ranges from the last updateBounds, clipped to the row
   * and column limits the code checks; labelSelection is set from it.
   */
  private final CellRange2 outputRange;
  /**
   * Gives the style of each table cell to applyStyles. refreshCellStyles brackets the region
   * layouts with its begin and end calls.
   */
  private final AbstractSheetObjectSelection styleBridge;
  /**
   * Pending work as bit flags: bit 1 asks for a relayout of the regions, bit 2 for a new layout
   * computation, and the exact value 65535 for a full refresh. 0 means nothing is due. The
   * constructor starts it at 2.
   */
  private int pendingChanges;
  /**
   * True while clearContents clears the table's own cells, so the two selections let those edits
   * through instead of throwing.
   */
  private boolean suppressEvents;
  /**
   * refreshAllLayout clears flagM at its start and flagL after building the runs; when either is
   * set by the end of the refresh, the tables are sent a structure or data change notice.
   */
  private boolean flagL;
  private boolean flagM;
  /**
   * True while updateBounds reassigns the selections, so LabelSelection.onAttached does not move
   * the table range in response.
   */
  private boolean flagN;
  /**
   * Set by markViewsChanged; flushViewsChanged then rebuilds the index of the views once and
   * clears it.
   */
  private boolean flagO;
  /**
   * Its target is the cache the table reads. getPivotCache casts the target back and setPivotCache
   * replaces it.
   */
  private final ListenerRegistration listenerRegistration;
  /**
   * Covers every cell the table takes, page fields included; the sheet reports edits, moves and
   * clears of those cells to it.
   */
  private final LabelSelection labelSelection;
  /**
   * Covers the row, column and data part of the table, without the page fields, and forwards cell
   * edits there to the region that holds the cell.
   */
  private final DataSelection dataSelection;
  private final PivotFieldAxis rowAxis;
  private final PivotFieldAxis colAxis;
  private final PageFieldList pageFields;
  private final ItemRangeCalc dataCells;
  /**
   * Slot 0 holds the data node, placed by the constructor. Fields follow, so field i is at slot i
   * + 1 and getFieldCount is the size minus one.
   */
  private final PivotNodeBase.PivotNodeList nodes;
  private final PivotState pivotState;
  private PivotFieldFilter fieldFilter;
  /**
   * The output range plus one range per page field, each widened by one column, as rebuilt by
   * updateBounds.
   */
  private final RangeSet rangeSet;
  /**
   * Format views, each a selection with a control that carries its format; applyViewsFinal writes
   * them after the layout.
   */
  private com.selnotia.ss.pivot.Selection.SelectionArray views;
  private final CellRange2 range;
  /**
   * Absolute sheet positions. The Offset accessors express them relative to the range's first row
   * or column.
   */
  private int headingRow;
  private int firstDataRow;
  private int firstDataCol;
  /**
   * Region code for the data node: 1 for rows and 2 for columns, as setDataOnRows sets it and
   * getRegion reads it.
   */
  private short areaKind;
  /**
   * Position rebuild gives the data node within its region when it moves it there; -1 by default.
   */
  private int dataPosition;
  private TextBuffer title;
  private boolean showRowTotals;
  private boolean showColTotals;
  private boolean mergeLabels;
  private boolean compactMode;
  private boolean outlineMode;
  private boolean tabularMode;
  private boolean autoSort;
  private boolean subtotalsFirst;
  private boolean repeatLabels;
  private boolean fillGaps;
  /**
   * Rows and columns of the page field grid. computeLayout recomputes both whenever page fields
   * exist, and otherwise keeps the values set here or read from files.
   */
  private int rowCountHint;
  private int colCountHint;
  private TextBuffer rowTitle;
  private TextBuffer colTitle;
  private TextBuffer dataTitle;
  private TextBuffer pageTitle;
  private TextBuffer grandTotal;
  private TextBuffer customName;
  private boolean pageOverThenDown;
  private boolean displayFlag;
  private boolean extraFlag;
  private int pageWrapCount;
  private boolean showDrill;
  private boolean showExpand;
  private boolean showFieldNames;
  private boolean showDataCaption;
  private boolean showTotalsHeader;
  private boolean showGrandColumn;
  private boolean showGrandRow;
  private boolean pageDisplay;
  private final Workbook workbook;
  private final SheetImpl sheet;
  /**
   * Wrapper made on first use by getAccess.
   */
  private transient PivotTableAccess access;
  /**
   * Chooses the offset rules computeLayout applies to tables without column labels or with a
   * compact row axis; the constructor starts it at 3.
   */
  private int updatedVersion;
  private int rowStart = 0;
  private boolean expandButtons;
  boolean enableWizard;
  private boolean preserveFormatting;
  private boolean multipleFieldFilters;
  private boolean customListSort;
  private boolean itemPrintTitles;
  private boolean fieldPrintTitles;
  private boolean compact = false;
  private boolean compactData = false;
  private boolean gridDropZones = true;
  private boolean outline = false;
  private boolean outlineData = false;
  private int chartFormat = 0;
  private String tag;
  String altText;
  public boolean applyNumberFormats = false;
  public boolean applyFontFormats = false;
  public boolean applyAlignmentFormats = false;
  public boolean applyBorderFormats = false;
  public boolean applyPatternFormats = false;
  /**
   * Null until set. prepareLoadedLayout sets it to true, so computeLayout keeps the loaded
   * offsets; a full refresh or reset sets it to false.
   */
  public Boolean keepLoadedLayout;
  /**
   * Both lists are made on first use by their getters.
   */
  private List<PivotFieldModelImpl> filterSpecs;
  public List<PivotFilter> filters;
  public boolean applyWidthHeightFormats = false;
  public boolean showLastColumn = false;
  public String styleName;
  public boolean showRowHeaders = true;
  public boolean showColHeaders = true;
  public boolean showRowStripes = false;

  static {
    // Marks EMPTY with error code 4 once, before any table exists.
    EMPTY.setErrorCode((short) 4);
  }

  /**
   * The order of steps matters: range is created before the two selections because their
   * constructors read its bounds, and dataCells exists before its ItemsView becomes slot 0 of
   * nodes. A null baseCache leaves the registration without a target until setPivotCache or
   * onCellAdded sets one.
   */
  protected PivotTable2(Workbook workbook, SheetImpl sheet, WorkbookSheet baseCache)
  {
    this.flagO = false;
    this.listenerRegistration = new ListenerRegistration(this);
    this.views = new com.selnotia.ss.pivot.Selection.SelectionArray();
    this.updatedVersion = 3;
    this.workbook = workbook;
    this.sheet = sheet;
    this.listenerRegistration.setTarget(baseCache);
    this.nodes = new PivotNodeBase.PivotNodeList();
    this.rowAxis = new PivotFieldAxis(this, true);
    this.colAxis = new PivotFieldAxis(this, false);
    this.pageFields = new PageFieldList(this);
    this.dataCells = new ItemRangeCalc(this);
    // The data node must be slot 0: getDataNode, getField and getFieldCount all depend on it.
    this.nodes.add(this.dataCells.new ItemsView(this));
    this.styleBridge = new AbstractSheetObjectSelection(this);
    this.range = new CellRange2();
    this.headingRow = 0;
    this.firstDataRow = 0;
    this.firstDataCol = 0;
    this.areaKind = 1;
    this.dataPosition = -1;
    this.showRowTotals = true;
    this.showColTotals = true;
    this.mergeLabels = true;
    this.compactMode = false;
    this.outlineMode = false;
    this.tabularMode = false;
    this.autoSort = false;
    this.subtotalsFirst = false;
    this.repeatLabels = true;
    this.fillGaps = true;
    this.pageOverThenDown = false;
    this.displayFlag = true;
    this.extraFlag = false;
    this.pageWrapCount = 0;
    this.showDrill = true;
    this.showExpand = true;
    this.showFieldNames = true;
    this.showDataCaption = true;
    this.showTotalsHeader = false;
    this.showGrandColumn = false;
    this.showGrandRow = true;
    this.pageDisplay = false;
    this.outputRange = new CellRange2();
    // Bit 2 is pending from the start, so the first flush computes a layout even when nothing else
    // was marked.
    this.pendingChanges = 2;
    this.title = new TextBuffer();
    this.pivotState = new PivotState(this);
    this.labelSelection = new LabelSelection(sheet);
    this.dataSelection = new DataSelection(sheet);
    this.nameKey = new TextBuffer();
    this.rangeHolder = new CellRange2();
    this.dimension = new RangeSet(getSheet());
    this.rangeSet = new RangeSet();
    this.views = new com.selnotia.ss.pivot.Selection.SelectionArray();
    this.dataLabel = null;
    this.grandTotalLabel = null;
    this.totalLabel = null;
    this.captionA = null;
    this.captionB = null;
    this.captionC = null;
    this.captionD = null;
    this.functionNames = null;
    this.summaryPrefixes = null;
    this.nameFormat = null;
    this.multipleItemsLabel = null;
    this.blankLabel = new TextBuffer("(blank)");
    // Creating a table marks the workbook as changed.
    this.workbook.markDirty();
    this.expandButtons = true;
    this.enableWizard = true;
    this.preserveFormatting = true;
    this.gridDropZones = true;
  }

  /**
   * Makes a table with no cache yet.
   */
  public PivotTable2(Workbook workbook, SheetImpl sheet)
  {
    this(workbook, sheet, null);
  }

  /**
   * Targets the context's workbook and sheet when the context carries them, else this table's own;
   * copyFrom then fills the new table's parts.
   */
  @Override
  public Mutable createInstance(CopyInfo info)
  {
    CopyContext context = (CopyContext) info;
    Workbook targetBook = !context.hasWorkbook() ? this.workbook : context.getWorkbook();
    SheetImpl targetSheet = !context.hasSheet() ? this.sheet : context.getSheet();
    return new PivotTable2(targetBook, targetSheet);
  }

  /**
   * Copies every part in turn, swaps the title for the sheet's interned buffer, takes over the
   * settings, then renumbers the fields and schedules a full refresh, so the copy lays itself out
   * anew on its first flush.
   */
  @Override
  public void copyFrom(Const obj, CopyInfo info)
  {
    PivotTable2 src = (PivotTable2) obj;
    CopyContext context = (CopyContext) info;
    this.listenerRegistration.copy(src.listenerRegistration, info);
    this.pivotState.copy(src.pivotState, info);
    this.range.copy(src.range, info);
    this.labelSelection.copy(src.labelSelection, info);
    this.dataSelection.copy(src.dataSelection, info);
    this.nodes.copy(src.nodes, info);
    this.dataCells.copy(src.dataCells, info);
    this.rowAxis.copy(src.rowAxis, info);
    this.colAxis.copy(src.colAxis, info);
    this.pageFields.copy(src.pageFields, info);
    this.rangeSet.clear();
    // The range set is replaced by the source's ranges rather than merged with them.
    this.rangeSet.addAll(src.rangeSet);
    this.views = (com.selnotia.ss.pivot.Selection.SelectionArray) src.views.clone(info);
    this.headingRow = src.headingRow;
    this.firstDataRow = src.firstDataRow;
    this.firstDataCol = src.firstDataCol;
    this.areaKind = src.areaKind;
    this.dataPosition = src.dataPosition;
    this.title.assign(src.title);
    // After taking the source's text, the title is replaced by what the sheet's intern returns for
    // it.
    this.title = getSheet().intern(this.title);
    this.showRowTotals = src.showRowTotals;
    this.showColTotals = src.showColTotals;
    this.mergeLabels = src.mergeLabels;
    this.compactMode = src.compactMode;
    this.outlineMode = src.outlineMode;
    this.tabularMode = src.tabularMode;
    this.autoSort = src.autoSort;
    this.subtotalsFirst = src.subtotalsFirst;
    this.repeatLabels = src.repeatLabels;
    this.fillGaps = src.fillGaps;
    this.rowCountHint = src.rowCountHint;
    this.colCountHint = src.colCountHint;
    this.rowTitle = src.rowTitle != null ? new TextBuffer(src.rowTitle) : null;
    this.colTitle = src.colTitle != null ? new TextBuffer(src.colTitle) : null;
    this.dataTitle = src.dataTitle != null ? new TextBuffer(src.dataTitle) : null;
    this.pageTitle = src.pageTitle != null ? new TextBuffer(src.pageTitle) : null;
    this.grandTotal = src.grandTotal != null ? new TextBuffer(src.grandTotal) : null;
    this.customName = src.customName != null ? new TextBuffer(src.customName) : null;
    this.pageOverThenDown = src.pageOverThenDown;
    this.displayFlag = src.displayFlag;
    this.extraFlag = src.extraFlag;
    this.pageWrapCount = src.pageWrapCount;
    this.showDrill = src.showDrill;
    this.showExpand = src.showExpand;
    this.showFieldNames = src.showFieldNames;
    this.showDataCaption = src.showDataCaption;
    this.showTotalsHeader = src.showTotalsHeader;
    this.showGrandColumn = src.showGrandColumn;
    this.showGrandRow = src.showGrandRow;
    this.pageDisplay = src.pageDisplay;
    this.updatedVersion = src.updatedVersion;
    this.enableWizard = src.enableWizard;
    this.expandButtons = src.expandButtons;
    this.preserveFormatting = src.preserveFormatting;
    this.gridDropZones = src.gridDropZones;
    this.compact = src.compact;
    this.compactData = src.compactData;
    this.outline = src.outline;
    this.outlineData = src.outlineData;
    this.showMissing = src.showMissing;
    this.missingCaption = src.missingCaption;
    this.errorCaption = src.errorCaption;
    this.styleName = src.styleName;
    this.showRowHeaders = src.showRowHeaders;
    this.showColHeaders = src.showColHeaders;
    this.showRowStripes = src.showRowStripes;
    this.showColStripes = src.showColStripes;
    this.showLastColumn = src.showLastColumn;
    this.name = src.name;
    // The base class copy runs after the table's own fields are set.
    super.copyFrom(obj, info);
    renumberFields();
    // All flags pending: the next flushPending of the copy does a full refresh.
    markAllDirty();
  }

  /**
   * Takes the table off its sheet: drawings and page slots first, then the node disposal, the
   * selections, the sheet's record of the range and the tables' state. With removeCells the label
   * area is cleared with mode 7, the mode the label selection accepts during the table's own
   * clears. An XlsException at any step ends the removal there and is not passed on.
   */
  public void removeFromSheet(boolean removeCells)
  {
    try {
      getRowAxis().clearDrawings();
      getColAxis().clearDrawings();
      getPageFields().flushSlots();
      dispose();
      this.labelSelection.detachSheet(this.sheet, true);
      this.sheet.removePivotRange(this);
      getPivotTables().invalidate();
      if (removeCells) {
        this.sheet.clearRange(this.labelSelection.getFirstRow(), this.labelSelection.getFirstCol(), this.labelSelection.getLastRow(), this.labelSelection.getLastCol(), (short) 7);
      }
      this.sheet.updateLayout(false, true);
      getContext().cancelUpdate(this);
    } catch (XlsException e) {
    }
  }

  /**
   * Clears every field's cache and asks the cache to rebuild, then runs the pending work and
   * attaches the selections to the sheet.
   */
  public void rebuild() throws XlsException
  {
    getDataCells().clearDrawings();
    int fieldCount = getFieldCount();
    for (int i = 0; i < fieldCount; i++) {
      getField(i).clearCache();
    }
    getPivotCache().markRebuild();
    // The values node goes to the axis that setDataOnRows chose.
    PivotFieldBase dataAxis = getDataNode().getParent();
    // A data node without a parent is placed nowhere and stays so; one already on the active
    // region is left where it is.
    if (dataAxis != null && dataAxis != getActiveRegion()) {
      getActiveRegion().moveField(null, getDataNode(), getDataPosition());
    }
    flushPending();
    attachToSheet();
  }

  /**
   * Drops the cache link and disposes the nodes, the data node included.
   */
  @Override
  protected void disposeInternal()
  {
    this.listenerRegistration.dispose();
    this.nodes.dispose();
  }

  /**
   * rangeOnly false: the label selection attaches fully and then attaches the data selection after
   * itself.
   */
  protected void attachToSheet()
  {
    this.labelSelection.attachSheet(this.sheet, false);
  }

  /**
   * Flags accumulate by OR until flushPending clears them; each call also schedules this table for
   * an update by the engine context.
   */
  protected void markDirtyFlags(int flags)
  {
    this.pendingChanges |= flags;
    getContext().scheduleUpdate(this);
  }

  /**
   * 65535 sets every flag bit, and OR with it keeps 65535, so later partial marks cannot turn a
   * pending full refresh into a smaller job.
   */
  protected void markAllDirty() {
    markDirtyFlags(65535);
  }

  /**
   * Picks one job by priority: exactly 65535 runs a full refresh, else bit 2 recomputes the
   * layout, else bit 1 only lays out the regions. Example: flags 3 run computeLayout(false), which
   * ends with layoutRegions itself, so bit 1 needs no separate pass.
   */
  @Override
  public void flushPending() throws XlsException
  {
    if (this.pendingChanges == 0) {
      return;
    }
    // A cache with content but zero records drops the pending work and leaves the cells as they
    // are.
    if (hasNoRecords()) {
      this.pendingChanges = 0;
      return;
    }
    if (this.pendingChanges == 65535) {
      // A full refresh forgets the loaded layout, so computeLayout may move the offsets.
      this.keepLoadedLayout = false;
      refreshAllLayout();
    } else if ((this.pendingChanges & 2) != 0) {
      computeLayout(false);
    } else if ((this.pendingChanges & 1) != 0) {
      layoutRegions(false);
    }
    // Cleared only after the job returns; if the layout throws, the flags stay set for the next
    // flush.
    this.pendingChanges = 0;
  }

  /**
   * Only records that the views changed; the index is rebuilt later by flushViewsChanged.
   */
  void markViewsChanged()
  {
    this.flagO = true;
  }

  void flushViewsChanged()
  {
    if (this.flagO) {
      clearViewsChanged();
    }
  }

  private void clearViewsChanged() {
    this.views.rebuildIndex();
    this.flagO = false;
  }

  public final SheetImpl getSheet()
  {
    return this.sheet;
  }

  public Workbook getWorkbook()
  {
    return this.workbook;
  }

  protected EngineContext getContext() {
    return this.workbook.getEngineContext();
  }

  /**
   * The context the formats of the table work in: that of its workbook.
   */
  public com.selnotia.ss.SheetContext2 getEngine() {
    return this.workbook.getSheetContext();
  }

  protected PivotTables getPivotTables() {
    return this.workbook.getPivotTables();
  }

  protected void notifyStructure() {
    this.workbook.fireStructureChanged();
  }

  protected void notifyLayout() {
    this.workbook.fireLayoutChanged();
  }

  public final boolean isRowTotals() {
    return this.showRowTotals;
  }

  public final boolean isColTotals() {
    return this.showColTotals;
  }

  protected final boolean isMergeLabels() {
    return this.mergeLabels;
  }

  protected final boolean isCompactMode() {
    return this.compactMode;
  }

  protected final boolean isOutlineMode() {
    return this.outlineMode;
  }

  protected final boolean isTabularMode() {
    return this.tabularMode;
  }

  protected final boolean isAutoSort() {
    return this.autoSort;
  }

  protected final boolean isSubtotalsFirst() {
    return this.subtotalsFirst;
  }

  protected final boolean isRepeatLabels() {
    return this.repeatLabels;
  }

  protected final boolean isFillGaps() {
    return this.fillGaps;
  }

  public final void setRowTotals(boolean z) {
    this.showRowTotals = z;
  }

  public final void setColTotals(boolean z) {
    this.showColTotals = z;
  }

  /**
   * Turning merged labels off also clears the auto format of the pivot state; turning them on
   * leaves it as it is.
   */
  protected final void setMergeLabels(boolean z) {
    this.mergeLabels = z;
    if (!this.mergeLabels) {
      this.pivotState.clearAutoFormat();
    }
  }

  protected final void setCompactMode(boolean z) {
    this.compactMode = z;
  }

  protected final void setOutlineMode(boolean z) {
    this.outlineMode = z;
  }

  protected final void setTabularMode(boolean z) {
    this.tabularMode = z;
  }

  protected final void setAutoSort(boolean z) {
    this.autoSort = z;
  }

  protected final void setSubtotalsFirst(boolean z) {
    this.subtotalsFirst = z;
  }

  protected final void setRepeatLabels(boolean z) {
    this.repeatLabels = z;
  }

  protected final void setFillGaps(boolean z) {
    this.fillGaps = z;
  }

  protected final boolean isPageOverThenDown() {
    return this.pageOverThenDown;
  }

  protected final boolean isDisplayFlag() {
    return this.displayFlag;
  }

  protected final boolean isExtraFlag() {
    return this.extraFlag;
  }

  protected final int getPageWrapCount() {
    return this.pageWrapCount;
  }

  protected final void setPageOverThenDown(boolean z) {
    this.pageOverThenDown = z;
  }

  protected final void setDisplayFlag(boolean z) {
    this.displayFlag = z;
  }

  protected final void setExtraFlag(boolean z) {
    this.extraFlag = z;
  }

  protected final void setPageWrapCount(int count) {
    this.pageWrapCount = count;
  }

  public final boolean isShowDrill() {
    return this.showDrill;
  }

  protected final boolean isShowExpand() {
    return this.showExpand;
  }

  protected final boolean isShowFieldNames() {
    return this.showFieldNames;
  }

  protected final boolean isShowDataCaption() {
    return this.showDataCaption;
  }

  protected final boolean isShowTotalsHeader() {
    return this.showTotalsHeader;
  }

  protected final boolean isShowGrandColumn() {
    return this.showGrandColumn;
  }

  protected final boolean isShowGrandRow() {
    return this.showGrandRow;
  }

  protected final boolean isPageDisplay() {
    return this.pageDisplay;
  }

  public final void setShowDrill(boolean z) {
    this.showDrill = z;
  }

  protected final void setShowExpand(boolean z) {
    this.showExpand = z;
  }

  protected final void setShowFieldNames(boolean z) {
    this.showFieldNames = z;
  }

  protected final void setShowDataCaption(boolean z) {
    this.showDataCaption = z;
  }

  protected final void setShowTotalsHeader(boolean z) {
    this.showTotalsHeader = z;
  }

  protected final void setShowGrandColumn(boolean z) {
    this.showGrandColumn = z;
  }

  protected final void setShowGrandRow(boolean z) {
    this.showGrandRow = z;
  }

  protected final void setPageDisplay(boolean z) {
    this.pageDisplay = z;
  }

  protected final boolean isFlagL() {
    return this.flagL;
  }

  protected final boolean isFlagM() {
    return this.flagM;
  }

  protected final void setFlagL(boolean z) {
    this.flagL = z;
  }

  protected final void setFlagM(boolean z) {
    this.flagM = z;
  }

  public CellRange2 getRange() {
    return this.range;
  }

  protected void setRangeBounds(int top, int left, int bottom, int right) {
    this.range.set(top, left, bottom, right);
  }

  protected void setRange(CellRange2 bounds) {
    this.range.assign(bounds);
  }

  protected RangeSet getRangeSet() {
    return this.rangeSet;
  }

  public CellRange2 getOutputRange() {
    return this.outputRange;
  }

  protected int getHeadingRow() {
    return this.headingRow;
  }

  protected void setHeadingRow(int row) {
    this.headingRow = row;
  }

  /**
   * Heading row relative to the range. Example: a range from row 5 with the heading at row 7 gives
   * 2; the setter adds the offset back to the range's current first row.
   */
  public int getHeadingRowOffset() {
    return getHeadingRow() - getRange().getFirstRow();
  }

  public void setHeadingRowOffset(int offset) {
    setHeadingRow(getRange().getFirstRow() + offset);
  }

  protected int getFirstDataRow() {
    return this.firstDataRow;
  }

  protected void setFirstDataRow(int row) {
    this.firstDataRow = row;
  }

  public int getFirstDataRowOffset() {
    return getFirstDataRow() - getRange().getFirstRow();
  }

  public void setFirstDataRowOffset(int offset) {
    setFirstDataRow(getRange().getFirstRow() + offset);
  }

  protected int getFirstDataCol() {
    return this.firstDataCol;
  }

  protected void setFirstDataCol(int col) {
    this.firstDataCol = col;
  }

  public int getFirstDataColOffset() {
    return getFirstDataCol() - getRange().getFirstCol();
  }

  public void setFirstDataColOffset(int offset) {
    setFirstDataCol(getRange().getFirstCol() + offset);
  }

  protected void setAreaKind(short kind) {
    this.areaKind = kind;
  }

  protected void setDataPosition(int position) {
    this.dataPosition = position;
  }

  /**
   * The cache is whatever the listener registration targets, so this is null while no cache has
   * been set.
   */
  public WorkbookSheet getPivotCache() {
    return (WorkbookSheet) this.listenerRegistration.getTarget();
  }

  /**
   * A null cache is ignored and the current one stays.
   */
  protected void setPivotCache(WorkbookSheet cache)
  {
    if (cache != null) {
      this.listenerRegistration.setTarget(cache);
    }
  }

  /**
   * Builds a new comparer on each call, bound to the engine context.
   */
  protected final TextComparer getComparer()
  {
    return new TextComparer(getContext());
  }

  public TextBuffer getTitle()
  {
    return this.title;
  }

  /**
   * Null clears the title; other text is wrapped in a new buffer.
   */
  protected void setTitleText(String text)
  {
    this.title = text != null ? new TextBuffer(text) : null;
  }

  protected void setTitle(TextBuffer title)
  {
    this.title = title;
  }

  protected PivotState getPivotState() {
    return this.pivotState;
  }

  /**
   * The auto format settings of the table, as record 0x0810 holds them; made on first use.
   */
  public PivotFieldFilter getFieldFilter() {
    if (this.fieldFilter == null) {
      this.fieldFilter = new PivotFieldFilter(this);
    }
    return this.fieldFilter;
  }

  /**
   * True when the pivot state holds row or column formats or the row axis holds formats; the
   * cache's records play no part.
   */
  public boolean hasData() {
    return getPivotState().hasRowFormats() || getPivotState().hasColFormats() || getRowAxis().hasFormats();
  }

  protected final PivotFieldAxis getRowAxis() {
    return this.rowAxis;
  }

  protected final PivotFieldAxis getColAxis() {
    return this.colAxis;
  }

  protected final PivotFieldAxis getAxis(boolean isRow) {
    return isRow ? this.rowAxis : this.colAxis;
  }

  protected final PageFieldList getPageFields() {
    return this.pageFields;
  }

  protected final ItemRangeCalc getDataCells() {
    return this.dataCells;
  }

  /**
   * Codes 1 to 4 give rows, columns, pages and data; any other code gives null.
   */
  public final PivotFieldBase getRegion(short type) {
    PivotFieldBase result = null;
    switch (type) {
    case 1:
      result = this.rowAxis;
      break;
    case 2:
      result = this.colAxis;
      break;
    case 3:
      result = this.pageFields;
      break;
    case 4:
      result = this.dataCells;
      break;
    default:
      break;
    }
    return result;
  }

  /**
   * Zero-based: index 0 is the row axis and index 3 the data cells.
   */
  public final PivotFieldBase getRegionAt(int index)
  {
    return getRegion((short) (index + 1));
  }

  public final int getRegionCount() {
    return 4;
  }

  /**
   * Regions are tried page fields first, then rows, columns and data, and the first that claims
   * the cell wins, so a cell in two ranges goes to the earlier region.
   */
  protected final PivotFieldBase findRegionAt(int row, int col)
  {
    if (this.pageFields.isInPivotRange(row, col)) {
      return this.pageFields;
    }
    if (this.rowAxis.isInPivotRange(row, col)) {
      return this.rowAxis;
    }
    if (this.colAxis.isInPivotRange(row, col)) {
      return this.colAxis;
    }
    if (this.dataCells.isInPivotRange(row, col)) {
      return this.dataCells;
    }
    return null;
  }

  /**
   * Both corners of area must lie in the page range; the cells between them are not tested.
   */
  public boolean isInPageArea(CellRange2 area)
  {
    return this.pageFields.isInPivotRange(area.getFirstRow(), area.getFirstCol()) && this.pageFields.isInPivotRange(area.getLastRow(), area.getLastCol());
  }

  /**
   * The region that areaKind names; a value outside 1 to 4 gives null.
   */
  protected final PivotFieldBase getActiveRegion() {
    return getRegion(this.areaKind);
  }

  protected final int getDataPosition() {
    return this.dataPosition;
  }

  protected final TextBuffer getDataName() {
    if (this.dataLabel == null) {
      this.dataLabel = new TextBuffer("Data");
    }
    return this.dataLabel;
  }

  /**
   * Slot 0 of nodes, where the constructor places the data node.
   */
  protected final ItemRangeCalc.ItemsView getDataNode() {
    return (ItemRangeCalc.ItemsView) this.nodes.get(0);
  }

  /**
   * A caption held by the pivot state wins; without one the default text is made once and kept.
   */
  protected final String getGrandTotalText() {
    String s = this.pivotState.getGrandTotalCaption();
    if (s == null) {
      if (this.grandTotalLabel == null) {
        this.grandTotalLabel = "Grand Total";
      }
      return this.grandTotalLabel;
    }
    return s;
  }

  protected final String getTotalText() {
    if (this.totalLabel == null) {
      this.totalLabel = "Total";
    }
    return this.totalLabel;
  }

  /**
   * Function codes run from 0 to 10; any other code fails with an array index exception.
   */
  protected final String getFunctionName(int code)
  {
    if (this.functionNames == null) {
      this.functionNames = new String[] { "Sum", "Count", "Average", "Max", "Min", "Product", "Count", "StdDev", "StdDevp", "Var", "Varp" };
    }
    return this.functionNames[code];
  }

  /**
   * The caption of the grand total line of one data field: %1 is the name of the data field.
   */
  protected final String getDataPattern() {
    return getTotalText() + " %1";
  }

  /**
   * The caption of the subtotal line of an item: %1 is the item.
   */
  protected final String getItemPattern() {
    return "%1 " + getTotalText();
  }

  /**
   * The caption of the line of an item for one data field or function: %1 is the item, %2 the
   * data field or function.
   */
  protected final String getDataItemPattern() {
    return "%1 %2";
  }

  /**
   * The name of a data field that sums up with function code (0 to 10): %1 is the source field.
   */
  protected final String getTotalPattern(short code) {
    return getFunctionName(code) + " of %1";
  }

  /**
   * The caption of the subtotal line of an item for one function: %1 is the item, %2 the function.
   */
  protected final String getTotalItemPattern() {
    return "%1 %2";
  }

  protected final String getSummaryPrefix(short type) {
    if (this.summaryPrefixes == null) {
      this.summaryPrefixes = new String[11];
      this.summaryPrefixes[0] = "Sum of ";
      this.summaryPrefixes[1] = "Count of ";
      this.summaryPrefixes[2] = "Average of ";
      this.summaryPrefixes[3] = "Max of ";
      this.summaryPrefixes[4] = "Min of ";
      this.summaryPrefixes[5] = "Product of ";
      this.summaryPrefixes[6] = "Count of ";
      this.summaryPrefixes[7] = "StdDev of ";
      this.summaryPrefixes[8] = "StdDevp of ";
      this.summaryPrefixes[9] = "Var of ";
      this.summaryPrefixes[10] = "Varp of ";
    }
    return this.summaryPrefixes[type];
  }

  protected final String getMultipleItemsText()
  {
    if (this.multipleItemsLabel == null) {
      this.multipleItemsLabel = "(Multiple Items)";
    }
    return this.multipleItemsLabel;
  }

  /**
   * The data node in slot 0 is not counted.
   */
  protected int getFieldCount() {
    return this.nodes.size() - 1;
  }

  protected final ArRecord getField(int index) {
    return (ArRecord) this.nodes.get(index + 1);
  }

  /**
   * Index -2 stands for the data node; every other index is taken as a field index.
   */
  public PivotNodeBase getNode(int index) {
    return index != -2 ? getField(index) : getDataNode();
  }

  /**
   * Slot numbers are shifted down by one to field indexes. Slot 0 is the data node, so its name
   * gives -1, the same result as no match.
   */
  protected int indexOfField(TextBuffer fieldName) {
    int index = this.nodes.indexOfName(fieldName);
    if (index > -1) {
      index--;
    }
    return index;
  }

  /**
   * Same shift as indexOfField: the data node and unknown objects both give -1.
   */
  @Override
  public int indexOf(PivotObject obj) {
    int index = this.nodes.indexOf(obj);
    if (index > -1) {
      index--;
    }
    return index;
  }

  /**
   * Gives each field its position as its legacy index, from the last field down, then lets the
   * data cells renumber; copyFrom, refreshAllLayout and onCellAdded call it after the field order
   * may have changed.
   */
  protected void renumberFields()
  {
    int n = getFieldCount();
    while (--n >= 0) {
      getField(n).setLegacyNewIndex(n);
    }
    getDataCells().renumber();
  }

  /**
   * True as soon as a placed field reports isTabular; fields without a region are ignored. When
   * none does, the data cells decide.
   */
  protected boolean hasFilteredFields() {
    int n = getFieldCount();
    while (n-- > 0) {
      ArRecord field = getField(n);
      if (field.getRegion() != null && field.isTabular()) {
        return true;
      }
    }
    return this.dataCells.hasFilters();
  }

  /**
   * Stores the page grid size; computeLayout replaces it whenever page fields exist.
   */
  protected void setAreaSize(int rowCount, int colCount) {
    this.rowCountHint = rowCount;
    this.colCountHint = colCount;
  }

  protected int getRowCountHint() {
    return this.rowCountHint;
  }

  protected int getColCountHint() {
    return this.colCountHint;
  }

  protected TextBuffer getRowTitle() {
    return this.rowTitle;
  }

  protected TextBuffer getColTitle() {
    return this.colTitle;
  }

  protected TextBuffer getDataTitle() {
    return this.dataTitle;
  }

  protected TextBuffer getPageTitle() {
    return this.pageTitle;
  }

  public TextBuffer getGrandTotal() {
    return this.grandTotal;
  }

  protected TextBuffer getCustomName() {
    return this.customName;
  }

  protected TextBuffer getDefaultTitle() {
    return this.blankLabel;
  }

  protected void setRowTitleText(String text) {
    this.rowTitle = text != null ? new TextBuffer(text) : null;
  }

  protected void setRowTitle(TextBuffer title) {
    this.rowTitle = title;
  }

  protected void setColTitleText(String text) {
    this.colTitle = text != null ? new TextBuffer(text) : null;
  }

  /**
   * An empty title is stored as null here, which setRowTitle does not do.
   */
  protected void setColTitle(TextBuffer title) {
    this.colTitle = title != null && title.length() != 0 ? title : null;
  }

  protected void setDataTitle(TextBuffer title) {
    this.dataTitle = title;
  }

  protected void setPageTitle(TextBuffer title) {
    this.pageTitle = title;
  }

  public void setGrandTotal(TextBuffer total) {
    this.grandTotal = total;
  }

  protected void setCustomName(TextBuffer name) {
    this.customName = name;
  }

  AbstractSheetObjectSelection getStyleBridge()
  {
    return this.styleBridge;
  }

  public int getViewCount() {
    return this.views.size();
  }

  protected void addView(com.selnotia.ss.pivot.Selection view) {
    this.views.add(view);
  }

  public com.selnotia.ss.pivot.Selection getView(int index) {
    return this.views.get(index);
  }

  /**
   * Marks the cache of the table as used, so that the reclaim pass of the sheet keeps it.
   */
  public void finish()
  {
    getPivotCache().setUsedIndexFlag();
  }

  /**
   * Marks the cache used, binds every field to this table, refreshes the data cells and lets the
   * control of each view refresh; no layout is scheduled.
   */
  public void refreshAll()
  {
    getPivotCache().setUsedIndexFlag();
    for (int i = 0; i < getFieldCount(); i++) {
      getField(i).bindContainer(this);
    }
    getDataCells().refresh(this);
    int count = getViewCount();
    for (int i = 0; i < count; i++) {
      getView(i).getField().refresh();
    }
  }

  /**
   * Appends the field after the existing ones, so its field index is the old field count; it is
   * not placed in any region.
   */
  protected ArRecord addField(int cacheIndex, int defaultFunction, TextBuffer name) {
    ArRecord field = new ArRecord(this, getPivotCache().cellAt(cacheIndex), defaultFunction, name);
    this.nodes.add(field);
    return field;
  }

  protected ArRecord addFieldFor(FieldValue info) {
    ArRecord field = new ArRecord(this, info);
    this.nodes.add(field);
    return field;
  }

  /**
   * Matches by identity of the cache field, searching from the last field; null when no field
   * wraps it.
   */
  protected ArRecord findFieldFor(FieldValue info) {
    int n = getFieldCount();
    while (--n >= 0) {
      ArRecord field = getField(n);
      if (field.getPivotCache() == info) {
        return field;
      }
    }
    return null;
  }

  /**
   * Writes into the shared nameKey, so the key holds this name after the call.
   */
  protected ArRecord findFieldByName(String name)
  {
    this.nameKey.setText(name);
    int index = indexOfField(this.nameKey);
    if (index == -1) {
      return null;
    }
    return getField(index);
  }

  /**
   * Detaches the field from the first axis that holds it (rows, then columns, then pages) and
   * separately from the data cells, since a field may sit in an axis and in the data cells at
   * once. It then leaves nodes, so the index of every later field drops by one, and is disposed.
   */
  protected void removeField(ArRecord field) throws XlsException {
    if (getRowAxis().indexOfField(field) >= 0) {
      getRowAxis().detachField(field, false);
    } else if (getColAxis().indexOfField(field) >= 0) {
      getColAxis().detachField(field, false);
    } else if (getPageFields().indexOfField(field) >= 0) {
      getPageFields().detachField(field, false);
    }
    if (getDataCells().indexOfField(field) >= 0) {
      getDataCells().detachField(field, false);
    }
    this.nodes.remove(field);
    field.attachTo(null);
    field.dispose();
  }

  /**
   * Looks in three places in turn: the data node's name, the field names, and lastly the names of
   * the data items.
   */
  protected PivotNodeBase findNodeByName(TextBuffer name) {
    ItemRangeCalc.ItemsView dataNode = getDataNode();
    if (name.matches(dataNode.getName())) {
      return dataNode;
    }
    int index = indexOfField(name);
    if (index != -1) {
      return getField(index);
    }
    return getDataCells().findItemByName(name.toString());
  }

  /**
   * Another table's data or page selection in the rectangle throws PivotRangesOverlap. With
   * checkValues, an own page slot crossing a visited target makes the result false. Table
   * selections are passed over, and other kinds go to the default handling, whose answer replaces
   * the result.
   */
  private boolean checkRangeFree(final boolean checkValues, int row1, int col1, int row2, int col2) throws XlsException {
    // Walks the selections over the range; overlapping another pivot table is an error.
    class RangeCheck extends SheetImpl.CellSetter {
      public boolean isAllowed() {
        return allowed;
      }

      @Override
      protected boolean applyEdit(Selection selection, Selection.Target target) throws XlsException {
        Selection.FlagValue kind = selection.getMode();
        // Table-kind selections leave the result unchanged.
        if (kind != Selection.TABLE_KIND) {
          if (kind == Selection.DATA_KIND) {
            if (((DataSelection) selection).getTable() != PivotTable2.this) {
              throw new XlsException("PivotRangesOverlap");
            }
          } else if (kind == Selection.PAGE_KIND) {
            if (((PageFieldList.PageSlot) selection).context() != PivotTable2.this) {
              throw new XlsException("PivotRangesOverlap");
            }
            // Only own page slots count here, and only when the caller asked for value checks.
            if (checkValues && selection.intersects(target.getRow(), target.getCol(), target.getWidth(), target.getHeight())) {
              allowed = false;
            }
          } else {
            allowed = super.applyEdit(selection, target);
          }
        }
        return allowed;
      }

      /**
       * Starts true; each visited selection may change it, and its value after the walk is
       * returned.
       */
      boolean allowed = true;
    }
    RangeCheck check = new RangeCheck();
    this.sheet.forEachCellIn(check, row1, col1, row2, col2);
    return check.isAllowed();
  }

  /**
   * The selection walk over the whole new range only serves to throw on overlaps; its result is
   * not used. The cell scans then cover only the growth past the old range. Example: old rows 0 to
   * 10 and columns 0 to 5, new rows 0 to 14 and columns 0 to 7: rows 11 to 14 across columns 0 to
   * 7, then rows 0 to 10 across columns 6 to 7.
   */
  private boolean checkOverlapBounds(int row1, int col1, int row2, int col2) throws XlsException
  {
    boolean hasData = false;
    checkRangeFree(false, row1, col1, row2, col2);
    if (row2 > this.range.getLastRow()) {
      hasData = checkCells(this.range.getLastRow() + 1, col1, row2, col2) || hasData;
    }
    // The column growth is scanned only when the old range reaches past row 0.
    if (col2 > this.range.getLastCol() && this.range.getLastRow() > 0) {
      hasData = checkCells(row1, this.range.getLastCol() + 1, row2 <= this.range.getLastRow() ? row2 : this.range.getLastRow(), col2) || hasData;
    }
    return hasData;
  }

  /**
   * True when any cell in the rectangle is not empty. An array formula found there must lie wholly
   * inside the rectangle; one that reaches out throws PartialArrayFormula.
   */
  private boolean checkCells(int row1, int col1, int row2, int col2) throws XlsException
  {
    boolean hasData = false;
    CellRecordIterator iter = new CellRecordIterator(this.sheet, row1, col1, row2, col2);
    if (iter.first()) {
      do {
        CellRecord rec = iter.current;
        if (!rec.isEmpty()) {
          hasData = true;
          if (rec.isFormula() && rec.isArrayFormula()) {
            DrawObject array = rec.getOwner();
            if (array.getFirstRow() < row1 || array.getLastRow() > row2 || array.getFirstCol() < col1 || array.getLastCol() > col2) {
              throw new XlsException("PartialArrayFormula");
            }
          }
        }
      } while (iter.next());
    }
    return hasData;
  }

  /**
   * Checks the cells the page fields will take above the table. Page cells start pageRows + 1 rows
   * above firstRow, step three columns apart and take two cells each. Example with four fields,
   * two rows, two columns and firstRow 5: over then down gives (2,c), (2,c+3), (3,c), (3,c+3);
   * down then over gives (2,c), (3,c), (2,c+3), (3,c+3).
   */
  private boolean checkPageCells(int firstRow, int firstCol, int lastRow, int lastCol, int itemCount, int pageRows, int pageCols)
    throws XlsException
  {
    boolean hasData = false;
    if (itemCount > 0) {
      int startRow = firstRow - (pageRows + 1);
      int startCol = firstCol;
      int endRow = firstRow - 2;
      int endCol = startCol + (pageCols - 1);
      boolean overflow = false;
      for (int i = 0; i < itemCount; i++) {
        int row;
        int col;
        if (isPageOverThenDown()) {
          row = startRow + i / pageCols;
          col = startCol + 3 * (i % pageCols);
        } else {
          row = startRow + i % pageRows;
          col = startCol + 3 * (i / pageRows);
        }
        // The column limit is tested once: the first page cell past column 16383 throws
        // TooManyRowsColumns unless truncation is allowed, and later ones pass.
        if (!overflow && firstCol <= 16383 && col + 1 > 16383) {
          if (!isTruncationAllowed()) {
            throw new XlsException("TooManyRowsColumns");
          }
          overflow = true;
        }
        // Cells are scanned only where the selection walk allowed them and only when they lie
        // above the old range or to its right.
        if (checkRangeFree(true, row, col, row, col + 1) && (row < this.range.getFirstRow() || col > this.range.getLastCol())) {
          hasData = checkCells(row, col, row, col + 1) || hasData;
        }
      }
    }
    return hasData;
  }

  /**
   * Runs both scans, then throws NotOverwritingValues if either found data, unless the tables
   * allow overwriting.
   */
  private void checkOverwrite(int firstRow, int firstCol, int lastRow, int lastCol, int itemCount, int pageRows, int pageCols) throws XlsException
  {
    boolean overlaps = checkOverlapBounds(firstRow, firstCol, lastRow, lastCol);
    // Reads as (no page data and no overlap data) or overwrite allowed; the page scan runs first
    // and always.
    if (!checkPageCells(firstRow, firstCol, lastRow, lastCol, itemCount, pageRows, pageCols) && !overlaps || isOverwriteAllowed()) {
      return;
    }
    throw new XlsException("NotOverwritingValues");
  }

  /**
   * Places the table: sizes the axes, lays out the page grid, pushes the range below it, derives
   * the heading row and first data cell, fits them to the version rules, sets the extents and
   * checks limits and, with checkValues, overwrites. Only then are the results stored and the
   * regions laid out, so a throw before that leaves the previous layout in place.
   */
  private void computeLayout(boolean checkValues) throws XlsException
  {
    ItemRangeCalc dataCells = getDataCells();
    PivotFieldAxis rowAxis = getRowAxis();
    PivotFieldAxis colAxis = getColAxis();
    PageFieldList pageFields = getPageFields();
    // Row span: with row fields, the axis item span, or 0 when gaps are not filled and there are
    // no data items; without row fields, 1 when data fields exist, else 0. The column span follows
    // the same rule.
    int rowSpan = rowAxis.getFieldCount() != 0 ? !this.fillGaps && dataCells.itemCount() == 0 ? 0 : rowAxis.getItemSpan() : dataCells.getFieldCount() <= 0 ? 0 : 1;
    int colSpan = colAxis.getFieldCount() != 0 ? !this.fillGaps && dataCells.itemCount() == 0 ? 0 : colAxis.getItemSpan() : dataCells.getFieldCount() <= 0 ? 0 : 1;
    int dataFieldCount = dataCells.itemCount();
    int rowFieldCount = rowAxis.getFieldCount();
    int colFieldCount = colAxis.getFieldCount();
    int pageFieldCount = pageFields.getFieldCount();
    int firstRow = this.range.getFirstRow();
    int firstCol = this.range.getFirstCol();
    this.range.getLastRow();
    int lastColumn = this.range.getLastCol();
    // Starts from the stored page grid; it is replaced below when page fields exist.
    int pageRows = this.rowCountHint;
    int pageCols = this.colCountHint;
    boolean classicLayout = isAccumulating();
    // The grid wraps after wrap fields, and 0 means no wrapping. Example: five fields with wrap 2
    // give 3 rows by 2 columns going over then down, and 2 rows by 3 columns going down then over.
    if (pageFieldCount > 0) {
      int wrap = getPageWrapCount();
      if (isPageOverThenDown()) {
        if (wrap == 0) {
          pageRows = 1;
          pageCols = pageFieldCount;
        } else if (pageFieldCount > wrap) {
          pageRows = (pageFieldCount + (wrap - 1)) / wrap;
          pageCols = wrap;
        } else {
          pageRows = 1;
          pageCols = pageFieldCount;
        }
      } else if (wrap == 0) {
        pageCols = 1;
        pageRows = pageFieldCount;
      } else if (pageFieldCount > wrap) {
        pageCols = (pageFieldCount + (wrap - 1)) / wrap;
        pageRows = wrap;
      } else {
        pageCols = 1;
        pageRows = pageFieldCount;
      }
    }
    // The table starts below the page grid and one empty row. Example: three page rows and a first
    // row of 2 move the first row to 4, leaving rows 0 to 2 for the pages and row 3 free.
    if (pageRows > 0 && firstRow <= pageRows) {
      firstRow = pageRows + 1;
    }
    // The heading row is two rows down when there are row fields but no column fields, else one.
    int newHeadingRow = firstRow + (rowAxis.getFieldCount() > 0 && colAxis.getFieldCount() == 0 ? 2 : 1);
    // One row below the first row, plus, in the classic layout, one row per column field, or
    // without column fields one row when there is at most one data item and some row field.
    // Example: first row 4, classic, two column fields give 7.
    int newFirstDataRow = firstRow + 1 + (classicLayout ? colFieldCount <= 0 ? dataFieldCount <= 1 && rowFieldCount != 0 ? 1 : 0 : colFieldCount : 0);
    // One column per row field, at least one.
    int newFirstDataCol = firstCol + (rowFieldCount <= 0 ? 1 : rowFieldCount);
    boolean noColFields = colAxis.getFieldCount() == 0;
    // Field index -2 is the data node, so this is true when the data node is the only column
    // field.
    boolean onlyDataOnCols = colAxis.getFieldCount() == 1 && colAxis.getField(0).getFieldIndex() == -2;
    boolean noColLabels = colAxis.getFieldCount() == 0 || colAxis.getFieldCount() == 1 && colAxis.getField(0).getFieldIndex() == -2;
    // The compact layout needs all four compact and outline settings.
    boolean compactLayout = this.compact && this.compactData && this.outline && this.outlineData;
    boolean headingRowChanged = this.headingRow != newHeadingRow;
    boolean firstDataRowChanged = this.firstDataRow != newFirstDataRow;
    boolean firstDataColChanged = this.firstDataCol != newFirstDataCol;
    // Everything from here to the end of the method is skipped while keepLoadedLayout is true and
    // any offset would change. The range and offsets then stay as loaded, and the regions are laid
    // out on them.
    if (headingRowChanged || firstDataRowChanged || firstDataColChanged) {
      if (this.keepLoadedLayout != null && this.keepLoadedLayout) {
        layoutRegions(false);
        return;
      }
      boolean outlineTabular = !this.compact && !this.compactData && !this.outline && !this.outlineData;
      boolean noDataFields = dataCells.getFieldCount() == 0;
      boolean noValues = dataFieldCount == 0;
      boolean gridDropZones = this.gridDropZones;
      boolean dataLess = noColLabels || noDataFields;
      boolean compactAxisRow = rowAxis.getFieldCount() > 0 && isCompactMode();
      boolean compactAxisCol = colAxis.getFieldCount() > 0 && colAxis.isCompact();
      boolean expandable = getDataNode().getRegion() != null && dataCells.getFieldCount() >= 2 && noColLabels;
      boolean debugOff = true;
      if (!debugOff) {
        System.out.println("bCompact:" + compactLayout + "  bOutlineTabular:" + outlineTabular + "  m_updatedVersion:" + this.updatedVersion);
        System.out.println("bCompactAxisRow:" + compactAxisRow + "  bCompactAxisCol:" + compactAxisCol);
        System.out.println("bClassLayout:" + classicLayout + "  bGridDropZones:" + gridDropZones);
      }
      // Without column labels or without data fields, versions 3, 4, 5 and 8 put the data one row
      // below the first row, with the heading on that row or, when only the data node is on
      // columns, on the first row itself. Version 6 uses its own rule, which depends on grid drop
      // zones and the compact layout. Other versions keep the values found above.
      if (dataLess) {
        if (this.updatedVersion == 3 || this.updatedVersion == 4 || this.updatedVersion == 5 || this.updatedVersion == 8) {
          if (onlyDataOnCols) {
            newHeadingRow = firstRow;
            newFirstDataRow = firstRow + 1;
          } else {
            newFirstDataRow = firstRow + 1;
            newHeadingRow = newFirstDataRow;
          }
          // A compact row axis outside the compact layout puts the data one column in.
          if (!compactLayout && compactAxisRow) {
            newFirstDataCol = firstCol + 1;
          }
        }
        if (this.updatedVersion == 6) {
          newHeadingRow = firstRow + 1;
          newFirstDataRow = firstRow + 1 + (gridDropZones ? 1 : 0);
          if (compactLayout) {
            newFirstDataRow = firstRow + 1;
            newHeadingRow = firstRow;
          }
        }
        // With no data fields, the first data column may not pass one column beyond the old range.
        if (noDataFields && newFirstDataCol > lastColumn) {
          newFirstDataCol = lastColumn + 1;
        }
        if (!debugOff) {
          System.out.println("Trying to fix DataLessTwo");
        }
        headingRowChanged = this.headingRow != newHeadingRow;
        firstDataRowChanged = this.firstDataRow != newFirstDataRow;
        firstDataColChanged = this.firstDataCol != newFirstDataCol;
      }
      // A compact row axis with column labels: versions 3 and 6 move the first data row up one,
      // and every other version moves the first data column to one past the first column.
      if (!compactLayout && compactAxisRow && !dataLess) {
        if (this.updatedVersion == 3) {
          newFirstDataRow--;
        } else if (this.updatedVersion == 6) {
          newFirstDataRow--;
        } else {
          newFirstDataCol = firstCol + 1;
        }
        if (!debugOff) {
          System.out.println("Trying to fix CompactAxisRow");
        }
        headingRowChanged = this.headingRow != newHeadingRow;
        firstDataRowChanged = this.firstDataRow != newFirstDataRow;
        firstDataColChanged = this.firstDataCol != newFirstDataCol;
      }
      if (!debugOff) {
        if (headingRowChanged) {
          System.out.println("first heading row org:" + this.headingRow + " but:" + newHeadingRow);
        }
        if (firstDataRowChanged) {
          System.out.println("first data row org:" + this.firstDataRow + " but:" + newFirstDataRow);
        }
        if (firstDataColChanged) {
          System.out.println("first data column org:" + this.firstDataCol + " but:" + newFirstDataCol);
        }
      }
    }
    // Extent past the first data cell: an empty table gets 12 rows and 5 columns; otherwise rows
    // span the row axis and columns the larger of the column span and the column field count.
    // Example: rowSpan 4 gives lastRow = firstDataRow + 3.
    int rowExtent = rowFieldCount == 0 && dataFieldCount == 0 ? 12 : rowSpan != 0 ? rowSpan - 1 : 0;
    int colExtent = colFieldCount == 0 && dataFieldCount == 0 ? 5 : colSpan == 0 && colFieldCount == 0 ? 0 : Math.max(colSpan, colFieldCount) - 1;
    int lastRow = newFirstDataRow + rowExtent;
    int lastCol = newFirstDataCol + colExtent;
    // A start past the limits always throws; an end past them throws unless truncation is allowed,
    // and is then clipped to row 1048575 or column 16383.
    if (firstCol > 16383 || firstRow > 1048575) {
      throw new XlsException("TooManyRowsColumns");
    }
    if (lastCol > 16383 || lastRow > 1048575) {
      if (!isTruncationAllowed()) {
        throw new XlsException("TooManyRowsColumns");
      }
      if (lastCol > 16383) {
        lastCol = 16383;
      }
      if (lastRow > 1048575) {
        lastRow = 1048575;
      }
    }
    // Only the full refresh passes true; flushPending's partial relayout skips the overwrite
    // check.
    if (checkValues) {
      checkOverwrite(firstRow, firstCol, lastRow, lastCol, pageFieldCount, pageRows, pageCols);
    }
    // Stored only now that every check has passed.
    this.range.setFirstRow(firstRow);
    this.range.setFirstCol(firstCol);
    this.range.setLastRow(lastRow);
    this.range.setLastCol(lastCol);
    // The computed page grid replaces the stored one.
    this.rowCountHint = pageRows;
    this.colCountHint = pageCols;
    this.headingRow = newHeadingRow;
    this.firstDataRow = newFirstDataRow;
    this.firstDataCol = newFirstDataCol;
    // The same checkValues flag decides whether layoutRegions clears the new area.
    layoutRegions(checkValues);
  }

  /**
   * The bounds of an area's range as a sheet range.
   */
  private static CellRange2 toRange2(com.selnotia.ss.CellRange area)
  {
    CellRange2 result = new CellRange2();
    result.set(area.getFirstRow(), area.getFirstCol(), area.getLastRow(), area.getLastCol());
    return result;
  }

  /**
   * Recomputes the output range from the region ranges, so those must be laid out first. The data
   * selection and the first range set entry take the union of rows, columns and data before the
   * page part is added and before clipping; labelSelection takes the final, clipped union. flagN
   * is set for the duration.
   */
  protected void updateBounds()
  {
    this.flagN = true;
    this.rangeSet.clear();
    this.outputRange.assign(toRange2(getRowAxis().getPivotRange()));
    this.outputRange.setUnion(this.outputRange, toRange2(getColAxis().getPivotRange()));
    this.outputRange.setUnion(this.outputRange, toRange2(getDataCells().getPivotRange()));
    this.dataSelection.assign(this.outputRange);
    this.rangeSet.add(this.outputRange);
    PageFieldList pageFields = getPageFields();
    int count = pageFields.getFieldCount();
    if (count > 0) {
      this.outputRange.setUnion(this.outputRange, toRange2(pageFields.getPivotRange()));
      RangeSet pageRanges = pageFields.getFieldMap();
      for (int i = 0; i < count; i++) {
        CellRange2 slice = pageRanges.get(i);
        // Each page slice is added with one more column than it spans.
        this.rangeHolder.set(slice.getFirstRow(), slice.getFirstCol(), slice.getLastRow(), slice.getLastCol() + 1);
        this.rangeSet.add(this.rangeHolder);
      }
    }
    if (this.outputRange.getLastCol() > 16383) {
      this.outputRange.setLastCol(16383);
    }
    if (this.outputRange.getLastRow() > 1048575) {
      this.outputRange.setLastRow(1048575);
    }
    this.labelSelection.assign(this.outputRange);
    this.flagN = false;
  }

  /**
   * Removes drawings and page slots and, once the table has a first data row and column past 0,
   * clears the label area with mode 7. suppressEvents is raised meanwhile so the selections let
   * the clear through.
   */
  private void clearContents() {
    this.suppressEvents = true;
    try {
      getRowAxis().clearDrawings();
      getColAxis().clearDrawings();
      getPageFields().flushSlots();
      if (getFirstDataRow() > 0 && getFirstDataCol() > 0) {
        getSheet().clearRange(this.labelSelection.getFirstRow(), this.labelSelection.getFirstCol(), this.labelSelection.getLastRow(), this.labelSelection.getLastCol(), (short) 7);
      }
    } catch (XlsException e) {
      this.suppressEvents = false;
    }
    this.suppressEvents = false;
  }

  /**
   * Resets all four region ranges, derives the new bounds, optionally clears, and lays out pages,
   * rows, columns and data in that order. The clear comes after updateBounds, so the area cleared
   * is the new one.
   */
  protected void layoutRegions(boolean clear)
    throws XlsException
  {
    getPageFields().resetRanges();
    getRowAxis().resetRanges();
    getColAxis().resetRanges();
    getDataCells().resetRanges();
    updateBounds();
    if (clear) {
      clearContents();
    }
    getPageFields().updateLayout();
    getRowAxis().updateLayout();
    getColAxis().updateLayout();
    getDataCells().updateLayout();
  }

  /**
   * True when every placed field's item for the record exists, is not hidden and is accepted by
   * the field's region; unplaced fields are skipped and the first failure ends the loop. With no
   * placed fields every record matches.
   */
  protected boolean matchesFilters(ItemArray items) {
    boolean matches = true;
    int n = getFieldCount();
    while (--n >= 0) {
      ArRecord field = getField(n);
      if (field.getRegion() == null) {
        continue;
      }
      ArRecord enumeratedField = field;
      // The record's item is found in items by the cache field's legacy index, and that item's own
      // legacy index picks the field's unsorted item.
      FilterItem item = enumeratedField.getUnsortedItem(((com.selnotia.ss.pivot.CellValue) items.get(enumeratedField.getPivotCache().getLegacyNewIndex())).getLegacyNewIndex());
      matches = item != null && !item.isHidden() && enumeratedField.getRegion().isValidField(enumeratedField, item);
      if (!matches) {
        break;
      }
    }
    return matches;
  }

  /**
   * Writes a null value with the bridge's style into every cell of area, row by row.
   */
  protected void applyStyles(CellRange2 area) {
    SheetImpl target = getSheet();
    int lastRow = area.getLastRow();
    int lastCol = area.getLastCol();
    for (int row = area.getFirstRow(); row <= lastRow; row++) {
      for (int col = area.getFirstCol(); col <= lastCol; col++) {
        target.setCellObjectStyled(row, col, null, this.styleBridge.getStyle(row, col), false);
      }
    }
  }

  protected void applyStyles(CellArea area) {
    applyStyles(new CellRange2(area.firstRow(), area.firstCol(), area.lastRow(), area.lastCol()));
  }

  /**
   * Lays the regions out again between the bridge's begin and end, with rows, columns, pages and
   * data in that order, and refreshes the sheet layout before end.
   */
  private void refreshCellStyles()
  {
    getStyleBridge().begin(isShowTotalsHeader());
    getRowAxis().updateLayout();
    getColAxis().updateLayout();
    getPageFields().updateLayout();
    getDataCells().updateLayout();
    getSheet().updateLayout(false, true);
    getStyleBridge().end();
  }

  /**
   * For each view in list order, the shared dimension set is cleared and bound to the sheet, the
   * view writes its cells into it, and the view's control applies its filter to them. A null list
   * does nothing.
   */
  private void applyViews(com.selnotia.ss.pivot.Selection.SelectionArray viewList) throws XlsException {
    if (viewList == null) {
      return;
    }
    SheetImpl target = getSheet();
    PivotCellWriter writer = new PivotCellWriter();
    int count = viewList.size();
    for (int i = 0; i < count; i++) {
      com.selnotia.ss.pivot.Selection view = viewList.get(i);
      this.dimension.clear();
      this.dimension.sheet = target;
      writer.reset();
      writer.write(view, this.dimension);
      view.getField().applyFilter(this.dimension);
    }
  }

  /**
   * Row format views first, then column and data format views; applyViewsFinal writes the table's
   * own views after these.
   */
  private void applyState() throws XlsException
  {
    applyViews(this.pivotState.getRowFormatViews());
    applyViews(this.pivotState.getColFormatViews());
    applyViews(this.pivotState.getDataFormatViews());
  }

  private void applyViewsFinal() throws XlsException {
    applyViews(this.views);
  }

  /**
   * Full refresh. It walks the cache records through the filters, builds the row and column runs
   * and feeds each record to the data cells for every row and column run it falls into, then
   * places the table, styles its cells, applies the format views, attaches the runs and notifies.
   */
  private void refreshAllLayout() throws XlsException {
    flushViewsChanged();
    setFlagM(false);
    WorkbookSheet cache = getPivotCache();
    PivotFieldAxis rowAxis = getRowAxis();
    PivotFieldAxis colAxis = getColAxis();
    PageFieldList pageFields = getPageFields();
    ItemRangeCalc dataCells = getDataCells();
    int dataFieldCount = dataCells.itemCount();
    int recordCount = cache.getRecordCount();
    // An invalid cache ends the refresh before anything is cleared, so the old cells stay;
    // flushPending then clears the flags all the same.
    if (!cache.isValid()) {
      return;
    }
    // The old area is cleared first, while labelSelection still holds the previous bounds.
    clearContents();
    cache.flushCells();
    rowAxis.refreshState();
    colAxis.refreshState();
    pageFields.resetPages();
    dataCells.prepare((PivotFieldAxis) null);
    // Records are walked only when gaps are filled or data items exist; otherwise the record walk
    // and run building are skipped and only the layout steps below run.
    if (isFillGaps() || getDataCells().itemCount() > 0) {
      rowAxis.sortFields();
      colAxis.sortFields();
      ItemArray curItems = new ItemArray();
      int cacheFieldCount = cache.getColLimit();
      curItems.resize(getFieldCount(), true);
      // One pass per record: curItems gets that record's item of each cache field, at the cache
      // field's legacy index.
      for (int record = 0; record < recordCount; record++) {
        int fieldIndex = cacheFieldCount;
        while (--fieldIndex >= 0) {
          FieldValue cacheField = cache.cellAt(fieldIndex);
          com.selnotia.ss.pivot.CellValue item = cacheField.getItemAt(record);
          curItems.set(cacheField.getLegacyNewIndex(), item);
        }
        if (matchesFilters(curItems)) {
          // An axis that rejects the record gives null and the record adds nothing. Otherwise each
          // pair of row and column runs gets the record: two row runs and three column runs make
          // six addValue calls.
          CellNode.NodeList rowItems = rowAxis.matchesRecord(curItems) ? rowAxis.collectRuns(curItems, dataFieldCount, true) : null;
          CellNode.NodeList colItems = colAxis.matchesRecord(curItems) ? colAxis.collectRuns(curItems, dataFieldCount, true) : null;
          if (rowItems != null && colItems != null) {
            int colCount = colItems.size();
            int r = rowItems.size();
            while (--r >= 0) {
              CellNode rowItem = rowItems.nodeAt(r);
              int c = colCount;
              while (--c >= 0) {
                dataCells.addValue(rowItem, colItems.nodeAt(c), record);
              }
            }
          }
        }
      }
      // Runs are finished in a fixed order: custom subtotals, finishing, empty items. Calculated
      // items then add missing runs and finish again before hidden runs are dropped.
      rowAxis.addCustomSubtotalRuns();
      colAxis.addCustomSubtotalRuns();
      rowAxis.finishRuns();
      colAxis.finishRuns();
      rowAxis.addEmptyItemRuns(true);
      colAxis.addEmptyItemRuns(true);
      setFlagL(false);
      if (cache.getCalculatedItemCount() > 0) {
        rowAxis.addMissingRuns(true);
        colAxis.addMissingRuns(true);
        rowAxis.finishRuns();
        colAxis.finishRuns();
        dataCells.resetWithRows((PivotFieldAxis) null);
        rowAxis.removeHiddenRuns();
        colAxis.removeHiddenRuns();
      }
      int rowItemCount = rowAxis.getRunCount();
      int colItemCount = colAxis.getRunCount();
      // With data items and named entries in the cache, ranges are combined for each pair of leaf
      // runs that are both data runs, as long as either axis has fields.
      if (dataCells.itemCount() > 0 && cache.getNamedCount() > 0) {
        for (int i = 0; i < rowItemCount; i++) {
          CellNode rowItem = rowAxis.getRun(i);
          if (rowAxis.isLeafRun(rowItem)) {
            for (int j = 0; j < colItemCount; j++) {
              CellNode colItem = colAxis.getRun(j);
              if (colAxis.isLeafRun(colItem) && rowAxis.isDataRun(rowItem) && colAxis.isDataRun(colItem) && (rowAxis.getFieldCount() > 0 || colAxis.getFieldCount() > 0)) {
                dataCells.combineRanges(rowItem, colItem);
              }
            }
          }
        }
      }
      // Every pair of leaf runs gets its data range.
      for (int i = 0; i < rowItemCount; i++) {
        CellNode rowItem = rowAxis.getRun(i);
        if (rowAxis.isLeafRun(rowItem)) {
          for (int j = 0; j < colItemCount; j++) {
            CellNode colItem = colAxis.getRun(j);
            if (colAxis.isLeafRun(colItem)) {
              dataCells.applyRange(rowItem, colItem);
            }
          }
        }
      }
      rowAxis.compactRuns(false);
      colAxis.compactRuns(false);
      // Linked data cells are applied for every pair of run indexes after compacting.
      if (dataCells.anyLinked()) {
        int rows = rowAxis.getRunCount();
        int cols = colAxis.getRunCount();
        for (int i = 0; i < rows; i++) {
          for (int j = 0; j < cols; j++) {
            dataCells.applyFieldPair(i, j);
          }
        }
      }
    }
    int rowSpan = rowAxis.getItemSpan();
    int colSpan = colAxis.getItemSpan();
    // Spans reaching 1048575 throw before any layout is stored.
    if (rowSpan >= 1048575 || colSpan >= 1048575) {
      throw new XlsException("TooManyRowsColumns");
    }
    // With value checks: an area that would cover data throws NotOverwritingValues unless
    // overwriting is allowed.
    computeLayout(true);
    refreshCellStyles();
    applyState();
    applyViewsFinal();
    rowAxis.attachRuns();
    colAxis.attachRuns();
    cache.flushCells();
    renumberFields();
    // Marks the workbook changed, sends data and structure notices if flags M and L were raised
    // during the refresh, and always sends the update notice.
    this.workbook.setModified(true);
    if (isFlagM()) {
      notifyFlagM();
    }
    if (isFlagL()) {
      notifyFlagL();
    }
    notifyUpdated();
  }

  /**
   * Only asks the cache to refresh; no flags are marked here.
   */
  public void refreshLayoutNow()
    throws XlsException
  {
    getPivotCache().refresh();
  }

  /**
   * True when any region has the cell in its selected range.
   */
  protected boolean checkItemInRange(int row, int col)
  {
    return this.rowAxis.isInSelectedRange(row, col) || this.colAxis.isInSelectedRange(row, col) || this.pageFields.isInSelectedRange(row, col) || this.dataCells.isInSelectedRange(row, col);
  }

  /**
   * Finds the cell of a data field for given field and item pairs. The data field is looked up by
   * name first, then by its last match; each of the first count field names must name a field
   * whose items match the value. Any miss returns EMPTY. Example: data name Sum of Sales with
   * field Region and value East gives one node and one item to look up.
   */
  public CellValue getPivotData(int count, TextBuffer dataName, TextBuffer[] fieldNames, CellValue[] itemValues)
  {
    if (this.lookupNodes == null) {
      this.lookupNodes = new PivotNodeBase.PivotNodeList();
    }
    if (this.lookupItems == null) {
      this.lookupItems = new FilterItem.FilterItemList();
    }
    // The shared lists are emptied so no pair from an earlier call is left.
    this.lookupNodes.clear();
    this.lookupItems.clear();
    int index = getDataCells().findItem(dataName);
    if (index == -1) {
      index = getDataCells().findLastMatch(dataName);
      if (index < 0) {
        return EMPTY;
      }
    }
    PivotDataField dataInfo = getDataCells().getItemAt(index);
    for (int i = 0; i < count; i++) {
      int pos = indexOfField(fieldNames[i]);
      if (pos == -1) {
        return EMPTY;
      }
      ArRecord field = getField(pos);
      this.lookupNodes.add(field);
      int itemIndex = field.findMatchingItem(itemValues[i]);
      if (itemIndex == -1) {
        return EMPTY;
      }
      this.lookupItems.add(field.getItem(itemIndex));
    }
    return lookupPivotData(dataInfo, this.lookupNodes, this.lookupItems);
  }

  /**
   * A null data field stands for the only data item and gives EMPTY when there are none or
   * several. Every node must sit on the page fields or an axis, and the items must agree with the
   * page filters. The cell is then read at the first data cell plus the two axis positions: first
   * data row 5 and row position 2 read row 7.
   */
  public CellValue lookupPivotData(PivotDataField dataField, PivotNodeBase.PivotNodeList nodeList, FilterItem.FilterItemList items) {
    PageFieldList pageFields = getPageFields();
    PivotFieldAxis rowAxis = getRowAxis();
    PivotFieldAxis colAxis = getColAxis();
    if (dataField == null) {
      ItemRangeCalc dataCells = getDataCells();
      if (dataCells.itemCount() != 1) {
        return EMPTY;
      }
      dataField = dataCells.getItemAt(0);
    }
    for (int i = 0; i < nodeList.size(); i++) {
      PivotFieldBase region = nodeList.getNodeAt(i).getRegion();
      if (region != pageFields && region != rowAxis && region != colAxis) {
        return EMPTY;
      }
    }
    if (!pageFields.filtersConsistent(nodeList, items)) {
      return EMPTY;
    }
    int rowPos = rowAxis.findPosition(dataField, nodeList, items);
    int colPos = colAxis.findPosition(dataField, nodeList, items);
    if (rowPos > -1 && colPos > -1) {
      CellValue cell = this.sheet.getCell(this.firstDataRow + rowPos, this.firstDataCol + colPos);
      // A position inside the table without a cell object reads as BLANK, not EMPTY.
      if (cell == null) {
        cell = BLANK;
      }
      return cell;
    }
    return EMPTY;
  }

  /**
   * Evaluates a label through a pooled parser. A label the parser accepts fills outValue: error
   * code 4 when evaluation gives null, 0 when the result is empty, else the result's value. Other
   * labels return EMPTY and leave outValue as it was. The parser goes back to the pool on both
   * paths.
   */
  public CellValue getValueForLabel(TextBuffer label, CellValue outValue) {
    ChartFormulaSubParser parser = getParser(false);
    if (parser.findOrAddName(label)) {
      CellValue result = parser.evaluate();
      if (result == null) {
        outValue.setErrorCode((short) 4);
      } else if (result.isEmpty()) {
        outValue.setNumber(0.0);
      } else {
        outValue.copyValue(result);
      }
      releaseParser(parser);
      return outValue;
    }
    CellValue empty = PivotTable2.EMPTY;
    releaseParser(parser);
    return empty;
  }

  /**
   * Full parsers take absolute references and may write; the others reject writes and allow
   * relative references. The parser is cleared before use.
   */
  public ChartFormulaSubParser getParser(boolean full)
  {
    ChartFormulaSubParser parser = borrowParser(null);
    parser.clear();
    parser.setAbsolute(full);
    parser.rejectWrite(!full);
    parser.setAllowRelative(!full);
    return parser;
  }

  /**
   * Pushes the parser back onto the pool and clears it; the caller must not use it afterwards.
   */
  public void releaseParser(ChartFormulaSubParser parser) {
    borrowParser(parser);
    parser.clear();
  }

  // Takes a parser from the pool when given null, otherwise returns the given one to the pool.
  protected synchronized ChartFormulaSubParser borrowParser(ChartFormulaSubParser parser)
  {
    // Synchronized on the table. Pop: an empty pool makes a new parser; otherwise the head is
    // taken and its parent becomes the new head. Push: the parser's parent is set to the old head.
    // Example: pushing A then B leaves B on top with parent A, and the next borrow returns B.
    if (parser == null) {
      ChartFormulaSubParser result = this.parserPool;
      if (this.parserPool == null) {
        result = new ChartFormulaSubParser(this);
      } else {
        this.parserPool = this.parserPool.getParent();
      }
      return result;
    }
    parser.setParent(this.parserPool);
    this.parserPool = parser;
    return null;
  }

  /**
   * Defines a calculated field on the cache, then finds it by name, so the lookup expects a field
   * of that name to exist once defineName returns. A missing or empty name becomes the first free
   * Field name from uniqueName. A field that is not tabular moves to the end of the data cells and
   * a full refresh is scheduled.
   */
  protected ArRecord addCalculatedField(TextBuffer fieldName, TextBuffer formula, FormatOptions options)
    throws XlsException
  {
    ChartFormulaSubParser parser = borrowParser(null);
    if (fieldName == null || fieldName.length == 0) {
      fieldName = uniqueName("Field");
    }
    getPivotCache().defineName(fieldName, formula, parser, options);
    ArRecord field = getField(indexOfField(fieldName));
    if (!field.isTabular()) {
      getDataCells().moveField(null, field, -1, true);
      markAllDirty();
    }
    ArRecord result = field;
    releaseParser(parser);
    return result;
  }

  /**
   * Tries prefix1, prefix2 and so on against the name of every node, the data node included, and
   * starts the scan over after each clash. Example: with Field1 and Field2 taken, the result is
   * Field3. The one buffer is returned, holding the free name.
   */
  protected TextBuffer uniqueName(String prefix)
  {
    TextBuffer name = new TextBuffer();
    int counter = 1;
    while (true) {
      name.setText(prefix + counter);
      int i = 0;
      while (true) {
        if (i >= this.nodes.size()) {
          return name;
        }
        TextBuffer test = this.nodes.getNodeAt(i).getName();
        if (getComparer().compare(name.chars, name.length, test.chars, test.length, true) == 0) {
          counter++;
          break;
        }
        i++;
      }
    }
  }

  /**
   * Computes one value per item of sourceField into out, which needs at least as many slots as the
   * cache field has items. Records that pass the filters are accumulated by the source item they
   * hold; calculated items and calculated fields are then evaluated, and statValue reads each
   * item's result relative to toItem.
   */
  void computeItemValues(ArRecord sourceField, FieldValue itemInfo, int toItem, double[] out) throws XlsException
  {
    AggregateCalc calculator = new AggregateCalc(this);
    calculator.initSingle(itemInfo, toItem);
    renumberFields();
    ItemArray curValues = new ItemArray();
    curValues.resize(getFieldCount(), true);
    WorkbookSheet cache = getPivotCache();
    for (int record = 0; record < cache.getRecordCount(); record++) {
      int i = cache.getCellCount();
      while (--i >= 0) {
        FieldValue field = getPivotCache().cellAt(i);
        com.selnotia.ss.pivot.CellValue value = field.getItemAt(record);
        curValues.set(field.getLegacyNewIndex(), value);
      }
      if (matchesFilters(curValues)) {
        calculator.accumulate(sourceField.getPivotCache().getItemAt(record).getLegacyNewIndex(), 0, record);
      }
    }
    // Calculated items are evaluated item by item only when the field, or the source of its
    // filter, is not a calculated field. Each text item is added to a single page criterion,
    // resolved to a view, evaluated, then removed again.
    if (cache.getCalculatedItemCount() > 0 && !((sourceField.peekFilter() != null ? sourceField.peekFilter().getSource2().getPivotCache() : sourceField.getPivotCache()) instanceof CalcField)) {
      FieldValue field = sourceField.getPivotCache();
      com.selnotia.ss.pivot.Selection pageView = com.selnotia.ss.pivot.Selection.createForColumn(cache, false, true);
      FilterCriteria pageItem = new FilterCriteria(pageView, itemInfo, true);
      pageItem.setOrder(1);
      pageView.addItem(pageItem);
      SelectionList.ArgCache viewHolder = cache.createArgCache(this);
      for (int i = 0; i < field.getItemCount(); i++) {
        com.selnotia.ss.pivot.CellValue item = field.getIndexedItem(i);
        if (item.isText()) {
          pageItem.addItem(item);
          com.selnotia.ss.pivot.Selection dataView = viewHolder.resolve(pageView);
          getDataCells().setDirty(false);
          calculator.evaluateRange(i, 0, dataView, -1, sourceField, 3);
          pageItem.removeItem(0);
        }
      }
      setFlagL(false);
    }
    int itemCount = sourceField.getPivotCache().getItemCount();
    FieldValue leafField = sourceField.peekFilter() != null ? sourceField.peekFilter().getSource2().getPivotCache() : sourceField.getPivotCache();
    // For a calculated leaf field, its formula is propagated into each item's result before the
    // values are read.
    if (leafField instanceof CalcField) {
      PivotItemCollection.SharedFormulaBuilder formula = ((CalcField) leafField).getCalcFormula();
      for (int i = 0; i < itemCount; i++) {
        calculator.propagate(i, 0, formula, null, 3);
      }
    }
    for (int i = 0; i < itemCount; i++) {
      out[i] = calculator.statValue(i, 0, leafField.getLegacyNewIndex(), toItem, sourceField.isAutoSort());
    }
  }

  /**
   * Throws InvalidPivotRange while the cache is invalid.
   */
  protected void checkDataSource()
    throws XlsException
  {
    if (isSourceInvalid()) {
      throw new XlsException("InvalidPivotRange");
    }
  }

  /**
   * Decides whether column fields push the first data row down in computeLayout. A header layout
   * or two or more column fields make it true. Otherwise, with the data on columns it is true only
   * for one column field and at most one data item; with the data on rows, for more than one data
   * item or any column field. Example: data on rows, one data item and no column fields give
   * false.
   */
  protected boolean isAccumulating()
  {
    int dataFieldCount = getDataCells().itemCount();
    int colFieldCount = getColAxis().getFieldCount();
    boolean hasItems = this.pivotState.hasHeaderLayout() || colFieldCount > 1;
    if (!hasItems) {
      if (getActiveRegion() == getColAxis()) {
        hasItems = dataFieldCount <= 1 && colFieldCount == 1;
      } else {
        hasItems = dataFieldCount > 1 || colFieldCount > 0;
      }
    }
    return hasItems;
  }

  protected boolean confirm(String name, String message)
  {
    return getWorkbook().getPivotTables().confirm(name, message);
  }

  protected boolean isTruncationAllowed() {
    return getWorkbook().getPivotTables().allowTruncation();
  }

  protected boolean isOverwriteAllowed() {
    return getWorkbook().getPivotTables().allowOverwrite();
  }

  /**
   * Flag L is reported as a structure change and flag M, below, as a data change.
   */
  protected void notifyFlagL() throws XlsException
  {
    getWorkbook().getPivotTables().notify(PivotChangeListener.ChangeType.structure);
  }

  protected void notifyFlagM() throws XlsException {
    getWorkbook().getPivotTables().notify(PivotChangeListener.ChangeType.data);
  }

  protected void notifyUpdated() throws XlsException {
    getWorkbook().getPivotTables().tableUpdated(this);
  }

  /**
   * Resyncs the fields with a changed cache: all nodes are marked unused, each cache field finds
   * or gets its table field, which is rebuilt and marked used, and reorderFields drops the fields
   * still unused. Renumbering, name fixing and a data refresh follow, then a full refresh is
   * scheduled. An XlsException stops the rest silently.
   */
  @Override
  public void onCellAdded(WorkbookSheet source)
  {
    try {
      this.nodes.markUnused();
      setPivotCache(source);
      int n = getPivotCache().getCellCount();
      for (int i = 0; i < n; i++) {
        FieldValue cacheField = getPivotCache().cellAt(i);
        ArRecord field = findFieldFor(cacheField);
        if (field == null) {
          field = addFieldFor(cacheField);
        } else {
          field.rebuildItems(false, true);
        }
        field.setUsedIndexFlag();
      }
      reorderFields();
      renumberFields();
      makeFieldNamesUnique();
      getDataCells().refresh(this);
      markAllDirty();
    } catch (XlsException e) {
    }
  }

  /**
   * For each cache field that is not fixed and has a table field: a field placed on an axis or the
   * page fields locks its cache field, and a field with items hides its cache field when it is not
   * hidden already.
   */
  @Override
  public void onCellRemoved(WorkbookSheet source)
  {
    setPivotCache(source);
    int n = getPivotCache().getCellCount();
    for (int i = 0; i < n; i++) {
      FieldValue cacheField = getPivotCache().cellAt(i);
      if (!cacheField.getFixed()) {
        ArRecord field = findFieldFor(cacheField);
        if (field != null) {
          PivotFieldBase owner = field.getRegion();
          if (owner != null && owner != getDataCells()) {
            cacheField.setLocked(field.getRegion() != null);
          }
          if (!cacheField.getHidden() && field.getItemCount() > 0) {
            cacheField.setHidden(true);
          }
        }
      }
    }
  }

  // Moves each field to the slot given by its cache field index and drops unused fields.
  private void reorderFields()
    throws XlsException
  {
    // Follows each swap cycle to its end. Example: if slot 0 holds the field whose cache index is
    // 2, it trades places with slot 2; the field brought back to slot 0 is then sent to its own
    // slot, and so on until slot 0 holds index 0. An unused field met in a cycle is removed at
    // once, and after any move the scan starts over from the last slot.
    restart:
    while (true) {
      int n = getFieldCount();
      while (--n >= 0) {
        ArRecord field = getField(n);
        if (!field.isUnusedIndexFlag()) {
          if (field.getPivotCache().getLegacyNewIndex() != n) {
            do {
              int target = field.getPivotCache().getLegacyNewIndex();
              ArRecord swapField = getField(target);
              this.nodes.set(target + 1, field);
              this.nodes.set(n + 1, swapField);
              if (swapField.isUnusedIndexFlag()) {
                removeField(swapField);
                break;
              }
              field = swapField;
            } while (field.getPivotCache().getLegacyNewIndex() != n);
            continue restart;
          }
          continue;
        }
        // An unused field in place is removed here; compact runs once, after the scan.
        removeField(field);
      }
      this.nodes.compact();
      return;
    }
  }

  /**
   * Renames clashing fields by appending a number from 2 upwards; a field whose bare name is free
   * keeps it. Example: three fields named A become A, A2 and A3, since the third field's A2
   * clashes with the second field's new name.
   */
  private void makeFieldNamesUnique() {
    int n = getFieldCount();
    int i = 0;
    while (i < n) {
      ArRecord field = getField(i);
      int suffix = 0;
      while (true) {
        TextBuffer name = new TextBuffer(field.getName());
        if (suffix++ > 0) {
          name.appendNumber(suffix);
        }
        int m;
        // The bare name is checked against earlier fields only, and a suffixed name against every
        // other field, so earlier renames are taken into account.
        for (m = 0; m < n; m++) {
          if (m < i || m > i && suffix > 1) {
            ArRecord other = getField(m);
            if (name.compare(getContext(), other.getName(), true) == 0) {
              break;
            }
          }
        }
        if (m >= n) {
          if (suffix >= 2) {
            field.setName(name);
          }
          i++;
          break;
        }
      }
    }
  }

  /**
   * Drops items whose source column is flagged unused and that report isFirstColumn, walking each
   * field's items from the end so removals skip none, then schedules a full refresh. Fields are
   * counted by the cache's cell count.
   */
  @Override
  public void onChange() {
    for (int i = 0; i < getPivotCache().getCellCount(); i++) {
      ArRecord field = getField(i);
      int count = field.getItemCount();
      while (count-- > 0) {
        FilterItem item = field.getItem(count);
        com.selnotia.ss.pivot.CellValue source = item.getColumn();
        if (item.isFirstColumn() && source.isUnusedIndexFlag()) {
          field.removeItem(item);
        }
      }
    }
    markAllDirty();
  }

  @Override
  public void onSheetCreated() {
    onChange();
  }

  /**
   * Reacts to a new grouping field. For a ValueFilter group whose field is not placed, the chain
   * from the group's secondary field is followed until a base field sits on a region other than
   * the page fields (field type 3), and the new field is put first there. Then the fields of the
   * group's earlier members are removed from the table. An XlsException stops the rest silently.
   */
  @Override
  public void onRangeAdded(FieldValue updatedInfo)
  {
    try {
      SeriesBase group = updatedInfo.getGroup();
      if (group instanceof ValueFilter) {
        ArRecord field = findFieldFor(updatedInfo);
        if (field.getRegion() == null) {
          PivotFieldBase owner = null;
          FieldValue base = group.getSecondary();
          while (base != null) {
            owner = findFieldFor(base).getRegion();
            if (owner != null && owner.getFieldType() != 3) {
              break;
            }
            base = base.getGroup().getNext();
            owner = null;
          }
          if (owner != null) {
            owner.moveField(null, field, 0);
          }
        }
        for (FieldValue child = group.getPrev(); child != null; child = child.getGroup().getPrev()) {
          removeField(findFieldFor(child));
        }
      }
    } catch (XlsException e) {
    }
  }

  /**
   * For a ValueFilter group placed outside the page fields, the earlier members' fields are put
   * first on that region in turn, and a full refresh is scheduled. For another group, the member
   * before this one takes this field's region and position when it is not on an axis.
   */
  @Override
  public void onRangeRemoved(FieldValue info) {
    try {
      SeriesBase group = info.getGroup();
      if (group instanceof ValueFilter) {
        PivotFieldBase owner = findFieldFor(info).getRegion();
        if (owner != null && owner.getFieldType() != 3) {
          for (FieldValue child = group.getPrev(); child != null; child = child.getGroup().getPrev()) {
            owner.moveField(null, findFieldFor(child), 0);
          }
        }
        markAllDirty();
      } else if (group != null) {
        FieldValue childInfo = group.getPrev();
        if (childInfo != null) {
          ArRecord field = findFieldFor(info);
          ArRecord child = findFieldFor(childInfo);
          PivotFieldBase childOwner = child.getRegion();
          if (!(childOwner instanceof PivotFieldAxis)) {
            PivotFieldBase owner = field.getRegion();
            if (owner != null) {
              owner.moveField(childOwner, child, owner.indexOfField(field));
              child.invalidate();
            }
          }
        }
      }
    } catch (XlsException e) {
    }
  }

  /**
   * Swaps a placed grouped field for its parent at the same position, only when the parent is not
   * placed already. For an order mapping the parent is the parent field; for a ValueFilter it is
   * the member before the parent's group, or the parent itself when it has no group or no such
   * member. An XlsException is printed and ends the call.
   */
  @Override
  public void onRangeChanged(FieldValue info) {
    SeriesBase group = info.getGroup();
    try {
      if (group instanceof PivotOrderMapping) {
        ArRecord field = findFieldFor(info);
        PivotFieldBase owner = field.getRegion();
        if (owner != null) {
          FieldValue parentData = info.getParentField();
          if (parentData == null) {
            return;
          }
          ArRecord parentField = findFieldFor(parentData);
          if (parentField.getRegion() != null) {
            return;
          }
          int position = field.getPosition();
          owner.removeField(field);
          owner.moveField(null, parentField, position);
        }
        return;
      }
      if (!(group instanceof ValueFilter)) {
        return;
      }
      ArRecord field = findFieldFor(info);
      PivotFieldBase owner = field.getRegion();
      if (owner == null) {
        return;
      }
      FieldValue parentData = info.getParentField();
      FieldValue rowParentField;
      if (!parentData.hasGroup()) {
        rowParentField = parentData;
      } else {
        FieldValue child = parentData.getGroup().getPrev();
        rowParentField = child != null ? child : parentData;
      }
      ArRecord rowParentControlField = findFieldFor(rowParentField);
      if (rowParentControlField.getRegion() == null) {
        int position = field.getPosition();
        owner.removeField(field);
        owner.moveField(null, rowParentControlField, position);
        return;
      }
      return;
    } catch (XlsException alreadyAPivotField) {
      alreadyAPivotField.printStackTrace();
      return;
    }
  }

  /**
   * A calculated field takes the number format shared by all the fields its formula refers to
   * (missing references aside). Example: fields formatted A and A give A. A and B give the general
   * format, and so does having no specific format at all.
   */
  protected NumberFormatCode getNumberFormat(ArRecord field)
  {
    // A locked field is treated as calculated: its cache field is cast to CalcField to reach the
    // formula.
    if (field.isLocked()) {
      NumberFormatCode general = getWorkbook().getGeneralFormat();
      PivotItemCollection.SharedFormulaBuilder entries = ((CalcField) field.getPivotCache()).getCalcFormula();
      NumberFormatCode result = null;
      for (int i = 0; i < entries.getRefCount(); i++) {
        SeriesRef entry = entries.getRef(i);
        if (!entry.isMissing()) {
          NumberFormatCode format = getField(entry.getSeriesRef().getLegacyNewIndex()).getNumberFormat();
          // Unset formats and the general format do not vote.
          if (format != null && format != general) {
            if (result == null) {
              result = format;
            } else if (result != format) {
              result = general;
              break;
            }
          }
        }
      }
      return result != null ? result : general;
    }
    return field.getNumberFormat();
  }

  protected void setItemOrder(int[] order) {
    getColAxis().setOrder(order);
  }

  /**
   * The selection must be a LabelSelection; null gives null.
   */
  public static PivotTable2 fromSelection(Selection selection) {
    return selection != null ? ((LabelSelection) selection).getTable() : null;
  }

  protected boolean isSourceInvalid() {
    return !getPivotCache().isValid();
  }

  /**
   * True only when the cache has content and no records; a cache without content does not count as
   * empty.
   */
  protected boolean hasNoRecords() {
    return getPivotCache().getContent() != null && getPivotCache().getRecordCount() == 0;
  }

  @Override
  public void onRefresh()
  {
    try {
      flushPending();
    } catch (XlsException e) {
    }
  }

  public PivotTableAccess getAccess() {
    if (this.access == null) {
      this.access = new PivotTableAccess(this);
    }
    return this.access;
  }

  public static PivotTable2 fromAccess(PivotTableAccess access)
  {
    return access.getSheet();
  }

  /**
   * True puts the data node on rows (code 1), false on columns (code 2).
   */
  public void setDataOnRows(boolean z) {
    setAreaKind(z ? (short) 1 : (short) 2);
  }

  public void setGrandColumnOption(boolean z) {
    setShowGrandColumn(z);
  }

  public void setGrandRowOption(boolean z) {
    setShowGrandRow(z);
  }

  public void setFillGapsOption(boolean z) {
    setFillGaps(z);
  }

  public void setFieldNamesOption(boolean z) {
    setShowFieldNames(z);
  }

  public void setShowAsteriskTotals(boolean z) {
  }

  public void setDisableFieldList(boolean z) {
  }

  /**
   * Sets both the show-expand setting the layout reads and the stored expand buttons flag.
   */
  public void setExpandButtons(boolean z) {
    this.showExpand = z;
    this.expandButtons = z;
  }

  public void setEditData(boolean z) {
  }

  public void setFieldPrintTitles(boolean z) {
    this.fieldPrintTitles = z;
  }

  public void setEnableWizard(boolean z) {
    this.enableWizard = z;
  }

  public void setShowExpandOption(boolean z) {
    setShowExpand(z);
  }

  public void setShowDropZones(boolean z) {
    this.showDropZones = z;
  }

  public void setMergeLabelsOption(boolean z) {
    setMergeLabels(z);
  }

  public void setPageOverThenDownOption(boolean z) {
    setPageOverThenDown(z);
  }

  public void setPageDisplayOption(boolean z) {
    setPageDisplay(z);
  }

  public void setRowTotalsOption(boolean z) {
    setRowTotals(z);
  }

  public void setColTotalsOption(boolean z) {
    setColTotals(z);
  }

  public void setShowHeadersOption(boolean z) {
    getPivotState().setShowHeaders(z);
  }

  public void setShowErrorsOption(boolean z) {
    getPivotState().setShowErrors(z);
  }

  public void setTotalsHeaderOption(boolean z) {
    setShowTotalsHeader(z);
  }

  public void setShowMissing(boolean z) {
    this.showMissing = z;
  }

  public void setIndent(int indent) {
  }

  public void setShowError(boolean z) {
    setShowErrorsOption(z);
  }

  public void setPrintDrill(boolean z) {
    this.printDrill = z;
  }

  public void setPreserveFormatting(boolean z) {
    this.preserveFormatting = z;
  }

  public void setCompact(boolean z) {
    this.compact = z;
  }

  public void setOutline(boolean z) {
    this.outline = z;
  }

  public void setOutlineData(boolean z) {
    this.outlineData = z;
  }

  public void setCompactData(boolean z) {
    this.compactData = z;
  }

  public void setItemPrintTitles(boolean z) {
    this.itemPrintTitles = z;
  }

  public void setGridDropZones(boolean z) {
    this.gridDropZones = z;
  }

  public void setShowCalcMembers(boolean z) {
  }

  public void setMultipleFieldFilters(boolean z) {
    this.multipleFieldFilters = z;
  }

  public void setCustomListSort(boolean z) {
    this.customListSort = z;
  }

  public void setPublished(boolean z) {
    this.published = z;
  }

  public void setDataPositionOption(int position) {
    setDataPosition(position);
  }

  public void setRepeatLabelsOption(boolean z) {
    setRepeatLabels(z);
  }

  public void setAutoSortOption(boolean z) {
    setAutoSort(z);
  }

  public void setOutlineModeOption(boolean z) {
    setOutlineMode(z);
  }

  public void setSubtotalsFirstOption(boolean z) {
    setSubtotalsFirst(z);
  }

  public void setTabularModeOption(boolean z) {
    setTabularMode(z);
  }

  public void setCompactModeOption(boolean z) {
    setCompactMode(z);
  }

  public void setDataCaption(String caption) {
    getDataNode().setName(new TextBuffer(caption));
  }

  /**
   * A null caption fails with AssertionError.
   */
  public void setErrorCaption(String caption) {
    if (caption == null) {
      throw new AssertionError();
    }
    this.errorCaption = caption;
  }

  public void setRowHeaderCaption(String caption) {
    setRowTitleText(caption);
  }

  public void setColHeaderCaption(String caption) {
    setColTitleText(caption);
  }

  public void setPageCaption(String caption) {
    setPageTitle(new TextBuffer(caption));
  }

  public void setGrandTotalCaption(String caption) {
    setGrandTotal(new TextBuffer(caption));
  }

  public void setCustomNameText(String text) {
    setCustomName(new TextBuffer(text));
  }

  public void setDataTitleText(String text) {
    setDataTitle(new TextBuffer(text));
  }

  public void setUpdatedVersion(int version) {
    this.updatedVersion = version;
  }

  public int getUpdatedVersion() {
    return this.updatedVersion;
  }

  public void setCreatedVersion(int version) {
    this.createdVersion = version;
  }

  public void setRowStart(int row) {
    this.rowStart = row;
  }

  public void setChartFormat(int format) {
    this.chartFormat = format;
  }

  public void setTag(String tag) {
    this.tag = tag;
  }

  public void setAltText(String text) {
    this.altText = text;
  }

  public void setLocation(CellRange2 location) {
    setRange(location);
  }

  public void setPageRowCount(int count) {
    storeRowCountHint(count);
  }

  private void storeRowCountHint(int count) {
    this.rowCountHint = count;
  }

  public void setPageColumnCount(int count) {
    storeColCountHint(count);
  }

  private void storeColCountHint(int count) {
    this.colCountHint = count;
  }

  /**
   * Wraps the cache field at the slot after the last field, so repeated calls add the cache fields
   * in order.
   */
  public ArRecord addNextField() {
    return addFieldFor(getPivotCache().cellAt(getFieldCount()));
  }

  /**
   * Registers the loaded table on its sheet and keeps its loaded layout: only a region relayout is
   * scheduled, fields are reset, runs attached and keepLoadedLayout set, so computeLayout keeps
   * the loaded offsets until a full refresh.
   */
  void prepareLoadedLayout()
  {
    getSheet().addPivotRange(this);
    // The cells the loaded table covers are the ones a refresh clears.
    this.labelSelection.assign(getRange());
    markDirtyFlags(1);
    getPivotCache().flushCells();
    renumberFields();
    for (int i = 0; i < getFieldCount(); i++) {
      getField(i).reset();
    }
    getRowAxis().attachRuns();
    getColAxis().attachRuns();
    this.keepLoadedLayout = true;
  }

  /**
   * -1 when labels are not merged or the pivot state has a header layout.
   */
  public int getAutoFormatIndex() {
    return isMergeLabels() && !getPivotState().hasHeaderLayout() ? (int) getPivotState().getAutoFormat() : -1;
  }

  public boolean isDataOnRows() {
    return getActiveRegion() == getRowAxis();
  }

  public int getDataPositionOption() {
    return getDataPosition();
  }

  public boolean isRepeatLabelsOption() {
    return isRepeatLabels();
  }

  public boolean isAutoSortOption() {
    return isAutoSort();
  }

  public boolean isOutlineModeOption() {
    return isOutlineMode();
  }

  public boolean isSubtotalsFirstOption() {
    return isSubtotalsFirst();
  }

  public boolean isTabularModeOption() {
    return isTabularMode();
  }

  public boolean isCompactModeOption() {
    return isCompactMode();
  }

  public String getDataCaption() {
    return getDataNode().getName().toString();
  }

  public String getErrorCaption() {
    return this.errorCaption;
  }

  public String getRowHeaderCaption() {
    TextBuffer text = getRowTitle();
    return text != null ? text.toString() : null;
  }

  public String getColHeaderCaption() {
    TextBuffer text = getColTitle();
    return text != null ? text.toString() : null;
  }

  public boolean isGrandColumnOption() {
    return isShowGrandColumn();
  }

  public boolean isGrandRowOption() {
    return isShowGrandRow();
  }

  public String getPageCaption() {
    TextBuffer text = getPageTitle();
    return text != null ? text.toString() : null;
  }

  public String getGrandTotalCaption() {
    TextBuffer text = getGrandTotal();
    return text != null ? text.toString() : null;
  }

  public String getCustomNameText() {
    TextBuffer text = getCustomName();
    return text != null ? text.toString() : null;
  }

  public String getDataTitleText() {
    TextBuffer text = getDataTitle();
    return text != null ? text.toString() : null;
  }

  int getCacheId() {
    return getPivotCache().getId();
  }

  public boolean isFillGapsOption() {
    return isFillGaps();
  }

  public boolean isShowItems() {
    return true;
  }

  public boolean isShowDataTips() {
    return true;
  }

  public boolean isExpandButtons() {
    return this.expandButtons;
  }

  public boolean isShowMemberPropertyTips() {
    return false;
  }

  public boolean isFieldPrintTitles() {
    return this.fieldPrintTitles;
  }

  public boolean isEnableWizard() {
    return this.enableWizard;
  }

  public boolean isShowExpandOption() {
    return isShowExpand();
  }

  public boolean isShowCalcMembers() {
    return true;
  }

  public boolean isMergeLabelsOption() {
    return isMergeLabels();
  }

  public boolean isPageOverThenDownOption() {
    return isPageOverThenDown();
  }

  public boolean isPageDisplayOption() {
    return isPageDisplay();
  }

  public boolean isRowTotalsOption() {
    return isRowTotals();
  }

  public boolean isColTotalsOption() {
    return isColTotals();
  }

  public boolean isShowHeaders() {
    return getPivotState().isShowHeaders();
  }

  public boolean isShowErrors() {
    return getPivotState().isShowErrors();
  }

  public boolean isTotalsHeaderOption() {
    return isShowTotalsHeader();
  }

  public boolean isVisualTotals() {
    return true;
  }

  public int getRowStart() {
    return this.rowStart;
  }

  public int getIndent() {
    return 0;
  }

  public boolean isShowEmptyRow() {
    return false;
  }

  public boolean isShowEmptyCol() {
    return false;
  }

  public boolean isPreserveFormatting() {
    return this.preserveFormatting;
  }

  public boolean isCompact() {
    return this.compact;
  }

  public boolean isOutline() {
    return this.outline;
  }

  public boolean isOutlineData() {
    return this.outlineData;
  }

  public boolean isCompactData() {
    return this.compactData;
  }

  public boolean isItemPrintTitles() {
    return this.itemPrintTitles;
  }

  public boolean isGridDropZones() {
    return this.gridDropZones;
  }

  public boolean isShowDataDropDown() {
    return true;
  }

  public boolean isMultipleFieldFilters() {
    return this.multipleFieldFilters;
  }

  public int getChartFormat() {
    return this.chartFormat;
  }

  public String getTag() {
    return this.tag;
  }

  public String getAltText() {
    return this.altText;
  }

  public boolean isCustomListSort() {
    return this.customListSort;
  }

  public boolean isMergeItemOption() {
    return true;
  }

  public CellRange2 getLocation() {
    return getRange();
  }

  public int getPageRowCount() {
    return getRowCountHint();
  }

  public int getPageColumnCount() {
    return getColCountHint();
  }

  public PivotFieldState2 createArea() {
    return new AreaBuilder(null);
  }

  /**
   * Builds a view from area without adding it to the table. Area settings map onto view flags, and
   * each reference becomes a criterion on its field, or on the data node for field -2, holding the
   * items the reference indexes.
   */
  public com.selnotia.ss.pivot.Selection buildView(PivotFieldState2 area) {
    int fieldPosition = area.getWidth();
    int offset = area.getLevel();
    com.selnotia.ss.pivot.Selection view = createView(area, fieldPosition);
    view.setReservedFlag(area.isLocked());
    view.setDataRun(area.isVisible());
    view.setRowColumn(false);
    view.setOutline(area.isPrinted());
    view.setUserFlag(area.isHighlighted());
    view.setNested(area.isEnabled());
    view.setIndex(fieldPosition);
    view.setTargetRef(getAreaField(offset));
    view.enabled = area.isEditable();
    for (int n = 0; n < area.getRank(); n++) {
      IndexedItem ref = area.getItemAt(n);
      // isPrinted gives the reference's field index here, and setWidth(m) the index of its m-th
      // item.
      int field = ref.isPrinted();
      if (field == -2) {
        ItemRangeCalc.ItemsView dataNode = getDataNode();
        FilterCriteria filter = createReference(view, ref, dataNode);
        for (int m = 0; m < ref.getRank(); m++) {
          filter.addItem(dataNode.getItemAt(ref.setWidth(m)));
        }
        view.addItem(filter);
      } else {
        ArRecord source = getField(field);
        FilterCriteria filter = createReference(view, ref, source);
        for (int m = 0; m < ref.getRank(); m++) {
          filter.addItem(source.getItem(ref.setWidth(m)));
        }
        view.addItem(filter);
      }
    }
    return view;
  }

  /**
   * Builds the view as buildView does, then gives it a control holding format, links the two both
   * ways and appends the view, so it is among the views applied after each full refresh.
   */
  public void addFormat(FormatProperties format, PivotFieldState2 area) throws XlsException {
    int fieldPosition = area.getWidth();
    int offset = area.getLevel();
    com.selnotia.ss.pivot.Selection view = createView(area, fieldPosition);
    view.setReservedFlag(area.isLocked());
    view.setDataRun(area.isVisible());
    view.setRowColumn(false);
    view.setOutline(area.isPrinted());
    view.setUserFlag(area.isHighlighted());
    view.setNested(area.isEnabled());
    view.setIndex(fieldPosition);
    view.setTargetRef(getAreaField(offset));
    view.enabled = area.isEditable();
    for (int n = 0; n < area.getRank(); n++) {
      IndexedItem ref = area.getItemAt(n);
      int field = ref.isPrinted();
      if (field == -2) {
        ItemRangeCalc.ItemsView dataNode = getDataNode();
        FilterCriteria filter = createReference(view, ref, dataNode);
        for (int m = 0; m < ref.getRank(); m++) {
          filter.addItem(dataNode.getItemAt(ref.setWidth(m)));
        }
        view.addItem(filter);
      } else {
        ArRecord source = getField(field);
        FilterCriteria filter = createReference(view, ref, source);
        for (int m = 0; m < ref.getRank(); m++) {
          filter.addItem(source.getItem(ref.setWidth(m)));
        }
        view.addItem(filter);
      }
    }
    PivotField2 control = new PivotField2(this);
    control.setFormat(format);
    control.setActive(true);
    control.setView(view);
    view.setInfo(control);
    addView(view);
  }

  private FilterCriteria createReference(com.selnotia.ss.pivot.Selection view, IndexedItem ref, FieldSource owner)
  {
    FilterCriteria node = new FilterCriteria(view, owner, ref.getWidth());
    node.setOrder(ref.getLevel());
    return node;
  }

  /**
   * The view of the cells of area. A type that Selection.create makes no view of is taken as a
   * range; the type itself is kept as the area type, which the files store.
   */
  private com.selnotia.ss.pivot.Selection createView(PivotFieldState2 area, int fieldPosition)
  {
    com.selnotia.ss.pivot.Selection view = com.selnotia.ss.pivot.Selection.create(area, this, fieldPosition, false, null);
    if (view == null) {
      view = com.selnotia.ss.pivot.Selection.createForRange(this, false);
    }
    view.setAreaType(area.getStep());
    view.setIndex(fieldPosition);
    return view;
  }

  /**
   * The field an area names by its index: -2 the data node; none for -1 or an index the table
   * has no field at.
   */
  private FieldSource getAreaField(int field)
  {
    return field == -2 || field >= 0 && field < getFieldCount() ? (FieldSource) getNode(field) : null;
  }

  /**
   * The axis of the field of an area as the files store it: 1 row, 2 column, 4 page, 8 data, 0
   * none.
   */
  private int getAreaAxis(FieldSource field)
  {
    // Example: a parent of field type 3 gives 1 << 2 = 4.
    PivotFieldBase parent = field instanceof PivotNodeBase ? ((PivotNodeBase) field).getParent() : null;
    return parent != null ? 1 << (parent.getFieldType() - 1) : 0;
  }

  public PivotFieldState2 getArea(int index)
  {
    com.selnotia.ss.pivot.Selection view = getView(index);
    return new AreaBuilder(view);
  }

  public ModeSetter createModeSetter() {
    return new ModeSetter();
  }

  /**
   * Adds a format view for an area of the given type; a null format becomes bold with a right
   * border. Unlike addFormat it sets neither the target field, the outline flag nor the enabled
   * field of the view.
   */
  public void addFormatForType(FormatProperties format, int type) throws XlsException {
    PivotFieldState2 area = new AreaBuilder(null);
    area.setLevel(type);
    if (format == null) {
      format = new FormatProperties(null);
      format.setBorderRightSet(true);
      format.setFontBold(true);
    }
    com.selnotia.ss.pivot.Selection view = createView(area, area.getWidth());
    view.setReservedFlag(area.isLocked());
    view.setDataRun(area.isVisible());
    view.setRowColumn(false);
    view.setUserFlag(area.isHighlighted());
    view.setNested(area.isEnabled());
    for (int n = 0; n < area.getRank(); n++) {
      IndexedItem ref = area.getItemAt(n);
      int field = ref.isPrinted();
      if (field == -2) {
        ItemRangeCalc.ItemsView dataNode = getDataNode();
        FilterCriteria filter = createReference(view, ref, dataNode);
        for (int m = 0; m < ref.getRank(); m++) {
          filter.addItem(dataNode.getItemAt(ref.setWidth(m)));
        }
        view.addItem(filter);
      } else {
        ArRecord source = getField(field);
        FilterCriteria filter = createReference(view, ref, source);
        for (int m = 0; m < ref.getRank(); m++) {
          filter.addItem(source.getItem(ref.setWidth(m)));
        }
        view.addItem(filter);
      }
    }
    PivotField2 control = new PivotField2(this);
    control.setFormat(format);
    control.setActive(true);
    control.setView(view);
    view.setInfo(control);
    addView(view);
  }

  /**
   * Adds a conditional format over the cells of one data field and records a matching view. Scope
   * 2 narrows the area to the first row and column fields and drops the grand total row and
   * column; scope 1 marks the rule as data scoped. The rule's cells are computed here from the
   * current layout.
   */
  public void addConditionalFormat(CellFormat cellFormat, int dataIndex, int scope)
    throws XlsException
  {
    FormatProperties format = new FormatProperties(this.sheet);
    format.fromXfRecord(cellFormat.getStyle());
    PivotFieldState2 area = new AreaBuilder(null);
    area.setLevel(1);
    area.setHidden(true);
    if (scope == 2) {
      area.setEditable(true);
    }
    // The data node reference gets count 1 and the data field's index as its only item.
    IndexedItem ref = area.findItem(-2, false);
    ref.setIndex(1);
    ref.setFormat(dataIndex);
    PivotFieldAxis rowAxis = getRowAxis();
    PivotFieldAxis colAxis = getColAxis();
    int rowTotalCount = 0;
    int colTotalCount = 0;
    int rowFieldCount = rowAxis.getFieldCount();
    // Counts the row and column fields that show subtotals; each one adds a line to the stride
    // below. Counted row fields are also flagged.
    for (int i = 0; i < rowFieldCount; i++) {
      PivotNodeBase node = rowAxis.getField(i);
      if (node != null && node instanceof ArRecord && ((ArRecord) node).hasSubtotals() && rowAxis.showsSubtotals(i)) {
        rowTotalCount++;
        ((ArRecord) node).setSubtotalCounted(true);
      }
    }
    int colFieldCount = colAxis.getFieldCount();
    for (int i = 0; i < colFieldCount; i++) {
      PivotNodeBase node = colAxis.getField(i);
      if (node != null && node instanceof ArRecord && ((ArRecord) node).hasSubtotals() && colAxis.showsSubtotals(i)) {
        colTotalCount++;
      }
    }
    if (scope == 2) {
      PivotNodeBase rowNode = rowAxis.getField(0);
      if (rowNode != null) {
        area.findItem(rowNode.getFieldIndex(), false).setIndex(0);
      }
      PivotNodeBase colNode = colAxis.getField(0);
      if (colNode != null) {
        area.findItem(colNode.getFieldIndex(), false).setIndex(0);
      }
    }
    int dataFieldCount = getDataCells().itemCount();
    boolean dataOnRows = this.areaKind == 1;
    CellRange2 bounds = this.range;
    int firstRow = this.firstDataRow;
    int firstCol = this.firstDataCol;
    int lastRow = bounds.getLastRow();
    int lastCol = bounds.getLastCol();
    // Scope 2 trims one row when row totals show and one column when column totals show.
    if (scope == 2) {
      if (this.showRowTotals) {
        lastRow--;
      }
      if (this.showColTotals) {
        lastCol--;
      }
    }
    ArrayList ranges = new ArrayList<>();
    // With several data fields, one line per stride: on rows, lines sit at stride start +
    // dataIndex + subtotals, stepping by data fields + subtotals while the stride start is below
    // lastRow. Example: first data row 10, two data fields, one subtotal field, dataIndex 1: rows
    // 12, 15, 18 and so on. With one data field the whole data block is the range.
    if (dataFieldCount > 1) {
      int target = dataIndex;
      if (dataOnRows) {
        int rowOffset = target + rowTotalCount;
        for (int row = firstRow; row < lastRow; row = row + dataFieldCount + rowTotalCount) {
          ranges.add(new CellRange2(row + rowOffset, firstCol, row + rowOffset, lastCol));
        }
      } else {
        int colOffset = target + colTotalCount;
        for (int col = firstCol; col < lastCol; col = col + dataFieldCount + colTotalCount) {
          ranges.add(new CellRange2(firstRow, col + colOffset, lastRow, col + colOffset));
        }
      }
    } else {
      ranges.add(new CellRange2(firstRow, firstCol, lastRow, lastCol));
    }
    CellRange2[] formatRanges = (CellRange2[]) ranges.toArray(new CellRange2[0]);
    this.sheet.setConditionalFormats(new CellFormat[] { cellFormat }, formatRanges);
    // The format found at the first range is flagged as belonging to a pivot table.
    this.sheet.findFormatByCell(formatRanges[0]).pivot = true;
    if (format == null) {
      format = new FormatProperties(null);
      format.setBorderRightSet(true);
      format.setFontBold(true);
    }
    int fieldPosition = area.getWidth();
    int offset = area.getLevel();
    com.selnotia.ss.pivot.Selection view = createView(area, fieldPosition);
    view.setReservedFlag(area.isLocked());
    view.setDataRun(area.isVisible());
    view.setRowColumn(false);
    view.setUserFlag(area.isHighlighted());
    view.setNested(area.isEnabled());
    view.setIndex(fieldPosition);
    view.setTargetRef(getAreaField(offset));
    view.enabled = area.isEditable();
    for (int n = 0; n < area.getRank(); n++) {
      IndexedItem r = area.getItemAt(n);
      int field = r.isPrinted();
      if (field == -2) {
        ItemRangeCalc.ItemsView dataNode = getDataNode();
        FilterCriteria filter = createReference(view, r, dataNode);
        for (int m = 0; m < r.getRank(); m++) {
          filter.addItem(dataNode.getItemAt(r.setWidth(m)));
        }
        view.addItem(filter);
      } else {
        ArRecord source = getField(field);
        FilterCriteria filter = createReference(view, r, source);
        for (int m = 0; m < r.getRank(); m++) {
          filter.addItem(source.getItem(r.setWidth(m)));
        }
        view.addItem(filter);
      }
    }
    PivotField2 control = new PivotField2(this);
    control.setFormat(format);
    control.setActive(true);
    control.setView(view);
    view.setInfo(control);
    // The control is made editable and gets priority 1, a scope from the scope argument (other
    // values leave it as it is) and no top-N rule.
    control.setEditable(true);
    if (control != null) {
      control.priority = 1;
      if (scope == 1) {
        control.scope = PivotScope.data;
      } else if (scope == 2) {
        control.scope = PivotScope.field;
      }
      control.topNType = PivotTopNType.none;
    }
    addView(view);
  }

  public List<PivotFieldModelImpl> getFilterSpecs() {
    if (this.filterSpecs == null) {
      this.filterSpecs = new ArrayList<>();
    }
    return this.filterSpecs;
  }

  public List<PivotFilter> getFilters() {
    if (this.filters == null) {
      this.filters = new ArrayList<>();
    }
    return this.filters;
  }

  /* ---- the table as the readers, writers and pivot range API see it ---- */

  private String name;
  private TextBuffer text;
  private byte apiFlags;
  private byte renameField;
  private int minRefreshableVersion;
  private int createdVersion;
  private boolean published;
  private boolean showMissing = true;
  private boolean printDrill;
  private boolean showDropZones = true;
  private boolean showItems = true;
  private boolean showDataTips = true;
  private boolean showMemberPropertyTips;
  private boolean showDataDropDown = true;
  private boolean showEmptyRow;
  private boolean showEmptyCol;
  private int[] columnWidths;
  private int updateLock;
  public boolean enabledSubtotalsDefault = true;
  public boolean subtotalsOnTopDefault = true;
  public boolean insertBlankRowDefault;
  public boolean visualTotalsForSets;
  public boolean hideValuesRow;
  public boolean showColStripes;
  public boolean externalView;
  public String servDsnExternal;
  public boolean ignoreEmpty;
  public boolean ignoreErr;
  public boolean ignoreString;
  /**
   * The four settings objects are made once with the table and handed out as they are.
   */
  private final AutoFormatInfo autoFormatInfo = new AutoFormatInfo();
  private final CacheInfo cacheInfo = new CacheInfo();
  private final ViewSettings viewSettings = new ViewSettings();
  private final DataOptions dataOptions = new DataOptions();
  private final List<PivotFlags> hierarchyFlags = new ArrayList<>();
  private final List<PivotFlags> pivotFlags = new ArrayList<>();

  /**
   * The auto format of the table (the autoFormatId attribute).
   */
  public static class AutoFormatInfo {
    /**
     * -1 until an id is set.
     */
    private int id = -1;

    public int getId() {
      return id;
    }

    public void setId(int id) {
      this.id = id;
    }
  }

  /**
   * The identifier of the table's cache in the workbook, as the files store it.
   */
  public class CacheInfo {
    /**
     * Null until a reader sets it; getCacheIndex then falls back to the shown cache's id, or 0
     * without a cache.
     */
    public Integer cacheId;

    /**
     * The identifier of the cache the table shows, used when none was read.
     */
    public int getDefaultCacheId() {
      return getPivotCache() != null ? getPivotCache().getId() : 0;
    }

    /**
     * The identifier read from the file, or else that of the cache the table shows.
     */
    public int getCacheIndex() {
      return cacheId != null ? cacheId.intValue() : getDefaultCacheId();
    }
  }

  /**
   * The view settings of the binary table record.
   */
  public class ViewSettings {
    /**
     * The version of the application that last updated the table.
     */
    public void setVersion(short version) {
      // Stored as the updated version, which picks computeLayout's offset rules.
      setUpdatedVersion(version);
    }

    public short getVersion() {
      return (short) getUpdatedVersion();
    }
  }

  /**
   * Where the data fields go and whether the cache data is saved.
   */
  public class DataOptions {
    public boolean isDataOnRows() {
      return PivotTable2.this.isDataOnRows();
    }

    public void setDataOnRows(boolean z) {
      PivotTable2.this.setDataOnRows(z);
    }

    /**
     * True when there is no cache.
     */
    public boolean isSaveData() {
      return getPivotCache() == null || getPivotCache().isSaveData();
    }

    /**
     * Without a cache the setting is dropped.
     */
    public void setSaveData(boolean z) {
      if (getPivotCache() != null) {
        getPivotCache().setSaveData(z);
      }
    }
  }

  public String getName() {
    return this.name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setText(TextBuffer text) {
    this.text = text;
  }

  public TextBuffer getText() {
    return this.text;
  }

  public void setApiFlags(byte flags) {
    this.apiFlags = flags;
  }

  public void setRenameField(byte renameField) {
    this.renameField = renameField;
  }

  /**
   * Widens the byte with its sign, so values above 127 become negative.
   */
  public void setSortIndex(byte index) {
    setSortIndex((int) index);
  }

  public int getMinRefreshableVersion() {
    return this.minRefreshableVersion;
  }

  public void setMinRefreshableVersion(int version) {
    this.minRefreshableVersion = version;
  }

  public int getCreatedVersion() {
    return this.createdVersion;
  }

  public boolean isPublished() {
    return this.published;
  }

  public boolean isShowMissing() {
    return this.showMissing;
  }

  public boolean isShowError() {
    return isShowErrors();
  }

  public boolean isPrintDrill() {
    return this.printDrill;
  }

  public boolean isShowDropZones() {
    return this.showDropZones;
  }

  public void setShowItems(boolean z) {
    this.showItems = z;
  }

  public void setShowDataTips(boolean z) {
    this.showDataTips = z;
  }

  public void setShowMemberPropertyTips(boolean z) {
    this.showMemberPropertyTips = z;
  }

  public void setShowDataDropDown(boolean z) {
    this.showDataDropDown = z;
  }

  public void setShowEmptyRow(boolean z) {
    this.showEmptyRow = z;
  }

  public void setShowEmptyCol(boolean z) {
    this.showEmptyCol = z;
  }

  public void setShowHeaders(boolean z) {
    setShowHeadersOption(z);
  }

  public boolean isRowGrandTotals() {
    return isRowTotals();
  }

  public void setRowGrandTotals(boolean z) {
    setRowTotals(z);
  }

  public boolean isColGrandTotals() {
    return isColTotals();
  }

  public void setColGrandTotals(boolean z) {
    setColTotals(z);
  }

  public boolean isShowRowGrand() {
    return isShowGrandRow();
  }

  public void setShowRowGrand(boolean z) {
    setShowGrandRow(z);
  }

  public boolean isShowColumnGrand() {
    return isShowGrandColumn();
  }

  public void setShowColumnGrand(boolean z) {
    setShowGrandColumn(z);
  }

  public boolean isShowRowHeaders() {
    return this.showRowHeaders;
  }

  public void setShowRowHeaders(boolean z) {
    this.showRowHeaders = z;
  }

  public boolean isShowColumnHeaders() {
    return this.showColHeaders;
  }

  public void setShowColumnHeaders(boolean z) {
    this.showColHeaders = z;
  }

  public boolean isShowFieldCaptions() {
    return isShowFieldNames();
  }

  public boolean isApplyNumberFormats() {
    return this.applyNumberFormats;
  }

  public void setApplyNumberFormats(boolean z) {
    this.applyNumberFormats = z;
  }

  public boolean isApplyFontFormats() {
    return this.applyFontFormats;
  }

  public void setApplyFontFormats(boolean z) {
    this.applyFontFormats = z;
  }

  public boolean isApplyAlignmentFormats() {
    return this.applyAlignmentFormats;
  }

  public void setApplyAlignmentFormats(boolean z) {
    this.applyAlignmentFormats = z;
  }

  public boolean isApplyBorderFormats() {
    return this.applyBorderFormats;
  }

  public void setApplyBorderFormats(boolean z) {
    this.applyBorderFormats = z;
  }

  public boolean isApplyPatternFormats() {
    return this.applyPatternFormats;
  }

  public void setApplyPatternFormats(boolean z) {
    this.applyPatternFormats = z;
  }

  public boolean isApplyWidthHeightFormats() {
    return this.applyWidthHeightFormats;
  }

  public void setApplyWidthHeightFormats(boolean z) {
    this.applyWidthHeightFormats = z;
  }

  /**
   * A new buffer on every call; null when no style is set.
   */
  public TextBuffer getStyleName() {
    return this.styleName != null ? new TextBuffer(this.styleName) : null;
  }

  public void setStyleName(TextBuffer name) {
    this.styleName = name != null ? name.toString() : null;
  }

  /**
   * Whether the table is drawn with a table style.
   */
  public boolean isStyled() {
    return this.styleName != null;
  }

  public int getPageWrap() {
    return getPageWrapCount();
  }

  public void setPageWrap(int count) {
    setPageWrapCount(count);
  }

  public int getRowPageCount() {
    return getPageRowCount();
  }

  public void setRowPageCount(int count) {
    setPageRowCount(count);
  }

  public int getColPageCount() {
    return getPageColumnCount();
  }

  public void setColPageCount(int count) {
    setPageColumnCount(count);
  }

  /**
   * The page grid, as laid out: rows of page fields and columns of page fields.
   */
  protected int getPageWrapRows() {
    return getRowCountHint();
  }

  protected int getPageWrapColumns() {
    return getColCountHint();
  }

  protected void setPageExtent(int rows, int cols) {
    setAreaSize(rows, cols);
  }

  public int getFirstHeaderRow() {
    return getHeadingRowOffset();
  }

  public void setFirstHeaderRow(int offset) {
    setHeadingRowOffset(offset);
  }

  public int getHeaderRowStart() {
    return getFirstHeaderRow();
  }

  public int getHeaderRowEnd() {
    return getFirstDataRowOffset();
  }

  public int getDataColStart() {
    return getFirstDataColOffset();
  }

  public int getStartCol() {
    return getFirstDataCol();
  }

  public TextBuffer getRowFieldNames() {
    return getRowTitle();
  }

  public void setRowFieldNames(String names) {
    setRowTitleText(names);
  }

  public TextBuffer getColumnFieldNames() {
    return getColTitle();
  }

  public void setColumnFieldNames(String names) {
    setColTitleText(names);
  }

  public void setLocationRange(com.selnotia.ss.CellRange location) {
    this.range.set(location.getFirstRow(), location.getFirstCol(), location.getLastRow(), location.getLastCol());
  }

  public void setLocation(int firstRow, int firstCol, int lastRow, int lastCol) {
    setRangeBounds(firstRow, firstCol, lastRow, lastCol);
  }

  public void setMargins(com.selnotia.spreadsheet.Bounds margins) {
    setLocation(margins.getFirstRow(), margins.getFirstCol(), margins.getLastRow(), margins.getLastCol());
  }

  /**
   * All the cells the table takes on its sheet: those of its last layout, or of its location as
   * loaded until it is laid out.
   */
  public CellRange2 getBounds() {
    return this.labelSelection;
  }

  protected CellRange2 getTableRange() {
    return getRange();
  }

  /**
   * Keeps a clone of the array; null is stored as null.
   */
  public void setColumnWidths(int[] widths) {
    this.columnWidths = widths != null ? widths.clone() : null;
  }

  public int[] getColumnWidths() {
    return this.columnWidths;
  }

  public AutoFormatInfo getAutoFormatInfo() {
    return this.autoFormatInfo;
  }

  public int getAutoFormatId() {
    return this.autoFormatInfo.getId();
  }

  public CacheInfo getCacheInfo() {
    return this.cacheInfo;
  }

  /**
   * The same object as getCacheInfo.
   */
  public CacheInfo getLayoutInfo() {
    return this.cacheInfo;
  }

  public ViewSettings getViewSettings() {
    return this.viewSettings;
  }

  public DataOptions getDataOptions() {
    return this.dataOptions;
  }

  /**
   * The drag settings read from the pivotHierarchy elements, one for each hierarchy.
   */
  public List<PivotFlags> getHierarchies() {
    return this.hierarchyFlags;
  }

  /**
   * The same list as getHierarchies.
   */
  public List<PivotFlags> getHierarchyFlags() {
    return this.hierarchyFlags;
  }

  /**
   * The table option flags read from the binary table extension record.
   */
  public List<PivotFlags> getPivotFlags() {
    return this.pivotFlags;
  }

  /* ---- structure ---- */

  public PivotFieldAxis getRowFields() {
    return getRowAxis();
  }

  public PivotFieldAxis getColFields() {
    return getColAxis();
  }

  public PivotFieldAxis getRowItems() {
    return getRowAxis();
  }

  public PivotFieldAxis getColumnItems() {
    return getColAxis();
  }

  public ItemRangeCalc getDataFields() {
    return getDataCells();
  }

  public int getPivotFieldCount() {
    return getFieldCount();
  }

  public ArRecord getPivotField(int index) {
    return getField(index);
  }

  protected PivotFieldBase getFieldArea(short areaType) {
    return getRegion(areaType);
  }

  public WorkbookSheet getCache() {
    return getPivotCache();
  }

  public void setCache(WorkbookSheet cache) {
    setPivotCache(cache);
  }

  protected PivotTables getTables() {
    return getPivotTables();
  }

  /**
   * The command that refreshes the cache of the table.
   */
  /**
   * The settings the table is written with.
   */
  public PivotState getSettings() {
    return getPivotState();
  }

  public WorkbookSheet getBook() {
    return getPivotCache();
  }

  public Workbook getView() {
    return getWorkbook();
  }

  public CommandHolder.Command getCommandOwner() {
    return this;
  }

  protected Workbook getDefaults() {
    return getWorkbook();
  }

  protected EngineContext getLocale() {
    return getContext();
  }

  public SheetImpl getWorksheet() {
    return getSheet();
  }

  protected ItemRangeCalc.ItemsView getDataArea() {
    return getDataNode();
  }

  protected String getMultipleItemsLabel() {
    return getMultipleItemsText();
  }

  /**
   * True when a page field may show a selection of several items.
   */
  protected boolean allowsMultiplePageItems() {
    return isMultipleFieldFilters();
  }

  protected PivotCellStyler getCellStyler() {
    return new PivotCellStyler(this);
  }

  /**
   * True when the listeners of the tables let an item be renamed from oldName to newName.
   */
  protected boolean canRenameItem(String oldName, String newName) {
    return getPivotTables().tryNamedEvent(oldName, newName);
  }

  public ArRecord findField(String name) {
    return findFieldByName(name);
  }

  /**
   * A new field with the given row and column field names, in the data area.
   */
  public ArRecord createField(TextBuffer rows, TextBuffer columns, com.selnotia.util.FormatOptions options) throws XlsException {
    ArRecord field = addCalculatedField(rows, columns, options);
    markAllDirty();
    return field;
  }

  /**
   * The value that a lookup by data field and items names, as getPivotData finds it.
   */
  public CellValue computeValue(PivotDataField dataField, PivotNodeBase.PivotNodeList nodes, FilterItem.FilterItemList items) {
    return lookupPivotData(dataField, nodes, items);
  }

  /**
   * A description of the table: its name and the cells it takes.
   */
  public TextBuffer getInfo() {
    // The name, or empty text without one, then a space and the text of the label selection's
    // bounds.
    TextBuffer info = new TextBuffer(this.name != null ? this.name : "");
    info.append(" ");
    info.append(getBounds().toString());
    return info;
  }

  /* ---- the formats (views) as the files see them ---- */

  public int getFormatCount() {
    return getViewCount();
  }

  public PivotItem2 getPivotItem(int index) {
    return getView(index);
  }

  public int getItemCount() {
    return getViewCount();
  }

  public PivotItem2 getItem(int index) {
    return index >= 0 && index < getViewCount() ? getView(index) : null;
  }

  public int getAreaCount() {
    return getViewCount();
  }

  public PivotItem2 getPivotItemAt(int index) {
    return getItem(index);
  }

  public PivotFieldState2 newPivotArea() {
    return createArea();
  }

  /**
   * The area of the table that area describes, as a view of the table.
   */
  public PivotFieldState2 resolveArea(PivotFieldState2 area) {
    return new AreaBuilder(buildView(area));
  }

  public PivotFieldState2 getPivotArea(PivotFieldState2 area) {
    return resolveArea(area);
  }

  /**
   * Adds a conditional format of area, as the binary reader reads one with its rule.
   */
  public void setAreaProperties(FormatProperties format, PivotFieldState2 area) throws XlsException {
    addConditionalFormat(format, area);
  }

  public void setAreaFormat(FormatProperties format, PivotFieldState2 area) throws XlsException {
    addFormat(format, area);
  }

  /**
   * Adds a conditional format of the cells of area; its rule (priority, scope and type) is set on
   * the control of the view afterwards.
   */
  public void addConditionalFormat(FormatProperties format, PivotFieldState2 area) throws XlsException {
    addFormat(format, area);
    // The view addFormat appended is the last one, so getViewCount() - 1 reaches it.
    getView(getViewCount() - 1).getField().setEditable(true);
  }

  /* ---- update ---- */

  /**
   * Holds the workbook's engine context while the table is edited, so the recalculation thread
   * does not lay the table out at the same time.
   */
  public void lock() {
    // Each lock takes the context lock once and counts it; unlock releases one only while the
    // count is positive, so extra unlock calls are ignored.
    getContext().lock();
    this.updateLock++;
  }

  public void unlock() {
    if (this.updateLock > 0) {
      this.updateLock--;
      getContext().unlock();
    }
  }

  public void beginUpdate() {
    lock();
  }

  public void endUpdate() {
    // Once the last nested update ends, the table is scheduled for an update.
    unlock();
    if (this.updateLock == 0) {
      getContext().scheduleUpdate(this);
    }
  }

  /**
   * Throws when the table may not be changed: while its source is invalid.
   */
  public void checkEditable() throws XlsException {
    checkDataSource();
  }

  public boolean hasInvalidRange() {
    return isSourceInvalid();
  }

  /**
   * True when the table must not be replaced: while it is being updated.
   */
  public boolean isRestricted() {
    return this.updateLock > 0;
  }

  protected void markDirty() {
    markAllDirty();
  }

  void markChanged() {
    markAllDirty();
  }

  /**
   * Brings the table up to date now, holding the engine context as the recalculation thread does.
   */
  public void refresh() throws XlsException {
    // Runs the cache, schedules a full refresh and flushes it at once; the context lock is
    // released in finally even when the refresh throws.
    getContext().lock();
    try {
      getPivotCache().execute();
      markAllDirty();
      flushPending();
    } finally {
      getContext().unlock();
    }
  }

  /**
   * Runs whatever work is pending under the context lock, without running the cache.
   */
  public void calculate() throws XlsException {
    getContext().lock();
    try {
      flushPending();
    } finally {
      getContext().unlock();
    }
  }

  @Override
  public void execute() throws XlsException {
    refresh();
  }

  /**
   * Forgets the layout, so that the next refresh lays the table out anew.
   */
  public void reset() {
    this.keepLoadedLayout = false;
    markAllDirty();
  }

  /**
   * Prepares a new table for building: the data node is the only node and a full refresh is due.
   */
  public void initialize() {
    // Sets the flags directly, without scheduling an update.
    this.pendingChanges = 65535;
  }

  public void finishBuild() throws XlsException {
    // Names are made unique before renumbering, and the refresh then lays the table out.
    makeFieldNamesUnique();
    renumberFields();
    refresh();
  }

  /**
   * Puts the table on its sheet and lays it out.
   */
  public void register() throws XlsException {
    // The sheet learns of the range before the selections attach, then the table is refreshed.
    getSheet().addPivotRange(this);
    attachToSheet();
    refresh();
  }

  /**
   * Ends the loading of the table from a file: the loaded layout is kept until a full refresh.
   */
  public void finishLoading() {
    prepareLoadedLayout();
  }

  /**
   * Brings the items of the fields up to date before the table is written.
   */
  public void prepareWrite() throws XlsException {
    // Renumbers first, then lets each field refresh its items.
    renumberFields();
    for (int i = 0; i < getFieldCount(); i++) {
      getField(i).refreshItems();
    }
  }


  /**
   * Settings read from files and kept for writing. Apart from missingCaption and errorCaption,
   * which copyFrom also copies, these fields are touched only by their own accessors.
   */
  private boolean allBlankMdx;
  private boolean anyBlankMdx;
  private boolean autoSynch;
  private boolean btnClickPivt;
  private boolean canUseOlapSpex;
  private boolean canUseServerSuggest;
  private boolean clsImpToErr;
  private boolean condFmtPivt;
  private boolean contextDrill;
  private boolean defTemp;
  private boolean defaultSort;
  private boolean drillEnabled;
  private boolean dsDisclaimer;
  private boolean enableCreateOrUpdate;
  private boolean fieldHeaders;
  private boolean firstParty;
  private boolean flk;
  private boolean groupDiff;
  private boolean inclNewMembers;
  private boolean includesHidden;
  private boolean initial;
  private boolean labImportPivt;
  private boolean lks;
  private boolean noAutoFmt;
  private boolean noPageWrap;
  private boolean noPageWrapDefault;
  private boolean notLocCalc;
  private boolean notSelfRefCalc;
  private boolean pivotCellRefsSaved;
  private boolean plqDisabled;
  private boolean savingDp;
  private boolean simpleGroup;
  private boolean use9xFmlaStr;
  private boolean useNonStandStor;
  private boolean visHdrsOneAtOnce;
  private boolean autoFit;
  private boolean showDataTitle;
  private boolean showEmpty;
  private boolean detached;
  private boolean removed;
  private boolean fieldListSortAscending;
  private boolean mergeItem;
  private boolean subtotalHiddenItems;
  private boolean useAutoFormatting;
  private boolean enableDrill = true;
  private boolean enableFieldProperties = true;
  private boolean immersive = true;
  private boolean showMultipleLabel = true;
  private boolean enableRefresh = true;
  private int col;
  private int sortIndex;
  private int pageCount;
  private String colText;
  private String fieldText;
  private String levelText;
  private String propsText;
  private String rowText;
  private String singleText;
  private String subtotalText;
  private String tableRuleString;
  private String missingCaption;
  private String errorCaption;
  private String pageStyle;
  private String pivotTableStyle;
  private String vacatedStyle;

  public boolean isAllBlankMdx() {
    return this.allBlankMdx;
  }

  public void setAllBlankMdx(boolean z) {
    this.allBlankMdx = z;
  }

  public boolean isAnyBlankMdx() {
    return this.anyBlankMdx;
  }

  public void setAnyBlankMdx(boolean z) {
    this.anyBlankMdx = z;
  }

  public boolean isAutoSynch() {
    return this.autoSynch;
  }

  public void setAutoSynch(boolean z) {
    this.autoSynch = z;
  }

  public boolean isBtnClickPivt() {
    return this.btnClickPivt;
  }

  public void setBtnClickPivt(boolean z) {
    this.btnClickPivt = z;
  }

  public boolean isCanUseOlapSpex() {
    return this.canUseOlapSpex;
  }

  public void setCanUseOlapSpex(boolean z) {
    this.canUseOlapSpex = z;
  }

  /**
   * Several setters here write to another setting instead of a field of their own: setCanUseServer
   * to showMissing, setCompactFormat to the data axis, setConcatCap to compact, setCreatedByXL and
   * setExtVerSet to the row and column grand totals, setFullDrill to showDrill, setNewMisc to show
   * headers, setDataFieldText to the missing caption and setTableData to the data caption.
   */
  public void setCanUseServer(boolean z) {
    setShowMissing(z);
  }

  public boolean isCanUseServerSuggest() {
    return this.canUseServerSuggest;
  }

  public void setCanUseServerSuggest(boolean z) {
    this.canUseServerSuggest = z;
  }

  public boolean isClsImpToErr() {
    return this.clsImpToErr;
  }

  public void setClsImpToErr(boolean z) {
    this.clsImpToErr = z;
  }

  public void setCompactFormat(boolean z) {
    setDataOnRows(z);
  }

  public void setConcatCap(boolean z) {
    setCompact(z);
  }

  public boolean isCondFmtPivt() {
    return this.condFmtPivt;
  }

  public void setCondFmtPivt(boolean z) {
    this.condFmtPivt = z;
  }

  public boolean isContextDrill() {
    return this.contextDrill;
  }

  public void setContextDrill(boolean z) {
    this.contextDrill = z;
  }

  public void setCreatedByXL(boolean z) {
    setRowGrandTotals(z);
  }

  public boolean isDefTemp() {
    return this.defTemp;
  }

  public void setDefTemp(boolean z) {
    this.defTemp = z;
  }

  public boolean isDefaultSort() {
    return this.defaultSort;
  }

  public void setDefaultSort(boolean z) {
    this.defaultSort = z;
  }

  public boolean isDrillEnabled() {
    return this.drillEnabled;
  }

  public void setDrillEnabled(boolean z) {
    this.drillEnabled = z;
  }

  public boolean isDsDisclaimer() {
    return this.dsDisclaimer;
  }

  public void setDsDisclaimer(boolean z) {
    this.dsDisclaimer = z;
  }

  public boolean isEnableCreateOrUpdate() {
    return this.enableCreateOrUpdate;
  }

  public void setEnableCreateOrUpdate(boolean z) {
    this.enableCreateOrUpdate = z;
  }

  public void setExtVerSet(boolean z) {
    setColGrandTotals(z);
  }

  public boolean isFieldHeaders() {
    return this.fieldHeaders;
  }

  public void setFieldHeaders(boolean z) {
    this.fieldHeaders = z;
  }

  public boolean isFirstParty() {
    return this.firstParty;
  }

  public void setFirstParty(boolean z) {
    this.firstParty = z;
  }

  public boolean isFlk() {
    return this.flk;
  }

  public void setFlk(boolean z) {
    this.flk = z;
  }

  public void setFullDrill(boolean z) {
    setShowDrill(z);
  }

  public boolean isGroupDiff() {
    return this.groupDiff;
  }

  public void setGroupDiff(boolean z) {
    this.groupDiff = z;
  }

  public boolean isInclNewMembers() {
    return this.inclNewMembers;
  }

  public void setInclNewMembers(boolean z) {
    this.inclNewMembers = z;
  }

  public boolean isIncludesHidden() {
    return this.includesHidden;
  }

  public void setIncludesHidden(boolean z) {
    this.includesHidden = z;
  }

  public boolean isInitial() {
    return this.initial;
  }

  public void setInitial(boolean z) {
    this.initial = z;
  }

  public boolean isLabImportPivt() {
    return this.labImportPivt;
  }

  public void setLabImportPivt(boolean z) {
    this.labImportPivt = z;
  }

  public boolean isLks() {
    return this.lks;
  }

  public void setLks(boolean z) {
    this.lks = z;
  }

  public void setNewMisc(boolean z) {
    setShowHeaders(z);
  }

  public boolean isNoAutoFmt() {
    return this.noAutoFmt;
  }

  public void setNoAutoFmt(boolean z) {
    this.noAutoFmt = z;
  }

  public boolean isNoPageWrap() {
    return this.noPageWrap;
  }

  public void setNoPageWrap(boolean z) {
    this.noPageWrap = z;
  }

  public boolean isNoPageWrapDefault() {
    return this.noPageWrapDefault;
  }

  public void setNoPageWrapDefault(boolean z) {
    this.noPageWrapDefault = z;
  }

  public boolean isNotLocCalc() {
    return this.notLocCalc;
  }

  public void setNotLocCalc(boolean z) {
    this.notLocCalc = z;
  }

  public boolean isNotSelfRefCalc() {
    return this.notSelfRefCalc;
  }

  public void setNotSelfRefCalc(boolean z) {
    this.notSelfRefCalc = z;
  }

  public boolean isPivotCellRefsSaved() {
    return this.pivotCellRefsSaved;
  }

  public void setPivotCellRefsSaved(boolean z) {
    this.pivotCellRefsSaved = z;
  }

  public boolean isPlqDisabled() {
    return this.plqDisabled;
  }

  public void setPlqDisabled(boolean z) {
    this.plqDisabled = z;
  }

  public boolean isSavingDp() {
    return this.savingDp;
  }

  public void setSavingDp(boolean z) {
    this.savingDp = z;
  }

  public boolean isSimpleGroup() {
    return this.simpleGroup;
  }

  public void setSimpleGroup(boolean z) {
    this.simpleGroup = z;
  }

  public boolean isUse9xFmlaStr() {
    return this.use9xFmlaStr;
  }

  public void setUse9xFmlaStr(boolean z) {
    this.use9xFmlaStr = z;
  }

  public boolean isUseNonStandStor() {
    return this.useNonStandStor;
  }

  public void setUseNonStandStor(boolean z) {
    this.useNonStandStor = z;
  }

  public boolean isVisHdrsOneAtOnce() {
    return this.visHdrsOneAtOnce;
  }

  public void setVisHdrsOneAtOnce(boolean z) {
    this.visHdrsOneAtOnce = z;
  }

  public boolean isAutoFit() {
    return this.autoFit;
  }

  public void setAutoFit(boolean z) {
    this.autoFit = z;
  }

  public boolean isShowDataTitle() {
    return this.showDataTitle;
  }

  public void setShowDataTitle(boolean z) {
    this.showDataTitle = z;
  }

  public boolean isShowEmpty() {
    return this.showEmpty;
  }

  public void setShowEmpty(boolean z) {
    this.showEmpty = z;
  }

  public boolean isDetached() {
    return this.detached;
  }

  public void setDetached(boolean z) {
    this.detached = z;
  }

  public boolean isRemoved() {
    return this.removed;
  }

  public void setRemoved(boolean z) {
    this.removed = z;
  }

  public boolean isFieldListSortAscending() {
    return this.fieldListSortAscending;
  }

  public void setFieldListSortAscending(boolean z) {
    this.fieldListSortAscending = z;
  }

  public boolean isMergeItem() {
    return this.mergeItem;
  }

  public void setMergeItem(boolean z) {
    this.mergeItem = z;
  }

  public boolean isSubtotalHiddenItems() {
    return this.subtotalHiddenItems;
  }

  public void setSubtotalHiddenItems(boolean z) {
    this.subtotalHiddenItems = z;
  }

  public boolean isUseAutoFormatting() {
    return this.useAutoFormatting;
  }

  public void setUseAutoFormatting(boolean z) {
    this.useAutoFormatting = z;
  }

  public boolean isEnableDrill() {
    return this.enableDrill;
  }

  public void setEnableDrill(boolean z) {
    this.enableDrill = z;
  }

  public boolean isEnableFieldProperties() {
    return this.enableFieldProperties;
  }

  public void setEnableFieldProperties(boolean z) {
    this.enableFieldProperties = z;
  }

  public boolean isImmersive() {
    return this.immersive;
  }

  public void setImmersive(boolean z) {
    this.immersive = z;
  }

  public boolean isShowMultipleLabel() {
    return this.showMultipleLabel;
  }

  public void setShowMultipleLabel(boolean z) {
    this.showMultipleLabel = z;
  }

  public boolean isEnableRefresh() {
    return this.enableRefresh;
  }

  public void setEnableRefresh(boolean z) {
    this.enableRefresh = z;
  }

  /**
   * These setters forward too: setBottomHeight to the page row count, setTopPosition to the page
   * column count, setFenType to the page wrap, setLeftWidth to the first data row offset,
   * setRightWidth to the first data column offset, setTopHeight to the heading row offset and
   * setMru to the data position.
   */
  public void setBottomHeight(int value) {
    setRowPageCount(value);
  }

  public int getCol() {
    return this.col;
  }

  public void setCol(int value) {
    this.col = value;
  }

  public void setFenType(int value) {
    setPageWrap(value);
  }

  public void setLeftWidth(int value) {
    setFirstDataRowOffset(value);
  }

  public void setMru(int value) {
    setDataPosition(value);
  }

  public void setRightWidth(int value) {
    setFirstDataColOffset(value);
  }

  public int getSortIndex() {
    return this.sortIndex;
  }

  public void setSortIndex(int value) {
    this.sortIndex = value;
  }

  public void setTopHeight(int value) {
    setFirstHeaderRow(value);
  }

  public void setTopPosition(int value) {
    setColPageCount(value);
  }

  public int getPageCount() {
    return this.pageCount;
  }

  public void setPageCount(int value) {
    this.pageCount = value;
  }

  public String getColText() {
    return this.colText;
  }

  public void setColText(String text) {
    this.colText = text;
  }

  public void setDataFieldText(String text) {
    setMissingCaption(text);
  }

  public String getFieldText() {
    return this.fieldText;
  }

  public void setFieldText(String text) {
    this.fieldText = text;
  }

  public String getLevelText() {
    return this.levelText;
  }

  public void setLevelText(String text) {
    this.levelText = text;
  }

  public String getPropsText() {
    return this.propsText;
  }

  public void setPropsText(String text) {
    this.propsText = text;
  }

  public String getRowText() {
    return this.rowText;
  }

  public void setRowText(String text) {
    this.rowText = text;
  }

  public String getSingleText() {
    return this.singleText;
  }

  public void setSingleText(String text) {
    this.singleText = text;
  }

  public String getSubtotalText() {
    return this.subtotalText;
  }

  public void setSubtotalText(String text) {
    this.subtotalText = text;
  }

  public void setTableData(String text) {
    setDataCaption(text);
  }

  public String getTableRuleString() {
    return this.tableRuleString;
  }

  public void setTableRuleString(String text) {
    this.tableRuleString = text;
  }

  public String getMissingCaption() {
    return this.missingCaption;
  }

  public void setMissingCaption(String text) {
    this.missingCaption = text;
  }

  public String getPageStyle() {
    return this.pageStyle;
  }

  public void setPageStyle(String text) {
    this.pageStyle = text;
  }

  public String getPivotTableStyle() {
    return this.pivotTableStyle;
  }

  public void setPivotTableStyle(String text) {
    this.pivotTableStyle = text;
  }

  public String getVacatedStyle() {
    return this.vacatedStyle;
  }

  public void setVacatedStyle(String text) {
    this.vacatedStyle = text;
  }

  /**
   * Holds one cache item per field slot for the record being tested; resize with clear empties the
   * slots and set writes one.
   */
  protected static class ItemArray extends TypedArray {
    private com.selnotia.ss.pivot.CellValue[] items;

    @Override
    public Mutable newInstance(CopyInfo copyinfo) {
      return new PivotTable2.ItemArray();
    }

    /**
     * Keeps a typed view of the array the base class installs.
     */
    @Override
    protected void setArray(Object[] array) {
      super.setArray(array);
      items = (com.selnotia.ss.pivot.CellValue[]) array;
    }

    protected ItemArray() {
      super(com.selnotia.ss.pivot.CellValue.class);
    }

    protected void set(int index, com.selnotia.ss.pivot.CellValue item) {
      setElement(index, item);
    }

    /**
     * Makes the array hold size slots; clear empties them.
     */
    protected void resize(int size, boolean clear) {
      resize(size);
      if (clear && size > 0) {
        clearRange(0, size);
      }
    }
  }

  /**
   * Guards the axis and data cells: edits there are offered to the regions, and releasing cells
   * fails.
   */
  protected class DataSelection extends AbstractSheetObject
  {
    public PivotTable2 getTable()
    {
      return PivotTable2.this;
    }

    @Override
    public Selection withBounds(CopyInfo info)
    {
      return ((PivotTable2) PivotTable2.this.resolveCopy(info)).dataSelection;
    }

    /**
     * Only a single row or a single column of cells is handled, and nothing happens when byScope
     * is set. Otherwise rows, columns and data cells are offered the span in turn, and the first
     * that takes it ends the call.
     */
    @Override
    public void setCellFormatting(int row, int col, int row2, int col2, boolean byScope) throws XlsException {
      if (row != row2 && col != col2) {
        return;
      }
      if (PivotTable2.this.dataSelection.contains(row, col)) {
        if (byScope) {
          return;
        }
        if (PivotTable2.this.getRowAxis().setSelection(row, col, row2, col2)) {
          return;
        }
        if (PivotTable2.this.getColAxis().setSelection(row, col, row2, col2)) {
          return;
        }
        if (PivotTable2.this.getDataCells().setSelection(row, col, row2, col2)) {
          return;
        }
      }
    }

    /**
     * Styles are refused while the table clears its own cells.
     */
    @Override
    public boolean setStyle(short type) {
      return !PivotTable2.this.suppressEvents && super.setStyle(type);
    }

    /**
     * A value typed into a cell of a region schedules a full refresh and is handed to that region;
     * cells outside every region return false.
     */
    @Override
    public boolean setCellBorder(int row, int col, Value value, boolean byScope)
      throws XlsException
    {
      if (PivotTable2.this.dataSelection.contains(row, col)) {
        PivotFieldBase region = PivotTable2.this.findRegionAt(row, col);
        if (region != null) {
          PivotTable2.this.markAllDirty();
          // The region takes the entry as cell state: its formula, else its value.
          com.selnotia.ss.SheetCellState entry = new com.selnotia.ss.SheetCellState();
          entry.setFormula(value.formula);
          entry.getBuffer().assign(value.literal);
          return region.applyCell(row, col, entry);
        }
      }
      return false;
    }

    /**
     * Any release of the cells fails with PartialChange.
     */
    @Override
    public void onRelease(Selection.Target target) throws XlsException {
      throw new XlsException("PartialChange");
    }

    /**
     * Built over the table range as it is at construction; updateBounds assigns its later bounds.
     */
    protected DataSelection(SheetImpl sheet)
    {
      super(sheet, PivotTable2.this.range.getFirstRow(), PivotTable2.this.range.getFirstCol(), PivotTable2.this.range.getLastRow(), PivotTable2.this.range.getLastCol(), Selection.DATA_KIND, 255);
    }
  }

  /**
   * Covers all the cells of the table: copying it clones the table, moving it moves the table, and
   * detaching it removes the table.
   */
  public class LabelSelection extends AbstractSheetObject
  {
    private boolean moving = false;

    /**
     * Copying the selection copies the whole table and registers the copy on its sheet; the copy's
     * own label selection is returned.
     */
    @Override
    public Mutable newInstance(CopyInfo info)
    {
      CopyContext context = (CopyContext) info;
      PivotTable2 table = (PivotTable2) PivotTable2.this.clone(context);
      table.getSheet().addPivotRange(table);
      return table.labelSelection;
    }

    @Override
    public boolean setKind(short kind) {
      // The table's own clearing (mode 7) leaves the label area on the sheet.
      return !PivotTable2.this.suppressEvents && kind == 7;
    }

    /**
     * Style changes pass only outside the table's own clears and only with bit 4 of type set.
     */
    @Override
    public boolean setStyle(short type) {
      return !PivotTable2.this.suppressEvents && (type & 4) != 0;
    }

    /**
     * Kind 0 passes only with style 4. Kind 2 with style 1 passes; otherwise kinds 1 and 2 pass
     * only while the table clears its own cells. Other kinds pass.
     */
    @Override
    public void onLeave(Selection.Target target) throws XlsException
    {
      switch (target.getKind()) {
      case 0:
        if (target.getStyle() != 4) {
          throw new XlsException("PartialChange");
        }
        break;
      case 2:
        if (target.getStyle() == 1) {
          break;
        }
        // falls through
      case 1:
        if (!PivotTable2.this.suppressEvents) {
          throw new XlsException("PartialChange");
        }
        break;
      default:
        break;
      }
    }

    @Override
    public void onRelease(Selection.Target target)
      throws XlsException
    {
      throw new XlsException("PartialChange");
    }

    public PivotTable2 getTable() {
      return PivotTable2.this;
    }

    /**
     * When the sheet moves the selection, the table range follows so its first row sits below the
     * page grid and a gap row, and a layout computation is scheduled. Example: selection at row
     * 10, two page rows and a range from row 5 shift the range by 8 rows to row 13. Ignored while
     * updateBounds is assigning.
     */
    @Override
    protected void onAttached() {
      if (PivotTable2.this.flagN) {
        return;
      }
      this.moving = true;
      int pageRows = PivotTable2.this.getRowCountHint();
      CellRange2 layout = PivotTable2.this.rangeHolder;
      layout.assign(PivotTable2.this.getRange());
      layout.offset(getFirstRow() + (pageRows != 0 ? pageRows + 1 : 0) - layout.getFirstRow(), getFirstCol() - layout.getFirstCol());
      PivotTable2.this.setRange(layout);
      PivotTable2.this.markDirtyFlags(2);
      this.moving = false;
    }

    /**
     * Detaching removes the table from its sheet but keeps its cells.
     */
    @Override
    protected void onDetached() {
      PivotTable2.this.removeFromSheet(false);
    }

    /**
     * Range, data selection and page slots move by the same rows and columns as the label
     * selection.
     */
    @Override
    public void offset(int rows, int cols)
    {
      super.offset(rows, cols);
      PivotTable2.this.range.offset(rows, cols);
      PivotTable2.this.dataSelection.offset(rows, cols);
      PivotTable2.this.getPageFields().shiftSlots(rows, cols);
    }

    @Override
    public Selection withBounds(CopyInfo info)
    {
      CopyContext context = (CopyContext) info;
      return ((PivotTable2) PivotTable2.this.resolveCopy(info)).labelSelection;
    }

    /**
     * Detach goes data selection then label selection; attach, below, goes label then data.
     */
    @Override
    public void detachSheet(SheetImpl target, boolean rangeOnly)
    {
      PivotTable2.this.dataSelection.detachSheet(target, rangeOnly);
      super.detachSheet(target, rangeOnly);
    }

    @Override
    public void attachSheet(SheetImpl target, boolean rangeOnly)
    {
      super.attachSheet(target, rangeOnly);
      PivotTable2.this.dataSelection.attachSheet(target, rangeOnly);
    }

    /**
     * Built over the table range as it is at construction; updateBounds and prepareLoadedLayout
     * assign its later bounds.
     */
    protected LabelSelection(SheetImpl sheet)
    {
      super(sheet, PivotTable2.this.range.getFirstRow(), PivotTable2.this.range.getFirstCol(), PivotTable2.this.range.getLastRow(), PivotTable2.this.range.getLastCol(), Selection.TABLE_KIND, 62);
    }
  }

  // Area description that is either stand-alone or backed by an existing view.
  private class AreaBuilder
    implements PivotFieldState2
  {
    /**
     * Null for a stand-alone area, whose values live in the fields below. With a view, most
     * getters read the view, setIndex, setWidth, setFormat and setEditable are ignored, and
     * setLevel throws.
     */
    private final com.selnotia.ss.pivot.Selection view;
    /**
     * Stand-alone values: offset is set by setIndex and read by getLevel, type set by setLevel and
     * read by getStep, fieldPosition is the width, dataOnly serves setHidden and isVisible,
     * grandRow locked, grandCol highlighted, cacheIndex enabled, outline printed, collapsed
     * editable, and level set by setFormat and read by getFormat.
     */
    private int offset = -1;
    private int type;
    private boolean dataOnly;
    private boolean grandRow;
    private boolean grandCol;
    private boolean cacheIndex;
    private boolean outline;
    private int level;
    private ArrayList references;
    private int fieldPosition;
    private CellRange range;
    private boolean collapsed;

    /**
     * One reference of an area. Stand-alone it keeps a count and a list of item indexes; backed by
     * a view it reads the view's criterion at fieldIndex.
     */
    private class AreaItem implements IndexedItem
    {
      private int fieldIndex;
      private boolean dataOnly;
      private int resolvedIndex;
      private int type;
      private FilterCriteria node;
      private int count;
      private final ArrayList itemIndexes;
      final AreaBuilder outer;
      final AreaBuilder owner;

      /**
       * The field index: as given when stand-alone, else resolved from the criterion's kind
       * through the table.
       */
      @Override
      public int isPrinted() {
        if (owner.isDetached()) {
          return fieldIndex;
        }
        return resolvedIndex;
      }

      @Override
      public void setIndex(int value) {
        if (owner.isDetached()) {
          count = value;
        }
      }

      @Override
      public int getRank() {
        if (owner.isDetached()) {
          return count;
        }
        return getNode().getCount();
      }

      @Override
      public boolean getWidth() {
        return dataOnly;
      }

      @Override
      public void setFormat(int index) {
        if (owner.isDetached()) {
          itemIndexes.add(new Integer(index));
        }
      }

      /**
       * The index of the m-th item: from the list when stand-alone, with 0 past its end; otherwise
       * from the criterion's item, using a filter item's position when it is one.
       */
      @Override
      public int setWidth(int index) {
        int result = 0;
        if (owner.isDetached()) {
          int size = itemIndexes.size();
          if (size > 0 && index < size) {
            result = (Integer) itemIndexes.get(index);
          }
        } else {
          PivotField4 item = getNode().getItem(index);
          result = item instanceof FilterItem ? ((FilterItem) item).getPosition() : item.getLegacyNewIndex();
        }
        return result;
      }

      @Override
      public int getLevel() {
        return type;
      }

      private FilterCriteria getNode() {
        if (owner.isDetached()) {
          return node;
        }
        return (FilterCriteria) owner.view.getItem(fieldIndex);
      }

      /**
       * When backed, the criterion's negation, order and resolved field replace the given values.
       */
      public AreaItem(int fieldIndex, boolean dataOnly) {
        owner = AreaBuilder.this;
        itemIndexes = new ArrayList<>();
        outer = AreaBuilder.this;
        this.fieldIndex = fieldIndex;
        this.dataOnly = dataOnly;
        if (!AreaBuilder.this.isDetached()) {
          FilterCriteria valueNode = getNode();
          this.dataOnly = valueNode.isNegated();
          type = valueNode.getOrder();
          resolvedIndex = PivotTable2.this.indexOf(valueNode.getKind());
        }
      }
    }

    private boolean assertionsDisabled = true;

    @Override
    public void setIndex(int value) {
      if (isDetached()) {
        offset = value;
      }
    }

    @Override
    public int getLevel() {
      if (isDetached()) {
        return offset;
      }
      return PivotTable2.this.indexOf(view.getTargetRef());
    }

    @Override
    public void setWidth(int value) {
      if (isDetached()) {
        fieldPosition = value;
      }
    }

    @Override
    public int getWidth() {
      if (isDetached()) {
        return fieldPosition;
      }
      return view.getIndex();
    }

    @Override
    public void setLevel(int value) {
      if (isDetached()) {
        type = value;
        return;
      }
      throw new UnsupportedOperationException();
    }

    @Override
    public int getStep() {
      if (isDetached()) {
        return type;
      }
      return view.getAreaType();
    }

    /**
     * When backed, the view stores the negation, so setHidden(true) clears its data-run flag;
     * stand-alone, the value is stored as given and isVisible returns it.
     */
    @Override
    public void setHidden(boolean value) {
      if (isDetached()) {
        dataOnly = value;
      } else {
        view.setDataRun(!value);
      }
    }

    @Override
    public boolean isVisible() {
      if (isDetached()) {
        return dataOnly;
      }
      return view.isDataRun();
    }

    @Override
    public void setLocked(boolean value) {
      if (isDetached()) {
        grandRow = value;
      } else {
        view.setReservedFlag(value);
      }
    }

    @Override
    public boolean isLocked() {
      if (isDetached()) {
        return grandRow;
      }
      return view.isReservedFlag();
    }

    @Override
    public void setHighlighted(boolean value) {
      if (isDetached()) {
        grandCol = value;
      } else {
        view.setUserFlag(value);
      }
    }

    @Override
    public boolean isHighlighted() {
      if (isDetached()) {
        return grandCol;
      }
      return view.isUserFlag();
    }

    @Override
    public void setEnabled(boolean value) {
      if (isDetached()) {
        cacheIndex = value;
      } else {
        view.setNested(value);
      }
    }

    @Override
    public boolean isEnabled() {
      if (isDetached()) {
        return cacheIndex;
      }
      return view.isNested();
    }

    @Override
    public void setSelected(boolean value) {
      if (!assertionsDisabled && value) {
        throw new AssertionError();
      }
    }

    @Override
    public boolean isSelected() {
      return false;
    }

    @Override
    public void setPrinted(boolean value) {
      if (isDetached()) {
        outline = value;
      } else {
        view.setOutline(value);
      }
    }

    @Override
    public boolean isPrinted() {
      if (isDetached()) {
        return outline;
      }
      return view.isOutline();
    }

    @Override
    public void setStyle(CellRange range) {
      if (isDetached()) {
        this.range = range;
      } else if (!assertionsDisabled) {
        throw new AssertionError("not supported for writing at this time");
      }
    }

    @Override
    public void setEditable(boolean collapsed) {
      if (isDetached()) {
        this.collapsed = collapsed;
      }
    }

    @Override
    public boolean isEditable() {
      if (isDetached()) {
        return collapsed;
      }
      return view.enabled;
    }

    @Override
    public void setFormat(int level) {
      if (isDetached()) {
        this.level = level;
      }
    }

    /**
     * When backed, the axis of the view's target field, coded 1, 2, 4 or 8, or 0 without one.
     */
    @Override
    public int getFormat() {
      if (isDetached()) {
        return level;
      }
      return getAreaAxis(view.getTargetRef());
    }

    @Override
    public int getRank() {
      if (isDetached()) {
        return references.size();
      }
      return view.getCount();
    }

    /**
     * With a view, a data node criterion of order 1 is also added to the view. Either way a new
     * reference is kept in the list and returned.
     */
    @Override
    public IndexedItem findItem(int fieldIndex, boolean dataOnly) {
      if (!isDetached()) {
        FilterCriteria fieldNode = new FilterCriteria(view, getDataNode(), dataOnly);
        fieldNode.setOrder(1);
        view.addItem(fieldNode);
      }
      AreaBuilder.AreaItem item = new AreaBuilder.AreaItem(fieldIndex, dataOnly);
      references.add(item);
      return item;
    }

    /**
     * Stand-alone areas return their stored references; backed areas make a fresh reference for
     * index.
     */
    @Override
    public IndexedItem getItemAt(int index) {
      Object ref;
      if (isDetached()) {
        ref = references.get(index);
      } else {
        ref = new AreaBuilder.AreaItem(index, true);
      }
      return (IndexedItem) ref;
    }

    private boolean isDetached() {
      return view == null;
    }

    public AreaBuilder(com.selnotia.ss.pivot.Selection view) {
      references = new ArrayList<>();
      this.view = view;
    }
  }

  /**
   * Maps auto format flags as stored in files to the pivot state and back.
   */
  public class ModeSetter
  {
    /**
     * Bit 0x1000 clear removes the auto format. Otherwise flags with all of 0x15 set give 21, and
     * any other value its low byte plus one. Example: 0x1003 gives 4, and 0x1015 gives 21.
     */
    public void setAutoFormat(int flags)
    {
      int readFlags = flags;
      boolean clear = (readFlags & 0x1000) == 0;
      PivotState state = PivotTable2.this.getPivotState();
      if (clear) {
        state.clearAutoFormat();
      } else if ((readFlags & 0x15) == 21) {
        state.setAutoFormat((short) 21);
      } else {
        state.setAutoFormat((short) ((readFlags & 0xff) + 1));
      }
    }

    /**
     * The stored format minus one, unless the pivot state counts from one; -1 when labels are not
     * merged or a header layout is set. Example: stored 4, not one based, gives 3.
     */
    public int getAutoFormat() {
      if (PivotTable2.this.isMergeLabels() && !PivotTable2.this.getPivotState().hasHeaderLayout()) {
        return PivotTable2.this.getPivotState().getAutoFormat() - (PivotTable2.this.getPivotState().isOneBased() ? 0 : 1);
      }
      return -1;
    }
  }
}
