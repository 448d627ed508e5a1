/*
 * Evaluates a family of worksheet functions: regression, order statistics, matrices, sums of
 * products, hypothesis tests, distributions, ROMAN, CELL, INFO, DATEDIF, GETPIVOTDATA and the
 * byte-counting text functions. The no-argument constructor builds one instance for each number in
 * FUNCTIONS, and each instance copies the flags of the m_funcs entry it replaces. evaluate
 * switches on m_eFuncNum and either hands the work to a dedicated evaluator object or to a private
 * helper. The first argument slot, args[first], also receives the result, so helpers read it
 * before writing into it. The helpers share collect, values and numbers for reading arguments, and
 * eliminate for the linear algebra behind matrix, fit and statistics.
 */
package com.selnotia.formula;

import java.util.Arrays;
import java.util.Locale;

import com.selnotia.spreadsheet.CellRange2;
import com.selnotia.spreadsheet.SheetImpl;
import com.selnotia.ss.pivot.PivotTable2;
import com.selnotia.stats.StatDistributions;
import com.selnotia.util.CellValue;
import com.selnotia.util.DateTimeValue;
import com.selnotia.util.TextBuffer;

/**
 * The statistical, distribution and miscellaneous functions of the function table, the entries
 * that the helper classes of m_helperClassNames were to load. Each instance takes the place of
 * the table entry of its function number, and evaluate switches on that number; the result goes
 * into the first argument.
 */
class SharedFunctions extends FormulaFunc
{
	/**
	 * The numbers the no-argument constructor walks over. The grouping comments only aid reading:
	 * evaluate's switch decides the handling, and any number it has no case for falls through to
	 * distribution.
	 */
	private static final short[] FUNCTIONS = {
		// statistics
		eLinEst, eTrend, eLogEst, eGrowth, eIntercept, eSlope, eForecast, eSteYX, eCorrel, eCovar,
		ePearson, eRsq, eRank, eLarge, eSmall, eTrimMean, ePercentile, ePercentRank, eQuartile, eProb,
		eFrequency, eMode, eGeoMean, eHarMean, eKurt, eSkew, eMedian, eMaxA, eMinA, eAveDev, eDevSq,
		eAverageA, eStDevPA, eStDevA, eVarPA, eVarA, eTranspose, eMDeterm, eMInverse, eMMult,
		eSumXmY2, eSumX2mY2, eSumX2pY2,
		// distributions
		eBetaDist, eBetaInv, eBinomDist, eCritBinom, eChiDist, eChiInv, eExponDist, eFDist, eFInv,
		eGammaDist, eGammaInv, eHypGeomDist, eLogNormDist, eLogInv, eNegBinomDist, eNormDist,
		eNormSDist, eNormInv, eNormSInv, eStandardize, ePoisson, eTDist, eTInv, eWeibull, eFisher,
		eFisherInv, eChiTest, eFTest, eTTest, eZTest, eGammaLn, eCombin, ePermut, eConfidence,
		// miscellaneous
		ePower, eRadians, eDegrees, eSubtotal, eRoman, eHyperlink, eAreas, eCell, eCountBlank,
		eSumProduct, eInfo, eDateDif, eFindB, eSearchB, eReplaceB, eLeftB, eRightB, eMidB, eLenB,
		eASC, eDBCS, eGetPivotData,
	};

	/**
	 * Puts an instance in the place of each function of this family.
	 */
	SharedFunctions()
	{
		// Each listed number gets its own instance through the function-number constructor; the
		// instances are not held in a variable here.
		for (short id : FUNCTIONS)
			new SharedFunctions(id);
	}

	SharedFunctions(short funcNum)
	{
		// The table entry is read as a constructor argument before super(funcNum) runs, so
		// original is whatever m_funcs held for that number beforehand.
		this(m_funcs[funcNum], funcNum);
	}

	private SharedFunctions(FormulaFunc original, short funcNum)
	{
		super(funcNum);
		// Copies the flags of the replaced entry onto this instance, so the replacement keeps the
		// same flag settings.
		CoreFunctions.takeFlags(this, original);
	}

	@Override
	public void evaluate(Evaluator t, Operand[] args, int first)
	{
		// Without an explicit count, the function's minimum argument count m_nMinArgs is used as
		// the number of arguments.
		evaluate(t, args, first, m_nMinArgs);
	}

	@Override
	public void evaluate(Evaluator t, Operand[] args, int first, int count)
	{
		// r is both the first argument and the result slot; every branch leaves its result or
		// error here.
		Operand r = args[first];
		switch (m_eFuncNum) {
		// The four regression functions share one path; regression tells them apart by m_eFuncNum.
		case eLinEst: case eLogEst: case eTrend: case eGrowth:
			regression(t, args, first, count);
			break;
		case eIntercept:
			// From here to the MMULT-free statistics cases, a delegate object writes into
			// args[first], and CoreFunctions.result(r) is then called on that slot.
			new DefaultValueFunc().evaluate(t, args, first);
			CoreFunctions.result(r);
			break;
		case eSlope:
			new LinearRegressionOp().evaluate(t, args, first);
			CoreFunctions.result(r);
			break;
		case eForecast:
			new ForecastOperator().evaluate(t, args, first);
			CoreFunctions.result(r);
			break;
		case eSteYX:
			new StdErrEstFunction().evaluate(t, args, first);
			CoreFunctions.result(r);
			break;
		case eCorrel: case ePearson:
			new CorrelationFunc().evaluate(t, args, first);
			CoreFunctions.result(r);
			break;
		case eCovar:
			new DeviationCounter().evaluate(t, args, first);
			CoreFunctions.result(r);
			break;
		case eRsq:
			new SquaringOp().evaluate(t, args, first);
			CoreFunctions.result(r);
			break;
		case eLarge: case eSmall: {
			// positions given as a range or an array give an array of values; one position, or
			// an error, a single value
			Operand positions = args[first + 1];
			// Decides whether the result stays an array; it is read before either operand is
			// prepared, because prepareCells works on the operands in place.
			boolean array = positions.isRange() || positions.isArray();
			// both are written in place: an array written in the formula is kept apart from them
			if (r.isArray())
				r.prepareCells();
			if (array)
				positions.prepareCells();
			if (m_eFuncNum == eLarge)
				new TopNFunc().evaluate(t, args, first);
			else
				new KthFunction().evaluate(t, args, first);
			// An array result is left as the delegate wrote it unless it became an error, in which
			// case it goes through CoreFunctions.result like a single value.
			if (!array || r.isError())
				CoreFunctions.result(r);
			break;
		}
		case eFrequency:
			// FREQUENCY gets no CoreFunctions.result call here; computeFrequencies leaves the
			// result in args[first] on its own.
			new FrequencyFunc().computeFrequencies(t, args, first);
			break;
		case eGeoMean:
			new GeoMeanFunc().compute(t, args, first, count);
			CoreFunctions.result(r);
			break;
		case eHarMean:
			new HarmonicMeanFunc().compute(t, args, first, count);
			CoreFunctions.result(r);
			break;
		case eKurt:
			// The accumulator takes the first and last argument indexes, so count arguments from
			// first end at first + count - 1.
			new KurtosisAccumulator().evaluateRange(t, args, first, first + count - 1);
			CoreFunctions.result(r);
			break;
		case eSkew:
			new SkewnessStats().accumulateAt(t, args, first, first + count - 1);
			CoreFunctions.result(r);
			break;
		case eAveDev:
			new AverageDevOperator().evaluate(t, args, first, count);
			CoreFunctions.result(r);
			break;
		case eDevSq:
			new VarianceAccumulator().evaluateStep(t, args, first, count);
			CoreFunctions.result(r);
			break;
		case eMaxA:
			new MaxFunc().evaluate(t, args, first, count);
			CoreFunctions.result(r);
			break;
		case eMinA:
			new MinFunc().evaluate(t, args, first, count);
			CoreFunctions.result(r);
			break;
		case eAverageA:
			new AverageFunc().evaluate(t, args, first, count);
			CoreFunctions.result(r);
			break;
		case eStDevA:
			new StdevFunction().evaluate(t, args, first, count);
			CoreFunctions.result(r);
			break;
		case eStDevPA:
			new StdevPFunction().evaluate(t, args, first, count);
			CoreFunctions.result(r);
			break;
		case eVarA:
			new SampleVarianceFunc().evaluate(t, args, first, count);
			CoreFunctions.result(r);
			break;
		case eVarPA:
			new PopVarianceFunc().evaluate(t, args, first, count);
			CoreFunctions.result(r);
			break;
		// Functions that need the data sorted or counted share ordered, which reads their extra
		// parameters itself.
		case eRank: case eTrimMean: case ePercentile: case ePercentRank: case eQuartile: case eMode:
		case eMedian:
			ordered(t, args, first, count);
			break;
		case eProb:
			prob(t, args, first, count);
			break;
		case eTranspose: case eMDeterm: case eMInverse: case eMMult:
			matrix(t, args, first);
			break;
		case eSumXmY2: case eSumX2mY2: case eSumX2pY2: case eSumProduct:
			products(t, args, first, count);
			break;
		case eChiTest: case eFTest: case eTTest: case eZTest:
			test(t, args, first, count);
			break;
		case eSubtotal: case eRoman: case eHyperlink: case eAreas: case eCell: case eCountBlank:
		case eInfo: case eDateDif:
			misc(t, args, first, count);
			break;
		case eFindB: case eSearchB: case eReplaceB: case eLeftB: case eRightB: case eMidB: case eLenB:
		case eASC: case eDBCS:
			bytes(t, args, first, count);
			break;
		case eGetPivotData:
			pivotData(t, args, first, count);
			break;
		// Everything not matched above goes to distribution, which covers the distributions,
		// POWER, RADIANS and DEGREES and gives error 8 for a number it has no case for.
		default:
			distribution(t, args, first, count);
			break;
		}
	}

	// -------------------- collecting numbers --------------------

	/**
	 * Collects the numbers of a walk, in their order.
	 */
	static final class Numbers extends Accumulator
	{
		/**
		 * Starts at 16 slots and doubles when full, so a walk of 17 numbers grows it once, to 32.
		 */
		double[] values = new double[16];
		int count;

