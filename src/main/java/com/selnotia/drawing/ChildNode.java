package com.selnotia.drawing;

import com.selnotia.style.DoubleRect;
import com.selnotia.style.IntRect;

/**
 * The node that lays out and paints one shape of a drawing for a shape handle: its area on the
 * handle's layer, whether that area meets the area being painted, and its place in the list of
 * its container's children.
 */
public class ChildNode {

	/**
	 * Whether the area of the node meets the area being painted.
	 */
	public boolean intersecting;

	private Shape shape;

	private ShapeHandle handle;

	private ContainerNode parent;

	private ChildNode next;

	private NodeVisitor visitor;

	private final IntRect area = new IntRect();

	private boolean valid;

	private boolean behind;

	private boolean inFront;

	public ChildNode() {
	}

	public ChildNode(Shape shape) {
		this.shape = shape;
	}

	/**
	 * Binds the node to the shape, the handle it is laid out for and its container; a dirty node
	 * is laid out again on the next update.
	 */
	public void init(Shape shape, boolean dirty, ShapeHandle handle, ContainerNode parent) {
		this.shape = shape;
		this.handle = handle;
		this.parent = parent;
		this.valid = !dirty;
	}

	public void attach(Shape shape, boolean dirty, ShapeHandle handle, ContainerNode parent) {
		init(shape, dirty, handle, parent);
	}

	/**
	 * Drops the node from its handle and container.
	 */
	public void detach() {
		handle = null;
		parent = null;
		visitor = null;
	}

	public Shape getShape() {
		return shape;
	}

	public ShapeHandle getHandle() {
		return handle;
	}

	public ContainerNode getParent() {
		return parent;
	}

	public boolean isContainer() {
		return false;
	}

	/**
	 * The next child of the same container, or null.
	 */
	public ChildNode next() {
		return next;
	}

	/**
	 * Takes this node out of the list that starts with first and returns the new first node.
	 */
	public ChildNode unlink(ChildNode first) {
		ChildNode rest = next;
		next = null;
		if (first == this)
			return rest;
		for (ChildNode node = first; node != null; node = node.next) {
			if (node.next == this) {
				node.next = rest;
				break;
			}
		}
		return first;
	}

	/**
	 * Puts this node after previous, or first when previous is null, in the list that starts with
	 * first, and returns the new first node.
	 */
	public ChildNode linkAfter(ChildNode first, ChildNode previous) {
		if (previous == null) {
			next = first;
			return this;
		}
		next = previous.next;
		previous.next = this;
		return first;
	}

	/**
	 * The node of the shape in the list that starts with first, or null.
	 */
	public ChildNode findNode(ChildNode first, Shape shape) {
		for (ChildNode node = first; node != null; node = node.next) {
			if (node.shape == shape)
				return node;
		}
		return null;
	}

	/**
	 * Marks the node to be laid out again.
	 */
	public void invalidate() {
		valid = false;
	}

	/**
	 * Lays the node out when it was marked.
	 */
	public void update() {
		if (!valid)
			layout();
	}

	/**
	 * Works out the area of the shape on the layer of the handle.
	 */
	public void layout() {
		if (handle != null && shape != null && shape.getAnchor() != null) {
			DoubleRect bounds = new DoubleRect();
			handle.resolveTarget().getShapeBounds(shape.getAnchor(), bounds);
			area.setFromDoubleRect(bounds);
		}
		valid = true;
	}

	public IntRect getArea() {
		return area;
	}

	/**
	 * Whether the node draws a shape body.
	 */
	public boolean hasGeometry() {
		return shape != null && !shape.isTextShape();
	}

	public boolean hasText() {
		return shape != null && shape.hasText();
	}

	/**
	 * Whether the node is painted before the others.
	 */
	public boolean isBehind() {
		return behind;
	}

	public void setBehind(boolean behind) {
		this.behind = behind;
	}

	/**
	 * Whether the node is painted after the others.
	 */
	public boolean isInFront() {
		return inFront;
	}

	public void setInFront(boolean inFront) {
		this.inFront = inFront;
	}

	/**
	 * Paints the node's shape on the canvas; the nodes of the kinds of shapes do so, a plain node
	 * has nothing of its own to paint.
	 */
	public void paint(Canvas canvas) {
	}

	/**
	 * The visitor that paints the node: a container paints its children.
	 */
	public NodeVisitor getVisitor() {
		if (visitor == null) {
			Drawing drawing = handle != null ? handle.drawing : null;
			visitor = isContainer() ? new ContainerPainter(drawing) : new NodeVisitor(drawing);
		}
		return visitor;
	}
}
