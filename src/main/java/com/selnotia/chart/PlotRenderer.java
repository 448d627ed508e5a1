package com.selnotia.chart;

import com.selnotia.border.Extent;
import com.selnotia.ss.ResourceText;
import com.selnotia.style.Box;
import com.selnotia.style.IntRect;
import com.selnotia.style.PointList;
import com.selnotia.style.Point;
import com.selnotia.style.RenderContext;
import com.selnotia.style.RgbColor;
import com.selnotia.util.MutableArray;
import com.selnotia.util.TextRunBuilder;
import com.selnotia.util.TypedList;

import java.util.ArrayList;

/**
 * The drawing of one chart sheet. Its box is the area of the chart in device units, and it holds
 * the chart it draws, the spacing that labels and legend entries keep, and pools of points,
 * boxes and rectangles that layouts borrow while they place labels and lines: each borrow is paired with a release
 * in the same call, so the pools never grow past the deepest nesting.
 */
public class PlotRenderer extends Box
{
	/**
	 * Margin kept around a label, across and along its axis.
	 */
	public int insetX;

	public int insetY;

	/**
	 * Shift of the plot content from the origin of the chart.
	 */
	public int offsetX;

	public int offsetY;

	/**
	 * Thickness of a bar whose width is automatic.
	 */
	public int maxPlotWidth;

	/**
	 * The smallest room a label of a vertical axis takes along it; maxPlotWidth is that of a
	 * horizontal axis.
	 */
	public int minBarHeight;

	/**
	 * Distance of a data label from its point, across and along.
	 */
	public int gapX;

	public int gapY;

	/**
	 * Gap between the key and the text of a legend entry, the space below an entry, and the size
	 * of a key drawn compact.
	 */
	public int labelGap;

	public int labelPadding;

	public int compactMarkerSize;

	/**
	 * Set while the labels must be laid out again before the next paint.
	 */
	public boolean layoutPending = true;

	/**
	 * The chart is drawn at scale 1, whatever size its layout asks.
	 */
	public boolean fixedScale;

	/**
	 * Set while the legend, laid out at the top, bottom, left or right, must be centred on the
	 * plot once the plot is placed.
	 */
	public boolean needsCentering;

	/**
	 * Space kept between the legend and the plot, across and down.
	 */
	public int spacingX;

	public int spacingY;

	/**
	 * A stacked legend sets its entries in columns, as many as its height needs, rather than in one.
	 */
	public boolean gridLayout;

	/**
	 * The chart is only shown: its parts are not selected or moved.
	 */
	public boolean readOnly;

	/**
	 * The lines of the axes of the plot are collected from all its parts and drawn in one pass.
	 */
	public boolean buffered;

	/**
	 * The room kept at the top of the legend and the least width of the legend; null for none.
	 */
	public Extent padding;

	private final ChartSheet chart;
	private final FormatSettings host;
	private final ArrayList<Point> points = new ArrayList<Point>();
	private int pointsUsed;
	private final ArrayList<Box> boxes = new ArrayList<Box>();
	private int boxesUsed;
	private final ArrayList<IntRect> rects = new ArrayList<IntRect>();
	private int rectsUsed;
	private final ArrayList<TypedList> lists = new ArrayList<TypedList>();
	private int listsUsed;
	private final TextRunBuilder textBuffer = new TextRunBuilder();
	private final Box scratchBox = new Box();
	private final PatternRenderer scratchStyle = new PatternRenderer();
	private AbstractLabelGroup axisLayout;
	private AutoLayoutGroup legend;
	private HeaderGroup title;
	private RenderContext paintContext;

	public PlotRenderer(ChartSheet chart, FormatSettings host)
	{
		this.chart = chart;
		this.host = host;
	}

	/**
	 * The chart sheet drawn.
	 */
	public ChartSheet getBook()
	{
		return chart;
	}

	/**
	 * The chart model: its series, groups and plot area.
	 */
	public ChartTemplate getStyles()
	{
		return chart.chartGroups;
	}

	public FormatSettings getHost()
	{
		return host;
	}

	/**
	 * The group that lays out the data labels of the plot area.
	 */
	public AbstractLabelGroup getAxisLayout()
	{
		return axisLayout;
	}

	public void setAxisLayout(AbstractLabelGroup axisLayout)
	{
		this.axisLayout = axisLayout;
	}

	/**
	 * The legend of the chart and the layout of its entries; made on first use.
	 */
	AutoLayoutGroup getSeriesLayout()
	{
		if (legend == null)
			legend = new AutoLayoutGroup(this);
		return legend;
	}