		@Override
		void reset()
		{
			// Only the count is cleared; stale values past count are ignored, because toArray
			// copies just the first count.
			count = 0;
		}

		@Override
		void accumulate(double x)
		{
			if (count == values.length)
				values = Arrays.copyOf(values, count * 2);
			values[count++] = x;
		}

		/**
		 * Nothing is written to the result: the caller takes the numbers through toArray instead.
		 */
		@Override
		void finish(Operand result)
		{
		}

		double[] toArray()
		{
			return Arrays.copyOf(values, count);
		}
	}

	/**
	 * The numbers of the count arguments from first on, as SUM reads them; null after an error,
	 * which is then in args[first].
	 */
	static double[] collect(Evaluator t, Operand[] args, int first, int count)
	{
		Numbers numbers = new Numbers();
		// The walk can leave an error in args[first]; that slot is checked after the walk, not the
		// accumulator.
		t.walkValues(numbers, count, first);
		if (args[first].isError())
			return null;
		return numbers.toArray();
	}

	/**
	 * The value at fraction k (0 to 1) of the sorted values, between neighbours by linear
	 * interpolation.
	 */
	static double percentile(double[] sorted, double k)
	{
		// Example: sorted {1, 2, 3, 4} with k = 0.4 gives rank 1.2 and low 1, so the result is 2 +
		// 0.2 × (3 − 2) = 2.2. Callers pass a non-empty array; ordered rejects empty data before
		// calling here.
		double rank = k * (sorted.length - 1);
		int low = (int) Math.floor(rank);
		// At k = 1 the rank lands on the last index, and there is no upper neighbour to
		// interpolate with; an array of one value also ends here with rank 0.
		if (low >= sorted.length - 1)
			return sorted[sorted.length - 1];
		return sorted[low] + (rank - low) * (sorted[low + 1] - sorted[low]);
	}

	/**
	 * RANK, TRIMMEAN, PERCENTILE, PERCENTRANK, QUARTILE, MODE and MEDIAN, over the numbers of the
	 * data argument (all arguments for MODE and MEDIAN).
	 */
	private void ordered(Evaluator t, Operand[] args, int first, int count)
	{
		Operand r = args[first];
		// Holds up to three numeric parameters: the number and order for RANK, and for the others
		// the arguments that follow the data, such as k or the PERCENTRANK significance.
		double[] p = new double[3];
		boolean rank = m_eFuncNum == eRank;
		// RANK's data is its second argument; for the others the data comes first, so r is also
		// the data slot.
		int data = rank ? first + 1 : first;
		// MODE and MEDIAN take every argument as data; the others read only one data argument and
		// treat the rest as parameters.
		int dataCount = m_eFuncNum == eMode || m_eFuncNum == eMedian ? count : 1;
		if (rank) {
			if (!CoreFunctions.number(t, r)) {
				CoreFunctions.result(r);
				return;
			}
			p[0] = r.number;
			// A missing order counts as 0, which ranks by how many values are larger.
			p[1] = CoreFunctions.optional(t, args, first, count, 2, 0);
		} else if (dataCount == 1) {
			// Reads arguments 1 to count − 1 into p[0] and up: for example, PERCENTILE(data, 0.9)
			// puts 0.9 in p[0]. A failing parameter passes its own error code to the result.
			for (int i = 1; i < count; i++) {
				Operand o = args[first + i];
				if (!CoreFunctions.number(t, o)) {
					CoreFunctions.result(r).setErrorCode(o.getErrorCode());
					return;
				}
				p[i - 1] = o.number;
			}
			// Only PERCENTRANK reads p[1]; with no third argument its significance becomes 3
			// digits.
			if (count < 3)
				p[1] = 3;
		}
		// Parameters are read first. For RANK, p[0] already holds the number before collect works
		// on the data argument; for the others r is the data itself, so nothing has been
		// overwritten yet.
		double[] v = collect(t, args, data, dataCount);
		if (v == null) {
			// collect leaves a data error in args[data], which for RANK is not r, so the code is
			// copied across explicitly.
			CoreFunctions.result(r).setErrorCode(args[data].getErrorCode());
			return;
		}
		CoreFunctions.result(r);
		if (m_eFuncNum == eMode) {
			mode(r, v);
			return;
		}
		if (v.length == 0) {
			// Empty data gives error 7 for RANK and PERCENTRANK and error 6 for the rest.
			r.setErrorCode(m_eFuncNum == eRank || m_eFuncNum == ePercentRank ? (short) 7 : (short) 6);
			return;
		}
		double[] sorted = v.clone();
		Arrays.sort(sorted);
		int n = sorted.length;
		switch (m_eFuncNum) {
		case eRank: {
			int below = 0;
			int above = 0;
			boolean found = false;
			// Example: sorted {1, 3, 3, 5} and number 3 give below 1 and above 1, so rank 2 either
			// way. Equal values share a rank, and a number absent from the data gives error 7.
			for (double x : sorted) {
				if (x < p[0])
					below++;
				else if (x > p[0])
					above++;
				else
					found = true;
			}
			if (!found)
				r.setErrorCode((short) 7);
			else
				r.setNumber(1 + (p[1] == 0 ? above : below));
			return;
		}
		case eMedian:
			// For an even count the two middle values are averaged: {1, 2, 4, 8} gives (2 + 4) / 2
			// = 3.
			r.setNumber(n % 2 == 1 ? sorted[n / 2] : (sorted[n / 2 - 1] + sorted[n / 2]) / 2.0);
			return;
		case ePercentile:
			if (p[0] < 0 || p[0] > 1)
				r.setErrorCode((short) 6);
			else
				r.setNumber(percentile(sorted, p[0]));
			return;
		case eQuartile: {
			// The quartile number is truncated: 2.7 gives q = 2 and percentile 0.5. Negative
			// inputs are caught by the p[0] < 0 test, because truncation alone would turn −0.5
			// into 0.
			int q = (int) p[0];
			if (p[0] < 0 || q > 4)
				r.setErrorCode((short) 6);
			else
				r.setNumber(percentile(sorted, q / 4.0));
			return;
		}
		case eTrimMean: {
			if (p[0] < 0 || p[0] >= 1) {
				r.setErrorCode((short) 6);
				return;
			}
			// Example: n = 10 and p = 0.25 give cut = floor(1.25) = 1, so one value is dropped
			// from each end and the mean is taken over 8 values. Because p < 1, cut stays under n
			// / 2, which keeps the divisor above zero.
			int cut = (int) Math.floor(n * p[0] / 2.0);
			double sum = 0;
			for (int i = cut; i < n - cut; i++)
				sum += sorted[i];
			r.setNumber(sum / (n - 2 * cut));
			return;
		}
		default: {
			double x = p[0];
			int significance = (int) p[1];
			if (significance < 1) {
				r.setErrorCode((short) 6);
				return;
			}
			// PERCENTRANK: an x outside the data range gives error 7; inside it the rank is
			// interpolated between neighbours.
			if (x < sorted[0] || x > sorted[n - 1]) {
				r.setErrorCode((short) 7);
				return;
			}
			double rank2;
			// With one value, the range test leaves only x equal to that value, so its rank is 1.
			if (n == 1)
				rank2 = 1.0;
			else {
				int below = 0;
				// below cannot pass n − 1 here, because x is at most sorted[n − 1].
				while (below < n && sorted[below] < x)
					below++;
				if (sorted[below] == x)
					rank2 = below / (double) (n - 1);
				else {
					double lowRank = (below - 1) / (double) (n - 1);
					double highRank = below / (double) (n - 1);
					// Example: sorted {1, 2, 4, 8} with x = 3 gives below 2, lowRank 1/3 and
					// highRank 2/3, so rank2 = 1/3 + (3 − 2)/(4 − 2) × 1/3 = 0.5.
					rank2 = lowRank + (x - sorted[below - 1]) / (sorted[below] - sorted[below - 1]) * (highRank - lowRank);
				}
			}
			double scale = Math.pow(10, significance);
			// Truncates to significance digits rather than rounding: 1/3 with 3 digits gives
			// floor(333.33…)/1000 = 0.333. The 1e-9 lifts a product sitting just below a whole
			// number because of rounding, so it keeps that digit.
			r.setNumber(Math.floor(rank2 * scale + 1e-9) / scale);
			return;
		}
		}
	}

	/**
	 * MODE: the value that occurs most often, the first of them in the order of the data; error 7
	 * (#N/A) when no value repeats.
	 */
	private static void mode(Operand r, double[] v)
	{
		// best starts at 1, so a value seen only once is never chosen, and the final test turns
		// that into error 7.
		int best = 1;
		double value = 0;
		for (int i = 0; i < v.length; i++) {
			int n = 0;
			// Counting from i onward gives each value's full count at its first occurrence, and
			// the strict > keeps the earliest value on ties: {2, 5, 5, 2} gives 2.
			for (int j = i; j < v.length; j++)
				if (v[j] == v[i])
					n++;
			if (n > best) {
				best = n;
				value = v[i];
			}
		}
		if (best < 2)
			r.setErrorCode((short) 7);
		else
			r.setNumber(value);
	}

	/**
	 * The cell values of an argument by position: a reference, an array or a single value.
	 */
	private static CoreFunctions.Values values(Evaluator t, Operand o)
	{
		return new CoreFunctions.Values(t, o);
	}

