/*
 * Shape that forwards its width limits, sheet model, font and text transform to a LayoutSource
 * owner. Its height limits are fixed at -1, border and value format are null, and it is always
 * visible, always resizable and never a container. It cannot be duplicated, since newInstance and
 * copy both throw UnsupportedOperationException.
 */
package com.selnotia.layout;

import com.selnotia.util.Const;
import com.selnotia.util.Mutable;

public class ShapeProxy extends ShapeBase {
	private LayoutSource owner;

	ShapeProxy(LayoutSource layout) {
		owner = layout;
	}

	/* +override */
	public Mutable newInstance(com.selnotia.util.CopyInfo loc) {
		throw new UnsupportedOperationException();
	}

	/* +override */
	public void copy(Const source, com.selnotia.util.CopyInfo loc) {
		throw new UnsupportedOperationException();
	}

	/* +override */
	public int getMinWidth() {
		return owner.getMinWidth();
	}

	/* +override */
	public int getMinHeight() {
		// Unlike the width limits, the height limits are not taken from the owner; both return -1.
		return -1;
	}

	/* +override */
	public int getMaxWidth() {
		return owner.getMaxWidth();
	}

	/* +override */
	public int getMaxHeight() {
		return -1;
	}

	/* +override */
	public CellBorder getBorder() {
		// Callers get null here and from getValueFormat, so they must handle a missing border and
		// value format.
		return null;
	}

	/* +override */
	public SharedBase getSheetModel() {
		return owner.getSheetModel();
	}

	/* +override */
	public NoValueException getValueFormat() {
		return null;
	}

	/* +override */
	public AbstractPoolBase getFont() {
		// The font is read from the owner's font field, not through a getter.
		return owner.font;
	}

	/* +override */
	public boolean isVisible() {
		return true;
	}

	/* +override */
	public boolean isResizable() {
		return true;
	}

	/* +override */
	public boolean isContainer() {
		return false;
	}

	/* +override */
	public com.selnotia.util.TextBuffer transform(com.selnotia.util.TextBuffer text) {
		return owner.transform(text);
	}

}
