/*
 * Defines a fixed set of nine shape format keys, each pairing a name with the ShapeFormat flag
 * number of the value it names. The constructor is private, so no other keys can be made, and code
 * can compare keys by reference.
 */
package com.selnotia.drawing;

import com.selnotia.util.Keyed;

/**
 * A key of a shape format: its name and the flag number of the value it names.
 */
public final class FormatKey implements Keyed.Key {

	/**
	 * The name given here is also what toString returns, and the flag is the matching ShapeFormat
	 * constant.
	 */
	public static final FormatKey HEIGHT = new FormatKey("Height", ShapeFormat.HEIGHT);
	public static final FormatKey WIDTH = new FormatKey("Width", ShapeFormat.WIDTH);
	public static final FormatKey ORIGINAL_HEIGHT = new FormatKey("OriginalHeight", ShapeFormat.ORIGINAL_HEIGHT);
	public static final FormatKey ORIGINAL_WIDTH = new FormatKey("OriginalWidth", ShapeFormat.ORIGINAL_WIDTH);
	public static final FormatKey SCALE_HEIGHT = new FormatKey("ScaleHeight", ShapeFormat.SCALE_HEIGHT);
	public static final FormatKey SCALE_WIDTH = new FormatKey("ScaleWidth", ShapeFormat.SCALE_WIDTH);
	public static final FormatKey LOCK_ASPECT_RATIO = new FormatKey("LockAspectRatio", ShapeFormat.LOCK_ASPECT_RATIO);
	public static final FormatKey LOCK_TEXT = new FormatKey("LockText", ShapeFormat.LOCK_TEXT);
	public static final FormatKey ANCHOR = new FormatKey("Anchor", ShapeFormat.ANCHOR);

	private final String name;

	/**
	 * This is copied from ShapeFormat and is never changed afterwards.
	 */
	private final int flag;

	private FormatKey(String name, int flag) {
		this.name = name;
		this.flag = flag;
	}

	public String getName() {
		return name;
	}

	public int getFlag() {
		return flag;
	}

	@Override
	public String toString() {
		return name;
	}
}
