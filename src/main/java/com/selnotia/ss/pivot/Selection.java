/*
 * Describes one area of a pivot table or sheet: a type code, a cell rectangle, flags, a growable
 * list of item criteria, an optional target source and an optional control in info. The static
 * factories fix each area kind's type code and flags, and create maps a stored step number onto
 * those factories. contains, intersects, matches and isEmpty test cells and items against the
 * criteria. Copying goes through createCopy then copyFrom, through copyShared with a guard against
 * re-entry, or through copyFor, which rebinds a view to another pivot table. SelectionArray holds
 * views and copies each one for its table's copy.
 */
package com.selnotia.ss.pivot;

import com.selnotia.ss.CellRange;
import com.selnotia.ss.layout.SelectionOwner;
import com.selnotia.util.MutableArray;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;
import com.selnotia.util.MutableBase;

public class Selection extends MutableBase implements PivotItem2 {

	/** Members */
	transient int index;
	/**
	 * Among the factories, only createForSheet passes a value for this; every other path leaves it
	 * false.
	 */
	private final boolean reversed;
	private final boolean shared;
	private final short type;
	/**
	 * Starts as -1 in all four corners until the setters fill it.
	 */
	private final CellRange bounds;
	private int param;
	private short hint;
	private boolean rowColumn;
	private boolean dataRun;
	private boolean reservedFlag;
	private boolean userFlag;
	private boolean stateFlag;
	private boolean nested;
	private boolean extraFlag;
	/**
	 * Number of used slots in items; slots at count and above are not read by the loops here.
	 */
	private int	count;
	/**
	 * Starts with two slots and doubles in growItems when setItem needs room.
	 */
	private PivotCellBase[] items = new PivotCellBase[2];
	/**
	 * Holds the source items seen during a recording copy so that a later reusing copy can refill
	 * them instead of cloning.
	 */
	private PivotCellBase[] backupItems;
	/**
	 * For a pivot table owner, load puts a PivotField2 control here, and copyFor copies that
	 * control.
	 */
	private SelectionInfo info;
	private int token;
	private final SelectionOwner owner;
	/**
	 * Read by getTarget only for type 5; contains compares it by identity with a pivot cache.
	 */
	private FieldSource target;
	public boolean enabled = false;
	private int areaType;
	private boolean outline = true;

	public static class SelectionArray extends MutableArray
	{
		private Selection[] items;

		@Override
		public Mutable newInstance(CopyInfo info)
		{
			return new SelectionArray();
		}

		@Override
		protected void setArray(Object[] data)
		{
			super.setArray(data);
			// Keeps a typed view of the same backing array for get.
			items = (Selection[]) data;
		}

		public Selection get(int i)
		{
			return items[i];
		}

		public void set(int index, Selection selection)
		{
			setElement(index, selection);
		}

		public SelectionArray()
		{
			super(Selection.class);
		}

		/**
		 * Takes the copies of the format views of source, each one for the copy of its pivot
		 * table; any other selection, such as a calculated item's, is copied in the copy operation.
		 */
		@Override
		protected void copyFrom(Const source, CopyInfo info, boolean move)
		{
			// The list is cleared first, so the copied views replace any earlier contents.
			SelectionArray that = (SelectionArray)source;
			clear();
			for (int i = 0; i < that.size(); i++)
			{
				Selection view = that.get(i);
				// When the owner is not a pivot table, or its copy comes back null, the view goes
				// through copyShared instead of being rebound by copyFor.
				PivotTable2 target = view.owner instanceof PivotTable2 ? (PivotTable2)((PivotTable2)view.owner).getCopy(info) : null;
				add(target != null ? view.copyFor(target) : view.copyShared(info));
			}
		}

		/**
		 * Drops the views that no longer have a control, after the table changed.
		 */
		public void rebuildIndex()
		{
			// Walks from the end so that removing an element never shifts one not yet visited.
			for (int i = size(); i-- > 0; )
			{
				if (get(i).getInfo() == null)
					removeRange(i, 1);
			}
		}
	}

