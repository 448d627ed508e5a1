package com.selnotia.data;

import com.selnotia.math.NumberUtil;
import com.selnotia.util.CharBuffer;
import com.selnotia.util.CollateInfo;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.DateTimeValue;
import com.selnotia.util.EngineContext;
import com.selnotia.util.FormatCell;
import com.selnotia.util.LocaleIdUtil;
import com.selnotia.util.NumberFormatCode;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.TextRunBuilder;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Base class of typed, mutable values that support locale-specific formatting methods.
*/
public abstract class CellValue implements Const {

	/**
	 * Holds epoch milliseconds in longNumber. Its type code is 9 but its size is 4, so
	 * compareSameType compares it as a long.
	 */
	protected static class DateValue extends LongValue {
		/**
		 * These shared scratch objects are only used while holding the lock on formatter.
		 */
		private static FormatCell formatter = new FormatCell();
		private static NumberFormatCode formatScanner = new NumberFormatCode();
		private static TextRunBuilder formatBuffer = new TextRunBuilder();

		public Const clone(CopyInfo m) {
			return new DateValue(toLong());
		}

		public final int getTypeCode() {
			return 9;
		}

		public final int getSize() {
			return 4;
		}

		public final double toDoubleValue() {
			return DateTimeValue.fromMillis(longNumber);
		}

		public final double toDouble() {			
			return toDoubleValue();
		}

		public final String format(EngineContext context) {
			Object unused = null;
			// Without a context, the JVM default locale decides the text.
			if (context == null)
				return new Date(toLong()).toLocaleString();
			double numeric = DateTimeValue.fromMillis(toLong());
			synchronized (formatter) {
				formatter.clear();
				FormatCell cell = formatter;
				NumberFormatCode sectionScanner = formatScanner;
				TextRunBuilder resultBuffer = formatBuffer;
				// built-in format 14 for dates, 22 for date-times
				int nIndex = numeric - (int) numeric <= 0.0 ? 14 : 22;
				CharBuffer formatCodes;
				sectionScanner.clear();
				resultBuffer.clear();
				cell.setNumber(numeric);
				formatCodes = context.obtainString(context.getProfile().builtinFormats[nIndex]);
				// When the format code does not parse, the buffer is still released and null is
				// returned, so callers must handle null.
				if (!sectionScanner.parseInto(context, formatCodes, null, LocaleIdUtil.createFormatOptions(context, 1610612736))) {				
					if (formatCodes != null)
						context.releaseBuffer(formatCodes);
					return null;
				}
					sectionScanner.renderTo(context, cell, resultBuffer);
				String result = resultBuffer.toString();
				if (formatCodes != null)
						context.releaseBuffer(formatCodes);
				return result;
			}
		}

		// -------------------- protected constructor --------------------
		protected DateValue(Date d) {
			super(d.getTime());
		}

		protected DateValue(long l) {
			super(l);
		}
	}

	/**
	 * Subclass of String value.
	 */
	protected static class StringValue extends CellValue {
		/**
		 * The buffer passed in is stored, not copied. toBuffer and formatInto(null) return it, so
		 * changes through those references change this value. Only clone copies it.
		 */
		private TextBuffer text;

		public Const clone(CopyInfo m) {
			return new StringValue(new TextBuffer(text));
		}

		public int hashCode() {
			return text.hashCode();
		}

		public final int getTypeCode() {
			return 8;
		}

		/**
		 * The text is parsed as a date or number first, so the context must not be null.
		 */
		public final long toLongWith(EngineContext context) {
			return DateTimeValue.parseLong(toDoubleWith(context),
					context.getConfig());
		}

		public double toDoubleWith(EngineContext context) {
			return parseNumber(context, format(context));
		}

		public final int toInt() {
			return Integer.parseInt(format(null));
		}

		public final long toLong() {
			return Long.parseLong(format(null));
		}

		public final float toFloat() {
			return (float) toDouble();
		}

