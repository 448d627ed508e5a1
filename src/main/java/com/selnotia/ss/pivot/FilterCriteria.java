/*
 * A filter rule that holds a target field and a growable list of items, and decides whether a
 * pivot field, a cell or a cache row passes it. resolveCell turns the target into a node. When the
 * owning Selection is not nested, the target itself is the node; when it is nested, the pivot
 * table looks the target up as a FieldValue. matchesSheet, matchesRange and applyTo then branch on
 * the type code of that node's parent and compare its items with the stored ones by reference. A
 * second, transient list of int indexes can be filled instead; reset turns it into items for
 * nested rules. copyFor and refresh bind the rule to the node with the same index in another pivot
 * table.
 */
package com.selnotia.ss.pivot;

import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;
import com.selnotia.util.ConstArrays;
import com.selnotia.util.SharedConst;

class FilterCriteria extends PivotCellBase{
	/**
	 * Written to the resolved cell as its row index by matchesSheet, and it must be equal for
	 * isSameAs to match.
	 */
	private int order;
	private int count = 0;
	/**
	 * Starts with room for two items; count says how many slots are in use, and growItems doubles
	 * the array once an append passes its length.
	 */
	private PivotField4[] items = new PivotField4[2];
	/**
	 * The cell index that reset reads from the owner's owner sheet when it rebinds a nested rule.
	 */
	private transient int rowIndex;
	private transient int indexCount = 0;
	/**
	 * Stays null until ensureIndexes allocates it, so callers reserve room with ensureIndexes
	 * before addIndex or setIndex.
	 */
	private transient int[] indexes = null;
	private final Selection owner;
	/**
	 * When set, matchesSheet writes flags 31 onto the resolved cell before opening or closing it.
	 */
	private final boolean negated;
	private FieldSource target;


	FilterCriteria(Selection owner, FieldSource target, boolean negated){
		this.owner = owner;
		this.target = target;
		this.negated = negated;
	}
	
	@Override
	public Mutable newInstance(CopyInfo r) {
		// Only owner and target are taken through r here; the items array and count are filled
		// afterwards by copy.
		Selection owner = (Selection)this.owner.copyShared(r);
		FieldSource target = (FieldSource)this.target.copyShared(r);
		return new FilterCriteria(owner, target, negated);
	}

	@Override
	public void copy(Const src, CopyInfo r) {
		FilterCriteria c = (FilterCriteria)src;
		order = c.order;
		super.copy(src, r);
		count = c.count;
		// The new array takes the source's full length rather than count, and copyInto takes each
		// entry through r.
		items = new PivotField4[c.items.length];
		ConstArrays.copyInto((SharedConst[]) c.items, (SharedConst[]) items, r);
	}

	@Override
	boolean isReady() {
		// The PivotNodeBase cast runs only when the owner is not nested, because of short-circuit
		// evaluation. A null target is never ready.
		return target != null ? target.isInvalidated() ||
							   !owner.isNested() &&
							   ((PivotNodeBase)target).getParent() == null
							: false;
	}

	@Override
	boolean matchesSheet(PivotTable2 cb) {
		// A target that does not resolve, or a cell with no parent field, falls through to false.
		PivotNodeBase htWorkbookCell = resolveCell(cb);
		PivotFieldBase htPivotSheet = htWorkbookCell != null ? htWorkbookCell.getParent() : null;
		if (htPivotSheet != null)
			switch(htPivotSheet.getFieldType()) {
			// For type codes 1 and 2, the cell is opened and every item gets refreshLayout when
			// any items exist. With no items the cell is closed, and the rule still matches.
			case 1 :
			case 2 :
				htWorkbookCell.setRowIndex(order);
				if (negated)
					htWorkbookCell.setFlags((short) 31);
				if (getCount() > 0) {
					htWorkbookCell.open();
					for(int i = getCount(); --i >= 0; )
						getItem(i).refreshLayout();
					return true;
				}
				else{
					htWorkbookCell.close();
					return true;//no items specified
				}

			// Type code 3 matches only when the cell's selected item is one of the items by
			// identity, and only that item is refreshed. If no item matches, the cell stays open
			// and the result is false.
			case 3 :
				htWorkbookCell.setRowIndex(order);
				if (negated)
					htWorkbookCell.setFlags((short) 31);
				if (getCount() > 0) {
					htWorkbookCell.open();
					FilterItem selItem = ((ArRecord)htWorkbookCell).getSelectedItem();
					for(int i = 0; i < getCount(); i++){
						PivotField4 curItem = getItem(i);
						if (selItem == curItem) {
							selItem.refreshLayout();
							return true;
						}
					}
					return false;
				}
				else {
                   htWorkbookCell.close();
				   return true; //no items specified
				}

			default:
			}
		return false;
	}