	public interface SelectionInfo extends Mutable
	{
	}

	private Selection(SelectionOwner owner, boolean shared, 
			boolean nested, short type) 
	{ 
		this(owner, shared, false, nested, type);
	}

	/**
	 * The full constructor; the other constructors pass reversed false, and the three-argument one
	 * also passes shared false.
	 */
	private Selection(SelectionOwner owner, boolean shared, 
			boolean reversed, boolean nested, short type) 
	{
		this.owner = owner;
		this.shared = shared;
		this.reversed = reversed;
		this.nested = nested; 
		this.type = type;
		bounds = new CellRange(-1, -1, -1, -1);
	}
	
	private Selection(SelectionOwner owner, boolean nested, short type) 
	{
		this(owner, false, nested, type); 
	}

	/**
	 * Type 6; like most factories it marks the area as a data run, which makes contains return
	 * false for it.
	 */
	public static Selection createForRange(SelectionOwner owner, boolean isCompact) 
	{
		Selection selection = 
			new Selection(owner, isCompact, false, (short)6);
		selection.setDataRun(true);
		return selection;
	}

	/**
	 * The owner here is a sheet, and create then sets the index that refresh later uses.
	 */
	public static Selection createForRow(SelectionOwner owner) 
	{
		Selection selection = 
			new Selection(owner, false, true, (short)1);
		selection.setRowColumn(true);
		return selection;
	}

	public static Selection createForColumn(SelectionOwner owner, 
			boolean isCompact, boolean isNested) 
	{
		Selection selection = new Selection(owner, isCompact, isNested,
				(short)1);
		selection.setRowColumn(true);
		return selection;
	}

	/**
	 * The only factory that passes the reversed flag, taken from isCol.
	 */
	public static Selection createForSheet(SelectionOwner owner, 
			boolean isCompact, boolean isCol, boolean isNested) 
	{
		Selection selection = 
			new Selection(owner, isCompact, isCol, isNested, (short)1);
		selection.setDataRun(true);
		return selection;
	}

	public static Selection createForBlock(SelectionOwner owner, boolean isCompact) 
	{
		Selection selection = 
			new Selection(owner, isCompact, false, false, (short)2);
		selection.setDataRun(true);
		return selection;
	}

	/**
	 * Type 5 is the only type whose stored target getTarget starts from.
	 */
	public static Selection createForTarget(SelectionOwner owner, FieldSource target) 
	{
		Selection selection = 
			new Selection(owner, false, false, (short)5);
		selection.setTargetRef(target);
		selection.setDataRun(true);
		return selection;
	}

	/**
	 * Type 16; isEmpty reports any selection of this type as empty.
	 */
	public static Selection createForIndexed(SelectionOwner owner, short hint, int param) 
	{
		Selection selection = 
			new Selection(owner, false, false, (short)16);
		selection.hint = hint;
		selection.param = param;
		selection.setDataRun(true);
		return selection;
	}

	public static Selection createForShort(SelectionOwner owner, short hint) 
	{
		Selection selection = 
			new Selection(owner, false, false, (short)17);
		selection.hint = hint;
		selection.setDataRun(true);
		return selection;
	}

	public static Selection createForMulti(SelectionOwner owner, boolean isCompact) 
	{
		Selection selection = 
			new Selection(owner, isCompact, false, (short)4);
		selection.setDataRun(true);
		return selection;
	}

	/**
	 * Type 3 with no data-run flag, so contains accepts every cell for it.
	 */
	public static Selection createDefault(SelectionOwner owner) 
	{
		Selection selection = new Selection(owner, false, (short)3);
		return selection;
	}

	/**
	 * True when the target no longer belongs to its table or cache, or else when any item is
	 * stale (isReady); a list then drops the selection. With no items and no target it is false.
	 */
	public boolean matches() 
	{
		// The target is checked first, then items from the last down; the loop stops at the first
		// ready item. With a null target and no items, the result is false.
		boolean isSatisfied = target != null && target.isInvalidated();
		for(int i = count; !isSatisfied && i-- > 0; ) 			
		{
			isSatisfied = items[i].isReady();
		}

		return isSatisfied;
	}

