/*
 * Converts a number between currency codes, with an optional full-precision flag and an optional
 * triangulation precision. Codes are matched against a fixed table that ends in a null entry, and
 * each code's rate and rounding digits sit at the same index in the parallel arrays. A value is
 * first divided by the source rate and then multiplied by the target rate. The entry at index 0
 * has rate 1, and it is never divided by.
 */
package com.selnotia.formula;

import com.selnotia.math.ByteConverter;
import com.selnotia.util.TextBuffer;

public class EuroConvertFunction extends FormulaFunc {
	byte currencyIndex;
	/**
	 * An unmatched code stops at the trailing null, so the rate arrays are never read past their
	 * end. Codes at indexes 12 to 15 have zero rates and yield error 3.
	 */
	private static final TextBuffer[] CURRENCY_CODES = new TextBuffer[]{new TextBuffer("EUR"), new TextBuffer("BEF"), new TextBuffer("LUF"), new TextBuffer("DEM"), new TextBuffer("ESP"), new TextBuffer("FRF"), new TextBuffer("IEP"), new TextBuffer("ITL"), new TextBuffer("NLG"), new TextBuffer("ATS"), new TextBuffer("PTE"), new TextBuffer("FIM"), new TextBuffer("DKK"), new TextBuffer("GRD"), new TextBuffer("SEK"), new TextBuffer("GBP"), null};
	private static final double[] CURRENCY_RATES = new double[]{1.0D, 40.3399D, 40.3399D, 1.95583D, 166.386D, 6.55957D, 0.787564D, 1936.27D, 2.20371D, 13.7603D, 200.482D, 5.94573D, 0.0D, 0.0D, 0.0D, 0.0D};
	private static final int[] CURRENCY_PRECISION = new int[]{2, 0, 0, 2, 0, 2, 2, 0, 2, 2, 1, 2, 0, 0, 0, 0};

	EuroConvertFunction() {
		// Builds a separate instance that takes 3 to 5 arguments, with every argument passed as a
		// reference.
		EuroConvertFunction func = new EuroConvertFunction((byte)0, "Euroconvert", 3, 5);
		func.setAllRefArgs();
		func.m_writeFlags = 12320;
	}

	public EuroConvertFunction(byte currencyIndex, String name, int minArgs, int maxArgs) {
		super(name, true, 255, minArgs, maxArgs, (short)-1);
		this.currencyIndex = currencyIndex;
	}

	@Override
	public void evaluate(Evaluator ctx, int argCount) {
		Operand cellvalue = ctx.popOperand();
		Operand from = cellvalue.nextOperand();
		Operand to = from.nextOperand();
		// Operands are chained from the first one, and optional ones are fetched only when
		// argCount reaches them.
		Operand full = argCount < 4? null : to.nextOperand();
		Operand triHigh = argCount != 5? null : full.nextOperand();
		if(cellvalue.checkNumber(ctx) && from.checkText(ctx) && to.checkText(ctx) && (argCount < 4 || full.checkBool(ctx)) && (argCount != 5 || triHigh.checkInt(ctx))) {
			double value1 = cellvalue.rawNumber();
			TextBuffer fromCurrency = from.text;
			TextBuffer toCurrency = to.text;
			boolean fullPrecision = full != null?full.isNonZero():false;
			// The default of 15 skips intermediate rounding; other values are clamped to the range
			// 3 to 15.
			int triangulation = triHigh != null?(int)Math.rint(triHigh.rawNumber()):15;
			if(triangulation < 3) {
				triangulation = 3;
			} else if(triangulation > 15) {
				triangulation = 15;
			}

			int fromIndex;
			for(fromIndex = 0; CURRENCY_CODES[fromIndex] != null && !CURRENCY_CODES[fromIndex].equalsCode(fromCurrency); ++fromIndex) {
				;
			}

			int toIndex;
			for(toIndex = 0; CURRENCY_CODES[toIndex] != null && !CURRENCY_CODES[toIndex].equalsCode(toCurrency); ++toIndex) {
				;
			}

			// An unknown code or a zero rate on either side gives error 3.
			if(CURRENCY_CODES[fromIndex] != null && CURRENCY_CODES[toIndex] != null && CURRENCY_RATES[fromIndex] != 0.0D && CURRENCY_RATES[toIndex] != 0.0D) {
				if(fromIndex == toIndex) {
					cellvalue.setNumber(value1);
				} else {
					double value2 = value1;
					if(fromIndex != 0) {
						// For 100 DEM to FRF: 100 / 1.95583 is about 51.129, which is then rounded
						// to the triangulation digits if those are below 15. Multiplying by
						// 6.55957 gives about 335.386 before rounding with the target precision of
						// 2.
						value2 = value1 / CURRENCY_RATES[fromIndex];
					}

					if(triangulation < 15) {
						value2 = ByteConverter.roundTo(value2, triangulation);
					}

					value1 = value2 * CURRENCY_RATES[toIndex];
					if(!fullPrecision) {
						value1 = ByteConverter.roundTo(value1, CURRENCY_PRECISION[toIndex]);
					}

					cellvalue.setNumber(value1);
				}
			} else {
				// A wrong type in any argument also gives error 3.
				cellvalue.setErrorCode((short)3);
			}
		} else {
			cellvalue.setErrorCode((short)3);
		}
	}
}
