package com.selnotia.chart;

import com.selnotia.border.Extent;
import com.selnotia.border.Overlay;
import com.selnotia.border.Rect;
import com.selnotia.layout.SelectionTracker;
import com.selnotia.layout.Style;
import com.selnotia.layout.StyleKey;
import com.selnotia.layout.Target;
import com.selnotia.style.Box;
import com.selnotia.style.Point;
import com.selnotia.style.RenderContext;

/**
 * Lays out one BoxedTextLayout per entry of the legend: the legend of a chart and its entries.
 */
class AutoLayoutGroup extends SheetObject implements Target {
	com.selnotia.util.TypedList children;
	private boolean dirty;
	private Extent maxChildSize = new Extent();
	private Extent sumChildSize = new Extent();
	private boolean alternateLayout;

	AutoLayoutGroup(PlotRenderer formatter) {
		super(formatter);
		children = new com.selnotia.util.TypedList(BoxedTextLayout.class);
		// Starts dirty so that the first syncChildren builds the child list.
		markDirty();
	}

	/** +override */
	public boolean prepareLayout() {
		// Returns false when the model is disabled or has no shapes, and render then skips layout
		// and drawing. Children are synced only while the model is enabled.
		boolean hasKids = false;
		if (getLayoutModel().isVisible()) {
			syncChildren();
			hasKids = countChildren() > 0;
		}
		return hasKids;
	}

	/** +override */
	public void applyLayout(PageLayout metrics, int dx, int dy) {
		if (!metrics.isAutoSize()) {
			// use the size of the model's anchored area when it has one
			Box welds = getLayoutModel()
					.getAnchorArea();
			if(welds.isEmpty()) {
				super.applyLayout(metrics, dx, dy);
			} else {
				// A non-empty anchor area replaces the width and height. The position is left as
				// it is.
				width = sheet.scaleX(welds.width);
				height = sheet.scaleY(welds.height);
			}
		}
	}

	/** +override */
	protected ContentState getDrawStyle() {
		return getLayoutModel();
	}

	/** +override */
	protected FormatBase getAppearance() {
		return getLayoutModel();
	}

	protected PageLayout getLayout() {
		return getLayoutModel().getLayout();
	}

	void refreshSize() {
		// The applyPadding calls are paired, so the padding inset is taken out while sizing and
		// put back afterwards.
		applyPadding(true);
		sheet.updateSize(this, isFixedBounds(), !alternateLayout);
		applyPadding(false);
	}

	void arrange(RenderContext g) {
		syncChildren();
		// Runs once per request, because layoutPending is cleared at the end.
		if (sheet.layoutPending) {
			alternateLayout = false;
			prepareAndPlace(g);
			// lay out again below the top item when this group is under it
			if (isInsertionTarget()) {
				// The second pass sets alternateLayout, so adjustBounds leaves out the height down
				// to the top item's bottom. Centering is cancelled because this pass already
				// placed the group below that item.
				alternateLayout = true;
				prepareAndPlace(g);
				sheet.needsCentering = false;
			}
			// Runs after the last pass so the parent box is shrunk only once.
			finishLayout(g);
			sheet.layoutPending = false;
		}
	}

	void alignCenter(RenderContext g) {
		if (sheet.needsCentering) {
			AbstractLabelGroup parent = getParentItem();
			Box visible = parent.getBounds();
			// Centers only when the visible area differs from the parent box. Example for
			// placements 0 and 2: visible.originX 10, visible.width 200 and a group width of 100
			// give originX = 60.
			if (!parent.equalsBox(visible)) {
				int oldU = this.originX;
				int oldV = this.originY;
				applyPadding(true);
				switch (getLayoutModel().getPosition()) {
				case 0:
				case 2:
					this.originX = visible.originX + (visible.width - width) / 2;
					break;
				case 3:
				case 4:
					this.originY = visible.originY + (visible.height - height) / 2;
					break;
				default:
					break;
				}
				applyPadding(false);
				// While this group is the insertion target the move is undone. Otherwise the
				// children are reset and shifted by the same delta as the group.
				if (isInsertionTarget()) {
					this.originX = oldU;
					this.originY = oldV;
				} else {
					updateLayout();
					int dx = this.originX - oldU;
					int dy = this.originY - oldV;
					if (dx != 0 || dy != 0) {
						moveChildren(dx, dy);
					}
				}
			}
			sheet.needsCentering = false;
		}
	}

