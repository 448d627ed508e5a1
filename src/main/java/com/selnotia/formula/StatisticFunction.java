/*
 * Evaluates one of twelve statistics, chosen by variant, over a table range, a column selector and
 * a criteria range. The table and criteria must each be a single range, and the criteria must have
 * more than one row. The shared StatAccumulator is loaded with both ranges and run. Its counts and
 * sums then become an average, a count, a single value, max, min, product, standard deviation, sum
 * or variance.
 */
package com.selnotia.formula;

import com.selnotia.util.XlsException;

class StatisticFunction extends FormulaFunc {
	byte variant;

	/**
	 * Creates one instance for each variant from 0 to 11, each with its own function id.
	 */
	StatisticFunction() {
		StatisticFunction stat = new StatisticFunction((short)42, (byte)0);
		stat.m_writeFlags = 4128;
		stat = new StatisticFunction((short)40, (byte)1);
		stat.m_writeFlags = 4128;
		stat = new StatisticFunction((short)199, (byte)2);
		stat.m_writeFlags = 4128;
		stat = new StatisticFunction((short)235, (byte)3);
		stat.m_writeFlags = 4128;
		stat = new StatisticFunction((short)44, (byte)4);
		stat.m_writeFlags = 4128;
		stat = new StatisticFunction((short)43, (byte)5);
		stat.m_writeFlags = 4128;
		stat = new StatisticFunction((short)189, (byte)6);
		stat.m_writeFlags = 4128;
		stat = new StatisticFunction((short)45, (byte)7);
		stat.m_writeFlags = 4128;
		stat = new StatisticFunction((short)195, (byte)8);
		stat.m_writeFlags = 4128;
		stat = new StatisticFunction((short)41, (byte)9);
		stat.m_writeFlags = 4128;
		stat = new StatisticFunction((short)47, (byte)10);
		stat.m_writeFlags = 4128;
		stat = new StatisticFunction((short)196, (byte)11);
		stat.m_writeFlags = 4128;
	}

	StatisticFunction(short id, byte variant) {
		super(id);
		this.variant = variant;
	}

