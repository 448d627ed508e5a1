package com.selnotia.spreadsheet;

import com.selnotia.core.Range;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;
import com.selnotia.util.MutableBase;

/**
 * The page setup of a sheet: margins, header and footer, paper, scaling, print options and page
 * breaks. Margins are in inches.
 */
public class PrintInfo extends MutableBase implements SheetPrintInfo, Range {

	/**
	 * How the header and footer follow the document.
	 */
	public static final class HeaderFooter {
		public boolean scaleWithDoc = true;
		public boolean alignWithMargin = true;
	}

	/**
	 * Width and height in millimetres of the paper sizes, by their code from 1 to 41.
	 */
	private static final double[][] PAPER_SIZES = {
		{215.9, 279.4}, {215.9, 279.4}, {279.4, 431.8}, {431.8, 279.4}, {215.9, 355.6},
		{139.7, 215.9}, {184.15, 266.7}, {297, 420}, {210, 297}, {210, 297},
		{148, 210}, {257, 364}, {182, 257}, {215.9, 330.2}, {215, 275},
		{254, 355.6}, {279.4, 431.8}, {215.9, 279.4}, {98.425, 225.425}, {104.775, 241.3},
		{114.3, 263.525}, {120.65, 279.4}, {127, 292.1}, {431.8, 558.8}, {558.8, 863.6},
		{863.6, 1117.6}, {110, 220}, {162, 229}, {324, 458}, {229, 324},
		{114, 162}, {114, 229}, {250, 353}, {176, 250}, {176, 125},
		{110, 230}, {98.425, 190.5}, {92.075, 165.1}, {377.825, 279.4}, {215.9, 304.8},
		{215.9, 330.2}
	};

	private double leftMargin = 0.7;
	private double rightMargin = 0.7;
	private double topMargin = 0.75;
	private double bottomMargin = 0.75;
	private double headerMargin = 0.3;
	private double footerMargin = 0.3;

	public String header = "";
	public String footer = "";

	/**
	 * The paper size a page setup has unless it sets one: 1, letter.
	 */
	public static final short DEFAULT_PAPER_SIZE = 1;

	public short paperSize = DEFAULT_PAPER_SIZE;
	private int copies = 1;
	public int horizontalResolution = 600;
	/**
	 * The print resolution across and down in dots per inch that the page setup of a chart gives;
	 * 0 where it gives none.
	 */
	public short horizontalDpi;
	public short verticalDpi;
	private int quality;
	private String printerSettingsId;

	public boolean draftQuality;
	public boolean blackAndWhite;
	private boolean compressed;
	private boolean landscape;
	private boolean gridlines;
	private boolean headings;
	public boolean centerHorizontally;
	public boolean centerVertically;
	private boolean comments;
	private boolean headerFooterPrinted = true;

	public boolean fitToPage;
	public int fitWidth = 1;
	public int fitHeight = 1;
	public int scalePercent = 100;
	private double zoom = 100;

	/** 0 numbers the first page automatically; otherwise firstPage is used. */
	private int usePage;
	private int firstPage = 1;
	/** Whether pages are numbered over, then down, rather than down, then over. */
	public boolean overThenDown;
	private int startRow;
	private int startCol;

	private final IntBreakList rowBreaks = new IntBreakList(this);
	private final IntBreakList colBreaks = new IntBreakList(this);
	private final HeaderFooter headerFooter = new HeaderFooter();

	private boolean changed;

	public PrintInfo() {
	}

	@Override
	protected Mutable newCopy(CopyInfo copyInfo) {
		return new PrintInfo();
	}

	@Override
	protected void copyState(Const source, CopyInfo copyInfo) {
		PrintInfo src = (PrintInfo) source;
		leftMargin = src.leftMargin;
		rightMargin = src.rightMargin;
		topMargin = src.topMargin;
		bottomMargin = src.bottomMargin;
		headerMargin = src.headerMargin;
		footerMargin = src.footerMargin;
		header = src.header;
		footer = src.footer;
		paperSize = src.paperSize;
		copies = src.copies;
		horizontalResolution = src.horizontalResolution;
		horizontalDpi = src.horizontalDpi;
		verticalDpi = src.verticalDpi;
		quality = src.quality;
		printerSettingsId = src.printerSettingsId;
		draftQuality = src.draftQuality;
		blackAndWhite = src.blackAndWhite;
		compressed = src.compressed;
		landscape = src.landscape;
		gridlines = src.gridlines;
		headings = src.headings;
		centerHorizontally = src.centerHorizontally;
		centerVertically = src.centerVertically;
		comments = src.comments;
		headerFooterPrinted = src.headerFooterPrinted;
		fitToPage = src.fitToPage;
		fitWidth = src.fitWidth;
		fitHeight = src.fitHeight;
		scalePercent = src.scalePercent;
		zoom = src.zoom;
		usePage = src.usePage;
		firstPage = src.firstPage;
		overThenDown = src.overThenDown;
		startRow = src.startRow;
		startCol = src.startCol;
		rowBreaks.copyFrom(src.rowBreaks);
		colBreaks.copyFrom(src.colBreaks);
		headerFooter.scaleWithDoc = src.headerFooter.scaleWithDoc;
		headerFooter.alignWithMargin = src.headerFooter.alignWithMargin;
	}

