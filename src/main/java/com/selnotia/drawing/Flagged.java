package com.selnotia.drawing;

import com.selnotia.util.ContextBase;
import com.selnotia.util.EngineContext;
import com.selnotia.util.XlsException;

/**
 * The handler that moves the format of a drawing owner's shapes between a shape and itself. The
 * base keeps the fill of the shape; a subclass keeps the parts of its own and runs them before
 * the base. Each part holds a flag for each value: apply writes the set values to a shape, load
 * reads them from a shape and sets their flags, and store keeps a flag set only while its value
 * still equals the shape's. The handler is the host of its parts: they reach the workbook, its
 * palette and its drawing settings through it.
 */
public abstract class Flagged extends ContextBase implements Evaluator {

	private final DrawingOwner owner;

	private final GradientFill fill = new GradientFill(this);

	protected Flagged(DrawingOwner owner) {
		this.owner = owner;
	}

	/**
	 * The owner of the shapes the handler is made for.
	 */
	public DrawingOwner getOwner() {
		return owner;
	}

	/**
	 * The fill of the shapes.
	 */
	public GradientFill getFill() {
		return fill;
	}

	/**
	 * The context of the workbook, which the fonts made for the shapes belong to.
	 */
	public EngineContext getContext() {
		return getBook();
	}

	public void apply(Shape shape) {
		fill.saveTo(shape);
	}

	public void load(Shape shape) throws XlsException {
		fill.restoreFrom(shape);
	}

	public void store(Shape shape) throws XlsException {
		fill.syncFrom(shape);
	}
}
