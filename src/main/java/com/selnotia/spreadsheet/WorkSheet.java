/*
 * Controls one window onto a workbook: it keeps a lazily created WorkbookViewInfo that holds the
 * active sheet and selection, and four SheetPainter objects, one per pane, which lay out and paint
 * cells. The painters are attached to the active sheet again on the next getPainter call whenever
 * useSheetSizes is set. Any work that needs a laid-out painter runs between prepareBlock and
 * releaseBlock, which share one render context counted by lockDepth. Scrolling, pane splitting,
 * column and row autofit, printing and partial repaints all go through these painters. Change
 * notices arrive at markDirtyFlags, which can mirror them into a parent window and collects flags
 * and bounds. The nested SheetHandle exposes the window to the drawing layer and to the copy
 * machinery.
 */
package com.selnotia.spreadsheet;

import com.selnotia.Sheet;
import com.selnotia.view.BaseView;
import com.selnotia.view.ViewState;
import com.selnotia.util.AbstractValue;
import com.selnotia.util.Const;
import com.selnotia.util.CopyUtil;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.EngineContext;
import com.selnotia.util.Mutable;
import com.selnotia.util.NumberFormatCode;
import com.selnotia.util.FormatOptions;
import com.selnotia.util.RefUtil;
import com.selnotia.util.Shared;
import com.selnotia.util.SharedConst;
import com.selnotia.util.TextRunBuilder;
import com.selnotia.util.XlsException;
import com.selnotia.drawing.ChildNode;
import com.selnotia.drawing.DefaultRenderContext;
import com.selnotia.drawing.Drawing;
import com.selnotia.drawing.DrawingHost;
import com.selnotia.drawing.Shape;
import com.selnotia.drawing.ShapeGroup;
import com.selnotia.drawing.ShapeLayer;
import com.selnotia.style.Box;
import com.selnotia.style.DoubleRect;
import com.selnotia.style.FontFormat;
import com.selnotia.style.FormatRuns;
import com.selnotia.style.IndexedPalette;
import com.selnotia.style.IntRect;
import com.selnotia.style.Point;
import com.selnotia.style.RectRegion;
import com.selnotia.style.RenderContext;
import com.selnotia.ss.pivot.PivotRangeRenderer;
import com.selnotia.ss.Workbook;

/**
 * Class to handle a sheet and the controller for
 * the worksheet view
 */
public final class WorkSheet extends BaseView {

  /**
   * Presents the owning WorkSheet as the drawing layer's host and as a shared copy target; most
   * calls just delegate to owner, and copying a handle copies the whole owner.
   */
  private static class SheetHandle extends AbstractValue implements DrawingHost,
          Shared {

    WorkSheet owner;
    /**
     * Key returned by CopyInfo.register; copyShared uses it to find a clone already made in the
     * same copy pass.
     */
    long token;
    /**
     * Stamp of the last copy pass that ran copy, so copyFrom does not copy twice in one pass.
     */
    int copyStamp;

    /**
     * Returns true in every case, so the copy machinery always treats the handle as something to
     * duplicate.
     */
    @Override
    public boolean isCopied(CopyInfo info) {
      return true;
    }

    @Override
    public void linkTo(SharedConst sc, CopyInfo info) {
      token = info.register(this, sc);
    }

    /**
     * Three cases, in order: a clone already registered under token is reused; if the owner is
     * itself being copied, the copied owner's handle is returned so handle and sheet stay paired;
     * otherwise the handle is cloned and registered.
     */
    @Override
    public SharedConst copyShared(CopyInfo info) {
      if (info.contains(token)) // cloned yet?
      {
        return info.get(token, this);
      }
      if (owner.isCopied(info)) {
        return ((WorkSheet) owner.copyShared(info)).getHandle();
      }
      SharedConst sc = (SharedConst) clone(info);
      token = info.register(this, sc);
      return sc;
    }

    @Override
    public Mutable newInstance(CopyInfo copyinfo) {
      // The drawing carries the copy stamp only while the owner is copied, and its old stamp is
      // put back afterwards; the result is the new WorkSheet's handle, not a SheetHandle made
      // here.
      owner.workbook.prepareCopy(copyinfo.getStamp());
      int savedStamp = CopyUtil.swapStamp(owner.drawingObject, copyinfo.getStamp());
      DrawingHost host = ((WorkSheet) owner.newInstance(copyinfo)).getHandle();
      CopyUtil.swapStamp(owner.drawingObject, savedStamp);
      return host;
    }

    @Override
    public void copy(Const src, CopyInfo copyinfo) {
      SheetHandle source = (SheetHandle) src;
      // Same stamp swap as newInstance, but on the source owner's drawing, around copying the
      // source owner into this owner.
      source.owner.workbook.prepareCopy(copyinfo.getStamp());
      int savedStamp = CopyUtil.swapStamp(source.owner.drawingObject, copyinfo.getStamp());
      owner.copy(source.owner, copyinfo);
      copyStamp = copyinfo.getStamp();
      CopyUtil.swapStamp(source.owner.drawingObject, savedStamp);
    }

    @Override
    public void copyFrom(SharedConst c, CopyInfo info) {
      // A handle reached twice in the same pass is copied only the first time, since copy records
      // the pass stamp.
      if (copyStamp != info.getStamp()) {
        copy(c, info);
      }
    }

    @Override
    public com.selnotia.h.Workbook getHost() {
      return owner.getHost();
    }

    @Override
    public IndexedPalette getPalette() {
      return owner.getPalette();
    }

    /**
     * Checks run in a fixed order: more than one selected sheet fails with AccessDenied before the
     * shape guard runs, and sheet protection is tested last, so two selected sheets give
     * AccessDenied even on a protected sheet.
     */
    @Override
    public void checkEdit(Shape shape, short s) throws XlsException {
      if (owner.getViewInfo().countSelectedSheets() > 1) {
        throw new XlsException("AccessDenied");
      }
      owner.getActiveSheet().getShapeGuard().check(shape, s);
      if (!owner.getActiveView().isUnprotected()) {
        throw new XlsException("SheetIsProtected");
      }
    }

    @Override
    public ShapeLayer getLayer(int i) {
      // Uses flags 123, the same as getPainter(int); that value has bits 0x40 and 0x20 set, so
      // panes are updated and the block is prepared when needed.
      return owner.getPainter(i, 123);
    }

    @Override
    public int getZoom() {
      return owner.getZoom();
    }

    @Override
    public boolean isPaneVisible(int i) {
      return owner.isPaneVisible(i);
    }

    /**
     * Picks the node class from the shape's Format type: 5 gives a ChartNode, 20 a DropDownNode,
     * any other value a ShapeNode; the shape must be a Format for the cast.
     */
    @Override
    public ChildNode createNode(Shape shape, com.selnotia.h.Workbook host) {
      switch (((Format) shape).type) {
        default:
          return new ShapeNode(owner, host);

        case 5:
          return new ChartNode(owner, host);

        case 20:
          return new DropDownNode(owner, host);
      }
    }

    @Override
    public boolean hasDrawing() {
      return owner.sheetHasDrawing();
    }

    @Override
    public ShapeGroup getShapeContainer() {
      return owner.getShapeContainer();
    }

    SheetHandle(WorkSheet owner) {
      this.owner = owner;
    }
  }

  /**
   * Replaced by attachSheet and copyState, and set to null by dispose.
   */
  protected Workbook workbook; // handler of the sheet

  /**
   * Created on first use by getViewInfo; attachSheet drops it when the window moves to another
   * workbook, so the next getViewInfo builds one for the new book.
   */
  private WorkbookViewInfo onRefresh;

  /**
   * Pane numbering, as layoutPanes places them: 3 top-left, 1 top-right, 2 bottom-left, 0
   * bottom-right; bit 2 set means the left column of panes, bit 1 set means the top row.
   */
  private SheetPainter blockViews[] = {new SheetPainter(0), new SheetPainter(1), new SheetPainter(2), new SheetPainter(3)};

  private transient Box cellBounds = null;

  /**
   * Scratch rectangle shared by paint and the repaint methods; each use sets it afresh before
   * reading it.
   */
  private transient IntRect sizeRect = null;
  transient RectRegion cellMetricsA = null,
          cellMetricsB = null;

  /**
   * Keeps the pane refresh in markDirtyFlags from running again while it is already running.
   */
  public boolean inRefresh;

  /**
   * Clears dimension, adds every selected sheet through getSheetAt, then adds the active sheet
   * last even when it was already added; how a repeat is treated is up to addSheet.
   */
  Dimension2 fillSelection(Dimension2 dimension) {
    dimension.clear();
    WorkbookViewInfo viewInfo = getViewInfo();
    for (int i = 0; i < workbook.getSheetCount(); i++) {
      if (viewInfo.isSheetSelected(i)) {
        dimension.addSheet(workbook.getSheetAt(i));
      }
    }
    dimension.addSheet(getActiveSheet());
    return dimension;
  }

  /**
   * Creates a Dimension2 on the device when none is given and copies the display options and style
   * set into it before the sheets; unlike fillSelection it does not clear first and reads sheets
   * through getSheet.
   */
  public Dimension2 copySelection(Dimension2 dimension) {
    if (dimension == null) {
      dimension = new Dimension2(getDevice());
    }
    dimension.copy(getDisplayOptions(), workbook.getStyleSet());
    WorkbookViewInfo viewInfo = getViewInfo();
    for (int i = 0; i < workbook.getSheetCount(); i++) {
      if (viewInfo.isSheetSelected(i)) {
        dimension.addSheet(workbook.getSheet(i));
      }
    }
    dimension.addSheet(getActiveSheet());
    return dimension;
  }

  public DisplayOptions getDisplayOptions() {
    return getActiveView().getDisplayOptions();
  }

  /**
   * Restore the headless info
   */
  public void restoreHeadlessInfo() {
    // Does nothing until a view info exists; then each sheet gets its entry from that view as
    // headless info, and the view is registered with the workbook.
    if (onRefresh != null) {
      for (int i = 0; i < workbook.getSheetCount(); i++) {
        SheetImpl sheet = workbook.getSheetAt(i);
        sheet.setHeadlessSheetViewInfo(sheet.findCellEntry(onRefresh));
      }
      workbook.addView(onRefresh);
    }
  }

