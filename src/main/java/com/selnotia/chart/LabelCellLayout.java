/*
 * Holds the text and placement of one label cell of a LabelItemLayout, with the text read from the
 * owning node's sheet. measureAt loads the label for a row and column and records in the node's
 * cellIndexes which row last gave that column text. advanceCount then extends the cell over
 * following columns whose recorded row is lower than a given row, and layoutPosition and
 * updateBounds use that count as the span. expandBounds measures the label through the clip
 * renderer and grows the item's shared point to the largest width and height.
 */
package com.selnotia.chart;

import com.selnotia.style.IntRect;
import com.selnotia.style.Point;
import com.selnotia.style.RenderContext;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.TextRunBuilder;

/**
 * Item layout information.
 *
 * This is used to hold the label and placement of one cell
 * of an item layout.
 */

public class LabelCellLayout extends FrozenSheet
{
    /**
     * Null when the cell text is empty, in which case paintLabel draws nothing and advanceCount
     * does not extend the cell.
     */
    TextBuffer label;
    /**
     * The column of this cell, set by measureAt; it also indexes cellIndexes and gives the sheet's
     * cell span.
     */
    private int index;
    private LabelItemLayout node;
    /**
     * Number of columns the cell covers; measureAt resets it to 1 and advanceCount grows it.
     */
    private int count;

    LabelCellLayout(LabelItemLayout node)
    {
        this.node = node;
    }

    void paintLabel(RenderContext context, ClipRenderer clip)
    {
        if( label != null )
        {
            context.drawTextLayout(label, new IntRect(this), clip.getShape());
        }
    }

    /**
     * The index parameter is the row and column becomes this.index; the plot renderer's shared
     * text buffer is filled and label keeps its own TextBuffer set from it.
     */
    void measureAt(int index, int column)
    {
        this.index = column;
        LayoutNode group = getNode();

        TextRunBuilder text = group.context.getTextBuffer();

        group.sheet.getCellText(index, this.index, text);

        if( text.length > 0 )
        {
            if( label == null )
            {
                label = new TextBuffer();
            }
            label.set(text);
        }
        else
        {
            label = null;
        }

        // Row 0 resets the column's entry to 0; later rows overwrite it only when they produced
        // text, so an empty cell leaves the earlier row recorded.
        int[] list = group.cellIndexes;
        if( list != null )
        {
            if( index == 0 )
            {
                list[this.index] = 0;
            }
            else if( label != null )
            {
                list[this.index] = index;
            }
        }
        count = 1;
    }

    private final LayoutNode getNode()
    {
        return node.layout;
    }

    /**
     * Counts following columns whose recorded row is below row, stopping at the first that is not;
     * cellIndexes {0, 2, 1, 3} with index 1 and row 3 checks column 2 (1 < 3, count becomes 2)
     * then column 3 (3 is not below 3, stop). Requires cellIndexes to be non-null when label is
     * set.
     */
    void advanceCount(int row)
    {
        if( label != null )
        {
            int[] list = getNode().cellIndexes;
            int size = list.length;
            for(int x = index + 1; x < size; x++)
            {
                if( list[x] < row )
                {
                    count++;
                }
                else
                {
                    return;
                }
            }
        }
    }

    /**
     * The borrowed point is released as soon as its coordinates are read. Horizontal nodes shift x
     * by the item's spacing, right of the point or left by spacing plus width as vertical selects,
     * and derive y from the height; otherwise x is derived from the width and y is shifted below
     * the point or above by spacing plus height.
     */
    void layoutPosition(RenderContext context)
    {
        LayoutNode group = getNode();
        Point point = group.context.borrowPoint();
        int slot = group.sheet.getCellSpan(index);
        int adjust = node.spacing;

        group.placeCoords(point, slot, count);

        int x = point.x;
        int y = point.y;
        group.context.releasePoints(1);

        if( group.horizontal )
        {
            x = group.vertical ? x + adjust : x - adjust - width;
            y = context.subHalfExtentCopy(y, height, false);
        }
        else
        {
            x = context.subHalfExtent(x, width, false);
            y = group.vertical ? y - adjust - height : y + adjust;
        }
        setOrigin(x, y);
    }

    void updateBounds()
    {
        LayoutNode group = getNode();
        int slot = group.sheet.getCellSpan(index);
        group.renderer.renderArea(this, slot, count);
    }

    /**
     * node.point ends up holding the widest and tallest cell of the item, which
     * LayoutNode.measureSize then sums across items.
     */
    void expandBounds(RenderContext context, ClipRenderer clip)
    {
        clip.drawWithClip(context, this, label);
        Point point = node.point;
        point.x = Math.max(point.x, width);
        point.y = Math.max(point.y, height);
    }

} // class LabelCellLayout
//end of LabelCellLayout.java
