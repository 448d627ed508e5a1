package com.selnotia;

import com.selnotia.chart.ChartSheet;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

/**
 * Stand-in for the component that shows a chart: the renderer that draws the chart is not part
 * of this build. The panel keeps the chart and its size, and writes an image of that size with
 * the chart area left blank.
 */
public class ChartPanel {

	private final ChartSheet chart;

	private final Dimension preferredSize = new Dimension();

	private final Dimension size = new Dimension();

	private ChartPanel(ChartSheet chart, int width, int height) {
		this.chart = chart;
		preferredSize.setSize(width, height);
		size.setSize(width, height);
	}

	/**
	 * A panel for the chart, sized width by height pixels.
	 */
	public static ChartPanel create(ChartSheet chart, int width, int height) {
		return new ChartPanel(chart, width, height);
	}

	public ChartSheet getChart() {
		return chart;
	}

	public Dimension getPreferredSize() {
		return new Dimension(preferredSize);
	}

	public void setPreferredSize(Dimension d) {
		preferredSize.setSize(d);
	}

	public Dimension getSize() {
		return new Dimension(size);
	}

	public void setSize(Dimension d) {
		size.setSize(d);
	}

	/**
	 * Writes the panel as an image; format names the bit depth and the image type, as "24png".
	 * The resolution is not kept in the image.
	 */
	public void write(String format, OutputStream out, int dpiX, int dpiY) throws IOException {
		String type = format.replaceAll("^[0-9]+", "");
		BufferedImage image = new BufferedImage(Math.max(1, size.width), Math.max(1, size.height), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		try {
			g.setColor(java.awt.Color.WHITE);
			g.fillRect(0, 0, image.getWidth(), image.getHeight());
		} finally {
			g.dispose();
		}
		if (!ImageIO.write(image, type, out))
			throw new IOException("No writer for image type " + type);
	}
}
