package com.selnotia.ss.pivot;

import com.selnotia.util.CopyInfo;
import com.selnotia.util.TextBuffer;

/**
 * The saved state of a pivot table that is not part of its layout: the auto format, the header
 * and error display settings, the grand total caption and the formats of the row, column and
 * data areas.
 */
public class PivotState {
    private final PivotTable2 table;
    /**
     * The auto format plus one; 0 when there is none.
     */
    private short autoFormat;
    private boolean oneBased;
    private boolean headerLayout;
    private boolean showHeaders = true;
    private boolean showErrors;
    private boolean generateItems = true;
    private String grandTotalCaption;
    private PivotViewList rowFormatViews;
    private PivotViewList colFormatViews;
    private PivotViewList dataFormatViews;

    PivotState(PivotTable2 table) {
        this.table = table;
    }

    public void copy(PivotState source, CopyInfo copyInfo) {
        this.autoFormat = source.autoFormat;
        this.oneBased = source.oneBased;
        this.headerLayout = source.headerLayout;
        this.showHeaders = source.showHeaders;
        this.showErrors = source.showErrors;
        this.grandTotalCaption = source.grandTotalCaption;
        this.rowFormatViews = source.rowFormatViews != null ? source.rowFormatViews.clone(copyInfo) : null;
        this.colFormatViews = source.colFormatViews != null ? source.colFormatViews.clone(copyInfo) : null;
        this.dataFormatViews = source.dataFormatViews != null ? source.dataFormatViews.clone(copyInfo) : null;
    }

    public void clearAutoFormat() {
        this.autoFormat = 0;
        this.oneBased = false;
    }

    /**
     * Stores format, the auto format plus one; 21 stands for the one-based classic format.
     */
    public void setAutoFormat(short format) {
        this.autoFormat = format;
        this.oneBased = format == 21;
    }

    public short getAutoFormat() {
        return autoFormat;
    }

    /**
     * True when the stored auto format is not shifted by one.
     */
    public boolean isOneBased() {
        return oneBased;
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

    public boolean isShowErrors() {
        return showErrors;
    }

    public void setShowErrors(boolean showErrors) {
        this.showErrors = showErrors;
    }

    /**
     * The caption of the grand totals, or null for the default.
     */
    public String getGrandTotalCaption() {
        TextBuffer caption = table.getGrandTotal();
        return caption != null ? caption.toString() : grandTotalCaption;
    }

    public void setGrandTotalCaption(String caption) {
        this.grandTotalCaption = caption;
    }

    public boolean hasRowFormats() {
        return rowFormatViews != null && rowFormatViews.size() > 0;
    }

    public boolean hasColFormats() {
        return colFormatViews != null && colFormatViews.size() > 0;
    }

    public PivotViewList getRowFormatViews() {
        return rowFormatViews;
    }

    public PivotViewList getColFormatViews() {
        return colFormatViews;
    }

    public PivotViewList getDataFormatViews() {
        return dataFormatViews;
    }

    /**
     * Adds a format of the row (1), column (2) or data (4) area.
     */
    public void addFormatView(int area, PivotView view) {
        if (area == 1) {
            if (rowFormatViews == null)
                rowFormatViews = new PivotViewList(table);
            rowFormatViews.add(view);
        } else if (area == 2) {
            if (colFormatViews == null)
                colFormatViews = new PivotViewList(table);
            colFormatViews.add(view);
        } else {
            if (dataFormatViews == null)
                dataFormatViews = new PivotViewList(table);
            dataFormatViews.add(view);
        }
    }
}
