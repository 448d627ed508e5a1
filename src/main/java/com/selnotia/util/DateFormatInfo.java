package com.selnotia.util;

public class DateFormatInfo extends FormatOptions {
	public boolean[] flagArray;

	public String yearFormatText;

	public String    monthFormatText;

	public String    dayFormatText;

	public int       formatMode;

	public boolean   thaiCalendar;

	public boolean   ampmFirst;
	/**
	 * Read once at class load and passed to every instance, so all instances share one version.
	 */
	private static int version = nextVersion();

    public DateFormatInfo(int base, int length)
    {
        super(version, base, length);
    }

    /**
     * Levels are 1-based, so level 1 reads index 0, and level 0 or below throws
     * ArrayIndexOutOfBoundsException.
     */
    public final CellFormat getYearFormat(int level)
    {
        return yearFormats[level - 1];
    }

    /**
     * Uses the same 1-based level as getYearFormat, as do the hour, minute and second getters.
     */
    public final CellFormat getMonthFormat(int level)
    {
        return monthFormats[level - 1];
    }

    public final CellFormat getDayFormat(int level)
    {
        return dayFormats[level - 1];
    }

    public final CellFormat getHourFormat(int level)
    {
        return hourFormats[level - 1];
    }

    public final CellFormat getMinuteFormat(int level)
    {
        return minuteFormats[level - 1];
    }

    public final CellFormat getSecondFormat(int level)
    {
        return secondFormats[level - 1];
    }

    /**
     * Returns 19 or 21 when flag is true and 18 or 20 when it is false. The lower value is used
     * for the Thai calendar.
     */
    public final short getFormatCode(boolean flag)
    {
        if(flag)
        	return ((short)(thaiCalendar ? 19 : 21));
        else
        	return ((short)(thaiCalendar ? (byte)18 : 20));
    }

