package com.selnotia.spreadsheet;

import com.selnotia.ss.Workbook;
import com.selnotia.style.CellFormat2;
import com.selnotia.style.FontFormat;
import com.selnotia.style.RgbColor;
import com.selnotia.style.TextFormat;
import com.selnotia.util.AbstractValue;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.EngineContext;
import com.selnotia.util.Mutable;
import com.selnotia.util.NumberFormatCode;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.XlsException;

import java.util.BitSet;

/**
 * Style of a cell range: number format, font, alignment, borders, pattern and protection. The
 * font is a font record of the workbook; the border colors are read back as RGB values.
 */
public class CellStyle extends AbstractValue {

	/**
	 * Shading of a two-color gradient fill; set together with pattern 51.
	 */
	public int gradientShadingStyle;

	public int gradientShadingVariant;

	private final Workbook workbook;

	private FontFormat font = new FontFormat((EngineContext) null);

	private final TextFormat fontStyle;

	/**
	 * The style's own number format; null while it has none.
	 */
	public NumberFormat format;

	private final TextLayout textLayout = new TextLayout();

	private int formatType;

	private boolean mergeCells;

	private boolean wordWrap;

	private short horizontalAlignment;

	private short verticalAlignment;

	private short orientation;

	private short pattern;

	private RgbColor patternForeground = new RgbColor(0);

	private RgbColor patternBackground = new RgbColor(0);

	private short topBorder;

	private RgbColor topBorderColor = new RgbColor(0);

	private short bottomBorder;

	private RgbColor bottomBorderColor = new RgbColor(0);

	private short leftBorder;

	private RgbColor leftBorderColor = new RgbColor(0);

	private short rightBorder;

	private RgbColor rightBorderColor = new RgbColor(0);

	private short horizontalInsideBorder;

	private RgbColor horizontalInsideBorderColor = new RgbColor(0);

	private short verticalInsideBorder;

	private RgbColor verticalInsideBorderColor = new RgbColor(0);

	private short diagonalBorder;

	private boolean diagonalUp;

	private boolean diagonalDown;

	private RgbColor diagonalBorderColor = new RgbColor(0);

	private boolean locked = true;

	private boolean hidden;

	/**
	 * Whether every part of the style applies, not only the parts that were set.
	 */
	private boolean allFormat;

	/**
	 * The properties set on the style, by number: 2 outline, 3 underline, 4 bold weight, 5
	 * strikeout, 6 font colour, 13 pattern, 14 foreground, 15 background, 32 formula hiding and
	 * 33 lock.
	 */
	private final BitSet defined = new BitSet();

	private boolean batchMode;

	private RgbColor foregroundColor;

	private RgbColor backgroundColor;

	private final CellFormat2 alignment = new CellFormat2(null);

	private final CellBorders cellBorders = new CellBorders(this);

	private final ExtFormat extFormat = new ExtFormat(this);

	public CellStyle(Workbook workbook) {
		this.workbook = workbook;
		this.fontStyle = new TextFormat(null);
	}

	protected CellStyle(CellStyle source, CopyInfo copyInfo) {
		super(source, copyInfo);
		this.workbook = source.workbook;
		this.fontStyle = new TextFormat(null);
	}

	@Override
	public Mutable newInstance(CopyInfo copyInfo) {
		return new CellStyle(this, copyInfo);
	}

