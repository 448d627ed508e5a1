package com.selnotia;

import com.selnotia.h.PrintTarget;
import com.selnotia.h.RichText;
import com.selnotia.h.Workbook;
import com.selnotia.util.EngineContext;

import java.awt.Container;
import java.awt.Graphics;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.print.attribute.PrintRequestAttributeSet;

/**
 * Prints the pages of a print target through a printer job: the pages are laid out on the first
 * page's canvas, then each page from the target's first to its last page is drawn on a canvas over
 * the graphics that the job gives, on the paper of the page's sheet. Printing runs on the calling
 * thread.
 */
public class PrintPainter implements RichText, Printable, Pageable
{
	private final PrintTarget target;
	private final Container container;
	private final Workbook surface;
	private final EngineContext context;
	private final PrinterJob job;
	private PrinterJob printing;
	private int pageCount = -1;

	public PrintPainter(PrintTarget target, Container container, Workbook surface, EngineContext context, PrinterJob job)
	{
		this.target = target;
		this.container = container;
		this.surface = surface;
		this.context = context;
		this.job = job;
	}

	@Override
	public void print(boolean promptDialog, boolean background, PrintRequestAttributeSet attributeSet)
	{
		PrinterJob printerJob = job != null ? job : PrinterJob.getPrinterJob();
		if (promptDialog && !(attributeSet != null ? printerJob.printDialog(attributeSet) : printerJob.printDialog()))
			return;
		printerJob.setCopies(target.getCopies());
		pageCount = -1;
		printing = printerJob;
		printerJob.setPageable(this);
		try
		{
			if (attributeSet != null)
				printerJob.print(attributeSet);
			else
				printerJob.print();
		}
		catch (PrinterException e)
		{
			target.onError(e);
			throw new IllegalStateException("Printing failed", e);
		}
	}

	/**
	 * The target's paper and orientation, the whole sheet imageable: the target lays out its own
	 * margins from the paper's corner.
	 */
	private PageFormat pageFormat(PageFormat format)
	{
		boolean landscape = target.getOrientation() == 1;
		double width = target.getLeftEdge();
		double height = target.getRightEdge();
		Paper paper = new Paper();
		paper.setSize(landscape ? height : width, landscape ? width : height);
		paper.setImageableArea(0, 0, paper.getWidth(), paper.getHeight());
		format.setPaper(paper);
		format.setOrientation(landscape ? PageFormat.LANDSCAPE : PageFormat.PORTRAIT);
		return format;
	}

	@Override
	public int getNumberOfPages()
	{
		return UNKNOWN_NUMBER_OF_PAGES;
	}

	/**
	 * The paper and orientation of the sheet that the page at pageIndex prints; those of the first
	 * sheet until the pages are laid out.
	 */
	@Override
	public PageFormat getPageFormat(int pageIndex)
	{
		if (pageCount >= 0)
			target.selectPage(target.getFirstPage() + pageIndex);
		return pageFormat(printing.defaultPage());
	}

	@Override
	public Printable getPrintable(int pageIndex)
	{
		return this;
	}

	/**
	 * Draws the page at pageIndex, counted from the target's first page.
	 */
	@Override
	public int print(Graphics graphics, PageFormat format, int pageIndex)
	{
		PrintCanvas canvas = new PrintCanvas();
		canvas.init(container, graphics, surface, true, context);
		canvas.setBaseSize(canvas.getResolution(), canvas.getResolution());
		try
		{
			if (pageCount < 0)
				pageCount = target.layoutPages(canvas);
			int page = target.getFirstPage() + pageIndex;
			if (page >= pageCount || page > target.getLastPage())
				return NO_SUCH_PAGE;
			target.printPage(canvas, page);
			return PAGE_EXISTS;
		}
		finally
		{
			canvas.release();
		}
	}
}
