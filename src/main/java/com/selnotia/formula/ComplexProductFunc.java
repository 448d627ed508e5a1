/*
 * Multiplies every value an accumulator run feeds it into a running complex product, keeping the
 * first error code met and the OR of the flags parsed from text. bind stores the evaluator here
 * and in workArgs before starting the run. accumulateCell and finish depend on that stored
 * evaluator. workArgs serves both as parse output and as the input that finish formats.
 */
package com.selnotia.formula;

import com.selnotia.util.CellValue;
import com.selnotia.util.FormatEnv;

/**
 * Multiplies complex values. A plain number scales both parts, and text is parsed by
 * FormatWriter.parseComplex into real part, imaginary part and flags.
 */
class ComplexProductFunc extends CellFunc
{
	double real;
	double imag;
	int flags;
	int count;
	short errorCode;

	Operand workArgs = new Operand(null, null);
	Evaluator evaluator = null;

	void bind(Evaluator eval,int flags,int extras)
	{
		evaluator = eval;
		workArgs.evaluator = evaluator;
		workArgs.engineContext = eval.engine.ctx;
		eval.runAccumulator(this,flags,extras,false);
	}

	@Override
	void reset()
	{
		// 1 + 0i is the multiplicative identity, so a run with no values and no errors formats as
		// 1.
		real = 1.0;
		imag = 0.0;
		flags = 0;
		count = 0;
		errorCode = (short)0;
	}

	@Override
    void accumulateRef(Evaluator eval,Operand src)
	{
		if (src.isNumber())
		{
			// A real number scales both parts: (1+2i) times 3 gives 3+6i.
			real *= src.number;
			imag *= src.number;
			count++;
		}
		else if (src.isText())
		{
			if (!FormatWriter.parseComplex(eval,src,workArgs))
			{
				// Only the first error is kept; later values still multiply in but cannot change
				// it.
				if (errorCode == 0) errorCode = (short)6;
				return;
			}
			CellValue[] wrk = workArgs.array.row(0);
			// tmp holds the new real part because the next line still needs the old one. For
			// (1+2i)(3+4i), real becomes 3-8 = -5 and imag becomes 4+6 = 10.
			double tmp = real*wrk[0].number-imag*wrk[1].number;
			imag = real*wrk[1].number+imag*wrk[0].number;
			real = tmp;
			flags |= (int)wrk[2].number;
			count++;
		}
		else if (src.isError())
		{
			if (errorCode == 0) errorCode = (short)src.number;
		}
		else
		{
			if (errorCode == 0) errorCode = (short)6; //non-parsable
		}
		return;
	}

	@Override
	void accumulateCell(FormatEnv env,CellValue dbs)
	{
		if (dbs.isNumber())
		{
			real *= dbs.number;
			imag *= dbs.number;
			count++;
		}
		else if (dbs.isText())
		{
			if (!FormatWriter.parseComplex(evaluator,dbs,workArgs))
			{
				if (errorCode == 0) errorCode = (short)6;
				return;
			}
			CellValue[] wrk = workArgs.array.row(0);
			double tmp = real*wrk[0].number-imag*wrk[1].number;
			imag = real*wrk[1].number+imag*wrk[0].number;
			real = tmp;
			flags |= (int)wrk[2].number;
			count++;
		}
		else if (dbs.isError())
		{
			if (errorCode == 0) errorCode = (short)dbs.number;
		}
		else
		{
			if (errorCode == 0) errorCode = (short)6;
		}
		return;
	}

	@Override
	void finish(Operand dest)
	{
		// An error already in dest takes precedence over anything accumulated here.
		if (dest.isError()) return;
		// Otherwise the first recorded error is set; with no error, legacy mode gives the text 0
		// instead of the product.
		if (errorCode != 0) dest.setErrorCode(errorCode);
		else if (dest.evaluator.legacyMode) dest.setTextSafe("0");
		else
		{
			// formatComplex reads one row of real part, imaginary part and flags.
			CellValue[] rst = workArgs.newArray(1,3).row(0);
			rst[0].setNumber(real);
			rst[1].setNumber(imag);
			rst[2].setIntNumber(flags);
			FormatWriter.formatComplex(dest,workArgs,evaluator);
		}
		return;
	}
}