		public final double toDouble() {
			try {
				return Double.parseDouble(format((EngineContext) null));
			} catch (NumberFormatException e) {
				return Double.NaN;
			}
		}

		public final boolean toBoolean() {
			// Only "true", in any letter case, yields true. Any other text is false.
			return Boolean.valueOf(format((EngineContext) null)).booleanValue();
		}

		public final String format(EngineContext context) {
			return text.toString();
		}

		public final TextBuffer toBuffer(EngineContext context) {
			return text;
		}

		public final TextBuffer formatInto(EngineContext context, TextBuffer buffer) {
			if (buffer == null)
				return text;
			buffer.copyFrom(text);
			return buffer;
		}

		public final int compareTo2(CellValue v) {
			if (v == this)
				return 0;
			return format(null).compareTo(v.format(null));
		}

		protected final boolean equalsSameType(CellValue v) {
			if (v == this)
				return true;
			TextBuffer vbuf = v.toBuffer(null);
			// A non-text argument is formatted first, so the comparison is always by characters.
			return text.compareRange(0, text.length(), vbuf, 0, vbuf.length()) == 0;
		}

		// -------------------- protected constructor --------------------
		protected StringValue(TextBuffer s) {
			text = s;
		}
	}

	/**
	 * Subclass of boolean value.
	 */
	protected static class BooleanValue extends ByteValue {

		/**
		 * Stored as byte 1 or 0. Two booleans compare as those bytes, so false sorts before true.
		 */
		public Const clone(CopyInfo m) {
			return new BooleanValue(toBoolean());
		}

		public final int getTypeCode() {
			return 7;
		}

		public final int getSize() {
			return 1;
		}

		public final String format(EngineContext context) {
			return Boolean.toString(toBoolean());
		}

		// -------------------- protected constructor --------------------
		protected BooleanValue(boolean b) {
			super((byte) (b ? 1 : 0));
		}
	}

	/**
	 * Subclass of double value.
	 */
	protected static class DoubleValue extends CellValue {
		private double number;

		public Const clone(CopyInfo m) {
			return new DoubleValue(number);
		}

		public int hashCode() {
			long l = Double.doubleToLongBits(number);
			return (int) (l ^ (l >>> 32));
		}

		public int getTypeCode() {
			return 6;
		}

		public final int toInt() {
			return NumberUtil.toInt(number);
		}

		public final long toLong() {
			return NumberUtil.toLong(number);
		}

		public final float toFloat() {
			return (float) number;
		}

		public final double toDouble() {
			return number;
		}

		public final boolean toBoolean() {
			// NaN is not equal to 0, so it counts as true.
			return number != 0;
		}

		public final String format(EngineContext context) {
			return formatDouble(context, number);
		}

		public final int compareTo2(CellValue v) {
			return compareSameType(v);
		}

		// -------------------- protected constructor --------------------
		protected DoubleValue(double d) {
			number = d;
		}
	}

	/**
	 * Subclass of float value.
	 */
	protected static class FloatValue extends CellValue {
		private float floatNumber;

		public Const clone(CopyInfo m) {
			return new FloatValue(floatNumber);
		}

		public int hashCode() {
			return Float.floatToIntBits(floatNumber);
		}

		public int getTypeCode() {
			return 5;
		}

		public final int toInt() {
			return NumberUtil.toInt(floatNumber);
		}

		public final long toLong() {
			return NumberUtil.toLong(floatNumber);
		}

		public final float toFloat() {
			return floatNumber;
		}

		public final double toDouble() {
			return floatNumber;
		}

		public final boolean toBoolean() {
			return floatNumber != 0;
		}

		public final String format(EngineContext context) {
			return formatDouble(context, floatNumber);
		}

		public final int compareTo2(CellValue v) {
			return compareSameType(v);
		}

		// -------------------- protected constructor --------------------
		protected FloatValue(float f) {
			floatNumber = f;
		}
	}

	/**
	 * Subclass of Big Decimal value.
	 */
	protected static class DecimalValue extends CellValue {
		private BigDecimal decimal;

