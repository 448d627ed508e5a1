package com.selnotia.border;

/**
 * A color given by its palette index, with the RGB value it stood for when known (-1 if not).
 * Index 64 is the default foreground color and 32767 the automatic color.
 */
public class CellRef {
	public final int index;
	public final int rgb;

	public CellRef(int index) {
		this(index, -1);
	}

	public CellRef(int index, int rgb) {
		this.index = index;
		this.rgb = rgb;
	}

	public int getIndex() {
		return index;
	}

	public int getRgb() {
		return rgb;
	}

	public boolean equalTo(CellRef other) {
		return other != null && index == other.index && rgb == other.rgb;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof CellRef && equalTo((CellRef) other);
	}

	@Override
	public int hashCode() {
		return index * 31 + rgb;
	}
}
