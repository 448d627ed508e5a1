package com.selnotia.chart;

import com.selnotia.drawing.GradientFill;
import com.selnotia.style.RgbColor;
import com.selnotia.style.TextFormat;
import com.selnotia.util.ConstBase;
import com.selnotia.util.XlsException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The format of a chart element as its chart sheet holds it: data labels, markers, shadow, the
 * orientation and size of text, and the link of the number format. Readers and writers of the
 * chart take its lock around each access, and a workbook made without a chart sheet starts
 * unready until its initialiser ran.
 */
public class Workbook
{
	/**
	 * The label flags of each single data label type: none, value, percentage, category, category
	 * and percentage, bubble size.
	 */
	private static final short[] LABEL_TYPE_FLAGS = {0, 4, 8, 2, 10, 0x10};

	private final ReentrantLock lock = new ReentrantLock();

	/**
	 * The line or area state of the element, as loaded from and applied to its page setup.
	 */
	public final FillState fill = new FillState(this);

	/**
	 * The area state of the element, as loaded from and applied to the fill of its format.
	 */
	public final FillState fillStyle = new FillState(this);
	private final ChartSheet owner;
	private boolean ready;

	/**
	 * The data label format written into the view: the labels merged into it, and which of its
	 * fields all of them agree on.
	 */
	public final CellFormatRecord records;
	private boolean autoLayout = true;

	private GradientFill area;
	private Font font;
	private NumberFormat numberFormat;
	private TextProperties textProperties;

	private RgbColor markerBackground;
	private RgbColor markerForeground;
	private int markerSize;
	private short markerStyle;
	private boolean markerAuto;
	private boolean fillShadow;
	private boolean valueFormatLinked;
	private short orientation;
	private RgbColor patternColor;
	private final ArrayList<Object> parts = new ArrayList<Object>();

	public Workbook()
	{
		this(null);
	}

	/**
	 * The format of an element of the chart sheet.
	 */
	public Workbook(ChartSheet owner)
	{
		this.owner = owner;
		this.ready = owner != null;
		this.records = new CellFormatRecord(owner, this);
		fill.reset();
		fillStyle.reset();
		clear();
	}

	public void lock()
	{
		lock.lock();
	}

	public void unlock()
	{
		lock.unlock();
	}

	public boolean isReady()
	{
		return ready;
	}

	public void setReady(boolean ready)
	{
		this.ready = ready;
	}

	/**
	 * Fails unless the format is ready to be applied to an element.
	 */
	/**
	 * Drops the parts and the merged label fields, before the view is stored into a format; the
	 * fill, line and font edited in the view stay.
	 */
	public void clear()
	{
		parts.clear();
		records.resetFlags();
	}

	/**
	 * Adds a part of the element that the format is edited for as well, such as the label cells
	 * of an axis.
	 */
	public void add(Object part)
	{
		parts.add(part);
	}

	/**
	 * The parts added since the view was cleared, in the order they were added.
	 */
	public List<Object> getParts()
	{
		return parts;
	}

	/**
	 * The area fill of the element as colours, pattern, gradient or picture. It starts from the
	 * area state, and applyFill puts its colour and visibility back into that state.
	 */
	public GradientFill getFill()
	{
		if (area == null)
		{
			area = new GradientFill(null);
			if (fillStyle.isNone())
				area.setEnabled(false);
			else if (!fillStyle.isAuto())
				area.setBgColor(new RgbColor(fillStyle.getColor()));
		}
		return area;
	}

	/**
	 * Moves the fill edited through getFill into the area state: no fill, or the fill colour; a
	 * fill left unedited leaves the state as it is.
	 */
	void applyFill()
	{
		if (area == null || !area.isChanged())
			return;
		if (!area.isEnabled())
			fillStyle.markNone();
		else
			fillStyle.setColor(new RgbColor(area.getBgColor()));
	}

	/**
	 * The line of the element: colour, automatic, none or custom, style, weight and shadow.
	 */
	public FillState getLine()
	{
		return fill;
	}

	public Font getFont()
	{
		if (font == null)
			font = new Font();
		return font;
	}

	/**
	 * True when the font of the view was changed: what was worked out from the text of the chart
	 * is then worked out again.
	 */
	public boolean needsRefresh()
	{
		return font != null && font.isChanged();
	}

	public NumberFormat getNumberFormat()
	{
		if (numberFormat == null)
			numberFormat = new NumberFormat();
		return numberFormat;
	}

	public TextProperties getTextProperties()
	{
		if (textProperties == null)
			textProperties = new TextProperties();
		return textProperties;
	}

