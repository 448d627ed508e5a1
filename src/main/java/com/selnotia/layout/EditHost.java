package com.selnotia.layout;

import com.selnotia.border.Graphics2;
import com.selnotia.border.Overlay;
import com.selnotia.util.ChangeListener;
import com.selnotia.view.HostView;

import java.util.ArrayList;

/**
 * The host that shows a sheet source at a zoom in a view of a given size, and renders it.
 */
public class EditHost extends HostView implements ChangeSource
{
	/**
	 * The areas that wait to be repainted; flush tells the listeners and empties it.
	 */
	public final Overlay painter = new Overlay();

	private final SheetSource source;
	private final SheetLayout layout;
	private final Graphics2 surface;
	private FlowLayout flow;
	private int zoom = 100;
	private int viewWidth;
	private int viewHeight;
	private boolean gridLinesVisible = true;
	private boolean headingsVisible = true;
	private final Viewport viewport = new Viewport();
	private final ArrayList<ChangeListener> listeners = new ArrayList<ChangeListener>();
	private HostView view;
	private int repaintLevel;
	private LayoutClient client;
	private SelectionTracker tracker;
	private boolean singleMode;

	public EditHost(SheetSource source)
	{
		this.source = source;
		this.layout = null;
		this.surface = null;
	}

	/**
	 * A host that edits the drawings of a sheet layout on the given graphics.
	 */
	public EditHost(SheetLayout layout, Graphics2 surface)
	{
		this.source = null;
		this.layout = layout;
		this.surface = surface;
	}

	/**
	 * The sheet layout the host edits, or null.
	 */
	public SheetLayout getLayout()
	{
		return layout;
	}

	/**
	 * The graphics the host draws on, or null.
	 */
	public Graphics2 getSurface()
	{
		return surface;
	}

	/**
	 * The flow the host lays out, or null.
	 */
	public FlowLayout getFlow()
	{
		return flow;
	}

	public void setFlow(FlowLayout flow)
	{
		this.flow = flow;
	}

	public void setZoom(int zoom)
	{
		this.zoom = zoom;
	}

	public void setViewSize(int width, int height)
	{
		this.viewWidth = width;
		this.viewHeight = height;
	}

	public void setGridLinesVisible(boolean visible)
	{
		this.gridLinesVisible = visible;
	}

	public void setHeadingsVisible(boolean visible)
	{
		this.headingsVisible = visible;
	}

	/**
	 * Renders the source on a white background into the area of the given size.
	 */
	public void render(Graphics2 g2, int width, int height)
	{
		if (source != null)
			source.paint(g2, 0, 0, width, height, zoom, true, gridLinesVisible, headingsVisible);
	}

	/**
	 * The view that shows this host, or null.
	 */
	public HostView getView()
	{
		return view;
	}

	public void setView(HostView view)
	{
		this.view = view;
	}

	/**
	 * Whether there is a view to paint on.
	 */
	public boolean canPaint()
	{
		return view != null;
	}

	/**
	 * The part of the source shown, as large as the view.
	 */
	public Viewport getViewport()
	{
		viewport.set(0, 0, viewWidth, viewHeight);
		return viewport;
	}

	/**
	 * The widest repaint asked for since the last flush; 0 when only the areas of painter are to
	 * be repainted.
	 */
	public int getRepaintLevel()
	{
		return repaintLevel;
	}

	/**
	 * Asks for a repaint of the given level, wider levels covering more of the view.
	 */
	public void repaint(int level)
	{
		if (level > repaintLevel)
			repaintLevel = level;
		flush();
	}

	/**
	 * Tells the listeners that the areas of painter and the repaint level wait to be repainted,
	 * then clears both.
	 */
	public void flush()
	{
		fireChanged();
		painter.clear();
		repaintLevel = 0;
	}

	public void fireChanged()
	{
		ChangeListener[] current = listeners.toArray(new ChangeListener[listeners.size()]);
		for (int i = 0; i < current.length; i++)
			current[i].onChange();
	}

	@Override
	public void addChangeListener(ChangeListener listener)
	{
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	@Override
	public void removeChangeListener(ChangeListener listener)
	{
		listeners.remove(listener);
	}

	/**
	 * The context the host works for, or null.
	 */
	public LayoutClient getClient()
	{
		return client;
	}

	public void setClient(LayoutClient client)
	{
		this.client = client;
	}

	/**
	 * The tracker of the selection shown by this host, made on first use.
	 */
	public SelectionTracker getTracker()
	{
		if (tracker == null)
			tracker = new SelectionTracker(this);
		return tracker;
	}

	/**
	 * Makes the host edit the one selected object it shows.
	 */
	public void enableSingleMode()
	{
		singleMode = true;
	}

	/**
	 * Whether the host edits the one selected object, so that points are taken in its
	 * coordinates.
	 */
	public boolean isActive()
	{
		return singleMode;
	}
}
