package com.selnotia.drawing;

import com.selnotia.style.IndexedPalette;
import com.selnotia.util.Shared;
import com.selnotia.util.XlsException;

/**
 * The owner of a drawing: a workbook for the drawing layer that its sheets share, or a sheet
 * window for the drawing of one sheet. It gives the palette that indexed colours resolve against;
 * a host with a window also answers for the window's zoom, panes and edit rights, while a host
 * without one lets every edit pass and shows no pane. A host is a shared value: a copy of its
 * owner shares or copies it with the owner.
 */
public interface DrawingHost extends Shared {

	IndexedPalette getPalette();

	void dispose();

	/**
	 * Throws when the shape may not be changed in the given way.
	 */
	default void checkEdit(Shape shape, short kind) throws XlsException {
	}

	/**
	 * The layer that the shapes of pane index are drawn on, or null without a window.
	 */
	default ShapeLayer getLayer(int index) {
		return null;
	}

	/**
	 * The zoom of the window in percent.
	 */
	default int getZoom() {
		return 100;
	}

	default boolean isPaneVisible(int index) {
		return false;
	}

	default boolean hasDrawing() {
		return false;
	}

	default ShapeGroup getShapeContainer() {
		return null;
	}

	/**
	 * The surface of the window that shows the drawing, or null without a window.
	 */
	default com.selnotia.h.Workbook getHost() {
		return null;
	}

	/**
	 * The node that lays out and paints the shape on the surface host.
	 */
	default ChildNode createNode(Shape shape, com.selnotia.h.Workbook host) {
		return new ChildNode(shape);
	}
}
