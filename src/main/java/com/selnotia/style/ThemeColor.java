/*
 * An RgbColor tagged with a theme index and a tint, and equal to another only when both of these
 * and the base color match. Each instance has its own twelve-entry color table that one
 * constructor may overwrite, while paletteColor reads a separate fixed table built on every call.
 */
package com.selnotia.style;

import java.awt.Color;
import java.awt.SystemColor;


public class ThemeColor extends RgbColor
{
	private int themeIndex;
	private double tint;

	/**
	 * Per-instance table, so an entry replaced by the rgb constructor affects only that object.
	 */
	private Color[] themeColors = {
			SystemColor.window,
			SystemColor.windowText,
			new Color(0xEEECE1),
			new Color(0x1F497D),
			new Color(0x4F81BD),
			new Color(0xC0504D),
			new Color(0x9BBB59),
			new Color(0x8064A2),
			new Color(0x4BACC6),
			new Color(0xF79646),
			new Color(0x0000FF),
			new Color(0x800080)
		};

	public ThemeColor(RgbColor color, int theme, double tint)
	{
		super(color);
		this.themeIndex = theme;
		this.tint = tint;
	}

	public ThemeColor( ThemeColor color )
	{
		super( color );
		this.themeIndex = color.themeIndex;
		this.tint = color.tint;
	}

	public ThemeColor(RgbColor color, int theme, int rgb, double tint)
	{
		super(color);
		this.themeIndex = theme;
		this.tint = tint;
		// A theme index of 12 or more is ignored here; a negative one throws
		// ArrayIndexOutOfBoundsException.
		if ( theme < themeColors.length )
			themeColors[theme] = new Color ( rgb );
	}	

	public int getThemeIndex()
	{
		return themeIndex;
	}
	
	public double getTint()
	{
		return tint;
	}
	
	@Override
	public boolean equalsColor( RgbColor color )
	{
		if ( !( color instanceof ThemeColor ) )
			return false;
		ThemeColor tc = (ThemeColor)color;
		return (  ( themeIndex == tc.themeIndex ) &&
				( tint == tc.tint ) &&
				super.equalsColor( tc ) );
	}
	
	@Override
	public String toString()
	{
		return "ThemeColor(m_nThemeIndex=" + themeIndex + ",m_nTint=" + tint +
			")";
	}
	
	public static Color paletteColor( int i )
	{
		Color paletteColors[]={
				SystemColor.window,
				SystemColor.windowText,
				new Color(0xEEECE1),
				new Color(0x1F497D),
				new Color(0x4F81BD),
				new Color(0xC0504D),
				new Color(0x9BBB59),
				new Color(0x8064A2),
				new Color(0x4BACC6),
				new Color(0xF79646),
				new Color(0x0000FF),
				new Color(0x800080)
		};

		// Index 12 and above falls back to SystemColor.window; a negative index throws.
		return i  < paletteColors.length ? paletteColors[i] : 
			SystemColor.window ;

	}
}
