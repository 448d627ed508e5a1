/*
 * Holds one window's view of a workbook's sheet list: geometry, display switches, zoom, the tab
 * layout and which sheets are selected and active. Selection lives in each sheet's per-window
 * SheetView, fetched through the shared sheet list, while activeSheet and firstTab name the active
 * tab. fixActiveSheet restores the rules the other methods rely on: each sheet has a view for this
 * window, hidden sheets are unselected, the active sheet is visible and selected, and the other
 * selected views follow it. Setters that blank activeSheet leave a later fixActiveSheet to pick
 * one.
 */
package com.selnotia.ss;

import com.selnotia.spreadsheet.SheetImpl;
import com.selnotia.format.Rect;
import com.selnotia.ss.view.SheetView;
import com.selnotia.util.Const;
import com.selnotia.util.Marker;
import com.selnotia.util.Mutable;
import com.selnotia.util.CopyInfo;

public final class WindowInfo extends AbstractViewInfo
{
    /**
     * Opaque handle that leads back to its enclosing window; fromHandle reverses getHandle.
     */
    private class WindowHandle implements ViewHandle
    {

        WindowInfo getWindow()
        {
            return WindowInfo.this;
        }

    }

	/**
	 * View type taken from the sheet list; the shared array strategy copies between entries only
	 * when their types match.
	 */
	private final int type;
    private boolean minimized;
    private boolean maximized;
    private boolean selected;
    private boolean displayed;
    private boolean enabled;
    private int activeIndex;
    private boolean showTabs;
    private boolean showHorizontalScroll;
    private int firstTab;
    /**
     * May be null after setState, restoreState or resetActiveTab, until fixActiveSheet picks a
     * sheet.
     */
    private SheetImpl activeSheet;
    private boolean showVerticalScroll;
    private int tabRatio;
    private boolean locked;
    private short displayMode;
    private boolean showFormulas;
    private double scaleFactor;
    private double zoom;
    private int borderWidth;
    private int dpi;
    private int viewMode;
    private final Rect bounds;
    /**
     * Shared, not copied, between a window and its copies.
     */
    private final transient ViewList sheets;
	private final WindowHandle handle = new WindowHandle();

    WindowInfo(ViewList sheet1)
    {
        bounds = new Rect();
        sheets = sheet1;
        type = sheets.getViewType();
    }

    /**
     * Takes the sheet list, active index and type; the other state arrives through copyState.
     */
    protected WindowInfo(WindowInfo source, CopyInfo parent)
    {
        super(source, parent);
        bounds = new Rect();
        sheets = source.sheets;
        activeIndex = source.activeIndex;
        type = source.type;
    }

    @Override
    public void clear()
    {
    }

    @Override
    protected Mutable createCopy(CopyInfo parent)
    {
        return new WindowInfo(this, parent);
    }

    /**
     * When a copy context is given, the active sheet is replaced by its copy from that context;
     * without one, the same sheet is kept.
     */
    @Override
    protected void copyState(Const other, CopyInfo parent)
    {
        WindowInfo i = (WindowInfo)other;
        bounds.copy(i.bounds, parent);
        minimized = i.minimized;
        maximized = i.maximized;
        displayed = i.displayed;
        selected = i.selected;
        showTabs = i.showTabs;
        showHorizontalScroll = i.showHorizontalScroll;
        showVerticalScroll = i.showVerticalScroll;
        enabled = i.enabled;
        showFormulas = i.showFormulas;
        firstTab = i.firstTab;
        tabRatio = i.tabRatio;
        scaleFactor = i.scaleFactor;
        displayMode = i.displayMode;
        locked = i.locked;
        borderWidth = i.borderWidth;
        dpi = i.dpi;
        zoom = i.zoom;
        viewMode = i.viewMode;
        super.copyState(other, parent);
        activeSheet = parent != null && i.activeSheet != null ? (SheetImpl)i.activeSheet.getCopy(parent) : i.activeSheet;
    }

    /**
     * Passes no copy context, so the active sheet is shared with the source.
     */
    public void copyFrom(WindowInfo source)
    {
        copy(source, null);
    }

    public int getTabRatio()
    {
        return tabRatio;
    }

    /**
     * Calls resetSelection on each sheet view that is currently selected.
     */
    private void clearSelection()
    {
        for(int i = sheets.getSheetCount(); i-- > 0;)
            if(getSheetView(i).isSelected())
                getSheetView(i).resetSelection();

    }

    @Override
    int getType() {
		return type;
	}

    public double getScaleFactor()
    {
        return scaleFactor;
    }

    public short getDisplayMode()
    {
        return displayMode;
    }

    /**
     * Puts the tab position back to zero, then makes the first sheet active and selected when the
     * list has one.
     */
    @Override
    void clearState()
    {
        tabRatio = 0;
        firstTab = 0;
        activeSheet = (SheetImpl)sheets.getItem(0);
        if(activeSheet != null)
        {
            fixActiveSheet();
            setSheetSelected(0, true);
        }
    }

