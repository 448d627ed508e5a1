/*
 * Holds one spreadsheet value as a type tag plus a double and a text buffer. Booleans and error
 * codes live in the double. Setters retag the value in place. resolve, coerceNumber and the
 * evaluate methods turn text into a number, boolean, error or date serial through parseNumber,
 * using the reader and symbols that a FormatEnv supplies. compareWith gives one order across all
 * types. Static helpers map error codes between their internal numbers and their binary file
 * codes, and encodeRk packs numbers into the compact RK integer form.
 */
package com.selnotia.util;

import com.selnotia.binary.ByteConverter;
import com.selnotia.math.MathUtil;

/**
 * Callers read and write the public fields directly, so each setter keeps type, number and text
 * consistent by hand.
 */
public class CellValue extends BaseObject {
	public byte type; // 0 empty, 1 number, 2 text, 3 boolean, 4 error
	/**
	 * Holds the number of a numeric value, 1.0 or 0.0 for a boolean, and the error code for an
	 * error.
	 */
	public double number;
	/**
	 * Used only while type is 2. The setters for the other types leave it in place, so a later
	 * text setter can reuse the buffer.
	 */
	public TextBuffer text;

	public Mutable newInstance(CopyInfo pf) {
	return new CellValue(this, pf);
	}

    /**
     * An empty value appends nothing. A boolean is written as the engine's TRUE/FALSE text unless
     * isBoolText asks for "1"/"0".
     */
    public void appendTo(TextBuffer out, FormatEnv book, FormatSymbols fb) {
        switch (type) {
        case 2:  out.assign(text); break;
        case 1:  book.formatNumber(number, out, fb.decimalSeparator); break;
        case 3:
            boolean bool = number != 0.0;
            if (!isBoolText())
                out.appendBoolean(bool, book);
            else
                out.append(bool ? "1" : "0");
            break;
        case 4:  out.append(errorConst((short)number, book, fb.localeFlags)); break;
        }
    }


    // Error codes: 1 #NULL!, 2 #DIV/0!, 3 #VALUE!, 4 #REF!, 5 #NAME?, 6 #NUM!, 7 #N/A, 8 #REF!
    public static CellFormat errorConst(short ec, FormatEnv book, int formatFlags) {
        // Any code outside 1, 2 and 4 to 8, including 3 itself, falls through to #VALUE!. Codes 4
        // and 8 share the #REF! text.
        NonSpacingCharRanges cm = NonSpacingCharRanges.getInstance(book, formatFlags);
        switch (ec) {
        case 1: return new CellFormat(cm, "#NULL!");
        case 2: return new CellFormat(cm, "#DIV/0!");
        case 4: return new CellFormat(cm, "#REF!");
        case 5: return new CellFormat(cm, "#NAME?");
        case 6: return new CellFormat(cm, "#NUM!");
        case 7: return new CellFormat(cm, "#N/A");
        case 8: return new CellFormat(cm, "#REF!");
        }
        return new CellFormat(cm, "#VALUE!");
    }


    /**
     * Uses the format flags that place currently has.
     */
    public static CellFormat errorConstAt(short ec, FormatEnv place) {
        return errorConst(ec, place, place.currentFormat());
    }


    /**
     * Changes this value in place. A boolean or empty value only has its tag changed, so it keeps
     * 1.0/0.0 or 0 as its number. Text is parsed into this value itself, so text that reads as
     * TRUE or as an error is kept and the method still returns true.
     */
    public boolean resolve(FormatEnv book) {
        if (isNumber())
            return true;
        if (isBool() || isEmpty()) {
            type = 1;
            return true;
        }
        if (isText() && evaluateText(book, text, null))
            return true;
        if (!isError())
            setErrorCode((short)3);
        return false;
    }

    /**
     * Turns the value into a number: booleans and empty values count as numbers, text must read
     * as a number as a typed entry reads in the context (evaluateText): a number, a percentage, a
     * currency amount, a date or a time; without a context no text reads as one. Anything else
     * becomes error 3 (#VALUE!) unless it is an error already.
     */
    public boolean coerceNumber(EngineContext context) {
        if (isNumber())
            return true;
        if (isBool() || isEmpty()) {
            type = 1;
            return true;
        }
        if (isText() && context != null) {
            // Parses into a separate value so that failed text keeps its text until it is turned
            // into #VALUE!. Text that reads as a boolean or error is not taken as a number.
            CellValue read = new CellValue();
            if (read.evaluateText(FormatEnv.of(context), text, null) && read.isNumber()) {
                setNumber(read.number);
                return true;
            }
        }
        if (!isError())
            setErrorCode((short)3);
        return false;
    }