	/**
	 * Whether the labels of the element are placed by the chart; showing percentages turns it
	 * off.
	 */
	public void setAutoLayout(boolean autoLayout)
	{
		this.autoLayout = autoLayout;
	}

	public void checkValid() throws XlsException
	{
		if (!ready)
			ConstBase.throwBadArgument();
	}

	/**
	 * The place of the labels, from the merged label fields.
	 */
	public short getDataLabelPosition()
	{
		return records.getKind().getValue();
	}

	public void setDataLabelPosition(short position) throws XlsException
	{
		records.setKindIndex(position);
	}

	public String getDataLabelSeparator()
	{
		return records.getText();
	}

	public void setDataLabelSeparator(String separator)
	{
		records.setText(separator);
	}

	/**
	 * The single data label type whose label flags the labels show, none for flags of no single
	 * type.
	 */
	public short getDataLabelType()
	{
		for (short type = 0; type < LABEL_TYPE_FLAGS.length; type++)
			if (LABEL_TYPE_FLAGS[type] == records.getFlags())
				return type;
		return 0;
	}

	public void setDataLabelType(short type) throws XlsException
	{
		if (type < 0 || type >= LABEL_TYPE_FLAGS.length)
			ConstBase.throwBadArgument();
		records.setFlags(LABEL_TYPE_FLAGS[type]);
	}

	/**
	 * The data label types as a combination of bits, one for each type shown.
	 */
	public int getDataLabelTypes()
	{
		return records.getFlags();
	}

	public void setDataLabelTypes(int types) throws XlsException
	{
		records.setFlags(types);
	}

	public RgbColor getMarkerBackground()
	{
		return markerBackground;
	}

	public void setMarkerBackground(RgbColor color)
	{
		this.markerBackground = color;
	}

	public RgbColor getMarkerForeground()
	{
		return markerForeground;
	}

	public void setMarkerForeground(RgbColor color)
	{
		this.markerForeground = color;
	}

	public int getMarkerSize()
	{
		return markerSize;
	}

	public void setMarkerSize(int size)
	{
		this.markerSize = size;
	}

	public short getMarkerStyle()
	{
		return markerStyle;
	}

	public void setMarkerStyle(short style)
	{
		this.markerStyle = style;
	}

	public boolean isMarkerAuto()
	{
		return markerAuto;
	}

	public void setMarkerAuto(boolean auto)
	{
		this.markerAuto = auto;
	}

	public boolean isFillShadow()
	{
		return fillShadow;
	}

	public void setFillShadow(boolean shadow)
	{
		this.fillShadow = shadow;
	}

	public boolean isValueFormatLinked()
	{
		return valueFormatLinked;
	}

	public void setValueFormatLinked(boolean linked)
	{
		this.valueFormatLinked = linked;
	}

	public short getOrientation()
	{
		return orientation;
	}

	public void setOrientation(short orientation)
	{
		this.orientation = orientation;
	}

	public RgbColor getPatternColor()
	{
		return patternColor;
	}

	public void setPatternColor(RgbColor color)
	{
		this.patternColor = color;
	}

	public double getFontSizeInPoints()
	{
		return getFont().getSize() / 20.0;
	}

	public void setFontSizeInPoints(double points) throws XlsException
	{
		getFont().setSizePoints(points);
	}

	/**
	 * The font of the element's text, and whether it scales with the chart.
	 */
	public static class Font extends TextFormat
	{
		private boolean autoScale;

		public Font()
		{
			super((com.selnotia.style.StrategyRegistry) null);
		}

		public boolean isAutoScale()
		{
			return autoScale;
		}

		public void setAutoScale(boolean autoScale)
		{
			this.autoScale = autoScale;
		}
	}

	/**
	 * The number format of the element's values: a format code of its own, or the format of the
	 * source cells.
	 */
	public static class NumberFormat
	{
		private boolean linkedToSource = true;
		private String format;

		public boolean isLinkedToSource()
		{
			return linkedToSource;
		}

		public void setLinkedToSource(boolean linked)
		{
			this.linkedToSource = linked;
		}

		public String getFormat()
		{
			return format;
		}

		/**
		 * A format code of its own unlinks the values from the source format.
		 */
		public void setFormat(String format)
		{
			this.format = format;
			this.linkedToSource = false;
		}
	}

	/**
	 * The rotation of the element's text, in degrees.
	 */
	public static class TextProperties
	{
		private short rotation;

		public short getRotation()
		{
			return rotation;
		}

		public void setRotation(short rotation)
		{
			this.rotation = rotation;
		}
	}
}
