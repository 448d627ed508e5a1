/*
 * Acts as the print target that the print engine calls back into. It builds one pager for each
 * sheet, chart sheet or selected range, attaches the pagers to a canvas, and maps job-wide page
 * numbers to the pager that owns them. print locks the calculation context, builds the pagers
 * once, makes the first one current, recalculates and hands control to the painter. Values given
 * to the setters override the current pager's page setup, and a negative value means the pager's
 * own value is used. Margins are stored in inches and edges in twips, and every getter converts
 * back to points.
 */
package com.selnotia.spreadsheet;

import com.selnotia.Book;
import com.selnotia.drawing.Canvas;
import com.selnotia.h.PrintTarget;
import com.selnotia.h.RichText;
import com.selnotia.style.RenderContext;
import com.selnotia.util.XlsException;

import java.awt.print.PrinterJob;
import java.util.ArrayList;
import java.util.Iterator;

import javax.print.attribute.PrintRequestAttributeSet;
import com.selnotia.ss.Workbook;

/**
 * Print job that lays out sheets on a canvas and prints them through a print session.
 */
public class SheetPrintJob implements PrintTarget {

	private Workbook sheets;

	private Book book;

	private WorkSheet workbookModel;

	/**
	 * Null until buildSheetPrinters runs; after that the list is kept and is never rebuilt.
	 */
	private ArrayList sheetPrinters;

	private PrinterJob printerJob;

	private RichText printer;

	/**
	 * The pager whose page setup the getters read; print, drawSheets, printPage and selectPage
	 * each move it.
	 */
	private Resolver currentPrinter;

	// 1: all visible sheets, 0: selected sheets, 3: selected sheets once per range
	private int sheetMode = 1;

	private boolean started = false;

	private int firstPage = -1;

	private int lastPage = -1;

	private boolean draft;

	private int copies = -1;

	private double leftMargin = -1d;

	private double headerMargin = -1d;

	private double topMargin = -1d;

	private double bottomMargin = -1d;

	private double leftEdge = -1d;

	private double rightEdge = -1d;

	private int orientation = -1;

	public SheetPrintJob(Book book, PrinterJob job) {
		Workbook myBook;

		WorkSheet workbookModel = book.getModel();
		this.workbookModel = workbookModel;
		this.book = book;
		myBook = workbookModel.getWorkbook();
		this.sheets = myBook;

		this.printerJob = job;
		// The painter is created with this object as its target, so its calls come back to the
		// methods below.
		this.printer = workbookModel.getPrintEngine().createPrintPainter(this, job);
	}

	/**
	 * constructs a new sheet canvas printer
	 */
	public SheetPrintJob(Book book, PrinterJob job, int sheetMode) {
		this(book, job);
		this.sheetMode = sheetMode;
	}

	boolean isStarted() {
		return started;
	}

	/**
	 * prints the sheets chosen by the sheet mode. The book is calculated and printed under its
	 * engine context, so no calculation runs beside the printing
	 */
	public void print(PrintRequestAttributeSet attributeSet) throws XlsException {
		sheets.getContext().lock();
		try {
			buildSheetPrinters();

			// At least one pager is required; for example, mode 1 with every sheet hidden leaves
			// the list empty and fails here.
			if (!(sheetPrinters.size() > 0)) {
				throw new AssertionError();
			}

			currentPrinter = (Resolver) sheetPrinters.get(0);
			sheets.recalculate();
			printer.print(false, true, attributeSet);
		} finally {
			sheets.getContext().unlock();
		}
	}

	WorkSheet getWorkbookModel() {
		return workbookModel;
	}

	Book getBook() {
		return book;
	}

	/**
	 * attaches the sheet printers to the canvas and returns the total page count
	 */
	@Override
	public int layoutPages(RenderContext rc) {
		if (!(rc instanceof Canvas)) {
			throw new AssertionError();
		}

		drawSheets((Canvas) rc);

		int pageCount = 0;
		for (Iterator iter = sheetPrinters.iterator(); iter.hasNext();) {
			Resolver element = (Resolver) iter.next();
			pageCount += element.getCount();
		}

		// Defaults cover every page: pagers of 2, 3 and 1 pages give 6 pages, firstPage 0 and
		// lastPage 5, unless the setters chose other values.
		if (firstPage < 0)
			firstPage = 0;
		if (lastPage < 0)
			lastPage = (pageCount - 1);

		return pageCount;
	}

	PrinterJob getPrinterJob() {
		return printerJob;
	}