	/**
	 * Restores the default page setup.
	 */
	@Override
	public void clear() {
		copyState(new PrintInfo(), null);
		changed = true;
	}

	/**
	 * Marks the setup as changed, as its page breaks do.
	 */
	public void setChanged(boolean changed) {
		this.changed = changed;
	}

	// ---------------------------------------------------------------- margins

	public double getLeftMargin() {
		return leftMargin;
	}

	public void setLeftMargin(double margin) {
		this.leftMargin = margin;
	}

	public double getMarginLeft() {
		return leftMargin;
	}

	public void setMarginLeft(double margin) {
		this.leftMargin = margin;
	}

	public double getRightMargin() {
		return rightMargin;
	}

	public void setRightMargin(double margin) {
		this.rightMargin = margin;
	}

	public double getMarginRight() {
		return rightMargin;
	}

	public void setMarginRight(double margin) {
		this.rightMargin = margin;
	}

	public double getTopMargin() {
		return topMargin;
	}

	public void setTopMargin(double margin) {
		this.topMargin = margin;
	}

	/**
	 * The top margin.
	 */
	public double getMargin() {
		return topMargin;
	}

	public void setMargin(double margin) {
		this.topMargin = margin;
	}

	public double getBottomMargin() {
		return bottomMargin;
	}

	public void setBottomMargin(double margin) {
		this.bottomMargin = margin;
	}

	public double getMarginBottom() {
		return bottomMargin;
	}

	public void setMarginBottom(double margin) {
		this.bottomMargin = margin;
	}

	public double getHeaderMargin() {
		return headerMargin;
	}

	public void setHeaderMargin(double margin) {
		this.headerMargin = margin;
	}

	public double getFooterMargin() {
		return footerMargin;
	}

	public void setFooterMargin(double margin) {
		this.footerMargin = margin;
	}

	/**
	 * The width of the paper in twips, its short side for most sizes.
	 */
	public double getPortraitEdge() {
		return paperSide(0);
	}

	/**
	 * The height of the paper in twips.
	 */
	public double getLandscapeEdge() {
		return paperSide(1);
	}

	/**
	 * Sets the paper size whose width and height in twips are the given ones, rounded or cut to
	 * whole twips, and returns false, leaving the paper size as it was, when no paper size has them.
	 */
	public boolean setPaperSize(int width, int height) {
		for (int i = 0; i < PAPER_SIZES.length; i++) {
			if (Math.abs(PAPER_SIZES[i][0] / 25.4 * 1440.0 - width) < 1
					&& Math.abs(PAPER_SIZES[i][1] / 25.4 * 1440.0 - height) < 1) {
				paperSize = (short) (i + 1);
				changed = true;
				return true;
			}
		}
		return false;
	}

	private double paperSide(int side) {
		int index = paperSize >= 1 && paperSize <= PAPER_SIZES.length ? paperSize - 1 : 0;
		return PAPER_SIZES[index][side] / 25.4 * 1440.0;
	}

	// ---------------------------------------------------------------- header and footer

	public String getHeaderText() {
		return header;
	}

	public void setHeaderText(String text) {
		this.header = text;
	}

	public void setHeader(String text) {
		this.header = text;
	}

	public String getFooterText() {
		return footer;
	}

	public void setFooterText(String text) {
		this.footer = text;
	}

	public void setFooter(String text) {
		this.footer = text;
	}

	public HeaderFooter getHeaderFooter() {
		return headerFooter;
	}

	/**
	 * Whether the header and footer are printed.
	 */
	public boolean isHeaderFooter() {
		return headerFooterPrinted;
	}

	public void setHeaderFooter(boolean printed) {
		this.headerFooterPrinted = printed;
	}

	// ---------------------------------------------------------------- paper and printer

	public short getPaperSize() {
		return paperSize;
	}

	public void setPaperSize(short paperSize) {
		this.paperSize = paperSize;
	}

	public int getCopies() {
		return copies;
	}

	public void setCopies(int copies) {
		this.copies = copies;
	}

	public void setCopyCount(short copies) {
		this.copies = copies;
	}

	public int getQuality() {
		return quality;
	}

	public void setQuality(int quality) {
		this.quality = quality;
	}

	public void setPrinterSettingsId(String id) {
		this.printerSettingsId = id;
	}

	public boolean isDraft() {
		return draftQuality;
	}

	public void setDraft(boolean draft) {
		this.draftQuality = draft;
	}

	public boolean isBlackAndWhite() {
		return blackAndWhite;
	}

	public void setBlackAndWhite(boolean blackAndWhite) {
		this.blackAndWhite = blackAndWhite;
	}

	public boolean isBlackWhite() {
		return blackAndWhite;
	}

	public void setBlackWhite(boolean blackAndWhite) {
		this.blackAndWhite = blackAndWhite;
	}

