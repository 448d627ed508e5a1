package com.selnotia.input;

import com.selnotia.ui.Widget;
import com.selnotia.util.Const;
import com.selnotia.util.ConstBase;
import com.selnotia.util.Mutable;
import com.selnotia.util.PropertyKey;
import com.selnotia.util.SheetException;

import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

/**
 * Takes the keys, typed characters, focus changes and mouse presses of the widgets of a window.
 * A mouse press goes to the handler of the part of the window under the mouse, which findHandler
 * picks, and that handler is the active one until the next press. Subclasses handle the events
 * that no handler takes.
 */
public abstract class InputController extends ConstBase
{
	private final InputHost owner;

	private InputHandler activeHandler;

	protected InputController(InputHost owner)
	{
		this.owner = owner;
	}

	/**
	 * The window the controller belongs to.
	 */
	public InputHost getOwner()
	{
		return owner;
	}

	/**
	 * The window whose widgets and mouse the controller works with.
	 */
	public InputHost getHost()
	{
		return owner;
	}

	/**
	 * The handler that the last mouse press went to; null when no handler took it.
	 */
	public InputHandler getActiveHandler()
	{
		return activeHandler;
	}

	public boolean isControlDown()
	{
		return (owner.getModifiers() & InputEvent.CTRL_DOWN_MASK) != 0;
	}

	public boolean isShiftDown()
	{
		return (owner.getModifiers() & InputEvent.SHIFT_DOWN_MASK) != 0;
	}

	public boolean isAltDown()
	{
		return (owner.getModifiers() & InputEvent.ALT_DOWN_MASK) != 0;
	}

	/**
	 * Whether scroll lock is on; false where the platform does not tell.
	 */
	public boolean isScrollLock()
	{
		try
		{
			return Toolkit.getDefaultToolkit().getLockingKeyState(KeyEvent.VK_SCROLL_LOCK);
		}
		catch (UnsupportedOperationException e)
		{
			return false;
		}
	}

	/**
	 * The widget got the focus.
	 *
	 * @return whether the event was used
	 */
	public boolean onFocus(Widget widget)
	{
		return false;
	}

	/**
	 * A key was pressed in the widget; the key is a key code of java.awt.event.KeyEvent.
	 *
	 * @return whether the key was used
	 */
	public boolean onKeyPressed(Widget widget, int key)
	{
		return false;
	}

	public boolean onKeyTyped(Widget widget, char keyChar)
	{
		return false;
	}

	/**
	 * A mouse button was pressed over the widget: the handler of the part under the mouse, if
	 * any, becomes the active handler.
	 *
	 * @return whether a handler took the press
	 */
	public boolean onMousePressed(Widget widget, int x, int y)
	{
		InputHandler[] handlers = new InputHandler[1];
		boolean found = findHandler(handlers);
		this.activeHandler = found ? handlers[0] : null;
		return found;
	}

	/**
	 * Puts into handlers[0] the handler of the part of the window under the mouse. The controller
	 * itself has none.
	 *
	 * @return whether a handler was found
	 */
	protected boolean findHandler(InputHandler[] handlers)
	{
		return false;
	}

	/**
	 * The value of a property of the controller.
	 */
	protected abstract Mutable getProperty(PropertyKey key);

	protected abstract void setProperty(Const value, PropertyKey key);

	public static void throwSXException(short code) throws SheetException
	{
		throw new SheetException(code);
	}
}