    /**
     * Maps a level and calendarType to a format string. Most branches set an index into
     * builtinFormats that is read at the end; others return a literal.
     */
    public final String getFormatString(short level0)
    {
        int i = 0;
        switch(level0)
        {
            case 1: // '\001'
            switch(calendarType)
            {
            case 5: // '\005'
                i = 57;
                break;

            case 8: // '\b'
                i = 55;
                break;

            case 6: // '\006'
            	// Here and in the level 0 branches, any yearDigits other than 4 selects the
            	// two-digit "yy" pattern.
            	if(yearDigits != 4) return "yy\"\u5e74\"m\"\u6708\"";
            	else return "yyyy\"\u5e74\"m\"\u6708\"";
            	
            case 9: // '\t'
                i = 17;
                break;

            case 7: // '\007'
            default:
                i = 17;
                break;
            }
            break;

        // Every calendar type returns a literal here, so no builtinFormats lookup happens for
        // level 0.
        case 0: // '\0'
            switch(calendarType)
            {
            case 5: // '\005'
            	if(yearDigits != 4) return "yy\"\u5e74\"";
            	else return "yyyy\"\u5e74\"";
            	
            case 8: // '\b'
            	if(yearDigits != 4) return "yy\"\u5e74\"";
            	else return "yyyy\"\u5e74\"";
            	
            case 6: // '\006'
            	if(yearDigits != 4) return "yy\"\u5e74\"";
            	else return "yyyy\"\u5e74\"";
            	
            case 9: // '\t'
            	if(yearDigits != 4) return "yy\"?\"";
            	else return "yyyy\"?\"";
            	
            case 7: // '\007'
            default:
            	if(yearDigits != 4) return "yy";
            	else return "yyyy";
            }

        case 2: // '\002'
            switch(calendarType)
            {
            case 5: // '\005'
            case 8: // '\b'
            case 6: // '\006'
            case 9: // '\t'
                i = 31;
                break;

            case 7: // '\007'
            default:
                i = 14;
                break;
            }
            break;

        case 13: // '\r'
            switch(calendarType)
            {
            case 5: // '\005'
            case 6: // '\006'
            	return "m\"\u6708\"d\"\u65e5\"";
            case 8: // '\b'
                i = 56;
                break;

            case 9: // '\t'
            	return "m\"?\"d\"?\"";
            case 7: // '\007'
            default:
                i = 16;
                break;
            }
            break;


        case 14: // '\016'
            switch(calendarType)
            {
            case 5: // '\005'
            case 6: // '\006'
            case 8: // '\b'
            	return "m\"\u6708\"";
            case 9: // '\t'
            	return "m\"?\"";
            case 7: // '\007'
            default:
                return "mmm";
            }

        // Levels 16 and 17 prefix '<' or '>' to the same builtin entries level 2 uses, 31 or 14.
        case 16: // '\020'
            switch(calendarType)
            {
            case 5: // '\005'
            case 6: // '\006'
            case 8: // '\b'
            case 9: // '\t'
                return "<"+builtinFormats[31];
            case 7: // '\007'
            default:
                return "<"+builtinFormats[14];
            }

        case 17: // '\021'
            switch(calendarType)
            {
            case 5: // '\005'
            case 6: // '\006'
            case 8: // '\b'
            case 9: // '\t'
                return ">"+builtinFormats[31];

            case 7: // '\007'
            default:
                return ">"+builtinFormats[14];
            }

        // Types 3, 7 and the others that do not return here fall through to the generic hour
        // pattern below. Type 3 returns early only when thaiCalendar is set.
        case 3: // '\003'
        case 12: // '\f'
        	switch(calendarType){
        	case 5:
        	case 8:
	        	return "h\"\u6642\"";
        	case 6:
        		if(thaiCalendar) return (new StringBuilder())
                        .append(amPmText.toString()).append("h\"\u6642\"").toString();
        		else return "h\"\u6642\"";
        	case 9:
        		return "h\"?\"";
        	case 3:
        		if(thaiCalendar) return "h\\."+amPmText.toString();
        	}
        	// For the Thai calendar, ampmFirst decides whether the marker comes before or after
        	// the hour.
        	if(thaiCalendar)
            {
                if(ampmFirst)
                    return (new StringBuilder())
                            .append(amPmText.toString()).append("\\ h").toString();
                else
                    return (new StringBuilder())
                            .append("h\\ ").append(amPmText).toString();
            }
            return "h";

        // In the default branch, levels 4 and 5 yield the same indices as getFormatCode(false) and
        // getFormatCode(true). For example, the Thai calendar gives 18 and 19.
        case 4: // '\004'
            switch(calendarType)
            {
            case 5: // '\005'
            case 8: // '\b'
            case 9: // '\t'
                i = 32;
                break;
                
            case 6: // '\006'
            	if(thaiCalendar) i = 55;
            	else i = 32;
            	break;
            	
            case 7: // '\007'
            default:
                i = thaiCalendar ? 18 : 20;
                break;
            }
            break;

        case 5: // '\005'
            switch(calendarType)
            {
            case 5: // '\005'
            case 8: // '\b'
            case 9: // '\t'
                i = 33;
                break;
                
            case 6: // '\006'
            	if(thaiCalendar) i = 56;
            	else i = 33;
            	break;
            	
            case 7: // '\007'
            default:
                i = thaiCalendar ? 19 : 21;
                break;
            }
            break;

        // An unknown level leaves i at 0, so builtinFormats[0] is returned.
        default:
            break;
        }
        return builtinFormats[i];
    }

	/**
	 * This is the same value for every instance, fixed at class load.
	 */
	public static int getVersion() {
		return version;
	}

	public final ObjectArray arRecords = new ObjectArray(DateTimeFormat.class);

	public final ObjectArray asRecords = new ObjectArray(NamedRangeRef.class);

	public int primaryLength;

	public int secondaryLength;

	public int yearDigits;

	public String weekdayText;

	public String monthNameText;

	public String longDateText;

	public String shortDateText;

	public String longTimeText;

	public String shortTimeText;

	public String dateText;

	public String timeText;

	public String dateTimeText;

	public String percentText;

	public String fractionText;

	public String currencyText;

	public String exponentText;

	public String amPmText;

	public String apText;

	public String elapsedText;

	public String dateSepText;

	public String timeSepText;

	public String hourFormatText;

	public String minuteFormatText;

	public String secondFormatText;

