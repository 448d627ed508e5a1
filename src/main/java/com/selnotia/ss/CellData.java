package com.selnotia.ss;

import com.selnotia.util.ArrayStrategy;
import com.selnotia.util.CellValue;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;
import com.selnotia.util.OperationException;
import com.selnotia.util.SheetException;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Cell data of a sheet: for each cell index its value, formula, comment and style, plus the title
 * of the data, its string value and its formula text. getType returns 0. A protected sheet hides
 * its formulas and comments and refuses to change them, throwing OperationException NOT_ALLOWED.
 */
public class CellData extends AbstractSheetItem
{
	/**
	 * What one cell holds; a part that was never set is null.
	 */
	static final class Cell
	{
		String value;
		String formula;
		String comment;
		String style;

		Cell copy()
		{
			Cell cell = new Cell();
			cell.value = value;
			cell.formula = formula;
			cell.comment = comment;
			cell.style = style;
			return cell;
		}
	}

	private TreeMap<Integer, Cell> cells = new TreeMap<Integer, Cell>();
	private String title;
	private String stringValue;
	private String formulaText;
	private boolean protectedData;

	CellData(DataSheet sheet)
	{
		super(sheet);
	}

	protected CellData(CellData source, CopyInfo copyInfo)
	{
		super(source, copyInfo);
	}

	@Override
	protected Mutable newCopy(CopyInfo copyInfo)
	{
		return new CellData(this, copyInfo);
	}

	@Override
	protected void copyContent(Const source, CopyInfo copyInfo)
	{
		super.copyContent(source, copyInfo);
		CellData other = (CellData)source;
		cells = new TreeMap<Integer, Cell>();
		for (Iterator<Map.Entry<Integer, Cell>> it = other.cells.entrySet().iterator(); it.hasNext();)
		{
			Map.Entry<Integer, Cell> entry = it.next();
			cells.put(entry.getKey(), entry.getValue().copy());
		}
		title = other.title;
		stringValue = other.stringValue;
		formulaText = other.formulaText;
		protectedData = other.protectedData;
	}

	@Override
	public String getName()
	{
		return getTitle(false);
	}

	@Override
	public short getType()
	{
		return 0;
	}

	/**
	 * The text the cell at index shows; the item type does not matter for cell data.
	 */
	@Override
	public String getTextAt(short itemType, int index) throws DataException
	{
		return getCellDisplay(index);
	}

	@Override
	public void setValueAt(short itemType, int index, String value) throws DataException
	{
		setCellValue(index, value);
	}

	/**
	 * Empties every cell and the string value; protected data keeps formulas, comments and styles.
	 */
	@Override
	public void clearValue()
	{
		if (protectedData)
		{
			for (Iterator<Cell> it = cells.values().iterator(); it.hasNext();)
				it.next().value = null;
		}
		else
			cells.clear();
		stringValue = null;
		invalidate();
	}

	/**
	 * Sets the title of the data.
	 */
	@Override
	public void setValue(String value)
	{
		title = value;
		invalidate();
	}

	/**
	 * values gets one row that holds, at each cell index up to the last cell, a text value of the
	 * cell's value; cells without a value stay empty.
	 */
	@Override
	void fillValue(ArrayStrategy values)
	{
		setArrayOfArrays(values, CellValue.class, 1);
		ArrayStrategy row = (ArrayStrategy)values.get(0);
		int size = cells.isEmpty() ? 0 : cells.lastKey().intValue() + 1;
		row.setSize(size, true);
		for (Iterator<Map.Entry<Integer, Cell>> it = cells.entrySet().iterator(); it.hasNext();)
		{
			Map.Entry<Integer, Cell> entry = it.next();
			CellValue value = new CellValue();
			if (entry.getValue().value != null)
				value.setString(entry.getValue().value);
			row.set(entry.getKey().intValue(), value);
		}
	}

	/**
	 * The title of the data; for display, a data without a title shows an empty one.
	 */
	public String getTitle(boolean display)
	{
		return display && title == null ? "" : title;
	}

	/**
	 * Brings the view up to date with the edits made so far.
	 */
	public void commit() throws OperationException
	{
		checkEditable();
		invalidate();
		refreshSheet();
	}

	/**
	 * The string value of the data; empty where none is set.
	 */
	public String getDisplayText()
	{
		return stringValue == null ? "" : stringValue;
	}

	public void setStringValue(String value, boolean refresh)
	{
		stringValue = value;
		invalidate();
		if (refresh)
			refreshSheet();
	}

	public String getFormulaText()
	{
		return formulaText;
	}

	public void setFormulaText(String formulaText) throws OperationException
	{
		checkEditable();
		this.formulaText = formulaText;
		invalidate();
	}

	public boolean isProtected()
	{
		return protectedData;
	}

	public void setProtected(boolean protectedData)
	{
		this.protectedData = protectedData;
	}

	/**
	 * The value of the cell, or null where it has none.
	 */
	public String getCellValue(int cellIndex) throws DataException
	{
		Cell cell = findCell(cellIndex);
		return cell == null ? null : cell.value;
	}

	public void setCellValue(int cellIndex, String cellValue) throws DataException
	{
		cellAt(cellIndex).value = cellValue;
		invalidate();
	}

	/**
	 * The text the cell shows: its value, or empty where it has none.
	 */
	public String getCellDisplay(int cellIndex) throws DataException
	{
		String value = getCellValue(cellIndex);
		return value == null ? "" : value;
	}

	public String getCellFormula(int cellIndex) throws DataException, OperationException
	{
		checkEditable();
		Cell cell = findCell(cellIndex);
		return cell == null ? null : cell.formula;
	}

	public void setCellFormula(int cellIndex, String cellFormula) throws DataException, OperationException
	{
		checkEditable();
		cellAt(cellIndex).formula = cellFormula;
		invalidate();
	}

	public String getCellComment(int cellIndex) throws DataException, OperationException
	{
		checkEditable();
		Cell cell = findCell(cellIndex);
		return cell == null ? null : cell.comment;
	}

	public void setCellComment(int cellIndex, String commentText) throws DataException, OperationException
	{
		checkEditable();
		cellAt(cellIndex).comment = commentText;
		invalidate();
	}

	public String getCellStyle(int cellIndex) throws DataException
	{
		Cell cell = findCell(cellIndex);
		return cell == null ? null : cell.style;
	}

	public void setCellStyle(int cellIndex, String styleKey) throws DataException, OperationException
	{
		checkEditable();
		cellAt(cellIndex).style = styleKey;
		invalidate();
	}

	/**
	 * Empties the cell: its value, formula, comment and style.
	 */
	public void clearCell(int cellIndex) throws DataException, OperationException
	{
		checkEditable();
		checkIndex(cellIndex);
		cells.remove(Integer.valueOf(cellIndex));
		invalidate();
	}

	private void checkEditable() throws OperationException
	{
		if (protectedData)
			throw new OperationException(SheetException.NOT_ALLOWED);
	}

	private static void checkIndex(int cellIndex) throws DataException
	{
		if (cellIndex < 0)
			throw new DataException(DataException.BAD_INDEX);
	}

	private Cell findCell(int cellIndex) throws DataException
	{
		checkIndex(cellIndex);
		return cells.get(Integer.valueOf(cellIndex));
	}

	private Cell cellAt(int cellIndex) throws DataException
	{
		Cell cell = findCell(cellIndex);
		if (cell == null)
		{
			cell = new Cell();
			cells.put(Integer.valueOf(cellIndex), cell);
		}
		return cell;
	}
}
