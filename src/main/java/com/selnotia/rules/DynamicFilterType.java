/*
 * Maps numeric codes to comparison and date-period filter types. Each code from 0x0 to 0x41 is
 * used by exactly one constant. fromCode scans the constants in turn and returns unknown, whose
 * own code is zero, when nothing matches.
 */
package com.selnotia.rules;

/**
DynamicFilterType refers to the type of date/time dynamic filter that unsigned byte specifying the type of comparison
performed
**/
public enum DynamicFilterType {
  /**
   * Declaration order does not follow code order, so the ordinal is not the code; always read or
   * match the code field.
   */
  captionBeginsWith(0x6),
  captionBetween(0x10),
  captionContains(0xA),
  captionEndsWith(0x8),
  captionEqual(0x4),
  captionGreaterThan(0xC),
  captionGreaterThanOrEqual(0xD),
  captionLessThan(0xE),
  captionLessThanOrEqual(0xF),
  captionNotBeginsWith(0x7),
  captionNotBetween(0x11),
  captionNotContains(0xB),
  captionNotEndsWith(0x9),
  captionNotEqual(0x5),
  valueBetween(0x18),
  valueEqual(0x12),
  valueGreaterThan(0x14),
  valueGreaterThanOrEqual(0x15),
  valueLessThan(0x16),
  valueLessThanOrEqual(0x17),
  valueNotBetween(0x19),
  valueNotEqual(0x13),
  count(0x1),
  dateNewerThan(0x1C),
  yearToDate(0x2D),
  unknown(0x0),
  sum(0x3),
  percent(0x2),
  dateEqual(0x1A),
  dateNewerThanOrEqual(0x40),
  dateBetween(0x1D),
  dateNotBetween(0x41),
  dateNotEqual(0x3E),
  dateOlderThan(0x1B),
  dateOlderThanOrEqual(0x3F),
  nextMonth(0x24),
  thisMonth(0x25),
  lastMonth(0x26),
  nextYear(0x2A),
  thisYear(0x2B),
  lastYear(0x2C),
  nexWeek(0x21),
  thisWeek(0x22),
  lastWeek(0x23),
  M1(0x32),
  M2(0x33),
  M3(0x34),
  M4(0x35),
  M5(0x36),
  M6(0x37),
  M7(0x38),
  M8(0x39),
  M9(0x3A),
  M10(0x3B),
  M11(0x3C),
  M12(0x3D),
  Q1(0x2E),
  Q2(0x2F),
  Q3(0x30),
  Q4(0x31),
  nextQuarter(0x27),
  thisQuarter(0x28),
  lastQuarter(0x29),
  tomorrow(0x1E),
  today(0x1F),
  yesterday(0x20);

  public int code;

  private DynamicFilterType( int code )
  {
    this.code = code;
  }

  /**
   * Compares the stored code rather than the ordinal. For example, 0x1F returns today, while 0x42
   * matches nothing and falls through to unknown.
   */
  public static DynamicFilterType fromCode(int code)
  {
    for (DynamicFilterType type : values()) 
    {
      if (type.code == code) 
        return type;
    }
    return unknown;
  }
}
