package com.selnotia.chart;

import com.selnotia.drawing.ImageData;
import com.selnotia.style.BaseFlags;
import com.selnotia.style.CanvasTarget;
import com.selnotia.style.RgbColor;
import com.selnotia.util.AbstractValue;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;

import java.util.HashMap;

/**
 * The area format of a chart element: automatic or no fill, or a fill of a colour with a pattern
 * (style code), the orientation of its text, the inverted-colour flag and whether it fits the
 * page. A new format is automatic with colour index 0, orientation 0 and style code 1.
 */
public class PageSetup extends AbstractValue implements FrameStyle, ColorSource
{
	private RgbColor color = new RgbColor(0);
	private short styleCode = 1;
	private int orientation;
	private boolean automatic = true;
	private boolean none;
	private boolean flag;
	private boolean fitToPage;
	private boolean markedDefault;
	private ImageData picture;
	private String gradientXml;
	private float transparency;
	private boolean patterned;
	private int patternType;
	private RgbColor background;
	private int width;
	private boolean roundJoin;
	private boolean shadow;
	private String shadowXml;
	private HashMap<String, String> attributes = new HashMap<String, String>();
	private boolean omitted;
	private boolean fillOmitted;
	private String rawXml;

	public PageSetup()
	{
	}

	/**
	 * Back to the format of a new area.
	 */
	public void reset()
	{
		color = new RgbColor(0);
		styleCode = 1;
		orientation = 0;
		automatic = true;
		none = false;
		flag = false;
		fitToPage = false;
		markedDefault = false;
		picture = null;
		gradientXml = null;
		transparency = 0;
		patterned = false;
		patternType = 0;
		background = null;
		width = 0;
		roundJoin = false;
		shadow = false;
		shadowXml = null;
		attributes = new HashMap<String, String>();
		omitted = false;
		fillOmitted = false;
		rawXml = null;
	}

	public void copyFrom(PageSetup other)
	{
		color = other.color;
		styleCode = other.styleCode;
		orientation = other.orientation;
		automatic = other.automatic;
		none = other.none;
		flag = other.flag;
		fitToPage = other.fitToPage;
		markedDefault = other.markedDefault;
		picture = other.picture;
		gradientXml = other.gradientXml;
		transparency = other.transparency;
		patterned = other.patterned;
		patternType = other.patternType;
		background = other.background;
		width = other.width;
		roundJoin = other.roundJoin;
		shadow = other.shadow;
		shadowXml = other.shadowXml;
		attributes = new HashMap<String, String>(other.attributes);
		omitted = other.omitted;
		fillOmitted = other.fillOmitted;
		rawXml = other.rawXml;
	}

	public void assignFrom(PageSetup other)
	{
		copyFrom(other);
	}

	/**
	 * True when both formats fill the same way.
	 */
	public boolean matches(PageSetup other)
	{
		return other != null && automatic == other.automatic && none == other.none && flag == other.flag
				&& styleCode == other.styleCode && orientation == other.orientation && color.equalsColor(other.color);
	}

	public RgbColor getColor()
	{
		return color;
	}

	/**
	 * Fills with the colour; the format stops being automatic or empty.
	 */
	public void setColor(RgbColor color)
	{
		this.color = color;
		this.automatic = false;
		this.none = false;
	}

	/**
	 * The fill target of the point with the given index: its colour, or the automatic colour of
	 * that index while the format is automatic; no fill (style 0) when the format has none.
	 */
	@Override
	public BaseFlags styleAt(int index)
	{
		CanvasTarget target = new CanvasTarget();
		int rgb = automatic ? PlotRenderer.autoColor(index) : color.getRgb();
		target.apply(none ? 0 : styleCode, rgb, rgb, false);
		return target;
	}

	/**
	 * The fill target of the point with the given index, as styleAt gives it.
	 */
	@Override
	public BaseFlags getColor(int index)
	{
		return styleAt(index);
	}

	public short getStyleCode()
	{
		return styleCode;
	}

	public void setStyleCode(short styleCode)
	{
		this.styleCode = styleCode;
	}

	public int getOrientation()
	{
		return orientation;
	}

	public void setOrientation(int orientation)
	{
		this.orientation = orientation;
	}

	public boolean isAutomatic()
	{
		return automatic;
	}

	public void setAutomatic()
	{
		this.automatic = true;
		this.none = false;
	}

	public void setAutoFlag(boolean automatic)
	{
		this.automatic = automatic;
	}

	/**
	 * True when the format was set to none: the element it formats is not drawn.
	 */
	public boolean isColorSet()
	{
		return none;
	}

	public boolean isNone()
	{
		return none;
	}

	public void setNone()
	{
		this.none = true;
		this.automatic = false;
	}

	/**
	 * The inverted-colour flag.
	 */
	public boolean isFlagSet()
	{
		return flag;
	}