		public Const clone(CopyInfo m) {
			// BigDecimal is immutable, so the clone may share it.
			return new DecimalValue(decimal);
		}

		public int hashCode() {
			return decimal.signum() == 0 ? 0 : decimal.stripTrailingZeros().hashCode();
		}

		public int getTypeCode() {
			return 10;
		}

		public int toInt() {
			return decimal.intValue();
		}

		public long toLong() {
			return decimal.longValue();
		}

		public boolean toBoolean() {
			// compareTo ignores scale, so 0.00 is false as well as 0.
			return decimal.compareTo(new BigDecimal("0")) != 0;
		}

		public float toFloat() {
			return decimal.floatValue();
		}

		public double toDouble() {
			return decimal.doubleValue();
		}

		public BigDecimal toBigDecimal() {
			return decimal;
		}

		public String format(EngineContext context) {
			return decimal.toString();
		}

		public int compareTo2(CellValue v) {
			return compareSameType(v);
		}

		// -------------------- protected constructor --------------------
		protected DecimalValue(BigDecimal d) {
			decimal = d;
		}
	}

	/**
	 * Subclass of long value.
	 */
	protected static class LongValue extends CellValue {
		protected long longNumber;

		public Const clone(CopyInfo m) {
			return new LongValue(longNumber);
		}

		public int hashCode() {
			return (int) (longNumber ^ (longNumber >>> 32));
		}

		public int getTypeCode() {
			return 4;
		}

		public final int toInt() {
			// Keeps only the low 32 bits, e.g. 4294967297L gives 1.
			return (int) longNumber;
		}

		public final long toLong() {
			return longNumber;
		}

		public final float toFloat() {
			// A float holds integers exactly only up to 2^24 in magnitude, so larger values may
			// round.
			return longNumber;
		}

		public double toDouble() {
			return longNumber;
		}

		public String format(EngineContext context) {
			return formatDouble(context, longNumber);
		}

		public final int compareTo2(CellValue v) {
			// Two dates compare by milliseconds. Any other pairing goes through the width rules of
			// compareSameType.
			if (isDateType() && v.isDateType())
				return compareAsDates(v);
			return compareSameType(v);
		}

		// this will handle date type comparison
		private int compareAsDates(CellValue v) {
			long m = toLong();
			long n = v.toLong();
			if (m == n)
				return 0;
			else
				return m >= n ? 1 : -1;
		}

		// -------------------- protected constructor --------------------
		protected LongValue(long l) {
			longNumber = l;
		}
	}

	/**
	 * Subclass of int value.
	 */
	protected static class IntValue extends CellValue {
		private int intNumber;

		public Const clone(CopyInfo m) {
			return new IntValue(intNumber);
		}

		public int hashCode() {
			return intNumber;
		}

		public int getTypeCode() {
			return 3;
		}

		public final int toInt() {
			return intNumber;
		}

		public final String format(EngineContext context) {
			return formatDouble(context, intNumber);
		}

		public final int compareTo2(CellValue v) {
			return compareSameType(v);
		}

		// -------------------- protected constructor --------------------
		protected IntValue(int i) {
			intNumber = i;
		}
	}

	/*
	 * Subclass of short value
	 */
	protected static class ShortValue extends CellValue {
		private short shortNumber;

		public Const clone(CopyInfo m) {
			return new ShortValue(shortNumber);
		}

		public int hashCode() {
			return shortNumber;
		}

		public int getTypeCode() {
			return 2;
		}

		public final short toShort() {
			return shortNumber;
		}

		public final int toInt() {
			return shortNumber;
		}

		public final String format(EngineContext context) {
			return formatDouble(context, shortNumber);
		}

		public final int compareTo2(CellValue v) {
			return compareSameType(v);
		}

		// -------------------- protected constructor --------------------
		protected ShortValue(short s) {
			shortNumber = s;
		}
	}

