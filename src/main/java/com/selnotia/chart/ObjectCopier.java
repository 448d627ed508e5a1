package com.selnotia.chart;

import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.SharedConst;

/**
 * Static helpers of the chart objects: copying the objects they refer to while they are copied,
 * and the checks and start values of their settings.
 */
public final class ObjectCopier {

	private ObjectCopier() {
	}

	/**
	 * A clone of value, or null.
	 */
	public static Const copyConst(Const value, CopyInfo copyInfo) {
		return value == null ? null : value.clone(copyInfo);
	}

	/**
	 * A clone of the mutable value, or null.
	 */
	public static Const copyMutable(Const value, CopyInfo copyInfo) {
		return copyConst(value, copyInfo);
	}

	/**
	 * The shared copy of value in the copy operation, or null.
	 */
	public static SharedConst copyShared(SharedConst value, CopyInfo copyInfo) {
		return value == null ? null : value.copyShared(copyInfo);
	}

	public static SharedConst copy(SharedConst value, CopyInfo copyInfo) {
		return copyShared(value, copyInfo);
	}

	/**
	 * A clone of a Const value; any other object is kept as it is.
	 */
	public static Object copyObject(Object value, CopyInfo copyInfo) {
		return value instanceof Const ? ((Const) value).clone(copyInfo) : value;
	}

	/**
	 * Whether a tick mark or label spacing is allowed: 1 to 31999.
	 */
	public static boolean isValidSpan(int span) {
		return span >= 1 && span <= 31999;
	}

	/**
	 * Whether a line state is allowed: 0 none, 1 dotted, 2 solid or 3 automatic.
	 */
	public static boolean isValidState(short state) {
		return state >= 0 && state <= 3;
	}

	/**
	 * The value a search for a minimum (min true) or a maximum starts from.
	 */
	public static double startValue(boolean min) {
		return min ? Double.MAX_VALUE : -Double.MAX_VALUE;
	}

	/**
	 * The elevation of a 3D view within the range of the chart type: 10 to 80 degrees for a pie
	 * (type 6), -90 to 90 for the others.
	 */
	public static int convertMargin(int elevation, short plotType) {
		int low = plotType == 6 ? 10 : -90;
		int high = plotType == 6 ? 80 : 90;
		return Math.max(low, Math.min(high, elevation));
	}

	/**
	 * The rotation of a 3D view within the range of the chart type: 0 to 44 degrees for a bar
	 * chart (type 4) drawn at right angles, 0 to 360 for the others.
	 */
	public static int convertOffset(int rotation, short plotType, boolean perspective) {
		int high = plotType == 4 && !perspective ? 44 : 360;
		return Math.max(0, Math.min(high, rotation));
	}
}
