package com.selnotia.chart;

import com.selnotia.drawing.ShapeProperties;

/**
 * A trend line of a chart series: its kind, the order of a polynomial or the period of a moving
 * average, how far it reaches forward and backward, a fixed intercept, its name, and whether its
 * equation and R-squared value are shown.
 */
public class Trendline {

	/**
	 * The kind of line: 0 exponential, 1 linear, 2 logarithmic, 3 polynomial, 4 moving average,
	 * 5 power.
	 */
	public short trendType;

	private int order = 2;

	private int period = 2;

	private double forward;

	private double backward;

	private double intercept;

	private boolean interceptAuto = true;

	private String name;

	private boolean nameAuto = true;

	private boolean showEquation;

	private boolean showRSquared;

	private final ChartLine format;

	public Trendline(ChartSheet chart) {
		format = new ChartLine(chart);
	}

	/**
	 * The line format of the trend line.
	 */
	public ChartLine getFormat() {
		return format;
	}

	/**
	 * The shape properties of the trend line, those of its line format.
	 */
	public ShapeProperties getShapeFormat() {
		return format.getShapeFormat();
	}

	public short getType() {
		return trendType;
	}

	public void setType(short type) {
		trendType = type;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public int getPeriod() {
		return period;
	}

	public void setPeriod(int period) {
		this.period = period;
	}

	public double getForward() {
		return forward;
	}

	public void setForward(double forward) {
		this.forward = forward;
	}

	public double getBackward() {
		return backward;
	}

	public void setBackward(double backward) {
		this.backward = backward;
	}

	public double getIntercept() {
		return intercept;
	}

	public boolean isInterceptAuto() {
		return interceptAuto;
	}

	/**
	 * Sets the intercept; auto true lets the line find its own and keeps the value only for later.
	 */
	public void setIntercept(double intercept, boolean auto, boolean notify) {
		this.intercept = intercept;
		this.interceptAuto = auto;
	}

	public String getName() {
		return name;
	}

	public boolean isNameAuto() {
		return nameAuto;
	}

	/**
	 * Sets the name; auto true means the name is made from the kind of line and the series.
	 */
	public void setName(String name, boolean auto, boolean notify) {
		this.name = name;
		this.nameAuto = auto;
	}

	public boolean isShowEquation() {
		return showEquation;
	}

	public void setDisplayEquation(boolean show) {
		showEquation = show;
	}

	public boolean isShowRSquared() {
		return showRSquared;
	}

	public void setDisplayRSquared(boolean show) {
		showRSquared = show;
	}
}