	/**
	 * Subclass of byte value.
	 */
	protected static class ByteValue extends CellValue {
		private byte byteNumber;

		public Const clone(CopyInfo m) {
			return new ByteValue(byteNumber);
		}

		private int compareAsBooleans(CellValue v) {
			byte m = toByte();
			byte n = v.toByte();
			if (m == n)
				return 0;
			else
				return m >= n ? 1 : -1;
		}

		public int hashCode() {
			return byteNumber;
		}

		public int getTypeCode() {
			return 1;
		}

		public final byte toByte() {
			return byteNumber;
		}

		public final int toInt() {
			return byteNumber;
		}

		public String format(EngineContext context) {
			return formatDouble(context, byteNumber);
		}

		public final int compareTo2(CellValue v) {
			if (isBooleanType() && v.isBooleanType())
				return compareAsBooleans(v);
			return compareSameType(v);
		}

		// -------------------- protected constructor --------------------
		protected ByteValue(byte b) {
			byteNumber = b;
		}
	}

	/**
	 * Subclass of null value.
	 */
	protected static class NullValue extends CellValue {

		public Const clone(CopyInfo m) {
			return new NullValue();
		}

		public final int getTypeCode() {
			return 0;
		}

		public final int toInt() {
			return 0;
		}

		public int hashCode() {
			return 0;
		}

		public final String format(EngineContext context) {
			return "null";
		}

		public final int compareTo2(CellValue v) {
			// Null equals any null and sorts below every other value.
			return this == v || v.isNull() ? 0 : -1;
		}
	}

	// -------------------- static methods --------------------

	/**
	 * Parses the string with the given context and returns a double value.
	 */
	private static double parseNumber(EngineContext context, String string) {
		// Text is tried first as a date or time, giving its serial number, then as a plain number.
		// Anything else yields 0.0, not NaN. The buffer from the context is released on both
		// paths.
		Object unused = null;
		CharBuffer chars = context.obtainString(string);
		double result;
		DateTimeValue datetime = new DateTimeValue();
		if (datetime.parse(context, chars,null)) {
			datetime.updateSerial();
			result = datetime.serial;
		} else {
			try {
				result = Double.valueOf(string).doubleValue();
			} catch (NumberFormatException e) {
				result = 0.0;
			}
		}
		if (chars != null)
			context.releaseBuffer(chars);
		return result;
	}

	// -------------------- public methods --------------------
	/**
	 * Returns the CellValue which represents nullValue.
	 */
	public static CellValue nullValue() {
		return NULL_VALUE;
	}

	/**
	 * Creates and returns a ShortValue.
	 */
	public static CellValue ofShort(short number) {
		return new ShortValue(number);
	}

	/**
	 * Creates and returns an IntValue.
	 */
	public static CellValue ofInt(int number) {
		return new IntValue(number);
	}

	/**
	 * Creates and returns a LongValue.
	 */
	public static CellValue ofLong(long number) {
		return new LongValue(number);
	}

	/**
	 * Creates and returns a FloatValue.
	 */
	public static CellValue ofFloat(float number) {
		return new FloatValue(number);
	}

	/**
	 * Creates and returns a DoubleValue.
	 */
	public static CellValue ofDouble(double number) {
		return new DoubleValue(number);
	}

	/**
	 * Creates and returns a BooleanValue.
	 */
	public static CellValue ofBoolean(boolean value) {
		return new BooleanValue(value);
	}

	/**
	 * Creates and returns a StringValue.
	 */
	public static CellValue ofString(String string) {
		// Null and empty strings share one EMPTY_STRING instance.
		return (string == null || string.length() == 0) ? EMPTY_STRING
				: new StringValue(new TextBuffer(string));
	}

	/**
	 * Creates and returns a DateValue.
	 */
	public static CellValue ofDate(Date date) {
		return date == null ? NULL_VALUE : new DateValue(date);
	}

	/**
	 * Creates and returns a BigDecimalValue.
	 */
	public static CellValue ofDecimal(BigDecimal d) {
		return d == null ? NULL_VALUE : new DecimalValue(d);
	}

