/*
 * Stores a series' cell data as rows of CellValue entries in a nested MutableArray, plus five flag
 * fields (locked, bold, selected, visible, size) that copy, copyFlags and refreshFlags move as a
 * set. Lookups of the sheet, template, group and axis format go through the parent Chart. The
 * locked, selected and value setters compare before writing and only then notify the parent:
 * setLocked and setSelected through markRefresh, setValue through markDirty. Typed getters and
 * most setters throw unless a subclass overrides them, and package hooks such as isValidValue and
 * the default methods let subclasses change the base rules.
 */
package com.selnotia.chart;

import com.selnotia.util.AbstractValue;
import com.selnotia.util.CellValue;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.DoubleList;
import com.selnotia.util.EngineContext;
import com.selnotia.util.Mutable;
import com.selnotia.util.MutableArray;
import com.selnotia.util.NumberFormatCode;
import com.selnotia.util.SharedConst;
import com.selnotia.util.TextRunBuilder;
import com.selnotia.util.XlsException;

/**
 * Base for series cell data. The typed getters and setters throw unless a subclass overrides them.
 */
public abstract class AbstractCell extends AbstractValue
{

	/**
	 * Delegates entirely to AbstractValue; no field of this class is set here.
	 */
	protected AbstractCell(
		AbstractCell r, 
		CopyInfo info) 
	{
		super(r, info);
	}

	@Override
	public Mutable newInstance(CopyInfo info)
	{
		// Subclasses that need copying must override this.
		throw new UnsupportedOperationException();
	}

	@Override
	public void copy(Const src, CopyInfo info)
	{
		// The flag fields are set before super.copy; the parent goes through copyShared, not
		// copyMutable.
		AbstractCell sp = (AbstractCell) src;
		locked = sp.locked;
		bold = sp.bold;
		selected = sp.selected;
		size = sp.size;
		visible = sp.visible;

		super.copy(src, info);
		// The parent is passed as a SharedConst and the result is cast back, so the parent object
		// must be both a Chart and a SharedConst.
		parent = (Chart) FormatUtil.copyShared((SharedConst) sp.parent, info);
	}

	public boolean isOpen()
	{
		return parent.isActive();
	}

	public abstract boolean isReady();

	public abstract boolean isFrozen();	

	public short getFlags()
	{
		// This is the parent chart's style code, not a packing of this cell's own flag fields.
		return parent.getStyleCode();
	}

	public abstract int getColumnCount();

	public abstract int getCellSpan(int i);

	public int getOffset()
	{
		return 0;
	}

	public abstract int getMaxIndex();

	public abstract int getCountFor(boolean sort);

	public abstract int getIndexOf(int index, boolean axis);

	public double getValue()
	{
		// The value is the size field, the same field that setValue and setBaseValue write.
		return size;
	}

	public abstract short getKind();

	public abstract boolean isBusy();

	/**
	 * Binds the cell to its series; the cells list starts empty until setArrayIndex or appendValue
	 * fills it.
	 */
	AbstractCell(Chart series)
	{
		parent = series;
	}	

	abstract void clearState();

	public abstract void refreshState();

	public abstract void reset();

	public abstract TextRunBuilder getCellText(int row, int col, TextRunBuilder text);

	public MutableArray getCellList()
	{
		// Returns the field itself, so changes made through the result change this cell's rows.
		return cells;
	}

	public MutableArray getCellsAt(int row)
	{
		return (MutableArray) cells.get(row);
	}

	public int getSize()
	{
		int count = getCellCount();
		// A sheet without multiple series reports at most one row, even when more are stored.
		if ((count > 1) && !getOwnerSheet().isMultiSeries())
		{
			count = 1;
		}
		return count;
	}

	public MutableArray getFirstCells()
	{
		return getCellsAt(0);
	}

	public CellValue getCellFor(int row, int col)
	{
		MutableArray items = getCellsAt(row);
		// A missing row gives null instead of an exception.
		return (items != null) ? (CellValue) items.get(col) : null;
	}

