package com.selnotia.ss;

import com.selnotia.SpreadsheetView;
import com.selnotia.ss.layout.RowCollection;
import com.selnotia.util.FormatEnv;
import com.selnotia.util.SharedBase;
import com.selnotia.util.SharedConstHolder;

import java.util.ArrayList;

/**
 * A sheet of a workbook: its rows of cells and the state that recalculation keeps for it. The kind of cell a sheet makes is given by its subclass.
 */
public abstract class Sheet extends SharedBase implements SharedConstHolder
{
	/** The book the sheet belongs to. */
	public Book owner;

	/** The file format of the workbook the sheet was read from. */
	public int format;

	/** The calculator that recalculates the sheet; null before one is attached. */
	public Calculator calculator;

	/** Set when every formula of the sheet must be recalculated in the next pass. */
	public boolean needsRecalc;

	/** Whether sums count boolean cells as 1 and 0. */
	public boolean booleansAsNumbers;

	private final ArrayList<Row> rows = new ArrayList<>();
	private final ArrayList<SpreadsheetView.ViewListener> listeners = new ArrayList<>();

	private final Workbook workbook;
	private final FormatEnv formatEnv;
	private final RowCollection rowCollection;
	private String fileName;
	private boolean modified;
	private int initDepth;

	protected Sheet(Workbook workbook, FormatEnv formatEnv, RowCollection rowCollection)
	{
		this.workbook = workbook;
		this.formatEnv = formatEnv;
		this.rowCollection = rowCollection;
	}

	/**
	 * Makes a cell of the kind the sheet holds at the position, a formula cell if formula is
	 * set.
	 */
	protected abstract Cell newCell(int row, int col, boolean formula);

	public Workbook getWorkbook()
	{
		return workbook;
	}

	public FormatEnv getFormatEnv()
	{
		return formatEnv;
	}

	@Override
	public FormatEnv getRoot()
	{
		return formatEnv;
	}

	public RowCollection getRowCollection()
	{
		return rowCollection;
	}

	public String getFileName()
	{
		return fileName;
	}

	public void setFileName(String fileName)
	{
		this.fileName = fileName;
	}

	public void beginInit()
	{
		initDepth++;
	}

	public void endInit()
	{
		if (initDepth > 0)
			initDepth--;
	}

	public void addListener(SpreadsheetView.ViewListener listener)
	{
		listeners.add(listener);
	}

	public void removeListener(SpreadsheetView.ViewListener listener)
	{
		listeners.remove(listener);
	}

	public void setModified(boolean modified)
	{
		this.modified = modified;
	}

	/**
	 * Ends a recalculation pass: an interrupted pass leaves the sheet to be recalculated again,
	 * and a pass that calculated marks the sheet changed.
	 */
	public void finishRecalc(boolean interrupted, boolean calculated)
	{
		needsRecalc = interrupted;
		if (calculated)
			modified = true;
	}

	/**
	 * The row at the index, or null for a row without cells.
	 */
	public Row getRow(int row)
	{
		return row < rows.size() ? rows.get(row) : null;
	}

	/**
	 * The last row that holds cells, or -1 for an empty sheet.
	 */
	public int getLastRow()
	{
		for (int row = rows.size() - 1; row >= 0; row--)
		{
			if (rows.get(row) != null && rows.get(row).getCellCount() > 0)
				return row;
		}
		return -1;
	}

	/**
	 * The cell at the position, or null when there is none.
	 */
	public Cell getCell(int row, int col)
	{
		Row r = getRow(row);
		if (r == null || col > r.getLastCol())
			return null;
		return r.cells[col];
	}

	/**
	 * The cell at the position, made and put in the sheet when there is none. A cell that is
	 * made starts empty when empty is set; replace puts a new cell in place of one that is there.
	 */
	public Cell createCell(int row, int col, boolean empty, boolean formula, boolean replace)
	{
		Cell cell = getCell(row, col);
		if (cell != null && !replace)
			return cell;
		cell = newCell(row, col, formula);
		while (rows.size() <= row)
			rows.add(null);
		Row r = rows.get(row);
		if (r == null)
		{
			r = new Row();
			rows.set(row, r);
		}
		r.setCell(col, cell);
		return cell;
	}
}
