/*
 * Prints one spreadsheet page by handing the page's cell range to a PrintState, which lays out and
 * paints it. The PrintState is built once per renderer from the workbook and the viewport of the
 * print options, which must be SheetPrintOptions for the cast to succeed.
 */
package com.selnotia.drawing;

import com.selnotia.graphics.Canvas;
import com.selnotia.graphics.Range;
import com.selnotia.h.Workbook;
import com.selnotia.render.Printable;
import com.selnotia.spreadsheet.PageSetup;
import com.selnotia.spreadsheet.SheetPrintOptions;
import com.selnotia.ss.style.PrintOptions;

import java.awt.print.PrinterJob;

/**
 * Prints a spreadsheet page by painting the page's cell range through a
 * PrintState.
 */
public class PrintRenderer extends Printable {
    private PrintState printSupport;

    public PrintRenderer(Workbook wb, PageSetup setup, boolean flag,
            PrinterJob job, PrintOptions printOptions) {
        super(wb, setup, flag, job, printOptions);
        printSupport = new PrintState(wb, ((SheetPrintOptions)printOptions).getViewport());
    }

    @Override
    public void printPage(Canvas canvas, int pageIndex) {
        // Canvas state saved before the page transform is set is restored before the PrintState is
        // disposed, all inside beginPage and endPage.
        beginPage();

        printSupport.setGraphics((Graphics) canvas);
        Range current = getPageRange();

        canvas.save();
        canvas.setTransform(getPageTransform());
        printSupport.layout();
        printSupport.paint(current.firstRow, current.firstCol, current.getLastRow(), current.getLastCol());
        canvas.restore();

        printSupport.dispose();
        endPage();
    }
}