	/**
	 * Reuses the CellValue if available.
	 */
	public static CellValue reuseShort(CellValue value, short number) {
		// A value is changed in place only when its type code matches exactly. Otherwise a new one
		// is returned, so callers must use the result. Every holder of a reused value sees the new
		// number.
		if (value == null || value.getTypeCode() != 2)
			return ofShort(number);
		((ShortValue) value).shortNumber = number;
		return value;
	}

	/**
	 * Reuses the CellValue if available.
	 */
	public static CellValue reuseInt(CellValue value, int number) {
		if (value == null || value.getTypeCode() != 3)
			return ofInt(number);
		((IntValue) value).intNumber = number;
		return value;
	}

	/**
	 * Reuses the CellValue if available.
	 */
	public static CellValue reuseLong(CellValue value, long number) {
		// A DateValue has type code 9, so it is replaced here even though it extends LongValue.
		if (value == null || value.getTypeCode() != 4)
			return ofLong(number);
		((LongValue) value).longNumber = number;
		return value;
	}

	/**
	 * Reuses the CellValue if available.
	 */
	public static CellValue reuseDecimal(CellValue value, BigDecimal d) {
		if (value == null || value.getTypeCode() != 10)
			return ofDecimal(d);
		((DecimalValue) value).decimal = d;
		return value;
	}

	/**
	 * Reuses the CellValue if available.
	 */
	public static CellValue reuseFloat(CellValue value, float number) {
		if (value == null || value.getTypeCode() != 5)
			return ofFloat(number);
		((FloatValue) value).floatNumber = number;
		return value;
	}

	/**
	 * Reuses the CellValue if available.
	 */
	public static CellValue reuseDouble(CellValue value, double number) {
		if (value == null || value.getTypeCode() != 6)
			return ofDouble(number);
		((DoubleValue) value).number = number;
		return value;
	}

	/**
	 * Reuses the CellValue if available.
	 */
	public static CellValue reuseBoolean(CellValue value, boolean b) {
		if (value == null || value.getTypeCode() != 7)
			return ofBoolean(b);
		((ByteValue) value).byteNumber = (byte) (b ? 1 : 0);
		return value;
	}

	/**
	 * Reuses the CellValue if available.
	 */
	public static CellValue reuseString(CellValue v, String string) {
		// EMPTY_STRING is shared, so it is never mutated and a new value is made instead.
		if (v == null || v == EMPTY_STRING || v.getTypeCode() != 8)
			return ofString(string);
		((StringValue) v).text.setString(string);
		return v;
	}

	/**
	 * Reuses the CellValue if available.
	 */
	public static CellValue reuseDate(CellValue value, Date date) {
		// A null date gives the shared null value rather than changing the old one.
		if (value == null || date == null
				|| value.getTypeCode() != 9)
			return ofDate(date);
		((DateValue) value).longNumber = date.getTime();
		return value;
	}
	/**
	 * Formats the double, with special case support for integers.
	 */
	static String formatDouble(EngineContext context, double d) {

		// if integer then use integer formatting.
		if (Math.IEEEremainder(d, 1) == 0) {
			// Whole numbers print without a decimal point, e.g. 3.0 becomes "3". Infinity and NaN
			// give a NaN remainder and skip this block.
			if (d >= Byte.MIN_VALUE && d < Byte.MAX_VALUE)
				return Byte.toString((byte) d);
			if (d >= Short.MIN_VALUE && d < Short.MAX_VALUE)
				return Short.toString((short) d);
			if (d >= Integer.MIN_VALUE && d < Integer.MAX_VALUE)
				return Integer.toString((int) d);
			if (d >= Long.MIN_VALUE && d < Long.MAX_VALUE)
				return Long.toString((long) d);
		}

		// Without a context, Java's default double text is used, e.g. 0.5 gives "0.5".
		if (context == null)
			return Double.toString(d);

		TextBuffer text = new TextBuffer();
		text.clear();
		context.writeNumber(d, text, context.getConfig().numberFormat);
		return text.toString();
	}

