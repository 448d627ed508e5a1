package com.selnotia.drawing;

import com.selnotia.spreadsheet.ShapeText;
import com.selnotia.style.DoubleRect;
import com.selnotia.util.SharedConst;
import com.selnotia.util.XlsException;

/**
 * The sheet side of a drawing: it checks edits against the sheet's protection, turns anchors into
 * their saved form and back and into bounds on the sheet, keeps the sheet's index of its shapes
 * up to date, and makes the text of new shapes.
 */
public interface DrawingOwner extends SharedConst {

	void checkEditable() throws XlsException;

	/**
	 * Throws when the sheet's protection forbids the action on the shape.
	 */
	void checkAction(Shape shape, short onActivate) throws XlsException;

	/**
	 * Throws when the sheet's protection forbids the action on the shape, as checkAction.
	 */
	default void check(Shape shape, short action) throws XlsException {
		checkAction(shape, action);
	}

	void checkMove(Shape shape) throws XlsException;

	/**
	 * Loads base into anchor, or into a new anchor when anchor is null, and returns it.
	 */
	ShapeAnchor toAnchor(ShapeAnchor anchor, AnchorData base);

	AnchorData toAnchorData(ShapeAnchor anchor);

	void getBounds(ShapeAnchor anchor, DoubleRect rect);

	void getScaledBounds(ShapeAnchor anchor, DoubleRect rect);

	void setBounds(ShapeAnchor anchor, DoubleRect rect);

	void setScaledBounds(ShapeAnchor anchor, DoubleRect rect);

	/**
	 * Puts the width and height of the anchor's bounds into size.
	 */
	void getSize(ShapeAnchor anchor, com.selnotia.geom.Size size);

	/**
	 * Puts the width and height of the anchor's scaled bounds, in EMUs, into size.
	 */
	void getScaledSize(ShapeAnchor anchor, com.selnotia.geom.Size size);

	/**
	 * The extent, in EMUs, of the anchor: its scaled size.
	 */
	default void getExtent(ShapeAnchor anchor, com.selnotia.graphics.Extent extent) {
		com.selnotia.geom.Size size = new com.selnotia.geom.Size();
		getScaledSize(anchor, size);
		extent.set((long) size.width, (long) size.height);
	}

	/**
	 * Puts the sizes, in twips, of the anchor's first and last columns and rows into leftWidth,
	 * rightWidth, topHeight and bottomHeight of sizes.
	 */
	void measureAnchor(ShapeAnchor anchor, DoubleRect sizes);

	void resize(ShapeAnchor anchor, long dx, long dy);

	void resizeScaled(ShapeAnchor anchor, long dx, long dy);

	void register(Shape shape);

	void attach(Shape shape);

	void detach(Shape shape);

	void unindex(Shape shape);

	void reindex(Shape shape);

	void layoutChanged();

	ShapeText createText();

	/**
	 * A new layer of the sheet's drawing for owner, number id among its drawings.
	 */
	ShapeLayer createLayer(DrawingOwner owner, int id, com.selnotia.util.Marker pos);

	/**
	 * The handler that moves text formats between owner's shapes and the sheet.
	 */
	Flagged createHandler(DrawingOwner owner);

	/**
	 * The handler for the shapes of the drawing layer with the index: the layers of a sheet share
	 * its owner, so it is the handler of this owner.
	 */
	default Flagged getShapeFormat(int index) {
		return createHandler(this);
	}
}
