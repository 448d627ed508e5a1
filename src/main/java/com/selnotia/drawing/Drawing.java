package com.selnotia.drawing;

import com.selnotia.core.DrawingOptions;
import com.selnotia.style.DrawingEffect;

import java.util.ArrayList;

/**
 * The drawing of a sheet: its document, the host that owns its shape tree, the options, the
 * shape layers and the layout that places shapes on the sheet.
 */
public class Drawing {

	public final DrawingLayer document;

	public final DrawingHost host;

	public DrawingOptions options;

	private final ArrayList<ShapeLayer> layers = new ArrayList<ShapeLayer>();

	private DrawingOwner layout;

	private EffectFactory effectFactory;

	private boolean prepared;

	private boolean dirty;

	private int stamp;

	public Drawing(DrawingLayer document, DrawingHost host) {
		this.document = document;
		this.host = host;
	}

	/**
	 * Makes the shapes ready to be laid out; a refresh makes them do so again.
	 */
	public void prepare() {
		prepared = true;
		dirty = false;
	}

	public boolean isPrepared() {
		return prepared;
	}

	/**
	 * Marks the drawing as changed, so that it is prepared again before the next use.
	 */
	public void refresh() {
		dirty = true;
		prepared = false;
	}

	public boolean isDirty() {
		return dirty;
	}

	/**
	 * The stamp of the copy operation the drawing is copied under.
	 */
	public int getStamp() {
		return stamp;
	}

	/**
	 * Sets the stamp of the copy operation the drawing is copied under and returns the old one.
	 */
	public int swapStamp(int stamp) {
		int old = this.stamp;
		this.stamp = stamp;
		return old;
	}

	public ChildNode createNode(Shape shape) {
		return new ChildNode(shape);
	}

	public ShapeLayer getLayer(int index) {
		return index < layers.size() ? layers.get(index) : null;
	}

	public void addLayer(ShapeLayer layer) {
		layers.add(layer);
	}

	public int getLayerCount() {
		return layers.size();
	}

	/**
	 * The owner that places shapes on the sheet and measures them there.
	 */
	public DrawingOwner getLayout() {
		return layout;
	}

	public void setLayout(DrawingOwner layout) {
		this.layout = layout;
	}

	public EffectFactory getEffectFactory() {
		return effectFactory;
	}

	public void setEffectFactory(EffectFactory factory) {
		effectFactory = factory;
	}

	/**
	 * Makes the drawing effect that a shape handle formats its shape with.
	 */
	public interface EffectFactory {

		public DrawingEffect createEffect();
	}
}
