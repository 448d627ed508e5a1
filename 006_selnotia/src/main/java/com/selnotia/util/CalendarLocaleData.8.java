package com.selnotia.util;

/**
 * <p>Derives date format strings from compact locale data.</p>
 */
public class CalendarLocaleData implements FlagUtil.Configurable {
  private static final byte []codeTable = {
                                    5,6,7,8,
                                   42,41,44,43,
                                   23,24,25,26 };

  /**
   * Initializes the date format component strings, ordered by the style and
   * adjusted for the calendar type.
   * @param info   Current DateFormatInfo
   */
  protected void setDateFormats(
    NonSpacingCharRanges o, DateFormatInfo info, int idx)
  {
  // pull the various format strings from the field widths.
    String q = info.monthWidth != 2 ? "m" : "mm";
    // Only a width of exactly 2 gives the doubled token; any other width, including 0 or 3, falls
    // back to "d" (and "m" for the month). The year likewise needs exactly 4 for "yyyy", otherwise
    // "yy".
    String d = info.dayWidth   != 2 ? "d" : "dd";
    String y = info.yearWidth  != 4 ? "yy": "yyyy";
    String e = "ge";
    String e4= "ggge";
    String y1, m1, d1; //ideographic character support
    y1 = "\"\u5e74\"";
    m1 = "\"\u6708\"";
    d1 = "\"\u65e5\"";
    String yearSuffix = y1;
    String monthSuffix = m1;
    String daySuffix = d1;
    // Type 6 replaces both era tokens with a bare "e". Type 9 replaces only the quoted suffixes
    // with "?". Every other type keeps the defaults.
    switch( info.calendarType ){
    case 6:
      e4 = "e";
      e = "e";
      break;
    case 9:
      yearSuffix = "\"?\"";
      monthSuffix = "\"?\"";
      daySuffix = "\"?\"";
      break;
    default:
      break;
    }
    // Placeholder lengths follow the same width rules. For example, monthWidth 2 gives "??" and
    // yearWidth 4 gives "????".
    String q1 = (info.monthWidth != 2) ? "?" : "??";
    String d1r= (info.dayWidth != 2)   ? "?" : "??";
    String y1r= (info.yearWidth != 4)  ? "??": "????";
    String e1r= "bb";

   // Style 1 is day-first, style 2 is year-first, and any other value, including 0, falls through
   // to month-first. Each branch assigns the same set of fields, so no field keeps a value from an
   // earlier call.
   switch (info.style) {
     case 1: // day, month, year order
       info.dayFormatA        = d;
       info.shortFirst        = d;
       info.monthFormatA      = q;
       info.shortSecond       = q;
       info.yearFormatA       = y;
       info.shortThird        = y;
       info.eraFormatA        = e1r;
       info.plainFirst        = d;
       info.longEraFirst      = d;
       info.eraFirst          = d;
       info.plainSecond       = q;
       info.longEraSecond     = q;
       info.eraSecond         = q;
       info.eraThird          = e;
       info.longEraThird      = e4;
       info.suffixFirst       = daySuffix;
       info.suffixSecond      = monthSuffix;
       info.suffixThird       = yearSuffix;
       // Ideograph fields always take y1/m1/d1 directly, so calendar type 9 leaves them unchanged,
       // unlike the suffix fields.
       info.ideographFirst    = d1;
       info.ideographSecond   = m1;
       info.ideographThird    = y1;
       info.placeholderFirst  = d1r;
       info.placeholderSecond = q1;
       info.placeholderThird  = y1r;
       break;
     case 2: // year, month, day order
       info.plainFirst        = y;
       info.shortFirst        = y;
       info.dayFormatA        = e1r;
       info.monthFormatA      = q;
       info.shortSecond       = q;
       info.eraFormatA        = d;
       info.shortThird        = d;
       info.eraFirst          = e;
       info.plainSecond       = q;
       info.longEraSecond     = q;
       info.eraSecond         = q;
       info.yearFormatA       = d;
       info.longEraThird      = d;
       info.eraThird          = d;
       info.longEraFirst      = e4;
       info.suffixFirst       = yearSuffix;
       info.suffixSecond      = monthSuffix;
       info.suffixThird       = daySuffix;
       info.ideographFirst    = y1;
       info.ideographSecond   = m1;
       info.ideographThird    = d1;
       info.placeholderFirst  = y1r;
       info.placeholderSecond = q1;
       info.placeholderThird  = d1r;
       break;
     default: // month, day, year order
       info.dayFormatA        = q;
       info.shortFirst        = q;
       info.monthFormatA      = d;
       info.shortSecond       = d;
       info.yearFormatA       = y;
       info.shortThird        = y;
       info.eraFormatA        = e1r;
       info.plainFirst        = q;
       info.longEraFirst      = q;
       info.eraFirst          = q;
       info.plainSecond       = d;
       info.longEraSecond     = d;
       info.eraSecond         = d;
       info.eraThird          = e;
       info.longEraThird      = e4;
       info.suffixFirst       = monthSuffix;
       info.suffixSecond      = daySuffix;
       info.suffixThird       = yearSuffix;
       info.ideographFirst    = m1;
       info.ideographSecond   = d1;
       info.ideographThird    = y1;
       info.placeholderFirst  = q1;
       info.placeholderSecond = d1r;
       info.placeholderThird  = y1r;
       break;
   }
 }
}
