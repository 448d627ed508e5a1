/*
 * Keeps the items and settings of one pivot table field bound to a cache field (pivotCache). The
 * items live in itemList and are rebuilt from the cache by rebuildItems, or by rebuildFromSource
 * for order-mapped groups; any subtotal items sit at the end, counted by skipCount. The many flags
 * and settings are copied as a whole by copyFrom and read back by their getters. Sorting and
 * limiting go through the ItemValues and ItemSorter inner classes: beginSort builds a sorted
 * snapshot that the sorted lookups use until endSort drops it. prepareLayout and finishLayout
 * refresh or invalidate the items around the materialized flag, and applyFlags picks which items
 * to refresh from a bit mask. Two listener registrations hold the data fields the field sorts and
 * filters by; their callbacks clear those targets along with sortEnabled or inFilter.
 */
package com.selnotia.ss.pivot;

import com.selnotia.ss.layout.BoolValue;
import com.selnotia.ss.layout.ColumnFormula;
import com.selnotia.ss.layout.IntValue;
import com.selnotia.ss.layout.NumberValue;
import com.selnotia.ss.Formula;
import com.selnotia.formula.RecalcEngine;
import com.selnotia.spreadsheet.DrawObject;
import com.selnotia.ss.pivot.FilterItem.FilterItemList;
import com.selnotia.util.CellValue;
import com.selnotia.util.ListenerRegistration;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.LocaleIdUtil;
import com.selnotia.util.FormatEnv;
import com.selnotia.util.FormatOptions;
import com.selnotia.util.FormatSymbols;
import com.selnotia.util.Mutable;
import com.selnotia.util.NumberFormatCode;
import com.selnotia.util.NoValueException;
import com.selnotia.util.SerialDateTime;
import com.selnotia.util.SharedConst;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.TextCollator;
import com.selnotia.util.TextRunBuilder;
import com.selnotia.util.XlsException;

/**
 * Value items come from the cache field pivotCache and go in front of the last skipCount entries
 * of itemList. Those entries hold the subtotal items added by addSubtotalItems, so getRowCount
 * counts only the items before them.
 */
public class ArRecord extends PivotNodeBase implements FieldValue.FieldListener, FieldSource
{
	/**
	 * Written only by setDefaultLayout and read by isDirty. The local variable named dirty in
	 * applyFlags is a separate value and shadows this field.
	 */
	private boolean dirty = false;
	private boolean autoCalc = true;
	private boolean enabledFlag = false;

	/**
	 * Builds a field for a new layout from its cache field. The totals mode, the drag permissions,
	 * showNoData and the starting number format all depend on aSource.
	 */
	ArRecord(PivotTable2 aCalcContext, FieldValue aSource)
	{
		
		super(aCalcContext);
			   		
		pivotCache = aSource;
		itemState = new ListenerRegistration(this, aSource);
		skipCount = 0;
		SeriesBase groupInfo = aSource.getGroup();
		// Totals mode is automatic only when the source has a group whose getSecondary is
		// non-null. A missing group counts as having no secondary and gives mode none.
		if ((groupInfo == null ? null : groupInfo.getSecondary()) != null)
			totalsMode = PivotFieldModel.TotalsMode.automatic;
		else
			totalsMode = PivotFieldModel.TotalsMode.none;
		// Holds one flag per subtotal function, indexed 0 to 10 by the setXxxSubtotal methods. In
		// custom mode, addSubtotalItems turns each set flag into an item.
		subtotalFlags = new boolean[11];
		itemList = new FilterItemList();
		customSort = false;
		// For an italic source, allowSelect, allowMove and allowGroup keep their default false, so
		// isDragToRow, isDragToCol and isDragToPage report false. allowSummary is granted either
		// way.
		if (!aSource.getItalic())
		{
			allowSelect = true;
			allowMove = true;
			allowGroup = true;
		}
		allowSummary = true;
		inFilter = false;
		showAll = true;
		sortEnabled = false;
		autoSort = true;
		itemLimit = 10;

		showNoData = aSource.getFixed();	
		
		recalcNeeded = false;
		hideEmpty = false;
		showTotals = false;
		showCalcTotals = false;
		// A grouped cache field starts with its group's data range format, the same one
		// getLayoutHintFor(true) returns. Otherwise the field starts with the sheet's general
		// format, which encodeValue compares against by identity.
		if (hasPivotFilter())
			numberFormat = pivotCache.getGroup().getDataRange(getSheetModel());
		else
			numberFormat = getSheetModel().getGeneralFormat();
		valueBuf = new CellValue();
		resultBuf = new TextRunBuilder();
	}

	/**
	 * Builds a field whose node state the base constructor reads from stream. Fields not set here
	 * keep Java defaults or their initializers, so itemLimit starts at 0 rather than 10 and the
	 * totals mode is automatic. aSize only reserves room in itemList.
	 */
	ArRecord(PivotTable2 aCalcContext, FieldValue aSource, int aSize, TextBuffer stream)
	{
		super(aCalcContext, stream);
		
		pivotCache = aSource;
		itemState = new ListenerRegistration(this, aSource);
		skipCount = 0;
		totalsMode = PivotFieldModel.TotalsMode.automatic;
		subtotalFlags = new boolean[11];
		itemList = new FilterItemList();
		valueBuf = new CellValue();
		resultBuf = new TextRunBuilder();
		itemList.reserve(aSize);
	}

	/**
	 * Appends an item at the very end of itemList, past any subtotal items. A negative
	 * aSourceIndex gives the item no cache value, as addSubtotalItems uses by passing -1. While
	 * the field is materialized, the new item is refreshed at once to match the items
	 * prepareLayout already refreshed.
	 */
	protected FilterItem addItem(int aRank, int aSourceIndex, TextBuffer stream)
	{
		com.selnotia.ss.pivot.CellValue source = aSourceIndex < 0 ? null : pivotCache.getIndexedItem(aSourceIndex);
		FilterItem item = new FilterItem(this, aRank, source, stream);
		if (materialized)
			item.refreshLayout();
		itemList.add(item);
		return item;
	}

	/**
	 * Inserts at position aRequired. As in addItem, a materialized field refreshes the new item
	 * right away, because prepareLayout refreshes only once until finishLayout runs.
	 */
	protected FilterItem insertItem(com.selnotia.ss.pivot.CellValue aSource, int aRequired)
	{
		FilterItem item = new FilterItem(this, aSource);
		if (materialized)
			item.refreshLayout();
		itemList.insert(item, aRequired);
		return item;
	}

	/**
	 * Places a value item before the trailing subtotal items. Example: with 6 items, of which
	 * skipCount 2 are subtotals, the new item goes to position 4 and the subtotals move to 5 and
	 * 6.
	 */
	protected FilterItem appendItem(com.selnotia.ss.pivot.CellValue aSource)
	{
		int position = itemList.size() - skipCount;
		return insertItem(aSource, position);
	}

	/**
	 * Adds the subtotal items at the end and sets skipCount to their number. In custom mode each
	 * set flag adds one item ranked by FilterItem.rankAt; flags 0 and 3 set give two items and
	 * skipCount 2. Mode none adds one item of rank 1. Automatic mode adds nothing and leaves
	 * skipCount alone; rebuildItems and rebuildFromSource reset it to 0 beforehand through
	 * removeUnusedItems.
	 */
	protected void addSubtotalItems()
	{
		int i;

		if (totalsMode == PivotFieldModel.TotalsMode.custom)
		{
			skipCount = 0;
			for (i = 0; i < 11; i++)
			{
				if (subtotalFlags[i] == true)
				{
					addItem(FilterItem.rankAt(i), -1, null);
					skipCount++;
				}
			}
		}
		else if (totalsMode == PivotFieldModel.TotalsMode.none)
		{
			skipCount = 1;
			addItem(1, -1, null);
		}
	}

	/**
	 * The copy of this field in the copy operation of ci, made on first request and registered
	 * before it is filled, so that the items and data fields met while copying reach the same
	 * copy.
	 */
	public SharedConst copyShared(CopyInfo ci)
	{
		if (ci == null)
			return this;
		if (ci.contains(copyRef))
			return ci.get(copyRef, this);
		// createCopy yields a field with the first constructor's defaults, bound to the copies of
		// the container and the cache. copyFrom then overwrites those defaults.
		ArRecord copy = (ArRecord)createCopy(ci);
		copyRef = ci.register(this, copy);
		copy.copyFrom((Const) this, ci);
		return copy;
	}

	@Override
	public Mutable createCopy(CopyInfo ci) 
	{
		return new ArRecord((PivotTable2)getContainer().getCopy(ci), (FieldValue)pivotCache.getCopy(ci));
	}