    public void clear() {
        text = null;
        number = 0.0;
        type = 0;
    }


    public int compare(Const that) {
        // Passes no environment, lets empty values sort as zero and ignores case.
        return compareValues((FormatEnv)null, (CellValue)that);
    }


    public int compare(Const that, CollateInfo ci) {
        // With collation info, empty values sort after all others and ci decides case.
        return (ci == null) ? compare(that) : compareWith(ci.env, (CellValue)that, true, ci.ignoreCase);
    }


    public int compareNoEmpty(CellValue that) {
        return compareWith((FormatEnv)null, that, false, true);
    }


    public int compareValues(FormatEnv book, CellValue that) {
        return compareWith(book, that, false, true);
    }

    /**
     * Text pairs are compared from position k on. Any other pair is compared in full only at k 0
     * and counts as equal at every other k.
     */
    public int compareAt(int k, FormatEnv env, CellValue other, boolean treatEmptyAsMax, boolean ignoreCase) {
        if (isText() && other.isText())
            return text.compareFrom(k, env, other.text, ignoreCase);
        else if (k == 0)
            return compareWith(env, other, treatEmptyAsMax, ignoreCase);
        return 0;
    }


    /**
     * Example: 5 against empty gives 1, since empty counts as 0, but gives -1 with
     * treatEmptyAsMax. Mixed types without a rule of their own fall back to the tag order empty,
     * number, text, boolean, error, so 7 is less than "a".
     */
    public int compareWith(FormatEnv book, CellValue that, boolean treatEmptyAsMax, boolean ignoreCase) {
        if (isNumber()) {
            if (that.isNumber())
                return MathUtil.compare(number, that.number);
            if (that.isEmpty())
                return treatEmptyAsMax ? -1 : MathUtil.compare(number, 0.0);

        } else if (that.isNumber()) {
            if (isEmpty())
                return treatEmptyAsMax ? 1 : MathUtil.compare(0.0, that.number);

        } else if (isText()) {
            if (that.isText())
                return text.compareTo(book, that.text, ignoreCase);
            if (that.isEmpty())
                return treatEmptyAsMax ? -1 : (text.length <= 0 ? 0 : 1);

        } else if (that.isText()) {
            if (isEmpty())
                return treatEmptyAsMax ? 1 : (that.text.length <= 0 ? 0 : -1);

        } else {
            // Booleans order false before true, and errors order by code.
            if (((isBool() && that.isBool()) || (isError() && that.isError()))) {
                if (number < that.number) return -1;
                return (number <= that.number) ? 0 : 1;
            }
            // Only boolean and error values reach this point against an empty value.
            // treatEmptyAsMax puts the empty value last; otherwise the tag order puts it first.
            if (treatEmptyAsMax) {
                if (isEmpty()) return that.isEmpty() ? 0 : 1;
                if (that.isEmpty()) return -1;
            }
        }
        if (type < that.type) return -1;
        return type <= that.type ? 0 : +1;
    }


    public boolean equalsValue(CellValue that) {
        // Non-text values of the same type are equal when their numbers match. Two empty values
        // compare by their numbers.
        if (type != that.type) return false;
        return isText() ? text.equalsContent(that.text) : number == that.number;
    }

    public boolean sameAs(CellValue that) {
        return equalsValue(that);
    }

    public int compareNumber(CellValue that) {
        return MathUtil.compare(number, that.number);
    }


    /**
     * A text source copies into the existing buffer when there is one, so the two values do not
     * share a buffer. A non-text source copies only the number and leaves this value's old buffer
     * in place.
     */
    public final void assignFrom(CellValue that) {
        type = that.type;
        if (type != 2)
            number = that.number;
        else if (text != null)
            text.copyFrom(that.text);
        else text = new TextBuffer(that.text);
    }

    public void assign(CellValue that) {
        assignFrom(that);
    }

    public void setFrom(CellValue that) {
        assignFrom(that);
    }

    public void copyValue(CellValue that) {
        assignFrom(that);
    }


