package com.selnotia.spreadsheet;

import com.selnotia.PictureImage;
import com.selnotia.chart.ChartSheet;
import com.selnotia.chart.FormatSettings;
import com.selnotia.chart.PlotRenderer;
import com.selnotia.drawing.Shape;
import com.selnotia.drawing.ShapeGroup;
import com.selnotia.drawing.ShapeLayer;
import com.selnotia.drawing.TextShape;
import com.selnotia.image.ImageUtil;
import com.selnotia.print.PageHandler;
import com.selnotia.style.DoubleRect;
import com.selnotia.style.IntRect;
import com.selnotia.style.RenderContext;
import com.selnotia.style.RgbColor;

import java.awt.Dimension;
import java.awt.print.PrinterJob;

/**
 * Draws the shapes of the active sheet of a worksheet view where a shape layer places them: a
 * chart as the chart renderer paints it over its area, a picture as the layer draws it, each other shown shape as its area, filled
 * with its fill colour and framed with its line colour, clipped to the area painted. As the print object of the view's drawing it does so on every printed page,
 * within the page's cell area.
 */
public class DrawingPrinter implements PrintObject, PageHandler {

    private final WorkSheet view;

    private PrintPager pager;

    public DrawingPrinter(WorkSheet view) {
        this.view = view;
    }

    /**
     * Draws on the pages of the pager when the sheet has shapes; null otherwise.
     */
    @Override
    public PageHandler createPrintHandler(PrintInfo info, PrinterJob job, PrintPager pager) {
        ShapeGroup shapes = view.getShapeContainer();
        if (shapes == null || shapes.getShapeCount() == 0) {
            return null;
        }
        this.pager = pager;
        return this;
    }

    @Override
    public void onPage(RenderContext graphics, int pageNumber) {
        paintShapes(graphics, pager.getShapeLayer(), view.getShapeContainer(), pager.getDrawingBounds());
    }

    /**
     * Draws the shown shapes of the group that the layer sees, clipped to the area.
     */
    public static void paintShapes(RenderContext context, ShapeLayer layer, ShapeGroup shapes, IntRect area) {
        if (shapes == null) {
            return;
        }
        DoubleRect bounds = new DoubleRect();
        IntRect rect = new IntRect();
        context.setClip(area);
        try {
            for (int i = 0, n = shapes.getShapeCount(); i < n; i++) {
                Shape shape = shapes.getShape(i);
                if (shape.isHidden() || shape.getAnchor() == null || !layer.isShapeVisible(shape.getAnchor(), 0, 0.0)) {
                    continue;
                }
                layer.getShapeBounds(shape.getAnchor(), bounds);
                rect.setFromDoubleRect(bounds);
                if (!rect.intersects(area)) {
                    continue;
                }
                if (shape instanceof TextRun) {
                    paintChart(context, ((TextRun) shape).getChart(), rect);
                    continue;
                }
                byte[] picture = shape instanceof TextShape ? ((TextShape) shape).getImageData() : null;
                if (picture != null) {
                    layer.drawPicture(context, () -> new PictureImage(picture, ImageUtil.detectType(picture, 0)), rect);
                    continue;
                }
                RgbColor fill = shape.getFillColor();
                if (fill != null) {
                    context.setStyleColors(1, fill, fill);
                    context.fillRect(rect.left, rect.top, rect.getWidth(), rect.getHeight());
                }
                RgbColor line = shape.getLineColor();
                if (line != null) {
                    context.setShapeStroke(1, 1, line);
                    context.drawRect(rect.left, rect.top, rect.getWidth(), rect.getHeight());
                }
            }
        } finally {
            context.restoreClip();
        }
    }

    /**
     * Paints the chart, with the data its cells hold now, over the rectangle: it is laid out at the
     * size of the rectangle while it is painted.
     */
    private static void paintChart(RenderContext context, ChartSheet chart, IntRect rect) {
        Dimension size = new Dimension(chart.getSize());
        try {
            chart.setSize(rect.getWidth(), rect.getHeight());
            chart.prepare();
            FormatSettings host = new FormatSettings();
            host.target = context;
            PlotRenderer plot = new PlotRenderer(chart, host);
            plot.setBounds(rect.left, rect.top, rect.getWidth(), rect.getHeight());
            plot.paintChart(context);
        } finally {
            chart.setSize(size.width, size.height);
        }
    }
}
