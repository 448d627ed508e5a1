/*
 * Holds one differential style that belongs to a single sheet: a value field for each font, fill,
 * border, alignment and number-format part, each paired with a modified flag. Every setter writes
 * only its own field, so a value and its flag never change together. A caller filling the style
 * must set the value and then its flag, and must set any group flag, such as fontModified or
 * borderModified, separately. Border sides live in a nested record whose public fields callers
 * write directly.
 */
package com.selnotia.ss;

import com.selnotia.spreadsheet.SheetImpl;
import com.selnotia.format.Borders;
import com.selnotia.format.RGBColor;

/**
 * A differential style, as the dxf records of a style sheet give it: only the parts whose
 * modified flag is set apply. Tables and pivot tables refer to these styles.
 */
public class CellStyle {

	/**
	 * Final and set only by the constructor, so a style stays tied to the sheet it was made for.
	 */
	private final SheetImpl book;

	/**
	 * Created with the style and never replaced, so getBorders hands out the same object each time
	 * and callers change sides in place; inside this class the name Borders refers to the nested
	 * class below, not the imported one.
	 */
	private final Borders borders = new Borders();
	/**
	 * Every value field starts at its Java default (false, 0 or null) and counts only together
	 * with its flag: bold false with boldModified true is a part that applies, while the same bold
	 * false with the flag false is not.
	 */
	private boolean bold;
	private boolean italic;
	private short underline;
	private boolean strikeout;
	private RGBColor fontColor;
	private com.selnotia.util.AbstractStyle numberFormat;
	private byte pattern;
	private RGBColor patternForeground;
	private RGBColor patternBackground;
	private int verticalAlignment;
	private int horizontalAlignment;
	private boolean wrapText;
	private short rotation;
	private int indent;
	private int readingOrder;
	/**
	 * Group flags and per-part flags are separate fields that no method here derives from one
	 * another: setting boldModified leaves fontModified and fontStyleModified false until their
	 * own setters are called.
	 */
	private boolean fontModified;
	private boolean fontStyleModified;
	private boolean boldModified;
	private boolean italicModified;
	private boolean underlineModified;
	private boolean strikeoutModified;
	private boolean fontColorModified;
	private boolean fillModified;
	private boolean patternModified;
	private boolean patternForegroundModified;
	private boolean patternBackgroundModified;
	private boolean borderModified;
	private boolean leftBorderModified;
	private boolean rightBorderModified;
	private boolean topBorderModified;
	private boolean bottomBorderModified;
	private boolean horizontalBorderModified;
	private boolean verticalBorderModified;
	private boolean alignmentModified;
	private boolean verticalAlignmentModified;
	private boolean horizontalAlignmentModified;
	private boolean wrapTextModified;
	private boolean rotationModified;
	private boolean indentModified;
	private boolean readingOrderModified;
	private boolean numberFormatModified;

	/**
	 * Only the sheet is set here, so a new style starts with every part unmodified and every value
	 * at its default.
	 */
	public CellStyle(SheetImpl book) {
		this.book = book;
	}

	public SheetImpl getBook() {
		return book;
	}

	public Borders getBorders() {
		return borders;
	}

	public boolean getBold() {
		return bold;
	}

	/**
	 * Stores only the value; without setBoldModified(true) the bold setting is not one of the
	 * parts that apply.
	 */
	public void setBold(boolean value) {
		bold = value;
	}

	public boolean getItalic() {
		return italic;
	}

	public void setItalic(boolean value) {
		italic = value;
	}

	public short getUnderline() {
		return underline;
	}

	public void setUnderline(short value) {
		underline = value;
	}

	public boolean getStrikeout() {
		return strikeout;
	}

	public void setStrikeout(boolean value) {
		strikeout = value;
	}

	/**
	 * The color may be null, which is also its starting value; fontColorModified is not touched.
	 */
	public void setFontColor(RGBColor value) {
		fontColor = value;
	}

	public void setNumberFormat(com.selnotia.util.AbstractStyle value) {
		numberFormat = value;
	}

	public byte getPattern() {
		return pattern;
	}

	/**
	 * Stored as given with no range check; patternModified must be set for the fill to count.
	 */
	public void setPattern(byte value) {
		pattern = value;
	}

	public RGBColor getPatternForeground() {
		return patternForeground;
	}

	public void setPatternForeground(RGBColor value) {
		patternForeground = value;
	}

	public RGBColor getPatternBackground() {
		return patternBackground;
	}

	public void setPatternBackground(RGBColor value) {
		patternBackground = value;
	}

	public int getVerticalAlignment() {
		return verticalAlignment;
	}

	/**
	 * Alignment codes are plain ints stored without checks, and verticalAlignmentModified stays as
	 * it was.
	 */
	public void setVerticalAlignment(int value) {
		verticalAlignment = value;
	}

	public int getHorizontalAlignment() {
		return horizontalAlignment;
	}

	public void setHorizontalAlignment(int value) {
		horizontalAlignment = value;
	}

	public boolean getWrapText() {
		return wrapText;
	}

	public void setWrapText(boolean value) {
		wrapText = value;
	}

	public short getRotation() {
		return rotation;
	}

	/**
	 * Stored as given with no range check; rotationModified is set only through its own setter.
	 */
	public void setRotation(short value) {
		rotation = value;
	}

	public int getIndent() {
		return indent;
	}

	public void setIndent(int value) {
		indent = value;
	}

	public int getReadingOrder() {
		return readingOrder;
	}

	public void setReadingOrder(int value) {
		readingOrder = value;
	}

