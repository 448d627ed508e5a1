package com.selnotia.ui;

import com.selnotia.border.Bounds;
import com.selnotia.border.Graphics2;
import com.selnotia.border.Rect;
import com.selnotia.controls.Control;
import com.selnotia.style.RenderContext;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.MutableBase;
import com.selnotia.util.Mutable;

import java.util.ArrayList;
import java.util.List;

/**
 * A pane of the sheet window: it has a parent pane, the controls laid out in it, and passes the
 * events it receives through adjustEvent, which a subclass may change.
 */
public abstract class Pane extends MutableBase {
	private final Pane parent;
	private final Object uiFactory;
	private final List children = new ArrayList();
	private final List visibleChildren = new ArrayList();
	private final Rect bounds = new Rect();
	/**
	 * Set while the parts of the pane must be placed again; updateLayout clears it.
	 */
	protected boolean layoutDirty = true;

	protected Pane(Pane parent, Object uiFactory) {
		this.parent = parent;
		this.uiFactory = uiFactory;
	}

	public Pane getParent() {
		return parent;
	}

	/**
	 * The factory that makes the controls of this pane.
	 */
	public Object getUiFactory() {
		return uiFactory;
	}

	public void addChild(Control child, boolean visible) {
		children.add(child);
		if (visible)
			visibleChildren.add(child);
	}

	public List getChildren() {
		return children;
	}

	/**
	 * Lays out the pane; subclasses place their parts.
	 */
	public void updateLayout() {
		layoutDirty = false;
	}

	/**
	 * Makes the next updateLayout place the parts again.
	 */
	public void invalidateLayout() {
		layoutDirty = true;
	}

	public void setBounds(int x, int y, int width, int height) {
		bounds.set(x, y, width, height);
		layoutDirty = true;
	}

	/**
	 * Sets inner to the area of the pane.
	 */
	public void getInnerBounds(Bounds inner) {
		inner.set(bounds.left, bounds.top, bounds.left + bounds.width, bounds.top + bounds.height);
	}

	/**
	 * Asks the pane that holds this one to repaint the area x, y, width, height.
	 */
	public void repaintArea(int x, int y, int width, int height) {
		if (parent != null)
			parent.repaintArea(x, y, width, height);
	}

	public void repaintBounds(Bounds area) {
		repaintArea(area.left, area.top, area.width, area.height);
	}

	/**
	 * The renderer that the pane is drawn and measured with.
	 */
	public abstract RenderContext getRenderContext();

	/**
	 * The context that the fonts of the pane are made for: its renderer.
	 */
	public Object getFontContext() {
		return getRenderContext();
	}

	/**
	 * Paints the area x, y, w, h of the pane on g.
	 */
	public abstract void paint(Graphics2 g, int x, int y, int w, int h);

	/**
	 * The event as this pane handles it.
	 */
	protected PaneEvent adjustEvent(PaneEvent event) {
		return event;
	}

	@Override
	protected Mutable createCopy(CopyInfo copyInfo) {
		return newMutable(copyInfo);
	}

	/**
	 * The empty copy of this pane.
	 */
	protected abstract Mutable newMutable(CopyInfo copyInfo);
}