	/**
	 * Copies every setting from src, then the base node. Only after that is selectedItem mapped
	 * through getCopy, once the items have been copied in this operation. numberFormat is cloned
	 * per copy, the summary and filter registrations copy from their counterparts, and the final
	 * truncateItems compacts the copied list.
	 */
	@Override
	public void copyFrom(Const src, CopyInfo ci) 
	{
		ArRecord source = (ArRecord)src;
		itemList.copy(source.itemList, ci);
		totalsMode = source.totalsMode;
		System.arraycopy(source.subtotalFlags, 0, subtotalFlags, 0, 11);
		skipCount = source.skipCount;
		customSort = source.customSort;
		allowSelect = source.allowSelect;
		allowMove = source.allowMove;
		allowGroup = source.allowGroup;
		allowSummary = source.allowSummary;
		inFilter = source.inFilter;
		showAll = source.showAll;
		sortEnabled = source.sortEnabled;
		autoSort = source.autoSort;
		showNoData = source.showNoData;
		recalcNeeded = source.recalcNeeded;
		hideEmpty = source.hideEmpty;
		showTotals = source.showTotals;
		showCalcTotals = source.showCalcTotals;
		showDropDowns = source.showDropDowns;
		hiddenLevel = source.hiddenLevel;
		allDrilled = source.allDrilled;
		multipleItemSelectionAllowed = source.multipleItemSelectionAllowed;
		dragToData = source.dragToData;
		serverField = source.serverField;
		hideNewItems = source.hideNewItems;
		measureFilter = source.measureFilter;
		includeNewItemsInFilter = source.includeNewItemsInFilter;
		dataSourceSort = source.dataSourceSort;
		nonAutoSortDefault = source.nonAutoSortDefault;
		showPropCell = source.showPropCell;
		showPropTip = source.showPropTip;
		itemPageCount = source.itemPageCount;
		uniqueMemberProperty = source.uniqueMemberProperty;
		dataField = source.dataField;
		subtotalTop = source.subtotalTop;
		subtotalCaption = source.subtotalCaption;
		caption = source.caption;
		hierarchyIndex = source.hierarchyIndex;
		itemLimit = source.itemLimit;
		selectedIndex = source.selectedIndex;
		otherIndex = source.otherIndex;
		itemName = source.itemName;
		numberFormat = (NumberFormatCode)source.numberFormat.clone(ci);
		cacheVersion = source.cacheVersion;
		ordered = source.ordered;
		tabular = source.tabular;
		compactForm = source.compactForm;
		// materialized is copied as well, so a copy of a laid-out field skips prepareLayout's
		// refresh until finishLayout clears the flag.
		materialized = source.materialized;
		summaryState.copy(source.summaryState, ci);
		filterState.copy(source.filterState, ci);
		super.copyFrom(src, ci);
		selectedItem = source.selectedItem == null ? null : (FilterItem)source.selectedItem.getCopy(ci);
		truncateItems();
	}

	/**
	 * Releases three registrations: the cache listener registered in the constructor, and the
	 * summary and filter registrations.
	 */
	@Override
	public void dispose()
	{
		itemState.dispose();
		summaryState.dispose();
		filterState.dispose();
	}

	@Override
	void prepareLayout()
	{
		if (!materialized)
		{
			int count = getItemCount();
			while (count-- > 0)
			{
				FilterItem item = getItem(count);
				item.refreshLayout();
			}
			getInnerNode().refreshLayout();
			materialized = true;
		}
	}

	@Override
	void finishLayout()
	{
		materialized = false;
		int count = getItemCount();
		while (count-- > 0)
		{
			FilterItem item = getItem(count);
			item.invalidate();
		}
		getInnerNode().invalidate();
	}

	@Override
	boolean isLayoutReady()
	{
		return materialized;
	}

	/**
	 * Chooses which items to refresh from the bit mask itemState and reports whether any were
	 * refreshed. Mask 15 refreshes everything through prepareLayout. Mask 0 resets the layout and
	 * refreshes the only item when there is exactly one. Mask 8 refreshes just the last pinned
	 * item; any other mask walks the pinned items.
	 */
	public boolean applyFlags(int itemState)
	{
		boolean dirty = false;
		int count = getItemCount();
		switch (itemState)
		{
			case 15:
				prepareLayout();
				dirty = true;
				break;
			case 0:
				finishLayout();
				if (count == 1)
				{
					getItem(0).refreshLayout();
					dirty = true;
				}
				break;
			case 8:
				finishLayout();
				// only the last pinned item is refreshed
				while (count-- > 0)
				{
					FilterItem item = getItem(count);
					if (item.isPinned())
					{
						item.refreshLayout();
						return true;
					}
				}
				break;
			// Each pinned item's refresh depends on a bit: the first on bit 1, later ones
			// alternately on bits 2 and 4, and the last one also needs bit 8. Example: mask 3 with
			// pinned items at 0, 2 and 5 refreshes item 0 (bit 1) and item 2 (bit 2) but not item
			// 5 (bit 4), and returns true.
			default:
				finishLayout();
				{
					boolean pending = (itemState & 1) != 0;
					boolean second = false;
					int index = 0;
					FilterItem item = null;
					// locate the first pinned item
					while (index < count && !(item = getItem(index)).isPinned())
						index++;
					// each following pinned item decides whether the previous one is refreshed
					while (++index < count)
					{
						FilterItem next = getItem(index);
						if (next.isPinned())
						{
							if (pending)
							{
								item.refreshLayout();
								dirty = true;
							}
							item = next;
							pending = (itemState & (second ? 4 : 2)) != 0;
							second = !second;
						}
					}
					// If no item is pinned, the first loop leaves item on the last item scanned,
					// so isPinned is checked again before this refresh. item is null only when
					// there are no items.
					if (pending && (itemState & 8) != 0 && item != null && item.isPinned())
					{
						item.refreshLayout();
						dirty = true;
					}
				}
				break;
		}
		return dirty;
	}

	protected boolean isSupported()
	{
		return pivotCache.getSizeCount() < 32500;
	}

	// properties

	protected final PivotFieldModel.TotalsMode getTotalsMode()
	{
		return totalsMode;
	}

	protected final void setTotalsMode(PivotFieldModel.TotalsMode aTotalsMode)
	{
		totalsMode = aTotalsMode;
	}

	protected final int getSkipCount()
	{
		return skipCount;
	}

	protected final void setSkipCount(int aSkipCount)
	{
		skipCount = aSkipCount;
	}

	protected final boolean hasSubtotal(int index)
	{
		return subtotalFlags[index];
	}

	/**
	 * Switching a subtotal on is refused while the cache has calculated items; switching one off
	 * always succeeds. Only the flag is stored, and the totals mode is left alone;
	 * setSubtotalAndSort is what switches the mode to custom.
	 */
	protected final void setSubtotal(int index, boolean state) throws NoValueException
	{
		PivotTable2 pt = getContainer();

		if (state && pt.getPivotCache().getCalculatedItemCount() > 0)
		{
			// Also enforced from the other side by resolveReference.
			throw new NoValueException("NoCustomTotalsAndCalcItems");
		}
		subtotalFlags[index] = state;
	}

	protected final boolean hasAnySubtotal()
	{
		for (int i = 0; i < 11; i++)
		{
			if (subtotalFlags[i])
				return true;
		}
		return false;
	}

	/**
	 * The summary target is the data field the field sorts by, and the filter target is the one it
	 * filters by. Each registration's listener, set up in the instance initializer, clears its
	 * target together with sortEnabled or inFilter.
	 */
	protected void pushSummary(PivotDataField aReference)
	{summaryState.setTarget(aReference);}

	protected void pushFieldFilter(PivotDataField aField)
	{filterState.setTarget(aField);}

	protected boolean hasPendingSummary()
	{return summaryState.hasTarget();}
	protected boolean hasPendingFilter()
	{return filterState.hasTarget();}
	protected PivotDataField peekSummary()
	{return (PivotDataField)summaryState.getTarget();}
	protected PivotDataField peekFilter()
	{return (PivotDataField)filterState.getTarget();}

	protected final int getItemLimit()
	{
		return itemLimit;
	}

	protected final void setItemLimit(int value)
	{
		itemLimit = value;
	}

	/**
	 * With compute true, selectedIndex is recomputed as the summary data field's position among
	 * the container's data cells, or -1 when there is none. With false, the stored value set by
	 * setSelectedIndex or setRankBy is returned. getRankBy always recomputes.
	 */
	protected final int computeSelectedIndex(boolean compute)
	{
		if (compute)
		{
			if (!hasPendingSummary())
				selectedIndex = -1;
			else
				selectedIndex = getContainer().getDataCells().indexOfField(peekSummary());
		}
		return selectedIndex;
	}

	/**
	 * Works like computeSelectedIndex but for the filter target, caching the position in
	 * otherIndex.
	 */
	protected final int computeOtherIndex(boolean compute)
	{
		if (compute)
		{
			if (!hasPendingFilter())
				otherIndex = -1;
			else
				otherIndex = getContainer().getDataCells().indexOfField(peekFilter());
		}
		return otherIndex;
	}

	protected final void setSelectedIndex(int value) {selectedIndex = value;}
	protected final void setOtherIndex(int value) {otherIndex = value;}

	protected final void setItemName(String value)
	{itemName = value;}
	protected final String getItemName()
	{return itemName;}

	protected final boolean isInFilter()
	{return inFilter;}
	protected final boolean isShowAll()
	{return showAll;}
	protected final boolean isSortEnabled()
	{return sortEnabled;}
	protected final boolean isAutoSort()
	{return autoSort;}
	protected final boolean isLocked()
	{return showNoData;}
	public final boolean isInsertPageBreak()
	{return recalcNeeded;}
	protected final boolean isReordering() 
	{return reordering;}
	protected final boolean isRebuilding()
	{return rebuilding;}
	public final boolean isOutline()
	{return hideEmpty;}
	public final boolean isInsertBlankRow()
	{return showTotals;}
	protected final boolean isShowCalcTotals()
	{return showCalcTotals;}
	/**
	 * True only in custom mode after addSubtotalItems has added at least one item. Custom mode
	 * with no flags set gives skipCount 0 and therefore false.
	 */
	protected final boolean hasCustomSubtotals()
	{return skipCount > 0 && totalsMode == PivotFieldModel.TotalsMode.custom;}

	protected final void setCustomSort(boolean value)
	{customSort = value;}

	/**
	 * The four drag settings live in allowSelect, allowMove, allowGroup and allowSummary. The same
	 * fields are returned by allowsRowMove, allowsColMove, allowsPageMove and allowsDefaultMove.
	 */
	protected final void setDragToRow(boolean value)
	{allowSelect = value;}

	protected final void setDragToCol(boolean value)
	{allowMove = value;}

	protected final void setDragToPage(boolean value)
	{allowGroup = value;}

	protected final void setDragOff(boolean value)
	{allowSummary = value;}

