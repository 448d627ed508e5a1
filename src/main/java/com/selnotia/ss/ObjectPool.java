package com.selnotia.ss;

import com.selnotia.border.CellRef;
import com.selnotia.border.FontRecord;
import com.selnotia.spreadsheet.CellRange2;
import com.selnotia.spreadsheet.CellStyle;
import com.selnotia.spreadsheet.RangeSet;
import com.selnotia.style.RgbColor;
import com.selnotia.util.FormatException;
import com.selnotia.util.FormatOptions;
import com.selnotia.util.XlsException;

/**
 * A cell format taken apart into its parts: number format, font, alignment, borders, fill and
 * protection. Each value records that it was set; hasAttribute tells by attribute number.
 */
public class ObjectPool {

	/** The attribute numbers that hasAttribute takes. */
	public static final short ITALIC = 2;
	public static final short BOLD = 3;
	public static final short STRIKEOUT = 4;
	public static final short UNDERLINE = 5;
	public static final short FONT_COLOR = 6;
	public static final short PATTERN = 13;
	public static final short FOREGROUND = 14;
	public static final short BACKGROUND = 15;
	public static final short LOCKED = 32;
	public static final short HIDDEN = 33;

	/** The highest fill pattern and line style codes a format takes. */
	private static final int MAX_PATTERN = 18;
	private static final int MAX_LINE_STYLE = 13;

	/**
	 * A line style code of a border edge.
	 */
	public static final class LineStyle {
		private final short code;

		LineStyle(short code) {
			this.code = code;
		}

		public short getCode() {
			return code;
		}
	}

	/**
	 * The border part: a line style and a colour index for each edge key of CopyUtil, with
	 * whether the edge was set.
	 */
	public static final class Borders {
		/** The colour index an edge without a colour reads as: the default foreground. */
		private static final int DEFAULT_COLOR = 64;

		private final short[] styles = new short[CopyUtil.EDGE_COUNT];
		private final CellRef[] colors = new CellRef[CopyUtil.EDGE_COUNT];
		private final boolean[] set = new boolean[CopyUtil.EDGE_COUNT];

		public void setStyle(int edge, short style) {
			styles[edge] = style;
			set[edge] = true;
		}

		public void setColor(int edge, CellRef color) {
			colors[edge] = color;
			set[edge] = true;
		}

		public LineStyle getStyle(int edge) {
			return new LineStyle(styles[edge]);
		}

		/**
		 * The palette index of the edge's colour.
		 */
		public int getColor(int edge) {
			return colors[edge] == null ? DEFAULT_COLOR : colors[edge].getIndex();
		}

		public boolean isSet(int edge) {
			return set[edge];
		}

		public boolean hasAny() {
			for (int i = 0; i < set.length; i++)
				if (set[i])
					return true;
			return false;
		}
	}

	private final SheetEngine engine;
	private boolean standalone;
	private FormatOptions formatOptions;
	private boolean formatOptionsSet;
	private final FontRecord font = new FontRecord();
	private boolean underline;
	private boolean underlineSet;
	private boolean strikeout;
	private boolean strikeoutSet;
	private final XfRecord alignment = new XfRecord();
	private final Borders borders = new Borders();
	private short pattern;
	private boolean patternSet;
	private CellRef foreground;
	private CellRef foregroundColor;
	private boolean foregroundSet;
	private CellRef background;
	private CellRef backgroundColor;
	private boolean backgroundSet;
	private final ProtectRecord protection = new ProtectRecord();
	private boolean hidden;
	private RecordAttributes attributes;

	public ObjectPool(SheetEngine engine) {
		this.engine = engine;
	}

	public SheetEngine getEngine() {
		return engine;
	}

	/**
	 * Whether the pool stands for a format of its own rather than one of the engine's formats.
	 */
	public boolean isStandalone() {
		return standalone;
	}

	public void setStandalone(boolean standalone) {
		this.standalone = standalone;
	}

	/**
	 * Throws when a fill pattern or a border line style is outside the codes a format takes.
	 */
	public void validate() throws FormatException {
		if (pattern < 0 || pattern > MAX_PATTERN)
			throw new FormatException("InvalidArgument");
		for (int edge = 0; edge < CopyUtil.EDGE_COUNT; edge++) {
			short style = borders.styles[edge];
			if (style < 0 || style > MAX_LINE_STYLE)
				throw new FormatException("InvalidArgument");
		}
	}

	public boolean hasFormatOptions() {
		return formatOptionsSet;
	}

	public FormatOptions getFormatOptions() {
		return formatOptions;
	}

	public void setFormatOptions(FormatOptions formatOptions) {
		this.formatOptions = formatOptions;
		formatOptionsSet = true;
	}

	public FontRecord getFont() {
		return font;
	}

	public boolean isBold() {
		return font.isBold();
	}

	public boolean isItalic() {
		return font.isItalic();
	}

	public CellRef getFontColor() {
		return font.getColor();
	}

