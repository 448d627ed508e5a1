package com.selnotia.formula;

import com.selnotia.stats.StatDistributions;

/**
 * The probability distributions of the statistical functions.
 */
final class StatMath
{
	private StatMath()
	{
	}

	static double lnGamma(double x)
	{
		return StatDistributions.lnGamma(x);
	}

	/** The normal distribution: cumulative or density. */
	static double normDist(double x, double mean, double stdDev, boolean cumulative)
	{
		double z = (x - mean) / stdDev;
		if (!cumulative)
			return Math.exp(-z * z / 2) / (stdDev * Math.sqrt(2 * Math.PI));
		double p = 0.5 * StatDistributions.gammaQ(0.5, z * z / 2);
		return z < 0 ? p : 1 - p;
	}

	/** The binomial distribution of k successes in n trials: cumulative or mass. */
	static double binomDist(int k, int n, double p, boolean cumulative)
	{
		if (k < 0)
			return 0;
		if (k >= n && cumulative)
			return 1;
		if (cumulative)
			return 1 - StatDistributions.betaI(p, k + 1, n - k);
		if (p == 0)
			return k == 0 ? 1 : 0;
		if (p == 1)
			return k == n ? 1 : 0;
		double ln = lnGamma(n + 1.0) - lnGamma(k + 1.0) - lnGamma(n - k + 1.0) + k * Math.log(p) + (n - k) * Math.log(1 - p);
		return Math.exp(ln);
	}

	/** The probability that a chi-square value with df degrees of freedom exceeds x. */
	static double chiSquareDist(double x, long df)
	{
		return StatDistributions.gammaQ(df / 2.0, x / 2);
	}

	/** The x whose chi-square right-tail probability is p. */
	static double chiSquareInv(double p, long df)
	{
		double high = Math.max(1, df);
		while (chiSquareDist(high, df) > p && high < 1e10)
			high *= 2;
		return StatDistributions.bisectDecreasing(0, high, p, x -> chiSquareDist(x, df));
	}

	/** The gamma distribution with shape alpha and scale beta: cumulative or density. */
	static double gammaDist(double x, double alpha, double beta, boolean cumulative)
	{
		if (cumulative)
			return StatDistributions.gammaP(alpha, x / beta);
		if (x == 0)
			return alpha < 1 ? Double.POSITIVE_INFINITY : alpha == 1 ? 1 / beta : 0;
		return Math.exp((alpha - 1) * Math.log(x) - x / beta - lnGamma(alpha) - alpha * Math.log(beta));
	}

	/** The beta distribution on [lower, upper]: cumulative or density. */
	static double betaDist(double x, double alpha, double beta, double lower, double upper, boolean cumulative)
	{
		double y = (x - lower) / (upper - lower);
		if (cumulative)
			return StatDistributions.betaI(y, alpha, beta);
		return Math.exp(lnGamma(alpha + beta) - lnGamma(alpha) - lnGamma(beta)) * Math.pow(y, alpha - 1) * Math.pow(1 - y, beta - 1) / (upper - lower);
	}

	/** The probability that a Student t value exceeds x, in one tail or in both. */
	static double tDist(double x, long df, int tails)
	{
		double oneTail = 0.5 * StatDistributions.betaI(df / (df + x * x), df / 2.0, 0.5);
		return tails == 2 ? 2 * oneTail : oneTail;
	}

	/** The x whose two-tailed Student t probability is p. */
	static double tInv(double p, long df)
	{
		double high = 1;
		while (tDist(high, df, 2) > p && high < 1e10)
			high *= 2;
		return StatDistributions.bisectDecreasing(0, high, p, x -> tDist(x, df, 2));
	}

	/** The hypergeometric probability of k successes in a sample of n from N with K successes. */
	static double hypGeomDist(long k, long n, long successes, long population)
	{
		if (k < 0 || k > n || k > successes || n - k > population - successes)
			return 0;
		return Math.exp(lnChoose(successes, k) + lnChoose(population - successes, n - k) - lnChoose(population, n));
	}

	/** The probability of f failures before the s-th success. */
	static double negBinomDist(double f, double s, double p)
	{
		return Math.exp(lnGamma(f + s) - lnGamma(f + 1) - lnGamma(s) + s * Math.log(p) + f * Math.log(1 - p));
	}

	/**
	 * The number of ways to choose k of n items, computed as a product so that it is exact while
	 * it fits in a double.
	 */
	static double combin(int n, int k)
	{
		if (k < 0 || n < k)
			return 0;
		double c = 1;
		for (int i = 1; i <= k; i++)
			c = c * (n - k + i) / i;
		return Math.rint(c);
	}

	private static double lnChoose(long n, long k)
	{
		return lnGamma(n + 1.0) - lnGamma(k + 1.0) - lnGamma(n - k + 1.0);
	}
}
