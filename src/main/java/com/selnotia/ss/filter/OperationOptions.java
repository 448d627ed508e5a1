package com.selnotia.ss.filter;

import com.selnotia.ss.RangeRef;
import com.selnotia.util.CellValue;

/**
 * The arguments of a filter operation that a RangeCopier hands to its OperationContext. init
 * fills them with three ranges, initCriteria with one range and the criteria values.
 */
public class OperationOptions {

	private RangeCopier copier;
	private RangeRef rangeRef;
	private RangeRef valuesRef;
	private RangeRef sourceRef;
	private CellValue value;
	private CellValue which;
	private int axis;
	private boolean want;
	private boolean mode;
	private boolean dimension;
	private boolean criteria;

	public void init(RangeCopier copier, RangeRef rangeRef, RangeRef valuesRef, RangeRef sourceRef,
			boolean mode, boolean dimension) {
		this.criteria = false;
		this.copier = copier;
		this.rangeRef = rangeRef;
		this.valuesRef = valuesRef;
		this.sourceRef = sourceRef;
		this.mode = mode;
		this.dimension = dimension;
	}

	/**
	 * The one range stands for all three; both modes are cleared.
	 */
	public void initCriteria(RangeCopier copier, RangeRef rangeRef, CellValue value, CellValue which,
			int axis, boolean want) {
		this.criteria = true;
		this.copier = copier;
		this.rangeRef = rangeRef;
		this.valuesRef = rangeRef;
		this.sourceRef = rangeRef;
		this.value = value;
		this.which = which;
		this.axis = axis;
		this.want = want;
		this.mode = false;
		this.dimension = false;
	}

	public final RangeRef getRangeRef() {
		return rangeRef;
	}

	public final RangeRef getValuesRef() {
		return valuesRef;
	}
}
