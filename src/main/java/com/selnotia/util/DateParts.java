package com.selnotia.util;

/**
 * The calendar parts of a serial date: whole days counted from the start of the date system,
 * and the time of day as the fraction. In the 1900 system day 1 is 1900-01-01 and day 60 is the
 * 29th of February 1900, which the system counts although the year had none; in the 1904 system
 * day 0 is 1904-01-01.
 */
public class DateParts
{
	private static final int[] DAYS_BEFORE_MONTH = { 0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334 };

	public double serial;
	public int year;
	public int month;
	public int day;
	public int hour;
	public int minute;
	public int second;

	public DateParts(double serial)
	{
		this.serial = serial;
	}

	public static boolean isLeapYear(int year)
	{
		return (year % 4 == 0 && year % 100 != 0) || year % 400 == 0;
	}

	/**
	 * Splits the serial number given at construction: mode 0 for the 1900 date system, 1 for the
	 * 1904 system.
	 */
	public void compute(int dateMode)
	{
		fromSerial(dateMode, serial, 0);
	}

	/**
	 * Splits a serial number. precision is the number of time parts kept: 3 keeps hours,
	 * minutes and seconds, less drops the seconds, then the minutes, then the hours; 0 keeps all
	 * three as well.
	 */
	public void fromSerial(int dateMode, double value, int precision)
	{
		this.serial = value;
		long days = (long) Math.floor(value);
		long seconds = Math.round((value - days) * 86400.0);
		if (seconds >= 86400) {
			days++;
			seconds -= 86400;
		}
		hour = (int) (seconds / 3600);
		minute = (int) (seconds / 60 % 60);
		second = (int) (seconds % 60);
		if (precision > 0 && precision < 3) {
			second = 0;
			if (precision < 2)
				minute = 0;
		}
		if (dateMode == 1) {
			setDate(days + 1462);
		} else if (days == 60) {
			year = 1900;
			month = 2;
			day = 29;
		} else {
			setDate(days < 60 ? days : days - 1);
		}
	}

	/**
	 * Sets the date of a day number of the 1900 system without its false leap day: 1 is
	 * 1900-01-01, 0 is 1899-12-31.
	 */
	private void setDate(long dayNumber)
	{
		if (dayNumber <= 0) {
			year = 1900;
			month = 1;
			day = 0;
			return;
		}
		int y = 1900;
		long rest = dayNumber;
		while (true) {
			int length = isLeapYear(y) ? 366 : 365;
			if (rest <= length)
				break;
			rest -= length;
			y++;
		}
		int m = 12;
		while (m > 1 && rest <= DAYS_BEFORE_MONTH[m - 1] + (m > 2 && isLeapYear(y) ? 1 : 0))
			m--;
		year = y;
		month = m;
		day = (int) (rest - DAYS_BEFORE_MONTH[m - 1] - (m > 2 && isLeapYear(y) ? 1 : 0));
	}
}
