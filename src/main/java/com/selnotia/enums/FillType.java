package com.selnotia.enums;

/**
 * Kind of fill of a shape or chart area.
 */
public enum FillType
{
	None, Solid, Pattern, Gradient, Texture, Picture
}
