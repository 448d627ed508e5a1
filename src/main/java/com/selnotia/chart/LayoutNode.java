/*
 * Base of the layout nodes that place and paint a chart's label items, its row lines and four
 * groups of line segments. setOwner binds the chart and its body sheet and builds the rows, and
 * updateFlags caches the subclass predicates into the public booleans that most later methods
 * read, so it has to run before measuring or painting. Subclasses provide the geometry through
 * placeDouble, placeInt, placeCoords and placeSpan, which paintDecorations uses to set the corners
 * of rows and segments. The renderer's render call lays out the cells and then sizes the segment
 * groups through updateSpacing, which paintDecorations relies on.
 */
package com.selnotia.chart;

import com.selnotia.style.Box;
import com.selnotia.style.CornerRect;
import com.selnotia.style.IntRect;
import com.selnotia.style.Point;
import com.selnotia.style.RenderContext;
import com.selnotia.util.ObjectArray;

/**
 * Internal class of layout-related.
 *
 */

abstract public class LayoutNode
{
    /**
     * Set by setOwner; getOrientation, getFont, the label visibility test and the segment
     * placement all read it, so setOwner must run before them.
     */
    public Chart owner;
    public AbstractCell sheet;
    public PlotRenderer context;
    public LayoutRenderer renderer;
    public Border border;
    public CornerRect bounds;
    /**
     * These booleans are cached copies of the predicates refreshed only by updateFlags, for
     * example visible from isAutoSpan and flipped from isOwnerEnabled; until that call they hold
     * false.
     */
    public boolean visible;
    public boolean hasChildren;
    public boolean hasHeader;
    public boolean reversed;
    public boolean vertical;
    public boolean hasContent;
    public boolean hasFooter;
    public boolean flipped;
    public boolean horizontal;
    public boolean hasBorder;

    /**
     * Row recorded per column by the label cells; layoutCells allocates it sized to the column
     * count only when there is more than one cell and sets it to null otherwise.
     */
    int[] cellIndexes;

    /**
     * Segment groups whose counts come from updateSpacing and whose corners come from
     * paintLeftAndRight and paintTopAndBottom; getRightCount reads headerSpacing and getTopCount
     * reads rightSpacing.
     */
    private LineSegment headerSpacing;
    private LineSegment footerSpacing;
    private LineSegment leftSpacing;
    private LineSegment rightSpacing;
    private ObjectArray cellList;
    /**
     * Stays null until initCells finds points, and getRowCount treats null as zero rows.
     */
    private ObjectArray rowList;

    /**
     * The abstract create methods are called here, before any subclass constructor body runs, so
     * their overrides cannot rely on subclass fields.
     */
    public LayoutNode(PlotRenderer context)
    {
        this.context = context;
        cellList = new ObjectArray(LabelItemLayout.class);
        bounds = createBounds();
        renderer = createRenderer();
        border = createBorder();
        headerSpacing = new LineSegment(this.context);
        footerSpacing = new LineSegment(this.context);
        leftSpacing = new LineSegment(this.context);
        rightSpacing = new LineSegment(this.context);
    }

    abstract public boolean isEnabled(short code);
    abstract public LayoutRenderer createRenderer();
    abstract public Border createBorder();
    abstract public CornerRect createBounds();

    abstract public void placeDouble(Point point1, Point point2, double start, boolean axis);

    abstract public void placeInt(Point point1, Point point2, int position, boolean start, boolean axis);

    abstract public void placeCoords(Point point, int start, int slot);

    abstract public void placeSpan(Point point1, Point point2, int start, int span, short style, boolean axis);

    abstract public void sizeOf(RenderContext context, Point point);

    abstract public boolean hasData();

    abstract public boolean isEdge();

    abstract public boolean hasSeries();

    abstract public boolean isOuter();

    abstract public boolean isEdgeItem();

    abstract public boolean isOwnerEnabled();

    abstract public boolean isOwnerActive();

    abstract public boolean isAutoSpan();

    public int adjustIndex(int index)
    {
        return index;
    }

    /**
     * When cells are shown each one adjusts the box, last to first, and then the border fits the
     * box whenever one exists.
     */
    public void paintBackground(Box box)
    {
        if( visible && hasContent )
        {
            int limit = getCellCount();
            while( limit-- > 0 )
            {
                getCell(limit).adjustBounds(box);
            }
        }

        if( hasRenderer() )
        {
            border.fitBox(box);
        }
    }

