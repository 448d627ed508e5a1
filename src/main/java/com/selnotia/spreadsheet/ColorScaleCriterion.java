/*
 * Adds the color of one color scale threshold to the type and value that ConditionValue keeps. A
 * java.awt.Color is stored as an RgbColor whose two values both take the color's packed ARGB int.
 */
package com.selnotia.spreadsheet;

import com.selnotia.enums.ThresholdType;
import com.selnotia.style.RgbColor;

import java.awt.Color;

public class ColorScaleCriterion extends ConditionValue
{
    private RgbColor colors;

    public ColorScaleCriterion() {}

    public ColorScaleCriterion(ThresholdType type, String value, Color color)
    {
    	// Both RgbColor arguments get the same getRGB value.
    	this(type,value,new RgbColor(color.getRGB(),color.getRGB()));
    }
    
    public ColorScaleCriterion(ThresholdType type, String value, RgbColor rgb)
    {
    	super(type,value);
    	this.colors = rgb;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
    	// The copy receives the same RgbColor object as the original rather than a new one, and
    	// also takes compareOperator and options.
    	ColorScaleCriterion c = new ColorScaleCriterion(getType(), getValue(), colors);
    	c.compareOperator = compareOperator;
    	c.options = options;
    	return c;
    }
    
    public void setColor(Color col){
    	colors = new RgbColor(col.getRGB(),col.getRGB());
    }
    
    public void setColors(RgbColor rgb)
    {
        colors = rgb;
    }
    
    public RgbColor getColors()
    {
        return colors;
    }
}
