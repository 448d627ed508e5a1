package com.selnotia.enums;

/**
 * Direction of a two-colour gradient fill.
 */
public enum ExcelGradientStyle
{
	Horizontal, Vertical, Diagonl_Up, Diagonl_Down, From_Corner, From_Center
}