    /**
     * Only a visible node with children draws; the bounds line is drawn with the owner's page
     * setup before the footer and header segments.
     */
    public void layoutContent(RenderContext context)
    {
        if( context != null && visible && hasChildren )
        {
            PlotRenderer.applyLine(context, owner.getPageSetup());
            context.lineToPoint(bounds);
            footerSpacing.draw(context);
            headerSpacing.draw(context);
        }
    }

    /**
     * Paints just the rows whose spec dirty flag equals using, so one call with true and one with
     * false together paint each row once.
     */
    public void paintRows(RenderContext context, boolean using)
    {
        int limit = getRowCount();
        for(int x = 0; x < limit; x++)
        {
            LineLayout item = getRow(x);
            if( using == item.spec.isDirty() )
            {
                item.paint(context);
            }
        }
    }

    public void paintCells(RenderContext context)
    {
        if( hasChildren )
        {
            rightSpacing.draw(context);
            leftSpacing.draw(context);
        }
    }

    /**
     * Cell items are painted only when visible, hasContent and hasFooter all hold, while the
     * border box is drawn whenever a border exists.
     */
    public void paintAll(RenderContext context)
    {
        if( visible && hasContent && hasFooter )
        {
            int limit = getCellCount();
            for(int x = 0; x < limit; x++)
            {
                getCell(x).paintItem(context);
            }
        }
        if( hasRenderer() )
        {
            border.drawBox(context);
        }
    }

    public LabelItemLayout getCell(int index)
    {
        return( LabelItemLayout )cellList.getOrNull(index);
    }
    
    public boolean isSpecial()
    {
        return false;
    }

    public boolean hasSize()
    {
        return true;
    }

    public boolean hasLines()
    {
        return getOrientation() != 0;
    }

    public boolean hasMultipleCells()
    {
        return getCellCount() > 1;
    }

    public boolean isSelectable()
    {
        return true;
    }

    /**
     * The primary markers decide when start is true and the secondary markers otherwise, and the
     * node must also be visible.
     */
    public boolean isLabelVisible(boolean start)
    {
        BorderStyle span = start ? owner.getPrimaryMarkers() : owner.getSecondaryMarkers();
        return visible && span.isApplied();
    }

    public int getCellCount()
    {
        return cellList.size();
    }

    LineLayout getRow(int index)
    {
        return( LineLayout )rowList.getOrNull(index);
    }

    int getRowCount()
    {
        return( rowList == null ) ? 0 : rowList.size();
    }

    public int getContentSize()
    {
        return getFont().getMetrics().height;
    }

    /**
     * Padding is 65 percent of the content height for horizontal nodes and 80 percent otherwise,
     * in integer arithmetic before device conversion; height 20 gives 13 or 16.
     */
    public int getPadding(RenderContext context)
    {
      int finalSize = getContentSize();

      finalSize = horizontal ? finalSize * 65 / 100 :
                               finalSize * 80 / 100;

      return context.toDeviceY(finalSize);  
    } 

    /**
     * Only widens rect, because every side goes through Math.max. Horizontal nodes sum each cell's
     * width plus padding and each cell's height; two cells of width 30 and 40 with padding 13 give
     * x = 96, which goes through adjustIndex to the right or left side as vertical selects, while
     * the height sum goes through computeOffset to both top and bottom.
     */
    public void measureSize(RenderContext context, IntRect rect)
    {
        if( visible && hasContent )
        {
            int end;
            int start;
            int adjust = getPadding(context);

            if( horizontal )
            {
                int x = 0;
                int y = 0;
                int limit = getCellCount();

                while( limit-- > 0 )
                {
                    LabelItemLayout cell = getCell(limit);
                    Point point = cell.point;
                    x += point.x + adjust;
                    y += point.y;
                }

                end = adjustIndex(x);
                start = renderer.computeOffset(y);

                if( vertical )
                {
                    rect.right = Math.max(rect.right, end);
                }
                else
                {
                    rect.left = Math.max(rect.left, end);
                }
                rect.top = Math.max(rect.top, start);
                rect.bottom = Math.max(rect.bottom, start);
            }
            else
            {
                int x = 0;
                int y = 0;
                int limit = getCellCount();

                while( limit-- > 0 )
                {
                    LabelItemLayout cell = getCell(limit);
                    Point point = cell.point;
                    x += point.x;
                    y += point.y + adjust;
                }

                end = renderer.halfValue(x);
                start = adjustIndex(y);

                if( vertical )
                {
                    rect.top = Math.max(rect.top, start);
                }
                else
                {
                    rect.bottom = Math.max(rect.bottom, start);
                }
                rect.left = Math.max(rect.left, end);
                rect.right = Math.max(rect.right, end);
            }
        }
    }