	protected final boolean isDragToRow()
	{return allowSelect;}

	protected final boolean isDragToCol()
	{return allowMove;}

	protected final boolean isDragToPage()
	{return allowGroup;}

	protected final boolean isDragOff()
	{return allowSummary;}

	/**
	 * Whether the field is shown in compact form, its items sharing one column with the next field.
	 */
	protected final boolean isCompactForm()
	{return compactForm;}

	/**
	 * The format environment of the pivot table's locale, in which item texts are compared and
	 * formatted.
	 */
	protected FormatEnv getFormatEnv()
	{return FormatEnv.of(getContainer().getLocale());}

	public final void setCompact(boolean value)
	{compactForm = value;}

	/**
	 * Collapses (true) or expands the field: each of its items hides or shows its details.
	 */
	protected final void setCollapsed(boolean value)
	{
		for (int i = getItemCount(); --i >= 0;)
			getItem(i).setShowDetail(!value);
	}

	protected final void setInFilter(boolean value)
	{inFilter = value;}

	protected final void setShowAll(boolean value)
	{showAll = value;}

	protected final void setSortEnabled(boolean value)
	{sortEnabled = value;}

	protected final void setAutoSort(boolean value)
	{autoSort = value;}

	protected final void setShowNoData(boolean value)
	{showNoData = value;}

	public final void setInsertPageBreak(boolean value)
	{recalcNeeded = value;}

	protected final void setReordering(boolean value)
	{reordering = value;}

	protected final void setRebuilding(boolean value)
	{rebuilding = value;}

	public final void setOutline(boolean value)
	{hideEmpty = value;}

	public final void setInsertBlankRow(boolean value)
	{showTotals = value;}

	protected final void setShowCalcTotals(boolean value)
	{showCalcTotals = value;}

	public final boolean isShowDropDowns()
	{return showDropDowns;}
	public final void setShowDropDowns(boolean value)
	{showDropDowns = value;}

	public final boolean isHiddenLevel()
	{return hiddenLevel;}
	public final void setHiddenLevel(boolean value)
	{hiddenLevel = value;}

	public final boolean isAllDrilled()
	{return allDrilled;}
	public final void setAllDrilled(boolean value)
	{allDrilled = value;}

	public final boolean isMultipleItemSelectionAllowed()
	{return multipleItemSelectionAllowed;}
	public final void setMultipleItemSelectionAllowed(boolean value)
	{multipleItemSelectionAllowed = value;}

	public final boolean isDragToData()
	{return dragToData;}
	public final void setDragToData(boolean value)
	{dragToData = value;}

	public final boolean isServerField()
	{return serverField;}
	public final void setServerField(boolean value)
	{serverField = value;}

	public final boolean isHideNewItems()
	{return hideNewItems;}
	public final void setHideNewItems(boolean value)
	{hideNewItems = value;}

	public final boolean isMeasureFilter()
	{return measureFilter;}
	public final void setMeasureFilter(boolean value)
	{measureFilter = value;}

	public final boolean isIncludeNewItemsInFilter()
	{return includeNewItemsInFilter;}
	public final void setIncludeNewItemsInFilter(boolean value)
	{includeNewItemsInFilter = value;}

	public final boolean isDataSourceSort()
	{return dataSourceSort;}
	public final void setDataSourceSort(boolean value)
	{dataSourceSort = value;}

	public final boolean isNonAutoSortDefault()
	{return nonAutoSortDefault;}
	public final void setNonAutoSortDefault(boolean value)
	{nonAutoSortDefault = value;}

	public final boolean isShowPropCell()
	{return showPropCell;}
	public final void setShowPropCell(boolean value)
	{showPropCell = value;}

	public final boolean isShowPropTip()
	{return showPropTip;}
	public final void setShowPropTip(boolean value)
	{showPropTip = value;}

	public final int getItemPageCount()
	{return itemPageCount;}
	public final void setItemPageCount(int value)
	{itemPageCount = value;}

	/**
	 * Whether the field is used as a data field.
	 */
	public final boolean isDataField()
	{return dataField;}
	public final void setDataField(boolean value)
	{dataField = value;}

	/**
	 * Attaching or detaching the node sets dataField, which both isDataField and isExternal
	 * report.
	 */
	@Override
	protected void setAttached(boolean attached)
	{setDataField(attached);}

	public final boolean isSubtotalTop()
	{return subtotalTop;}
	public final void setSubtotalTop(boolean value)
	{subtotalTop = value;}

	public final String getSubtotalCaption()
	{return subtotalCaption;}
	public final void setSubtotalCaption(String value)
	{subtotalCaption = value;}

	/**
	 * The caption of a page field, or null.
	 */
	public final String getCaption()
	{return caption;}
	public final void setCaption(String value)
	{caption = value;}
	public final void setCaption(TextBuffer value)
	{caption = value != null ? value.toString() : null;}

	/**
	 * The OLAP hierarchy of a page field, or -1.
	 */
	public final int getHierarchyIndex()
	{return hierarchyIndex;}
	public final void setHierarchy(int value)
	{hierarchyIndex = value;}

	/**
	 * Drops the pivot areas read for the field's auto sort scope.
	 */
	public final void clearPivotAreas()
	{
		resolvedArea = null;
		collapseArea = null;
	}

	public final String getUniqueMemberProperty()
	{return uniqueMemberProperty;}
	public final void setUniqueMemberProperty(String value)
	{uniqueMemberProperty = value;}

	/**
	 * Replaces numberFormat with the sheet format at sourceIndex. This discards the format chosen
	 * by the constructor, by setNumberFormat or by rebuildItems.
	 */
	@Override
	protected void computeLayout()
	{
		loadNumberFormat();
	}
	protected final void setSourceIndex(int value)
	{sourceIndex = value;}
	private void loadNumberFormat()
	{
		numberFormat = getSheetModel().getFormat(sourceIndex);
	}

	/**
	 * Only a special request on a grouped cache field uses the group's data range. Every other
	 * call, including getLayoutHint, returns the stored numberFormat.
	 */
	@Override
	protected final NumberFormatCode getLayoutHintFor(boolean aSpecial)
	{
		if (aSpecial && hasPivotFilter())
			return pivotCache.getGroup().getDataRange(getSheetModel());
		return numberFormat;
	}
	@Override
	protected final NumberFormatCode getLayoutHint()
	{
		return getLayoutHintFor(false);
	}
	protected final void setNumberFormat(NumberFormatCode aFormat)
	{
		numberFormat = aFormat;
	}
	protected final NumberFormatCode getNumberFormat()
	{
		return numberFormat;
	}
	/**
	 * Renders aValue through the layout hint into the field's reused buffers, valueBuf and
	 * resultBuf. When aNatural is set and the hint is the general format object itself, a format
	 * is picked by value instead.
	 */
	protected TextBuffer encodeValue(double aValue, boolean aNatural)
	{
		NumberFormatCode format;

		valueBuf.setNumber(aValue);
		format = getLayoutHint();
		if (aNatural && format == getSheetModel().getGeneralFormat())
		{
			// Values below 1.0 use format 19, whole numbers use format 14, and the rest use format
			// 22. So 0.5 and -3 take 19; 3.0 has IEEEremainder 0 and takes 14; 2.5 has
			// IEEEremainder 0.5 and takes 22.
			if (aValue < 1.0)
				format = getSheetModel().getFormat(19);
			else
			if (Math.IEEEremainder(aValue, 1.0) == 0.0)
				format = getSheetModel().getFormat(14);
			else
				format = getSheetModel().getFormat(22);
		}
		format.renderTo(getFormatEnv(), valueBuf, resultBuf);
		return resultBuf.copyVisible();
	}

	// methods

	protected FilterItem getFirstItem()
	{
		return itemList.itemAt(0);
	}

	/**
	 * Starts at the last sorted position before the subtotal items and steps back over hidden
	 * items, stopping at a null item. Example: with 8 visible entries and skipCount 1, it tries
	 * position 6, then 5, and so on.
	 */
	protected FilterItem getLastVisibleItem()
	{
		int count = getVisibleCount() - (getSkipCount() + 1);
		FilterItem item = getSortedItemAt(count);
		
		while (item != null && item.isHidden())
			item = getSortedItemAt(--count);
		return item;
	}

	protected boolean isInAxis()
	{
		FieldValue source = getPivotCache();
		return source.isFormulaFlag() || source.isEmpty();
	}

	/**
	 * When selectedItem has left itemList, the item now at its legacy index is returned in its
	 * place, while selectedItem keeps the old reference. With no selection the result is null.
	 */
	protected FilterItem getSelectedItem()
	{
		FilterItem item = null;
		if (selectedItem != null)
		{
			if (indexOfChild(selectedItem) < 0)
				item = getItem(selectedItem.getLegacyNewIndex());
			else
				item = selectedItem;
		}

		return item;
	}
        
        /**
         * Valid only for a page field; any other parent raises AssertionError. The raw value
         * 32765, which getRawSelectedIndex gives when nothing is selected, is reported as -1.
         */
        public int getSelectedIndex
        (
        )
        {
                if (getParent() != getContainer().getPageFields())
                    throw new AssertionError();
            
           	int selectedIndex = getRawSelectedIndex();
                return selectedIndex != 32765 ? selectedIndex : -1;
        }

	/**
	 * Only an item found in itemList by indexOfChild can be selected. null clears the selection.
	 */
	protected void setSelectedItem(FilterItem item) throws NoValueException
	{
		if (item != null && indexOfChild(item) == -1)
			throw new NoValueException("NotAnItem");
		selectedItem = item;
	}

	/**
	 * 32765, the value getRawSelectedIndex returns for no selection, clears the selection. Any
	 * other value selects the item at that position through setSelectedItem.
	 */
	protected void selectItemIndex(int value) throws NoValueException
	{
		if (value == 32765)
			selectedItem = null;
		else
			setSelectedItem(getItem(value));
	}

