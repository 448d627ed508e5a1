/*
 * Holds the filter settings of one pivot field: a numeric filter type, the PivotFilter object
 * built for that type, a filter value, and visibility, show-all and selection flags. setFilterType
 * is the only place the filter object is replaced. Both the constructor (through reset) and copy
 * go through it, so a filter always exists after construction. Item queries are passed on to the
 * pivot table's field list by index.
 */
package com.selnotia.ss.pivot;

import com.selnotia.ss.pivot.filter.CustomFilter;
import com.selnotia.ss.pivot.filter.DefaultFilter;
import com.selnotia.ss.pivot.filter.FilterType1;
import com.selnotia.ss.pivot.filter.FilterType10;
import com.selnotia.ss.pivot.filter.FilterType11;
import com.selnotia.ss.pivot.filter.FilterType12;
import com.selnotia.ss.pivot.filter.FilterType13;
import com.selnotia.ss.pivot.filter.FilterType14;
import com.selnotia.ss.pivot.filter.FilterType15;
import com.selnotia.ss.pivot.filter.FilterType16;
import com.selnotia.ss.pivot.filter.FilterType17;
import com.selnotia.ss.pivot.filter.FilterType18;
import com.selnotia.ss.pivot.filter.FilterType19;
import com.selnotia.ss.pivot.filter.FilterType2;
import com.selnotia.ss.pivot.filter.FilterType20;
import com.selnotia.ss.pivot.filter.FilterType21;
import com.selnotia.ss.pivot.filter.FilterType3;
import com.selnotia.ss.pivot.filter.FilterType4;
import com.selnotia.ss.pivot.filter.FilterType5;
import com.selnotia.ss.pivot.filter.FilterType6;
import com.selnotia.ss.pivot.filter.FilterType7;
import com.selnotia.ss.pivot.filter.FilterType8;
import com.selnotia.ss.pivot.filter.FilterType9;
import com.selnotia.ss.pivot.filter.ListFilter;
import com.selnotia.ss.pivot.filter.PivotFilter;
import com.selnotia.util.BaseObject;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;

/**
 * Filter settings of a pivot table field
 */
public class PivotFieldFilter extends BaseObject
{
	private final PivotTable2 pivotTable;
	/**
	 * 0 is the default type. Each value from 1 to 21 picks its own filter class, and any other
	 * value gets the default filter.
	 */
	private short filterType;
	private boolean defaultType;
	private boolean visible;
	private PivotFilter filter;
	private String filterValue;
	private boolean hasSelection;
	private boolean showAll;

	PivotFieldFilter(PivotTable2 pivotTable)
	{
		this.pivotTable = pivotTable;
		this.hasSelection = false;
		this.showAll = false;
		this.visible = true;
		this.filterValue = null;
		// reset runs last, so the object starts with type 0 and a DefaultFilter.
		this.reset();
	}

	@Override
	public Mutable newInstance(CopyInfo p0)
	{
		// The new instance refers to the copy of the pivot table and holds the default filter
		// until copy is applied to it.
		return new PivotFieldFilter((PivotTable2) this.pivotTable.getCopy(p0));
	}

	@Override
	public void copy(Const copy, CopyInfo p1)
	{
		PivotFieldFilter filter = (PivotFieldFilter) copy;
		this.hasSelection = filter.hasSelection;
		this.showAll = filter.showAll;
		this.visible = filter.visible;
		// Builds a new filter object for the source's type rather than sharing the source's filter
		// object.
		this.setFilterType(filter.filterType);
		this.defaultType = filter.defaultType;
		this.filterValue = filter.filterValue;
		super.copy(copy, p1);
	}

//#region Pivot Table Helpers

	public PivotTable2 getPivotTable()
	{
		return this.pivotTable;
	}

	public int getItemCount()
	{
		return this.pivotTable.getPivotFieldCount();
	}

	public ArRecord getItem(int index)
	{
		// getItem and isItemVisible read the same pivot field by index, so valid indexes are those
		// below getItemCount.
		return this.pivotTable.getPivotField(index);
	}

	public boolean isItemVisible(int index)
	{
		ArRecord pivotField = this.pivotTable.getPivotField(index);
		return pivotField.isVisible();
	}

//#endregion

//#region Filter Type Handling
	protected PivotFilter.State getFilterState()
	{
		// Delegates to the filter built by the most recent setFilterType call.
		return this.filter.getState();
	}

	protected void setShowAll(boolean showAll)
	{
		this.showAll = showAll;
	}

	protected void setVisible(boolean visible)
	{
		this.visible = visible;
	}

	protected boolean isShowAll()
	{
		return this.showAll;
	}

	protected boolean isVisible()
	{
		return this.visible;
	}

	public boolean isDefaultType()
	{
		return this.defaultType;
	}

