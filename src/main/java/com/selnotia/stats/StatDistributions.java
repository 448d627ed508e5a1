package com.selnotia.stats;

/**
 * Probability distributions: the regularized gamma and beta functions, and the F and Student t
 * distributions built on them.
 */
public final class StatDistributions
{
	private static final double EPSILON = 1e-15;
	private static final int MAX_ITERATIONS = 1000;

	private StatDistributions()
	{
	}

	/**
	 * The natural logarithm of the gamma function, for x &gt; 0 (Lanczos approximation).
	 */
	public static double lnGamma(double x)
	{
		final double[] c = { 76.18009172947146, -86.50532032941677, 24.01409824083091, -1.231739572450155,
			0.1208650973866179e-2, -0.5395239384953e-5 };
		double y = x;
		double tmp = x + 5.5;
		tmp -= (x + 0.5) * Math.log(tmp);
		double series = 1.000000000190015;
		for (int j = 0; j < c.length; j++)
			series += c[j] / ++y;
		return -tmp + Math.log(2.5066282746310005 * series / x);
	}

	/**
	 * The regularized lower incomplete gamma function P(a, x).
	 */
	public static double gammaP(double a, double x)
	{
		if (x <= 0)
			return 0;
		if (x < a + 1)
		{
			double term = 1 / a;
			double sum = term;
			for (int n = 1; n < MAX_ITERATIONS; n++)
			{
				term *= x / (a + n);
				sum += term;
				if (Math.abs(term) < Math.abs(sum) * EPSILON)
					break;
			}
			return sum * Math.exp(-x + a * Math.log(x) - lnGamma(a));
		}
		return 1 - gammaQContinued(a, x);
	}

	/**
	 * The regularized upper incomplete gamma function Q(a, x) = 1 - P(a, x).
	 */
	public static double gammaQ(double a, double x)
	{
		if (x <= 0)
			return 1;
		if (x < a + 1)
			return 1 - gammaP(a, x);
		return gammaQContinued(a, x);
	}

	private static double gammaQContinued(double a, double x)
	{
		double b = x + 1 - a;
		double c = 1 / Double.MIN_NORMAL;
		double d = 1 / b;
		double h = d;
		for (int i = 1; i < MAX_ITERATIONS; i++)
		{
			double an = -i * (i - a);
			b += 2;
			d = an * d + b;
			if (Math.abs(d) < Double.MIN_NORMAL)
				d = Double.MIN_NORMAL;
			c = b + an / c;
			if (Math.abs(c) < Double.MIN_NORMAL)
				c = Double.MIN_NORMAL;
			d = 1 / d;
			double delta = d * c;
			h *= delta;
			if (Math.abs(delta - 1) < EPSILON)
				break;
		}
		return Math.exp(-x + a * Math.log(x) - lnGamma(a)) * h;
	}

	/**
	 * The regularized incomplete beta function I_x(a, b).
	 */
	public static double betaI(double x, double a, double b)
	{
		if (x <= 0)
			return 0;
		if (x >= 1)
			return 1;
		double front = Math.exp(lnGamma(a + b) - lnGamma(a) - lnGamma(b) + a * Math.log(x) + b * Math.log(1 - x));
		if (x < (a + 1) / (a + b + 2))
			return front * betaContinued(x, a, b) / a;
		return 1 - front * betaContinued(1 - x, b, a) / b;
	}

