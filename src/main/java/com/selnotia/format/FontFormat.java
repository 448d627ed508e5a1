package com.selnotia.format;

import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.FlagHolder;
import com.selnotia.util.FlaggedObject;
import com.selnotia.util.FormatException;
import com.selnotia.util.Mutable;
import com.selnotia.util.SharedConstHolder;

/**
 * The font and fill settings of a cell format: font, colors, pattern and the text flow flags. A
 * setter marks the flag of its setting.
 */
public class FontFormat extends FlaggedObject {
	private String fontName;
	private int fontSize;
	private double fontScale = 1;
	private int fontWeight = 400;
	private boolean bold;
	private boolean italic;
	private boolean underline;
	private boolean strikeout;
	private boolean wrapped;
	private boolean shrinkToFit;
	private boolean indented;
	private int indentLevel;
	private int pattern = FontFormatDefs.PATTERN_NONE;
	private RGBColor foreColor;
	private RGBColor backColor;
	/** The font of all the characters, and the runs of a text with several fonts. */
	private FontSpec rule;
	private FontRuns runs;

	public FontFormat(SharedConstHolder owner) {
		super(owner);
	}

	protected FontFormat(FontFormat source, CopyInfo copyInfo) {
		super(source, copyInfo);
	}

	@Override
	public void validateFlag(FlagHolder.BitMask flag) throws FormatException {
		if (!(flag instanceof FontFormatDefs.FontFlag))
			throw new FormatException("InvalidArgument");
	}

	@Override
	public Mutable newInstance(CopyInfo copyInfo) {
		return new FontFormat(this, copyInfo);
	}

	@Override
	public void copy(Const other, CopyInfo copyInfo) {
		FontFormat from = (FontFormat) other;
		fontName = from.fontName;
		fontSize = from.fontSize;
		fontScale = from.fontScale;
		fontWeight = from.fontWeight;
		bold = from.bold;
		italic = from.italic;
		underline = from.underline;
		strikeout = from.strikeout;
		wrapped = from.wrapped;
		shrinkToFit = from.shrinkToFit;
		indented = from.indented;
		indentLevel = from.indentLevel;
		pattern = from.pattern;
		foreColor = from.foreColor;
		backColor = from.backColor;
		rule = from.rule;
		runs = from.runs;
		super.copy(other, copyInfo);
	}

	/**
	 * 0 when every setting matches, 1 otherwise.
	 */
	@Override
	public int compare(Const other, CopyInfo copyInfo) {
		FontFormat f = (FontFormat) other;
		boolean same = bold == f.bold && italic == f.italic && underline == f.underline && strikeout == f.strikeout
				&& wrapped == f.wrapped && shrinkToFit == f.shrinkToFit && indented == f.indented
				&& fontSize == f.fontSize && fontScale == f.fontScale && fontWeight == f.fontWeight
				&& pattern == f.pattern && indentLevel == f.indentLevel
				&& (fontName == null ? f.fontName == null : fontName.equals(f.fontName))
				&& sameColor(foreColor, f.foreColor) && sameColor(backColor, f.backColor)
				&& (rule == null ? f.rule == null : rule.equals(f.rule))
				&& (runs == null ? f.runs == null : runs.sameRuns(f.runs));
		return same ? 0 : 1;
	}

	private static boolean sameColor(RGBColor a, RGBColor b) {
		return a == null ? b == null : b != null && a.sameAs(b);
	}

	public RGBColor getForeColor() {
		return foreColor;
	}

	public void setForeColor(RGBColor color) {
		foreColor = color;
		setFlagAndDirty(FontFormatDefs.FLAG_FORE_COLOR, true);
	}

	public RGBColor getBackColor() {
		return backColor;
	}

	public void setBackColor(RGBColor color) {
		backColor = color;
		setFlagAndDirty(FontFormatDefs.FLAG_BACK_COLOR, true);
	}

	public String getFontName() {
		return fontName;
	}

	public void setFontName(String name) {
		fontName = name;
		setFlagAndDirty(FontFormatDefs.FLAG_FONT_NAME, true);
	}

	public int getFontSize() {
		return fontSize;
	}

	/**
	 * Sets the size in twips, which must not be negative.
	 */
	public void setFontSize(int size) {
		if (size < 0)
			throw new IllegalArgumentException("InvalidArgument");
		fontSize = size;
		setFlagAndDirty(FontFormatDefs.FLAG_FONT_SIZE, true);
	}

	/**
	 * Sets the scale of the font, which must be above 0.
	 */
	public void setFontScale(double scale) {
		if (!(scale > 0))
			throw new IllegalArgumentException("InvalidArgument");
		fontScale = scale;
		setFlagAndDirty(FontFormatDefs.FLAG_FONT_SCALE, true);
	}

