package com.selnotia.drawing;

import com.selnotia.h.Workbook;
import com.selnotia.spreadsheet.ExtentTable;
import com.selnotia.spreadsheet.SheetView;

/**
 * Paints the cells of a printed page. This is a plain stand-in for the sheet renderer: it draws
 * the grid of the page's rows and columns, at the sizes the view gives them, from the page's top
 * left corner; cell contents and formats are not painted.
 */
public class PrintState {

	private static final int GRID_COLOR = 0xC0C0C0;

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
	 * Draws the grid of the cells from (firstRow, firstCol) to (lastRow, lastCol).
	 */
	public void paint(int firstRow, int firstCol, int lastRow, int lastCol) {
		if (graphics == null || !laidOut || lastRow < firstRow || lastCol < firstCol)
			return;
		ExtentTable rows = viewport.rowExtents;
		ExtentTable cols = viewport.colExtents;
		int width = extent(cols, firstCol, lastCol);
		int height = extent(rows, firstRow, lastRow);
		graphics.setLineColor(GRID_COLOR);
		int[] xs = new int[2];
		int[] ys = new int[2];
		int y = 0;
		for (int row = firstRow; row <= lastRow + 1 && y <= height; row++) {
			xs[0] = 0;
			xs[1] = width;
			ys[0] = ys[1] = y;
			graphics.drawPolyline(xs, ys, 2);
			if (row <= lastRow)
				y += rows.getSize(row);
		}
		int x = 0;
		for (int col = firstCol; col <= lastCol + 1 && x <= width; col++) {
			xs[0] = xs[1] = x;
			ys[0] = 0;
			ys[1] = height;
			graphics.drawPolyline(xs, ys, 2);
			if (col <= lastCol)
				x += cols.getSize(col);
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
