/*
 * Evaluates the built-in text, date and time, annuity, depreciation and cash-flow functions of the
 * formula engine. The no-argument constructor builds one instance for each number in FUNCTIONS,
 * and each copies the flags of the table entry it replaces. evaluate dispatches on m_eFuncNum to
 * one helper per group. Each helper reads its arguments from the operand stack from first on,
 * through the readers of CoreFunctions, and writes the result or an error code into args[first].
 * The date helpers share the evaluator's scratch DateTimeValue objects (dateWork, dateA, dateB)
 * and move serials between the book's date system and the 1900 system through dateBase.
 */
package com.selnotia.formula;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.selnotia.util.CellValue;
import com.selnotia.util.DateTimeValue;
import com.selnotia.util.EngineContext;
import com.selnotia.util.NumberFormatCode;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.TextRunBuilder;

/**
 * The built-in text, date and time, and annuity and depreciation functions of the plain entries
 * of the function table. Each instance takes the place of the table entry of its function number,
 * and evaluate switches on that number; the result goes into the first argument.
 */
class CommonFunctions extends FormulaFunc
{
	/**
	 * The function numbers this class serves. Any number here without its own case in evaluate
	 * falls to annuity through the default branch.
	 */
	private static final short[] FUNCTIONS = {
		eChar, eClean, eCode, eLen, eLower, eUpper, eProper, eTrim, eExact, eRept, eMid, eReplace,
		eLeft, eRight, eFind, eSearch, eSubstitute, eConcatenate, eValue, eText, eDollar, eUSDollar,
		eFixed,
		eNow, eToday, eDate, eTime, eYear, eMonth, eDay, eHour, eMinute, eSecond, eWeekday,
		eDateValue, eTimeValue, eDays360,
		ePV, eFV, ePmt, eNPer, eIPmt, ePPmt, eRate, eSLN, eSYD, eDB, eDDB, eVDB, eNPV, eIRR, eMIRR,
	};

	/** Windows code page 1252, which CHAR and CODE map through. */
	private static final Charset CODE_PAGE = Charset.forName("windows-1252");

	/** A plain decimal number, as VALUE reads it once signs and separators are taken off. */
	private static final Pattern DECIMAL = Pattern.compile("(\\d+(\\.\\d*)?|\\.\\d+)([eE][+-]?\\d+)?");

	/**
	 * Puts an instance in the place of each function of this family.
	 */
	CommonFunctions()
	{
		// The instance is not stored here; constructing it is what puts it in its table entry.
		for (short id : FUNCTIONS)
			new CommonFunctions(id);
	}

	CommonFunctions(short funcNum)
	{
		// The current entry is fetched in the argument list, before super(funcNum) runs, so the
		// private constructor still gets the entry being replaced to copy flags from.
		this(m_funcs[funcNum], funcNum);
	}

	private CommonFunctions(FormulaFunc original, short funcNum)
	{
		super(funcNum);
		// Without this the new instance would lose the argument mode and write flags of the entry
		// it replaces.
		CoreFunctions.takeFlags(this, original);
	}

	@Override
	public void evaluate(Evaluator t, Operand[] args, int first)
	{
		// A call made without a count is taken to have the function's minimum number of arguments.
		evaluate(t, args, first, m_nMinArgs);
	}

	@Override
	public void evaluate(Evaluator t, Operand[] args, int first, int count)
	{
		// args[first] is both the first argument and the result slot, so each branch reads it
		// before writing the result into it.
		Operand r = args[first];
		switch (m_eFuncNum) {
		case eChar: case eClean: case eCode: case eLen: case eLower: case eUpper: case eProper:
		case eTrim: case eExact: case eRept: case eMid: case eReplace: case eLeft: case eRight:
		case eFind: case eSearch: case eSubstitute: case eConcatenate:
			text(t, args, first, count);
			break;
		case eValue: {
			// VALUE: a first argument that cannot be resolved keeps its error, made a plain value
			// by result.
			if (!CoreFunctions.resolve(t, r)) {
				CoreFunctions.result(r);
				break;
			}
			// Numbers pass through unchanged; an empty argument gives its number field in the same
			// way.
			if (r.isNumber() || r.isEmpty()) {
				CoreFunctions.result(r).setNumber(r.number);
				break;
			}
			// Only text is parsed, first as a number and then as a date or time; booleans give
			// error 3. Example: "(1,234.5)" gives -1234.5.
			Double v = r.isText() ? parseValue(t, r.getText()) : null;
			if (v == null)
				CoreFunctions.result(r).setErrorCode((short) 3);
			else
				CoreFunctions.result(r).setNumber(v.doubleValue());
			break;
		}
		case eText:
			formatText(t, args, first);
			break;
		case eDollar: case eUSDollar: case eFixed:
			fixed(t, args, first, count);
			break;
		case eNow: case eToday:
			now(t, CoreFunctions.result(r));
			break;
		case eDate: case eTime:
			compose(t, args, first);
			break;
		case eYear: case eMonth: case eDay: case eHour: case eMinute: case eSecond: case eWeekday:
			datePart(t, args, first, count);
			break;
		// DATEVALUE and TIMEVALUE read the argument as text only to catch errors; a non-text value
		// then gives error 3 below.
		case eDateValue: case eTimeValue: {
			String s = CoreFunctions.text(t, r);
			if (s == null) {
				CoreFunctions.result(r);
				break;
			}
			Double v = r.isText() ? parseDate(t, s) : null;
			if (v == null)
				CoreFunctions.result(r).setErrorCode((short) 3);
			else {
				// DATEVALUE keeps the whole days of the serial and TIMEVALUE the fraction: a
				// serial of 45000.75 gives 45000 and 0.75.
				double serial = v.doubleValue();
				double day = Math.floor(serial);
				CoreFunctions.result(r).setNumber(m_eFuncNum == eDateValue ? day : serial - day);
			}
			break;
		}
		case eDays360:
			days360(t, args, first, count);
			break;
		// NPV, IRR and MIRR walk their cash flows; every number without its own case goes to
		// annuity.
		case eNPV: case eIRR: case eMIRR:
			cashFlows(t, args, first, count);
			break;
		default:
			annuity(t, args, first, count);
			break;
		}
	}