	protected int getRawSelectedIndex()
	{
		return selectedItem != null ? selectedItem.getLegacyNewIndex() : 32765;
	}

	protected FilterItem getItem(int index)
	{
		return itemList.itemAt(index);
	}

	/**
	 * While beginSort's snapshot exists, positions refer to the sorter's reduced list; otherwise
	 * they refer to itemList directly.
	 */
	protected FilterItem getSortedItemAt(int aSortedIndex)
	{
		return sortedSnapshot != null ? sortedSnapshot.getItem(aSortedIndex) : itemList.itemAt(aSortedIndex);
	}

	protected int indexOfName(TextBuffer aValue)
	{
		return itemList.findMatch(aValue);
	}

        /**
         * The destination counts positions after the removal. Example: moving 1 to 3 in a b c d e
         * removes b to give a c d e, then inserts it at 3, giving a c d b e.
         */
        protected void moveItem(int aDestination, int aSource)
        {
                FilterItem item;
     
                item = getItem(aSource);
                itemList.removeRange(aSource, 1);
                itemList.insert(item, aDestination);
        }
        
  	protected TextBuffer getSourceRange()
	{return super.getRange();}

	protected boolean isOrdered()
	{return ordered;}

	protected void setOrderedFlag(boolean value)
	{
		// the flag stays set while any item still has a custom position
		if(ordered && !value)
		{
			int count = getItemCount();
			while(count-- > 0)             
				if(itemList.itemAt(count).isSorted())
				{
					value = true;
					break;
				}
		}		
		ordered = value;
	}

	protected boolean isTabular()
	{return tabular;}

	protected void setTabularFlag(boolean value)
	{
		// the flag stays set while any item is still hidden
		if(tabular && !value)
		{
			int count = getItemCount();
			while(count-- > 0)             
				if(itemList.itemAt(count).isHidden())
				{
					value = true;
					break;
				}
		}
		tabular = value;
	}
	// ItemValues inner class 
	protected class ItemValues 
	{
		private transient double[] values;

		protected ItemValues()
		{
		}

		protected double getValue(int index)
		{
			return values[index];
		}

		protected void computeValues() throws XlsException
		{
			ArRecord column;
			FieldValue pivotItems;
			short operator;
			PivotDataField reference;

			// values stays null unless a filter reference is pending. Otherwise it is sized by
			// this cache's stored count, and the summary is computed into it before sorting. The
			// items are numbered by their place before the sort, which ItemSorter keeps as pending.
			itemList.compact();

			this.values = null;
			pivotItems = ArRecord.this.pivotCache;
			if (hasPendingFilter())
			{
				PivotTable2 pt = getContainer(); 

				ArRecord.this.getPivotCache().clearBuffer();
				reference = peekFilter();
				column = reference.getSource2();
				pivotItems = column.getPivotCache();
				operator = reference.getType();

				this.values = new double[ArRecord.this.getPivotCache().getItemCount()];

				// The container fills values for this field using the filter data field's own
				// cache field and its summary operator.
				pt.computeItemValues(ArRecord.this, pivotItems, operator, this.values);

			}

			// rebuilding is raised only around the sort, so isRebuilding reports true while
			// sortAscending runs.
			setRebuilding(true);

			itemList.sortAscending(!showAll);
			setRebuilding(false);
		}

		// reorder by writing in place
		protected void reorderItems() 
		{
			FilterItem item0, item1;
			int dstIndex, length;
			
			for (length = 0; length < itemList.size(); length++)
			{
				item0 = getItem(length);
				dstIndex = item0.getPendingIndex();
				if (dstIndex != length)
				{
					do
					{
						item1 = getItem(dstIndex);
						itemList.set(dstIndex, item0);
						item0 = item1;
						dstIndex = item0.getPendingIndex();
						if(dstIndex < 0) // negative pending indices are stored as -index - 1
							dstIndex = - dstIndex - 1;
					} while (dstIndex != length);
					itemList.set(length, item0);
				}
			}
		}
	}

	// ItemSorter inner class 
	protected class ItemSorter
	{
		private transient FilterItemList itemList;
		private transient FilterItem[] sortedItems;

		protected ItemSorter()
		{
			ItemValues itemValues = getCalcValues();

			this.itemList = new FilterItemList();
			sortedItems = new FilterItem[ArRecord.this.itemList.size()];

			// inFilter, showAll and the filter target are saved here and restored in finally,
			// because the pass borrows them. Pointing filterState at the summary data field makes
			// computeValues rank by that field, and showAll is set to the inverse of autoSort.
			boolean tempInFilter = ArRecord.this.inFilter;
			boolean tempShowAll = ArRecord.this.showAll;
			PivotDataField tempReference = peekFilter();
			int index;

			ArRecord.this.inFilter = true;
			ArRecord.this.showAll = !autoSort;
			ArRecord.this.filterState.setTarget(peekSummary());
			try
			{
				setReordering(true);
				itemValues.computeValues();
				setReordering(false);
				int count = 0;
				double lastValue = Double.NaN;
				for (index = 0; index < ArRecord.this.itemList.size(); index++)
				{
					FilterItem item = ArRecord.this.itemList.itemAt(index);
					// Only shown, non-blank first-column items count toward itemLimit; other items
					// are passed over. Example: with itemLimit 3 and values 9, 7, 5, 5, 2, the
					// first four are kept through the tie and 2 stops the loop. lastValue starts
					// as NaN, which equals nothing, and without a summary target exactly itemLimit
					// items are kept.
					if (item.isFirstColumn() && !item.isBlank() && !item.isHidden())
					{
						// past the limit only items tied with the last value are kept
						if (count < itemLimit || (hasPendingSummary() && itemValues.values[item.getColumn().getLegacyNewIndex()] == lastValue))
						{
							if (hasPendingSummary())
								lastValue = itemValues.values[item.getColumn().getLegacyNewIndex()];
							item.setPendingIndex(item.getLegacyNewIndex());
							++count;
						}
						else
							break;
					}
				}

				itemValues.reorderItems();

				// Collects items that are removable or not first-column into the sorter's own
				// list, giving each its pending index as its new legacy index.
				for (index = 0; index < ArRecord.this.itemList.size(); ++index)
				{
					FilterItem item = ArRecord.this.itemList.itemAt(index);
					if (item.isRemovable() || !item.isFirstColumn())
					{
						itemList.add(item);
							item.setLegacyNewIndex(item.getPendingIndex());
						if (item.getColumn() != null)
							sortedItems[item.getColumn().getLegacyNewIndex()] = item;
					}
				}
			}
			catch (XlsException noValue)
			{
				// If computing the values fails, the items are still put back by their pending
				// indices. Nothing is collected, so the sorter's view stays empty.
				getCalcValues().reorderItems();
			}
			finally
			{
				ArRecord.this.inFilter = tempInFilter;
				ArRecord.this.showAll = tempShowAll;
				ArRecord.this.filterState.setTarget(tempReference);
				setReordering(false);
			}
		}

		protected FilterItem getItem(int index)
		{
			return itemList.itemAt(index);
		}

		protected int size()
		{return itemList.size();}

		protected FilterItem getSortedItem(int index)
		{
			return sortedItems[index];
		}
	}

	/**
	 * One ItemValues is made lazily and shared by sortItems and by each ItemSorter of this field.
	 */
	protected ItemValues getCalcValues()
	{
		if (calcValues == null)
			calcValues = new ItemValues();
		return calcValues;
	}

	protected FieldValue getPivotCache()
	{
		return pivotCache;
	}

 	/**
 	 * Finds the first item whose cache value is source itself. With match set, it also accepts a
 	 * value object that is equal and of the same class, so Integer 5 doesn't match Double 5.0,
 	 * while two null value objects do match.
 	 */
 	private FilterItem findItem(com.selnotia.ss.pivot.CellValue source, boolean match)
	{
		Object value = source.getValueObject();
		int count = getItemCount();
		for (int index = 0; index < count; index++)
		{
			FilterItem item = itemList.itemAt(index);
			com.selnotia.ss.pivot.CellValue column = item.getColumn();
			if (column == source)
				return item;
			if (match)
			{
				Object other = column.getValueObject();
				if (value == other || (value != null && other != null
					&& value.getClass() == other.getClass()
					&& value.equals(other)))
				{
					return item;
				}
			}
		}
		return null;
	}

	protected FilterItem findItemByField(com.selnotia.ss.pivot.CellValue source)
	{
		return findItem(source, false);
	}

	protected int getItemCount()
	{return itemList.size();}

	protected int getVisibleCount()
	{return sortedSnapshot != null ? sortedSnapshot.size() : itemList.size();}

	/**
	 * Walks from the end so that removing an item doesn't shift the positions still to visit.
	 * Afterwards skipCount is 0, ready for addSubtotalItems to set again.
	 */
	protected void removeUnusedItems()
	{
		int scan = getItemCount();
		
		while (--scan >= 0)
		{
			FilterItem item = itemList.itemAt(scan);
			if (!item.isFirstColumn())
				itemList.remove2(item);
		}
		skipCount = 0;
	}

	/**
	 * For each item with a cache value, makes that item the parent of the item at the position
	 * equal to the value's legacy index. Example: if the item at 0 has a value with legacy index
	 * 3, the item at 3 gets it as parent, and getUnsortedItem(3) returns it.
	 */
	protected void linkItems()
	{
		FilterItem item0;
		com.selnotia.ss.pivot.CellValue source;
		int index = getItemCount();

		while (--index >= 0)
		{
			item0 = itemList.itemAt(index);
			source = item0.getColumn();
			if (source != null)
				((FilterItem)itemList.getAt(source.getLegacyNewIndex())).setParent(item0);
		}
	}

