package com.selnotia.style;

import com.selnotia.util.CopyInfo;

import java.util.HashMap;

/**
 * How a block of text is laid out in its box: horizontal and vertical alignment, rotation,
 * vertical text, reading order, wrapping, underline, the character format runs, and the body
 * properties kept for round trips. Alignment codes are 1 left/top, 2 centre, 3 right/bottom, 4
 * justify and 7 distributed.
 */
public class TextStyleData
{
	private int alignment = 1;
	private boolean alignmentDefault = true;
	private int verticalAlign = 1;
	private boolean anchorDefault = true;
	private int rotation;
	private int orientation;
	private boolean orientationDefault = true;
	private int vertical;
	private int readingOrder;
	private int underline;
	private boolean wrap;
	private boolean stacked;
	private boolean optionFlag;
	private boolean flag = true;
	private boolean autoHide;
	private boolean hidden;
	private int mode;
	private boolean hasBodyProps;
	private FontFormat font;
	private FormatRuns runs;
	private HashMap attributes;
	private HashMap bodyPropMap;

	public TextStyleData()
	{
	}

	public static int toHorizontalAlignment(int code)
	{
		return isAlignmentCode(code) ? code : 1;
	}

	public static int toVerticalAlignment(int code)
	{
		return isAlignmentCode(code) ? code : 1;
	}

	public static int toHAlignCode(int alignment)
	{
		return isAlignmentCode(alignment) ? alignment : 1;
	}

	public static int toVAlignCode(int alignment)
	{
		return isAlignmentCode(alignment) ? alignment : 1;
	}

	private static boolean isAlignmentCode(int code)
	{
		return (code >= 1 && code <= 4) || code == 7;
	}

	public void copy(TextStyleData src, CopyInfo copyInfo)
	{
		alignment = src.alignment;
		alignmentDefault = src.alignmentDefault;
		verticalAlign = src.verticalAlign;
		anchorDefault = src.anchorDefault;
		rotation = src.rotation;
		orientation = src.orientation;
		orientationDefault = src.orientationDefault;
		vertical = src.vertical;
		readingOrder = src.readingOrder;
		underline = src.underline;
		wrap = src.wrap;
		stacked = src.stacked;
		optionFlag = src.optionFlag;
		flag = src.flag;
		autoHide = src.autoHide;
		hidden = src.hidden;
		mode = src.mode;
		hasBodyProps = src.hasBodyProps;
		font = src.font;
		runs = src.runs;
		attributes = src.attributes != null ? new HashMap(src.attributes) : null;
		bodyPropMap = src.bodyPropMap != null ? new HashMap(src.bodyPropMap) : null;
	}

	public int getAlignment()
	{
		return alignment;
	}

	public void setAlignment(int alignment)
	{
		this.alignment = alignment;
		this.alignmentDefault = false;
	}

	public void setHorizontalAlignment(int alignment)
	{
		setAlignment(alignment);
	}

	public void setHorizontalAlign(int alignment)
	{
		setAlignment(alignment);
	}

	public int getHorizontalAlign()
	{
		return alignment;
	}

	public boolean isAlignmentDefault()
	{
		return alignmentDefault;
	}

	public void setDefaultAlignment(boolean isDefault)
	{
		this.alignmentDefault = isDefault;
		if (isDefault)
			this.alignment = 1;
	}

	public int getVerticalAlign()
	{
		return verticalAlign;
	}

	public void setVerticalAlign(int verticalAlign)
	{
		this.verticalAlign = verticalAlign;
		this.anchorDefault = false;
	}

	public void setVerticalAlignment(int verticalAlign)
	{
		setVerticalAlign(verticalAlign);
	}

	public void setAnchor(int verticalAlign)
	{
		setVerticalAlign(verticalAlign);
	}

	public boolean isAnchorDefault()
	{
		return anchorDefault;
	}

	public int getRotation()
	{
		return rotation;
	}

	/**
	 * Sets the rotation in degrees and tells whether it changed.
	 */
	public boolean setRotation(int rotation)
	{
		boolean changed = this.rotation != rotation;
		this.rotation = rotation;
		return changed;
	}

	/**
	 * The rotation in degrees.
	 */
	public double getRotationFactor()
	{
		return rotation;
	}

	public boolean isRotationDefault()
	{
		return rotation == 0;
	}

	public int getOrientation()
	{
		return orientation;
	}

	public void setOrientation(int orientation)
	{
		this.orientation = orientation;
		this.orientationDefault = false;
	}

	public void setDefaultOrientation(boolean isDefault)
	{
		this.orientationDefault = isDefault;
		if (isDefault)
			this.orientation = 0;
	}

	public boolean isOrientationDefault()
	{
		return orientationDefault;
	}

	/**
	 * The vertical text code: 0 horizontal text, other codes stack or turn the characters.
	 */
	public int getVertical()
	{
		return vertical;
	}

	public void setVertical(int vertical)
	{
		this.vertical = vertical;
	}

	public int getTextDirection()
	{
		return vertical;
	}

	/**
	 * 0 follows the context, 1 left to right, 2 right to left.
	 */
	public int getReadingOrder()
	{
		return readingOrder;
	}

	public void setReadingOrder(int readingOrder)
	{
		this.readingOrder = readingOrder;
	}

	public int getUnderline()
	{
		return underline;
	}

	public void setUnderline(int underline)
	{
		this.underline = underline;
	}

	public boolean isWrap()
	{
		return wrap;
	}

	public void setWrap(boolean wrap)
	{
		this.wrap = wrap;
	}

	/**
	 * Whether labels that would overlap are left out.
	 */
	public boolean isAutoHide()
	{
		return autoHide;
	}

	public void setAutoHide(boolean autoHide)
	{
		this.autoHide = autoHide;
	}

	/**
	 * Sets whether the labels are left out as they are laid out.
	 */
	public void setHidden(boolean hidden)
	{
		this.hidden = hidden;
	}

	public boolean isStacked()
	{
		return stacked;
	}

	public void setStacked(boolean stacked)
	{
		this.stacked = stacked;
	}

	public boolean hasOptionFlag()
	{
		return optionFlag;
	}

	public void setOptionFlag(boolean optionFlag)
	{
		this.optionFlag = optionFlag;
	}

	public boolean getFlag()
	{
		return flag;
	}

	public void setFlag(boolean flag)
	{
		this.flag = flag;
	}

	public int getMode()
	{
		return mode;
	}

	public void setMode(int mode)
	{
		this.mode = mode;
	}

	public boolean hasBodyProps()
	{
		return hasBodyProps;
	}

	public void setHasBodyProps(boolean hasBodyProps)
	{
		this.hasBodyProps = hasBodyProps;
	}

	public FontFormat getFont()
	{
		return font;
	}

	public void setFont(FontFormat font)
	{
		this.font = font;
	}

	public FormatRuns getRuns()
	{
		return runs;
	}

	public void setRuns(FormatRuns runs)
	{
		this.runs = runs;
	}

	/**
	 * Attributes read with the text that have no property of their own, created on first use.
	 */
	public HashMap getAttributes()
	{
		if (attributes == null)
			attributes = new HashMap();
		return attributes;
	}

	/**
	 * Body properties read with the text that have no property of their own, created on first use.
	 */
	public HashMap getBodyPropMap()
	{
		if (bodyPropMap == null)
			bodyPropMap = new HashMap();
		return bodyPropMap;
	}

	/**
	 * True when the text wraps: a clipped label is measured again to its wrapped lines.
	 */
	public boolean isDirty()
	{
		return wrap;
	}
}