	public boolean[] decimalFlags;

	public String[] builtinFormats;

	public int[]                formatIds;

	public byte[]               formatBytes;

	public CellFormat[] yearFormats;

	public CellFormat[] monthFormats;

	public CellFormat[] dayFormats;

	public CellFormat[] hourFormats;

	public CellFormat[] minuteFormats;

	public CellFormat[] secondFormats;

	/**
	 * The symbols of the locale, as the locale data built them for this entry.
	 */
	public FormatSymbols env;

	/**
	 * The order of day, month and year in the locale's dates: 0 month first, 1 day first, 2 year
	 * first.
	 */
	public int order;

	/**
	 * The digits of the month and the day in the locale's short date, 1 or 2.
	 */
	public int monthWidth;

	public int dayWidth;

	/**
	 * The decimal places of the locale's currency amounts.
	 */
	public int digitCount;

	public boolean twelveHour;

	public boolean shortStyle;

	/**
	 * Whether the locale writes the AM and PM designator before the hour.
	 */
	public boolean hasAmPm;

	/**
	 * The AM and PM designators of the locale, which typed times may hold.
	 */
	public CellFormat amSymbols;

	public CellFormat pmSymbols;

	public boolean useAltYear;

	public int weekdayMode;

	public int eraMode;

	/**
	 * The parts of the locale's date codes, first, second and third in the locale's order: the
	 * plain and short codes, the era codes, the suffixes, the ideographic suffixes and the
	 * placeholders of each part.
	 */
	public String dayFormatA;

	public String monthFormatA;

	public String yearFormatA;

	public String eraFormatA;

	public String shortFirst;

	public String shortSecond;

	public String shortThird;

	public String plainFirst;

	public String plainSecond;

	public String longEraFirst;

	public String longEraSecond;

	public String longEraThird;

	public String eraFirst;

	public String eraSecond;

	public String eraThird;

	public String suffixFirst;

	public String suffixSecond;

	public String suffixThird;

	public String ideographFirst;

	public String ideographSecond;

	public String ideographThird;

	public String placeholderFirst;

	public String placeholderSecond;

	public String placeholderThird;

	/**
	 * Texts that the locale's built-in format patterns are expanded with.
	 */
	public String amText;

	public String pmText;

	public String eraText;

	public String ampmShortText;

	public String periodText;

	public String zoneText;

	public String offsetText;

	public String prefixText;

	public String infixText;

	public String suffixText;

	public String weekdayPattern;

	public String quarterText;

	public String quarterAltText;

	public String halfYearText;

	public String weekdayShortText;

	public String weekdayLongText;

	public String dayOfYearText;

	public String weekText;

	public String dayNameText;

	/**
	 * The code of the year in the locale's dates: "yyyy" for four year digits, else "yy". The
	 * abbreviated and short variants are written alike.
	 */
	public TextBuffer getYearText(boolean abbreviated, boolean shortForm)
	{
		return new TextBuffer(yearDigits != 4 ? "yy" : "yyyy");
	}

	/**
	 * The code of the month: "mm" for two digits, else "m".
	 */
	public TextBuffer getMonthText(boolean abbreviated, boolean shortForm)
	{
		return new TextBuffer(monthWidth != 2 ? "m" : "mm");
	}

	/**
	 * The code of the day: "dd" for two digits, else "d".
	 */
	public TextBuffer getDayText(boolean abbreviated, boolean shortForm)
	{
		return new TextBuffer(dayWidth != 2 ? "d" : "dd");
	}

	/**
	 * The code of the hour: 'h' as often as the locale's hour digits.
	 */
	public TextBuffer getHourText(boolean abbreviated, boolean shortForm)
	{
		TextBuffer text = new TextBuffer();
		text.appendRepeat('h', level);
		return text;
	}

	/**
	 * The AM and PM designators as codes take them, or an empty text.
	 */
	public TextBuffer getAmPmText()
	{
		return new TextBuffer(amPmText != null ? amPmText : "");
	}

	/**
	 * The era code of the locale's dates, or an empty text.
	 */
	public TextBuffer getEraText()
	{
		return new TextBuffer(eraText != null ? eraText : "");
	}
}
