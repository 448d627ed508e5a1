package com.selnotia.ui;

/**
 * Handles the mouse on one part of a pane: hitTest tells whether the mouse is over the part,
 * beginDrag, drag and onDoubleClick act on it. The mouse position comes from the dispatcher.
 */
public abstract class MouseInputHandler {
	protected final MouseDispatcher dispatcher;
	private final short cursorType;
	private final boolean enabled;

	protected MouseInputHandler(MouseDispatcher dispatcher, short cursorType, boolean enabled) {
		this.dispatcher = dispatcher;
		this.cursorType = cursorType;
		this.enabled = enabled;
	}

	public Pane getPane() {
		return dispatcher.getPane();
	}

	public int x() {
		return dispatcher.getX();
	}

	public int y() {
		return dispatcher.getY();
	}

	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * The cursor shown while the mouse is over the part.
	 */
	public short getCursorType() {
		return cursorType;
	}

	public abstract boolean hitTest();

	public boolean beginDrag() {
		return false;
	}

	public boolean drag() {
		return false;
	}

	public boolean onDoubleClick() {
		return false;
	}
}
