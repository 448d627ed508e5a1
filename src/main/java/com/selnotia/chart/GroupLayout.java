/*
 * A layout node that belongs to a group context, which pairs it with a partner node and a sibling,
 * and derives its positions from the partner's bounds and the context box. Subclasses supply the
 * value-to-pixel mappings (toIndex, toIndexAt, getSlot, getIndexAt, toOffset, getBaseOffset). The
 * methods here turn those indexes into point pairs for edges, spans and label coordinates,
 * swapping x and y when flipped. The boolean overrides are the predicates that
 * LayoutNode.updateFlags caches, and the geometry methods read the cached flipped, reversed and
 * vertical fields, so they depend on that call having run.
 */
package com.selnotia.chart;

import com.selnotia.style.Box;
import com.selnotia.style.CornerRect;
import com.selnotia.style.Point;
import com.selnotia.style.RenderContext;

/**
 * Internal class of a layout node that belongs to a group context
 * and is placed relative to its partner node.
 */

abstract class GroupLayout extends LayoutNode
{
    /**
     * Supplies the plot passed to the base constructor, the box used by adjustPoint, the partner
     * and sibling lookups, and the inside, leading, trailing and multiple tests behind the flag
     * overrides.
     */
    GroupContext context2;

    /**
     * The settings of the chart group whose series are placed against the node, or null.
     */
    ChartSettings layer;
    
    /**
     * The base constructor runs first and calls createBounds, createRenderer and createBorder
     * before context2 is assigned, so none of those overrides may read context2; context2 itself
     * must not be null because its plot is read here.
     */
    GroupLayout(GroupContext context2)
    {
        super(context2.plot);
        this.context2 = context2;
    }

    /**
     * The index changes only for orientation 3 when the node is outside the context; it is then
     * rebased onto the partner's base offset and bounds. Example, not flipped and not reversed:
     * base 100, partner y2 40 and index 30 give 100 - (40 - 30) = 90.
     */
    @Override
    public int adjustIndex(int index)
    {
        switch( getOrientation() )
        {
            case 3 :
                if( !context2.isInside(this) )
                {
                    GroupLayout partner = getPartner();
                    int base = partner.getBaseOffset();

                    // Flipped uses the partner's x bounds and otherwise its y bounds, and reversed
                    // picks which end the distance is measured from.
                    if( flipped )
                    {
                        if( reversed )
                        {
                            index = base - (partner.bounds.x2 - index);
                            break;
                        }
                        index = partner.bounds.x1 + index - base;
                        break;
                    }
                    if( reversed )
                    {
                        index = partner.bounds.y1 + index - base;
                        break;
                    }
                    index = base - (partner.bounds.y2 - index);
                }
                break;
        }
        return index;
    }

    @Override
    public CornerRect createBounds()
    {
        return new CornerRect();
    }

    @Override
    public Border createBorder()
    {
        return new Border(this);
    }

    /**
     * Subclass mappings from a data value or slot to a pixel index; every placement method below
     * gets its coordinates from them.
     */
    abstract int toIndex(double value);

    abstract int getLength();

    abstract int toEdgeIndex(double value);

    abstract int getBaseOffset();

    abstract int toIndexAt(double value, boolean edge);

    abstract int getSlot(int index, int start);

    abstract int getIndexAt(int index, boolean edge);

    abstract int toOffset(double value);

    /**
     * The pixel of the value along the axis; the names below are the ones the series layouts use.
     */
    int toPosition(double value, boolean edge)
    {
        return toIndexAt(value, edge);
    }

    /**
     * toPosition, both toPixel forms with an edge flag, and toPixels all give the result of
     * toIndexAt, so changing that mapping changes each of them.
     */
    int toPixel(double value, boolean edge)
    {
        return toIndexAt(value, edge);
    }

    int toPixels(double value, boolean edge)
    {
        return toIndexAt(value, edge);
    }

    int toPixel(double value)
    {
        return toIndex(value);
    }

    /**
     * The pixel where the band of the category value starts, and the width of that band.
     */
    int getBandStart(double value)
    {
        return toIndexAt(value, true);
    }

    /**
     * Taking the absolute difference keeps the width positive when the mapping runs backwards;
     * edges at 40 for value and 25 for value + 1 give 15.
     */
    int getBandWidth(double value)
    {
        return Math.abs(toIndexAt(value + 1, true) - toIndexAt(value, true));
    }

    /**
     * The edge flag is ignored; toOffset gives the position at which the line crosses the
     * partner's bounds.
     */
    @Override
    public void placeDouble(Point point1, Point point2, double start, boolean edge)
    {
        setEdge(point1, point2, toOffset(start));
    }

    @Override
    public void placeInt(Point point1, Point point2, int position, boolean start, boolean edge)
    {
        setEdge(point1, point2, getIndexAt(position, edge));
    }

