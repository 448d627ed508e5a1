package com.selnotia.drawing;

import com.selnotia.h.Workbook;
import com.selnotia.spreadsheet.ExtentTable;
import com.selnotia.spreadsheet.SheetView;
import com.selnotia.spreadsheet.WorkSheet;
import com.selnotia.style.RenderContext;
import com.selnotia.util.XlsException;

/**
 * Paints the cells of a printed page: the view of the surface paints the page's rows and
 * columns as they are printed (WorkSheet.printRange), at the page's zoom, from the page's top
 * left corner, into the page's canvas. The canvas is a render context of the device.
 */
public class PrintState {

	/** No page is taller or wider than this many device units; cells past it are not drawn. */
	private static final int MAX_EXTENT = 1 << 15;

	private final Workbook workbook;
	private final SheetView viewport;
	private Graphics graphics;
	private boolean laidOut;

	public PrintState(Workbook workbook, SheetView viewport) {
		this.workbook = workbook;
		this.viewport = viewport;
	}

	public void setGraphics(Graphics graphics) {
		this.graphics = graphics;
	}

	/**
	 * Brings the view's sizes up to date before painting.
	 */
	public void layout() {
		laidOut = viewport != null && viewport.rowExtents != null && viewport.colExtents != null;
	}

	/**
	 * Paints the cells from (firstRow, firstCol) to (lastRow, lastCol). A page whose canvas is no
	 * render context, or a surface without a view, is not painted.
	 */
	public void paint(int firstRow, int firstCol, int lastRow, int lastCol) {
		WorkSheet view = workbook == null ? null : workbook.getView();
		if (!(graphics instanceof RenderContext) || view == null || !laidOut || lastRow < firstRow
				|| lastCol < firstCol)
			return;
		int width = extent(viewport.colExtents, firstCol, lastCol);
		int height = extent(viewport.rowExtents, firstRow, lastRow);
		int[] rowCount = { lastRow - firstRow + 1 };
		int[] colCount = { lastCol - firstCol + 1 };
		int zoom = graphics.getZoom() > 0 ? graphics.getZoom() : 100;
		try {
			view.printRange((RenderContext) graphics, 0, 0, width, height, firstRow, firstCol, rowCount, colCount,
					0, 0, 0, 0, true, false, false, zoom, false, false, false);
		} catch (XlsException e) {
			// a page that can't be laid out stays blank
		}
	}

	private static int extent(ExtentTable table, int first, int last) {
		int total = 0;
		for (int i = first; i <= last && total < MAX_EXTENT; i++)
			total += table.getSize(i);
		return Math.min(total, MAX_EXTENT);
	}

	/**
	 * Lets go of the page's canvas; the next page sets its own.
	 */
	public void dispose() {
		graphics = null;
		laidOut = false;
	}

	public Workbook getWorkbook() {
		return workbook;
	}
}
