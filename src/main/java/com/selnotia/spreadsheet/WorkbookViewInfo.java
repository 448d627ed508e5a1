package com.selnotia.spreadsheet;

import com.selnotia.style.IntRect;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Marker;
import com.selnotia.util.Mutable;
import com.selnotia.ss.Workbook;

/**
 * A workbook view has settings for each sheet in a workbook related to how a sheet is selected and which sheet of
 * the workbook is active.
 */
public class WorkbookViewInfo extends AbstractViewInfo {
  private int viewIndex;
  /**
   * To identify the corresponding views when workbook is copied.
   */
  private final int sheetId;

  /* workbook view positions */
  private final IntRect bounds = new IntRect();

  private boolean maximized;
  private boolean minimized;
  private boolean showGridlines;
  /* flag specify whether the window is scrollable */
  private boolean scrollable;
  private boolean showHeadings;
  private boolean showRuler;
  /** whether the window is selected / active */
  private boolean selected;
  /*active sheet index*/
  private int activeSheetIndex;
  private int tabRatio;
  // scale width of workbook for display
  private double scale;
  private short zoom;
  private boolean showRowHeaders;
  private boolean showCellOutlines;
  private int tabCount;

  private int dpi;

  private double splitRatio;
  private int splitMode;
  
  private SheetImpl activeSheet; //active sheet
  
  private final transient Workbook workbook;

  /**
   * Constructs a workbook view information object for a workbook.
   */
  public WorkbookViewInfo(Workbook book) {
    super();
    workbook = book;
    sheetId = workbook.getNextId();
  }

  /**
   * Duplicate constructor.
   */
  protected WorkbookViewInfo(WorkbookViewInfo oldView, CopyInfo ci) {
    super(oldView, ci);
    workbook = oldView.workbook;
    viewIndex = oldView.viewIndex;
    sheetId = oldView.sheetId;
  }

  @Override
  public void clear() {
  }

  @Override
  protected Mutable createCopy(CopyInfo ci) {
    return new WorkbookViewInfo(this, ci);
  }

  @Override
  protected void copyState(Const old, CopyInfo ci) {
    WorkbookViewInfo oldView = (WorkbookViewInfo)old;
    bounds.copy(oldView.bounds, ci);
    maximized = oldView.maximized;
    minimized = oldView.minimized;
    showGridlines = oldView.showGridlines;
    scrollable = oldView.scrollable;
    showHeadings = oldView.showHeadings;
    showRuler = oldView.showRuler;
    selected = oldView.selected;
    activeSheetIndex = oldView.activeSheetIndex;
    tabRatio = oldView.tabRatio;
    scale = oldView.scale;
    zoom = oldView.zoom;
    showRowHeaders = oldView.showRowHeaders;
    showCellOutlines = oldView.showCellOutlines;
    tabCount = oldView.tabCount;
    dpi = oldView.dpi;
    splitRatio = oldView.splitRatio;
    splitMode = oldView.splitMode;
    super.copyState(old, ci);
    activeSheet = (ci != null && oldView.activeSheet != null && oldView.activeSheet.isCopied(ci)) ? (SheetImpl)oldView.activeSheet.getCopy(ci) : oldView.activeSheet;
    // The view shows a sheet of its own workbook: the sheet of another one gives way to the sheet
    // at the same position in this one.
    if (activeSheet != null && activeSheet.workbook != workbook && workbook.getSheet(activeSheetIndex) != null) {
      activeSheet = (SheetImpl)workbook.getSheet(activeSheetIndex);
    }
  }

  public void copyFrom(WorkbookViewInfo view) {
    copy(view, null);
  }

  public int getTabRatio() {
    return tabRatio;
  }

  /**
   * Sets the first sheet tab shown in the window's tab bar, the value setState and restoreState
   * keep as topSelTab.
   */
  public void setTabRatio(int firstTab) {
    tabRatio = firstTab;
  }

  /**
   * Counts the selected sheets.
   */
  public int countSelectedSheets() {
    int count = 0;
    int index = workbook.getSheetCount();
    while (index-- > 0) {
      if (getSheetInfo(index).isSelected())
        count++;
    }
    return count;
  }

  /**
   * Ungroups every selected sheet.
   */
  private void ungroupSheets() {
    int index = workbook.getSheetCount();
    while (index-- > 0) {
      if (getSheetInfo(index).isSelected())
        getSheetInfo(index).ungroup();
    }
  }

