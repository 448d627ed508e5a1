package com.selnotia.ss.layout;

import com.selnotia.ss.pivot.CellValue;
import com.selnotia.util.CacheOwner;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.DateTimeValue;
import com.selnotia.util.EngineContext;
import com.selnotia.util.Mutable;
import com.selnotia.util.MutableCharBuffer;
import com.selnotia.util.ValueWriter;

import java.util.Calendar;

public class ColumnFormula extends CellValue {
	// Packed as year (16 bits), month (16 bits), day, hour, minute, second (8 bits each)
	private transient long packed;
	private static final short[] cumulativeDays;

	public ColumnFormula(int year, int month, int day, int hour, int min, int sec) {
		// Example: 2000-03-01 00:00:00 puts 3 + (2000 << 16) = 131072003 in the high 32 bits and 1
		// << 24 in the low ones.
		this.packed = (sec + (min << 8) + (hour << 16) + (day << 24) + (((long) (month + (year << 16))) << 32));
		setNumber(toDouble());
	}

	public Mutable copy(CopyInfo parent) {
		// The (int) cast binds before the shifts, so the day, hour, minute and second are read
		// from the low 32 bits.
		return new ColumnFormula((int) (this.packed >> 48 & 0xFFFF), (int) (this.packed >> 32 & 0xFFFF),
				(int) this.packed >> 24 & 0xFF, (int) this.packed >> 16 & 0xFF, (int) this.packed >> 8 & 0xFF,
				(int) this.packed & 0xFF);
	}

	/**
	 * Builds the same Long that toObject returns for a value made from these fields, so keys match
	 * without constructing a value.
	 */
	public static Object makeKey(int year, int month, int day, int hour, int min, int sec) {
		long p = sec + (min << 8) + (hour << 16) + (day << 24) + (((long) (month + (year << 16))) << 32);

		return new Long(p);
	}

	protected Object toObject() {
		return new Long(this.packed);
	}

	public int compare(Const other) {
		if ((other instanceof ColumnFormula)) {
			ColumnFormula dateObj = (ColumnFormula) other;
			long diff = this.packed - dateObj.packed;
			if (diff == 0L)
				return 0;
			return diff <= 0L ? -1 : 1;
		}

		return 1;
	}

	public boolean isDate() {
		return true;
	}

	protected double toDouble() {
		return toDouble(this.packed);
	}

	protected static long encodeDouble(CacheOwner recordOwner, double doubleValue) {
		DateTimeValue date = new DateTimeValue(doubleValue);
		date.fromSerial(recordOwner.getDateMode(), doubleValue, 3);
		return date.second + (date.minute << 8) + (date.hour << 16) + (date.day << 24)
				+ (((long) (date.month + (date.year << 16))) << 32);
	}

	/**
	 * Packs the date of a serial number as encodeDouble does; dateMode 0 is the 1900 date system,
	 * 1 the 1904 system.
	 */
	public static long toBits(int dateMode, double serial) {
		DateTimeValue date = new DateTimeValue(serial);
		date.fromSerial(dateMode, serial, 3);
		return date.second + (date.minute << 8) + (date.hour << 16) + (date.day << 24)
				+ (((long) (date.month + (date.year << 16))) << 32);
	}

	/**
	 * Packs the date of a serial number of the 1900 date system, which env's values are in.
	 */
	public static long toDateBits(EngineContext env, double serial) {
		return toBits(0, serial);
	}

	// Converts a packed date into a serial day number counted from 1900
	public static double toDouble(long pack) {
		// An all-zero packing is returned as serial 0 instead of going through the month table,
		// whose index would be -1.
		if (pack == 0L) {
			return 0.0D;
		}

		int year = (int) (pack >> 48 & 0xFFFF);
		int month = (int) (pack >> 32 & 0xFFFF);

		// 1900 gives (1900 - 1897) / 4 = 0, and 1901 through 1904 give 1, so 1900 is counted as a
		// leap year.
		int leaps = (year - 1897) / 4;

		// From 2101 on, century years not divisible by 400 are taken back out: 2101 gives 51 - (1
		// - 0) = 50.
		leaps -= (year <= 2001 ? 0 : (year - 2001) / 100 - (year - 2001) / 400);

		// Example: for 2000-03-01, when isLeapYear holds for 2000, this gives 36500 + 25 + 59 + 1
		// + 1 = 36586. The last 1 is the day of the month.
		int days = 365 * (year - 1900) + leaps + cumulativeDays[(month - 1)]
				+ ((DateTimeValue.isLeapYear(year)) && (month > 2) ? 1 : 0) + ((int) pack >> 24 & 0xFF);

		// Time becomes seconds as hour * 60 + minute, then * 60 + second, so 12:00:00 adds 43200 /
		// 86400 = 0.5.
		double sec = ((int) pack >> 16 & 0xFF) * 60 + ((int) pack >> 8 & 0xFF);

		sec = (sec * 60.0D + ((int) pack & 0xFF));

		double res = days + sec / 86400.0D;

		return res;
	}

	protected MutableCharBuffer toBuffer(CacheOwner recordOwner) {
		return null;
	}

	public long getSerial() {
		return this.packed;
	}

	protected void writeTo(ValueWriter out) {
		out.writeDouble(toDouble());
	}

	protected int getTypeCode() {
		return 5;
	}

	/**
	 * Assumes the other item is a ColumnFormula.
	 */
	protected int compareWith(CacheOwner ro, CellValue other, boolean allIndices, boolean indexSelection) {
		ColumnFormula dv = (ColumnFormula) other;
		if (this.packed != dv.packed) {
			return this.packed <= dv.packed ? -1 : 1;
		}
		return 0;
	}

	Calendar toCalendar() {
		return toCalendar(this.packed);
	}

	@Override
	public Calendar getDate() {
		return toCalendar();
	}

	public static Calendar toCalendar(long pack) {
		Calendar calendar = Calendar.getInstance();
		calendar.set(extractYear(pack), extractMonth(pack) - 1, extractDay(pack), extractHour(pack),
				extractMinute(pack), extractSecond(pack));
		return calendar;
	}

	static short extractYear(long packedDate) {
		return (short) (int) ((packedDate & 0x7FFF000000000000L) >> 48 & 0xFFFF);
	}

	static short extractMonth(long packedDate) {
		return (short) (int) ((packedDate & 0xFF00000000L) >> 32 & 0xFF);
	}

	static short extractDay(long packedDate) {
		return (short) (int) ((packedDate & 0xFF000000) >> 24 & 0xFF);
	}

	static short extractHour(long packedDate) {
		return (short) (int) ((packedDate & 0xFF0000) >> 16 & 0xFF);
	}

	static short extractMinute(long packedDate) {
		return (short) (int) ((packedDate & 0xFF00) >> 8 & 0xFF);
	}

	static short extractSecond(long packedDate) {
		return (short) (int) (packedDate & 0xFF);
	}

	static {
		// Days before each month in a common year, indexed by month - 1; the thirteenth entry is
		// the full year.
		cumulativeDays = new short[]{0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334, 365};
	}
}
