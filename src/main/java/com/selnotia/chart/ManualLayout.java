package com.selnotia.chart;

/**
 * The position and size of a chart element set by hand, as fractions of the chart. x, y, width
 * and height place the element's edges; the factors move or scale it from where it would be laid
 * out by itself. The target tells whether the inner plot area or the whole element is placed.
 */
public class ManualLayout implements Cloneable {

	private double x;

	private double y;

	private double width;

	private double height;

	private double xFactor;

	private double yFactor;

	private double widthFactor;

	private double heightFactor;

	private boolean positionSet;

	private boolean sizeSet;

	private boolean offsetSet;

	private boolean innerTarget;

	public double getX() {
		return x;
	}

	public void setX(double x) {
		this.x = x;
		positionSet = true;
	}

	public double getY() {
		return y;
	}

	public void setY(double y) {
		this.y = y;
		positionSet = true;
	}

	public double getWidth() {
		return width;
	}

	public void setWidth(double width) {
		this.width = width;
		sizeSet = true;
	}

	public double getHeight() {
		return height;
	}

	public void setHeight(double height) {
		this.height = height;
		sizeSet = true;
	}

	public double getOffsetX() {
		return xFactor;
	}

	public void setXFactor(double xFactor) {
		this.xFactor = xFactor;
		offsetSet = true;
	}

	public double getOffsetY() {
		return yFactor;
	}

	public void setYFactor(double yFactor) {
		this.yFactor = yFactor;
		offsetSet = true;
	}

	public double getWidthFactor() {
		return widthFactor;
	}

	public void setWidthFactor(double widthFactor) {
		this.widthFactor = widthFactor;
	}

	public double getHeightFactor() {
		return heightFactor;
	}

	public void setHeightFactor(double heightFactor) {
		this.heightFactor = heightFactor;
	}

	/**
	 * True while neither the edges nor an offset place the element.
	 */
	public boolean isAutoPosition() {
		return !positionSet && !offsetSet;
	}

	public boolean isAutoSize() {
		return !sizeSet;
	}

	/**
	 * True when the element is only moved from its own place, by the x and y factors.
	 */
	public boolean isOffsetOnly() {
		return offsetSet && !positionSet && !sizeSet;
	}

	public boolean isInnerTarget() {
		return innerTarget;
	}

	public void setInnerTarget(boolean innerTarget) {
		this.innerTarget = innerTarget;
	}

	/**
	 * A copy of the layout that changes apart from it.
	 */
	public ManualLayout copy() {
		try {
			return (ManualLayout) clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