    /**
     * Gives every sheet a view for this window; the active sheet is only fixed once the sheet list
     * reports that it is initialized.
     */
    void setActiveIndex(int i)
    {
        activeIndex = i;
        for(int j = 0; j < sheets.getSheetCount(); j++)
            sheets.getSheet(j).createView(this);

        if(sheets.isInitialized())
            fixActiveSheet();
    }

    /**
     * Fills in the fixed default window settings, then makes sheet 0 active and selected, as
     * clearState does.
     */
    public void setDefaults()
    {
        clear();
        displayMode = 1;
        locked = true;
        showTabs = true;
        showFormulas = true;
        showHorizontalScroll = true;
        displayed = true;
        enabled = true;
        showVerticalScroll = true;
        selected = false;
        maximized = false;
        minimized = false;
        scaleFactor = 0.59999999999999998D;
        borderWidth = 4;
        dpi = 96;
        zoom = 0.5D;
        viewMode = 1;
        bounds.setBounds(240, 90, 11340, 6795);
        tabRatio = 0;
        firstTab = 0;
        activeSheet = (SheetImpl)sheets.getItem(0);
        if(activeSheet != null)
        {
            fixActiveSheet();
            setSheetSelected(0, true);
        }
    }

    public boolean isShowVerticalScroll()
    {
        return showVerticalScroll;
    }

    public boolean isShowFormulas() {
		return showFormulas;
	}

    /**
     * Indexes at or past the sheet count answer false instead of failing.
     */
    public boolean isSheetSelected(int i)
    {
        return i < sheets.getSheetCount() ? getSheetView(i).isSelected() : false;
    }

    public boolean isShowTabs() {
		return showTabs;
	}

    public boolean isSelected() {
		return selected;
	}

    /**
     * Keeps an existing multi-sheet selection when the new tab is already part of it; otherwise
     * the new tab becomes the only selected sheet.
     */
    public void setActiveSheet(int i)
    {
        firstTab = i;
        activeSheet = (SheetImpl)sheets.getItem(i);
        if(!isSheetSelected(i))
            selectOnly(i);
        onChange();
    }

    /**
     * Passes false for the all-select check, so setting several flags here never triggers
     * clearSelection; it also passes false for valueChanged.
     */
    public void selectOnly(int i)
    {
        for(int j = sheets.getSheetCount(); j-- > 0;){
        	setSheetSelected(j, j == i, false, false);
        }
    }

    public void setSheetSelected(int i, boolean value)
    {
        setSheetSelected(i, value, true);
    }

    public void setSheetSelected(int i, boolean value, boolean valueChanged)
    {
        setSheetSelected(i, value, valueChanged, true);
    }

    /**
     * Does nothing, and fires no onChange, when the flag already has the requested value. With the
     * check on, a change that leaves more than one sheet selected makes clearSelection reset every
     * selected view.
     */
    public void setSheetSelected(int i, boolean value, boolean valueChanged, boolean checkForAllSelectMode)
    {
        if(value == isSheetSelected(i))
            return;
        SheetView sv = getSheetView(i);
        sv.setSelected(value, valueChanged);
        if(checkForAllSelectMode && getSelectedCount() > 1)
            clearSelection();
        onChange();
    }

    public void setShowTabs(boolean value)
    {
        if(showTabs != value)
        {
            showTabs = value;
            onChange();
        }
    }

    public void setDisplayMode(short i)
    {
        displayMode = i;
        onChange();
    }

    /**
     * Runs in three steps. First it makes sure each sheet has a view owned by this window and
     * unselects hidden ones. Then it keeps activeSheet only if the sheet is still in the list and
     * visible, moving firstTab to it; otherwise it chooses a new one.
     */
    void fixActiveSheet()
    {
        for(int i = sheets.getSheetCount(); i-- > 0;)
        {
            SheetImpl s = sheets.getSheet(i);
            SheetView sv = s.getView(this);
            if(sv == null || sv.getWindow() != this)
                sv = s.createView(this);
            if(s.getHiddenState() != 0)
                sv.setSelected(false, false);
        }

        if(activeSheet != null)
        {
            int t = -1;
            int s = sheets.getSheetCount();
            while(t < 0 && s-- > 0)
            {
                SheetImpl s2 = sheets.getSheet(s);
                if(s2 == activeSheet && s2.getHiddenState() == 0)
                    t = s;
            }
            if(t < 0)
                activeSheet = null;
            else
                firstTab = t;
        }
        // Fallback order: a selected sheet at or after firstTab, then a selected one before it,
        // then a visible one at or after it, then a visible one before it, and finally sheet 0.
        // With five sheets, firstTab 3, none selected and sheet 3 hidden, sheet 4 is chosen.
        if(activeSheet == null)
        {
            int s = -1;
            int t;
            for(t = firstTab; s < 0 && t < sheets.getSheetCount(); t++)
                if(getSheetView(t).isSelected())
                    s = t;

            // Math.min keeps the backward scans in range when firstTab is past the end.
            t = Math.min(firstTab, sheets.getSheetCount());
            while(s < 0 && t-- > 0)
                if(getSheetView(t).isSelected())
                    s = t;

            t = firstTab;
            while(s < 0 && t < sheets.getSheetCount()){
            	if(sheets.getSheet(t).getHiddenState() == 0)
                    s = t;
            	t++;
            }
            t = Math.min(firstTab, sheets.getSheetCount());
            while(s < 0 && t-- > 0){
            	if(sheets.getSheet(t).getHiddenState() == 0)
                    s = t;
            }
            firstTab = Math.max(s, 0);
            activeSheet = sheets.getSheet(firstTab);
        }
        // The active tab must be selected; if it is not, it becomes the only selection, and the
        // other selected views then sync with it.
        if(!isSheetSelected(firstTab))
            selectOnly(firstTab);
        syncSelection();
        onChange();
    }

