package com.selnotia.chart;

/**
 * The ranges the chart settings accept, as the chart file format allows them.
 */
public final class ArgumentChecks {

	private ArgumentChecks() {
	}

	/**
	 * Gap between bars or columns, 0 to 500 percent of their width.
	 */
	public static boolean isValidRowHeight(int gapWidth) {
		return gapWidth >= 0 && gapWidth <= 500;
	}

	/**
	 * Overlap of the bars or columns of a group, -100 to 100 percent.
	 */
	public static boolean isValidColumnWidth(int overlap) {
		return overlap >= -100 && overlap <= 100;
	}

	/**
	 * Number of value axes, 1 or 2.
	 */
	public static boolean isValidColumnCount(int count) {
		return count == 1 || count == 2;
	}

	/**
	 * Explosion of a pie slice, 0 to 400 percent of the radius.
	 */
	public static boolean isValidStyleFlag(int explosion) {
		return explosion >= 0 && explosion <= 400;
	}

	/**
	 * Angle of the first pie slice, 0 to 360 degrees.
	 */
	public static boolean isValidRowVisible(int angle) {
		return angle >= 0 && angle <= 360;
	}

	/**
	 * Legend position: 0 bottom, 1 corner, 2 top, 3 right, 4 left.
	 */
	public static boolean isValidLastType(short position) {
		return position >= 0 && position <= 4;
	}

	/**
	 * Chart type, 0 to 13 (12 names no type).
	 */
	public static boolean isValidCurrentType(short type) {
		return type >= 0 && type <= 13 && type != 12;
	}

	/**
	 * Explosion of one pie slice, 0 to 400 percent of the radius.
	 */
	public static boolean isValidCellFlags(int explosion) {
		return explosion >= 0 && explosion <= 400;
	}

	/**
	 * What a data label shows, a combination of 1 series name, 2 category, 4 value, 8 percentage
	 * and 0x10 bubble size.
	 */
	public static boolean isValidLabelFlags(int flags) {
		return (flags & ~0x1F) == 0;
	}
}
