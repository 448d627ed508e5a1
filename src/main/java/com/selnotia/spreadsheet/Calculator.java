package com.selnotia.spreadsheet;

/**
 * Print settings of a sheet: scaling, header and footer, centring, page order and what is printed
 * beside the cells.
 */
public class Calculator {
    public boolean fitToPage;
    /**
     * Pages across and down that the print is fitted to; less than 1 leaves that direction free.
     */
    public int fitWidth;
    public int fitHeight;
    /**
     * Scale in percent; 0 prints at 100.
     */
    public int scalePercent;
    public boolean blackAndWhite;
    public String header;
    public String footer;
    public boolean centerHorizontally;
    public boolean centerVertically;
    public boolean overThenDown;
    private boolean gridlines;
    private boolean rowHeadings;
    private boolean columnHeadings;
    private double headerMargin;
    private double footerMargin;
    private boolean autoFirstPage;
    private int firstPageNumber;

    public boolean hasGridlines() {
        return gridlines;
    }

    public boolean hasRowHeadings() {
        return rowHeadings;
    }

    public boolean hasColumnHeadings() {
        return columnHeadings;
    }

    public double getHeaderMargin() {
        return headerMargin;
    }

    public double getFooterMargin() {
        return footerMargin;
    }

    /**
     * True when the first page is numbered from 1 rather than from getFirstPageNumber.
     */
    public boolean isAutoFirstPage() {
        return autoFirstPage;
    }

    public int getFirstPageNumber() {
        return firstPageNumber;
    }

    /**
     * Puts every setting back to its initial value.
     */
    public void clear() {
        fitToPage = false;
        fitWidth = 0;
        fitHeight = 0;
        scalePercent = 0;
        blackAndWhite = false;
        header = null;
        footer = null;
        centerHorizontally = false;
        centerVertically = false;
        overThenDown = false;
        gridlines = false;
        rowHeadings = false;
        columnHeadings = false;
        headerMargin = 0;
        footerMargin = 0;
        autoFirstPage = false;
        firstPageNumber = 0;
    }
}