	/**
	 * PROB(values, probabilities, lower, upper): the sum of the probabilities of the values from
	 * lower to upper (lower alone when there is no upper).
	 */
	private static void prob(Evaluator t, Operand[] args, int first, int count)
	{
		Operand r = args[first];
		// Both argument slots are read into Values before anything is written to r, which is also
		// the values argument.
		CoreFunctions.Values xs = values(t, args[first]);
		CoreFunctions.Values ps = values(t, args[first + 1]);
		double lower = CoreFunctions.optional(t, args, first, count, 2, Double.NaN);
		// A missing upper defaults to lower, so PROB(x, p, 3) sums the probabilities of the values
		// equal to 3; a missing lower leaves NaN and gives error 3.
		double upper = CoreFunctions.optional(t, args, first, count, 3, lower);
		if (Double.isNaN(lower) || Double.isNaN(upper)) {
			CoreFunctions.result(r).setErrorCode((short) 3);
			return;
		}
		int n = xs.rows * xs.cols;
		// Only the cell counts have to agree, not the shapes: a 2×3 and a 3×2 pair up cell by cell
		// in reading order.
		if (n != ps.rows * ps.cols) {
			CoreFunctions.result(r).setErrorCode((short) 7);
			return;
		}
		double total = 0;
		double sum = 0;
		for (int i = 0; i < xs.rows; i++)
			for (int j = 0; j < xs.cols; j++) {
				int k = i * xs.cols + j;
				// Maps the reading-order index k into the probability grid's own shape, so the two
				// grids may differ in layout.
				CellValue pv = ps.get(k / ps.cols, k % ps.cols);
				if (pv.isError()) {
					CoreFunctions.result(r).setErrorCode(pv.getErrorCode());
					return;
				}
				// A probability cell that is not a number is skipped entirely: it is neither in
				// total nor in sum.
				if (!pv.isNumber())
					continue;
				double p = pv.number;
				if (p <= 0 || p > 1) {
					CoreFunctions.result(r).setErrorCode((short) 6);
					return;
				}
				total += p;
				CellValue xv = xs.get(i, j);
				if (xv.isNumber() && xv.number >= lower && xv.number <= upper)
					sum += p;
			}
		// The probabilities read must add up to 1 within 1e-7, otherwise the result is error 6.
		if (Math.abs(total - 1.0) > 1e-7)
			CoreFunctions.result(r).setErrorCode((short) 6);
		else
			CoreFunctions.result(r).setNumber(sum);
	}

	// -------------------- matrices and regression --------------------

	/**
	 * The numbers of an argument as a matrix; null when a value is no number, with error 3
	 * (#VALUE!) or the value's error in r.
	 */
	private static double[][] numbers(Evaluator t, Operand o, Operand r)
	{
		if (o.isError()) {
			CoreFunctions.result(r).setErrorCode(o.getErrorCode());
			return null;
		}
		CoreFunctions.Values v = values(t, o);
		// An argument with no cells gives an empty matrix, which the callers check for.
		double[][] m = new double[v.rows][v.cols];
		for (int i = 0; i < v.rows; i++)
			for (int j = 0; j < v.cols; j++) {
				CellValue c = v.get(i, j);
				if (!c.isNumber()) {
					CoreFunctions.result(r).setErrorCode(c.isError() ? c.getErrorCode() : (short) 3);
					return null;
				}
				m[i][j] = c.number;
			}
		return m;
	}

	/**
	 * Makes r an array of the numbers of m.
	 */
	private static void setMatrix(Operand r, double[][] m)
	{
		CellValue[][] values = new CellValue[m.length][];
		for (int i = 0; i < m.length; i++) {
			values[i] = new CellValue[m[i].length];
			for (int j = 0; j < m[i].length; j++) {
				values[i][j] = new CellValue();
				// A NaN or infinite entry becomes error 6 in its own cell, while the rest of the
				// array keeps its numbers.
				if (Double.isNaN(m[i][j]) || Double.isInfinite(m[i][j]))
					values[i][j].setErrorCode((short) 6);
				else
					values[i][j].setNumber(m[i][j]);
			}
		}
		CoreFunctions.setArray(r, values);
	}

	/**
	 * Solves a x = b in place by Gauss-Jordan elimination with partial pivoting; returns the
	 * determinant of a, 0 when a is singular (b is then left unsolved). b may be null.
	 */
	static double eliminate(double[][] a, double[][] b)
	{
		// Both a and b are changed in place, with whole row arrays swapped by reference; callers
		// pass matrices they no longer need.
		int n = a.length;
		double det = 1.0;
		for (int c = 0; c < n; c++) {
			int pivot = c;
			for (int i = c + 1; i < n; i++)
				if (Math.abs(a[i][c]) > Math.abs(a[pivot][c]))
					pivot = i;
			// Only an exact zero pivot counts as singular, after the largest remaining entry in
			// the column has been chosen.
			if (a[pivot][c] == 0.0)
				return 0.0;
			if (pivot != c) {
				double[] tmp = a[pivot];
				a[pivot] = a[c];
				a[c] = tmp;
				if (b != null) {
					tmp = b[pivot];
					b[pivot] = b[c];
					b[c] = tmp;
				}
				// Each row swap flips the sign of the determinant. Example: a = {{2, 1}, {4, 3}}
				// swaps rows (det −1), pivots 4 (det −4), leaves −0.5 in the second pivot, and
				// ends with det 2 = 2·3 − 1·4.
				det = -det;
			}
			double d = a[c][c];
			det *= d;
			for (int j = 0; j < n; j++)
				a[c][j] /= d;
			if (b != null)
				for (int j = 0; j < b[c].length; j++)
					b[c][j] /= d;
			// Clears column c in every other row, above and below, which is the Gauss-Jordan step;
			// a then ends as the identity and b as the solution.
			for (int i = 0; i < n; i++) {
				if (i == c || a[i][c] == 0.0)
					continue;
				double f = a[i][c];
				for (int j = 0; j < n; j++)
					a[i][j] -= f * a[c][j];
				if (b != null)
					for (int j = 0; j < b[i].length; j++)
						b[i][j] -= f * b[c][j];
			}
		}
		return det;
	}

	/**
	 * TRANSPOSE, MDETERM, MINVERSE and MMULT.
	 */
	private void matrix(Evaluator t, Operand[] args, int first)
	{
		Operand r = args[first];
		if (m_eFuncNum == eTranspose) {
			if (r.isError()) {
				CoreFunctions.result(r);
				return;
			}
			CoreFunctions.Values v = values(t, r);
			// TRANSPOSE copies any kind of value, not only numbers, into an array with rows and
			// columns swapped.
			CellValue[][] out = new CellValue[v.cols][v.rows];
			for (int i = 0; i < v.rows; i++)
				for (int j = 0; j < v.cols; j++) {
					out[j][i] = new CellValue();
					out[j][i].assignFrom(v.get(i, j));
				}
			CoreFunctions.setArray(r, out);
			return;
		}
		// The other three need numbers: any non-number cell ends here with error 3 or with the
		// cell's own error.
		double[][] a = numbers(t, r, r);
		if (a == null)
			return;
		if (m_eFuncNum == eMMult) {
			double[][] b = numbers(t, args[first + 1], r);
			if (b == null)
				return;
			// The inner sizes must match: a 2×3 times a 3×1 gives a 2×1; an empty operand or a
			// mismatch gives error 3.
			if (a.length == 0 || b.length == 0 || a[0].length != b.length) {
				CoreFunctions.result(r).setErrorCode((short) 3);
				return;
			}
			double[][] c = new double[a.length][b[0].length];
			for (int i = 0; i < a.length; i++)
				for (int j = 0; j < b[0].length; j++)
					for (int k = 0; k < b.length; k++)
						c[i][j] += a[i][k] * b[k][j];
			setMatrix(r, c);
			return;
		}
		int n = a.length;
		// MDETERM and MINVERSE need a non-empty square matrix.
		if (n == 0 || a[0].length != n) {
			CoreFunctions.result(r).setErrorCode((short) 3);
			return;
		}
		if (m_eFuncNum == eMDeterm) {
			// A singular matrix gives a determinant of 0 rather than an error.
			CoreFunctions.result(r).setNumber(eliminate(a, null));
			return;
		}
		// Starts from the identity; eliminate turns it into the inverse of a while it reduces a.
		double[][] inverse = new double[n][n];
		for (int i = 0; i < n; i++)
			inverse[i][i] = 1.0;
		if (eliminate(a, inverse) == 0.0)
			CoreFunctions.result(r).setErrorCode((short) 6);
		else
			setMatrix(r, inverse);
	}

