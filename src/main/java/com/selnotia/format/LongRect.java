package com.selnotia.format;

import com.selnotia.util.Const;
import com.selnotia.util.Mutable;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.SortableBase;

/**
 * Rectangle with long coordinates.
 */
public class LongRect extends SortableBase{
    /** Left boundary of the rectangle. */
    public long left;
    /** Top boundary of the rectangle. */
    public long top;
    /** Right boundary of the rectangle. */
    public long right;
    /** Bottom boundary of the rectangle. */
    public long bottom;

    public LongRect() {
    }
    public Mutable newInstance(CopyInfo ctx) {
        return new LongRect();
    }
    /** returns true if this rectangle completely contains another. */
    public boolean contains(LongRect other) {
        // Edges are inclusive, so a rectangle contains itself.
        return other.left >= left && other.right <= right && other.top >= top &&
                other.bottom <= bottom;
    }

    /** Copies data. */ 
    public void copy(Const other, CopyInfo ctx) {
        copyFrom((LongRect) other);
    }

    /** Copies data. */ 
    public void copyFrom(LongRect other) {
        left = other.left;
        top = other.top;
        right = other.right;
        bottom = other.bottom;
    }
    /** Returns Height. */ 
    public long getHeight() {
        return bottom - top;
    }
    /** Returns Width. */ 
    public long getWidth() {
        return right - left;
    }

    /** Checks if empty. */ 
    public boolean isEmpty() {
        // Bounds are half-open, so left == right already counts as empty, as does an inverted
        // rectangle.
        return left >= right || top >= bottom;
    }
    /** sets the bounds. */ 
    public void setBounds(long LLeft, long LTop, long LRight, long LBottom) {
        left = LLeft;
        top = LTop;
        right = LRight;
        bottom = LBottom;
    }

    /** Sets from the specified area */ 
    public void setFromArea(Bounds area) {
        // The area's x is added as the width and its w as the height. For example, u=2, v=3, x=4,
        // w=5 gives left 2, top 3, right 6, bottom 8.
        left = area.u;
        top = area.v;
        right = left + area.x;
        bottom = top + area.w;
    }

    public String toString() {
        return super.toString();
    }

    /** Grows this rectangle to include another. */
    public void union(LongRect other) {
        union(other.left, other.top, other.right, other.bottom);
    }

    /** Grows this rectangle to include the given bounds. */
    public void union(long LLeft, long LTop, long LRight, long LBottom) {
        // An empty rectangle is not skipped. For example, an all-zero rectangle united with
        // (5,5,10,10) becomes (0,0,10,10).
        if (LLeft < left)
            left = LLeft;
        if (LRight > right)
            right = LRight;
        if (LTop < top)
            top = LTop;
        if (LBottom > bottom)
            bottom = LBottom;
    }

    /** Returns the area of this rectangle */
    public long getArea() {
        // isEmpty is not checked here. An inverted rectangle has a negative width or height, so
        // the product can be negative, or positive when both are inverted.
        return getHeight() * getWidth();
    }

    /** Determines whether the rectangle intersects another. */
    public boolean intersects(LongRect other) {
        // The comparisons are strict, so rectangles that only share an edge do not intersect. For
        // example, right=5 and other.left=5 gives false.
        return other.left < right && other.top < bottom &&
                other.right > left && other.bottom > top;
    }

}