  public SheetImpl getActiveSheet() {
    return getViewInfo().getActiveSheet();
  }

  public void setActiveSheet(Sheet sheet) {
    // Called only so that onRefresh exists before setActiveSheet is called on it below.
    getViewInfo();
    // Nothing happens when the sheet is already active; otherwise the view records the new sheet
    // number and the whole window is laid out and painted again.
    if (getActiveSheet() != sheet) {
      onRefresh.setActiveSheet(sheet.getSheetNumber());
      layoutDirty = true;
      requestFullRefresh();
    }
  }

  /**
   * invalidateBlocks makes the next getPainter attach the painters again; invalidateLayout also
   * sets heightDirty so the panes are re-split.
   */
  public void requestFullRefresh() {
    fullRefresh = true;
    invalidateBlocks();
    invalidateLayout();
  }

  private void invalidateView() {
    // The second invalidateBlocks, inside requestFullRefresh, does nothing, because the first has
    // already set useSheetSizes.
    invalidateBlocks();
    requestFullRefresh();
  }

  void invalidateBlocks() {
    // The painters are reset only when useSheetSizes goes from false to true; further calls before
    // the next getPainter change nothing.
    if (!useSheetSizes) {
      useSheetSizes = true;
      resetBlocks();
    }
  }

  public WorkbookViewInfo getViewInfo() {
    // Many methods call this only for its side effect: the first call creates the view from the
    // workbook and invalidates the painters so they pick it up.
    if (onRefresh == null) {
      onRefresh = getWorkbook().createView();
      invalidateView();
    }
    return onRefresh;
  }

  public SheetView viewOf(SheetImpl sheet) {
    return sheet.findCellEntry(getViewInfo());
  }

  /**
   * Sets the first sheet tab the window shows, and whether the sheet tabs show (visible not 0).
   */
  public void setSheetTabs(int first, int visible) {
    // The tab visibility is stored on the workbook's showTabs field, while the first tab goes to
    // this window's view info.
    getViewInfo().setTabRatio(first);
    workbook.showTabs = visible != 0;
  }

  public SheetView getActiveView() {
    return getViewInfo().getActiveSheetInfo();
  }

  /**
   * The view and selection of the window's active sheet.
   */
  public SheetInfo getSheetInfo() {
    if (sheetInfo == null) {
      sheetInfo = new SheetInfo(this);
    }
    return sheetInfo;
  }

  private SheetInfo sheetInfo;

  /**
   * Adds the sheets selected in the window to dimension, the active sheet after them; the ranges
   * it holds stay.
   */
  public void fillViewInfo(Dimension2 dimension) {
    // Same loop as fillSelection, but dimension is not cleared first and nothing is returned.
    WorkbookViewInfo viewInfo = getViewInfo();
    for (int i = 0; i < workbook.getSheetCount(); i++) {
      if (viewInfo.isSheetSelected(i)) {
        dimension.addSheet(workbook.getSheetAt(i));
      }
    }
    dimension.addSheet(getActiveSheet());
  }

  /**
   * Sets the panes of the active sheet's view: the panes start at topRow and leftCol, and part at
   * splitRow and splitCol (0 for no part in that direction), where the panes below and right of
   * the part start. With split the panes are split, else frozen.
   */
  public void setDrawRange(int topRow, int leftCol, int splitRow, int splitCol, boolean split) {
    SheetView view = getActiveView();
    // Frozen and split state are set before the panes' start cells, and updateFreeze runs only
    // after all four panes have the same top row and left column, so it sees the final settings.
    view.setFrozen(!split);
    view.setFrozenNoSplit(false);
    view.setSplit(splitRow, splitCol);
    for (int pane = 0; pane < 4; pane++) {
      view.setTopRow(pane, topRow);
      view.setLeftColumn(pane, leftCol);
    }
    view.updateFreeze();
    forceLayout(true);
  }

  public SheetPainter getPainter(int i) {
    return getPainter(i, 123);
  }

  /**
   * Works in three steps chosen by flags: reattach the painters if useSheetSizes is set, update
   * the pane layout for bit 0x40, and prepare this pane's block for bit 0x20. Returns null when
   * there is no active sheet or preparation fails.
   */
  public SheetPainter getPainter(int pane, int flags) {
    if (useSheetSizes) {
      SheetImpl sheet = getActiveSheet();
      if (sheet == null) {
        return null;
      }
      SheetView view = getActiveView();
      for (int i2 = 0; i2 < 4; i2++) {
        SheetPainter painter = blockViews[i2];
        // A painter laid out at a zoom other than the view's makes the cached cell range of the
        // whole sheet, rows 0 to 1048575, get cleared before reattaching.
        if (painter.zoomPercent != 0 && painter.zoomPercent != view.getZoom()) {
          sheet.clearCellRange(0, 1048575);
        }
        painter.attachSheet(sheet, getViewInfo(), this, getHost(), false, false);
      }
      // Left set when there is no active sheet (the early return), so the next call tries again.
      useSheetSizes = false;
    }
    if ((flags & 0x40) != 0) {
      updatePanes();
    }
    SheetPainter painter = blockViews[pane];
    if ((flags & 0x20) != 0) {
      boolean flush = false;
      if ((flags & 8) != 0) {
        getActiveSheet();
      }
      // A block is prepared only when the painter has never been laid out (layoutFlags 0) or
      // reports that these flags need validation; prepareBlock calls getPainter with flags 0, so
      // it does not come back here.
      if (flush || painter.layoutFlags == 0 || painter.needsValidation(flags)) {
        if (!prepareBlock(pane, null, flags)) {
          return null;
        }
        releaseBlock(pane);
      }
    }
    return painter;
  }

  @Override
  public boolean isDefaultView() {
    // True before any view info exists, so a window never asked for its view counts as default.
    return onRefresh == null || onRefresh.isDefault();
  }

  /**
   * Paints the area as paint does, with the context in print mode.
   */
  public void print(RenderContext context, int x, int y, int width, int height) {
    context.setPrintMode(true);
    paint(context, x, y, width, height);
  }

  /**
   * Each pane is prepared with flags 127 whether or not it is visible, and released after every
   * successful prepare; the base view paints last, after all four panes.
   */
  @Override
  public void paint(RenderContext context, int x, int y, int width, int height) {
    for (int pane = 0; pane < 4; pane++) {
      boolean prepared = prepareBlock(pane, context, 127);
      if (prepared && isPaneVisible(pane)) {
        SheetPainter painter = getPainter(pane, 0);
        sizeRect.setBounds(x, y, x + width, y + height);
        // The clip is the requested area, applied only when that area overlaps the pane's visible
        // rectangle.
        if (sizeRect.intersects(painter.visibleRect)) {
          context.setClip(sizeRect);
          painter.paintViewport(x, y, width, height);
          context.restoreClip();
        }
      }
      if (prepared) {
        releaseBlock(pane);
      }
    }
    super.paint(context, x, y, width, height);
  }

  public void invalidateMetrics(boolean z) {
    invalidate();
    // The axes are marked dirty only when z is set and the painters are attached; when
    // useSheetSizes is set they are attached and laid out again anyway.
    if (z && !useSheetSizes) {
      for (int i = 0; i < 4; i++) {
        AxisState rows = blockViews[i].rowAxis;
        blockViews[i].columnAxis.dirty = true;
        rows.dirty = true;
      }
    }
  }

  /**
   * Resets the display options and drops the drawing
   */
  public void clearDrawing() {
    getDisplayOptions().reset();
    // Slot 1 is where getDrawing installs the drawing; with drawingObject null, the next
    // getDrawing creates a new one.
    removeChild(1);
    drawingObject = null;
  }

  int getRowExtent(int pane) {
    // With flags 0, getPainter returns null only when there is no active sheet, and then the
    // extent is 0.
    SheetPainter painter = getPainter(pane, 0);
    return (painter == null) ? 0 : painter.rowAxis.getExtent();
  }

  public void syncScrollPosition() {
    SheetView view = getActiveView();
    // Frozen panes are brought up to date by the view; split panes instead scroll the bottom-right
    // layout of pane 3 to the split column and row, fetched with flags -1 so every flag bit is
    // set.
    if (view.hasPanes()) {
      if (view.isFrozen()) {
        view.updateFreeze();
      } else {
        int column = view.getSplitColumn();
        int row = view.getSplitRow();
        SheetPainter painter = getPainter(3, -1);
        if (column > 0) {
          painter.columnAxis.scrollTo(column, column, true);
          int position = (int) painter.columnAxis.getPosition();
        }
        if (row > 0) {
          painter.rowAxis.scrollTo(row, row, true);
          int position = (int) painter.rowAxis.getPosition();
        }
      }
    }
  }

  /**
   * Brings the scroll state of the active view up to date with the painted rows.
   */
  public void updateScrollBars() {
    getActiveView().updateScroll();
  }

  public void scrollAndSelect(int row, int col, int lastRow, int lastCol, boolean z) {
    SheetView view = getActiveView();
    // beginScroll and endScroll bracket the whole change, so the view sees one scroll rather than
    // separate row and column moves.
    view.beginScroll();
    setTopRow(row);
    setLeftColumn(col);
    // The selection end is never before the new top-left cell: scrollAndSelect(10, 2, 4, 0, z)
    // selects up to (10, 2).
    if (lastRow <= row) {
      lastRow = row;
    }
    if (lastCol <= col) {
      lastCol = col;
    }
    getActiveView().select(lastRow, lastCol, z);
    resetBlocks();
    view.endScroll(true);
  }

  void setActiveCell(int row, int col) throws XlsException {
    getActiveView().getDisplayOptions().setActiveCell(getActiveSheet(), row, col);
  }

  @Override
  public void startBatch() {
    getDevice().startBatch();
  }

  @Override
  public void endBatch() {
    getDevice().endBatch();
  }

  public IndexedPalette createPalette() {
    return new IndexedPalette();
  }