	@Override
	public Mutable createCopy(CopyInfo info)
	{
	    // copyFrom will copy target
		return new Selection((SelectionOwner)owner.getCopy(info), 
				shared, reversed, nested, type);
	}

	@Override
	public void copyFrom(Const src, CopyInfo info)
	{
		Selection that = (Selection)src;
		bounds.set(that.bounds);
		param = that.param;
		hint = that.hint;
		rowColumn = that.rowColumn;
		dataRun = that.dataRun;
		reservedFlag = that.reservedFlag;
		userFlag = that.userFlag;
		stateFlag = that.stateFlag;
		nested = that.nested;
		extraFlag = that.extraFlag;
		areaType = that.areaType;
		outline = that.outline;
		count = that.count;
		token = that.token;
		// deep copy ItemRangeCalc
		this.items = new PivotCellBase[that.items.length];
		for (int i = 0; i < this.count; ++i)
		{
			// A reusing copy overwrites the item objects kept from an earlier recording copy
			// rather than allocating new ones.
			if (info.isReusing())
			{
				this.items[i] = that.backupItems[i];
				this.items[i].copy(that.items[i], info);
			}
			else
			{
				items[i] = (PivotCellBase)that.items[i].clone(info);
				// A recording copy saves the source items so that a later reusing copy has objects
				// to refill.
				if (info.isRecording())
				{
					backupItems = new PivotCellBase[this.count];
					java.lang.System.arraycopy(that.items, 0, backupItems, 0, this.count);
				}
			}
		}

		this.info = that.info != null ? 
				(SelectionInfo)that.info.clone(info) : null;

		// The target is copied after the base state, through copyShared.
		super.copyFrom(src, info);
		
		target = that.target != null ?
				(FieldSource)that.target.copyShared(info) : null;
	}

	public boolean covers(Selection selection)
	{
		return false;
	}

	public boolean contains(PivotTable2 ctx, int row, int column) 
	{
		if(isDataRun()) 
		{ //dataRun, not header.
			return false;
		}

		// Only type 1, 2 and 3 can contain a cell; any other type falls through to false.
		switch(this.getType()) 
		{
		case 3:
			return true;
		case 1: 
		case 2:
		{
			// Every item must accept the cell; with no items this check passes.
			for(int i = 0; i < this.getCount(); i++) 
			{
				if(!this.getItem(i).matchesRange(ctx, row, column)) 
				{
					return false;
				}
			}

			if(this.isNested() && target != null) 
			{
				CellNode cellNode;
				int headerIndex = row; 
				PivotFieldAxis headerTable;
				// The row axis is used when row is not -1 and that axis is compact; otherwise the
				// column axis, under the same test. For example, row -1, column 2 and a compact
				// column axis give headerIndex 2 on the column axis.
				if(row == -1 || !(headerTable = ctx.getRowAxis()).isCompact()) 
				{
					headerIndex = column; 
					if(column == -1 || !(headerTable = ctx.getColAxis()).isCompact()) 
					{
						// Without a compact axis, a single serial axis must match the
						// selection's target; otherwise the selection applies.
						if(ctx.getDataFields().itemCount() == 1) 
						{
							return target == ctx.getDataFields().getItemAt(0).getSource2().getPivotCache();
						} 

						return true; 
					}
				}

				// The cell at the axis limit of that run is taken as a data field, and its pivot
				// cache must be the target by identity.
				cellNode = headerTable.getRun(headerIndex);
				if(target != ((PivotDataField)cellNode.getCell(headerTable.getLimit())).getSource2().getPivotCache()) 
				{
					return false; 
				}
			}

			return true;
		}
		}

		return false; 
	}

