/*
 * Represents one typed value behind the Const interface, using eleven type codes carried by a
 * family of nested subclasses. Values are built by the of* factories or rewritten in place by the
 * set* helpers. Each subclass keeps its raw value and converts it to other primitives, to text and
 * to BigDecimal; the base class routes most conversions through toInt, so wider types override
 * them. Ordering depends on type: numeric values compare at the wider of the two sizes, strings
 * compare by text, and null sorts before numeric values. Date formatting and string evaluation
 * bracket their FormatEnv use with enter and leave, and release any buffer they obtain.
 */
package com.selnotia.data;

import com.selnotia.util.CharBuffer;
import com.selnotia.util.CollateInfo;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.FormatEnv;
import com.selnotia.util.FormatOptions;
import com.selnotia.util.DateTimeValue;
import com.selnotia.util.LocaleIdUtil;
import com.selnotia.util.TextRunBuilder;
import com.selnotia.util.TextBuffer;

import java.math.BigDecimal;
import java.util.Date;

/**
 * A typed cell value. Subclasses hold a single null, numeric, boolean, string, date or decimal value.
 */

public abstract class CellValue implements Const {

	/* cell value types */
	private static final int NULL = 0;
	/**
	 * The codes BYTE through DOUBLE, plus DECIMAL, also serve as width ranks: getSize returns them
	 * and compareByType compares both sides at the larger rank.
	 */
	private static final int BYTE = 1;
	private static final int SHORT = 2;
	private static final int INT = 3;
	private static final int LONG = 4;
	private static final int FLOAT = 5;
	private static final int DOUBLE = 6;
	private static final int BOOLEAN = 7;
	private static final int STRING = 8;
	private static final int DATE = 9;
	private static final int DECIMAL = 10;

	/**
	 * Shared singleton returned by ofNull, and by ofDate and ofDecimal for null input; its type
	 * NULL matches none of the set* helpers, so they never write into it.
	 */
	private static final NullValue NULL_VALUE = new NullValue();
	/**
	 * Shared instance that ofString returns for null or empty text; setString refuses to write
	 * into it, since changing its buffer would change every empty value handed out.
	 */
	private static final CellValue EMPTY_VALUE = new StringValue(new TextBuffer(""));

	public abstract int getType();

	/**
	 * The default width rank is the type code; BooleanValue reports BYTE and DateValue reports
	 * LONG, so each is sized like its stored field.
	 */
	public int getSize() {
		return getType();
	}

	//access methods for subclasses
	public abstract int toInt();

	/**
	 * The narrowing helpers here all go through toInt, so a value wider than int must override
	 * them; LongValue(300).toByte() gives (int) 300, then (byte) 44.
	 */
	public byte toByte() {
		return (byte) toInt();
	}

	public short toShort() {
		return (short) toInt();
	}

	public long toLong() {
		return (long) toInt();
	}

	public float toFloat() {
		return (float) toInt();
	}

	public double toDouble() {
		return (double) toInt();
	}

	/**
	 * Any nonzero int counts as true; FloatValue, DoubleValue, StringValue and DecimalValue
	 * override this.
	 */
	public boolean toBoolean() {
		return toInt() != 0;
	}

	public boolean getBoolean() {
		return toBoolean();
	}

	public double getNumber() {
		return toDouble();
	}

	/**
	 * Long values are taken exactly; others take the exact binary value of the double, so 0.1 becomes
	 * 0.1000000000000000055511151231257827..., not 0.1; decimal comparisons against float or
	 * double values see that expansion.
	 */
	public BigDecimal toBigDecimal() {
		// A DateValue reports DATE rather than LONG, so it takes the double branch and yields its
		// serial number, not its milliseconds.
		return getType() == LONG ? BigDecimal.valueOf(toLong()) : new BigDecimal(toDouble());
	}

	public abstract String format(FormatEnv env);

	/**
	 * Replaces the buffer's text with format(env) and allocates a fresh buffer when none is given;
	 * StringValue overrides this and skips the copy.
	 */
	public TextBuffer formatInto(FormatEnv env, TextBuffer buf) {
		if (buf == null)
			buf = new TextBuffer();
		buf.setText(format(env));
		return buf;
	}