	public int getEntryCount()
	{
		// Counts the entries in row 0, not the number of rows.
		return getLastIndex();
	}

	public boolean isChanged()
	{
		// Reads the visible flag, which setValue sets to its second argument and setBaseValue sets
		// to false.
		return visible;
	}

	public boolean isLockedFlag()
	{
		return locked;
	}

	public boolean hasMultiple()
	{
		// For example, three stored rows on a sheet without multiple series count as one, so this
		// is false.
		return getSize() > 1;
	}

	public boolean isSelectedFlag()
	{
		return selected;
	}

	public void setLocked(boolean locked)
	{
		// Listeners are told only when the value really changes.
		if (this.locked != locked)
		{
			this.locked = locked;
			// Goes to the parent's markRefresh with true.
			notifyChanged(true);
		}
	}

	/**
	 * All typed getters and flag setters below throw by default.
	 */
	public short getShortValue() throws XlsException
	{
		return throwInvalidObjectTypeInt();
	}

	public int getIntValue() throws XlsException
	{
		return throwInvalidObjectTypeInt();
	}

	public double getDoubleValue() throws XlsException
	{
		return throwInvalidObjectTypeInt();
	}

	public int getIndexValue() throws XlsException
	{
		return throwInvalidObjectTypeInt();
	}

	public short getShortIndex() throws XlsException
	{
		return throwInvalidObjectTypeInt();
	}

	public double getWidthValue() throws XlsException
	{
		return throwInvalidObjectTypeInt();
	}

	public double getHeightValue() throws XlsException
	{
		return throwInvalidObjectTypeInt();
	}

	public double getLeftValue() throws XlsException
	{
		return throwInvalidObjectTypeInt();
	}

	public int getIntIndex() throws XlsException
	{
		return throwInvalidObjectTypeInt();
	}

	public short getShortType() throws XlsException
	{
		return throwInvalidObjectTypeInt();
	}

	public int getIntCount() throws XlsException
	{
		return throwInvalidObjectTypeInt();
	}

	public boolean isFlagL() throws XlsException
	{
		return throwInvalidObjectTypeBool();
	}

	public boolean isFlagM() throws XlsException
	{
		return throwInvalidObjectTypeBool();
	}

	public boolean isFlagN() throws XlsException
	{
		return throwInvalidObjectTypeBool();
	}

	public boolean isFlagO() throws XlsException
	{
		return throwInvalidObjectTypeBool();
	}

	public boolean isFlagP() throws XlsException
	{
		return throwInvalidObjectTypeBool();
	}

	public boolean isFlagE() throws XlsException
	{
		return throwInvalidObjectTypeBool();
	}

	public boolean isFlagQ() throws XlsException
	{
		return throwInvalidObjectTypeBool();
	}

	public void setValue(double v, boolean flag) throws XlsException
	{
		// The check runs before any field changes, so a rejected value leaves the state as it was.
		if (!isValidValue(v))
		{
			// The base isValidValue accepts every double, so only subclasses that override it
			// reach this branch.
			throwBadArgument();
		}

		// A change to either field marks the parent dirty; nothing is sent when both match.
		if ((size != v) || (visible != flag))
		{
			size = v;
			visible = flag;
			// Goes to the parent's markDirty with false.
			notifyDirty(false);
		}
	}

	public void setSelected(boolean selected)
	{
		if (this.selected != selected)
		{
			this.selected = selected;
			// The owner template is invalidated before the change notice is sent.
			getOwnerCache().setDirty(true);
			notifyChanged(true);
		}
	}

	public void setFlagE(boolean b) throws XlsException
	{
		throwInvalidObjectType();
	}

	public void setFlagF(boolean v) throws XlsException
	{
		throwInvalidObjectType();
	}

	public void setFlagG(boolean align) throws XlsException
	{
		throwInvalidObjectType();
	}

	public void setFlagH(boolean v) throws XlsException
	{
		throwInvalidObjectType();
	}