	/**
	 * Puts the items in the field's sort order when it sorts (by label, or by a data field's
	 * values; ascending unless showAll is cleared), then links them as linkItems does.
	 */
	protected void sortItems() throws NoValueException
	{
		try
		{
			// Values are computed and the list sorted only while inFilter is set; linkItems runs
			// either way.
			if (inFilter)
			{
				getCalcValues().computeValues();
				truncateItems();
			}
		}
		catch (XlsException e)
		{
			// Any other XlsException is rethrown as a NoValueException carrying the same message.
			throw e instanceof NoValueException ? (NoValueException)e : new NoValueException(e.getMessage());
		}
		linkItems();
	}

	protected FilterItem getUnsortedItem(int p)
	{
		return ((FilterItem)itemList.getAt(p)).getParent();
	}

	/**
	 * With a snapshot, the sorter's map by legacy index answers; otherwise the parent linked by
	 * linkItems is returned.
	 */
	protected FilterItem getSortedItemByIndex(int index)
	{return sortedSnapshot != null ? sortedSnapshot.getSortedItem(index) : itemList.itemAt(index).getParent();}

	protected void clearAll()
	{
		itemList.nullAndClear();
	}

	protected void unlockItems()
	{
		FilterItem item;

		for (int n = 0; n < itemList.size(); n++)
		{
			item = getItem(n);
			item.setMarked(false);
		}
	}

	protected void truncateItems()
	{itemList.compact();}

	/**
	 * True when the cache changed since the items were built, so they are to be built again.
	 */
	protected boolean needsItemRebuild()
	{return cacheVersion != getPivotCache().getVersion();}

	protected void refreshItems() throws NoValueException
	{
		rebuildItems(false, false);
	}

	/**
	 * Brings itemList in line with the cache. all forces the build of a top-level field even when
	 * it has no items or none selected; byIndex isn't read here. The result ends with the subtotal
	 * items from addSubtotalItems, and materialized is cleared so the layout must be prepared
	 * again.
	 */
	protected void rebuildItems(boolean all, boolean byIndex) throws NoValueException
	{
		com.selnotia.ss.pivot.CellValue item;
		int index;
		int limit;

		materialized = false;
		// A layout hint whose legacy index is 0 is replaced by an interned clone of the cache's
		// style format, when the cache has one.
		if (getLayoutHint().getLegacyNewIndex() == 0)
		{
			NumberFormatCode nf = getPivotCache().getStyleRef();
			if(nf != null)
			{
				setNumberFormat(getSheetModel().internFormat((NumberFormatCode)nf.clone(null)));
			}
		}
		if (!all)
		{
			// Without all, a top-level field that has no items, or none counted by
			// countVisibleItems, is emptied and not built.
			if (getParent() == null && (getItemCount() == 0 || !hasSelectedItems()))
			{
				itemList.clear();
				return;
			}
		}

		// Only more than 32500 stored items is refused here, while isSupported reports false already
		// at 32500.
		limit = getPivotCache().getItemCount();
		if (limit > 32500)
			throw new NoValueException("TooManyItems");
		FieldValue cache = getPivotCache();
		boolean strike = cache.getStrike();

		if (cache.getGroup() instanceof PivotOrderMapping)
			rebuildFromSource();
		else
		{
			boolean newFlag;
			// A changed cache version discards every item so the field is rebuilt from scratch.
			// newFlag then lets the default sort apply.
			if (cacheVersion != getPivotCache().getVersion())
			{
				itemList.clear();
				cacheVersion = getPivotCache().getVersion();
			}
			newFlag = itemList.size() == 0; // must set this BEFORE compaction

			removeUnusedItems();

			// flagArray marks which cache indices already have an item. It is sized by the cache's
			// item count before limit is reused for the list size.
			boolean[] flagArray = new boolean[limit];
			
			limit = itemList.size();

			// process existing items
			for (index = 0; index < limit; index++)
			{
				FilterItem existing = getItem(index);
				item = existing.getColumn();
				// An item stays when its value isn't flagged unused and, for a strike cache, isn't
				// a placeholder; it then takes the value's sort key as its legacy index. Otherwise
				// its slot is nulled until truncateItems runs, and its cache index stays unmarked,
				// so that value gets a new item below.
				if (!item.isUnusedIndexFlag() && (!strike || !item.isPlaceholder()))
				{
					flagArray[item.getLegacyNewIndex()] = true;
					existing.setLegacyNewIndex(item.getSortKey());
				}
				else
				{
					// remove stale items
					itemList.set(index, null);
				}
				existing.setUsedIndexFlag();
			}
			
			// add any new items
			for (index = 0; index < flagArray.length; index++)
			{
				if (!flagArray[index])
				{
					item = cache.getIndexedItem(index);

					FilterItem added = appendItem(item);
					added.setLegacyNewIndex(item.getSortKey());
					added.setBlank(item.isPlaceholder());
					added.setUsedIndexFlag();
				}
			}

			// The default sort applies only to a list built from empty, and only when the cache
			// has no strike flag.
			if (newFlag && !getPivotCache().getStrike())
				itemList.sortDefault();
			truncateItems();

			addSubtotalItems();
		}

	}

	/**
	 * Rebuilds a field whose group maps an order onto a secondary cache field. Items first follow
	 * the rows of the field built on that secondary field, each inserted at its row's position
	 * unless an equal item already exists. Then each value of this cache that lacks an item of its
	 * own gets one.
	 */
	protected void rebuildFromSource() throws NoValueException
	{		
		int rawCount;
		com.selnotia.ss.pivot.CellValue source;
		com.selnotia.ss.pivot.CellValue pivotItem;
		FilterItem item;

		boolean newFlag = itemList.size() == 0; // must set this BEFORE compaction
		removeUnusedItems();

		FieldValue cache = getPivotCache();
		FieldValue secondary = cache.getGroup().getSecondary();
		ArRecord axis = getContainer().findFieldFor(secondary);

		int rowCount = axis.getRowCount();
		int index;

		for (index = 0; index < rowCount; index++)
		{
			source = axis.getItem(index).getColumn();

			item = newFlag ? null : findItem(source, true);

			if (item == null)
			{
				// On a later build, this cache's matching value is preferred over the secondary
				// one for the inserted item. On a first build, the secondary's own value is
				// inserted.
				pivotItem = newFlag ? null : cache.findMatching(source);
				insertItem(pivotItem != null ? pivotItem : source, index);
			}
		}
		rawCount = cache.getItemCount();
		for (index = 0; index < rawCount; index++)
		{
			source = cache.getIndexedItem(index);

			item = findItemByField(source);
			if (item == null)
			{
				// A MultiValue is placed at the position of the item matching its first component;
				// other values are appended before the subtotals. A value that already has its
				// item only updates the sort key and the used flags.
				if (source instanceof MultiValue)
					item = insertItem(source, indexOfChild(findItem(((MultiValue)source).getItem(0), true)));
				else
					item = appendItem(source);
			}
			else
			{
				item.setLegacyNewIndex(source.getSortKey());
				source.setUsedIndexFlag();
			}
			item.setUsedIndexFlag();
		}

		truncateItems();

		addSubtotalItems();
	}

	/**
	 * Returns the itemList position of the first shown first-column item that matches the
	 * selector, or -1. Matching depends on the item's value type and on the selector's type tests,
	 * taken before the search.
	 */
	int findMatchingItem(CellValue aSelector)
	{
		int result;
		int i = -1;
		FormatEnv fs = FormatEnv.of(getContainer().getLocale());
		TextCollator aComparator = LocaleIdUtil.createCellFormatFor(fs);
		TextBuffer key = aSelector.getText(fs);
		double lastValue;
		boolean checkString = aSelector.isNumber();
		boolean stringFlag = aSelector.isError();
		boolean blankFlag = aSelector.isEmpty();
		boolean numberFlag = aSelector.isBool();
		boolean dateFlag = false;
		long serial = 0;

		result = 0;
  
		boolean found = false;
  
		lastValue = aSelector.number;
		try
		{
			// first resolve string numbers
			if (aSelector.isText() && aSelector.evaluateString(fs, key.toString(), null))
			{
				// acquire new selector values
				checkString = aSelector.isNumber();
				stringFlag = aSelector.isError();
				numberFlag = aSelector.isBool();
				lastValue = aSelector.number;
				result = 1;
			}
			// When the selector passes isNumber and its number is a non-negative serial, its date
			// bits are computed for comparison with ColumnFormula items.
			if (checkString && SerialDateTime.isNonNegativeSerial(lastValue))
			{
				serial = ColumnFormula.toDateBits(fs, lastValue);
				dateFlag = true;
			}

			// i starts at -1 and is incremented in the test, so the body sees the current position
			// and i keeps the match's position after break.
			while (i++ < itemList.size() - 1)
			{
				FilterItem item1 = itemList.itemAt(i);
				if (item1.isFirstColumn() && item1.isHidden() == false)
				{
					// Range and FormulaValue items match by text through the locale's collator,
					// and ColumnFormula items by date bits. NumberValue, IntValue and BoolValue
					// items match by the selector's number when isNumber, isError or isBool held,
					// respectively, and other values match when the selector isEmpty. Example:
					// isNumber true with number 3.0 matches a NumberValue whose getDouble is 3.0.
					if (item1.isRange())
					{
						// range
						TextBuffer range = item1.getRange();
						if (aComparator.compare(range.chars, range.length(), key.chars, key.length(), true) == 0)
						{
							found = true;
							break;
						}
					}
					else
					{
						com.selnotia.ss.pivot.CellValue column = item1.getColumn();
						if (column instanceof FormulaValue)
						{
							// text
							TextBuffer text = column.getText(fs);
							if (aComparator.compare(text.chars, text.length(), key.chars, key.length(), true) == 0)
							{
								found = true;
								break;
							}
						}
						else
							if (column instanceof ColumnFormula)
							{
								// possible date
								if (dateFlag && serial == ((ColumnFormula)column).getSerial())
								{
									found = true;
									break;
								}
							}
							else
								if (column instanceof NumberValue)
								{
									if (checkString && aSelector.number == column.getDouble())
									{
										found = true;
										break;
									}
								}
								else
									if (column instanceof IntValue)
									{
										if (stringFlag && aSelector.number == ((Integer)column.getValueObject()).intValue())
										{
											found = true;
											break;
										}
									}
									else
										if (column instanceof BoolValue)
										{
											if (numberFlag && (aSelector.number != 0.0) == ((BoolValue)column).getBoolean())
											{
												found = true;
												break;
											}
										}
										else
											if (blankFlag)
											{
												found = true;
												break;
											}
						// A grouped cache field also tries the group's point for the selector, so
						// a non-range item the type tests missed can still match.
						if (hasPivotFilter())
						{
							com.selnotia.ss.pivot.CellValue point = getPivotCache().getGroup().createPoint(aSelector, fs);
							if (point != null && point.equals(column))
							{
								found = true;
								break;
							}
						}
					}
				}
			}
		}
		finally
		{
			if (result != 0)
				aSelector.setType((short) 2);
		}
		return found ? i : -1;
	}

