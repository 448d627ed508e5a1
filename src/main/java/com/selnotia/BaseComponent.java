package com.selnotia;

import com.selnotia.view.HostView;

import javax.swing.JComponent;

/**
 * The base of the spreadsheet components: a Swing component with the peer that gives it its
 * drawing surfaces and takes its events, and the host that shows its content.
 */
public abstract class BaseComponent extends JComponent
{
	protected transient ViewPeer peer;
	protected transient HostView host;

	protected BaseComponent(ViewPeer peer)
	{
		setPeer(peer);
	}

	/**
	 * Puts the peer in place of the one the component has, and makes the component its owner.
	 */
	protected void setPeer(ViewPeer peer)
	{
		if (this.peer != null && this.peer != peer)
			this.peer.setOwner(null);
		this.peer = peer;
		if (peer != null)
			peer.setOwner(this);
	}

	/**
	 * The target that the events of the component are passed on to: its peer.
	 */
	public Object getEventTarget()
	{
		return peer;
	}

	/**
	 * Forces a repaint of the component.
	 */
	public void refresh()
	{
		repaint();
	}

	/**
	 * Repaints the component under all conditions.
	 */
	public void repaintAll()
	{
		repaint();
	}

	/**
	 * Places the component at x, y with the size w, h less the margins.
	 */
	public void applyBounds(int x, int y, int w, int h, int marginLeft, int marginRight, int marginTop,
			int marginBottom)
	{
		setBounds(x + marginLeft, y + marginTop, w - marginLeft - marginRight, h - marginTop - marginBottom);
	}

	/**
	 * Lets go of the peer and the host; the component shows nothing after.
	 */
	public void dispose()
	{
		if (peer != null)
			peer.setOwner(null);
		host = null;
	}
}