	@Override
	public void evaluate(Evaluator ctx, Operand[] args, int argOffset) {
		// The accumulator is created once per evaluator and reused, which is why its paste row is
		// saved and restored below.
		if(ctx.accumulator == null)
			ctx.accumulator = new StatAccumulator(ctx);
		Operand result = args[argOffset];
		Operand secondArg = args[(argOffset + 1)];
		Operand thirdArg = args[(argOffset + 2)];
		// The first and third arguments must each resolve to exactly one range; otherwise the
		// result is error 4.
		if(result.matchesRange(ctx.rangeA) && thirdArg.matchesRange(ctx.rangeB) && ctx.rangeA.size() == 1 && ctx.rangeB.size() == 1) {
			CoreFunctions.result(result);
			secondArg.resolve(ctx);
			// An empty selector is allowed only for variants 1 and 2; otherwise the selector must
			// be a number or text, and an error value always gives error 3.
			if(secondArg.isError() || !((variant == 2 || variant == 1) && secondArg.isEmpty()) && !secondArg.isNumber() && !secondArg.checkText(ctx)) {
				result.setErrorCode((short)3);
			} else {
				// A null selector makes the accumulator count rows without reading a column.
				if(secondArg.isEmpty())
					secondArg = null;
				// A criteria range with a single row gives error 3.
				if(ctx.rangeB.getRangeAt(0).getRowCount() == 1) {
					result.setErrorCode((short)3);
					return;
				}
				ctx.accumulator.setSeries(ctx.rangeA);
				ctx.accumulator.addSeries(ctx.rangeB);
				// Restoring the paste row on both paths leaves the shared accumulator's position
				// unchanged for the next call.
				int prevRow = ctx.accumulator.getPasteRow();
				try {
					ctx.accumulator.setArgs(ctx, result, secondArg);
					ctx.accumulator.pasteWith(ctx.accumulator.prepare(true, false));
					ctx.accumulator.setPasteRow(prevRow);
				}  catch(XlsException ex) {
					result.setErrorCode((short)3);
					ctx.accumulator.setPasteRow(prevRow);
					return;
				}

				// The count variants continue past an error cell, and their setNumber overwrites
				// the error.
				if(result.isError() && variant != 2 && variant != 1) {
					return;
				}
				switch(variant) {
				case 0:
					// For cells 4, TRUE and text: in Lotus mode weightedSum 5 / countAll 3 gives
					// about 1.667; otherwise sum 4 / countWeighted 1 gives 4.
					if(ctx.accumulator.countWeighted > 0.0D) {
						if(ctx.sheet.lotusEvaluation) {
							result.setNumber(ctx.accumulator.weightedSum / ctx.accumulator.countAll);
						} else {
							result.setNumber(ctx.accumulator.sum / ctx.accumulator.countWeighted);
						}
					} else {
						result.setErrorCode((short)2);
					}
					break;
				case 1:
					result.setNumber(ctx.accumulator.countWeighted);
					break;
				case 2:
					result.setNumber(ctx.accumulator.countAll);
					break;
				case 3:
					// Exactly one row with a non-empty first cell returns that cell; more than one
					// row gives error 6; none gives error 3.
					if(ctx.accumulator.argCount == 1.0D && !ctx.accumulator.values.isEmpty()) {
						result.assign(ctx.accumulator.values);
					} else if(ctx.accumulator.argCount > 1.0D) {
						result.setErrorCode((short)6);
					} else {
						result.setErrorCode((short)3);
					}
					break;
				case 4:
					// With no counted cells the result is 0, which avoids returning the starting
					// limits.
					result.setNumber(ctx.accumulator.countAll <= 0.0D ? 0.0D : ctx.accumulator.maxValue);
					break;
				case 5:
					result.setNumber(ctx.accumulator.countAll <= 0.0D ? 0.0D : ctx.accumulator.minValue);
					break;
				case 6:
					result.setNumber(ctx.accumulator.countAll <= 0.0D ? 0.0D : ctx.accumulator.product);
					break;
				case 7:
					if(ctx.accumulator.countNumeric > 1.0D) {
						// This is the sample standard deviation: for 2 and 4, (2*20 - 36) / (2*1)
						// = 2, and the square root is about 1.414.
						result.setNumber(Math.sqrt((ctx.accumulator.countNumeric * ctx.accumulator.sumOfSquares - ctx.accumulator.sum * ctx.accumulator.sum) / (ctx.accumulator.countNumeric * (ctx.accumulator.countNumeric - 1.0D))));
					} else {
						result.setErrorCode((short)2);
					}
					break;
				case 8:
					if(ctx.accumulator.countNumeric > 0.0D) {
						// This divides by n squared, so for 2 and 4 it gives 4/4 = 1 and a square
						// root of 1.
						result.setNumber(Math.sqrt((ctx.accumulator.countNumeric * ctx.accumulator.sumOfSquares - ctx.accumulator.sum * ctx.accumulator.sum) / (ctx.accumulator.countNumeric * ctx.accumulator.countNumeric)));
					} else {
						result.setErrorCode((short)2);
					}
					break;
				case 9:
					result.setNumber(ctx.sheet.lotusEvaluation ? ctx.accumulator.weightedSum : ctx.accumulator.sum);
					break;
				case 10:
					if(ctx.accumulator.countNumeric > 1.0D) {
						result.setNumber((ctx.accumulator.countNumeric * ctx.accumulator.sumOfSquares - ctx.accumulator.sum * ctx.accumulator.sum) / (ctx.accumulator.countNumeric * (ctx.accumulator.countNumeric - 1.0D)));
					} else {
						result.setErrorCode((short)2);
					}
					break;
				case 11:
					if(ctx.accumulator.countNumeric > 0.0D) {
						result.setNumber((ctx.accumulator.countNumeric * ctx.accumulator.sumOfSquares - ctx.accumulator.sum * ctx.accumulator.sum) / (ctx.accumulator.countNumeric * ctx.accumulator.countNumeric));
					} else {
						result.setErrorCode((short)2);
					}
					break;
				default:
				}
			}
		} else {
			// The single-range test failed, so the result is error 4.
			CoreFunctions.result(result).setErrorCode((short)4);
		}
	}
}
