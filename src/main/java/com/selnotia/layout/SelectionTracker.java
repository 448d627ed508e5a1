/*
 * Tracks which Target is selected and paints its resize handles as small rectangles in an Overlay.
 * A new target is first held as pending, via setPending or commitIfMatch, and commit then promotes
 * it to current, marks the tracker dirty, repaints, and notifies the host. The current target
 * fills the overlay by calling the static drawXxx helpers, each of which adds one 5x5 rectangle
 * per handle. hitTestAt then scans those same rectangles to map a point to a handle code. The
 * bounds array and the scratch overlay are reused on every call.
 */
package com.selnotia.layout;

import com.selnotia.border.Box;
import com.selnotia.border.Graphics2;
import com.selnotia.border.Overlay;
import com.selnotia.border.Polyline;
import com.selnotia.border.Rect;
import com.selnotia.format.Polygon;
import com.selnotia.pool.SelectionAdapter;
import com.selnotia.pool.SelectionSource;
import com.selnotia.layout.Viewport;
import com.selnotia.util.ArrayStrategy;
import com.selnotia.util.BaseElement;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.FormatException;
import com.selnotia.util.Mutable;
import com.selnotia.util.SheetException;
import com.selnotia.view.HostView;

public class SelectionTracker extends BaseElement implements SelectionSource {
	private SelectionAdapter helper;
	private EditHost host;
	private int[] bounds;

	public int row;

	private Target currentTarget;

	private Overlay scratch;

	private Overlay overlay;

	private Target pendingTarget;

	public int column;

	private int anchorY;

	private Object currentValue;

	private short mode;

	private int anchorX;

	private short kind;

	private boolean dirty;

	/**
	 * Type 0 cancels the selection. Any other type records kind and anchor, clears the position
	 * and the pending target, then attaches to the host view. Pending is cleared just before
	 * attach, so in the non-immediate path a pending target exists only if something set it during
	 * attach; otherwise FormatException is thrown. The immediate path promotes without repainting
	 * or notifying.
	 */
	public void apply(short type, int x, int y, boolean immediate) throws SheetException {
		switch (type) {
		case 0:
			cancel(false);
			break;
		default:
			this.kind = type;
			this.anchorX = x;
			this.anchorY = y;
			setPosition(0, 0, (short) 0);

			getHost().attach(null, this);
			if (immediate) {
				promotePending();
			} else {
				if (!hasPending()) {
					throw new FormatException();
				}

				commit(false);
			}
			break;
		}
	}

	public void redraw() {
		setPending(currentTarget);
	}

	/**
	 * Matches only when the target's type equals kind and its first two bounds entries equal the
	 * stored anchor. For example, with anchor (3,7), bounds [3,7] match and [3,8] do not.
	 */
	public boolean commitIfMatch(Target target) {

		if (target.getType() == kind) {
			loadBounds(target);
			if (bounds[0] == anchorX && bounds[1] == anchorY) {
				this.setPending(target);
				return true;
			}
		}

		return false;

	}

	public void reset() {

	}

	/**
	 * The pending target is cleared first, so the commit that follows always deselects, unless
	 * nothing was selected already.
	 */
	public void cancel(boolean f) {
		setPending((Target) null);
		commit(f);
	}

	public short currentType() {
		return this.hasTarget() ? currentTarget.getType() : 0;
	}

	/**
	 * The overlay is only scanned for type 1 when flag is set, or for types 3 and 4 otherwise. The
	 * index of the first rectangle containing (i,j) becomes the handle code, and 0 means no hit.
	 */
	public short hitTestAt(int i, int j, boolean flag) {
		short tmp = currentType();

		boolean check = flag ? tmp == 1 : tmp == 3 || tmp == 4;

		if (check) {
			int size = overlay.size();
			for (short c = 0; c < size; c++) {
				Rect rect = overlay.get(c);

				if (rect.contains(i, j)) {
					return ShapeUtil.toHandleCode(c);
				}
			}
		}

		return 0;
	}

	public boolean isSingleSelection() {
		return this.currentType() == 1;
	}

	/**
	 * Passes anchor (-1,-1) and throws away any SheetException, including the one raised when no
	 * pending target appears during attach.
	 */
	public void resetMode() {
		try {
			this.apply((short) 1, -1, -1, false);
		} catch (SheetException ex) {
		}
	}

	public boolean isDefaultMode() {
		return this.mode == 0;
	}

	public boolean hasType() {
		return this.currentType() > 0;
	}

	public void onCleared() {
	}

	public void setPending(Target target) {
		this.pendingTarget = target;
	}

	/**
	 * The comparison uses identity for both the target and its value. If the same target now
	 * returns a different value object, that still counts as a change and is committed.
	 */
	void commit(boolean draw) {

		if (currentTarget == pendingTarget && currentValue == getPendingValue()) {
			pendingTarget = null;// nothing changed; drop the pending target.
			return;
		}

		dirty = true;
		promotePending();

		// A draw redraws the handle areas directly, while otherwise the host is only asked to
		// repaint. The host is told of the change either way.
		if (draw) {
			flushOverlay();
		} else {
			host.repaint(2);
		}

		host.fireChanged();
	}

