package com.selnotia.chart;

import com.selnotia.util.CopyInfo;

/**
 * The text style of a data label: the format of its box and text, and the number format its
 * values are shown in, or the number format of the source cells while sourceLinked is set.
 */
public abstract class TextBlock extends ContentState
{
	TextBlock(ChartSheet chartSheet)
	{
		super(chartSheet);
	}

	protected TextBlock(TextBlock source, CopyInfo copyInfo)
	{
		super(source, copyInfo);
	}

	/**
	 * Takes every setting of the other text style.
	 */
	public void copyFrom(TextBlock other)
	{
		assignFrom(other);
		numberFormat = other.numberFormat;
		sourceLinked = other.sourceLinked;
	}

	@Override
	public boolean matches(ContentState other)
	{
		if (!super.matches(other))
			return false;
		if (!(other instanceof TextBlock))
			return true;
		TextBlock block = (TextBlock) other;
		return sourceLinked == block.sourceLinked && (numberFormat == null ? block.numberFormat == null : numberFormat.equals(block.numberFormat));
	}

	@Override
	public void applyStyle(Workbook book)
	{
		super.applyStyle(book);
		sourceLinked = book.getNumberFormat().isLinkedToSource();
	}

	@Override
	public void exportTo(Workbook book)
	{
		super.exportTo(book);
		book.getNumberFormat().setLinkedToSource(sourceLinked);
	}

	/**
	 * A view that edits the text of a label through its text style.
	 */
	public abstract static class Viewer extends ContentState.Base
	{
		protected Viewer(TextBlock style, AbstractLabelCopy label)
		{
			super(style, label);
		}

		public TextBlock getStyle()
		{
			return (TextBlock) state;
		}

		public abstract void appendText(String text);

		public abstract void appendCustomText(String text);

		public abstract String getText();
	}
}