	/**
	 * LINEST, LOGEST, TREND and GROWTH: the least-squares fit of y on the columns of x (rows of x
	 * when y is a row), of ln y for LOGEST and GROWTH.
	 */
	private void regression(Evaluator t, Operand[] args, int first, int count)
	{
		Operand r = args[first];
		// LOGEST and GROWTH fit ln y and exponentiate the results; TREND and GROWTH return fitted
		// values instead of coefficients.
		boolean exponential = m_eFuncNum == eLogEst || m_eFuncNum == eGrowth;
		boolean predict = m_eFuncNum == eTrend || m_eFuncNum == eGrowth;
		double[][] ym = numbers(t, r, r);
		if (ym == null)
			return;
		int rows = ym.length;
		int cols = rows == 0 ? 0 : ym[0].length;
		// A single column of y makes observations run down columns; any other shape, a single row
		// included, is read as a row layout.
		boolean vertical = cols == 1;
		int n = rows * cols;
		double[] y = new double[n];
		for (int i = 0; i < n; i++) {
			y[i] = ym[i / cols][i % cols];
			if (exponential) {
				// Logarithms need positive y, so a y of 0 or less gives error 6 in the exponential
				// fits.
				if (y[i] <= 0) {
					CoreFunctions.result(r).setErrorCode((short) 6);
					return;
				}
				y[i] = Math.log(y[i]);
			}
		}
		double[][] x;
		boolean hasX = given(args, first, count, 1);
		if (hasX) {
			double[][] xm = numbers(t, args[first + 1], r);
			if (xm == null)
				return;
			x = observations(xm, n, rows, cols);
			if (x == null) {
				CoreFunctions.result(r).setErrorCode((short) 4);
				return;
			}
		} else {
			// With no known x, the x values are 1, 2, …, n, one variable.
			x = new double[n][1];
			for (int i = 0; i < n; i++)
				x[i][0] = i + 1;
		}
		// TREND and GROWTH take (known_y, known_x, new_x, const), so const is at index 3; LINEST
		// and LOGEST take (known_y, known_x, const, stats), so const is at index 2.
		int constIndex = predict ? 3 : 2;
		boolean constant = true;
		if (given(args, first, count, constIndex)) {
			Boolean b = CoreFunctions.bool(t, args[first + constIndex]);
			if (b == null) {
				CoreFunctions.result(r).setErrorCode(args[first + constIndex].getErrorCode());
				return;
			}
			constant = b.booleanValue();
		}
		// k is the number of variables; coef holds k slopes followed by the intercept at index k.
		int k = x[0].length;
		double[] coef = fit(x, y, constant);
		if (coef == null) {
			CoreFunctions.result(r).setErrorCode((short) 6);
			return;
		}
		if (predict) {
			// Without new x the fitted values are computed at the known x, in y's shape.
			double[][] nx = x;
			int outRows = vertical ? n : 1;
			int outCols = vertical ? 1 : n;
			if (given(args, first, count, 2)) {
				double[][] nm = numbers(t, args[first + 2], r);
				if (nm == null)
					return;
				// With one variable every cell of new x is an observation and the output takes new
				// x's shape; with more variables the observations are rows of new x when y is a
				// column, and columns otherwise.
				int m = k == 1 ? nm.length * nm[0].length : vertical ? nm.length : nm[0].length;
				nx = observations(nm, m, vertical ? m : 1, vertical ? 1 : m);
				// New x must supply the same number of variables as the fit, otherwise error 4.
				if (nx == null || nx[0].length != k) {
					CoreFunctions.result(r).setErrorCode((short) 4);
					return;
				}
				outRows = k == 1 ? nm.length : vertical ? m : 1;
				outCols = k == 1 ? nm[0].length : vertical ? 1 : m;
			}
			double[][] out = new double[outRows][outCols];
			for (int i = 0; i < nx.length; i++) {
				double v = coef[k];
				for (int j = 0; j < k; j++)
					v += coef[j] * nx[i][j];
				out[i / outCols][i % outCols] = exponential ? Math.exp(v) : v;
			}
			setMatrix(r, out);
			return;
		}
		boolean stats = false;
		if (given(args, first, count, 3)) {
			Boolean b = CoreFunctions.bool(t, args[first + 3]);
			if (b == null) {
				CoreFunctions.result(r).setErrorCode(args[first + 3].getErrorCode());
				return;
			}
			stats = b.booleanValue();
		}
		double[][] out = new double[stats ? 5 : 1][k + 1];
		for (int j = 0; j < k; j++)
			out[0][j] = exponential ? Math.exp(coef[k - 1 - j]) : coef[k - 1 - j];
		out[0][k] = exponential ? Math.exp(coef[k]) : coef[k];
		// Without enough degrees of freedom, or with singular normal equations, the statistics
		// cannot be formed and the result is error 6.
		if (stats && !statistics(x, y, coef, constant, out)) {
			CoreFunctions.result(r).setErrorCode((short) 6);
			return;
		}
		// Statistics rows 2 to 4 hold values only in their first two columns; the remaining cells
		// are marked NaN.
		if (stats)
			for (int i = 2; i < 5; i++)
				for (int j = 2; j <= k; j++)
					out[i][j] = Double.NaN;
		CellValue[][] values = new CellValue[out.length][k + 1];
		for (int i = 0; i < out.length; i++)
			for (int j = 0; j <= k; j++) {
				values[i][j] = new CellValue();
				// NaN cells here become error 7, unlike setMatrix, which gives error 6; this
				// covers the unused cells, a missing intercept error and an F with zero residual.
				if (Double.isNaN(out[i][j]))
					values[i][j].setErrorCode((short) 7);
				else
					values[i][j].setNumber(out[i][j]);
			}
		CoreFunctions.setArray(r, values);
	}

	/**
	 * Whether the argument at index was given: one left out is an empty value, while a reference
	 * or an array holds no value of its own before it is read.
	 */
	private static boolean given(Operand[] args, int first, int count, int index)
	{
		// An omitted argument arrives as an empty plain value, while a reference or array operand
		// counts as given before it is read.
		return index < count && !(args[first + index].kind == Operand.VALUE && args[first + index].isEmpty());
	}

	/**
	 * The observations of the x values, one row of variables per y value: the columns of xm when y
	 * is a column, its rows when y is a row, or xm itself for one variable. Null when the sizes
	 * do not meet.
	 */
	private static double[][] observations(double[][] xm, int n, int yRows, int yCols)
	{
		int rows = xm.length;
		int cols = xm[0].length;
		double[][] x;
		// Tested first: when xm has exactly n cells it is one variable in reading order whatever
		// its shape, so a 2×2 x against a 4×1 y gives one variable, not two.
		if (rows * cols == n) {
			x = new double[n][1];
			for (int i = 0; i < n; i++)
				x[i][0] = xm[i / cols][i % cols];
		} else if (yCols == 1 && rows == n) {
			// A column y with n rows of x takes each x column as a variable, unchanged.
			x = xm;
		} else if (yRows == 1 && cols == n) {
			// A row y with n columns of x has its x transposed, so each x row becomes a variable.
			x = new double[n][rows];
			for (int i = 0; i < n; i++)
				for (int j = 0; j < rows; j++)
					x[i][j] = xm[j][i];
		} else
			return null;
		return x;
	}

	/**
	 * The least-squares coefficients of y on the columns of x: the k slopes, then the intercept
	 * (0 without constant). Null when the normal equations are singular.
	 */
	static double[] fit(double[][] x, double[] y, boolean constant)
	{
		int n = y.length;
		int k = x[0].length;
		int p = constant ? k + 1 : k;
		double[][] a = new double[p][p];
		double[][] b = new double[p][1];
		// Builds the normal equations XᵀX·c = Xᵀy row by row; with constant each row gets a
		// trailing 1 for the intercept. Example: x {1, 2, 3}, y {2, 4, 6} give a = {{14, 6}, {6,
		// 3}} and b = {28, 12}, solved by slope 2 and intercept 0.
		for (int i = 0; i < n; i++) {
			double[] row = new double[p];
			for (int j = 0; j < k; j++)
				row[j] = x[i][j];
			if (constant)
				row[k] = 1.0;
			for (int u = 0; u < p; u++) {
				b[u][0] += row[u] * y[i];
				for (int v = 0; v < p; v++)
					a[u][v] += row[u] * row[v];
			}
		}
		if (eliminate(a, b) == 0.0)
			return null;
		double[] coef = new double[k + 1];
		for (int j = 0; j < k; j++)
			coef[j] = b[j][0];
		// Without constant there is no intercept unknown, and the intercept is reported as 0.
		coef[k] = constant ? b[k][0] : 0.0;
		return coef;
	}

	/**
	 * The statistics rows of LINEST: standard errors, r² and the standard error of y, F and the
	 * degrees of freedom, the regression and residual sums of squares.
	 */
	private static boolean statistics(double[][] x, double[] y, double[] coef, boolean constant, double[][] out)
	{
		int n = y.length;
		int k = x[0].length;
		int p = constant ? k + 1 : k;
		double mean = 0;
		for (double v : y)
			mean += v;
		mean /= n;
		double ssResid = 0;
		double ssTotal = 0;
		for (int i = 0; i < n; i++) {
			double fitted = coef[k];
			for (int j = 0; j < k; j++)
				fitted += coef[j] * x[i][j];
			ssResid += (y[i] - fitted) * (y[i] - fitted);
			// Without a constant, the total sum of squares is taken about 0 instead of the mean.
			double d = constant ? y[i] - mean : y[i];
			ssTotal += d * d;
		}
		// Degrees of freedom are observations minus fitted parameters; 3 points with slope and
		// intercept leave 1.
		int df = n - p;
		if (df <= 0)
			return false;
		double ssReg = ssTotal - ssResid;
		double sey = Math.sqrt(ssResid / df);
		// XᵀX is rebuilt because eliminate destroyed the copy used in fit; its inverse times the
		// residual variance gives the coefficient variances.
		double[][] a = new double[p][p];
		for (int i = 0; i < n; i++)
			for (int u = 0; u < p; u++)
				for (int v = 0; v < p; v++)
					a[u][v] += (u < k ? x[i][u] : 1.0) * (v < k ? x[i][v] : 1.0);
		double[][] inverse = new double[p][p];
		for (int i = 0; i < p; i++)
			inverse[i][i] = 1.0;
		if (eliminate(a, inverse) == 0.0)
			return false;
		for (int j = 0; j < k; j++)
			out[1][k - 1 - j] = Math.sqrt(inverse[j][j]) * sey;
		out[1][k] = constant ? Math.sqrt(inverse[k][k]) * sey : Double.NaN;
		out[2][0] = ssTotal == 0 ? 1.0 : ssReg / ssTotal;
		out[2][1] = sey;
		// F = (ssReg / k) / (ssResid / df); a perfect fit with zero residual leaves NaN, which is
		// shown as error 7.
		out[3][0] = ssResid == 0 ? Double.NaN : ssReg / k / (ssResid / df);
		out[3][1] = df;
		out[4][0] = ssReg;
		out[4][1] = ssResid;
		return true;
	}

	// -------------------- sums of products --------------------

	/**
	 * SUMPRODUCT(arrays...), and SUMXMY2, SUMX2MY2 and SUMX2PY2 of two arrays of the same size; a
	 * union has no size and matches none. Values that are no number count as 0 in SUMPRODUCT and
	 * leave out their pair in the others.
	 */
	private void products(Evaluator t, Operand[] args, int first, int count)
	{
		Operand r = args[first];
		// SUMPRODUCT multiplies all its arguments; the other three always take exactly two.
		int n = m_eFuncNum == eSumProduct ? count : 2;
		CoreFunctions.Values[] v = new CoreFunctions.Values[n];
		for (int i = 0; i < n; i++) {
			Operand o = args[first + i];
			if (o.isError()) {
				CoreFunctions.result(r).setErrorCode(o.getErrorCode());
				return;
			}
			v[i] = values(t, o);
			// A multi-area argument or a size different from the first gives error 3 for
			// SUMPRODUCT and error 7 for the others.
			if (o.isMultiArea() || i > 0 && (v[i].rows != v[0].rows || v[i].cols != v[0].cols)) {
				CoreFunctions.result(r).setErrorCode(m_eFuncNum == eSumProduct ? (short) 3 : (short) 7);
				return;
			}
		}
		double sum = 0;
		int rows = v[0].usedRows();
		// Rows are limited by v[0].usedRows(), but at least one row is always read.
		for (int i = 0; i < v[0].rows && i < Math.max(rows, 1); i++)
			for (int j = 0; j < v[0].cols; j++) {
				double product = 1;
				double[] pair = new double[2];
				boolean numeric = true;
				for (int a = 0; a < n; a++) {
					CellValue c = v[a].get(i, j);
					// An error in any cell of any argument ends the whole sum with that error.
					if (c.isError()) {
						CoreFunctions.result(r).setErrorCode(c.getErrorCode());
						return;
					}
					// Example: {1, 2} and {3, "a"} give SUMPRODUCT 1·3 + 2·0 = 3, while SUMXMY2
					// gives (1 − 3)² = 4, because the second pair is left out.
					double x = c.isNumber() ? c.number : 0.0;
					numeric &= c.isNumber();
					product *= x;
					if (a < 2)
						pair[a] = x;
				}
				switch (m_eFuncNum) {
				case eSumProduct:
					sum += product;
					break;
				case eSumXmY2:
					if (numeric)
						sum += (pair[0] - pair[1]) * (pair[0] - pair[1]);
					break;
				case eSumX2mY2:
					if (numeric)
						sum += pair[0] * pair[0] - pair[1] * pair[1];
					break;
				default:
					if (numeric)
						sum += pair[0] * pair[0] + pair[1] * pair[1];
					break;
				}
			}
		CoreFunctions.setNumber(CoreFunctions.result(r), sum);
	}

