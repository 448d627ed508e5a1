package com.selnotia.spreadsheet;

import com.selnotia.formula.ArrayFormula;
import com.selnotia.formula.RecalcEngine;
import com.selnotia.formula.SheetCell;
import com.selnotia.ss.link.AnnotationSet;
import com.selnotia.ss.link.LinkData;
import com.selnotia.style.FormatRuns;
import com.selnotia.style.RichString;
import com.selnotia.util.CellValue;
import com.selnotia.util.CollateInfo;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.EngineContext;
import com.selnotia.util.FormatEnv;
import com.selnotia.util.Mutable;
import com.selnotia.util.NumberFormatCode;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.TextBuilder;

/**
 * A cell of a sheet: its value, its style and the marks the sheet keeps on it. The value is
 * empty, a number, a text, a boolean or an error; a formula cell is a subclass that also holds
 * its formula.
 * <p>
 * The cell is the value that formulas read. The numeric value is kept in both number and
 * numberValue, the text in value, in the value's text buffer (CellValue.text) and, as a string,
 * in stringValue and text; a boolean is the number 1 or 0 and an error its code.
 */
public class CellRecord extends CellValue {

	public static final byte EMPTY = 0;
	public static final byte NUMBER = 1;
	public static final byte STRING = 2;
	public static final byte BOOLEAN = 3;
	public static final byte ERROR = 4;

	/**
	 * Makes the cells that a sheet asks for.
	 */
	public static class Factory {

		/**
		 * Whether an existing cell can stay in place of a new one.
		 */
		public boolean accepts(CellRecord cell) {
			return cell.getClass() == CellRecord.class;
		}

		public CellRecord create(SheetImpl sheet, CellData style, int row, int col) {
			return new CellRecord(sheet, style);
		}
	}

	/** The error codes of the file, by the internal code 1 to 7. */
	private static final byte[] FILE_ERRORS = { 0x00, 0x07, 0x0F, 0x17, 0x1D, 0x24, 0x2A };

	public final SheetImpl sheet;

	public CellData style;

	/** The same style as style. */
	public CellData format;

	/** The index of the style in the file, or -1 where the style is given as an object. */
	public int styleIndex = -1;

	/** Flags the sheet keeps on the cell. */
	public short flags;

	public double numberValue;

	public TextBuffer value;

	public String stringValue;

	public String text;

	private FormatRuns runs;

	private int changeMark;

	private int calcId;

	private int version;

	private int dirty;

	private boolean flagged;

	private boolean wrapFlag;

	public CellRecord(SheetImpl sheet, CellData style) {
		this.sheet = sheet;
		this.style = style;
		this.format = style;
	}

	@Override
	public Mutable newInstance(CopyInfo copyInfo) {
		return new CellRecord(copyInfo instanceof CopyContext ? ((CopyContext) copyInfo).getTargetSheet() : sheet, style);
	}

	@Override
	public void copy(Const source, CopyInfo copyInfo) {
		copyBase((CellRecord) source, copyInfo instanceof CopyContext ? (CopyContext) copyInfo : null);
	}

	/**
	 * Copies the value, the style and the marks of the source cell.
	 */
	protected void copyBase(CellRecord source, CopyContext context) {
		copyContent(source);
		setStyle(source.style);
		styleIndex = source.styleIndex;
		flags = source.flags;
		changeMark = source.changeMark;
		calcId = source.calcId;
		flagged = source.flagged;
		wrapFlag = source.wrapFlag;
		version = source.version;
	}

	/**
	 * Copies the value of the source cell, its text runs included.
	 */
	public void copyContent(CellRecord source) {
		type = source.type;
		number = source.number;
		numberValue = source.numberValue;
		value = source.value == null ? null : new TextBuffer(source.value);
		stringValue = source.stringValue;
		text = source.text;
		super.text = ((CellValue) source).text == null ? null : new TextBuffer(((CellValue) source).text);
		runs = source.runs;
	}

	/**
	 * Takes the value of an evaluated value.
	 */
	public void assign(CellValue v) {
		switch (v.type) {
		case NUMBER:
			setNumber(v.number);
			break;
		case STRING:
			setString(v.text == null ? "" : v.text.toString());
			break;
		case BOOLEAN:
			setBoolean(v.number != 0.0);
			break;
		case ERROR:
			setError((short) v.number);
			break;
		default:
			setEmpty();
		}
	}

