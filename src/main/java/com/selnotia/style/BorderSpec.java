package com.selnotia.style;

import java.util.Objects;

/**
 * The borders of a cell format: a line style and a colour for each edge, the diagonals, and the
 * inner lines of a range. The edge colours start as colour index 0, as a cell style's do.
 */
public class BorderSpec {
	public byte leftStyle;
	public RgbColor leftColor = new RgbColor(0);
	public byte rightStyle;
	public RgbColor rightColor = new RgbColor(0);
	public byte topStyle;
	public RgbColor topColor = new RgbColor(0);
	public byte bottomStyle;
	public RgbColor bottomColor = new RgbColor(0);

	/** The edges at the start and end of the reading direction. */
	public byte startStyle;
	public RgbColor startColor;
	public byte endStyle;
	public RgbColor endColor;

	/** The lines between the cells of a range. */
	public byte verticalStyle;
	public RgbColor verticalColor;
	public byte horizontalStyle;
	public RgbColor horizontalColor;
	public boolean verticalSet;
	public boolean horizontalSet;

	/** The diagonal line, and which of the two diagonals show it. */
	public byte diagonalStyle;
	public RgbColor diagonalColor;
	public boolean showDiagonalUp;
	public boolean showDiagonalDown;

	public byte diagonalUpStyle;
	public RgbColor diagonalUpColor;
	public byte diagonalDownStyle;
	public RgbColor diagonalDownColor;

	/**
	 * Sets the top, right, diagonal-up, bottom and horizontal lines, then whether the horizontal
	 * and vertical inner lines are set.
	 */
	public void setAll(int top, int right, int diagonalUp, int bottom, int horizontal,
			RgbColor topColor, RgbColor rightColor, RgbColor diagonalUpColor, RgbColor bottomColor,
			RgbColor horizontalColor, boolean horizontalSet, boolean verticalSet) {
		this.topStyle = (byte) top;
		this.rightStyle = (byte) right;
		this.diagonalUpStyle = (byte) diagonalUp;
		this.bottomStyle = (byte) bottom;
		this.horizontalStyle = (byte) horizontal;
		this.topColor = topColor;
		this.rightColor = rightColor;
		this.diagonalUpColor = diagonalUpColor;
		this.bottomColor = bottomColor;
		this.horizontalColor = horizontalColor;
		this.horizontalSet = horizontalSet;
		this.verticalSet = verticalSet;
	}

	public void copyFrom(BorderSpec other) {
		leftStyle = other.leftStyle;
		leftColor = other.leftColor;
		rightStyle = other.rightStyle;
		rightColor = other.rightColor;
		topStyle = other.topStyle;
		topColor = other.topColor;
		bottomStyle = other.bottomStyle;
		bottomColor = other.bottomColor;
		startStyle = other.startStyle;
		startColor = other.startColor;
		endStyle = other.endStyle;
		endColor = other.endColor;
		verticalStyle = other.verticalStyle;
		verticalColor = other.verticalColor;
		horizontalStyle = other.horizontalStyle;
		horizontalColor = other.horizontalColor;
		verticalSet = other.verticalSet;
		horizontalSet = other.horizontalSet;
		diagonalStyle = other.diagonalStyle;
		diagonalColor = other.diagonalColor;
		showDiagonalUp = other.showDiagonalUp;
		showDiagonalDown = other.showDiagonalDown;
		diagonalUpStyle = other.diagonalUpStyle;
		diagonalUpColor = other.diagonalUpColor;
		diagonalDownStyle = other.diagonalDownStyle;
		diagonalDownColor = other.diagonalDownColor;
	}

	/**
	 * Draws the lines of the borders that have a style on the edges of the rectangle: the top and
	 * bottom lines when horizontal is set, the left and right lines when vertical is set.
	 */
	public void paint(RenderContext graphics, int left, int top, int right, int bottom, boolean horizontal,
			boolean vertical) {
		if (horizontal) {
			paintLine(graphics, topStyle, topColor, left, top, right, top);
			paintLine(graphics, bottomStyle, bottomColor, left, bottom, right, bottom);
		}
		if (vertical) {
			paintLine(graphics, leftStyle, leftColor, left, top, left, bottom);
			paintLine(graphics, rightStyle, rightColor, right, top, right, bottom);
		}
	}

	private static void paintLine(RenderContext graphics, byte style, RgbColor color, int x1, int y1, int x2, int y2) {
		if (style > 0) {
			graphics.setShapeStroke(style, 0, color != null ? color : new RgbColor(0));
			graphics.lineTo(x1, y1, x2, y2);
		}
	}

	/**
	 * Whether every line has the same style and colour as in the other borders.
	 */
	public boolean sameAs(BorderSpec other) {
		return leftStyle == other.leftStyle && Objects.equals(leftColor, other.leftColor)
			&& rightStyle == other.rightStyle && Objects.equals(rightColor, other.rightColor)
			&& topStyle == other.topStyle && Objects.equals(topColor, other.topColor)
			&& bottomStyle == other.bottomStyle && Objects.equals(bottomColor, other.bottomColor)
			&& startStyle == other.startStyle && Objects.equals(startColor, other.startColor)
			&& endStyle == other.endStyle && Objects.equals(endColor, other.endColor)
			&& verticalStyle == other.verticalStyle && Objects.equals(verticalColor, other.verticalColor)
			&& horizontalStyle == other.horizontalStyle && Objects.equals(horizontalColor, other.horizontalColor)
			&& verticalSet == other.verticalSet && horizontalSet == other.horizontalSet
			&& diagonalStyle == other.diagonalStyle && Objects.equals(diagonalColor, other.diagonalColor)
			&& showDiagonalUp == other.showDiagonalUp && showDiagonalDown == other.showDiagonalDown
			&& diagonalUpStyle == other.diagonalUpStyle && Objects.equals(diagonalUpColor, other.diagonalUpColor)
			&& diagonalDownStyle == other.diagonalDownStyle && Objects.equals(diagonalDownColor, other.diagonalDownColor);
	}

	@Override
	public int hashCode() {
		return Objects.hash(leftStyle, rightStyle, topStyle, bottomStyle, startStyle, endStyle,
			verticalStyle, horizontalStyle, diagonalStyle, diagonalUpStyle, diagonalDownStyle,
			leftColor, rightColor, topColor, bottomColor);
	}
}