	// -------------------- tests --------------------

	/**
	 * The probability that a Student t value with df degrees of freedom (not only whole ones)
	 * exceeds |t|, in one tail or in both.
	 */
	static double studentTail(double t, double df, int tails)
	{
		double oneTail = 0.5 * StatDistributions.betaI(df / (df + t * t), df / 2.0, 0.5);
		return tails == 2 ? 2 * oneTail : oneTail;
	}

	private static double mean(double[] v)
	{
		double s = 0;
		for (double x : v)
			s += x;
		return s / v.length;
	}

	/**
	 * The sample variance of v.
	 */
	private static double variance(double[] v)
	{
		double m = mean(v);
		double s = 0;
		for (double x : v)
			s += (x - m) * (x - m);
		// Divides by n − 1; callers make sure there are at least two values.
		return s / (v.length - 1);
	}

	/**
	 * CHITEST, FTEST, TTEST and ZTEST.
	 */
	private void test(Evaluator t, Operand[] args, int first, int count)
	{
		Operand r = args[first];
		switch (m_eFuncNum) {
		case eChiTest: {
			// The table's dimensions are read before the chi-square evaluator writes its result
			// into r.
			CoreFunctions.Values actual = values(t, args[first]);
			int rows = actual.rows;
			int cols = actual.cols;
			ChiSquareStat chi = new ChiSquareStat();
			chi.evaluate(t, args, first);
			if (r.isError()) {
				CoreFunctions.result(r);
				return;
			}
			CoreFunctions.result(r);
			if (chi.errorFlag != 0) {
				r.setErrorCode(chi.errorFlag);
				return;
			}
			// A table with both dimensions above 1 has (rows − 1)(cols − 1) degrees of freedom, a
			// single row or column has cells − 1: 3×4 gives 6, 1×5 gives 4, and 1×1 gives 0, which
			// ends as error 7.
			long df = rows > 1 && cols > 1 ? (long) (rows - 1) * (cols - 1) : (long) rows * cols - 1;
			if (df < 1)
				r.setErrorCode((short) 7);
			else
				r.setNumber(StatMath.chiSquareDist(chi.sumSquares, df));
			return;
		}
		case eFTest: {
			double[] a = collect(t, args, first, 1);
			// The second argument is read only when the first gave numbers; a first-argument error
			// is already in r.
			double[] b = a == null ? null : collect(t, args, first + 1, 1);
			if (b == null) {
				CoreFunctions.result(r).setErrorCode(a == null ? r.getErrorCode() : args[first + 1].getErrorCode());
				return;
			}
			CoreFunctions.result(r);
			// Fewer than two values or zero variance on either side gives error 2, because the
			// ratio would divide by zero.
			if (a.length < 2 || b.length < 2 || variance(a) == 0 || variance(b) == 0) {
				r.setErrorCode((short) 2);
				return;
			}
			double f = variance(a) / variance(b);
			double p = StatDistributions.betaI((a.length - 1) * f / ((a.length - 1) * f + (b.length - 1)),
					(a.length - 1) / 2.0, (b.length - 1) / 2.0);
			// Two-sided: twice the smaller tail. Equal variances and equal sizes give f = 1 and p
			// = 0.5, so the result is 1.
			r.setNumber(2 * Math.min(p, 1 - p));
			return;
		}
		case eTTest: {
			double tails = CoreFunctions.optional(t, args, first, count, 2, Double.NaN);
			double type = CoreFunctions.optional(t, args, first, count, 3, Double.NaN);
			// Tails and type are required; either one missing leaves NaN and gives error 3.
			if (Double.isNaN(tails) || Double.isNaN(type)) {
				CoreFunctions.result(r).setErrorCode((short) 3);
				return;
			}
			int tl = (int) tails;
			int ty = (int) type;
			if (tl != 1 && tl != 2 || ty < 1 || ty > 3) {
				CoreFunctions.result(r).setErrorCode((short) 6);
				return;
			}
			// Type 1 pairs the values cell by cell; types 2 and 3 treat the two samples
			// independently.
			if (ty == 1) {
				ttestPaired(t, args, first, tl);
				return;
			}
			double[] a = collect(t, args, first, 1);
			double[] b = a == null ? null : collect(t, args, first + 1, 1);
			if (b == null) {
				CoreFunctions.result(r).setErrorCode(a == null ? r.getErrorCode() : args[first + 1].getErrorCode());
				return;
			}
			CoreFunctions.result(r);
			int n1 = a.length;
			int n2 = b.length;
			if (n1 < 2 || n2 < 2) {
				r.setErrorCode((short) 2);
				return;
			}
			double v1 = variance(a);
			double v2 = variance(b);
			double tv;
			double df;
			if (ty == 2) {
				// Type 2 pools the variances, with n1 + n2 − 2 degrees of freedom; for example 5
				// and 5 values give 8.
				double pooled = ((n1 - 1) * v1 + (n2 - 1) * v2) / (n1 + n2 - 2);
				tv = (mean(a) - mean(b)) / Math.sqrt(pooled * (1.0 / n1 + 1.0 / n2));
				df = n1 + n2 - 2;
			} else {
				double s1 = v1 / n1;
				double s2 = v2 / n2;
				tv = (mean(a) - mean(b)) / Math.sqrt(s1 + s2);
				// Type 3 uses the Welch-Satterthwaite degrees of freedom, which need not be a
				// whole number.
				df = (s1 + s2) * (s1 + s2) / (s1 * s1 / (n1 - 1) + s2 * s2 / (n2 - 1));
			}
			CoreFunctions.setNumber(r, studentTail(Math.abs(tv), df, tl));
			return;
		}
		default: {
			ZTestFunc z = new ZTestFunc();
			double mu = CoreFunctions.optional(t, args, first, count, 1, Double.NaN);
			double sigma = CoreFunctions.optional(t, args, first, count, 2, Double.NaN);
			if (Double.isNaN(mu)) {
				CoreFunctions.result(r).setErrorCode((short) 3);
				return;
			}
			z.mu = mu;
			// Sigma counts as given only when there is a third argument that reads as a number;
			// otherwise sigmaKnown is false.
			z.sigmaKnown = count > 2 && !Double.isNaN(sigma);
			if (z.sigmaKnown && sigma <= 0) {
				CoreFunctions.result(r).setErrorCode((short) 6);
				return;
			}
			z.stdDev = sigma;
			// The accumulator walks the data argument and leaves its result in args[first].
			t.walkValues(z, 1, first);
			CoreFunctions.result(r);
			return;
		}
		}
	}

	private static void ttestPaired(Evaluator t, Operand[] args, int first, int tails)
	{
		Operand r = args[first];
		CoreFunctions.Values a = values(t, args[first]);
		CoreFunctions.Values b = values(t, args[first + 1]);
		// Cell counts must match; the pairs are taken in reading order of each range.
		if (a.rows * a.cols != b.rows * b.cols) {
			CoreFunctions.result(r).setErrorCode((short) 7);
			return;
		}
		double[] d = new double[a.rows * a.cols];
		int n = 0;
		for (int i = 0; i < d.length; i++) {
			CellValue x = a.get(i / a.cols, i % a.cols);
			double xv = x.number;
			boolean xn = x.isNumber();
			// An error in either cell of a pair ends the test with that error, even when the other
			// cell is not a number.
			if (x.isError()) {
				CoreFunctions.result(r).setErrorCode(x.getErrorCode());
				return;
			}
			CellValue y = b.get(i / b.cols, i % b.cols);
			if (y.isError()) {
				CoreFunctions.result(r).setErrorCode(y.getErrorCode());
				return;
			}
			// A pair counts only when both cells are numbers.
			if (xn && y.isNumber())
				d[n++] = xv - y.number;
		}
		CoreFunctions.result(r);
		if (n < 2) {
			r.setErrorCode((short) 2);
			return;
		}
		double[] diffs = Arrays.copyOf(d, n);
		// Fewer than two pairs, or identical differences with zero variance, give error 2.
		double v = variance(diffs);
		if (v == 0) {
			r.setErrorCode((short) 2);
			return;
		}
		double tv = mean(diffs) / Math.sqrt(v / n);
		CoreFunctions.setNumber(r, studentTail(Math.abs(tv), n - 1, tails));
	}

	// -------------------- distributions --------------------

	/**
	 * The standard normal value whose cumulative probability is p (0 < p < 1).
	 */
	static double normalInverse(double p)
	{
		// Φ(−x) falls as x rises over [−40, 40]; the root found for p is negated to give the value
		// whose cumulative probability is p.
		return -StatDistributions.bisectDecreasing(-40, 40, p, x -> StatMath.normDist(-x, 0, 1, true));
	}

