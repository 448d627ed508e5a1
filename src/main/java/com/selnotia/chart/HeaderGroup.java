package com.selnotia.chart;

import com.selnotia.style.RenderContext;
import com.selnotia.util.TextRunBuilder;

/**
 * The title of a chart as its renderer lays it out: a box at the top of the chart, centred across
 * it and sized to the text of the title in its font, with the fill and frame of the title.
 */
class HeaderGroup extends SheetObject
{
	HeaderGroup(PlotRenderer sheet)
	{
		super(sheet);
	}

	private ChartTitle getTitle()
	{
		return sheet.getBook().getTitle();
	}

	/**
	 * Whether the chart shows a title: one with a text.
	 */
	boolean prepareLayout()
	{
		ChartTitle title = getTitle();
		return title != null && title.getText() != null && title.getText().length() > 0;
	}

	/**
	 * Sizes the box to the text of the title and puts it at the top of the chart, centred across.
	 */
	void layoutText(RenderContext rc)
	{
		drawTextElement(rc, 18, 50, zOrder, true, true);
		setOrigin(sheet.originX + (sheet.width - width) / 2, sheet.originY + sheet.insetY);
	}

	@Override
	TextRunBuilder getTextMetrics()
	{
		TextRunBuilder text = super.getTextMetrics();
		text.appendText(getTitle().getText());
		return text;
	}

	@Override
	protected FormatBase getAppearance()
	{
		return getTitle();
	}

	@Override
	void applyFont(RenderContext rc, int scale)
	{
		rc.applyStyleCached(getTitle().getFont(), scale, 0);
	}
}
