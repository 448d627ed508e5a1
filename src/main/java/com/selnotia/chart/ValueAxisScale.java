package com.selnotia.chart;

import com.selnotia.util.XlsException;

import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;
import com.selnotia.util.TextRunBuilder;

/**
 * The scale of a value axis: its minimum and maximum, its major and minor units, each either
 * fixed or worked out from the data, a logarithmic scale, and the unit its labels are shown in.
 * The typed accessors of the base stand for: isFlagL/setFlagF automatic maximum, isFlagM/setFlagG
 * automatic minimum, isFlagN/setFlagH automatic major unit, isFlagO/setFlagI automatic minor unit,
 * isFlagP/setFlagA logarithmic scale, getDoubleValue/setDoubleB major unit, getWidthValue/setDoubleC
 * minor unit, getHeightValue maximum, getLeftValue minimum and setRange both bounds.
 */
public class ValueAxisScale extends AbstractCell {

	/**
	 * Built-in display unit: 0 none, 1 hundreds to 9 trillions, -1 the custom unit.
	 */
	public short displayUnit;

	/**
	 * The custom display unit, used when displayUnit is -1.
	 */
	public short customUnit;

	private boolean autoMax = true;

	private boolean autoMin = true;

	private boolean autoMajor = true;

	private boolean autoMinor = true;

	private boolean logarithmic;

	private double max;

	private double min;

	private double majorUnit;

	private double minorUnit;

	ValueAxisScale(Chart axis) {
		super(axis);
	}

	protected ValueAxisScale(ValueAxisScale src, CopyInfo ci) {
		super(src, ci);
	}

	@Override
	public Mutable newInstance(CopyInfo ci) {
		return new ValueAxisScale(this, ci);
	}

	@Override
	public void copy(Const src, CopyInfo ci) {
		ValueAxisScale typed = (ValueAxisScale) src;
		displayUnit = typed.displayUnit;
		customUnit = typed.customUnit;
		autoMax = typed.autoMax;
		autoMin = typed.autoMin;
		autoMajor = typed.autoMajor;
		autoMinor = typed.autoMinor;
		logarithmic = typed.logarithmic;
		max = typed.max;
		min = typed.min;
		majorUnit = typed.majorUnit;
		minorUnit = typed.minorUnit;
		super.copy(src, ci);
	}

	@Override
	public short getKind() {
		return 1;
	}

	@Override
	public boolean isReady() {
		return true;
	}

	@Override
	public boolean isFrozen() {
		return false;
	}

	/**
	 * A value axis labels its steps: a column per label.
	 */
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
		return getEntryCount();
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
	public boolean isFlagP() {
		return logarithmic;
	}

	@Override
	public double getDoubleValue() {
		return majorUnit;
	}

	@Override
	public double getWidthValue() {
		return minorUnit;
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
	public void setFlagF(boolean auto) {
		if (autoMax != auto) {
			autoMax = auto;
			notifyDirty(false);
		}
	}

	@Override
	public void setFlagG(boolean auto) {
		if (autoMin != auto) {
			autoMin = auto;
			notifyDirty(false);
		}
	}

	@Override
	public void setFlagH(boolean auto) {
		if (autoMajor != auto) {
			autoMajor = auto;
			notifyDirty(false);
		}
	}

	@Override
	public void setFlagI(boolean auto) {
		if (autoMinor != auto) {
			autoMinor = auto;
			notifyDirty(false);
		}
	}

	@Override
	public void setFlagA(boolean log) {
		if (logarithmic != log) {
			logarithmic = log;
			notifyDirty(false);
		}
	}

	/**
	 * Fixes the major unit.
	 */
	@Override
	public void setDoubleB(double unit) {
		if (autoMajor || majorUnit != unit) {
			majorUnit = unit;
			autoMajor = false;
			notifyDirty(false);
		}
	}

	/**
	 * Fixes the minor unit.
	 */
	@Override
	public void setDoubleC(double unit) {
		if (autoMinor || minorUnit != unit) {
			minorUnit = unit;
			autoMinor = false;
			notifyDirty(false);
		}
	}

	/**
	 * Fixes both bounds.
	 */
	@Override
	public void setRange(double minimum, double maximum) {
		min = minimum;
		max = maximum;
		autoMin = false;
		autoMax = false;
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

	/**
	 * Sets the display unit: a built-in unit with 0 as custom, or -1 with the custom unit.
	 */
	public void setDisplayUnit(short unit, short custom) {
		displayUnit = unit;
		customUnit = unit == -1 ? custom : 0;
		notifyDirty(false);
	}

	/**
	 * After the base reset the scale works out its bounds and units from the data again.
	 */
	@Override
	void refreshFlags() {
		super.refreshFlags();
		autoMax = true;
		autoMin = true;
		autoMajor = true;
		autoMinor = true;
		logarithmic = false;
		displayUnit = 0;
		customUnit = 0;
	}
}