	/**
	 * Reads the arguments as numbers, returning null after an error, which is left in r.
	 */
	private static double[] arguments(Evaluator t, Operand[] args, int first, int count)
	{
		// At least 5 slots, so cases can read v[1] to v[4] directly; slots for arguments not given
		// stay 0, which makes a missing cumulative flag read as false.
		double[] v = new double[Math.max(count, 5)];
		if (!CoreFunctions.numbers(t, args, first, count, v))
			return null;
		return v;
	}

	/**
	 * The functions of numbers alone: the distributions, POWER, RADIANS and DEGREES.
	 */
	private void distribution(Evaluator t, Operand[] args, int first, int count)
	{
		Operand r = args[first];
		double[] v = arguments(t, args, first, count);
		if (v == null)
			return;
		// From here on, invalid input leaves result NaN, which goes to CoreFunctions.setNumber at
		// the end like any other result.
		CoreFunctions.result(r);
		double x = v[0];
		double result;
		switch (m_eFuncNum) {
		case eBetaDist: case eBetaInv: {
			double a = v[1], b = v[2];
			// The bounds default to 0 and 1, the standard beta interval.
			double lower = count > 3 ? v[3] : 0.0;
			double upper = count > 4 ? v[4] : 1.0;
			if (a <= 0 || b <= 0 || lower >= upper) {
				result = Double.NaN;
				break;
			}
			if (m_eFuncNum == eBetaDist)
				result = x < lower || x > upper ? Double.NaN : StatMath.betaDist(x, a, b, lower, upper, true);
			else if (x <= 0 || x > 1)
				result = Double.NaN;
			else
				result = lower + (upper - lower) * -StatDistributions.bisectDecreasing(-1, 0, x,
						u -> StatDistributions.betaI(-u, a, b));
			break;
		}
		case eBinomDist: {
			// The success count and trials are truncated to whole numbers; v[3] is the cumulative
			// flag.
			int k = (int) x;
			int n = (int) v[1];
			double p = v[2];
			result = k < 0 || k > n || p < 0 || p > 1 ? Double.NaN : StatMath.binomDist(k, n, p, v[3] != 0);
			break;
		}
		case eCritBinom: {
			int n = (int) x;
			double p = v[1], alpha = v[2];
			if (n < 0 || p < 0 || p > 1 || alpha < 0 || alpha > 1) {
				result = Double.NaN;
				break;
			}
			int k = 0;
			// Finds the smallest k whose cumulative probability reaches alpha, capped at n.
			// Example: n = 1, p = 0.5, alpha 0.75: the cumulative probability at 0 is 0.5, so k
			// becomes 1 and stops at n.
			while (k < n && StatMath.binomDist(k, n, p, true) < alpha)
				k++;
			result = k;
			break;
		}
		case eChiDist: {
			long df = (long) v[1];
			result = x < 0 || df < 1 ? Double.NaN : StatMath.chiSquareDist(x, df);
			break;
		}
		case eChiInv: {
			long df = (long) v[1];
			result = x < 0 || x > 1 || df < 1 ? Double.NaN : StatMath.chiSquareInv(x, df);
			break;
		}
		case eExponDist: {
			double lambda = v[1];
			if (x < 0 || lambda <= 0)
				result = Double.NaN;
			else
				result = v[2] != 0 ? 1 - Math.exp(-lambda * x) : lambda * Math.exp(-lambda * x);
			break;
		}
		case eFDist: case eFInv: {
			int d1 = (int) v[1], d2 = (int) v[2];
			if (d1 < 1 || d2 < 1 || x < 0 || m_eFuncNum == eFInv && x > 1)
				result = Double.NaN;
			else if (m_eFuncNum == eFDist)
				result = 1 - StatDistributions.fDistCumulative(x, d1, d2);
			else
				result = StatDistributions.fInv(1 - x, d1, d2);
			break;
		}
		case eGammaDist: {
			double a = v[1], b = v[2];
			result = x < 0 || a <= 0 || b <= 0 ? Double.NaN : StatMath.gammaDist(x, a, b, v[3] != 0);
			break;
		}
		case eGammaInv: {
			double a = v[1], b = v[2];
			if (x < 0 || x > 1 || a <= 0 || b <= 0) {
				result = Double.NaN;
				break;
			}
			// An initial upper bound from the mean plus ten standard deviations: a = 2, b = 1
			// gives about 2 + 14.14 + 1 = 17.14. It doubles until the cumulative probability
			// reaches x or the bound passes 1e300.
			double high = a * b + 10 * Math.sqrt(a) * b + 1;
			while (StatMath.gammaDist(high, a, b, true) < x && high < 1e300)
				high *= 2;
			double top = high;
			result = -StatDistributions.bisectDecreasing(-top, 0, x, u -> StatMath.gammaDist(-u, a, b, true));
			break;
		}
		case eHypGeomDist: {
			long k = (long) x, n = (long) v[1], s = (long) v[2], pop = (long) v[3];
			// k must lie between max(0, n − pop + s) and min(n, s): drawing 5 from 6 with 3
			// successes leaves at least 2 successes.
			if (k < 0 || k > Math.min(n, s) || k < Math.max(0, n - pop + s) || n <= 0 || n > pop || s <= 0
					|| s > pop || pop <= 0)
				result = Double.NaN;
			else
				result = StatMath.hypGeomDist(k, n, s, pop);
			break;
		}
		case eLogNormDist: {
			double mean = v[1], sd = v[2];
			result = x <= 0 || sd <= 0 ? Double.NaN : StatMath.normDist(Math.log(x), mean, sd, true);
			break;
		}
		case eLogInv: {
			double mean = v[1], sd = v[2];
			result = x <= 0 || x >= 1 || sd <= 0 ? Double.NaN : Math.exp(mean + sd * normalInverse(x));
			break;
		}
		case eNegBinomDist: {
			// Failures and successes are truncated to whole numbers before the checks.
			double f = (long) x, s = (long) v[1], p = v[2];
			result = f < 0 || s < 1 || p < 0 || p > 1 ? Double.NaN : StatMath.negBinomDist(f, s, p);
			break;
		}
		case eNormDist:
			result = v[2] <= 0 ? Double.NaN : StatMath.normDist(x, v[1], v[2], v[3] != 0);
			break;
		case eNormSDist:
			result = StatMath.normDist(x, 0, 1, true);
			break;
		case eNormInv:
			result = x <= 0 || x >= 1 || v[2] <= 0 ? Double.NaN : v[1] + v[2] * normalInverse(x);
			break;
		case eNormSInv:
			result = x <= 0 || x >= 1 ? Double.NaN : normalInverse(x);
			break;
		case eStandardize:
			result = v[2] <= 0 ? Double.NaN : (x - v[1]) / v[2];
			break;
		case ePoisson: {
			long k = (long) x;
			double mean = v[1];
			if (k < 0 || mean < 0)
				result = Double.NaN;
			else if (v[2] != 0)
				result = mean == 0 ? 1.0 : StatDistributions.gammaQ(k + 1.0, mean);
			else
				result = Math.exp(k * Math.log(mean) - mean - StatMath.lnGamma(k + 1.0));
			// With mean 0, k·ln 0 in the density would give NaN at k = 0, so the density is set
			// directly: 1 at k = 0 and 0 elsewhere.
			if (mean == 0 && v[2] == 0)
				result = k == 0 ? 1.0 : 0.0;
			break;
		}
		case eTDist: {
			long df = (long) v[1];
			int tails = (int) v[2];
			result = x < 0 || df < 1 || tails != 1 && tails != 2 ? Double.NaN : StatMath.tDist(x, df, tails);
			break;
		}
		case eTInv: {
			long df = (long) v[1];
			result = x <= 0 || x > 1 || df < 1 ? Double.NaN : StatMath.tInv(x, df);
			break;
		}
		case eWeibull: {
			double a = v[1], b = v[2];
			if (x < 0 || a <= 0 || b <= 0)
				result = Double.NaN;
			else if (v[3] != 0)
				result = 1 - Math.exp(-Math.pow(x / b, a));
			else
				result = a / Math.pow(b, a) * Math.pow(x, a - 1) * Math.exp(-Math.pow(x / b, a));
			break;
		}
		case eFisher:
			// The inverse hyperbolic tangent, defined only strictly between −1 and 1.
			result = x <= -1 || x >= 1 ? Double.NaN : 0.5 * Math.log((1 + x) / (1 - x));
			break;
		case eFisherInv:
			result = Math.tanh(x);
			break;
		case eGammaLn:
			result = x <= 0 ? Double.NaN : StatMath.lnGamma(x);
			break;
		case eCombin: case ePermut: {
			long n = (long) x, k = (long) v[1];
			if (n < 0 || k < 0 || n < k) {
				result = Double.NaN;
				break;
			}
			double c = 1;
			// COMBIN multiplies and divides in turn: COMBIN(5, 2) goes 4/1 = 4, then 4·5/2 = 10.
			// PERMUT multiplies only: 5·4 = 20.
			for (long i = 1; i <= k; i++)
				c = m_eFuncNum == eCombin ? c * (n - k + i) / i : c * (n - i + 1);
			// Rounding to the nearest whole number removes the small error the divisions can leave
			// in COMBIN.
			result = m_eFuncNum == eCombin ? Math.rint(c) : c;
			break;
		}
		case eConfidence: {
			double sd = v[1];
			long n = (long) v[2];
			// z for 1 − alpha/2 times sd over √n; alpha 0.05 uses the 0.975 point, about 1.96.
			result = x <= 0 || x >= 1 || sd <= 0 || n < 1 ? Double.NaN : normalInverse(1 - x / 2) * sd / Math.sqrt(n);
			break;
		}
		case ePower:
			result = Math.pow(x, v[1]);
			break;
		case eRadians:
			result = Math.toRadians(x);
			break;
		case eDegrees:
			result = Math.toDegrees(x);
			break;
		default:
			// A number with no case here gets error 8, and the return skips the final setNumber.
			r.setErrorCode((short) 8);
			return;
		}
		CoreFunctions.setNumber(r, result);
	}

	// -------------------- miscellaneous --------------------