	public TextBuffer toBuffer(FormatEnv env) {
		return formatInto(env, null);
	}

	/**
	 * Formats with a null environment, so numbers use plain integer or Double.toString text and
	 * dates use the JVM default locale.
	 */
	public final String getText() {
		return format(null);
	}

	public final String getString() {
		return getText();
	}

	//evaluate methods
	public double evaluate(FormatEnv env) {
		// By default env is ignored; for a DateValue getNumber is the serial number, and
		// StringValue overrides this to parse its text.
		return getNumber();
	}

	public long evaluateLong(FormatEnv env) {
		// Defaults to toLong, which for a DateValue is epoch milliseconds; StringValue instead
		// converts its parsed serial to milliseconds.
		return toLong();
	}

	//type predicates
	public final boolean isNumeric() {
		int t = getType();
		// Codes 1 through 6 are BYTE to DOUBLE; BOOLEAN and DATE are excluded even though their
		// classes extend numeric ones.
		return (t >= 1 && t <= 6) || t == DECIMAL;
	}

	public final boolean isNumber() {
		return isNumeric();
	}

	public final boolean isNull() {
		return getType() == NULL;
	}

	public final boolean isBoolean() {
		return getType() == BOOLEAN;
	}

	public final boolean isString() {
		return getType() == STRING;
	}

	public final boolean isDate() {
		return getType() == DATE;
	}

	//comparators for within-class values
	protected final int compareByType(CellValue cv) {
		if (cv == this)
			return 0;
		// A null argument ranks below this value, and a non-numeric argument (string, boolean,
		// date) ranks above it.
		if (cv.isNull())
			return 1;
		if (!cv.isNumeric())
			return -1;
		// Compares at the wider of the two sizes: ByteValue 5 against IntValue 300 uses INT and
		// gives -1, whereas byte width would truncate 300 to 44.
		switch (Math.max(getSize(), cv.getSize())) {
			case BYTE :{
				byte a = toByte(), b = cv.toByte();
				return a == b ? 0 : a < b ? -1 : 1;
			}
			case SHORT :{
				short a = toShort(), b = cv.toShort();
				return a == b ? 0 : a < b ? -1 : 1;
			}
			case INT :{
				int a = toInt(), b = cv.toInt();
				return a == b ? 0 : a < b ? -1 : 1;
			}
			case LONG :{
				long a = toLong(), b = cv.toLong();
				return a == b ? 0 : a < b ? -1 : 1;
			}
			case FLOAT :{
				float a = toFloat(), b = cv.toFloat();
				return a == b ? 0 : a < b ? -1 : 1;
			}
			case DOUBLE :{
				double a = toDouble(), b = cv.toDouble();
				return a == b ? 0 : a < b ? -1 : 1;
			}
			case DECIMAL :{
				double a = toDouble(), b = cv.toDouble();
				// new BigDecimal(double) throws NumberFormatException for NaN or infinity, so a
				// non-decimal side holding one falls back to a double comparison.
				if ((getType() != DECIMAL && (Double.isNaN(a) || Double.isInfinite(a)))
						|| (cv.getType() != DECIMAL && (Double.isNaN(b) || Double.isInfinite(b))))
					return a == b ? 0 : a < b ? -1 : 1;
				// The comparison is exact: DecimalValue 0.1 against DoubleValue 0.1 gives -1,
				// because the double expands to slightly above 0.1.
				int res = toBigDecimal().compareTo(cv.toBigDecimal());
				return res == 0 ? 0 : res < 0 ? -1 : 1;
			}
			default :
				return 1;
		}
	}

	public abstract int compareValue(CellValue value);