    /**
     * Comes from the owner's primary markers; 0 makes hasLines false, and values 1 to 3 select the
     * placement branches.
     */
    public short getOrientation()
    {
        return owner.getPrimaryMarkers().getState();
    }

    public void adjustPoint(Point point)
    {
    }

    public LayoutState getFont()
    {
        return owner.getAxis();
    }

    /**
     * Horizontal nodes measure their span across y and the others across x.
     */
    public int getSpan()
    {
        return horizontal ? bounds.y2 - bounds.y1 : bounds.x2 - bounds.x1;
    }

    public LabelItemLayout getFirstCell()
    {
        return getCell(0);
    }

    public int getLeftCount()
    {
        return leftSpacing.size();
    }

    public CornerRect getLeftItem(int index)
    {
        return leftSpacing.getCorner(index);
    }

    public int getRightCount()
    {
        return headerSpacing.size();
    }

    public CornerRect getRightItem(int index)
    {
        return headerSpacing.getCorner(index);
    }

    public int getTopCount()
    {
        return rightSpacing.size();
    }

    public CornerRect getTopItem(int index)
    {
        return rightSpacing.getCorner(index);
    }

    public int getBottomCount()
    {
        return footerSpacing.size();
    }

    public CornerRect getBottomItem(int index)
    {
        return footerSpacing.getCorner(index);
    }

    /**
     * A subclass returning 2 makes each row and each left or top position get a second segment
     * placed at the other edge, and updateSpacing doubles the left and top segment counts to hold
     * them.
     */
    public int getStep()
    {
        return 1;
    }

    /**
     * Widens the span between the two points by the given delta according
     * to the style, then lets the matching cell align the span.
     */
    public void placeSpanBase(Point point1, Point point2, int position, int delta, short style)
    {
        int x = point1.x;
        int y = point1.y;
        int maxX = x;
        int minX = x;
        int maxY = y;
        int minY = y;

        // Styles 1 and 2 widen one side, with reversed choosing which side, style 3 widens both,
        // and other styles leave a zero-length span; horizontal with style 3, x 50 and delta 5
        // gives x from 45 to 55.
        if( horizontal )
        {
            switch( style )
            {
                case 1:
                    if( reversed )
                    {
                        minX -= delta;
                        break;
                    }
                    maxX += delta;
                    break;

                case 2:
                    if( reversed )
                    {
                        maxX += delta;
                        break;
                    }
                    minX -= delta;
                    break;

                case 3:
                    minX -= delta;
                    maxX += delta;
                    break;
            }
        }
        else
        {
            switch( style )
            {
                case 1:
                    if( reversed )
                    {
                        maxY += delta;
                        break;
                    }
                    minY -= delta;
                    break;

                case 2:
                    if( reversed )
                    {
                        minY -= delta;
                        break;
                    }
                    maxY += delta;
                    break;

                case 3:
                    minY -= delta;
                    maxY += delta;
                    break;
            }
        }

        point1.setXY(minX, minY);
        point2.setXY(maxX, maxY);

        // With several cells, cellIndexes picks the cell that aligns the span; position 0 or a
        // position past the array uses the last cell.
        if( visible && hasContent && hasMultipleCells() )
        {
            int cellIndex;

            if( position != 0 && position < cellIndexes.length )
            {
                cellIndex = cellIndexes[position];
            }
            else
            {
                cellIndex = getCellCount() - 1;
            }

            LabelItemLayout cell = getCell(cellIndex);

            switch( getOrientation() )
            {
                case 1:
                case 2:
                    adjustPoint(point1);
                    adjustPoint(point2);
                    cell.alignSpan(point1, point2, point1.x, point1.y, vertical);
                    break;

                // Orientation 3 aligns against the point before it was widened and passes reversed
                // instead of vertical.
                case 3:
                    cell.alignSpan(point1, point2, x, y, reversed);
                    break;
            }
        }
    }

    /**
     * Primary padding is 30 percent of the content height and secondary padding 20 percent; height
     * 20 gives 6 or 4.
     */
    public int getPaddingFor(RenderContext context, boolean primary)
    {
        int finalSize = getContentSize();
        return context.toDeviceY(primary ? finalSize * 30 / 100 : finalSize * 20 / 100);
    }