	@Override
	boolean matchesRange(PivotTable2 cb, int row, int col) {
		PivotNodeBase htWorkbookCell = resolveCell(cb);
		if (htWorkbookCell != null) {
			PivotFieldBase htPivotSheet = htWorkbookCell.getParent();
			if (htPivotSheet != null) {
				PivotField4 curItem = null;
				// Type 1 reads the item for row and type 2 the item for col. A value of -1 means
				// that axis is not given and matches at once, so with type 1 and row -1 the result
				// is true before any lookup.
				switch(htPivotSheet.getFieldType()) {
				case 1:
					if (row == -1) return true;
                    curItem = ((PivotFieldAxis)htPivotSheet).fieldFor(htWorkbookCell, row);
					break;
				case 2:
					if (col == -1) return true;
					curItem = ((PivotFieldAxis)htPivotSheet).fieldFor(htWorkbookCell, col);
					break;
				case 3:
					curItem = ((ArRecord)htWorkbookCell).getSelectedItem();
					break;
				default: return false;
				}
				// With no items the loop never runs, so the result is false. Nested rules compare
				// the cell item's column with each stored item; other rules compare the item
				// itself.
				for(int i = 0; i < getCount(); i++) {
					if ( owner.isNested() ) {
						if ( curItem instanceof FilterItem && ((FilterItem)curItem).getColumn() == getItem(i) )
							return true;
					}
					else if ( curItem == getItem(i) )//null can also match
						return true;
				}
			}
		}
		return false;
	}

	protected void setOrder(int order) {
		this.order = order;
	}
	
	protected void setRowIndex(int rowIndex){
		this.rowIndex = rowIndex;
	}

	protected int getOrder() {
		return order;
	}

	/**
	 * A target of the wrong kind for the owner's nesting fails with a ClassCastException on the
	 * cast.
	 */
	PivotNodeBase resolveCell(PivotTable2 cb) {
		return owner.isNested() ?
							   cb.findFieldFor((FieldValue)target) :
							   (PivotNodeBase)target;
	}

	protected boolean isNegated() { return negated; }

	/**
	 * A copy of this rule for the view copy of the pivot table target, bound to the same field of
	 * target and to its items.
	 */
	FilterCriteria copyFor(Selection copy, PivotTable2 cb) {
		// The target is mapped through its legacy index into cb only when it is a PivotNodeBase;
		// otherwise the copy has a null target, which isReady reports as never ready.
		FilterCriteria result = new FilterCriteria(copy, target instanceof PivotNodeBase ? (FieldSource)cb.getNode(((PivotNodeBase)target).getLegacyNewIndex()) : null, negated);
		result.order = order;
		for(int i = 0; i < count; i++) {
			PivotField4 item = items[i];
			// First-column items of an ArRecord target are swapped for that target's unsorted item
			// at the same shared index. When none exists there, the original item is kept; all
			// other items are shared as they are.
			if (result.target instanceof ArRecord && ((FilterItem)item).isFirstColumn()) {
				FilterItem mine = ((ArRecord)result.target).getUnsortedItem(indexOf(item));
				result.addItem(mine != null ? mine : item);
			}
			else
				result.addItem(item);
		}
		return result;
	}

	/**
	 * The index an item stands for: a field item's shared item index, a data field's position
	 * among the data fields.
	 */
	static int indexOf(PivotField4 item) {
		return item instanceof FilterItem ? ((FilterItem)item).getIndex() : item.getLegacyNewIndex();
	}

	/**
	 * Binds the rule to the same field in the pivot table cb.
	 */
	void refresh(PivotTable2 cb) {
		// Only ArRecord targets are rebound, looked up by their legacy index; other targets stay
		// unchanged.
		if (target instanceof ArRecord)
			target = (FieldSource)cb.getNode(((ArRecord)target).getLegacyNewIndex());
	}

	public void ensureItems(int i) {
		// Grows to exactly count + i with no spare room. For example, with count 2, length 2 and i
		// 3, the new length is 5.
		if(items == null || count + i > items.length){
			PivotField4[] newItems = new PivotField4[count + i];
			if(items != null)
				System.arraycopy(items, 0, newItems, 0, count);
			items = newItems;
		}
	}
	
	public void ensureIndexes(int i) {
		if(indexes == null || indexCount + i > indexes.length){
			int[] newIndexes = new int[indexCount + i];
			if(indexes != null)
				System.arraycopy(indexes, 0, newIndexes, 0, indexCount);
			indexes = newIndexes;
		}
	}

	public PivotField4 getItem(int i){
		return items[i];
	}

	public int getCount() {
		return count;
	}

	public void setItem(int i, PivotField4 item){
		// An index at or past count adds one slot, so addItem, which passes count, appends. With
		// length 2 and count 2, a third append makes count 3 and doubles the array to 4.
		if(i >= count){// auto increase
			count++;
			if(count > items.length) growItems();
		}
		items[i] = item;
	}
	
	public void setIndex(int i, int index){
		if(i >= indexCount){// auto increase
			indexCount++;
			if(indexCount > indexes.length) growIndexes();
		}
		indexes[i] = index;
	}
	
	public void addItem(PivotField4 item){
		setItem(count, item);
	}

	public void addIndex(int index){
		setIndex(indexCount, index);
	}

