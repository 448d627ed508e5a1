package com.selnotia.spreadsheet;

import com.selnotia.util.FormatSymbols;
import com.selnotia.util.MutableCharBuffer;

import java.util.ArrayList;

/**
 * The cell selection of a view: its areas, the active cell, and the extent cell, the corner of the
 * last area that a Shift move or a drag moves while the active cell stays. While a formula is
 * written the selection may refer to other sheets, which it lists.
 */
public class CellSelection
{
	/**
	 * The active cell, where an entry goes.
	 */
	public final CellPosition activeCell = new CellPosition();

	/**
	 * The moving corner of the last area; the active cell is the other corner.
	 */
	public final CellPosition extentCell = new CellPosition();

	private final ViewOptions view;

	private final ArrayList<CellArea> areas = new ArrayList<CellArea>();

	private final ArrayList<SheetDrawing> sheets = new ArrayList<SheetDrawing>();

	/**
	 * A selection of the first cell of the sheet.
	 */
	public CellSelection(ViewOptions view)
	{
		this.view = view;
		areas.add(new CellArea(0, 0, 0, 0));
	}

	/**
	 * The view the selection belongs to.
	 */
	public ViewOptions getView()
	{
		return view;
	}

	/**
	 * A copy of this selection for the view.
	 */
	public CellSelection copy(ViewOptions view)
	{
		CellSelection copy = new CellSelection(view);
		copy.assign(this, null);
		return copy;
	}

	/**
	 * Takes the areas, cells and sheets of the other selection.
	 *
	 * @param context the copy of the workbook the other selection is taken into; null for the same
	 *            workbook
	 */
	public void assign(CellSelection other, CopyContext context)
	{
		if (other == this)
			return;
		areas.clear();
		for (int i = 0; i < other.areas.size(); i++)
		{
			CellArea area = other.areas.get(i);
			areas.add(new CellArea(area.getFirstRow(), area.getFirstCol(), area.getLastRow(), area.getLastCol()));
		}
		sheets.clear();
		sheets.addAll(other.sheets);
		activeCell.set(other.activeCell);
		extentCell.set(other.extentCell);
	}

	public int getAreaCount()
	{
		return areas.size();
	}

	public CellArea getArea(int index)
	{
		return areas.get(index);
	}

	/**
	 * The number of sheets the selection refers to; 0 for the sheet of the view.
	 */
	public int getSheetRefCount()
	{
		return sheets.size();
	}

	public SheetDrawing getSheet(int index)
	{
		return sheets.get(index);
	}

	/**
	 * Whether more than one cell is selected.
	 */
	public boolean isExtended()
	{
		if (areas.size() != 1)
			return areas.size() > 1;
		CellArea area = areas.get(0);
		return area.getFirstRow() != area.getLastRow() || area.getFirstCol() != area.getLastCol();
	}

	/**
	 * Whether an entry can be made: true while cells are selected.
	 */
	public boolean allowsEntry()
	{
		return !areas.isEmpty();
	}

	public CellPosition getCurrentCell()
	{
		return activeCell;
	}

	/**
	 * The cell of the selection that the view keeps in sight: the active cell.
	 */
	public int getVisibleRow()
	{
		return activeCell.getRow();
	}

	public int getVisibleCol()
	{
		return activeCell.getCol();
	}

	public int getExtentRow()
	{
		return extentCell.getRow();
	}

	public int getExtentCol()
	{
		return extentCell.getCol();
	}

	/**
	 * Moves the extent cell; the last area becomes the block from the active cell to it.
	 */
	public void setExtent(int row, int col)
	{
		extentCell.setRow(row);
		extentCell.setColumn(col);
		CellArea area = new CellArea(Math.min(row, activeCell.getRow()), Math.min(col, activeCell.getCol()),
				Math.max(row, activeCell.getRow()), Math.max(col, activeCell.getCol()));
		if (areas.isEmpty())
			areas.add(area);
		else
			areas.set(areas.size() - 1, area);
	}

	/**
	 * Moves the active cell one cell on, as Enter and Tab do. With one cell selected the selection
	 * moves with it; within a larger selection the active cell goes through its cells, row by row or
	 * column by column, and on to the next area at the end of one.
	 *
	 * @param acrossRow whether the active cell moves along the row (Tab) rather than down the
	 *            column (Enter)
	 * @param backward whether it moves back
	 */
	public void advance(boolean acrossRow, boolean backward)
	{
		int step = backward ? -1 : 1;
		int row = activeCell.getRow();
		int col = activeCell.getCol();
		if (!isExtended())
		{
			if (acrossRow)
				col = Math.max(0, Math.min(col + step, CellRange3.MAX_COL));
			else
				row = Math.max(0, Math.min(row + step, CellRange3.MAX_ROW));
			areas.clear();
			areas.add(new CellArea(row, col, row, col));
			activeCell.setRow(row);
			activeCell.setColumn(col);
			extentCell.set(activeCell);
			return;
		}
		int index = indexOfArea(row, col);
		CellArea area = areas.get(index);
		if (acrossRow)
		{
			col += step;
			if (col > area.getLastCol() || col < area.getFirstCol())
			{
				col = backward ? area.getLastCol() : area.getFirstCol();
				row += step;
			}
		}
		else
		{
			row += step;
			if (row > area.getLastRow() || row < area.getFirstRow())
			{
				row = backward ? area.getLastRow() : area.getFirstRow();
				col += step;
			}
		}
		if (row > area.getLastRow() || row < area.getFirstRow() || col > area.getLastCol() || col < area.getFirstCol())
		{
			area = areas.get((index + step + areas.size()) % areas.size());
			row = backward ? area.getLastRow() : area.getFirstRow();
			col = backward ? area.getLastCol() : area.getFirstCol();
		}
		activeCell.setRow(row);
		activeCell.setColumn(col);
	}

	/**
	 * The area that holds the cell; the last area when none does.
	 */
	private int indexOfArea(int row, int col)
	{
		for (int i = areas.size() - 1; i >= 0; i--)
		{
			CellArea area = areas.get(i);
			if (row >= area.getFirstRow() && row <= area.getLastRow() && col >= area.getFirstCol()
					&& col <= area.getLastCol())
				return i;
		}
		return areas.size() - 1;
	}

	/**
	 * The A1 references of the areas, such as "A1:B3,D4", each preceded by the prefix when one is
	 * given. The areas are separated by ',', or by ';' where the decimal separator of the symbols is
	 * ','.
	 */
	public MutableCharBuffer toReference(FormatSymbols symbols, String prefix)
	{
		char separator = symbols != null && symbols.decimalSeparator != null && symbols.decimalSeparator.ch == ','
				? ';' : ',';
		MutableCharBuffer text = new MutableCharBuffer();
		for (int i = 0; i < areas.size(); i++)
		{
			if (i > 0)
				text.appendChar(separator);
			if (prefix != null)
				text.appendString(prefix);
			CellArea area = areas.get(i);
			ReferenceFormatter.appendArea(area.getFirstRow(), area.getFirstCol(), area.getLastRow(), area.getLastCol(),
					false, false, false, false, false, text);
		}
		return text;
	}
}