	/**
	 * The title of the chart, laid out at its top; made on first use.
	 */
	HeaderGroup getTopItem()
	{
		if (title == null)
			title = new HeaderGroup(this);
		return title;
	}

	/**
	 * Paints the chart on the context: the chart area filled and framed in its format over the box
	 * of the renderer, the plot area in its format over the box of its layout, then the series and
	 * the data labels of the label group over the plot area. Unless one was set, the label group is
	 * a SeriesLayout2 made on the first paint.
	 */
	public void paintChart(RenderContext context)
	{
		paintContext = context;
		paintArea(context, chart.shapeFormat, this);
		ChartTemplate plot = getStyles();
		if (plot != null)
		{
			if (axisLayout == null)
				axisLayout = new SeriesLayout2(this);
			axisLayout.setBounds(originX + insetX, originY + insetY, width - 2 * insetX, height - 2 * insetY);
			HeaderGroup header = getTopItem();
			if (header.prepareLayout())
			{
				header.layoutText(context);
				axisLayout.trimTop(header.getBottom() + spacingY - axisLayout.originY);
			}
			AutoLayoutGroup group = getSeriesLayout();
			if (group.prepareLayout())
			{
				group.arrange(context);
				layoutPending = true;
			}
			PageLayout layout = plot.getLayout();
			placePlot(layout, axisLayout);
			Box box = obtainBox();
			box.setBounds(originX + layout.left, originY + layout.top, layout.width, layout.height);
			if (!layout.hasManualLayout() || layout.getManualLayout().isAutoSize())
				fitLabels(context, box);
			paintArea(context, plot.getFormat(), box);
			axisLayout.setBoundsFrom(box);
			releaseBox();
		}
		if (axisLayout != null)
			axisLayout.updateLabels(context);
		if (title != null && title.prepareLayout())
			title.paint(context);
		if (legend != null)
			legend.render(context, null);
	}

	/**
	 * Places the plot area in the box of the renderer: where it was set by hand, at its fractions
	 * of the chart; else, as the chart lays it out itself, in the room the title and the legend
	 * leave, inset from each side by a tenth of the chart's width or height.
	 */
	private void placePlot(PageLayout layout, Box room)
	{
		ManualLayout manual = layout.hasManualLayout() ? layout.getManualLayout() : null;
		int insetLeft = width / 10;
		int insetTop = height / 10;
		if (manual != null && !manual.isAutoPosition())
		{
			layout.left = (int) (manual.getX() * width);
			layout.top = (int) (manual.getY() * height);
		}
		else
		{
			layout.left = room.originX - originX + insetLeft;
			layout.top = room.originY - originY + insetTop;
		}
		if (manual != null && !manual.isAutoSize())
		{
			layout.width = (int) (manual.getWidth() * width);
			layout.height = (int) (manual.getHeight() * height);
		}
		else
		{
			layout.width = room.getRight() - originX - insetLeft - layout.left;
			layout.height = room.getBottom() - originY - insetTop - layout.top;
		}
	}

	/**
	 * Lays the axes out over the plot box and raises its bottom, and lowers its top, by what their
	 * labels reach past the room the title and the legend leave it (the box of the label group),
	 * so that the labels stand inside the chart and clear of a legend above or below the plot; the
	 * axes are laid out again over the box left. At most half the box is taken, so the plot of a
	 * chart too small for both stays in sight.
	 */
	private void fitLabels(RenderContext context, Box box)
	{
		IntRect over = obtainRect();
		int top = axisLayout.originY;
		int bottom = axisLayout.getBottom();
		axisLayout.setBoundsFrom(box);
		layoutPending = true;
		axisLayout.refreshLabels(context);
		Box labels = getStyles().getPlotArea(0);
		over.bottom = Math.min(box.height / 2, Math.max(0, labels.getBottom() - bottom));
		over.top = Math.min(box.height / 2 - over.bottom, Math.max(0, top - labels.originY));
		box.deflateBy(over);
		releaseRect();
		layoutPending = true;
	}

	/**
	 * The room the chart has for its legend: across and down, the box left to the plot.
	 */
	void getAvailableSize(Point size)
	{
		size.x = axisLayout != null ? axisLayout.width : width;
		size.y = axisLayout != null ? axisLayout.height : height;
	}

	/**
	 * A length in logical units in pixels of the context the chart is painted on.
	 */
	int scaleX(int x)
	{
		return paintContext.toDeviceX(x);
	}

