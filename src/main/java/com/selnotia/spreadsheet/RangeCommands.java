package com.selnotia.spreadsheet;

import com.selnotia.ss.Workbook;
import com.selnotia.util.EngineContext;
import com.selnotia.util.MutableCharBuffer;
import com.selnotia.util.SheetException;
import com.selnotia.util.XlsException;

import java.util.ArrayList;
import java.util.Map;

/**
 * The edits of the cell edit controller on a block of cells of every selected sheet: clearing it,
 * filling it with an entry and copying formats into it. Before a sheet is changed its protection
 * is checked with the operation flags, which raise "LockedCells" for what it does not allow.
 */
public class RangeCommands
{
	private final CellEditController controller;

	private final ArrayList<SheetDrawing> sheets = new ArrayList<SheetDrawing>();

	private int next;

	private short flags;

	private int mode;

	public RangeCommands(CellEditController controller)
	{
		this.controller = controller;
	}

	/**
	 * The operation flags the protection of the sheets is checked with by the following edits;
	 * 0x4000 marks an edit that clears formats.
	 */
	public void setFlags(short flags)
	{
		this.flags = flags;
	}

	/**
	 * What copyFormats takes from the source besides what it is asked for: 4 the formats.
	 */
	public void setMode(int mode)
	{
		this.mode = mode;
	}

	/**
	 * Starts an edit of the block on the selected sheets: checks that each of them allows the
	 * operation there, and makes reset, hasNext and next go through them.
	 */
	public void begin(int firstRow, int firstCol, int lastRow, int lastCol, short operation) throws SheetException
	{
		selectSheets();
		for (int i = 0; i < sheets.size(); i++)
			sheets.get(i).checkLocked(firstRow, firstCol, lastRow, lastCol, operation);
		next = 0;
	}

	public void reset()
	{
		next = 0;
	}

	public boolean hasNext()
	{
		return next < sheets.size();
	}

	/**
	 * The next selected sheet of the edit.
	 */
	public SheetDrawing next()
	{
		return sheets.get(next++);
	}

	/**
	 * Clears the cells of the area on the selected sheets.
	 *
	 * @param what 1 clears the formats, 2 and 4 the contents; all three remove the cells
	 */
	public void clearArea(CellArea area, boolean wholeRows, short clearType, short what, boolean shift)
			throws SheetException
	{
		clearRange(area.getFirstRow(), area.getFirstCol(), area.getLastRow(), area.getLastCol(), wholeRows, flags, what,
				shift);
	}

	/**
	 * Clears the block on the selected sheets, after checking the operation against the
	 * protection of each, and on the same sheets of the workbook the window shows, under its
	 * engine lock, as SelectionHelper.applyStyle clears them for the WorkBook facade.
	 *
	 * @param what 1 clears the formats, 2 and 4 the contents; all three remove the cells
	 */
	public void clearRange(int firstRow, int firstCol, int lastRow, int lastCol, boolean wholeRows, short operation,
			short what, boolean shift) throws SheetException
	{
		begin(firstRow, firstCol, lastRow, lastCol, operation);
		Workbook document = controller.getSheetCollection().getDocument();
		while (hasNext())
		{
			SheetDrawing sheet = next();
			if (document != null)
			{
				EngineContext context = document.getContext();
				context.lock();
				try
				{
					document.getSheetAt(sheet.getSheetNumber()).clear(firstRow, firstCol, lastRow, lastCol, wholeRows,
							operation, what, shift);
				}
				catch (XlsException e)
				{
					throw new SheetException(e);
				}
				finally
				{
					context.unlock();
				}
			}
			if ((what & 7) == 7)
			{
				sheet.clearRange(firstRow, firstCol, lastRow, lastCol);
				continue;
			}
			if ((what & 1) != 0)
				sheet.setRangeFormat(firstRow, firstCol, lastRow, lastCol, sheet.getBook().getDefaultFormatIndex());
			if ((what & 6) != 0)
			{
				for (SheetDrawing.CellRow cells : sheet.rowsIn(firstRow, lastRow).values())
				{
					for (Cell cell : cells.cells.subMap(Integer.valueOf(firstCol), true, Integer.valueOf(lastCol), true)
							.values())
						cell.clearContent();
				}
			}
		}
	}

	/**
	 * Gives the cells of the target block on the selected sheets the formats of the source block,
	 * repeated over the target; the cells that the target holds take the format of the source cell
	 * at the same place.
	 *
	 * @param options what is copied: 4 the formats
	 */
	public void copyFormats(CellRange3 target, CellRange3 source, short pasteType, boolean skipBlanks, short options)
			throws SheetException
	{
		if (((options | mode) & 4) == 0)
			return;
		int rows = source.getRowCount();
		int cols = source.getColCount();
		begin(target.getFirstRow(), target.getFirstCol(), target.getLastRow(), target.getLastCol(), flags);
		while (hasNext())
		{
			SheetDrawing sheet = next();
			for (Map.Entry<Integer, SheetDrawing.CellRow> row : sheet.rowsIn(target.getFirstRow(), target.getLastRow())
					.entrySet())
			{
				int sourceRow = source.getFirstRow() + (row.getKey().intValue() - target.getFirstRow()) % rows;
				for (Map.Entry<Integer, Cell> cell : row.getValue().cells.subMap(Integer.valueOf(target.getFirstCol()), true,
						Integer.valueOf(target.getLastCol()), true).entrySet())
				{
					int sourceCol = source.getFirstCol() + (cell.getKey().intValue() - target.getFirstCol()) % cols;
					cell.getValue().setFormat(sheet.getTmpFormat(sheet.getCell(sourceRow, sourceCol), sourceRow, sourceCol, 0));
				}
			}
		}
	}

	/**
	 * Puts the entry into every cell of the block on the sheets selected in the window: a number
	 * where the text is one, else the text.
	 */
	public void fillRange(WorkbookView book, int firstRow, int firstCol, int lastRow, int lastCol, MutableCharBuffer text)
			throws SheetException
	{
		Object value = text.toString();
		try
		{
			value = Double.valueOf(Double.parseDouble(text.toString().trim()));
		}
		catch (NumberFormatException e)
		{
		}
		Sheet2 model = book.getBookModel();
		SheetSelection selection = book.getSheetSelection();
		for (int i = 0; i < model.getSheetCount(); i++)
		{
			if (selection.isSelected(i))
				model.getSheet(i).checkLocked(firstRow, firstCol, lastRow, lastCol, flags);
		}
		for (int i = 0; i < model.getSheetCount(); i++)
		{
			if (!selection.isSelected(i))
				continue;
			SheetDrawing sheet = model.getSheet(i);
			sheet.checkLocked(firstRow, firstCol, lastRow, lastCol, flags);
			for (int row = firstRow; row <= lastRow; row++)
			{
				for (int col = firstCol; col <= lastCol; col++)
					sheet.setCell(row, col, value, null, true);
			}
		}
	}

	private void selectSheets()
	{
		sheets.clear();
		Sheet2 book = controller.getSheetCollection();
		SheetSelection selection = controller.getSelection();
		for (int i = 0; i < book.getSheetCount(); i++)
		{
			if (selection.isSelected(i))
				sheets.add(book.getSheet(i));
		}
	}
}