    public void copy(Const m1, CopyInfo pf) {
        CellValue that = (CellValue)m1;
        // Unlike assignFrom, drops the buffer for non-text values and always copies the number.
        text   = (type = that.type) != 2 ? null : (TextBuffer)CopyUtil.copyOf(that.text, pf);
        number = that.number;
        super.copy(m1, pf);
    }


    /**
     * Binary codes 0, 7, 15, 23, 29 and 36 map to 1 to 6. Every other code, 42 included, maps to 7
     * (#N/A).
     */
    public static short toFormatCode(int biffCode) {
        short ec;
        switch (biffCode) {
        case 0:  ec = 1; break;
        case 7:  ec = 2; break;
        case 15: ec = 3; break;
        case 23: ec = 4; break;
        case 29: ec = 5; break;
        case 36: ec = 6; break;
        default: ec = 7; break;
        }
        return ec;
    }


    /**
     * Inverse of toFormatCode for codes 1 to 6. Codes 7, 8 and any other give 42. So 8 comes back
     * as 7, while 4 round-trips as 23 and then 4.
     */
    public static short fromFormatCode(short errorCode) {
        int biffCode;
        switch (errorCode) {
        case 1:  biffCode = 0;  break;
        case 2:  biffCode = 7;  break;
        case 3:  biffCode = 15; break;
        case 4:  biffCode = 23; break;
        case 5:  biffCode = 29; break;
        case 6:  biffCode = 36; break;
        default: biffCode = 42; break;
        }
        return (short)biffCode;
    }

    public static short typeToFormat(short errorCode) {
        return fromFormatCode(errorCode);
    }


    public double toDouble(FormatEnv env) {
        // Works on the environment's scratch value, overwriting it, so this value keeps its type.
        // A value that does not resolve gives 0.0.
        CellValue temp = env.scratch;
        temp.assignFrom(this);
        return temp.resolve(env) ? temp.number : 0.0;
    }

    public void writeBytes(byte[] buf, int offset) {
        // Writes the raw number field whatever the type, so a boolean writes 1.0/0.0 and an error
        // writes its code.
        ByteConverter.putDouble(number, buf, offset);
    }


    public TextBuffer getText(FormatEnv env) {
        // A non-text value that still holds a buffer from earlier text has that buffer rewritten
        // with its formatted text, while its type stays.
        TextBuffer s = text;
        if (s == null) s = new TextBuffer();
        if (!isText()) writeText(s, env);
        return s;
    }

    public short getErrorCode() {
        return (short)number;
    }

    public boolean parseFrom(FormatReader cu1) {
        // Tries the codes in order, so #REF! matches as 4 before 8. The loop stops at the first
        // match.
        for (short ec = 1; ec < 9; ++ec)
            if (cu1.matchFormat(errorConstFor(ec, (NonSpacingCharRanges)cu1.classifier, cu1.classifier.formatFlags))) {
                setErrorCode(ec);
                return true;
            }
        return false;
    }


    private static CellFormat errorConstFor(short ec, NonSpacingCharRanges cm, int formatFlags) {
        switch (ec) {
        case 1: return new CellFormat(cm, "#NULL!");
        case 2: return new CellFormat(cm, "#DIV/0!");
        case 4: return new CellFormat(cm, "#REF!");
        case 5: return new CellFormat(cm, "#NAME?");
        case 6: return new CellFormat(cm, "#NUM!");
        case 7: return new CellFormat(cm, "#N/A");
        case 8: return new CellFormat(cm, "#REF!");
        }
        return new CellFormat(cm, "#VALUE!");
    }

    public short getFormatCode() {
        // Reads only meaningful for an error value: the binary code of the error number.
        return fromFormatCode((short)number);
    }


    /**
     * A shared formula formatter takes precedence; otherwise dest must be a TextBuffer.
     */
    public boolean writeTo(TextBuffer dest, FormatEnv book) {
        // This class has no shared formatter, so the plain text path always runs here.
        ValueFormatter sharedFormula = getSharedFormula();
        if (sharedFormula != null)
            return sharedFormula.formatTo(book, this, dest);

        writeText(dest, book);
        return true;
    }