  /**
   * While useSheetSizes is set the painters are stale, so the view's stored value is returned;
   * after that, the painter's laid-out value is used.
   */
  public int getLeftColumn(int pane) {
    return useSheetSizes ? getActiveView().getLeftColumn(pane) : blockViews[pane].getLeftColumn();
  }

  public void setLeftColumn(int value) {
    setLeftColumn(getActiveView().getActivePane(), value);
  }

  /**
   * The view reports whether it changed; the value is then read back from it, so the painters get
   * whatever the view kept.
   */
  public void setLeftColumn(int pane, int value) {
    boolean changed = getActiveView().setLeftColumn(pane, value);
    if (changed) {
      value = getActiveView().getLeftColumn(pane);
    }
    if (!useSheetSizes) {
      // Only panes on the same side of the column split move together: bit 2 must match, so pane 3
      // moves panes 2 and 3. A painter is also reset when any column axis reports a change.
      for (int i2 = 0; i2 < 4; i2++) {
        if ((i2 & 2) == (pane & 2)
                && (blockViews[i2].getLeftColumn() != value || columnsChanged())) {
          blockViews[i2].columnAxis.locked = false;
          blockViews[i2].columnAxis.setStart(value);
          changed = true;
        }
      }
    }
    if (changed) {
      resetBlocks();
    }
    getActiveView().updateScroll();
  }

  public int getTopRow(int pane) {
    return useSheetSizes ? getActiveView().getTopRow(pane) : blockViews[pane].getTopRow();
  }

  public void setTopRow(int value) {
    setTopRow(getActiveView().getActivePane(), value);
  }

  /**
   * Same as setLeftColumn, but rows: panes with the same bit 1 move together, so pane 3 moves
   * panes 1 and 3.
   */
  public void setTopRow(int pane, int value) {
    boolean changed = getActiveView().setTopRow(pane, value);
    if (changed) {
      value = getActiveView().getTopRow(pane);
    }
    if (!useSheetSizes) {
      for (int i2 = 0; i2 < 4; i2++) {
        if ((i2 & 1) == (pane & 1)
                && (blockViews[i2].getTopRow() != value || rowsChanged())) {
          blockViews[i2].rowAxis.locked = false;
          blockViews[i2].rowAxis.setStart(value);
          changed = true;
        }
      }
    }
    if (changed) {
      resetBlocks();
    }
    getActiveView().updateScroll();
  }
  /**
   * Number of prepareBlock calls not yet matched by releaseBlock.
   */
  private int lockDepth;
  /**
   * Render context bound by the outermost prepareBlock; the autofit methods test it for null to
   * know whether they must prepare a block themselves.
   */
  private RenderContext drawer;
  /**
   * True when drawer came from getRenderContext and so must be handed back through
   * releaseRenderContext.
   */
  private boolean drawerOwned;

  /**
   * Re-entrant: lockDepth counts nested calls, and only the outermost one lays the painter out.
   * Every true return must be matched by exactly one releaseBlock(pane). A false return has
   * already undone its own increment. A view that is not shown is laid out off screen, on the
   * fallback render context.
   */
  boolean prepareBlock(int pane, RenderContext context, int flags) {
    // The count goes up before any work, so a prepareBlock reached while this one is binding sees
    // a depth above 1 and skips the layout.
    lockDepth++;
    SheetPainter painter;
    if ((painter = getPainter(pane, 0)) != null) {
      // only the outermost call attaches a render context
      if (lockDepth == 1) {
        // Without a given context the window's own context is used and marked owned; if there is
        // none, a DefaultRenderContext on the device is made and never handed back.
        if (context == null) {
          context = getRenderContext();
          if (context != null) {
            drawerOwned = true;
          } else {
            context = new DefaultRenderContext(getDevice());
          }
        }
        try {
          painter.bindGraphics(context);
        } catch (Throwable e) {
          // When binding fails, an owned context is handed back and the increment undone before
          // returning false, so the caller must not call releaseBlock.
          if (drawerOwned) {
            releaseRenderContext(context);
            drawerOwned = false;
          }
          lockDepth--;
          return false;
        }
        // drawer is set only after a successful bind, so a failed prepare leaves it null.
        drawer = context;
        try {
          // Bit 16 validates the window first; the painter is fetched and bound again after that,
          // so the context sits on whatever getPainter returns after validation.
          if ((flags & 16) != 0) {
            validate();
          }
          if ((flags & 8) != 0) {
            getActiveSheet();
          }
          SheetPainter current = getPainter(pane, 0);
          current.bindGraphics(context);
          current.isOverlayActive(flags);
        } catch (Throwable e) {
          // releaseBlock undoes the increment, detaches the painter and hands back an owned
          // context, which is why this false return needs no release from the caller.
          releaseBlock(pane);
          return false;
        }
      }
      if (painter.buffer == null) {
        int i2 = 0;
      }
      return true;
    }
    // No painter means no active sheet; the increment is undone here.
    lockDepth--;
    return false;
  }

  /**
   * Nested releases only count down; the last one detaches the painter of the pane it is given,
   * hands back an owned context and clears drawer.
   */
  void releaseBlock(int pane) {
    if (--lockDepth == 0) {
      getPainter(pane, 0).detachGraphics();
      if (drawerOwned) {
        releaseRenderContext(drawer);
        drawerOwned = false;
      }
      drawer = null;
    }
  }

  /**
   * Fits column widths through autoFitRowsIn with blanks measured; returns true whenever it
   * returns normally.
   */
  public boolean autoFitSheet(Sheet sheet, int firstRow, int firstCol, int lastRow, int lastCol, boolean z) throws XlsException {
    autoFitRowsIn((SheetImpl) sheet, firstRow, firstCol, lastRow, lastCol, z, false);
    return true;
  }

  public void autoFitRowRange(int firstRow, int firstCol, int lastRow, int lastCol, boolean z) throws XlsException {
    autoFitRowsIn(getActiveSheet(), firstRow, firstCol, lastRow, lastCol, z, false);
  }
  /**
   * Copied across in copyState.
   */
  transient boolean flag;