	/**
	 * Gives v the value of the cell.
	 */
	public void copyTo(CellValue v) {
		switch (type) {
		case NUMBER:
			v.setNumber(number);
			break;
		case STRING:
			v.setString(stringValue == null ? "" : stringValue);
			break;
		case BOOLEAN:
			v.setBool(number != 0.0);
			break;
		case ERROR:
			v.setErrorCode((short) number);
			break;
		default:
			v.clearValue();
		}
	}

	// ---------------------------------------------------------------- style

	public CellData getStyle() {
		return style;
	}

	public CellData getFormat() {
		return style;
	}

	public void setStyle(CellData style) {
		this.style = style;
		this.format = style;
	}

	/**
	 * The number format of the cell's style.
	 */
	public NumberFormatCode getNumberFormat() {
		return style == null ? null : style.styleRef;
	}

	public boolean isLocked() {
		return style != null && style.locked;
	}

	public boolean isWrapped() {
		return wrapFlag;
	}

	public void setWrapFlag(boolean wrap) {
		this.wrapFlag = wrap;
	}

	/**
	 * Gives the cell a format with the quote prefix set or cleared, the shared format left as it
	 * is; 0x20 when the format changed, else 0.
	 */
	public int setAlignFlag(boolean quotePrefix) {
		if (style == null || style.quotePrefix == quotePrefix)
			return 0;
		CellData changed = (CellData) style.clone(sheet.workbook.getStyleSet());
		changed.quotePrefix = quotePrefix;
		setStyle(sheet.workbook.copyStyle(changed));
		return 0x20;
	}

	/**
	 * Stamps the cell with the revision of its change, which getVersion gives back.
	 */
	public void setHAlign(int revision) {
		this.version = revision;
	}

	public int getHAlign() {
		return version;
	}

	/**
	 * Whether the cell's style fills it with a pattern.
	 */
	public boolean hasFill() {
		return style != null && style.pattern != 0;
	}

	/**
	 * Whether the cell has the flag that extends its style.
	 */
	public boolean hasExtendedFlag() {
		return (flags & 0x4000) != 0;
	}

	/**
	 * Sets the flags of a cell that has a note or keeps the default width.
	 */
	public void applyFlags(boolean hasNote, boolean defWidth) {
		flags = (short) (hasNote ? flags | 0x0001 : flags & ~0x0001);
		flags = (short) (defWidth ? flags | 0x0002 : flags & ~0x0002);
	}

	// ---------------------------------------------------------------- value kind

	public void setType(byte type) {
		this.type = type;
	}

	public boolean isNotEmpty() {
		return type != EMPTY;
	}

	/**
	 * Whether the cell has a value or a formula.
	 */
	public boolean hasContent() {
		return type != EMPTY || hasFormula();
	}

	public boolean isNumeric() {
		return type == NUMBER;
	}

	public boolean isString() {
		return type == STRING;
	}

	public boolean isBoolean() {
		return type == BOOLEAN;
	}

	/**
	 * Whether the cell holds a plain value, which a new value may replace.
	 */
	public boolean isConstant() {
		return !isFormula();
	}

	/**
	 * Whether the cell can take a formula as it is: a formula cell of the calculation engine.
	 */
	public boolean isValid() {
		return getFormulaCell() != null;
	}

	/**
	 * Whether the value is the boolean true, or, unless booleans only are asked for, a number
	 * other than 0.
	 */
	public boolean isTrueLiteral(RecalcEngine engine, boolean booleansOnly) {
		if (type == BOOLEAN) {
			return number != 0.0;
		}
		return !booleansOnly && type == NUMBER && number != 0.0;
	}

	// ---------------------------------------------------------------- values

	public void setEmpty() {
		type = EMPTY;
		number = numberValue = 0;
		clearText();
		runs = null;
	}

	/**
	 * Clears the value of the cell, keeping its style.
	 */
	public void reset2() {
		setEmpty();
	}

	/**
	 * Empties the cell, keeping its style: a formula cell is put back in its sheet as a value
	 * cell, as a value stored over it is.
	 */
	@Override
	public void clear() {
		setEmpty();
		if (isFormula()) {
			sheet.getCellWithDefaults(getRow(), getCol(), false, true, true);
		}
	}

	public void setNumber(double value) {
		clearText();
		type = NUMBER;
		number = numberValue = value;
	}

	public void setDouble(double value) {
		setNumber(value);
	}

	public boolean getBoolean() {
		return number != 0.0;
	}

	public void setBoolean(boolean value) {
		clearText();
		type = BOOLEAN;
		number = numberValue = value ? 1 : 0;
	}