	@Override
	public void copy(Const source, CopyInfo copyInfo) {
		CellStyle other = (CellStyle) source;
		gradientShadingStyle = other.gradientShadingStyle;
		gradientShadingVariant = other.gradientShadingVariant;
		font = new FontFormat(other.font);
		fontStyle.copy(other.fontStyle, copyInfo);
		if (other.format != null) {
			format = new NumberFormat();
			format.copyFrom(other.format, copyInfo);
			format.formatString = other.format.formatString;
		} else {
			format = null;
		}
		textLayout.shrinkToFit = other.textLayout.shrinkToFit;
		textLayout.indent = other.textLayout.indent;
		formatType = other.formatType;
		mergeCells = other.mergeCells;
		wordWrap = other.wordWrap;
		horizontalAlignment = other.horizontalAlignment;
		verticalAlignment = other.verticalAlignment;
		orientation = other.orientation;
		pattern = other.pattern;
		patternForeground = other.patternForeground;
		patternBackground = other.patternBackground;
		topBorder = other.topBorder;
		topBorderColor = other.topBorderColor;
		bottomBorder = other.bottomBorder;
		bottomBorderColor = other.bottomBorderColor;
		leftBorder = other.leftBorder;
		leftBorderColor = other.leftBorderColor;
		rightBorder = other.rightBorder;
		rightBorderColor = other.rightBorderColor;
		horizontalInsideBorder = other.horizontalInsideBorder;
		horizontalInsideBorderColor = other.horizontalInsideBorderColor;
		verticalInsideBorder = other.verticalInsideBorder;
		verticalInsideBorderColor = other.verticalInsideBorderColor;
		diagonalBorder = other.diagonalBorder;
		diagonalUp = other.diagonalUp;
		diagonalDown = other.diagonalDown;
		diagonalBorderColor = other.diagonalBorderColor;
		locked = other.locked;
		hidden = other.hidden;
		allFormat = other.allFormat;
		defined.clear();
		defined.or(other.defined);
		foregroundColor = other.foregroundColor;
		backgroundColor = other.backgroundColor;
		alignment.copy(other.alignment, copyInfo);
	}

	public Workbook getWorkbook() {
		return workbook;
	}

	public FontFormat getFont() {
		return font;
	}

	public void setFont(FontFormat font) {
		this.font = font;
	}

	public TextFormat getFontStyle() {
		return fontStyle;
	}

	/**
	 * The style's number format, made on first use.
	 */
	public NumberFormat getNumberFormat() {
		if (format == null)
			format = new NumberFormat();
		return format;
	}

	public TextLayout getTextLayout() {
		return textLayout;
	}

	public int getFormatType() {
		return formatType;
	}

	public void setFormatType(int formatType) {
		this.formatType = formatType;
	}

	public boolean isMergeCells() {
		return mergeCells;
	}

	public void setMergeCells(boolean merge) {
		mergeCells = merge;
	}

	public String getFontName() {
		return font.fontName;
	}

	public void setFontName(String name) {
		font.fontName = name;
	}

	public int getFontCharSet() {
		return font.charset;
	}

	public void setFontCharSet(int charset) {
		font.charset = charset;
	}

	/**
	 * Font size in twentieths of a point.
	 */
	public int getFontSize() {
		return font.height;
	}

	public void setFontSize(int size) throws XlsException {
		font.height = size;
	}

	public boolean isFontBold() {
		return font.bold;
	}

	public void setFontBold(boolean value) {
		font.bold = value;
		defined.set(4);
	}

	public boolean isFontItalic() {
		return font.italic;
	}

	public void setFontItalic(boolean value) {
		font.italic = value;
	}

	public boolean isFontStrikeout() {
		return font.strikeout;
	}

	public void setFontStrikeout(boolean value) {
		font.strikeout = value;
		defined.set(5);
	}

	public boolean isFontOutline() {
		return font.outline;
	}

	public void setFontOutline(boolean value) {
		font.outline = value;
	}

	public boolean isFontShadow() {
		return font.shadow;
	}

	public void setFontShadow(boolean value) {
		font.shadow = value;
	}

	public boolean isFontSuperscript() {
		return font.superscript;
	}

	public void setFontSuperscript(boolean value) {
		font.superscript = value;
	}

	public void setFontSubscript(boolean value) {
		font.escapement = value ? 2 : 0;
	}

	public boolean isFontSubscript() {
		return font.escapement == 2;
	}

	public RgbColor getFontColor() {
		return font.getColor();
	}

	public void setFontColor(RgbColor color) {
		font.setColor(color);
		defined.set(6);
	}