	// -------------------- private statics --------------------
	private static final NullValue NULL_VALUE = new NullValue();
	private static final CellValue EMPTY_STRING = new StringValue(new TextBuffer(
			""));

	private static final TextBuffer scratch = new TextBuffer();

	// -------------------- abstract methods --------------------
	/**
	 * Gets the type code.
	 */
	public abstract int getTypeCode();

	/**
	 * Gets the size.
	 */
	public int getSize() {
		// The type code doubles as a width rank for compareSameType. DateValue and BooleanValue
		// override it with 4 and 1.
		return getTypeCode();
	}

	/**
	 * Gets the int value.
	 */
	public abstract int toInt();

	/**
	 * Formats the value in the given context.
	 */
	public abstract String format(EngineContext context);

	/**
	 * Gets the byte value.
	 */
	public byte toByte() {
		return (byte) toInt();
	}

	/**
	 * Gets the short value.
	 */
	public short toShort() {
		return (short) toInt();
	}

	/**
	 * Gets the long value.
	 */
	public long toLong() {
		return (long) toInt();
	}

	/**
	 * Gets the float value.
	 */
	public float toFloat() {
		return (float) toInt();
	}

	/**
	 * Gets the double value.
	 */
	public double toDouble() {
		return (double) toInt();
	}

	/**
	 * Gets the boolean value.
	 */
	public boolean toBoolean() {
		return toInt() != 0;
	}

	/**
	 * Gets the double value with the given context.
	 */
	public double toDoubleWith(EngineContext context) {
		// The base implementation ignores the context.
		return toDoubleValue();
	}

	/**
	 * Gets the long value with the given context.
	 */
	public long toLongWith(EngineContext context) {
		return (long) toLong();
	}

	/**
	 * Gets the Big Decimal value.
	 */
	public BigDecimal toBigDecimal() {
		// new BigDecimal(double) keeps the exact binary value, so 0.1 becomes
		// 0.1000000000000000055511151231257827021181583404541015625.
		return new BigDecimal(toDouble());
	}

	/**
	 * Formats the value in buffer.
	 */
	public TextBuffer formatInto(EngineContext context, TextBuffer buffer) {
		if (buffer == null)
			buffer = new TextBuffer();
		buffer.setString(format(context));
		return buffer;
	}

	/**
	 * Gets the buffer.
	 */
	public TextBuffer toBuffer(EngineContext context) {
		return formatInto(context, null);
	}

	/**
	 * Gets the string which estimates to this object.
	 */
	public final String toText() {
		// Formats without a context, so no locale formatting applies.
		return format(null);
	}

	/**
	 * Checks if the type is numeric.
	 */
	public final boolean isNumeric() {
		int type = getTypeCode();
		// Boolean (7), text (8) and date (9) are not numeric.
		return type >= 1 && type <= 6 || type == 10;
	}

	/**
	 * Checks if it is a numeric type.
	 */
	public final boolean isNumericType() {
		return isNumeric();
	}

	/**
	 * Checks if it is null.
	 */
	public final boolean isNull() {
		return getTypeCode() == 0;
	}

	/**
	 * Checks if it is a boolean type.
	 */
	public final boolean isBooleanType() {
		return getTypeCode() == 7;
	}

	/**
	 * Checks if it is a text type.
	 */
	public final boolean isTextType() {
		return getTypeCode() == 8;
	}

	/**
	 * Checks if it is a date type.
	 */
	public final boolean isDateType() {
		return getTypeCode() == 9;
	}

