/*
 * Converts between a day-count serial and calendar fields, and parses date and time text into
 * those fields. Decoding from serial to fields goes through resolve, which the decode, set and
 * fromSerial wrappers reach. Encoding goes the other way: computeSerial handles the date,
 * computeTime the time of day, and updateSerial joins the two. Parsing splits text into typed
 * tokens in scanTokens. matchFormat then tries the locale's DateTimeFormat list, and applyFormat
 * writes the fields. The public fields are shared working state that each decode or parse
 * overwrites, and fromMillis reuses one static instance, Date and Calendar.
 */
package com.selnotia.util;

import java.util.Calendar;
import java.util.Date;

public class DateTimeValue {
	public short year;
	public short month;
	public short day;
	public short hour;
	public short minute;
	public short second;
	public short millisecond;
	/**
	 * Day count with the time of day as its fraction: 1 is 1 January 1900, 61 is 1 March 1900, and
	 * a fraction of 0.5 is noon.
	 */
	public double serial;
	public short eraYear;
	public String eraName;
	public String eraFullName;
	public short quarter;
	public short weekday;
	public String eraAbbrev;
	public short buddhistYear;
	public short hour12;
	/**
	 * tokenTypes and tokenValues hold one entry per scanned token and always have the same length;
	 * tokenCount counts the entries in use.
	 */
	private int[] tokenTypes;
	private double[] tokenValues;
	private int tokenCount;
	private boolean hasDateToken;
	private boolean hasTimeToken;
	/**
	 * OR of DateTimeFormat.bitmask over every scanned token type; matchFormat compares it with
	 * each format's combined mask.
	 */
	private int tokenMask;

	/**
	 * Indexed by month 1 to 12, with entry 0 unused; February holds 28, and monthLength adds the
	 * leap day.
	 */
	private static final byte[] daysInMonth = { 0, 31, 28, 31, 30, 31, 30, 31,
			31, 30, 31, 30, 31 };
	/**
	 * Entry m is the number of days before month m + 1 in a non-leap year; callers add one day
	 * after February in leap years.
	 */
	private static final short[] cumulativeDays = { 0, 31, 59, 90, 120, 151,
			181, 212, 243, 273, 304, 334, 365 };
	/**
	 * Starts are in descending serial order; the era lookup takes the first start not above the
	 * serial and pairs it with eraBaseYears at the same index.
	 */
	private static final double[] eraStarts = { 32516.0D, 9856.0D, 4595.0D,
			0.0D };
	private static final short[] eraBaseYears = { 1989, 1926, 1912, 1868 };
	private static final String[] eraAbbrevs = { "H", "S", "T", "M" };
	private static final String[] eraKanjiShort = {
			'平' + "", '昭' + "", '大' + "", '明' + "" };
	private static final String[] eraKanjiNames = { "平成", "昭和", "大正",
			"明治" };
	/**
	 * Static working objects that fromMillis reuses, so each call overwrites the previous result.
	 */
	private static DateTimeValue shared = new DateTimeValue();
	private static Date nowDate = new Date();
	private static Calendar calendar = Calendar.getInstance();
	private CellValue converter = null;
	private NumberFormatCode formatter = null;
	private TextRunBuilder parser = null;

