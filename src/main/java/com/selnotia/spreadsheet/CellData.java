package com.selnotia.spreadsheet;

import com.selnotia.style.BorderSpec;
import com.selnotia.style.FontFormat;
import com.selnotia.style.RgbColor;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.IndexSlot;
import com.selnotia.util.Mutable;
import com.selnotia.util.NumberFormatCode;

/**
 * A cell format of the workbook's format table: number format, font, fill, borders, alignment
 * and protection. Each of these groups has a flag saying whether the format applies it: flagT
 * the number format, flagU the font, flagX the fill, flagW the borders, flagV the alignment and
 * enabled the protection.
 * <p>
 * Horizontal alignment codes: 0 general, 1 left, 2 center, 3 right, 4 fill, 5 justify, 6 center
 * across the selection, 7 distributed. Vertical (rowIndex): 0 top, 1 center, 2 bottom, 3
 * justify, 4 distributed.
 */
public class CellData extends IndexSlot {

	public boolean flagT;
	public boolean flagU;
	public boolean flagX;
	public boolean flagW;
	public boolean flagV;
	public boolean enabled;
	/** Groups that came from a column format; a merge with a row format clears them. */
	public boolean flagA;
	public boolean flagB;

	public NumberFormatCode styleRef;
	public FontFormat font;

	/** The fill pattern, its foreground and its background colour. */
	public short pattern;
	public RgbColor foreground;
	public RgbColor background;
	/** The shading angle and variant of a gradient fill. */
	public double spanRows;
	public double spanCols;

	public BorderSpec data = new BorderSpec();

	private short hAlign;
	/** The vertical alignment. */
	public int rowIndex = 2;
	/** The text rotation: 0 to 90 up, 91 to 180 down (90 - value), 255 stacked. */
	public short rotation;
	private int indent;
	public boolean wrapText;
	public boolean shrinkToFit;
	public boolean merged;
	/** 0 by context, 1 left to right, 2 right to left. */
	public int readingOrder;
	/** Whether the text was entered with a leading apostrophe. */
	public boolean quotePrefix;
	/** Whether the cell shows a pivot table button. */
	public boolean buttonStyle;

	public boolean locked = true;
	/** Whether the formula of the cell is hidden on a protected sheet. */
	public boolean flagLo;

	/** The validation or link attached to the format. */
	public CellHyperlink fontRef;
	/** This format with the font a highlighted cell shows, once made. */
	public CellData highlightFormat;
	/** The style format that this cell format is based on; null for a style format. */
	public CellData parent;
	/** Whether this is a style format, which cell formats are based on. */
	public boolean isStyle;
	/** The format as saveState kept it. */
	private CellData savedState;

	public CellData() {
	}

	protected CellData(CellData source, CopyInfo copyInfo) {
		super(source, copyInfo);
		copyFrom(source);
	}

	@Override
	public Mutable newInstance(CopyInfo copyInfo) {
		return new CellData(this, copyInfo);
	}

	@Override
	public void copy(Const source, CopyInfo copyInfo) {
		copyFrom((CellData) source);
	}

	/**
	 * The copy of this format for the copy that the context makes.
	 */
	public Const copyFor(CopyContext context) {
		return clone(context);
	}

	/**
	 * Sets every field of the format at once, as the built-in formats of a new workbook are made:
	 * number format, font and link; protection, the style flag and the quote prefix; the parent
	 * (its index in the format table, 4095 for none, is carried by the parent itself); the
	 * alignment; which groups the format applies; and the fill pattern with the palette indexes of
	 * its foreground and background colours.
	 */
	public void initFields(FontFormat font, NumberFormatCode numberFormat, CellHyperlink link, boolean locked,
			boolean hidden, boolean isStyle, boolean quotePrefix, int parentIndex, CellData parent, short hAlign,
			int readingOrder, boolean wrapText, short vAlign, short rotation, boolean shrinkToFit, short indent,
			boolean applyFont, boolean applyNumberFormat, boolean applyFill, boolean applyBorders,
			boolean applyAlignment, boolean applyProtection, int pattern, int foreground, int background,
			boolean merged) {
		this.font = font;
		this.styleRef = numberFormat;
		this.fontRef = link;
		this.locked = locked;
		this.flagLo = hidden;
		this.isStyle = isStyle;
		this.quotePrefix = quotePrefix;
		this.parent = parent;
		this.hAlign = hAlign;
		this.readingOrder = readingOrder;
		this.wrapText = wrapText;
		this.rowIndex = vAlign;
		this.rotation = rotation;
		this.shrinkToFit = shrinkToFit;
		this.indent = indent;
		this.flagU = applyFont;
		this.flagT = applyNumberFormat;
		this.flagX = applyFill;
		this.flagW = applyBorders;
		this.flagV = applyAlignment;
		this.enabled = applyProtection;
		this.pattern = (short) pattern;
		this.foreground = new RgbColor(foreground);
		this.background = new RgbColor(background);
		this.merged = merged;
	}

