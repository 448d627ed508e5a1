package com.selnotia.layout;

import com.selnotia.border.Bounds;
import com.selnotia.border.DrawContext;
import com.selnotia.border.Effect;
import com.selnotia.border.Extent;

/**
 * Lays out one LayoutCell per shape of the layout model. In this class x and w hold the width and
 * height, and u and v the left and top position, as the centering formulas show.
 */
class AutoLayoutGroup extends BaseFlags {
	com.selnotia.util.ObjectList children;
	private boolean dirty;
	private Extent maxChildSize = new Extent();
	private Extent sumChildSize = new Extent();
	private boolean alternateLayout;

	AutoLayoutGroup(ActionHandler formatter) {
		super(formatter);
		children = new com.selnotia.util.ObjectList(LayoutCell.class);
		// Starts dirty so that the first syncChildren builds the child list.
		markDirty();
	}

	/** +override */
	public boolean prepareLayout() {
		// Returns false when the model is disabled or has no shapes, and render then skips layout
		// and drawing. Children are synced only while the model is enabled.
		boolean hasKids = false;
		if (getLayoutModel().isEnabled()) {
			syncChildren();
			hasKids = countChildren() > 0;
		}
		return hasKids;
	}

	/** +override */
	public void applyLayout(LayoutMetrics metrics, int dx, int dy) {
		if (!metrics.isFixedSize()) {
			// use the size of the model's anchored area when it has one
			Bounds welds = getLayoutModel()
					.getAnchorArea();
			if(welds.isEmpty()) {
				super.applyLayout(metrics, dx, dy);
			} else {
				// A non-empty anchor area replaces the width and height. The position is left as
				// it is.
				x = BaseFormat.scaleX(welds.x);
				w = BaseFormat.scaleY(welds.w);
			}
		}
	}

	/** +override */
	protected Context getContext() {
		return getLayoutModel();
	}

	/** +override */
	protected PageFieldList getFieldList() {
		return getLayoutModel();
	}

	protected LayoutMetrics getRootItem() {
		return getLayoutModel().getRootItem();
	}

	void refreshSize() {
		// The applyPadding calls are paired, so the padding inset is taken out while sizing and
		// put back afterwards.
		applyPadding(true);
		BaseFormat.updateSize(this, isFixedSize(), !alternateLayout);
		applyPadding(false);
	}

	void arrange(DrawContext g) {
		syncChildren();
		// Runs once per request, because needsLayout is cleared at the end.
		if (BaseFormat.needsLayout) {
			alternateLayout = false;
			prepareAndPlace(g);
			// lay out again below the top item when this group is under it
			if (isInsertionTarget()) {
				// The second pass sets alternateLayout, so adjustBounds leaves out the height down
				// to the top item's bottom. Centering is cancelled because this pass already
				// placed the group below that item.
				alternateLayout = true;
				prepareAndPlace(g);
				BaseFormat.needsCentering = false;
			}
			// Runs after the last pass so the parent box is shrunk only once.
			finishLayout(g);
			BaseFormat.needsLayout = false;
		}
	}

	void alignCenter(DrawContext g) {
		if (BaseFormat.needsCentering) {
			LayoutBox parent = getParentItem();
			Bounds visible = parent.getVisibleArea();
			// Centers only when the parent box does not contain its visible area. Example for
			// placements 0 and 2: visible.u 10, visible.x 200 and a group width of 100 give u =
			// 60.
			if (!parent.contains(visible)) {
				int oldU = this.u;
				int oldV = this.v;
				applyPadding(true);
				switch (getLayoutModel().getPlacement()) {
				case 0:
				case 2:
					this.u = visible.u + (visible.x - x) / 2;
					break;
				case 3:
				case 4:
					this.v = visible.v + (visible.w - w) / 2;
					break;
				default:
					break;
				}
				applyPadding(false);
				// While this group is the insertion target the move is undone. Otherwise the
				// children are reset and shifted by the same delta as the group.
				if (isInsertionTarget()) {
					this.u = oldU;
					this.v = oldV;
				} else {
					resetChildren();
					int dx = this.u - oldU;
					int dy = this.v - oldV;
					if (dx != 0 || dy != 0) {
						moveChildren(dx, dy);
					}
				}
			}
			BaseFormat.needsCentering = false;
		}
	}