	private void buildSheetPrinters() {
		// do not always rebuild printers
		if (sheetPrinters != null) {
			return;
		}

		sheetPrinters = new ArrayList();

		// Each mode other than 1, 0 and 3 leaves the list empty.
		if (sheetMode == 1) {
			int count = sheets.getSheetCount();
			for (int i = 0; i < count; i++) {
				SheetImpl sheet = (SheetImpl) sheets.getSheet(i);
				if (sheet.getHiddenState() > 0)
					continue;
				addSheetPrinter(sheet, null);
			}
		} else if (sheetMode == 0) {
			SheetImpl[] activeSheets = workbookModel.copySelection((Dimension2) null).getSelectedSheets();
			for (int i = 0; i < activeSheets.length; i++) {
				SheetImpl sheet = activeSheets[i];
				addSheetPrinter(sheet, null);
			}
		} else if (sheetMode == 3) {
			// Mode 3 makes one pager for each pair of a selected sheet and a view range, so 2
			// sheets and 3 ranges give 6 pagers.
			RangeSet rangeSet = workbookModel.getViewSettings();
			SheetImpl[] activeSheets = workbookModel.copySelection((Dimension2) null).getSelectedSheets();
			for (int i = 0; i < activeSheets.length; i++) {
				SheetImpl sheet = activeSheets[i];
				for (Iterator iter = rangeSet.getRanges().rangeIterator(); iter.hasNext(); ) {
					CellRange2 range = (CellRange2) iter.next();					
					addSheetPrinter(sheet, range);
				}
				
			}
		}
	}

	private void addSheetPrinter(SheetImpl sheet, CellRange2 rangeToPrint){
		try {
			// A chart sheet that has no chart adds no pager, and so no pages.
			if (sheet.isChartSheet()) {
				TextRun chartRun = sheet.getChartSheetChart();
				if (chartRun != null) {
					ChartPrinter printer = new ChartPrinter(this, chartRun);
					sheetPrinters.add(printer);
				}
			} else {
				PrintPager printer = new PrintPager(this, sheet, rangeToPrint);
				sheetPrinters.add(printer);
			}
		} catch(Throwable th){
			throw new AssertionError("exception occurred when creating sheet printer");
		}
		
	}
	
	private void drawSheets(Canvas canvas) {
		for (Iterator iter = sheetPrinters.iterator(); iter.hasNext();) {
			Resolver element = (Resolver) iter.next();
			// Each pager is made current while it attaches, so afterwards the last pager is
			// current.
			currentPrinter = element;
			element.attachTo(canvas);
		}
	}

	@Override
	public void printPage(RenderContext rc, int pn) {
		if (!(rc instanceof Canvas)) {
			throw new AssertionError();
		}
		int start = 0;
		for (Iterator iter = sheetPrinters.iterator(); iter.hasNext();) {
			Resolver element = (Resolver) iter.next();
			int count = element.getCount();
			// Pages are numbered across all pagers in order: with counts 2 and 3, page 3 goes to
			// the second pager as its local page 1, and the job-wide number is passed along as
			// well.
			if (pn < start + count) {
				currentPrinter = element;
				element.indexOf((Canvas) rc, pn - start, pn);
				break;
			}
			start += count;
		}
	}

	/**
	 * makes the printer of the sheet that prints the page the current one, whose paper and
	 * orientation the job then gives
	 */
	@Override
	public void selectPage(int pn) {
		int start = 0;
		for (Iterator iter = sheetPrinters.iterator(); iter.hasNext();) {
			Resolver element = (Resolver) iter.next();
			// Uses the same mapping as printPage; a page past the total leaves the current pager
			// unchanged.
			start += element.getCount();
			if (pn < start) {
				currentPrinter = element;
				break;
			}
		}
	}

	@Override
	public void onError(Throwable th) {
	}

	@Override
	public void setFirstPage(int firstPage) {
		this.firstPage = firstPage;
	}

	@Override
	public void setLastPage(int lastPage) {
		this.lastPage = lastPage;
	}

	@Override
	public void setCopies(int copies) {
		this.copies = copies;
	}

	@Override
	public void setLeftMargin(double leftMargin) {
		this.leftMargin = pointsToInches(leftMargin);
	}

	@Override
	public void setHeaderMargin(double headerMargin) {
		this.headerMargin = pointsToInches(headerMargin);
	}

	@Override
	public void setTopMargin(double topMargin) {
		this.topMargin = pointsToInches(topMargin);
	}

