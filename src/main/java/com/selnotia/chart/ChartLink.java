package com.selnotia.chart;

import com.selnotia.style.TextStyleData;

/**
 * The title of an axis as the formula that gives its text reaches it: whether the axis has a
 * title on the chart, and the text of that title.
 */
public class ChartLink {

	/**
	 * The text of a title: its text style, and whether the text is the title's own.
	 */
	public static final class Target {

		/**
		 * The text style of the title.
		 */
		public final TextStyleData style;

		private final ChartFrame title;

		Target(ChartFrame title) {
			this.title = title;
			this.style = title.getTextStyle();
		}

		/**
		 * Whether the title shows text of its own, typed in, rather than the text the chart or a
		 * formula gives it.
		 */
		public boolean isLocked() {
			return !title.isAutoText() && !title.isFormula() && title.getText() != null;
		}
	}

	/**
	 * The text of the title; null when the axis is not there.
	 */
	public final Target target;

	ChartLink(Chart axis) {
		this.target = axis != null && axis.title != null ? new Target(axis.title) : null;
	}

	/**
	 * Whether the axis has a title on the chart: one with a text or a formula.
	 */
	public boolean isPlaced() {
		return target != null && (target.title.getText() != null || target.title.isFormula());
	}
}