	//general comparators and equality tests
	public final int compareMixed(CellValue obj) {
		if (obj == this)
			return 0;
		if (obj instanceof CellValue)
			return compareValue(obj);
		if (obj.isNumber()) {
			double a = toDouble(), b = obj.toDouble();
			return a == b ? 0 : a < b ? -1 : 1;
		}
		if (obj.isString())
			return getText().compareTo(obj.getText());
		if (obj.isBoolean()) {
			boolean a = toBoolean(), b = obj.toBoolean();
			return a == b ? 0 : a ? 1 : -1;
		}
		if (obj.isDate()) {
			long a = evaluateLong(null), b = obj.evaluateLong(null);
			return a == b ? 0 : a < b ? -1 : 1;
		}
		return 1;
	}

	/**
	 * Equality means compareValue returns 0, so IntValue 3 equals DoubleValue 3.0 and LongValue 3.
	 */
	protected boolean equalsSameType(CellValue o) {
		return compareValue(o) == 0;
	}

	private boolean equalsMixed(CellValue o) {
		if (o instanceof CellValue)
			return equalsSameType(o);
		return compareMixed(o) == 0;
	}

	public boolean equals(Object o) {
		// A null or non-CellValue argument fails instanceof and gives false.
		return o instanceof CellValue && equalsSameType((CellValue) o);
	}

  /** @see Const.compare */
  public int compare(Const val) {
    // The cast throws ClassCastException for a Const that is not a CellValue.
    return compareValue((CellValue)val);
  }

  /** @see Const.compare */
  public int compare(Const val, CollateInfo collate) {
    // The collation argument has no effect on the ordering.
    return compareValue((CellValue)val);
  }

  /** @see Const.equals */
  public boolean equals(Const val) {
    return equalsMixed((CellValue)val);
  }

  /** @see Const.equals */
  public boolean equals(Const val, CopyInfo copy) {
    return equalsMixed((CellValue)val);
  }

	/** @see Const.isEmpty */
  public boolean isEmpty() {
    // None of the nested subclasses override this, so even the null and empty-text singletons
    // report false.
    return false;
  }

	/** @see Const.dispose */
  public void dispose() {
  }

  /**
   * Its int value is 0, so numeric conversions read it as zero and toBoolean as false, while
   * format prints the word null.
   */
  protected static class NullValue extends CellValue {

		protected NullValue() {
		}

		public Const clone(CopyInfo copy) {
			return new NullValue();
		}

		public final int getType() {
			return NULL;
		}

		public final int toInt() {
			return 0;
		}

		public int hashCode() {
			return 0;
		}

		public final String format(FormatEnv env) {
			return "null";
		}

		public final int compareValue(CellValue cv) {
			// Equal to any null-typed value and below everything else, mirroring compareByType's
			// result of 1 when its argument is null.
			return this == cv || cv.isNull() ? 0 : -1;
		}
	};

	/**
	 * Also the storage for BooleanValue, which keeps 1 or 0 in the same byte field.
	 */
	protected static class ByteValue extends CellValue {

		private byte value;

		protected ByteValue(byte b) {
			value = b;
		}

		public Const clone(CopyInfo copy) {
			return new ByteValue(toByte());
		}

		public int getType() {
			return BYTE;
		}

		public final byte toByte() {
			return value;
		}

		public final int toInt() {
			return (int) value;
		}

		public String format(FormatEnv env) {
			return formatDouble(env, (double) value);
		}

		public final int compareValue(CellValue cv) {
			// Two booleans compare their stored bytes directly, because compareByType treats a
			// boolean argument as non-numeric and would return -1 even for equal values.
			if (isBoolean() && cv.isBoolean())
				return compareByte(cv);
			else
				return compareByType(cv);
		}

		public int hashCode() {
			return (int) value;
		}

		private int compareByte(CellValue o) {
			byte a = toByte(), b = o.toByte();
			return a == b ? 0 : a < b ? -1 : 1;
		}
	};

	protected static class ShortValue extends CellValue {

		private short value;

		protected ShortValue(short i) {
			value = i;
		}

		public Const clone(CopyInfo copy) {
			return new ShortValue(toShort());
		}

		public int getType() {
			return SHORT;
		}

		public final short toShort() {
			return value;
		}

		public final int toInt() {
			return (int) value;
		}