  /**
   * Fits column widths. Each column in firstCol..lastCol gets the width of its widest measured
   * cell plus padding, stored through sheet.columns. With z, the range is first reset to the
   * default width, and that counts as a change. With skipBlanks, blank cells are skipped. Measuring only
   * happens when the range covers rows 0 through 0x000fffff.
   */
  public void autoFitRowsIn(SheetImpl sheet, int firstRow, int firstCol, int lastRow, int lastCol, boolean z, boolean skipBlanks) throws XlsException {
    // Ensures view info exists, so viewOf can find this sheet's view.
    getViewInfo();
    SheetView view = viewOf(sheet);
    boolean acquired = false;
    // A block is prepared with flags 8 only when no render context is bound yet; the finally below
    // releases it only in that case.
    if (drawer == null) {
      if (!prepareBlock(view.getActivePane(), null, 8)) {
        return;
      }
      acquired = true;
    }
    try {
      Workbook book = sheet.workbook;
      EngineContext context = book.getContext();
      book.setBusy(true);
      boolean changed = z;
      // Column and row sizes come from the painter of the active pane of this sheet's view in this
      // window.
      ColumnMetrics columnMetrics = blockViews[view.getActivePane()].columnMetrics;
      ColumnMetrics rowMetrics = blockViews[view.getActivePane()].rowMetrics;
      int zoom = view.getZoom();
      int dpi = drawer.getResolution();
      int startCol = firstCol;
      // Every path leaves through the finally below, which calls endResize with the same
      // arguments.
      sheet.beginResize(false, true, 0, startCol);
      try {
        int baseCol = firstCol;
        // Widths are read before z resets the range, so each cell is measured against its column's
        // old width; firstCol 2 and lastCol 4 give three entries, widths[0] being column 2.
        int widths[] = new int[lastCol - firstCol + 1];
        for (int k = 0; k < widths.length; k++) {
          widths[k] = columnMetrics.getSize(firstCol + k);
        }

        if (z) {
          sheet.colInfo.setSize(firstCol, lastCol, sheet.colInfo.getDefaultSize(), true, false);
        }
        // column widths are kept in 1/256 of a character
        int charWidth = columnMetrics.charWidth;
        IntRect rect = null;
        CellData format = null;
        Object o = null;
        NumberFormatCode numberFormat = null;
        FormatRuns runs = null;
        TextRunBuilder text = new TextRunBuilder();
        // Padding of 182 in 1/256 of a character; with exactWidths it is turned into device units,
        // for example charWidth 7 and zoom 100 give 182 * 7 * 100 / 25600, about 4.98, before
        // scaleWidth.
        double padding = 182D;
        if (book.exactWidths) {
          padding = drawer.scaleWidth(padding * (double) charWidth * 100D / (256D * (double) zoom));
        }
        for (; firstCol <= lastCol; firstCol++) {
          CellRecordIterator cells = new CellRecordIterator(sheet, firstRow, firstCol, lastRow, firstCol);
          // Cells are measured only when this holds and the column has a cell; for any narrower
          // row range the column is left as it is.
          boolean wholeColumn = firstRow == 0 && lastRow == 0x000fffff;
          boolean hasCells = cells.first();
          if (wholeColumn && hasCells) {
            int width = -1;
            // The first pass has wholeColumn true: it measures nothing (text cleared, formatted
            // false) but loads the first non-blank cell's font, then clears wholeColumn and
            // restarts with cells.first(); the second pass measures each cell.
            while (true) {
              if (skipBlanks && !cells.current.isNotEmpty()) {
                if (cells.next()) {
                  continue;
                }
              } else {
                CellData cellFormat = cells.current.getFormat();
                int rowHeight = rowMetrics.getSize(cells.getRow());
                int colWidth = widths[firstCol - baseCol];
                // Cells in a merge spanning more than one column, and cells in rows of zero
                // height, are skipped.
                int mergedWide = cellFormat.isMerged() && sheet.getMergedCell(cells.getRow(), firstCol).getColumnCount() > 1 ? 1 : 0;
                if (rowHeight > 0 && mergedWide == 0) {
                  // Font and number format are loaded only when the format object changes, so a
                  // run of cells sharing one format sets the font once.
                  if (cellFormat != format) {
                    format = cellFormat;
                    numberFormat = cellFormat.getNumberFormat();
                    FontFormat font = cellFormat.getFont();
                    drawer.setFont(font, zoom, dpi);
                  }
                  runs = !wholeColumn ? cells.current.getRuns() : null;
                  boolean formatted = false;
                  short rotation = format.getRotation();
                  if (wholeColumn) {
                    rotation = 0;
                    text.clear();
                  } else if (!cells.current.isEmpty()) {
                    // Empty cells are never rendered, so formatted stays false and they do not
                    // widen the column.
                    formatted = numberFormat.renderTo(context, cells.current, text);
                  }
                  if (formatted) {
                    int extra = 0;
                    if (!wholeColumn) {
                      // A hidden formula cell is measured as empty text while formulas are not
                      // shown.
                      if (cells.current.isFormula() && !view.isShowFormulas() && cells.current.isHidden()) {
                        text.clear();
                      }
                      // Extra width per run font is added only for unrotated cells without rich
                      // text runs.
                      if (rotation == 0 && runs == null) {
                        for (int k = 0; k < text.runCount; k++) {
                          extra += drawer.getExtraWidth(text.runs[k].font);
                        }

                      }
                    }
                    if (rect == null) {
                      rect = new IntRect();
                    }
                    // The text is measured in a box as wide as the column's old width minus three
                    // cell margins and one pixel shorter than the row.
                    rect.setBounds(0, 0, colWidth - 3 * drawer.getCellMargin(), rowHeight - 1);
                    // Unrotated text uses flag 32768, rotated text 4096 plus the rotation bits;
                    // 256 is added for text that wraps, for text where indexOf(0) finds a match,
                    // and for horizontal alignment 5.
                    long flags = rotation == 0 ? 32768L : 4096L | RenderContext.rotationFlags(rotation);
                    if ((wholeColumn || cells.current.isText()) && (format.isWrap() || text.indexOf(0) >= 0 || format.getHorizontalAlignment() == 5)) {
                      flags |= 256L;
                    }
                    drawer.measure(text, rect, flags, runs);
                    // Measured right edge plus the drawer's padding plus any run extra, in pixels.
                    int textWidth = extra + (rect.right + drawer.getPadding());
                    // A Format object at the cell adds its width in twips turned into pixels, for
                    // example 1440 twips at 96 dpi adds 96.
                    Format shape = sheet.getFormatAt(cells.getRow(), cells.getColumn());
                    if (shape != null) {
                      textWidth += (int) ((double) shape.getWidthTwips() * drawer.getResolution() / 1440D + 0.5D);
                    }
                    // A drop-down adds 85.5 twips, about 6 pixels at 96 dpi (85.5 * 96 / 1440 =
                    // 5.7, rounded).
                    if (sheet.hasDropDown(cells.getRow(), cells.getColumn())) {
                      textWidth += (int) (85.5D * drawer.getResolution() / 1440D + 0.5D);
                    }
                    int newWidth;
                    // With exactWidths the width goes to twips at the device resolution and is
                    // then taken back to zoom 100: 96 px at 96 dpi is 1440, and at zoom 200 that
                    // becomes 720. Otherwise it goes to 1/256 of a character: 70 px with charWidth
                    // 7 gives 2560.
                    if (book.exactWidths) {
                      newWidth = textWidth * 1440 / drawer.getDeviceResolution();
                      if (zoom != 100) {
                        newWidth = (int) (100D * (double) newWidth / (double) zoom + 0.5D);
                      }
                    } else {
                      newWidth = (int) ((double) textWidth * 256D / (double) charWidth + 0.5D);
                    }
                    // Capped at 0xff00, which is 255 characters in 1/256 units.
                    if (newWidth > 0xff00) {
                      newWidth = 0xff00;
                    }
                    if (width == -1 || newWidth > width) {
                      width = newWidth;
                    }
                  }
                }
                if (wholeColumn) {
                  wholeColumn = false;
                  if (cells.first()) {
                    continue;
                  }
                } else if (cells.next()) {
                  continue;
                }
              }
              // A column is written only when at least one cell was measured; its width is the
              // widest result plus padding, rounded.
              if (width != -1) {
                changed = true;
                sheet.colInfo.setSize(firstCol, firstCol, (int) ((double) width + padding + 0.5D), false, false);
              }
              break;
            }
          }
        }

      } finally {
        // changed starts as z, so a reset with no measured cells still flags the whole sheet (rows
        // to 0x000fffff, columns to 0x00003fff) and clears the cached cell range.
        sheet.endResize(false, true, 0, startCol);
        if (changed) {
          book.applyFlags(64, 8, sheet.getSheetNumber(), 0, 0, sheet.getSheetNumber(), 0x000fffff, 0x00003fff);
          sheet.clearCellRange(0, 0x000fffff);
        }
      }
    } catch (Exception e) {
      // Any exception, including an XlsException thrown inside, leaves wrapped in a new
      // XlsException.
      throw new XlsException(e);
    } finally {
      if (acquired) {
        releaseBlock(view.getActivePane());
      }
    }
  }

  /**
   * Fixed density used by autoFitColumnsIn to turn measured row heights from pixels into twips,
   * whatever the drawer's resolution.
   */
  int getScreenDpi() {
    return 96;
  }

  /**
   * Fits row heights on the active sheet through autoFitColumnsIn, keeping the caller's
   * customRows.
   */
  public void autoFitRowsOn(int firstRow, int firstCol, int lastRow, int lastCol, boolean z, boolean customRows) throws XlsException {
    autoFitColumnsIn(getActiveSheet(), firstRow, firstCol, lastRow, lastCol, z, customRows);
  }

  /**
   * Fits row heights with customRows false; returns true whenever it returns normally.
   */
  public boolean autoFitColumnsSheet(Sheet sheet, int firstRow, int firstCol, int lastRow, int lastCol, boolean z) throws XlsException {
    autoFitColumnsIn((SheetImpl) sheet, firstRow, firstCol, lastRow, lastCol, z, false);
    return true;
  }

