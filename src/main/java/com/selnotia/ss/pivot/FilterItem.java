/*
 * A pivot field item that wraps a cache value (column) of its field (sheet) and may carry an
 * explicit criteria text. When that text is null, getRange derives one from the value through
 * computeCriteria. State sits in a flag byte plus separate booleans, and the setters for the
 * sorted and hidden bits report the new state to the sheet. FilterItemList holds a field's items.
 * It finds them by text under the field's collation, and compareItems orders them: blanks and
 * items outside the first column go to one end, chosen by show-all, and the rest follow legacy
 * index, sort key, calculated value or value comparison. setPendingIndex marks a move that
 * setLegacyNewIndex later settles.
 */
package com.selnotia.ss.pivot;

import com.selnotia.ss.layout.ColumnFormula;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.CollateInfo;
import com.selnotia.util.Const;
import com.selnotia.util.ConstList;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.FormatEnv;
import com.selnotia.util.Mutable;
import com.selnotia.util.Shared;
import com.selnotia.util.NoValueException;
import com.selnotia.util.IndexedObject;
import com.selnotia.util.ValueWriter;

public class FilterItem extends IndexedObject implements
		PivotField4 {

	/**
	 * rankAt reads this table directly, so i must be 0 to 10; for example, rankAt(0) returns 2,
	 * and any other index throws ArrayIndexOutOfBoundsException.
	 */
	private static final int[] ranks = { 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12 };

	/**
	 * The copy hooks of the item lists (ConstList) that hold items.
	 */
	public static final Shared.SharedArrayStrategy s_arrayStrategy = new Shared.SharedArrayStrategy();

	public static class FilterItemList extends ConstList {

		private FilterItem[] items;

		@Override
		protected Mutable createEmpty(CopyInfo r) {
			return new FilterItemList();
		}

		@Override
		protected void setArray(Object[] a) {
			super.setArray(a);
			// Keeps a typed view of the backing array that setArray receives, so itemAt reads
			// without a cast.
			items = (FilterItem[]) a;
		}

		protected FilterItem itemAt(int i) {
			return items[i];
		}
		/**
		 * Scans from last to first, so the highest matching index is returned, or -1 for an empty
		 * list or no match. The collator comes from the first item visited and is reused for the
		 * rest.
		 */
		protected int findMatch(TextBuffer m) {
			FormatEnv flr = null;
			for (int i = size(); --i >= 0;) {
				FilterItem curItem = itemAt(i);
				if (flr == null)
					flr = curItem.getCollator();
				TextBuffer m1 = curItem.getRange();
				if (m1 != null && m1.compareTo(flr, m, true) == 0)
					return i;
			}
			return -1;
		}

		@Override
		protected int compareItems(Const to, Const from, CollateInfo p) {
			FilterItem it1 = (FilterItem) to;
			FilterItem it2 = (FilterItem) from;
			ArRecord sheet = it1.getSheet();
			FormatEnv flr = sheet.getFormatEnv();

			// Blanks move to one end unless the sheet is rebuilding without reordering. They go
			// after the others under show-all and before them otherwise. Two blanks compare equal;
			// for example, blank against non-blank under show-all gives 1.
			if (it1.isBlank()
					&& (sheet.isRebuilding() && sheet.isReordering() || !sheet
							.isRebuilding()))
				return it2.isBlank() ? 0 : (sheet.isShowAll() ? 1 : -1);

			if (it2.isBlank()
					&& (sheet.isRebuilding() && sheet.isReordering() || !sheet
							.isRebuilding()))
				return (sheet.isShowAll() ? -1 : 1);

			// Items outside the first column go to the same end as blanks, and two such items
			// compare equal.
			if (!it1.isFirstColumn())
				return it2.isFirstColumn() ? (sheet.isShowAll() ? 1 : -1) : 0;
			else if (!it2.isFirstColumn())
				return (sheet.isShowAll() ? -1 : 1);
			else if (sheet.hasPivotFilter() && !sheet.isReordering()) {
				return (it1.getColumn().getLegacyNewIndex() <= it2.getColumn().getLegacyNewIndex() ? -1 : 1);
			}
			else if (!sheet.isReordering() && it1.getColumn().getSortKey() != it2.getColumn().getSortKey() )
			    return (it1.getColumn().getSortKey() <= it2.getColumn().getSortKey() ? -1 : 1);
			else {
				// With no filter, the column values decide. Otherwise the calculated value at each
				// column's legacy index decides first, then the sort key, then the legacy index or
				// a value comparison.
				if (sheet.peekFilter() == null)
					return (it1.getColumn().compareWith(flr, it2.getColumn(), true, true) <= 0 ? -1
							: 1);
				
				//order by value
				double value1 = sheet.getCalcValues().getValue(it1.getColumn().getLegacyNewIndex());
				double value2 = sheet.getCalcValues().getValue(it2.getColumn().getLegacyNewIndex());
				if (value1 > value2)
					return 1;
				else if (value1 < value2) 
					return -1;
					
				else if (it1.getColumn().getSortKey() != it2.getColumn().getSortKey() )
				    return (it1.getColumn().getSortKey() <= it2.getColumn().getSortKey() ? -1 : 1);
				return sheet.hasPivotFilter() ? (it1.getColumn().getLegacyNewIndex() <= it2.getColumn().getLegacyNewIndex() ? -1 : 1) :
					(it1.getColumn().compareWith(flr, it2.getColumn(), true, true) <= 0 ? -1 : 1);				
				
			}

		}

		public FilterItemList() {
			super(FilterItem.class);
		}

		/**
		 * Drops the empty slots that removed items left and numbers the items by their position,
		 * the index by which runs order them.
		 */
		protected void compact() {
			// Runs backwards so removing a slot does not shift entries not yet visited; the
			// survivors are then renumbered 0 to size-1 through setLegacyNewIndex.
			for (int i = size(); --i >= 0;) {
				if (getOrNull(i) == null)
					removeRange(i, 1);
			}
			for (int i = size(); --i >= 0;)
				items[i].setLegacyNewIndex(i);
		}

	}

	private boolean filtered;

	/**
	 * Zero marks a first-column item. Only such items report the column's index from getIndex, and
	 * every other item reports -1.
	 */
	private final int columnIndex;

	/**
	 * An explicit name; while it is null, getRange and writeCriteria fall back to the wrapped
	 * value.
	 */
	private TextBuffer criteria;

	/**
	 * Bit VISIBLE drives isHidden, SORTED drives isSorted, SELECTED drives isSelected (also
	 * isCalculated and isPinned), 8 drives isBlank and LAYOUT drives isVisible.
	 */
	private byte flags;
	private static final byte VISIBLE = 1;
	private static final byte SORTED = 2;

	private static final byte SELECTED = 4;
	private static final byte LAYOUT = 16;

	private final ArRecord sheet;

	private final CellValue column;

	private FilterItem parent;

	/**
	 * The position the item moves to when its field reorders its items, while pending is set;
	 * otherwise the item stays at its index (its legacy index).
	 */
	private int pendingIndex;

	private boolean pending;

	private transient ItemCache cache;


	protected FilterItem(ArRecord sheet, int columnIndex, CellValue column,
			TextBuffer criteria) {
		this.sheet = sheet;
		this.columnIndex = columnIndex;
		this.column = column;
		this.criteria = criteria;
	}

	protected FilterItem(ArRecord sheet, CellValue column) {
		this(sheet, 0, column, null);
	}

	@Override
	public Mutable newCopy(CopyInfo r) {
		ArRecord sheet = (ArRecord) this.sheet.copyShared(r);
		CellValue column = this.column != null ? (CellValue) this.column.copyShared(r) : null;
		// Criteria are left null here; copyState fills them from the source.
		return new FilterItem(sheet, columnIndex, column, null);
	}

	@Override
	public void copyState(Const src, CopyInfo r) {
		FilterItem item = (FilterItem) src;
		flags = item.flags;
		visible = item.visible;
		showDetail = item.showDetail;
		missing = item.missing;
		childItems = item.childItems;
		expanded = item.expanded;
		drillAcross = item.drillAcross;
		// A new TextBuffer is built, so the copy does not hold the source's buffer object.
		criteria = item.criteria != null ? new TextBuffer(item.criteria) : null;
		super.copyState(src, r);
		parent = item.parent != null ? (FilterItem) item.parent.copyShared(r) : null;
	}

	@Override
	public int compare(Const other, CollateInfo p) {
		FilterItem item = (FilterItem) other;
		return getColumn().compare(item.getColumn(), p);
	}

	/**
	 * Items compare by their values, with the collation of their field.
	 */
	@Override
	public int compare(Const other) {
		return getColumn().compareValues(getCollator(), ((FilterItem) other).getColumn());
	}

	protected static int rankAt(int i) {
		return ranks[i];
	}

	/**
	 * Sets the LAYOUT bit that isVisible reads; FilterCriteria.matchesSheet calls it for matched
	 * items, and invalidate clears it.
	 */
	public void refreshLayout() {
		flags |= LAYOUT;
	}

	public void invalidate() {
		flags &= ~LAYOUT;
	}

	protected final boolean isHidden() {
		return (flags & VISIBLE) != 0;
	}

	protected final boolean isSorted() {
		return (flags & SORTED) != 0;
	}
	
	protected final boolean isSelected(){
		return (flags & SELECTED) != 0;
	}

	protected final boolean isBlank() {
		return (flags & 8) != 0;
	}

	public final boolean isVisible() {
		return (flags & LAYOUT) != 0;
	}

	protected boolean isMarked() {
		return filtered;
	}

	protected void setMarked(boolean b) {
		filtered = b;
	}

	/**
	 * True for an item that stands for a range of cache items (a group item); it is found by
	 * its name rather than by a value.
	 */
	protected boolean isRange() {
		return column instanceof MultiValue;
	}

	protected boolean isFirstColumn() {
		return columnIndex == 0;
	}

	protected int getItemType() {
		return columnIndex;
	}

	protected CellValue getColumn() {
		return column;
	}

	protected int getPendingIndex() {
		// For example, with legacy index 3, setPendingIndex(1) makes this return 1, and a later
		// setLegacyNewIndex(5) makes it return 5 again.
		return pending ? pendingIndex : getLegacyNewIndex();
	}

	protected void setPendingIndex(int index) {
		pendingIndex = index;
		pending = true;
	}

	/**
	 * True while the item holds a pending index: a sort chose it (setPendingIndex) and has not
	 * yet given it its place (setLegacyNewIndex).
	 */
	protected boolean isRemovable() {
		return pending;
	}

	@Override
	public void setLegacyNewIndex(int index) {
		super.setLegacyNewIndex(index);
		pending = false;
	}

	protected void setParent(FilterItem v) {
		parent = v;
	}

	protected FilterItem getParent() {
		return parent;
	}

	protected final ArRecord getSheet() {
		return sheet;
	}
	
	public boolean isRowField(){
		return false;
	}
	
	public boolean isEnabled(){
		return false;
	}

	public void setName(TextBuffer m) {
		// An existing buffer is reused through assign, so holders of the TextBuffer from
		// getCriteria see the new name.
		if (criteria == null)
			criteria = new TextBuffer(m);
		else
			criteria.assign(m);
	}

	protected boolean hasCriteria() {
		return criteria != null;
	}

	protected TextBuffer getCriteria() {
		return criteria;
	}

	protected final PivotTable2 getContext() {
		return getSheet().getContainer();
	}

	public final FormatEnv getCollator() {
		return getSheet().getFormatEnv();
	}

	public TextBuffer getRange() {
		// A derived text is built again on each call and never stored in criteria.
		return criteria != null ? criteria : computeCriteria();
	}

	public TextBuffer computeCriteria() {
		TextBuffer oneCriteria = null;
		CellValue oneColumn = getColumn();
		if (oneColumn != null) {
			ArRecord sheet = getSheet();
			PivotTable2 cb = getContext();
			FormatEnv flr = getCollator();
			// Formula values and references are encoded by the sheet, with the flag true for
			// formulas and false for references. Other values are formatted with the collator. A
			// null or empty result falls back to the custom name, and when that is null, to the
			// default title; a non-null empty custom name is kept. A null column gives null.
			if (oneColumn instanceof ColumnFormula) {
				oneCriteria = sheet.encodeValue(oneColumn.getNumber(), true);
			} else if (oneColumn.isReference()) {
				oneCriteria = sheet.encodeValue(oneColumn.getNumber(), false);
			} else {
				oneCriteria = oneColumn.formatCriteria(flr);
				if (oneCriteria == null
						|| oneCriteria.isEmpty())
					oneCriteria = cb.getCustomName(); // use default
															// criteria
				if (oneCriteria == null)
					oneCriteria = cb.getDefaultTitle(); // use fallback
															// criteria
			}
		}
		return oneCriteria;
	}

	public int getPosition() {
		return getSheet().indexOfChild((PivotField4) this);
	}

	public void moveTo(int index) throws NoValueException {
		// Moving to the current position does nothing. While the sheet is in a filter, the move
		// throws. An index out of range goes to the last slot; for example, with itemCount 5,
		// index 9 becomes 4. After the move, every view of the container is refreshed.
		if (getPosition() == index)
			return;
		ArRecord sheet = getSheet();
		if (sheet.isInFilter())
			throw new NoValueException("CantMoveItemsWhenSorting");
		int itemCount = sheet.getItemCount();
		if (index < 0 || index >= itemCount)
			index = itemCount - 1;
		sheet.moveItem(index, getPosition());
		getContext().refreshAll();
	}

	public boolean isPinned() {
		return isSelected();
	}

	public boolean isVisible2() {
		return !isHidden();
	}

	public boolean isColumnField() {
		return !isSorted();
	}

	public void setAscending(boolean v) {
		setSorted(!v);
		getContext().refreshAll();
	}
	
	protected final void setSorted(boolean b) {
		if (b)
			flags |= SORTED;
		else
			flags &= ~SORTED;
		// Every change, set or cleared, is reported to the sheet's ordered flag.
		sheet.setOrderedFlag(isSorted());
	}
	
	protected final void setSelected(boolean b) {
		if (b)
			flags |= SELECTED;
		else
			flags &= ~SELECTED;
	}

	protected final void setBlank(boolean b) {
		if (b)
			flags |= 8;
		else
			flags &= ~8;
	}

	public final void setHidden(boolean b) {
		if (b)
			flags |= VISIBLE;
		else
			flags &= ~VISIBLE;
		// Every change is reported to the sheet's tabular flag.
		sheet.setTabularFlag(isHidden());
	}
	
	protected void writeCriteria(com.selnotia.util.CellValue oneColumn) {
		// Explicit criteria are written as text ahead of the value; with no column the target
		// value is cleared.
		if (column != null) {
			if (criteria != null)
				oneColumn.setText(criteria);
			else
				column.writeTo(oneColumn);
		} else
			oneColumn.clearValue();
	}

	public ItemStore getStore() {
		// Created on first use and kept for later calls.
		if (cache == null)
			cache = new ItemCache();
		return cache;
	}

	public void setName(String value) {
		setName(new TextBuffer(value));
	}

	public void applyState(boolean val) {
	}

	public void setNotSorted(boolean state) {// reverse sort state
		setSorted(!state);
	}
	public void setSelectedFlag(boolean state){
		setSelected(state);
	}

	public void setEnabledState(boolean val) {
	}

	public void setReadOnly(boolean val) {
	}
	
	public void setVisibleFlag(boolean val) {
		visible = val;
	}

	public void setShowDetail(boolean showDetail) {
		this.showDetail = showDetail;
	}

	public boolean isShowDetails() {
		return showDetail;
	}

	/**
	 * Whether the item shows a text value of the cache.
	 */
	public boolean hasStringValue() {
		return column instanceof FormulaValue;
	}

	/**
	 * Whether the item is a calculated item: its SELECTED bit.
	 */
	public boolean isCalculated() {
		return isSelected();
	}

	public void setCalculated(boolean calculated) {
		setSelected(calculated);
	}

	public boolean isMissing() {
		return missing;
	}

	public void setMissing(boolean missing) {
		this.missing = missing;
	}

	public boolean hasChildItems() {
		return childItems;
	}

	public void setChildItems(boolean childItems) {
		this.childItems = childItems;
	}

	public boolean isExpanded() {
		return expanded;
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}

	public boolean isDrillAcross() {
		return drillAcross;
	}

	public void setDrillAcross(boolean drillAcross) {
		this.drillAcross = drillAcross;
	}
	
	/**
	 * Kept apart from the VISIBLE bit and the LAYOUT bit: setVisibleFlag and getVisibleFlag touch
	 * only this boolean.
	 */
	private boolean visible = true;

	private boolean showDetail = true;


	private boolean missing;

	private boolean childItems;

	private boolean expanded;

	private boolean drillAcross = true;

	public String getName() {
		TextBuffer m = getCriteria();
		return m != null ? m.toString() : null;
	}
	
	public boolean isChecked() {
		return false;
	}

	public boolean isExpandable() {
		return false;
	}

	public int getIndex() {
		// Non-first-column items report -1 here, while FilterCriteria.indexOf relies on this value
		// for FilterItems.
		return isFirstColumn() ?getColumn().getLegacyNewIndex() : -1;
	}

	public boolean isGrouped() {
		return false;
	}

	public boolean getVisibleFlag() {
		return visible;
	}

	protected class ItemCache extends PivotField4.PivotFieldBase {
	}

}