		public final String format(FormatEnv env) {
			return formatDouble(env, (double) value);
		}

		public final int compareValue(CellValue cv) {
			return compareByType(cv);
		}

		public int hashCode() {
			return (int) value;
		}
	};

	protected static class IntValue extends CellValue {

		private int value;

		protected IntValue(int i) {
			value = i;
		}

		public Const clone(CopyInfo copy) {
			return new IntValue(toInt());
		}

		public int getType() {
			return INT;
		}

		public final int toInt() {
			return value;
		}

		public final String format(FormatEnv env) {
			return formatDouble(env, (double) value);
		}

		public final int compareValue(CellValue cv) {
			return compareByType(cv);
		}

		public int hashCode() {
			return value;
		}
	};

	/**
	 * Also the base of DateValue, which keeps epoch milliseconds in the protected value field;
	 * setDate writes that field.
	 */
	protected static class LongValue extends CellValue {

		protected long value;

		protected LongValue(long i) {
			value = i;
		}

		public Const clone(CopyInfo copy) {
			return new LongValue(toLong());
		}

		public int getType() {
			return LONG;
		}

		/**
		 * Narrows by truncation, so 4294967297L gives 1.
		 */
		public final int toInt() {
			return (int) value;
		}

		public final long toLong() {
			return value;
		}

		public final float toFloat() {
			return (float) value;
		}

		/**
		 * Left overridable so DateValue can return its serial number instead of milliseconds.
		 */
		public double toDouble() {
			return (double) value;
		}

		public String format(FormatEnv env) {
			return formatDouble(env, value);
		}

		public final int compareValue(CellValue cv) {
			// Two dates compare by milliseconds, since compareByType would reject a date argument
			// as non-numeric.
			if (isDate() && cv.isDate())
				return compareLong(cv);
			else
				return compareByType(cv);
		}

		public int hashCode() {
			// Folds the high 32 bits into the low, the same formula Long.hashCode uses.
			return (int) (value ^ (value >>> 32));
		}

		private int compareLong(CellValue o) {
			long a = toLong(), b = o.toLong();
			return a == b ? 0 : a < b ? -1 : 1;
		}
	};

	protected static class FloatValue extends CellValue {

    private float value;

		protected FloatValue(float i) {
			value = i;
		}

		public Const clone(CopyInfo copy) {
			return new FloatValue(toFloat());
		}

		public int getType() {
			return FLOAT;
		}

		public final int toInt() {
			return com.selnotia.math.ByteConverter.toInt(value);
		}

		public final long toLong() {
			return com.selnotia.math.ByteConverter.toLong(value);
		}

		public final float toFloat() {
			return value;
		}

		public final double toDouble() {
			return (double) value;
		}

		public final boolean toBoolean() {
			// Tests the float itself rather than its int conversion, so 0.5f counts as true.
			return value != 0.0f;
		}

		public final String format(FormatEnv env) {
			return formatDouble(env, (double) value);
		}

		public final int compareValue(CellValue cv) {
			return compareByType(cv);
		}

		public int hashCode() {
			return Float.floatToIntBits(value);
		}

	};

	protected static class DoubleValue extends CellValue {

		private double value;

		protected DoubleValue(double i) {
			value = i;
		}

		public Const clone(CopyInfo copy) {
			return new DoubleValue(toDouble());
		}

		public int getType() {
			return DOUBLE;
		}

		public final int toInt() {
			return com.selnotia.math.ByteConverter.toInt(value);
		}

		public final long toLong() {
			return com.selnotia.math.ByteConverter.toLong(value);
		}

		public final float toFloat() {
			return (float) value;
		}

		public final double toDouble() {
			return value;
		}

		public final boolean toBoolean() {
			return value != 0.0;
		}

		public final String format(FormatEnv env) {
			return formatDouble(env, value);
		}

		public final int compareValue(CellValue cv) {
			return compareByType(cv);
		}

