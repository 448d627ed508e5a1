package com.selnotia.math;

import com.selnotia.util.DoubleBox;

/**
 * Finds a root of the function that a subclass gives through evaluate, within the interval from
 * lower to upper, whose ends the caller has set so that the function changes sign across it. The
 * search combines bisection with secant and inverse quadratic steps (Brent's method).
 */
public abstract class RootFinder {
	/**
	 * Ends of the interval to search.
	 */
	protected double lower;
	protected double upper;
	/**
	 * The root found by the last successful findRoot.
	 */
	protected double root;
	/**
	 * Largest number of steps, and the distance within which a root is taken as found.
	 */
	protected int maxIterations = 100;
	protected double tolerance = 1e-10;

	/**
	 * Clears the result of an earlier search.
	 */
	protected void reset() {
		root = 0.0;
	}

	/**
	 * Stores in result the value of the function at x; false where the function is not defined.
	 */
	protected abstract boolean evaluate(double x, DoubleBox result);

	/**
	 * Searches the interval for a root, starting with guess when it lies within; true when a root
	 * was found, which root then holds.
	 */
	protected boolean findRoot(double guess) {
		DoubleBox box = new DoubleBox();
		double a = lower;
		double b = upper;
		if (!evaluate(a, box))
			return false;
		double fa = box.value;
		if (!evaluate(b, box))
			return false;
		double fb = box.value;
		if (fa == 0.0) {
			root = a;
			return true;
		}
		if (fb == 0.0) {
			root = b;
			return true;
		}
		if (fa * fb > 0.0)
			return false;
		if (guess > Math.min(a, b) && guess < Math.max(a, b) && evaluate(guess, box)) {
			double fg = box.value;
			if (fg == 0.0) {
				root = guess;
				return true;
			}
			if (fa * fg < 0.0) {
				b = guess;
				fb = fg;
			} else {
				a = guess;
				fa = fg;
			}
		}
		double c = a;
		double fc = fa;
		double d = b - a;
		double e = d;
		for (int i = 0; i < maxIterations; i++) {
			if (fb * fc > 0.0) {
				c = a;
				fc = fa;
				d = b - a;
				e = d;
			}
			if (Math.abs(fc) < Math.abs(fb)) {
				a = b;
				b = c;
				c = a;
				fa = fb;
				fb = fc;
				fc = fa;
			}
			double tol = 2.0 * Math.ulp(b) + 0.5 * tolerance;
			double m = 0.5 * (c - b);
			if (Math.abs(m) <= tol || fb == 0.0) {
				root = b;
				return true;
			}
			if (Math.abs(e) >= tol && Math.abs(fa) > Math.abs(fb)) {
				double s = fb / fa;
				double p;
				double q;
				if (a == c) {
					p = 2.0 * m * s;
					q = 1.0 - s;
				} else {
					double r = fb / fc;
					q = fa / fc;
					p = s * (2.0 * m * q * (q - r) - (b - a) * (r - 1.0));
					q = (q - 1.0) * (r - 1.0) * (s - 1.0);
				}
				if (p > 0.0)
					q = -q;
				else
					p = -p;
				if (2.0 * p < Math.min(3.0 * m * q - Math.abs(tol * q), Math.abs(e * q))) {
					e = d;
					d = p / q;
				} else {
					d = m;
					e = m;
				}
			} else {
				d = m;
				e = m;
			}
			a = b;
			fa = fb;
			b += Math.abs(d) > tol ? d : (m > 0 ? tol : -tol);
			if (!evaluate(b, box))
				return false;
			fb = box.value;
		}
		return false;
	}
}
