package com.selnotia.chart;

import com.selnotia.drawing.ShapeProperties;

/**
 * A trend line of a chart series: its kind, the order of a polynomial or the period of a moving
 * average, how far it reaches forward and backward, a fixed intercept, its name, and whether its
 * equation and R-squared value are shown.
 */
public class Trendline {

	/**
	 * The kind of line: -1 linear, 0 polynomial, 1 exponential, 2 logarithmic, 3 power, 4 moving
	 * average.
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

	/**
	 * The series whose values the line follows.
	 */
	private final SeriesData series;

	public Trendline(SeriesData series) {
		this.series = series;
		format = new ChartLine(series.getChartSheet());
		format.setVisible(true);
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

	/**
	 * Whether the line is a curve, laid out in several steps: all kinds but linear (-1) and moving
	 * average (4), which run straight between their points.
	 */
	public boolean isStacked() {
		return trendType != -1 && trendType != 4;
	}

	/**
	 * The points of the line over the values of its series, Y the position along the first axis
	 * and X the value. A moving average has a point at each point of the series from the period
	 * on; the other kinds are fitted by least squares, the positions of a category axis counted
	 * from 1, and sampled at count + 1 positions from the first point to the last, reached backward
	 * and forward as set. Null while the series has too few values for the line, or values the
	 * kind can't fit: a logarithm or power needs positions above 0, an exponential or power values
	 * above 0.
	 */
	public PointList getPoints(int count) {
		double[][] data = series.getPointValues();
		double[] xs = data[0];
		double[] ys = data[1];
		int n = xs.length;
		PointList points = new PointList(3);
		if (trendType == 4) {
			if (n < period || period < 2)
				return null;
			for (int i = period - 1; i < n; i++) {
				double sum = 0;
				for (int j = i - period + 1; j <= i; j++)
					sum += ys[j];
				points.addPoint(xs[i], sum / period);
			}
			return points;
		}
		short type = series.getType();
		double shift = type == 8 || type == 9 ? 0 : 1;
		boolean logX = trendType == 2 || trendType == 3;
		boolean logY = trendType == 1 || trendType == 3;
		int degree = trendType == 0 ? Math.max(2, Math.min(6, order)) : 1;
		if (n <= degree)
			return null;
		double[] us = new double[n];
		double[] vs = new double[n];
		double low = Double.MAX_VALUE;
		double high = -Double.MAX_VALUE;
		for (int i = 0; i < n; i++) {
			double t = xs[i] + shift;
			if (logX && t <= 0 || logY && ys[i] <= 0)
				return null;
			us[i] = logX ? Math.log(t) : t;
			vs[i] = logY ? Math.log(ys[i]) : ys[i];
			low = Math.min(low, t);
			high = Math.max(high, t);
		}
		boolean fixed = !interceptAuto && trendType <= 1;
		double constant = fixed ? (logY ? Math.log(intercept) : intercept) : 0;
		double[] c = fit(us, vs, degree, fixed, constant);
		double start = low - backward;
		if (logX && start <= 0)
			start = low;
		double end = high + forward;
		for (int k = 0; k <= count; k++) {
			double t = start + (end - start) * k / count;
			double u = logX ? Math.log(t) : t;
			double v = 0;
			for (int j = degree; j >= 0; j--)
				v = v * u + c[j];
			points.addPoint(t - shift, logY ? Math.exp(v) : v);
		}
		return points;
	}

	/**
	 * The coefficients, constant first, of the polynomial of the degree that fits vs over us by
	 * least squares; a fixed constant is kept and only the other coefficients are fitted.
	 */
	private static double[] fit(double[] us, double[] vs, int degree, boolean fixed, double constant) {
		int from = fixed ? 1 : 0;
		int size = degree + 1 - from;
		double[][] m = new double[size][size + 1];
		for (int i = 0; i < us.length; i++) {
			double v = vs[i] - constant;
			for (int r = 0; r < size; r++) {
				double pr = Math.pow(us[i], r + from);
				for (int col = 0; col < size; col++)
					m[r][col] += pr * Math.pow(us[i], col + from);
				m[r][size] += pr * v;
			}
		}
		for (int p = 0; p < size; p++) {
			int best = p;
			for (int r = p + 1; r < size; r++)
				if (Math.abs(m[r][p]) > Math.abs(m[best][p]))
					best = r;
			double[] row = m[p];
			m[p] = m[best];
			m[best] = row;
			for (int r = 0; r < size; r++) {
				if (r == p || m[p][p] == 0)
					continue;
				double f = m[r][p] / m[p][p];
				for (int col = p; col <= size; col++)
					m[r][col] -= f * m[p][col];
			}
		}
		double[] c = new double[degree + 1];
		c[0] = constant;
		for (int r = 0; r < size; r++)
			c[r + from] = m[r][r] == 0 ? 0 : m[r][size] / m[r][r];
		return c;
	}
}