	// -------------------- protected methods --------------------
	/**
	 * Compares to the given numeric CellValue using the wider of both sizes.
	 */
	protected final int compareSameType(CellValue v) {
		int result;
		if (v == this)
			return 0;
		// A null argument sorts below this value, and a non-numeric one above it.
		if (v.isNull())
			return 1;
		if (!v.isNumeric())
			return -1;
		// Both sides are converted to the wider of the two sizes. A ShortValue (2) against a
		// DoubleValue (6) compares as doubles, and an IntValue against a DateValue compares as
		// longs.
		switch (Math.max(getSize(), v.getSize())) {
		case 1:
			byte m = toByte();
			byte n = v.toByte();
			result = m == n ? 0 : (m >= n ? 1 : -1);
			return result;
		case 2:
			short s = toShort();
			short t = v.toShort();
			result = s == t ? 0 : (s >= t ? 1 : -1);
			return result;
		case 3:
			int i = toInt();
			int j = v.toInt();
			result = i == j ? 0 : (i >= j ? 1 : -1);
			return result;
		case 4:
			long l = toLong();
			long r = v.toLong();
			result = l == r ? 0 : (l >= r ? 1 : -1);
			return result;
		case 5:
			float f = toFloat();
			float g = v.toFloat();
			// With NaN on either side neither test holds, so the result is 1.
			result = f < g ? -1 : (f <= g ? 0 : 1);
			return result;
		case 6:
			double a = toDouble();
			double b = v.toDouble();
			result = a < b ? -1 : (a <= b ? 0 : 1);
			return result;
		case 10:
			result = toBigDecimal().compareTo(v.toBigDecimal());
			// Normalizes the result of compareTo to -1, 0 or 1.
			return result >= 0 ? (result <= 0 ? 0 : 1) : -1;
		default:
			return 1;
		}
	}

	/**
	 * Compares to the given CellValue that can be of different types.
	 */
	public abstract int compareTo2(CellValue v);

	/**
	 * Compares to the given CellValue that can be of different types.
	 */
	public final int compareValues(CellValue v) {
		int result;
		double a,b;
		if (v == this)
			return 0;
		else if (v instanceof CellValue){
			return compareTo2((CellValue)v);
		}
		else if (v.isNumeric()) {
			a = toDouble();
			b = v.toDouble();
			result = a < b ? -1 : (a <= b ? 0 : 1);
			return result;
		} else if (v.isTextType())
			return toText().compareTo(v.toText());
		else if (v.isBooleanType()) {
			boolean m = toBoolean();
			boolean n = v.toBoolean();
			return m == n ? 0 : (m ? 1 : -1);
		} else if (v.isDateType()) {
			long l = toLongWith(null), r = v.toLongWith(null);
			result = l < r ? -1 : (l <= r ? 0 : 1);
			return result;
		}
		return 1;
	}

	/**
	 * Converts the value to double.
	 */
	public double toDoubleValue() {
		return toDouble();
	}

	/**
	 * Compares if the given CellValue is the same type.
	 */
	protected boolean equalsSameType(CellValue v) {
		return compareTo2(v) == 0;
	}

	private boolean equalsValue(CellValue v) {
		return (CellValue) v instanceof CellValue ? equalsSameType((CellValue) v)
				: compareValues(v) == 0;
	}

	/**
	 * Compares if the given object is the same type.
	 */
	public boolean equals(Object v) {
		return v instanceof CellValue && equalsSameType((CellValue) v);
	}

	/**
	 * Compares to the given Const that can be of different types.
	 */
	public int compare(Const v) {
		return compareTo2((CellValue) v);
	}

	/**
	 * Compares to the given Const that can be of different types.
	 */
	public int compare(Const v, CollateInfo u) {
		return compareTo2((CellValue) v);
	}

	/**
	 * Checks if it equals to another cell value.
	 */
	public boolean equals(Const v) {
		return equalsValue((CellValue) v);
	}

	/**
	 * Checks if it equals to a cell value.
	 */
	public boolean equals(Const v, CopyInfo m) {
		return equalsValue((CellValue) v);
	}

	/**
	 * Returns true if this value object is empty
	 */
	public boolean isEmpty() {
		return false;
	}

	/**
	 * Disposes the object.
	 */
	public void dispose() {
	}
}
