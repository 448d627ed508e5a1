/*
 * Places and draws the text box of one data label on a chart plot. The DataLabel given to attach
 * supplies the style, the text and the placement code, while the PointOptions owner links to the
 * series and the chart. The drawing entry points compute originX/originY for the box and record
 * the computed spot in anchorX/anchorY, then redraw or run updateLayout and move the drawable.
 * translate and untranslate convert between the box's displacement from that spot and the page
 * layout's offset in thousandths of the plot area. A drawable PointQuad exists only while a text
 * style is on, and DataLabelList gathers it through getLabelView.
 */
package com.selnotia.chart;

import com.selnotia.style.Box;
import com.selnotia.style.Point;
import com.selnotia.style.PointQuad;
import com.selnotia.style.RenderContext;
import com.selnotia.util.TextRunBuilder;

public class ChartShape extends SheetObject
{

    public ChartShape(PlotRenderer plot, PointOptions group)
    {
        super(plot);
        owner = group;
    }

    public void drawInitial(RenderContext rc)
    {
        draw(rc, true);
    }

    /**
     * With force set, syncZOrder runs first so drawTextElement receives the refreshed zOrder.
     */
    public void draw(RenderContext rc, boolean force)
    {
        if(force)
            syncZOrder();
        drawTextElement(rc, 18, 50, zOrder, true, true);
    }

    public PointQuad createLayout()
    {
        return new PointQuad();
    }

    public void drawIfVisible(RenderContext rc)
    {
        if(isShown())
            paint(rc, zOrder);
    }

    /**
     * A label whose frame is none gets no frame shape; any other frame goes to the base drawing.
     */
    @Override
    void drawShape(RenderContext rc, Box shapeBox)
    {
        if(getAppearance().getFrame().isNone())
        {
            return;
        } else
        {
            super.drawShape(rc, shapeBox);
            return;
        }
    }

    public void applyFormat(Box shapeBox, boolean forLayout)
    {
    }

    /**
     * Centers the box on (x, y); for example, x = 100 and a 40-wide box give originX = 80. The
     * anchor keeps this spot so that untranslate can later measure how far the box was moved.
     * Nothing happens when the label is not shown.
     */
    public void drawAtPoint(RenderContext rc, int x, int y)
    {
        if(!isShown())
        {
            return;
        } else
        {
            drawInitial(rc);
            originX = x - getHalfWidth();
            anchorX = originX;
            originY = y - getHalfHeight();
            anchorY = originY;
            if(isVisible())
                redraw();
            else
                updateLayout();
            moveTo(x, y);
            return;
        }
    }

    /**
     * Does nothing without a drawable, which exists only after attach with the text style on.
     */
    public void moveTo(int x, int y)
    {
        if(!isHasDrawable())
            return;
        int centerX = getCenterX();
        int centerY = getCenterY();
        if(x < originX)
            centerX = originX;
        else
        if(x > getRight())
            centerX = getRight();
        else
        if(y < originY)
            centerY = originY;
        else
        if(y > getBottom())
            centerY = getBottom();
        else
        {
            centerX = x;
            centerY = y;
        }
        drawable.setRect(x, y, centerX, centerY);
    }

    public void onSelectionChanged(boolean addToSelection)
    {
    }

    public void onUpdate(boolean force, int relWidth, int relHeight, PointQuad quad)
    {
    }

    /**
     * Applies the layout's stored offset to the origin. Example: offsetX = -3 on a 500-wide plot
     * is -1.5 exactly, and (-1500 - 500) / 1000 gives -2.
     */
    @Override
    public void translate(PageLayout pl)
    {
        Point offset = pl.getOffset();
        int offsetX = offset.x;
        int offsetY = offset.y;
        if(offsetX != 0 || offsetY != 0)
        {
            Box plotArea = getParentChart().getPlotBounds();
            int plotWidth = plotArea.width;
            int plotHeight = plotArea.height;
            // offsets are in thousandths of the plot area, rounded half away from zero
            originX += (offsetX * plotWidth + (offsetX >= 0 ? 1000 : -1000) / 2) / 1000;
            originY += (offsetY * plotHeight + (offsetY >= 0 ? 1000 : -1000) / 2) / 1000;
        }
    }

    public void onResize(Box outer)
    {
    }

    /**
     * Inverse of translate: it turns the box's distance from its anchor into thousandths of the
     * plot area and stores that in the layout. It measures only while the layout is not valid; a
     * valid layout, or a box still on its anchor, stores 0, 0. Example: a move of 100 on a
     * 400-wide plot gives (100000 + 200) / 400 = 250.
     */
    @Override
    public void untranslate(PageLayout pl)
    {
        int deltaX = 0;
        int deltaY = 0;
        if(!pl.isLayoutValid())
        {
            int offsetX = originX - anchorX;
            int offsetY = originY - anchorY;
            if(offsetX != 0 || offsetY != 0)
            {
                Box plotArea = getParentChart().getPlotBounds();
                int plotWidth = plotArea.width;
                int plotHeight = plotArea.height;
                deltaX = (offsetX * 1000 + (offsetX < 0 ? -plotWidth : plotWidth) / 2) / plotWidth;
                deltaY = (offsetY * 1000 + (offsetY < 0 ? -plotHeight : plotHeight) / 2) / plotHeight;
            }
        }
        pl.setOffset(deltaX, deltaY);
    }

