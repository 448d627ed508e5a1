package com.selnotia.style;

import java.util.HashMap;

/**
 * Reads and writes the line or fill settings of a format: name, colour, pattern, thickness and
 * the extra properties kept for round trips.
 */
public interface FormatAccessor
{
	void setName(String name);

	String getName();

	RgbColor getColor();

	void setColor(RgbColor color);

	void setColor2(RgbColor color);

	/**
	 * True when nothing is filled or drawn.
	 */
	boolean isNoFill();

	void setNoPattern();

	int getPattern();

	void setPattern(int pattern);

	/**
	 * Thickness in EMU.
	 */
	int getThickness();

	void setThickness(int thickness);

	boolean isDirty();

	boolean isDirty2();

	boolean isLocked();

	void setLocked(boolean locked);

	void setAutoFill();

	boolean isAutoFill();

	void setHasExtra();

	boolean hasExtra();

	HashMap<String, String> getProperties();
}
