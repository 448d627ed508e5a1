package com.selnotia.ui;

/**
 * A mouse event on a pane: the position in the pane, and the pane and dispatcher it is meant for.
 * retarget gives a changed copy, which commit makes the event to deliver.
 */
public class PaneEvent {
	private final int x;
	private final int y;
	private final Pane target;
	private final MouseDispatcher dispatcher;
	private boolean committed;

	public PaneEvent(int x, int y, Pane target, MouseDispatcher dispatcher) {
		this.x = x;
		this.y = y;
		this.target = target;
		this.dispatcher = dispatcher;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public Pane getTarget() {
		return target;
	}

	public MouseDispatcher getDispatcher() {
		return dispatcher;
	}

	public boolean isCommitted() {
		return committed;
	}

	/**
	 * The same event for another pane and dispatcher.
	 */
	public PaneEvent retarget(Pane pane, MouseDispatcher mouseDispatcher) {
		return new PaneEvent(x, y, pane, mouseDispatcher);
	}

	public PaneEvent commit() {
		committed = true;
		return this;
	}
}