	/**
	 * Sets the weight (400 normal, 700 bold); the weight also sets bold.
	 */
	public void setFontWeight(int weight) {
		fontWeight = weight;
		bold = weight >= 700;
		setFlagAndDirty(FontFormatDefs.FLAG_FONT, true);
	}

	public boolean isBold() {
		return bold;
	}

	public void setBold(boolean bold) {
		this.bold = bold;
		fontWeight = bold ? 700 : 400;
		setFlagAndDirty(FontFormatDefs.FLAG_FONT, true);
	}

	public boolean isItalic() {
		return italic;
	}

	public void setItalic(boolean italic) {
		this.italic = italic;
		setFlagAndDirty(FontFormatDefs.FLAG_FONT, true);
	}

	public boolean isUnderline() {
		return underline;
	}

	public void setUnderline(boolean underline) {
		this.underline = underline;
		setFlagAndDirty(FontFormatDefs.FLAG_FONT, true);
	}

	public boolean isStrikeout() {
		return strikeout;
	}

	public void setStrikeout(boolean strikeout) {
		this.strikeout = strikeout;
		setFlagAndDirty(FontFormatDefs.FLAG_FONT, true);
	}

	public boolean isWrapped() {
		return wrapped;
	}

	public void setWrapped(boolean wrapped) {
		this.wrapped = wrapped;
		setFlagAndDirty(FontFormatDefs.FLAG_CONTROL, true);
	}

	public boolean isShrinkToFit() {
		return shrinkToFit;
	}

	public void setShrinkToFit(boolean shrinkToFit) {
		this.shrinkToFit = shrinkToFit;
		setFlagAndDirty(FontFormatDefs.FLAG_CONTROL, true);
	}

	public boolean isIndented() {
		return indented;
	}

	public void setIndented(boolean indented) {
		this.indented = indented;
		setFlagAndDirty(FontFormatDefs.FLAG_CONTROL, true);
	}

	public int getIndentLevel() {
		return indentLevel;
	}

	public void setIndentLevel(int level) {
		indentLevel = level;
		indented = level > 0;
		setFlagAndDirty(FontFormatDefs.FLAG_CONTROL, true);
	}

	/**
	 * The fill pattern: FontFormatDefs.PATTERN_NONE, PATTERN_SOLID or another pattern index.
	 */
	public int getPattern() {
		return pattern;
	}

	public void setPattern(int pattern) {
		this.pattern = pattern;
		setFlagAndDirty(FontFormatDefs.FLAG_PATTERN, true);
	}

	/**
	 * Whether the fill flags, which make the borders of a filled cell, are set.
	 */
	public boolean hasBorderFlags() {
		return checkDirtyBit(FontFormatDefs.FLAG_FILLING) || checkDirtyBit(FontFormatDefs.FLAG_PATTERN);
	}

	/**
	 * Sets the font of all the characters; the runs of several fonts are dropped.
	 */
	public void setRule(FontSpec rule) {
		this.rule = rule;
		this.runs = null;
		takeFont(rule);
	}

	/**
	 * Sets the font of all the characters together with the runs they inherit.
	 */
	public void setRuleWithFormat(FontSpec rule, FontRuns format) {
		this.rule = rule;
		this.runs = format;
		takeFont(rule);
	}

	/**
	 * Gives the characters first to last of the runs the font rule.
	 */
	public void setRuleRange(FontSpec rule, FontRuns format, int first, int last) {
		if (format == null)
			format = new FontRuns();
		format.setFontRange(rule, first, last - first + 1, last + 1);
		this.runs = format;
		setFlagAndDirty(FontFormatDefs.FLAG_FONT, true);
	}

	/**
	 * Drops the font of all the characters where it equals rule.
	 */
	public void clearRule(FontSpec rule) {
		if (this.rule != null && this.rule.equals(rule)) {
			this.rule = null;
			this.runs = null;
			setFlagAndDirty(FontFormatDefs.FLAG_FONT, false);
		}
	}

	/**
	 * Gives the runs the font rule, or the font of this format where rule is null.
	 */
	public void applyRule(FontSpec rule, FontRuns format) {
		FontSpec font = rule != null ? rule : this.rule;
		if (format != null && font != null)
			format.setFont(font);
	}

	/**
	 * Copies the font of all the characters into target.
	 */
	public void copyRule(FontSpec target) {
		if (rule != null)
			target.copyFrom(rule);
	}

	private void takeFont(FontSpec font) {
		if (font != null) {
			fontName = font.name;
			fontSize = font.size;
			bold = font.bold;
			italic = font.italic;
			underline = font.underline;
			strikeout = font.strikeout;
			foreColor = font.getColor();
		}
		setFlagAndDirty(FontFormatDefs.FLAG_FONT, true);
	}
}