  @Override
  int getSheetId() {
    return sheetId;
  }

  /**
   * Gets the scale width of workbook for display
   */
  public double getScale() {
    return scale;
  }

  public short getZoom() {
    return zoom;
  }


  /**
   * Sets the view index and adds an entry for this view to every sheet. The selection is validated when the
   * workbook is notifying.
   */
  public void setViewIndex(int index) {
    viewIndex = index;
    for (int i = 0; i < workbook.getSheetCount(); i++) {
      workbook.getSheetAt(i).addCellEntry(this);
    }
    if (workbook.isNotifying())
      validateSelection();
  }

  /**
   * Resets the accounting information for this view.
   */
  @Override
  void reset() {
    tabRatio = 0;
    activeSheetIndex = 0;
    activeSheet = (SheetImpl)workbook.getSheet(0);
    if (activeSheet != null) {
      validateSelection();
      setSheetSelected(0, true);
    }
  }

  public void resetDefaults() {
    this.clear();
    zoom = 1;
    showRowHeaders = true;
    selected = true;
    showGridlines = true;
    showRuler = true;
    showHeadings = true;
    scrollable = false;
    minimized = false;
    maximized = false;
    scale = 0.6;

    tabCount = 4;
    dpi = 96;
    splitRatio = 0.5;
    splitMode = 1;
    bounds.setBounds(240, 90, 11340, 6795);

    tabRatio = 0;
    activeSheetIndex = 0;
    activeSheet = (SheetImpl)workbook.getSheet(0);
    if (activeSheet != null) {
      validateSelection();
      setSheetSelected(0, true);
    }
  }

  /**
   * Gets the flag illustrating whether or not the window is selected/active.
   */
  public boolean isSelected() {
    return selected;
  }

  public boolean isSheetSelected(int index) {
    return (index < workbook.getSheetCount()) && (getSheetInfo(index).isSelected());
  }

  /**
   * Whether this is the default view of its workbook.
   */
  public boolean isDefault() {
    return this == workbook.getDefaultView();
  }

  /**
   * Gets the flag specifying whether the window is scrollable.
   */
  public boolean isScrollable() {
    return scrollable;
  }

  /**
   * Sets the active sheet of the workbook.
   */
  public void setActiveSheet(int index) {
    activeSheetIndex = index;
    activeSheet = (SheetImpl)workbook.getSheet(index);
    if(!isSheetSelected(index))
      selectOnly(index);
    refresh();
  }

  public void selectOnly(int sheetIndex) {
    int index = workbook.getSheetCount();
    while (index-- > 0) {
      setSheetSelected(index, index == sheetIndex, false, false);
    }
  }

  /**
   * Sets the sheet with the input sheet index to be selected or not selected.
   */
  public void setSheetSelected(int index, boolean selected) {
    setSheetSelected(index, selected, true);
  }

  public void setSheetSelected(int index, boolean selected, boolean setActiveCell) {
    setSheetSelected(index, selected, setActiveCell, true);
  }

  public void setSheetSelected(int index, boolean selected, boolean setActiveCell, boolean unGroup) {
    if (selected != isSheetSelected(index)) {
      getSheetInfo(index).setSelected(selected, setActiveCell);
      if (unGroup && countSelectedSheets() > 1)
        ungroupSheets();
      refresh();
    }
  }

  public void setZoom(short wbZoom) {
    zoom = wbZoom;
    refresh();
  }