	public boolean isWordWrap() {
		return wordWrap;
	}

	public void setWordWrap(boolean wrap) {
		wordWrap = wrap;
	}

	public short getPattern() {
		return pattern;
	}

	public void setPattern(short pattern) {
		this.pattern = pattern;
		defined.set(13);
	}

	public RgbColor getPatternForeground() {
		return patternForeground;
	}

	public void setPatternForeground(RgbColor color) {
		patternForeground = color;
		defined.set(14);
	}

	public RgbColor getPatternBackground() {
		return patternBackground;
	}

	public void setPatternBackground(RgbColor color) {
		patternBackground = color;
		defined.set(15);
	}

	public short getHorizontalAlignment() {
		return horizontalAlignment;
	}

	public void setHorizontalAlignment(short alignment) {
		horizontalAlignment = alignment;
	}

	public short getVerticalAlignment() {
		return verticalAlignment;
	}

	public void setVerticalAlignment(short alignment) {
		verticalAlignment = alignment;
	}

	public short getTopBorder() {
		return topBorder;
	}

	public void setTopBorder(short style) {
		topBorder = style;
	}

	public int getTopBorderColor() {
		return topBorderColor.getRgb();
	}

	public void setTopBorderColor(RgbColor color) throws XlsException {
		topBorderColor = color;
	}

	public short getBottomBorder() {
		return bottomBorder;
	}

	public void setBottomBorder(short style) {
		bottomBorder = style;
	}

	public int getBottomBorderColor() {
		return bottomBorderColor.getRgb();
	}

	public void setBottomBorderColor(RgbColor color) {
		bottomBorderColor = color;
	}

	public short getLeftBorder() {
		return leftBorder;
	}

	public void setLeftBorder(short style) {
		leftBorder = style;
	}

	public int getLeftBorderColor() {
		return leftBorderColor.getRgb();
	}

	public void setLeftBorderColor(RgbColor color) {
		leftBorderColor = color;
	}

	public short getRightBorder() {
		return rightBorder;
	}

	public void setRightBorder(short style) {
		rightBorder = style;
	}

	public int getRightBorderColor() {
		return rightBorderColor.getRgb();
	}

	public void setRightBorderColor(RgbColor color) {
		rightBorderColor = color;
	}

	public short getHorizontalInsideBorder() {
		return horizontalInsideBorder;
	}

	public void setHorizontalInsideBorder(short style) {
		horizontalInsideBorder = style;
	}

	public int getHorizontalInsideBorderColor() {
		return horizontalInsideBorderColor.getRgb();
	}

	public void setHorizontalInsideBorderColor(RgbColor color) {
		horizontalInsideBorderColor = color;
	}

	public short getVerticalInsideBorder() {
		return verticalInsideBorder;
	}

	public void setVerticalInsideBorder(short style) {
		verticalInsideBorder = style;
	}

	public int getVerticalInsideBorderColor() {
		return verticalInsideBorderColor.getRgb();
	}

	public void setVerticalInsideBorderColor(RgbColor color) {
		verticalInsideBorderColor = color;
	}

	public void setDiagonalBorder(short style, boolean up, boolean down, RgbColor color) {
		diagonalBorder = style;
		diagonalUp = up;
		diagonalDown = down;
		diagonalBorderColor = color;
	}

	public short getOrientation() {
		return orientation;
	}

	public void setOrientation(short orientation) {
		this.orientation = orientation;
	}

	public boolean isLocked() {
		return locked;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
		defined.set(33);
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
		defined.set(32);
	}

	/**
	 * While on, changes are collected; refresh ends the batch.
	 */
	public void setBatchMode(boolean batchMode) {
		this.batchMode = batchMode;
	}

	/**
	 * Ends a batch of changes, so that the style is read as it now stands.
	 */
	public void refresh() {
		batchMode = false;
	}