	private static double betaContinued(double x, double a, double b)
	{
		double qab = a + b;
		double qap = a + 1;
		double qam = a - 1;
		double c = 1;
		double d = 1 - qab * x / qap;
		if (Math.abs(d) < Double.MIN_NORMAL)
			d = Double.MIN_NORMAL;
		d = 1 / d;
		double h = d;
		for (int m = 1; m < MAX_ITERATIONS; m++)
		{
			int m2 = 2 * m;
			double aa = m * (b - m) * x / ((qam + m2) * (a + m2));
			d = 1 + aa * d;
			if (Math.abs(d) < Double.MIN_NORMAL)
				d = Double.MIN_NORMAL;
			c = 1 + aa / c;
			if (Math.abs(c) < Double.MIN_NORMAL)
				c = Double.MIN_NORMAL;
			d = 1 / d;
			h *= d * c;
			aa = -(a + m) * (qab + m) * x / ((a + m2) * (qap + m2));
			d = 1 + aa * d;
			if (Math.abs(d) < Double.MIN_NORMAL)
				d = Double.MIN_NORMAL;
			c = 1 + aa / c;
			if (Math.abs(c) < Double.MIN_NORMAL)
				c = Double.MIN_NORMAL;
			d = 1 / d;
			double delta = d * c;
			h *= delta;
			if (Math.abs(delta - 1) < EPSILON)
				break;
		}
		return h;
	}

	/** The cumulative F distribution: the probability of a value up to x. */
	public static double fDistCumulative(double x, int d1, int d2)
	{
		if (x <= 0)
			return 0;
		return betaI(d1 * x / (d1 * x + d2), d1 / 2.0, d2 / 2.0);
	}

	/** The density of the F distribution at x. */
	public static double fDistDensity(double x, int d1, int d2)
	{
		if (x < 0)
			return 0;
		if (x == 0)
			return d1 < 2 ? Double.POSITIVE_INFINITY : d1 == 2 ? 1 : 0;
		double a = d1 / 2.0;
		double b = d2 / 2.0;
		double ln = a * Math.log(d1) + b * Math.log(d2) + (a - 1) * Math.log(x) - (a + b) * Math.log(d2 + d1 * x)
			- (lnGamma(a) + lnGamma(b) - lnGamma(a + b));
		return Math.exp(ln);
	}

	/** The value whose cumulative F probability is p. */
	public static double fInv(double p, int d1, int d2)
	{
		double low = 0;
		double high = 1;
		while (fDistCumulative(high, d1, d2) < p && high < 1e10)
			high *= 2;
		return bisect(low, high, p, x -> fDistCumulative(x, d1, d2));
	}

	/** The cumulative Student t distribution: the probability of a value up to x. */
	public static double tDistCumulative(double x, int df)
	{
		double tail = 0.5 * betaI(df / (df + x * x), df / 2.0, 0.5);
		return x >= 0 ? 1 - tail : tail;
	}

	/** The density of the Student t distribution at x. */
	public static double tDistDensity(double x, int df)
	{
		double ln = lnGamma((df + 1) / 2.0) - lnGamma(df / 2.0) - 0.5 * Math.log(df * Math.PI)
			- (df + 1) / 2.0 * Math.log(1 + x * x / df);
		return Math.exp(ln);
	}

	/** The value whose cumulative Student t probability is p. */
	public static double tInv(double p, int df)
	{
		if (p == 0.5)
			return 0;
		double bound = 1;
		while (tDistCumulative(bound, df) < Math.max(p, 1 - p) && bound < 1e10)
			bound *= 2;
		return bisect(-bound, bound, p, x -> tDistCumulative(x, df));
	}

	/**
	 * The x in [low, high] where the increasing function f reaches p.
	 */
	static double bisect(double low, double high, double p, java.util.function.DoubleUnaryOperator f)
	{
		for (int i = 0; i < 200; i++)
		{
			double mid = (low + high) / 2;
			if (f.applyAsDouble(mid) < p)
				low = mid;
			else
				high = mid;
			if (high - low <= Math.abs(mid) * 1e-15)
				break;
		}
		return (low + high) / 2;
	}

	/**
	 * The x in [low, high] where the decreasing function f comes down to p.
	 */
	public static double bisectDecreasing(double low, double high, double p, java.util.function.DoubleUnaryOperator f)
	{
		return bisect(low, high, -p, x -> -f.applyAsDouble(x));
	}
}