	public boolean isUnderline() {
		return underline;
	}

	public void setUnderline(boolean underline) {
		this.underline = underline;
		underlineSet = true;
	}

	public boolean isStrikeout() {
		return strikeout;
	}

	public void setStrikeout(boolean strikeout) {
		this.strikeout = strikeout;
		strikeoutSet = true;
	}

	/**
	 * Whether any font value was set.
	 */
	public boolean hasFontSettings() {
		return font.hasAny() || underlineSet || strikeoutSet;
	}

	public XfRecord getAlignment() {
		return alignment;
	}

	public boolean hasAlignmentSettings() {
		return alignment.hasChanges();
	}

	/**
	 * The borders as they are set, edge by edge.
	 */
	public Borders getBorderFormat() {
		return borders;
	}

	/**
	 * The borders as they are read: the line style and colour of each edge.
	 */
	public Borders getBorderLines() {
		return borders;
	}

	public short getPattern() {
		return pattern;
	}

	public void setPattern(short pattern) {
		this.pattern = pattern;
		patternSet = true;
	}

	public CellRef getForeground() {
		return foreground;
	}

	public void setForeground(CellRef foreground) {
		this.foreground = foreground;
		foregroundSet = true;
	}

	public CellRef getForegroundColor() {
		return foregroundColor;
	}

	public void setForegroundColor(CellRef foregroundColor) {
		this.foregroundColor = foregroundColor;
		foregroundSet = true;
	}

	public CellRef getBackground() {
		return background;
	}

	public void setBackground(CellRef background) {
		this.background = background;
		backgroundSet = true;
	}

	public CellRef getBackgroundColor() {
		return backgroundColor;
	}

	public void setBackgroundColor(CellRef backgroundColor) {
		this.backgroundColor = backgroundColor;
		backgroundSet = true;
	}

	public boolean hasFillSettings() {
		return patternSet || foregroundSet || backgroundSet;
	}

	public ProtectRecord getProtection() {
		return protection;
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	/**
	 * Whether the attribute with the given number was set.
	 */
	public boolean hasAttribute(short attribute) {
		switch (attribute) {
		case ITALIC:
			return font.isSpecified(FontAttr.ITALIC);
		case BOLD:
			return font.isSpecified(FontAttr.BOLD);
		case STRIKEOUT:
			return strikeoutSet;
		case UNDERLINE:
			return underlineSet;
		case FONT_COLOR:
			return font.isSpecified(FontAttr.COLOR);
		case PATTERN:
			return patternSet;
		case FOREGROUND:
			return foregroundSet;
		case BACKGROUND:
			return backgroundSet;
		case LOCKED:
			return protection.isLockedSet();
		case HIDDEN:
			return protection.isHiddenSet();
		default:
			return false;
		}
	}

	/**
	 * Makes the record ready to take the attributes of its slots.
	 */
	public void prepare() {
		if (attributes == null)
			attributes = new RecordAttributes();
	}

	/**
	 * The attributes of the record's slots; null until prepare has run.
	 */
	public RecordAttributes getAttributes() {
		return attributes;
	}

	/**
	 * Applies the font, fill and protection values that are set to the cells of the ranges, on
	 * the sheet the ranges belong to.
	 */
	public void applyFilter(RangeSet ranges) throws XlsException {
		CellStyle style = new CellStyle(ranges.sheet.workbook);
		if (font.isSpecified(FontAttr.BOLD))
			style.setFontBold(font.isBold());
		if (font.isSpecified(FontAttr.ITALIC))
			style.setFontItalic(font.isItalic());
		if (font.isSpecified(FontAttr.COLOR))
			style.setFontColor(colorOf(font.getColor(), ranges));
		if (underlineSet)
			style.getFontStyle().setUnderline(underline);
		if (strikeoutSet)
			style.setFontStrikeout(strikeout);
		if (patternSet)
			style.setPattern(pattern);
		if (foregroundSet)
			style.setForeground(colorOf(foreground != null ? foreground : foregroundColor, ranges));
		if (backgroundSet)
			style.setBackground(colorOf(background != null ? background : backgroundColor, ranges));
		if (protection.isLockedSet())
			style.setLocked(protection.isLocked());
		if (protection.isHiddenSet())
			style.setHidden(protection.isHidden());
		for (int i = 0; i < ranges.getCount(); i++) {
			CellRange2 range = ranges.getRange(i);
			style.applyRange(ranges.sheet, range.getFirstRow(), range.getFirstCol(), range.getLastRow(), range.getLastCol());
		}
	}

	/**
	 * The colour a palette colour stands for: its RGB value where known, else that of its index in
	 * the palette of the sheet's workbook; null for none.
	 */
	private static RgbColor colorOf(CellRef color, RangeSet ranges) {
		if (color == null)
			return null;
		if (color.getRgb() != -1)
			return new RgbColor(color.getRgb());
		return new RgbColor(ranges.sheet.workbook.getPalette().getColor(color.getIndex()));
	}
}
