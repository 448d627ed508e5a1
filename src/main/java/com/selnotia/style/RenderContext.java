/*
 * Abstract drawing surface for a spreadsheet renderer. Subclasses supply the primitive draws and
 * font metrics, while this class keeps the state they share: the current font style and text
 * colour, a fill target, a stroke target, a zoom percent and a base size. Twip coordinates become
 * device units through the zoom-scaled size, and back. Composite calls such as fillRectBoth,
 * drawBlockChecked and strokeBezier draw a fill only when the fill target is not disabled, and an
 * outline only when the stroke target's isColorSet returns false. Text goes either straight to
 * drawChars, with underline and strikeout stroked as lines, or to a LayoutHelper created on first
 * use; init must run before any of this, since it creates the targets and style that these paths
 * read.
 */
package com.selnotia.style;

import com.selnotia.math.MathUtil;
import com.selnotia.h.Workbook;
import com.selnotia.util.EngineContext;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.TextRunBuilder;
import com.selnotia.util.TextSegment;

public abstract class RenderContext {
    public RenderContext parent;
    protected boolean printing;
    /**
     * Pen, base, offset and anchor points feed flushOffset, which moves the origin by their
     * difference; the anchor also holds the end point of the last lineTo.
     */
    private int penX;
    private int penY;
    private int baseX;
    private int baseY;
    private int offsetX;
    private int offsetY;
    private int anchorX;
    private int anchorY;
    /**
     * The current font; setColor and applyStyleCached change it in place, so it must exist, as
     * init makes it, before any text call.
     */
    protected FontFormat style;
    /**
     * Colour of underline and strikeout strokes, set by setColor and by applyStyleCached from the
     * incoming style.
     */
    protected RgbColor color = new RgbColor(0);
    /**
     * Bits 1 and 2 are set by setFlag1 and setFlag2, bit 4 by init; bit 2 lets drawTextRotated
     * draw rotated.
     */
    protected int flags = 0;
    protected Workbook sheet;
    protected int level = 0;
    /**
     * Fill target; every style change goes through defaultTarget and points this back at it, and
     * composite draws skip their fill while it reports disabled.
     */
    protected BaseFlags target;
    private CanvasTarget defaultTarget;
    /**
     * Stroke target; setShapeStroke and setShapeStrokeWidth rewrite pathBuffer and point this back
     * at it.
     */
    protected ColorHolder pathTarget;
    private CellFormat pathBuffer;
    private EngineContext provider;
    /**
     * Zoom and base size; updateScaled recomputes the scaled pair whenever either changes, and -1
     * marks a size not yet set.
     */
    private int zoomPercent = 100;
    private double unscaledWidth = -1.0;
    private double unscaledHeight = -1.0;
    private double scaledWidth = -1.0;
    private double scaledHeight = -1.0;
    /**
     * Holds a copy of the fill target while drawWithStroke fills in another mode, so the fill can
     * be put back.
     */
    private CanvasTarget scratchTarget = new CanvasTarget();
    private int marker = 0;
    private int[] pointsX = null;
    private int[] pointsY = null;
    /**
     * Reused for each rectangle by drawPathAt; measureRect is reused in the same way by the
     * measuring methods.
     */
    private IntRect clipRect = new IntRect();
    private IntRect measureRect = new IntRect();
    /**
     * Made on first use by getLayout; init clears it, so a context initialised again builds a new
     * one with the new engine context.
     */
    private LayoutHelper layoutEngine;
    /**
     * Percent, spacing and zoom last given to applyStyle; -1 means none and forces the next
     * applyStyleCached to apply.
     */
    private int savedPercent = -1;
    private int savedSpacing = -1;
    private int savedZoom = -1;
    private boolean ignoreLayout = false;
    protected boolean invertMode;
    protected float alpha = 1f;
    protected short mode;

    void incrementLevel() {
        this.level++;
    }

    void decrementLevel() {
        this.level--;
    }

    // Clamps the value to [-90, 90] (91 passes through) and stores it offset by 91 from bit 32 up.
    public static long packBits32(int value) {
        // 91 is kept out of the clamp, so it alone stores 182; 30 stores 121, and -200 is clamped
        // to -90 and stores 1.
        if (value != 91) {
            if (value < -90) {
                value = -90;
            } else if (value > 90) {
                value = 90;
            }
        }
        return ((long) 91 + (long) value) << 32;
    }

    /**
     * The int is sign-extended to long before the shift, so a negative value also sets every bit
     * above bit 40.
     */
    public static long packBits40(int value) {
        return ((long) value) << 40;
    }

    /**
     * Readies the context for a drawing pass: new stroke buffer, fill target and font style, zoom
     * 100 with the base size unset at -1, every point at 0 and the saved percent and spacing
     * cleared.
     */
    public void init(Object font, Object clip, Workbook book, boolean printing, EngineContext engineContext) {
        this.printing = printing;
        this.sheet = book;
        // flags is cleared here and bit 4 is set last, so bits 1 and 2 are off after every init.
        this.flags = 0;
        this.pathBuffer = new CellFormat();
        this.pathTarget = this.pathBuffer;
        this.defaultTarget = new CanvasTarget();
        this.target = this.defaultTarget;
        this.style = new FontFormat(engineContext);
        setZoomPercent(100);
        setBaseSize(-1.0d, -1.0d);
        this.anchorY = 0;
        this.anchorX = 0;
        this.offsetY = 0;
        this.offsetX = 0;
        this.baseY = 0;
        this.baseX = 0;
        this.penY = 0;
        this.penX = 0;
        this.savedSpacing = -1;
        this.savedPercent = -1;
        this.provider = engineContext;
        this.layoutEngine = null;
        this.flags |= 4;
    }

    public void setFlag1(boolean value) {
        if (value) {
            this.flags |= 1;
        } else {
            // -2 is the complement of 1, so only bit 1 is cleared.
            this.flags &= -2;
        }
    }