	public void setFlag(boolean flag)
	{
		this.flag = flag;
	}

	public boolean isFitToPage()
	{
		return fitToPage;
	}

	public void resetFitState(boolean fitToPage)
	{
		this.fitToPage = fitToPage;
	}

	/**
	 * True when the area is filled automatically in the default colour and orientation.
	 */
	public boolean isDefault()
	{
		return markedDefault || (automatic && !none && orientation == 0 && color.getIndex() == 0);
	}

	/**
	 * True when the area has every default, including the style code and flags.
	 */
	public boolean isStrictDefault()
	{
		return automatic && !none && !flag && orientation == 0 && styleCode == 1 && color.getIndex() == 0;
	}

	public void markDefault(boolean markedDefault)
	{
		this.markedDefault = markedDefault;
	}

	/**
	 * True when the area is filled with a picture.
	 */
	public boolean isPicture()
	{
		return picture != null;
	}

	public ImageData getPicture()
	{
		return picture;
	}

	/**
	 * Fills with the picture; the format stops being automatic or empty.
	 */
	public void setPicture(ImageData picture)
	{
		this.picture = picture;
		this.automatic = false;
		this.none = false;
	}

	/**
	 * True when the area or line is filled with a gradient.
	 */
	public boolean isGradient()
	{
		return gradientXml != null && !none;
	}

	/**
	 * The gradient fill element as read, or null.
	 */
	public String getGradientXml()
	{
		return gradientXml;
	}

	/**
	 * Fills with the gradient given as its fill element; the format stops being automatic or
	 * empty.
	 */
	public void setGradientXml(String xml)
	{
		this.gradientXml = xml;
		this.automatic = false;
		this.none = false;
	}

	/**
	 * True when the area is filled with a pattern of a foreground and a background colour.
	 */
	public boolean isPattern()
	{
		return patterned && !none;
	}

	/**
	 * True when the area is filled with one colour: not empty, and no pattern, gradient or
	 * picture.
	 */
	public boolean isSolid()
	{
		return !none && !patterned && gradientXml == null && picture == null;
	}

	/**
	 * Fills with the pattern of the given type (0 to 47 in the order of the preset patterns) in the
	 * foreground and background colours.
	 */
	public void setPattern(int patternType, RgbColor foreground, RgbColor background)
	{
		setColor(foreground);
		this.patternType = patternType;
		this.background = background;
		this.patterned = true;
	}

	public int getPatternType()
	{
		return patternType;
	}

	/**
	 * The colour of a solid fill or line, and the foreground of a pattern.
	 */
	public RgbColor getForeground()
	{
		return color;
	}

	public RgbColor getBackground()
	{
		return background;
	}

	/**
	 * From 0, opaque, to 1, fully transparent.
	 */
	public float getTransparency()
	{
		return transparency;
	}

	public void setTransparency(float transparency)
	{
		this.transparency = transparency;
	}

	/**
	 * The width of the line in EMU, 0 when not given.
	 */
	public int getWidth()
	{
		return width;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public boolean isRoundJoin()
	{
		return roundJoin;
	}

	public void setRoundJoin(boolean roundJoin)
	{
		this.roundJoin = roundJoin;
	}

	public boolean hasShadow()
	{
		return shadow;
	}

	public void setShadow(boolean shadow)
	{
		this.shadow = shadow;
	}

	/**
	 * The effect list of the shadow as read, or null for the default shadow.
	 */
	public String getShadowXml()
	{
		return shadowXml;
	}

	public void setShadowXml(String shadowXml)
	{
		this.shadowXml = shadowXml;
	}

	/**
	 * Attributes and elements of the line kept as read for writing back (cap, compound, alignment,
	 * effects), by name.
	 */
	public HashMap<String, String> getAttributes()
	{
		return attributes;
	}

	/**
	 * True when the line is left out of the shape properties written.
	 */
	public boolean isOmitted()
	{
		return omitted;
	}

	public void setOmitted(boolean omitted)
	{
		this.omitted = omitted;
	}

	/**
	 * True when the fill of the line is left out of the line written.
	 */
	public boolean isFillOmitted()
	{
		return fillOmitted;
	}

	public void setFillOmitted(boolean fillOmitted)
	{
		this.fillOmitted = fillOmitted;
	}

	/**
	 * The solid fill element kept as read and written back as it is, or null.
	 */
	public String getRawXml()
	{
		return rawXml;
	}

	public void setRawXml(String rawXml)
	{
		this.rawXml = rawXml;
	}

	@Override
	public Mutable newInstance(CopyInfo copyInfo)
	{
		return new PageSetup();
	}

	@Override
	public void copy(Const source, CopyInfo copyInfo)
	{
		copyFrom((PageSetup) source);
	}
}
