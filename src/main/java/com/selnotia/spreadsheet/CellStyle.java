package com.selnotia.spreadsheet;

import com.selnotia.ss.Workbook;
import com.selnotia.style.BorderSpec;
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
	 * The properties set on the style, by number: 0 font name, 1 font size, 2 outline, 3
	 * underline, 4 bold weight, 5 strikeout, 6 font colour, 7 italic, 8 shadow, 9 superscript or
	 * subscript, 10 character set, 11 number format, 12 word wrap, 13 pattern, 14 foreground, 15
	 * background, 16 horizontal and 17 vertical alignment, 18 orientation, 19 merging, 20 + the
	 * border slot of CellBorders for the borders (20 bottom, 21 inside horizontal, 22 left, 23
	 * and 25 diagonal, 24 top, 26 right, 27 inside vertical), 32 formula hiding and 33 lock.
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

	/**
	 * The format of the selection of a window: the format of the first cell of its first range
	 * on the active sheet, with no part counted as set.
	 */
	public CellStyle(SelectionHelper helper) throws XlsException {
		this(helper.getActiveSheet().workbook);
		SheetImpl active = helper.getActiveSheet();
		CellRange2.ObjectList ranges = helper.getSelection().getRanges();
		CellRange2 first = ranges.size() > 0 ? ranges.get(0) : null;
		setSheet(active);
		readFrom(active, first != null ? first.getTop() : 0, first != null ? first.getLeft() : 0);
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
			format.changed = other.format.changed;
		} else {
			format = null;
		}
		textLayout.shrinkToFit = other.textLayout.shrinkToFit;
		textLayout.indent = other.textLayout.indent;
		textLayout.changed = other.textLayout.changed;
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
		defined.set(19);
	}

	public String getFontName() {
		return font.fontName;
	}

	public void setFontName(String name) {
		font.fontName = name;
		defined.set(0);
	}

	public int getFontCharSet() {
		return font.charset;
	}

	public void setFontCharSet(int charset) {
		font.charset = charset;
		defined.set(10);
	}

	/**
	 * Font size in twentieths of a point.
	 */
	public int getFontSize() {
		return font.height;
	}

	public void setFontSize(int size) throws XlsException {
		font.height = size;
		fontStyle.setSize(size);
		defined.set(1);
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
		defined.set(7);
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
		defined.set(2);
	}

	public boolean isFontShadow() {
		return font.shadow;
	}

	public void setFontShadow(boolean value) {
		font.shadow = value;
		defined.set(8);
	}

	public boolean isFontSuperscript() {
		return font.superscript;
	}

	public void setFontSuperscript(boolean value) {
		font.superscript = value;
		defined.set(9);
	}

	public void setFontSubscript(boolean value) {
		font.escapement = value ? 2 : 0;
		defined.set(9);
	}

	public boolean isFontSubscript() {
		return font.escapement == 2;
	}

	public RgbColor getFontColor() {
		return fromPalette(font.getColor());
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
		defined.set(12);
	}

	public short getPattern() {
		return pattern;
	}

	public void setPattern(short pattern) {
		this.pattern = pattern;
		defined.set(13);
	}

	public RgbColor getPatternForeground() {
		return fromPalette(patternForeground);
	}

	public void setPatternForeground(RgbColor color) {
		patternForeground = color;
		defined.set(14);
	}

	public RgbColor getPatternBackground() {
		return fromPalette(patternBackground);
	}

	/**
	 * A colour kept as a palette index, with the RGB of that entry of the book's palette, as the
	 * .xls reader gives it; other colours as they are.
	 */
	private RgbColor fromPalette(RgbColor color) {
		if (!color.isIndexed())
			return color;
		return new RgbColor(workbook.getPalette().getColor(color.getIndex()), color.getIndex());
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
		defined.set(16);
	}

	public short getVerticalAlignment() {
		return verticalAlignment;
	}

	public void setVerticalAlignment(short alignment) {
		verticalAlignment = alignment;
		defined.set(17);
	}

	public short getTopBorder() {
		return topBorder;
	}

	public void setTopBorder(short style) {
		topBorder = style;
		defined.set(24);
	}

	public int getTopBorderColor() {
		return fromPalette(topBorderColor).getRgb();
	}

	public void setTopBorderColor(RgbColor color) throws XlsException {
		topBorderColor = color;
		defined.set(24);
	}

	public short getBottomBorder() {
		return bottomBorder;
	}

	public void setBottomBorder(short style) {
		bottomBorder = style;
		defined.set(20);
	}

	public int getBottomBorderColor() {
		return fromPalette(bottomBorderColor).getRgb();
	}

	public void setBottomBorderColor(RgbColor color) {
		bottomBorderColor = color;
		defined.set(20);
	}

	public short getLeftBorder() {
		return leftBorder;
	}

	public void setLeftBorder(short style) {
		leftBorder = style;
		defined.set(22);
	}

	public int getLeftBorderColor() {
		return fromPalette(leftBorderColor).getRgb();
	}

	public void setLeftBorderColor(RgbColor color) {
		leftBorderColor = color;
		defined.set(22);
	}

	public short getRightBorder() {
		return rightBorder;
	}

	public void setRightBorder(short style) {
		rightBorder = style;
		defined.set(26);
	}

	public int getRightBorderColor() {
		return fromPalette(rightBorderColor).getRgb();
	}

	public void setRightBorderColor(RgbColor color) {
		rightBorderColor = color;
		defined.set(26);
	}

	public short getHorizontalInsideBorder() {
		return horizontalInsideBorder;
	}

	public void setHorizontalInsideBorder(short style) {
		horizontalInsideBorder = style;
		defined.set(21);
	}

	public int getHorizontalInsideBorderColor() {
		return fromPalette(horizontalInsideBorderColor).getRgb();
	}

	public void setHorizontalInsideBorderColor(RgbColor color) {
		horizontalInsideBorderColor = color;
		defined.set(21);
	}

	public short getVerticalInsideBorder() {
		return verticalInsideBorder;
	}

	public void setVerticalInsideBorder(short style) {
		verticalInsideBorder = style;
		defined.set(27);
	}

	public int getVerticalInsideBorderColor() {
		return fromPalette(verticalInsideBorderColor).getRgb();
	}

	public void setVerticalInsideBorderColor(RgbColor color) {
		verticalInsideBorderColor = color;
		defined.set(27);
	}

	public void setDiagonalBorder(short style, boolean up, boolean down, RgbColor color) {
		diagonalBorder = style;
		diagonalUp = up;
		diagonalDown = down;
		diagonalBorderColor = color;
		defined.set(23);
		defined.set(25);
	}

	public short getOrientation() {
		return orientation;
	}

	/**
	 * Sets the text angle: -90 to 90 degrees, or 91 for stacked letters; another angle throws
	 * InvalidArgument.
	 */
	public void setOrientation(short orientation) throws XlsException {
		if (orientation < -90 || orientation > 91)
			throw new XlsException("InvalidArgument");
		this.orientation = orientation;
		defined.set(18);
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
	 * Ends a batch of changes, so that the style is read as it now stands: a number format text
	 * given through setFormatString becomes the style's number format.
	 */
	public void refresh() {
		batchMode = false;
		if (format != null && format.changed && format.formatString != null && workbook != null) {
			NumberFormatCode code = new NumberFormatCode();
			TextBuffer text = new TextBuffer();
			text.assign(format.formatString);
			if (!code.parse(workbook.getContext(), text, null, workbook.getContext().getConfig()))
				code.literalText = new TextBuffer(format.formatString);
			setNumberFormat(code);
		}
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

	/**
	 * Whether the number format was set, as applying the style takes it.
	 */
	public boolean hasNumberFormat() {
		return format != null && (isSet(11) || format.changed);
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
		defined.set(11);
	}

	/**
	 * Whether the font size, outline, underline, bold weight, strikeout, font colour or italic was
	 * set.
	 */
	public boolean hasFontChanges() {
		return fontStyle.isDefined(TextFormat.sizeFlag) || isDefined((short) 2) || isDefined((short) 3)
				|| isDefined((short) 4) || isDefined((short) 5) || isDefined((short) 6) || isDefined((short) 7);
	}

	public boolean isUnderline() {
		return fontStyle.isUnderline();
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
		return isDefined((short) 16) || alignment.isDefined(CellFormat2.verticalKey)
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
		defined.set(20 + slot);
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
		defined.set(20 + slot);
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
	 * Takes the format of the cell at row and col of sheet as this style: the cell's own format,
	 * or the row or column format where the cell does not exist. Afterwards no part counts as
	 * set, so that applying the style changes only what is set later.
	 */
	public void readFrom(SheetImpl sheet, int row, int col) {
		CellRecord cell = sheet.getCell(row, col);
		CellData f = cell != null ? cell.style : sheet.getStyleAt(row, col);
		this.sheet = sheet;
		setStyle(f != null ? f : sheet.workbook.getDefaultStyle(), true);
	}

	/**
	 * The sheet the style was read from; null for a style made on its own.
	 */
	private SheetImpl sheet;

	public SheetImpl getSheet() {
		return sheet;
	}

	public void setSheet(SheetImpl sheet) {
		this.sheet = sheet;
	}

	/**
	 * Takes the cell format f as this style. With asBase no part counts as set afterwards, so
	 * that applying the style changes only what is set later; without it every part read counts
	 * as set.
	 */
	public void setStyle(CellData f, boolean asBase) {
		if (f.font != null)
			font = new FontFormat(f.font);
		fontStyle.copyAll(font);
		if (asBase)
			fontStyle.resetFill();
		if (f.styleRef != null)
			setNumberFormat(f.styleRef);
		else
			format = null;
		wordWrap = f.wrapText;
		horizontalAlignment = (short) f.getHAlign();
		verticalAlignment = (short) f.rowIndex;
		orientation = f.rotation;
		mergeCells = f.merged;
		textLayout.shrinkToFit = f.shrinkToFit;
		textLayout.indent = f.getIndent();
		pattern = f.pattern;
		if (f.foreground != null)
			patternForeground = f.foreground;
		if (f.background != null)
			patternBackground = f.background;
		BorderSpec b = f.data;
		topBorder = b.topStyle;
		bottomBorder = b.bottomStyle;
		leftBorder = b.leftStyle;
		rightBorder = b.rightStyle;
		diagonalBorder = b.diagonalStyle;
		diagonalUp = b.showDiagonalUp;
		diagonalDown = b.showDiagonalDown;
		if (b.topColor != null)
			topBorderColor = b.topColor;
		if (b.bottomColor != null)
			bottomBorderColor = b.bottomColor;
		if (b.leftColor != null)
			leftBorderColor = b.leftColor;
		if (b.rightColor != null)
			rightBorderColor = b.rightColor;
		if (b.diagonalColor != null)
			diagonalBorderColor = b.diagonalColor;
		locked = f.locked;
		hidden = f.flagLo;
		allFormat = !asBase;
		defined.clear();
		textLayout.changed = false;
		if (format != null)
			format.changed = false;
	}

	/**
	 * Applies the style to the cells from row1/col1 to row2/col2 of sheet. Each cell takes its
	 * format with the parts of this style that were set (every part after useAllFormat): the
	 * outer borders go to the edge cells of the range and the inside borders between its cells.
	 * A range of whole rows or columns is applied over the rows and columns the sheet uses. A
	 * style that merges cells also records the range as merged on the sheet; one that unmerges
	 * them drops each merged area that the range meets, with the merged mark of its cells. An area
	 * off the sheet throws BadRC, and a protected sheet that does not allow formatting cells throws
	 * SheetIsProtected, before any cell changes.
	 */
	public void applyRange(SheetImpl sheet, int row1, int col1, int row2, int col2) throws XlsException {
		CellRef.checkAreaBounds(row1, col1, row2, col2);
		sheet.checkAllowed(com.selnotia.WorkBook.sheetProtectionAllowFormatCells);
		refresh();
		int lastRow = row2 - row1 >= 1048575 ? Math.min(row2, sheet.getLastRowIndex()) : row2;
		int lastCol = col2 - col1 >= 16383 ? Math.min(col2, sheet.getLastCol()) : col2;
		for (int r = row1; r <= lastRow; r++) {
			for (int c = col1; c <= lastCol; c++) {
				CellRecord cell = sheet.getCell(r, c);
				if (cell == null)
					cell = sheet.getCellWithDefaults(r, c, false, true, false);
				cell.style = applyTo(sheet.workbook, cell.style, r == row1, r == row2, c == col1, c == col2);
			}
		}
		if (isSet(19) && mergeCells)
			sheet.mergeCells(row1, col1, row2, col2, false);
		if (isSet(19) && !mergeCells) {
			com.selnotia.style.GridIndex.Region areas = sheet.cellIndex.createRange(Selection.MERGED, row1, col1, row2, col2);
			while (areas.hasNext()) {
				Selection area = (Selection) areas.next();
				for (int r = area.getTop(); r <= Math.min(area.getBottom(), sheet.getLastRowIndex()); r++) {
					for (int c = area.getLeft(); c <= Math.min(area.getRight(), sheet.getLastCol()); c++) {
						CellRecord cell = sheet.getCell(r, c);
						if (cell != null)
							cell.style = sheet.workbook.xfTable.withMerged(cell.style, false);
					}
				}
				area.detachSheet(sheet, false);
			}
		}
		if (lastRow >= row1)
			sheet.refreshRange(row1, lastRow, false, true);
		sheet.workbook.setModified(true);
	}

	/**
	 * Sets target to target with this style applied over it, as for a cell on all four edges of a
	 * range.
	 */
	public void applyOver(CellData target) {
		target.copy(applyTo(workbook, target, true, true, true, true), null);
	}

	/**
	 * Applies the style, as applyRange, to every range of the window's selection on each of its
	 * selected sheets.
	 */
	public void applyTo(SelectionHelper helper) throws XlsException {
		CellRange2.ObjectList ranges = helper.getSelection().getRanges();
		helper.reset();
		while (helper.next()) {
			for (int i = 0; i < ranges.size(); i++) {
				CellRange2 range = ranges.get(i);
				applyRange(helper.sheet, range.getTop(), range.getLeft(), range.getBottom(), range.getRight());
			}
		}
	}

	/**
	 * Applies the style to the range on each sheet from sheet1 to sheet2 of book, as applyRange.
	 */
	public void applyRangeTo(Workbook book, int sheet1, int row1, int col1, int sheet2, int row2, int col2)
			throws XlsException {
		for (int i = sheet1; i <= sheet2; i++)
			applyRange(book.getSheetAt(i), row1, col1, row2, col2);
	}

	private boolean isSet(int property) {
		return allFormat || defined.get(property);
	}

	/**
	 * The format of book equal to base with the set parts of this style; top, bottom, left and
	 * right tell which edges of the range the cell lies on.
	 */
	private CellData applyTo(Workbook book, CellData base, boolean top, boolean bottom, boolean left, boolean right) {
		CellData f = new CellData();
		f.copy(base, null);
		if (format != null && (isSet(11) || format.changed)) {
			NumberFormatCode code = new NumberFormatCode();
			if (format.changed && format.formatString != null) {
				TextBuffer text = new TextBuffer();
				text.assign(format.formatString);
				if (!code.parse(book.getContext(), text, null, book.getContext().getConfig()))
					code.literalText = new TextBuffer(format.formatString);
			} else {
				code.copyFrom(format, null);
			}
			f.styleRef = book.internFormat(code);
			f.flagT = true;
		}
		if (allFormat || hasFontChanges() || defined.get(0) || defined.get(1) || defined.get(7)
				|| defined.get(8) || defined.get(9) || defined.get(10)) {
			FontFormat target = new FontFormat(f.font != null ? f.font : book.getDefaultFont());
			if (isSet(0) && font.fontName != null)
				target.fontName = font.fontName;
			if (isSet(1) && font.height > 0)
				target.height = font.height;
			if (isSet(2))
				target.outline = font.outline;
			if (isSet(4))
				target.bold = font.bold;
			if (isSet(5))
				target.strikeout = font.strikeout;
			if (isSet(6) && font.getColor() != null)
				target.setColor(font.getColor());
			if (isSet(7))
				target.italic = font.italic;
			if (isSet(8))
				target.shadow = font.shadow;
			if (isSet(9)) {
				target.superscript = font.superscript;
				target.escapement = font.escapement;
			}
			if (isSet(10))
				target.charset = font.charset;
			if (fontStyle.isDefined(TextFormat.sizeFlag))
				target.height = fontStyle.getSize();
			if (fontStyle.isDefined(TextFormat.underlineFlag)) {
				target.underline = fontStyle.isUnderline();
				target.underlineStyle = fontStyle.getUnderline().getValue();
			}
			if (fontStyle.isDefined(TextFormat.outlineFlag))
				target.outline = fontStyle.isOutline();
			if (fontStyle.isDefined(TextFormat.colorFlag) && fontStyle.getColor() != null)
				target.setColor(fontStyle.getColor());
			f.font = book.getFont(target);
			f.flagU = true;
		}
		boolean aligned = false;
		if (isSet(12)) {
			f.wrapText = wordWrap;
			aligned = true;
		}
		if (alignment.isDefined(CellFormat2.flagKey)) {
			f.wrapText = alignment.isWrap();
			aligned = true;
		}
		if (isSet(16)) {
			f.setType(horizontalAlignment);
			aligned = true;
		}
		if (isSet(17)) {
			f.rowIndex = verticalAlignment;
			aligned = true;
		}
		if (isSet(18)) {
			f.rotation = orientation;
			aligned = true;
		}
		if (isSet(19)) {
			f.merged = mergeCells;
			aligned = true;
		}
		if (allFormat || textLayout.changed) {
			f.shrinkToFit = textLayout.shrinkToFit;
			f.setCount(textLayout.indent);
			aligned = true;
		}
		if (aligned)
			f.flagV = true;
		BorderSpec b = f.data;
		boolean bordered = false;
		if (top ? isSet(24) : isSet(21)) {
			b.topStyle = (byte) (top ? topBorder : horizontalInsideBorder);
			b.topColor = indexed(book, top ? topBorderColor : horizontalInsideBorderColor);
			bordered = true;
		}
		if (bottom ? isSet(20) : isSet(21)) {
			b.bottomStyle = (byte) (bottom ? bottomBorder : horizontalInsideBorder);
			b.bottomColor = indexed(book, bottom ? bottomBorderColor : horizontalInsideBorderColor);
			bordered = true;
		}
		if (left ? isSet(22) : isSet(27)) {
			b.leftStyle = (byte) (left ? leftBorder : verticalInsideBorder);
			b.leftColor = indexed(book, left ? leftBorderColor : verticalInsideBorderColor);
			bordered = true;
		}
		if (right ? isSet(26) : isSet(27)) {
			b.rightStyle = (byte) (right ? rightBorder : verticalInsideBorder);
			b.rightColor = indexed(book, right ? rightBorderColor : verticalInsideBorderColor);
			bordered = true;
		}
		if (isSet(23) || isSet(25)) {
			b.diagonalStyle = (byte) diagonalBorder;
			b.diagonalColor = indexed(book, diagonalBorderColor);
			b.showDiagonalUp = diagonalUp;
			b.showDiagonalDown = diagonalDown;
			bordered = true;
		}
		if (bordered)
			f.flagW = true;
		boolean filled = false;
		if (isSet(13)) {
			f.pattern = pattern;
			filled = true;
		}
		if (isSet(14)) {
			f.foreground = foregroundColor != null ? foregroundColor : patternForeground;
			filled = true;
		}
		if (isSet(15)) {
			f.background = backgroundColor != null ? backgroundColor : patternBackground;
			filled = true;
		}
		if (filled)
			f.flagX = true;
		if (isSet(33)) {
			f.locked = locked;
			f.enabled = true;
		}
		if (isSet(32)) {
			f.flagLo = hidden;
			f.enabled = true;
		}
		return book.intern(f);
	}

	/**
	 * A colour set by its rgb value, whose index is that value, with the index of the nearest
	 * colour of the book's palette, which borders are drawn in; other colours as they are.
	 */
	private static RgbColor indexed(Workbook book, RgbColor color) {
		if (color == null || color.isIndexed() || color.isAuto() || color.getIndex() != (byte) color.getRgb())
			return color;
		return new RgbColor(color.getRgb(), book.getPalette().findNearestIndex(color.getRgb(), 8));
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
		textLayout.changed = false;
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
			changed = true;
		}

		/**
		 * Whether the format text was given through setFormatString.
		 */
		boolean changed;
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
			changed = true;
		}

		public int getIndent() {
			return indent;
		}

		public void setIndent(int indent) {
			this.indent = indent;
			changed = true;
		}

		/**
		 * Whether shrink to fit or the indent was given.
		 */
		boolean changed;
	}
}