	void render(DrawContext g, SelectionTracker st) {
		// A null context means hit or insertion testing: nothing is drawn, but the children still
		// get the tracker.
		if (g == null) {
			if (st.isDefaultMode()) {
				// only when the tracker did not take this group
				if (!st.commitIfMatch(this)) {
					syncChildren();
					// recursively render the kids for hit testing
					renderChildren(g, st, false);
				}
			} else if (prepareLayout() && BaseFormat.isShown(this)) {
				// for insertion testing
				adjustBounds(st);
				// recursively render the kids for insertion testing
				renderChildren(g, st, true);
			}
		} else {
			if (prepareLayout()) {
				arrange(g); // re-arrange its kids
				alignCenter(g);
				if (BaseFormat.isShown(this)) {
					// reposition the kids accordingly
					repositionChildren(g);
					// recursively render its kids
					renderChildren(g, st, true);
				}
			}
		}
	}

	void renderChildren(DrawContext g, SelectionTracker st, boolean ui) {
		if (g != null) {
			// The group's bounds are shifted by the negative offset only while the clip is set,
			// then shifted back so the stored bounds stay unchanged. restoreState at the end drops
			// the clip.
			g.saveState();
			translate(-BaseFormat.offsetX, -BaseFormat.offsetY);
			g.clipTo(this);
			translate(BaseFormat.offsetX, BaseFormat.offsetY);
		}
		// recursively render its kids
		for (int iter = 0, sz = countChildren(); iter < sz; ++iter) {
			LayoutCell child = getChild(iter);
			// With ui set, children that do not intersect this group are skipped.
			boolean check = !ui || intersects(child);
			if (check) {
				child.render(g, st);
			}
		}
		if (g != null) {
			g.restoreState();
		}
	}

	SharedBase getLayoutModel() {
		return BaseFormat.getLayoutModel();
	}

	void markDirty() {
		dirty = true;
	}

	/** +override */
	boolean isFixedSize() {
		LayoutMetrics root = getRootItem();
		return root.isFixedSize();
	}

	boolean isStacked() {
		return getLayoutModel()
				.isStacked();
	}

	/** +override */
	void setSelected(boolean state) {
		super.setSelected(state);
		if(!state) {
			getLayoutModel().hideIndicator();
		}
	}

	/**
	 * A true sub insets the top by minus the padding's w and a false one by plus it, so every true
	 * call must be followed by a false one.
	 */
	private void applyPadding(boolean sub) {
		if (BaseFormat.hasPadding()) {
			int pad = getMetrics().w;
			insetTop(sub ? -pad : pad);
		}
	}

	private void syncChildren() {
		// The child list is rebuilt only after markDirty. Otherwise the existing cells are reused.
		if (dirty) {
			syncChildList();
			dirty = false;
		}
	}

	private void positionChildren() {
		// Only placements 0, 2, 3 and 4 request centering. Codes with no case, such as 7, leave u
		// and v unchanged.
		BaseFormat.needsCentering = false;
		if (BaseFormat.layoutEnabled) {
			LayoutBox parent = getParentItem();
			int al = BaseFormat.marginX;
			int at = BaseFormat.marginY;
			applyPadding(true);
			switch (getLayoutModel().getPlacement()) {
			case 0:
				u = parent.u + (parent.x - x) / 2;
				v = BaseFormat.w - w
						- at;
				BaseFormat.needsCentering = true;
				break;
			case 1:
				u = BaseFormat.x - x
						- al;
				// The group goes to the top margin when its height is under half the available
				// height, and is centered vertically otherwise. resizeParent makes the same test
				// for this placement.
				if (isNarrowerThanHalf()) {
					v = at;
				} else {
					v = parent.v + (parent.w - w) / 2;
				}
				break;
			case 2:
				u = parent.u + (parent.x - x) / 2;
				HeaderGroup header = BaseFormat.getTopItem();
				// place the group below the top item when that item is laid out
				if (header.prepareLayout()) {
					v = header.getBottom() + at;
				} else {
					v = at;
				}
				BaseFormat.needsCentering = true;
				break;
			case 3:
				u = BaseFormat.x - x
						- al;
				v = parent.v + (parent.w - w) / 2;
				BaseFormat.needsCentering = true;
				break;
			case 4:
				u = BaseFormat.marginX;
				v = parent.v + (parent.w - w) / 2;
				BaseFormat.needsCentering = true;
				break;
			case 5:
				u = BaseFormat.x - x
						- al;
				v = at;
				break;
			case 6:
				u = BaseFormat.x - x
						- al;
				v = BaseFormat.w - w
						- at;
				break;
			case 8:
				u = BaseFormat.marginX;
				v = at;
				break;
			case 9:
				u = BaseFormat.marginX;
				v = BaseFormat.w - w
						- at;
				break;
			}
			applyPadding(false);
		}
	}