	/**
	 * The internal error code, from 1 for #NULL! to 7 for #N/A.
	 */
	public short getErrorCode() {
		return type == ERROR ? (short) number : 0;
	}

	public byte getError() {
		return (byte) getErrorCode();
	}

	public short toShort() {
		return getErrorCode();
	}

	public void setError(short code) {
		clearText();
		type = ERROR;
		number = numberValue = code;
	}

	/**
	 * Sets an error given by its code in the file.
	 */
	public void setByteValue(byte fileCode) {
		setError(toErrorCode(fileCode));
	}

	/**
	 * Maps an error code of the file to the internal code 1 to 7; an unknown code is #N/A.
	 */
	public static short toErrorCode(byte fileCode) {
		for (int i = 0; i < FILE_ERRORS.length; i++) {
			if (FILE_ERRORS[i] == fileCode) {
				return (short) (i + 1);
			}
		}
		return 7;
	}

	public static byte fromErrorCode(byte fileCode) {
		return (byte) toErrorCode(fileCode);
	}

	/**
	 * Maps an internal error code 1 to 7 to its code in the file; an unknown code is #N/A.
	 */
	public static byte toFileCode(short code) {
		return code >= 1 && code <= FILE_ERRORS.length ? FILE_ERRORS[code - 1] : FILE_ERRORS[FILE_ERRORS.length - 1];
	}

	public void setString(String s) {
		setText(new TextBuffer(s));
	}

	public void setText(TextBuffer s) {
		type = STRING;
		number = numberValue = 0;
		value = s;
		stringValue = text = s.toString();
		super.text = new TextBuffer(text);
		runs = RichString.runsOf(s);
	}

	public void setText(TextBuilder s) {
		setString(s.toString());
	}

	/**
	 * Sets a text of a list of values, as read from an external book.
	 */
	public void setTextList(TextBuffer s) {
		setText(s);
	}

	/**
	 * Sets a shared string, its format runs included.
	 */
	public void setRichText(RichString s) {
		setText(s);
		runs = s.runs;
	}

	/**
	 * Gives the text the format runs; null leaves it plain.
	 */
	public void setRichText(FormatRuns runs) {
		this.runs = runs;
	}

	/**
	 * Gives the text the format runs.
	 */
	public void setRichText(FormatRuns runs, CopyContext context) {
		this.runs = runs;
	}

	public FormatRuns getRichText() {
		return runs;
	}

	public FormatRuns getRuns() {
		return runs;
	}

	private void clearText() {
		super.text = null;
		value = null;
		stringValue = null;
		text = null;
		runs = null;
	}

	/**
	 * Reads the text as a typed entry is read (CellValue.evaluateText): a number, a percent, a
	 * date or time, a fraction, a boolean or an error; formatUsed, where given, takes the format
	 * that the text shows. Returns false, leaving the cell as it was, for any other text.
	 */
	public boolean parseValue(EngineContext context, TextBuilder source, short[] formatUsed) {
		CellValue parsed = new CellValue();
		if (!parsed.evaluateText(FormatEnv.of(context), source, formatUsed)) {
			return false;
		}
		assign(parsed);
		return true;
	}

	/**
	 * Writes the value as text.
	 */
	public boolean writeTo(TextBuffer dest, Object options) {
		switch (type) {
		case NUMBER:
			dest.append(formatNumber(number));
			return true;
		case STRING:
			dest.append(value);
			return true;
		case BOOLEAN:
			dest.append(number != 0.0 ? "TRUE" : "FALSE");
			return true;
		case ERROR:
			int code = (int) number;
			dest.append(code >= 1 && code <= ERROR_TEXTS.length ? ERROR_TEXTS[code - 1] : "#VALUE!");
			return true;
		default:
			return false;
		}
	}

	/**
	 * The texts of error codes 1 to 8, as the engine's error table gives them: code 8 is #REF!
	 * as 4 is, and any other code reads #VALUE!.
	 */
	private static final String[] ERROR_TEXTS = { "#NULL!", "#DIV/0!", "#VALUE!", "#REF!", "#NAME?", "#NUM!", "#N/A", "#REF!" };

	private static String formatNumber(double d) {
		if (d == Math.rint(d) && Math.abs(d) < 1e15) {
			return Long.toString((long) d);
		}
		return Double.toString(d);
	}

	// ---------------------------------------------------------------- comparing

