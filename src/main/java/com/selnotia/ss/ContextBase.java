package com.selnotia.ss;

import com.selnotia.border.Graphics2;
import com.selnotia.border.Rect;
import com.selnotia.layout.ModelListener;
import com.selnotia.layout.ShapeUtil;
import com.selnotia.pool.ArRecord;
import com.selnotia.pool.CommentShapeImp;
import com.selnotia.pool.PartContext;
import com.selnotia.pool.ShapeBorder;
import com.selnotia.view.Environment;
import com.selnotia.view.Flow;
import com.selnotia.view.HostView;
import com.selnotia.view.ViewState;

/**
 * The context a part of a sheet view works in while it is attached: the sheet model of the view,
 * the host the part is shown through and its flow, the window state of the view and the frame
 * around the part. A plain part is shown through the sheet model itself and lays out no flow.
 */
public class ContextBase implements PartContext
{
	/**
	 * The key that getAdapter hands the formatter out for; keys are compared by identity.
	 */
	public static final Object formatterKey = new Object();

	protected final SheetModel sheetModel;
	protected final Environment env;
	/** The host the attached part is shown through, or null while none is attached. */
	protected HostView host;
	protected Flow flow;
	/** The graphics the view draws on. */
	protected Graphics2 surface;
	private final Window window = new Window();
	private final Frame frame = new Frame();
	private CommentShapeImp target;
	private boolean selected;
	private ShapeBorder border;
	private ArRecord formula;

	public ContextBase(SheetModel model, Environment env)
	{
		this.sheetModel = model;
		this.env = env;
	}

	public Environment getEnvironment()
	{
		return env;
	}

	public void setSurface(Graphics2 surface)
	{
		this.surface = surface;
	}

	/**
	 * The part attached to the context, or null.
	 */
	public CommentShapeImp getTarget()
	{
		return target;
	}

	public boolean isSelected()
	{
		return selected;
	}

	public ShapeBorder getBorder()
	{
		return border;
	}

	public ArRecord getFormula()
	{
		return formula;
	}

	public Window getWindow()
	{
		return window;
	}

	public Frame getFrame()
	{
		return frame;
	}

	/**
	 * Where the part lies in the view: the bounds of its host, empty while none is attached.
	 */
	public Rect getOrigin()
	{
		return host != null ? host.getBounds() : new Rect();
	}

	/**
	 * Attaches the part; a sheet gets its host and then its flow.
	 */
	public void attach(CommentShapeImp shape, boolean selected, ShapeBorder border, ArRecord formula)
	{
		this.target = shape;
		this.selected = selected;
		this.border = border;
		this.formula = formula;
		if (shape instanceof SheetBase)
		{
			SheetBase sheet = (SheetBase) shape;
			host = createHost(sheet);
			flow = createFlow(sheet);
		}
	}

	public void detach()
	{
		target = null;
		selected = false;
		border = null;
		formula = null;
		host = null;
		flow = null;
	}

	/**
	 * Ends an edit of the part: the host shows no selection any more.
	 */
	public void cancelEdit()
	{
		if (host != null)
			host.attach(null, null);
	}

	/**
	 * A part can be edited only while it is attached.
	 */
	public boolean isEditBlocked()
	{
		return target == null;
	}

	public boolean isInputBlocked()
	{
		return isEditBlocked();
	}

	/**
	 * The handle at the point: a plain part has one, the area of its host. 0 means no hit.
	 */
	public short hitTest(int x, int y)
	{
		return host != null && host.getBounds().contains(x, y) ? ShapeUtil.toHandleCode((short) 0) : 0;
	}

	/**
	 * Shows the part at the zoom of the window: the sheet model is laid out again.
	 */
	public void updateZoom()
	{
		sheetModel.relayout();
	}

	/**
	 * The flow of the sheet; a plain part lays out none.
	 */
	Flow createFlow(SheetBase sheet)
	{
		return null;
	}

	/**
	 * The host the sheet is shown through; a plain part is shown through the sheet model.
	 */
	HostView createHost(SheetBase sheet)
	{
		return sheetModel;
	}

	/**
	 * The helper for key: the context itself where key is a class it belongs to, else null.
	 */
	public Object getAdapter(Object key)
	{
		return key instanceof Class && ((Class<?>) key).isInstance(this) ? this : null;
	}

	/**
	 * The window of the view: the state it keeps for the sheet.
	 */
	public static class Window
	{
		public final ViewState state = new ViewState();
	}

	/**
	 * The frame around the part: the listener it has the sheet layout tell of changes.
	 */
	public static class Frame
	{
		private ModelListener listener;

		public ModelListener getListener()
		{
			return listener;
		}

		public void setListener(ModelListener listener)
		{
			this.listener = listener;
		}
	}
}
