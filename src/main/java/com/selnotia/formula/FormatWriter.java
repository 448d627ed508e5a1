package com.selnotia.formula;

import java.util.regex.Pattern;

import com.selnotia.util.CellValue;

/**
 * The complex number functions (COMPLEX and the IM functions), and the reading and writing of
 * complex numbers as text, such as 3+4i or -2.5j. A complex number in work is one row of three
 * values: the real part, the imaginary part and the flags of its suffix (1 for i, 2 for j).
 */
public class FormatWriter extends FormulaFunc
{
	/** A decimal number with an optional sign. */
	private static final Pattern NUMBER = Pattern.compile("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?");

	/** The function: 0 COMPLEX, 1 IMREAL, ... as in the table of the constructor. */
	byte kind;

	/**
	 * Registers the complex number functions.
	 */
	FormatWriter()
	{
		String[] names = { "COMPLEX", "IMREAL", "IMAGINARY", "IMABS", "IMARGUMENT", "IMCONJUGATE",
				"IMSQRT", "IMLN", "IMLOG10", "IMLOG2", "IMSIN", "IMCOS", "IMEXP", "IMSUB", "IMDIV",
				"IMPOWER", "IMSUM", "IMPRODUCT" };
		int[] ids = { COMPLEX, IMREAL, IMAGINARY, IMABS, IMARGUMENT, IMCONJUGATE, IMSQRT, IMLN,
				IMLOG10, IMLOG2, IMSIN, IMCOS, IMEXP, IMSUB, IMDIV, IMPOWER, IMSUM, IMPRODUCT };
		for (int i = 0; i < names.length; i++) {
			int min = i == 0 || i >= 13 && i <= 15 ? 2 : 1;
			int max = i == 0 ? 3 : i >= 16 ? 255 : min;
			FormatWriter func = new FormatWriter((byte) i, names[i], min, max, ids[i]);
			func.setAllRefArgs();
			func.setAllAggregate();
			if (i >= 16)
				func.setAllNeedsReference();
			func.m_writeFlags = 4128;
		}
	}

	public FormatWriter(byte kind, String name, int minArgs, int maxArgs, int newFuncNum)
	{
		super(name, true, 255, minArgs, maxArgs, (short) -1);
		this.kind = kind;
		initNewFuncNum(newFuncNum);
	}

	@Override
	public void evaluate(Evaluator t, int count)
	{
		Operand r = t.firstArg();
		int first = r.stackIndex;
		Operand[] args = t.stack;
		switch (kind) {
		case 0: {
			double[] v = new double[2];
			if (!CoreFunctions.numbers(t, args, first, 2, v))
				break;
			int flags = 1;
			if (count > 2 && !args[first + 2].isEmpty()) {
				String suffix = CoreFunctions.text(t, args[first + 2]);
				if (suffix == null || !suffix.equals("i") && !suffix.equals("j")) {
					CoreFunctions.result(r).setErrorCode(suffix == null ? args[first + 2].getErrorCode() : (short) 3);
					break;
				}
				flags = suffix.equals("j") ? 2 : 1;
			}
			write(t, r, v[0], v[1], flags);
			break;
		}
		case 16: case 17: {
			LruCache acc = kind == 16 ? new PairSumAccumulator() : new ComplexProductAccumulator();
			if (kind == 16)
				((PairSumAccumulator) acc).bindEvaluator(t, first, first + count - 1);
			else
				((ComplexProductAccumulator) acc).bindEvaluator(t, first, first + count - 1);
			CoreFunctions.result(r);
			break;
		}
		default: {
			double[] z = read(t, r);
			if (z == null)
				break;
			double[] w = null;
			if (kind >= 13) {
				Operand o = args[first + 1];
				if (kind == 15) {
					if (!CoreFunctions.number(t, o)) {
						CoreFunctions.result(r).setErrorCode(o.getErrorCode());
						break;
					}
					w = new double[] { o.number, 0, 0 };
				} else {
					w = read(t, o);
					if (w == null) {
						CoreFunctions.result(r).setErrorCode(o.getErrorCode());
						break;
					}
				}
			}
			apply(t, r, z, w);
			break;
		}
		}
	}

	/**
	 * Reads the complex number of argument o; null after an error, which is left in o.
	 */
	private static double[] read(Evaluator t, Operand o)
	{
		if (!CoreFunctions.resolve(t, o)) {
			CoreFunctions.result(o);
			return null;
		}
		Operand work = new Operand(t, null);
		if (!parseComplex(t, o, work)) {
			CoreFunctions.result(o).setErrorCode((short) 6);
			return null;
		}
		CellValue[] row = work.array.row(0);
		return new double[] { row[0].number, row[1].number, row[2].number };
	}

