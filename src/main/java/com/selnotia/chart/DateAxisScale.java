package com.selnotia.chart;

import com.selnotia.util.XlsException;

import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;
import com.selnotia.util.TextRunBuilder;

/**
 * The scale of a date axis: its first and last date, the base unit of its categories and the
 * major and minor units of its ticks (a step in a time unit), each either fixed or worked out
 * from the data, and the distance of its labels. Time units: 0 to 4 days, 5 and 6 months, 7
 * years. The typed accessors of the base stand for: isFlagL/setFlagF automatic maximum,
 * isFlagM/setFlagG automatic minimum, isFlagN/setFlagH automatic major unit, isFlagO/setFlagI
 * automatic minor unit, isFlagQ/setFlagJ automatic base unit, getHeightValue maximum,
 * getLeftValue minimum, setRange both, getShortValue base unit, getShortIndex major time unit,
 * getShortType minor time unit, getIndexValue major step, getIntIndex minor step, and
 * setShortAt, setShortIndexAt and setTypeAt the base, major and minor unit with their step.
 */
public class DateAxisScale extends AbstractCell {

	private boolean autoMax = true;

	private boolean autoMin = true;

	private boolean autoMajor = true;

	private boolean autoMinor = true;

	private boolean autoBaseUnit = true;

	private double max;

	private double min;

	private short baseUnit;

	private int baseStep = 1;

	private short majorTimeUnit;

	private int majorStep = 1;

	private short minorTimeUnit;

	private int minorStep = 1;

	private int labelOffset = 100;

	DateAxisScale(Chart axis) {
		super(axis);
	}

	protected DateAxisScale(DateAxisScale src, CopyInfo ci) {
		super(src, ci);
	}

	@Override
	public Mutable newInstance(CopyInfo ci) {
		return new DateAxisScale(this, ci);
	}

	@Override
	public void copy(Const src, CopyInfo ci) {
		DateAxisScale typed = (DateAxisScale) src;
		autoMax = typed.autoMax;
		autoMin = typed.autoMin;
		autoMajor = typed.autoMajor;
		autoMinor = typed.autoMinor;
		autoBaseUnit = typed.autoBaseUnit;
		max = typed.max;
		min = typed.min;
		baseUnit = typed.baseUnit;
		baseStep = typed.baseStep;
		majorTimeUnit = typed.majorTimeUnit;
		majorStep = typed.majorStep;
		minorTimeUnit = typed.minorTimeUnit;
		minorStep = typed.minorStep;
		labelOffset = typed.labelOffset;
		super.copy(src, ci);
	}

	@Override
	public short getKind() {
		return 2;
	}

	@Override
	public boolean isReady() {
		return true;
	}

	@Override
	public boolean isFrozen() {
		return false;
	}

	@Override
	public int getColumnCount() {
		return getMaxIndex();
	}

	@Override
	public int getCellSpan(int index) {
		return index;
	}

	@Override
	public int getMaxIndex() {
		return Math.max(getEntryCount(), 1);
	}

	@Override
	public int getCountFor(boolean horizontal) {
		return horizontal ? getMaxIndex() : 0;
	}

	@Override
	public int getIndexOf(int index, boolean dimension) {
		return index;
	}

	@Override
	public boolean isBusy() {
		return false;
	}

	@Override
	public void setMaxIndex(int size) {
	}

	@Override
	void clearState() {
		getRootSheet().applyState(getFlags(), getRowCount(), getCellList());
	}

	@Override
	public void refreshState() {
	}

	@Override
	public void reset() {
	}

	@Override
	public TextRunBuilder getCellText(int row, int col, TextRunBuilder text) {
		return getCellResolved(row, col, text);
	}

	/**
	 * The distance of the labels from the axis, in percent of the default.
	 */
	public int getLabelOffset() {
		return labelOffset;
	}

	public void setLabelOffset(int offset) {
		labelOffset = offset;
		notifyDirty(false);
	}

	@Override
	public boolean isFlagL() {
		return autoMax;
	}

	@Override
	public boolean isFlagM() {
		return autoMin;
	}

	@Override
	public boolean isFlagN() {
		return autoMajor;
	}

	@Override
	public boolean isFlagO() {
		return autoMinor;
	}

	@Override
	public boolean isFlagQ() {
		return autoBaseUnit;
	}

	@Override
	public double getHeightValue() throws XlsException {
		return max;
	}

	@Override
	public double getLeftValue() throws XlsException {
		return min;
	}

	@Override
	public short getShortValue() {
		return baseUnit;
	}

	@Override
	public short getShortIndex() {
		return majorTimeUnit;
	}

	@Override
	public short getShortType() {
		return minorTimeUnit;
	}

	@Override
	public int getIndexValue() {
		return majorStep;
	}

	@Override
	public int getIntIndex() {
		return minorStep;
	}

	@Override
	public void setFlagF(boolean auto) {
		autoMax = auto;
		notifyDirty(false);
	}

	@Override
	public void setFlagG(boolean auto) {
		autoMin = auto;
		notifyDirty(false);
	}

	@Override
	public void setFlagH(boolean auto) {
		autoMajor = auto;
		notifyDirty(false);
	}

	@Override
	public void setFlagI(boolean auto) {
		autoMinor = auto;
		notifyDirty(false);
	}

	@Override
	public void setFlagJ(boolean auto) {
		autoBaseUnit = auto;
		notifyDirty(false);
	}

	/**
	 * Fixes the first and the last date.
	 */
	@Override
	public void setRange(double minimum, double maximum) {
		min = minimum;
		max = maximum;
		autoMin = false;
		autoMax = false;
		notifyDirty(false);
	}

	/**
	 * Fixes the base unit and the number of base units a category spans.
	 */
	@Override
	public void setShortAt(short unit, int step) {
		baseUnit = unit;
		baseStep = step;
		autoBaseUnit = false;
		notifyDirty(false);
	}

	/**
	 * Fixes the major unit: a step of the time unit.
	 */
	@Override
	public void setShortIndexAt(short unit, int step) {
		majorTimeUnit = unit;
		majorStep = step;
		autoMajor = false;
		notifyDirty(false);
	}

	/**
	 * Fixes the minor unit: a step of the time unit.
	 */
	@Override
	public void setTypeAt(short unit, int step) {
		minorTimeUnit = unit;
		minorStep = step;
		autoMinor = false;
		notifyDirty(false);
	}

	public void setMax(double maximum) {
		max = maximum;
		autoMax = false;
		notifyDirty(false);
	}

	public void setMin(double minimum) {
		min = minimum;
		autoMin = false;
		notifyDirty(false);
	}

	public void setBaseUnit(short unit) {
		baseUnit = unit;
		notifyDirty(false);
	}

	public void setMajorTimeUnit(short unit) {
		majorTimeUnit = unit;
		notifyDirty(false);
	}

	public void setMinorTimeUnit(short unit) {
		minorTimeUnit = unit;
		notifyDirty(false);
	}

	/**
	 * The major step, in major time units.
	 */
	public void setMajorUnit(int step) {
		majorStep = step;
		notifyDirty(false);
	}

	/**
	 * The minor step, in minor time units.
	 */
	public void setMinorUnit(int step) {
		minorStep = step;
		notifyDirty(false);
	}

	/**
	 * After the base reset the scale works out its dates and units from the data again.
	 */
	@Override
	void refreshFlags() {
		super.refreshFlags();
		autoMax = true;
		autoMin = true;
		autoMajor = true;
		autoMinor = true;
		autoBaseUnit = true;
		labelOffset = 100;
	}
}
