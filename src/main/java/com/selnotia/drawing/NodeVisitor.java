package com.selnotia.drawing;

/**
 * Paints a node of a drawing: it enters the node, paints what the node holds and leaves it. A
 * plain node paints itself; containers paint their children instead.
 */
public class NodeVisitor {

	protected final Drawing drawing;

	NodeVisitor(Drawing drawing) {
		this.drawing = drawing;
	}

	public void paintNode(Canvas canvas, ChildNode node) {
		enter(canvas, node);
		paintChildren(canvas, node);
		leave(canvas, node);
	}

	/**
	 * Called once every pass over the nodes is done, for the nodes that were painted.
	 */
	public void finishPaint(Canvas canvas, ChildNode node) {
	}

	void enter(Canvas canvas, ChildNode node) {
	}

	void paintChildren(Canvas canvas, ChildNode node) {
		node.paint(canvas);
	}

	void leave(Canvas canvas, ChildNode node) {
	}
}