	/**
	 * Takes the space used by the group, plus spacing, out of the content box. Its placement cases
	 * must match those in positionChildren.
	 */
	private void resizeParent() {
		if (BaseFormat.layoutEnabled) {
			LayoutBox parent = getParentItem();
			final int al = BaseFormat.spacingX;
			final int at = BaseFormat.spacingY;
			applyPadding(true);
			switch (getLayoutModel().getPlacement()) {
			case 0:
				parent.w -= (w + at);
				break;
			case 1:
				parent.x -= x + al;
				if (isNarrowerThanHalf()) {
					parent.insetTop(w + at);
				}
				break;
			case 2:
				parent.insetTop(w + at);
				break;
			case 3:
				parent.x -= x + al;
				break;
			case 4:
			case 8:
			case 9:
				parent.insetLeft(x + al);
				break;
			case 5:
				parent.x -= x + al;
				break;
			case 6:
				parent.x -= x + al;
				break;
			}
			applyPadding(false);
		}
	}

	private boolean canAutoLayout() {
		return BaseFormat.layoutEnabled
				&& getLayoutModel().isAutoFit();
	}

	private void adjustBounds(Effect insets) {
		BaseFormat.getAvailableSize(insets);
		if (alternateLayout) {
			// leave out the space taken by the top item
			int ta = BaseFormat.v;
			int fh = BaseFormat.getTopItem()
					.getBottom();
			insets.second -= (fh - ta);
		}
	}

	private LayoutCell getChild(int index) {
		return (LayoutCell) children
				.get(index);
	}

	private int countChildren() {
		return children.size();
	}

	private int getMaxChildExtent() {
		int max = 0;
		for (int ofs = 0, sz = countChildren(); ofs < sz; ++ofs) {
			max = Math.max(max, getChild(ofs).getExtent());
		}
		return max;
	}

	private LayoutBox getParentItem() {
		return BaseFormat.getContentBox();
	}

	private Padding getMetrics() {
		return BaseFormat.getStyle().getPadding();
	}

	private void syncChildList() {
		SharedBase system = getLayoutModel();
		// synchronize the layout model
		system.refresh();
		// synch up the child group
		int prev = countChildren();
		int curr = system.getShapeCount();
		// Only new slots get fresh cells. Every cell then receives the shape at its index, so
		// reused cells follow any reordering of the shapes.
		if(prev != curr) {
			children.setSize(curr, true);
			for (int iter = prev; iter < curr; iter++) {
				children.set(iter,
						new LayoutCell(
								BaseFormat));
			}
		}
		// check the types
		for (int iter = 0; iter < curr; iter++) {
			LayoutCell group = getChild(iter);
			group.setShape(system.getShape(iter));
		}
	}

	private boolean isInsertionTarget() {
		return BaseFormat.isDragging()
				&& BaseFormat.getDragModel().isEnabled()
				&& BaseFormat.getTopItem().intersects(this);
	}
	
	private boolean isNarrowerThanHalf() {
		// Every acquirePair here is matched by a releasePair before returning.
		Effect insets = BaseFormat.acquirePair();
		adjustBounds(insets);
		int sx = insets.second;
		BaseFormat.releasePair();
		return w < (sx / 2);
	}

