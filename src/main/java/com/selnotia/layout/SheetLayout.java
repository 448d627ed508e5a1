package com.selnotia.layout;

import com.selnotia.border.FormatException;
import com.selnotia.pool.CommentShapeImp;
import com.selnotia.ss.CopyUtil;
import com.selnotia.util.CopyInfo;
import com.selnotia.view.ContentModel;

import java.util.ArrayList;

/**
 * The layout model of a sheet: the drawings laid out on it, the charts among them, and the
 * listeners told when the layout is brought up to date.
 */
public class SheetLayout implements ContentModel
{
	private final LayoutSheet sheet;
	private final ArrayList<ModelListener> listeners = new ArrayList<ModelListener>();
	private final ArrayList<CommentShapeImp> drawings = new ArrayList<CommentShapeImp>();
	private final ArrayList<CommentShapeImp> charts = new ArrayList<CommentShapeImp>();
	private FormatException formats = new FormatException();
	private boolean enabled;

	public SheetLayout(LayoutSheet sheet)
	{
		this.sheet = sheet;
	}

	public LayoutSheet getSheet()
	{
		return sheet;
	}

	/**
	 * Takes over the state of source; its drawings are copied under copyInfo into this layout's
	 * sheet.
	 */
	public void copy(SheetLayout source, CopyInfo copyInfo)
	{
		enabled = source.enabled;
		formats = source.formats;
		for (int i = 0; i < source.drawings.size(); i++)
		{
			CommentShapeImp drawing = source.drawings.get(i);
			addDrawing((CommentShapeImp) CopyUtil.duplicate(drawing, copyInfo), source.charts.contains(drawing));
		}
	}

	/**
	 * Lays the drawing out on the sheet: it takes the next slot of the sheet's drawing table.
	 */
	public void addDrawing(CommentShapeImp drawing, boolean chart)
	{
		sheet.addDrawing(drawing);
		sheet.registerDrawing(drawing);
		drawings.add(drawing);
		if (chart)
			charts.add(drawing);
		sheet.onDrawingAdded(drawing);
	}

	public void removeDrawing(CommentShapeImp drawing)
	{
		if (drawings.remove(drawing))
		{
			charts.remove(drawing);
			sheet.unregisterDrawing(drawing);
			sheet.onDrawingRemoved(drawing);
		}
	}

	public boolean hasDrawings()
	{
		return !drawings.isEmpty();
	}

	public boolean hasCharts()
	{
		return !charts.isEmpty();
	}

	/**
	 * The formats the layout uses.
	 */
	public FormatException getFormats()
	{
		return formats;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public void addListener(ModelListener listener)
	{
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	public void removeListener(ModelListener listener)
	{
		listeners.remove(listener);
	}

	/**
	 * Tells the listeners that the layout is up to date; a disabled layout tells nobody.
	 */
	public void refresh()
	{
		if (!enabled)
			return;
		ModelListener[] current = listeners.toArray(new ModelListener[listeners.size()]);
		for (int i = 0; i < current.length; i++)
			current[i].modelChanged(this);
	}
}