	public void removeItem(int i){
		// Shifts the later items down by one and nulls the freed last slot. With count 4,
		// removeItem(1) moves slots 2 and 3 to 1 and 2, then clears slot 3.
		System.arraycopy(items, i + 1, items, i, count - i - 1);
		items[--count] = null;
	}

	protected void growItems(){
		PivotField4[] newItems = new PivotField4[items.length * 2];
		System.arraycopy(items, 0, newItems, 0, items.length);
		items = newItems;
	}
	
	protected void growIndexes(){
		// Math.max covers an empty array, whose doubled length is still 0. With length 0 and
		// indexCount 1, the new array has length 1.
		int[] newIndexes = new int[Math.max(indexCount, indexes.length * 2)];
		System.arraycopy(indexes, 0, newIndexes, 0, indexes.length);
		indexes = newIndexes;
	}

	@Override
	protected FieldSource getKind(){
		return target;
	}

	@Override
	protected boolean isDefaultState(){
		return true;
	}

	@Override
    boolean isSameAs(PivotCellBase anchor) {
		if (anchor instanceof FilterCriteria) {
			FilterCriteria rule = (FilterCriteria)anchor;

			// Items are compared as sets by identity, ignoring order. Each of ours only has to
			// appear somewhere in the other list, so with equal counts {a, a} and {a, b} are
			// judged the same.
			if ( target == rule.target &&
				 negated == rule.negated &&
				 order == rule.order &&
				 count == rule.count ) {
				int i, k;
				for(i = 0; i < count; i++) {
					for(k = 0; k < count; k++) {
						if ( items[i] == rule.items[k] )
							break;
					}
					if ( k == count) //not found, then not same
						break;
				}
				return i == count ? true: false;
			}
		}
		return false;
    }

	@Override
	boolean applyTo(PivotFieldAxis sheet,
								   CellNode.CellList cacheItems,
								   int cacheValueCount) {
		PivotTable2 cb = sheet.getPivotTable();
		PivotNodeBase htWorkbookCell = resolveCell(cb);
		// A target that resolves to no cell filters nothing, so every row passes.
		if (htWorkbookCell == null)
			return true;

		PivotFieldBase htPivotSheet = htWorkbookCell.getParent();

		// The target lies in a field other than sheet. For a row or column field, the rule passes
		// when any item's sorted counterpart is not hidden, not blank and has a column. For a page
		// field, the selection decides.
		if (htPivotSheet != sheet){
			if (htPivotSheet instanceof PivotFieldAxis) {
				ArRecord ppSheet = (ArRecord)htWorkbookCell;
				for(int i = 0; i < getCount(); i++) {
					PivotField4 item = getItem(i);
					// Sorted items are looked up by each stored item's legacy index.
					FilterItem sortedItem = ppSheet.getSortedItemByIndex(item.getLegacyNewIndex());
					if (sortedItem.isHidden() || sortedItem.isBlank() || sortedItem.getColumn() == null)
						continue;
					return true;
				}
			   return false;
			}else if (htPivotSheet instanceof PageFieldList) {
				ArRecord ppSheet = (ArRecord)htWorkbookCell;
				FilterItem selItem = ppSheet.getSelectedItem();
				for(int i = 0; i < getCount(); i++) {
					PivotField4 forCompare = getItem(i);
                    FilterItem sortedItem = ppSheet.getSortedItemByIndex(forCompare.getLegacyNewIndex());
					// With no selection, any non-hidden item passes, or any item when the table
					// allows multiple page items. With a selection, it must be one of our items.
					if (selItem == null && (!sortedItem.isHidden() || cb.allowsMultiplePageItems()) || selItem != null && selItem == sortedItem) 
						return true;
				}
				return false;
			}
			else {
				return false;
			}
		}
		// A cell index above cacheValueCount passes without a lookup; an index equal to
		// cacheValueCount still reads fieldAt.
		int topLevelCellIndex = sheet.indexOfField(htWorkbookCell);
		if (topLevelCellIndex > cacheValueCount)
			return true;
		PivotField4 curItem = cacheItems.fieldAt(topLevelCellIndex);
		// Values that are not FilterItems always pass; a FilterItem passes only when its column is
		// one of the stored items.
		if (curItem instanceof FilterItem) {
			for(int i = 0; i < getCount(); i++) {
				if (((FilterItem)curItem).getColumn() == getItem(i))
					return true;
			}
			return false;
		}
		return true;
	}
		
		@Override
		void reset() {
			// Only nested rules rebind. The target becomes the field at rowIndex, and the items
			// are taken once from the saved indexes, after any items already present.
			if(owner.isNested()){
			    // The owner's owner must be a WorkbookSheet, and rowIndex picks the field from it.
			    FieldValue field = ((WorkbookSheet)owner.getOwner()).cellAt(rowIndex);
			    target = field;
			    if(indexCount > 0){
			    	ensureItems(indexCount);
			    	for(int i = 0; i < indexCount; i++)
					    addItem(field.peekItem(indexes[i]));
			    	indexCount = 0;
			    }   
			}	
		}

}
