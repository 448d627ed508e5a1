package com.selnotia;

import com.selnotia.chart.ChartSheet;
import com.selnotia.chart.FormatSettings;
import com.selnotia.chart.PlotRenderer;
import com.selnotia.drawing.DefaultRenderContext;
import com.selnotia.style.RenderContext;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

/**
 * The component that shows a chart: it keeps the chart and its size, paints the chart through the
 * chart renderer, and writes what it paints as an image.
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
	 * Paints the chart, with the data its cells hold now, into the area of the panel's size on the
	 * graphics: the chart is laid out at that size while it is painted.
	 */
	public void paint(Graphics2D graphics) {
		Dimension chartSize = new Dimension(chart.getSize());
		RenderContext context = new AwtRenderContext();
		context.init(null, graphics, null, false, chart.getEngineContext());
		context.setBaseSize(DefaultRenderContext.RESOLUTION, DefaultRenderContext.RESOLUTION);
		try {
			chart.setSize(size.width, size.height);
			chart.prepare();
			FormatSettings host = new FormatSettings();
			host.target = context;
			PlotRenderer plot = new PlotRenderer(chart, host);
			// The frame of the chart is drawn on the last pixel of its width and height.
			plot.setBounds(0, 0, size.width - 1, size.height - 1);
			plot.paintChart(context);
		} finally {
			context.release();
			chart.setSize(chartSize.width, chartSize.height);
		}
	}

	/**
	 * Writes the painted panel as an image; format names the bit depth and the image type, as
	 * "24png". The resolution is not kept in the image.
	 */
	public void write(String format, OutputStream out, int dpiX, int dpiY) throws IOException {
		String type = format.replaceAll("^[0-9]+", "");
		BufferedImage image = new BufferedImage(Math.max(1, size.width), Math.max(1, size.height), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		try {
			g.setColor(java.awt.Color.WHITE);
			g.fillRect(0, 0, image.getWidth(), image.getHeight());
			paint(g);
		} finally {
			g.dispose();
		}
		if (!ImageIO.write(image, type, out))
			throw new IOException("No writer for image type " + type);
	}
}