  /**
   * Fits row heights. Each visible row in firstRow..lastRow whose customHeight equals customRows gets the
   * height of its tallest cell, in twips. Other rows keep their height. Runs of rows with the same
   * result are written with one setSize call.
   */
  public void autoFitColumnsIn(SheetImpl sheet, int firstRow, int firstCol, int lastRow, int lastCol, boolean z, boolean customRows) throws XlsException {
    // The active pane comes from the sheet's default view, while the zoom below comes from this
    // window's active view.
    SheetView view = sheet.getDefaultView();
    boolean acquired = false;
    if (drawer == null) {
      if (!prepareBlock(view.getActivePane(), null, 0)) {
        return;
      }
      acquired = true;
    }
    ColumnMetrics columnMetrics = blockViews[view.getActivePane()].columnMetrics;
    int startRow = firstRow;
    sheet.beginResize(true, false, startRow, 0);
    try {

    Workbook book = sheet.workbook;
    IntRect rect = null;
    int zoom = getActiveView().getZoom();
    boolean changed = false;
    int defaultHeight = sheet.rowInfo.getDefaultSize();
    int maxFontHeight = 0;
    int dpi = drawer.getResolution();
    // colInfo.get returns a run of columns, and the loop jumps past it, so each run's font is
    // loaded once; the tallest font height across the range is kept.
    for (int col = firstCol; col <= lastCol; ) {
      RowInfo columnInfo = sheet.colInfo.get(col);
      FontFormat font = columnInfo.getFormat().getFont();
      drawer.setFont(font, zoom, dpi);
      int fontHeight = drawer.getFontHeight();
      if (fontHeight > maxFontHeight) {
        maxFontHeight = fontHeight;
      }
      col = columnInfo.getLast() + 1;
    }

    // smallest height that fits the largest column font, in twips
    int minHeight = (((maxFontHeight + 1) * 1440 + (dpi / 2)) / dpi * 100 + zoom / 2) / zoom;
    FontFormat currentFont = null;
    CellData format = null;
    NumberFormatCode numberFormat = null;
    TextRunBuilder text = new TextRunBuilder();
    int rangeStart = firstRow;
    int pendingHeight = -1;

    // Rows past the last used row have no cells, so the loop below can skip through them run by
    // run.
    int lastUsedRow = sheet.getLastRow();
    if (lastUsedRow > lastRow) {
      lastUsedRow = lastRow;
    }
    while (firstRow <= lastRow) {
      int height = 0;
      RowInfo row = sheet.rowInfo.get(firstRow);
      CellRow cellRow = null;
      compute:
      {
        // Hidden rows keep height 0 and are never written, since starting a batch below needs a
        // visible row.
        if (!row.hidden) {
          // Rows whose customHeight does not match customRows are not measured; their current
          // height is used, which keeps them out of any batch.
          if (customRows == row.customHeight) {
            cellRow = sheet.getRow(firstRow);
            // Cells are scanned right to left, starting from the row's last cell clamped to
            // lastCol; -1 for a row without cells ends the scan at once.
            int col = cellRow == null ? -1 : cellRow.getLastIndex();
            if (col > lastCol) {
              col = lastCol;
            }
            CellData cellFormat = row.getFormat();
            int colWidth = columnMetrics.getDefaultSize();

            CellRecord cell = null;
            // The first pass has cell null and measures the row format's font alone, so every row
            // is at least one font line tall; later passes take each non-null cell to the left.
            while (true) {
              if (cellFormat != format) {
                format = cellFormat;
                numberFormat = format.styleRef;
                FontFormat font = format.font;
                if (font != currentFont) {
                  RenderContext context = drawer;
                  currentFont = font;
                  context.setFont(font, zoom, dpi);
                }
              }
              CellRange2 merged = null;

              // A merged cell counts only when its merge is a single row and starts at this
              // column; col + 1 is the cell's column because col was decremented after reading it.
              if (colWidth > 0 && (!format.merged || ((merged = sheet.getMergedCell(firstRow, col + 1)).getRowCount() == 1
                      && merged.getFirstColumn() == col + 1))) {
                // Only wrapped, rotated or rich text is measured; other cells count as one line of
                // their font plus 1.
                int cellHeight = drawer.getFontHeight() + 1;
                if (cell != null) {
                  FormatRuns runs = cell.getRuns();
                  short rotation = format.rotation;
                  boolean wrap = cell.isText() && (format.wrapText || cell.text.indexOf(0) >= 0
                          || format.getHorizontalAlignment() == 5);
                  if (wrap || rotation != 0
                          || runs != null) {
                    if (numberFormat.renderTo(book.getContext(), cell, text)) {
                      if (rect == null) {
                        rect = new IntRect();
                      }
                      // The box is the column width minus 4; alignment 1 with an indent moves the
                      // left edge by the indent width times the indent level.
                      rect.setBounds(0, 0, colWidth - 4, 0);
                      if (format.getHorizontalAlignment() == 1
                              && format.getIndent() != 0) {
                        rect.left += (drawer.getIndentWidth()
                                * format.getIndent());
                      }
                      // A merged cell spreads across the widths of all columns after the first in
                      // its merge.
                      if (format.merged) // add the widths of the merged columns
                      {
                        for (int mergedCol = merged.getFirstColumn() + 1; mergedCol <= merged.getLastColumn(); mergedCol++) {
                          rect.right += columnMetrics.getSize(mergedCol);
                        }
                      }
                      // Alignment 6 with wrapping spreads the text across the following cells of
                      // the row that are empty or absent and also have alignment 6, up to column
                      // 0x3fff.
                      if (format.getHorizontalAlignment() == 6
                              && format.wrapText) {
                        int spanStart = col + 1, spanEnd;
                        for (spanEnd = col + 1; spanEnd < 0x3fff; spanEnd++) {
                          CellRecord next = sheet.getCell(firstRow, spanEnd + 1);
                          if ((next != null && !next.isEmpty())
                                  || (next == null
                                  ? sheet.getTmpFormat(firstRow, spanEnd + 1, 1)
                                  : next.format).getHorizontalAlignment() != 6) {
                            break;
                          }
                        }

                        if (spanEnd > spanStart) {
                          int spanCol = spanStart;
                          while (++spanCol <= spanEnd) {
                            rect.right += columnMetrics.getSize(spanCol);
                          }
                        }
                      }
                      // A box of zero or negative width is not measured and the one-line height
                      // stands.
                      if (rect.right > 0) {
                        long flags = 16384L;
                        if (wrap) {
                          flags |= 256L;
                        }
                        if (rotation != 0) {
                          flags |= RenderContext.rotationFlags(rotation);
                        }
                        drawer.measure(text, rect, flags, runs);
                        if (rect.bottom + 1 > cellHeight) {
                          cellHeight = rect.bottom
                                  + 1;
                        }
                      }
                    }
                  }
                }
                if (cellHeight > height) {
                  height = cellHeight;
                }
              }
              // Finds the next non-null cell to the left; once col falls below firstCol, the row's
              // height is finished and the labeled block is left.
              do {
                if (col < firstCol) {
                  // Capped at 28800 px, turned into twips at 96 dpi and taken back to zoom 100: 20
                  // px gives (28800 + 48) / 96 = 300 twips, and at zoom 150 that becomes 200.
                  if (height > 28800) {
                    height = 28800;
                  }
                  height = (height * 1440 + getScreenDpi() / 2) / getScreenDpi();
                  if (zoom != 100) {
                    height = (int) (height * 100.0 / zoom + 0.5);
                  }
                  // Never below the height that fits the largest column font; with z, never below
                  // the sheet's default height either.
                  if (height < minHeight) {
                    height = minHeight;
                  }
                  if (z && height < defaultHeight) {
                    height = defaultHeight;
                  }
                  break compute;
                }
              } while ((cell = cellRow.cells[col--]) == null);
              // col was decremented when the cell was read, so col + 1 is that cell's column.
              cellFormat = cell.getFormat();
              colWidth = columnMetrics.getSize(col + 1);
            }
          } else {
            height = row.getHeight();
          }
        }
      }
      boolean skipped = false;
      // Rows that fit the same height are batched: when the height changes, the pending run ends
      // at the previous row. Example: rows 3 and 4 fit 300 and row 5 fits 255 gives setSize(3, 4,
      // 300, ...).
      if (pendingHeight != height) {
        if (pendingHeight != -1) {
          sheet.rowInfo.setSize(rangeStart, firstRow - 1, pendingHeight, sheet.rowInfo.customDefault && customRows, customRows);
          pendingHeight = -1;
        }
        // A new batch starts only for a visible row whose height would actually change, so rows
        // already at their fitted height start nothing.
        if (!row.hidden
                && height != sheet.getRowHeight(firstRow)) {
          changed = true;
          pendingHeight = height;
          rangeStart = firstRow;
        }
        // For a row without cells, firstRow moves on through its RowInfo run while the next row
        // has no cells either. It jumps to the end of the run when past the last used row or when
        // customHeight differs from customRows. skipped then prevents the extra increment.
        if (cellRow == null) {
          int last = row.getLast();
          if (customRows != row.customHeight) {
            firstRow = last;
          }
          while (firstRow < last) {
            if (firstRow > lastUsedRow) {
              firstRow = last;
            } else if (sheet.getRow(firstRow + 1) != null) {
              break;
            }
            firstRow++;
            skipped = true;
          }
        }
      } else if (firstRow > lastUsedRow) {
        firstRow = row.getLast();
      }
      if (!skipped) {
        firstRow++;
      }
    }

    // The loop left firstRow one past the last row handled, so it is stepped back and clamped to
    // lastRow. With customRows, a trailing run without a custom height is left out of the final batch.
    if (pendingHeight != -1) {
      if (--firstRow > lastRow) {
        firstRow = lastRow;
      }

      if (customRows) {
        RowInfo lastInfo = sheet.rowInfo.get(firstRow);
        if (!lastInfo.customHeight) {
          firstRow = lastInfo.getFirst() - 1;
        }
      }
      sheet.rowInfo.setSize(rangeStart, firstRow, pendingHeight, sheet.rowInfo.customDefault && customRows, customRows);
    }
    // Column fitting uses applyFlags(64, 8, ...) over the same whole-sheet range.
    if (changed) {
      book.applyFlags(32, 4, sheet.getSheetNumber(), 0, 0, sheet.getSheetNumber(), 0x000fffff, 0x00003fff);
    }
    } finally {
    sheet.endResize(true, false, startRow, 0);
    if (acquired) {
      releaseBlock(view.getActivePane());
    }
    }
  }

  /**
   * The window's bounds are written into markRowsDirty before the drawing and view info are made
   * sure of, and the panes are split again last, from those bounds.
   */
  @Override
  public void layout() {
    updateBounds(markRowsDirty);
    createDrawingIfNeeded();
    getViewInfo();
    boolean flag = markRowsDirty.width > 0 && markRowsDirty.height > 0;
    boolean flag1 = false;
    super.updateBounds(markRowsDirty);
    updatePanes();
  }

  /**
   * axesChanged is read before the layout, and its result becomes the new heightDirty, so a layout
   * that started while an axis reported a change runs again on the next call.
   */
  private void updatePanes() {
    if (heightDirty) {
      boolean changed = axesChanged();
      layoutPanes();
      heightDirty = changed;
    }
  }

  /**
   * Only for a view with panes: pane 3 is checked first, pane 1 with a column split, pane 2 with a
   * row split, pane 0 with both; checking stops at the first change.
   */
  private boolean axesChanged() {
    boolean flag = false;
    SheetView view = getActiveView();
    if (view.hasPanes()) {
      SheetPainter painter = getPainter(3, 0);
      flag = painter.rowAxis.isChanged() || painter.columnAxis.isChanged();
      if (!flag && view.hasColumnSplit()) {
        painter = getPainter(1, 0);
        flag = painter.columnAxis.isChanged() || painter.rowAxis.isChanged();
      }
      if (!flag && view.hasRowSplit()) {
        painter = getPainter(2, 0);
        flag = painter.columnAxis.isChanged() || painter.rowAxis.isChanged();
      }
      if (!flag && view.hasColumnSplit() && view.hasRowSplit()) {
        painter = getPainter(0, 0);
        flag = painter.columnAxis.isChanged() || painter.rowAxis.isChanged();
      }
    }
    return flag;
  }