	private void apply(Evaluator t, Operand r, double[] z, double[] w)
	{
		double a = z[0];
		double b = z[1];
		int flags = (int) z[2];
		switch (kind) {
		case 1:
			CoreFunctions.result(r).setNumber(a);
			return;
		case 2:
			CoreFunctions.result(r).setNumber(b);
			return;
		case 3:
			CoreFunctions.result(r).setNumber(Math.hypot(a, b));
			return;
		case 4:
			if (a == 0 && b == 0)
				CoreFunctions.result(r).setErrorCode((short) 2);
			else
				CoreFunctions.result(r).setNumber(Math.atan2(b, a));
			return;
		case 5:
			write(t, r, a, -b, flags);
			return;
		case 6: {
			double m = Math.sqrt(Math.hypot(a, b));
			double arg = Math.atan2(b, a) / 2.0;
			write(t, r, m * Math.cos(arg), m * Math.sin(arg), flags);
			return;
		}
		case 7: case 8: case 9: {
			if (a == 0 && b == 0) {
				CoreFunctions.result(r).setErrorCode((short) 6);
				return;
			}
			double re = Math.log(Math.hypot(a, b));
			double im = Math.atan2(b, a);
			double scale = kind == 7 ? 1.0 : Math.log(kind == 8 ? 10.0 : 2.0);
			write(t, r, re / scale, im / scale, flags);
			return;
		}
		case 10:
			write(t, r, Math.sin(a) * Math.cosh(b), Math.cos(a) * Math.sinh(b), flags);
			return;
		case 11:
			write(t, r, Math.cos(a) * Math.cosh(b), -Math.sin(a) * Math.sinh(b), flags);
			return;
		case 12: {
			double e = Math.exp(a);
			write(t, r, e * Math.cos(b), e * Math.sin(b), flags);
			return;
		}
		case 13:
			write(t, r, a - w[0], b - w[1], flags | (int) w[2]);
			return;
		case 14: {
			double d = w[0] * w[0] + w[1] * w[1];
			if (d == 0) {
				CoreFunctions.result(r).setErrorCode((short) 6);
				return;
			}
			write(t, r, (a * w[0] + b * w[1]) / d, (b * w[0] - a * w[1]) / d, flags | (int) w[2]);
			return;
		}
		default: {
			double n = w[0];
			if (a == 0 && b == 0) {
				if (n > 0)
					write(t, r, 0, 0, flags);
				else
					CoreFunctions.result(r).setErrorCode((short) 6);
				return;
			}
			double m = Math.pow(Math.hypot(a, b), n);
			double arg = Math.atan2(b, a) * n;
			write(t, r, m * Math.cos(arg), m * Math.sin(arg), flags);
			return;
		}
		}
	}

	/**
	 * Writes the complex number a + bi into r as text.
	 */
	private static void write(Evaluator t, Operand r, double a, double b, int flags)
	{
		Operand work = new Operand(t, null);
		CellValue[] row = work.newArray(1, 3).row(0);
		row[0].setNumber(a);
		row[1].setNumber(b);
		row[2].setIntNumber(flags);
		formatComplex(r, work, t);
	}

	/**
	 * Reads value as a complex number into work: a number is its real part, and text is a number
	 * such as 3+4i, -2j, i or 1.5e2-0.5i. Empty counts as 0. False when value is none of these.
	 */
	static boolean parseComplex(Evaluator evaluator, CellValue value, Operand work)
	{
		double re = 0.0;
		double im = 0.0;
		int flags = 0;
		if (value.isNumber())
			re = value.number;
		else if (value.isText()) {
			String s = CoreFunctions.textOf(value);
			if (s.isEmpty())
				return false;
			char last = s.charAt(s.length() - 1);
			if (last == 'i' || last == 'j') {
				flags = last == 'i' ? 1 : 2;
				String body = s.substring(0, s.length() - 1);
				int split = -1;
				for (int i = body.length() - 1; i > 0; i--) {
					char c = body.charAt(i);
					if ((c == '+' || c == '-') && body.charAt(i - 1) != 'e' && body.charAt(i - 1) != 'E') {
						split = i;
						break;
					}
				}
				String realText = split < 0 ? "" : body.substring(0, split);
				String imagText = split < 0 ? body : body.substring(split);
				if (!realText.isEmpty()) {
					if (!NUMBER.matcher(realText).matches())
						return false;
					re = Double.parseDouble(realText);
				}
				if (imagText.isEmpty() || imagText.equals("+"))
					im = 1.0;
				else if (imagText.equals("-"))
					im = -1.0;
				else if (NUMBER.matcher(imagText).matches())
					im = Double.parseDouble(imagText);
				else
					return false;
			} else if (NUMBER.matcher(s).matches())
				re = Double.parseDouble(s);
			else
				return false;
		} else if (!value.isEmpty())
			return false;
		CellValue[] row = work.newArray(1, 3).row(0);
		row[0].setNumber(re);
		row[1].setNumber(im);
		row[2].setIntNumber(flags);
		return true;
	}

	/**
	 * Writes the complex number in work into dest as text: 3+4i, -i, 2.5 or 0. Values that mix the
	 * suffixes i and j give error 3 (#VALUE!); j is used when only j was read.
	 */
	static void formatComplex(Operand dest, Operand work, Evaluator evaluator)
	{
		CellValue[] row = work.array.row(0);
		double re = row[0].number;
		double im = row[1].number;
		int flags = (int) row[2].number;
		if ((flags & 3) == 3) {
			CoreFunctions.result(dest).setErrorCode((short) 3);
			return;
		}
		if (Double.isNaN(re) || Double.isNaN(im) || Double.isInfinite(re) || Double.isInfinite(im)) {
			CoreFunctions.result(dest).setErrorCode((short) 6);
			return;
		}
		String suffix = (flags & 2) != 0 ? "j" : "i";
		StringBuilder sb = new StringBuilder();
		if (re != 0.0 || im == 0.0)
			sb.append(CoreFunctions.generalText(re));
		if (im != 0.0) {
			if (im > 0 && sb.length() > 0)
				sb.append('+');
			if (im == -1.0)
				sb.append('-');
			else if (im != 1.0)
				sb.append(CoreFunctions.generalText(im));
			sb.append(suffix);
		}
		CoreFunctions.result(dest).setString(sb.toString());
	}
}