    /**
     * Caches the layout flags from the current state.
     */
    public void updateFlags()
    {
        // Every flag is overwritten on each call, and the geometry and paint methods read these
        // fields instead of calling the predicates again.
        visible = isAutoSpan();
        hasChildren = isSelectable();
        hasContent = hasLines();
        hasHeader = hasData();
        flipped = isOwnerEnabled();
        horizontal = isOwnerActive();
        reversed = isOuter();
        vertical = isEdge();
        hasFooter = hasSize();
        hasBorder = hasSeries();
    }

    public void paintFrame(RenderContext context)
    {
        // renderer.render lays out cells and ends with updateSpacing, so the segment counts used
        // by paintDecorations come from this call.
        this.context.drawCellAt(context, getFont());
        renderer.render(context);
    }

    public void paintDecorations(RenderContext context)
    {
        paintRowLabels(context);
        paintLeftAndRight(context);
        paintTopAndBottom(context);
        paintCellsWith(context, false);
        if( hasRenderer() )
        {
            border.drawOuter(context);
        }
    }

    /**
     * Left segments are placed with placeInt at the start edge, and with step 2 a second set at
     * the end edge goes into slots leftLimit + x; with 6 left segments and step 2 that is slots 0
     * to 2 and 3 to 5. Header segments use placeSpan with the primary pattern and padding. The
     * loop runs to the larger of the two counts.
     */
    private void paintLeftAndRight(RenderContext context)
    {
        int step = getStep();
        int leftLimit = getLeftCount() / step;
        int rightLimit = getRightCount();
        boolean hasLeft = leftLimit > 0;
        boolean hasRight = rightLimit > 0;
        boolean placeEnds = step == 2;

        if( hasLeft || hasRight )
        {
            BorderStyle span = owner.getPrimaryMarkers();
            Point point1 = this.context.borrowPoint();
            Point point2 = this.context.borrowPoint();
            int delta = getPaddingFor(context, true);
            short style = span.getPattern();
            int count = Math.max(leftLimit, rightLimit);
            int pos;

            for(int x = 0; x < count; x++)
            {
                pos = sheet.getIndexOf(x, true);

                if( hasLeft )
                {
                    placeInt(point1, point2, pos, true, true);
                    getLeftItem(x).setCorners(point1, point2);
                    if( placeEnds )
                    {
                        placeInt(point1, point2, pos, false, true);
                        getLeftItem(leftLimit + x).setCorners(point1, point2);
                    }
                }
                if( hasRight )
                {
                    placeSpan(point1, point2, pos, delta, style, true);
                    getRightItem(x).setCorners(point1, point2);
                }
            }
            // Releases the two points borrowed above.
            this.context.releasePoints(2);
        }
    }

    /**
     * Mirrors paintLeftAndRight for the secondary markers, filling the top group with placeInt and
     * the bottom group with placeSpan using the 20 percent padding.
     */
    private void paintTopAndBottom(RenderContext context)
    {
        int step = getStep();
        int topLimit = getTopCount() / step;
        int bottomLimit = getBottomCount();
        boolean hasTop = topLimit > 0;
        boolean hasBottom = bottomLimit > 0;
        boolean placeEnds = step == 2;

        if( hasBottom || hasTop )
        {
            BorderStyle span = owner.getSecondaryMarkers();
            Point point1 = this.context.borrowPoint();
            Point point2 = this.context.borrowPoint();
            int delta = getPaddingFor(context, false);
            short style = span.getPattern();
            int count = Math.max(topLimit, bottomLimit);
            int pos;

            for(int x = 0; x < count; x++)
            {
                pos = sheet.getIndexOf(x, false);

                if( hasTop )
                {
                    placeInt(point1, point2, pos, true, false);
                    getTopItem(x).setCorners(point1, point2);
                    if( placeEnds )
                    {
                        placeInt(point1, point2, pos, false, false);
                        getTopItem(topLimit + x).setCorners(point1, point2);
                    }
                }

                if( hasBottom )
                {
                    placeSpan(point1, point2, pos, delta, style, false);
                    getBottomItem(x).setCorners(point1, point2);
                }
            }
            this.context.releasePoints(2);
        }
    }

    /**
     * The flag is passed to each cell's paint; renderLayout passes true and paintDecorations
     * passes false.
     */
    public void paintCellsWith(RenderContext context, boolean flag)
    {
        if( visible && hasContent )
        {
            this.context.drawCellAt(context, getFont());
            int limit = getCellCount();
            for(int x = 0; x < limit; x++)
            {
                getCell(x).paintItemWith(context, flag);
            }
        }
    }

