package com.selnotia.spreadsheet;

import com.selnotia.PictureImage;
import com.selnotia.chart.ChartSheet;
import com.selnotia.chart.FormatSettings;
import com.selnotia.chart.PlotRenderer;
import com.selnotia.drawing.PropertyReader;
import com.selnotia.drawing.RefUtil;
import com.selnotia.drawing.Shape;
import com.selnotia.drawing.ShapeGroup;
import com.selnotia.drawing.ShapeType;
import com.selnotia.drawing.TextShape;
import com.selnotia.image.ImageUtil;
import com.selnotia.print.PageHandler;
import com.selnotia.style.DoubleRect;
import com.selnotia.style.IndexedPalette;
import com.selnotia.style.IntRect;
import com.selnotia.style.RenderContext;
import com.selnotia.style.RgbColor;

import java.awt.Dimension;
import java.awt.print.PrinterJob;

/**
 * Draws the shapes of the active sheet of a worksheet view where a shape layer places them: a
 * chart as the chart renderer paints it over its area, a picture as the layer draws it, each other shown shape as its area, an
 * ellipse or a rectangle, filled with its fill colour and framed with its line colour, and the text of its text frame laid out in it (a comment's text aside), clipped to the area painted. As the print object of the view's drawing it does so on every printed page,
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
    public static void paintShapes(RenderContext context, SheetPainter layer, ShapeGroup shapes, IntRect area) {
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
                boolean oval = shape.getFormat().getPresetStyle() == 1;
                RgbColor fill = getFill(shape);
                if (fill != null) {
                    context.setStyleColors(1, fill, fill);
                    if (oval) {
                        context.drawLine(rect.left, rect.top, rect.getWidth(), rect.getHeight());
                    } else {
                        context.fillRect(rect.left, rect.top, rect.getWidth(), rect.getHeight());
                    }
                }
                RgbColor line = shape.getFormat().isLineVisible() ? shape.getLineColor() : null;
                if (line != null) {
                    context.setShapeStroke(1, 1, line);
                    if (oval) {
                        context.drawSegment(rect.left, rect.top, rect.getWidth(), rect.getHeight());
                    } else {
                        context.drawRect(rect.left, rect.top, rect.getWidth(), rect.getHeight());
                    }
                }
                if (shape.kind != ShapeType.COMMENT && shape.hasTextFormat()) {
                    context.applyStyleCached(SheetImpl.fromRef(shape.container.getSheet()).workbook.getFontDefault(), layer.zoomPercent, layer.scaledHeight);
                    context.drawWrappedText(shape.textFrame.getBody(), rect, 0);
                }
            }
        } finally {
            context.restoreClip();
        }
    }

    /**
     * The fill of a shape: the colour of its fill properties (443 filled, 385 the colour), as its
     * format's fill puts them there; else the fill colour a file gave it, unless hidden; else none.
     */
    public static RgbColor getFill(Shape shape) {
        PropertyReader properties = shape.getPropertyReader();
        if (properties.getBoolean((short) 443)) {
            IndexedPalette palette = SheetImpl.fromRef(shape.container.getSheet()).workbook.getPalette();
            return new RgbColor(RefUtil.lookupCell(palette, properties.getInt((short) 385), 0xFFFFFF));
        }
        return shape.getFormat().isFillVisible() ? shape.getFillColor() : null;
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
