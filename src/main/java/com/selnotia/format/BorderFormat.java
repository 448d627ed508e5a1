package com.selnotia.format;

import com.selnotia.util.BadRefException;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.FlagHolder;
import com.selnotia.util.FlaggedObject;
import com.selnotia.util.FormatException;
import com.selnotia.util.Mutable;
import com.selnotia.util.SharedConstHolder;

/**
 * The border and orientation settings of a cell format: the colors of the four edges and of the
 * diagonals, and the rotation of the text. A setter marks the flag of its setting.
 */
public class BorderFormat extends FlaggedObject {
	private RGBColor topColor;
	private RGBColor leftColor;
	private RGBColor bottomColor;
	private RGBColor rightColor;
	/** The edges of the diagonal borders (bit 1 down, bit 2 up) and their colors. */
	private short diagonalEdges;
	private RGBColor diagonalColor1;
	private RGBColor diagonalColor2;
	private int rotationMode = BorderFormatDefs.NONE;
	private BorderFormatDefs.Orientation orientation;

	public BorderFormat(SharedConstHolder owner) {
		super(owner);
	}

	protected BorderFormat(BorderFormat source, CopyInfo copyInfo) {
		super(source, copyInfo);
	}

	@Override
	public void validateFlag(FlagHolder.BitMask flag) throws FormatException {
		if (!(flag instanceof BorderFormatDefs.BorderFlag))
			throw new FormatException("InvalidArgument");
	}

	@Override
	public Mutable newInstance(CopyInfo copyInfo) {
		return new BorderFormat(this, copyInfo);
	}

	@Override
	public void copy(Const other, CopyInfo copyInfo) {
		BorderFormat from = (BorderFormat) other;
		topColor = from.topColor;
		leftColor = from.leftColor;
		bottomColor = from.bottomColor;
		rightColor = from.rightColor;
		diagonalEdges = from.diagonalEdges;
		diagonalColor1 = from.diagonalColor1;
		diagonalColor2 = from.diagonalColor2;
		rotationMode = from.rotationMode;
		orientation = from.orientation;
		super.copy(other, copyInfo);
	}

	/**
	 * 0 when every setting matches, 1 otherwise.
	 */
	@Override
	public int compare(Const other, CopyInfo copyInfo) {
		BorderFormat f = (BorderFormat) other;
		boolean same = sameColor(topColor, f.topColor) && sameColor(leftColor, f.leftColor)
				&& sameColor(bottomColor, f.bottomColor) && sameColor(rightColor, f.rightColor)
				&& diagonalEdges == f.diagonalEdges && sameColor(diagonalColor1, f.diagonalColor1)
				&& sameColor(diagonalColor2, f.diagonalColor2) && rotationMode == f.rotationMode
				&& (orientation == null ? f.orientation == null
						: f.orientation != null && orientation.getCode() == f.orientation.getCode());
		return same ? 0 : 1;
	}

	private static boolean sameColor(RGBColor a, RGBColor b) {
		return a == null ? b == null : b != null && a.sameAs(b);
	}

	public RGBColor getTopColor() {
		return topColor;
	}

	public void setTopColor(RGBColor color) {
		topColor = color;
		setFlagAndDirty(BorderFormatDefs.FLAG_BORDER_INDEX, true);
	}

	public RGBColor getLeftColor() {
		return leftColor;
	}

	public void setLeftColor(RGBColor color) {
		leftColor = color;
		setFlagAndDirty(BorderFormatDefs.FLAG_BORDER_INDEX, true);
	}

	public RGBColor getBottomColor() {
		return bottomColor;
	}

	public void setBottomColor(RGBColor color) {
		bottomColor = color;
		setFlagAndDirty(BorderFormatDefs.FLAG_BORDER_INDEX, true);
	}

	public RGBColor getRightColor() {
		return rightColor;
	}

	public void setRightColor(RGBColor color) {
		rightColor = color;
		setFlagAndDirty(BorderFormatDefs.FLAG_BORDER_INDEX, true);
	}

	/**
	 * Whether the text is rotated or stacked.
	 */
	public boolean isRotated() {
		return rotationMode != BorderFormatDefs.NONE;
	}

	public int getRotationMode() {
		return rotationMode;
	}

	public BorderFormatDefs.Orientation getOrientation() {
		return orientation;
	}

	/**
	 * Sets the rotation code: 0 none, 1 stacked letters, else an angle code of 0 to 180 or 255.
	 */
	public void setRotation(short code) throws BadRefException {
		if (code < 0 || (code > 180 && code != 255))
			throw new BadRefException("InvalidArgument");
		if (code == 0) {
			rotationMode = BorderFormatDefs.NONE;
			orientation = null;
		} else if (code == 1 || code == 255) {
			rotationMode = BorderFormatDefs.STACKED;
			orientation = null;
		} else {
			rotationMode = BorderFormatDefs.ANGLE;
			orientation = new BorderFormatDefs.Orientation(code);
		}
		setFlagAndDirty(BorderFormatDefs.FLAG_ORIENTATION, true);
	}

	/**
	 * Shows the diagonal borders of the given edges (bit 1 down, bit 2 up) in the colors.
	 */
	public void setBorderColors(short edges, RGBColor color1, RGBColor color2) throws BadRefException {
		if ((edges & ~3) != 0)
			throw new BadRefException("InvalidArgument");
		diagonalEdges |= edges;
		diagonalColor1 = color1;
		diagonalColor2 = color2;
		setFlagAndDirty(BorderFormatDefs.FLAG_INDENTATION, true);
	}

	/**
	 * Hides the diagonal borders of the given edges.
	 */
	public void clearBorderColors(short edges, RGBColor color1, RGBColor color2) throws BadRefException {
		if ((edges & ~3) != 0)
			throw new BadRefException("InvalidArgument");
		diagonalEdges &= ~edges;
		if (diagonalEdges == 0) {
			diagonalColor1 = null;
			diagonalColor2 = null;
		}
		setFlagAndDirty(BorderFormatDefs.FLAG_INDENTATION, true);
	}
}
