package com.selnotia.chart;

import com.selnotia.drawing.ShapeProperties;
import com.selnotia.spreadsheet.DrawObject;

/**
 * One error bar of a chart series, the plus or the minus bar of one direction: whether it is
 * shown, how its length is given (value type), the value, and whether it ends in a cap.
 */
public class ErrorBar {

	/**
	 * The cells the lengths are taken from, when the value type is 4.
	 */
	public DrawObject valueRange;

	/**
	 * How the length is given: 0 a fixed value, 1 a percentage, 2 a number of standard
	 * deviations, 3 the standard error, 4 the values of the cells of valueRange.
	 */
	private short valueType;

	private double value;

	private boolean visible;

	private boolean endCap = true;

	/**
	 * The line the bar is drawn with.
	 */
	private final PageSetup line = new PageSetup();

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public short getValueType() {
		return valueType;
	}

	public void setValueType(short valueType) {
		this.valueType = valueType;
	}

	public double getValue() {
		return value;
	}

	public void setValue(double value) {
		this.value = value;
	}

	public boolean hasEndCap() {
		return endCap;
	}

	public void setEndCap(boolean endCap) {
		this.endCap = endCap;
	}

	/**
	 * The shape properties of the bar: its line and no fill.
	 */
	public ShapeProperties getShapeFormat() {
		return new ShapeFormatImpl(null, line, null);
	}

	/**
	 * An editor of the bar: its visibility and its value type (the style index).
	 */
	public LabelSink createView(AbstractLabelCopy label) {
		return new LabelSink() {
			public void setVisible(boolean visible) {
				ErrorBar.this.setVisible(visible);
			}

			public void setStyleIndex(short styleIndex) {
				setValueType(styleIndex);
			}
		};
	}
}
