/*
 * Prints or previews a workbook by giving each sheet its own page source and mapping global page
 * numbers onto them. print builds the sheet printers once, makes the first one current, prepares
 * the sheet list and hands control to the print driver. The driver calls back getPageCount and
 * then printPage for each page. currentPrinter is the shared state: the margin and orientation
 * getters read the sheet model of whichever sheet printer was last attached or asked for a page,
 * so print, getPageCount or printPage must run first. Margin setters store overrides that win over
 * each sheet's own settings.
 */
package com.selnotia.ss;

import com.selnotia.Book;
import com.selnotia.registry.PrintGraphics;
import com.selnotia.format.PageGraphics;
import com.selnotia.util.BadRefException;

import java.awt.print.PrinterJob;
import java.util.ArrayList;
import java.util.Iterator;

import javax.print.attribute.PrintRequestAttributeSet;

public class WorkbookPrinter
    implements com.selnotia.h.PrintSource
{

    private Book book;
    private Workbook document;
    private ViewList sheets;
    private boolean preview;
    private PrinterJob printerJob;
    private ArrayList sheetPrinters;
    /**
     * Chooses which sheets print: 1 prints visible sheets, 0 every sheet, and 3 every sheet once
     * per selected cell. Any other value builds no printers.
     */
    private int printMode;
    private com.selnotia.h.PrintDriver printer;
	private boolean active;
    /**
     * Page bounds start at -1, meaning unset; getPageCount fills in the first and last page while
     * they are still negative.
     */
    private int firstPage;
    private int lastPage;
    private boolean draft;
    private int copies;
    /**
     * Margin overrides in inches; a negative value means the sheet model's own margin is used.
     */
    private double topMargin;
    private double leftMargin;
    private double rightMargin;
    private double bottomMargin;
    /**
     * Header and footer overrides in twips; only values above zero override the sheet model.
     */
    private double headerMargin;
    private double footerMargin;
    /**
     * -1 means the orientation comes from the sheet model.
     */
    private int orientation;
    /**
     * Sheet printer whose sheet model answers the margin and orientation getters.
     */
    private SheetCallback currentPrinter;

    /**
     * A preview uses the factory's preview printer; otherwise the printer is bound to the given
     * job.
     */
    public WorkbookPrinter(Book book, boolean bPreview, PrinterJob printerJob)
    {
        preview = false;
        printMode = 1;
        active = false;
        firstPage = -1;
        lastPage = -1;
        copies = 1;
        topMargin = -1D;
        leftMargin = -1D;
        rightMargin = -1D;
        bottomMargin = -1D;
        headerMargin = -1D;
        footerMargin = -1D;
        orientation = -1;
        this.document = book.getWorkbook();
        this.book = book;
        sheets = document.getSheetList();
        preview = bPreview;
        this.printerJob = printerJob;
        if(preview){
        	printer = document.getPrintFactory().createPreviewPrinter(this);
        }else{
        	printer = document.getPrintFactory().createPrinter(this,printerJob);
        }
    }

    public WorkbookPrinter(Book book, PrinterJob printerJob, int printMode)
    {
        this(book, false, printerJob);
        this.printMode = printMode;
    }

    boolean isActive()
    {
        return active;
    }

    /**
     * Fails with an AssertionError when no sheet printer was built, for example in mode 1 when
     * every sheet has a hidden state above zero.
     */
    public void print(PrintRequestAttributeSet attributeSet)
            throws BadRefException
    {
        try
        {
            buildSheets();
            if(sheetPrinters.size() > 0)
            {
                currentPrinter = (SheetCallback)sheetPrinters.get(0);
            } else
            {
                throw new AssertionError();
            }
            sheets.prepare();
            printer.print(false, true, attributeSet);
        }
        finally
        {
        }
    }

    Workbook getDocument()
    {
        return document;
    }

    Book getBook()
    {
        return book;
    }

    /**
     * Rejects any graphics that is not a PrintGraphics. It attaches the graphics to every sheet
     * printer, then sums their page counts. With counts 2, 3 and 1 it returns 6 and, if unset,
     * sets the page range to 0 through 5.
     */
    public int getPageCount(PageGraphics graphics)
    {
        if(!(graphics instanceof PrintGraphics))
        {
            throw new AssertionError();
        } else
        {
            applyGraphics((PrintGraphics)graphics);
            int pageCount = 0;
            SheetCallback sheetPrinter;
            for(Iterator i = sheetPrinters.iterator(); i.hasNext(); pageCount += sheetPrinter.count())
                sheetPrinter = (SheetCallback)i.next();

            if(firstPage < 0)
                firstPage = 0;
            if(lastPage < 0)
                lastPage = pageCount - 1;
            return pageCount;
        }
    }

    boolean isPreview()
    {
        return preview;
    }

    PrinterJob getPrinterJob()
    {
        return printerJob;
    }

    /**
     * Runs only once; later calls keep the printers already built.
     */
    private void buildSheets()
    {
        if(sheetPrinters != null)
            return;
        sheetPrinters = new ArrayList();
        if(printMode == 1)
        {
            int sheetCount = sheets.getSheetCount();
            for(int i = 0; i < sheetCount; i++)
            {
                Sheet2 sheet = (Sheet2)sheets.getItem(i);
                if(sheet.getHiddenState() <= 0)
                    addSheetPrinter(sheet, null);
            }

        } else
        if(printMode == 0)
        {
            Sheet2 allSheets[] = document.getSheetArray((SheetArray)null).toArray();
            for(int i = 0; i < allSheets.length; i++)
                addSheetPrinter(allSheets[i], null);

        } else
        if(printMode == 3)
        {
            SheetArray sa = document.getSheetArray((SheetArray)null);
            Sheet2 sheets2[] = document.getSheetArray((SheetArray)null).toArray();
            for(int i = 0; i < sheets2.length; i++)
            {
                Sheet2 sheet = sheets2[i];
                // In mode 3 each sheet gets one printer per cell of the sheet array's selection,
                // each with that cell as its active cell.
                for(Iterator it = sa.getSelection().cellIterator(); it.hasNext(); addSheetPrinter(sheet, (CellPos)it.next()));
            }

        }
    }

    /**
     * A chart sheet with no chart object adds nothing. Any failure while building a printer is
     * rethrown as an AssertionError without its cause.
     */
    private void addSheetPrinter(Sheet2 sheet, CellPos activeCell)
    {
        try
        {
        	if(sheet.isChartSheet()){
        		ChartSheet cs = sheet.getChartSheet();
        		if(cs != null){
        			ChartSheetPrinter cp = new ChartSheetPrinter(this,cs);
        			sheetPrinters.add(cp);
        		}
        	}else{
        		WorksheetPrinter sp = new WorksheetPrinter(this, sheet, activeCell);
        		sheetPrinters.add(sp);
        	}
        }
        catch(Throwable t)
        {
            throw new AssertionError("exception occurred when creating sheet printer");
        }
    }

    /**
     * Leaves currentPrinter at the last sheet printer in the list.
     */
    private void applyGraphics(PrintGraphics graphics)
    {
        SheetCallback sheetPrinter;
        for(Iterator i = sheetPrinters.iterator(); i.hasNext();)
        {
            sheetPrinter = (SheetCallback)i.next();
            currentPrinter = sheetPrinter;
            sheetPrinter.attach(graphics);
        }

    }

    /**
     * Finds the sheet printer that owns a global page by keeping running totals. With counts 2, 3
     * and 1, page 3 falls in the second printer as its local page 1. A page past the total prints
     * nothing.
     */
    public void printPage(PageGraphics graphics, int page)
    {
        if(!(graphics instanceof PrintGraphics))
            throw new AssertionError();
        int start = 0;
        for(Iterator i = sheetPrinters.iterator(); i.hasNext();)
        {
            SheetCallback sheetCallback = (SheetCallback)i.next();
            int pageCount = sheetCallback.count();
            if(page < start + pageCount)
            {
                currentPrinter = sheetCallback;
                sheetCallback.findIndex((PrintGraphics)graphics, page - start, page);
                return;
            }
            start += pageCount;
        }

    }

    public void handleError(Throwable ie)
    {
    }

    public void setFirstPage(int i)
    {
        firstPage = i;
    }

    public void setLastPage(int i)
    {
        lastPage = i;
    }

    public void setCopies(int i)
    {
        copies = i;
    }

    /**
     * Margin setters take points and store inches, the unit the getters compare and convert back.
     */
    public void setTopMargin(double value)
    {
        topMargin = pointsToInches(value);
    }

    public void setLeftMargin(double value)
    {
        leftMargin = pointsToInches(value);
    }

    public void setRightMargin(double value)
    {
        rightMargin = pointsToInches(value);
    }

    public void setBottomMargin(double value)
    {
        bottomMargin = pointsToInches(value);
    }

    /**
     * Header and footer setters take points and store rounded twips.
     */
    public void setHeaderMargin(double value) throws BadRefException
    {
        headerMargin = pointsToTwips(value);
    }

    public void setFooterMargin(double value) throws BadRefException
    {
        footerMargin = pointsToTwips(value);
    }

    public void setOrientation(int value)
    {
        orientation = value;
    }

    public void setDraft(boolean value)
    {
        draft = value;
    }

    public int getFirstPage()
    {
        return firstPage;
    }

    public int getLastPage()
    {
        return lastPage;
    }

    public int getCopies()
    {
        return copies;
    }

    /**
     * Each margin getter returns points, converted from the inch override or, when that is
     * negative, from the current sheet's inch margin.
     */
    public double getRightMargin()
    {
        double dflt = currentPrinter.getSheetModel().getRightMargin();
        return inchesToPoints(rightMargin < 0.0D ? dflt : rightMargin);
    }

    public double getBottomMargin()
    {
        double dflt = currentPrinter.getSheetModel().getBottomMargin();
        return inchesToPoints(bottomMargin < 0.0D ? dflt : bottomMargin);
    }

    public double getTopMargin()
    {
        double dflt = currentPrinter.getSheetModel().getTopMargin();
        return inchesToPoints(topMargin < 0.0D ? dflt : topMargin);
    }

    public double getLeftMargin()
    {
        double dflt = currentPrinter.getSheetModel().getLeftMargin();
        return inchesToPoints(leftMargin < 0.0D ? dflt : leftMargin);
    }

    /**
     * Uses the override only when it is above zero. Otherwise a landscape sheet supplies its
     * footer margin and a portrait sheet its header margin, in twips.
     */
    public double getHeaderMargin()
    {
        double dflt;
        if(headerMargin > 0.0D)
            dflt = headerMargin;
        else
        if(currentPrinter.getSheetModel().isLandscape())
            dflt = currentPrinter.getSheetModel().getFooterMargin();
        else
            dflt = currentPrinter.getSheetModel().getHeaderMargin();
        return twipsToPoints(dflt);
    }

    /**
     * Mirrors getHeaderMargin: landscape reads the model's header margin, portrait its footer
     * margin.
     */
    public double getFooterMargin()
    {
        double dflt;
        if(footerMargin > 0.0D)
            dflt = footerMargin;
        else
        if(currentPrinter.getSheetModel().isLandscape())
            dflt = currentPrinter.getSheetModel().getHeaderMargin();
        else
            dflt = currentPrinter.getSheetModel().getFooterMargin();
        return twipsToPoints(dflt);
    }

    /**
     * A negative override yields 1 for a landscape sheet and 0 otherwise.
     */
    public int getOrientation()
    {
        boolean dflt = currentPrinter.getSheetModel().isLandscape();
        return orientation < 0 ? dflt ? 1 : 0 : orientation;
    }

    public boolean isDraft()
    {
        return draft;
    }

    double getHeaderMarginValue()
    {
        return getHeaderMargin();
    }

    double getFooterMarginValue()
    {
        return getFooterMargin();
    }

    /**
     * 72 points make an inch, so 0.5 inch is 36 points.
     */
    public static double inchesToPoints(double inches)
    {
        return inches * 72.0D;
    }

    public static double pointsToInches(double points)
    {
        return points / 72.0D;
    }

    /**
     * 20 twips make a point, so 360 twips are 18 points.
     */
    public static double twipsToPoints(double twips)
    {
        return twips / 20.0D;
    }

    /**
     * Rounds half up to whole twips: 12.53 points gives 250.6, plus 0.5 is 251.1, truncated to
     * 251.
     */
    public static int pointsToTwips(double pnt)
    {
        return (int)(pnt * 20.0D + 0.5D);
    }

}