  private void layoutPanes() {
    SheetView view = getActiveView();
    Point split = new Point();
    // The view's split point is moved by the view's left and top offsets.
    if (view.hasPanes()) {
      split = view.getSplitPoint();
      if (split.x > 0) {
        split.x += view.getLeftOffset();
      }
      if (split.y > 0) {
        split.y += view.getTopOffset();
      }
    }
    int i = 7;
    if (view.hasPanes()) {
      // With panes, pane 3 is first laid out over the whole area and its axes are scrolled to the
      // split, so the split moves to the pixel position where the axis landed.
      SheetPainter painter = getPainter(3, 59);
      painter.applyDisplayArea(markRowsDirty);
      painter.columnAxis.reset();
      painter.rowAxis.reset();
      if (split.x > 0) {
        painter.columnAxis.rewind();
        painter.columnAxis.scrollTo(split.x, split.x, true);
        split.x = (int) painter.columnAxis.getPosition();
      }
      if (split.y > 0) {
        painter.rowAxis.rewind();
        painter.rowAxis.scrollTo(split.y, split.y, true);
        split.y = (int) painter.rowAxis.getPosition();
      }
      i = 0;
    }
    // Left panes 2 and 3 run from the area's left edge to split.x, right panes 0 and 1 from
    // split.x + i to the right edge; top panes 1 and 3 end at split.y. Example: origin 0, width
    // 800, split.x 200 gives left width 200 and right width 600.
    if (split.x > 0) {
      if (split.y > 0) {
        cellRects[2].originX = cellRects[3].originX = markRowsDirty.originX;
        cellRects[2].width = cellRects[3].width = split.x - markRowsDirty.originX;
        cellRects[0].originX = cellRects[1].originX = split.x + i;
        cellRects[0].width = cellRects[1].width = markRowsDirty.getRight() - split.x - i;
        cellRects[1].originY = cellRects[3].originY = markRowsDirty.originY;
        cellRects[1].height = cellRects[3].height = split.y - markRowsDirty.originY;
        cellRects[0].originY = cellRects[2].originY = split.y + i;
        cellRects[0].height = cellRects[2].height = markRowsDirty.getBottom() - split.y - i;
      } else {
        cellRects[3].originX = markRowsDirty.originX;
        cellRects[3].width = split.x - markRowsDirty.originX;
        cellRects[1].originX = split.x + i;
        cellRects[1].width = markRowsDirty.getRight() - split.x - i;
        cellRects[1].originY = cellRects[3].originY = markRowsDirty.originY;
        cellRects[1].height = cellRects[3].height = markRowsDirty.height;
        cellRects[0].clear();
        cellRects[2].clear();
      }
    } else if (split.y > 0) {
      cellRects[2].originX = cellRects[3].originX = markRowsDirty.originX;
      cellRects[2].width = cellRects[3].width = markRowsDirty.width;
      cellRects[3].originY = markRowsDirty.originY;
      cellRects[3].height = split.y - markRowsDirty.originY;
      cellRects[2].originY = split.y + i;
      cellRects[2].height = markRowsDirty.getBottom() - split.y - i;
      cellRects[0].clear();
      cellRects[1].clear();
    } else {
      // Without a split, pane 3 fills the whole area and the other three are cleared.
      cellRects[3].assignFrom(markRowsDirty);
      for (int i1 = 0; i1 < 3; i1++) {
        cellRects[i1].clear();
      }
    }

    // Each painter gets its rectangle; a null painter, when there is no active sheet, is skipped.
    for (int i1 = 0; i1 < 4; i1++) {
      SheetPainter painter = getPainter(i1, 0);
      if (painter != null) {
        painter.applyDisplayArea(cellRects[i1]);
      }
    }
  }

  /**
   * invalidateLayout sets heightDirty, so the next updatePanes splits the panes again after the
   * painters are reset.
   */
  public void resetBlocks() {
    refreshViews();
    invalidateLayout();
    for (int i = 0; i < 4; i++) {
      blockViews[i].reset();
    }
    invalidate();
    invalidateBounds(markRowsDirty);
  }

  public void refreshViews() {
  }

  /**
   * repaintAll forces true; otherwise any pane with a dirty painter does.
   */
  boolean needsRepaint() {
    return repaintAll
            || blockViews[0].isDirty()
            || blockViews[1].isDirty()
            || blockViews[2].isDirty()
            || blockViews[3].isDirty();
  }

  boolean rowsChanged() {
    return repaintAll
            || blockViews[0].rowAxis.isChanged()
            || blockViews[1].rowAxis.isChanged()
            || blockViews[2].rowAxis.isChanged()
            || blockViews[3].rowAxis.isChanged();
  }

  boolean columnsChanged() {
    return repaintAll
            || blockViews[0].columnAxis.isChanged()
            || blockViews[1].columnAxis.isChanged()
            || blockViews[2].columnAxis.isChanged()
            || blockViews[3].columnAxis.isChanged();
  }

  public int getActivePane() {
    return getActiveView().getActivePane();
  }

  public int getActiveRow() {
    return getActiveView().getDisplayOptions().getActiveCell().getRow();
  }

  public int getActiveColumn() {
    return getActiveView().getDisplayOptions().getActiveCell().getColumn();
  }

  /**
   * The range is read relative to the active sheet and active cell.
   */
  public RangeSet parseRange(String s, FormatOptions context) throws XlsException {
    return workbook.parseRange(s, getActiveSheet().getSheetNumber(), getActiveRow(), getActiveColumn(), context);
  }

  /**
   * Returns a painter only when the window is showing, the painters are attached and nothing is
   * dirty; a showing window otherwise gets a full repaint scheduled, and callers skip their
   * partial repaint on null.
   */
  SheetPainter getValidPainter(int pane) {
    if (isShowing()) {
      if (!useSheetSizes && !needsRepaint()) {
        return getPainter(pane, 0);
      }
      scheduleRepaint();
    }
    return null;
  }

  public final int getRangeRect(
          int row,
          int col,
          int lastRow,
          int lastCol,
          IntRect rect) {
    return getRangeRect(getActiveView().getActivePane(), row, col, lastRow, lastCol, rect);
  }

  public int getRangeRect(
          int pane,
          int row,
          int col,
          int lastRow,
          int lastCol,
          IntRect rect) {
    // Prepared with flags 123 and released right after the layout.
    if (!prepareBlock(pane, null, 123)) {
      throw new InternalError();
    }
    int result = blockViews[pane].layoutRect(row, col, lastRow, lastCol, rect, true, true);
    releaseBlock(pane);
    return result;
  }

  public int getRangeRect(double left,
          double top,
          double right,
          double bottom,
          IntRect rect) throws XlsException {
    int pane = getActiveView().getActivePane();
    // throwSXException is called with code 1 when the block cannot be prepared.
    if (!prepareBlock(pane, null, 123)) {
      throwSXException((short) 1);
    }
    DoubleRect range = new DoubleRect();
    range.setBounds(left, top, right, bottom);
    int result = blockViews[pane].getRangeRect(range, rect);
    releaseBlock(pane);
    return result;
  }

  /**
   * count 0 means up to the axis's maxIndex; the end is set before the start, and the result tells
   * whether the whole range fits. Example: start 5, count 10 gives end 14, which fits when
   * lastVisible is at least 14.
   */
  boolean fitAxis(AxisState axis, int start, int count) {
    int end = count == 0 ? axis.maxIndex : start + count - 1;
    axis.setEnd(end);
    axis.setStart(start);
    axis.fit();
    return count == 0 || axis.lastVisible >= end;
  }

  /**
   * rowCount and colCount go both ways: in, the number of rows and columns wanted, where 0 means
   * up to the end; out, how many the page shows.
   */
  public void printRange(RenderContext context, int x, int y, int width, int height, int firstRow,
          int firstCol, int rowCount[], int colCount[],
          int rowStart, int rowEnd, int colStart, int colEnd,
          boolean z2, boolean forPrint, boolean showGrid, int zoom, boolean centerHorizontally,
          boolean centerVertically, boolean drawBorder) throws XlsException {
    boolean printMode = context.isPrintMode();
    context.setPrintMode(z2);
    int rows = rowCount[0];
    int cols = colCount[0];
    // A separate painter is used, so printing does not touch the four pane painters; it takes pane
    // 3's drawStyle when that has one.
    SheetPainter painter = new SheetPainter();
    painter.attachSheet(getActiveSheet(), getViewInfo(), this, getHost(), z2, forPrint);
    if (blockViews[3].drawStyle != null) {
      painter.drawStyle = blockViews[3].drawStyle;
    }
    painter.showGrid = showGrid;
    painter.zoomPercent = zoom;
    painter.prepare();
    painter.bindGraphics(context);
    // The painter's visible area is the page size given, placed at 0, 0 before the translate
    // below.
    painter.visibleRect.right = painter.columnAxis.size = width;
    painter.visibleRect.bottom = painter.rowAxis.size = height;
    painter.rowAxis.setRange(rowStart, rowEnd);
    painter.columnAxis.setRange(colStart, colEnd);
    CellRange2 range = new CellRange2(firstRow, firstCol, firstRow + rows - 1, firstCol + cols - 1);
    if (rows == 0) {
      range.setLastRow(0x000fffff);
    }
    if (cols == 0) {
      range.setLastColumn(0x00003fff);
    }
    // shrink the zoom until the range fits
    do {
      // Each step drops the zoom by one percent and scales the sizes again: a range that fits only
      // at 80 percent, starting from 100, takes 20 steps; 10 percent is the floor even when it
      // still does not fit.
      boolean fits = true;
      if (!fitAxis(painter.rowAxis, firstRow, rows)) {
        fits = false;
      }
      if (!fitAxis(painter.columnAxis, firstCol, cols)) {
        fits = false;
      }
      if (painter.zoomPercent <= 10 || fits) {
        break;
      }
      painter.zoomPercent--;
      painter.computeScaledSizes();
    } while (true);
    painter.isOverlayActive(71);

    // Counts written back to the caller's arrays, from the first index to the last visible one.
    rowCount[0] = painter.rowAxis.lastVisible - painter.rowAxis.firstIndex.getValue() + 1;
    colCount[0] = painter.columnAxis.lastVisible - painter.columnAxis.firstIndex.getValue() + 1;

    // The frame is the painted extent of both axes plus 1; centering shifts the origin by half the
    // space left.
    IntRect frame = new IntRect(0, 0, painter.columnAxis.length + 1, painter.rowAxis.length + 1);
    int left = x;
    int top = y;
    if (centerHorizontally) {
      left += (painter.visibleRect.right - frame.right) / 2;
    }
    if (centerVertically) {
      top += (painter.visibleRect.bottom - frame.bottom) / 2;
    }
    context.translate(left, top);
    painter.paintViewport(painter.visibleRect.left, painter.visibleRect.top, painter.visibleRect.getWidth(), painter.visibleRect.getHeight());
    paintBlock(context, painter, painter.visibleRect);
    // Each border line is centered on a frame edge, half of the border width on each side.
    if (drawBorder) {
      int lineWidth = painter.borderWidth;
      int lineHeight = painter.borderHeight;
      context.fillRect(frame.left - lineWidth / 2, frame.top - lineHeight / 2, frame.right - frame.left + lineWidth, lineHeight);
      context.fillRect(frame.left - lineWidth / 2, frame.bottom - lineHeight / 2, frame.right - frame.left + lineWidth, lineHeight);
      context.fillRect(frame.left - lineWidth / 2, frame.top - lineHeight / 2, lineWidth, frame.bottom - frame.top + lineHeight);
      context.fillRect(frame.right - lineWidth / 2, frame.top - lineHeight / 2, lineWidth, frame.bottom - frame.top + lineHeight);
    }
    painter.detachGraphics();
    // Print mode is put back to what it was on entry.
    context.setPrintMode(printMode);
  }

