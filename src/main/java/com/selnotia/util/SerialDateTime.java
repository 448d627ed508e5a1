/*
 * Converts between a serial day count and calendar fields. The integer part of the serial counts
 * days, with 1 being 1 January 1900 and 1900 treated as a leap year; the fraction is the time of
 * day. computeFields breaks a serial into date, weekday, quarter, era and time fields, rounding to
 * a chosen accuracy, while toSerial, setTimeOfDay and normalize rebuild the serial from the
 * fields. Parsing scans text into typed tokens, matches them against the locale's date and time
 * formats, and fills the fields. Static helpers convert to and from epoch milliseconds through
 * Calendar, with fromMillis reusing one shared instance, Date and Calendar.
 */
package com.selnotia.util;

import java.util.Calendar;
import java.util.Date;

public class SerialDateTime
{
    /**
     * Day count in the integer part and fraction of a day after the point; for example, 36526.5 is
     * noon on 1 January 2000.
     */
    public double serial;      // date and time
    public short year;
    public short day;
    public short month;
    public short hour24;
    public short hour12;
    public short minute;
    public short second;
    /**
     * After computeFields this holds units set by the accuracy argument; after parsing, setTime or
     * setCurrentTime it holds milliseconds.
     */
    public short fraction;     // in ms
    public short weekday;
    public short quarter;
    public short eraYear;
    public short buddhistYear;
    public String fullEraName, eraName, eraAbbr;
    /**
     * tokenTypes and tokenValues are parallel arrays filled by scanTokens, holding tokenCount
     * entries.
     */
    private int[] tokenTypes;
    private double[] tokenValues;
    private int tokenCount;
    /**
     * Set when any scanned token type carries bit 0x4000, which date separators do.
     */
    private boolean hasHourFlag;
    /**
     * Set when any scanned token type carries bit 0x8000, which time separators do.
     */
    private boolean hasAmPmFlag;
    /**
     * OR of DateTimeFormat.bitmask over all scanned token types; it is compared with each format's
     * getCombined.
     */
    private int flagMask;
    /**
     * Indexed by month 1 to 12 for a non-leap year; entry 0 is unused.
     */
    private static final byte[] daysPerMonth = { 0, 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
    /**
     * Days before each month in a non-leap year; entry 12 is 365, so the month search in
     * computeFields always stops.
     */
    private static final short[] cumulativeDays = { 0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334, 365 };
    /**
     * Must stay in descending order: the era search takes the first start at or below the serial,
     * and the final 0.0 ends it for any non-negative serial.
     */
    private static final double[] eraStartSerials =	{ 32516.0, 9856.0, 4595.0, 0.0 };
    private static final short[] eraStartYears = { 1989, 1926, 1912, 1868 };
    private static final String[] eraAbbrs = { "H", "S", "T", "M" };
    private static final String[] eraNames = { "\u5E73", "\u662D", "\u5927", "\u660E" };
    private static final String[] fullEraNames = { "\u5E73\u6210", "\u662D\u548C", "\u5927\u6B63", "\u660E\u6CBB" };
    /**
     * These three static objects are used only by fromMillis.
     */
    private static SerialDateTime defaultInstance = new SerialDateTime();
    private static Date nowDate = new Date();
    private static Calendar calendar = Calendar.getInstance();

    public SerialDateTime()
    {
    }
    
    public SerialDateTime(double serial)
    {
        this.serial = serial;
    }

    /**
     * For example, 5 becomes 1905, while 100 and negative years pass through unchanged.
     */
    public static short normalizeYear(int year)
    {
        // Two digit year: 1900-1999
        if (year >= 0 && year <= 99)
        {
            year = year + 1900;
        }
    	return (short) year;
    }

    /**
     * Returns false, leaving the fields unchanged, if the serial is out of range for the requested
     * parts. Accuracy 1, 2 or 3 keeps tenths, hundredths or milliseconds; any other value rounds
     * to whole seconds.
     */
    private boolean computeFields(FormatOptions fmt, boolean computeDate, boolean computeTime, int accuracy)
    {
        int dayCount;
        if (computeDate && !hasValidSerial()||
            computeTime && !hasSerialInRange())
        {
            return(false);
        }
        int threshold = (accuracy == 1) ? 100 : (accuracy == 2) ? 10 : (accuracy == 3) ? 1 : 1000;
        int days = (int) this.serial;
        // The +0.5 rounds to the nearest millisecond before truncation.
        int ms = (int) ((this.serial - days) * 24.0 * 60.0 * 60.0 * 1000.0 + 0.5);
        int fraction = ms % 1000;
        ms -= fraction;
        // For example, with accuracy 2, 996 ms gives (996 + 5) / 10 = 100, which reaches
        // maxFraction, so a second is carried and fraction becomes 0. With threshold 1000,
        // fraction is always carried or dropped, ending as 0.
        fraction = (fraction + threshold / 2) / threshold;
        int maxFraction = 1000 / threshold;
        if (fraction >= maxFraction)
        {
            ms += 1000;
            fraction -= maxFraction;
        }
        // Rounding up to a full day moves the date to the next day.
        if (ms >= 86400000)
        {
            ms -= 86400000;
            days++;
        }
        if (computeDate)
        {
            // Serial 1 gives weekday 1 and serial 7 gives 7; day 0 yields 0 here and is mapped to
            // 7 below. isWeekend treats 1 and 7 as the weekend.
            this.weekday = (short) ((days - 1) % 7 + 1);
            if (this.weekday <= 0)
                this.weekday = (short)(7 - this.weekday);
            // Serials up to 36525 fall in the 1900s; later ones are placed using an average of
            // 146097 days per 400 years.
            int century = (days <= 36525) ? 19 : 20 + (days - 36526) * 4 / 146097;
            if (century > 19)
                days -= 36525 + (century - 20) * 36524 + (century - 17) / 4;      // 2100, 2200, ...
            // 1461 days make four years. Subtracting 1 when the century's first year is leap keeps
            // its day 366 in year 0: for century 20, days 366 gives 365 * 4 / 1461 = 0, while 367
            // gives 1, which is 2001.
            int year100 = (days - (isLeapYearSimple(century) ? 1 : 0)) * 4 / 1461;
            this.year = (short) (century * 100 + year100);
            if (year100 > 0)
                days -= 365 + (isLeapYearSimple(century) ? 1 : 0) + (year100 - 1) * 365 + (year100 - 1) / 4;
            int month = 1;
            dayCount = 0;
            boolean isLeapYear = isLeapYear(this.year);
            // Stops at the first month whose cumulative end is at least days; from February on, a
            // leap year adds one day.
            for (;;)
            {
                int newCount = cumulativeDays[month];
                if (month >= 2 && isLeapYear)
                    newCount++;
                if (days <= newCount)
                    break;
                month++;
                dayCount = newCount;
            }
            this.month = (short) month;
            // Serial 0 yields day 0 of January 1900, and serial 60 yields 29 February 1900.
            this.day = (short) (days - dayCount);
            this.quarter = (short) ((month - 1) / 3 + 1);

            int calType = (fmt != null) ? fmt.calendarType : 0;
            switch (calType)
            {
                default:
                    this.eraYear = this.year;
                    this.fullEraName = this.eraName = this.eraAbbr = "";
                    break;
                // Years before 1912 count back from 1912, so 1900 gives 12; later years count from
                // 1911, so 2000 gives 89.
                case 6:
                    if( this.year < 1912 )
                    {
                        this.eraYear = (short) (1912 - this.year);
                        this.fullEraName = this.eraAbbr = this.eraName = "\u6C11\u570B\u524D";
                        this.fullEraName = "\u4E2D\u83EF\u6C11\u570B\u524D";
                    }
                    else
                    {
                        this.eraYear = (short) (this.year - 1911);
                        this.eraAbbr = this.eraName = "\u6C11\u570B";
                        this.fullEraName = "\u4E2D\u83EF\u6C11\u570B";
                    }
                    break;
                case 8:
                    int i;
                    // For example, a serial of 32516 or more picks index 0, so the year 1989 gives
                    // eraYear 1.
                    for (i = 0; eraStartSerials[i] > this.serial; i++)
                    ;
                    this.eraYear = (short) (this.year - eraStartYears[i] + 1);
                    this.eraAbbr = eraAbbrs[i];
                    this.eraName = eraNames[i];
                    this.fullEraName = fullEraNames[i];
                    break;
            }
            // For example, 2000 gives 2543.
            this.buddhistYear = (short) (this.year + 543);
        }
        if (computeTime)
        {
            this.fraction = (short) fraction;
            this.hour24 = (short) (ms / 3600000);
            // Hour 0 maps to 12 and hours 13 to 23 map to 1 to 11.
            this.hour12 = (short) ((this.hour24 == 0) ? 12 : (this.hour24 <= 12) ? this.hour24 :
                                   this.hour24 - 12);
            this.minute = (short) (ms / 60000 % 60);
            this.second = (short) (ms / 1000 % 60);
        }
        return(true);
    }

    public boolean computeDate(FormatOptions fmt, int accuracy)
    {
        return(computeFields(fmt, true, false, accuracy));
    }

    public boolean computeDateNoEra(int accuracy)
    {
        return(computeFields(null, true, false, accuracy));
    }

    /**
     * Accepts years 1900 to 9999 after normalizeYear and wraps months outside 1 to 12 into the
     * year, so month 14 of 1999 becomes February 2000.
     */
    public boolean toSerial()
    {
        int leapYear;
        
        this.year = normalizeYear(this.year);
        if (this.year < 1900 || this.year > 9999)
            return(false);
        while (this.month > 12)
        {
            if (++this.year > 9999)
                return(false);
            this.month -= 12;
        }
        while( this.month < 1 )
        {
            if (--this.year < 1900)
                return(false);
            this.month += 12;
        }
        // Counts the century years after 2001 that are not divisible by 400; these are taken off
        // the every-fourth-year count. For example, 2101 gives 1 for 2100.
        leapYear = (this.year <= 2001) ? 0 : (this.year - 2001) / 100 - (this.year - 2001) / 400;
        // (year - 1897) / 4 counts leap days from 1900 to year - 1. For example, 1 January 2001
        // gives 101 * 365 + 26 + 1 = 36892.
        this.serial = (this.year - 1900) * 365 +
            (this.year - 1897) / 4 - leapYear +
            cumulativeDays[this.month - 1] +
            (isLeapYear(this.year) && this.month > 2 ? 1 : 0) +
            this.day;
        // The day is not checked against the month length, so 31 February 1900 gives serial 62,
        // which computeFields reads as 2 March.
        return(hasValidSerial());
    }

    public boolean computeTime(int accuracy)
    {
        return(computeFields(null, false, true, accuracy));
    }

    /**
     * Returns false without changing serial if any time field is negative or the result is out of
     * range. The fraction field is read as milliseconds, so 12:00:00.000 gives 0.5.
     */
    public boolean setTimeOfDay(boolean noDate)
    {
        double ms;
        
        if (this.hour24 >= 0 && this.minute >= 0 && this.second >= 0 && this.fraction >= 0)
        {
            ms = (((this.hour24 * 60.0 + this.minute) * 60.0 + this.second) * 1000.0 + this.fraction) /
                (24.0 * 60.0 * 60.0 * 1000.0);
            // With noDate true, the serial becomes the time of day alone, below 1.0.
            if (!noDate)
                ms += this.serial;
            if (!isSerialInRange(ms))
                return(false);
            serial = ms;
            return(true);
        }
        else
        {
            return(false);
        }
    }

    public void setNow(EngineContext env)
    {
        setCurrentTime(env);
    }
    public void resetNow(EngineContext env)
    {
        setCurrentTime(env);
    }

    /**
     * Reads the system clock in the default time zone and overwrites env.createdAt. serial is not
     * updated.
     */
    public void setCurrentTime(EngineContext env)
    {
        Date date = env.createdAt;
        long ms = System.currentTimeMillis();
        date.setTime(ms);
        // Date's getMonth is zero-based and getYear counts from 1900, hence the +1 and +1900.
        this.month = (short) (date.getMonth() + 1);
        this.day = (short) date.getDate();
        this.year = (short) (date.getYear() + 1900);
        this.hour24 = (short) date.getHours();
        this.hour12 = (short) ((this.hour24 == 0) ? 12 : (this.hour24 <= 12) ? this.hour24 :
                               this.hour24 - 12);
        this.minute = (short) date.getMinutes();
        this.second = (short) date.getSeconds();
        this.fraction = (short) (ms % 1000);
    }

    public boolean computeTimeWithEra(FormatOptions fmt, int accuracy)
    {
        return(computeFields(fmt, true, true, accuracy));
    }

    public boolean computeTimeNoEra(int accuracy)
    {
        return(computeTimeWithEra(null, accuracy));
    }

    public boolean normalize()
    {
        // All three date fields being 0 means a time only. Otherwise toSerial must run first,
        // because setTimeOfDay adds the time to the serial it produces.
        boolean noDate = this.month == 0 && this.day == 0 && this.year == 0;
        return (noDate || toSerial()) && setTimeOfDay(noDate);
    }

    public boolean parse(EngineContext env, CharBuffer fr, short[] typeInRec)
    {
        return parseWithFormat(env, fr, typeInRec, env.getProfile());
    }

    /**
     * On failure the reader position is restored, so no input appears consumed.
     */
    public boolean parseWithFormat(EngineContext env, CharBuffer fr, short[] typeInRec, LocaleInfo formatInfo)
    {
        int oldPos = fr.position;
        boolean success = scanTokens(fr, formatInfo);
        if (success)
            success = matchFormat(env, typeInRec, formatInfo);
        if (!success)
            fr.position = oldPos;
        return(success);
    }

    /**
     * Sizes the token arrays to the longest date format plus the longest time format plus one, so
     * a combined date and time fits.
     */
    private void allocateBuffers(ObjectArray sb)
    {
        int timeLen = 0, dateLen = 0;
        for (int i = 0; i < sb.size(); i++)
        {
            DateTimeFormat rec = (DateTimeFormat) sb.get(i);
            if (rec.hasDateFlag())
                dateLen = Math.max(dateLen, rec.getCount());
            else
                timeLen = Math.max(timeLen, rec.getCount());
        }
        if (this.tokenTypes == null || this.tokenTypes.length < timeLen + dateLen + 1)
        {
            this.tokenTypes = new int[timeLen + dateLen + 1];
            this.tokenValues = new double[timeLen + dateLen + 1];
        }
        if (this.tokenTypes.length != this.tokenValues.length)
            throw new AssertionError();
    }

    /**
     * Reads separators, numbers and named words as typed tokens until the end of input, failing on
     * text it cannot classify or on more tokens than the arrays hold.
     */
    private boolean scanTokens(CharBuffer fr, LocaleInfo formatInfo)
    {
        int pos;

        allocateBuffers(formatInfo.dateFormats);
        this.hasHourFlag = false;
        this.hasAmPmFlag = false;
        this.flagMask = 0;
        int lastType = 255, currentType;
        this.tokenCount = 0;
        fr.skipWhitespace();
        while (!fr.atEnd())
        {
            if (this.tokenCount == this.tokenTypes.length)
                return(false);
            pos = fr.position;
            this.tokenValues[this.tokenCount] = 0;
            // The locale's date separator, '/' and '-' all make a date separator token.
            if (fr.matchCode(formatInfo.dateSeparator) || fr.matchCode((short) '/') || fr.matchCode((short) '-'))
            {
                this.tokenTypes[this.tokenCount] = 16384 | 6;
            }
            else if (fr.matchCode(formatInfo.timeSeparator) || fr.matchCode((short) ':'))
            {
                this.tokenTypes[this.tokenCount] = 32768 | 10;
            }
            else if (fr.readNumber())
            {
                this.tokenTypes[this.tokenCount] = 0;     // number
                this.tokenValues[this.tokenCount] = fr.intValue;

                // After a time separator, a decimal separator followed by a digit gives the
                // number a fraction (seconds such as 10:20:30.5)
                if ((lastType & 32768) != 0)
                {
                    if (fr.peek(0) == formatInfo.decimalSeparator.code)
                    {
                        if (fr.table.isDigit((short) fr.peek(1)))
                        {
                            int newPos = fr.position;
                            fr.position = pos;
                            if (fr.matchSeparator(formatInfo.decimalSeparator))
                                this.tokenValues[this.tokenCount] = fr.parsedNumber;
                            else
                                fr.position = newPos;
                        }
                    }
                }
            }
            else if (fr.matchCode((short) ','))
            {
                this.tokenTypes[this.tokenCount] = 7;
            }
            else if (fr.matchCode((short) '.'))
            {
                this.tokenTypes[this.tokenCount] = 8;
            }
            else
            {
                boolean found = false;
                // The first matching name wins; its getStart becomes the token type and its getEnd
                // the token value.
                for (int i = 0; !found && i < formatInfo.namedRanges.size(); i++)
                {
                    NamedRangeRef rec = (NamedRangeRef) formatInfo.namedRanges.get(i);
                    if (fr.matchText(rec.getName()))
                    {
                        this.tokenTypes[this.tokenCount] = rec.getStart();
                        this.tokenValues[this.tokenCount] = rec.getEnd();
                        found = true;
                    }
                }
                if (found)
                {
                }
                else
                {
                    return(false);
                }
            }
            lastType = currentType = this.tokenTypes[this.tokenCount++];
            this.hasHourFlag |= (currentType & 0x4000) != 0;
            this.hasAmPmFlag |= (currentType & 0x8000) != 0;
            this.flagMask |= DateTimeFormat.bitmask(currentType);
            fr.skipWhitespace();
        }
        return(true);
    }

    /**
     * Fills the fields from rec.getCount() tokens starting at pos, where each token must either
     * equal rec's code exactly or be a number for a code whose low byte is 0. The record must be a
     * date or a time format, not both.
     */
    private boolean applyField(EngineContext env, DateTimeFormat rec, int pos)
    {
        if (rec.getCount() > this.tokenCount - pos)
            throw new AssertionError();
        if (rec.hasDateFlag())
        {
            if (rec.hasTimeFlag())
                throw new AssertionError();
            // A year of -1 means none was given; the current year is filled in after the loop.
            this.day = 1;
            this.month = 1;
            this.year = -1;
        }
        else
        {
            if (!rec.hasTimeFlag())
                throw new AssertionError();
            this.fraction = 0;
            this.second = 0;
            this.minute = 0;
            this.hour12 = 0;
            this.hour24 = 0;
        }

        int hourMode = -1;
        int eraNo = -1;
        for (int i = 0; i < rec.getCount(); i++)
        {
            int tokenType = this.tokenTypes[pos + i];
            int fieldMask = rec.getCode(i);
            double tokenValue = this.tokenValues[pos + i];
            // Only the seconds code 2048 accepts a non-integral value.
            if (tokenValue != (int) tokenValue && fieldMask != 2048)
                return(false);       // Only seconds may have a fraction
            // Exact type matches carry named values: a month, an era index or an AM/PM mode.
            // Separator codes match with no field to set.
            if (tokenType == fieldMask)
            {
                switch (fieldMask)
                {
                    case 0x4001:
                        this.month = (short) tokenValue;
                        break;
                    case 0x4002:
                        eraNo = (int) tokenValue;
                        break;
                    case 0x8009:
                        hourMode = (int) tokenValue;
                        break;
                }
            }

            else if (tokenType == 0 && (fieldMask & 0xff) == 0)
            {
                switch (fieldMask)
                {
                    case 256:       // day
                        if (tokenValue < 1 || tokenValue > 31)
                            return(false);
                        this.day = (short) tokenValue;
                        break;
                    case 1024:      // four digit year
                        if (tokenValue < 1900 || tokenValue > 9999)
                            return(false);
                        this.year = (short) tokenValue;
                        break;
                    case 512:       // month
                        if (tokenValue < 1 || tokenValue > 12)
                            return(false);
                        this.month = (short) tokenValue;
                        break;
                    case 768:       // two or four digit year
                        // Values 0 to 29 become 2000 to 2029 and 30 to 99 become 1930 to 1999; for
                        // example, 29 gives 2029 and 30 gives 1930.
                        if (tokenValue < 30)
                            this.year = (short) (tokenValue + 2000);
                        else if (tokenValue < 100)
                            this.year = (short) (tokenValue + 1900);
                        else if (tokenValue < 1900 || tokenValue > 9999)
                            return(false);
                        else
                            this.year = (short) tokenValue;
                        break;
                    case 1536:      // hour
                        if (tokenValue < 0 || tokenValue > 23)
                            return(false);
                        this.hour24 = (short) tokenValue;
                        break;
                    case 1792:      // minute
                        if (tokenValue < 0 || tokenValue > 59)
                            return(false);
                        this.minute = (short) tokenValue;
                        break;
                    case 2048:      // second
                        if (tokenValue < 0 || tokenValue >= 60)
                            return(false);
                        this.second = (short) tokenValue;
                        // For example, 30.5 gives second 30 and fraction 500 ms.
                        this.fraction = (short) Math.round((tokenValue - (int) tokenValue) * 1000.0);
                        break;
                    case 1280:      // era year
                        if (tokenValue > 32767)
                            return(false);
                        this.eraYear = (short) tokenValue;
                        break;
                    default:
                        return(false);
                }
            }

            else
            {
                return(false);   // Mismatch
            }
        }

        // Without an AM/PM token, hour12 is derived from hour24. With one, the hour must be 1 to
        // 12: 12 AM becomes 0, 3 PM becomes 15, and 12 PM stays 12.
        if (hourMode < 0)
        {
            if (this.hour24 == 0)
                this.hour12 = 12;
            else if (this.hour24 > 12)
                this.hour12 = (short) (this.hour24 - 12);
            else
                this.hour12 = this.hour24;
        }
        else if (this.hour24 < 1 || this.hour24 > 12)
        {
            return(false);
        }
        else
        {
            this.hour12 = this.hour24;
            if (hourMode == 0)       // AM
            {
                if (this.hour24 == 12)
                    this.hour24 = 0;
            }
            else if (hourMode == 1)  // PM
            {
                if (this.hour24 < 12)
                    this.hour24 += 12;
            }
            else
                throw new AssertionError();
        }
        if (rec.hasDateFlag())
        {
            if (eraNo >= 0)
            {
                // For example, era index 0 with era year 2 gives 1989 + 2 - 1 = 1990.
                this.year = (short) (this.eraYear + eraStartYears[eraNo] - 1);
                if (this.year < 1900 || this.year > 9999)
                    return(false);
            }
            else if (this.year < 0)
            {
                // With no year in the input, the current year is read from the clock, and
                // env.createdAt is overwritten in the process.
                Date date = env.createdAt;
                date.setTime(System.currentTimeMillis());
                this.year = (short) (date.getYear() + 1900);
            }
            // Rejects a day past the month's end, such as 30 February.
            if (this.day > getDaysInMonth())
                return(false);
        }
        return(true);
    }

    /**
     * With both flags set, a format applied from token 0 is paired with a format of the other kind
     * applied from where the first ends, and a success reports type 22. With one flag set, a
     * single format must match the whole token list. With neither flag set, parsing fails.
     */
    private boolean matchFormat(EngineContext env, short[] typeInRec, LocaleInfo formatInfo)
    {
        if (!this.hasHourFlag && !this.hasAmPmFlag)
            return(false);
        else if (this.hasHourFlag && this.hasAmPmFlag)
        {
            for (int i = 0; i < formatInfo.dateFormats.size(); i++)
            {
                DateTimeFormat rec = (DateTimeFormat) formatInfo.dateFormats.get(i);
                int flags = rec.getCombined();
                int len = rec.getCount();
                boolean isDate = rec.hasDateFlag();
                // The first format's flags must be a subset of the scanned flags and must leave
                // tokens over for the second format.
                if ((flags & this.flagMask) == flags && len < this.tokenCount)
                {
                    if (applyField(env, rec, 0))
                    {
                        for (int j = 0; j < formatInfo.dateFormats.size(); j++)
                        {
                            if (i != j)
                            {
                                DateTimeFormat rec2 = (DateTimeFormat) formatInfo.dateFormats.get(j);
                                // The second format must be of the other kind, the two flag sets
                                // together must equal flagMask exactly, and the two lengths must
                                // sum to tokenCount.
                                if (isDate == rec2.hasTimeFlag() &&
                                    (flags | rec2.getCombined()) == this.flagMask &&
                                    len + rec2.getCount() == this.tokenCount &&
                                    applyField(env, rec2, len))
                                {
                                    if (rec.hasTimeFlag() != rec2.hasDateFlag())
                                        throw new AssertionError();
                                    if (rec.hasTimeFlag() == rec2.hasTimeFlag())
                                        throw new AssertionError();
                                    if (typeInRec != null)
                                        typeInRec[0] = 22;
                                    return(true);
                                }
                            }
                        }
                    }
                }
            }
        }
        else
        {
            // All fields are zeroed first, so the date or time part that the format does not set
            // stays 0 and normalize can treat a zero date as a time only.
            this.fraction = 0;
            this.second = 0;
            this.minute = 0;
            this.hour12 = 0;
            this.hour24 = 0;
            this.year = 0;
            this.day = 0;
            this.month = 0;
            for (int i = 0; i < formatInfo.dateFormats.size(); i++)
            {
                DateTimeFormat rec = (DateTimeFormat) formatInfo.dateFormats.get(i);
                // A format qualifies only if its kind fits the flag that is set and its flags and
                // token count equal the scanned ones exactly.
                if (this.hasHourFlag == rec.hasDateFlag() && this.flagMask == rec.getCombined() && 
                    this.tokenCount == rec.getCount())
                {
                    if (applyField(env, rec, 0))
                    {
                        if (this.hasAmPmFlag != rec.hasTimeFlag())
                            throw new AssertionError();
                        if (typeInRec != null)
                            typeInRec[0] = rec.getKind();
                        return(true);
                    }
                }
            }
        }
        return(false);
    }

    public short getDaysInMonth()
    {
        return(daysInMonth(this.month, this.year));
    }

    /**
     * For example, 1 March in a leap year gives 59 + 1 + 1 = 61.
     */
    public int getDayOfYear()
    {
        return(cumulativeDays[this.month - 1] + this.day + (this.month > 2 && isLeapYear(this.year) ? 1 : 0));
    }

    public short getQuarterStartMonth()
    {
        return(firstMonthOfQuarter(this.quarter));
    }

    /**
     * Whole days of serial times 24 plus the hour24 last computed; for example, serial 2.5 after
     * computeTime gives 60.
     */
    public int getTotalHours()
    {
        return((int) this.serial * 24 + this.hour24);
    }

    public int getTotalMinutes()
    {
        return(getTotalHours() * 60 + this.minute);
    }

    public double getTotalSeconds()
    {
        return(getTotalMinutes() * 60.0 + this.second);
    }

    public boolean hasValidSerial()
    {
        return(isNonNegativeSerial(this.serial));
    }

    public boolean hasSerialInRange()
    {
        return(isSerialInRange(this.serial));
    }

    public boolean isWeekend()
    {
        return(this.weekday == 1 || this.weekday == 7);
    }

    public boolean computeDateAt(FormatOptions fmt, double serial, int accuracy)
    {
        this.serial = serial;
        return(computeDate(fmt, accuracy));
    }

    public boolean computeDateAtNoEra(double serial, int accuracy)
    {
        this.serial = serial;
        return(computeDateNoEra(accuracy));
    }

    public boolean computeTimeAt(double serial, int accuracy)
    {
        this.serial = serial;
        return(computeTime(accuracy));
    }

    public boolean computeTimeAtWithEra(FormatOptions fmt, double serial, int accuracy)
    {
        this.serial = serial;
        return(computeTimeWithEra(fmt, accuracy));
    }

    public boolean computeTimeAtNoEra(double serial, int accuracy)
    {
        this.serial = serial;
        return(computeTimeWithEra(null, accuracy));
    }

    public void setDate(int month, int day, int year)
    {
        this.month = (short) month;
        this.day = (short) day;
        this.year = (short) year;
    }

    public void setTime(int hour, int minute, int second, int fraction)
    {
        this.hour24 = (short) hour;
        this.minute = (short) minute;
        this.second = (short) second;
        this.fraction = (short) fraction;
    }

    public static short daysInMonth(int month, int year)
    {
        return(month == 2 && isLeapYear(year) ? (short) 29 : (short) daysPerMonth[month]);
    }

    public static short firstMonthOfQuarter(int quarter)
    {
        return((short) ((quarter - 1) * 3 + 1));
    }

    /**
     * Unlike the two checks below, this one rejects serials under 1.0.
     */
    public static boolean isValidSerial(double serial)
    {
        return(serial >= 1.0 && serial < 2.958466E06);
    }

    public static boolean isFractionalSerial(double serial)
    {
        // For example, 1.25 is true and 2.0 is false.
        return(isSerialInRange(serial) && Math.floor(serial) < serial);
    }

    /**
     * Takes a century number; true when the century's first year is leap, with 19 included because
     * 1900 is counted as leap.
     */
    private static boolean isLeapYearSimple(int year)
    {
        return(year % 4 == 0 || year == 19);
    }

    public static boolean isLeapYear(int year)
    {
        // For example, 2000 is true, 2100 is false, and 1900 is true as a special case.
        return((year & 3) == 0 && (year % 100 != 0 || year % 400 == 0 || year == 1900));
    }

    public static boolean isNonNegativeSerial(double serial)
    {
        return(serial >= 0.0 && serial < 2.958466E06);
    }

    public static boolean isSerialInRange(double serial)
    {
        return(serial >= 0.0 && serial < 2.958466E06);
    }

    /**
     * Rounds to whole seconds and reads the fields as local time in the default time zone, with
     * milliseconds set to 0.
     */
    public static long toMillis(double serial, FormatOptions fmt)
    {
        SerialDateTime dt = new SerialDateTime(serial);
        dt.computeTimeWithEra(fmt, 0);
        Calendar cal = Calendar.getInstance();
        cal.set(dt.year, dt.month - 1, dt.day, dt.hour24, dt.minute, dt.second);
        cal.set(Calendar.MILLISECOND, 0);
        return(cal.getTime().getTime());
    }

    public static double currentSerial()
    {
        return(fromMillis(new Date().getTime()));
    }

    public static double fromCalendar(Calendar cal)
    {
        return(fromMillis(cal.getTimeInMillis()));
    }

    /**
     * Breaks the epoch milliseconds into local calendar fields with the shared Calendar, then
     * rebuilds a serial through normalize.
     */
    public static double fromMillis(long ms)
    {
        SerialDateTime sc = defaultInstance;
        nowDate.setTime(ms);

        // Cleared first so that nothing from a previous call is left in the shared instance.
        sc.serial = 0.0;
        calendar.setTime(nowDate);
        sc.setDate(calendar.get(calendar.MONTH) + 1, calendar.get(calendar.DATE),
            calendar.get(calendar.YEAR));
        sc.setTime(calendar.get(calendar.HOUR_OF_DAY), calendar.get(calendar.MINUTE),
            calendar.get(calendar.SECOND), calendar.get(calendar.MILLISECOND));
        // If normalize fails, setTimeOfDay is tried on its own, and whatever serial then remains
        // is returned.
        if (!sc.normalize())
            sc.setTimeOfDay(calendar.get(calendar.MONTH) == Calendar.JANUARY &&
                calendar.get(calendar.DAY_OF_WEEK) == 0 && calendar.get(calendar.YEAR) == 0);
        return(sc.serial);
    }
}