	/**
	 * Orders values as sorting does: numbers, then texts, then booleans, then errors, empty
	 * cells last.
	 */
	public int compare(CellRecord other, CollateInfo collateInfo) {
		return compareValue(collateInfo, other, true, true);
	}

	public int compareValue(Object settings, CellRecord other, boolean emptyLast, boolean ignoreCase) {
		int r1 = rank(this);
		int r2 = rank(other);
		if (r1 != r2) {
			if (!emptyLast && (r1 == 5 || r2 == 5)) {
				return r1 == 5 ? -1 : 1;
			}
			return r1 < r2 ? -1 : 1;
		}
		switch (r1) {
		case 1:
		case 3:
		case 4:
			return Double.compare(number, other.number);
		case 2:
			return ignoreCase ? stringValue.compareToIgnoreCase(other.stringValue)
					: stringValue.compareTo(other.stringValue);
		default:
			return 0;
		}
	}

	/**
	 * Compares as compareValue does; the pass is the key of a sort on several keys.
	 */
	public int compareValueInPass(int pass, Object settings, CellRecord other, boolean emptyLast, boolean ignoreCase) {
		return compareValue(settings, other, emptyLast, ignoreCase);
	}

	private static int rank(CellRecord cell) {
		if (cell == null) {
			return 5;
		}
		switch (cell.type) {
		case NUMBER:
			return 1;
		case STRING:
			return 2;
		case BOOLEAN:
			return 3;
		case ERROR:
			return 4;
		default:
			return 5;
		}
	}

	// ---------------------------------------------------------------- formula

	/**
	 * The formula of the cell, or null for a value cell.
	 */
	public DrawObject getOwner() {
		return null;
	}

	public DrawObject getBlock() {
		return getOwner();
	}

	/**
	 * The cell as a formula cell, or null for a value cell.
	 */
	public SheetCell getFormulaCell() {
		return this instanceof SheetCell ? (SheetCell) this : null;
	}

	public boolean isFormula() {
		return false;
	}

	public boolean hasFormula() {
		return getOwner() != null;
	}

	/**
	 * A cell with a formula is kept apart from the plain cells, which is what hidden means here.
	 */
	public boolean isHidden() {
		return getOwner() != null;
	}

	public boolean isArrayFormula() {
		return getOwner() instanceof ArrayFormula && ((ArrayFormula) getOwner()).isActive();
	}

	/**
	 * The identity of the formula of the cell, for the painter to tell formula cells apart; 0 for
	 * a value cell.
	 */
	public int getFormulaId() {
		return System.identityHashCode(getOwner());
	}

	/**
	 * Gives the cell the formula; a value cell keeps none, a formula cell takes it.
	 */
	public void attach(DrawObject owner) {
	}

	public void setValue(DrawObject block) {
		attach(block);
	}

	/**
	 * The array formula the cell is part of, or null.
	 */
	public ArrayFormula getArrayFormula() {
		return isArrayFormula() ? (ArrayFormula) getOwner() : null;
	}

	public void setArrayFormula(ArrayFormula formula) {
		attach(formula);
	}

	/**
	 * Moves the cell to the row and column; a value cell does not know its place.
	 */
	public void adjustRange(int row, int col) {
	}

	public int getRow() {
		return -1;
	}

	public int getCol() {
		return -1;
	}

	/**
	 * The first hyperlink of the sheet whose area covers the cell, or null; a cell that does not
	 * know its place has none.
	 */
	public LinkData getHyperlink() {
		AnnotationSet links = sheet == null ? null : sheet.getAnnotationRange(getRow(), getCol(), getRow(), getCol());
		return links == null ? null : links.get(0);
	}

	// ---------------------------------------------------------------- marks

	public int getChangeMark() {
		return changeMark;
	}

	public void setChangeMark(int mark) {
		this.changeMark = mark;
	}

	public void setCalcId(int calcId) {
		this.calcId = calcId;
	}

	public int getVersion() {
		return version;
	}

	/**
	 * Marks the cell dirty, with the version of the change.
	 */
	public void setDirty(int dirty) {
		this.dirty = dirty;
		if (dirty != 0) {
			version++;
		}
	}

	public boolean isDirty() {
		return dirty != 0;
	}

	public boolean isFlagged() {
		return flagged;
	}

	public void setFlagged(boolean flagged) {
		this.flagged = flagged;
	}

	/**
	 * Whether a new cell takes the place of this one when a value is set.
	 */
	public boolean isReplaceable() {
		return isFormula();
	}
}
