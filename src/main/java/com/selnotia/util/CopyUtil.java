package com.selnotia.util;

/**
 * Static helpers for copying referenced objects while an object is copied.
 */
public final class CopyUtil {

	private CopyUtil() {
	}

	/**
	 * The copy of value that belongs to the copy operation: a shared value is copied once per
	 * operation through copyShared, any other value is cloned. Null stays null.
	 */
	public static Const copyOf(Const value, CopyInfo copyInfo) {
		if (value == null)
			return null;
		if (value instanceof SharedConst)
			return ((SharedConst) value).copyShared(copyInfo);
		return value.clone(copyInfo);
	}

	public static Const copy(Const value, CopyInfo copyInfo) {
		return copyOf(value, copyInfo);
	}

	public static Const copyShared(SharedConst value, CopyInfo copyInfo) {
		return copyOf(value, copyInfo);
	}

	/**
	 * Fills target from source, as SharedConst.copyFrom does; a null source is passed on.
	 */
	public static void shareContents(SharedConst target, SharedConst source, CopyInfo copyInfo) {
		target.copyFrom(source, copyInfo);
	}

	/**
	 * Disposes value, a value its holder no longer refers to; null is ignored.
	 */
	public static void release(Const value, CopyInfo copyInfo) {
		if (value != null)
			value.dispose();
	}

	/**
	 * Gives the drawing the stamp of a copy operation and returns the stamp it had; a null drawing
	 * gives 0.
	 */
	public static int swapStamp(com.selnotia.drawing.Drawing drawing, int stamp) {
		return drawing == null ? 0 : drawing.swapStamp(stamp);
	}

	public static int[] cloneArray(int[] array) {
		return array == null ? null : array.clone();
	}
}
