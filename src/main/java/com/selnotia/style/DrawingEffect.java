/*
 * Abstract contract for a drawing effect that can take on, blend or mix with another effect, be
 * duplicated, scaled or offset, and apply itself to a Point.
 */
package com.selnotia.style;

import com.selnotia.util.AbstractValue;

public abstract class DrawingEffect extends AbstractValue {
    public abstract void assign(DrawingEffect other);

    public abstract void blend(DrawingEffect other);

    public abstract DrawingEffect duplicate();

    public abstract void mix(DrawingEffect other);

    public abstract void scale(double factor);

    public abstract void scaleXY(double scaleX, double scaleY);

    public abstract void scaleTo(double factor, long x, long y);

    public abstract void apply(Point point);

    public abstract void offset(long dx, long dy);
}