	// Splits the serial into date and/or time fields; precision selects how the
	// sub-second part is rounded (0: milliseconds, 1: tenths, 2: hundredths, 3: whole seconds).
	private boolean resolve(FormatOptions options,
			boolean withDate, boolean withTime, int precision) {
		// Both checks test the range [0, 2958466), so a negative serial fails before any field
		// changes.
		if (((withDate) && (!isValidSerial()))
				|| ((withTime) && (!isValidSerialLocal())))
			return false;

		// Step is the rounding unit of the sub-second part in milliseconds. Precision 0 gives step
		// 1000, so 600 ms rounds to fraction 1 and carries into a whole second. Precision 2 gives
		// step 10, which turns 456 ms into 46 hundredths. Precision 3 keeps the milliseconds as
		// they are.
		int step = 1000;
		switch (precision) {
		case 2:
			step = 10;
			break;
		case 1:
			step = 100;
			break;
		case 3:
			step = 1;
		}
		int days = (int) this.serial;
		double d = this.serial - days;
		// Adding 0.5 rounds to the nearest millisecond; a serial fraction of 0.75 gives 64800000,
		// which is hour 18.
		int dayMillis = (int) (d * 24.0D * 60.0D * 60.0D * 1000.0D + 0.5D);
		int millis = dayMillis % 1000;
		int wholeMillis = dayMillis - millis;
		int fraction = (millis + step / 2) / step;
		int limit = 1000 / step;
		// At step 10, 996 ms gives fraction 100, which equals the limit, so one second is added
		// and the fraction drops to 0.
		if (fraction >= limit) {
			wholeMillis += 1000;
			fraction -= limit;
		}
		// Rounding can reach a full day; it becomes 00:00 of the next day, so hour never reaches
		// 24.
		if (wholeMillis >= 86400000) {
			days++;
			wholeMillis -= 86400000;
		}
		if (withDate) {
			// Day 1 gives 1, day 7 gives 7 and day 8 gives 1 again; serial 0 gives 0, which the
			// next line turns into 7.
			this.weekday = (short) ((days - 1) % 7 + 1);
			if (this.weekday <= 0)
				this.weekday = (short) (7 - this.weekday);

			int century;
			// Days 1 to 36525 fall in the 1900s, with 1900 counted as a leap year. Later centuries
			// are estimated from the 146097-day cycle of 400 years.
			if (days <= 36525) {
				century = 19;
			} else {
				century = 20 + (days - 36526) * 4 / 146097;
			}
			if (century > 19) {
				// After this subtraction, days counts from 1 within the century; serial 36526
				// gives century 20 and day 1, which is 1 January 2000.
				days -= (36525 + (century - 20) * 36524 + (century - 17) / 4);
			}

			// The first year of a century is a leap year when isLeapYearSimple says so, which
			// holds for 1900 and 2000 but not for 2100. Taking that extra day off lets 1461-day
			// groups of four years give the year. Day 367 of century 20 gives 366 * 4 / 1461 = 1,
			// so the year is 2001.
			int yearInCentury = (days - (isLeapYearSimple(century) ? 1 : 0)) * 4 / 1461;
			this.year = (short) (century * 100 + yearInCentury);

			if (yearInCentury > 0) {
				// This leaves the 1-based day of the year; for day 367 above it subtracts 366 and
				// leaves 1.
				days -= (365 + (isLeapYearSimple(century) ? 1 : 0) + (yearInCentury - 1) * 365 + (yearInCentury - 1) / 4);
			}
			this.month = 1;
			int previousEnd = 0;
			boolean leap = isLeapYear(this.year);

			// Day 61 of 1900 passes January (31) and the leap February (60), then stops in March
			// with day 61 - 60 = 1.
			while (this.month <= 12) {
				int monthEnd = cumulativeDays[this.month];
				if ((this.month >= 2) && (leap)) {
					monthEnd++;
				}
				if (days <= monthEnd) {
					break;
				}
				previousEnd = monthEnd;
				this.month = ((short) (this.month + 1));
			}
			this.day = ((short) (days - previousEnd));
			this.quarter = ((short) ((this.month - 1) / 3 + 1));
			// Without options the calendar type is 0, so the era year equals the year and the era
			// strings are empty.
			int calendarType = options == null ? 0 : options.calendarType;
			switch (calendarType) {
			case 6:
				// Years count away from 1912 in both directions: 1911 gives 1 with the first set
				// of names, and 1912 gives 1 with the second.
				if (this.year < 1912) {
					this.eraYear = ((short) (1912 - this.year));
					this.eraName = ("民國前");
					this.eraAbbrev = ("民國前");
					this.eraFullName = ("中華民國前");
				} else {
					this.eraYear = ((short) (this.year - 1911));
					this.eraName = ("民國");
					this.eraAbbrev = ("民國");
					this.eraFullName = ("中華民國");
				}
				break;
			case 8:
				int i7 = 0;
				// The last start is 0, so the loop stops for any serial that passed the range
				// check. Any serial of at least 32516 takes index 0, where year 1990 gives era
				// year 2.
				while (eraStarts[i7] > this.serial) {
					i7++;
				}
				this.eraYear = ((short) (this.year - eraBaseYears[i7] + 1));
				this.eraAbbrev = eraAbbrevs[i7];
				this.eraName = eraKanjiShort[i7];
				this.eraFullName = eraKanjiNames[i7];
				break;
			default:
				this.eraYear = this.year;
				this.eraFullName = "";
				this.eraName = "";
				this.eraAbbrev = "";
			}

			this.buddhistYear = ((short) (this.year + 543));
		}
		if (withTime) {
			// Millisecond holds the rounded fraction in units of the step, for example hundredths
			// at precision 2.
			this.millisecond = ((short) fraction);
			this.hour = ((short) (wholeMillis / 3600000));
			// Hour 0 gives 12, hour 12 stays 12, and hour 13 gives 1.
			this.hour12 = ((short) ((this.hour == 0) ? 12: this.hour <= 12 ? this.hour : this.hour - 12));
			this.minute = ((short) (wholeMillis / 60000 % 60));
			this.second = ((short) (wholeMillis / 1000 % 60));
		}

		return true;
	}

	public DateTimeValue() {
	}

