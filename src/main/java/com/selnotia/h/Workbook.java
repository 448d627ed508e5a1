package com.selnotia.h;

import com.selnotia.drawing.CopyableBase;
import com.selnotia.drawing.Shape;
import com.selnotia.spreadsheet.WorkSheet;
import com.selnotia.style.DrawingEffect;
import com.selnotia.style.IntRect;
import com.selnotia.style.RenderContext;
import com.selnotia.util.EngineContext;

import java.awt.print.PrinterJob;

/**
 * The surface that a workbook view is painted on: it holds the view, the size of the area it
 * paints, and gives the renderers, drawing states and printers that painting needs. The document
 * and its engine context are those of the view's workbook.
 */
public abstract class Workbook
{
	/** The view painted on this surface; null until a view is set. */
	protected WorkSheet view;

	/** Set once the surface is closed; a closed surface paints no more. */
	protected boolean closed;

	protected int width;
	protected int height;

	public void setView(WorkSheet view)
	{
		this.view = view;
	}

	public WorkSheet getView()
	{
		return view;
	}

	/**
	 * The width of the painted area.
	 */
	public int getWidth()
	{
		return width;
	}

	/**
	 * The height of the painted area.
	 */
	public int getHeight()
	{
		return height;
	}

	/**
	 * The workbook of the view, or null without a view.
	 */
	public com.selnotia.ss.Workbook getDocument()
	{
		return view != null ? view.getWorkbook() : null;
	}

	/**
	 * The engine context of the document, or null without one.
	 */
	public EngineContext getContext()
	{
		com.selnotia.ss.Workbook document = getDocument();
		return document != null ? document.getContext() : null;
	}

	public boolean isReady()
	{
		return view != null && !closed;
	}

	/**
	 * Gives up the lock on the engine context that painting took, if the current thread holds it.
	 */
	public void releaseContext()
	{
		EngineContext cx = getContext();
		if (cx != null && cx.isOwner(Thread.currentThread()))
			cx.unlock();
	}

	/**
	 * Called after the painted area changed its size.
	 */
	protected void onResize()
	{
	}

	/**
	 * Drops the resources held for painting; subclasses drop their caches too.
	 */
	public void release()
	{
	}

	public abstract RichText createPrintPainter(PrintTarget target, PrinterJob job);

	public abstract DrawingEffect createState();

	public abstract boolean isDisplayable();

	public abstract RenderContext createGraphicsRenderer();

	public abstract void recycle(RenderContext renderer);

	public abstract void repaintRegion(int x, int y, int width, int height);

	public abstract CopyableBase getCachedCell(Shape shape, IntRect bounds);
}
