package com.selnotia.spreadsheet;

import com.selnotia.util.EngineContext;
import com.selnotia.util.FormatContext;

/**
 * The sheet that a window shows, as the cell grid, the mouse tools and the control parser see it:
 * its rows, the formats the cells are drawn with, its outlines, its pivot ranges and its
 * drawings. The window that shows the sheet hands it in.
 */
public abstract class BookHolder
{
	/**
	 * The workbook window the sheet belongs to.
	 */
	public Owner owner;

	/**
	 * The formats of cells that have none, by the slot that getTmpFormat takes.
	 */
	public CellFormat[] defaultFormats;

	/**
	 * The outline of the columns.
	 */
	public Outline colOutline;

	/**
	 * The outline of the rows.
	 */
	public Outline rowOutline;

	public abstract SheetContext.Workbook getWorkbook();

	/**
	 * Whether the protection of the sheet allows the action of the flag.
	 */
	public abstract boolean isAllowed(int flag);

	/**
	 * The row at the index, or null where it holds no cells.
	 */
	public abstract SheetRow getRow(int row);

	/**
	 * The formula of the cell as text, formatted with the context.
	 */
	public abstract ValueBase getFormulaText(Cell cell, int row, int col, FormatContext context);

	/**
	 * The merged area that holds the cell, or null.
	 */
	public abstract CellRange2 getMergedCell(int row, int col);

	/**
	 * The format of the cell from the formats of its row and column.
	 */
	public abstract CellFormat getTmpFormat(int row, int col, int slot);

	/**
	 * The format with the conditional formats that apply to the cell.
	 */
	public abstract CellFormat applyConditionalFormat(Cell cell, int row, int col, CellFormat format);

	/**
	 * The format with the style of the table that holds the cell.
	 */
	public abstract CellFormat applyTableStyle(Cell cell, int row, int col, CellFormat format);

	public abstract RowInfo getColInfo(int col);

	public abstract int getColOutlineLevel(int col);

	public abstract int getRowOutlineLevel(int row);

	/**
	 * Lays the rows and columns out again after an outline changed.
	 */
	public abstract void updateLayout(boolean rows, boolean markDirty);

	/**
	 * The drawing of the sheet.
	 */
	public abstract DrawingContext getDrawings();

	public abstract int getPivotRangeCount();

	public abstract PivotRange getPivotRange(int index);

	/**
	 * The workbook window, which gives the context of the ranges of the sheet.
	 */
	public interface Owner
	{
		EngineContext getRangeContext();
	}

	/**
	 * The outline of the rows or the columns, with its buttons.
	 */
	public interface Outline
	{
		/**
		 * The button at the index: 0 for none, 1 for an expanded group and 2 for a collapsed one.
		 */
		short getButtonState(int index);

		/**
		 * Collapses or expands the group of the button at the index.
		 *
		 * @return the first index of the group
		 */
		int toggle(int index, boolean collapse);

		/**
		 * Shows the groups up to the level and collapses the deeper ones.
		 */
		void showLevel(int level);
	}

	/**
	 * A range of the sheet that a pivot table fills.
	 */
	public interface PivotRange
	{
		CellRange2 getArea();
	}
}