	void render(RenderContext g, SelectionTracker st) {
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
			} else if (prepareLayout() && isShown()) {
				// for insertion testing
				Point insets = sheet.borrowPoint();
				adjustBounds(insets);
				sheet.releasePoints(1);
				// recursively render the kids for insertion testing
				renderChildren(g, st, true);
			}
		} else {
			if (prepareLayout()) {
				arrange(g); // re-arrange its kids
				alignCenter(g);
				if (isShown()) {
					// reposition the kids accordingly
					paint(g);
					// recursively render its kids
					renderChildren(g, st, true);
				}
			}
		}
	}

	void renderChildren(RenderContext g, SelectionTracker st, boolean ui) {
		if (g != null) {
			// The group's bounds are shifted by the negative offset only while the clip is set,
			// then shifted back so the stored bounds stay unchanged. endPaint at the end drops
			// the clip.
			translate(-sheet.offsetX, -sheet.offsetY);
			g.resetFrame(originX, originY, width, height);
			translate(sheet.offsetX, sheet.offsetY);
		}
		// recursively render its kids
		for (int iter = 0, sz = countChildren(); iter < sz; ++iter) {
			BoxedTextLayout child = getChild(iter);
			// With ui set, children that do not intersect this group are skipped.
			boolean check = !ui || intersects(child);
			if (check) {
				child.paintContent(g);
			}
		}
		if (g != null) {
			g.finish();
		}
	}

	SheetModel getLayoutModel() {
		return sheet.getBook().getLegend();
	}

	void markDirty() {
		dirty = true;
	}

	/** +override */
	boolean isFixedBounds() {
		PageLayout root = getLayout();
		return root.isAutoSize();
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
	 * A true sub insets the top by minus the padding's height and a false one by plus it, so every true
	 * call must be followed by a false one.
	 */
	private void applyPadding(boolean sub) {
		if (sheet.hasPadding()) {
			int pad = getMetrics().height;
			trimTop(sub ? -pad : pad);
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
		// Only placements 0, 2, 3 and 4 request centering. Codes with no case, such as 7, leave
		// originX and originY unchanged.
		sheet.needsCentering = false;
		if (getLayout().isLayoutValid()) {
			AbstractLabelGroup parent = getParentItem();
			int al = sheet.insetX;
			int at = sheet.insetY;
			applyPadding(true);
			switch (getLayoutModel().getPosition()) {
			case 0:
				originX = parent.originX + (parent.width - width) / 2;
				originY = sheet.getBottom() - height
						- at;
				sheet.needsCentering = true;
				break;
			case 1:
				originX = sheet.getRight() - width
						- al;
				// The group goes to the top margin when its height is under half the available
				// height, and is centered vertically otherwise. resizeParent makes the same test
				// for this placement.
				if (isNarrowerThanHalf()) {
					originY = sheet.originY + at;
				} else {
					originY = parent.originY + (parent.height - height) / 2;
				}
				break;
			case 2:
				originX = parent.originX + (parent.width - width) / 2;
				HeaderGroup header = sheet.getTopItem();
				// place the group below the top item when that item is laid out
				if (header.prepareLayout()) {
					originY = header.getBottom() + at;
				} else {
					originY = sheet.originY + at;
				}
				sheet.needsCentering = true;
				break;
			case 3:
				originX = sheet.getRight() - width
						- al;
				originY = parent.originY + (parent.height - height) / 2;
				sheet.needsCentering = true;
				break;
			case 4:
				originX = sheet.originX + sheet.insetX;
				originY = parent.originY + (parent.height - height) / 2;
				sheet.needsCentering = true;
				break;
			case 5:
				originX = sheet.getRight() - width
						- al;
				originY = sheet.originY + at;
				break;
			case 6:
				originX = sheet.getRight() - width
						- al;
				originY = sheet.getBottom() - height
						- at;
				break;
			case 8:
				originX = sheet.originX + sheet.insetX;
				originY = sheet.originY + at;
				break;
			case 9:
				originX = sheet.originX + sheet.insetX;
				originY = sheet.getBottom() - height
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
		if (getLayout().isLayoutValid()) {
			AbstractLabelGroup parent = getParentItem();
			final int al = sheet.spacingX;
			final int at = sheet.spacingY;
			applyPadding(true);
			switch (getLayoutModel().getPosition()) {
			case 0:
				parent.height -= (height + at);
				break;
			case 1:
				parent.width -= width + al;
				if (isNarrowerThanHalf()) {
					parent.trimTop(height + at);
				}
				break;
			case 2:
				parent.trimTop(height + at);
				break;
			case 3:
				parent.width -= width + al;
				break;
			case 4:
			case 8:
			case 9:
				parent.trimLeft(width + al);
				break;
			case 5:
				parent.width -= width + al;
				break;
			case 6:
				parent.width -= width + al;
				break;
			}
			applyPadding(false);
		}
	}

	private boolean canAutoLayout() {
		return getLayout().isLayoutValid()
				&& getLayoutModel().isAutoFit();
	}

	private void adjustBounds(Point insets) {
		sheet.getAvailableSize(insets);
		if (alternateLayout) {
			// leave out the space taken by the top item
			int ta = sheet.originY;
			int fh = sheet.getTopItem()
					.getBottom();
			insets.y -= (fh - ta);
		}
	}

	private BoxedTextLayout getChild(int index) {
		return (BoxedTextLayout) children
				.get(index);
	}

	private int countChildren() {
		return children.size();
	}

	private int getMaxChildExtent() {
		int max = 0;
		for (int ofs = 0, sz = countChildren(); ofs < sz; ++ofs) {
			max = Math.max(max, getChild(ofs).getZOrder());
		}
		return max;
	}

	private AbstractLabelGroup getParentItem() {
		return sheet.getAxisLayout();
	}

	private Extent getMetrics() {
		return sheet.getPadding();
	}

	private void syncChildList() {
		SheetModel system = getLayoutModel();
		// synchronize the layout model
		system.refresh();
		// synch up the child group
		int prev = countChildren();
		int curr = system.getEntryCount();
		// Only new slots get fresh cells. Every cell then receives the shape at its index, so
		// reused cells follow any reordering of the shapes.
		if(prev != curr) {
			children.setSize(curr, true);
			for (int iter = prev; iter < curr; iter++) {
				children.set(iter,
						new BoxedTextLayout(
								sheet));
			}
		}
		// check the types
		for (int iter = 0; iter < curr; iter++) {
			BoxedTextLayout group = getChild(iter);
			group.setFormat(system.getEntry(iter));
		}
	}

	private boolean isInsertionTarget() {
		return sheet.getTopItem().prepareLayout()
				&& sheet.getTopItem().intersects(this);
	}
	
	private boolean isNarrowerThanHalf() {
		// Every acquirePair here is matched by a releasePair before returning.
		Point insets = sheet.borrowPoint();
		adjustBounds(insets);
		int sx = insets.y;
		sheet.releasePoints(1);
		return height < (sx / 2);
	}

	private boolean usesGridLayout() {
		return sheet.gridLayout;
	}

	private void prepareAndPlace(RenderContext g) {
		// Measuring comes first because positioning reads the width and height it sets.
		measureChildrenAndPlace(g);
		positionChildren();
		// record the anchor size in the layout model
		getLayoutModel().setAnchorSize(g.toLogicalX(width), g.toLogicalY(height));
		updateLayout();
	}

	private void finishLayout(RenderContext g) {
		resizeParent();
		distributeChildren();
	}

	private void distributeChildren() {
		final int szw = sumChildSize.width;
		final int kc = countChildren();
		// Uses a single line when the summed child widths fit within the group width.
		final boolean flat = szw <= width;
		int rows, cols;
		if (flat) {// single row/column
			cols = kc;
			rows = 1;
		} else {
			Point insets = sheet.borrowPoint();
			computeGridDimensions(true, width, insets); // compute the tile grid
			cols = insets.x;
			rows = insets.y;
			sheet.releasePoints(1);
		}
		int tw = maxChildSize.width;
		int th = maxChildSize.height;
		if (flat) {// single row/column
			int dx = originX;
			int dy = originY;
			// center the entire stretch vertically
			if ((height - th) > 0) {
				dy += (height - th) / 2;
			}
			// center the group horizontally
			int gap = (width - szw) / kc;
			int head = gap / 2;
			for (int i = 0; i < kc; i++) {
				BoxedTextLayout group = getChild(i);
				group.placeAt(dx + head, dy, group.width, th);
				dx += (group.width + gap);
			}
		} else {
			int aw = tw, ah = th;
			int eldx = 0, eldy = 0;
			if (!isFixedBounds()) {
				// A free-size group splits its own size into equal cells. A child wider than a
				// cell is shrunk to fit and loses the offsets, and cells are never shorter than
				// the tallest child.
				aw = width / cols;
				ah = height / rows;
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
			int dx = originX + eldx;
			int dy = originY + eldy;
			int i = 0;
			for (int row = 0; row < rows; row++) {
				for (int col = 0; col < cols; col++) {
					// Stops inside the last, partly filled row; any remaining rows place nothing.
					if (i == kc) {
						break;// break out of innermost loop
					}
					BoxedTextLayout group = getChild(i++);
					group.placeAt(dx + col * aw, dy
							+ row * ah, tw, th);
				}
			}
		}
	}

	/** Compute the size of the group as a whole */
	private void computeSize(int maxw, int maxh) {
		// first determine the ideal extent of the group
		int tw = maxChildSize.width;
		if (sheet.hasPadding()) {
			tw = Math.max(tw, getMetrics().width);
		}
		int th = maxChildSize.height;
		// Width caps are 50% of maxw for stacked grids, 35% for stacked lists and none otherwise.
		// Heights are capped to maxh when stacked and to 50% of maxh otherwise, unless auto-fit is
		// on.
		if (isStacked()) {
			if (usesGridLayout()) {
				Point insets = sheet.borrowPoint();
				// heuristically bound the width to X% of the available width
				int al = 50;
				computeGridDimensions(false, maxh, insets);

				width = insets.x * tw;
				height = insets.y * th;
				// horizontal expansion
				int xbound = maxw
						* al / 100;
				// Too wide, so the grid is recomputed by width within the 50% bound.
				if (width > xbound && !canAutoLayout()) {
					computeGridDimensions(true, xbound, insets);

					width = insets.x * tw;
					height = insets.y * th;
				}
				sheet.releasePoints(1);
				// vertical expansion bounded by this item's height
				if (height > maxh && !canAutoLayout()) {
					height = maxh;
				}
			} else {
				width = tw;
				height = th * countChildren();
				int al = 35;
				int limit = maxw
						* al / 100;
				if (width > limit) {
					width = limit;
				}
				// vertical expansion bounded by this item's height
				if (height > maxh && !canAutoLayout()) {
					height = maxh;
				}
			}
		} else {
			// a single row when all children fit the width
			int szw = sumChildSize.width;
			if (szw <= maxw) {
				width = szw;
				height = th;
			} else {
				Point insets = sheet.borrowPoint();
				computeGridDimensions(true, maxw, insets);

				width = insets.x * tw;
				height = insets.y * th;
				sheet.releasePoints(1);
			}
			// scroll along the y-axis if necessary
			int bound = 50;
			// Example: a maxh of 400 caps the height at 200 unless auto-fit is on.
			int limit = maxh * bound / 100;
			if (height > limit && !canAutoLayout()) {
				height = limit;
			}
		}
	}

	/**
	 * Measure all the children items using optimal defaults
	 * 
	 * @param g
	 *            the drawing context
	 */
	private void measureChildren(RenderContext g, int maxw, int maxh) {
		SheetModel system = getLayoutModel();
		int cw, ch;
		// With a fixed size, children are limited to 50% or 35% of maxw when stacked, the full
		// width otherwise, and 40% of maxh. A free size uses the current width.
		if (isFixedBounds()) {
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
			cw = width;
			ch = maxh * 40 / 100;
		}
		int tw = 0, th = 0, szw = 0, szh = 0;
		// Taken before measuring, so it reflects the extents from the previous pass.
		int ymax = getMaxChildExtent();
		boolean roos = system.isUniformSize();
		for (int iter = 0, sz = countChildren(); iter < sz; iter++) {
			BoxedTextLayout group = getChild(iter);
			group.measureText(g, cw, ch, ymax, roos);

			tw = Math.max(tw, group.width);
			th = Math.max(th, group.height);
			szw += group.width;
			szh += group.height;
		}
		//	record the maximum child size
		maxChildSize.width = tw;
		maxChildSize.height = th;
		// and the summed sizes
		sumChildSize.width = szw;
		sumChildSize.height = szh;
	}

	private void computeGridDimensions(boolean hgAxis, int maxExtent,
			Point insets) {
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
		insets.x = rows;
		insets.y = cols;
	}

	private void moveChildren(final int offset, final int sy) {
		for (int iter = countChildren(); iter-- > 0;) {
			BoxedTextLayout group = getChild(iter);
			group.translate(offset, sy);
		}
	}

	public Object getValue() {
		return getLayoutModel();
	}

	public String getName() {
		return sheet.getString(1073741836);
	}

	public short getType() {
		return 4;
	}

	public boolean isInteractive() {
		return !sheet.readOnly;
	}

	/* +override */
	public boolean isOverflowing(RenderContext g2D) {
		boolean result = false;
		// Always false unless auto-fit is on. The thresholds follow those in computeSize.
		if (canAutoLayout()) {
			Point bounds = sheet.borrowPoint();
			adjustBounds(bounds);
			// retrieve the maximum width/height for this item
			int maxw = bounds.x;
			int maxh = bounds.y;
			sheet.releasePoints(1);
			// overflowing if the child group exceed the parent area
			if (isStacked()) {
				if (usesGridLayout()) {
					// check if the item exceeds X% its width
					int al = 50;
					int limit = maxw * al / 100;
					result = width > limit;
				} else {
					// check if the item exceeds its height
					result = height > maxh;
				}
			} else {
				// check if the item exceeds X% its height
				int al = 50;
				int limit = maxh * al / 100;
				result = height > limit;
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
		return getChild(index).getZOrder();
	}

	/* +override */
	public void selectChild(RenderContext g, int index) {
		BoxedTextLayout group = getChild(index);
		group.syncZOrder();
	}

	/* +override */
	public void layoutChildren(RenderContext g) {
		Point bounds = sheet.borrowPoint();
		adjustBounds(bounds);
		// retrieve the maximum width/height for this item
		int maxw = bounds.x;
		int maxh = bounds.y;
		sheet.releasePoints(1);
		// size up each child where necessary
		measureChildren(g, maxw, maxh);
		// compute the appropriate size for the entire group
		if (isFixedBounds()) {
			computeSize(maxw, maxh);
		}
	}

	/* +override */
	public void reflowChildren(RenderContext g) {
		Point bounds = sheet.borrowPoint();
		adjustBounds(bounds);
		// retrieve the maximum width/height for this item
		int maxw = bounds.x;
		int maxh = bounds.y;
		sheet.releasePoints(1);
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
				Point insets = sheet.borrowPoint();
				computeGridDimensions(true, limit, insets);

				width = insets.x * tw;
				// change the height of the item as well
				int ytiles = Math.min(insets.y, maxh / th);
				if (ytiles > 0) {
					height = ytiles * th;
					BoxedTextLayout child = getChild(Math.min(countChildren(), ytiles
							* insets.x) - 1);
					// make the last row visible
					child.setTruncated(true);
				} else {
					BoxedTextLayout child = getChild(insets.x - 1);
					// make the first row visible
					child.setTruncated(true);
				}
				sheet.releasePoints(1);
			} else {
				int ytiles = Math.min(countChildren(), maxh / th);
				int next = 0;
				if (ytiles > 0) {
					height = ytiles * th;
					next = (ytiles - 1);
				}
				BoxedTextLayout child = getChild(next);
				// make the row visible
				child.setTruncated(true);
			}
		} else {
			int al = 50;
			// Non-stacked groups may use half of maxh.
			int yc = maxh * al / 100;
			int ytiles = Math.min(countChildren(), yc / th);
			if (ytiles > 0) {
				height = ytiles * th;
				Point insets = sheet.borrowPoint();
				computeGridDimensions(true, width, insets);

				BoxedTextLayout child = getChild(ytiles
						* insets.x - 1);
				// make the last row visible
				child.setTruncated(true);
				sheet.releasePoints(1);
			} else {
				height = yc;
				if (sumChildSize.width > width) {
					Point insets = sheet.borrowPoint();
					computeGridDimensions(true, width, insets);
					BoxedTextLayout child = getChild(insets.x - 1);
					// make the first row visible
					child.setTruncated(true);
					sheet.releasePoints(1);
				}
			}
		}
	}

	/* +override */
	public void resizeChild(int index, int size) {
		BoxedTextLayout group = getChild(index);
		group.setZOrder(size);
	}

	/**
	 * The anchor of the legend is its top left corner.
	 */
	public void applyBounds(int[] bounds) {
		bounds[0] = originX;
		bounds[1] = originY;
	}

	public boolean hasItems() {
		return countChildren() > 0;
	}

	public Style getStyleFor(StyleKey key) {
		return null;
	}

	/**
	 * The handles of the legend, at its corners and at the middles of its sides.
	 */
	public void drawAll(Overlay overlay) {
		Rect box = new Rect();
		box.set(originX, originY, width, height);
		SelectionTracker.drawBoxHandles(overlay, box);
	}
}
