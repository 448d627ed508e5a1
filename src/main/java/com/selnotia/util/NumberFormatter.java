package com.selnotia.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * A number format code with its place in the book's table, and the digit buffers that plain
 * number output goes through. Text that failed to parse is kept in formulaText and written back
 * as it was.
 */
public class NumberFormatter extends NumberFormatCode {

	/**
	 * Digits before the decimal point; empty for zero.
	 */
	public final MutableCharBuffer integerPart = new MutableCharBuffer();

	/**
	 * Digits after the decimal point, trailing zeros dropped unless padded.
	 */
	public final MutableCharBuffer fractionPart = new MutableCharBuffer();

	public TextBuffer formulaText;

	/**
	 * Place of the format in the book's table; -1 while it has none.
	 */
	public int index = -1;

	public NumberFormatter() {
	}

	@Override
	public Mutable createInstance(CopyInfo info) {
		return new NumberFormatter();
	}

	@Override
	public void copyFrom(Const o, CopyInfo info) {
		super.copyFrom(o, info);
		NumberFormatter other = (NumberFormatter) o;
		formulaText = other.formulaText != null ? new TextBuffer(other.formulaText) : null;
		index = other.index;
	}

	public int getLegacyNewIndex() {
		return index;
	}

	public void setLegacyNewIndex(int index) {
		this.index = index;
	}

	/**
	 * The category of the format: the kind of its first section.
	 */
	public short getCategory() {
		return getType();
	}

	/**
	 * Renders a cell value with this format.
	 */
	public void format(EngineContext context, CellValue value, TextRunBuilder runs) {
		renderTo(context, value, runs);
	}

	/**
	 * Writes the format code text, or the kept text when it failed to parse.
	 */
	public void format(EngineContext context, FormatOptions options, TextBuffer text) {
		encode(context, options, text);
	}

	public void encode(EngineContext context, FormatOptions options, TextBuffer text) {
		if (formulaText != null)
			text.assign(formulaText);
		else
			formatTo(context, options, text);
	}

	/**
	 * Splits a non-negative value into integerPart and fractionPart. The value is first rounded
	 * to the given significant digits and then to the given decimals (-1 for no limit). With
	 * maxIntegerDigits >= 0 only that many low-order integer digits are kept, and
	 * minIntegerDigits pads with leading zeros. Without padDecimals, trailing zeros of the
	 * fraction are dropped.
	 */
	public void format(double value, int decimals, int maxIntegerDigits, int significantDigits, boolean padDecimals, int minIntegerDigits) {
		integerPart.clear();
		fractionPart.clear();
		if (Double.isNaN(value) || Double.isInfinite(value))
			return;
		BigDecimal number = BigDecimal.valueOf(Math.abs(value)).stripTrailingZeros();
		if (significantDigits > 0 && number.signum() != 0) {
			int scale = significantDigits - number.precision() + number.scale();
			number = number.setScale(scale, RoundingMode.HALF_UP);
		}
		if (decimals >= 0)
			number = number.setScale(decimals, RoundingMode.HALF_UP);
		String digits = number.toPlainString();
		int point = digits.indexOf('.');
		String whole = point < 0 ? digits : digits.substring(0, point);
		String fraction = point < 0 ? "" : digits.substring(point + 1);
		whole = whole.replaceFirst("^0+", "");
		if (maxIntegerDigits >= 0 && whole.length() > maxIntegerDigits)
			whole = whole.substring(whole.length() - maxIntegerDigits);
		for (int i = whole.length(); i < minIntegerDigits; i++)
			integerPart.appendChar('0');
		integerPart.appendChars(whole.toCharArray());
		if (!padDecimals)
			fraction = fraction.replaceFirst("0+$", "");
		fractionPart.appendChars(fraction.toCharArray());
	}
}