	private boolean usesGridLayout() {
		return BaseFormat.getView().getArrangement().isGrid();
	}

	private void prepareAndPlace(DrawContext g) {
		// Measuring comes first because positioning reads the width and height it sets.
		measureChildrenAndPlace(g);
		positionChildren();
		// record the anchor size in the layout model
		getLayoutModel().setAnchorSize(g.toUnitsX(x), g.toUnitsY(w));
		resetChildren();
	}

	private void finishLayout(DrawContext g) {
		resizeParent();
		distributeChildren();
	}

	private void distributeChildren() {
		final int szw = sumChildSize.width;
		final int kc = countChildren();
		// Uses a single line when the summed child widths fit within the group width.
		final boolean flat = szw <= x;
		int rows, cols;
		if (flat) {// single row/column
			cols = kc;
			rows = 1;
		} else {
			Effect insets = BaseFormat.acquirePair();
			computeGridDimensions(true, x, insets); // compute the tile grid
			cols = insets.first;
			rows = insets.second;
			BaseFormat.releasePair();
		}
		int tw = maxChildSize.width;
		int th = maxChildSize.height;
		if (flat) {// single row/column
			int dx = u;
			int dy = v;
			// center the entire stretch vertically
			if ((w - th) > 0) {
				dy += (w - th) / 2;
			}
			// center the group horizontally
			int gap = (x - szw) / kc;
			int head = gap / 2;
			for (int i = 0; i < kc; i++) {
				LayoutCell group = getChild(i);
				group.setBounds(dx + head, dy, group.x, th);
				dx += (group.x + gap);
			}
		} else {
			int aw = tw, ah = th;
			int eldx = 0, eldy = 0;
			if (!isFixedSize()) {
				// A free-size group splits its own size into equal cells. A child wider than a
				// cell is shrunk to fit and loses the offsets, and cells are never shorter than
				// the tallest child.
				aw = x / cols;
				ah = w / rows;
				eldx = (aw - tw) / 2;
				eldy = (ah - th) / 2;
				if (eldx < 0) {
					eldy = eldx = 0;
					tw = aw;
				}
				if (eldy <= 0) {
					eldy = 0;
					ah = ah < th ? th : ah;
					th = ah;
				}
			}
			// positions relative to this item's origin
			int dx = u + eldx;
			int dy = v + eldy;
			int i = 0;
			for (int row = 0; row < rows; row++) {
				for (int col = 0; col < cols; col++) {
					// Stops inside the last, partly filled row; any remaining rows place nothing.
					if (i == kc) {
						break;// break out of innermost loop
					}
					LayoutCell group = getChild(i++);
					group.setBounds(dx + col * aw, dy
							+ row * ah, tw, th);
				}
			}
		}
	}

	/** Compute the size of the group as a whole */
	private void computeSize(int maxw, int maxh) {
		// first determine the ideal extent of the group
		int tw = maxChildSize.width;
		if (BaseFormat.hasPadding()) {
			tw = Math.max(tw, getMetrics().x);
		}
		int th = maxChildSize.height;
		// Width caps are 50% of maxw for stacked grids, 35% for stacked lists and none otherwise.
		// Heights are capped to maxh when stacked and to 50% of maxh otherwise, unless auto-fit is
		// on.
		if (isStacked()) {
			if (usesGridLayout()) {
				Effect insets = BaseFormat.acquirePair();
				// heuristically bound the width to X% of the available width
				int al = 50;
				computeGridDimensions(false, maxh, insets);

				x = insets.first * tw;
				w = insets.second * th;
				// horizontal expansion
				int xbound = maxw
						* al / 100;
				// Too wide, so the grid is recomputed by width within the 50% bound.
				if (x > xbound && !canAutoLayout()) {
					computeGridDimensions(true, xbound, insets);

					x = insets.first * tw;
					w = insets.second * th;
				}
				BaseFormat.releasePair();
				// vertical expansion bounded by this item's height
				if (w > maxh && !canAutoLayout()) {
					w = maxh;
				}
			} else {
				x = tw;
				w = th * countChildren();
				int al = 35;
				int limit = maxw
						* al / 100;
				if (x > limit) {
					x = limit;
				}
				// vertical expansion bounded by this item's height
				if (w > maxh && !canAutoLayout()) {
					w = maxh;
				}
			}
		} else {
			// a single row when all children fit the width
			int szw = sumChildSize.width;
			if (szw <= maxw) {
				x = szw;
				w = th;
			} else {
				Effect insets = BaseFormat.acquirePair();
				computeGridDimensions(true, maxw, insets);

				x = insets.first * tw;
				w = insets.second * th;
				BaseFormat.releasePair();
			}
			// scroll along the y-axis if necessary
			int bound = 50;
			// Example: a maxh of 400 caps the height at 200 unless auto-fit is on.
			int limit = maxh * bound / 100;
			if (w > limit && !canAutoLayout()) {
				w = limit;
			}
		}
	}

