package com.selnotia;

import com.selnotia.drawing.DefaultRenderContext;
import com.selnotia.spreadsheet.WorkSheet;
import com.selnotia.ss.Workbook;
import com.selnotia.style.IntRect;
import com.selnotia.style.RenderContext;
import com.selnotia.util.EngineContext;
import com.selnotia.util.XlsException;

import java.awt.Graphics2D;
import java.awt.Rectangle;

/**
 * A view of a workbook that is not shown on screen: printing, PDF export and range images lay
 * out and draw the workbook's cells through it.
 */
public class Book
{
	private final Workbook workbook;
	private final EngineContext context;
	private final WorkSheet model;

	public Book(Workbook workbook, EngineContext context)
	{
		this.workbook = workbook;
		this.context = context;
		SheetPainter surface = new SheetPainter();
		surface.setContainer(new java.awt.Container());
		this.model = new WorkSheet(workbook, surface);
		surface.setView(model);
	}

	public Workbook getWorkbook()
	{
		return workbook;
	}

	public WorkSheet getModel()
	{
		return model;
	}

	/**
	 * Makes the sheet at the index the one that the view lays out and draws.
	 */
	public void setActivePage(int index)
	{
		model.setActiveSheet(workbook.getSheet(index));
	}

	/**
	 * Stores in bounds the size that the cells from row1, col1 to row2, col2 take when drawn.
	 */
	public void computeBounds(int row1, int col1, int row2, int col2, Rectangle bounds)
	{
		IntRect rect = new IntRect();
		model.getRangeRect(row1, col1, row2, col2, rect);
		bounds.setBounds(rect.left, rect.top, rect.right - rect.left, rect.bottom - rect.top);
	}

	/**
	 * Draws the cells that start at firstRow, firstCol into the area x, y, width, height of the
	 * graphics, as they are printed, at the resolution the view measures them with. rowCount and
	 * colCount give the rows and columns wanted and receive the numbers that fit; the last four
	 * arguments limit the rows and columns drawn, 0 for no limit.
	 */
	public void drawRange(Graphics2D graphics, int x, int y, int width, int height, int firstRow, int firstCol,
			int[] rowCount, int[] colCount, int rowStart, int rowEnd, int colStart, int colEnd) throws XlsException
	{
		RenderContext renderer = new AwtRenderContext();
		renderer.init(null, graphics, null, true, context);
		renderer.setBaseSize(DefaultRenderContext.RESOLUTION, DefaultRenderContext.RESOLUTION);
		context.lock();
		try
		{
			// The cells are drawn with their calculated values, and no calculation runs beside.
			workbook.recalcNow(true);
			model.printRange(renderer, x, y, width, height, firstRow, firstCol, rowCount, colCount, rowStart, rowEnd,
					colStart, colEnd, true, true, false, 100, false, false, false);
		}
		finally
		{
			renderer.release();
			context.unlock();
		}
	}
}
