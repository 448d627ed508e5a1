package com.selnotia.spreadsheet;

import com.selnotia.util.AbstractValue;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;
import com.selnotia.util.MutableArray;
import com.selnotia.util.XlsException;

/**
 * A data validation of a sheet: the cells it covers, the kind of value it allows (type and
 * operator, with up to two formulas), and the input prompt and error alert it shows.
 */
public class ConditionalFormat extends AbstractValue {

	/** Error alert styles. */
	public static final int STYLE_STOP = 0;
	public static final int STYLE_WARNING = 1;
	public static final int STYLE_INFORMATION = 2;

	/**
	 * The validations of a sheet.
	 */
	public static class FormatList extends MutableArray {

		public FormatList() {
			super(ConditionalFormat.class);
		}

		public ConditionalFormat getFormat(int index) {
			return (ConditionalFormat) get(index);
		}
	}

	private final SheetImpl sheet;

	private final RangeSet ranges;

	private int type;

	private int operator;

	private int errorStyle = STYLE_STOP;

	private String errorTitle;

	private String errorMessage;

	private String inputTitle;

	private String inputMessage;

	/** The formulas as entered, relative to the first cell; null when not set. */
	public String formula1;
	public String formula2;

	public boolean allowBlank;

	/** True when the in-cell list of allowed values is not offered. */
	public boolean showDropDown;

	public boolean showErrorMessage;

	/** Whether the validation was read from the extension records of a binary sheet. */
	public boolean isExtended;

	public boolean showInputMessage;

	/** The holders that keep the validation even when it covers no cells. */
	private int useCount;

	public ConditionalFormat(SheetImpl sheet) {
		this.sheet = sheet;
		this.ranges = new RangeSet(sheet);
	}

	/**
	 * An empty validation on the sheet that the copy pass copies to.
	 */
	@Override
	public Mutable newInstance(CopyInfo copyInfo) {
		return new ConditionalFormat(CopyContext.of(copyInfo, sheet).getTargetSheet());
	}

	/**
	 * Takes the covered cells, the check and the messages of source; the copy has no holders yet.
	 */
	@Override
	public void copy(Const source, CopyInfo copyInfo) {
		ConditionalFormat other = (ConditionalFormat) source;
		ranges.copy(other.ranges, copyInfo);
		type = other.type;
		operator = other.operator;
		errorStyle = other.errorStyle;
		errorTitle = other.errorTitle;
		errorMessage = other.errorMessage;
		inputTitle = other.inputTitle;
		inputMessage = other.inputMessage;
		formula1 = other.formula1;
		formula2 = other.formula2;
		allowBlank = other.allowBlank;
		showDropDown = other.showDropDown;
		showErrorMessage = other.showErrorMessage;
		isExtended = other.isExtended;
		showInputMessage = other.showInputMessage;
	}

	public SheetImpl getSheet() {
		return sheet;
	}

	public int getRangeCount() {
		return ranges.size();
	}

	public CellRange2 getRangeAt(int index) {
		return ranges.getRangeAt(index);
	}

	public void setRanges(RangeSet set) {
		ranges.clear();
		ranges.addAll(set);
	}

	public void addRanges(RangeSet set) {
		ranges.addAll(set);
	}

	public boolean containsCell(int row, int col) {
		return ranges.containsCell(row, col);
	}

	public boolean contains(CellRange2 range) {
		return ranges.contains(range);
	}

	public boolean intersects(int r1, int c1, int r2, int c2) {
		return ranges.intersects(r1, c1, r2, c2);
	}

	/**
	 * Takes the block of cells out of the covered cells.
	 */
	public void subtract(int r1, int c1, int r2, int c2) {
		ranges.subtract(new CellRange2(r1, c1, r2, c2));
	}

	public boolean isEmpty() {
		return ranges.size() == 0;
	}

	public int getUseCount() {
		return useCount;
	}

	/**
	 * Marks what the formulas use (names, external names) as used, so that it is kept: each
	 * formula is read for the first cell of the validation. A formula that does not read marks
	 * nothing.
	 */
	public void apply() {
		int row = ranges.size() > 0 ? getRangeAt(0).getFirstRow() : 0;
		int col = ranges.size() > 0 ? getRangeAt(0).getFirstCol() : 0;
		markUsed(formula1, row, col);
		markUsed(formula2, row, col);
	}

	private void markUsed(String text, int row, int col) {
		if (text == null)
			return;
		try {
			DrawObject formula = sheet.workbook.calcEngine().compileText(text, sheet.workbook, sheet, row, col, 36864,
					null, sheet.workbook.getContext().configFor(536870912));
			if (formula != null)
				formula.setUsed();
		} catch (XlsException e) {
			return;
		}
	}

	/**
	 * Lets go of the covered cells.
	 */
	public void dispose() {
		ranges.clear();
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getOperator() {
		return operator;
	}

	public void setOperator(int operator) {
		this.operator = operator;
	}

	public int getErrorStyle() {
		return errorStyle;
	}

	public void setErrorStyle(int errorStyle) {
		this.errorStyle = errorStyle;
	}

	public String getErrorTitle() {
		return errorTitle;
	}

	public void setErrorTitle(String errorTitle) {
		this.errorTitle = errorTitle;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getInputTitle() {
		return inputTitle;
	}

	public void setInputTitle(String inputTitle) {
		this.inputTitle = inputTitle;
	}

	public String getInputMessage() {
		return inputMessage;
	}

	public void setInputMessage(String inputMessage) {
		this.inputMessage = inputMessage;
	}

	/**
	 * The first formula as entered; row and col name the cell it is read for, which is the first
	 * cell of the validation.
	 */
	public String getFormula1(int row, int col) {
		return formula1;
	}

	/**
	 * Takes the text of the first formula; text that does not parse as a formula for the cell at
	 * row and col is refused.
	 */
	public void setFormula1(String text, int row, int col) throws XlsException {
		parse(text, row, col);
		formula1 = text;
	}

	public String getFormula2(int row, int col) {
		return formula2;
	}

	public void setFormula2(String text, int row, int col) throws XlsException {
		parse(text, row, col);
		formula2 = text;
	}

	private void parse(String text, int row, int col) throws XlsException {
		if (text != null)
			sheet.workbook.calcEngine().compileText(text, sheet.workbook, sheet, row, col, 1085440, null,
					sheet.workbook.getContext().configFor(536870912));
	}

	/**
	 * Two validations are equal when they check and report alike, whatever cells they cover.
	 */
	@Override
	public boolean equals(Object other) {
		if (!(other instanceof ConditionalFormat))
			return false;
		ConditionalFormat o = (ConditionalFormat) other;
		return type == o.type && operator == o.operator && errorStyle == o.errorStyle && allowBlank == o.allowBlank
				&& showDropDown == o.showDropDown && showErrorMessage == o.showErrorMessage
				&& showInputMessage == o.showInputMessage && same(formula1, o.formula1) && same(formula2, o.formula2)
				&& same(errorTitle, o.errorTitle) && same(errorMessage, o.errorMessage)
				&& same(inputTitle, o.inputTitle) && same(inputMessage, o.inputMessage);
	}

	@Override
	public boolean equals(Const other) {
		return equals((Object) other);
	}

	@Override
	public int hashCode() {
		return ((type * 31 + operator) * 31 + errorStyle) * 31 + (formula1 != null ? formula1.hashCode() : 0);
	}

	private static boolean same(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}
}
