/*
 * Holds a TextRun's chart, that chart's groups and its workbook's palette, plus one reusable
 * DataLabel, PageLayout and Box. Each take method resets its cached object by flushing styles,
 * resetting the layout or zeroing the bounds, then returns that same instance every time, so a
 * caller must finish with it before the next take of the same kind.
 */
package com.selnotia.spreadsheet;

import com.selnotia.chart.ChartSheet;
import com.selnotia.chart.ChartTemplate;
import com.selnotia.chart.DataLabel;
import com.selnotia.chart.PageLayout;
import com.selnotia.style.Box;
import com.selnotia.style.IndexedPalette;

class SheetCacheHolder {
    TextRun owner;
    ChartTemplate sheetData;
    ChartSheet fontData;
    IndexedPalette rowData;
    boolean copyMode;
    private DataLabel cellCache;
    private PageLayout formatCache;
    private Box layoutCache;

    SheetCacheHolder(TextRun workbook, boolean copyMode) {
        owner = workbook;
        this.copyMode = copyMode;
        // owner's chart must be non-null, since its groups, the palette of its book and label are
        // read immediately.
        fontData = owner.getChart();
        sheetData = fontData.chartGroups;
        rowData = owner.getSheet().workbook.getPalette();
        cellCache = new DataLabel(fontData);
        formatCache = new PageLayout();
        layoutCache = new Box();
    }

    DataLabel takeCellCache() {
        cellCache.flushStyles();
        return cellCache;
    }

    PageLayout takeFormatCache() {
        formatCache.reset(false);
        return formatCache;
    }

    Box takeLayoutCache() {
        layoutCache.setBounds(0, 0, 0, 0);
        return layoutCache;
    }
}