	protected void removeItem(FilterItem aItem)
	{itemList.removeRange(itemList.indexOf(aItem), 1);}

	/**
	 * Adds a calculated item named aName from aExpression. The borrowed parser collects references
	 * while compiling and is returned to the container in finally. After the cache registers the
	 * formula, the new item is looked up by name in itemList and marked calculated.
	 */
	public FilterItem addFormulaItem(TextBuffer aName, final TextBuffer aExpression, final FormatOptions aSymbols) throws XlsException
	{
		ChartFormulaSubParser refList = getContainer().borrowParser(null);
		try
		{

		final int count = getContainer().getFieldCount();
		boolean relativeFlag = false;

		// If any field of the table sorts, or filters by a data field, relative references by name
		// are refused in the formula.
		for (int i = 0; i < count; i++)
		{
			ArRecord record = getContainer().getField(i);
			if (record.isSortEnabled() || (record.isInFilter() && record.peekFilter() != null))
			{
				relativeFlag = true;
				break;
			}
		}

		RecalcEngine formulaFactory = getSheetModel().calcEngine();
		DrawObject equation;
		TextBuffer formula = aExpression;

		// A leading = is dropped before compiling, and the cache is set as the parser's parent
		// series.
		if (formula.charAt(0) == '=')
			formula = formula.substringFrom(1);
		refList.setParentSeries(getPivotCache());
		equation = formulaFactory.compileTextWithRecord(formula, getSheetModel(), refList, null, aSymbols);
		if (relativeFlag)
		{
			for (int i = 0; i < refList.getPointCount(); i++)
			{
				SeriesRef seriesRef = refList.getPoint(i);
				if (!seriesRef.isMissing() && seriesRef.isRelative())
				{
					if (seriesRef.isNamed())
						throw new NoValueException("ItemFormulaWithIndexName");
				}
			}
		}
		pivotCache.addCalcName(aName, equation, refList, aSymbols);

		FilterItem item = getItem(indexOfName(aName));
		item.setCalculated(true);

		return item;
		}
		finally
		{
			getContainer().releaseParser(refList);
		}
	}

	/**
	 * Returns the next position after current whose item has a cache value, isn't blank, and is
	 * either shown or pinned; -1 when none follows.
	 */
	protected int nextVisibleIndex(int current)
	{
		int candidate;
		FilterItem item;

		candidate = current + 1;
		while (candidate < getItemCount())
		{
			item = getItem(candidate);
			if ((!item.isHidden() || item.isPinned()) && !item.isBlank() && item.getColumn() != null)
				return candidate;
			candidate++;
		}
		return -1;
	}

	/**
	 * Counts only shown, non-blank items with a cache value, so, unlike nextVisibleIndex, a pinned
	 * hidden item is skipped. Example: for A shown, B hidden, C shown, index 1 gives C.
	 */
	protected FilterItem getVisibleItem(int index)
	{
		int candidate = 0;

		for (int n = 0; n < itemList.size(); n++)
		{
			FilterItem item = itemList.itemAt(n);
			if (!item.isHidden() && !item.isBlank() && item.getColumn() != null)
			{
				if (index == candidate)
					return item;
				candidate++;
			}
		}
		return null;
	}

	/**
	 * Steps from source's legacy index as a position in itemList, counting only shown, non-blank
	 * items with a value. Offset -2 returns the second such item before source, and 1 the next one
	 * after. Offset 0 never reaches 0 in the forward loop and returns null, as does running off
	 * either end.
	 */
	protected FilterItem findNeighbor(FilterItem source, int offset)
	{
		int index;
		index = source.getLegacyNewIndex();

		while ((offset) < 0)
		{
			if (--index >= 0)
			{
				source = itemList.itemAt(index);
				if (!source.isHidden() && !source.isBlank() && source.getColumn() != null)
					if (++offset == 0)
						return source;
			}
			else
				return null;
		}

		while (++index < itemList.size())
		{
			source = itemList.itemAt(index);
			if (!source.isHidden() && !source.isBlank() && source.getColumn() != null)
				if (--offset == 0)
					return source;
		}
		return null;
	}

	/**
	 * A snapshot is made only for a field with sortEnabled. Until endSort drops it,
	 * getSortedItemAt, getVisibleCount and getSortedItemByIndex read it; itemList itself has been
	 * reordered by the pass.
	 */
	protected void beginSort()
	{
		if (isSortEnabled())
			sortedSnapshot = new ItemSorter();
	}

	protected void endSort()
	{sortedSnapshot = null;}

	protected final boolean isCustomSort()
	{return customSort;}

	@Override
	protected final boolean allowsRowMove()
	{return allowSelect;}

	@Override
	protected final boolean allowsColMove()
	{return allowMove;}

	@Override
	protected final boolean allowsPageMove()
	{return allowGroup;}

	@Override
	protected final boolean allowsDefaultMove()
	{return allowSummary;}

	@Override
	protected boolean isEditable()
	{
		return isLocked();
	}

	protected boolean hasPivotFilter()
	{
		return getPivotCache().hasGroup();
	}

	// public override

	@Override
	public TextBuffer getRange()
	{
		TextBuffer list = super.getRange();
		if (list == null)
			list = getPivotCache().getName();
		return list;
	}

	@Override
	protected int indexOfChild(PivotField4 item)
	{
		return itemList.indexOf(item);
	}

	/**
	 * A move into an area of field type 3 is allowed only when hasSelectedItems is false; an error
	 * while checking blocks the move.
	 */
	@Override
	protected boolean canMoveNode(PivotFieldBase area)
	{
		boolean flag = super.canMoveNode(area);
		if (flag && area.getFieldType() == 3)
		{
			try
			{
				flag = !hasSelectedItems();
			}
			catch (NoValueException ignore)
			{
				flag = false;
			}
		}
		return flag;
	}

	protected void reset()
	{
		itemList.compact();
	}

	@Override
	protected void bindContainer(PivotTable2 pt) 
	{
		this.numberFormat.setUsedIndexFlag();
	}

	/**
	 * Checks that the table allows a calculated item before adding it. No field may have subtotal
	 * items beyond a single one in mode none. No data field may use operator 2 or one above 7,
	 * come from a field that has a parent, or share its source field with another data field.
	 */
	@Override
	protected FilterItem resolveReference(String aName, String aFormula, FormatOptions aSymbols) throws XlsException 
	{
		nameText.setString(aName);
		captionText.setString(aFormula);

		for (int i = 0; i < getContainer().getFieldCount(); i++)
		{
			ArRecord fieldAxis = getContainer().getField(i);

			// A field in custom mode with one subtotal flag has skipCount 1 but isn't in mode
			// none, so it is refused. skipCount 0, or 1 in mode none, passes.
			if ((fieldAxis.getSkipCount() != 0) && (fieldAxis.getSkipCount() != 1 ||
				fieldAxis.getTotalsMode() != PivotFieldModel.TotalsMode.none))
			{
				throw new NoValueException("NoCustomTotalsAndCalcItems");
			}
		}
		ItemRangeCalc parms = getContainer().getDataCells();

		for (int i = 0; i < parms.itemCount(); i++) 
		{
			PivotDataField item1 = parms.getItemAt(i);
			short aOperator = item1.getType();

			if (aOperator == 2 || aOperator > 7)
			{
				throw new NoValueException("NoComplexSummariesAndCalcItems");

			}
			else if (item1.getSource2().getParent() != null)  
			{
				throw new NoValueException("TwiceEnteredFieldsAndCalcItems");

			}

			for (int j = i + 1; j < parms.itemCount(); j++)
			{
				PivotDataField item2 = parms.getItemAt(j);
				if (item1.getSource2() == item2.getSource2())
					throw new NoValueException("TwiceEnteredFieldsAndCalcItems");
			}
		}

		return (addFormulaItem(nameText, captionText, aSymbols));
	}
  
	/**
	 * Counts, among the items before the subtotals, those whose isHidden is true. getRowCount may
	 * first build the items of a top-level field that has none.
	 */
	protected int countVisibleItems() throws NoValueException
	{
                int count = 0;

                int i = 0;
                int size = getRowCount();
         
                for (i = 0; i < size; i++)
                {
                    if (getItem(i).isHidden())
                        count++;
                }
                return count;
	}
 	/**
 	 * With items present, the result is true when countVisibleItems finds any; without items, the
 	 * cache's hasSpecial decides.
 	 */
 	protected boolean hasSelectedItems() throws NoValueException
	{
			boolean hasItems = false;

			if (getItemCount() > 0)
			{
				int count2 = countVisibleItems();
				hasItems = count2 > 0;
			}
			else
			hasItems = getPivotCache().hasSpecial();
			return hasItems;
	}