	public DateTimeValue(double serial) {
		this.serial = serial;
	}

	public boolean decodeDate(FormatOptions options,
			int precision) {
		return resolve(options, true, false, precision);
	}

	public boolean decodeWithDefaults(int precision) {
		return resolve((FormatOptions) null, true, false, precision);
	}

	public boolean computeSerial()
	{
		// Years 0 to 99 are read as 1900 to 1999, so year 5 means 1905.
		this.year = normalizeYear(this.year);

		if ((this.year < 1900) || (this.year > 9999))
			return false;

		// Months outside 1..12 wrap into the year: month 14 of 2020 becomes February 2021, and
		// month 0 becomes December of the year before. Each step rechecks the year limits.
		while (this.month > 12) {
			this.year += 1;
			if (this.year > 9999)
				return false;
			this.month = ((short) (this.month - 12));
		}

		while (this.month < 1) {
			this.year -= 1;

			if (this.year < 1900)
				return false;

			this.month = ((short) (this.month + 12));
		}

		// (year - 1897) / 4 counts the leap days, 1900 included, and the 2001 term removes 2100,
		// 2200 and 2300. 1 March 1900 gives 59 + 1 + 1 = 61, and 1 January 1904 gives 1460 + 1 + 1
		// = 1462. Day is not range-checked, so day 32 of January yields the serial of 1 February
		// and day 0 yields the last day of the month before.
		this.serial = ((this.year - 1900) * 365 + (this.year - 1897) / 4
				- (this.year <= 2001 ? 0 : (this.year - 2001) / 100
						- (this.year - 2001) / 400) + cumulativeDays[(this.month - 1)] + ((isLeapYear(this.year)) && (this.month > 2) ? 1: 0) + this.day);
		return isValidSerial();
	}

	@Override
	public String toString() {
		return formatDate() + " " + formatTime();
	}

	private String formatDate() {
		TextBuffer buffer = new TextBuffer();

		appendPadded(buffer, normalizeYear(this.year), 4);
		buffer.appendChar('-');
		appendPadded(buffer, this.month, 2);
		buffer.appendChar('-');
		appendPadded(buffer, this.day, 2);

		return buffer.toString();
	}

	private String formatTime() {
		TextBuffer buffer = new TextBuffer();

		appendPadded(buffer, this.hour, 2);
		buffer.appendChar(':');
		appendPadded(buffer, this.minute, 2);
		buffer.appendChar(':');
		appendPadded(buffer, this.second, 2);

		return buffer.toString();
	}

	private void appendPadded(TextBuffer buffer, int value,
			int width) {
		String str = String.valueOf(value);

		int i = str.length();
		// Short values get leading zeros: 7 at width 2 becomes "07", and a 4-digit year at width 4
		// is written as is.
		if (i == width)
			buffer.appendString(str);
		else if (i > width)
			buffer.appendString(str.substring(0, 3));
		else {
			for (int j = i; j < width; j++)
				buffer.appendChar('0');

			buffer.appendString(str);
		}
	}

	public boolean decodeTime(int precision) {
		return resolve((FormatOptions) null, false, true, precision);
	}

	public boolean computeTime(boolean timeOnly)
	{
		// Only negative fields are rejected; there is no upper limit, so hour 30 gives 1.25 days.
		if ((this.hour < 0) || (this.minute < 0) || (this.second < 0)
				|| (this.millisecond < 0)) {
			return false;
		}

		double d = ((this.hour * 60.0D + this.minute) * 60.0D + this.second)
				* 1000.0D + this.millisecond;
		d /= 86400000.0D;

		// With timeOnly the serial becomes the time fraction alone. Otherwise the fraction is
		// added to the serial that is already there, such as the one computeSerial just set.
		if (!timeOnly)
			d += this.serial;

		if (!isSerialRangeChecked(d))
			return false;

		this.serial = d;
		return true;
	}

	public void setToNow(EngineContext context) {
		setFromDate(context);
	}

	public void setToNowAlt(EngineContext context) {
		setFromDate(context);
	}

	public void setFromDate(EngineContext context) {
		// Reuses the context's createdAt Date after resetting it to the current time, and reads
		// local-time fields through Date's getters. Serial, weekday and quarter are left
		// unchanged.
		Date date = context.createdAt;
		long l = System.currentTimeMillis();
		date.setTime(l);

		this.month = ((short) (date.getMonth() + 1));

		this.day = ((short) date.getDate());

		this.year = ((short) (date.getYear() + 1900));

		this.hour = ((short) date.getHours());
		this.hour12 = ((short) ((this.hour == 0) ? 12
				: this.hour <= 12 ? this.hour : this.hour - 12));
		this.minute = ((short) date.getMinutes());
		this.second = ((short) date.getSeconds());
		this.millisecond = ((short) (int) (l % 1000L));
	}

