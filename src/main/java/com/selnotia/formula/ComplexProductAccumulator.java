/*
 * Multiplies every value in a range together as complex numbers, starting from 1+0i. bindEvaluator
 * stores the evaluator, points the shared work operand at it and then walks the range, feeding
 * each value to accumulate; evaluate treats a single operand the same way. Numbers scale both
 * parts. Text is parsed by FormatWriter.parseComplex into work's first row as real, imaginary and
 * flags. The first error met is kept, and writeResult turns the product back into text with
 * FormatWriter.formatComplex.
 */
package com.selnotia.formula;

class ComplexProductAccumulator extends LruCache {
	double real, imag;
	int flags;
	int count;
	short errorCode;
	com.selnotia.formula.Operand work = new com.selnotia.formula.Operand(null, null);
	com.selnotia.formula.Evaluator evaluator = null;

	ComplexProductAccumulator() {
	}

	/**
	 * Must run before accumulate, which passes the evaluator field to parseComplex; the work
	 * operand is set up before forEachValue starts for the same reason.
	 */
	void bindEvaluator(com.selnotia.formula.Evaluator targ, int si, int ei) {
		evaluator = targ;
		work.evaluator = targ;
		work.engineContext = evaluator.engine.ctx;
		targ.forEachValue(this, si, ei, false);
	}

	@Override
	void reset() {
		real = 1d;
		imag = 0d;
		flags = 0;
		count = 0;
		errorCode = 0;
	}

	@Override
	void evaluate(com.selnotia.formula.Evaluator targ, Operand rval) {
		if (rval.isNumber()) {
			real *= rval.number;
			imag *= rval.number;
			count++;
		} else if (rval.isText()) {
			if (FormatWriter.parseComplex(targ, rval, work)) {
				com.selnotia.util.CellValue cells[] = work.array.row(0);
				// The new real part goes into a temporary because the imaginary update still needs
				// the old real: (1+2i)(3+4i) gives re = 3 - 8 = -5 and imag = 4 + 6 = 10.
				double re = real * cells[0].number - imag * cells[1].number;
				imag = real * cells[1].number + imag * cells[0].number;
				real = re;
				// Flags from every parsed text are ORed, so a flag set by any value reaches
				// writeResult.
				flags |= (int) cells[2].number;
				count++;
			} else if (errorCode == 0) {
				errorCode = 6;
			}
		} else if (rval.isError()) {
			if (errorCode == 0)
				errorCode = (short) (int) rval.number;
		} else if (errorCode == 0)
			errorCode = 6;
	}

	@Override
	void accumulate(com.selnotia.util.EngineContext ctx, com.selnotia.util.CellValue cell) {
		if (cell.isNumber()) {
			real *= cell.number;
			imag *= cell.number;
			count++;
		} else if (cell.isText()) {
			if (FormatWriter.parseComplex(evaluator, cell, work)) {
				com.selnotia.util.CellValue cells[] = work.array.row(0);
				double re = real * cells[0].number - imag * cells[1].number;
				imag = real * cells[1].number + imag * cells[0].number;
				real = re;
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
		// An operand that already holds an error is left untouched.
		if (!lVal.isError()) {
			if (errorCode != 0) {
				lVal.setError(errorCode);
			} else {
				if (lVal.evaluator.legacyMode == true) {
					lVal.setText("0");
				} else {
					com.selnotia.util.CellValue cells[] = work.newArray(1, 3).row(0);
					cells[0].setNumber(real);
					cells[1].setNumber(imag);
					cells[2].setIntNumber(flags);
					FormatWriter.formatComplex(lVal, work, evaluator);
				}
			}
		}
	}

}