	/**
	 * Keeps a copy of the format as it is now, which restoreState brings back and isModified
	 * compares with.
	 */
	public void saveState() {
		if (savedState == null) {
			savedState = new CellData();
		}
		savedState.copyFrom(this);
	}

	/**
	 * Brings back the format kept by saveState; without one the format stays as it is.
	 */
	public void restoreState() {
		if (savedState != null) {
			copyFrom(savedState);
		}
	}

	/**
	 * Whether the format differs from the one kept by saveState; a format never kept counts as
	 * modified.
	 */
	public boolean isModified() {
		return savedState == null || differsFrom(savedState);
	}

	/**
	 * 0 when every setting matches, 1 otherwise.
	 */
	@Override
	public int compare(Const other, CopyInfo copyInfo) {
		return differsFrom((CellData) other) ? 1 : 0;
	}

	private boolean differsFrom(CellData o) {
		return flagT != o.flagT || flagU != o.flagU || flagX != o.flagX || flagW != o.flagW
				|| flagV != o.flagV || enabled != o.enabled || flagA != o.flagA || flagB != o.flagB
				|| styleRef != o.styleRef || font != o.font || pattern != o.pattern
				|| !sameColor(foreground, o.foreground) || !sameColor(background, o.background)
				|| spanRows != o.spanRows || spanCols != o.spanCols || !data.sameAs(o.data) || hAlign != o.hAlign
				|| rowIndex != o.rowIndex || rotation != o.rotation || indent != o.indent || wrapText != o.wrapText
				|| shrinkToFit != o.shrinkToFit || merged != o.merged || readingOrder != o.readingOrder
				|| quotePrefix != o.quotePrefix || buttonStyle != o.buttonStyle || locked != o.locked
				|| flagLo != o.flagLo || fontRef != o.fontRef || parent != o.parent || isStyle != o.isStyle;
	}

	private static boolean sameColor(RgbColor a, RgbColor b) {
		return a == null ? b == null : b != null && a.equalsColor(b);
	}

	private void copyFrom(CellData other) {
		flagT = other.flagT;
		flagU = other.flagU;
		flagX = other.flagX;
		flagW = other.flagW;
		flagV = other.flagV;
		enabled = other.enabled;
		flagA = other.flagA;
		flagB = other.flagB;
		copyNumberFormat(other);
		copyFont(other);
		copyFill(other);
		copyBorders(other);
		copyAlignment(other);
		copyProtection(other);
		fontRef = other.fontRef;
		parent = other.parent;
		isStyle = other.isStyle;
	}

	private void copyNumberFormat(CellData other) {
		styleRef = other.styleRef;
	}

	private void copyFont(CellData other) {
		font = other.font;
	}

	private void copyFill(CellData other) {
		pattern = other.pattern;
		foreground = other.foreground;
		background = other.background;
		spanRows = other.spanRows;
		spanCols = other.spanCols;
	}

	private void copyBorders(CellData other) {
		data.copyFrom(other.data);
	}

	private void copyAlignment(CellData other) {
		hAlign = other.hAlign;
		rowIndex = other.rowIndex;
		rotation = other.rotation;
		indent = other.indent;
		wrapText = other.wrapText;
		shrinkToFit = other.shrinkToFit;
		merged = other.merged;
		readingOrder = other.readingOrder;
		quotePrefix = other.quotePrefix;
		buttonStyle = other.buttonStyle;
	}

	private void copyProtection(CellData other) {
		locked = other.locked;
		flagLo = other.flagLo;
	}