  /**
   * Pane 3 is always visible; pane 1 needs a column split, pane 2 a row split, and pane 0 both.
   */
  public boolean isPaneVisible(int i) {
    return ((i & 1) != 0 || getActiveView().hasRowSplit())
            && ((i & 2) != 0 || getActiveView().hasColumnSplit());
  }

  public Workbook getWorkbook() {
    return workbook;
  }

  @Override
  public IndexedPalette getPalette() {
    return workbook.getPalette();
  }

  public RangeLayout layoutRange(RangeLayout layout, int[] start, int[] end, boolean z) {
    if (layout == null) {
      layout = new RangeLayout();
    }
    layout.compute(start, end, z, this);
    return layout;
  }
  /**
   * Bounds of the whole window, written by layout and split into panes by layoutPanes.
   */
  private Box markRowsDirty;
  /**
   * One rectangle per pane, in the pane numbering used by blockViews.
   */
  private Box cellRects[];

  /**
   * Called when the sheet is initialised
   */
  private void initGeometry() {
    // Only the main constructor calls this; it needs cellRects already allocated, and a copy gets
    // its boxes through copyState instead.
    cellBounds = new Box();
    sizeRect = new IntRect();
    markRowsDirty = new Box();
    for (int i = 0; i < 4; i++) {
      cellRects[i] = new Box();
    }
    cellMetricsA = new RectRegion();
    cellMetricsB = new RectRegion();
  }

  /**
   * A new window starts active and marked for refresh and layout.
   */
  private void initFlags() {
    needsRefresh = true;
    layoutDirty = true;
    setActive(true);
  }

  /**
   * The copy gets its own handle and an empty cellRects array; workbook, boxes and view info come
   * from copyState.
   */
  protected WorkSheet(WorkSheet source, CopyInfo info) {
    super(source, info);
    handle = new SheetHandle(this);
    cellRects = new Box[4];
    sizeRect = new IntRect();
  }

  /**
   * Without a book the base view gets a new Workbook, which is read back through getModel;
   * cellRects is allocated before initGeometry fills it.
   */
  public WorkSheet(Workbook book, com.selnotia.h.Workbook host) {
    super(book != null ? book
            : new Workbook(),
            host);
    handle = new SheetHandle(this);
    cellRects = new Box[4];
    if (book == null) {
      book = (Workbook) getModel();
    }
    workbook = book;
    initGeometry();
    initFlags();
    // View info is created up front only for a book that already has sheets.
    if (book.getSheetCount() > 0) {
      getViewInfo();
    }
    // The window registers with the book and records its change count as stamp.
    book.addWindow(this);
    stamp = book.getChangeCount();
  }

  @Override
  protected Mutable createCopy(CopyInfo info) {
    return new WorkSheet(this, info);
  }

  /**
   * Workbook, boxes and drawing are copied before the base state, view info after it; parent is
   * shared rather than copied, and resetBlocks runs last so the painters pick up the copied state.
   */
  @Override
  protected void copyState(Const c, CopyInfo info) {
    WorkSheet source = (WorkSheet) c;
    workbook = (Workbook) CopyUtil.copyOf((Const) source.workbook,
            info);
    markRowsDirty = (Box) CopyUtil.copyOf(source.markRowsDirty, info);
    cellRects = (Box[]) RefUtil.copyOf(source.cellRects, info);
    getSheetView = source.getSheetView;
    drawingObject = (Drawing) CopyUtil.copyOf((Const) source.drawingObject,
            info);
    pivotView = source.pivotView;
    flag = source.flag;
    super.copyState(c, info);
    parent = (WorkSheet) RefUtil.share((SharedConst)
            source.parent, info);
    onRefresh = (WorkbookViewInfo) CopyUtil.copyOf((Const) source.onRefresh,
            info);
    resetBlocks();
  }

  @Override
  public void dispose() {
    // Edits are committed and the window unregistered before the base view is disposed; workbook
    // is set to null afterwards.
    if (workbook != null) {
      workbook.commitEdits();
      workbook.removeWindow(this);
    }
    super.dispose();
    if (workbook != null) {
      workbook = null;
    }
  }

  @Override
  protected ViewState createViewState() {
    return new ViewState();
  }
  /**
   * Made once per window; getHandle returns the same object each time.
   */
  private final SheetHandle handle;

  public DrawingHost getHandle() {
    return handle;
  }
  private boolean getSheetView;
  /**
   * Installed in child slot 1 by getDrawing; clearDrawing removes it.
   */
  private Drawing drawingObject;

  @Override
  public void activate() {
    createDrawingIfNeeded();
  }

  private void createDrawingIfNeeded() {
    if (!hasDrawingObject()) {
      // Made here only while the workbook reports its structure locked; otherwise it waits for
      // getDrawing.
      if (workbook.isStructureLocked()) {
        getDrawing();
      }
    }
  }

  private boolean hasDrawingObject() {
    return drawingObject != null;
  }

  public Drawing getDrawing() {
    if (drawingObject == null) {
      // Without an active sheet the view is invalidated and made sure of before the drawing is
      // built.
      if (getActiveSheet() == null) {
        invalidateView();
        getViewInfo();
      }
      drawingObject = new Drawing(workbook.getRowCache(), getHandle());
      setChild(1, drawingObject);
    }
    return drawingObject;
  }
  /**
   * Installed in child slot 2 by getPivotView.
   */
  private PivotRangeRenderer pivotView;

  /**
   * Made only when the workbook's pivot cache is active and the active sheet has pivot ranges.
   */
  private void createPivotViewIfNeeded() {
    if (workbook.isPivotCacheActive()) {
      SheetImpl sheet = getActiveSheet();
      if (pivotView == null
              && sheet != null
              && sheet.getPivotRangeCount() > 0) {
        getPivotView();
      }
    }
  }

  public boolean hasPivotView() {
    createPivotViewIfNeeded();
    return pivotView != null;
  }

  public PivotRangeRenderer getPivotView() {
    if (pivotView == null) {
      pivotView = new PivotRangeRenderer(this);
      setChild(2, pivotView);
    }
    return pivotView;
  }
  /**
   * Window that markDirtyFlags mirrors view changes into; copyState shares it rather than copying
   * it.
   */
  public WorkSheet parent;
  /**
   * True while the painters must be attached to the active sheet again; starts true so the first
   * getPainter attaches them.
   */
  boolean useSheetSizes = true;

  private boolean hasViewInfo() {
    return onRefresh != null;
  }

  /**
   * The default bounds are high for the from values and -2 for the to values, so this call adds
   * flags without widening the tracked range.
   */
  public void markDirty(int flags, int flags2) {
    markDirtyFlags(flags, flags2, 0x8000, 0x100000,
            0x4000, -2, -2, -2);
  }
  /**
   * Set together by requestFullRefresh and initFlags.
   */
  transient boolean needsRefresh, fullRefresh;
  transient boolean layoutDirty;

  /**
   * Acts only when view info exists, then always adds the remaining flags and widens the tracked
   * bounds: each from value can lower, and each to value can raise, the matching stored bound.
   */
  public void markDirtyFlags(int flags,
          int flags2,
          int sheetFrom,
          int rowFrom,
          int colFrom,
          int sheetTo,
          int rowTo,
          int colTo) {
    if (hasViewInfo()) {
      if (parent != null) {
        // Mirroring into parent happens only when both windows show the same sheet and flags2 is
        // 0: flags exactly 8 copies the sheet view, while bits 0x40002 on the same workbook copy
        // the whole view info; then parent is marked in turn.
        if (getActiveSheet() == parent.getActiveSheet()
                && flags2 == 0) {
          if (flags == 8 && getActiveSheet() == parent.getActiveSheet()) {
            parent.getActiveView().copyFrom(getActiveView());
            parent.markDirty(flags, 0);
          } else if ((flags & 0x40002) != 0 && getWorkbook() == parent.getWorkbook()) {
            parent.getViewInfo().copyFrom(getViewInfo());
            parent.markDirty(flags, 0);
          }
        }
      }
      if ((flags & 0x4000) != 0) {
        invalidateLayout();
      }
      if ((flags & 0x1000) != 0) {
        refreshDrawing();
      }
      // Bit 0x100 refreshes each pane of the active view once, guarded by inRefresh, and is then
      // cleared so it is not stored.
      if ((flags & 0x100) != 0) {
        if (!inRefresh) {
          inRefresh = true;
          for (int i7 = 0; i7 < 4; i7++) {
            if (getActiveView() != null) {
              getActiveView().getPane(i7).refresh();
            }
          }
          refreshViews();
          inRefresh = false;
        }
        flags &= 0xfffffeff;
      }
      // busy keeps a nested call from running this part again.
      if (!busy) {
        busy = true;
        if ((flags & 0x1000f) != 0) {
          if ((flags2 & 0x80) != 0) {
            requestFullRefresh();
          }
          if (workbook != null && workbook.getSheetCount() > 0) {
            // Bit 1 attaches the window to the active sheet of the workbook's default view; bits 1
            // and 4 are then cleared from what is stored.
            if ((flags & 1) != 0) {
              attachSheet(workbook, workbook.getDefaultView().getActiveSheet(),
                      true);
            }
            flags &= 0xfffffffa;
          }
          // flags2 bit 0x40 invalidates the whole view; the painters are invalidated in this
          // branch either way.
          if ((flags2 & 0x40) != 0) {
            invalidateView();
          }
          invalidateBlocks();
        }
        busy = false;
      }
    }
    dirtyFlags |= flags;
    dirtyParams |= flags2;
    if (sheetFrom < minTop) {
      minTop =
              sheetFrom;
    }
    if (rowFrom < minX) {
      minX =
              rowFrom;
    }
    if (colFrom < getDpi) {
      getDpi =
              colFrom;
    }
    if (sheetTo > getViewSettings) {
      getViewSettings =
              sheetTo;
    }
    if (rowTo > maxY) {
      maxY =
              rowTo;
    }
    if (colTo > getSheet) {
      getSheet =
              colTo;
    }
  }
  /**
   * Set while markDirtyFlags handles the refresh flags.
   */
  public boolean busy;
  /**
   * Flags gathered across markDirtyFlags calls; nothing in this class clears them.
   */
  private int dirtyFlags, dirtyParams;
  /**
   * minTop, minX and getDpi keep the smallest sheetFrom, rowFrom and colFrom seen;
   * getViewSettings, maxY and getSheet the largest sheetTo, rowTo and colTo.
   */
  private int minTop, minX, getDpi, getViewSettings, maxY, getSheet;

