/*
 * A selection Target of type 10 whose handles come from its own PathPoints items, each passed as a
 * Rect to get one handle on its left and one on its right edge. Its value, its bounds and whether
 * it has items all come from the owning Layout instead. setOwner must therefore be called before
 * applyBounds, getValue or hasItems.
 */
package com.selnotia.layout;

import com.selnotia.border.Overlay;
import com.selnotia.style.PointList;
import com.selnotia.util.TypedList;

class ShapeGroup implements Target {

	Layout owner;
	private TypedList items;

	ShapeGroup() {
		this.items = new TypedList(PathPoints.class);
	}

	int size() {
		return this.items.size();
	}

	TypedList getItems() {
		return this.items;
	}

	PathPoints getItem(int i) {
		return (PathPoints) items.get(i);
	}

	void setOwner(Layout set) {
		this.owner = set;
	}

	private PointList getLayout() {
		return owner.shape.getPoints();
	}

	@Override
	public Style getStyleFor(StyleKey key) {
		return null;
	}

	@Override
	public void applyBounds(int[] bounds) {
		owner.fillBounds(bounds);
	}

	@Override
	public void drawAll(Overlay overlay) {
		int i = this.size();

		while (i-- > 0) {
			PathPoints layout = getItem(i);

			SelectionTracker.drawLeftRightHandles(overlay, layout);
		}
	}

	@Override
	public Object getValue() {
		return getLayout();
	}

	@Override
	public String getName() {
		return null;
	}

	@Override
	public short getType() {
		return 10;
	}

	@Override
	public boolean isEmpty() {
		return false;
	}

	@Override
	public boolean hasItems() {
		// Checks the owner's item count, not this group's own items list, so an empty group can
		// still report items.
		return this.owner.itemCount() > 0;
	}
}
