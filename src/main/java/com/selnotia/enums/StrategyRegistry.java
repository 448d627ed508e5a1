/*
 * Holds one gradient fill's settings in seven plain fields that the getters and setters read and
 * write without checks, so any of them may be null. writeTo hands each non-null setting to the
 * table's setInt under its own id, turning enumerations and colours into integers.
 */
package com.selnotia.enums;

import com.selnotia.drawing.PropertyReader;

import java.awt.Color;

/**
 * The settings of a gradient fill as the fill dialog shows them: fill type, shading type, style,
 * colour type, variant and the two colours. writeTo stores them in a property table under the ids
 * listed here.
 */
public class StrategyRegistry
{
	/**
	 * The seven ids run consecutively from 392 to 398, one per field, in the order writeTo writes
	 * them.
	 */
	public static final short FILL_TYPE_ID = 392;
	public static final short SHADING_TYPE_ID = 393;
	public static final short GRADIENT_STYLE_ID = 394;
	public static final short COLOR_TYPE_ID = 395;
	public static final short VARIANT_ID = 396;
	public static final short COLOR1_ID = 397;
	public static final short COLOR2_ID = 398;

	/**
	 * Starts as None rather than null, so writeTo stores FILL_TYPE_ID as 0 unless a caller sets it
	 * to null.
	 */
	private FillType fillType = FillType.None;
	private ParamType shadingType;
	private ExcelGradientStyle gradientStyle;
	private GradientColorType gradientColorType;
	private ParameterKind shadingVariant;
	private Color color1;
	private Color color2;

	public FillType getFillType()
	{
		return fillType;
	}

	public void setFillType(FillType fillType)
	{
		this.fillType = fillType;
	}

	public ParamType getShadingType()
	{
		return shadingType;
	}

	public void setShadingType(ParamType shadingType)
	{
		this.shadingType = shadingType;
	}

	public ExcelGradientStyle getGradientStyle()
	{
		return gradientStyle;
	}

	public void setGradientStyle(ExcelGradientStyle gradientStyle)
	{
		this.gradientStyle = gradientStyle;
	}

	public GradientColorType getGradientColorType()
	{
		return gradientColorType;
	}

	public void setGradientColorType(GradientColorType gradientColorType)
	{
		this.gradientColorType = gradientColorType;
	}

	public ParameterKind getShadingVariant()
	{
		return shadingVariant;
	}

	public void setShadingVariant(ParameterKind shadingVariant)
	{
		this.shadingVariant = shadingVariant;
	}

	public Color getColor1()
	{
		return color1;
	}

	public void setColor1(Color color1)
	{
		this.color1 = color1;
	}

	public Color getColor2()
	{
		return color2;
	}

	public void setColor2(Color color2)
	{
		this.color2 = color2;
	}

	/**
	 * Stores the settings that are set; enumerations as their ordinal, colours as RGB.
	 */
	public void writeTo(PropertyReader t)
	{
		if (fillType != null)
			t.setInt(FILL_TYPE_ID, fillType.ordinal());
		if (shadingType != null)
			t.setInt(SHADING_TYPE_ID, shadingType.ordinal());
		// The stored value is the declaration position; From_Corner, fifth in ExcelGradientStyle,
		// is stored as 4.
		if (gradientStyle != null)
			t.setInt(GRADIENT_STYLE_ID, gradientStyle.ordinal());
		if (gradientColorType != null)
			t.setInt(COLOR_TYPE_ID, gradientColorType.ordinal());
		if (shadingVariant != null)
			t.setInt(VARIANT_ID, shadingVariant.ordinal());
		// getRGB packs alpha into the top byte; the mask keeps only red, green and blue, so opaque
		// red 0xFFFF0000 is stored as 0xFF0000.
		if (color1 != null)
			t.setInt(COLOR1_ID, color1.getRGB() & 0xFFFFFF);
		if (color2 != null)
			t.setInt(COLOR2_ID, color2.getRGB() & 0xFFFFFF);
	}
}