  /**
   * For each visible pane, the columns' bounds on the pane's first row are found; then the height
   * is replaced by the row axis span from pixelStart to pixelEnd + 1, and the area is widened 2 px
   * on each side.
   */
  void repaintColumnHeaders(int first, int last) {
    for (int j = 0; j < 4; j++) {
      SheetPainter painter = getValidPainter(j);
      if (painter != null
              && painter.isPaneVisible()
              && painter.cellBounds(painter.rowAxis.firstIndex.getValue(), first, painter.rowAxis.firstIndex.getValue(), last, sizeRect, true, true)) {
        sizeRect.top = painter.rowAxis.pixelStart;
        sizeRect.bottom = painter.rowAxis.pixelEnd + 1;
        sizeRect.left -= 2;
        sizeRect.right += 2;
        repaint(sizeRect);
      }
    }

  }

  /**
   * As repaintColumnHeaders with axes swapped: the rows' bounds in the pane's first column, with
   * the width from the column axis and the area taller by 2 px on each side.
   */
  void repaintRowHeaders(int first, int last) {
    for (int k = 0; k < 4; k++) {
      SheetPainter painter = getValidPainter(k);
      if (painter != null
              && painter.isPaneVisible()
              && painter.cellBounds(first, painter.columnAxis.firstIndex.getValue(), last, painter.columnAxis.firstIndex.getValue(), sizeRect, true, true)) {
        sizeRect.top -= 2;
        sizeRect.bottom += 2;
        sizeRect.left = painter.columnAxis.pixelStart;
        sizeRect.right = painter.columnAxis.pixelEnd + 1;
        repaint(sizeRect);
      }
    }

  }

  final void repaintRange(CellRange2 range) {
    repaintCells(range.getFirstRow(), range.getFirstColumn(), range.getLastRow(), range.getLastColumn(), true, true);
  }

  /**
   * The area grows by 5 px on each side, but left and top never go above pixelEnd + 1 of their
   * axis: left 3 with pixelEnd 19 becomes 20.
   */
  void repaintCells(int row, int col, int lastRow, int lastCol, boolean rowsScrolled,
          boolean colsScrolled) {
    for (int i1 = 0; i1 < 4; i1++) {
      SheetPainter painter = getValidPainter(i1);
      if (painter != null && painter.isPaneVisible() && painter.cellBounds(row, col, lastRow, lastCol, sizeRect, rowsScrolled, colsScrolled)) {
        if ((sizeRect.left -= 5) < painter.columnAxis.pixelEnd + 1) {
          sizeRect.left = painter.columnAxis.pixelEnd + 1;
        }
        if ((sizeRect.top -= 5) < painter.rowAxis.pixelEnd + 1) {
          sizeRect.top = painter.rowAxis.pixelEnd + 1;
        }
        sizeRect.right += 5;
        sizeRect.bottom += 5;
        repaint(sizeRect);
      }
    }

  }

  /**
   * Fills are painted for the scrolling region, and again for frozen rows, frozen columns and the
   * corner where both meet.
   */
  void updateLayout(boolean flag) {
    if (isShowing()) {
      for (int i = 0; i < 4; i++) {
        SheetPainter painter = getValidPainter(i);
        if (painter != null && painter.isPaneVisible()) {
          painter.paintFills(this, flag, true, true);
          if (painter.rowAxis.frozenCount != 0) {
            painter.paintFills(this, flag, false, true);
          }
          if (painter.columnAxis.frozenCount != 0) {
            painter.paintFills(this, flag, true, false);
          }
          if (painter.rowAxis.frozenCount != 0
                  && painter.columnAxis.frozenCount != 0) {
            painter.paintFills(this, flag, false, false);
          }
        }
      }

    }
  }

  public void selectRange(String s, FormatOptions context) throws XlsException {
    RangeSet range = parseRange(s, context);
    // The sheet is switched before the selection is set, so the range goes to the view of the
    // sheet it names.
    setActiveSheet((Sheet) range.sheet);
    getActiveView().getDisplayOptions().select(range);
  }

  public void refreshLayout() {
    updateLayout(false);
  }

  /**
   * Always passes true to updateLayout, whatever its own argument.
   */
  public void forceLayout(boolean flag) {
    updateLayout(true);
  }

  /**
   * heightDirty makes the next updatePanes split the panes again.
   */
  @Override
  public void invalidateLayout() {
    super.invalidateLayout();
    heightDirty = true;
  }
  transient boolean heightDirty;

  /**
   * Changing book unregisters from the old one and sets the new model at once; the rest runs only
   * when the sheet differs from the active one.
   */
  void attachSheet(Workbook book, SheetImpl sheet, boolean flag) {
    int i, j;
    Workbook current = workbook;
    SheetImpl active = getActiveSheet();
    boolean bookChanged = book != current;
    if (bookChanged) {
      current.removeWindow(this);
      setModel(book);
    }
    // Each painter gets the book, its palette as draw style, and the sheet; a new book also drops
    // the view info so it is rebuilt for that book.
    if (sheet != active) {
      if (bookChanged) {
        book.addWindow(this);
        workbook = book;
      }
      j = blockViews.length;
      for (i = 0; i < j; i++) {
        blockViews[i].book = book;
        blockViews[i].drawStyle = book.getPalette();
        blockViews[i].sheet = sheet;
      }

      requestFullRefresh();
      if (bookChanged | flag) {
        if (bookChanged) {
          onRefresh = null;
        }
        invalidateView();
      }
    }
  }
  /**
   * Change count of the book when the window was made.
   */
  transient long stamp;

  void refreshDrawing() {
    if (hasDrawingObject()) {
      getDrawing().refresh();
    }
  }

  /**
   * Any exception, such as when there is no active sheet, gives null.
   */
  public ShapeGroup getShapeContainer() {
    try {
      return getActiveSheet().getDrawingContainer();
    } catch (Exception exception) {
      return null;
    }
  }

  public int getZoom() {
    return getActiveView().getZoom();
  }

  public boolean sheetHasDrawing() {
    return getActiveSheet().hasDrawing();
  }

  /**
   * Fits the column widths of the range on the sheet, as autoFitSheet; the view always handles
   * it.
   */
  public boolean fitColumns(SheetImpl sheet, int firstRow, int firstCol, int lastRow, int lastCol, boolean z) throws XlsException {
    return autoFitSheet(sheet, firstRow, firstCol, lastRow, lastCol, z);
  }

  /**
   * Fits the row heights of the range on the sheet, as autoFitColumnsSheet.
   */
  public boolean fitRows(SheetImpl sheet, int firstRow, int firstCol, int lastRow, int lastCol, boolean z) throws XlsException {
    return autoFitColumnsSheet(sheet, firstRow, firstCol, lastRow, lastCol, z);
  }

  /**
   * The zoom of the active view changed: the panes are set up again at the new zoom.
   */
  public void zoomChanged() {
    requestFullRefresh();
  }

  /**
   * The last row the pane has laid out, -1 before its first layout.
   */
  public int getMaxRow(int pane) {
    return blockViews[pane].rowAxis.getLastIndex();
  }

  /**
   * What answers for the protection of the active sheet: the sheet itself.
   */
  public Sheet getProtection() {
    return getActiveSheet();
  }

  /**
   * Whether a pivot table holds the active cell.
   */
  public boolean isPivotSelected() {
    return hasPivotView() && getPivotView().getActivePivot() != null;
  }

  public PivotRangeRenderer getPivotContext() {
    return getPivotView();
  }

  /**
   * Works out the selection borders of the cells of the rows and columns into calculator; with
   * selected every cell counts as selected.
   */
  public BorderCalculator updateSelection(BorderCalculator calculator, int[] rows, int[] columns, boolean selected) {
    calculator.updateBorders(rows, columns, selected, this);
    return calculator;
  }

  /**
   * The selection of the active view.
   */
  public DisplayOptions getSelection() {
    return getDisplayOptions();
  }

  /**
   * The selection of the active view as its borders are worked out.
   */
  public ViewSettings getViewSettings() {
    return getDisplayOptions();
  }

  /**
   * The surface that makes the painters of printed pages.
   */
  public com.selnotia.h.Workbook getPrintEngine() {
    return getHost();
  }

  /**
   * Makes the drawing of the active sheet ready before its objects are printed.
   */
  public void prepareObjects() {
    if (sheetHasDrawing()) {
      getDrawing().prepare();
    }
  }

  /**
   * The first child slot that holds a printable object, or -1.
   */
  public int firstObjectId() {
    return nextObjectId(-1);
  }

  /**
   * The next child slot after id that holds a printable object (the drawing), or -1.
   */
  public int nextObjectId(int id) {
    // Scans the child slots after id; firstObjectId passes -1 so the scan starts at slot 0.
    for (int i = id + 1; i < getChildCount(); i++) {
      if (getChild(i) instanceof Drawing) {
        return i;
      }
    }
    return -1;
  }

  /**
   * The print object of the child in slot id: the drawing prints the shapes of the sheet.
   */
  public PrintObject getObject(int id) {
    // A new DrawingPrinter is made on each call for a drawing slot; other slots give null.
    return getChild(id) instanceof Drawing ? new DrawingPrinter(this) : null;
  }

  /**
   * Paints the shapes of the active sheet over a block that painter painted, within rect.
   */
  void paintBlock(RenderContext context, SheetPainter painter, IntRect rect) {
    DrawingPrinter.paintShapes(context, painter, getShapeContainer(), rect);
  }
}