	public boolean decodeDateTime(FormatOptions options,
			int precision) {
		return resolve(options, true, true, precision);
	}

	public boolean updateSerial()
	{
		// an all-zero date means the value is a time of day only
		boolean noDate = (this.month == 0) && (this.day == 0) && (this.year == 0);
		// A date-free value takes the time of day alone. Otherwise computeSerial must succeed
		// before computeTime(false) adds the time to it.
		return ((noDate) || (computeSerial())) && (computeTime(noDate));
	}

	public boolean parse(EngineContext context, CharBuffer chars, short[] formatKind)
{
	return parseWithOptions(context, chars, formatKind, context.getProfile());
}

	public boolean parseWithOptions(EngineContext context,
			CharBuffer chars, short[] formatKind,
			LocaleInfo evaluator) {
		// On any failure the read position goes back to where it started, but fields already
		// written by tried formats keep their values.
		int start = chars.position;

		boolean flag = scanTokens(chars, evaluator);
		if (flag) {
			flag = matchFormat(context, formatKind, evaluator);
		}

		if (!flag)
			chars.position = start;

		return flag;
	}

	private void sizeBuffers(ObjectArray formats) {
		int i = 0;
		int j = 0;
		// The buffers must hold the largest date format plus the largest time format, since a
		// combined input uses one of each. They are reallocated only when too small, so they are
		// reused across parses.
		for (int k = 0; k < formats.size(); k++) {
			DateTimeFormat format = (DateTimeFormat) formats
					.get(k);
			if (format.hasDateFlag()) {
				i = Math.max(i, format.getCount());
			} else {
				j = Math.max(j, format.getCount());
			}

		}

		if ((tokenTypes == null) || (tokenTypes.length < i + j + 1)) {
			tokenTypes = new int[i + j + 1];
			tokenValues = new double[i + j + 1];
		}

		if (tokenTypes.length != tokenValues.length)
			throw new AssertionError();
	}

	private boolean scanTokens(CharBuffer chars,
			LocaleInfo evaluator) {
		sizeBuffers(evaluator.dateFormats);

		// Per-parse state is cleared first, since the buffers and flags outlive each call.
		this.hasTimeToken = (this.hasDateToken = false);
		this.tokenMask = 0;
		this.tokenCount = 0;
		// The start value has no 0x8000 bit, so a leading number is never read as a fraction.
		int lastType = 255;
		chars.skipWhitespace();
		while (!chars.atEnd()) {
			int afterNumber;

			// Once every slot is used, one more token fails the scan.
			if (this.tokenCount == this.tokenTypes.length) {
				return false;
			}
			int start = chars.position;
			this.tokenValues[this.tokenCount] = 0;
			if ((chars.matchCode(evaluator.dateSeparator) ) || 
					(chars.matchCode((short)47)) || (chars.matchCode((short)45)))
			{
				this.tokenTypes[this.tokenCount] = 16390;
			} else if ((chars.matchCode(evaluator.timeSeparator))
					|| (chars.matchCode((short) 58))) {
				this.tokenTypes[this.tokenCount] = 32778;
			} else if (chars.readNumber()) {
				this.tokenTypes[this.tokenCount] = 0;
				this.tokenValues[this.tokenCount] = chars.intValue;
				// after a time separator, a decimal separator followed by a digit makes a fractional value
				if (((lastType & 0x8000) != 0)
						&& (chars.peek(0) == evaluator.decimalSeparator.code)
						&& (chars.table.isDigit((short) chars
								.peek(1)))) {
					// This rewinds to the token start and rereads it with matchSeparator, keeping
					// parsedNumber, so a value like 15.5 after a time token stays fractional. If
					// that fails, the integer and the position after it are kept.
					afterNumber = chars.position;
					chars.position = start;
					if (chars
							.matchSeparator(evaluator.decimalSeparator))
						this.tokenValues[this.tokenCount] = chars.parsedNumber;
					else
						chars.position = afterNumber;
				}
			} else {
				if (chars.matchCode((short) 44))
					this.tokenTypes[this.tokenCount] = 7;
				else if (chars.matchCode((short) 46))
					this.tokenTypes[this.tokenCount] = 8;
				else {
					int found = 0;
					NamedRangeRef matched = null;
					// Names are tried in list order and the first match wins; the name's start
					// becomes the token type and its end becomes the value.
					for (int n = 0; (found == 0)
							&& (n < evaluator.namedRanges.size()); n++) {
						NamedRangeRef candidate = (NamedRangeRef) evaluator.namedRanges
								.get(n);
						if (chars.matchText(candidate.getName())) {
							this.tokenTypes[this.tokenCount] = candidate
									.getStart();
							this.tokenValues[this.tokenCount] = ((double) candidate
									.getEnd());
							matched = candidate;
							found = 1;
						}
					}

					// the names at 28 and 29 only count when followed by a number in 1..23
					if ((found != 0)
							&& ((matched == evaluator.namedRanges
									.get(28)) || (matched == evaluator.namedRanges
									.get(29)))) {
						chars.advance();

						chars.readNumber();
						double d = chars.parsedNumber;
						found = (chars.matchCode((short) 32))
								|| (d <= 0.0D) || (d > 23.0D) ? 0 : 1;
					}

					// Text that is neither a separator, a number nor a known name makes the whole
					// scan fail.
					if (found == 0) {
						return false;
					}
				}
			}

			lastType = this.tokenTypes[this.tokenCount];
			this.tokenCount += 1;
			// A type's 0x4000 bit marks a date token and its 0x8000 bit a time token; both can end
			// up set.
			this.hasDateToken |= (lastType & 0x4000) != 0;
			this.hasTimeToken |= (lastType & 0x8000) != 0;
			this.tokenMask |= DateTimeFormat.bitmask(lastType);

			chars.skipWhitespace();
		}

		return true;
	}

