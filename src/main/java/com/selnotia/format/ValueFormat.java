/*
 * Holds the settings of one cell value format and marks, through the flag methods it inherits,
 * each group of settings that a setter touched. Each setter stores its value and then calls
 * setFlagAndDirty with one ValueFormatDefs flag, even when the value is unchanged. Both alignments
 * and the indent share FLAG_DATA_STYLE, so that flag alone does not say which of the three
 * changed. copy moves every field before the superclass copies its own state, and compare reports
 * only whether all fields match.
 */
package com.selnotia.format;

import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.FlagHolder;
import com.selnotia.util.FlaggedObject;
import com.selnotia.util.FormatException;
import com.selnotia.util.Mutable;
import com.selnotia.util.SharedConstHolder;

/**
 * The value settings of a cell format: number format type, alignment, indent, protection and the
 * border lines of its shape. A setter marks the flag of its setting.
 */
public class ValueFormat extends FlaggedObject {
	private ValueFormatDefs.FormatType baseType = ValueFormatDefs.GENERAL_TYPE;
	private ValueFormatDefs.FormatType displayType = ValueFormatDefs.GENERAL_TYPE;
	private short displayCode;
	private ValueFormatDefs.Alignment horizontal = new ValueFormatDefs.Alignment((short) 0);
	/**
	 * A new format starts with the general type, horizontal code 0, vertical code 2 and protection
	 * on, and no border line shown.
	 */
	private ValueFormatDefs.Alignment vertical = new ValueFormatDefs.Alignment((short) 2);
	private short indentLevel;
	private boolean dataFlag;
	private boolean protectedCell = true;
	/** The border line: type, shape, length, arrow and whether it is shown. */
	private short lineType;
	private short lineShape;
	private short lineLength;
	private short lineArrow;
	private boolean lineShown;

	public ValueFormat(SharedConstHolder owner) {
		super(owner);
	}

	protected ValueFormat(ValueFormat source, CopyInfo copyInfo) {
		super(source, copyInfo);
	}

	/**
	 * Any flag that is not a ValueFlag, null included, is rejected with FormatException.
	 */
	@Override
	public void validateFlag(FlagHolder.BitMask flag) throws FormatException {
		if (!(flag instanceof ValueFormatDefs.ValueFlag))
			throw new FormatException("InvalidArgument");
	}

	@Override
	public Mutable newInstance(CopyInfo copyInfo) {
		return new ValueFormat(this, copyInfo);
	}

	@Override
	public void copy(Const other, CopyInfo copyInfo) {
		ValueFormat from = (ValueFormat) other;
		baseType = from.baseType;
		displayType = from.displayType;
		displayCode = from.displayCode;
		// The type and alignment objects are shared rather than rebuilt; each holds only a final
		// code, so sharing them ties no two formats together.
		horizontal = from.horizontal;
		vertical = from.vertical;
		indentLevel = from.indentLevel;
		dataFlag = from.dataFlag;
		protectedCell = from.protectedCell;
		lineType = from.lineType;
		lineShape = from.lineShape;
		lineLength = from.lineLength;
		lineArrow = from.lineArrow;
		lineShown = from.lineShown;
		super.copy(other, copyInfo);
	}

	/**
	 * 0 when every setting matches, 1 otherwise.
	 */
	@Override
	public int compare(Const other, CopyInfo copyInfo) {
		ValueFormat f = (ValueFormat) other;
		// Types and alignments are compared by code, not by instance, so two FormatType objects
		// both built from code 14 count as equal.
		boolean same = baseType.getCode() == f.baseType.getCode() && displayType.getCode() == f.displayType.getCode()
				&& displayCode == f.displayCode && horizontal.getCode() == f.horizontal.getCode()
				&& vertical.getCode() == f.vertical.getCode() && indentLevel == f.indentLevel
				&& dataFlag == f.dataFlag && protectedCell == f.protectedCell && lineType == f.lineType
				&& lineShape == f.lineShape && lineLength == f.lineLength && lineArrow == f.lineArrow
				&& lineShown == f.lineShown;
		return same ? 0 : 1;
	}

	public ValueFormatDefs.FormatType getBaseFormatType() {
		return baseType;
	}

	public ValueFormatDefs.FormatType getDisplayFormatType() {
		return displayType;
	}

	/**
	 * The code of a custom display type.
	 */
	public short getDisplayTypeCode() {
		return displayCode;
	}

	/**
	 * Sets the type of the number format; a code that no built-in type has makes it custom.
	 */
	public void setDataType(short type) {
		// Only a negative code makes the display type CUSTOM_TYPE. For -5, the base type holds -5,
		// the display type is CUSTOM_TYPE with code -1, and displayCode keeps -5. For 14, the base
		// and display types are the same object, with code 14.
		baseType = new ValueFormatDefs.FormatType(type);
		displayType = type < 0 ? ValueFormatDefs.CUSTOM_TYPE : baseType;
		displayCode = type;
		setFlagAndDirty(ValueFormatDefs.FLAG_DATA_FORMAT, true);
	}

	public ValueFormatDefs.Alignment getHorizontalAlignment() {
		return horizontal;
	}

	public ValueFormatDefs.Alignment getVerticalAlignment() {
		return vertical;
	}

	public void setHAlign(short align) {
		horizontal = new ValueFormatDefs.Alignment(align);
		setFlagAndDirty(ValueFormatDefs.FLAG_DATA_STYLE, true);
	}

	public void setVAlign(short align) {
		vertical = new ValueFormatDefs.Alignment(align);
		setFlagAndDirty(ValueFormatDefs.FLAG_DATA_STYLE, true);
	}

	public short getIndentLevel() {
		return indentLevel;
	}

	/**
	 * Sets the indent level, 0 to 15.
	 */
	public void setIndentLevel(short indent) {
		// A value out of range throws before anything is stored, so neither the level nor the flag
		// changes; both 16 and -1 throw.
		if (indent < 0 || indent > 15)
			throw new IllegalArgumentException("InvalidArgument");
		indentLevel = indent;
		setFlagAndDirty(ValueFormatDefs.FLAG_DATA_STYLE, true);
	}

	public boolean isProtected() {
		return protectedCell;
	}

	public void setProtected(boolean protectedCell) {
		this.protectedCell = protectedCell;
		setFlagAndDirty(ValueFormatDefs.FLAG_NOT_COMMIT, true);
	}

	public boolean getDataFlag() {
		return dataFlag;
	}

	public void setDataFlag(boolean flag) {
		dataFlag = flag;
		setFlagAndDirty(ValueFormatDefs.FLAG_CURRENCY, true);
	}

	/**
	 * Shows the border line of the given type, shape, length and arrow.
	 */
	public void setBorderLines(short type, short shape, short length, boolean flag, short arrow) {
		lineType = type;
		lineShape = shape;
		lineLength = length;
		lineArrow = arrow;
		// Whether the line is shown comes from the flag argument, so a call with flag false stores
		// the line but keeps it hidden.
		lineShown = flag;
		setFlagAndDirty(ValueFormatDefs.FLAG_CURRENCY_INDEX, true);
	}

	/**
	 * Hides the border line where it is the given one.
	 */
	public void clearBorderLines(short type, short shape, short length, boolean flag, short arrow) {
		// The flag argument is not compared. If any of the four values differs, nothing changes,
		// lineShown and the border flag included.
		if (lineType == type && lineShape == shape && lineLength == length && lineArrow == arrow) {
			lineShown = false;
			setFlagAndDirty(ValueFormatDefs.FLAG_CURRENCY_INDEX, false);
		}
	}
}