	/** The numerals and the subtractive pairs of ROMAN, by form 0 (classic) to 4 (simplest). */
	private static final String[][] NUMERALS = {
		{ "M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I" },
		{ "LM", "VM", "IM", "XM", "LD", "VD", "ID", "XD", "VC", "IC", "VL", "IL" },
	};
	/**
	 * Values in the same order as NUMERALS; the second row gives the value of each subtractive
	 * pair, for example 499 for the pair at index 2.
	 */
	private static final int[][] NUMERAL_VALUES = {
		{ 1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1 },
		{ 950, 995, 999, 990, 450, 495, 499, 490, 95, 99, 45, 49 },
	};
	/** The first form that allows each subtractive pair of the second row above. */
	private static final int[] PAIR_FORMS = { 1, 3, 4, 2, 1, 3, 4, 2, 1, 2, 1, 2 };

	/**
	 * The roman numeral of n (0 to 3999) in form 0 to 4; form 0 is classic, higher forms allow
	 * more subtractive pairs.
	 */
	static String roman(int n, int form)
	{
		java.util.List<Object[]> table = new java.util.ArrayList<Object[]>();
		// The classic numerals are always used; the extra pairs join only when the form allows
		// them.
		for (int i = 0; i < NUMERALS[0].length; i++)
			table.add(new Object[] { NUMERALS[0][i], NUMERAL_VALUES[0][i] });
		for (int i = 0; i < NUMERALS[1].length; i++)
			if (PAIR_FORMS[i] <= form)
				table.add(new Object[] { NUMERALS[1][i], NUMERAL_VALUES[1][i] });
		// Sorted by value, largest first, so the greedy loop below always takes the largest
		// numeral that still fits.
		table.sort((a, b) -> (Integer) b[1] - (Integer) a[1]);
		StringBuilder sb = new StringBuilder();
		for (Object[] e : table) {
			int value = (Integer) e[1];
			// Example: 499 in form 0 gives CD, XC, IX, that is CDXCIX; in form 4 the pair worth
			// 499 fits at once and gives ID. 0 gives an empty string.
			while (n >= value) {
				sb.append((String) e[0]);
				n -= value;
			}
		}
		return sb.toString();
	}

	private void misc(Evaluator t, Operand[] args, int first, int count)
	{
		Operand r = args[first];
		switch (m_eFuncNum) {
		case eSubtotal: {
			if (!CoreFunctions.number(t, r)) {
				CoreFunctions.result(r);
				return;
			}
			// The function number is taken modulo 100, so 9 and 109 both choose SUM; 100 and above
			// also skip hidden rows. Anything outside 1 to 11, 200 or more, or without a range
			// argument gives error 3.
			int kind = (int) r.number % 100;
			short[] ids = { eAverage, eCount, eCountA, eMax, eMin, eProduct, eStDev, eStDevP, eSum, eVar, eVarP };
			if (kind < 1 || kind > 11 || r.number >= 200 || count < 2) {
				CoreFunctions.result(r).setErrorCode((short) 3);
				return;
			}
			t.cellIter.skipSubtotals = true;
			t.cellIter.skipHidden = r.number >= 100;
			// The skip flags are reset in finally, so an exception in the chosen function does not
			// leave the shared cell iterator skipping cells for later evaluations.
			try {
				m_funcs[ids[kind - 1]].evaluate(t, args, first + 1, count - 1);
			} finally {
				t.cellIter.skipSubtotals = false;
				t.cellIter.skipHidden = false;
			}
			// The chosen function wrote its result into args[first + 1], the first range; it is
			// copied into the result slot.
			r.copyFrom(args[first + 1]);
			CoreFunctions.result(r);
			return;
		}
		case eRoman: {
			if (!CoreFunctions.number(t, r)) {
				CoreFunctions.result(r);
				return;
			}
			int form = 0;
			if (count > 1 && !args[first + 1].isEmpty()) {
				Operand o = args[first + 1];
				CoreFunctions.resolve(t, o);
				// A logical form maps TRUE to 0 (classic) and FALSE to 4 (simplest), so ROMAN(499,
				// FALSE) gives ID.
				if (o.isBool())
					form = o.number != 0 ? 0 : 4;
				else if (!o.coerceNumber(t)) {
					CoreFunctions.result(r).setErrorCode(o.getErrorCode());
					return;
				} else
					form = (int) o.number;
			}
			int n = (int) r.number;
			if (n < 0 || n > 3999 || form < 0 || form > 4)
				CoreFunctions.result(r).setErrorCode((short) 3);
			else
				CoreFunctions.result(r).setString(roman(n, form));
			return;
		}
		case eHyperlink: {
			// The result is the friendly name when given, otherwise the link itself.
			Operand shown = count > 1 ? args[first + 1] : r;
			if (!CoreFunctions.resolve(t, shown)) {
				CoreFunctions.result(r).setErrorCode(shown.getErrorCode());
				return;
			}
			if (shown != r)
				r.copyFrom(shown);
			CoreFunctions.result(r);
			return;
		}
		case eAreas:
			if (r.isRange()) {
				int areas = r.getRangeSet().size();
				CoreFunctions.result(r).setNumber(areas);
			} else
				CoreFunctions.result(r).setErrorCode(r.isError() ? r.getErrorCode() : (short) 3);
			return;
		case eCell:
			cell(t, args, first, count);
			return;
		case eCountBlank: {
			if (!r.isRange()) {
				CoreFunctions.result(r).setErrorCode(r.isError() ? r.getErrorCode() : (short) 3);
				return;
			}
			// The cell total is taken before aggregate runs, because aggregate writes its count
			// into r and so overwrites the range operand.
			double cells = (double) r.getRowSpan() * r.getColSpan();
			t.aggregate(t.engine.textCounter, 1, first, true);
			// The count that aggregate with textCounter leaves in r.number is taken off the cell
			// total.
			CoreFunctions.result(r).setNumber(cells - r.number);
			return;
		}
		case eInfo: {
			String type = CoreFunctions.text(t, r);
			if (type == null) {
				CoreFunctions.result(r);
				return;
			}
			String value;
			// The info type is matched without regard to case; an unknown type gives error 7.
			switch (type.toLowerCase(Locale.ROOT)) {
			case "directory":
				value = System.getProperty("user.dir") + java.io.File.separator;
				break;
			case "numfile":
				// Counts the sheets of the workbook of the sheet being evaluated, or 0 when there
				// is none.
				CoreFunctions.result(r).setNumber(t.sheet != null ? t.sheet.workbook.getSheetCount() : 0);
				return;
			case "origin":
				value = "$A:$A$1";
				break;
			case "osversion":
				value = System.getProperty("os.name") + " " + System.getProperty("os.version");
				break;
			case "recalc":
				value = "Automatic";
				break;
			case "system":
				value = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("mac") ? "mac" : "pcdos";
				break;
			default:
				CoreFunctions.result(r).setErrorCode((short) 7);
				return;
			}
			CoreFunctions.result(r).setString(value);
			return;
		}
		default:
			// eDateDif is the only number left for this default.
			dateDif(t, args, first);
			return;
		}
	}

	/**
	 * GETPIVOTDATA(data field, cell of a pivot table, field, item, ...): what the table that holds
	 * the cell shows at those items, or the error of its lookup; #REF! where no table is.
	 */
	private static void pivotData(Evaluator t, Operand[] args, int first, int count)
	{
		Operand r = args[first];
		Operand cell = args[first + 1];
		// The data field name is read first, because it sits in r, which later receives the
		// result.
		String data = CoreFunctions.text(t, r);
		if (data == null) {
			CoreFunctions.result(r);
			return;
		}
		// The table is looked up by the first cell of the reference; a non-reference or a cell
		// outside every table gives error 4.
		PivotTable2 table = cell.isRange() && cell.sheet != null
				? cell.sheet.findPivotRangeAt(new CellRange2(cell.row1, cell.col1)) : null;
		if (table == null) {
			CoreFunctions.result(r).setErrorCode((short) 4);
			return;
		}
		// Field and item come in pairs after the first two arguments; with count 5 there is one
		// pair, and the odd last argument is ignored.
		int pairs = (count - 2) / 2;
		TextBuffer[] fields = new TextBuffer[pairs];
		CellValue[] items = new CellValue[pairs];
		for (int i = 0; i < pairs; i++) {
			Operand name = args[first + 2 + 2 * i];
			Operand item = args[first + 3 + 2 * i];
			String field = CoreFunctions.text(t, name);
			if (field == null || !CoreFunctions.resolve(t, item)) {
				CoreFunctions.result(r).setErrorCode(field == null ? name.getErrorCode() : item.getErrorCode());
				return;
			}
			fields[i] = new TextBuffer(field);
			items[i] = new CellValue();
			items[i].assignFrom(item);
		}
		CellValue value = table.getPivotData(pairs, new TextBuffer(data), fields, items);
		// A lookup that finds nothing clears the result instead of giving an error.
		if (value == null)
			CoreFunctions.result(r).clearValue();
		else
			CoreFunctions.result(r).load(value);
	}

	/**
	 * CELL(info, reference): address, col, row, contents or type of the first cell of the
	 * reference, or of the cell being calculated.
	 */
	private static void cell(Evaluator t, Operand[] args, int first, int count)
	{
		Operand r = args[first];
		String info = CoreFunctions.text(t, r);
		if (info == null) {
			CoreFunctions.result(r);
			return;
		}
		SheetImpl sheet = t.sheet;
		// Without a reference, CELL reports on the cell being evaluated.
		int row = t.baseRow;
		int col = t.baseCol;
		if (count > 1) {
			Operand ref = args[first + 1];
			if (!ref.isRange()) {
				CoreFunctions.result(r).setErrorCode(ref.isError() ? ref.getErrorCode() : (short) 3);
				return;
			}
			sheet = ref.sheet;
			row = ref.row1;
			col = ref.col1;
		}
		// The cell's value is fetched for every info type, though only contents and type use it.
		CellValue value = CoreFunctions.cellAt(t, sheet, row, col, new CellValue());
		switch (info.toLowerCase(Locale.ROOT)) {
		case "address":
			// Rows and columns are kept from 0, so row 0 is reported as row 1.
			CoreFunctions.result(r).setString("$" + CoreFunctions.columnName(col) + "$" + (row + 1));
			return;
		case "col":
			CoreFunctions.result(r).setNumber(col + 1);
			return;
		case "row":
			CoreFunctions.result(r).setNumber(row + 1);
			return;
		case "contents":
			CoreFunctions.result(r).load(value);
			return;
		case "type":
			// b for an empty cell, l for text, v for anything else.
			CoreFunctions.result(r).setString(value.isEmpty() ? "b" : value.isText() ? "l" : "v");
			return;
		default:
			CoreFunctions.result(r).setErrorCode((short) 3);
			return;
		}
	}

