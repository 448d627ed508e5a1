package com.selnotia.chart;

import com.selnotia.style.Box;
import com.selnotia.util.MutableArray;

import java.util.ArrayList;

/**
 * The model of a chart item such as a legend: its kind, position and alignment, whether it is
 * shown, stacked or may overlap the plot, and the entries laid out in it. Its format (frame,
 * fill, font) is the legend format its entries show unless an entry has a format of its own.
 */
public class SheetModel extends GroupContainer
{
	/**
	 * The entries the legend shows, as refresh made them from the series of the chart.
	 */
	private final ArrayList<FormatHolder> entries = new ArrayList<>();

	/**
	 * The entries the layers of the chart groups add for their points.
	 */
	private final ArrayList<DelegateConst> layerEntries = new ArrayList<>();

	/**
	 * The text views of the legend entries, one per series; made on first use.
	 */
	private final ArrayList<LegendEntry> labels = new ArrayList<>();

	/**
	 * The fill and frame of the item.
	 */
	public ChartFormat format;

	private short kind;
	private int position;
	private int alignment;
	private boolean visible = true;
	private boolean uniformSize;
	private boolean modified;
	private final Box anchorArea = new Box();
	private final SelectionHandle selection = new SelectionHandle();

	private com.selnotia.format.CellFormat cellFormat;

	public SheetModel(ChartSheet chartSheet)
	{
		super(chartSheet);
	}

	/**
	 * Makes the entries of the legend again from the series of the chart: an entry for each
	 * series, or, where the chart varies its colours by point and shows one series, an entry for
	 * each point of it. The entries deleted from the legend, or hidden, are left out.
	 */
	public void refresh()
	{
		entries.clear();
		MutableArray series = chartSheet.getPlotArea().getSeriesList(true);
		boolean byPoint = isByPoint(series);
		int count = byPoint ? ((SeriesData) series.get(0)).getPointCount() : series.size();
		for (int i = 0; i < count; i++)
		{
			if (i < labels.size() && !labels.get(i).isVisible())
				continue;
			if (byPoint)
				entries.add(new DataPointFormat(((SeriesData) series.get(0)).getPoint(i)));
			else
				entries.add(new SeriesFormat((SeriesData) series.get(i)));
		}
	}

	/**
	 * Whether the legend shows an entry for each point of the first of the series rather than one
	 * for each series: where the chart varies its colours by point and shows one series.
	 */
	private boolean isByPoint(MutableArray series)
	{
		return series.size() > 0 && (!chartSheet.isMultiSeries() || series.size() == 1)
				&& ((SeriesData) series.get(0)).getSettings() != null
				&& ((SeriesData) series.get(0)).getSettings().isVaryColors();
	}

	public void add(DelegateConst entry)
	{
		layerEntries.add(entry);
	}

	public int getEntryCount()
	{
		return entries.size();
	}

	public FormatHolder getEntry(int index)
	{
		return entries.get(index);
	}

	/**
	 * Takes the entry at the index out of the item by hiding it, as a file's deleted entry is; the
	 * other entries keep their indexes.
	 */
	public void deleteEntry(int index)
	{
		while (labels.size() <= index)
			labels.add(new LegendEntry(labels.size(), null));
		labels.get(index).setVisible(false);
		modified = true;
	}

	public short getKind()
	{
		return kind;
	}

	public void setKind(short kind)
	{
		this.kind = kind;
	}

	public int getPosition()
	{
		return position;
	}

	public void setPosition(int position)
	{
		this.position = position;
	}

	public int getAlignment()
	{
		return alignment;
	}

	public void setAlignment(int alignment)
	{
		this.alignment = alignment;
	}

	public boolean isVisible()
	{
		return visible;
	}

	public void setVisible(boolean visible)
	{
		this.visible = visible;
	}

	/**
	 * Whether the entries are set one below the other: a legend at the right, the left or the
	 * corner; one at the top or the bottom sets them in a row.
	 */
	public boolean isStacked()
	{
		return position == 1 || position == 3 || position == 4;
	}