	void paintTo(Graphics2 g2) {
		if (!this.hasTarget()) {
			return;
		}

		// Handles are painted only while dirty and when the target has items. Otherwise the
		// overlay is emptied, so hitTestAt finds nothing.
		if (dirty && currentTarget.hasItems()) {
			refreshOverlay();

			Rect rect = getHost().getBounds();

			g2.drawHandles(overlay, rect.left, rect.top, rect.width, rect.height);
		} else {
			overlay.clear();
		}
	}

	Target getCurrent() {
		return this.currentTarget;
	}

	Object getCurrentValue() {
		return this.hasTarget() ? currentTarget.getValue() : null;
	}

	/**
	 * Returns the shared bounds field, so a later loadBounds call overwrites what the caller
	 * holds.
	 */
	int[] getBounds() {
		return loadBounds(currentTarget);
	}

	String getCurrentName() {
		return this.hasTarget() ? currentTarget.getName() : null;
	}

	/**
	 * Created lazily on the first call and then reused for the life of the tracker.
	 */
	SelectionAdapter getHelper() {
		if (helper == null) {
			helper = new SelectionAdapter(this);
		}

		return helper;
	}

	Object getPendingValue() {
		return hasPending() ? pendingTarget.getValue() : null;
	}

	short getPendingType() {
		return this.hasPending() ? pendingTarget.getType() : 0;
	}

	/**
	 * Also drops the pending target, so calling this between setPending and commit loses the
	 * selection.
	 */
	void setPosition(int x, int y, short type) {
		this.row = x;
		this.column = y;
		this.mode = type;
		this.pendingTarget = null;
	}

	boolean isPairType() {
		short tmp = currentType();

		short pending = getPendingType();

		// True only for these three exact pairs of current and pending type.
		return (tmp == 9 && pending == 11) || (tmp == 10 && pending == 12) || (tmp == 4 && pending == 22);

	}

	boolean isLineType() {
		short tmp = currentType();

		return tmp == 4 || tmp == 22;

	}

	boolean isPendingOnly() {
		return this.mode == 1;
	}

	void promotePending() {
		currentTarget = pendingTarget;
		currentValue = this.getPendingValue();
		pendingTarget = null;
	}

	/**
	 * The old handles are copied into scratch before the overlay is rebuilt, then the new ones are
	 * merged in. The host thus invalidates both where the handles were and where they are now, and
	 * scratch is emptied for the next call.
	 */
	void flushOverlay() {
		scratch.copyFrom(overlay);

		refreshOverlay();

		scratch.merge(overlay);

		pushToHost(scratch);

		scratch.clear();
	}

	private int[] loadBounds(Target target) {
		// Both slots are reset to -1 first, so a null target, or one that leaves them alone, reads
		// as (-1,-1) and never as stale values.
		bounds[0] = bounds[1] = -1;

		if (target != null) {
			target.applyBounds(bounds);
		}

		return bounds;
	}

	public Viewport getViewport() {
		return host.getViewport();
	}

	int getAnchorX() {
		return anchorX;
	}

	int getAnchorY() {
		return anchorY;
	}

	short getKind() {
		return kind;
	}

	SelectionTracker(EditHost flow) {
		super();

		bounds = new int[2];
		this.host = flow;

		this.overlay = new Overlay();
		this.scratch = new Overlay();

		// Starting dirty lets the first paint draw handles without an explicit commit.
		dirty = true;
	}

	void setDirtyAndDraw(boolean dirty) {
		this.dirty = dirty;

		// When clearing, the old overlay is pushed before it is emptied so the area it covered
		// still gets invalidated.
		if (dirty) {
			refreshOverlay();
			pushToHost(overlay);
		} else {
			pushToHost(overlay);
			overlay.clear();
		}
	}

	static void drawMidHandle(Overlay overlay, Polygon polygon) {
		// Picks the middle point by index, not by distance: with count 5 this is index 2.
		int index = (polygon.count / 2);
		drawHandle(overlay, polygon.xs[index], polygon.ys[index]);
	}

	/**
	 * Needs at least two points. Handles go on points 0 and 1 and their midpoint, on the last
	 * point, on the midpoint between the first and last point, and on the point at index count/2.
	 */
	static void drawPolyHandles(Overlay overlay, Polygon polygon) {
		int x1 = polygon.xs[0];
		int y1 = polygon.ys[0];

		drawSegmentHandles(overlay, //
				x1, y1, //
				polygon.xs[1], polygon.ys[1], true, true);

		int x2 = polygon.xs[polygon.count - 1];
		int y2 = polygon.ys[polygon.count - 1];
		drawHandle(overlay, x2, y2);
		drawHandle(overlay, x1 + (x2 - x1) / 2, y1 + (y2 - y1) / 2);
		drawMidHandle(overlay, polygon);
	}

	static void drawAllHandles(Overlay overlay, Polygon polygon) {
		int i = polygon.count;

		while (i-- > 0) {
			drawHandle(overlay, polygon.xs[i], polygon.ys[i]);
		}

	}

