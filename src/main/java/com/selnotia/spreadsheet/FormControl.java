package com.selnotia.spreadsheet;

import com.selnotia.drawing.Shape;
import com.selnotia.util.CellValue;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;
import com.selnotia.util.SharedBase;

/**
 * A form control of a sheet, a list box or a combo box, as a VML drawing holds it: its client
 * anchor as its properties, the formulas of its linked cell and of its input range, its control
 * data and the VML source it was read from.
 */
public class FormControl extends Shape
{
	/**
	 * The sheet that holds the control.
	 */
	public final BookHolder book;

	public final ControlType controlType = new ControlType();

	/**
	 * The kind of control that init gives the control type: 18 for a list box, 20 for a combo box.
	 */
	public int subType;

	private final ControlData controlData = new ControlData();

	private String linkFormula;

	private String rangeFormula;

	private String xml;

	public FormControl(BookHolder book, int shapeId)
	{
		this.book = book;
		setShapeId(shapeId);
	}

	public FormControl(BookHolder book, ControlProps anchor)
	{
		this.book = book;
		setProperties(anchor);
	}

	@Override
	protected Mutable cloneFor(CopyInfo copyInfo)
	{
		return new FormControl(book, getShapeId());
	}

	@Override
	protected void copyFrom(Const source, CopyInfo copyInfo)
	{
		super.copyFrom(source, copyInfo);
		FormControl other = (FormControl) source;
		controlType.type = other.controlType.type;
		subType = other.subType;
		controlData.copy(other.controlData, copyInfo);
		linkFormula = other.linkFormula;
		rangeFormula = other.rangeFormula;
		xml = other.xml;
	}

	/**
	 * Gives the control type the kind of control.
	 */
	public void init()
	{
		controlType.type = subType;
	}

	public ControlData getControlData()
	{
		return controlData;
	}

	/**
	 * The formula of the cell that the selection is written to, or null.
	 */
	public String getLinkFormula()
	{
		return linkFormula;
	}

	public void setLinkFormula(String formula)
	{
		this.linkFormula = formula;
	}

	/**
	 * The formula of the range that the items of the list come from, or null.
	 */
	public String getRangeFormula()
	{
		return rangeFormula;
	}

	public void setRangeFormula(String formula)
	{
		this.rangeFormula = formula;
	}

	/**
	 * The VML source of the shape, without the XML declaration.
	 */
	public String getXml()
	{
		return xml;
	}

	public void setXml(String xml)
	{
		this.xml = xml;
	}

	/**
	 * The state of a list or combo box: its scroll values, its selection, its look, and the values
	 * of the cells of its input range, by their index in the range.
	 */
	public static class ControlData extends SharedBase
	{
		/**
		 * Whether the size of the control follows the text.
		 */
		public boolean autoLine;

		/**
		 * The scroll values: the current one, the bounds, the step, the page step, the value and the
		 * width of the scroll bar.
		 */
		public int current;

		public int min;

		public int max;

		public int increment;

		public int page;

		public int value;

		public int dx;

		/**
		 * 0 for a single selection, 1 for a multiple one and 2 for an extended one.
		 */
		public int selectionType;

		/**
		 * Whether each item is selected, for a multiple or an extended selection.
		 */
		public boolean[] multiSelection;

		private int selection;

		private int dropLines;

		private boolean threeD;

		private int flags;

		private int firstRow;

		private int firstCol;

		private int lastRow;

		private int lastCol;

		private CellValue[] cells;

		@Override
		protected Mutable createInstance(CopyInfo copyInfo)
		{
			return new ControlData();
		}

		@Override
		protected void copyState(Const source, CopyInfo copyInfo)
		{
			ControlData other = (ControlData) source;
			autoLine = other.autoLine;
			current = other.current;
			min = other.min;
			max = other.max;
			increment = other.increment;
			page = other.page;
			value = other.value;
			dx = other.dx;
			selectionType = other.selectionType;
			multiSelection = other.multiSelection == null ? null : other.multiSelection.clone();
			selection = other.selection;
			dropLines = other.dropLines;
			threeD = other.threeD;
			flags = other.flags;
			setRange(other.firstRow, other.firstCol, other.lastRow, other.lastCol);
		}

		/**
		 * The selected item, counted from 1; 0 for none.
		 */
		public int getSelection()
		{
			return selection;
		}

		/**
		 * @param update whether the linked cell takes the selection; the control itself keeps no cell
		 */
		public void setSelection(int selection, boolean update)
		{
			this.selection = selection;
		}

		public void setMultiSelection(int selectionType, boolean[] selected)
		{
			this.selectionType = selectionType;
			this.multiSelection = selected;
		}

		/**
		 * The number of lines the drop-down list of a combo box shows.
		 */
		public int getDropLines()
		{
			return dropLines;
		}

		public void setDropLines(int dropLines)
		{
			this.dropLines = dropLines;
		}

		public boolean isThreeD()
		{
			return threeD;
		}

		public void setThreeD(boolean threeD)
		{
			this.threeD = threeD;
		}

		/**
		 * The style flags of the control, 1 to 9 for a scrolling list.
		 */
		public int getFlags()
		{
			return flags;
		}

		public void setFlags(int flags)
		{
			this.flags = flags;
		}

		/**
		 * Sets the input range; the values held for the old range are dropped.
		 */
		public void setRange(int firstRow, int firstCol, int lastRow, int lastCol)
		{
			this.firstRow = firstRow;
			this.firstCol = firstCol;
			this.lastRow = lastRow;
			this.lastCol = lastCol;
			this.cells = null;
		}

		public int getFirstRow()
		{
			return firstRow;
		}

		public int getLastRow()
		{
			return lastRow;
		}

		public int getFirstCol()
		{
			return firstCol;
		}

		public int getLastCol()
		{
			return lastCol;
		}

		/**
		 * The value of the cell at the index of the input range, counted row by row; with create, an
		 * empty value is made where none is held, else null is returned.
		 */
		public CellValue getCell(int index, boolean create)
		{
			if (cells == null || index >= cells.length)
			{
				if (!create)
					return null;
				CellValue[] larger = new CellValue[Math.max(index + 1, (lastRow - firstRow + 1) * (lastCol - firstCol + 1))];
				if (cells != null)
					System.arraycopy(cells, 0, larger, 0, cells.length);
				cells = larger;
			}
			if (cells[index] == null && create)
				cells[index] = new CellValue();
			return cells[index];
		}

		/**
		 * Drops the values held for the cells of the input range.
		 */
		public void clearCells()
		{
			cells = null;
		}

		/**
		 * Takes a change of the cell at the index; with clear, its value is dropped, so that it is
		 * made again, and otherwise it stays as it is.
		 */
		public void updateCell(int index, boolean clear)
		{
			if (clear && cells != null && index < cells.length)
				cells[index] = null;
		}
	}
}
