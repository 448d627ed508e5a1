/*
 * Holds the arguments a RangePaster hands to a filter step: a paster, three range sets, and either
 * two flags, set by setRanges, or two criteria values with a count and a flag, set by
 * setConditionRanges; customFlag records which of the two setters ran last.
 */
package com.selnotia.ss.filter;

import com.selnotia.spreadsheet.RangeSet;
import com.selnotia.util.AbstractValue;
import com.selnotia.util.CellValue;

public class FilterCriteria extends AbstractValue {

	private boolean exclusive;
	private boolean inclusive;
	private boolean blankOnly;
	private int index;
	private RangePaster condition;
	private RangeSet values1 = new RangeSet();
	private RangeSet values2 = new RangeSet();
	private RangeSet values3 = new RangeSet();
	private CellValue criteria1 = new CellValue();
	private CellValue criteria2 = new CellValue();

	private boolean customFlag;

	FilterCriteria() {

	}

	/**
	 * Copies three separate range sets; criteria1, criteria2, index and blankOnly keep whatever
	 * values they had before.
	 */
	protected void setRanges(RangePaster paster, RangeSet first, RangeSet second, RangeSet third, boolean mid, boolean last) {
		customFlag = false;
		values1.assignFrom(first);
		values2.assignFrom(second);
		values3.assignFrom(third);
		exclusive = mid;
		inclusive = last;
		condition = paster;
	}

	/**
	 * All three sets receive the same range, while index and blankOnly come from deleteCount and
	 * includeCursor.
	 */
	protected void setConditionRanges(RangePaster paster, RangeSet range, CellValue first, CellValue second, int deleteCount, boolean includeCursor) {
		customFlag = true;
		values1.assignFrom(range);
		values2.assignFrom(range);
		values3.assignFrom(range);
		criteria1.assign(first);
		criteria2.assign(second);
		index = deleteCount;
		blankOnly = includeCursor;
		exclusive = false;
		inclusive = false;
		condition = paster;
	}

	public final boolean getExclusive() {
		return exclusive;
	}

	public final boolean getInclusive() {
		return inclusive;
	}

	public final boolean getBlankOnly() {
		return blankOnly;
	}

	public final int getIndex() {
		return index;
	}

	public final RangePaster getCondition() {
		return condition;
	}

	public final RangeSet getValues1() {
		return values1;
	}

	public final RangeSet getValues2() {
		return values2;
	}

	public final RangeSet getValues3() {
		return values3;
	}

	public final CellValue getCriteria1() {
		return criteria1;
	}

	public final CellValue getCriteria2() {
		return criteria2;
	}

	public final boolean isCustomFlag() {
		return customFlag;
	}

}
