package com.selnotia.format;

/**
 * The border settings that a cell format record keeps: the styles and colors of the four edges
 * and the diagonal, and the directions of the diagonal.
 */
public class Alignment extends Borders {

	/**
	 * Sets the styles of the top, bottom, left, right and diagonal lines, their colors, and
	 * whether the diagonal goes up and down.
	 */
	public void init(int top, int bottom, int left, int right, int diagonal, RGBColor topColor, RGBColor bottomColor,
			RGBColor leftColor, RGBColor rightColor, RGBColor diagonalColor, boolean up, boolean down) {
		topStyle = (byte) top;
		bottomStyle = (byte) bottom;
		leftStyle = (byte) left;
		rightStyle = (byte) right;
		diagonalStyle = (byte) diagonal;
		this.topColor = topColor;
		this.bottomColor = bottomColor;
		this.leftColor = leftColor;
		this.rightColor = rightColor;
		this.diagonalColor = diagonalColor;
		diagonalUp = up;
		diagonalDown = down;
	}

	/**
	 * Takes every setting of other.
	 */
	public void setFrom(Alignment other) {
		init(other.topStyle, other.bottomStyle, other.leftStyle, other.rightStyle, other.diagonalStyle, other.topColor,
				other.bottomColor, other.leftColor, other.rightColor, other.diagonalColor, other.diagonalUp,
				other.diagonalDown);
		horizontalStyle = other.horizontalStyle;
		verticalStyle = other.verticalStyle;
		horizontalColor = other.horizontalColor;
		verticalColor = other.verticalColor;
	}

	/**
	 * Whether every setting equals that of other; colors are compared with sameAs.
	 */
	public boolean matches(Alignment other) {
		return other != null && topStyle == other.topStyle && bottomStyle == other.bottomStyle
				&& leftStyle == other.leftStyle && rightStyle == other.rightStyle
				&& diagonalStyle == other.diagonalStyle && horizontalStyle == other.horizontalStyle
				&& verticalStyle == other.verticalStyle && diagonalUp == other.diagonalUp
				&& diagonalDown == other.diagonalDown && same(topColor, other.topColor)
				&& same(bottomColor, other.bottomColor) && same(leftColor, other.leftColor)
				&& same(rightColor, other.rightColor) && same(diagonalColor, other.diagonalColor)
				&& same(horizontalColor, other.horizontalColor) && same(verticalColor, other.verticalColor);
	}

	private static boolean same(RGBColor a, RGBColor b) {
		return a == null ? b == null : b != null && a.sameAs(b);
	}
}