	private boolean applyFormat(EngineContext context,
			DateTimeFormat format, int offset) {
		if (format.getCount() > this.tokenCount - offset)
			throw new AssertionError();

		if (format.hasDateFlag()) {
			if (format.hasTimeFlag())
				throw new AssertionError();

			// Only the half this format covers is reset, so the date format and the time format of
			// a combined match each fill their own fields. Year -1 marks that no year was given.
			this.month = (this.day = 1);
			this.year = -1;
		} else {
			if (!format.hasTimeFlag())
				throw new AssertionError();

			this.minute = (this.hour12 = this.hour = 0);
			this.millisecond = (this.second = (short) 0);
		}

		int ampm = -1;
		int era = -1;
		// Overflow allows two fields past their limit: -1 becomes 0, then 0 becomes 1, and the
		// third overflow sees 1 > 0 and fails.
		int overflow = -1;
		for (int m = 0; m < format.getCount(); m++) {
			int type = this.tokenTypes[(offset + m)];
			int code = format.getCode(m);
			double d = this.tokenValues[(offset + m)];
			// Only the seconds slot, code 2048, accepts a fraction; 15.5 anywhere else fails the
			// format.
			if ((d != (int) d) && (code != 2048))
				return false;

			if (type != code) {
				// A mismatched token passes only when it is a number filling a slot whose code has
				// a zero low byte.
				if ((type != 0) || ((code & 0xFF) != 0))
					return false;
				switch (code) {
				case 768:
					// Two-digit years split at 30: 29 gives 2029, 30 gives 1930 and 99 gives 1999,
					// while 100 to 1899 fail.
					if (d < 30.0D)
						this.year = ((short) (int) (2000.0D + d));
					else if (d < 100.0D)
						this.year = ((short) (int) (1900.0D + d));
					else if ((d < 1900.0D) || (d > 9999.0D))
						return false;
					else {
						this.year = ((short) (int) d);
					}
					break;
				case 1024:
					if ((d < 1900.0D) || (d > 9999.0D))
						return false;

					this.year = ((short) (int) d);
					break;
				case 512:
					if ((d < 1.0D) || (d > 12.0D))
						return false;

					this.month = ((short) (int) d);
					break;
				case 256:
					
					if ((d < 1.0D) || (d > 31.0D))
						return false;

					this.day = ((short) (int) d);
					break;
				case 1280:
					if (d > 32767.0D)
						return false;

					this.eraYear = ((short) (int) d);
					break;
				case 1536:
					if ((d < 0.0D) || (d > 23.0D)) {
						if (d > 23.0D) {
							if (overflow++ > 0) {
								return false;
							}

							boolean noDate = (this.month == 0) && (this.day == 0)
									&& (this.year == 0);
							// Hour 30 adds one day and leaves hour 6. A time alone, whose date is
							// all zero, keeps hour 30, which computeTime counts past the day.
							short s = (short) ((short) d / 24);
							if (!noDate) {
								this.day += s;
							}
							s =(short)d;
							this.hour = ((short) (noDate ? s : s % 24));
							break;
						}if (d < 0.0D)
							return false;

					}

					this.hour = ((short) d);
					break;
				case 1792:
					if ((d < 0.0D) || (d > 59.0D)) {
						if (d > 59.0D) {
							if (overflow++ > 0) {
								return false;
							}

							// Minute 90 adds one hour and leaves minute 30; the break skips the
							// normal assignment below.
							short s = (short) d;
							 
							this.hour =  ((short) (this.hour + s / 60));
							this.minute  =  ((short) (s % 60));
							break;
						}	if (d < 0.0D)
							return false;
					}

					this.minute = ((short) d);
					break;
				case 2048:
					// Second 75 adds one minute and leaves second 15, dropping any fraction. 59.5
					// is not an overflow, so it gives second 59 and millisecond 500.
					if ((d < 0.0D) || (d >= 60.0D)) {
						if (d > 59.0D) {
							if (overflow++ > 0)
								return false;
							short s = (short) d;
							this.minute = ((short) (this.minute + s / 60));
							this.second = ((short) (s % 60));
							 
							
							break;
						}
						if (d < 0.0D)
							return false;
					}

					this.second = ((short) d);
					this.millisecond = ((short) Math.round(1000.0D * (d - (int) d)));
					break;
				default:
					return false;
				}

			} else
				switch (code) {
				// Matched named tokens carry their value: a month number, an index into the era
				// tables, or 0 or 1 for the half of the day.
				case 16385:
					this.month = ((short) (int) d);
					break;
				case 16386:
					era = (int) d;
					break;
				case 32777:
					ampm = (int) d;
				}
		}

		// With a half-of-day token the hour must be 1 to 12: 12 with 0 becomes 0, 3 with 1 becomes
		// 15, and 12 with 1 stays 12. hour12 keeps the typed hour.
		if (ampm >= 0) {
			if ((this.hour < 1) || (this.hour > 12))
				return false;

			this.hour12 = this.hour;
			if (ampm == 0) {
				if (this.hour == 12)
					this.hour = 0;
			} else {
				if (ampm != 1)
					throw new AssertionError();
				if (this.hour < 12)
					this.hour =(short) (this.hour + 12);
			}

		} else if (this.hour == 0)
			this.hour12 = 12;
		else if (this.hour > 12)
			this.hour12 = ((short) (this.hour - 12));
		else {
			this.hour12 = this.hour;
		}

		if (format.hasDateFlag()) {
			if (era >= 0) {
				// Era index 0 has base year 1989, so era year 2 gives 1990.
				this.year = ((short) (this.eraYear + eraBaseYears[era] - 1));

				if ((this.year < 1900) || (this.year > 9999)) {
					return false;
				}
			}
			else if (this.year < 0) {
				// A date with no year given takes the current year, read after resetting createdAt
				// to now.
				Date date = context.createdAt;
				date.setTime(System.currentTimeMillis());
				this.year = ((short) (date.getYear() + 1900));
			}

			// The day is checked against the month length, so 30 February fails and 29 February
			// passes only in a leap year, 1900 included.
			if (this.day > daysInCurrentMonth())
				return false;
		}

		return true;
	}

