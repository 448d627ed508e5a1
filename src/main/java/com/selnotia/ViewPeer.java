package com.selnotia;

import com.selnotia.border.Graphics2;
import com.selnotia.ss.SheetController;
import com.selnotia.ss.SheetModel;

import java.awt.Graphics;
import java.awt.event.AdjustmentEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.TextEvent;

/**
 * The peer of a component: it gives the component the drawing surfaces it paints with, and
 * takes the events that a ComponentEventForwarder passes on from the parts of the component.
 * Key, mouse and focus events go to the listeners of the component; a change of the size or
 * visibility of a part repaints it.
 */
public class ViewPeer implements EventTarget
{
	private BaseComponent owner;
	private SheetModel model;
	private SheetController controller;

	public void setOwner(BaseComponent owner)
	{
		this.owner = owner;
	}

	/**
	 * The component the peer serves, or null once it is disposed.
	 */
	public BaseComponent getOwner()
	{
		return owner;
	}

	/**
	 * Binds the peer to the model that the component shows and the controller of its edits.
	 */
	public void bind(SheetModel model, SheetController controller)
	{
		this.model = model;
		this.controller = controller;
	}

	/**
	 * A drawing surface over g for the component, to be handed back with releaseGraphics; null
	 * when g is null.
	 */
	public Graphics2 acquireGraphics(Graphics g)
	{
		return GraphicsHelper.getInstance().acquire(owner, g, null, true, model != null ? model.getFormatEnv() : null);
	}

	public void releaseGraphics(Graphics2 g2)
	{
		GraphicsHelper.getInstance().release(g2);
	}

	public void keyPressed(KeyEvent e)
	{
		for (KeyListener l : keyListeners())
			l.keyPressed(e);
	}

	public void keyReleased(KeyEvent e)
	{
		for (KeyListener l : keyListeners())
			l.keyReleased(e);
	}

	public void keyTyped(KeyEvent e)
	{
		for (KeyListener l : keyListeners())
			l.keyTyped(e);
	}

	public void mousePressed(MouseEvent e)
	{
		for (MouseListener l : mouseListeners())
			l.mousePressed(e);
	}

	public void mouseReleased(MouseEvent e)
	{
		for (MouseListener l : mouseListeners())
			l.mouseReleased(e);
	}

	public void mouseClicked(MouseEvent e)
	{
		for (MouseListener l : mouseListeners())
			l.mouseClicked(e);
	}

	public void mouseEntered(MouseEvent e)
	{
		for (MouseListener l : mouseListeners())
			l.mouseEntered(e);
	}

	public void mouseExited(MouseEvent e)
	{
		for (MouseListener l : mouseListeners())
			l.mouseExited(e);
	}

	public void mouseDragged(MouseEvent e)
	{
		for (MouseMotionListener l : mouseMotionListeners())
			l.mouseDragged(e);
	}

	public void mouseMoved(MouseEvent e)
	{
		for (MouseMotionListener l : mouseMotionListeners())
			l.mouseMoved(e);
	}

	public void focusGained(FocusEvent e)
	{
		for (FocusListener l : focusListeners())
			l.focusGained(e);
	}

	public void focusLost(FocusEvent e)
	{
		for (FocusListener l : focusListeners())
			l.focusLost(e);
	}

	/**
	 * A scroll bar of the component moved: the component shows another part of the sheet.
	 */
	public void adjustmentValueChanged(AdjustmentEvent e)
	{
		repaintOwner();
	}

	/**
	 * A text part of the component changed: the component shows the new text.
	 */
	public void textValueChanged(TextEvent e)
	{
		repaintOwner();
	}

	public void componentResized(ComponentEvent e)
	{
		repaintOwner();
	}

	public void componentMoved(ComponentEvent e)
	{
		repaintOwner();
	}

	public void componentShown(ComponentEvent e)
	{
		repaintOwner();
	}

	public void componentHidden(ComponentEvent e)
	{
		repaintOwner();
	}

	private void repaintOwner()
	{
		if (owner != null)
			owner.repaint();
	}

	// The listeners of the owner, without the forwarders that pass events on to this peer, so
	// that an event is never passed back to where it came from.

	private KeyListener[] keyListeners()
	{
		return owner == null ? new KeyListener[0] : withoutForwarders(owner.getKeyListeners(), new KeyListener[0]);
	}

	private MouseListener[] mouseListeners()
	{
		return owner == null ? new MouseListener[0] : withoutForwarders(owner.getMouseListeners(), new MouseListener[0]);
	}

	private MouseMotionListener[] mouseMotionListeners()
	{
		return owner == null ? new MouseMotionListener[0]
				: withoutForwarders(owner.getMouseMotionListeners(), new MouseMotionListener[0]);
	}

	private FocusListener[] focusListeners()
	{
		return owner == null ? new FocusListener[0] : withoutForwarders(owner.getFocusListeners(), new FocusListener[0]);
	}

	private static <T> T[] withoutForwarders(T[] listeners, T[] empty)
	{
		java.util.ArrayList<T> kept = new java.util.ArrayList<>();
		for (T l : listeners)
		{
			if (!(l instanceof ComponentEventForwarder))
				kept.add(l);
		}
		return kept.toArray(empty);
	}
}
