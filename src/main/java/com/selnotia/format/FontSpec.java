package com.selnotia.format;

import com.selnotia.util.FontOwner;

/**
 * A font as a text run or a cell format uses it: name, size in twips, bold, italic, underline,
 * strikeout and color. Two fonts are equal when these are equal, whatever their owner.
 */
public class FontSpec {
	public String name;
	/** The size in twips: 200 is 10 points. */
	public int size;
	public boolean bold;
	public boolean italic;
	public boolean underline;
	public boolean strikeout;
	private RGBColor color = new RGBColor(true);
	private final FontOwner owner;

	public FontSpec(FontOwner owner) {
		this.owner = owner;
	}

	public FontSpec(FontOwner owner, String name, int size, boolean bold, boolean italic) {
		this.owner = owner;
		this.name = name;
		this.size = size;
		this.bold = bold;
		this.italic = italic;
	}

	/**
	 * The workbook or text that the font belongs to, or null.
	 */
	public FontOwner getOwner() {
		return owner;
	}

	public RGBColor getColor() {
		return color;
	}

	public void setColor(RGBColor color) {
		this.color = color;
	}

	/**
	 * Takes the name, size, styles and color of source.
	 */
	public void copyFrom(FontSpec source) {
		name = source.name;
		size = source.size;
		bold = source.bold;
		italic = source.italic;
		underline = source.underline;
		strikeout = source.strikeout;
		color = source.color;
	}

	@Override
	public boolean equals(Object other) {
		if (other == this)
			return true;
		if (!(other instanceof FontSpec))
			return false;
		FontSpec font = (FontSpec) other;
		return size == font.size && bold == font.bold && italic == font.italic && underline == font.underline
				&& strikeout == font.strikeout && (name == null ? font.name == null : name.equals(font.name))
				&& (color == null ? font.color == null : font.color != null && color.sameAs(font.color));
	}

	@Override
	public int hashCode() {
		return (name == null ? 0 : name.hashCode()) * 31 + size + (bold ? 1 : 0) + (italic ? 2 : 0);
	}
}
