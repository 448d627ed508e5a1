package com.selnotia.chart;

import com.selnotia.style.FontFormat;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;

/**
 * The title of a chart or of one of its axes, with its own fill and frame.
 */
public class ChartTitle extends ChartFormat {

	/**
	 * Whether the title may lie over the plot; null when the file does not say.
	 */
	public Boolean overlay;

	/**
	 * Whether the title shows the text the chart gives it rather than a text of its own; null when
	 * not set.
	 */
	public Boolean autoText;

	public ChartTitle(ChartSheet owner) {
		super(owner);
	}

	protected ChartTitle(ChartTitle source, CopyInfo copyInfo) {
		super(source, copyInfo);
	}

	@Override
	public Mutable createCopy(CopyInfo copyInfo) {
		return new ChartTitle(this, copyInfo);
	}

	@Override
	public void copyState(Const copyFrom, CopyInfo copyInfo) {
		ChartTitle title = (ChartTitle) copyFrom;
		overlay = title.overlay;
		autoText = title.autoText;
		super.copyState(copyFrom, copyInfo);
	}

	/**
	 * Puts the fill and frame of the title into the view, and its font, which counts as changed
	 * only once the view edits it.
	 */
	@Override
	void applyStyle(Workbook target) {
		super.applyStyle(target);
		target.getFont().copyAll(getFont());
		target.getFont().resetFill();
	}

	/**
	 * Takes the fill and frame edited in the view into the title, and the font, whose colour
	 * fills the text runs, when the view changed it.
	 */
	@Override
	void applyAll(Workbook target) {
		super.applyAll(target);
		if (target.getFont().isChanged()) {
			FontFormat edited = new FontFormat(getFont());
			target.getFont().copyTo(edited);
			setFont(edited);
			fillColor = edited.getColor();
		}
	}

	/**
	 * A view of the title text for a label copy of the chart.
	 */
	public TitleTextFormat createView(AbstractLabelCopy label) {
		return new TitleTextFormat(this, label);
	}
}
