package com.selnotia.render;

import com.selnotia.graphics.Canvas;
import com.selnotia.graphics.Range;
import com.selnotia.graphics.Transform;
import com.selnotia.h.Workbook;
import com.selnotia.spreadsheet.PageSetup;
import com.selnotia.ss.style.PrintOptions;

import java.awt.print.PageFormat;
import java.awt.print.PrinterJob;
import java.util.ArrayList;

/**
 * Prints the print area of a sheet page by page. The area (the rows and columns of the print
 * options) is cut into pages at the manual page breaks of the page setup, down the rows first
 * and then across the columns. A subclass paints one page in printPage; print selects the page
 * and calls it.
 */
public abstract class Printable {

	/** The last row and column a print area may reach. */
	private static final int MAX_ROW = 1073741823;
	private static final int MAX_COL = 32767;

	protected final Workbook workbook;
	protected final PageSetup setup;
	protected final boolean preview;
	protected final PrinterJob job;
	protected final PrintOptions options;

	private ArrayList<Range> pages;
	private int currentPage;
	private int pagesPrinted;
	private boolean inPage;

	/**
	 * @param preview true when the pages are painted for a preview rather than printed
	 */
	public Printable(Workbook workbook, PageSetup setup, boolean preview, PrinterJob job, PrintOptions options) {
		this.workbook = workbook;
		this.setup = setup;
		this.preview = preview;
		this.job = job;
		this.options = options;
	}

	public boolean isPreview() {
		return preview;
	}

	/**
	 * Paints the page on the canvas.
	 */
	public abstract void printPage(Canvas canvas, int pageIndex);

	/**
	 * Paints the page of the index, which must be below getPageCount.
	 */
	public void print(Canvas canvas, int pageIndex) {
		if (pageIndex < 0 || pageIndex >= getPageCount())
			throw new IndexOutOfBoundsException("page " + pageIndex);
		currentPage = pageIndex;
		printPage(canvas, pageIndex);
	}

	public int getPageCount() {
		return pages().size();
	}

	public int getPagesPrinted() {
		return pagesPrinted;
	}

	protected void beginPage() {
		inPage = true;
	}

	protected void endPage() {
		if (inPage)
			pagesPrinted++;
		inPage = false;
	}

	/**
	 * The cells of the current page.
	 */
	protected Range getPageRange() {
		return pages().get(currentPage);
	}

	/**
	 * Moves the page to the printable area of the paper: the imageable origin of the job's
	 * default page, or no move without a job.
	 */
	protected Transform getPageTransform() {
		Transform t = new Transform();
		if (job != null) {
			PageFormat format = job.defaultPage();
			t.translate(format.getImageableX(), format.getImageableY());
		}
		return t;
	}

	private ArrayList<Range> pages() {
		if (pages == null)
			pages = layoutPages();
		return pages;
	}

	private ArrayList<Range> layoutPages() {
		int firstRow = value(options == null ? null : options.fromRow, 0);
		int lastRow = value(options == null ? null : options.toRow, MAX_ROW);
		int firstCol = value(options == null ? null : options.fromCol, 0);
		int lastCol = value(options == null ? null : options.toCol, MAX_COL);
		ArrayList<Range> result = new ArrayList<Range>();
		for (int col = firstCol; col <= lastCol;) {
			int colEnd = segmentEnd(setup == null ? null : setup.colBreaks, col, lastCol);
			for (int row = firstRow; row <= lastRow;) {
				int rowEnd = segmentEnd(setup == null ? null : setup.rowBreaks, row, lastRow);
				Range r = new Range();
				r.firstRow = row;
				r.firstCol = col;
				r.lastRow = rowEnd;
				r.lastCol = colEnd;
				result.add(r);
				row = rowEnd + 1;
			}
			col = colEnd + 1;
		}
		return result;
	}

	/**
	 * The last index of the page starting at start: before the next break after it, or last.
	 */
	private static int segmentEnd(com.selnotia.spreadsheet.BreakList breaks, int start, int last) {
		if (breaks == null)
			return last;
		int next = breaks.nextBreak(start + 1);
		return next == Integer.MAX_VALUE || next - 1 > last ? last : next - 1;
	}

	private static int value(Integer v, int otherwise) {
		return v == null ? otherwise : v.intValue();
	}
}