    /**
     * Appends the value as formula text: a number as the engine writes it, with the decimal
     * separator of the locale of settings when it has one, a boolean as the engine's TRUE or FALSE
     * text, an error by its name and text as it is; an empty value appends nothing.
     */
    public void format(TextBuffer out, EngineContext ctx, FormatSettings settings) {
        switch (type) {
        case 1:
            // Without a locale in settings, ctx.limits is passed in place of a separator.
            ctx.writeNumber(number, out, settings != null && settings.locale != null
                    ? settings.locale.decimalSeparator : ctx.limits);
            break;
        case 2:
            out.append(text.toString());
            break;
        case 3:
            out.appendBoolean(number != 0.0, ctx);
            break;
        case 4:
            // Same code-to-text mapping as errorConst, but as plain strings that need no character
            // classifier.
            switch ((short) number) {
            case 1: out.append("#NULL!"); break;
            case 2: out.append("#DIV/0!"); break;
            case 4: case 8: out.append("#REF!"); break;
            case 5: out.append("#NAME?"); break;
            case 6: out.append("#NUM!"); break;
            case 7: out.append("#N/A"); break;
            default: out.append("#VALUE!"); break;
            }
            break;
        }
    }

    /**
     * Appends the value as format(out, ctx, settings) does, in the engine context of the format
     * context of formats.
     */
    public void format(TextBuffer out, NumberFormatList formats) {
        format(out, formats.getContext().getEngine(), null);
    }

    public boolean isTrue(FormatEnv env) {
        if (type == 3 || type == 1)
            return number != 0.0;
        return toDouble(env) != 0.0;
    }

    /**
     * Numbers and booleans other than 0 are true; any other value is false.
     */
    public boolean isTrue() {
        return (type == 3 || type == 1) && number != 0.0;
    }

    public boolean getBoolean() {
        return number != 0.0;
    }

    public boolean booleanValue() {
        return getBoolean();
    }

    public boolean getBool() {
        return getBoolean();
    }


    public final boolean isNonZero() {
        return number != 0.0;
    }


    public double toNumber(FormatEnv env) {
        return isNumber() ? number : toDouble(env);
    }


    public final double getNumber() {
        return number;
    }

    public double getValue() {
        return number;
    }

    public double getDouble() {
        return number;
    }

    public double doubleValue() {
        return number;
    }

    // -- RK rep functions --
    public boolean encodeRk(int[] out) {
        if (isNumber()) {
            long bits = Double.doubleToLongBits(number);
            // The int cast truncates the number toward zero and is used only in the integer form
            // below.
            int v = (int)number;
            // When the low 34 bits are zero, the top 30 bits of the double carry the value and
            // both flag bits come out 0. Example: 5.0 is 0x4014000000000000, which gives
            // 0x40140000.
            if ((bits & 0x3FFFFFFFFL) == 0) {       // Low 34 bits of the double are zero
                out[0] = (int)(bits >>> 32);
                return true;
            }
            // Integer form: the value is shifted left two places and flag bit 0x02 marks it as an
            // integer. For 123456789 this gives 493827158, and shifting back right gives
            // 123456789, so the value is taken.
            v = (v & 0x80000000) | (v << 2) | 0x02;
            // Fails for fractions and for integers that need more than 30 bits. Example: 0.1
            // truncates to 0, and 2 >> 2 is 0, not 0.1, so false is returned.
            if ((v >> 2) == number) {               // Check for signed 30-bit formats
                out[0] = v;
                return true;
            }
        }
        return false;
    }
    // -- RK rep methods end --

    public void writeText(TextBuffer dest, FormatEnv book) {
        // Clears dest first, so the result replaces its content.
        dest.clear();
        appendTo(dest, book, book.symbols());
    }


    public final short getType() {
        return (short)type;
    }

    public short valueType() {
        return getType();
    }

    public short typeCode() {
        return getType();
    }

    public short getValueKind() {
        return getType();
    }

    public ValueFormatter getSharedFormula() {
        return null;
    }

    /**
     * The number format the value is shown in: null for a bare value, which carries none; a cell
     * of a sheet gives the number format of its style.
     */
    public NumberFormatCode getNumberFormat() {
        return null;
    }

    public boolean isBoolText() {
        return false;
    }


    // -- Getters --
    public final boolean isEmpty() {
        return type == 0;
    }

    public final boolean hasValue() {
        return type != 0;
    }

    public final boolean isError() {
        return type == 4;
    }

    public boolean isErrorValue() {
        return isError();
    }