	public boolean isFontModified() {
		return fontModified;
	}

	/**
	 * Marks the font group alone; the bold, italic, underline, strikeout and color flags keep
	 * their own values.
	 */
	public void setFontModified(boolean modified) {
		fontModified = modified;
	}

	public boolean isFontStyleModified() {
		return fontStyleModified;
	}

	public void setFontStyleModified(boolean modified) {
		fontStyleModified = modified;
	}

	public boolean isBoldModified() {
		return boldModified;
	}

	public void setBoldModified(boolean modified) {
		boldModified = modified;
	}

	public boolean isItalicModified() {
		return italicModified;
	}

	public void setItalicModified(boolean modified) {
		italicModified = modified;
	}

	public boolean isUnderlineModified() {
		return underlineModified;
	}

	public void setUnderlineModified(boolean modified) {
		underlineModified = modified;
	}

	public boolean isStrikeoutModified() {
		return strikeoutModified;
	}

	public void setStrikeoutModified(boolean modified) {
		strikeoutModified = modified;
	}

	public boolean isFontColorModified() {
		return fontColorModified;
	}

	public void setFontColorModified(boolean modified) {
		fontColorModified = modified;
	}

	public boolean isFillModified() {
		return fillModified;
	}

	public void setFillModified(boolean modified) {
		fillModified = modified;
	}

	public boolean isPatternModified() {
		return patternModified;
	}

	public void setPatternModified(boolean modified) {
		patternModified = modified;
	}

	public boolean isPatternForegroundModified() {
		return patternForegroundModified;
	}

	public void setPatternForegroundModified(boolean modified) {
		patternForegroundModified = modified;
	}

	public boolean isPatternBackgroundModified() {
		return patternBackgroundModified;
	}

	public void setPatternBackgroundModified(boolean modified) {
		patternBackgroundModified = modified;
	}

	public boolean isBorderModified() {
		return borderModified;
	}

	/**
	 * Marks the border group without changing any side flag or any field of the borders record.
	 */
	public void setBorderModified(boolean modified) {
		borderModified = modified;
	}

	public boolean isLeftBorderModified() {
		return leftBorderModified;
	}

	public void setLeftBorderModified(boolean modified) {
		leftBorderModified = modified;
	}

	public boolean isRightBorderModified() {
		return rightBorderModified;
	}

	public void setRightBorderModified(boolean modified) {
		rightBorderModified = modified;
	}

	public boolean isTopBorderModified() {
		return topBorderModified;
	}

	public void setTopBorderModified(boolean modified) {
		topBorderModified = modified;
	}

	public boolean isBottomBorderModified() {
		return bottomBorderModified;
	}

	public void setBottomBorderModified(boolean modified) {
		bottomBorderModified = modified;
	}

	public boolean isHorizontalBorderModified() {
		return horizontalBorderModified;
	}

	public void setHorizontalBorderModified(boolean modified) {
		horizontalBorderModified = modified;
	}

	public boolean isVerticalBorderModified() {
		return verticalBorderModified;
	}

	public void setVerticalBorderModified(boolean modified) {
		verticalBorderModified = modified;
	}

	/**
	 * Marks the alignment group alone; vertical, horizontal, wrap, rotation, indent and
	 * reading-order flags stay as they were.
	 */
	public boolean isAlignmentModified() {
		return alignmentModified;
	}

	public void setAlignmentModified(boolean modified) {
		alignmentModified = modified;
	}

	public boolean isVerticalAlignmentModified() {
		return verticalAlignmentModified;
	}

	public void setVerticalAlignmentModified(boolean modified) {
		verticalAlignmentModified = modified;
	}

	public boolean isHorizontalAlignmentModified() {
		return horizontalAlignmentModified;
	}

	public void setHorizontalAlignmentModified(boolean modified) {
		horizontalAlignmentModified = modified;
	}

	public boolean isWrapTextModified() {
		return wrapTextModified;
	}

	public void setWrapTextModified(boolean modified) {
		wrapTextModified = modified;
	}

	public boolean isRotationModified() {
		return rotationModified;
	}

	public void setRotationModified(boolean modified) {
		rotationModified = modified;
	}

	public boolean isIndentModified() {
		return indentModified;
	}

	public void setIndentModified(boolean modified) {
		indentModified = modified;
	}

	public boolean isReadingOrderModified() {
		return readingOrderModified;
	}

	public void setReadingOrderModified(boolean modified) {
		readingOrderModified = modified;
	}

	public boolean isNumberFormatModified() {
		return numberFormatModified;
	}

	/**
	 * Pairs with setNumberFormat, which likewise leaves this flag untouched.
	 */
	public void setNumberFormatModified(boolean modified) {
		numberFormatModified = modified;
	}

	/**
	 * Line styles and colors of the sides and of the inner horizontal and vertical lines.
	 */
	public static class Borders {

		/**
		 * Public and unguarded, like every field of this record: a line style and a color per
		 * side, starting at 0 and null, and written straight by whoever holds the record from
		 * getBorders.
		 */
		public byte leftStyle;

		public byte rightStyle;

		public byte topStyle;

		public byte bottomStyle;

		public byte horizontalStyle;

		public byte verticalStyle;

		/**
		 * Colors are independent of the styles, so a side can have a color while its style is
		 * still 0, or a style with a null color.
		 */
		public RGBColor leftColor;

		public RGBColor rightColor;

		public RGBColor topColor;

		public RGBColor bottomColor;

		public RGBColor horizontalColor;

		public RGBColor verticalColor;
	}
}
