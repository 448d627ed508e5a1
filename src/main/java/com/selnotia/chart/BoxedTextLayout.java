/*
 * Lays out and paints a small marker box beside a block of text for one chart element whose format
 * comes from a FormatHolder. innerBox holds the marker and outerBox the text. measureText sizes
 * both boxes relative to (0, 0) and sets the object's own width and height. placeAt and translate
 * then move the object and both boxes together, and paintContent draws the marker and then the
 * text inside outerBox. setFormat must run before any measuring or painting, since the draw style,
 * text style and label all come from the format.
 */
package com.selnotia.chart;

import com.selnotia.style.Box;
import com.selnotia.style.RenderContext;
import com.selnotia.style.TextStyleData;
import com.selnotia.util.TextRunBuilder;

class BoxedTextLayout extends SheetObject {
    /**
     * Source of draw style, text style, page setup and label text; setFormat replaces it and
     * clears truncated.
     */
    private FormatHolder format;
    private Box innerBox = new Box();
    private Box outerBox = new Box();
    /**
     * When set, getTextBuffer(true) yields "..." instead of the format's label.
     */
    private boolean truncated;

    BoxedTextLayout(PlotRenderer sheet) {
        super(sheet);
    }

    /**
     * The boxes are kept in the same coordinates as the object, so every move must shift them too.
     */
    @Override
    public void translate(int dx, int dy) {
        super.translate(dx, dy);
        innerBox.translate(dx, dy);
        outerBox.translate(dx, dy);
    }

    @Override
    protected ContentState getDrawStyle() {
        return format.getActive();
    }

    @Override
    protected FormatBase getAppearance() {
        return format.getActive();
    }

    @Override
    protected PageLayout getLayout() {
        return null;
    }

    void paintContent(RenderContext g) {
        if(g != null){
            if(format.isDefined()) {
                int x = innerBox.originX;
                // y is derived from the marker's left edge and width and is later passed to
                // drawPattern as its x argument; l is derived the same way from the top edge and
                // height.
                int y = g.addHalfExtent(innerBox.originX, innerBox.width, false);
                int l = g.addHalfExtentCopy(innerBox.originY,
                        innerBox.height, false);
                int r = innerBox.getRight();
                PageSetup page = format.getPageSetup();
                int orientation = page.getOrientation();
                // Orientations above 45 are capped at 45 only for drawRotated and restored right
                // after, so the stored page setup is left as it was; for example 60 is drawn as 45
                // and then set back to 60.
                boolean safeRotation = orientation > 45;
                if (safeRotation)
                    page.setOrientation(45);
                sheet.drawRotated(g, page, format.getTertiaryIndex(), format
                        .getPrimaryIndex());
                if (safeRotation)
                    page.setOrientation(orientation);
                // Draws from the marker's left edge to its right edge at the single vertical
                // coordinate l.
                g.drawArc(x, l, r, l);
                // The pattern step runs only for supported formats, since it reads the cell format
                // and secondary index.
                if(format.isSupported()) {
                                    int size = Math.min(innerBox.width, innerBox.height);
                                    int index = format.getSecondaryIndex();
                                    CellFormat format2 = format.getCellFormat();
                                    PatternRenderer pattern = sheet
                                            .getScratchStyle();
                                    Box box = sheet.getScratchBox();
                                    PatternRenderer.drawPattern(g, format2, box, index,
                                            y, l, size);
                                    pattern.renderPattern(g, format2, box, index);
                                    // Returns the scratch style borrowed by the getScratchStyle
                                    // call above.
                                    sheet.releaseScratchStyle();
                                }
            }
            else {
                  // Undefined formats get a plain box drawn with the page setup's line settings
                  // and the frame style entry at the tertiary index.
                  PlotRenderer.applyLine(g, format.getPageSetup());
                  g.setTarget(format.getStyleRef().styleAt(format.getTertiaryIndex()));
                  PlotRenderer.drawBox(g, innerBox, true);
            }


            // Text is drawn in both branches, after the cell state is applied at this object's
            // zOrder.
            ContentState state = getDrawStyle();
            sheet.drawCellWithLevel(g, state, zOrder);
            g.drawText(getTextBuffer(true), outerBox, format.getTextStyle());
        }
    }

