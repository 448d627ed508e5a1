package com.selnotia.util;

import java.util.Calendar;

/**
 * Dates as the text of XML parts.
 */
public final class DateUtil {

	private DateUtil() {
	}

	/**
	 * The date as an xsd:dateTime, such as 2010-03-01T13:45:00; null gives "".
	 */
	public static String format(Calendar date) {
		if (date == null)
			return "";
		return String.format("%04d-%02d-%02dT%02d:%02d:%02d", date.get(Calendar.YEAR), date.get(Calendar.MONTH) + 1,
				date.get(Calendar.DAY_OF_MONTH), date.get(Calendar.HOUR_OF_DAY), date.get(Calendar.MINUTE),
				date.get(Calendar.SECOND));
	}
}