	/**
	 * Whether the property of the number was set on the style; see defined for the numbers.
	 */
	public boolean isDefined(short property) {
		switch (property) {
		case 2:
			return defined.get(2) || fontStyle.isDefined(TextFormat.outlineFlag);
		case 3:
			return defined.get(3) || fontStyle.isDefined(TextFormat.underlineFlag);
		case 6:
			return defined.get(6) || fontStyle.isDefined(TextFormat.colorFlag);
		default:
			return defined.get(property);
		}
	}

	public boolean hasNumberFormat() {
		return format != null;
	}

	/**
	 * Takes the code as the style's number format, with its text in the workbook's locale.
	 */
	public void setNumberFormat(NumberFormatCode code) {
		NumberFormat number = new NumberFormat();
		number.copyFrom(code, null);
		if (workbook != null) {
			TextBuffer text = new TextBuffer();
			code.formatTo(workbook.getContext(), workbook.getContext().getConfig(), text);
			number.formatString = text.toString();
		}
		format = number;
	}

	/**
	 * Whether the font size, outline, underline, bold weight, strikeout or font colour was set.
	 */
	public boolean hasFontChanges() {
		return fontStyle.isDefined(TextFormat.sizeFlag) || isDefined((short) 2) || isDefined((short) 3)
				|| isDefined((short) 4) || isDefined((short) 5) || isDefined((short) 6);
	}

	public boolean isUnderline() {
		return fontStyle.isUnderline();
	}

	public boolean isOutline() {
		return fontStyle.isOutline();
	}

	/**
	 * Strikeout, as the style's font has it.
	 */
	public boolean isFontExtended() {
		return isFontStrikeout();
	}

	public void setFontExtended(boolean value) {
		setFontStrikeout(value);
	}

	/**
	 * Bold, as the style's font has it.
	 */
	public boolean isBoldWeight() {
		return isFontBold();
	}

	public void setBoldWeight(boolean value) {
		setFontBold(value);
	}

	/**
	 * The alignment of the style: horizontal and vertical alignment, wrapping and rotation.
	 */
	public CellFormat2 getAlignment() {
		return alignment;
	}

	public boolean hasAlignmentChanges() {
		return alignment.isDefined(CellFormat2.fillKey) || alignment.isDefined(CellFormat2.verticalKey)
				|| alignment.isDefined(CellFormat2.flagKey) || alignment.isDefined(CellFormat2.rotationKey);
	}

	public CellBorders getCellBorders() {
		return cellBorders;
	}

	/**
	 * The border lines by slot, for reading their styles and colours.
	 */
	public CellBorders getBorderLines() {
		return cellBorders;
	}

	/**
	 * The line style of the border slot (see CellBorders).
	 */
	short getBorderLine(int slot) {
		switch (slot) {
		case 0:
			return bottomBorder;
		case 1:
			return horizontalInsideBorder;
		case 2:
			return leftBorder;
		case 3:
			return diagonalDown ? diagonalBorder : 0;
		case 4:
			return topBorder;
		case 5:
			return diagonalUp ? diagonalBorder : 0;
		case 6:
			return rightBorder;
		default:
			return verticalInsideBorder;
		}
	}

	void setBorderLine(int slot, short style) {
		switch (slot) {
		case 0:
			bottomBorder = style;
			break;
		case 1:
			horizontalInsideBorder = style;
			break;
		case 2:
			leftBorder = style;
			break;
		case 3:
			diagonalBorder = style;
			diagonalDown = style != 0;
			break;
		case 4:
			topBorder = style;
			break;
		case 5:
			diagonalBorder = style;
			diagonalUp = style != 0;
			break;
		case 6:
			rightBorder = style;
			break;
		default:
			verticalInsideBorder = style;
			break;
		}
	}

	RgbColor getBorderLineColor(int slot) {
		switch (slot) {
		case 0:
			return bottomBorderColor;
		case 1:
			return horizontalInsideBorderColor;
		case 2:
			return leftBorderColor;
		case 3:
		case 5:
			return diagonalBorderColor;
		case 4:
			return topBorderColor;
		case 6:
			return rightBorderColor;
		default:
			return verticalInsideBorderColor;
		}
	}