	@Override
	protected PivotFieldModelImpl getFilterSpec()
	{
		PivotFieldModelImpl result = new PivotFieldModelImpl(getFormatEnv());
		result.loadFrom(this);
		return result;

	}
	
	/**
	 * Rejects a model with no enabled item, including an empty one, before anything is saved. On
	 * success the whole table is refreshed.
	 */
	@Override
	protected void setFilterSpec(PivotFieldModelImpl result) throws NoValueException
	{
		int count;

		// check that at least one item remains visible
		count = result.getCount();
		boolean hasVisibleItem = false;

		while (--count >= 0)
		{
			hasVisibleItem = result.isEnabled(count);
			if (hasVisibleItem)
				break;
		}
		if (!hasVisibleItem)
		{
			throw new NoValueException("AllItemsHidden");
		}

		result.saveTo(this);

		getContainer().refreshAll();
	}
	/**
	 * The data field made from this field; where there are several, the last one added.
	 */
	private PivotDataField getDataItem()
	{
		ItemRangeCalc cells = getContainer().getDataCells();
		for (int i = cells.itemCount(); --i >= 0;)
		{
			if (cells.getItemAt(i).getSource2() == this)
				return cells.getItemAt(i);
		}
		return null;
	}

	/**
	 * These methods delegate to getDataItem, so a data field made from this field must exist.
	 */
	@Override
	protected PivotFieldSettings getFieldsSpec()
	{
		return getDataItem().getFieldsSpec();
	}

	@Override
	protected void setFieldsSpec(PivotFieldSettings spec) throws XlsException
	{
		getDataItem().setFieldsSpec(spec);
	}

	@Override
	protected void updateFieldsSpec(PivotFieldSettings spec) throws XlsException
	{
		getDataItem().updateFieldsSpec(spec);
	}

	/**
	 * Integer.MAX_VALUE selects the inner node; any other index is a position in itemList.
	 */
	@Override
	public PivotField4 getChildAt(int index)
	{
		return index != Integer.MAX_VALUE ? getItem(index) : getInnerNode();
	}

	/**
	 * A top-level field without items builds them first, with all set. The count leaves out the
	 * trailing skipCount subtotal items.
	 */
	@Override
	public int getRowCount() throws NoValueException
	{
			if (getParent() == null && getItemCount() == 0)
				rebuildItems(true, false);
			return getItemCount() - getSkipCount();
	}

	public int getItemCountRaw() 
	{
		return getItemCount();
	}

  /**
   * Rejects a table whose data fields repeat, and any field in custom mode that lacks all of the
   * subtotals at indices 0, 1, 3, 4, 5 and 6.
   */
  public void onEnterEvent() throws IllegalStateException 
  {
	  PivotTable2 pt = getContainer();

	  if (pt.getDataFields().hasDuplicates())
		  throw new IllegalStateException("Field Used Multiple Times");
	  int count = pt.getFieldCount();
	  for (int i = 0; i < count; i++)
	  {
		  ArRecord record = pt.getField(i);
		  if (record.getTotalsMode() == PivotFieldModel.TotalsMode.custom &&
			  !(record.hasSubtotal(0) || record.hasSubtotal(1)
			  || record.hasSubtotal(3) || record.hasSubtotal(4) || record.hasSubtotal(5) ||
			  record.hasSubtotal(6)))
		  {
			  throw new IllegalStateException("Cannot Use Custom Subtotals");
		  }
	  }
  }
  public void onExitEvent() throws IllegalStateException 
  {
	  // check for items in list
	  if (itemList.size() > 0)
		  throw new IllegalStateException("Cannot Use Alternate BifStorage");
  }

  private int groupIndex = -1;

  public void setGroupIndex(int index) 
  {
	  this.groupIndex = index;
  }

  public int getGroupIndex() 
  {
	  return this.groupIndex;
  }

  public void setLabelSource(String labelSource) 
  {
  }
  public void setTextSource(String textSource) 
  {
  }
  /**
   * Forwards to setCollapsed, so it reaches only the items already in itemList.
   */
  public void setShowRowGrand(boolean showRowGrand) 
  {
	  this.setCollapsed(showRowGrand);
  }
  public void setSortAscending(boolean sortAscending) 
  {
  }
  public void setShowEmptyRows(boolean arg) 
  {
  }
  public void setDefaultLayout(boolean defaultLayout) 
  {
	  dirty = defaultLayout;
  }
  public void setCompactForm(boolean compactForm) 
  {
  }

  /**
   * These setters store options in the field's other flags. setHideDetails goes to hideEmpty,
   * setSelectable to showCalcTotals, and setAllowDrill, setAllowFilter, setAllowSort and
   * setShowColGrand to the four drag flags. setShowFieldBtn goes to customSort, setAllowEdit to
   * showTotals, and setShowCalcRows to autoSort; the flag getters further down read them back.
   */
  public void setHideDetails(boolean set)
  {
	  this.setOutline(set);
  }
  public void setSelectable(boolean selectable) 
  {
	  this.setShowCalcTotals(selectable);
  }
  public void setAllowDrill(boolean arg) 
  {
	  this.setDragToRow(arg);
  }
  public void setAllowFilter(boolean arg) 
  {
	  this.setDragToCol(arg);
  }
  public void setShowHeaders(boolean arg) 
  {
  }
  public void setAllowSort(boolean arg) 
  {
	  this.setDragToPage(arg);
  }
  public void setShowRowGrandTotal(boolean arg) 
  {
  }

  public void setShowColGrand(boolean arg) 
  {
	  this.setDragOff(arg);
  }
  public void setShowFieldBtn(boolean arg) 
  {
	  this.setCustomSort(arg);
  }
  public void setAllowEdit(boolean arg) 
  {
	  this.setInsertBlankRow(arg);
  }
  public void setShowSubtotal(boolean arg) 
  {
  }
  public void setShowCalcRows(boolean arg) 
  {
	  this.setAutoSort(arg);
  }
  public void setShowPageRows(boolean arg) 
  {
  }
  public boolean isCollapsedFlag() 
  {
	  return false;
  }
  public void setEnabledFlag(boolean flag) 
  {
	  enabledFlag = flag;
  }
  public void setAutoCalc(boolean flag) 
  {
	  autoCalc = flag;
  }
  /**
   * Stored as itemLimit, the number of items ItemSorter keeps before ties.
   */
  public void setItemState(int itemState)
  {
	  this.setItemLimit(itemState);
  }

  public void setHideEmptyRows(boolean arg) 
  {
  }
  public void setShowTotalsRows(boolean arg) 
  {
  }
  /**
   * true selects mode none, for which addSubtotalItems adds one subtotal item. false selects
   * automatic, for which hasSubtotals is false.
   */
  public void setDefaultSubtotal(boolean flag) 
  {
	  this.setTotalsMode(flag ? PivotFieldModel.TotalsMode.none : PivotFieldModel.TotalsMode.automatic);
  }
  /**
   * none is the mode with the default subtotal, which the SXVD writer flags 0x0001.
   */
  public boolean isDefaultSubtotal()
  {
	  return this.getTotalsMode() == PivotFieldModel.TotalsMode.none;
  }
  public boolean isSubtotalSuppressed()
  {
	  return !hasSubtotals();
  }
  public void setSumSubtotal(boolean state)
  {
	  setSubtotalAndSort(0, state);
  }
  public boolean isSumSubtotal() 
  {
	  return this.hasSubtotal(0);
  }
  public void setCountASubtotal(boolean state)
  {
	  setSubtotalAndSort(1, state);
  }
  public boolean isCountASubtotal() 
  {
	  return this.hasSubtotal(1);
  }
  public void setAvgSubtotal(boolean state)
  {
	  setSubtotalAndSort(2, state);
  }
  public boolean isAvgSubtotal() 
  {
	  return this.hasSubtotal(2);
  }
  public void setMaxSubtotal(boolean state)
  {
	  setSubtotalAndSort(3, state);
  }
  public boolean isMaxSubtotal() 
  {
	  return this.hasSubtotal(3);
  }
  public void setMinSubtotal(boolean state)
  {
	  setSubtotalAndSort(4, state);
  }
  public boolean isMinSubtotal() 
  {
	  return this.hasSubtotal(4);
  }
  public void setProductSubtotal(boolean state)
  {
	  setSubtotalAndSort(5, state);
  }
  public boolean isProductSubtotal() 
  {
	  return this.hasSubtotal(5);
  }
  public void setCountSubtotal(boolean state)
  {
	  setSubtotalAndSort(6, state);
  }
  public boolean isCountSubtotal() 
  {
	  return this.hasSubtotal(6);
  }
  public void setStdDevSubtotal(boolean state)
  {
	  setSubtotalAndSort(7, state);
  }
  public boolean isStdDevSubtotal() 
  {
	  return this.hasSubtotal(7);
  }
  public void setStdDevPSubtotal(boolean state)
  {
	  setSubtotalAndSort(8, state);
  }
  public boolean isStdDevPSubtotal() 
  {
	  return this.hasSubtotal(8);
  }
  public void setVarSubtotal(boolean state)
  {
	  setSubtotalAndSort(9, state);
  }
  public boolean isVarSubtotal() 
  {
	  return this.hasSubtotal(9);
  }
  public void setVarPSubtotal(boolean state)
  {
	  setSubtotalAndSort(10, state);
  }