    /**
     * With the text style on, an existing drawable is kept and one is made only when missing. With
     * it off, the drawable is dropped, so moveTo does nothing and getLabelView returns null.
     */
    void attach(DataLabel label, boolean isTextStyleOn)
    {
        this.label = label;
        if(isTextStyleOn)
        {
            if(drawable == null)
                drawable = createLayout();
        } else
        {
            drawable = null;
        }
    }

    ChartShape()
    {
        super(null);
        setBounds(-1000, -1000, 0, 0);
    }

    @Override
    protected FormatBase getAppearance()
    {
        return getDrawStyle();
    }

    @Override
    protected TextBlock getDrawStyle()
    {
        return label.getTextStyleOrDefault();
    }

    @Override
    TextRunBuilder getTextMetrics()
    {
        return label.appendFormattedText(sheet.getTextBuffer());
    }

    /**
     * A hidden label's drawable is withheld, so DataLabelList skips it.
     */
    PointQuad getLabelView()
    {
        return isShown() ? drawable : null;
    }

    @Override
    protected PageLayout getLayout()
    {
        return getDrawStyle().getLayout();
    }

    @Override
    public boolean isShown()
    {
        // A label is shown only with label flags of its own or of its series and a visible chart.
        return label.getEffectiveLabelFormat().flags != 0 && !owner.chart.isHidden();
    }

    /**
     * Whether the label is drawn: it is shown.
     */
    public boolean isPrintable()
    {
        return isShown();
    }

    /**
     * By default the box starts gapX + lineWidth to the right of x and is centered on y, and the
     * anchor records that spot. With a valid layout, the code from getFillColor overrides it: 3
     * centers the box on the point, 5 ends its bottom edge gapY + lineWidth before y, 6 starts its
     * top edge gapY + lineWidth after y, and 7 ends it gapX + lineWidth before x. Any other code
     * keeps the default.
     */
    void drawAligned(RenderContext rc, int x, int y, int lineWidth)
    {
        if(!isShown())
        {
            return;
        } else
        {
            drawInitial(rc);
            originX = x + sheet.gapX + lineWidth;
            anchorX = originX;
            originY = y - getHalfHeight();
            anchorY = originY;
            if(isVisible())
            {
                switch(getFillColor())
                {
                case 3:
                    originX = x - getHalfWidth();
                    originY = y - getHalfHeight();
                    break;

                case 5:
                    originX = x - getHalfWidth();
                    originY = (y - height - sheet.gapY) - lineWidth;
                    break;

                case 6:
                    originX = x - getHalfWidth();
                    originY = (y + sheet.gapY) + lineWidth;
                    break;

                case 7:
                    originX = x - width - sheet.gapX - lineWidth;
                    originY = y - getHalfHeight();
                    break;
                }
                redraw();
            } else
            {
                updateLayout();
            }
            moveTo(x, lineWidth > 0 ? y : y - 3);
            return;
        }
    }

    void paintAt(RenderContext rc, int x, int y, int lineWidth)
    {
        drawAligned(rc, x, y, lineWidth);
    }

    void drawAt(RenderContext rc, int x, int y)
    {
        drawAtPoint(rc, x, y);
    }

    /**
     * The origin comes from LabelGeometry.offsetLabel, and the anchor takes whatever origin that
     * call leaves.
     */
    void drawRotated(RenderContext rc, int positionX, int positionY, int x, int y, double angle)
    {
        if(!isShown())
        {
            return;
        } else
        {
            drawInitial(rc);
            LabelGeometry.offsetLabel(this, positionX, positionY, x, y, angle);
            anchorX = originX;
            anchorY = originY;
            if(isVisible())
                redraw();
            else
                updateLayout();
            moveTo(x, y);
            return;
        }
    }

    public double getRotation()
    {
        return 0.0D;
    }

    /**
     * An alignment code of 0 in the effective label format means none set, so the chart type's
     * default from LabelFormat.getDefaultAlignment is used.
     */
    public short getFillColor()
    {
        short align = label.getLabelFormatOrDefault().getAlignment();
        return align != 0 ? align : getDefaultFillColor();
    }

    public short getDefaultFillColor()
    {
        return label.getLabelFormatOrDefault().getDefaultAlignment();
    }

    public int getOffsetX()
    {
        return 0;
    }

    public int getOffsetY()
    {
        return 0;
    }

    public LabelSeries getParentChart()
    {
        return owner.series;
    }

    /**
     * A valid page layout picks redraw over updateLayout in the drawing methods and keeps
     * untranslate from measuring.
     */
    public boolean isVisible()
    {
        return getLayout().isLayoutValid();
    }

    public int getAnchorX()
    {
        return anchorX;
    }

    public int getAnchorY()
    {
        return anchorY;
    }

    public boolean isHasDrawable()
    {
        return drawable != null;
    }

    public DataLabel label;
    public int anchorX;
    public int anchorY;
    public PointOptions owner;
    /**
     * Outline handed to DataLabelList; non-null only after attach with the text style on.
     */
    public PointQuad drawable;
    public ChartShape prevShape;
    public ChartShape nextShape;
}
