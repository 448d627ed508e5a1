package com.selnotia.spreadsheet;

import com.selnotia.enums.DataBarAxisPosition;
import com.selnotia.enums.DataBarDirection;
import com.selnotia.style.RgbColor;
import com.selnotia.util.Uuid;

import java.awt.Color;

/**
 * The data bar of a conditional format: the thresholds its length runs between, its colours and
 * how it is drawn.
 */
public class DataBar {
	private ConditionValue minCriterion;
	private ConditionValue maxCriterion;
	private int minLength = 10;
	private int maxLength = 90;
	private boolean showValue = true;
	private Color color;
	/** The colours read for the bar, by their position among the format's values. */
	private final java.util.ArrayList<RgbColor> colors = new java.util.ArrayList<RgbColor>();
	private boolean extensionEnabled;

	public boolean gradient = true;
	public boolean border;
	public DataBarDirection direction = DataBarDirection.context;
	public DataBarAxisPosition axisPosition = DataBarAxisPosition.automatic;
	public boolean negativeFillSameAsPositive;
	public boolean negativeBorderSameAsPositive = true;
	/** Whether the bar has settings in the extension part of the file. */
	public boolean extended;
	/** The identifier that links the bar to its extension settings. */
	public Uuid uuid;

	public void setMinCriterion(ConditionValue rule) {
		this.minCriterion = rule;
	}

	public ConditionValue getMinCriterion() {
		return minCriterion;
	}

	public void setMaxCriterion(ConditionValue rule) {
		this.maxCriterion = rule;
	}

	public ConditionValue getMaxCriterion() {
		return maxCriterion;
	}

	/**
	 * The shortest bar, in percent of the cell width.
	 */
	public void setMinLength(byte percent) {
		this.minLength = percent;
	}

	public int getMinLength() {
		return minLength;
	}

	public void setMaxLength(byte percent) {
		this.maxLength = percent;
	}

	public int getMaxLength() {
		return maxLength;
	}

	public void setShowValue(boolean show) {
		this.showValue = show;
	}

	public boolean isShowValue() {
		return showValue;
	}

	public void setColor(Color color) {
		this.color = color;
	}

	public Color getColor() {
		return color;
	}

	/**
	 * Keeps a colour of the bar at its position among the format's values; kind and index are
	 * those of the colour record.
	 */
	public void setIndexedColor(int kind, int index, int position, RgbColor color) {
		while (colors.size() <= position) {
			colors.add(null);
		}
		colors.set(position, color);
	}

	public void setExtensionEnabled(boolean enabled) {
		this.extensionEnabled = enabled;
	}
}
