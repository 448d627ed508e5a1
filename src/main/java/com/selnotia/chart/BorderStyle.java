/*
 * Holds a pattern code and a state code for one chart style, tied to its chart. The chart's
 * primaryMarkers instance is the default one: its reset pattern is 3, while other instances reset
 * to 0. setState validates the code and notifies the chart body only when the value actually
 * changes. The copy methods take part in the copy framework, remapping the chart reference through
 * the copy info.
 */
package com.selnotia.chart;

import com.selnotia.util.BadRefException;
import com.selnotia.util.Const;
import com.selnotia.util.Mutable;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.SharedConst;
import com.selnotia.util.SortableBase;

public class BorderStyle extends SortableBase
{
	public short pattern;

	public short state;

	private Chart chart;

	public short getState() {
		return this.state;
	}

	public short getPattern() {
		return this.pattern;
	}

	public boolean isDefault() {
		// Compares identity with the chart's primaryMarkers.
		return this == this.chart.primaryMarkers;
	}

	public boolean isApplied() {
		// Needs a nonzero pattern and either the default instance or isTypeEn on the chart.
		return this.pattern != 0 && (this.isDefault() || this.chart.isTypeEn());
	}

	final short getDefaultState() {
		return 3;
	}

	void resetStyle() {
		this.resetPattern();
		this.resetState();
	}

	void copyFrom(final BorderStyle source) {
		this.pattern = source.pattern;
		this.state = source.state;
	}

	void notifyChanged(final boolean flag) {
		this.chart.body.notifyDirty(flag);
	}

	/**
	 * True when the pattern equals what resetPattern would assign.
	 */
	public final boolean isPatternDefault() {
		return this.pattern == (this.isDefault() ? 3 : 0);
	}

	final boolean isSolid() {
		return this.state == 2;
	}

	final boolean isDotted() {
		return this.state == 1;
	}

	/**
	 * The default state 3 counts as neither dotted nor solid, so it is not locked.
	 */
	final boolean isLocked() {
		return this.isDotted() || this.isSolid();
	}

	final boolean isPatternSet() {
		return this.pattern == 1 || this.pattern == 2;
	}

	@Override
	public void copy(final Const source, final CopyInfo copyinfo) {
		final BorderStyle src = (BorderStyle)source;
		this.pattern = src.pattern;
		this.state = src.state;
		super.copy(source, copyinfo);
		// The chart is resolved through the copy info so the copy points at the copied chart.
		this.chart = (Chart)ObjectCopier.copyShared((SharedConst)src.chart, copyinfo);
	}

	BorderStyle(final Chart chart) {
		this.chart = chart;
	}

	@Override
	public Mutable newInstance(final CopyInfo copyinfo) {
		return new BorderStyle(this, copyinfo);
	}

	void resetState() {
		this.state = this.getDefaultState();
	}

	/**
	 * Throws before any change, so an invalid code leaves the state as it was.
	 */
	public void setState(final short state) throws BadRefException {
		if (!ObjectCopier.isValidState(state)) {
			throw new BadRefException("InvalidArgument");
		}
		if (this.state != state) {
			this.state = state;
			this.notifyChanged(true);
		}
	}

	void resetPattern() {
		this.pattern = (short)(this.isDefault() ? 3 : 0);
	}

	/**
	 * Fields are filled later by copy, not here.
	 */
	protected BorderStyle(final BorderStyle source, final CopyInfo copyinfo) {
		super(source, copyinfo);
	}
}
