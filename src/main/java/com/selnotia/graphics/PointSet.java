package com.selnotia.graphics;

/**
 * A few points, kept as parallel coordinate arrays; set makes it the one point.
 */
public class PointSet {

	public double[] x = new double[4];

	public double[] y = new double[4];

	public int count;

	/**
	 * Makes the set the single point.
	 */
	public void set(double px, double py) {
		count = 0;
		add(px, py);
	}

	public void add(double px, double py) {
		if (count == x.length) {
			x = java.util.Arrays.copyOf(x, count * 2);
			y = java.util.Arrays.copyOf(y, count * 2);
		}
		x[count] = px;
		y[count] = py;
		count++;
	}

	public double getX(int index) {
		return x[index];
	}

	public double getY(int index) {
		return y[index];
	}
}
