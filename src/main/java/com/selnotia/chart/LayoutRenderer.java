/*
 * Base of the helpers that lay out and draw a layout node's cells, reading the node's plot
 * renderer, sheet and bounds through the node it holds. render draws content directly while the
 * sheet is busy, or otherwise resets the sheet, lays out the cells and paints them; both paths end
 * with node.updateSpacing.
 */
package com.selnotia.chart;

import com.selnotia.style.Box;
import com.selnotia.style.CornerRect;
import com.selnotia.style.RenderContext;

/**
 * Internal class of layout-related.
 *
 */

public abstract class LayoutRenderer
{
    LayoutNode node;

    LayoutRenderer(LayoutNode node)
    {
        this.node = node;
    }

    abstract int computeOffset(int offset);

    abstract void renderContent(RenderContext context);

    abstract void renderSeries(ClipRenderer clip);

    abstract void renderArea(Box box, int index, int limit);
	
    void render(RenderContext context)
    {
        AbstractCell sheet = getSheet();

        if( sheet.isBusy() )
        {
            renderContent(context);
        }
        else
        {
            sheet.reset();
            renderLayout(context);
        }

        node.updateSpacing();
    }
	
    void renderLayout(RenderContext context)
    {
        node.layoutCells();
        node.paintCellsWith(context, true);
    }

    final PlotRenderer getContext()
    {
        return node.context;
    }

    final AbstractLabelGroup getFactory()
    {
        return node.context.getAxisLayout();
    }

    final AbstractCell getSheet()
    {
        return node.sheet;
    }

    final CornerRect getBounds()
    {
        return node.bounds;
    }

    /**
     * Returns 0 when the node's hasBorder flag is set and half the value otherwise, rounding
     * toward zero (45 gives 22); measureSize uses it for the cross size of vertical stacks.
     */
    int halfValue(int value)
    {
        return node.hasBorder ? 0 : value / 2;
    }

} // abstract class LayoutRenderer
//end of LayoutRenderer.java
