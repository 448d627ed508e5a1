/*
 * Presents a shape whose sizing, border, font, sheet model, value format, visibility and text
 * transform are all read live from a linked CopyStrategyContext rather than stored here. Copying
 * goes through newInstance, which builds a shape with the base state, and copy, which also
 * re-links the context. The shape always reports itself as a container.
 */
package com.selnotia.layout;

import com.selnotia.util.Const;
import com.selnotia.util.Mutable;
import com.selnotia.util.SharedConst;

public class LinkedShape extends ShapeBase {
	private CopyStrategyContext source;

	LinkedShape(CopyStrategyContext source) {
		this.source = source;
	}

	/**
	 * Copy constructor used by newInstance.
	 */
	public LinkedShape(LinkedShape source, com.selnotia.util.CopyInfo loc) {
		super(source, loc);

	}

	/* +override */
	public Mutable newInstance(com.selnotia.util.CopyInfo loc) {
		return new LinkedShape(this, loc);
	}

	/* +override */
	public void copy(Const temp, com.selnotia.util.CopyInfo loc) {
		LinkedShape source = (LinkedShape) temp;
		super.copy(temp, loc);
		// The base fields are copied first, then the context is passed through
		// ShapeUtil.copyShared with the same CopyInfo, so the copy links to whatever that call
		// returns for the original's context.
		this.source = (CopyStrategyContext) ShapeUtil.copyShared(
				(SharedConst) source.source, loc);
	}

	/* +override */
	public int getMinWidth() {
		return source.getMinWidth();
	}

	/* +override */
	public int getMinHeight() {
		return source.getMinHeight();
	}

	/* +override */
	public int getMaxWidth() {
		return source.getMaxWidth();
	}

	/* +override */
	public int getMaxHeight() {
		return source.getMaxHeight();
	}

	/* +override */
	public CellBorder getBorder() {
		// Border and font are both read from the same getFormat() result, while the size limits
		// are asked of the context directly.
		return source.getFormat().border;
	}

	/* +override */
	public SharedBase getSheetModel() {
		return source.getSheetModel();
	}

	/* +override */
	public NoValueException getValueFormat() {
		return source.getValueFormat();
	}

	/* +override */
	public AbstractPoolBase getFont() {
		return source.getFormat().font;
	}

	/* +override */
	public boolean isVisible() {
		// Visibility is asked of the context's host, not of the context itself.
		return source.host.isVisible();
	}

	/* +override */
	public boolean isResizable() {
		// An invisible shape is never resizable; a visible one is resizable unless its font
		// reports isFixed.
		return isVisible() && !getFont().isFixed();
	}

	/* +override */
	public boolean isContainer() {
		return true;
	}

	/* +override */
	public com.selnotia.util.TextBuffer transform(com.selnotia.util.TextBuffer text) {
		return source.transform(text);
	}
}
