package com.selnotia.format;

import com.selnotia.util.TextBuffer;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.util.ArrayDeque;

/**
 * Drawing surface of the chart layout, drawn through java.awt.Graphics2D. Layout sizes are given
 * in twips (1/1440 inch) and turned into pixels with the resolution and the zoom.
 */
public class Canvas implements DrawContext {

	private Graphics2D graphics;

	private final ArrayDeque<Graphics2D> saved = new ArrayDeque<Graphics2D>();

	private final int resolution;

	private final double zoom;

	private Bounds bounds;

	private Object lineFormat;

	private Object line;

	/**
	 * @param resolution pixels per inch
	 * @param zoom scale, 1 for 100%
	 */
	public Canvas(Graphics2D graphics, int resolution, double zoom) {
		this.graphics = graphics;
		this.resolution = resolution;
		this.zoom = zoom;
	}

	public Graphics2D getGraphics() {
		return graphics;
	}

	public void save() {
		saved.push(graphics);
		graphics = (Graphics2D) graphics.create();
	}

	public void restore() {
		if (saved.isEmpty())
			return;
		graphics.dispose();
		graphics = saved.pop();
	}

	@Override
	public void saveState() {
		save();
	}

	@Override
	public void restoreState() {
		restore();
	}

	@Override
	public void clip(Bounds clip) {
		graphics.clipRect(clip.left, clip.top, clip.width, clip.height);
	}

	/**
	 * The area that the following drawing is laid out in.
	 */
	public void setBounds(Bounds bounds) {
		this.bounds = bounds;
	}

	public Bounds getBounds() {
		return bounds;
	}

	public void setLineFormat(Object lineFormat) {
		this.lineFormat = lineFormat;
	}

	public Object getLineFormat() {
		return lineFormat;
	}

	public void setLine(Object line) {
		this.line = line;
	}

	public Object getLine() {
		return line;
	}

	public void setColor(Color color) {
		graphics.setColor(color);
	}

	public void drawLine(int x1, int y1, int x2, int y2) {
		graphics.drawLine(x1, y1, x2, y2);
	}

	/**
	 * Fills the node's rectangle with the current color.
	 */
	public void fillNode(Bounds node) {
		graphics.fillRect(node.left, node.top, node.width, node.height);
	}

	public void drawText(TextBuffer text, Bounds area, CellFormat format) {
		drawText(text, area, format, 0L);
	}

	/**
	 * Draws the text line by line from the top left of the bounds, clipped to them.
	 */
	@Override
	public void drawText(TextBuffer text, Bounds area, CellFormat format, long flags) {
		Graphics2D g = (Graphics2D) graphics.create();
		try {
			g.clipRect(area.left, area.top, area.width, area.height);
			FontMetrics metrics = g.getFontMetrics();
			int y = area.top + metrics.getAscent();
			for (String line : text.toString().split("\n", -1)) {
				g.drawString(line, area.left, y);
				y += metrics.getHeight();
			}
		} finally {
			g.dispose();
		}
	}

	/**
	 * Sets the width and height of the bounds to those of the text: the widest line and the
	 * height of all lines. The width given in the bounds limits nothing here; callers clamp.
	 */
	public void measureText(TextBuffer text, Bounds area, CellFormat format, long flags) {
		FontMetrics metrics = graphics.getFontMetrics();
		String[] lines = text.toString().split("\n", -1);
		int widest = 0;
		for (String line : lines)
			widest = Math.max(widest, metrics.stringWidth(line));
		area.setBounds(area.left, area.top, widest, lines.length * metrics.getHeight());
	}

	private FontMetrics metrics() {
		Font font = graphics.getFont();
		return graphics.getFontMetrics(font);
	}

	public int getLineHeight() {
		return metrics().getHeight();
	}

	public int getFontHeight() {
		FontMetrics metrics = metrics();
		return metrics.getAscent() + metrics.getDescent();
	}

	public int getDescent() {
		return metrics().getDescent();
	}

	public int getLeading() {
		return metrics().getLeading();
	}

	/**
	 * Pixels for a length in twips.
	 */
	public int toPixels(int twips) {
		return (int) Math.round(twips * resolution * zoom / 1440.0);
	}

	public int scaleSize(int twips, boolean vertical) {
		return toPixels(twips);
	}

	/**
	 * Pixels for a line width in twips; a visible width is at least one pixel.
	 */
	public int scale(int twips) {
		return twips > 0 ? Math.max(1, toPixels(twips)) : 0;
	}

	/**
	 * Layout units for the given number of device pixels; layouts are in pixels.
	 */
	public int pixels(int count) {
		return count;
	}

	public int toModelX(int pixels) {
		return (int) Math.round(pixels * 1440.0 / (resolution * zoom));
	}

	public int toModelY(int pixels) {
		return toModelX(pixels);
	}

	/**
	 * Start of a span of the given width centered on x, or x itself.
	 */
	public int alignX(int x, int width, boolean center) {
		return center ? x - width / 2 : x;
	}

	public int alignY(int y, int height, boolean center) {
		return center ? y - height / 2 : y;
	}

	/**
	 * Middle of a span; with round the odd half pixel goes to the right.
	 */
	public int centerX(int left, int width, boolean round) {
		return left + (round ? (width + 1) / 2 : width / 2);
	}

	public int centerY(int top, int height, boolean round) {
		return top + (round ? (height + 1) / 2 : height / 2);
	}
}
