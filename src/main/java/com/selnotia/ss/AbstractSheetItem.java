/*
 * Base sheet item that reaches everything through its owning DataSheet: the engine through the
 * owner's context, and the data table, its definition and the record count through the owner's
 * data table. Subclasses supply the name, text and values. getValues turns a mode number into the
 * contents of a caller-supplied ArrayStrategy. The sheet constructor and copyFrom both set
 * needsRefresh, and invalidate sets it while also invalidating the data table.
 */
package com.selnotia.ss;

import com.selnotia.layout.AsRecord;
import com.selnotia.layout.DataTable;
import com.selnotia.layout.SheetFormatter;
import com.selnotia.layout.TableDefinition;
import com.selnotia.util.ArrayStrategy;
import com.selnotia.util.CellException;
import com.selnotia.util.CellValue;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.FormatEnv;
import com.selnotia.util.SharedBase;
import com.selnotia.util.SharedConst;

/**
 * Base for sheet items bound to an owning DataSheet. The context, engine and data table are all
 * reached through owner, so owner must be set.
 */
public abstract class AbstractSheetItem extends SharedBase implements AsRecord
{
	public abstract String getName();
	public abstract short getType();
	public abstract String getTextAt(short x, int y) throws CellException;
	public abstract void setValueAt(short x, int y, String value) throws CellException;
	public abstract void clearValue() throws CellException;
	public abstract void setValue(String value) throws CellException;
	abstract void fillValue(ArrayStrategy values);

	/**
	 * Fills and returns the caller's result. Mode 0 empties it when isLocked is true (the owner
	 * has drawings) and otherwise lets the subclass fill it. Mode 1 always empties it. Mode 2
	 * calls setArrayOfArrays with CellValue and 1, then sizes element 0 to getLength, for example
	 * 12 entries when the definition lays out 12 records. Any other mode returns result untouched.
	 */
	public ArrayStrategy getValues(short mode, int index, ArrayStrategy result)
	{
		switch(mode)
		{
			case 0:
			{
				if(isLocked())
					result.clear();
				else
					fillValue(result);
				break;
			}
			case 1:
			{
				result.clear();
				break;
			}
			case 2:
			{
				int j = getLength();
				setArrayOfArrays(result, CellValue.class, 1);
				((ArrayStrategy)result.elementAt(0)).ensureSize(j, true);
				break;
			}
		}

		return result;
	}

	public boolean isEditable(int i)
	{
		return true;
	}

	final SheetEngine getSheet()
	{
		return getContext().engine;
	}

	SheetFormatter getFormatter()
	{
		return getSheet().getFormatTable().getActive();
	}

	final DataTable getDataTable()
	{
		return owner.dataTable;
	}

	AsRecord asCellSource()
	{
		return this;
	}

	void applyRecord(RecordVisitor visitor)
	{
	}

	void onSelect()
	{
	}

	CellValue getRange(int i)
	{
		return getDataTable().valueAt(i);
	}

	Formula getFormulaAt(int i)
	{
		return null;
	}

	AlternateCell getAlternate(int i)
	{
		return null;
	}

	int getOffsetCount()
	{
		return 0;
	}

	public FormatEnv getGrid()
	{
		return owner.getFormatEnv();
	}

	AbstractSheetItem(DataSheet sheet)
	{
		owner = sheet;
		needsRefresh = true;
	}

	void refreshSheet()
	{
		getSheet().refreshView();
	}

	/**
	 * needsRefresh only marks this item; the data table is invalidated separately, so both are
	 * needed.
	 */
	void invalidate()
	{
		needsRefresh = true;
		getDataTable().invalidate();
	}

	TableDefinition getDefinition()
	{
		return getDataTable().definition;
	}

	TableDefinition getLayout()
	{
		return getDefinition();
	}

	/**
	 * The number of records the definition lays out.
	 */
	int getLength()
	{
		return getLayout().getCount();
	}

	/**
	 * Holds the owner for an edit; each call is paired with endEdit.
	 */
	void beginEdit()
	{
		owner.beginEdit();
	}

	void endEdit()
	{
		owner.endEdit();
	}

	FormatEnv getEnv()
	{
		return getGrid();
	}

	void onDeselect()
	{
	}

	void repaintSheet()
	{
		getSheet().repaintView();
	}

	protected AbstractSheetItem(AbstractSheetItem other, CopyInfo copyinfo)
	{
		super(other, copyinfo);
	}

	@Override
	public void copyFrom(Const source, CopyInfo copyinfo)
	{
		// The cast requires source to be an AbstractSheetItem. The owner is resolved through
		// CopyUtil.copyShared with the same CopyInfo, and the copy is marked for refresh.
		AbstractSheetItem other = (AbstractSheetItem)source;
		super.copyFrom(source, copyinfo);
		owner = (DataSheet)CopyUtil.copyShared((SharedConst)other.owner, copyinfo);
		needsRefresh = true;
	}

	final SheetContext2 getContext()
	{
		return owner.context;
	}

	/**
	 * Locking follows the owner's drawings and hiding follows its charts. A locked item gives an
	 * empty result from getValues mode 0.
	 */
	boolean isLocked()
	{
		return owner.hasDrawings();
	}

	boolean isHidden()
	{
		return owner.hasCharts();
	}

	// fields
	public DataSheet owner;
	boolean needsRefresh;
}