	int scaleY(int y)
	{
		return paintContext.toDeviceY(y);
	}

	/**
	 * Keeps the size of the element and its layout in step: an element the chart sizes keeps the
	 * size it measured in its layout (while record is set); one sized by hand takes the size its
	 * layout holds.
	 */
	void updateSize(SheetObject element, boolean autoSize, boolean record)
	{
		PageLayout layout = element.getLayout();
		if (layout == null)
			return;
		if (!autoSize)
			element.setSize(layout.width, layout.height);
		else if (record)
			element.applyScaleToSize(layout);
	}

	boolean hasPadding()
	{
		return padding != null;
	}

	Extent getPadding()
	{
		return padding;
	}

	/**
	 * The message with the id, in the language of the default locale.
	 */
	String getString(int id)
	{
		return ResourceText.of(null).format(id);
	}

	/**
	 * Fills the box with the fill of the format and frames it with its frame. An automatic fill
	 * leaves the area as clear as the background it is drawn on: the automatic colours are those
	 * of the series.
	 */
	private static void paintArea(RenderContext context, ChartFormat format, Box box)
	{
		if (format == null || box.isEmpty())
			return;
		if (!format.getFill().isAutomatic())
		{
			applyFill(context, format.getFill());
			drawBox(context, box, true);
		}
		applyLine(context, format.getFrame());
		drawBox(context, box, false);
	}

	/**
	 * Takes a point from the pool; releasePoints gives it back.
	 */
	public Point borrowPoint()
	{
		if (pointsUsed == points.size())
			points.add(new Point());
		Point point = points.get(pointsUsed++);
		point.setXY(0, 0);
		return point;
	}

	/**
	 * Gives back the last count points borrowed.
	 */
	public void releasePoints(int count)
	{
		pointsUsed = Math.max(0, pointsUsed - count);
	}

	/**
	 * Takes a box from the pool; releaseBox gives it back.
	 */
	public Box obtainBox()
	{
		if (boxesUsed == boxes.size())
			boxes.add(new Box());
		Box box = boxes.get(boxesUsed++);
		box.setBounds(0, 0, 0, 0);
		return box;
	}

	public void releaseBox()
	{
		if (boxesUsed > 0)
			boxesUsed--;
	}

	/**
	 * Takes an empty rectangle from the pool; releaseRect gives it back.
	 */
	public IntRect obtainRect()
	{
		if (rectsUsed == rects.size())
			rects.add(new IntRect());
		IntRect rect = rects.get(rectsUsed++);
		rect.left = rect.top = rect.right = rect.bottom = 0;
		return rect;
	}

	public void releaseRect()
	{
		if (rectsUsed > 0)
			rectsUsed--;
	}

	/**
	 * Whether the lines of the axes are drawn in one pass.
	 */
	public boolean isBuffered()
	{
		return buffered;
	}

	/**
	 * Takes an empty list of lines from the pool; releaseLists gives it back.
	 */
	public TypedList acquireList()
	{
		if (listsUsed == lists.size())
			lists.add(new TypedList(LineSegment.class));
		TypedList list = lists.get(listsUsed++);
		list.clear();
		return list;
	}

	/**
	 * Gives back the last count lists taken.
	 */
	public void releaseLists(int count)
	{
		listsUsed = Math.max(0, listsUsed - count);
	}

	/**
	 * Draws the lines of both lists, the vertical ones first.
	 */
	public void flushLists(RenderContext context, TypedList vertical, TypedList horizontal)
	{
		for (TypedList list : new TypedList[] { vertical, horizontal })
			for (int i = 0; i < list.size(); i++)
				((LineSegment) list.get(i)).draw(context);
	}

	/**
	 * The shared text buffer, emptied for the caller.
	 */
	public TextRunBuilder getTextBuffer()
	{
		textBuffer.reset();
		return textBuffer;
	}

	public Box getScratchBox()
	{
		return scratchBox;
	}

	/**
	 * The marker renderer of the chart, shared by the layouts that draw point markers.
	 */
	public PatternRenderer getScratchStyle()
	{
		return scratchStyle;
	}

	/**
	 * Ends the use of the marker renderer that getScratchStyle lent: it keeps no state from one
	 * marker to the next, so there is nothing to give back.
	 */
	void releaseScratchStyle()
	{
	}

	/**
	 * Sets the font and colour of the text state on the context, for the labels drawn next.
	 */
	public void drawCellAt(RenderContext context, LayoutState state)
	{
		if (context != null && state != null)
			state.applyTo(context, 100);
	}