	public void setFlagI(boolean br) throws XlsException
	{
		throwInvalidObjectType();
	}

	public void setShortAt(short file, int type) throws XlsException
	{
		throwInvalidObjectType();
	}

	public abstract void setMaxIndex(int size);

	public void setShortIndexAt(short file, int type) throws XlsException
	{
		throwInvalidObjectType();
	}

	public void setTypeAt(short v, int axis) throws XlsException
	{
		throwInvalidObjectType();
	}

	public void setFlagA(boolean v) throws XlsException
	{
		throwInvalidObjectType();
	}

	public void setIndexC(int oldEdge) throws XlsException
	{
		throwInvalidObjectType();
	}

	public void setIndexFlag(int i, boolean isActive) throws XlsException
	{
		throwInvalidObjectType();
	}

	public void setFlagJ(boolean tint) throws XlsException
	{
		throwInvalidObjectType();
	}

	public void setDoubleB(double d) throws XlsException
	{
		throwInvalidObjectType();
	}

	public void setRange(
		double right, 
		double left) throws XlsException
	{
		throwInvalidObjectType();
	}

	public void setDoubleC(double d) throws XlsException
	{
		throwInvalidObjectType();
	}

	public void setIndexD(int fieldType) throws XlsException
	{
		throwInvalidObjectType();
	}

	public double getDefaultValue()
	{
		// This default and the three after it return neutral results (0.0, null, 0, 0.0) for
		// subclasses that do not override them.
		return 0.0;
	}

	public DoubleList getValues()
	{
		return null;
	}
	
	public int getCountS()
	{
		return 0;
	}

	public double getScaled(
		double v, 
		boolean horizontal)
	{
		return 0.0;
	}

	@Override
	public String toString()
	{
		return super.toString();
	}

	void appendValue(
		MutableArray cells, 
		double value)
	{
		// The new slot is at the old size, so after growing by one it is the last cell.
		int size = cells.size();
		ensureSize(cells, size + 1);

		// With 3 cells before the call, size is 3, the list grows to 4, and index 3 holds the
		// CellValue that ensureSize created.
		CellValue cell = (CellValue) cells.get(size);
		cell.setDouble(value);
	}

	/**
	 * Resizes cells to exactly size. Existing entries are kept; only new null slots get a fresh
	 * CellValue. Shrinking creates nothing.
	 */
	void ensureSize(
		MutableArray cells, 
		int size)
	{
		int count = cells.size();

		if (count != size)
		{
			// Going from 2 to 5 entries fills slots 2, 3 and 4 when they are null; going from 5 to
			// 2 runs no loop iterations.
			cells.reallocate(size, false);

			for (int i = count; i < size; i++)
			{
				if (cells.get(i) == null)
				{
					cells.setElement(i, new CellValue());
				}
			}
		}
	}

	int getRowCount()
	{
		// The row count comes from the parent's category, not from cells.size().
		return parent.getCategory();
	}

	int getCellCount()
	{
		return cells.size();
	}

	CellValue getCellAtIndex(int row, int col)
	{
		// Unlike getCellFor, there is no null check on the row here.
		return (CellValue) getCellsAt(row).get(col);
	}

	int getLastIndex()
	{
		// 0 when there are no rows, otherwise the length of row 0.
		return (getCellCount() <= 0) ? 0 : getFirstCells().size();
	}

	final ChartSheet getOwnerSheet()
	{
		return parent.getChartSheet();
	}

	short getOwnerKind()
	{
		return getOwnerSheet().getType();
	}

	final Rect getRootSheet()
	{
		return parent.getFormatInfo();
	}

	EngineContext getFormulaCells()
	{
		return getOwnerSheet().getEngineContext();
	}

	TextRunBuilder resolveRange(
		int row, 
		int col, 
		TextRunBuilder text)
	{
		return getOwnerSheet().formatValue(getCellAtIndex(row, col), null, text);
	}

