/*
 * Holds the options for building a pivot table from a PivotSource. The constructor sets defaults
 * and a name the base sheet gives as unique. loadFrom copies the same settings from an existing
 * pivot range, and saveTo writes them onto one, so a load followed by a save carries each option
 * over unchanged. setName checks a new name against the source's workbook and base sheet before
 * keeping it.
 */
package com.selnotia.ss.pivot;

import com.selnotia.util.EngineContext;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.XlsException;

/**
 * <p>
 * Represent a set of options when building a Pivot Table.
 * </p>
 */
public class PivotRangeOptions {

    /**
     * dataSource must be non-null, since the default name comes from its base sheet.
     */
    protected PivotRangeOptions(PivotSource dataSource) {
        this.source = dataSource;
        // uniquePivotName is given null here, and its result is kept as plain text.
        this.name = source.getBaseSheet().uniquePivotName(null).toString();
        this.showRowHeaders = false;
        this.showColumnHeaders = true;
        this.rowFieldNames = null;
        this.columnFieldNames = null;
        this.pageCount = 0;
        this.enableDrill = true;
        this.enableRefresh = true;
        this.saveData = true;
        this.showError = false;
        this.showEmpty = false;
        this.autoFit = true;
        this.showRowGrand = true;
        this.showColumnGrand = false;
        this.dataOnRows = false;
        this.showDataTitle = true;
        this.showItems = true;
    }

    /**
     * <p>
     * Get name of the pivot table.
     * </p>
     * 
     * @returns Name of current pivot range.
     */
    public String getName() {
        return name;
    }

    /**
     * <p>
     * Set display name of generated pivot table.
     * </p>
     * 
     * @param str
     *            The display name of the pivot table.
     * @throws XlsException
     *             Empty or duplicate name.
     */
    public void setName(String str) throws XlsException {
        // Names are compared by the workbook context's rule, in both the empty check and the
        // duplicate check.
        EngineContext ctx = source.getWorkBook().getContext();
        if (ctx.namesEqual(str, "")) // Reject an empty name
            throw new XlsException("InvalidPivotRangeName");

        // keeping the current name is allowed
        if (!ctx.namesEqual(str, name) && source.getBaseSheet().findPivotRange(new TextBuffer(str)) != null)
            throw new XlsException("DuplicatePivotRangeName");

        // This is reached only when both checks pass, so a rejected name leaves the current one in
        // place; setting "Pivot1" again while it is the current name passes, even if the base
        // sheet already has a pivot range by that name.
        name = str;
    }

    /**
     * Load current options from parsed pivot range.
     * 
     * @param pivotRange
     *            Previous parsed pivot range.
     */
    protected void loadFrom(PivotTable2 pivotRange) {
        // A null range leaves the current values, such as the constructor's defaults, untouched.
        if (pivotRange == null)
            return;
        // The name must be non-null, which is checked only when assertions are enabled.
        assert (pivotRange.getName() != null);
        name = pivotRange.getName().toString();
        showRowHeaders = pivotRange.isShowRowHeaders();
        showColumnHeaders = pivotRange.isShowColumnHeaders();
        TextBuffer temp = pivotRange.getRowFieldNames();
        // An absent list of field names stays null rather than becoming empty text.
        rowFieldNames = temp != null ? temp.toString() : null;
        temp = pivotRange.getColumnFieldNames();
        columnFieldNames = temp != null ? temp.toString() : null;
        pageCount = pivotRange.getPageCount();
        enableDrill = pivotRange.isEnableDrill();
        enableRefresh = pivotRange.isEnableRefresh();
        showError = pivotRange.isShowError();
        showEmpty = pivotRange.isShowEmpty();
        autoFit = pivotRange.isAutoFit();
        showColumnGrand = pivotRange.isShowColumnGrand();
        showDataTitle = pivotRange.isShowDataTitle();
        showRowGrand = pivotRange.isShowRowGrand();
        showItems = pivotRange.isShowItems();

        // Data placement and the save-data flag come from the range's data options, not from the
        // range itself.
        dataOnRows = pivotRange.getDataOptions().isDataOnRows();
        saveData = pivotRange.getDataOptions().isSaveData();
    }

    /**
     * Writes back the same values loadFrom reads; dest must be non-null, which is checked only
     * with assertions enabled.
     */
    protected void saveTo(PivotTable2 dest) {
        assert (dest != null);
        dest.setName(name);
        dest.setShowRowHeaders(showRowHeaders);
        dest.setShowColumnHeaders(showColumnHeaders);
        dest.setRowFieldNames(rowFieldNames);
        dest.setColumnFieldNames(columnFieldNames);
        dest.setPageCount(pageCount);
        dest.setEnableDrill(enableDrill);
        dest.setEnableRefresh(enableRefresh);
        dest.setShowError(showError);
        dest.setShowEmpty(showEmpty);
        dest.setAutoFit(autoFit);
        dest.setShowDataTitle(showDataTitle);
        dest.setShowRowGrand(showRowGrand);
        dest.setShowColumnGrand(showColumnGrand);
        dest.setShowItems(showItems);

        dest.getDataOptions().setDataOnRows(dataOnRows);
        dest.getDataOptions().setSaveData(saveData);
    }

    /**
     * Supplies the workbook context and base sheet used when naming.
     */
    private PivotSource source;

    private String name;

    private boolean showRowHeaders;

    private boolean showColumnHeaders;

    /**
     * null when no row field names are set.
     */
    private String rowFieldNames;

    private String columnFieldNames;

    private int pageCount;

    private boolean enableDrill;

    private boolean enableRefresh;

    private boolean saveData;

    private boolean showError;

    private boolean showEmpty;

    private boolean autoFit;

    private boolean showRowGrand;

    private boolean showColumnGrand;

    private boolean dataOnRows;

    private boolean showDataTitle;

    private boolean showItems;
}