  /**
   * Sets the flag and, when it is switched on, makes the totals mode custom; switching a flag off
   * leaves the mode. If setSubtotal refuses because of calculated items, the refusal is dropped
   * and neither the flag nor the mode changes.
   */
  private void setSubtotalAndSort(int index, boolean set)
  {
	  try
	  {
		  this.setSubtotal(index, set);
		  if (set)
			  setTotalsMode(PivotFieldModel.TotalsMode.custom);
	  }
	  catch (NoValueException ignore)
	  {
	  }
  }
  
  public boolean isVarPSubtotal()
  {
	  return this.hasSubtotal(10);
  }
  public void setShowCalcSummary(boolean arg) 
  {
  }
  public void setShowSummaryRows(boolean arg) 
  {
  }
  public void setCaptionSourceName(String captionSourceName) 
  {
  }
  public void setNameSource(String nameSource) 
  {
  }
  public void setPlaceholder(int arg) 
  {
  }
  /**
   * The axis a file declares for the field. The field's axis follows the area it is placed in
   * (getItemKind), so, like the layout settings above, nothing is kept.
   */
  public void setAxis(int axis) 
  {
  }
  /**
   * Stored in selectedIndex, but getRankBy recomputes it from the summary target.
   */
  public void setRankBy(int layoutMode) 
  {
	  this.setSelectedIndex(layoutMode);
  }
  /**
   * 0 clears inFilter, 1 sets inFilter with showAll, and any other value sets inFilter without
   * showAll. getSortType maps these back, so 5 reads as 2.
   */
  public void setSortType(int layoutFlags)
  {
	  this.setInFilter(layoutFlags != 0);
	  this.setShowAll(layoutFlags == 1);
  }

	private int hiddenItemCount = 0;

	/**
	 * Adds an item ranked index whose cache value is at position skipCount, or none when that is
	 * negative. First-column items are counted in hiddenItemCount; any other item sets skipCount
	 * to the rows not so counted. Example: after two first-column items with skipCount 0, a third
	 * item gives getRowCount 3 and skipCount 1.
	 */
	public FilterItem addItemAt(int index,int skipCount) throws NoValueException 
	{
		FilterItem temp = addItem(index, skipCount, null);
		if(temp.isFirstColumn())
			hiddenItemCount ++;
		else
			this.setSkipCount(getRowCount()-hiddenItemCount);
		return temp;
	}
  public void setShowDrillLevel(boolean arg) 
  {
  }
  
  /**
   * Area codes are 1 for the row axis, 2 for the column axis, 4 for the page fields, 8 for a field
   * outside these with a refresh pending, and 0 otherwise.
   */
  public int getItemKind() 
  {
	  int kind;
	  PivotFieldBase orphan = getParent();
	  
	  if (orphan == getContainer().getRowAxis())
		  kind = 1;
	  else if (orphan == getContainer().getColAxis())
		  kind = 2;
	  else if (orphan == getContainer().getPageFields())
		  kind = 4;
	  else if (isRefreshPending())
		  kind = 8;
	  else
		  kind = 0;
	  return kind;
  }
  
  public String getFormulaText() { return null; };
  public boolean isCalcAllowed() { return true; };
  public boolean isExternal() { return isDataField(); }
  public String getSourceName() 
  {
	  return null;
  }
  public boolean isDirty() 
  {
	  return dirty;
  }
  public boolean isCompact() 
  {
	  return false;
  }
  public boolean isHideEmptyItems() 
  {
	  return this.isOutline();
  }
  public boolean isShowTotalsFlag() 
  {
	  return this.isShowCalcTotals();
  }
  public boolean isAllowSelectFlag() 
  {
	  return this.allowsRowMove();
  }
  public boolean isAllowMoveFlag() 
  {
	  return this.allowsColMove();
  }
  public boolean isHiddenOption() 
  {
	  return false;
  }
  public boolean isAllowGroupFlag() 
  {
	  return this.allowsPageMove();
  }
  public boolean isVisibleFlag() 
  {
	  return true;
  }
  public boolean isAllowSummaryFlag() 
  {
	  return this.allowsDefaultMove();
  }
  public boolean isCustomSortFlag() 
  {
	  return this.isCustomSort();
  }
  public boolean isShowTotalsOption() 
  {
	  return this.isInsertBlankRow();
  }
  public boolean isSkipOption() 
  {
	  return false;
  }
  public boolean isAutoSortFlag() 
  {
	  return this.isAutoSort();
  }
  public boolean isEnabledFlag() 
  {
	  return enabledFlag;
  }
  public boolean isAutoCalc() 
  {
	  return autoCalc;
  }
  public int getItemLimitValue() {
	  return this.getItemLimit();
  }
  public int getSortType() 
  {
	  return this.isInFilter() ? this.isShowAll() ? 1 : 2 : 0;
  }

  public boolean isFilterOption() 
  {
	  return false;
  }

  public boolean isNoneOption() 
  {
	  return false;
  }
  
  public int getRankBy() 
  {
	  return computeSelectedIndex(true);
  }
  public boolean isReserved() 
  {
	  return false;
  }
  public boolean isReservedTwo() 
  {
	  return false;
  }
  public String getLabelText() 
  {
	  return null;
  }
  public String getCaptionText() 
  {
	  return null;
  }
  /**
   * Any mode but automatic counts as having subtotals; isSubtotalSuppressed returns the negation.
   */
  public boolean hasSubtotals() 
  {
	  return getTotalsMode() != PivotFieldModel.TotalsMode.automatic;
  }

  /**
   * Marks that the layout has counted the field's subtotal lines.
   */
  public void setSubtotalCounted(boolean subtotalCounted)
  {
	  this.subtotalCounted = subtotalCounted;
  }
  
  private boolean subtotalCounted;
  
  /**
   * Registers this field as a listener of the cache field; the registration is released in
   * dispose.
   */
  private final ListenerRegistration itemState;
  private final FieldValue pivotCache;
  /**
   * The field's items, with value items first and the skipCount subtotal items last. Slots may be
   * nulled during a rebuild until truncateItems runs.
   */
  private final FilterItemList itemList;
  private ArRecord.ItemValues calcValues;
  /**
   * Set by beginSort for a sorting field and cleared by endSort. While it is set, the sorted
   * lookups and getVisibleCount use it.
   */
  private ArRecord.ItemSorter sortedSnapshot;
  private PivotFieldModel.TotalsMode totalsMode;
  private boolean[] subtotalFlags;
  /**
   * The number of trailing subtotal items in itemList.
   */
  private int skipCount;
  private boolean customSort;
  private boolean allowSelect;
  private boolean allowMove;
  private boolean allowGroup;
  private boolean allowSummary;
  private boolean inFilter;
  private boolean showAll;
  private boolean sortEnabled;
  private boolean autoSort;
  private boolean showNoData;
  private boolean recalcNeeded;
  private boolean reordering;
  private boolean hideEmpty;
  private boolean showTotals;
  private boolean showCalcTotals;
  private boolean showDropDowns = true;
  private boolean hiddenLevel;
  private boolean allDrilled;
  private boolean multipleItemSelectionAllowed;
  private boolean dragToData = true;
  private boolean serverField;
  private boolean hideNewItems;
  private boolean measureFilter;
  private boolean includeNewItemsInFilter;
  private boolean dataSourceSort;
  private boolean nonAutoSortDefault;
  private boolean showPropCell;
  private boolean showPropTip;
  private int itemPageCount = 10;
  private String uniqueMemberProperty;
  private boolean dataField;
  private boolean subtotalTop = true;
  private String subtotalCaption;
  private String caption;
  private int hierarchyIndex = -1;
  /**
   * The pivot areas of the field's auto sort scope, as read from the file.
   */
  public PivotFieldState2 resolvedArea;
  public PivotFieldState2 collapseArea;
  /**
   * The number of items ItemSorter keeps, plus any tied with the last kept value.
   */
  private int itemLimit;
  private int selectedIndex;
  private int otherIndex;
  private String itemName;
  private NumberFormatCode numberFormat;
  /**
   * Key returned by CopyInfo.register for this field's copy; copyShared looks it up within the
   * same copy operation.
   */
  private transient long copyRef;
  private int sourceIndex;
  /**
   * The cache version the items were built for; needsItemRebuild and rebuildItems compare it with
   * the cache's current version.
   */
  private int cacheVersion;
  private boolean ordered;
  private boolean tabular;
  private boolean compactForm;
  /**
   * Whether prepareLayout has refreshed the items since the last finishLayout. While it is set,
   * new items are refreshed on arrival.
   */
  private boolean materialized;
  private boolean rebuilding;
  private ListenerRegistration filterState;
  private ListenerRegistration summaryState;
  /**
   * May go stale after a rebuild, in which case getSelectedItem falls back to the item at its
   * legacy index.
   */
  private FilterItem selectedItem;
  /**
   * Reused by resolveReference to pass the name and formula text to addFormulaItem.
   */
  private final TextBuffer nameText;
  private final TextBuffer captionText;
  private final CellValue valueBuf;
  private final TextRunBuilder resultBuf;
  

  {
	  // Runs before either constructor body, so the buffers and both registrations exist for each
	  // field, including one that copyFrom fills.
	  nameText = new TextBuffer();
	  captionText = new TextBuffer();
	  materialized = false;
	  // When called, the summary listener drops the summary target and clears sortEnabled, so the
	  // field stops sorting by that data field.
	  summaryState = new ListenerRegistration(new PivotDataField.FieldChangeListener()
	  {
		  public void onChange(PivotDataField oldReference)
		  {
			  pushSummary(null);
			  sortEnabled = false;
		  }
	  });
	  // Likewise, the filter listener drops the filter target and clears inFilter.
	  filterState = new ListenerRegistration(new PivotDataField.FieldChangeListener()
	  {
		  public void onChange(PivotDataField oldField) 
		  {
			  pushFieldFilter(null);
			  inFilter = false;
		  }
	  });
  }
}