	NumberFormatCode getLeftCell(int row)
	{
		// The argument picks a column within row 0, so getCellFor(0, row) reads cell (0, row).
		CellValue cell = getCellFor(0, row);
		return (cell == null) ? null : cell.getNumberFormat();
	}

	NumberFormatCode getRightCell(int col)
	{
		// This goes through getCellAtIndex, so row 0 must exist; only a null cell within that row
		// gives null.
		CellValue cell = getCellAtIndex(0, col);
		return(cell == null) ? null : cell.getNumberFormat();
	}

	boolean isValidValue(double v)
	{
		return true;
	}

	double getScaleFor(int index)
	{
		// The scale counts from one: index 0 gives 1.0, index 4 gives 5.0.
		return index + 1;
	}

	int identityIndex(int index)
	{
		return index;
	}

	double getMaxValue()
	{
		return Double.MAX_VALUE;
	}

	double getMaxDouble()
	{
		return Double.MAX_VALUE;
	}

	final ChartSeriesGroup getOwnerPool()
	{
		return parent.parentChart;
	}

	final ChartTemplate getOwnerCache()
	{
		return getOwnerPool().getChartModel();
	}

	CellValue getCellOrNull(
		int row, 
		int col)
	{
		return getCellFor(row, col);
	}

	CellValue getLastCell()
	{
		// The column is one less than the length of row 0; for example, a row of 4 cells gives
		// column 3.
		return getCellOrNull(0, getLastIndex() - 1);
	}

	/**
	 * Resets every flag from the overridable default hooks; the scale is not reversed.
	 */
	void refreshFlags()
	{
		locked = defaultFalse();
		bold = defaultFalse2();
		selected = defaultFalse();
		// The int from getDefaultIndex is widened to double for size.
		size = getDefaultIndex();
		visible = defaultTrue();
	}

	public void copyFlags(AbstractCell sp)
	{
		// Copies the same five fields as copy, but leaves parent and cells untouched.
		locked = sp.locked;
		bold = sp.bold;
		selected = sp.selected;

		size = sp.size;
		visible = sp.visible;
	}

	public int getDefaultIndex()
	{
		return 0;
	}

	boolean defaultTrue()
	{
		return true;
	}

	boolean defaultFalse()
	{
		return false;
	}

	boolean defaultFalse2()
	{
		return false;
	}
	
	boolean hasParentFlag()
	{
		return parent.isSelected();
	}

	void notifyDirty(boolean rebuild)
	{
		parent.markDirty(rebuild);
	}

	void notifyChanged(boolean showUI)
	{
		parent.markRefresh(showUI);
	}

	boolean isIndexValid(int index)
	{
		return true;
	}

	void setArrayIndex(int size)
	{
		// The inherited setArrayOfArrays sizes the nested row list with CellValue as the element
		// type.
		setArrayOfArrays(cells, CellValue.class, size);
	}

	boolean isWritable()
	{
		return getOwnerSheet().isWritable();
	}

	TextRunBuilder getCellResolved(
		int row, 
		int col, 
		TextRunBuilder text)
	{
		NumberFormatCode formatCode = null;

		CellValue cell = getCellOrNull(row, col);
		if (cell != null)
		{
			LayoutState model = parent.axis;

			// When the axis is linked to its source, the format of column col in row 0 is used;
			// otherwise the axis's own number format is used. A null cell leaves formatCode null.
			formatCode = model.sourceLinked ? getLeftCell(col) : model.numberFormat;
		}

		return getOwnerSheet().formatValue(cell, formatCode, text);
	}

	public void setBaseValue(double v)
	{
		// Unlike setValue, this skips isValidValue, the equality check and any parent
		// notification, and always clears visible.
		visible = false;
		size = v;
	}

	Chart parent;

	// the array of array
	private MutableArray cells = new MutableArray(MutableArray.class);

	public boolean selected;
	public boolean bold;
	public boolean locked;

	public boolean visible;
	public double size;
}
