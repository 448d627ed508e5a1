package com.selnotia.border;

/**
 * The borders of a cell format: a line style and a colour for each edge and for the diagonals,
 * and whether the diagonal and the outline are shown.
 */
public class BorderSet {

	public byte leftStyle;
	public CellRef leftColor;
	public byte rightStyle;
	public CellRef rightColor;
	public byte topStyle;
	public CellRef topColor;
	public byte bottomStyle;
	public CellRef bottomColor;
	public byte diagonalStyle;
	public CellRef diagonalColor;
	public byte diagonalDownStyle;
	public CellRef diagonalDownColor;
	public byte diagonalUpStyle;
	public CellRef diagonalUpColor;
	public boolean diagonalSet;
	public boolean outlineSet;

	/**
	 * Sets the styles of the left, bottom, right, top and diagonal lines, then their colours in the
	 * same order, then whether the diagonal and the outline are set.
	 */
	public void setAll(int left, int bottom, int right, int top, int diagonal, CellRef leftColor,
			CellRef bottomColor, CellRef rightColor, CellRef topColor, CellRef diagonalColor,
			boolean diagonalSet, boolean outlineSet) {
		this.leftStyle = (byte) left;
		this.bottomStyle = (byte) bottom;
		this.rightStyle = (byte) right;
		this.topStyle = (byte) top;
		this.diagonalStyle = (byte) diagonal;
		this.leftColor = leftColor;
		this.bottomColor = bottomColor;
		this.rightColor = rightColor;
		this.topColor = topColor;
		this.diagonalColor = diagonalColor;
		this.diagonalSet = diagonalSet;
		this.outlineSet = outlineSet;
	}

	public void copyFrom(BorderSet other) {
		leftStyle = other.leftStyle;
		leftColor = other.leftColor;
		rightStyle = other.rightStyle;
		rightColor = other.rightColor;
		topStyle = other.topStyle;
		topColor = other.topColor;
		bottomStyle = other.bottomStyle;
		bottomColor = other.bottomColor;
		diagonalStyle = other.diagonalStyle;
		diagonalColor = other.diagonalColor;
		diagonalDownStyle = other.diagonalDownStyle;
		diagonalDownColor = other.diagonalDownColor;
		diagonalUpStyle = other.diagonalUpStyle;
		diagonalUpColor = other.diagonalUpColor;
		diagonalSet = other.diagonalSet;
		outlineSet = other.outlineSet;
	}

	/**
	 * Whether other has the same styles, colours and flags.
	 */
	public boolean sameAs(BorderSet other) {
		return other != null && leftStyle == other.leftStyle && sameColor(leftColor, other.leftColor)
				&& rightStyle == other.rightStyle && sameColor(rightColor, other.rightColor)
				&& topStyle == other.topStyle && sameColor(topColor, other.topColor)
				&& bottomStyle == other.bottomStyle && sameColor(bottomColor, other.bottomColor)
				&& diagonalStyle == other.diagonalStyle && sameColor(diagonalColor, other.diagonalColor)
				&& diagonalDownStyle == other.diagonalDownStyle
				&& sameColor(diagonalDownColor, other.diagonalDownColor)
				&& diagonalUpStyle == other.diagonalUpStyle && sameColor(diagonalUpColor, other.diagonalUpColor)
				&& diagonalSet == other.diagonalSet && outlineSet == other.outlineSet;
	}

	private static boolean sameColor(CellRef first, CellRef second) {
		return first == null ? second == null : first.equalTo(second);
	}
}