		public int hashCode() {
			// Whole values in int range hash as IntValue does.
			if (value == (int) value)
				return (int) value;
			long bits = Double.doubleToLongBits(value);
			// Non-whole or out-of-range values fold their 64-bit pattern, as Double.hashCode does.
			return (int) (bits ^ (bits >>> 32));
		}

	};

	/**
	 * Type BOOLEAN keeps it out of isNumeric, while getSize BYTE ranks it as a byte when it
	 * compares itself against a numeric value.
	 */
	protected static class BooleanValue extends ByteValue {

		protected BooleanValue(boolean i) {
			super((byte) (i ? 1 : 0));
		}

		public Const clone(CopyInfo copy) {
			return new BooleanValue(toBoolean());
		}

		public final int getType() {
			return BOOLEAN;
		}

		public final int getSize() {
			return BYTE;
		}

		public final String format(FormatEnv env) {
			// Prints true or false rather than the stored 1 or 0.
			return Boolean.toString(toBoolean());
		}
	}

	/**
	 * toBuffer and formatInto(null) hand out the TextBuffer directly, so a caller writing to that
	 * buffer changes this value.
	 */
	protected static class StringValue extends CellValue {

		private TextBuffer text;

		protected StringValue(TextBuffer s) {
			text = s;
		}

		public Const clone(CopyInfo copy) {
			return new StringValue(new TextBuffer(text));
		}

		public final int getType() {
			return STRING;
		}

		public final long evaluateLong(FormatEnv env) {
			// Needs a non-null env: evaluate parses the text, and the serial is converted to
			// milliseconds with env's config.
			return DateTimeValue.toMillis(evaluate(env), env.getConfig());
		}

		public double evaluate(FormatEnv env) {
			return evaluateString(env, format(env));
		}

		public final int toInt() {
			// Integer.parseInt throws NumberFormatException for text such as 3.5 or abc; toLong
			// behaves the same way.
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
				return Double.parseDouble(format(null));
			} catch (NumberFormatException e) {
				// Unparseable text yields NaN here rather than an exception.
				return Double.NaN;
			}
		}

		public final boolean toBoolean() {
			// Only the text true, in any letter case, gives true; 1 or yes give false.
			return Boolean.valueOf(format(null)).booleanValue();
		}

		public final String format(FormatEnv env) {
			return text.toString();
		}

		public final TextBuffer toBuffer(FormatEnv env) {
			return text;
		}

		public final TextBuffer formatInto(FormatEnv env, TextBuffer buf) {
			// Without a buffer the internal one is returned uncopied; with one, the text is copied
			// in.
			if (buf == null)
				return text;
			buf.copyFrom(text);
			return buf;
		}

		public final int compareValue(CellValue cv) {
			if (cv == this)
				return 0;
			// Plain String ordering of both formatted texts, so 10 sorts before 9, and a numeric
			// argument is compared by its format(null) text.
			return format(null).compareTo(cv.format(null));
		}

		protected final boolean equalsSameType(CellValue o) {
			if (o == this)
				return true;
			// A non-string argument supplies a new buffer holding its format(null) text, so the
			// text 5 equals IntValue 5 here.
			TextBuffer s = o.toBuffer(null);
			return text.compareRange(0, text.length(), s, 0, s.length()) == 0;
		}

