/*
 * Holds a resizable list of CornerRect points for one drawn line and paints them with the line
 * style of its ValidationException. Drawing runs only when a graphics context is given and the
 * validation object reports visible, so setValidation must come first. With a PointQuad enabled,
 * setRect also records points into it and draw paints that polygon; otherwise each corner is drawn
 * with lineToPoint in index order.
 */
package com.selnotia.chart;

import com.selnotia.style.CornerRect;
import com.selnotia.style.PointQuad;
import com.selnotia.style.RenderContext;
import com.selnotia.util.ObjectArray;

public class LineSegment {
    protected ObjectArray points;
    public PlotRenderer plot;
    private ValidationException validation;
    private PointQuad quad;

    public LineSegment(PlotRenderer plot) {
        this(plot, CornerRect.class);
    }

    /**
     * getCorner casts elements to CornerRect, so other point types fail there.
     */
    public LineSegment(PlotRenderer plot, Class pointType) {
        super();
        this.plot = plot;
        points = new ObjectArray(pointType);
    }

    public CornerRect getCorner(int index) {
        return (CornerRect)points.get(index);
    }

    public void paintTo(RenderContext g) {
        PlotRenderer.applyLine(g, validation().getPageSetup());
    }

    public int size() {
        return points.size();
    }

    public void clear() {
        points.clear();
    }

    void draw(RenderContext g) {
        if (g != null && isVisible()) {
            paintTo(g);
            if (hasQuad()) {
                g.drawPolyPoints(quad.xs,
                        quad.ys, quad.count);
            }
            else {
                int n = size();
                for (int i = 0; i < n; i++)
                    g.lineToPoint(getCorner(i));
            }
        }
    }

    ValidationException validation() {
        return validation;
    }

    void setValidation(ValidationException validation) {
        this.validation = validation;
    }

    void setCount(int count) {
        int existing = size();
        if (existing != count) {
            // Slots from the old size up to count get fresh CornerRect objects; shrinking adds
            // none.
            points.reallocate(count, true);
            for (int i = existing; i < count; i++)
                points.putElement(i, new CornerRect());
        }
        // The quad is emptied on every call, even when the count is unchanged, so points must be
        // set again afterwards.
        if (hasQuad()) {
            quad.count = 0;
        }
    }

    boolean isVisible() {
        return validation().isVisible();
    }

    void setRect(int index, int x, int y, int w, int h) {
        getCorner(index).setCorners(x, y, w, h);
        if (hasQuad()) {
            // Index 0 adds both corners and later indexes only the second, so n rects set in order
            // give n + 1 quad points; e.g. three rects give four.
            if (index == 0) {
                quad.addPoint(x, y);
            }
            quad.addPoint(w, h);
        }
    }

    protected void setQuad(boolean on) {
        // Turning it on keeps an existing quad; turning it off discards its points.
        if (on) {
            if (quad == null)
                quad = new PointQuad();
        }
        else {
            quad = null;
        }
    }

    private final boolean hasQuad() {
        return quad != null;
    }
}