    /**
     * The line spans the partner's full bounds on one axis: horizontal at y = index from x1 to x2
     * when flipped, vertical at x = index from y1 to y2 otherwise.
     */
    private void setEdge(Point point1, Point point2, int index)
    {
        CornerRect rect = getPartnerBounds();

        if( flipped )
        {
            point1.x = rect.x1;
            point2.x = rect.x2;
            point1.y = point2.y = index;
        }
        else
        {
            point1.x = point2.x = index;
            point1.y = rect.y1;
            point2.y = rect.y2;
        }
    }

    /**
     * Only the axis coordinate comes from getSlot; the other coordinate comes from the context box
     * for orientations 1 and 2, from this node's own bounds for 3, and is left as passed in for
     * any other orientation.
     */
    @Override
    public void placeCoords(Point point, int start, int span)
    {
        int index = getSlot(start, span);

        if( flipped )
        {
            point.y = index;
        }
        else
        {
            point.x = index;
        }

        switch( getOrientation() )
        {
            case 1:
            case 2:
                adjustPoint(point);
                break;

            case 3:
                if( flipped )
                {
                    point.x = bounds.x1;
                }
                else
                {
                    point.y = bounds.y1;
                }
                break;
        }
    }
  
    /**
     * Moves the cross-axis coordinate onto a side of the context box chosen by vertical: right
     * edge or originX when flipped, originY or bottom edge otherwise.
     */
    @Override
    public void adjustPoint(Point point)
    {
        Box box = context2.box;
        
        if( flipped )
        {
            point.x = vertical ? box.getRight() : box.originX;
        }
        else
        {
            point.y = vertical ? box.originY : box.getBottom();
        }
    }

    /**
     * point1 gets the edge index on the axis and this node's bounds start on the other coordinate;
     * placeSpanBase then widens the span by span pixels according to style and sets point2.
     */
    @Override
    public void placeSpan(Point point1, Point point2, 
                          int start, int span, short style, boolean edge)
    {
        int ending = getIndexAt(start, edge);

        if( flipped )
        {
            point1.x = bounds.x1;
            point1.y = ending;
        }
        else
        {
            point1.x = ending;
            point1.y = bounds.y1;
        }

        placeSpanBase(point1, point2, start, span, style);
    }

    /**
     * The border's frame depth pushes the result outward past the context edge that reversed
     * selects, and the other coordinate is the middle of this node's span; bounds.x1 50 with a
     * span of 20 gives 60.
     */
    @Override
    public void sizeOf(RenderContext context, Point size)
    {
        int depth = border.measureFrame(context);

        if( flipped )
        {
            size.x = reversed ? context2.getRight() + depth : 
                                context2.originX - depth;
            size.y = bounds.y1 + getSpan() / 2;
        }
        else
        {
            size.x = bounds.x1 + getSpan() / 2;
            size.y = reversed ? context2.originY - depth :
                                context2.getBottom() + depth;
        }
    }

    @Override
    public boolean hasSeries()
    {
        return sheet.isSelectedFlag();
    }

    @Override
    public boolean isEdge()
    {
        return context2.isLeading(this);
    }

    @Override
    public boolean isOuter()
    {
        return context2.isTrailing(this);
    }

    @Override
    public boolean hasData()
    {
        return sheet.isReady();
    }

    /**
     * Inside the context the node has size only when it and the sibling differ in isEdge; outside
     * it always has size.
     */
    @Override
    public boolean hasSize()
    {
        return context2.isInside(this) ? 
            isEdge() != context2.sibling.isEdge() : true;
    }

    @Override
    public boolean isSelectable()
    {
        return context2.isInside(this) ? 
            isOuter() != context2.sibling.isOuter() : true;
    }

    /**
     * The answer varies only in a multiple context whose spec count is above 1: the first index
     * gives reversed, the last gives !reversed, and a middle one gives false; count 3 with index 1
     * gives false.
     */
    @Override
    public boolean isEdgeItem()
    {
        if(context2.isMultiple(this))
        {
            int limit = getCellSpec().getCount();

            if( limit > 1 )
            {
                int index = context2.getIndex();

                if( index == 0 )
                {
                    return reversed;
                }
                else if( index == limit - 1 )
                {
                    return !reversed;
                }
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean isOwnerEnabled()
    {
        return owner.isPlotted();
    }

    @Override
    public boolean isOwnerActive()
    {
        return owner.isPlotted();
    }

    /**
     * By precedence this is (flag && multiple) ? partner check : flag, so the partner owner's
     * isVisibleActive decides only when the owner is available and the context is multiple.
     */
    @Override
    public boolean isAutoSpan()
    {
        boolean flag = owner.isAvailable();
        return flag && context2.isMultiple(this) ? getPartner().owner.isVisibleActive() : flag;
    }

    /**
     * The label group that keeps the series placed against the node.
     */
    AbstractLabelGroup getSheetModel()
    {
        return context.getAxisLayout();
    }

    FormatToken getCellSpec()
    {
        return context2.getSpec();
    }

    private GroupLayout getPartner()
    {
        return context2.getPartner(this);
    }

    private CornerRect getPartnerBounds()
    {
        return getPartner().bounds;
    }

} // abstract class GroupLayout
//end of GroupLayout.java
