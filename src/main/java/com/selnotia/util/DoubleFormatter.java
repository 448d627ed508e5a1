package com.selnotia.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Splits a double into the decimal digits of its integer part, its fraction and its exponent, and
 * writes them out. The digits are kept in integerDigits, fractionDigits and exponentDigits, without
 * sign, leading zeros or separators; negative and exponentNegative hold the signs.
 */
public class DoubleFormatter
{
	public final TextBuffer integerDigits = new TextBuffer();
	public final TextBuffer fractionDigits = new TextBuffer();
	public final TextBuffer exponentDigits = new TextBuffer();
	public boolean negative;
	public boolean exponentNegative;
	/** The parts of the value as a fraction, set by toFraction. */
	public double whole;
	public double numerator;
	public double denominator;

	/**
	 * Splits value. With maxIntDigits below 0 the value is written without exponent and digits is
	 * the number of fraction digits. Otherwise digits is the number of significant digits, and an
	 * exponent is used when the integer part has more than maxIntDigits digits (always when it is
	 * 0) or when no significant digit would show; the mantissa then has mantissaIntDigits integer
	 * digits (at least 1). No more than precision significant digits are kept, and trim drops the
	 * trailing zeros of the fraction.
	 */
	public void split(double value, int digits, int maxIntDigits, int precision, boolean trim, int mantissaIntDigits)
	{
		this.integerDigits.clear();
		this.fractionDigits.clear();
		this.exponentDigits.clear();
		this.exponentNegative = false;
		this.negative = value < 0;
		double v = Math.abs(value);
		if (v == 0 || Double.isNaN(v) || Double.isInfinite(v))
		{
			if (!trim && maxIntDigits < 0)
				this.fractionDigits.appendRepeat('0', Math.max(0, digits));
			return;
		}
		precision = Math.max(1, Math.min(precision, 17));
		BigDecimal number = new BigDecimal(v).round(new java.math.MathContext(precision, RoundingMode.HALF_UP));
		int exponent = number.precision() - number.scale() - 1;
		boolean useExponent = maxIntDigits >= 0
			&& (maxIntDigits == 0 || exponent + 1 > maxIntDigits || exponent <= -Math.max(1, digits - 1));
		if (useExponent)
		{
			int intCount = Math.max(1, mantissaIntDigits);
			int significant = Math.max(intCount, Math.min(Math.max(digits, 1), precision));
			BigDecimal rounded = number.round(new java.math.MathContext(significant, RoundingMode.HALF_UP));
			exponent = rounded.precision() - rounded.scale() - 1;
			int shift = exponent - (intCount - 1);
			BigDecimal mantissa = rounded.movePointLeft(shift);
			writeDigits(mantissa.setScale(Math.max(0, significant - intCount), RoundingMode.HALF_UP), trim);
			this.exponentNegative = shift < 0;
			this.exponentDigits.append(Integer.toString(Math.abs(shift)));
		}
		else
		{
			int fraction = maxIntDigits < 0 ? digits : digits - Math.max(exponent + 1, 1);
			fraction = Math.min(fraction, precision - (exponent + 1));
			writeDigits(number.setScale(Math.max(0, fraction), RoundingMode.HALF_UP), trim);
		}
	}

	private void writeDigits(BigDecimal number, boolean trim)
	{
		String text = number.toPlainString();
		int point = text.indexOf('.');
		String integer = point < 0 ? text : text.substring(0, point);
		String fraction = point < 0 ? "" : text.substring(point + 1);
		if (!integer.equals("0"))
			this.integerDigits.append(integer);
		int end = fraction.length();
		if (trim)
			while (end > 0 && fraction.charAt(end - 1) == '0')
				end--;
		this.fractionDigits.append(fraction, 0, end);
	}

	public void prepare(double value, int digits, int maxIntDigits, int precision, boolean trim, int mantissaIntDigits)
	{
		split(value, digits, maxIntDigits, precision, trim, mantissaIntDigits);
	}

	public void setValue(double value, int digits, int maxIntDigits, int precision, boolean trim, int mantissaIntDigits)
	{
		split(value, digits, maxIntDigits, precision, trim, mantissaIntDigits);
	}

	public void format(double value, int digits, int maxIntDigits, int precision, boolean trim, int mantissaIntDigits)
	{
		split(value, digits, maxIntDigits, precision, trim, mantissaIntDigits);
	}

	/**
	 * Splits value into whole + numerator / denominator. Without integer digits the whole part
	 * stays in the numerator. The denominator is fixedDenominator when that is not 0, else the one
	 * with at most denominatorDigits digits that comes closest.
	 */
	public void toFraction(double value, int integerDigits, int denominatorDigits, int fixedDenominator)
	{
		this.negative = value < 0;
		double v = Math.abs(value);
		this.whole = integerDigits > 0 ? Math.floor(v) : 0;
		double rest = v - this.whole;
		if (fixedDenominator > 0)
		{
			this.denominator = fixedDenominator;
			this.numerator = Math.rint(rest * fixedDenominator);
		}
		else
		{
			int limit = (int) Math.pow(10, Math.max(1, Math.min(denominatorDigits, 7))) - 1;
			double bestError = Double.MAX_VALUE;
			this.denominator = 1;
			this.numerator = Math.rint(rest);
			for (int d = 1; d <= limit; d++)
			{
				double n = Math.rint(rest * d);
				double error = Math.abs(rest - n / d);
				if (error < bestError - 1e-15)
				{
					bestError = error;
					this.denominator = d;
					this.numerator = n;
					if (error == 0)
						break;
				}
			}
		}
		if (integerDigits > 0 && this.numerator >= this.denominator)
		{
			this.whole += 1;
			this.numerator -= this.denominator;
		}
	}

	/** Appends the exponent: 'E', its sign and its digits. */
	public void appendExponent(TextBuffer out)
	{
		out.append('E');
		out.append(this.exponentNegative ? '-' : '+');
		if (this.exponentDigits.length() < 2)
			out.append('0');
		out.append(this.exponentDigits);
	}

	/** Writes the split value without its sign, with separator before the fraction. */
	public void format(TextBuffer out, CellWriter separator)
	{
		write(out, separator.ch);
	}

	public void writeTo(TextRunBuilder out, CellWriter separator)
	{
		write(out, separator.ch);
	}

	private void write(TextBuffer out, char separator)
	{
		if (this.integerDigits.length() == 0)
			out.append('0');
		else
			out.append(this.integerDigits);
		if (this.fractionDigits.length() != 0)
		{
			out.append(separator);
			out.append(this.fractionDigits);
		}
		if (this.exponentDigits.length() != 0)
			appendExponent(out);
	}

	/**
	 * Writes value with up to 15 significant digits, in exponent form when it is too large or too
	 * small to show in 15 digits.
	 */
	public void format(double value, TextBuffer out, CellWriter separator)
	{
		format(value, out, separator.ch, 15);
	}

	public void format(double value, TextBuffer out, char separator, int precision)
	{
		split(value, precision, precision, precision, true, 0);
		if (this.negative)
			out.append('-');
		write(out, separator);
	}

	/** Writes the whole part of value, rounded. */
	public void appendTo(double value, TextRunBuilder out, CellWriter separator)
	{
		split(value, 0, -1, 15, true, 0);
		if (this.negative)
			out.append('-');
		write(out, separator.ch);
	}
}