	/**
	 * Measure all the children items using optimal defaults
	 * 
	 * @param g
	 *            the drawing context
	 */
	private void measureChildren(DrawContext g, int maxw, int maxh) {
		SharedBase system = getLayoutModel();
		int cw, ch;
		// With a fixed size, children are limited to 50% or 35% of maxw when stacked, the full
		// width otherwise, and 40% of maxh. A free size uses the current width.
		if (isFixedSize()) {
			if (isStacked()) {
				// horizontal expansion up to X% the parent's width
				cw = maxw * (usesGridLayout() ? 50 : 35) / 100;
				// vertical expansion up to 40% of the height
				ch = maxh * 40 / 100;
			} else {
				cw = maxw * 100 / 100;
				// vertical expansion up to 40% of the height
				ch = maxh * 40 / 100;
			}
		} else {
			cw = x;
			ch = maxh * 40 / 100;
		}
		int tw = 0, th = 0, szw = 0, szh = 0;
		// Taken before measuring, so it reflects the extents from the previous pass.
		int ymax = getMaxChildExtent();
		boolean roos = system.isUniformSize();
		for (int iter = 0, sz = countChildren(); iter < sz; iter++) {
			LayoutCell group = getChild(iter);
			group.measure(g, cw, ch, ymax, roos);

			tw = Math.max(tw, group.x);
			th = Math.max(th, group.w);
			szw += group.x;
			szh += group.w;
		}
		//	record the maximum child size
		maxChildSize.width = tw;
		maxChildSize.height = th;
		// and the summed sizes
		sumChildSize.width = szw;
		sumChildSize.height = szh;
	}

	private void computeGridDimensions(boolean hgAxis, int maxExtent,
			Effect insets) {
		int kc = countChildren();
		int rows, cols;
		if (hgAxis) {
			// Example with hgAxis: 7 children of width 100 in an extent of 250. Two fit, giving 4
			// lines, then ceil(7/4) = 2, so first = 2 and second = 4. When not even one fits,
			// first is 1 and second is the child count.
			cols = maxExtent / maxChildSize.width;
			cols = cols <= 0 ? kc : ((kc + cols - 1) / cols);
			rows = (kc + cols - 1) / cols;
		} else {
			rows = maxExtent / maxChildSize.height;
			rows = rows <= 0 ? kc : ((kc + rows - 1) / rows);
			cols = (kc + rows - 1) / rows;
		}
		insets.first = rows;
		insets.second = cols;
	}

	private void moveChildren(final int offset, final int sy) {
		for (int iter = countChildren(); iter-- > 0;) {
			LayoutCell group = getChild(iter);
			group.moveBy(offset, sy);
		}
	}

	public Object getModel() {
		return getLayoutModel();
	}

	public String getDisplayName() {
		return BaseFormat.getString(1073741836);
	}

	public short getKind() {
		return 4;
	}

	public boolean isInteractive() {
		return !BaseFormat.getView().isReadOnly();
	}