	@Override
	public void setBottomMargin(double bottomMargin) {
		this.bottomMargin = pointsToInches(bottomMargin);
	}

	@Override
	public void setLeftEdge(double leftEdge) throws XlsException {
		this.leftEdge = pointsToTwips(leftEdge);
	}

	@Override
	public void setRightEdge(double rightEdge) throws XlsException {
		this.rightEdge = pointsToTwips(rightEdge);
	}

	@Override
	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}

	@Override
	public void setDraft(boolean draft) {
		this.draft = draft;
	}

	@Override
	public int getFirstPage() {
		return firstPage;
	}

	@Override
	public int getLastPage() {
		return lastPage;
	}

	@Override
	public int getCopies() {
		// A negative value means the copy count comes from the current pager's range.
		return copies < 0 ? currentPrinter.getRange().getCopies() : copies;
	}

	/**
	 * @return top margin in points
	 */
	@Override
	public double getTopMargin() {
		double dm = currentPrinter.getRange().getTopMargin();
		// The setter stores inches, so setTopMargin(36) keeps 0.5 and this returns 36; with no
		// override, the range's margin is also read as inches.
		return inchesToPoints(topMargin < 0.0 ? dm : topMargin);
	}

	/**
	 * @return bottom margin in points
	 */
	@Override
	public double getBottomMargin() {
		double dm = currentPrinter.getRange().getBottomMargin();
		return inchesToPoints(bottomMargin < 0.0 ? dm : bottomMargin);
	}

	/**
	 * @return left margin in points
	 */
	@Override
	public double getLeftMargin() {
		double dm = currentPrinter.getRange().getLeftMargin();
		return inchesToPoints(leftMargin < 0.0 ? dm : leftMargin);
	}
	
	/**
	 * @return right margin in points
	 */
	public double getRightMargin() {
		// The right margin has no override and always comes from the current pager's range.
		return inchesToPoints(currentPrinter.getRange().getRightMargin());
	}
	/**
	 * @return header margin in points
	 */
	@Override
	public double getHeaderMargin() {
		double dm = currentPrinter.getRange().getHeaderMargin();
		return inchesToPoints(headerMargin < 0.0 ? dm : headerMargin);
	}

	/**
	 * @return left edge in points
	 */
	@Override
	public double getLeftEdge() {
		double lDef;
		// Only a positive value overrides the edge, so 0 falls back to the range's edge for the
		// current orientation.
		if (leftEdge > 0)
			lDef = leftEdge;
		else {
			if (currentPrinter.getRange().isLandscape())
				lDef = currentPrinter.getRange().getLandscapeEdge();
			else
				lDef = currentPrinter.getRange().getPortraitEdge();
		}
		return twipsToPoints(lDef);
	}

	/**
	 * @return right edge in points
	 */
	@Override
	public double getRightEdge() {
		double rDef;
		if (rightEdge > 0)
			rDef = rightEdge;
		else {
			// This branch reads the portrait edge when the page is landscape, and the landscape
			// edge otherwise.
			if (currentPrinter.getRange().isLandscape())
				rDef = currentPrinter.getRange().getPortraitEdge();
			else
				rDef = currentPrinter.getRange().getLandscapeEdge();
		}
		return twipsToPoints(rDef);
	}

	/**
	 * @return the set orientation, otherwise 1 for landscape and 0 for portrait
	 */
	@Override
	public int getOrientation() {
		boolean landscape = currentPrinter.getRange().isLandscape();
		// A set orientation is returned as it is; otherwise landscape gives 1 and portrait gives
		// 0.
		return orientation < 0 ? (landscape ? 1 : 0) : orientation;
	}

	@Override
	public boolean isDraft() {
		return draft;
	}
	
	double leftEdgeInPoints() {
		return getLeftEdge();
	}

	double rightEdgeInPoints() {
		return getRightEdge();
	}

	public static double inchesToPoints(double inches) {
		// There are 72 points to the inch.
		return inches * 72;
	}

	public static double pointsToInches(double points) {
		return points / 72;
	}

	public static double twipsToPoints(double twips) {
		// There are 20 twips to the point.
		return twips / 20f; // convert twips to points
	}

	public static int pointsToTwips(double points) {
		// Adding 0.5 before truncating rounds non-negative values to the nearest twip: 10.03
		// points gives 200.6 plus 0.5, which is 201.
		return (int) (points * 20 + 0.5); // convert points to twips
	}
}