    public void setFlag2(boolean value) {
        if (value) {
            this.flags |= 2;
        } else {
            // -3 is the complement of 2, so only bit 2 is cleared.
            this.flags &= -3;
        }
    }

    public boolean isFlag2() {
        return (this.flags & 2) != 0;
    }

    /**
     * Drops the buffers, targets and style; composite draws and text calls made afterwards throw
     * NullPointerException until init runs again.
     */
    public void release() {
        this.pathBuffer = null;
        this.pathTarget = null;
        this.target = null;
        this.style = null;
    }

    /**
     * Takes the subclass path builder, offsets it by x and y and hands it back through appendPath;
     * a null builder throws AssertionError, and nothing happens while isSkipped is true.
     */
    public void moveTo(int x, int y) {
        if (!isSkipped()) {
            DrawingEffect builder = getPathBuilder();
            if (builder == null) {
                throw new AssertionError();
            }
            builder.offset(x, y);
            appendPath(builder);
        }
    }

    public abstract void beginGroup();

    public abstract void endGroup();

    public abstract void fillRect(int x, int y, int width, int height);

    public abstract void fillRoundRect(int x1, int y1, int x2, int y2, int arcWidth, int arcHeight);

    public abstract void drawRect(int x, int y, int width, int height);

    public abstract void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight);

    public abstract void drawEllipse(int x, int y, int width, int height, int arcWidth, int arcHeight);

    public abstract void drawLine(int x, int y, int width, int height);

    public abstract void drawSegment(int x, int y, int width, int height);

    public abstract void drawFrame(int x, int y, int width, int height);

    public abstract Box getBounds();

    public abstract void reset();

    public abstract void flushPending();

    /**
     * Draws every point from index 0 of both arrays through fillPolygon.
     */
    public final void drawPolygon(int[] points, int[] points2, int count) {
        fillPolygon(points, points2, 0, count);
    }

    public abstract void fillPolygon(int[] xPoints, int[] yPoints, int offset, int count);

    public abstract void drawBlock(PointList points);

    public abstract void drawBlockOutline(PointList points);

    public abstract void drawArc(int x1, int y1, int x2, int y2);

    public abstract void drawPolyPoints(int[] xPoints, int[] yPoints, int count);

    public abstract int getMeasure();

    public abstract int measureChars(char[] text, int start, int count);

    public abstract int measureCharsAt(char[] text, int start, int len, int flags);

    public abstract int measureChar(char c);

    public abstract int getHeight();

    public abstract int getAscent();

    public abstract int getDescent();

    public abstract void drawChars(char[] text, int start, int count, int x, int y);

    public abstract void drawCharsRotated(char[] text, int start, int count, int x, int y, double angle);

    public abstract int getUnderlineOffset();

    public abstract void applyStyle(FontFormat style, int percent, int spacing);

    public abstract RenderContext copy();

    public abstract DrawingEffect getPathBuilder();

    public abstract DrawingEffect appendPath(DrawingEffect effect);

    public abstract float scaleFloat(float value);

    public abstract short getLineStyle();

    /**
     * Draws the image, decoded from a picture in the ImageUtil format, scaled into the bounds.
     */
    public abstract void drawImage(java.awt.Image image, IntRect bounds, int format);

    /**
     * The mode the context draws in; 0 draws as is.
     */
    public short getMode() {
        return this.mode;
    }

    public void setMode(short mode) {
        this.mode = mode;
    }

    public abstract short setLineStyle(short lineStyle);

    public Workbook getSheet() {
        return this.sheet;
    }

    /**
     * The scaled size is recomputed at once, so later conversions use the new zoom.
     */
    public void setZoomPercent(int percent) {
        this.zoomPercent = percent;
        updateScaled();
    }

    public int getZoomPercent() {
        return this.zoomPercent;
    }

    public void setBaseSize(double width, double height) {
        this.unscaledWidth = width;
        this.unscaledHeight = height;
        updateScaled();
    }

    private void updateScaled() {
        this.scaledWidth = scaleByPercent(this.unscaledWidth, this.zoomPercent);
        this.scaledHeight = scaleByPercent(this.unscaledHeight, this.zoomPercent);
    }

    public int toDeviceX(int x) {
        return roundToInt(toPixelX(x));
    }

    public int toDeviceY(int y) {
        return roundToInt(toPixelY(y));
    }

    /**
     * 125 percent of 96.0 gives 120.0; at 100 the value is returned unchanged.
     */
    private static double scaleByPercent(double value, int percent) {
        return percent != 100 ? value * (percent / 100.0d) : value;
    }

    private static int scaleToIntPercent(double value, int percent) {
        return roundToInt(scaleByPercent(value, percent));
    }

    /**
     * Converts twips at p1 units per inch, then scales by p2 percent and rounds: 1440 twips at 96
     * and 150 percent give 144.
     */
    public static int scaleByRatio(int val, int p1, int p2) {
        return scaleToIntPercent(twipsToPoints(val, p1), p2);
    }

    /**
     * 1440 twips make an inch, so 720 twips at 96 units per inch give 48.0.
     */
    private static double twipsToPoints(double twips, double scale) {
        return (twips / 1440.0d) * scale;
    }

    /**
     * Uses the zoomed width as units per inch: base 96 at zoom 200 maps 1440 twips to 192.
     */
    public double toPixelX(double x) {
        return twipsToPoints(x, this.scaledWidth);
    }

    public double toPixelY(double y) {
        return twipsToPoints(y, this.scaledHeight);
    }

    public static int roundToInt(double value) {
        return MathUtil.round(value);
    }

    public int toLogicalX(int x) {
        return roundToInt(toLogicalXExact(x));
    }

    public int toLogicalY(int y) {
        return roundToInt(toLogicalYExact(y));
    }

    /**
     * Inverse of twipsToPoints: 192 at scale 192 gives 1440; a zero scale gives an infinite or NaN
     * result.
     */
    private static double pixelsToTwips(double px, double scale) {
        return (px / scale) * 1440.0d;
    }

    public double toLogicalXExact(double x) {
        return pixelsToTwips(x, this.scaledWidth);
    }

    public double toLogicalYExact(double y) {
        return pixelsToTwips(y, this.scaledHeight);
    }

    /**
     * The base width rounded, without the zoom.
     */
    public int getWidthPx() {
        return roundToInt(this.unscaledWidth);
    }

    public int getHeightPx() {
        return roundToInt(this.scaledWidth);
    }

    public double getScaledWidth() {
        return this.scaledWidth;
    }

    /**
     * The base height rounded, without the zoom.
     */
    public int getRawHeightPx() {
        return roundToInt(this.unscaledHeight);
    }

    public int getScaledHeightPx() {
        return roundToInt(this.scaledHeight);
    }

    public double getScaledHeight() {
        return this.scaledHeight;
    }

    /**
     * Needs a workbook from init whose document has a palette; if the sheet, its document or the
     * palette is missing, it throws AssertionError.
     */
    public IndexedPalette getDocument() {
        if (this.sheet == null || this.sheet.getDocument() == null || this.sheet.getDocument().getPalette() == null) {
            throw new AssertionError();
        }
        return this.sheet.getDocument().getPalette();
    }

    /**
     * Divides the zoomed width by 72: 144 gives 2.
     */
    public int getWidthInches() {
        return roundToInt(this.scaledWidth / 72.0d);
    }

    public int getHeightInches() {
        return roundToInt(this.scaledHeight / 72.0d);
    }

    /**
     * Divides by 144: a zoomed width of 288 gives 2.
     */
    public int getWidthHalfInches() {
        return roundToInt(this.scaledWidth / 144.0d);
    }

    public int getHeightHalfInches() {
        return roundToInt(this.scaledHeight / 144.0d);
    }

    /**
     * Goes through setStyle, so invert mode is also turned off.
     */
    public void setDefaultStyle() {
        setStyle(0, 0, 0);
    }

    /**
     * Applies style 1 again with defaultTarget's own index and flags as its colour and target
     * values.
     */
    public void bindDefaultTarget() {
        setStyle(1, this.defaultTarget.getIndex(), this.defaultTarget.getFlags());
    }

    /**
     * Style 1 with the index as its colour value; the border methods switch between such modes
     * before each fill.
     */
    public void setOutlineMode(int idx) {
        setStyle(1, idx, 0);
    }

    /**
     * Hands the target to defaultTarget.assign and keeps target on defaultTarget, so both names
     * stay one object for later setStyle calls.
     */
    public void setTarget(CanvasTarget target) {
        this.defaultTarget.assign(target);
        this.target = this.defaultTarget;
    }

    public void setStyleColors(int index, RgbColor color, RgbColor target) {
        setStyle(index, color.getRgb(), target.getRgb());
    }

    /**
     * Every style but 89 is applied to defaultTarget, clears invert mode and repoints target; 89
     * throws AssertionError.
     */
    public void setStyle(int style, int color, int target) {
        if (style != 89) {
            this.invertMode = false;
            this.defaultTarget.apply(style, color, target, false);
            this.target = this.defaultTarget;
            return;
        }
        throw new AssertionError();
    }

    /**
     * The cast throws ClassCastException for a BaseFlags that is not a CanvasTarget.
     */
    public void setTarget(BaseFlags target) {
        setTarget((CanvasTarget) target);
    }

    /**
     * The cast throws ClassCastException for a ColorHolder that is not a CellFormat.
     */
    public void setPath(ColorHolder path) {
        setPathStyle((CellFormat) path);
    }

    public void setPathStyle(CellFormat pathInfo) {
        setShapeStroke(pathInfo.getPattern(), pathInfo.getThickness(), pathInfo.getColorFormat());
    }

    public void setRed() {
        setShapeStrokeWidth(0xFF, 0, 0);
    }

    public void setLineWidth(int width) {
        setShapeStrokeWidth(1, 0, width);
    }

    public void setColorIndex(int index, int widthIndex) {
        setShapeStrokeWidth(1, index, widthIndex);
    }

    /**
     * A solid line of the width in the colour of the palette index.
     */
    public void setPen(int widthIndex, int colorIndex) {
        setShapeStroke(1, widthIndex, new RgbColor(colorIndex, true));
    }

    /**
     * Keeps the pattern and width of the line and gives it the colour of the palette index.
     */
    public void setLineColor(int colorIndex) {
        setShapeStroke(this.pathBuffer.getPattern(), this.pathBuffer.getThickness(), new RgbColor(colorIndex, true));
    }

    /**
     * Fills with the pattern in the two colours; pattern 1 fills solid with the foreground. A
     * colour of the palette is given by its index, any other by its rgb value with its alpha.
     */
    public void setPattern(short pattern, RgbColor foreground, RgbColor background) {
        // The mask keeps only the low byte of an index, so index 300 would become 44.
        setStyle(pattern, foreground.indexOnly ? foreground.getIndex() & 0xFF : foreground.getRgb(),
                background.indexOnly ? background.getIndex() & 0xFF : background.getRgb());
    }

    /**
     * Fills only; the stroke target is not consulted.
     */
    public void fillPattern(int x, int y, int width, int height) {
        fillRectOnly(x, y, width, height);
    }

    /**
     * Draws the next fills by inverting what lies below them, until another fill is set.
     */
    public void setInvertMode() {
        this.invertMode = true;
    }

    /**
     * Sets the opacity of what is drawn next, 0 to 1, and returns the one it replaces.
     */
    public float setAlpha(float alpha) {
        float previous = this.alpha;
        this.alpha = alpha;
        return previous;
    }

    /**
     * Text is drawn in the colour of the palette index.
     */
    public void setTextColorIndex(int colorIndex) {
        setColor(new RgbColor(colorIndex, true));
    }

    /**
     * The width of one level of cell indent: one character of the current font.
     */
    public int getIndentWidth() {
        return measureChar('0');
    }

    /**
     * Rewrites the shared pathBuffer in place, so any stroke set earlier through setPath is
     * replaced.
     */
    public void setShapeStroke(int pattern, int widthIndex, RgbColor rgb) {
        this.pathBuffer.update(pattern, rgb, widthIndex, false);
        this.pathTarget = this.pathBuffer;
    }

    public void setShapeStrokeWidth(int pattern, int index, int rgb) {
        this.pathBuffer.update(pattern, new RgbColor(rgb), index, false);
        this.pathTarget = this.pathBuffer;
    }

    /**
     * Draws a bevel in five mode bands from the outer edge inward: outer top-left, inner top-left,
     * interior, outer bottom-right, inner bottom-right, with invert swapping the light and dark
     * modes. The bottom and right strips come after the top and left ones and overlap them at the
     * corners. A 10 by 6 box at (0,0) gets a 6 by 2 interior at (2,2). The fill target is left in
     * the last mode used, not the one set before the call.
     */
    public void drawBorder(int x, int y, int width, int height, boolean invert) {
        setOutlineMode(invert ? 72 : 2);
        fillRect(x, y, width - 1, 1);
        fillRect(x, y + 1, 1, height - 2);
        setOutlineMode(invert ? 2 : 67);
        fillRect(x + 1, y + 1, width - 3, 1);
        fillRect(x + 1, y + 2, 1, height - 4);
        setOutlineMode(2);
        fillRect(x + 2, y + 2, width - 4, height - 4);
        setOutlineMode(invert ? 72 : 4);
        fillRect(x, (y + height) - 1, width, 1);
        fillRect((x + width) - 1, y, 1, height);
        setOutlineMode(invert ? 2 : 72);
        fillRect(x + 1, (y + height) - 2, width - 2, 1);
        fillRect((x + width) - 2, y + 1, 1, height - 2);
    }

    /**
     * Like drawBorder, with invert swapping modes 71 and 67 and modes 72 and 73, and the interior
     * drawn in prevMode, which is also the mode left set. The top row and left column run full
     * length while the bottom and right strips start one pixel in, so the top and left strips keep
     * the shared corners.
     */
    public void drawBorderGradient(int left, int top, int width, int height, boolean invert, int prevMode) {
        setOutlineMode(invert ? 67 : 71);
        fillRect(left, top, width, 1);
        fillRect(left, top + 1, 1, height - 1);
        setOutlineMode(invert ? 73 : 72);
        fillRect(left + 1, top + 1, width - 2, 1);
        fillRect(left + 1, top + 2, 1, height - 3);
        setOutlineMode(prevMode);
        fillRect(left + 2, top + 2, width - 4, height - 4);
        setOutlineMode(invert ? 71 : 67);
        fillRect(left + 1, (top + height) - 1, width - 1, 1);
        fillRect((left + width) - 1, top + 1, 1, height - 2);
        setOutlineMode(invert ? 72 : 73);
        fillRect(left + 2, (top + height) - 2, width - 3, 1);
        fillRect((left + width) - 2, top + 2, 1, height - 4);
    }

    /**
     * Moves the origin by the pen's distance from the base plus the offset, then subtracts that
     * move from pen and anchor so they keep their place. Pen 50, base 10 and offset 5 move by 45
     * and leave the pen at 5.
     */
    protected void flushOffset() {
        int dx = (this.penX - this.baseX) + this.offsetX;
        int dy = (this.penY - this.baseY) + this.offsetY;
        moveTo(dx, dy);
        this.penX -= dx;
        this.penY -= dy;
        this.anchorX -= dx;
        this.anchorY -= dy;
    }

    /**
     * The move happens at once; a second call with the same offset and no pen change in between
     * moves by 0.
     */
    public void setOffset(int x, int y) {
        this.offsetX = x;
        this.offsetY = y;
        flushOffset();
    }

    /**
     * The rounded rectangle fills when the fill target is enabled, and the ellipse draws when the
     * stroke colour is not set; either, both or neither may run.
     */
    public void drawWithFallback(int left, int top, int width, int height, int arcWidth, int arcHeight) {
        if (!this.target.isDisabled()) {
            drawRoundRect(left, top, width, height, arcWidth, arcHeight);
        }
        if (!this.pathTarget.isColorSet()) {
            drawEllipse(left, top, width, height, arcWidth, arcHeight);
        }
    }

    public void fillBounds(Box bounds) {
        fillRectBoth(bounds.originX, bounds.originY, bounds.width, bounds.height);
    }

    public void fillRectBoth(int x, int y, int width, int height) {
        if (!this.target.isDisabled()) {
            fillRect(x, y, width, height);
        }
        if (!this.pathTarget.isColorSet()) {
            drawRect(x, y, width, height);
        }
    }

    /**
     * The outline uses the corners sorted: (10,20) and (4,5) give x 4, y 5, width 6 and height 15.
     */
    public void strokeRectBoth(int ax, int ay, int bx, int by, int x, int y) {
        if (!this.target.isDisabled()) {
            fillRoundRect(ax, ay, bx, by, x, y);
        }
        if (!this.pathTarget.isColorSet()) {
            drawRect(MathUtil.min(ax, bx), MathUtil.min(ay, by), Math.abs(bx - ax), Math.abs(by - ay));
        }
    }

    /**
     * Puts the fill and the outline in one group.
     */
    public void fillRectWrapped(int x, int y, int width, int height) {
        beginGroup();
        fillRectBoth(x, y, width, height);
        endGroup();
    }

    public void drawRectBoth(int x, int y, int width, int height) {
        if (!this.target.isDisabled()) {
            drawLine(x, y, width, height);
        }
        if (!this.pathTarget.isColorSet()) {
            drawSegment(x, y, width, height);
        }
    }

    public void fillRectOnly(int x, int y, int width, int height) {
        if (!this.target.isDisabled()) {
            fillRect(x, y, width, height);
        }
    }

    /**
     * Saves the fill target in scratchTarget, fills in the given mode, then puts the saved target
     * back; the stroke target is untouched.
     */
    public void drawWithStroke(int left, int top, int w, int h, int type) {
        this.scratchTarget.assign(this.defaultTarget);
        setOutlineMode(type);
        fillRect(left, top, w, h);
        setTarget(this.scratchTarget);
    }

    public void drawFilledRect(int x, int y, int width, int height) {
        drawWithStroke(x, y, width, height, 4);
    }

    /**
     * Takes corners; right below left gives a negative width.
     */
    public void frameRectCoords(int left, int top, int right, int bottom) {
        drawFrame(left, top, right - left, bottom - top);
    }

    public void frameRect(IntRect rect) {
        frameRectCoords(rect.left, rect.top, rect.right, rect.bottom);
    }

    public void frameBounds(Box bounds) {
        drawFrame(bounds.originX, bounds.originY, bounds.width, bounds.height);
    }

    /**
     * Returns 2 when the bounds reported after framing have no width or height, otherwise 3.
     */
    public int frameRectWithType(int left, int top, int right, int bottom) {
        drawFrame(left, top, right - left, bottom - top);
        Box db = getBounds();
        if (db.width <= 0 || db.height <= 0) {
            return 2;
        }
        return 3;
    }

    public int frameRectType(IntRect r) {
        return frameRectWithType(r.left, r.top, r.right, r.bottom);
    }

    public void flush() {
        reset();
    }

    public void clipFillRect(IntRect r) {
        resetFrame(r.left, r.top, r.right - r.left, r.bottom - r.top);
    }

    /**
     * reset runs before drawFrame; text drawing ends such a clip with finish, that is
     * flushPending.
     */
    public void resetFrame(int x, int y, int width, int height) {
        reset();
        drawFrame(x, y, width, height);
    }

    public void finish() {
        flushPending();
    }

    public void drawBlockChecked(PointList points) {
        if (!this.target.isDisabled()) {
            drawBlock(points);
        }
        if (!this.pathTarget.isColorSet()) {
            drawBlockOutline(points);
        }
    }

    public void setAnchor(int x, int y) {
        this.anchorX = x;
        this.anchorY = y;
    }

    /**
     * Starts at the end of the previous lineTo or setAnchor, so calls chain into a polyline.
     */
    public void lineToAnchor(int x2, int y2) {
        lineTo(this.anchorX, this.anchorY, x2, y2);
    }

    /**
     * The anchor moves even when no line is drawn, so a chain keeps going while the stroke is off.
     */
    public void lineTo(int x1, int y1, int x2, int y2) {
        if (!this.pathTarget.isColorSet()) {
            drawArc(x1, y1, x2, y2);
        }
        this.anchorX = x2;
        this.anchorY = y2;
    }

    public void lineToPoint(CornerRect pt) {
        lineTo(pt.x1, pt.y1, pt.x2, pt.y2);
    }

    /**
     * The window runs from -100000 to 100000 on both axes.
     */
    public void drawPath(RectRegion lines) {
        drawPathAt(lines, -100000, -100000, 200000, 200000);
    }

    /**
     * clipRect is set to the window again before each intersection, and only the part of a
     * rectangle inside the window is filled; with no rectangles no group is opened.
     */
    public void drawPathAt(RectRegion lines, int left, int top, int width, int height) {
        int count = lines.getCount();
        if (count != 0) {
            beginGroup();
            for (int i = 0; i < count; i++) {
                this.clipRect.setBounds(left, top, left + width, top + height);
                if (this.clipRect.intersectWith(lines.getRect(i))) {
                    fillRect(this.clipRect.left, this.clipRect.top, this.clipRect.getWidth(), this.clipRect.getHeight());
                }
            }
            endGroup();
        }
    }

    public int measureText(TextBuffer buf) {
        return measureChars(buf.chars, 0, buf.length);
    }

    public int measureTextRange(TextBuffer buf, int start, int len) {
        return measureChars(buf.chars, start, len);
    }

    public int measureCharOffset(char c) {
        return measureChar(c);
    }

    public boolean isFixedWidth() {
        return getLineStyle() == 1;
    }

    /**
     * Overriding this to return true makes moveTo do nothing.
     */
    public boolean isSkipped() {
        return false;
    }

    public boolean isFlag1() {
        return (this.flags & 1) != 0;
    }

    /**
     * Percent 100, with the rounded zoomed height as spacing.
     */
    public void applyStyleDefault(FontFormat style) {
        applyStyleCached(style, 100, getScaledHeightPx());
    }

    public void setColorRgb(int rgb) {
        setColor(new RgbColor(rgb));
    }

    /**
     * The colour goes both to the decoration strokes and into the font style, so text and its
     * lines share it.
     */
    public void setColor(RgbColor color) {
        this.color = color;
        this.style.setColor(color);
    }

    /**
     * size.y is the line height of the font, whatever characters the range holds.
     */
    public void fillMeasure(TextBuffer buf, int start, int len, IntPoint size) {
        size.x = measureTextRange(buf, start, len);
        size.y = getHeight();
    }

    /**
     * Returns false with no clip or when the text box, x to x plus its width and y to y plus the
     * line height, lies in the clip; otherwise sets the clip and returns true so the caller ends
     * it with finish.
     */
    private boolean clipIfNeeded(TextBuffer buf, int x, int y, int start, int len, IntRect clip) {
        if (clip == null || clip.containsRect(x, y, x + measureTextRange(buf, start, len), y + getHeight())) {
            return false;
        }
        clipFillRect(clip);
        return true;
    }

    /**
     * mode may hold only the two flags that getDigitFlags returns, 268435456 and 536870912, which
     * add up to 805306368; any other bit throws AssertionError. A length of 0 or less draws
     * nothing. The plain path puts the baseline at y plus the ascent plus half the descent rounded
     * up, so ascent 12 and descent 3 give y plus 14.
     */
    public void drawText(int x, int y, boolean clipOnDemand, IntRect clip, TextBuffer buf, int start, int len, FormatRuns formatRuns, long mode) {
        if ((805306368 & mode) != mode) {
            throw new AssertionError();
        } else if (len > 0) {
            boolean withClip = clipOnDemand && clipIfNeeded(buf, x, y, start, len, clip);
            if (formatRuns != null || mode != 0) {
                getLayout().renderText(this, x, y, buf, start, len, formatRuns, mode);
            } else {
                drawTextAt(buf, start, len, x, y + getAscent() + ((int) ((((double) getDescent()) / 2.0d) + 0.5d)));
            }
            if (withClip) {
                finish();
            }
        }
    }

    /**
     * Passes mode 0, so text drawn without format runs takes the plain path.
     */
    public final void drawTextRange(int x, int y, boolean clipOnDemand, IntRect clip, TextBuffer buf, int start, int len, FormatRuns formatRuns) {
        drawText(x, y, clipOnDemand, clip, buf, start, len, formatRuns, 0);
    }

    public final void drawTextX(int x, int y, boolean clipOnDemand, IntRect clip, TextBuffer buf, FormatRuns formatRuns) {
        drawTextRange(x, y, clipOnDemand, clip, buf, 0, buf.length, formatRuns);
    }

    public final void drawTextSimple(int x, int y, boolean clipOnDemand, IntRect clip, TextBuffer buf) {
        drawTextX(x, y, clipOnDemand, clip, buf, null);
    }

    public final void drawTextInRect(TextBuffer buf, IntRect r, IntRect clip, FormatRuns formatRuns) {
        drawTextX(r.left, r.top, true, clip, buf, formatRuns);
    }

    /**
     * Each run's position ends the chunk before it: runs at 3 and 7 in a 10-character text draw 0
     * to 3, 3 to 7 and 7 to 10. After each chunk x advances by that run's width and spacing, and
     * all chunks share the baseline at rect.top plus the ascent. clip must not be null, and the
     * clip is set only when it does not contain rect.
     */
    public void drawRuledLines(TextRunBuilder textRuns, IntRect rect, IntRect clip) {
        boolean setClip = !clip.containsRect(rect);
        if (setClip) {
            clipFillRect(clip);
        }
        int prevOffset = 0;
        int x = rect.left;
        int y = rect.top + getAscent();
        int i = 0;
        while (i < textRuns.runCount) {
            TextSegment run = textRuns.runs[i];
            drawTextAt(textRuns, prevOffset, run.position - prevOffset, x, y);
            prevOffset = run.position;
            x += run.width + run.spacing;
            i++;
        }
        drawTextAt(textRuns, prevOffset, textRuns.length - prevOffset, x, y);
        if (setClip) {
            finish();
        }
    }

    /**
     * Copies box into measureRect, lets the layout resize it, then copies back only width and
     * height, so box keeps its origin.
     */
    public void measureIntoFlags(TextBuffer buf, Box box, long flags) {
        this.measureRect.setFromBox(box);
        drawTextFlags(buf, this.measureRect, flags);
        box.width = this.measureRect.getWidth();
        box.height = this.measureRect.getHeight();
    }

    /**
     * The same round trip, laid out with a text style.
     */
    public void measureIntoStyle(TextBuffer buf, Box box, TextStyleData style) {
        this.measureRect.setFromBox(box);
        drawTextLayout(buf, this.measureRect, style);
        box.width = this.measureRect.getWidth();
        box.height = this.measureRect.getHeight();
    }

    public void measureIntoStyleFlags(TextBuffer buf, Box box, TextStyleData style, long flags) {
        this.measureRect.setFromBox(box);
        drawTextLayoutFlags(buf, this.measureRect, style, flags);
        box.width = this.measureRect.getWidth();
        box.height = this.measureRect.getHeight();
    }

    /**
     * Draws the text laid out in the box in the style, as measureIntoStyle measures it.
     */
    public void drawText(TextBuffer buf, Box box, TextStyleData style) {
        this.measureRect.setFromBox(box);
        drawTextLayout(buf, this.measureRect, style);
    }

    protected LayoutHelper getLayout() {
        if (this.layoutEngine == null) {
            this.layoutEngine = new LayoutHelper(null, this.provider);
        }
        return this.layoutEngine;
    }

    // Returns the direction flag for the range when it contains a digit, otherwise 0.
    protected final long getDigitFlags(char[] chars, int start, int len) {
        long fmt;
        // Classifier result 2 picks 536870912, anything else 268435456; the scan returns that flag
        // at the first ASCII digit, so "12ab" returns it at once and "abc" gives 0.
        if (getLayout().getClassifier().classify(chars, start, len) == 2) {
            fmt = 536870912;
        } else {
            fmt = 268435456;
        }
        int endIndex = start + len;
        int i = start;
        while (i < endIndex) {
            char ch = chars[i];
            if (ch > '9' || ch < '0') {
                i++;
            } else {
                return fmt;
            }
        }
        return 0;
    }

    public void drawTextLayout(TextBuffer buf, IntRect rect, TextStyleData style) {
        getLayout().renderLayout(this, buf, rect, style, 0);
    }

    public void drawTextLayoutFlags(TextBuffer buf, IntRect rect, TextStyleData style, long flags) {
        getLayout().renderLayout(this, buf, rect, style, flags);
    }

    public void drawWrappedText(WrapLayout wrapLines, IntRect rect, long flags) {
        getLayout().renderWrapped(this, wrapLines, rect, flags);
    }

    public void drawTextFlags(TextBuffer buf, IntRect rect, long flags) {
        drawTextFlagsEx(buf, rect, flags, null);
    }

    public void drawTextFlagsEx(TextBuffer buf, IntRect rect, long flags, FormatRuns formatRuns) {
        getLayout().renderFlags(this, buf, rect, flags, formatRuns);
    }

    /**
     * A zero length draws neither the characters nor any decoration line.
     */
    public void drawTextAt(TextBuffer buf, int start, int len, int x, int y) {
        if (len != 0) {
            drawChars(buf.chars, start, len, x, y);
            // Decoration lines use the current color and replace the path stroke. The underline
            // sits half the underline offset below y, the strikeout line a third of the ascent
            // above it: ascent 12 gives 4.
            if (this.style.strikeout || this.style.underline) {
                setShapeStroke(1, 1, this.color);
                int endX = x + measureTextRange(buf, start, len);
                if (this.style.underline) {
                    // Integer division: an underline offset of 5 puts the line at y plus 2.
                    lineTo(x, y + (getUnderlineOffset() / 2), endX, y + (getUnderlineOffset() / 2));
                }
                if (this.style.strikeout) {
                    lineTo(x, y - (getAscent() / 3), endX, y - (getAscent() / 3));
                }
            }
        }
    }

    /**
     * Draws unrotated when the angle is 0 or flag bit 2 is off, so rotation needs setFlag2(true).
     * Decoration lines get stroke width index 20 and run the text width along the angle: at pi/2
     * with width 100 the underline goes from (x,y) to (x, y plus 100).
     */
    public void drawTextRotated(TextBuffer buf, int start, int len, int x, int y, double angle) {
        if (angle == 0.0d || !isFlag2()) {
            drawTextAt(buf, start, len, x, y);
        } else if (len != 0) {
            drawCharsRotated(buf.chars, start, len, x, y, angle);
            if (this.style.strikeout || this.style.underline) {
                setShapeStroke(1, 20, this.color);
                double sinA = Math.sin(angle);
                double cosA = Math.cos(angle);
                int dx = measureTextRange(buf, start, len);
                if (this.style.underline) {
                    lineTo(x, y, (int) (((double) x) + (((double) dx) * cosA) + 0.5d), (int) (((double) y) + (((double) dx) * sinA) + 0.5d));
                }
                if (this.style.strikeout) {
                    // The strikeout start is moved across the text by half the height less the
                    // underline offset; at pi/2 with offset 4 and height 20 it starts 6 to the
                    // right of x.
                    int x2 = (int) ((((double) x) - (((double) getUnderlineOffset()) * sinA)) + (((double) (getHeight() / 2)) * sinA) + 0.5d);
                    int y2 = (int) ((((double) y) + (((double) getUnderlineOffset()) * cosA)) - (((double) (getHeight() / 2)) * cosA) + 0.5d);
                    lineTo(x2, y2, (int) (((double) x2) + (((double) dx) * cosA) + 0.5d), (int) (((double) y2) + (((double) dx) * sinA) + 0.5d));
                }
            }
        }
    }

    public BaseFlags getTarget() {
        return this.target;
    }

    public FontFormat getStyle() {
        return this.style;
    }

    /**
     * True only when the current style has a colour index other than -1 and matches the new one in
     * height, bold, italic and font name, a null current name matching any; the new style is
     * copied in either way.
     */
    protected boolean applyStyleChanged(FontFormat newStyle) {
        boolean res = this.style.getColor().getIndex() != -1 && this.style.height == newStyle.height && this.style.bold == newStyle.bold && this.style.italic == newStyle.italic && (this.style.fontName == null || this.style.fontName.equals(newStyle.fontName));
        this.style.copyFrom(newStyle);
        return res;
    }

    /**
     * Null sets the saved values to -1, so the next call applies unless it passes percent -1.
     */
    public void applyStyleCached(FontFormat style, int percent, int spacing) {
        if (style == null) {
            this.savedPercent = -1;
            this.savedSpacing = -1;
            this.savedZoom = -1;
            this.style.setColor(new RgbColor(-1));
            return;
        }
        this.color = style.getColor();
        // applyStyleChanged runs first and always copies the new style in, even when applyStyle is
        // then skipped; applyStyle runs unless the font is unchanged and percent, spacing and zoom
        // all equal the saved ones.
        if (!applyStyleChanged(style) || percent != this.savedPercent || spacing != this.savedSpacing || getZoomPercent() != this.savedZoom) {
            this.savedPercent = percent;
            this.savedSpacing = spacing;
            this.savedZoom = getZoomPercent();
            applyStyle(style, percent, spacing);
        }
    }

    /**
     * Falls back to the rounded zoomed height while no spacing is saved.
     */
    public int getSpacingOrDefault() {
        return this.savedSpacing != -1 ? this.savedSpacing : getScaledHeightPx();
    }

    public int getPercent() {
        return this.savedPercent != -1 ? this.savedPercent : 100;
    }

    public boolean isIgnoreLayout() {
        return this.ignoreLayout;
    }

    public void setIgnoreLayout(boolean ignoreLayout) {
        this.ignoreLayout = ignoreLayout;
    }

    /**
     * Empty here; subclasses override it and fillBezier to draw curves.
     */
    public void drawBezier(double startX, double startY, double ctrlX, double ctrlY, double endX, double endY) {
    }

    public void fillBezier(double startX, double startY, double ctrlX, double ctrlY, double endX, double endY) {
    }

    /**
     * Applies the shared fill and stroke tests, with drawBezier on the fill side and fillBezier on
     * the stroke side.
     */
    public void strokeBezier(double startX, double startY, double ctrlX, double ctrlY, double endX, double endY) {
        if (!this.target.isDisabled()) {
            drawBezier(startX, startY, ctrlX, ctrlY, endX, endY);
        }
        if (!this.pathTarget.isColorSet()) {
            fillBezier(startX, startY, ctrlX, ctrlY, endX, endY);
        }
    }

    // 1 when the scaled thickness is odd or not positive, 0 when it is even.
    public int computeRowFlag(CellFormat cf) {
        // A thickness that scales to 3 or to 0 gives 1, one that scales to 4 gives 0.
        int thickness = toDeviceX(cf.getThickness());
        return thickness <= 0 || thickness % 2 != 0 ? 1 : 0;
    }

    public int computeColFlag(CellFormat cf) {
        int thickness = toDeviceY(cf.getThickness());
        return thickness <= 0 || thickness % 2 != 0 ? 1 : 0;
    }

    /**
     * The product is taken in long, so value times percent cannot overflow int, then truncated: 7
     * at 150 percent gives 10.
     */
    private static int scaleFraction(int value, int percent) {
        return (int) (((((long) value) * ((long) percent)) / 100) & -1);
    }

    /**
     * At 100 the value comes back exactly; round false truncates, so 3 at 190 percent gives 5.
     */
    protected static int scaleMaybeRound(int value, int percent, boolean round) {
        if (percent == 100) {
            return value;
        }
        return round ? scaleToIntPercent(value, percent) : scaleFraction(value, percent);
    }

    public int scaleHeight(int percent, boolean round) {
        return scaleMaybeRound(getHeight(), percent, round);
    }

    public int scaleAscent(int percent, boolean round) {
        return scaleMaybeRound(getAscent(), percent, round);
    }

    /**
     * g rounds the half through roundToInt; without it integer division truncates, so n 5 adds 2.
     * The Copy variant and the two subtracting methods work the same way.
     */
    public int addHalfExtent(int v, int n, boolean g) {
        return v + (g ? roundToInt(((double) n) / 2.0d) : n / 2);
    }

    public int addHalfExtentCopy(int v, int n, boolean g) {
        return v + (g ? roundToInt(((double) n) / 2.0d) : n / 2);
    }

    public int subHalfExtent(int v, int n, boolean g) {
        return v - (g ? roundToInt(((double) n) / 2.0d) : n / 2);
    }

    public int subHalfExtentCopy(int v, int n, boolean g) {
        return v - (g ? roundToInt(((double) n) / 2.0d) : n / 2);
    }

    /**
     * Twips to device pixels through the zoomed size, as toDeviceX.
     */
    public int scaleX(int x) {
        return toDeviceX(x);
    }

    public int scaleY(int y) {
        return toDeviceY(y);
    }

    /**
     * Each identity method returns its argument unchanged; scaleWidth relies on identityDouble, so
     * a subclass override changes that result too.
     */
    public double identityDouble(double v) {
        return v;
    }

    public int identityInt(int v) {
        return v;
    }

    public double identityDoubleY(double v) {
        return v;
    }

    public int identityIntY(int v) {
        return v;
    }

    public double identityDoubleZ(double v) {
        return v;
    }

    public int identityIntZ(int v) {
        return v;
    }

    /**
     * Font height in twips times zoom, over 1440: height 240 at zoom 96 gives 16. When percent is
     * not 100 and the zoomed height scaled by percent differs from the zoom argument, that length
     * is also scaled by percent.
     */
    protected int computeLength(FontFormat font, int percent, int zoomPercent) {
        double raw = ((double) font.height) * ((double) zoomPercent);
        if (percent != 100 && scaleToIntPercent((double) getScaledHeightPx(), percent) != zoomPercent) {
            return scaleToIntPercent(raw / 1440.0d, percent);
        }
        return roundToInt(raw / 1440.0d);
    }

    /**
     * Rotation bits of the text-layout flags for a cell rotation, as packBits32.
     */
    public static long rotationFlags(short rotation) {
        return packBits32(rotation);
    }

    /**
     * The vertical resolution of the device, pixels per inch, without the zoom.
     */
    public int getResolution() {
        return getRawHeightPx();
    }

    /**
     * The horizontal resolution of the device, pixels per inch, without the zoom.
     */
    public int getDeviceResolution() {
        return getWidthPx();
    }

    /**
     * Makes the font current at the zoom percent, with the resolution as the spacing of
     * applyStyleCached.
     */
    public void setFont(FontFormat font, int zoom, int resolution) {
        applyStyleCached(font, zoom, resolution);
    }

    /**
     * The height of a line of the current font.
     */
    public int getFontHeight() {
        return getHeight();
    }

    /**
     * Lays the text out in rect with the flags and format runs, as drawTextFlagsEx, without drawing
     * it; rect then holds the size the text takes.
     */
    public void measure(TextRunBuilder text, IntRect rect, long flags, FormatRuns formatRuns) {
        // MEASURE_ONLY is added to the caller's flags, which are kept.
        drawTextFlagsEx(text, rect, flags | LayoutHelper.MEASURE_ONLY, formatRuns);
    }

    /**
     * A width in pixels as device units.
     */
    public double scaleWidth(double width) {
        return identityDouble(width);
    }

    /**
     * The margin between a cell's edge and its text: one pixel on screen, about 1/72 inch of the
     * zoomed resolution (at least 1) when printing.
     */
    public int getCellMargin() {
        if (!this.printing) {
            return 1;
        }
        int margin = (getHeightPx() + 36) / 72;
        return margin == 0 ? 1 : margin;
    }

    /**
     * The room a cell needs beside its text: the three cell margins that a measuring rectangle
     * leaves out of the column width.
     */
    public int getPadding() {
        // With a screen margin of 1 this gives 3.
        return 3 * getCellMargin();
    }

    /**
     * The width that a padding character of a formatted text adds: the width of that character.
     */
    public int getExtraWidth(char c) {
        return measureChar(c);
    }

    public boolean isPrintMode() {
        return this.printing;
    }

    public void setPrintMode(boolean printing) {
        this.printing = printing;
    }

    /**
     * Moves the origin of all later drawing by x and y.
     */
    public void translate(int x, int y) {
        // Goes through moveTo, so isSkipped and getPathBuilder apply here too.
        moveTo(x, y);
    }

    /**
     * Narrows the clip to the rectangle until restoreClip.
     */
    public void setClip(IntRect rect) {
        // Frames the rectangle with drawFrame, the same call clipFillRect makes after its reset.
        drawFrame(rect.left, rect.top, rect.getWidth(), rect.getHeight());
    }

    /**
     * Puts back the clip that the last setClip narrowed.
     */
    public void restoreClip() {
        flushPending();
    }
}
