package com.selnotia.formula;

import com.selnotia.util.CellValue;
import com.selnotia.util.FormatEnv;

/** aggregates either the GCD or the LCM of cell values.
 * LCM is calculated by taking a running product and dividing by the GCD
 * of the product and the next factor each time.
 */
final class GcdFunc extends CellFunc
{
	double product;
	boolean isGcd;
	short errorCode;

	/**
	 * Above this value, doubles do not represent every integer exactly, so the long arithmetic
	 * below is refused.
	 */
	final static double MAX_SAFE = Double.longBitsToDouble(0x433FFFFFFFFFFFFFL); // 2^53 - 1

	GcdFunc(boolean isGcd)
	{
		this.isGcd = isGcd;
	}

	@Override
	void reset()
	{
		errorCode = 0;
		// For GCD, 0 means no factor has been seen yet; for LCM, the product starts at 1.
		product = isGcd ? 0.0 : 1.0;
	}

	@Override
	void accumulateRef(Evaluator eval,Operand dest)
	{
		accumulateCell(FormatEnv.of(eval.sheet.getBook().getContext()), dest);
	}

	@Override
	void accumulateCell(FormatEnv env, CellValue dbs)
	{
	double d;

		if (errorCode != 0) return;
		if (dbs == null || !dbs.resolve(env))
		{
			errorCode = (short)3;
			return;
		}

		if ((d=dbs.number) < 0.0)
		{
			errorCode = (short)6;
			return;
		}

		// A zero makes the LCM zero and leaves the GCD unchanged.
		if (d == 0.0)
		{
			if (!isGcd) product = 0.0;
			return;
		}
		// For GCD the first nonzero value becomes the result. For LCM a zero product stays zero.
		if (product == 0.0)
		{
			product = isGcd ? d : 0.0;
		}
		else
		{
			if (!(product <= MAX_SAFE && d <= MAX_SAFE))
			{
				errorCode = (short)7;
				return;
			}
			// The long casts drop fractions. For example, 12 and 18 have gcd 6, so the LCM is
			// 12*(18/6)=36.
			if (isGcd) product = gcd((long)product,(long)d);
			else product = (long)product * ((long)d / gcd((long)product,(long)d)); // can overflow
		}
	}

	@Override
	void finish(Operand dest)
	{
		if (dest.isError()) return;
		if (errorCode != 0) dest.setErrorCode(errorCode);
		else
		{
			dest.setNumber(product);
		}
		return;
	}

	// Euclid's algorithm by repeated remainders
	static long gcd(long val1,long val2)
	{
	// Both arguments must be positive, because the smaller one is used as the divisor. For
	// example, gcd(12,18): 18%12=6, then 12%6=0, which gives 6.
	long sep;

		while (true)
		{
		    sep = val1 <= val2 ? val2 % val1 : val1 % val2;
		    if (sep == 0)
		    {
		        return (val1 <= val2 ? val1 : val2);
		    }
		    if (sep == 1)
		    {
		        return 1;
		    }
		    if (val1 > val2) val1 = sep;
		    else val2 = sep;
		}
	}
}