	/**
	 * Sets the font of the text state on the context at the scale, in percent, to measure text.
	 */
	void drawCell(RenderContext context, ContentState state, int scale)
	{
		if (state != null)
			state.applyTo(context, scale);
	}

	/**
	 * Sets the font of the text state on the context at the scale, in percent, and its colour, to
	 * draw text.
	 */
	void drawCellWithLevel(RenderContext context, ContentState state, int scale)
	{
		drawCell(context, state, scale);
		if (state != null)
			context.setColor(state.getFont().getColor());
	}

	/**
	 * Sets the line of the page setup on the context, in the colour and weight of the given
	 * indexes where the line is automatic.
	 */
	public void drawRotated(RenderContext context, PageSetup page, int colorIndex, int weight)
	{
		if (page.isNone())
			context.setRed();
		else if (page.isAutomatic())
			context.setColorIndex(colorIndex, weight);
		else
			applyLine(context, page);
	}

	/**
	 * Sets the line of the page setup on the context: no line, or its pattern, weight and colour.
	 */
	public static void applyLine(RenderContext context, PageSetup page)
	{
		if (page == null || page.isNone())
			context.setRed();
		else
			context.setShapeStroke(page.isAutomatic() ? 1 : page.getStyleCode(), page.getOrientation(), page.getColor());
	}

	/**
	 * As applyLine; an automatic line takes the automatic colour of the index.
	 */
	public static void applyLine(RenderContext context, PageSetup page, int index)
	{
		if (page != null && page.isAutomatic() && !page.isNone())
			context.setShapeStroke(1, page.getOrientation(), new RgbColor(autoColor(index), false));
		else
			applyLine(context, page);
	}

	/**
	 * Colours given to series and points whose format is automatic, in turn by index.
	 */
	private static final int[] AUTO_COLORS = { 0x4472C4, 0xED7D31, 0xA5A5A5, 0xFFC000, 0x5B9BD5, 0x70AD47,
		0x264478, 0x9E480E, 0x636363, 0x997300, 0x255E91, 0x43682B };

	/**
	 * The automatic colour of the series or point with the given index, as RGB.
	 */
	public static int autoColor(int index)
	{
		return AUTO_COLORS[Math.floorMod(index, AUTO_COLORS.length)];
	}

	/**
	 * Sets the fill of the page setup on the context: its colour, or the automatic colour of the
	 * index while it is automatic.
	 */
	public static void applyFill(RenderContext context, PageSetup page, int index)
	{
		context.setTarget(page.styleAt(index));
	}

	public static void applyFill(RenderContext context, PageSetup page)
	{
		applyFill(context, page, 0);
	}

	/**
	 * Fills the box with the current fill, or draws its outline.
	 */
	public static void drawBox(RenderContext context, Box box, boolean fill)
	{
		if (fill)
			context.fillRectBoth(box.originX, box.originY, box.width, box.height);
		else
			context.drawRect(box.originX, box.originY, box.width, box.height);
	}

	/**
	 * Fills the rectangle between the two corners, then outlines it; a shaped bar is drawn from
	 * its start (x1, y1) to its end (x2, y2) along the direction (dx, dy).
	 */
	public static void drawClippedRect(RenderContext context, int x1, int y1, int x2, int y2, int dx, int dy, boolean outline)
	{
		int left = Math.min(x1, x2);
		int top = Math.min(y1, y2);
		int width = Math.abs(x2 - x1);
		int height = Math.abs(y2 - y1);
		if (dx != 0)
			context.fillRect(left, top, width, height);
		else if (dy != 0)
			context.fillRect(left, top, width, height);
		if (outline)
			context.drawRect(left, top, width, height);
	}

	/**
	 * Fills the closed outline, then draws it.
	 */
	public static void drawShape(RenderContext context, PointList shape)
	{
		if (shape != null && shape.count > 0)
			context.drawBlockChecked(shape);
	}

	/**
	 * Sizes the pool to count elements, making new elements of its type for the added slots and
	 * keeping the existing ones.
	 */
	public static void resizePool(MutableArray pool, int count)
	{
		int size = pool.size();
		if (size != count)
		{
			pool.reallocate(count, true);
			for (int i = size; i < count; i++)
			{
				try
				{
					pool.putElement(i, pool.getComponentType().getDeclaredConstructor().newInstance());
				}
				catch (ReflectiveOperationException e)
				{
					throw new IllegalStateException(e);
				}
			}
		}
	}
}
