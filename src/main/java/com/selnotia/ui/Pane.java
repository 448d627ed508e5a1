package com.selnotia.ui;

import com.selnotia.controls.Control;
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
	}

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
