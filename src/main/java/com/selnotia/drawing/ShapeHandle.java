package com.selnotia.drawing;

import com.selnotia.style.DrawingEffect;
import com.selnotia.style.IntRect;

/**
 * Handle to a single drawing object within a {@link Drawing} collection.
 *
 * <p>The handle provides:</p>
 *
 * <ul>
 *   <li>Cached bounding rectangle ({@link #getBounds})</li>
 *   <li>Parent canvas reference ({@link #setParent})</li>
 *   <li>A layout node ({@link ShapeArranger})</li>
 * </ul>
 */
public class ShapeHandle {
	/** The owning drawing collection. */
	public Drawing drawing;

	/** Index of the {@link ShapeLayer} this handle resolves to. */
	public int layerIndex;

	/** Cached bounding rectangle. */
	private IntRect bounds = new IntRect();

	/** Geometry bounding rectangle. */
	IntRect geomRect = new IntRect();

	/** Parent canvas (may be {@code null}). */
	Canvas parent;

	/** Layout node of this handle. */
	ShapeArranger layout;

	/** Effect obtained from the owning drawing. */
	DrawingEffect formatter;

	/**
	 * When non-null, this handle overrides the normal layer
	 * resolution and always uses this layer directly.
	 */
	ShapeLayer overrideTarget;

	/** {@code true} if the cached bounds are stale. */
	boolean dirty = true;

	/**
	 * Creates a new shape handle at the given layer index.
	 *
	 * @param drawing the owning drawing collection
	 * @param layerIndex index of the {@link ShapeLayer}
	 * @see ShapeLayer
	 */
	ShapeHandle(Drawing drawing, int layerIndex) {
		// The effect is created before any field is set. The layout node is then bound to the
		// host's root shape with this handle as its owner.
		this.formatter = drawing.getEffectFactory().createEffect();
		this.drawing = drawing;
		this.layerIndex = layerIndex;
		this.layout = new ShapeArranger();
		this.layout.init(drawing.host.getShapeContainer(), false, this, null);
	}

	/**
	 * Creates a shape handle that bypasses the normal layer
	 * resolution and always resolves to the given layer.
	 *
	 * @param drawing the owning drawing collection
	 * @param overrideTarget layer to always resolve to
	 */
	ShapeHandle(Drawing drawing, ShapeLayer overrideTarget) {
		// Index 3 only serves the shared constructor; resolveTarget ignores it while
		// overrideTarget is set. The layout node is initialized before overrideTarget is assigned,
		// so during that init this handle still resolves to layer 3.
		this(drawing, 3);
		this.overrideTarget = overrideTarget;
	}

	/**
	 * Re-computes the cached bounding rectangle if the handle
	 * has been marked dirty.
	 */
	void refreshBounds() {
		if (dirty) {
			// The same IntRect instance is refilled, so a rectangle returned by getBounds changes
			// after the next markDirty and refresh.
			resolveTarget().getViewArea(bounds);
			dirty = false;
		}
	}

	/**
	 * Lets the layout node refresh itself if it is stale.
	 */
	void detach() {
		layout.refreshIfDirty();
	}

	/**
	 * Returns the {@link ShapeLayer} this handle points to: the
	 * override target if set, otherwise the drawing's layer at
	 * {@link #layerIndex}.
	 *
	 * @return the resolved {@link ShapeLayer} instance
	 */
	public ShapeLayer resolveTarget() {
		if (overrideTarget != null) {
			return overrideTarget;
		}

		return drawing.getLayer(layerIndex);
	}

	/**
	 * Returns the cached bounding rectangle, refreshing it if needed.
	 *
	 * @return bounds rectangle
	 */
	IntRect getBounds() {
		refreshBounds();

		return bounds;
	}

	/**
	 * Sets the parent canvas for this handle.
	 *
	 * @param parent the parent canvas
	 */
	void setParent(Canvas parent) {
		this.parent = parent;
	}

	/**
	 * Clears the parent canvas reference.
	 */
	void clearParent() {
		this.parent = null;
	}

	/**
	 * Marks the cached bounds as dirty so they will be recomputed
	 * on next access.
	 */
	void markDirty() {
		this.dirty = true;
	}

	/**
	 * Marks the layout node dirty.
	 *
	 * @see ShapeArranger#markDirty()
	 */
	void resetLayout() {
		layout.markDirty();
	}

	/**
	 * Marks the layout node dirty and invalidates it.
	 */
	void refresh() {
		resetLayout();
		relayout();
	}

	/**
	 * Invalidates the layout node.
	 */
	void relayout() {
		layout.invalidate();
	}

	/**
	 * Convenience alias for {@link #resetLayout()}.
	 */
	void clearLayout() {
		resetLayout();
	}

	/**
	 * Updates the layout node.
	 *
	 * @see ShapeArranger#update()
	 */
	void finishLayout() {
		layout.update();
	}

	/**
	 * Repaints the layout node's children within the given rectangle.
	 */
	void setLayoutBounds(int x, int y, int width, int height) {
		layout.arrangeInRect(x, y, width, height);
	}
}
