package com.selnotia.border;

import com.selnotia.ss.FontAttr;

/**
 * The font part of a format pool. Each setter marks its attribute as specified.
 */
public class FontRecord {

	private int specified;
	private int height;
	private boolean bold;
	private boolean italic;
	private CellRef color;

	/**
	 * Whether the attribute, one of the FontAttr bits, was set.
	 */
	public boolean isSpecified(int attribute) {
		return (specified & attribute) != 0;
	}

	/**
	 * Whether any attribute was set.
	 */
	public boolean hasAny() {
		return specified != 0;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
		specified |= FontAttr.HEIGHT;
	}

	public boolean isBold() {
		return bold;
	}

	public void setBold(boolean bold) {
		this.bold = bold;
		specified |= FontAttr.BOLD;
	}

	public boolean isItalic() {
		return italic;
	}

	public void setItalic(boolean italic) {
		this.italic = italic;
		specified |= FontAttr.ITALIC;
	}

	public CellRef getColor() {
		return color;
	}

	public void setColor(CellRef color) {
		this.color = color;
		specified |= FontAttr.COLOR;
	}
}