    public final boolean isBool() {
        return type == 3;
    }

    public boolean isBoolean() {
        return isBool();
    }

    public boolean isLogical() {
        return isBool();
    }

    public final boolean isErrorNA() {
        return isError() && (short)number == 7;
    }

    public boolean isNotAvailable() {
        return isErrorNA();
    }

    public final boolean isNegative() {
        return number < 0.0;
    }

    public final boolean isNumber() {
        return type == 1;
    }

    public boolean isNumeric() {
        return isNumber();
    }

    public final boolean isText() {
        return type == 2;
    }

    public boolean isString() {
        return isText();
    }

    public final boolean isTruthy(FormatEnv book, boolean emptyBlankCharsAsTrue) {
        if (type == 3 || type == 1)
            return number != 0.0;
        // Only text equal to the environment's TRUE text, ignoring case, counts. Empty and error
        // values are false.
        return type == 2 && text.compareTo(book, book.trueValue, true) == 0;
    }

    public final boolean isZero() {
        return number == 0.0;
    }
    // -- Getters end --


    // -- Setters --
    public TextBuffer initText(int capacity) {
        // Reuses the existing buffer when there is one.
        if (text == null) text = new TextBuffer(capacity);
        else text.clear();
        type = 2;
        return text;
    }

    public TextBuffer allocString(int capacity) {
        return initText(capacity);
    }

    public void setText(TextBuffer dest) {
        // Keeps the given buffer itself, so later changes to dest show in this value.
        // setTextBuffer copies instead.
        text = dest;
        type = 2;
    }

    public void clearValue() {
        text = null;
        number = 0.0;
        type = 0;
    }

    public void setEmpty() {
        clearValue();
    }

    public void reset() {
        clearValue();
    }

    public void setErrorCode(short ec) {
        // The code stays in number, so getErrorCode and compareWith read it from there.
        number = ec;
        type = 4;
    }

    public void setError(short ec) {
        setErrorCode(ec);
    }

    public void setErrorInt(int ec) {
        number = ec;
        type = 4;
    }

    public void setErrorRaw(int ec) {
        setErrorInt(ec);
    }

    public void setErrorFromCode(int biffCode) {
        setErrorCode(toFormatCode(biffCode));
    }

    public void setFormatIndex(int biffCode) {
        setErrorFromCode(biffCode);
    }

    /**
     * Takes the value of the default; a null default leaves the value as it is.
     */
    public void setDefault(CellValue defaultValue) {
        if (defaultValue != null) assign(defaultValue);
    }

    public void setString(String value) {
        if (text == null) text = new TextBuffer(value);
        else text.setString(value);
        type = 2;
    }

    public void putString(String value) {
        setString(value);
    }

    public void setText(String value) {
        setString(value);
    }


    public void setType(short val) {
        type = (byte)val;
    }

    public void setIntNumber(int value) {
        number = value;
        type = 1;
    }

    public void setInt(int value) {
        setIntNumber(value);
    }

    public void setTextToken(FormatReader cu1) {
        // An existing buffer gets the token appended to what it already holds.
        if (text == null) text = new TextBuffer(cu1.chars, cu1.pos, cu1.tokenLength());
        else text.appendRange(cu1.chars, cu1.pos, cu1.tokenLength());
        type = 2;
    }


    public void setBool(boolean bool) {
        number = bool ? 1.0 : 0.0;
        type = 3;
    }

    public void putBoolean(boolean bool) {
        setBool(bool);
    }

    public void setBoolean(boolean bool) {
        setBool(bool);
    }


    public void setNumber(double value) {
        number = value;
        type = 1;
    }

    public void putNumber(double value) {
        setNumber(value);
    }

    public void setValue(double value) {
        setNumber(value);
    }

    public void setDouble(double value) {
        setNumber(value);
    }


    public void setChar(char value) {
        if (text == null) text = new TextBuffer(value);
        else { text.clear(); text.append(value); }
        type = 2;
    }


    public void setTextBuffer(TextBuffer text1) {
        if (text == null) text = new TextBuffer(text1);
        else text.copyFrom(text1);
        type = 2;
    }

    public void setTextCopy(TextBuffer text1) {
        setTextBuffer(text1);
    }


    public void setRaw(byte aType, TextBuffer newText, double newNumber) {
        // Sets the fields exactly as given, without checking that they agree.
        type = aType;
        text = newText;
        number = newNumber;
    }