	/**
	 * Whether the legend may lie over the plot, so that it takes the room its entries ask.
	 */
	public boolean isAutoFit()
	{
		return Boolean.TRUE.equals(overlay);
	}

	/**
	 * Whether the keys of the entries take the compact size of the renderer rather than the
	 * height of their text.
	 */
	public boolean isUniformSize()
	{
		return uniformSize;
	}

	/**
	 * The size the legend took when it was last laid out, in logical units; empty before.
	 */
	public Box getAnchorArea()
	{
		return anchorArea;
	}

	public void setAnchorSize(int width, int height)
	{
		anchorArea.setSize(width, height);
	}

	/**
	 * Hides the selection mark of the legend.
	 */
	public void hideIndicator()
	{
		selection.setShown(false);
	}

	public boolean isModified()
	{
		return modified;
	}

	public void setModified(boolean modified)
	{
		this.modified = modified;
	}

	/**
	 * The format the legend shows its text in: the legend's own.
	 */
	public ChartFrame getTextFormat()
	{
		return this;
	}

	/**
	 * A view of the legend for a label copy of the chart: its text, its entries, position and
	 * visibility.
	 */
	public LabelListProvider createView(AbstractLabelCopy label)
	{
		return new LegendView(label);
	}

	/**
	 * The legend as a label copy of the chart edits it.
	 */
	private final class LegendView extends ContentState.Base implements LabelListProvider
	{
		private LegendView(AbstractLabelCopy label)
		{
			super(SheetModel.this, label);
		}

		/**
		 * The entries of the legend, one for each series of the chart, or for each point where
		 * the legend shows the points.
		 */
		@Override
		public ArrayList getLabels()
		{
			MutableArray series = chartSheet.getPlotArea().getSeriesList(true);
			int count = isByPoint(series) ? ((SeriesData) series.get(0)).getPointCount()
					: chartSheet.getPlotArea().getSeriesCount();
			while (labels.size() < count)
				labels.add(new LegendEntry(labels.size(), label));
			return labels;
		}

		/**
		 * Sets the position of the legend: 0 bottom, 1 top right, 2 top, 3 right, 4 left.
		 */
		@Override
		public void setStyleIndex(short styleIndex)
		{
			setPosition(styleIndex);
		}

		@Override
		public void setVisible(boolean visible)
		{
			SheetModel.this.setVisible(visible);
		}

		/**
		 * Drops the entries with their own settings; the legend makes them again.
		 */
		@Override
		public void reset()
		{
			labels.clear();
		}
	}

	/**
	 * One entry of the legend: whether it is shown, and the font and text of its own; without a
	 * font of its own it shows the font of the legend.
	 */
	public final class LegendEntry extends ContentState.Base implements LabelFlags
	{
		private final int index;

		private boolean visible = true;

		private LegendEntry(int index, AbstractLabelCopy label)
		{
			super(new GroupContainer(chartSheet)
			{
				@Override
				ContentState getParentState()
				{
					return SheetModel.this;
				}
			}, label);
			this.index = index;
		}

		/**
		 * The position of the entry in the legend.
		 */
		public int getIndex()
		{
			return index;
		}

		public SheetModel getLegend()
		{
			return SheetModel.this;
		}

		@Override
		public boolean isVisible()
		{
			return visible;
		}

		public void setVisible(boolean visible)
		{
			this.visible = visible;
		}

		/**
		 * An entry can be shown while its legend is.
		 */
		@Override
		public boolean isEnabled()
		{
			return SheetModel.this.isVisible();
		}

		/**
		 * Back to an entry that is shown and has no settings of its own.
		 */
		public void reset()
		{
			visible = true;
			state.resetState();
		}
	}

	/**
	 * The cell format the text of the entries is laid out with; made on first use.
	 */
	public com.selnotia.format.CellFormat getFormat()
	{
		if (cellFormat == null)
			cellFormat = new com.selnotia.format.CellFormat();
		return cellFormat;
	}
}
