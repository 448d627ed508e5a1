package com.selnotia.ss.pivot;

import com.selnotia.util.CopyInfo;

/**
 * The saved state of a pivot table that is not part of its layout: the auto format, the header
 * and error display settings, the grand total caption and the formats of the row, column and
 * data areas.
 */
public class PivotState {
    private final PivotTable2 table;
    private boolean headerLayout;
    private boolean showHeaders = true;
    private boolean showErrors;
    private boolean generateItems = true;
    private boolean customNames = true;
    private Selection.SelectionArray rowFormatViews;
    private Selection.SelectionArray colFormatViews;
    private Selection.SelectionArray dataFormatViews;

    PivotState(PivotTable2 table) {
        this.table = table;
    }

    public void copy(PivotState source, CopyInfo copyInfo) {
        this.table.getFieldFilter().copy(source.table.getFieldFilter(), copyInfo);
        this.headerLayout = source.headerLayout;
        this.showHeaders = source.showHeaders;
        this.showErrors = source.showErrors;
        this.generateItems = source.generateItems;
        this.customNames = source.customNames;
        this.rowFormatViews = source.rowFormatViews != null ? (Selection.SelectionArray) source.rowFormatViews.clone(copyInfo) : null;
        this.colFormatViews = source.colFormatViews != null ? (Selection.SelectionArray) source.colFormatViews.clone(copyInfo) : null;
        this.dataFormatViews = source.dataFormatViews != null ? (Selection.SelectionArray) source.dataFormatViews.clone(copyInfo) : null;
    }

    /**
     * The auto format lives in the table's field filter as its filter type: 0 when there is none.
     */
    public void clearAutoFormat() {
        table.getFieldFilter().reset();
    }

    /**
     * Stores format, the auto format plus one; 21 stands for the one-based classic format.
     */
    public void setAutoFormat(short format) {
        table.getFieldFilter().setFilterType(format);
    }

    public short getAutoFormat() {
        return table.getFieldFilter().getFilterType();
    }

    /**
     * True when the stored auto format is not shifted by one.
     */
    public boolean isOneBased() {
        return table.getFieldFilter().isSpecialType();
    }

    /**
     * True when the table uses the header layout of an auto format, with extra header rows.
     */
    public boolean hasHeaderLayout() {
        return headerLayout;
    }

    public void setHeaderLayout(boolean headerLayout) {
        this.headerLayout = headerLayout;
    }

    /**
     * True when the table is laid out in compact form.
     */
    public boolean isCompactForm() {
        return table.isCompactMode();
    }

    /**
     * True when the table is laid out in outline form.
     */
    public boolean isOutlineForm() {
        return table.isOutlineMode();
    }

    /**
     * Which fields that join an axis in compact or outline form are made compact: all of them when
     * the table's compact setting is on (the flag the readers set), none when it is off.
     */
    public LayoutSettings.Mode getCompactMode() {
        return table.isCompact() ? LayoutSettings.Mode.ON : LayoutSettings.Mode.OFF;
    }

    public boolean isShowHeaders() {
        return showHeaders;
    }

    public void setShowHeaders(boolean showHeaders) {
        this.showHeaders = showHeaders;
    }

    /**
     * True when the item records that are written may carry their expanded, child and drill
     * across bits.
     */
    public boolean isGenerateItems() {
        return generateItems;
    }

    public void setGenerateItems(boolean generateItems) {
        this.generateItems = generateItems;
    }

    /**
     * True when the data fields show the names they were given or built when they were added;
     * false when their names are made from the summary prefix and the source field's name.
     */
    public boolean isCustomNames() {
        return customNames;
    }

    public void setCustomNames(boolean customNames) {
        this.customNames = customNames;
    }

    public boolean isShowErrors() {
        return showErrors;
    }

    public void setShowErrors(boolean showErrors) {
        this.showErrors = showErrors;
    }

    /**
     * The caption of the grand totals, which the table holds, or null for the default.
     */
    public String getGrandTotalCaption() {
        return table.getGrandTotalCaption();
    }

    public void setGrandTotalCaption(String caption) {
        table.setGrandTotalCaption(caption);
    }

    public boolean hasRowFormats() {
        return rowFormatViews != null && rowFormatViews.size() > 0;
    }

    public boolean hasColFormats() {
        return colFormatViews != null && colFormatViews.size() > 0;
    }

    public Selection.SelectionArray getRowFormatViews() {
        return rowFormatViews;
    }

    public Selection.SelectionArray getColFormatViews() {
        return colFormatViews;
    }

    public Selection.SelectionArray getDataFormatViews() {
        return dataFormatViews;
    }

    /**
     * Adds a format of the row (1), column (2) or data (4) area.
     */
    public void addFormatView(int area, Selection view) {
        if (area == 1) {
            if (rowFormatViews == null)
                rowFormatViews = new Selection.SelectionArray();
            rowFormatViews.add(view);
        } else if (area == 2) {
            if (colFormatViews == null)
                colFormatViews = new Selection.SelectionArray();
            colFormatViews.add(view);
        } else {
            if (dataFormatViews == null)
                dataFormatViews = new Selection.SelectionArray();
            dataFormatViews.add(view);
        }
    }
}