	public FieldSource getTarget()
	{
		// Only type 5 starts from the stored target; every other type derives it from the items
		// alone.
		FieldSource target = null;
		switch(type)
		{
		case 5:
			target= this.target;
			break;
		}
		
		for(int i = 0; i < this.getCount(); i++)
		{
			PivotCellBase item = this.getItem(i);
			// Items in a non-default state, or negated ones, add their kind. A second, different
			// kind raises AssertionError unless the type is 1, which keeps the first kind found.
			if(!item.isDefaultState() || ((FilterCriteria)item).isNegated()) 
			{
				if(target == null)
				{
					target = item.getKind();
				}
				else if(target != item.getKind() && this.type != 1)
				{
					throw new AssertionError("not multiple selections");
				}
			}
		}
		
		return target;
	}

	public SelectionOwner getOwner() 
	{
		return owner;
	}

	/**
	 * The copy of this selection within the copy operation; the selection itself without one.
	 * While the copy is filled, its criteria reach that same copy.
	 */
	public Object copyShared(CopyInfo info)
	{
		if (info == null)
			return this;
		// A call made while the copy is still being filled, such as one from its own criteria,
		// gets that same in-progress copy, which stops endless recursion.
		if (copying != null)
			return copying;
		copying = (Selection) newInstance(info);
		try
		{
			copying.copy(this, info);
			return copying;
		}
		finally
		{
			// Cleared in all cases, so the next call makes a fresh copy.
			copying = null;
		}
	}

	/**
	 * The copy that copyShared is filling, or null.
	 */
	private transient Selection copying;

	public FieldSource getTargetRef() 
	{
		return this.target;
	}

	public int getIndex() 
	{
		return this.index;
	}

	public short getHint() 
	{
		return this.hint;
	}

	public int getParam() 
	{
		return this.param;
	}

	public void setParam(int param) 
	{
		this.param = param;
	}	

	public void setTargetRef(FieldSource targetRef) 
	{
		this.target = targetRef;
	}

	public void setIndex(int index) 
	{
		this.index = index;
	}

	// flags
	public void setStateFlag(boolean value) 
	{
		this.stateFlag = value;
	}

	public void setExtraFlag(boolean value) 
	{
		this.extraFlag = value;
	}

	public void setRowColumn(boolean value) 
	{
		this.rowColumn = value;
	}

	public void setDataRun(boolean value) 
	{
		this.dataRun = value;
	}

	public void setUserFlag(boolean value) 
	{
		this.userFlag = value;
	}

	public void setReservedFlag(boolean value)
	{
		this.reservedFlag = value;
	}

	public void setNested(boolean value)
	{
		this.nested = value;
	}

	/**
	 * The type of the pivot area as the files store it: 0 none, 1 normal, 2 data, 3 all, 4 origin,
	 * 5 button, 6 top end, 7 top start. create folds 0 and 6 into one type and has none for 7.
	 */
	public int getAreaType()
	{
		return this.areaType;
	}

	public void setAreaType(int areaType)
	{
		this.areaType = areaType;
	}

	public boolean isOutline()
	{
		return this.outline;
	}

	public void setOutline(boolean outline)
	{
		this.outline = outline;
	}

	public short getType() 
	{
		return this.type;
	}

	public boolean isNested() 
	{
		return this.nested;
	}

	public boolean isStateFlag() 
	{
		return this.stateFlag;
	}

	public boolean isExtraFlag() 
	{
		return this.extraFlag;
	}

	public boolean isRowColumn() 
	{
		return this.rowColumn;
	}

	public boolean isDataRun() 
	{
		return this.dataRun;
	}

	public boolean isUserFlag() 
	{
		return this.userFlag;
	}

	public boolean isReservedFlag() 
	{
		return this.reservedFlag;
	}

	public boolean isEmpty() 
	{
		// Otherwise the selection is empty when any item is in the hidden state; with no items it
		// is not.
		if(type == 16)
		{
			return true; 
		}
		
		for(int i = this.count; i-- > 0; ) 
		{
			if(items[i].isHiddenState()) 
			{
				return true;
			}
		}

		return false;
	}
	
	boolean isReversed() {
		return reversed;
	}
	
	public boolean isShared()
	{
		return shared;
	}