	private boolean matchFormat(EngineContext context,
			short[] formatKind, LocaleInfo evaluator) {
		// Text made only of names that set neither bit matches nothing.
		if ((!this.hasDateToken) && (!this.hasTimeToken))
			return false;

		if ((this.hasDateToken) && (this.hasTimeToken)) {
			// the tokens must split into one date format followed by one time format, or the reverse
			for (int i = 0; i < evaluator.dateFormats.size(); i++) {
				DateTimeFormat first = (DateTimeFormat) evaluator.dateFormats
						.get(i);
				int combined = first.getCombined();
				int count = first.getCount();
				boolean hasDate = first.hasDateFlag();
				// The first format must use only token kinds that are present, leave at least one
				// token over, and apply from token 0.
				if (((combined & this.tokenMask) != combined) || (count >= this.tokenCount)
						|| (!(applyFormat(context,
								first, 0)))) {
					continue;
				}
				for (int n = 0; n < evaluator.dateFormats.size(); n++) {
					if (i == n)
						continue;
					DateTimeFormat other = (DateTimeFormat) evaluator.dateFormats
							.get(n);
					// The partner must cover the other half, together the two masks must equal all
					// tokens, and the counts must add up. It applies from offset count, and since
					// applyFormat resets only its own half, the first format's fields survive.
					if ((hasDate != other.hasTimeFlag())
							|| (((combined | other.getCombined()) != this.tokenMask))
							|| (count + other.getCount() != this.tokenCount)
							|| (!(applyFormat(context,
									other, count)))) {
						continue;
					}

					if (first.hasTimeFlag() != other
							.hasDateFlag())
						throw new AssertionError();

					if (first.hasTimeFlag() == other
							.hasTimeFlag())
						throw new AssertionError();

					// A date joined with a time reports kind 22, whatever the order of the two
					// formats.
					if (formatKind != null) {
						formatKind[0] = 22;
					}
					return true;
				}
			}

		} else {
			// Zeroing first leaves the unused half at zero. updateSerial then treats a time-only
			// entry as a bare time, and an hour above 23 counts as more than a day.
			this.millisecond = 0;
			this.minute =0; 
			this.second =0;  

			this.hour12 = 0;
			this.hour = 0;
			this.year  =0;
			this.day =0;
			this.month = 0;
			// A single half needs an exact match of date flag, mask and token count; the first
			// format that also applies wins.
			for (int i = 0; i < evaluator.dateFormats.size(); i++) {
				DateTimeFormat format = (DateTimeFormat) evaluator.dateFormats
						.get(i);

				if (!(this.hasDateToken == format.hasDateFlag()
						&& this.tokenMask == format.getCombined()
						&& this.tokenCount == format.getCount()
						&& applyFormat(context, format, 0))) {
					continue;
				}
				if (this.hasTimeToken == format.hasTimeFlag()) {
					if (formatKind != null) {
						formatKind[0] = format.getKind();
					}
					return true;
				}
				throw new AssertionError();
			}
		}

		// Failure leaves the fields as the last tried format set them.
		return false;
	}