    GroupContainer getRenderer() {
        return getSeriesLayout().getLayoutModel();
    }

    AutoLayoutGroup getSeriesLayout() {
        return sheet.getSeriesLayout();
    }

    void setFormat(FormatHolder format) {
        this.format = format;
        truncated = false;
    }

    void placeAt(int x, int y, int w, int h) {
        super.setBounds(x,y,w,h);
        outerBox.translate(x, y);
        innerBox.translate(x, y);
    }

    void setTruncated(boolean on) {
        truncated = on;
    }

    /**
     * hLimit and vLimit bound the text box, style serves as zOrder only while the marker is sized,
     * and hMinimal swaps the marker width for the sheet's compact size.
     */
    void measureText(RenderContext g, int hLimit,
            int vLimit, int style, boolean hMinimal) {
        ContentState state = getDrawStyle();
        // The marker is sized under the given style; zOrder is then restored and drawCell
        // repeated, so the text is measured under the object's own style.
        int oldStyle = zOrder;
        zOrder = style;
        sheet.drawCell(g, state, zOrder);
        int boxSize = g.getHeight();
        int textHeight = g.scaleAscent(65, false);
        int textTop = hMinimal ? sheet.compactMarkerSize : textHeight;
        // rightBound is the marker column's width, widened by any excess of marker width over
        // marker height; e.g. scaled values of 150 and 65 with a compact width of 80 give 150 + 15
        // = 165.
        int rightBound = g.scaleAscent(150, false)
                + (textTop - textHeight);
        innerBox.originX = g.addHalfExtent(0, rightBound - textTop, false);

        innerBox.originY = sheet.labelGap + g.addHalfExtentCopy(0, boxSize - textHeight, false)
                + g.identityIntZ(1);
        innerBox.width = textTop;
        innerBox.height = textHeight;

        zOrder = oldStyle;
        sheet.drawCell(g, state, zOrder);

        int ascent = g.getAscent();
        // Text gets what is left of hLimit after the marker column and the gap; e.g. hLimit 1000,
        // rightBound 200 and labelGap 50 leave 750.
        int left = hLimit - (rightBound + sheet.labelGap);
        int right = vLimit;
        TextRunBuilder buf = getTextBuffer(true);
        TextStyleData st = format.getTextStyle();

        outerBox.width = left;
        outerBox.height = right;
        // If the first measurement overflows either limit, the box is clamped to the limits and
        // measured again with a different flag value.
        g.measureIntoStyleFlags(buf, outerBox, st, 32768L);
        if(outerBox.width > left || outerBox.height > right) {
            outerBox.width = Math.min(outerBox.width, left);
            outerBox.height = Math.min(outerBox.height, right);
            g.measureIntoStyleFlags(buf, outerBox, st, 67108864L);
        }
        outerBox.originX = rightBound + sheet.labelGap;
        // The text top is placed from the marker's bottom edge less the font's ascent and descent.
        outerBox.originY = innerBox.getBottom() - ascent
                + g.identityIntZ(1) - g.getDescent();

        // The origin is zeroed so that placeAt can move the object and both boxes by the same
        // offset.
        this.originX = this.originY = 0;
        this.width = rightBound + outerBox.width + sheet.labelGap;
        this.height = outerBox.height + sheet.labelPadding;
        // With fallback alignment 3 the layout is mirrored: each box's originX becomes width minus
        // its right edge, so with width 1000 a box spanning 50 to 100 moves to start at 900.
        if(getRenderer().getFallbackAlignment() == 3) {
            innerBox.originX = this.width - innerBox.getRight();
            outerBox.originX = this.width - outerBox.getRight();
        }
    }

    /**
     * The parameter shadows the field, and the ellipsis appears only when both are true; otherwise
     * the format writes its label into the sheet's shared buffer.
     */
    private TextRunBuilder getTextBuffer(boolean truncated) {
        TextRunBuilder buf = sheet.getTextBuffer();
        if(truncated && this.truncated)
            buf.appendText("...");
        else
            format.translate(buf);
        return buf;
    }
}
