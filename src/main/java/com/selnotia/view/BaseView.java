package com.selnotia.view;

import com.selnotia.style.Box;
import com.selnotia.style.IndexedPalette;
import com.selnotia.style.IntRect;
import com.selnotia.style.RenderContext;
import com.selnotia.util.Const;
import com.selnotia.util.ContextBase;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.DeepCopy;
import com.selnotia.util.EngineContext;

/**
 * Base of a view that shows a document on the surface of a host. It holds the document (its
 * model), the surface it is painted on, the objects it shows in numbered child slots, and whether
 * it must be laid out or painted again. Its area is the painted area of the surface.
 */
public abstract class BaseView extends ContextBase
{
	private Object model;

	private com.selnotia.h.Workbook host;

	private Object[] children = new Object[0];

	private boolean active;

	private boolean layoutValid;

	private ViewState viewState;

	/**
	 * Set when the whole view is to be painted again; painting the view clears it.
	 */
	protected boolean repaintAll;

	protected BaseView(BaseView source, CopyInfo copyInfo)
	{
		super(source, copyInfo);
	}

	/**
	 * A view of model painted on host; host may be null for a view that is not shown.
	 */
	protected BaseView(Object model, com.selnotia.h.Workbook host)
	{
		this.model = model;
		this.host = host;
		this.viewState = createViewState();
	}

	public Object getModel()
	{
		return model;
	}

	public void setModel(Object model)
	{
		this.model = model;
		repaintAll = true;
		invalidateLayout();
	}

	/**
	 * The surface the view is painted on, or null.
	 */
	public com.selnotia.h.Workbook getHost()
	{
		return host;
	}

	/**
	 * The engine context of the document the view shows, which is also the surface's document;
	 * null when the model is no workbook.
	 */
	public EngineContext getDevice()
	{
		if (model instanceof com.selnotia.ss.Workbook)
			return ((com.selnotia.ss.Workbook) model).getContext();
		return host != null ? host.getContext() : null;
	}

	public ViewState getViewState()
	{
		return viewState;
	}

	/**
	 * Whether the view is on a surface that is ready and can be displayed.
	 */
	public boolean isShowing()
	{
		return host != null && host.isReady() && host.isDisplayable();
	}

	/**
	 * A renderer of the surface, to be handed back through releaseRenderContext; null when the
	 * view is not showing.
	 */
	public RenderContext getRenderContext()
	{
		return isShowing() ? host.createGraphicsRenderer() : null;
	}

	public void releaseRenderContext(RenderContext context)
	{
		if (host != null && context != null)
			host.recycle(context);
	}

	/**
	 * Asks the surface to paint the rectangle again.
	 */
	public void repaint(IntRect rect)
	{
		if (isShowing())
			host.repaintRegion(rect.left, rect.top, rect.getWidth(), rect.getHeight());
	}

	/**
	 * Asks the surface to paint the area of box again.
	 */
	public void invalidateBounds(Box box)
	{
		if (isShowing())
			host.repaintRegion(box.originX, box.originY, box.width, box.height);
	}

	/**
	 * Asks the surface to paint the part x, y, width, height again.
	 */
	public void invalidate(int x, int y, int width, int height)
	{
		if (isShowing())
			host.repaintRegion(x, y, width, height);
	}

	/**
	 * Marks the whole view to be painted again.
	 */
	public void invalidate()
	{
		repaintAll = true;
	}

	/**
	 * Marks the whole view to be painted again and asks the surface to paint it.
	 */
	public void scheduleRepaint()
	{
		repaintAll = true;
		if (isShowing())
			host.repaintRegion(0, 0, host.getWidth(), host.getHeight());
	}

	/**
	 * Gives box the area of the view: the painted area of the surface, empty without one.
	 */
	public void updateBounds(Box box)
	{
		box.originX = 0;
		box.originY = 0;
		box.width = host != null ? host.getWidth() : 0;
		box.height = host != null ? host.getHeight() : 0;
	}

	public Object getChild(int index)
	{
		return index < children.length ? children[index] : null;
	}

	/**
	 * The number of child slots, the highest slot used plus one or more.
	 */
	public int getChildCount()
	{
		return children.length;
	}

	/**
	 * Puts child in the slot index, in place of what the slot held.
	 */
	public void setChild(int index, Object child)
	{
		if (index >= children.length)
		{
			Object[] grown = new Object[index + 1];
			System.arraycopy(children, 0, grown, 0, children.length);
			children = grown;
		}
		children[index] = child;
		invalidateLayout();
	}

	public void removeChild(int index)
	{
		if (index < children.length && children[index] != null)
		{
			children[index] = null;
			invalidateLayout();
		}
	}

	public boolean isActive()
	{
		return active;
	}

	public void setActive(boolean active)
	{
		this.active = active;
	}

	/**
	 * Lays the view out if it was marked for it since the last layout.
	 */
	public void validate()
	{
		if (!layoutValid)
		{
			layoutValid = true;
			layout();
		}
	}

	/**
	 * Marks the view to be laid out again at the next validate.
	 */
	public void invalidateLayout()
	{
		layoutValid = false;
	}

	/**
	 * Paints the part x, y, width, height of the view; the view then counts as painted.
	 */
	public void paint(RenderContext context, int x, int y, int width, int height)
	{
		repaintAll = false;
	}

	public abstract void layout();

	public abstract boolean isDefaultView();

	public abstract void startBatch();

	public abstract void endBatch();

	public abstract IndexedPalette getPalette();

	/**
	 * Called when the view becomes the one the user works in.
	 */
	public abstract void activate();

	/**
	 * The state the view keeps for what it shows; made when the view is created.
	 */
	protected abstract ViewState createViewState();

	@Override
	protected void copyState(Const source, CopyInfo copyInfo)
	{
		BaseView view = (BaseView) source;
		model = DeepCopy.copyOf(view.model, copyInfo);
		host = view.host;
		children = new Object[view.children.length];
		for (int i = 0; i < children.length; i++)
			children[i] = DeepCopy.copyOf(view.children[i], copyInfo);
		active = view.active;
		layoutValid = false;
		repaintAll = true;
		viewState = createViewState();
		super.copyState(source, copyInfo);
	}

	/**
	 * Leaves the surface and drops the model and the children.
	 */
	@Override
	public void dispose()
	{
		super.dispose();
		children = new Object[0];
		model = null;
		host = null;
	}
}