	public short daysInCurrentMonth() {
		return monthLength(this.month, this.year);
	}

	public int dayOfYear() {
		// 1 March 2020 gives 59 + 1 + 1 = 61.
		return cumulativeDays[(this.month - 1)]
				+ this.day
				+ ((this.month > 2) && (isLeapYear(this.year)) ? 1 : 0);
	}

	public short firstMonthOfQuarter() {
		return quarterStartMonth(this.quarter);
	}

	public int totalHours() {
		// Whole days times 24 plus the hour field, so the fields must come from the same serial: a
		// decoded 2.5 gives 48 + 12 = 60.
		return (int) this.serial * 24 + this.hour;
	}

	public int totalMinutes() {
		return totalHours() * 60 + this.minute;
	}

	public double totalSeconds() {
		return totalMinutes() * 60.0D + this.second;
	}

	public boolean isValidSerial() {
		return isInSerialRange(this.serial);
	}

	public boolean isValidSerialLocal() {
		return isSerialRangeChecked(this.serial);
	}

	public boolean isWeekend() {
		return (this.weekday == 1) || (this.weekday == 7);
	}

	public boolean decodeSerial(FormatOptions options,
			double serial, int precision) {
		this.serial = serial;
		return decodeDate(options, precision);
	}

	public boolean decodeSerialDefault(double serial, int precision) {
		this.serial = serial;
		return decodeDate((FormatOptions) null, precision);
	}

	public boolean decodeSerialTime(double serial, int precision) {
		this.serial = serial;
		return decodeTime(precision);
	}

	public boolean decodeSerialWith(FormatOptions options,
			double serial, int precision) {
		this.serial = serial;
		return decodeDateTime(options, precision);
	}

	public boolean decodeSerialTimeDefault(double serial, int precision) {
		this.serial = serial;
		return decodeDateTime((FormatOptions) null, precision);
	}

	/**
	 * Decodes the date and time of a serial of a book's date system: dateMode 0 counts from 1900,
	 * 1 from 1904, whose serial 0 is 1 January 1904.
	 */
	public boolean fromSerial(int dateMode, double serial, int precision) {
		return decodeSerialWith((FormatOptions) null, dateMode == 1 ? serial + 1462.0D : serial, precision);
	}

	public boolean compute(int dateMode) {
		return fromSerial(dateMode, this.serial, 0);
	}

	/**
	 * Sets the serial and decodes the date fields from it; false when it is no valid date.
	 */
	public boolean setSerial(double serial, int precision) {
		return decodeSerialDefault(serial, precision);
	}

	public boolean setDate(LocaleInfo locale, double serial, int precision) {
		return decodeSerialDefault(serial, precision);
	}

	public boolean setDateTime(LocaleInfo locale, double serial, int precision) {
		return decodeSerialTimeDefault(serial, precision);
	}

	public boolean setTime(double serial, int precision) {
		return decodeSerialTime(serial, precision);
	}

	/**
	 * Computes the serial of the date from its year, month and day, as the date functions move
	 * them; false when they make no valid date. The time of day left from an earlier use (NOW)
	 * adds nothing.
	 */
	public boolean update() {
		return computeSerial();
	}

	public boolean isValid() {
		return isValidSerial();
	}

	/**
	 * Sets weekday from the serial, 1 (Sunday) to 7, counting offset days before it.
	 */
	public void computeWeekday(int offset) {
		// Offset 0 numbers days like resolve does, so serial 8 gives 1. Days -1 gives -1, and
		// adding 7 turns that into 6.
		int days = (int) this.serial - offset;
		this.weekday = (short) ((days - 1) % 7 + 1);
		if (this.weekday <= 0)
			this.weekday = (short) (7 + this.weekday);
	}

	public void setToday(EngineContext context) {
		setFromDate(context);
	}

