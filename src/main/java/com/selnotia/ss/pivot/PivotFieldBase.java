/*
 * Base for one area of a pivot table. It keeps the area's ordered list of field nodes, the owning
 * table, a name looked up by column index in the locale's string table, pivot and selected cell
 * ranges, and a cell map. Subclasses build fields, lay them out and apply selections and cells.
 * Moves go through moveField, which either reorders within this list or takes the node from its
 * old owner, then asks the table to redo its layout. PivotFieldAccessor wraps adding, reading and
 * counting in update brackets.
 */
package com.selnotia.ss.pivot;

import com.selnotia.ss.CellRange;
import com.selnotia.ss.PivotRecords;
import com.selnotia.spreadsheet.RangeSet;
import com.selnotia.ss.SheetCellState;
import com.selnotia.spreadsheet.SheetImpl;
import com.selnotia.ss.Workbook;
import com.selnotia.util.BaseObject;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.MutableBase;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.FormatEnv;
import com.selnotia.util.Mutable;
import com.selnotia.util.NoValueException;
import com.selnotia.util.XlsException;

abstract public class PivotFieldBase extends com.selnotia.util.SharedBase
{
	/**
	 * Immutable description of a field placement: a cell range plus compact, level, axis, position
	 * and visibility values. Copying through newInstance or copy throws
	 * UnsupportedOperationException.
	 */
	protected static class PivotFieldLayout extends BaseObject
	{
		private final CellRange bounds = new CellRange();
		private final boolean compact;
		private final int level;
		private final int axis;
		private final int position;
		private final boolean visible;

		@Override
		public final Mutable newInstance(CopyInfo copyInfo)
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public final void copy(Const source, CopyInfo copyInfo)
		{
			throw new UnsupportedOperationException();
		}

		protected CellRange getBounds()
		{
			return this.bounds;
		}

		protected boolean isVisible()
		{
			return this.visible;
		}

		/**
		 * Parameter names differ from the fields they set: columnLayout sets compact,
		 * chartTypeIndex sets level, entryType sets axis, and formulaIndex sets position.
		 */
		PivotFieldLayout(boolean columnLayout, int chartTypeIndex,
			int entryType, int formulaIndex, boolean isVisible)
		{
			this.compact = columnLayout;
			this.level = chartTypeIndex;
			this.axis = entryType;
			this.position = formulaIndex;
			this.visible = isVisible;
		}

		PivotFieldLayout(int left, int top, int right, int bottom,
			boolean columnLayout, int chartTypeIndex, int entryType,
			int formulaIndex, boolean isVisible)
		{
			this(columnLayout, chartTypeIndex, entryType, formulaIndex, isVisible);
			this.bounds.setBounds(left, top, right, bottom);
		}

		PivotFieldLayout(CellRange bounds, boolean columnLayout,
			int chartTypeIndex, int entryType, int formulaIndex, boolean isVisible)
		{
			this(columnLayout, chartTypeIndex, entryType, formulaIndex, isVisible);
			this.bounds.set(bounds);
			
		}


	}

	/**
	 * Public view over the owning area. Every call runs between beginUpdate and endUpdate on the
	 * pivot table, and in addField and getField a try/finally ends the update even when an
	 * exception is thrown.
	 */
	protected class PivotFieldAccessor implements FieldAccessor
	{
		public final void beginUpdate()
		{
			PivotFieldBase.this.getPivotTable().beginUpdate();
		}

		public final void endUpdate()
		{
			PivotFieldBase.this.getPivotTable().endUpdate();
		}

		public void addField(PivotTable sourceField) throws XlsException
		{
			this.beginUpdate();
			try
			{
				// The checks run in order. An invalid pivot range fails with InvalidPivotRange
				// before the node is asked whether it may move here, and a refusal fails with
				// IllegalPivot.
				if (PivotFieldBase.this.getPivotTable().hasInvalidRange())
				{
					throw new NoValueException("InvalidPivotRange");
				}
				PivotNodeBase source = sourceField.getImpl();
				if (source.canMoveNode(PivotFieldBase.this) == false)
				{
					throw new NoValueException("IllegalPivot");
				}
				PivotUpdateScope scope = PivotUpdateScope.createForSheet(PivotFieldBase.this
					.getPivotTable(), PivotFieldBase.this.getPivotTable().getWorkbook());
				try
				{
					// Passing a null source table and position -1 makes moveField use the node's
					// own parent as its old owner and append the node at the end.
					PivotFieldBase.this.moveField(null, source, -1);
					scope.commitUpdate();
				}
				finally
				{
					// The scope is released even when moveField or the commit throws.
					scope.release();
				}
			}
			finally
			{
				this.endUpdate();
			}
		}

		public PivotTable getField(int p0) throws NoValueException
		{
			this.beginUpdate();
			try
			{
				if ((p0 < 0) || (p0 >= this.getOwner().getFieldCount()))
					throw new NoValueException("InvalidIndex");
				return this.getOwner().getField(p0).getCacheHolder();
			}
			finally
			{
				this.endUpdate();
			}
		}

