package com.selnotia.chart;

import com.selnotia.style.FontFormat;
import com.selnotia.style.RenderContext;
import com.selnotia.style.TextStyleData;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;

/**
 * The format of a chart element that shows text: the line of its frame, the fill of its area, its
 * font and the layout of its text. A state without a font of its own shows the font of the state
 * it inherits from (getParentState), and the chart's text (10 points) at the end of that chain.
 */
public abstract class ContentState extends ChartFrame
{
	/**
	 * Height of the chart's text in twips when no state gives a font.
	 */
	static final int DEFAULT_HEIGHT = 200;

	public ChartSheet chartSheet;

	public PageSetup frame = new PageSetup();

	public PageSetup fill = new PageSetup();

	private FontFormat defaultFont;


	ContentState(ChartSheet chartSheet)
	{
		this.chartSheet = chartSheet;
	}

	protected ContentState(ContentState source, CopyInfo copyInfo)
	{
		super(source, copyInfo);
	}

	@Override
	ChartSheet getChartSheet()
	{
		return chartSheet;
	}

	@Override
	public void copyState(Const source, CopyInfo copyInfo)
	{
		ContentState state = (ContentState) source;
		chartSheet = state.chartSheet;
		frame = (PageSetup) FormatUtil.copyOf(state.frame, copyInfo);
		fill = (PageSetup) FormatUtil.copyOf(state.fill, copyInfo);
		super.copyState(source, copyInfo);
	}

	/**
	 * Takes every setting of the other state: frame, fill, font and text layout.
	 */
	void assignFrom(ContentState other)
	{
		chartSheet = other.chartSheet;
		frame.assignFrom(other.frame);
		fill.assignFrom(other.fill);
		font = other.font == null ? null : new FontFormat(other.font);
		textData.copy(other.textData, null);
	}

	@Override
	public PageSetup getFrame()
	{
		return frame;
	}

	/**
	 * True when the frame and the fill both have their defaults.
	 */
	public boolean isDefaultFormat()
	{
		return frame.isDefault() && fill.isDefault();
	}

	@Override
	public PageSetup getFill()
	{
		return fill;
	}

	/**
	 * The state whose font this one shows when it has none of its own; none here.
	 */
	ContentState getParentState()
	{
		return null;
	}

	/**
	 * The font drawn: the own font, else the font of the state inherited from, else the chart's
	 * text.
	 */
	public FontFormat getFont()
	{
		if (font != null)
			return font;
		ContentState parent = getParentState();
		if (parent != null && parent != this)
			return parent.getFont();
		if (defaultFont == null)
			defaultFont = FontFormat.create(chartSheet == null ? null : chartSheet.getEngineContext(), DEFAULT_HEIGHT, false, false);
		return defaultFont;
	}

	/**
	 * The font at the index in the font table of the chart's workbook.
	 */
	FontFormat findFont(int index)
	{
		return chartSheet.getWorkbook().getFont(index);
	}

	/**
	 * The instance of the font that the font table of the chart's workbook holds, added to the
	 * table when it holds none equal to it.
	 */
	FontFormat internFont(FontFormat font)
	{
		return chartSheet.getWorkbook().copyFont(font);
	}

	/**
	 * Sets the font on the context, at the given percent of its size, in the colour of the font.
	 */
	void applyTo(RenderContext context, int percent)
	{
		FontFormat f = getFont();
		context.applyStyleCached(f, percent, 0);
	}

	/**
	 * Takes the format edited in the view into this state: its line, its area and the font
	 * settings the view sets.
	 */
	public void applyStyle(Workbook book)
	{
		readHeader(book);
		readRecord(book);
	}

	/**
	 * The first step of applyStyle: the line and the area of the view.
	 */
	void readHeader(Workbook book)
	{
		book.getLine().applyTo(frame);
		book.applyFill();
		book.fillStyle.applyTo(fill);
	}

	/**
	 * The second step of applyStyle: the font and the rotation of the text of the view.
	 */
	void readRecord(Workbook book)
	{
		Workbook.Font viewFont = book.getFont();
		if (viewFont.isChanged())
		{
			FontFormat f = new FontFormat(getFont());
			viewFont.copyTo(f);
			font = f;
		}
		if (book.getTextProperties().getRotation() != textData.getRotation())
			textData.setRotation(book.getTextProperties().getRotation());
	}

	/**
	 * Puts the format of this state into the view: its line, its area and its font.
	 */
	public void exportTo(Workbook book)
	{
		writeHeader(book);
		writeFooter(book);
	}

	/**
	 * The first step of exportTo: the line and the area.
	 */
	void writeHeader(Workbook book)
	{
		book.getLine().loadFrom(frame);
		book.fillStyle.loadFrom(fill);
	}

	/**
	 * The second step of exportTo: the font and the rotation of the text.
	 */
	void writeFooter(Workbook book)
	{
		book.getFont().copyAll(getFont());
		book.getTextProperties().setRotation((short) textData.getRotation());
	}

	/**
	 * True when the other state shows the same frame, fill, font and text layout.
	 */
	public boolean matches(ContentState other)
	{
		if (other == null)
			return false;
		if (!frame.matches(other.frame) || !fill.matches(other.fill))
			return false;
		if (getFont().compare(other.getFont()) != 0)
			return false;
		return textData.getAlignment() == other.textData.getAlignment() && textData.getRotation() == other.textData.getRotation();
	}

	/**
	 * Back to a state without a format of its own.
	 */
	void resetState()
	{
		frame.reset();
		fill.reset();
		font = null;
		textData = new TextStyleData();
	}

	/**
	 * A view of a text state for a label copy of the chart.
	 */
	public static class Base extends ChartFrame.View implements LabelLayer
	{
		protected final ContentState state;

		protected Base(ContentState state, AbstractLabelCopy label)
		{
			super(state, label);
			this.state = state;
		}

		public ContentState getState()
		{
			return state;
		}

		/**
		 * True while the view edits its state.
		 */
		public boolean isActive()
		{
			return state != null;
		}

		/**
		 * True when the state holds a format of its own.
		 */
		public boolean isSet()
		{
			return state != null && state.hasFont();
		}

		/**
		 * Space kept around the text of the view, in twips; none here.
		 */
		protected int getPadding()
		{
			return 0;
		}

		@Override
		public void refreshLayer()
		{
		}
	}
}