	/* +override */
	public boolean isOverflowing(DrawContext g2D) {
		boolean result = false;
		// Always false unless auto-fit is on. The thresholds follow those in computeSize.
		if (canAutoLayout()) {
			Effect bounds = BaseFormat.acquirePair();
			adjustBounds(bounds);
			// retrieve the maximum width/height for this item
			int maxw = bounds.first;
			int maxh = bounds.second;
			BaseFormat.releasePair();
			// overflowing if the child group exceed the parent area
			if (isStacked()) {
				if (usesGridLayout()) {
					// check if the item exceeds X% its width
					int al = 50;
					int limit = maxw * al / 100;
					result = x > limit;
				} else {
					// check if the item exceeds its height
					result = w > maxh;
				}
			} else {
				// check if the item exceeds X% its height
				int al = 50;
				int limit = maxh * al / 100;
				result = w > limit;
			}
		}
		return result;
	}

	/* +override */
	public int getChildCount() {
		return countChildren();
	}

	/* +override */
	public int getChildExtent(int index) {
		return getChild(index).getExtent();
	}

	/* +override */
	public void selectChild(DrawContext g, int index) {
		LayoutCell group = getChild(index);
		group.select();
	}

	/* +override */
	public void layoutChildren(DrawContext g) {
		Effect bounds = BaseFormat.acquirePair();
		adjustBounds(bounds);
		// retrieve the maximum width/height for this item
		int maxw = bounds.first;
		int maxh = bounds.second;
		BaseFormat.releasePair();
		// size up each child where necessary
		measureChildren(g, maxw, maxh);
		// compute the appropriate size for the entire group
		if (isFixedSize()) {
			computeSize(maxw, maxh);
		}
	}

	/* +override */
	public void reflowChildren(DrawContext g) {
		Effect bounds = BaseFormat.acquirePair();
		adjustBounds(bounds);
		// retrieve the maximum width/height for this item
		int maxw = bounds.first;
		int maxh = bounds.second;
		BaseFormat.releasePair();
		// caching the maximum child dimensions
		int tw = maxChildSize.width;
		int th = maxChildSize.height;
		if (isStacked()) {
			if (usesGridLayout()) {
				// check if the item exceeds X% its width
				int al = 50;
				int limit = maxw
						* al / 100;
				// setup the grid by column, # rows based on the current width
				// change the width of this item
				Effect insets = BaseFormat.acquirePair();
				computeGridDimensions(true, limit, insets);

				x = insets.first * tw;
				// change the height of the item as well
				int ytiles = Math.min(countChildren(), maxh / th);
				if (ytiles > 0) {
					w = ytiles * th;
					LayoutCell child = getChild(ytiles
							* insets.first - 1);
					// make the last row visible
					child.ensureVisible(true);
				} else {
					LayoutCell child = getChild(insets.first - 1);
					// make the first row visible
					child.ensureVisible(true);
				}
				BaseFormat.releasePair();
			} else {
				int ytiles = Math.min(countChildren(), maxh / th);
				int next = 0;
				if (ytiles > 0) {
					w = ytiles * th;
					next = (ytiles - 1);
				}
				LayoutCell child = getChild(next);
				// make the row visible
				child.ensureVisible(true);
			}
		} else {
			int al = 50;
			// Non-stacked groups may use half of maxh.
			int yc = maxh * al / 100;
			int ytiles = Math.min(countChildren(), yc / th);
			if (ytiles > 0) {
				w = ytiles * th;
				Effect insets = BaseFormat.acquirePair();
				computeGridDimensions(true, x, insets);

				LayoutCell child = getChild(ytiles
						* insets.first - 1);
				// make the last row visible
				child.ensureVisible(true);
				BaseFormat.releasePair();
			} else {
				w = yc;
				if (sumChildSize.width > x) {
					Effect insets = BaseFormat.acquirePair();
					computeGridDimensions(true, x, insets);
					LayoutCell child = getChild(insets.first - 1);
					// make the first row visible
					child.ensureVisible(true);
					BaseFormat.releasePair();
				}
			}
		}
	}

	/* +override */
	public void resizeChild(int index, int size) {
		LayoutCell group = getChild(index);
		group.resize(size);
	}
}