	public int getFirstRow() 
	{
		return this.bounds.getFirstRow();
	}

	public int getLastRow() 
	{
		return this.bounds.getLastRow();
	}

	public int getFirstCol() 
	{
		return this.bounds.getFirstCol();
	}

	public int getLastCol() 
	{
		return this.bounds.getLastCol();
	}

	public void setFirstRow(int firstRow) 
	{
		this.bounds.setFirstRow(firstRow);
	}

	public void setLastRow(int lastRow) 
	{
		this.bounds.setLastRow(lastRow);
	}

	public void setFirstCol(int firstCol) 
	{
		this.bounds.setFirstCol(firstCol);
	}

	public void setLastCol(int lastCol) 
	{
		this.bounds.setLastCol(lastCol);
	}

	// items
	public PivotCellBase getItem(int index)
	{
		return this.items[index];
	}

	public int getCount() 
	{
		return this.count;
	}

	public void setItem(int index, PivotCellBase cellImpl) 
	{
		// count grows by one only, so index must not exceed count. For example, count 2 with
		// length 2 and setItem(2) makes count 3, doubles the array to 4, then stores at slot 2.
		if(index >= this.count) 
		{
			if(++this.count > this.items.length) 
			{
				this.growItems();
			}
		}
		
		this.items[index] = cellImpl;
	}

	public void addItem(PivotCellBase item) 
	{
		this.setItem(this.getCount(), item);
	}

	protected void growItems() 
	{
		PivotCellBase[] tmpItems = new PivotCellBase[this.items.length * 2];
		java.lang.System.arraycopy(this.items, 0, tmpItems, 0, this.items.length);
		this.items = tmpItems;
	}

	public void setInfo(SelectionInfo info) 
	{
		this.info = info;
	}

	public SelectionInfo getInfo() 
	{
		return this.info;
	}

	/**
	 * Gives a format view of a pivot table its control when it has none.
	 */
	public void load()
	{
		// Only a pivot table owner without a control gets one, and that control is pointed back at
		// this view.
		if(info == null && owner instanceof PivotTable2)
		{
			PivotField2 control = new PivotField2((PivotTable2)owner);
			control.setView(this);
			info = control;
		}
	}

	public PivotField2 getField()
	{
		return (PivotField2)info;
	}

	public PivotFilterSettings getRuleHolder()
	{
		// load runs first so that a pivot table view has a control before info is cast.
		load();
		return (PivotFilterSettings)info;
	}

	/**
	 * A copy of this format view for the pivot table target: its settings, its references bound
	 * to the fields of target, and a copy of its control.
	 */
	Selection copyFor(PivotTable2 target)
	{
		// copySettings also carries index and enabled, which copyFrom does not set.
		Selection copy = new Selection(target, shared, reversed, nested, type);
		copy.copySettings(this);
		// The target is looked up in the new table by its legacy new index; a target that is not a
		// PivotNodeBase becomes null.
		copy.target = this.target instanceof PivotNodeBase ? (FieldSource)target.getNode(((PivotNodeBase)this.target).getLegacyNewIndex()) : null;
		for (int i = 0; i < count; i++)
			copy.addItem(((FilterCriteria)items[i]).copyFor(copy, target));
		// A control of any other kind is not carried over, so the copy then has no info.
		if (info instanceof PivotField2)
		{
			PivotField2 control = (PivotField2)info;
			PivotField2 controlCopy = new PivotField2(target);
			controlCopy.setFormat(control.getFormat());
			controlCopy.setActive(control.isActive());
			controlCopy.setEditable(control.isEditable());
			controlCopy.priority = control.priority;
			controlCopy.scope = control.scope;
			controlCopy.topNType = control.topNType;
			controlCopy.setView(copy);
			copy.info = controlCopy;
		}
		return copy;
	}