    /**
     * sheet keeps the body returned by this call, and the left and right groups validate against
     * the owner's primary and secondary formats while the header and footer validate against the
     * owner itself.
     */
    public void setOwner(Chart owner)
    {
        this.owner = owner;
        sheet = owner.getBody();
        leftSpacing.setValidation(this.owner.getPrimaryFormat());
        headerSpacing.setValidation(this.owner);
        rightSpacing.setValidation(this.owner.getSecondaryFormat());
        footerSpacing.setValidation(this.owner);
        initCells();
    }

    /**
     * Resizes rowList to the owner's point count, creating rows only for the new slots, then
     * rebinds each row to its point; with zero points the list is cleared and dropped. Three rows
     * and five points reallocates to five and adds rows 3 and 4.
     */
    void initCells()
    {
        int limit = owner.getPointCount();

        if( limit > 0 )
        {
            if( rowList == null )
            {
                rowList = new ObjectArray(LineLayout.class);
            }

            int size = getRowCount();

            if( size != limit )
            {
                rowList.reallocate(limit, true);
                for(int x = size; x < limit; x++)
                {
                    rowList.putElement(x, new LineLayout(this));
                }
            }

            for(int x = 0; x < limit; x++)
            {
                getRow(x).setSpec(owner.getPoint(x));
            }
        }
        else if( rowList != null )
        {
            rowList.clear();
            rowList = null;
        }
    }

    /**
     * Each group is sized from the sheet's count for its side, and a hidden format or label set
     * gives it zero segments.
     */
    void updateSpacing()
    {
        int primary = sheet.getCountFor(true);
        int secondary = sheet.getCountFor(false);
        int step = getStep();

        leftSpacing.setCount(owner.getPrimaryFormat().isVisible() ? primary * step : 0);
        headerSpacing.setCount(isLabelVisible(true) ? primary : 0);
        rightSpacing.setCount(owner.getSecondaryFormat().isVisible() ? secondary * step : 0);
        footerSpacing.setCount(isLabelVisible(false) ? secondary : 0);
    }

    void layoutCells()
    {
        int cellCount = sheet.getSize();

        // A hidden or contentless node gets zero columns, so a multi-cell node then has a
        // zero-length cellIndexes.
        int columns = visible && hasContent ? sheet.getColumnCount() : 0;

        ensureCells(cellCount);

        boolean flag = hasMultipleCells();

        if( flag )
        {
            if( cellIndexes == null || cellIndexes.length != columns )
            {
                cellIndexes = new int[columns];
            }
        }
        else
        {
            cellIndexes = null;
        }

        for(int x = 0; x < cellCount; x++)
        {
            getCell(x).setRange(x, columns);
        }

        // Only cells from index 1 on measure their items; cell 0 gets its range but is not
        // measured here.
        if( flag )
        {
            for(int x = 1; x < cellCount; x++)
            {
                getCell(x).measureItems();
            }
        }
    }

    /**
     * Keeps existing items and creates new ones only for slots past the old count.
     */
    void ensureCells(int cellCount)
    {
        int limit = getCellCount();
        if( limit != cellCount )
        {
            cellList.reallocate(cellCount, true);
            for(int x = limit; x < cellCount; x++)
            {
                cellList.putElement(x, new LabelItemLayout(this));
            }
        }
    }

    boolean isAllowed()
    {
        return true;
    }

    /**
     * Each row is given step corners at its spec value: corner 0 placed with the edge flag true
     * and, when step is 2, corner 1 with it false.
     */
    private void paintRowLabels(RenderContext context)
    {
        int count = getRowCount();

        if( count > 0 )
        {
            int step = getStep();
            boolean placeEnds = step == 2;
            Point point1 = this.context.borrowPoint();
            Point point2 = this.context.borrowPoint();

            for(int x = 0; x < count; x++)
            {
                LineLayout row = getRow(x);
                row.setCount(step);

                double value = row.spec.getValue();

                placeDouble(point1, point2, value, true);
                row.getCorner(0).setCorners(point1, point2);
                if( placeEnds )
                {
                    placeDouble(point1, point2, value, false);
                    row.getCorner(1).setCorners(point1, point2);
                }
            }
            this.context.releasePoints(2);
        }
    }

    private boolean hasRenderer()
    {
        return border != null;
    }

} // abstract class LayoutNode
//end of LayoutNode.java