	public void setNow(EngineContext context) {
		setFromDate(context);
	}

	/** Computes the serial from the date fields only. */
	public boolean setDateOnly() {
		return computeSerial();
	}

	/** Computes the serial from the time fields; with timeOnly the date is left out. */
	public boolean setTimeOnly(boolean timeOnly) {
		return computeTime(timeOnly);
	}

	public int elapsedHours() {
		return totalHours();
	}

	public int elapsedMinutes() {
		return totalMinutes();
	}

	public double elapsedSeconds() {
		return totalSeconds();
	}

	/**
	 * Arguments come in the order month, day, year and are not checked; computeSerial later wraps
	 * months and adds days.
	 */
	public void setDate(int month, int day, int year) {
		this.month = ((short) month);
		this.day = ((short) day);
		this.year = ((short) year);
	}

	public void setTime(int hour, int minute, int second,
			int millisecond) {
		this.hour = ((short) hour);
		this.minute = ((short) minute);
		this.second = ((short) second);
		this.millisecond = ((short) millisecond);
	}

	public static short normalizeYear(int year) {
		// 24 becomes 1924; values outside 0..99 pass unchanged apart from the cast to short.
		if ((year >= 0) && (year <= 99)) {
			year += 1900;
		}
		return ((short) year);
	}

	public static short daysInMonth(int month, int year) {
		return monthLength(month, year);
	}

	public static short monthLength(int month, int year) {
		// Month 0 reads the unused entry 0, and a month outside 0..12 throws
		// ArrayIndexOutOfBoundsException.
		return (month == 2) && (isLeapYear(year)) ? 29
				: daysInMonth[month];
	}

	public static short quarterStartMonth(int quarter) {
		return (short) ((quarter - 1) * 3 + 1);
	}

	public static boolean isValidDate(double value) {
		// Unlike isInSerialRange, this excludes 0.
		return (value >= 1.0D) && (value < 2958466.0D);
	}

	public static boolean hasTimeFraction(double value) {
		// 1.25 gives true, while 2.0 and any out-of-range value give false.
		return (isSerialRangeChecked(value))
				&& (Math.floor(value) < value);
	}

	private static boolean isLeapYearSimple(int century) {
		// resolve uses this only for the first year of a century: century 19 and multiples of 4
		// (1900, 2000, 2400) count as leap years, and 2100 does not.
		return (century % 4 == 0) || (century == 19);
	}

	public static boolean isLeapYear(int year) {
		// 2000 and 1900 are leap years here, and 2100 is not.
		return ((year & 0x3) == 0)
				&& ((year % 100 != 0) ||
						(year % 400 == 0) || (year == 1900));
	}

	public static boolean isInSerialRange(double value) {
		return (value >= 0.0D) && (value < 2958466.0D);
	}

	public static boolean isSerialRangeChecked(double value) {
		return (value >= 0.0D) && (value < 2958466.0D);
	}

	public static long toMillis(double serial, FormatOptions opt) {
		// Decodes with precision 0, so the millisecond is rounded into the seconds, then builds a
		// default-zone Calendar with a 0-based month and milliseconds set to 0.
		DateTimeValue dtv = new DateTimeValue(serial);
		dtv.decodeDateTime(opt, 0);
		Calendar calendar = Calendar.getInstance();
		calendar.set(dtv.year, dtv.month - 1, dtv.day, dtv.hour, dtv.minute,
				dtv.second);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime().getTime();
	}

	public static double nowSerial() {
		Date d = new Date();
		return fromMillis(d.getTime());
	}

	public static double toSerial(Calendar calendar) {
		return fromCalendar(calendar);
	}

	public static double fromCalendar(Calendar calendar) {
		return fromMillis(calendar.getTimeInMillis());
	}

	public static double fromMillis(long millis) {
		// The serial is cleared first. Calendar fields are read by their constants: month
		// (0-based, hence + 1), day of month, year, hour of day, minute, second and millisecond.
		DateTimeValue tv = shared;
		nowDate.setTime(millis);
		DateTimeValue.shared.serial = 0.0D;
		calendar.setTime(nowDate);

		DateTimeValue.shared.setDate(1 + calendar.get(2),
				calendar.get(5),
				calendar.get(1));

		DateTimeValue.shared.setTime(calendar.get(11),
				calendar.get(12),
				calendar.get(13),
				calendar.get(14));

		boolean noTime = (calendar.get(2) == 0) && (calendar.get(7) == 0)
				&& (calendar.get(1) == 0);
		// A year before 1900 fails computeSerial before the serial is set, so computeTime adds the
		// time of day to 0.
		if (!DateTimeValue.shared.updateSerial())
			DateTimeValue.shared.computeTime(noTime);
		return DateTimeValue.shared.serial;
	}
}
