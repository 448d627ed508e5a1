package com.selnotia.spreadsheet;

import com.selnotia.ss.Workbook;
import com.selnotia.style.FontFormat;
import com.selnotia.style.RgbColor;
import com.selnotia.style.TextFormat;
import com.selnotia.util.AbstractValue;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.EngineContext;
import com.selnotia.util.Mutable;
import com.selnotia.util.XlsException;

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
	}

	public RgbColor getPatternForeground() {
		return patternForeground;
	}

	public void setPatternForeground(RgbColor color) {
		patternForeground = color;
	}

	public RgbColor getPatternBackground() {
		return patternBackground;
	}

	public void setPatternBackground(RgbColor color) {
		patternBackground = color;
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
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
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
	}

	/**
	 * Custom number format of the style.
	 */
	public static class NumberFormat {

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
