package com.selnotia.ui;

import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;
import com.selnotia.util.MutableBase;

import java.util.ArrayList;
import java.util.List;

/**
 * Passes the mouse events of a pane to the handler under the mouse: findHandler picks it, and the
 * handler then follows the drag. The dispatcher keeps the mouse position for its handlers.
 */
public abstract class MouseDispatcher extends MutableBase {
	private final Pane pane;
	private final List handlers = new ArrayList();
	private int mouseX;
	private int mouseY;

	protected MouseDispatcher(Pane pane) {
		this.pane = pane;
	}

	public Pane getPane() {
		return pane;
	}

	public void addHandler(MouseInputHandler handler) {
		handlers.add(handler);
	}

	public void moveTo(int x, int y) {
		mouseX = x;
		mouseY = y;
	}

	public int getX() {
		return mouseX;
	}

	public int getY() {
		return mouseY;
	}

	/**
	 * Puts into found[0] the first added handler that applies at the mouse position; false when
	 * none does.
	 */
	protected boolean findHandler(MouseInputHandler[] found) {
		for (int i = 0; i < handlers.size(); i++) {
			MouseInputHandler handler = (MouseInputHandler) handlers.get(i);
			if (handler.hitTest()) {
				found[0] = handler;
				return true;
			}
		}
		return false;
	}

	@Override
	protected Mutable createCopy(CopyInfo copyInfo) {
		return newMutable(copyInfo);
	}

	/**
	 * The empty copy of this dispatcher.
	 */
	protected abstract Mutable newMutable(CopyInfo copyInfo);
}