		public int hashCode() {
			return text.hashCode();
		}
	};

	protected static class DateValue extends LongValue {

		/**
		 * These three work objects are static and shared by every DateValue, so format locks on
		 * context and clears all of them before each use.
		 */
		private static com.selnotia.util.CellValue context = new com.selnotia.util.CellValue();
		private static FormatOptions matcher = new FormatOptions();
		private static TextRunBuilder output = new TextRunBuilder();

		protected DateValue(Date date) {
			super(date.getTime());
		}

		protected DateValue(long millis) {
			super(millis);
		}

		public Const clone(CopyInfo copy) {
			return new DateValue(toLong());
		}

		public final int getType() {
			return DATE;
		}

		public final int getSize() {
			return LONG;
		}

		public final double getNumber() {
			return DateTimeValue.fromMillis(value);
		}

		public final double toDouble() {
			return getNumber();
		}

		public final String format(FormatEnv env) {
			// With no environment, the date goes through Date.toLocaleString in the JVM default
			// locale.
			if (env == null)
				return new Date(toLong()).toLocaleString();
			env.enter();
			String result;
			CharBuffer fmt;
			// The serial picks the builtin format below: 45000.0 has no fraction and selects index
			// 14, while 45000.25 selects 22.
			double serial = DateTimeValue.fromMillis(toLong());
			synchronized (context) {
				context.clear();
				matcher.clear();
				output.clear();
				context.setNumber(serial);
				//pick the format code by whether the serial number has a fractional (time) part
				fmt = env.obtainString(env.getProfile().builtinFormats[(byte) (serial - (int) serial <= 0.0 ? 14 : 22)]);
				// If parsing fails, the buffer is released and env left before returning null, so
				// enter and leave stay paired.
				if (!matcher.parseInto(env, fmt, null, LocaleIdUtil.createFormatOptions(env, 1610612736))) {
					if (fmt != null)
						env.releaseBuffer(fmt);
					env.leave();
					return null;
				}
				matcher.format(env, context, output);
				result = output.toString();
			}
			if (fmt != null)
				env.releaseBuffer(fmt);
			env.leave();
			return result;
		}
	};

	/**
	 * DECIMAL is the largest width code, so compareByType compares exactly whenever either side is
	 * decimal.
	 */
	protected static class DecimalValue extends CellValue {

		private BigDecimal value;

		protected DecimalValue(BigDecimal bd) {
			value = bd;
		}

		public Const clone(CopyInfo copy) {
			// Shares the BigDecimal, which is immutable.
			return new DecimalValue(value);
		}

		public int getType() {
			return DECIMAL;
		}

		public int toInt() {
			return value.intValue();
		}

		public long toLong() {
			return value.longValue();
		}

		public boolean toBoolean() {
			// compareTo ignores scale, so 0.00 is false just like 0.
			return value.compareTo(new BigDecimal("0")) != 0;
		}

		public float toFloat() {
			return value.floatValue();
		}

		public double toDouble() {
			return value.doubleValue();
		}

		public BigDecimal toBigDecimal() {
			return value;
		}

		public String format(FormatEnv env) {
			// BigDecimal.toString keeps the scale and may use exponent notation, so 1.50 prints as
			// 1.50 and 1E+3 stays 1E+3.
			return value.toString();
		}

		public int compareValue(CellValue v) {
			return compareByType(v);
		}

		public int hashCode() {
			// Stripping trailing zeros makes 1.0 and 1.00, which compare equal, hash alike.
			return value.stripTrailingZeros().hashCode();
		}
	}

	//
	// CellValue factory methods
	//

	public static CellValue ofNull() {
		return NULL_VALUE;
	}

	public static CellValue ofShort(short i) {
		return new ShortValue(i);
	}

	public static CellValue ofInt(int i) {
		return new IntValue(i);
	}

	public static CellValue ofLong(long l) {
		return new LongValue(l);
	}

	public static CellValue ofFloat(float f) {
		return new FloatValue(f);
	}

	public static CellValue ofDouble(double d) {
		return new DoubleValue(d);
	}

	public static CellValue ofBoolean(boolean b) {
		return new BooleanValue(b);
	}

	public static CellValue ofString(String s) {
		// Null or empty input returns the shared EMPTY_VALUE; other text gets its own buffer.
		return s == null || s.length() == 0 ? EMPTY_VALUE : new StringValue(new TextBuffer(s));
	}

	public static CellValue ofDate(Date d) {
		return d == null ? NULL_VALUE : new DateValue(d);
	}

  public static CellValue ofDecimal(BigDecimal bd) {
    return bd == null ? NULL_VALUE : new DecimalValue(bd);
  }

	//in-place writing methods -- 
	//the given value is reused when its type matches

	public static CellValue setShort(CellValue value, short i) {
		// The given object is reused only when its type code matches exactly; a null or any other
		// type gets a new value instead.
		if (value == null || value.getType() != SHORT)
			return ofShort(i);
		((ShortValue) value).value = i;
		return value;
	}

	public static CellValue setInt(CellValue value, int i) {
		if (value == null || value.getType() != INT)
			return ofInt(i);
		((IntValue) value).value = i;
		return value;
	}

	/**
	 * A DateValue reports DATE, so it is replaced here, never rewritten as a plain long.
	 */
	public static CellValue setLong(CellValue value, long l) {
		if (value == null || value.getType() != LONG)
			return ofLong(l);
		((LongValue) value).value = l;
		return value;
	}

	public static CellValue setDecimal(CellValue value, BigDecimal bd) {
		// A null decimal is never stored; it yields the shared null value through ofDecimal.
		if (value == null || bd == null || value.getType() != DECIMAL)
			return ofDecimal(bd);
		((DecimalValue) value).value = bd;
		return value;
	}

	public static CellValue setFloat(CellValue value, float f) {
		if (value == null || value.getType() != FLOAT)
			return ofFloat(f);
		((FloatValue) value).value = f;
		return value;
	}

	public static CellValue setDouble(CellValue value, double d) {
		if (value == null || value.getType() != DOUBLE)
			return ofDouble(d);
		((DoubleValue) value).value = d;
		return value;
	}

	public static CellValue setBoolean(CellValue value, boolean b) {
		if (value == null || value.getType() != BOOLEAN)
			return ofBoolean(b);
		((ByteValue) value).value = (byte) (b ? 1 : 0);
		return value;
	}

	public static CellValue setString(CellValue value, String s) {
		// EMPTY_VALUE is shared, so it is replaced rather than edited; any other string value has
		// its buffer rewritten in place, and every holder of that object sees the change.
		if (value == null || value == EMPTY_VALUE || value.getType() != STRING)
			return ofString(s);
		((StringValue) value).text.setText(s);
		return value;
	}

	public static CellValue setDate(CellValue value, Date d) {
		// A null date yields the shared null value; otherwise a DateValue is reused and only its
		// milliseconds change.
		if (value == null || d == null || value.getType() != DATE)
			return ofDate(d);
		((DateValue) value).value = d.getTime(); 
		return value;
	}

	//--
	//private methods

	static String formatDouble(FormatEnv env, double d) {
		// IEEEremainder is 0 only for whole numbers; NaN and infinities give NaN and skip to the
		// general path.
		if ((Math.IEEEremainder(d, 1.0) == 0.0)) {
			// Whole values print without a fraction: 42.0 becomes 42 and -3.0 becomes -3.
			if ((d >= -128 && d < 127))
				return Byte.toString((byte) d);
			if ((d >= -32768 && d < 32767))
				return Short.toString((short) d);
			if ((d >= Integer.MIN_VALUE && d < Integer.MAX_VALUE))
				return Integer.toString((int) d);
			// Whole values of magnitude past the long range fall through, so 1e19 prints as 1.0E19
			// without env.
			if ((d >= -9223372036854775808.0 && d < 9223372036854775808.0))
				return Long.toString((long) d);
		}
		// Without env, fractions use Double.toString, so 2.5 gives 2.5; with env, the configured
		// number format writes them.
		if (env == null)
			return Double.toString(d);
		TextBuffer text = new TextBuffer();
		env.writeNumber(d, text, env.getConfig().numberFormat);
		return text.toString();
	}

	private static double evaluateString(FormatEnv env, String txt) {
		double result;
		env.enter();
		CharBuffer fmt = null;
		fmt = env.obtainString(txt);
		DateTimeValue parser = new DateTimeValue();
		if (parser.parse(env, fmt, null)) {
			parser.updateSerial();
			result = parser.serial;
		} else {
			try {
				result = Double.valueOf(txt).doubleValue(); //will chuke on European syntax
			} catch (NumberFormatException e) {
				result = 0.0;
			}
		}
		// The obtained buffer is released and env left after either outcome.
		if (fmt != null)
			env.releaseBuffer(fmt);
		env.leave();
		return result;
	}

}
