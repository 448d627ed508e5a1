/*
 * Adds numbers and complex-number text into separate real and imaginary totals, then writes the
 * total back as complex text. bindEvaluator points the shared work operand at the evaluator and
 * its engine context, then hands this accumulator to forEachValue over si to ei. Parsed text lands
 * in row 0 of work as real, imaginary and flags, and writeResult reuses work to build the output
 * row. The first error code seen replaces the result.
 */
package com.selnotia.formula;

class PairSumAccumulator extends LruCache {
	double sum;
	double sumB;
	int flags;
	int count;
	short errorCode;
	Operand work = new Operand(null, null);
	Evaluator evaluator = null;

	PairSumAccumulator() {
	}

	/**
	 * work must be wired before forEachValue starts, since text values are parsed through it.
	 */
	void bindEvaluator(Evaluator targ, int si, int ei) {
		evaluator = targ;
		work.evaluator = targ;
		work.engineContext = evaluator.engine.ctx;
		targ.forEachValue(this, si, ei, false);
	}

	@Override
	void reset() {
		sum = 0.0;
		sumB = 0.0;
		flags = 0;
		count = 0;
		errorCode = 0;
	}

	@Override
	void evaluate(Evaluator targ, Operand rval) {
		if (rval.isNumber()) {
			// A plain number adds to the real part only.
			sum += rval.number;
			count++;
		} else if (rval.isText()) {
			// Text is split into real and imaginary parts. "1+2i" and 3 give sum 4 and sumB 2.
			if (FormatWriter.parseComplex(targ, rval, work)) {
				com.selnotia.util.CellValue cells[] = work.array.row(0);
				sum += cells[0].number;
				sumB += cells[1].number;
				flags |= (int) cells[2].number;
				count++;
			} else if (errorCode == 0) {
				errorCode = 6;
			}
		} else if (rval.isError()) {
			// A later error never overwrites the first one, and values are still added after it.
			if (errorCode == 0)
				errorCode = (short) (int) rval.number;
		} else if (errorCode == 0)
			errorCode = 6;
	}

	@Override
	void accumulate(com.selnotia.util.EngineContext ctx, com.selnotia.util.CellValue cell) {
		if (cell.isNumber()) {
			sum += cell.number;
			count++;
		} else if (cell.isText()) {
			// Same rules as evaluate, for cell values.
			if (FormatWriter.parseComplex(evaluator, cell, work)) {
				com.selnotia.util.CellValue cells[] = work.array.row(0);
				sum += cells[0].number;
				sumB += cells[1].number;
				flags |= (int) cells[2].number;
				count++;
			} else if (errorCode == 0) {
				errorCode = 6;
			}
		} else if (cell.isError()) {
			if (errorCode == 0)
				errorCode = (short) (int) cell.number;
		} else if (errorCode == 0)
			errorCode = 6;
	}

	@Override
	void writeResult(Operand lVal) {
		// An error already in lVal is left as it is.
		if (!lVal.isError()) {
			if (errorCode != 0) {
				lVal.setError(errorCode);
			} else {
				// Row layout: real sum, imaginary sum, OR'ed flags. Empty input gives 0 and 0.
				com.selnotia.util.CellValue cells[] = work.newArray(1, 3).row(0);
				cells[0].setNumber(sum);
				cells[1].setNumber(sumB);
				cells[2].setIntNumber(flags);
				FormatWriter.formatComplex(lVal, work, evaluator);
			}
		}
	}

}
