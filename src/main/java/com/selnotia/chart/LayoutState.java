package com.selnotia.chart;

import com.selnotia.style.FontFormat;
import com.selnotia.style.RenderContext;
import com.selnotia.util.Const;
import com.selnotia.util.ContextBase;
import com.selnotia.util.CopyInfo;

/**
 * The text of a chart element as it is drawn: its font. An element without a font of its own
 * takes the font of the state it stands for (getParentNode), and the chart's text (10 points) at
 * the end of that chain.
 */
public abstract class LayoutState extends ContextBase
{
	/**
	 * Height of the chart's text in twips when no state gives a font.
	 */
	static final int DEFAULT_HEIGHT = 200;

	private ChartSheet chart;
	private FontFormat font;
	private FontFormat defaultFont;

	LayoutState(ChartSheet chart)
	{
		this.chart = chart;
	}

	protected LayoutState(LayoutState source, CopyInfo copyInfo)
	{
		super(source, copyInfo);
	}

	@Override
	protected void copyFrom(Const source, CopyInfo copyInfo)
	{
		LayoutState state = (LayoutState) source;
		chart = state.chart;
		font = state.font == null ? null : new FontFormat(state.font);
		super.copyFrom(source, copyInfo);
	}

	/**
	 * The chart sheet of the element.
	 */
	ChartSheet getState()
	{
		return chart;
	}

	/**
	 * The state whose font this one shows; the state itself unless a subclass stands for another.
	 */
	LayoutState getParentNode()
	{
		return this;
	}

	public boolean hasFont()
	{
		return font != null;
	}

	public void setFont(FontFormat font)
	{
		this.font = font;
	}

	/**
	 * The font drawn: the own font, else the font of the state stood for, else the chart's text.
	 */
	public FontFormat getMetrics()
	{
		if (font != null)
			return font;
		LayoutState parent = getParentNode();
		if (parent != null && parent != this)
			return parent.getMetrics();
		if (defaultFont == null)
			defaultFont = FontFormat.create(chart == null ? null : chart.getEngineContext(), DEFAULT_HEIGHT, false, false);
		return defaultFont;
	}

	/**
	 * Sets the font on the context, at the given percent of its size.
	 */
	void applyTo(RenderContext context, int percent)
	{
		context.applyStyle(getMetrics(), percent, 0);
	}
}
