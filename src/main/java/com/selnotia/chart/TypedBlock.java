package com.selnotia.chart;

import com.selnotia.style.FontFormat;
import com.selnotia.style.TextStyleData;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;
import com.selnotia.util.SortedConstList;
import com.selnotia.util.StyleContext;

/**
 * A text style of its own kind: the style of a data label (kind 0), or the pending format of a
 * legend entry over its legend (kind 1), which shows the legend's font until it gets its own.
 */
public class TypedBlock extends TextBlock
{
	private short kind;

	private ContentState container;

	private boolean pending;

	public TypedBlock(ChartSheet sheet, short kind)
	{
		super(sheet);
		this.kind = kind;
	}

	protected TypedBlock(TypedBlock source, CopyInfo copyInfo)
	{
		super(source, copyInfo);
	}

	@Override
	public Mutable createCopy(CopyInfo copyInfo)
	{
		return new TypedBlock(this, copyInfo);
	}

	@Override
	public void copyState(Const source, CopyInfo copyInfo)
	{
		TypedBlock block = (TypedBlock) source;
		kind = block.kind;
		container = block.container;
		super.copyState(source, copyInfo);
	}

	public short getKind()
	{
		return kind;
	}

	@Override
	ContentState getParentState()
	{
		return container;
	}

	/**
	 * Starts the block as a copy of the container it stands over.
	 */
	public void initFrom(GroupContainer container)
	{
		this.container = container;
		assignFrom(container);
		setFont(null);
	}

	/**
	 * The layout of the text: alignment, rotation and wrapping.
	 */
	public TextStyleData getTextData()
	{
		return getTextStyle();
	}

	/**
	 * Takes the fonts of the renumbered style list: a font of this block that the list holds is
	 * replaced by the list's own instance.
	 */
	public void applyChange(SortedConstList styles)
	{
		if (hasFont() && styles != null)
		{
			int index = styles.indexOf(getFont());
			if (index >= 0)
				setFont((FontFormat) styles.get(index));
		}
	}

	/**
	 * Makes the font of the block a font of the given style context.
	 */
	public void applyStyle(StyleContext context)
	{
		if (hasFont())
			setFont((FontFormat) getFont().clone(context));
	}

	/**
	 * Marks the block as edited since it was last taken.
	 */
	public void update()
	{
		pending = true;
	}

	public boolean isPending()
	{
		return pending;
	}

	/**
	 * Takes the font of the block again from its container while it has none of its own.
	 */
	public void refresh()
	{
		if (!hasFont() && container != null)
			setFont(null);
	}

	/**
	 * Hands the pending edits on: afterwards the block is no longer marked as edited.
	 */
	public void flush()
	{
		pending = false;
	}

	/**
	 * Ends the editing of the block: its edits are taken as they are.
	 */
	public void finish()
	{
		flush();
	}

	/**
	 * Drops the font and text layout of the block.
	 */
	public void clear()
	{
		setFont(null);
		getTextStyle().copy(new TextStyleData(), null);
	}

	/**
	 * Back to the state of a new style: the format (frame and fill) and the text (font, layout and
	 * number format) as the flags ask.
	 */
	public void reset(boolean format, boolean text)
	{
		if (format)
		{
			frame.reset();
			fill.reset();
		}
		if (text)
		{
			clear();
			numberFormat = null;
			sourceLinked = true;
		}
	}
}
