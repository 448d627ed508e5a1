/*
 * Holds a cell's formula as a NumberFormatCode and converts it to and from text through format
 * options taken from the owner's book. Assigning a formula with setFormula also sets the idSourceA
 * and idSourceB flags, while setFormulaRaw stores it and leaves the flags untouched. Cloning goes
 * through newInstance, which uses the copy constructor, and then copy, which shares the formula
 * reference.
 */
package com.selnotia.util;

public class FormulaCell extends FlagBase implements ParseConstants, FormatHolder {

	private CellValue style;

	private NumberFormatCode formula;

	protected FormulaCell(FormulaCell from, CopyInfo copyInfo) {
		super(from, copyInfo);
	}


	public FormulaCell(WorkbookHolder context) {
		super(context);
	}


	/**
	 * Returns an empty string when no formula is set, since formatText then leaves its buffer
	 * empty.
	 */
	public String getText() {
		return formatText(owner.getBook().configFor(
				536870912));
	}

	/**
	 * The formula's type is the index into the error-code table, so a type outside 0 to 8 throws.
	 * With no formula set, the null error code is returned.
	 */
	public ErrorCode getErrorCode() throws XlsException {
		return (formula != null) ? getErrorCodeByIndex(formula.getType())
				: nullErrorCode;
	}

	public void setText(String text) throws XlsException {
		if (text == null) {
			throw new XlsException("NumberFormat");
		}

		FormatOptions flgFactory = owner.getBook()
				.configFor(536870912);

		parseFormula(text, flgFactory);
	}

	public void updateFormula(NumberFormatCode newFm) {
		// While idSourceA is marked changed, the formula is not replaced. The flag stays valid
		// only if it was valid and newFm is the same instance already held.
		if (isChangedBit(idSourceA)) {
			setFlagBoth(idSourceA, isValidBit(idSourceA)
					&& (formula == newFm));
		} else {
			setFormula(newFm);
		}
	}

	public String formatText(FormatOptions profile) {
		TextBuffer target = new TextBuffer();
		if (formula != null) {
			formula.formatTo(owner.getBook(), profile, target);
		}
		return target.toString();
	}

	public NumberFormatCode getFormula() {
		return formula;
	}

	public void setFormula(NumberFormatCode newFormula) {
		this.formula = newFormula;
		this.setFlagBoth(idSourceA, newFormula != null);
		this.setFlagBoth(idSourceB, newFormula != null);
	}

	public void parseFormula(String aText, FormatOptions aProfile)
			throws XlsException {
		NumberFormatCode newFormula = new NumberFormatCode(
				0, false);
		EngineContext context = owner.getBook();
		CharBuffer stringParser = context.obtainString(aText);
		int[] startChar = new int[1];
		try {
			if (!newFormula.parseInto(context, stringParser, startChar,
					aProfile)) {
				// Keep the unparsed text as the literal of the new formula,
				// which is not assigned to this cell.
				stringParser.rewind();
				TextBuffer t = new TextBuffer(stringParser.toString());
				newFormula.literalText = t;
				return;
			}
		} finally {
			context.releaseBuffer(stringParser);
		}

		setFormula(newFormula);
	}

	public void setFormulaRaw(NumberFormatCode newFormula) {
		this.formula = newFormula;
	}

	/**
	 * Sets the style value held by this cell.
	 */
	public void setStyle(CellValue newStyle) {
		style = newStyle;
	}

	/**
	 * Any exception from the inherited toString yields null instead of propagating.
	 */
	public String toString() {
		try {
			return super.toString();
		} catch (Exception ue) {
			return null;
		}
	}

	public void validateValueKind(ValueKind aIdSource) throws XlsException {
		if (!(aIdSource instanceof IdSource)) {
			throw new XlsException("InvalidArgument");
		}
	}

	// Maps an index from 0 to 8 to its error code.
	protected ErrorCode getErrorCodeByIndex(short index)
			throws XlsException {
		switch (index) {
		default:
			throw new XlsException("InvalidArgument");

		case 0:
			return nullErrorCode;

		case 1:
			return divZeroErrorCode;

		case 2:
			return valueErrorCode;

		case 3:
			return refErrorCode;

		case 4:
			return nameErrorCode;

		case 5:
			return numErrorCode;

		case 6:
			return naErrorCode;

		case 7:
			return extraErrorCode7;

		case 8:
			return extraErrorCode8;
		}
	}

    public Mutable newInstance(CopyInfo copyInfo) {
    	return new FormulaCell(this, copyInfo);
    }

	public void copy(Const from, CopyInfo copyInfo) {
		FormulaCell fromCell = (FormulaCell) from;

			formula = fromCell.formula;

		super.copy(from, copyInfo);
	}

	/**
	 * Returns 0 only when the inherited comparison is 0, both cells agree on hasValidFlags, and
	 * the formulas are the same instance or compare equal. Every other case gives 1, so this is an
	 * equality test rather than an ordering.
	 */
	public int compare(Const obj, CopyInfo copyInfo) {
		int c = super.compare(obj, copyInfo);
		if (c != 0)
			return c;

		FormulaCell fromCell = (FormulaCell) obj;
		return hasValidFlags() == fromCell.hasValidFlags() &&
			(formula == fromCell.formula ||
			(formula != null &&
			formula.compare(fromCell.formula, copyInfo)==0)) ? 0 : 1;
	}
}