	/**
	 * DATEDIF(start, end, unit): whole years (Y), months (M) or days (D) from start to end, or
	 * the days (MD), months (YM) or days (YD) beyond whole months or years.
	 */
	private static void dateDif(Evaluator t, Operand[] args, int first)
	{
		Operand r = args[first];
		double[] v = new double[2];
		if (!CoreFunctions.numbers(t, args, first, 2, v))
			return;
		String unit = CoreFunctions.text(t, args[first + 2]);
		if (unit == null) {
			CoreFunctions.result(r).setErrorCode(args[first + 2].getErrorCode());
			return;
		}
		CoreFunctions.result(r);
		// Times of day are dropped; a start after the end, or a serial that does not convert to a
		// date, gives error 6.
		double start = Math.floor(v[0]);
		double end = Math.floor(v[1]);
		// The start and end dates are decoded into the evaluator's shared date objects, which
		// later formulas reuse.
		if (start > end || !t.dateA.setSerial(start, 0) || !t.dateB.setSerial(end, 0)) {
			r.setErrorCode((short) 6);
			return;
		}
		int y1 = t.dateA.year, m1 = t.dateA.month, d1 = t.dateA.day;
		int y2 = t.dateB.year, m2 = t.dateB.month, d2 = t.dateB.day;
		// Whole months, less one when the end day is before the start day: m1 = 1, d1 = 31, m2 =
		// 3, d2 = 15 in the same year give 2 − 1 = 1.
		int months = (y2 - y1) * 12 + (m2 - m1) - (d2 < d1 ? 1 : 0);
		switch (unit.toUpperCase(Locale.ROOT)) {
		case "Y":
			// Integer division gives whole years: 23 months gives 1.
			r.setNumber(months / 12);
			return;
		case "M":
			r.setNumber(months);
			return;
		case "D":
			r.setNumber(end - start);
			return;
		case "YM":
			r.setNumber(months % 12);
			return;
		case "MD": {
			// When the end day is before the start day, the days are counted from the start day in
			// the month before the end: d1 = 31 and d2 = 15 with a 30-day previous month give 30 −
			// 31 + 15 = 14.
			if (d2 >= d1) {
				r.setNumber(d2 - d1);
				return;
			}
			// The month before January is December of the previous year.
			int pm = m2 == 1 ? 12 : m2 - 1;
			int py = m2 == 1 ? y2 - 1 : y2;
			r.setNumber(DateTimeValue.daysInMonth(pm, py) - d1 + d2);
			return;
		}
		case "YD": {
			// The last anniversary before the end: year y1 + years, start month, start day clipped
			// to that month's length, so day 29 of month 2 becomes day 28 in a non-leap year.
			int years = months / 12;
			t.dateWork.year = (short) (y1 + years);
			t.dateWork.month = (short) m1;
			t.dateWork.day = (short) Math.min(d1, DateTimeValue.daysInMonth(m1, y1 + years));
			if (!t.dateWork.computeSerial()) {
				r.setErrorCode((short) 6);
				return;
			}
			// Days from that anniversary to the end date.
			r.setNumber(end - t.dateWork.serial);
			return;
		}
		default:
			r.setErrorCode((short) 6);
			return;
		}
	}

	// -------------------- bytes of double-byte text --------------------

	/**
	 * The bytes that c takes in a double-byte character set: 2 for the wide characters of East
	 * Asian scripts and the full-width forms, 1 for the others.
	 */
	static int byteWidth(char c)
	{
		// The c >= 0x1100 test comes first, so every character below it is one byte without
		// checking the ranges.
		return c >= 0x1100 && (c <= 0x115f || c >= 0x2e80 && c <= 0xa4cf || c >= 0xac00 && c <= 0xd7a3
				|| c >= 0xf900 && c <= 0xfaff || c >= 0xfe30 && c <= 0xfe4f || c >= 0xff00 && c <= 0xff60
				|| c >= 0xffe0 && c <= 0xffe6) ? 2 : 1;
	}

	/**
	 * The index of the character at byte position bytes (from 0) of s; a position within a
	 * double-byte character counts from the character after it.
	 */
	private static int charIndex(String s, double bytes)
	{
		int b = 0;
		int i = 0;
		// Example: for s made of a, a two-byte character and b, byte position 2 falls inside the
		// wide character: the loop passes a (b = 1) and the wide character (b = 3), then stops at
		// index 2, after it.
		while (i < s.length() && b < bytes) {
			b += byteWidth(s.charAt(i));
			i++;
		}
		return i;
	}

	private static int byteLength(String s)
	{
		int n = 0;
		for (int i = 0; i < s.length(); i++)
			n += byteWidth(s.charAt(i));
		return n;
	}

	/**
	 * FINDB, SEARCHB, REPLACEB, LEFTB, RIGHTB, MIDB and LENB, which count positions in bytes, and
	 * ASC and DBCS, which turn full-width characters into half-width ones and back.
	 */
	private void bytes(Evaluator t, Operand[] args, int first, int count)
	{
		Operand r = args[first];
		// The first argument is the text for every function here except FINDB and SEARCHB, where
		// it is the text to find.
		String s = CoreFunctions.text(t, r);
		if (s == null) {
			CoreFunctions.result(r);
			return;
		}
		switch (m_eFuncNum) {
		case eLenB:
			CoreFunctions.result(r).setNumber(byteLength(s));
			return;
		case eASC: case eDBCS: {
			StringBuilder sb = new StringBuilder(s.length());
			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				if (m_eFuncNum == eASC)
					sb.append(c >= 0xff01 && c <= 0xff5e ? (char) (c - 0xfee0) : c == 0x3000 ? ' ' : c);
				else
					sb.append(c >= 0x21 && c <= 0x7e ? (char) (c + 0xfee0) : c == ' ' ? (char) 0x3000 : c);
			}
			CommonFunctions.setText(r, sb.toString());
			return;
		}
		default:
			break;
		}
		String other = null;
		if (m_eFuncNum == eFindB || m_eFuncNum == eSearchB) {
			other = CoreFunctions.text(t, args[first + 1]);
			if (other == null) {
				CoreFunctions.result(r).setErrorCode(args[first + 1].getErrorCode());
				return;
			}
		}
		// FINDB and SEARCHB have their start position third; the others have their number second.
		int numberAt = m_eFuncNum == eFindB || m_eFuncNum == eSearchB ? 2 : 1;
		double a = CoreFunctions.optional(t, args, first, count, numberAt,
				m_eFuncNum == eLeftB || m_eFuncNum == eRightB || numberAt == 2 ? 1 : Double.NaN);
		double b = CoreFunctions.optional(t, args, first, count, numberAt + 1, Double.NaN);
		// MIDB and REPLACEB need a start of at least 1 and a length that is given and not
		// negative; a negative first number gives error 3 for all of them.
		if (Double.isNaN(a) || a < 0 || (m_eFuncNum == eMidB || m_eFuncNum == eReplaceB) && (Double.isNaN(b) || a < 1 || b < 0)) {
			CoreFunctions.result(r).setErrorCode((short) 3);
			return;
		}
		switch (m_eFuncNum) {
		case eLeftB:
			// A count that ends inside a wide character takes that character whole: 2 bytes of a,
			// wide, b give a and the wide character.
			CommonFunctions.setText(r, s.substring(0, charIndex(s, a)));
			return;
		case eRightB: {
			int from = s.length();
			int bytes = 0;
			// Characters are taken from the end while they fit whole: RIGHTB of 2 bytes from a,
			// wide, b gives only b, because the wide character would make 3.
			while (from > 0 && bytes + byteWidth(s.charAt(from - 1)) <= a)
				bytes += byteWidth(s.charAt(--from));
			CommonFunctions.setText(r, s.substring(from));
			return;
		}
		case eMidB: {
			// Bytes are counted from 1, so start a begins after a − 1 bytes, and the end lies b
			// bytes further on.
			int from = charIndex(s, a - 1);
			int to = charIndex(s, a - 1 + b);
			CommonFunctions.setText(r, s.substring(from, Math.max(from, to)));
			return;
		}
		case eReplaceB: {
			// Without a fourth argument the bytes are replaced by nothing, which deletes them.
			String with = count > 3 ? CoreFunctions.text(t, args[first + 3]) : "";
			if (with == null) {
				CoreFunctions.result(r).setErrorCode(args[first + 3].getErrorCode());
				return;
			}
			int from = charIndex(s, a - 1);
			int to = charIndex(s, a - 1 + b);
			CommonFunctions.setText(r, s.substring(0, from) + with + s.substring(Math.max(from, to)));
			return;
		}
		default: {
			// The start byte is turned into a character index; a start beyond the text gives error
			// 3.
			int start = charIndex(other, a - 1);
			if (a < 1 || start > other.length()) {
				CoreFunctions.result(r).setErrorCode((short) 3);
				return;
			}
			int at;
			if (m_eFuncNum == eFindB)
				at = other.indexOf(s, start);
			else {
				java.util.regex.Pattern p = CoreFunctions.wildcard(s);
				if (p == null)
					at = other.toLowerCase(Locale.ROOT).indexOf(s.toLowerCase(Locale.ROOT), start);
				else {
					// The pattern's greedy .* is made lazy, so a match from the start position is
					// found at its earliest end as well as its earliest start.
					java.util.regex.Matcher m = java.util.regex.Pattern.compile(p.pattern().replace(".*", ".*?"), p.flags()).matcher(other);
					at = m.find(start) ? m.start() : -1;
				}
			}
			if (at < 0)
				CoreFunctions.result(r).setErrorCode((short) 3);
			else
				CoreFunctions.result(r).setNumber(byteLength(other.substring(0, at)) + 1);
			return;
		}
		}
	}
}