	private void copySettings(Selection that)
	{
		bounds.set(that.bounds);
		param = that.param;
		hint = that.hint;
		index = that.index;
		rowColumn = that.rowColumn;
		dataRun = that.dataRun;
		reservedFlag = that.reservedFlag;
		userFlag = that.userFlag;
		stateFlag = that.stateFlag;
		extraFlag = that.extraFlag;
		token = that.token;
		enabled = that.enabled;
		areaType = that.areaType;
		outline = that.outline;
	}
	
	public void refresh()
	{
		if(this.isNested())
		{
			// Nested selections only; the owner must be a WorkbookSheet. An index of 0 or less
			// clears the target, and index 3 takes cellAt(2).
			this.target = this.index <= 0 ? null : ((WorkbookSheet)owner).cellAt(this.index - 1);
			for(int i = this.count; i-- > 0; ) 
			{
				items[i].reset();
			}
		}
	}

	public boolean isSameAs(Selection other) 
	{
		boolean result = false;
		// The flags, bounds, target and owner must match, with owner and target compared by
		// identity; reversed, hint, param, reservedFlag, areaType and outline are not compared.
		if(owner == other.owner && this.shared == other.shared && this.type == other.type
				&& this.bounds.compare(other.bounds, (CopyInfo) null) == 0 && this.target == other.target
				&& this.rowColumn == other.rowColumn && this.dataRun == other.dataRun 
				&& this.userFlag == other.userFlag && this.stateFlag == other.stateFlag 
				&& this.nested == other.nested && this.extraFlag == other.extraFlag 
				&& this.token == other.token && this.count == other.count) 
		{
			int i = 0;
			// Items are matched regardless of order: each item here must equal some item of other,
			// so [A, B] and [B, A] count as the same.
			for(; i < this.count; i++) 
			{
				int j = 0; 
				for(; j < this.count; j++) 
				{
					if(this.items[i].isSameAs(other.items[j])) 
					{
						break; 
					}
				}

				if(j == this.count) 
				{ // search fails for all "other" items 
					break;
				}
			}

			result = i == this.count;
		}
		
		return result;
	}

	public boolean intersects(PivotFieldAxis pivot, CellNode.CellList items, int orderIndex) 
	{
	    int i = 0;
		
		for(; i < this.count; i++) 
		{			
			// All items must apply; with no items the result is true.
			if(!this.items[i].applyTo(pivot, items, orderIndex))
			{
				break;
			}
		}

		return i == count;
	}

	int getToken() {
		return token;
	}

	void setToken(int token) {
		this.token = token;
	}

	public static Selection create(PivotFieldState2 state, PivotTable2 context, 
			int index, boolean isCompact, WorkbookSheet sheet)
	{
		Selection selection = null;
		int type = state.getStep();
		// Step 6 is folded into step 0, so both create a range selection.
		if(type == 6)
		{
			type = 0;
		}
		
		// The step plus one picks the case: step 0 or 6 gives range, 1 gives row or column, 2
		// block, 3 default, 4 multi and 5 target. Any other step leaves the result null.
		switch(++type)
		{
		case 1:			
			selection = Selection.createForRange(context, isCompact);
			break;
		case 2:
			// With a sheet, the result is a row selection owned by the sheet, and a compact layout
			// is rejected.
			if(sheet != null)
			{
				if(isCompact)
				{
					throw new AssertionError();
				}

				selection = Selection.createForRow(sheet);				
				selection.setIndex(index);
			} 
			else 
			{
				selection = Selection.createForColumn(context, isCompact, false);
			}

			break;
		case 3:
			selection = Selection.createForBlock(context, isCompact);
			break;
		case 4: 
			selection = Selection.createDefault(context);
			break;
		case 5:
			selection = Selection.createForMulti(context, isCompact);
			break;
		case 6:
			// Index 255 is rejected; 254 takes the table's data node, and any other index is
			// looked up as a field.
			if(index == 255)
			{
				throw new AssertionError();
			}
			FieldSource target;
			// 254 selects the current field
			if(index == 254)
			{
				target = context.getDataNode();
			}
			else
			{
				target = context.getField(index);
			}		
			selection = Selection.createForTarget(context, target);
			break;
		}

		return selection;
	}
}