    /**
     * Hook called after each state change; empty here.
     */
    void onChange()
    {
    }

    public int getFirstTab()
    {
        return firstTab;
    }

    public SheetImpl getActiveSheet()
    {
        return activeSheet;
    }

    /**
     * Needs a non-null activeSheet.
     */
    public SheetView getActiveView()
    {
        return activeSheet.getView(this);
    }

    public ViewList getSheets()
    {
        return sheets;
    }

    SheetView getSheetView(int i)
    {
        return sheets.getView(this, i);
    }

    /**
     * One flag per sheet, in sheet order.
     */
    public boolean[] getSelectedFlags()
    {
        boolean flags[] = new boolean[sheets.getSheetCount()];
        for(int i = sheets.getSheetCount(); i-- > 0;)
            flags[i] = getSheetView(i).isSelected();

        return flags;
    }

    public Rect getBounds()
    {
        return new Rect(bounds);
    }

    public boolean isMinimized()
    {
        return minimized;
    }

    public boolean isMaximized()
    {
        return maximized;
    }

    /**
     * Gives the same count as getSelectedCount.
     */
    int countSelectedSheets()
    {
        int selected = 0;
        for(int i = sheets.getSheetCount(); i-- > 0;)
            if(getSheetView(i).isSelected())
                selected++;

        return selected;
    }

    public int getSelectedCount()
    {
        int selected = 0;
        for(int i = sheets.getSheetCount(); i-- > 0;)
            if(getSheetView(i).isSelected())
                selected++;

        return selected;
    }

    int getActiveIndex()
    {
        return activeIndex;
    }

    /**
     * Brings every other selected view in line with the active sheet's view; activeSheet must be
     * non-null.
     */
    void syncSelection()
    {
        SheetView cmp = activeSheet.getView(this);
        for(int i = sheets.getSheetCount(); i-- > 0;)
        {
            SheetView sv = getSheetView(i);
            if(sv != cmp && sv.isSelected())
                sv.syncWith(cmp);
        }

    }

    /**
     * Only records the tab and drops the active sheet, so the next fixActiveSheet chooses again
     * starting from firstTab1.
     */
    void resetActiveTab(int firstTab1, Marker knownHidden)
    {
        firstTab = firstTab1;
        activeSheet = null;
    }

    /**
     * Applies saved geometry and display state and clears activeSheet for fixActiveSheet to
     * choose.
     */
    void restoreState(int left, int top, int width, int height, int firstTab1, int tabRatio1, int selectedCount, double scaleFactor1, boolean minimized1, boolean maximized1, short displayMode1, Marker knownHidden)
    {
        bounds.setBounds(left, top, width, height);
        firstTab = firstTab1;
        activeSheet = null;
        tabRatio = tabRatio1;
        scaleFactor = scaleFactor1;
        minimized = minimized1;
        maximized = maximized1;
        displayMode = displayMode1;
    }

    /**
     * Public counterpart of restoreState, with the same effect on the window's state.
     */
    public void setState(int left, int top, int width, int height, int firstTab1, int tabRatio1, double scaleFactor1, boolean minimized1, boolean maximized1, short displayMode1)
    {
        bounds.setBounds(left, top, width, height);
        firstTab = firstTab1;
        activeSheet = null;
        tabRatio = tabRatio1;
        scaleFactor = scaleFactor1;
        minimized = minimized1;
        maximized = maximized1;
        displayMode = displayMode1;
    }

    public ViewHandle getHandle()
    {
        return handle;
    }

    /**
     * A null handle gives null; a handle not made by getHandle fails with a ClassCastException.
     */
    public static WindowInfo fromHandle(ViewHandle handle)
    {
        return (handle != null) ? ((WindowHandle)handle).getWindow() : null;
    }
}