		public int count()
		{
			this.beginUpdate();
			int count = this.getOwner().getFieldCount();
			this.endUpdate();
			return count;
		}

		protected final PivotFieldBase getOwner()
		{
			return PivotFieldBase.this;
		}
	}

	/**
	 * Shared scratch buffer. getScratchSet clears and returns this same object, so a caller's text
	 * is lost at the next call.
	 */
	private final transient TextBuffer scratchSet = new TextBuffer();
	//column name
	private final transient TextBuffer fieldName;
	/**
	 * Bounds of -1 mean no range is set. resetRanges puts both ranges back to that state and
	 * clears the cell map.
	 */
	private final transient CellRange pivotRange = new CellRange(-1, -1, -1, -1);
	private final transient CellRange selectedRange = new CellRange(-1, -1, -1, -1);
	private final transient RangeSet fieldMap;
	private final PivotTable2 pivotTable;
	private final PivotNodeBase.PivotNodeList fields = new PivotNodeBase.PivotNodeList();
	private transient PivotFieldAccessor accessor;

	PivotFieldBase(PivotTable2 pivot, int columnIndex)
	{
		this.pivotTable = pivot;
		String fieldName = IndexedStringTable.obtain(FormatEnv.of(pivot.getLocale())).stringAt(columnIndex);
		this.fieldName = new TextBuffer(fieldName);
		this.fieldMap = new RangeSet(this.pivotTable.getSheet());
	}

	@Override
	protected void copyFrom(Const aCopy, CopyInfo p1)
	{
		PivotFieldBase copy = (PivotFieldBase) aCopy;
		super.copyFrom(aCopy, p1);
		// Only the field list is copied here; the name, ranges and cell map keep the values this
		// instance was built with.
		this.fields.copy(copy.fields, p1);
	}
	
	protected void resetRanges() throws NoValueException
	{
		this.pivotRange.setBounds(-1, -1, -1, -1);
		this.selectedRange.setBounds(-1, -1, -1, -1);
		this.fieldMap.clearRanges();
	}
	
	

	protected PivotFieldLayout createLayout(CellRange selectedRange, boolean columnLayout, int firstLevel,
		int entryType, int formulaIndex, boolean isVisible)
	{
		return new PivotFieldLayout(selectedRange, columnLayout, firstLevel, entryType, formulaIndex, isVisible);
	}

	protected PivotFieldLayout createLayout(int left, int top, int right, int bottom, boolean columnLayout,
		int firstLevel, int entryType, int formulaIndex, boolean isVisible)
	{
		return new PivotFieldLayout(left, top, right, bottom, columnLayout, firstLevel, entryType, formulaIndex,
			isVisible);
	}
	
	

	protected final PivotTable2 getPivotTable()
	{
		return this.pivotTable;
	}

	protected Workbook getWorkbook()
	{
		return this.pivotTable.getWorkbook();
	}

	protected SheetImpl getSheet()
	{
		return this.pivotTable.getSheet();
	}
	
	
//#region Field Manipulation and Layout Handling  
	protected final TextBuffer getFieldName()
	{
		return this.fieldName;
	}

	protected final TextBuffer getScratchSet()
	{
		this.scratchSet.clear();
		return this.scratchSet;
	}

	protected void removeFieldAt(int index)
	{
		this.fields.removeRange(index, 1);
	}

	protected int getFieldIndex()
	{
		return this.fields.indexOf(this.getPivotTable().getDataNode());
	}

	protected PivotNodeBase getField(int index)
	{
		// An index at or past the end returns null instead of reaching the list.
		if (index >= this.fields.size())
			return null;
		return this.fields.getNodeAt(index);
	}
	
	protected abstract PivotNodeBase createField(int col, int row);

	protected void addField(PivotNodeBase field) throws NoValueException
	{
		this.fields.add((Object) field);
	}

