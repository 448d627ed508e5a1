package com.selnotia.chart;

import com.selnotia.format.Box;
import com.selnotia.format.Canvas;
import com.selnotia.util.ObjectArrayList;

/**
 * A run of boxes whose two corners are joined by a line, such as the tick marks or the grid lines
 * of an axis. They are drawn in the line of the element they are bound to, while it is visible.
 */
public class Highlighter
{
	public ChartContext painter;

	private ObjectArrayList boxes;

	private ValidationException layer;

	public Highlighter(ChartContext painter)
	{
		this.painter = painter;
		boxes = new ObjectArrayList(Box.class);
	}

	public Box getBox(int index)
	{
		return (Box) boxes.getOrNull(index);
	}

	public int getCount()
	{
		return boxes.size();
	}

	/**
	 * The element whose line is drawn; bind must be called before paint.
	 */
	void bind(ValidationException layer)
	{
		this.layer = layer;
	}

	ValidationException getLayer()
	{
		return layer;
	}

	/**
	 * Only new slots get fresh boxes; the existing ones are kept.
	 */
	void setCount(int count)
	{
		int existing = getCount();
		if (existing != count)
		{
			boxes.resize(count, true);
			for (int i = existing; i < count; i++)
				boxes.set(i, new Box());
		}
	}

	/**
	 * Sets the line the boxes are drawn in: the line of the element.
	 */
	public void paintTo(Canvas canvas)
	{
		canvas.setLine(getLayer().getPageSetup());
	}

	public void paint(Canvas canvas)
	{
		ValidationException element = getLayer();
		if (canvas != null && element.isVisible())
		{
			paintTo(canvas);
			for (int i = 0, count = getCount(); i < count; i++)
			{
				Box box = getBox(i);
				canvas.drawLine(box.left, box.top, box.right, box.bottom);
			}
		}
	}
}
