package com.selnotia.formula;

import com.selnotia.formula.bond.DayBasis;
import com.selnotia.util.CellValue;
import com.selnotia.util.DateTimeValue;

/**
 * Day counts and payments that the date, bond and annuity functions share.
 */
final class CouponUtil
{
	private CouponUtil()
	{
	}

	/**
	 * The days from start to end in a year of twelve 30-day months, by the US (NASD) or the
	 * European method.
	 */
	static double dayCount(DateTimeValue start, DateTimeValue end, boolean european)
	{
		return DayBasis.days360(start, end, european);
	}

	/**
	 * Puts in result the payment of each period of an annuity: rate per period, nper periods,
	 * present value pv, future value fv (null for 0), paid at the start of each period when
	 * atStart. A payment that is no finite number is error 6 (#NUM!).
	 */
	static void fillBond(CellValue result, double rate, double nper, double pv, CellValue fv, boolean atStart)
	{
		double future = fv == null ? 0.0 : fv.number;
		double payment;
		if (rate == 0.0) {
			payment = nper == 0.0 ? Double.NaN : -(pv + future) / nper;
		} else {
			double growth = Math.pow(1.0 + rate, nper);
			payment = -rate * (future + pv * growth) / ((1.0 + (atStart ? rate : 0.0)) * (growth - 1.0));
		}
		if (Double.isNaN(payment) || Double.isInfinite(payment))
			result.setErrorCode((short) 6);
		else
			result.setNumber(payment);
	}
}
