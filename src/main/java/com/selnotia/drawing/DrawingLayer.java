package com.selnotia.drawing;

import com.selnotia.util.CachedValue;

/**
 * The drawing state that the sheet drawings of one workbook share: the host it belongs to, the
 * context that shape colours resolve through, and whether the layer must be laid out again.
 * A workbook makes it on first use and keeps it in a cache.
 */
public class DrawingLayer extends CachedValue {

	/**
	 * The copy target of a copy made for the drawing layer: such a copy takes the layer's
	 * decorations and palette along, as a full copy does.
	 */
	public static final DrawingLayer DEFAULT = new DrawingLayer(null);

	public final DrawingHost host;

	/**
	 * What shape styles resolve their colour scheme through; null until one is set.
	 */
	public RenderContext renderContext;

	/**
	 * Set when the shapes have changed and the layer must be laid out again.
	 */
	public boolean dirty;

	public DrawingLayer(DrawingHost host) {
		this.host = host;
	}
}