    public void setTextSafe(String value) {
        // Only a call that may allocate is guarded. Any Throwable during it turns the value into
        // error 7 (#N/A).
        if (text == null || text.length < value.length())
            try {
                setString(value);
                type = 2;
            }
            catch (Throwable ignored) {
                setErrorCode((short)7);
            }
        else {
            text.setString(value);
            type = 2;
        }
    }

    public void setNumberZero() {
        number = 0.0;
        type = 1;
    }

    public void setZero() {
        setNumberZero();
    }
    // -- Setters end --


    // -- Evaluation methods --

    public boolean evaluateString(FormatEnv book, String text, short[] formats) {
        // Each evaluate method gets a reader from the book, parses, then hands the reader back to
        // the book.
        FormatReader cm = book.tokenize(text);
        boolean ok = parseNumber(book, cm, formats);
        book.release(cm);
        return ok;
    }

    public boolean parse(FormatEnv book, String text, short[] formats) {
        return evaluateString(book, text, formats);
    }


    public boolean evaluateToken(FormatEnv book, FormatReader model, short[] formats) {
        // Parses a duplicate, so the caller's reader keeps its position.
        FormatReader cm = book.duplicate(model);
        boolean ok = parseNumber(book, cm, formats);
        book.release(cm);
        return ok;
    }


    public boolean evaluateText(FormatEnv book, TextBuffer text, short[] formats) {
        FormatReader cm = book.tokenize(text);
        boolean ok = parseNumber(book, cm, formats);
        book.release(cm);
        return ok;
    }

    public static final CellValue EMPTY;
    static {
        // EMPTY is a numeric zero (type 1), not an empty-typed value.
        EMPTY = new CellValue();
        EMPTY.setNumberZero();
    }

    public CellValue() {
        // no other construction performed
    }


    protected CellValue(CellValue that, CopyInfo pf) {
        super(that, pf);
    }


    public CellValue(byte t, double n) {
        setRaw(t, null, n);
    }


