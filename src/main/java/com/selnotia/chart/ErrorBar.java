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
	 * How the length is given: 1 a percentage, 2 a fixed value, 3 a number of standard deviations,
	 * 4 the values of the cells of valueRange, 5 the standard error.
	 */
	private short valueType;

	private double value;

	private boolean visible;

	private boolean endCap = true;

	/**
	 * The line the bar is drawn with.
	 */
	private final ChartLine line;

	/**
	 * The series the bar belongs to, and its place there: 1 and 2 the plus and minus bars along x,
	 * 3 and 4 those along y.
	 */
	private final SeriesData series;

	private final int index;

	ErrorBar(SeriesData series, int index) {
		this.series = series;
		this.index = index;
		line = new ChartLine(series.getChartSheet());
		line.setVisible(true);
	}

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
		return line.getShapeFormat();
	}

	/**
	 * The line format of the bar.
	 */
	public ChartLine getFormat() {
		return line;
	}

	/**
	 * Whether the bar runs along the first axis (x): the bars 1 and 2.
	 */
	public boolean isHorizontal() {
		return index <= 2;
	}

	/**
	 * Whether the bar ends in a cap.
	 */
	public boolean hasError() {
		return endCap;
	}

	/**
	 * The weight of the line of the bar.
	 */
	public int getWidth() {
		return line.getPageSetup().getOrientation();
	}

	/**
	 * The bar of each point that has a value: Y the position of the point along the first axis, X
	 * its value, and Z the end of the bar, along the first axis for a horizontal bar and else along
	 * the value axis, on the plus side for the bars 1 and 3 and on the minus side for 2 and 4. The
	 * length is the fixed value, the percentage of the position or value, that number of standard
	 * deviations of the positions or values, or their standard error; lengths from cells are not
	 * read (0 and 4), and then the list is empty.
	 */
	public PointList getPoints() {
		PointList points = new PointList(3);
		double[][] data = series.getPointValues();
		double[] along = data[isHorizontal() ? 0 : 1];
		int n = along.length;
		if (valueType == 0 || valueType == 4 || n == 0)
			return points;
		double sum = 0;
		double squares = 0;
		for (int i = 0; i < n; i++) {
			sum += along[i];
			squares += along[i] * along[i];
		}
		double mean = sum / n;
		double deviation = 0;
		for (int i = 0; i < n; i++)
			deviation += (along[i] - mean) * (along[i] - mean);
		deviation = n > 1 ? Math.sqrt(deviation / (n - 1)) : 0;
		double error = n > 1 ? Math.sqrt(squares / (n * (n - 1.0))) : 0;
		double sign = index % 2 == 1 ? 1 : -1;
		for (int i = 0; i < n; i++) {
			double length = valueType == 1 ? Math.abs(along[i]) * value / 100
					: valueType == 3 ? value * deviation : valueType == 5 ? error : value;
			points.addPoint(data[0][i], data[1][i]);
			points.getPoint(i).setZ(along[i] + sign * length);
		}
		return points;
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
