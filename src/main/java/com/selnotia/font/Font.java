/*
 * Holds the font changes of a conditional format and copies them through the AbstractValue
 * protocol: newInstance passes this instance to the copying constructor, and copy overwrites all
 * five fields from the source.
 */
package com.selnotia.font;

import com.selnotia.util.AbstractValue;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;

/**
 * Font of a cell format as a conditional format changes it: weight, italic, underline, strikeout
 * and color.
 */
public class Font extends AbstractValue {

	public int weight;

	public boolean italic;

	public int underline;

	public boolean strikeout;

	/**
	 * Kept private, so outside code reaches it only through getColor and setColor.
	 */
	private int color;

	public Font() {
	}

	protected Font(Font source, CopyInfo copyInfo) {
		super(source, copyInfo);
	}

	@Override
	public Mutable newInstance(CopyInfo copyInfo) {
		return new Font(this, copyInfo);
	}

	@Override
	public void copy(Const source, CopyInfo copyInfo) {
		// The cast throws ClassCastException when source is not a Font.
		Font other = (Font) source;
		weight = other.weight;
		italic = other.italic;
		underline = other.underline;
		strikeout = other.strikeout;
		color = other.color;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}
}