	/**
	 * For the point (10,20) this adds (8,18,13,23), assuming the right and bottom edges are
	 * exclusive.
	 */
	static void drawHandle(Overlay overlay, int adjX, int adjY) {
		int pad = 2;

		// 5x5 handle centred on the point
		overlay.add(adjX - pad, adjY - pad, adjX + pad + 1, adjY + pad + 1);
	}

	static void drawRectHandles(Overlay overlay, Box rect, boolean middle,
			boolean mainEnd) {
		drawSegmentHandles(overlay, rect.x1, rect.y1, rect.x2, rect.y2, middle,
				mainEnd);
	}

	static void drawSegmentHandles(Overlay overlay, int startX, int startY,
			int endX, int endY, boolean middle, boolean mainEnd) {
		if (mainEnd) {
			drawHandle(overlay, startX, startY);
			drawHandle(overlay, endX, endY);
		}

		if (middle) {
			// The halved difference is added to the start point; integer division truncates toward
			// zero, so (0,0)-(5,-5) gives (2,-2).
			int midX = startX + (endX - startX) / 2;
			int midY = startY + (endY - startY) / 2;
			drawHandle(overlay, midX, midY);
		}
	}

	static void drawPathEnds(Overlay overlay, Polyline line, boolean middle,
			boolean ends) {
		drawSegmentHandles(overlay, line.xs[0], line.ys[0], //
				line.xs[1], line.ys[1], middle, ends);

		// With exactly two points the one segment is drawn once; otherwise the last segment is
		// handled as well.
		if (line.count > 2) {
			int last = line.count - 1;

			int nearEnd = last - 1;
			drawSegmentHandles(overlay, line.xs[nearEnd], line.ys[nearEnd], //
					line.xs[last], line.ys[last], middle, ends);
		}
	}

	static void drawQuarterHandle(Overlay overlay, Polygon path) {
		// With count 8 the offset is 2; with count 3 it is 0, the first point.
		int offset = (path.count * 25) / 100;
		drawHandle(overlay, path.xs[offset], path.ys[offset]);
	}

	public static void drawBoxHandles(Overlay overlay, Rect box) {
		drawCornerHandles(overlay, box);
		drawTopBottomHandles(overlay, box);
		drawLeftRightHandles(overlay, box);
	}

	static void drawCenterHandle(Overlay overlay, Rect box) {

		drawHandle(overlay, box.centerX(), box.centerY());
	}

	static void drawCornerHandles(Overlay overlay, Rect box) {
		int x1 = box.left;
		int y1 = box.top;

		// Subtracting 1 keeps the far handles on the last row and column inside the box.
		int x2 = box.right() - 1;
		int y2 = box.bottom() - 1;

		drawHandle(overlay, x1, y1);
		drawHandle(overlay, x2, y1);
		drawHandle(overlay, x1, y2);
		drawHandle(overlay, x2, y2);
	}

	static void drawTopBottomHandles(Overlay overlay, Rect box) {
		int midX = box.centerX();

		drawHandle(overlay, midX, box.top);
		drawHandle(overlay, midX, box.bottom() - 1);
	}

	static void drawOffsetBoxHandles(Overlay overlay, Rect box) {
		int pad = 3;
		// Shrinks the caller's box in place and restores it afterwards. It must be restored in
		// this order, and the caller must not see it in between.
		box.grow(-pad, -pad);
		drawBoxHandles(overlay, box);
		box.grow(pad, pad);
	}

	static void drawLeftRightHandles(Overlay overlay, Rect box) {
		int midY = box.centerY();

		drawHandle(overlay, box.left, midY);
		drawHandle(overlay, box.right() - 1, midY);
	}

	static void drawAllBoxes(Overlay overlay, ArrayStrategy rects) {
		int i = rects.size();

		while (i-- > 0) {
			// Every element must be a Rect, or the cast throws ClassCastException.
			Rect rect = (Rect) rects.get(i);
			drawCenterHandle(overlay, rect);
		}
	}

	private void refreshOverlay() {
		// Clearing first makes sure no stale handles stay behind when the tracker is not dirty or
		// has no target.
		overlay.clear();

		if (dirty && hasTarget()) {
			currentTarget.drawAll(overlay);
		}
	}

	private boolean hasTarget() {
		return currentTarget != null;
	}

	private boolean hasPending() {
		return pendingTarget != null;
	}

	private void pushToHost(Overlay toAdded) {
		// Nothing is invalidated for an empty overlay, or when the host cannot paint.
		if (toAdded.size() == 0 || !host.canPaint()) {
			return;
		}

		host.painter.invalidate(toAdded);
		host.flush();
	}

	private HostView getHost() {
		return this.host.getView();
	}

	@Override
	public Mutable cloneWith(CopyInfo copyinfo) {
		throw new UnsupportedOperationException("Need to implement this?");
	}

	@Override
	public void copyFrom(Const other, CopyInfo copyinfo) {
		throw new UnsupportedOperationException("Need to implement this?");
	}
}