	void setBorderLineColor(int slot, RgbColor color) {
		switch (slot) {
		case 0:
			bottomBorderColor = color;
			break;
		case 1:
			horizontalInsideBorderColor = color;
			break;
		case 2:
			leftBorderColor = color;
			break;
		case 3:
		case 5:
			diagonalBorderColor = color;
			break;
		case 4:
			topBorderColor = color;
			break;
		case 6:
			rightBorderColor = color;
			break;
		default:
			verticalInsideBorderColor = color;
			break;
		}
	}

	/**
	 * The foreground of the pattern, as the pattern was given it.
	 */
	public RgbColor getForeground() {
		return patternForeground;
	}

	public void setForeground(RgbColor color) {
		setPatternForeground(color);
	}

	/**
	 * The foreground colour given apart from the pattern; null until one is given.
	 */
	public RgbColor getForegroundColor() {
		return foregroundColor;
	}

	public void setForegroundColor(RgbColor color) {
		foregroundColor = color;
		defined.set(14);
	}

	public RgbColor getBackground() {
		return patternBackground;
	}

	public void setBackground(RgbColor color) {
		setPatternBackground(color);
	}

	/**
	 * The background colour given apart from the pattern; null until one is given.
	 */
	public RgbColor getBackgroundColor() {
		return backgroundColor;
	}

	public void setBackgroundColor(RgbColor color) {
		backgroundColor = color;
		defined.set(15);
	}

	public boolean hasPatternChanges() {
		return isDefined((short) 13) || isDefined((short) 14) || isDefined((short) 15);
	}

	/**
	 * The protection of the style: lock and formula hiding.
	 */
	public ExtFormat getExtFormat() {
		return extFormat;
	}

	/**
	 * Every part of the style applies from now on.
	 */
	public void useAllFormat() {
		allFormat = true;
	}

	public boolean isAllFormat() {
		return allFormat;
	}

	/**
	 * Back to the default style of the workbook: default font, no number format, general
	 * alignment, no borders, no pattern, locked and not hidden.
	 */
	public void resetFormat() {
		font = new FontFormat((EngineContext) null);
		format = null;
		textLayout.shrinkToFit = false;
		textLayout.indent = 0;
		formatType = 0;
		mergeCells = false;
		wordWrap = false;
		horizontalAlignment = 0;
		verticalAlignment = 0;
		orientation = 0;
		pattern = 0;
		patternForeground = new RgbColor(0);
		patternBackground = new RgbColor(0);
		topBorder = 0;
		topBorderColor = new RgbColor(0);
		bottomBorder = 0;
		bottomBorderColor = new RgbColor(0);
		leftBorder = 0;
		leftBorderColor = new RgbColor(0);
		rightBorder = 0;
		rightBorderColor = new RgbColor(0);
		horizontalInsideBorder = 0;
		horizontalInsideBorderColor = new RgbColor(0);
		verticalInsideBorder = 0;
		verticalInsideBorderColor = new RgbColor(0);
		diagonalBorder = 0;
		diagonalUp = false;
		diagonalDown = false;
		locked = true;
		hidden = false;
		allFormat = false;
		defined.clear();
		foregroundColor = null;
		backgroundColor = null;
	}

	/**
	 * Custom number format of the style.
	 */
	public static class NumberFormat extends NumberFormatCode {

		private String formatString;

		public String getFormatString() {
			return formatString;
		}

		public void setFormatString(String format) {
			formatString = format;
		}
	}

	/**
	 * Shrink to fit and indent of the cell text.
	 */
	public static class TextLayout {

		private boolean shrinkToFit;

		private int indent;

		public boolean isShrinkToFit() {
			return shrinkToFit;
		}

		public void setShrinkToFit(boolean shrink) {
			shrinkToFit = shrink;
		}

		public int getIndent() {
			return indent;
		}

		public void setIndent(int indent) {
			this.indent = indent;
		}
	}
}