  /**
   * Ensures every sheet has an entry for this view and that a visible active sheet is selected.
   */
  public void validateSelection() {
    int index = workbook.getSheetCount();
    while (index-- > 0) {
      SheetImpl sheet = workbook.getSheetAt(index);
      SheetViewInfo sv = sheet.getCellEntry(this);
      if (sv == null || sv.getWorkbookView() != this) {
        sv = sheet.addCellEntry(this);
      }
      if (sheet.getHiddenState() != 0)
        sv.setSelected(false, false);
    }

    if (activeSheet != null) {
      int indy = -1;
      int sindex = workbook.getSheetCount();
      while (indy < 0 && sindex-- > 0) {
        SheetImpl sheet = workbook.getSheetAt(sindex);
        if (sheet == activeSheet && sheet.getHiddenState() == 0)
          indy = sindex;
      }
      if (indy < 0) {
        activeSheet = null;
      } else {
        activeSheetIndex = indy;
      }
    }

    if (activeSheet == null) {
      int indy = -1;
      for (int i = activeSheetIndex; indy < 0 && i < workbook.getSheetCount(); i++) {
        if (getSheetInfo(i).isSelected())
          indy = i;
      }
      for (int i = Math.min(activeSheetIndex, workbook.getSheetCount()); indy < 0 && i-- > 0;) {
        if (getSheetInfo(i).isSelected())
          indy = i;
      }
      for (int i = activeSheetIndex; indy < 0 && i < workbook.getSheetCount(); i++) {
        SheetImpl sheet = workbook.getSheetAt(i);
        if (sheet.getHiddenState() == 0)
          indy = i;
      }
      for (int i = Math.min(activeSheetIndex, workbook.getSheetCount()); indy < 0 && i-- > 0;) {
        SheetImpl sheet = workbook.getSheetAt(i);
        if (sheet.getHiddenState() == 0)
          indy = i;
      }
      activeSheetIndex = Math.max(indy, 0);
      activeSheet = workbook.getSheetAt(activeSheetIndex);
    }

    if (!isSheetSelected(activeSheetIndex)) {
      selectOnly(activeSheetIndex);
    }
    
    syncSelection();

    refresh();
  }

  void refresh() {
  }

  /**
   * @return tab index of the active worksheet in workbook window
   */
  public int getActiveSheetIndex() {
    return activeSheetIndex;
  }

  public SheetImpl getActiveSheet() {
    return activeSheet;
  }

  public SheetViewInfo getActiveSheetInfo() {
    return activeSheet.getCellEntry(this);
  }

  public Workbook getWorkbook() {
    return workbook;
  }

  public SheetViewInfo getSheetInfo(int index) {
    return workbook.getViewFor(this, index);
  }

  /**
   * Gets the selected flags for all the sheets
   */
  public boolean[] getSelectedFlags() {
    boolean[] ret = new boolean[workbook.getSheetCount()];
    for (int i = workbook.getSheetCount(); i-- > 0;) {
      ret[i] = getSheetInfo(i).isSelected();
    }
    return ret;
  }

  /**
   * Sets the active sheet index for this view information.
   */
  void restoreActiveIndex(int activeTabIndex, Marker lastArchive) {
    activeSheetIndex = activeTabIndex;
    activeSheet = null;
  }

  /**
   * Sets window setting
   */
  void restoreState(int left, int top, int right, int bottom, int activeTabIndex, int topSelTab, int selCount,
      double wbScale, boolean wbMaximized, boolean wbMinimized, short wbZoom, Marker lastArchive) {
    bounds.setBounds(left, top, right, bottom);
    activeSheetIndex = activeTabIndex;
    activeSheet = null;
    tabRatio = topSelTab;
    scale = wbScale;
    maximized = wbMaximized;
    minimized = wbMinimized;
    zoom = wbZoom;
  }

  /**
   * Sets window setting
   */
  public void setState(int left, int top, int right, int bottom, int activeTabIndex, int topSelTab, double wbScale,
      boolean wbMaximized, boolean wbMinimized, short wbZoom) {
    bounds.setBounds(left, top, right, bottom);
    activeSheetIndex = activeTabIndex;
    activeSheet = null;
    tabRatio = topSelTab;
    scale = wbScale;
    maximized = wbMaximized;
    minimized = wbMinimized;
    zoom = wbZoom;
  }

  public IntRect getBounds() {
    return new IntRect(bounds);
  }

  public boolean isMaximized() {
    return maximized;
  }

  public boolean isMinimized() {
    return minimized;
  }

  /**
   * Whether each cell is outlined in a colour that tells formula, value and empty cells apart.
   */
  public boolean isShowCellOutlines() {
    return showCellOutlines;
  }

  public void setShowCellOutlines(boolean show) {
    showCellOutlines = show;
  }

  int getSelectionSize() {
    int count = 0;
    int index = workbook.getSheetCount();
    while (index-- > 0) {
      if (getSheetInfo(index).isSelected())
        count++;
    }
    return count;
  }

  /**
   * Returns the index of the view that is used in the workbook context.
   */
  int getViewIndex() {
    return viewIndex;
  }
  
  void syncSelection(){
    SheetViewInfo broadCaster = activeSheet.getCellEntry(this);
    int index = workbook.getSheetCount();
    while (index-- > 0) {
      SheetViewInfo target = getSheetInfo(index);
      if(target != broadCaster && target.isSelected() ){
        target.copySelectionFrom(broadCaster);
      }
    }
  }
}
