/*
 * Positions the data label for one bar. `placeLabel` picks a spot around or inside the bar box
 * from a position code and records it as the anchor. `translate` moves the label by a stored
 * offset given in thousandths of the plot area. `untranslate` turns the label's current distance
 * from the anchor back into thousandths. When the chart is horizontal the two axes swap and signs
 * flip, so the stored offset keeps its meaning.
 */
package com.selnotia.chart;

import com.selnotia.style.Box;
import com.selnotia.style.Point;
import com.selnotia.style.RenderContext;

public class LabelPositioner extends ChartShape {
    public LabelPositioner(PlotRenderer pane, PointOptions model) {
        super(pane, model);
    }

    @Override
    public void translate(PageLayout pane) {
        final Point offset = pane.getOffset();
        int rawX = offset.x, rawY = offset.y;
        if (rawX != 0 || rawY != 0) {
            final Box box = getParentChart().getPlotArea();
            int boxWidth = box.width, boxHeight = box.height;
            int shiftX, shiftY;
            if (isVertical()) {
                // Rounds half away from zero: rawX 250 on width 400 gives (100000+500)/1000 = 100
                // px, and rawX -5 on width 100 gives (-500-500)/1000 = -1.
                shiftX = (rawX * boxWidth + ((rawX >= 0 ? 1000 : -1000) / 2)) / 1000;
                shiftY = (rawY * boxHeight + ((rawY >= 0 ? 1000 : -1000) / 2)) / 1000;
                if (isReversed())
                    shiftY = -shiftY;
            } else {
                // In horizontal charts the stored y offset moves the label along x and the stored
                // x offset moves it along y negated.
                shiftX = (rawY * boxWidth + ((rawY >= 0 ? 1000 : -1000) / 2)) / 1000;
                if (!isReversed())
                    shiftX = -shiftX;
                shiftY = (rawX * boxHeight + ((rawX >= 0 ? 1000 : -1000) / 2)) / 1000;
                shiftY = -shiftY;
            }
            originX += shiftX;
            originY += shiftY;
        }
    }

    @Override
    public void untranslate(PageLayout pane) {
        int ratioX = 0, ratioY = 0;
        // While the layout is valid the offset is written as 0,0.
        if (!pane.isLayoutValid()) {
            int offX = originX - anchorX, offY = originY - anchorY;
            if (offX != 0 || offY != 0) {
                final Box box = getParentChart().getPlotArea();
                int boxWidth = box.width, boxHeight = box.height;
                if (isVertical()) {
                    // The inverse of `translate`: offX 100 on width 400 gives (100000+200)/400 =
                    // 250 thousandths.
                    ratioX = (offX * 1000 + (offX >= 0 ? boxWidth : -boxWidth) / 2) / boxWidth;
                    ratioY = (offY * 1000 + (offY >= 0 ? boxHeight : -boxHeight) / 2) / boxHeight;
                    if (isReversed())
                        ratioY = -ratioY;
                } else {
                    ratioY = (offX * 1000 + (offX >= 0 ? boxWidth : -boxWidth) / 2) / boxWidth;
                    if (!isReversed())
                        ratioY = -ratioY;
                    ratioX = (offY * 1000 + (offY >= 0 ? boxHeight : -boxHeight) / 2) / boxHeight;
                    ratioX = -ratioX;
                }
            }
        }
        pane.setOffset(ratioX, ratioY);
    }

    void placeLabel(RenderContext ctx, Box bar, boolean vertical) {
        // Labels that are not printable keep their previous position.
        if (!isPrintable())
            return;
        boolean reversed = isReversed();
        int marginX = sheet.insetX, marginY = sheet.insetY;
        drawInitial(ctx);
        int labelLeft, labelTop;

        int centeredX = bar.getCenterX() - getHalfWidth();
        int centeredY = bar.getCenterY() - getHalfHeight();

        int leftX, topY;

        // The outside position sits just beyond the bar's end: above the top edge, or below the
        // bottom when reversed, for vertical bars; right of it, or left when reversed, for
        // horizontal bars.
        if (vertical) {
            leftX = centeredX;
            topY = reversed ? bar.getBottom() + marginY + 1 : bar.originY - height - marginY;
        } else {
            leftX = reversed ? bar.originX - width - marginX : bar.getRight() + marginX + 1;
            topY = centeredY;
        }
        // Code 1 uses the outside position; any other default code centres the label on the bar.
        int labelLeft2 = getDefaultFillColor();
        if (labelLeft2 == 1) {
            labelLeft = leftX;
            labelTop = topY;
        } else {
            labelLeft = centeredX;
            labelTop = centeredY;
        }
        originX = labelLeft;
        originY = labelTop;
        // The anchor is taken from the default spot before the chosen code applies; `untranslate`
        // measures offsets from it.
        anchorX = originX;
        anchorY = originY;
        if (isVisible()) {
            labelLeft2 = getFillColor();

            // Code 2 sits just inside the end edge, 3 centres the label, 4 sits just inside the
            // base edge, and 1 goes outside; other codes keep the default spot.
            switch (labelLeft2) {
                case 2:
                    if (vertical) {
                        labelLeft = centeredX;
                        labelTop = reversed ? bar.getBottom() - height - marginY : bar.originY + marginY + 1;
                    } else {
                        labelLeft = reversed ? bar.originX + marginX + 1 : bar.getRight() - width - marginX;
                        labelTop = centeredY;
                    }
                    break;
                case 3:
                    labelLeft = centeredX;
                    labelTop = centeredY;
                    break;
                case 4:
                    if (vertical) {
                        labelLeft = centeredX;
                        labelTop = reversed ? bar.originY + marginY + 1 : bar.getBottom() - height - marginY;
                    } else {
                        labelLeft = reversed ? bar.getRight() - width - marginX : bar.originX + marginX + 1;
                        labelTop = centeredY;
                    }
                    break;
                case 1:
                    labelLeft = leftX;
                    labelTop = topY;
                    break;
            }
            originX = labelLeft;
            originY = labelTop;
            redraw();
        } else
            updateLayout();

        // The move target lies 3 px beyond the bar's end edge, centred across the bar.
        if (vertical) {
            int bottomY = reversed ? bar.getBottom() + 3 : bar.originY - 3;
            moveTo(bar.getCenterX(), bottomY);
        } else {
            int leftX2 = reversed ? bar.originX - 3 : bar.getRight() + 3;
            moveTo(leftX2, bar.getCenterY());
        }
    }

    private boolean isReversed() {
        return ((LabelOptions) owner).reversed;
    }

    private boolean isVertical() {
        return !getParentChart().getSettings().isHorizontal();
    }
}
