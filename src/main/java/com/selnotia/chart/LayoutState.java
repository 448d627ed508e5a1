package com.selnotia.chart;

import com.selnotia.format.CellFormat;
import com.selnotia.style.FontFormat;
import com.selnotia.style.RenderContext;
import com.selnotia.style.TextStyleData;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.SortedConstList;

/**
 * The text of a chart element as it is drawn: its font. An element without a font of its own
 * takes the font of the state it stands for (getParentNode), and the chart's text (10 points) at
 * the end of that chain.
 */
public abstract class LayoutState extends ContentState
{
	/**
	 * Height of the chart's text in twips when no state gives a font.
	 */
	static final int DEFAULT_HEIGHT = 200;

	private ChartSheet chart;
	private FontFormat defaultFont;
	private CellFormat defaultFormat;

	/**
	 * The layout kept for the element: made by rebuildLayout, dropped by resetParts.
	 */
	PageLayout layout;

	LayoutState(ChartSheet chart)
	{
		super(chart);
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
		if (state.defaultFormat != null)
		{
			defaultFormat = new CellFormat();
			defaultFormat.copy(state.defaultFormat, copyInfo);
		}
		layout = (PageLayout) FormatUtil.copyOf(state.layout, copyInfo);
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
	 * The font drawn, as getMetrics gives it.
	 */
	@Override
	public FontFormat getFont()
	{
		return getMetrics();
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
	 * The cell format the labels of the element are laid out with (alignment, rotation,
	 * shrinking); made on first use.
	 */
	public CellFormat getDefaultFormat()
	{
		if (defaultFormat == null)
			defaultFormat = new CellFormat();
		return defaultFormat;
	}

	/**
	 * Takes the fonts of the renumbered style list: a font of this state that the list holds is
	 * replaced by the list's own instance. The change is then passed on (applyChanges).
	 */
	void applyStyle(SortedConstList styles)
	{
		if (font != null && styles != null)
		{
			int index = styles.indexOf(font);
			if (index >= 0)
				font = (FontFormat) styles.get(index);
		}
		applyChanges();
	}

	/**
	 * Drops what the state worked out from the chart (its default font), so that it is worked out
	 * again, and passes the change on.
	 */
	void invalidate()
	{
		defaultFont = null;
		applyChanges();
	}

	/**
	 * Back to the state of a new element: the format (frame and fill) and the text (font and
	 * layout of the text) as the flags ask; the layout of the element is then made again.
	 */
	void resetLayout(boolean format, boolean text)
	{
		if (format)
		{
			frame.reset();
			fill.reset();
		}
		if (text)
		{
			font = null;
			defaultFormat = null;
			getTextStyle().copy(new TextStyleData(), null);
		}
		rebuildLayout();
	}

	/**
	 * Drops the layout of the element.
	 */
	void resetParts()
	{
		layout = null;
	}

	/**
	 * Makes the layout of the element again.
	 */
	void reloadParts()
	{
		rebuildLayout();
	}

	/**
	 * Called when the state changed; does nothing here.
	 */
	void applyChanges()
	{
	}

	/**
	 * Makes the layout of the element; a state that keeps none drops it.
	 */
	void rebuildLayout()
	{
		layout = null;
	}

	/**
	 * A view of the state for a label copy of the chart.
	 */
	public LabelLayer createPeer(AbstractLabelCopy label)
	{
		return new ContentState.Base(this, label);
	}

	/**
	 * Sets the font on the context, at the given percent of its size.
	 */
	void applyTo(RenderContext context, int percent)
	{
		context.applyStyleCached(getMetrics(), percent, 0);
	}
}