	// -------------------- text --------------------

	private void text(Evaluator t, Operand[] args, int first, int count)
	{
		Operand r = args[first];
		// CONCATENATE turns each argument into text in order; the first that fails ends the join,
		// and its error becomes the result.
		if (m_eFuncNum == eConcatenate) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < count; i++) {
				String s = CoreFunctions.text(t, args[first + i]);
				if (s == null) {
					CoreFunctions.result(r).setErrorCode(args[first + i].getErrorCode());
					return;
				}
				sb.append(s);
			}
			setText(r, sb.toString());
			return;
		}
		// Every other text function reads its first argument as text up front; CHAR then reads it
		// again as a number below.
		String s = CoreFunctions.text(t, r);
		if (s == null) {
			CoreFunctions.result(r);
			return;
		}
		switch (m_eFuncNum) {
		case eChar: {
			if (!CoreFunctions.number(t, r)) {
				CoreFunctions.result(r);
				return;
			}
			// The code is truncated toward zero, so 65.9 acts as 65; only 1 to 255 map to a byte
			// of the code page.
			int code = (int) r.number;
			if (code < 1 || code > 255)
				CoreFunctions.result(r).setErrorCode((short) 3);
			else
				setText(r, new String(new byte[] { (byte) code }, CODE_PAGE));
			return;
		}
		case eClean: {
			StringBuilder sb = new StringBuilder();
			// CLEAN drops every char below 32 and keeps the rest in order.
			for (int i = 0; i < s.length(); i++)
				if (s.charAt(i) >= 32)
					sb.append(s.charAt(i));
			setText(r, sb.toString());
			return;
		}
		case eCode: {
			if (s.isEmpty()) {
				CoreFunctions.result(r).setErrorCode((short) 3);
				return;
			}
			// Only the first char counts; a char outside the code page gives the code of '?'.
			CoreFunctions.result(r).setNumber(code(s.charAt(0)));
			return;
		}
		case eLen:
			CoreFunctions.result(r).setNumber(s.length());
			return;
		case eLower:
			// Locale.ROOT keeps the case mapping the same whatever the default locale is.
			setText(r, s.toLowerCase(Locale.ROOT));
			return;
		case eUpper:
			setText(r, s.toUpperCase(Locale.ROOT));
			return;
		case eProper: {
			StringBuilder sb = new StringBuilder(s.length());
			// after is true when the previous char was a letter, so a char is upper-cased at the
			// start or after a non-letter: "o'neil 2nd" becomes "O'Neil 2Nd".
			boolean after = false;
			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				sb.append(after ? Character.toLowerCase(c) : Character.toUpperCase(c));
				after = Character.isLetter(c);
			}
			setText(r, sb.toString());
			return;
		}
		case eTrim:
			// Runs of spaces shrink to one, then one leading and one trailing space are removed;
			// only the space char counts, so tabs stay. "  a   b " becomes "a b".
			setText(r, s.replaceAll(" +", " ").replaceAll("^ | $", ""));
			return;
		default:
			break;
		}
		// The remaining arguments are held by position, text in texts and numbers in numbers, with
		// index 0 the first argument; both arrays hold at most four.
		String[] texts = new String[4];
		double[] numbers = new double[4];
		texts[0] = s;
		for (int i = 1; i < count; i++) {
			Operand o = args[first + i];
			boolean numeric = isNumberArg(i);
			if (numeric) {
				// A missing or empty number comes back as the NaN default, and each case below
				// picks its own value for NaN; NaN with an error operand means the argument
				// failed.
				double v = CoreFunctions.optional(t, args, first, count, i, Double.NaN);
				if (Double.isNaN(v) && o.isError()) {
					CoreFunctions.result(r).setErrorCode(o.getErrorCode());
					return;
				}
				numbers[i] = v;
			} else {
				texts[i] = CoreFunctions.text(t, o);
				if (texts[i] == null) {
					CoreFunctions.result(r).setErrorCode(o.getErrorCode());
					return;
				}
			}
		}
		switch (m_eFuncNum) {
		case eExact:
			// EXACT compares with case.
			CoreFunctions.result(r).setBool(s.equals(texts[1]));
			return;
		case eRept: {
			// The check caps the result at 32767 chars before it is built, with the product in
			// long. The loop truncates the count: "ab" with 3 gives "ababab".
			double n = Double.isNaN(numbers[1]) ? 0 : numbers[1];
			if (n < 0 || s.length() * (long) n > 32767) {
				CoreFunctions.result(r).setErrorCode((short) 3);
				return;
			}
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < (int) n; i++)
				sb.append(s);
			setText(r, sb.toString());
			return;
		}
		case eLeft: case eRight: {
			// The count defaults to 1 when absent and to 0 when given empty; a count past the end
			// takes the whole text, so LEFT("abc", 5) gives "abc".
			double n = count < 2 || Double.isNaN(numbers[1]) ? (count < 2 ? 1 : 0) : numbers[1];
			if (n < 0) {
				CoreFunctions.result(r).setErrorCode((short) 3);
				return;
			}
			int k = (int) Math.min(n, s.length());
			setText(r, m_eFuncNum == eLeft ? s.substring(0, k) : s.substring(s.length() - k));
			return;
		}
		case eMid: {
			// start is 1-based, and a start past the end gives empty text, not an error.
			// MID("spread", 2, 3) takes chars 1 to 4 (exclusive): "pre".
			double start = Double.isNaN(numbers[1]) ? 0 : numbers[1];
			double n = Double.isNaN(numbers[2]) ? 0 : numbers[2];
			if (start < 1 || n < 0) {
				CoreFunctions.result(r).setErrorCode((short) 3);
				return;
			}
			int from = (int) Math.min(start - 1, s.length());
			int to = (int) Math.min(from + n, s.length());
			setText(r, s.substring(from, to));
			return;
		}
		case eReplace: {
			// The span is found as in MID, and texts[3] takes its place: REPLACE("abcdef", 2, 3,
			// "X") gives "aXef".
			double start = Double.isNaN(numbers[1]) ? 0 : numbers[1];
			double n = Double.isNaN(numbers[2]) ? 0 : numbers[2];
			if (start < 1 || n < 0) {
				CoreFunctions.result(r).setErrorCode((short) 3);
				return;
			}
			int from = (int) Math.min(start - 1, s.length());
			int to = (int) Math.min(from + n, s.length());
			setText(r, s.substring(0, from) + texts[3] + s.substring(to));
			return;
		}
		case eFind: case eSearch: {
			String within = texts[1];
			// start defaults to 1 and may be one past the end of the text being searched; anything
			// else out of range is error 3.
			double start = count < 3 || Double.isNaN(numbers[2]) ? 1 : numbers[2];
			if (start < 1 || start > within.length() + 1) {
				CoreFunctions.result(r).setErrorCode((short) 3);
				return;
			}
			int from = (int) start - 1;
			int at;
			if (m_eFuncNum == eFind)
				at = within.indexOf(s, from);
			else {
				// SEARCH without wildcards compares lower-cased texts. With wildcards, the
				// case-insensitive pattern has each .* made lazy, and m.start() gives the first
				// match at or after from.
				Pattern p = CoreFunctions.wildcard(s);
				if (p == null)
					at = within.toLowerCase(Locale.ROOT).indexOf(s.toLowerCase(Locale.ROOT), from);
				else {
					Matcher m = Pattern.compile(p.pattern().replace(".*", ".*?"), p.flags()).matcher(within);
					at = m.find(from) ? m.start() : -1;
				}
			}
			// The position is 1-based; no match is error 3.
			if (at < 0)
				CoreFunctions.result(r).setErrorCode((short) 3);
			else
				CoreFunctions.result(r).setNumber(at + 1);
			return;
		}
		case eSubstitute: {
			String old = texts[1];
			String with = texts[2];
			// With an instance number only that occurrence is replaced. Each search starts one
			// past the last match, so overlaps count: SUBSTITUTE("aaa", "aa", "b", 2) finds 0,
			// then 1, and gives "ab". Too few matches, or empty old text, leave the text as it is.
			if (count > 3) {
				double n = numbers[3];
				if (Double.isNaN(n) || n < 1) {
					CoreFunctions.result(r).setErrorCode((short) 3);
					return;
				}
				int at = -1;
				for (int i = 0; i < (int) n && !old.isEmpty(); i++) {
					at = s.indexOf(old, at + 1);
					if (at < 0)
						break;
				}
				setText(r, at < 0 || old.isEmpty() ? s : s.substring(0, at) + with + s.substring(at + old.length()));
			} else
				setText(r, old.isEmpty() ? s : s.replace(old, with));
			return;
		}
		default:
			break;
		}
	}

	/**
	 * Whether argument i (from 0) of the running text function is a number.
	 */
	private boolean isNumberArg(int i)
	{
		switch (m_eFuncNum) {
		// For these four functions every argument after the first is a number.
		case eRept: case eLeft: case eRight: case eMid:
			return true;
		case eReplace:
			return i == 1 || i == 2;
		case eFind: case eSearch:
			return i == 2;
		case eSubstitute:
			return i == 3;
		default:
			return false;
		}
	}

	/**
	 * The code of c in code page 1252; a character that has none gives the code of '?'.
	 */
	private static int code(char c)
	{
		// A CharsetEncoder keeps state between calls, so one is made per call rather than shared.
		CharsetEncoder encoder = CODE_PAGE.newEncoder();
		if (!encoder.canEncode(c))
			return '?';
		try {
			ByteBuffer b = encoder.encode(CharBuffer.wrap(new char[] { c }));
			// & 0xff turns the signed byte into 0 to 255, so codes from 128 up are not negative.
			return b.get(0) & 0xff;
		} catch (java.nio.charset.CharacterCodingException e) {
			return '?';
		}
	}

	/**
	 * Sets a text result; text longer than 32767 characters is error 3 (#VALUE!).
	 */
	static void setText(Operand r, String s)
	{
		if (s.length() > 32767)
			CoreFunctions.result(r).setErrorCode((short) 3);
		else
			CoreFunctions.result(r).setString(s);
	}

	/**
	 * Reads text as VALUE does: a number with an optional sign, currency sign, thousands
	 * separators, percent sign or parentheses for a negative number, or else a date or time.
	 * Null when the text is none of these.
	 */
	static Double parseValue(Evaluator t, String text)
	{
		Double number = parseNumber(text);
		return number != null ? number : parseDate(t, text);
	}

	/**
	 * Reads a number in the forms that parseValue takes, or null.
	 */
	static Double parseNumber(String text)
	{
		// Wrappers come off in a fixed order: parentheses, then a sign, then $, then a trailing %.
		// So "-$5%" gives -0.05, but "$-5" is no number.
		String s = text.trim();
		boolean negative = false;
		boolean percent = false;
		if (s.length() > 1 && s.charAt(0) == '(' && s.charAt(s.length() - 1) == ')') {
			negative = true;
			s = s.substring(1, s.length() - 1).trim();
		}
		if (s.startsWith("-") || s.startsWith("+")) {
			// The xor lets a minus inside parentheses cancel: "(-3)" gives 3.
			negative ^= s.charAt(0) == '-';
			s = s.substring(1).trim();
		}
		if (s.startsWith("$"))
			s = s.substring(1).trim();
		if (s.endsWith("%")) {
			percent = true;
			s = s.substring(0, s.length() - 1).trim();
		}
		// Commas are dropped only when all lie before the point, or there is no point, and the
		// text does not start with one. "1,234.5" reads as 1234.5, while "1.5,3" and ",5" keep
		// their commas and fail the pattern.
		int point = s.indexOf('.');
		int comma = s.lastIndexOf(',');
		if (comma >= 0 && (point < 0 || comma < point) && s.charAt(0) != ',')
			s = s.replace(",", "");
		if (!DECIMAL.matcher(s).matches())
			return null;
		// Once DECIMAL matches, parseDouble takes the text, and the exponent part lets "1e3" read
		// as 1000.
		double v = Double.parseDouble(s);
		if (percent)
			v /= 100.0;
		return Double.valueOf(negative ? -v : v);
	}

	/**
	 * Reads a date, a time or both, in the forms of the workbook's locale, into a serial; null when
	 * the text is none.
	 */
	static Double parseDate(Evaluator t, String text)
	{
		// Without an engine context there are no locale forms to read by, so no text reads as a
		// date.
		EngineContext ctx = t.engine.ctx;
		if (ctx == null)
			return null;
		com.selnotia.util.CharBuffer chars = new com.selnotia.util.CharBuffer(ctx);
		chars.setText(text.trim());
		DateTimeValue d = new DateTimeValue();
		// The parse must use up the whole trimmed text, and the serial must compute; otherwise the
		// text is no date.
		if (!d.parse(ctx, chars, new short[1]) || chars.position < chars.length || !d.updateSerial())
			return null;
		// A time without a date stays a fraction of a day.
		return Double.valueOf(d.serial >= 1.0 ? d.serial - dateBase(t) : d.serial);
	}

	/**
	 * The serial, in the 1900 date system that DateTimeValue counts in, of the first day of the
	 * book's date system: 1462 (1904-01-01) in a book whose dates count from 1904, else 0.
	 */
	static double dateBase(Evaluator t)
	{
		return t.book != null && t.book.isDate1904() ? 1462.0 : 0.0;
	}

	/**
	 * TEXT(value, format): the value written with a number format.
	 */
	private static void formatText(Evaluator t, Operand[] args, int first)
	{
		Operand r = args[first];
		Operand f = args[first + 1];
		String pattern = CoreFunctions.text(t, f);
		// When either argument fails, r's own error wins; otherwise the format argument's error is
		// used.
		if (pattern == null || !CoreFunctions.resolve(t, r)) {
			CoreFunctions.result(r).setErrorCode(r.isError() ? r.getErrorCode() : f.getErrorCode());
			return;
		}
		// The value is copied so it can change without touching r. Text that reads as a number or
		// date is formatted as that number and empty as 0; other text is passed on as text.
		CellValue value = new CellValue();
		value.assignFrom(r);
		if (value.isText()) {
			Double v = parseValue(t, CoreFunctions.textOf(value));
			if (v != null)
				value.setNumber(v.doubleValue());
		} else if (value.isEmpty())
			value.setNumber(0.0);
		String s = format(t, value, pattern);
		if (s == null)
			CoreFunctions.result(r).setErrorCode((short) 3);
		else
			setText(r, s);
	}

	/**
	 * The text of value in the number format pattern, or null when the pattern is no number format.
	 */
	static String format(Evaluator t, CellValue value, String pattern)
	{
		EngineContext ctx = t.engine.ctx;
		NumberFormatCode code = new NumberFormatCode();
		// A pattern that the number-format parser rejects, or one that cannot render the value,
		// gives null, which TEXT turns into error 3.
		if (!code.parse(ctx, new TextBuffer(pattern), new int[1], ctx.getConfig()))
			return null;
		TextRunBuilder runs = new TextRunBuilder();
		if (!code.renderTo(ctx, value, runs))
			return null;
		return runs.toString();
	}

	/**
	 * DOLLAR(number, decimals) and FIXED(number, decimals, no commas): the number rounded to the
	 * decimals and written with thousands separators, as currency for DOLLAR.
	 */
	private void fixed(Evaluator t, Operand[] args, int first, int count)
	{
		Operand r = args[first];
		if (!CoreFunctions.number(t, r)) {
			CoreFunctions.result(r);
			return;
		}
		double x = r.number;
		// decimals defaults to 2, also when given empty; a failed argument gives NaN, which is
		// error 3 below.
		double decimals = CoreFunctions.optional(t, args, first, count, 1, 2);
		boolean noCommas = false;
		if (m_eFuncNum == eFixed && count > 2) {
			Boolean b = CoreFunctions.bool(t, args[first + 2]);
			if (b == null) {
				CoreFunctions.result(r).setErrorCode(args[first + 2].getErrorCode());
				return;
			}
			noCommas = b.booleanValue();
		}
		// Negative decimals round to the left of the point: FIXED(1234.567, -2) gives "1,200".
		if (Double.isNaN(decimals) || decimals > 127) {
			CoreFunctions.result(r).setErrorCode((short) 3);
			return;
		}
		int d = (int) decimals;
		// Rounding starts from the shortest decimal form from Double.toString, so 2.675 with 2
		// decimals gives 2.68.
		BigDecimal rounded = new BigDecimal(Double.toString(x)).setScale(d, RoundingMode.HALF_UP);
		StringBuilder pattern = new StringBuilder(noCommas ? "0" : "#,##0");
		if (d > 0) {
			pattern.append('.');
			for (int i = 0; i < d; i++)
				pattern.append('0');
		}
		// Locale.US symbols fix ',' as the separator and '.' as the point; the number already has
		// exactly d places, so the format does no further rounding.
		DecimalFormat format = new DecimalFormat(pattern.toString(), DecimalFormatSymbols.getInstance(Locale.US));
		format.setRoundingMode(RoundingMode.HALF_UP);
		// The sign is taken off for formatting and put back per function: FIXED gives "-1,234.50",
		// DOLLAR "($1,234.50)".
		String s = format.format(rounded.abs());
		if (m_eFuncNum == eFixed)
			setText(r, rounded.signum() < 0 ? "-" + s : s);
		else
			setText(r, rounded.signum() < 0 ? "($" + s + ")" : "$" + s);
	}

	// -------------------- dates and times --------------------

	/**
	 * NOW and TODAY: the serial of this moment, or of this day.
	 */
	private void now(Evaluator t, Operand r)
	{
		// dateWork is the evaluator's scratch value, shared with compose and datePart; each call
		// overwrites its fields.
		DateTimeValue d = t.dateWork;
		d.setNow(t.engine.ctx);
		// TODAY takes computeSerial and NOW takes updateSerial; either failing gives error 6, and
		// the serial is shifted into the book's date system.
		if (m_eFuncNum == eToday ? d.computeSerial() : d.updateSerial())
			r.setNumber(d.serial - dateBase(t));
		else
			r.setErrorCode((short) 6);
	}

	/**
	 * DATE(year, month, day) and TIME(hour, minute, second). Months and days beyond their range
	 * carry into the next year or month; years below 1900 count from 1900.
	 */
	private void compose(Evaluator t, Operand[] args, int first)
	{
		Operand r = args[first];
		double[] v = new double[3];
		// All three arguments must be numbers; on a failure r already holds the error.
		if (!CoreFunctions.numbers(t, args, first, 3, v))
			return;
		if (m_eFuncNum == eTime) {
			// Each part is truncated and summed as seconds, so minutes and seconds may exceed
			// their range: TIME(0, 90, 0) is 5400 s, 0.0625 of a day. Whole days drop out in the
			// modulo, and a negative total is error 6.
			double seconds = (long) v[0] * 3600.0 + (long) v[1] * 60.0 + (long) v[2];
			if (seconds < 0 || seconds > 32767.0 * 3600.0)
				CoreFunctions.result(r).setErrorCode((short) 6);
			else
				CoreFunctions.result(r).setNumber((seconds % 86400.0) / 86400.0);
			return;
		}
		long year = (long) v[0];
		long month = (long) v[1];
		long day = (long) v[2];
		// A year below 1900 is an offset from 1900, so 99 is read as 1900 + 99; a negative year
		// still ends below 1900 and gives error 6.
		if (year < 1900)
			year += 1900;
		// Months outside 1..12 carry into the year: month 14 adds one year and gives month 2,
		// month 0 gives month 12 of the year before.
		year += Math.floorDiv(month - 1, 12);
		month = Math.floorMod(month - 1, 12) + 1;
		DateTimeValue d = t.dateWork;
		if (year < 1900 || year > 9999) {
			CoreFunctions.result(r).setErrorCode((short) 6);
			return;
		}
		d.year = (short) year;
		d.month = (short) month;
		// The serial of the first of the month is computed, and day - 1 is added, so day 0 is the
		// last day of the month before and day 32 runs into the next month.
		d.day = 1;
		if (!d.computeSerial()) {
			CoreFunctions.result(r).setErrorCode((short) 6);
			return;
		}
		double serial = d.serial + day - 1 - dateBase(t);
		if (serial < 0 || serial >= 2958466.0 - dateBase(t))
			CoreFunctions.result(r).setErrorCode((short) 6);
		else
			CoreFunctions.result(r).setNumber(serial);
	}

	/**
	 * YEAR, MONTH, DAY, HOUR, MINUTE, SECOND and WEEKDAY(serial, kind) of a serial date; text is
	 * read as a date first.
	 */
	private void datePart(Evaluator t, Operand[] args, int first, int count)
	{
		Operand r = args[first];
		if (!CoreFunctions.resolve(t, r)) {
			CoreFunctions.result(r);
			return;
		}
		double serial;
		// Text is read as VALUE reads it, so a number in text also counts as a serial.
		if (r.isText()) {
			Double v = parseValue(t, r.getText());
			if (v == null) {
				CoreFunctions.result(r).setErrorCode((short) 3);
				return;
			}
			serial = v.doubleValue();
		} else {
			r.coerceNumber(t);
			serial = r.number;
		}
		// The range is checked on the serial in the book's own system; only then is dateBase
		// added, so DateTimeValue can split it in the 1900 system.
		if (serial < 0 || serial >= 2958466.0) {
			CoreFunctions.result(r).setErrorCode((short) 6);
			return;
		}
		serial += dateBase(t);
		switch (m_eFuncNum) {
		case eHour: case eMinute: case eSecond: {
			// The time fraction is rounded to whole seconds, and % 86400 folds one that rounds to
			// a full day back to 0. Example: 0.75 is 64800 s, so HOUR 18, MINUTE 0, SECOND 0.
			long s = Math.round((serial - Math.floor(serial)) * 86400.0) % 86400;
			long part = m_eFuncNum == eHour ? s / 3600 : m_eFuncNum == eMinute ? s / 60 % 60 : s % 60;
			CoreFunctions.result(r).setNumber(part);
			return;
		}
		case eWeekday: {
			double kind = CoreFunctions.optional(t, args, first, count, 1, 1);
			// sunday1 runs from 1 for Sunday to 7 for Saturday, with serial 1 a Sunday: (1 + 6) %
			// 7 + 1 = 1.
			int sunday1 = (int) ((Math.floor(serial) + 6) % 7) + 1;
			int k = (int) kind;
			int w;
			// Kinds 2 and 11 number Monday as 1, kind 3 Monday as 0, and 12 to 16 start at Tuesday
			// through Saturday. For Sunday, kind 2 gives 7, kind 3 gives 6 and kind 12 gives (1 +
			// 5 - 1 + 7) % 7 + 1 = 6.
			if (k == 1 || k == 17)
				w = sunday1;
			else if (k == 2 || k == 11)
				w = (sunday1 + 5) % 7 + 1;
			else if (k == 3)
				w = (sunday1 + 5) % 7;
			else if (k >= 12 && k <= 16)
				w = (sunday1 + 5 - (k - 11) + 7) % 7 + 1;
			else {
				CoreFunctions.result(r).setErrorCode((short) 6);
				return;
			}
			CoreFunctions.result(r).setNumber(w);
			return;
		}
		default:
			break;
		}
		// A serial below 1, a time alone, gives 1900, 1 and 0 without DateTimeValue, so DAY(0.5)
		// is 0.
		int year = 1900;
		int month = 1;
		int day = 0;
		if (serial >= 1.0) {
			DateTimeValue d = t.dateWork;
			// Only whole days are passed, with time 0.
			if (!d.setSerial(Math.floor(serial), 0)) {
				CoreFunctions.result(r).setErrorCode((short) 6);
				return;
			}
			year = d.year;
			month = d.month;
			day = d.day;
		}
		CoreFunctions.result(r).setNumber(m_eFuncNum == eYear ? year : m_eFuncNum == eMonth ? month : day);
	}

	/**
	 * DAYS360(start, end, european): the days between two dates in a year of twelve 30-day months.
	 */
	private static void days360(Evaluator t, Operand[] args, int first, int count)
	{
		Operand r = args[first];
		double[] v = new double[2];
		if (!CoreFunctions.numbers(t, args, first, 2, v))
			return;
		boolean european = false;
		if (count > 2) {
			Boolean b = CoreFunctions.bool(t, args[first + 2]);
			if (b == null) {
				CoreFunctions.result(r).setErrorCode(args[first + 2].getErrorCode());
				return;
			}
			european = b.booleanValue();
		}
		double base = dateBase(t);
		// Both dates are truncated to whole days and moved into the 1900 system in the evaluator's
		// scratch dateA and dateB. CouponUtil.dayCount then counts them with the european choice.
		if (!t.dateA.setSerial(Math.floor(v[0]) + base, 0) || !t.dateB.setSerial(Math.floor(v[1]) + base, 0)) {
			CoreFunctions.result(r).setErrorCode((short) 6);
			return;
		}
		CoreFunctions.result(r).setNumber(CouponUtil.dayCount(t.dateA, t.dateB, european));
	}

	// -------------------- annuities and depreciation --------------------

	/**
	 * The value at the end of nper periods of pv and of the payments pmt, at rate per period.
	 */
	static double futureValue(double rate, double nper, double pmt, double pv, boolean atStart)
	{
		// At rate 0 the value is just the sum: FV(0, 10, -100, 0) gives 1000.
		if (rate == 0.0)
			return -(pv + pmt * nper);
		// FV(0.1, 2, -100, 0) is -(-100 * (1.21 - 1) / 0.1) = 210. Paid at the start, each payment
		// earns one more period through the (1 + rate) factor, giving 231.
		double growth = Math.pow(1.0 + rate, nper);
		return -(pv * growth + pmt * (1.0 + (atStart ? rate : 0.0)) * (growth - 1.0) / rate);
	}

	private void annuity(Evaluator t, Operand[] args, int first, int count)
	{
		Operand r = args[first];
		double[] v = new double[7];
		// v holds up to seven numbers; arguments past count stay 0, so type defaults to end of
		// period and fv to 0.
		if (!CoreFunctions.numbers(t, args, first, count, v))
			return;
		// r is made a plain value first, so each case only sets a number or an error.
		CoreFunctions.result(r);
		switch (m_eFuncNum) {
		case ePV: {
			double rate = v[0], nper = v[1], pmt = v[2], fv = v[3];
			boolean atStart = v[4] != 0.0;
			// PV discounts by growth what FV would add up: PV(0.1, 2, -100, 0) = -(-100 * 0.21 /
			// 0.1) / 1.21 ≈ 173.55.
			if (rate == 0.0)
				CoreFunctions.setNumber(r, -(pmt * nper + fv));
			else {
				double growth = Math.pow(1.0 + rate, nper);
				CoreFunctions.setNumber(r, -(fv + pmt * (1.0 + (atStart ? rate : 0.0)) * (growth - 1.0) / rate) / growth);
			}
			break;
		}
		case eFV:
			CoreFunctions.setNumber(r, futureValue(v[0], v[1], v[2], v[3], v[4] != 0.0));
			break;
		case ePmt: {
			CellValue fv = new CellValue();
			fv.setNumber(v[3]);
			// PMT is left to CouponUtil.fillBond with fv as a CellValue; what it puts in r is the
			// result.
			CouponUtil.fillBond(r, v[0], v[1], v[2], fv, v[4] != 0.0);
			break;
		}
		case eNPer: {
			double rate = v[0], pmt = v[1], pv = v[2], fv = v[3];
			// adjusted is the payment as it counts at the end of a period, with one more period of
			// interest when paid at the start.
			double adjusted = pmt * (1.0 + (v[4] != 0.0 ? rate : 0.0));
			if (rate == 0.0) {
				if (pmt == 0.0)
					r.setErrorCode((short) 6);
				else
					CoreFunctions.setNumber(r, -(pv + fv) / pmt);
			} else {
				// Solves pv·g + adjusted·(g - 1)/rate + fv = 0 for g = (1 + rate)^n, taking n =
				// log(q)/log(1 + rate). NPER(0.1, -100, 0, 210) has q = -121 / -100 = 1.21, so n =
				// 2; a q that is not positive is error 6.
				double q = (adjusted - fv * rate) / (adjusted + pv * rate);
				if (q <= 0)
					r.setErrorCode((short) 6);
				else
					CoreFunctions.setNumber(r, Math.log(q) / Math.log(1.0 + rate));
			}
			break;
		}
		case eIPmt: case ePPmt: {
			double rate = v[0], per = v[1], nper = v[2], pv = v[3], fv = v[4];
			boolean atStart = v[5] != 0.0;
			if (per < 1 || per > nper) {
				r.setErrorCode((short) 6);
				break;
			}
			CellValue future = new CellValue();
			future.setNumber(fv);
			// The payment comes from fillBond as for PMT; an error from it stays in r and ends the
			// case.
			CouponUtil.fillBond(r, rate, nper, pv, future, atStart);
			if (r.isError())
				break;
			double pmt = r.number;
			double interest;
			// Paid in advance, the first payment falls before any interest accrues, so its
			// interest part is 0.
			if (atStart && per == 1)
				interest = 0.0;
			else {
				// The interest on the balance after per - 1 periods; paid in advance it is
				// discounted by one period.
				interest = futureValue(rate, per - 1, pmt, pv, atStart) * rate;
				if (atStart)
					interest /= 1.0 + rate;
			}
			// The interest is taken on the balance after per - 1 periods. At rate 0.1 and pv 1000,
			// the first end-of-period interest is futureValue(0.1, 0, pmt, 1000) * 0.1 = -1000 *
			// 0.1 = -100; PPMT is the payment less that.
			CoreFunctions.setNumber(r, m_eFuncNum == eIPmt ? interest : pmt - interest);
			break;
		}
		case eRate:
			rate(r, v, count);
			break;
		case eSLN:
			// A life of 0 gives error 2.
			if (v[2] == 0.0)
				r.setErrorCode((short) 2);
			else
				r.setNumber((v[0] - v[1]) / v[2]);
			break;
		case eSYD: {
			double cost = v[0], salvage = v[1], life = v[2], per = v[3];
			// The amount falls linearly by period: cost 1000, salvage 100, life 3, period 1 gives
			// 900 * 3 * 2 / 12 = 450.
			if (life <= 0 || per <= 0 || per > life || salvage < 0)
				r.setErrorCode((short) 6);
			else
				r.setNumber((cost - salvage) * (life - per + 1.0) * 2.0 / (life * (life + 1.0)));
			break;
		}
		case eDB:
			db(r, v, count);
			break;
		case eDDB: {
			double cost = v[0], salvage = v[1], life = v[2], per = v[3];
			// The factor defaults to 2 when absent.
			double factor = count > 4 ? v[4] : 2.0;
			if (cost < 0 || salvage < 0 || life <= 0 || per <= 0 || factor <= 0 || per > life) {
				r.setErrorCode((short) 6);
				break;
			}
			CoreFunctions.setNumber(r, ddb(cost, salvage, life, per, factor));
			break;
		}
		case eVDB:
			vdb(r, v, count);
			break;
		default:
			break;
		}
	}

	/**
	 * RATE(nper, pmt, pv, fv, type, guess): the rate per period, found by Newton's method from
	 * guess (0.1 by default); error 6 (#NUM!) when it does not converge.
	 */
	private static void rate(Operand r, double[] v, int count)
	{
		// Newton's method on f = pv·g + pmt·(1 + rate·type)·(g - 1)/rate + fv, with g = (1 +
		// rate)^nper and df its derivative. Near rate 0 the limit forms of f and df are used, so
		// no tiny rate is divided by.
		double nper = v[0], pmt = v[1], pv = v[2], fv = v[3];
		double type = v[4] != 0.0 ? 1.0 : 0.0;
		double rate = count > 5 ? v[5] : 0.1;
		for (int i = 0; i < 100; i++) {
			double f;
			double df;
			if (Math.abs(rate) < 1e-12) {
				f = pv + pmt * nper + fv;
				df = pv * nper + pmt * (nper * (nper - 1.0) / 2.0 + type * nper);
			} else {
				double growth = Math.pow(1.0 + rate, nper);
				double dGrowth = nper * Math.pow(1.0 + rate, nper - 1.0);
				double annuity = (growth - 1.0) / rate;
				double dAnnuity = (dGrowth * rate - (growth - 1.0)) / (rate * rate);
				f = pv * growth + pmt * (1.0 + rate * type) * annuity + fv;
				df = pv * dGrowth + pmt * (type * annuity + (1.0 + rate * type) * dAnnuity);
			}
			// A flat or undefined slope, or a step to -1 or below, ends the search with error 6.
			if (df == 0.0 || Double.isNaN(df))
				break;
			double next = rate - f / df;
			if (Double.isNaN(next) || Double.isInfinite(next) || next <= -1.0)
				break;
			// The search converges when a step moves less than 1e-10, within 100 steps.
			if (Math.abs(next - rate) < 1e-10) {
				r.setNumber(next);
				return;
			}
			rate = next;
		}
		r.setErrorCode((short) 6);
	}

	/**
	 * The double-declining depreciation of period per (from 1): the book value falls by factor /
	 * life each period and does not fall below salvage.
	 */
	static double ddb(double cost, double salvage, double life, double per, double factor)
	{
		// rate is capped at 1, where the whole cost goes in the first period. Example: cost 1000,
		// salvage 100, life 5, per 1 gives rate 0.4, before 1000, after 600, so 400. At per 5,
		// after (77.76) is below salvage, so 129.6 - 100 = 29.6.
		double rate = Math.min(factor / life, 1.0);
		double before = rate >= 1.0 ? (per <= 1.0 ? cost : 0.0) : cost * Math.pow(1.0 - rate, per - 1.0);
		double after = cost * Math.pow(1.0 - rate, per);
		double dep = after < salvage ? before - salvage : before - after;
		return Math.max(dep, 0.0);
	}

	/**
	 * DB(cost, salvage, life, period, months): fixed-declining depreciation at the rate
	 * 1 - (salvage / cost)^(1 / life), rounded to three places; the first year counts months / 12
	 * of a year and the year after the last the rest.
	 */
	private static void db(Operand r, double[] v, int count)
	{
		double cost = v[0], salvage = v[1], life = v[2], per = v[3];
		double months = count > 4 ? v[4] : 12.0;
		if (cost < 0 || salvage < 0 || life <= 0 || per <= 0 || months < 1 || months > 12
				|| per > life + (months < 12 ? 1 : 0)) {
			r.setErrorCode((short) 6);
			return;
		}
		// A cost of 0 gives 0 before salvage / cost would divide by it.
		if (cost == 0.0) {
			r.setNumber(0.0);
			return;
		}
		// Example: cost 1000, salvage 100, life 3 gives 1 - 0.1^(1/3) = 0.5358, rounded to 0.536.
		double rate = Math.round((1.0 - Math.pow(salvage / cost, 1.0 / life)) * 1000.0) / 1000.0;
		// Period 1 covers months / 12 of a year, each later period applies rate to what is left of
		// cost, and period life + 1 takes only the last 12 - months. With months 12, period 1 is
		// 536 and period 2 is 464 * 0.536 = 248.70.
		double total = cost * rate * months / 12.0;
		double dep = total;
		int p = (int) per;
		for (int i = 2; i <= p; i++) {
			dep = (cost - total) * rate;
			if (i == (int) life + 1)
				dep = (cost - total) * rate * (12.0 - months) / 12.0;
			total += dep;
		}
		CoreFunctions.setNumber(r, dep);
	}

	/**
	 * VDB(cost, salvage, life, start, end, factor, no switch): the declining-balance depreciation
	 * from start to end, switching to straight-line when that is larger unless no switch is set.
	 * Periods are prorated where start or end fall within one.
	 */
	private static void vdb(Operand r, double[] v, int count)
	{
		double cost = v[0], salvage = v[1], life = v[2], start = v[3], end = v[4];
		double factor = count > 5 ? v[5] : 2.0;
		boolean noSwitch = count > 6 && v[6] != 0.0;
		if (cost < 0 || salvage < 0 || life <= 0 || start < 0 || end < start || end > life || factor <= 0) {
			r.setErrorCode((short) 6);
			return;
		}
		// Period i covers (i - 1, i]. Its amount is book * factor / life, held to book - salvage.
		// Once straight-line gives more, and switching is allowed, the amount becomes what is left
		// above salvage spread over the remaining life, and it stays straight-line.
		double book = cost;
		double sum = 0.0;
		boolean straight = false;
		int periods = (int) Math.ceil(life);
		for (int i = 1; i <= periods; i++) {
			double dep;
			double declining = Math.min(book * factor / life, Math.max(book - salvage, 0.0));
			double remaining = life - (i - 1);
			double line = remaining > 0 ? Math.max(book - salvage, 0.0) / remaining : 0.0;
			if (!noSwitch && (straight || line > declining)) {
				straight = true;
				dep = line;
			} else
				dep = declining;
			// Only the part of period i inside start..end counts, so a start of 0.5 takes half of
			// the first period's amount. VDB(1000, 100, 5, 0, 1) takes 400 from period 1.
			double overlap = Math.min(end, i) - Math.max(start, i - 1);
			if (overlap > 0)
				sum += dep * Math.min(overlap, 1.0);
			// The book falls by the whole amount even when only part of it counts toward the sum.
			book -= dep;
			// The loop stops at the period that holds end.
			if (i >= end)
				break;
		}
		CoreFunctions.setNumber(r, sum);
	}

	/**
	 * NPV(rate, values...), IRR(values, guess) and MIRR(values, finance rate, reinvest rate) over
	 * the numbers of the cash flow arguments.
	 */
	private void cashFlows(Evaluator t, Operand[] args, int first, int count)
	{
		Operand r = args[first];
		switch (m_eFuncNum) {
		case eNPV: {
			if (!CoreFunctions.number(t, r)) {
				CoreFunctions.result(r);
				return;
			}
			double rate = r.number;
			// A rate of -1 makes 1 + rate zero, so it is error 2.
			if (rate == -1.0) {
				CoreFunctions.result(r).setErrorCode((short) 2);
				return;
			}
			// The flows after the rate are evaluated by t.engine.cellMerger with the rate; any
			// argument left holding an error then replaces the sum with that error.
			double sum = t.engine.cellMerger.evaluate(t, args, first + 1, count - 1, rate);
			for (int i = 1; i < count; i++)
				if (args[first + i].isError()) {
					CoreFunctions.result(r).setErrorCode(args[first + i].getErrorCode());
					return;
				}
			CoreFunctions.setNumber(CoreFunctions.result(r), sum);
			return;
		}
		case eIRR: {
			double guess = CoreFunctions.optional(t, args, first, count, 1, 0.1);
			if (Double.isNaN(guess)) {
				CoreFunctions.result(r).setErrorCode(args[first + 1].getErrorCode());
				return;
			}
			// The flows argument is saved in flows because each walk leaves its result in r; r is
			// restored from it before every step.
			Operand flows = new Operand(t, null);
			flows.copyFrom(r);
			double rate = guess;
			for (int i = 0; i < 50; i++) {
				WeightedMomentAccumulator m = new WeightedMomentAccumulator();
				// Each step walks the flows with decay 1 + rate and moves rate by -weightedSum /
				// weightedVar. It stops when the change is below 1e-10; no convergence within 50
				// steps is error 6.
				m.decay = 1.0 + rate;
				m.weight = 1.0;
				r.copyFrom(flows);
				t.walkValues(m, 1, first);
				if (r.isError()) {
					CoreFunctions.result(r);
					return;
				}
				if (m.weightedVar == 0.0 || Double.isNaN(m.weightedVar))
					break;
				double next = rate - m.weightedSum / m.weightedVar;
				if (Double.isNaN(next) || Double.isInfinite(next) || next <= -1.0)
					break;
				if (Math.abs(next - rate) < 1e-10) {
					CoreFunctions.result(r).setNumber(next);
					return;
				}
				rate = next;
			}
			CoreFunctions.result(r).setErrorCode((short) 6);
			return;
		}
		default: {
			double[] rates = new double[2];
			// The finance rate and the reinvest rate are read as numbers; either failing puts its
			// error in the result.
			for (int i = 0; i < 2; i++) {
				Operand o = args[first + 1 + i];
				if (!CoreFunctions.number(t, o)) {
					CoreFunctions.result(r).setErrorCode(o.getErrorCode());
					return;
				}
				rates[i] = o.number;
			}
			// The engine's dirtyTracker object is shared: each MIRR sets its rate to 1 + finance
			// and its base to 1 + reinvest before walking the flows.
			SignedPresentValueFunc pv = t.engine.dirtyTracker;
			pv.rate = 1.0 + rates[0];
			pv.base = 1.0 + rates[1];
			t.walkValues(pv, 1, first);
			if (r.isError()) {
				CoreFunctions.result(r);
				return;
			}
			CoreFunctions.result(r);
			// Without both positive and negative flows, or with fewer than two values, the result
			// is error 2. Otherwise it is (positiveSum · base^count / (negativeSum · rate))^(1 /
			// (count - 1)) - 1.
			if (pv.positiveSum == 0.0 || pv.negativeSum == 0.0 || pv.count < 2)
				r.setErrorCode((short) 2);
			else
				CoreFunctions.setNumber(r, Math.pow(pv.positiveSum * Math.pow(pv.base, pv.count)
						/ (pv.negativeSum * pv.rate), 1.0 / (pv.count - 1)) - 1.0);
			return;
		}
		}
	}
}
