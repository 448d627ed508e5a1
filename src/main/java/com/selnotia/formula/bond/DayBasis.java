package com.selnotia.formula.bond;

import com.selnotia.util.DateTimeValue;

/**
 * A day count basis of the bond functions: 0 US (NASD) 30/360, 1 actual/actual, 2 actual/360,
 * 3 actual/365, 4 European 30/360.
 */
public final class DayBasis
{
	private static final DayBasis[] BASES = { new DayBasis(0), new DayBasis(1), new DayBasis(2),
			new DayBasis(3), new DayBasis(4) };

	/** The basis number, 0 to 4. */
	public final int code;

	private DayBasis(int code)
	{
		this.code = code;
	}

	/**
	 * The basis of number code; an unknown number gives basis 0.
	 */
	public static DayBasis of(int code)
	{
		return code >= 0 && code < BASES.length ? BASES[code] : BASES[0];
	}

	/**
	 * Whether the basis counts twelve months of 30 days.
	 */
	public boolean is30360()
	{
		return code == 0 || code == 4;
	}

	/**
	 * The days from start to end as the basis counts them.
	 */
	public double days(DateTimeValue start, DateTimeValue end)
	{
		return is30360() ? days360(start, end, code == 4) : Math.floor(end.serial) - Math.floor(start.serial);
	}

	/**
	 * The days of a coupon period from previous to next for frequency coupons a year.
	 */
	public double periodDays(DateTimeValue previous, DateTimeValue next, int frequency)
	{
		switch (code) {
		case 1:
			return Math.floor(next.serial) - Math.floor(previous.serial);
		case 3:
			return 365.0 / frequency;
		default:
			return 360.0 / frequency;
		}
	}

	/**
	 * The days from start to end in a year of twelve 30-day months. The US (NASD) method counts
	 * the last day of February and the 31st as the 30th (the end's 31st only when the start is on
	 * or after the 30th); the European method counts every 31st as the 30th.
	 */
	public static double days360(DateTimeValue start, DateTimeValue end, boolean european)
	{
		int d1 = start.day;
		int d2 = end.day;
		if (european) {
			d1 = Math.min(d1, 30);
			d2 = Math.min(d2, 30);
		} else {
			boolean startFebEnd = start.month == 2 && d1 == DateTimeValue.daysInMonth(2, start.year);
			boolean endFebEnd = end.month == 2 && d2 == DateTimeValue.daysInMonth(2, end.year);
			if (startFebEnd && endFebEnd)
				d2 = 30;
			if (startFebEnd)
				d1 = 30;
			if (d2 == 31 && d1 >= 30)
				d2 = 30;
			if (d1 == 31)
				d1 = 30;
		}
		return 360.0 * (end.year - start.year) + 30.0 * (end.month - start.month) + (d2 - d1);
	}
}