	public void setCompressed(boolean compressed) {
		this.compressed = compressed;
	}

	public boolean isLandscape() {
		return landscape;
	}

	public void setLandscape(boolean landscape) {
		this.landscape = landscape;
	}

	// ---------------------------------------------------------------- print options

	public boolean isGridlines() {
		return gridlines;
	}

	public boolean hasGridlines() {
		return gridlines;
	}

	public void setGridlines(boolean print) {
		this.gridlines = print;
	}

	public void setPrintGridLines(boolean print) {
		this.gridlines = print;
	}

	/**
	 * When printing, gridlines are hidden unless they are printed.
	 */
	public boolean isGridlinesHidden() {
		return !gridlines;
	}

	public boolean isHeadings() {
		return headings;
	}

	public void setHeadings(boolean print) {
		this.headings = print;
	}

	public boolean isRowColHeadings() {
		return headings;
	}

	public void setPrintRowColHeaders(boolean print) {
		this.headings = print;
	}

	public boolean hasRowHeadings() {
		return headings;
	}

	public boolean hasColumnHeadings() {
		return headings;
	}

	public boolean isRowHeadingVisible(int pane) {
		return headings;
	}

	public boolean isColumnHeadingVisible(int pane) {
		return headings;
	}

	public boolean isCenteredHorizontally() {
		return centerHorizontally;
	}

	public void setCenteredHorizontally(boolean centered) {
		this.centerHorizontally = centered;
	}

	public void setHorizCentered(boolean centered) {
		this.centerHorizontally = centered;
	}

	public void setPrintHorizCentered(boolean centered) {
		this.centerHorizontally = centered;
	}

	/**
	 * Whether the page is centered horizontally.
	 */
	public boolean isCentered() {
		return centerHorizontally;
	}

	public boolean isCenteredVertically() {
		return centerVertically;
	}

	public void setCenteredVertically(boolean centered) {
		this.centerVertically = centered;
	}

	public void setVertCentered(boolean centered) {
		this.centerVertically = centered;
	}

	public boolean isComments() {
		return comments;
	}

	public void setComments(boolean print) {
		this.comments = print;
	}

	// ---------------------------------------------------------------- scaling

	public boolean isFitToPage() {
		return fitToPage;
	}

	public boolean isFitPage() {
		return fitToPage;
	}

	public void setFitPage(boolean fit) {
		this.fitToPage = fit;
	}

	public void setPrintFlag(boolean fitToPage) {
		this.fitToPage = fitToPage;
	}

	public int getFitWidth() {
		return fitWidth;
	}

	public void setFitToWidth(int pages) {
		this.fitWidth = pages;
	}

	public int getFitHeight() {
		return fitHeight;
	}

	public void setFitHeight(int pages) {
		this.fitHeight = pages;
	}

	/**
	 * Fits the sheet to the pages across and down, and turns fitting on.
	 */
	public void setFitPages(int width, int height) {
		this.fitWidth = width;
		this.fitHeight = height;
		this.fitToPage = true;
	}

	/**
	 * The scale in percent.
	 */
	public double getScale() {
		return scalePercent;
	}

	public void setScale(double scale) {
		this.scalePercent = (int) Math.round(scale);
	}

	/**
	 * Sets the scale in percent and turns fitting off, as a scale and fitting exclude each other.
	 */
	public void setScalePercent(int percent) {
		this.scalePercent = percent;
		this.fitToPage = false;
	}

	public double getZoom() {
		return zoom;
	}

	public void setZoom(double zoom) {
		this.zoom = zoom;
	}

	// ---------------------------------------------------------------- pages

	public void setUsePage(int usePage) {
		this.usePage = usePage;
	}

	/**
	 * Whether the first page number is used rather than automatic numbering.
	 */
	public void setUseFirstPageNumber(boolean use) {
		this.usePage = use ? 1 : 0;
	}

	/**
	 * Whether the first page is numbered automatically rather than from the first page number.
	 */
	public boolean isAutoFirstPage() {
		return usePage == 0;
	}

	public int getFirstPageNumber() {
		return firstPage;
	}

	public void setPageStart(int firstPage) {
		this.firstPage = firstPage;
	}

	public int getFirstPage() {
		return firstPage;
	}

	/**
	 * Sets the first page number, which then takes the place of automatic numbering.
	 */
	public void setFirstPage(int firstPage) {
		this.firstPage = firstPage;
		this.usePage = 1;
	}

	/**
	 * The page order: 0 for down, then over, 1 for over, then down.
	 */
	public int getOrder() {
		return overThenDown ? 1 : 0;
	}

	public boolean isLeftToRight() {
		return overThenDown;
	}

	public int getStartRow() {
		return startRow;
	}

	public void setStartRow(int row) {
		this.startRow = row;
	}

	public int getStartCol() {
		return startCol;
	}

	public IntBreakList getRowBreaks() {
		return rowBreaks;
	}

	public IntBreakList getColBreaks() {
		return colBreaks;
	}
}
