package com.selnotia.chart;

import com.selnotia.math.ByteConverter;
import com.selnotia.util.AbstractValue;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;
import com.selnotia.util.SharedConst;

/**
 * Settings that choose which points of the owner's series are split off.
 */
public class PieAutoSettings extends AbstractValue {

	public int endPercent;

	public int startPercent;

	/**
	 * Percent of the series total below which a point is split off
	 */
	public int percent;

	/**
	 * Number of points split off
	 */
	public int count;

	/**
	 * Average point value
	 */
	public double average;

	public boolean useAuto;
	/**
	 * While set, getCount and getAverage recompute count and average from the owner's points.
	 */
	public boolean dirty;

	/**
	 * How points are chosen: 0 by count, 1 by average, 2 by percent, 3 by hand
	 */
	public short type;

	private ChartSettings owner;

	/**
	 * count, average and the other settings stay zero until resetDefaults runs.
	 */
	PieAutoSettings(ChartSettings owner) {
		this.owner = owner;
	}

	protected PieAutoSettings(PieAutoSettings param, CopyInfo ci) {
		super(param, ci);
	}

	@Override
	public Mutable newInstance(CopyInfo ci) {
		return new PieAutoSettings(this, ci);
	}

	@Override
	public void copy(Const src, CopyInfo ci) {
		PieAutoSettings p = (PieAutoSettings) src;
		useAuto = p.useAuto;
		dirty = p.dirty;
		type = p.type;
		count = p.count;
		average = p.average;
		percent = p.percent;
		startPercent = p.startPercent;
		endPercent = p.endPercent;
		super.copy(src, ci);
		// owner is taken as shared after super.copy; the plain fields are copied by value.
		owner = (ChartSettings) FormatUtil.copyShared((SharedConst) p.owner, ci);
	}

	/**
	 * Gets the end percent setting
	 * 
	 * @return int
	 * @see #endPercent
	 */
	public int getEndPercent() {
		return endPercent;
	}

	/**
	 * Gets the start percent setting
	 * 
	 * @return int
	 * @see #startPercent
	 */
	public int getStartPercent() {
		return startPercent;
	}

	/**
	 * Gets the percent setting
	 * 
	 * @return int
	 * @see #percent
	 */
	public int getPercent() {
		return percent;
	}

	/**
	 * Gets the number of points split off
	 * 
	 * @return int
	 * @see #count
	 */
	public int getCount() {
		updateCount();
		return count;
	}

	/**
	 * Gets the split type
	 * 
	 * @return short
	 * @see #type
	 */
	public short getType() {
		return type;
	}

	/**
	 * Gets the average
	 * 
	 * @return double
	 * @see #average
	 */
	public double getAverage() {
		updateAverage();
		return average;
	}

	/**
	 * Gets the dirty state
	 * 
	 * @return boolean
	 * @see #dirty
	 */
	public boolean isDirty() {
		return dirty;
	}

	/**
	 * Is auto checked?
	 */
	public boolean isUseAuto() {
		return useAuto;
	}

	/**
	 * Tells whether the point at the index is split off
	 * 
	 * @return boolean
	 */
	public boolean isSplit(int index) {
		return this.getOwnerSeries().getPoint(index).split;
	}

	/**
	 * Sets the end percent
	 * 
	 * @param percent
	 *            the new end percent
	 */
	public void setEndPercent(int percent) {
		// Invalidates the owner only on a real change, without reapplying the split type.
		if (this.endPercent != percent) {
			this.endPercent = percent;
			refresh(true, false);
		}
	}

	/**
	 * Splits off or restores the point at the index
	 * 
	 * @param index
	 *            the point index
	 * @param b
	 *            true to split off, false otherwise
	 */
	public void setSplit(int index, boolean b) {
		DataPoint p = this.getOwnerSeries().getPoint(index);
		if (p.split != b) {
			p.split = b;
			// In manual mode (3), the change is followed by applyType, which only updates the
			// other point. Any change clears dirty, so count and average are no longer derived.
			if (type == 3) {
				refresh(true, true);
			}
			dirty = false;
		}
	}

	void resetDefaults() {
		useAuto = false;
		// dirty makes count and average come from the data on first read.
		dirty = true;
		type = 0;
		count = 2;
		percent = 33;
		average = 0;
		startPercent = 75;
		endPercent = 100;
	}

	void refresh(boolean b, boolean flag1) {
		owner.invalidate(b);
		if (flag1)
			applyType();
	}

	void applyType() {
		switch (type) {
		case 0:
			applyByCount();
			break;
		case 1:
			applyByAverage();
			break;
		case 2:
			applyByValue();
			break;
		case 3:
			applyNone();
			break;
		}
		// After any mode, the other point is marked and is split only when no point is split.
		DataPoint last = this.getOwnerSeries().getOtherPoint();
		last.marked = true;
		last.split = !hasSelectedPoint();
		this.getOwnerSeries().invalidate(false);
	}

	private void updateCount() {
		if (dirty)
			count = (int) ByteConverter
					.round(getOwnerSeries().getPointCount() * 1.0 / 3);
	}

	private void updateAverage() {
		if (dirty) {
			SeriesData s = getOwnerSeries();
			int n = s.getPointCount();
			double sum = 0;
			int i = 0;
			for (; i < n; i++) {
				sum += s.getPoint(i).getValue();
			}
			// Plain mean; with no points, 0.0 / 0 gives NaN.
			average = sum / i;
		}
	}

	private boolean hasSelectedPoint() {
		SeriesData s = getOwnerSeries();
		for (int i = 0, n = s.getPointCount(); i < n; i++) {
			if (s.getPoint(i).split) {
				return true;
			}
		}
		return false;
	}

	private void applyNone() {
	}

	private void applyByValue() {
		SeriesData s = getOwnerSeries();
		int n = s.getPointCount();
		// Example: total 200 and percent 33 give a threshold of 66.
		double threshold = s.getTotal(true) * percent / 100.0;
		for (int i = 0; i < n; i++) {
			DataPoint p = s.getPoint(i);
			p.split = p.getMagnitude() < threshold;
		}
	}

	private void applyByCount() {
		SeriesData s = getOwnerSeries();
		int n = s.getPointCount();
		updateCount();
		// The last count points are split: 6 points with count 2 split indices 4 and 5. If count
		// exceeds n, start is negative and all points are split.
		int start = n - count;
		for (int i = 0; i < n; i++) {
			s.getPoint(i).split = i >= start;
		}
	}

	private void applyByAverage() {
		SeriesData s = getOwnerSeries();
		int n = s.getPointCount();
		updateAverage();
		for (int i = 0; i < n; i++) {
			DataPoint p = s.getPoint(i);
			p.split = p.getMagnitude() < average;
		}
	}

	/**
	 * First active series, otherwise series 0; the owner needs at least one series.
	 */
	private SeriesData getOwnerSeries() {
		for (int i = 0; i < owner.getSeriesCount(); i++) {
			SeriesData s = owner.getSeries(i);
			if (s.active) {
				return s;
			}
		}
		return owner.getSeries(0);
	}

}
