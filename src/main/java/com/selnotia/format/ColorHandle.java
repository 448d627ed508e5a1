package com.selnotia.format;

/**
 * Access to a color setting: its color, palette index and tint, and whether it is automatic or
 * none.
 */
public interface ColorHandle {
	RGBColor getColor();

	void setColor(RGBColor value);

	void assignColor(RGBColor value);

	boolean isNone();

	boolean isAuto();

	boolean isAutomatic();

	/**
	 * Makes the setting none.
	 */
	void reset();

	int getIndex();

	void setIndex(int value);

	int getTintValue();

	void setTintValue(int value);
}