    /**
     * Tries the readings in order: a signed number with optional symbol, percent and parentheses,
     * then TRUE/FALSE, then an error constant, then a mixed fraction, then a date or time. On
     * success this value is set, and formats[0] is written only for a nonzero format code.
     */
    private boolean parseNumber(FormatEnv book, FormatReader cu1, short[] formats) {
        FormatSymbols exfs = book.symbols();
        CharClassifier cm = cu1.classifier;
        short decimalCode = exfs.decimalSeparator.code;
        short groupCode = exfs.groupSeparator.code;
        int formatCode = 0;

        // mark is where each later reading restarts from. A token of 0 marks the end of the input.
        int mark = cu1.pos;
        cu1.advance();

        int start = cu1.pos;
        short leadChar = cu1.tokens[cu1.pos++];
        short sign = 0;
        // '(' acts as a minus sign but must be closed by ')' before the end.
        if (leadChar == '+' || leadChar == '-' || leadChar == '(') {
            sign = leadChar;
            cu1.advance();
            start = cu1.pos;
            leadChar = cu1.tokens[cu1.pos++];
        }
        // A symbol before the digits sets format 6 and may be followed by a sign.
        if ((leadChar > '9' || leadChar < '0') && cu1.matchChar(exfs.exponentSymbol, -1)) {
            formatCode = 6;
            cu1.advance();

            leadChar = cu1.tokens[cu1.pos++];
            if (sign == 0 && (leadChar == '+' || leadChar == '-' || leadChar == '(')) {
                sign = leadChar;
                cu1.advance();
                leadChar = cu1.tokens[cu1.pos++];
            }
        }
        // Steps back onto the lead character so scanNumber starts with it.
        cu1.pos--;
        if (cu1.scanNumber(groupCode, decimalCode, true)) {
            if (sign == '-' || sign == '(')
                cu1.value = -cu1.value;

            if (cu1.exponentFlag)
                formatCode = 11;

            cu1.advance();
            leadChar = cu1.tokens[cu1.pos++];
            // "(12" with no closing parenthesis fails here.
            if (sign == '(' && leadChar == 0) return false; // confused -- exit
            if (leadChar != 0) {
                if (sign == '(' && leadChar == ')') {
                    cu1.advance();
                    leadChar = cu1.tokens[cu1.pos++];
                    sign = 0;
                }
                // Example: "50%" reads 50, stores 0.5 and gets format 9, or 10 with the currency
                // flag. A percent after a symbol fails.
                if (leadChar == '%') {
                    if (formatCode != 0) return false;
                    formatCode = cu1.currencyFlag ? 10 : 9;
                    cu1.advance();
                    leadChar = cu1.tokens[cu1.pos++];
                    cu1.value /= 100.0;
                }
                else if (cu1.matchChar(exfs.exponentSymbol, -1)) {
                    // A second symbol, or a symbol after the exponent form, is rejected.
                    if (formatCode != 0) return false; // confused -- exit
                    formatCode = 6;
                    cu1.advance();
                    leadChar = cu1.tokens[cu1.pos++];
                }
                if (sign == '(') {
                    if (leadChar != ')') return false; // confused -- exit
                    leadChar = cu1.tokens[cu1.pos++];
                }
                cu1.trimTail();
                cu1.advance();
            }
            // The number is taken only when nothing but the end follows. Example: "(1,234)"
            // becomes -1234, and the grouping flag gives format 3.
            if (leadChar == 0 || cu1.tokens[cu1.pos++] == 0) {
                if (cu1.currencyFlag && formatCode == 6)
                    formatCode = 8;
                if (cu1.groupingFlag && formatCode == 0)
                    formatCode = cu1.currencyFlag ? 4 : 3;
                if (formatCode != 0 && formats != null)
                    formats[0] = (short)formatCode;
                setNumber(cu1.value);
                return true;
            }
        }

        cu1.pos = mark;
        if (cu1.matchText(book.trueText)) {
            setBool(true);
            return true;
        }
        if (cu1.matchText(book.falseText)) {
            setBool(false);
            return true;
        }
        if (cu1.tokens[cu1.pos] == '#') { // Check for error constants
            for (int j = 1; j < 9; ++j)
                if (j != 8 && cu1.matchText(errorConst((short)j, book, cm.formatFlags))) {
                    setErrorCode((short)j);
                    return true;
                }
        }

        // Restarts after any sign, so a leading '-' applies to the whole part below.
        cu1.pos = start;

        // Only a digit, an advance, digits, '/', digits and then the end are accepted. The three
        // digit runs are then read again from their saved positions.
        if (sign != '(' && cu1.atDigit() && FormatReader.isDigit(cu1.currentCode())) {
            cu1.advance();
            int startFrac = cu1.pos;

            if (cu1.atDigit()) { // Mixed fraction of form: whole numerator/denominator
                cu1.advance();

                if (cu1.tokens[cu1.pos++] == '/') {
                    cu1.advance();
                    int startDenom = cu1.pos;
                    if (cu1.atDigit()) {
                        cu1.advance();
                        if (cu1.tokens[cu1.pos++] == 0) {

                            cu1.pos = start;
                            if (cu1.scanDigits(decimalCode)) {
                                double wholePart = sign == '-' ? -cu1.value : cu1.value;

                                cu1.pos = startFrac;
                                if (cu1.scanDigits(decimalCode)) {
                                    double num = cu1.value;

                                    cu1.pos = startDenom;
                                    if (cu1.scanDigits(decimalCode)) {
                                        // A zero denominator makes the fraction fail and go on to
                                        // the date reading.
                                        if (cu1.value != 0.0) {
                                            double frac = num / cu1.value;
                                            // The fraction is added away from zero, so "-1 1/2"
                                            // gives -1.5. Format 12 marks a one-digit denominator
                                            // and 13 a longer one.
                                            setNumber(wholePart >= 0 ? wholePart + frac : wholePart - frac);
                                            if (formats != null)
                                                formats[0] = cu1.value < 10 ? (short)12 : 13;
                                            return true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        cu1.pos = mark;
        // The environment's shared date-time value parses the text from mark to the end of the
        // reader's input. Its serial then becomes this value's number.
        DateTimeValue temp = book.styles;
        CharBuffer chars = book.obtainFrom(cu1.chars, cu1.pos, cu1.count - cu1.pos);
        boolean parsed = temp.parse(book, chars, formats);
        book.releaseBuffer(chars);
        if (parsed) {
            temp.updateSerial();
            setNumber(temp.serial);
            return true;
        }
        return false;
    }


    public String toString() {
        return super.toString();
    }
}