	/**
	 * Takes from the other format the groups that this one does not apply.
	 */
	public void inheritFrom(CellData other) {
		if (!flagT && other.flagT) {
			copyNumberFormat(other);
			flagT = true;
		}
		if (!flagU && other.flagU) {
			copyFont(other);
			flagU = true;
		}
		if (!flagX && other.flagX) {
			copyFill(other);
			flagX = true;
		}
		if (!flagW && other.flagW) {
			copyBorders(other);
			flagW = true;
		}
		if (!flagV && other.flagV) {
			copyAlignment(other);
			flagV = true;
		}
		if (!enabled && other.enabled) {
			copyProtection(other);
			enabled = true;
		}
	}

	/**
	 * Merges a row format into this column format: the groups the row format applies win.
	 */
	public void mergeFrom(CellData row) {
		if (row.flagT) {
			copyNumberFormat(row);
			flagT = true;
		}
		if (row.flagU) {
			copyFont(row);
			flagU = true;
		}
		if (row.flagX) {
			copyFill(row);
			flagX = true;
		}
		if (row.flagW) {
			copyBorders(row);
			flagW = true;
		}
		if (row.flagV) {
			copyAlignment(row);
			flagV = true;
		}
		if (row.enabled) {
			copyProtection(row);
			enabled = true;
		}
		flagA = false;
		flagB = false;
	}

	/**
	 * Whether the format applies any group.
	 */
	public boolean isDefined() {
		return flagT || flagU || flagX || flagW || flagV || enabled;
	}

	// ---------------------------------------------------------------- number format and font

	public NumberFormatCode getNumberFormat() {
		return styleRef;
	}

	public NumberFormatCode getStyleRef() {
		return styleRef;
	}

	public void setNumberFormat(NumberFormatCode format) {
		this.styleRef = format;
	}

	public FontFormat getFont() {
		return font;
	}

	public FontFormat getFormat() {
		return font;
	}

	public void setFont(FontFormat font) {
		this.font = font;
	}

	public void setFontRef(FontFormat font) {
		this.font = font;
	}

	public CellHyperlink getFontRef() {
		return fontRef;
	}

	public void setFontRef(CellHyperlink link) {
		this.fontRef = link;
	}

	// ---------------------------------------------------------------- fill

	/**
	 * Sets the fill pattern and its two colours.
	 */
	public void setFmtAndRanges(int pattern, RgbColor foreground, RgbColor background) {
		this.pattern = (short) pattern;
		this.foreground = foreground;
		this.background = background;
	}

	public short getFmt() {
		return pattern;
	}

	public RgbColor getRangeA() {
		return foreground;
	}

	public RgbColor getRangeB() {
		return background;
	}

	// ---------------------------------------------------------------- alignment

	public short getType() {
		return hAlign;
	}

	public void setType(short align) {
		this.hAlign = align;
	}

	public int getHAlign() {
		return hAlign;
	}

	public int getHorizontalAlignment() {
		return hAlign;
	}

	public int getAlignType() {
		return hAlign;
	}

	public int getRowIndex() {
		return rowIndex;
	}

	public short getRotation() {
		return rotation;
	}

	public short getColIndex() {
		return rotation;
	}

	public int getIndent() {
		return indent;
	}

	public int getCount() {
		return indent;
	}

	public void setCount(int indent) {
		this.indent = indent;
	}

	public boolean isWrap() {
		return wrapText;
	}

	public boolean isVisible() {
		return wrapText;
	}

	public boolean isMerged() {
		return merged;
	}

	public boolean isFlagO() {
		return quotePrefix;
	}

	public boolean isTicked() {
		return quotePrefix;
	}

	/**
	 * Whether the text of a cell of this format may run on into the empty cells on its right.
	 */
	public boolean canSpillRight() {
		return !wrapText && (hAlign == 0 || hAlign == 1 || hAlign == 2);
	}

	/**
	 * Whether the text may run on into the empty cells on its left.
	 */
	public boolean canSpillLeft() {
		return !wrapText && (hAlign == 2 || hAlign == 3);
	}

	/**
	 * Whether a formula cell of this format is centered across the selection.
	 */
	public boolean isPlainValue() {
		return hAlign == 6;
	}

	public boolean isSimpleRef() {
		return hAlign == 6;
	}

	// ---------------------------------------------------------------- protection

	public boolean isLocked() {
		return locked;
	}

	/**
	 * Whether the cell is protected, which is what locked means on a protected sheet.
	 */
	public boolean isHidden() {
		return locked;
	}
}