	protected void setFilterType(short filterType)
	{
		this.filterType = filterType;
		// Only type 0 counts as default, so an unknown type such as 22 gets a DefaultFilter yet
		// isDefaultType reports false.
		this.defaultType = this.filterType == 0;
		// Each case from 1 to 21 builds the FilterType class with the same number; for example, 7
		// gives FilterType7. 0, negative values and larger values fall to the default branch.
		switch (this.filterType)
		{
			case 1:
			{
				this.filter = this.createFilterType1();
				break;
			}
			case 2:
			{
				this.filter = this.createFilterType2();
				break;
			}
			case 3:
			{
				this.filter = this.createFilterType3();
				break;
			}
			case 4:
			{
				this.filter = this.createFilterType4();
				break;
			}
			case 5:
			{
				this.filter = this.createFilterType5();
				break;
			}
			case 6:
			{
				this.filter = this.createFilterType6();
				break;
			}
			case 7:
			{
				this.filter = this.createFilterType7();
				break;
			}
			case 8:
			{
				this.filter = this.createFilterType8();
				break;
			}
			case 9:
			{
				this.filter = this.createFilterType9();
				break;
			}
			case 10:
			{
				this.filter = this.createFilterType10();
				break;
			}
			case 11:
			{
				this.filter = this.createFilterType11();
				break;
			}
			case 12:
			{
				this.filter = this.createFilterType12();
				break;
			}
			case 13:
			{
				this.filter = this.createFilterType13();
				break;
			}
			case 14:
			{
				this.filter = this.createFilterType14();
				break;
			}
			case 15:
			{
				this.filter = this.createFilterType15();
				break;
			}
			case 16:
			{
				this.filter = this.createFilterType16();
				break;
			}
			case 17:
			{
				this.filter = this.createFilterType17();
				break;
			}
			case 18:
			{
				this.filter = this.createFilterType18();
				break;
			}
			case 19:
			{
				this.filter = this.createFilterType19();
				break;
			}
			case 20:
			{
				this.filter = this.createFilterType20();
				break;
			}
			case 21:
			{
				this.filter = this.createFilterType21();
				break;
			}
			default:
			{
				this.filter = this.createDefaultFilter();
				break;
			}
		}
	}

	protected short getFilterType()
	{
		return this.filterType;
	}

	protected void reset()
	{
		// Passing type 0 also sets defaultType and installs a DefaultFilter.
		this.setFilterType((short)0);
	}

	protected boolean isSpecialType()
	{
		// Type 21 stands apart from both numbered groups.
		return this.filterType == 21;
	}

	protected boolean isTypeGroupTwo()
	{
		// Types 11 to 20. Together with 1 to 10 and 21, this places every type from 1 to 21 in
		// exactly one group, while 0 belongs to none.
		return this.filterType >= 11 && this.filterType <= 20;
	}

	protected boolean isTypeGroupOne()
	{
		return this.filterType >= 1 && this.filterType <= 10;
	}

//#endregion

//#region Filter Value Handling
	/**
	 * Set filter value. 
	 * 
	 * @param value The filter value
	 */
	protected void setFilterValue(String value)
	{
		// The value is stored as given; null is allowed, and the constructor starts with null.
		this.filterValue = value;
	}

	/**
	 * Get filter value.
	 */
	protected String getFilterValue()
	{
		return this.filterValue;
	}

//#endregion

//#region Filter Creation Handling

	/**
	 * Get filter for current filter type.
	 * 
	 * @return The filter for current filter type.
	 */
	protected FieldFilter getFilter()
	{
		return this.filter;
	}

	/**
	 * Create a custom filter for this field.
	 */
	protected FieldFilter createCustomFilter()
	{
		// Builds a new object on each call. It is not stored as the current filter, so getFilter
		// and getFilterState are unaffected.
		return new CustomFilter(this, this.pivotTable.getSettings(), this.pivotTable.getContext());
	}

	/**
	 *  Create a list filter
	 */
	protected FieldFilter createListFilter()
	{
		// Also creates a new object on each call and does not store it.
		return new ListFilter(this);
	}

//#endregion

//#region Filter Creation Factory Methods
	private PivotFilter createDefaultFilter()
	{
		// Every factory below passes this settings object to the filter's constructor, so each
		// filter is built around the settings of this field.
		return new DefaultFilter(this);
	}

	private PivotFilter createFilterType21()
	{
		return new FilterType21(this);
	}

	private PivotFilter createFilterType1()
	{
		return new FilterType1(this);
	}

	private PivotFilter createFilterType2()
	{
		return new FilterType2(this);
	}

	private PivotFilter createFilterType3()
	{
		return new FilterType3(this);
	}

	private PivotFilter createFilterType4()
	{
		return new FilterType4(this);
	}

	private PivotFilter createFilterType5()
	{
		return new FilterType5(this);
	}

	private PivotFilter createFilterType6()
	{
		return new FilterType6(this);
	}

	private PivotFilter createFilterType7()
	{
		return new FilterType7(this);
	}

	private PivotFilter createFilterType8()
	{
		return new FilterType8(this);
	}

	private PivotFilter createFilterType9()
	{
		return new FilterType9(this);
	}

	private PivotFilter createFilterType10()
	{
		return new FilterType10(this);
	}

	private PivotFilter createFilterType11()
	{
		return new FilterType11(this);
	}

	private PivotFilter createFilterType12()
	{
		return new FilterType12(this);
	}

	private PivotFilter createFilterType13()
	{
		return new FilterType13(this);
	}

	private PivotFilter createFilterType14()
	{
		return new FilterType14(this);
	}

	private PivotFilter createFilterType15()
	{
		return new FilterType15(this);
	}

	private PivotFilter createFilterType16()
	{
		return new FilterType16(this);
	}

	private PivotFilter createFilterType17()
	{
		return new FilterType17(this);
	}

	private PivotFilter createFilterType18()
	{
		return new FilterType18(this);
	}

	private PivotFilter createFilterType19()
	{
		return new FilterType19(this);
	}

	private PivotFilter createFilterType20()
	{
		return new FilterType20(this);
	}

//#endregion
}
