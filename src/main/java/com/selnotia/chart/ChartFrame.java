package com.selnotia.chart;

import com.selnotia.style.Font;
import com.selnotia.style.FontFormat;
import com.selnotia.style.RgbColor;
import com.selnotia.style.TextStyleData;
import com.selnotia.util.Const;
import com.selnotia.util.ContextBase;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.EngineContext;
import com.selnotia.util.FormatContext;
import com.selnotia.util.FormatPattern;

import java.util.HashMap;

/**
 * The format of a chart element as a file stores it: the line of its frame and the fill of its
 * area, where it lies (its layout), its font, text and text layout, the number format of its
 * values, and the default run properties its text was read with. formatFlags tells which of textOptions hold a
 * value (bits 1 size, 2 bold, 4 italic, 8 underline, 0x10 strike, 0x20 kern, 0x40 spacing, 0x80
 * baseline; 0x100 marks fillColor, 0x200 a typeface); -1 while no run properties were read.
 */
public abstract class ChartFrame extends ContextBase implements FormatBase
{
	/**
	 * Height in twips of the chart's text, shown by an element without a font of its own.
	 */
	static final int DEFAULT_HEIGHT = 200;

	public int formatFlags = -1;

	/**
	 * Run property values by slot: 0 size in hundredths of a point, 1 bold, 2 italic, 3 underline,
	 * 4 strike, 5 kern, 6 spacing, 7 baseline.
	 */
	public int[] textOptions = new int[10];

	/**
	 * The colour of the text runs when formatFlags has bit 0x100.
	 */
	public RgbColor fillColor;

	/**
	 * The number format of the values shown, unless sourceLinked takes the one of the source cells.
	 */
	public FormatPattern numberFormat;

	public boolean sourceLinked = true;

	FontFormat font;

	private FontFormat defaultFont;

	private String text;

	private boolean formula;

	private boolean autoText = true;

	TextStyleData textData = new TextStyleData();

	private HashMap<String, String> attributes = new HashMap<String, String>();

	private final PageLayout layout = new PageLayout();

	protected ChartFrame()
	{
	}

	protected ChartFrame(ChartFrame source, CopyInfo copyInfo)
	{
		super(source, copyInfo);
	}

	@Override
	public void copyState(Const source, CopyInfo copyInfo)
	{
		ChartFrame frame = (ChartFrame) source;
		formatFlags = frame.formatFlags;
		textOptions = frame.textOptions.clone();
		fillColor = frame.fillColor;
		numberFormat = frame.numberFormat;
		sourceLinked = frame.sourceLinked;
		font = frame.font == null ? null : new FontFormat(frame.font);
		text = frame.text;
		formula = frame.formula;
		autoText = frame.autoText;
		textData = new TextStyleData();
		textData.copy(frame.textData, copyInfo);
		attributes = new HashMap<String, String>(frame.attributes);
		layout.copy(frame.layout, copyInfo);
		super.copyState(source, copyInfo);
	}

	/**
	 * Run attributes kept as read (u, strike, kern, cap, spc, normalizeH, baseline, latin) and the
	 * XML of the effect and typeface elements, keyed by their tag.
	 */
	public HashMap<String, String> getAttributes()
	{
		return attributes;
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
	 * The font drawn: the own font, else the chart's text.
	 */
	public FontFormat getFont()
	{
		if (font != null)
			return font;
		if (defaultFont == null)
			defaultFont = FontFormat.create((EngineContext) null, DEFAULT_HEIGHT, false, false);
		return defaultFont;
	}

	/**
	 * The text of the element's own, or the formula giving it; null when it shows the text the
	 * chart gives it.
	 */
	public String getText()
	{
		return text;
	}

	public void setText(String text)
	{
		this.text = text;
		formula = false;
	}

	/**
	 * Sets the formula of the cell reference that gives the text.
	 */
	public void setFormula(String formula)
	{
		text = formula;
		this.formula = true;
	}

	/**
	 * True when getText is the formula of a cell reference.
	 */
	public boolean isFormula()
	{
		return formula;
	}

	/**
	 * Alignment, rotation and wrapping of the text.
	 */
	public TextStyleData getTextStyle()
	{
		return textData;
	}

	public boolean isAutoText()
	{
		return autoText;
	}

	public void setAutoText(boolean autoText)
	{
		this.autoText = autoText;
	}

	/**
	 * Where the element lies in the chart.
	 */
	public PageLayout getLayout()
	{
		return layout;
	}

	/**
	 * True when the element is placed by hand: it holds a manual layout.
	 */
	public boolean is3D()
	{
		return layout.hasManualLayout();
	}

	/**
	 * Drops the manual layout again, as an element placed by the chart has none.
	 */
	public void restore3D()
	{
		layout.clearManualLayout();
	}

	/**
	 * True when the element has no number format of its own.
	 */
	public boolean isDefaultNumberFormat()
	{
		return numberFormat == null;
	}

	public void setNumberFormat(FormatPattern numberFormat)
	{
		this.numberFormat = numberFormat;
	}

	public void setSourceLinked(boolean sourceLinked)
	{
		this.sourceLinked = sourceLinked;
	}

	/**
	 * The chart the element belongs to.
	 */
	abstract ChartSheet getChartSheet();

	/**
	 * The format context the number format of the element is read and written in: that of the
	 * engine context of its chart.
	 */
	public FormatContext getFormatContext()
	{
		return FormatContext.of(getChartSheet().getEngineContext());
	}

	/**
	 * The text of an element as a label copy of the chart sees it: the font, text and text layout
	 * of the element, and the colour its text runs are filled with.
	 */
	public static class View implements TextFormat
	{
		protected final ChartFrame frame;

		protected final AbstractLabelCopy label;

		protected View(ChartFrame frame, AbstractLabelCopy label)
		{
			this.frame = frame;
			this.label = label;
		}

		/**
		 * The font shown. Settings made on a font the element does not own reach the element only
		 * through setFont.
		 */
		@Override
		public Font getFont()
		{
			FontFormat font = frame.hasFont() ? frame.getFont() : new FontFormat(frame.getFont());
			return font.wrap(label);
		}

		@Override
		public void setFont(Font font)
		{
			frame.setFont(FontFormat.fromProxy(font));
		}

		@Override
		public String getText()
		{
			return frame.getText();
		}

		@Override
		public void setText(String text)
		{
			frame.setText(text);
		}

		@Override
		public void setFormula(String formula)
		{
			frame.setFormula(formula);
		}

		@Override
		public boolean isAutoText()
		{
			return frame.isAutoText();
		}

		@Override
		public boolean hasFormat()
		{
			return frame.hasFont() || frame.getText() != null;
		}

		@Override
		public TextStyleData getTextStyle()
		{
			return frame.getTextStyle();
		}

		@Override
		public FontFormat getDefaultFont()
		{
			return frame.hasFont() ? frame.getFont() : null;
		}

		/**
		 * Gives the own font of the element the colour its text runs are filled with.
		 */
		@Override
		public void prepare()
		{
			if (frame.fillColor != null && frame.hasFont())
				frame.getFont().setColor(frame.fillColor);
		}

		@Override
		public boolean isFillDefault()
		{
			return frame.fillColor == null;
		}

		@Override
		public RgbColor getFillColor()
		{
			return frame.fillColor;
		}
	}
}
