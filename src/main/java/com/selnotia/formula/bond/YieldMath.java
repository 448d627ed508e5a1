package com.selnotia.formula.bond;

import com.selnotia.util.DateTimeValue;

/**
 * Duration and yield of a bond that pays frequency coupons a year, from the coupon schedule that
 * runs back from maturity in steps of 12 / frequency months.
 */
public final class YieldMath
{
	private YieldMath()
	{
	}

	/**
	 * The coupon period around settlement: the previous and next coupon dates, the number of
	 * coupons left, and the day counts A (previous coupon to settlement), E (the period) and DSC
	 * (settlement to next coupon).
	 */
	static final class Schedule
	{
		final DateTimeValue previous = new DateTimeValue();
		final DateTimeValue next = new DateTimeValue();
		int coupons;
		double accrued;
		double period;
		double toNext;

		Schedule(DateTimeValue settlement, DateTimeValue maturity, int frequency, DayBasis basis)
		{
			int step = 12 / frequency;
			boolean monthEnd = maturity.day == DateTimeValue.daysInMonth(maturity.month, maturity.year);
			int k = 0;
			do {
				k++;
				couponDate(maturity, -k * step, monthEnd, previous);
			} while (previous.serial > settlement.serial);
			couponDate(maturity, -(k - 1) * step, monthEnd, next);
			coupons = k;
			accrued = basis.days(previous, settlement);
			period = basis.periodDays(previous, next, frequency);
			toNext = basis.is30360() ? period - accrued : Math.floor(next.serial) - Math.floor(settlement.serial);
		}
	}

	/**
	 * Puts into out the coupon date months from maturity; with monthEnd every coupon falls on the
	 * last day of its month, otherwise the day of maturity is kept where the month has it.
	 */
	static void couponDate(DateTimeValue maturity, int months, boolean monthEnd, DateTimeValue out)
	{
		int total = maturity.year * 12 + (maturity.month - 1) + months;
		int year = Math.floorDiv(total, 12);
		int month = Math.floorMod(total, 12) + 1;
		int last = DateTimeValue.daysInMonth(month, year);
		out.year = (short) year;
		out.month = (short) month;
		out.day = (short) (monthEnd ? last : Math.min(maturity.day, last));
		out.computeSerial();
	}

	/**
	 * The price per 100 face value at the given annual yield, for coupon the annual coupon rate
	 * and redemption the value at maturity per 100.
	 */
	static double price(Schedule s, double coupon, double yield, double redemption, int frequency)
	{
		double payment = 100.0 * coupon / frequency;
		double base = 1.0 + yield / frequency;
		double fraction = s.toNext / s.period;
		double value = redemption / Math.pow(base, s.coupons - 1 + fraction);
		for (int k = 1; k <= s.coupons; k++)
			value += payment / Math.pow(base, k - 1 + fraction);
		return value - payment * s.accrued / s.period;
	}

	/**
	 * The Macaulay duration in years of a bond with annual coupon rate coupon at annual yield
	 * yield; with modified the modified duration, divided by 1 + yield / frequency.
	 */
	public static double durationOf(DateTimeValue settlement, DateTimeValue maturity, double coupon, double yield,
			int frequency, DayBasis basis, boolean modified)
	{
		Schedule s = new Schedule(settlement, maturity, frequency, basis);
		double payment = 100.0 * coupon / frequency;
		double base = 1.0 + yield / frequency;
		double fraction = s.toNext / s.period;
		double weighted = 0.0;
		double total = 0.0;
		for (int k = 1; k <= s.coupons; k++) {
			double time = k - 1 + fraction;
			double pv = payment / Math.pow(base, time);
			weighted += time * pv;
			total += pv;
		}
		double time = s.coupons - 1 + fraction;
		double pv = 100.0 / Math.pow(base, time);
		weighted += time * pv;
		total += pv;
		double duration = weighted / total / frequency;
		return modified ? duration / base : duration;
	}

	/**
	 * The annual yield of a bond bought at price per 100 face value, with annual coupon rate rate
	 * and redemption value redemption per 100. With one coupon period left it is direct; else the
	 * price equation is solved by Newton's method.
	 */
	public static double yieldOf(DateTimeValue settlement, DateTimeValue maturity, double rate, double price,
			double redemption, int frequency, DayBasis basis)
	{
		Schedule s = new Schedule(settlement, maturity, frequency, basis);
		double payment = 100.0 * rate / frequency;
		if (s.coupons <= 1) {
			double dirty = price + payment * s.accrued / s.period;
			double days = s.toNext;
			return (redemption + payment - dirty) / dirty * frequency * s.period / days;
		}
		double yield = rate > 0 ? rate : 0.05;
		for (int i = 0; i < 100; i++) {
			double f = price(s, rate, yield, redemption, frequency) - price;
			double h = 1e-7;
			double df = (price(s, rate, yield + h, redemption, frequency) - price(s, rate, yield - h, redemption, frequency)) / (2 * h);
			if (df == 0.0 || Double.isNaN(df))
				break;
			double next = yield - f / df;
			if (Math.abs(next - yield) < 1e-12)
				return next;
			yield = next;
		}
		return yield;
	}
}