	protected void moveField(PivotFieldBase sourceTable, PivotNodeBase field,
		int position, boolean fireEvents) throws NoValueException
	{
		// A position outside 0..size appends. For example, with 3 fields, a position of -1 or 7
		// becomes 3.
		if ((position > this.fields.size()) || (position < 0))
			position = this.fields.size();
		PivotFieldBase owner = field.getParent();
		PivotTable2 pivot = this.getPivotTable();
		// When the cache has calculated items, a node already used as the source of any data field
		// cannot be moved and fails with TwiceEnteredFieldsAndCalcItems.
		if (pivot.getCache().getCalculatedItemCount() > 0)
		{
			int cbCalc = pivot.getDataFields().itemCount();
			for (int idx = 0; idx < cbCalc; ++idx)
			{
				PivotNodeBase calcField = pivot.getDataFields().getItemAt(idx).getSource2();
				if (field == calcField)
					throw new NoValueException("TwiceEnteredFieldsAndCalcItems");
			}
		}
		if ((sourceTable == this) || ((sourceTable == null) && (owner == this)))
		{
			int oldDst = this.indexOfField(field);
			// Within one list, the target index shifts down when moving forward, because removing
			// the node first moves later nodes up. For example, in [A,B,C], moving A to 2 gives
			// position 1 and the result [B,A,C].
			if (position > oldDst)
				--position;
			if (oldDst != position)
			{
				this.fields.remove(field);
				this.fields.insertElement(field, position);
			}
		}
		else
		{
			if (sourceTable != null)
			{
				// The old owner drops the node without sending its change notice; the single
				// notice, if wanted, comes from fireEvents below. An external area leaves the node
				// in its parent's list.
				sourceTable.detachField(field, false);
			}
			else if ((owner != null) && (this.isExternal() == false))
			{
				owner.detachField(field, false);
			}
			this.fields.insertElement(field, position);
		}
		if (fireEvents)
		{
			field.notifyChanged();
		}
		// The pivot table is told of a layout change on every move, including one that leaves the
		// order unchanged.
		pivot.notifyLayout();
	}

	protected final void moveField(PivotFieldBase sourceTable, PivotNodeBase field,
		int position) throws NoValueException
	{
		this.moveField(sourceTable, field, position, true);
	}

	protected void detachField(PivotNodeBase field, boolean propagateToDirectory)
		throws NoValueException
	{
		this.fields.remove(field);
		field.detachLinkedObject();
		if (propagateToDirectory)
		{
			field.notifyChanged();
		}
	}

	protected final void removeField(PivotNodeBase field) throws NoValueException
	{
		this.detachField(field, true);
	}

	protected void removeAllFields() throws NoValueException
	{
		int idx = this.getFieldCount();
		// Walks down from the last index, so each removal leaves the indexes still to be visited
		// in place.
		while (--idx >= 0)
		{
			PivotNodeBase field = this.fields.getNodeAt(idx);
			this.detachField(field, true);
		}
	}

	protected int indexOfField(PivotNodeBase cellRef)
	{
		return this.fields.indexOf(cellRef);
	}

	protected void clearFieldList()
	{
		this.fields.clear();
	}

	protected int getFieldCount()
	{
		return this.fields.size();
	}

	protected boolean isExternal()
	{
		return false;
	}

	protected boolean isValidField(ArRecord field, FilterItem item)
	{
		// A hidden item still passes when it is marked.
		return (item.isHidden() == false) || item.isMarked();
	}

	protected abstract short getFieldType();

	protected MatchedField findMatchingField(PivotRecords.FieldRef desc)
	{
		MatchedField aCopy = null;
		int idx = this.getFieldCount();
		// Searches from the end, so when legacy indexes are duplicated, the field nearest the end
		// is matched. Returns null when none matches.
		while (--idx >= 0)
		{
			PivotNodeBase cellRef = this.getField(idx);
			if (cellRef.getLegacyNewIndex() == desc.cacheIndex)
			{
				aCopy = new MatchedField(cellRef.getCacheHolder(), desc);
				break;
			}
		}
		return aCopy;
	}

//#endregion

//#region Layout Management	
	protected abstract void updateLayout();

	protected CellRange getPivotRange()
	{
		return this.pivotRange;
	}

	protected void setPivotRange(int left, int top, int right, int bottom)
	{
		this.pivotRange.setBounds(left, top, right, bottom);
	}

	public CellRange getSelectedRange()
	{
		return this.selectedRange;
	}

	protected void setSelectedRange(int left, int top, int right, int bottom)
	{
		this.selectedRange.setBounds(left, top, right, bottom);
	}

	protected boolean isInPivotRange(int row, int col)
	{
		return this.getPivotRange().contains(row, col);
	}

	protected boolean isInSelectedRange(int row, int col)
	{
		return this.getSelectedRange().contains(row, col);
	}

//#endregion
	
//#region Cell Mapping
	protected void mapCell(int recno, int dataRow)
	{
		this.fieldMap.addCell(recno, dataRow);
	}

	protected RangeSet getFieldMap()
	{
		return this.fieldMap;
	}

	protected abstract boolean setSelection(int cbRows, int cbColOffset,
		int recno, int col) throws NoValueException;

	protected abstract boolean applyCell(int row, int col, SheetCellState src)
		throws XlsException;

//#endregion

	public FieldAccessor getAccessor()
	{
		// Created on first use and then reused, so fromAccessor can map it back to this area.
		if (this.accessor == null)
		{
			this.accessor = new PivotFieldAccessor();
		}
		return this.accessor;
	}

	public static PivotFieldBase fromAccessor(FieldAccessor source)
	{
		// Only an accessor obtained from getAccessor may be passed; any other FieldAccessor makes
		// the cast throw ClassCastException, while null gives null.
		return source != null ? ((PivotFieldAccessor) source).getOwner() : null;
	}
}
