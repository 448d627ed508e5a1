/*
 * Holds the settings of one style for a table or pivot selection: flags that say which parts
 * apply, and the values of those parts (border lines, fill, font, alignment, wrapping, indent,
 * number format). Apply flags and values are separate fields, so a value can be set while its part
 * stays switched off. The style owns one Border object, and getBorder hands out that same object
 * for callers to edit. reset returns every setting to zero, false or null in place and keeps the
 * context.
 */
package com.selnotia.ss.layout;

import com.selnotia.common.ColorIndex;

/**
 * Style of a predefined table or pivot selection: which parts apply (font, fill, border and
 * each border side), the border lines, underline, font scheme, and whether the style is empty or
 * kept in the legacy form.
 */
public class CellStyle {

    /**
     * Fixed at construction and left untouched by reset, so a reset style still belongs to the
     * same workbook context.
     */
    private final WorkbookContext context;

    /**
     * Created once with the style and never replaced. Edits made through getBorder change this
     * style directly, and reset clears this same object rather than making a new one.
     */
    private final Border border = new Border();

    /**
     * Each apply flag only marks whether a part takes effect. Setting or clearing a flag leaves
     * the matching values as they are.
     */
    private boolean applyFont;

    private boolean applyFill;

    private boolean applyBorder;

    /**
     * The side flags are kept apart from applyBorder, and setting applyBorder changes none of
     * them.
     */
    private boolean applyLeft;

    private boolean applyRight;

    private boolean applyTop;

    private boolean applyBottom;

    private boolean applyDiagonal;

    private boolean underline;

    private int fontScheme;

    private boolean empty;

    private boolean legacy;

    public CellStyle(WorkbookContext context)
    {
        this.context = context;
    }

    public WorkbookContext getContext()
    {
        return context;
    }

    /**
     * Back to a style that applies nothing.
     */
    public void reset()
    {
        // Zeroes the five line styles, nulls their five colors and clears both diagonal
        // directions.
        border.setLines(0, 0, 0, 0, 0, null, null, null, null, null, false, false);
        applyFont = applyFill = applyBorder = false;
        applyLeft = applyRight = applyTop = applyBottom = applyDiagonal = false;
        underline = false;
        fontScheme = 0;
        empty = false;
        legacy = false;
        // Pattern 0 means no fill, and tint 0 leaves the color unchanged.
        setFill(0, null, 0);
        setFont(0, null);
        // A chained assignment that puts 0 in all three fields, which is general alignment and the
        // general number format.
        alignment = indent = numberFormat = 0;
        wrapText = false;
        // setLines does not touch the inner vertical and horizontal lines, so they are cleared
        // here. Without these two lines a reset style would keep the inner lines from its previous
        // use.
        border.vertical = border.horizontal = 0;
        border.verticalColor = border.horizontalColor = null;
    }

    /**
     * Returns the live object, not a copy.
     */
    public Border getBorder()
    {
        return border;
    }

    public boolean isApplyFont()
    {
        return applyFont;
    }

    public void setApplyFont(boolean apply)
    {
        applyFont = apply;
    }

    public boolean isApplyFill()
    {
        return applyFill;
    }

    public void setApplyFill(boolean apply)
    {
        applyFill = apply;
    }

    public boolean isApplyBorder()
    {
        return applyBorder;
    }

    public void setApplyBorder(boolean apply)
    {
        applyBorder = apply;
    }

    public boolean isApplyLeft()
    {
        return applyLeft;
    }

    public void setApplyLeft(boolean apply)
    {
        applyLeft = apply;
    }

    public boolean isApplyRight()
    {
        return applyRight;
    }

    public void setApplyRight(boolean apply)
    {
        applyRight = apply;
    }

    public boolean isApplyTop()
    {
        return applyTop;
    }

    public void setApplyTop(boolean apply)
    {
        applyTop = apply;
    }

    public boolean isApplyBottom()
    {
        return applyBottom;
    }

    public void setApplyBottom(boolean apply)
    {
        applyBottom = apply;
    }

    public boolean isApplyDiagonal()
    {
        return applyDiagonal;
    }

    public void setApplyDiagonal(boolean apply)
    {
        applyDiagonal = apply;
    }

    public boolean isUnderline()
    {
        return underline;
    }

    public void setUnderline(boolean underline)
    {
        this.underline = underline;
    }

    public int getFontScheme()
    {
        return fontScheme;
    }

    public void setFontScheme(int scheme)
    {
        fontScheme = scheme;
    }

    public boolean isEmpty()
    {
        return empty;
    }

    public void setEmpty(boolean empty)
    {
        this.empty = empty;
    }

    public boolean isLegacy()
    {
        return legacy;
    }

    public void setLegacy(boolean legacy)
    {
        this.legacy = legacy;
    }

    /**
     * Fill pattern (0 none, 1 solid, above 1 a shading pattern), its color and the tint that
     * lightens (above 0) or darkens (below 0) the color.
     */
    private int fillPattern;

    private ColorIndex fillColor;

    private double tint;

    /**
     * Font style: bit 1 bold, bit 2 italic.
     */
    private int fontStyle;

    private ColorIndex fontColor;

    /**
     * Horizontal alignment: 0 general, 1 left, 2 center, 3 right, 4 fill.
     */
    private int alignment;

    private boolean wrapText;

    private int indent;

    /**
     * Built-in number format, 0 for general.
     */
    private int numberFormat;

    /**
     * Replaces pattern, color and tint together, so a caller changing only the color must pass the
     * current pattern and tint back in.
     */
    public void setFill(int pattern, ColorIndex color, double tint)
    {
        this.fillPattern = pattern;
        this.fillColor = color;
        this.tint = tint;
    }

    public int getFillPattern()
    {
        return fillPattern;
    }

    public ColorIndex getFillColor()
    {
        return fillColor;
    }

    public double getTint()
    {
        return tint;
    }

    /**
     * Replaces the style bits and the color together; there is no setter for either one alone.
     */
    public void setFont(int fontStyle, ColorIndex fontColor)
    {
        this.fontStyle = fontStyle;
        this.fontColor = fontColor;
    }

    public int getFontStyle()
    {
        return fontStyle;
    }

    public ColorIndex getFontColor()
    {
        return fontColor;
    }

    public int getAlignment()
    {
        return alignment;
    }

    /**
     * Stored as given. No check limits it to the listed alignment values.
     */
    public void setAlignment(int alignment)
    {
        this.alignment = alignment;
    }

    public boolean isWrapText()
    {
        return wrapText;
    }

    public void setWrapText(boolean wrapText)
    {
        this.wrapText = wrapText;
    }

    public int getIndent()
    {
        return indent;
    }

    public void setIndent(int indent)
    {
        this.indent = indent;
    }

    public int getNumberFormat()
    {
        return numberFormat;
    }

    public void setNumberFormat(int numberFormat)
    {
        this.numberFormat = numberFormat;
    }

    /**
     * Line styles and colors of the four sides and the diagonal, and of the inner vertical and
     * horizontal lines of a range.
     */
    public static class Border
    {
        public int left;
        public int right;
        public int top;
        public int bottom;
        public int diagonal;
        public ColorIndex leftColor;
        public ColorIndex rightColor;
        public ColorIndex topColor;
        public ColorIndex bottomColor;
        public ColorIndex diagonalColor;
        /**
         * The inner lines of a range are set only by assigning these fields directly, because
         * setLines leaves them out.
         */
        public int vertical;
        public int horizontal;
        public ColorIndex verticalColor;
        public ColorIndex horizontalColor;
        public boolean diagonalUp;
        public boolean diagonalDown;

        /**
         * Sets twelve of the sixteen fields. The inner vertical and horizontal styles and their
         * colors keep whatever they held.
         */
        public void setLines(int left, int right, int top, int bottom, int diagonal,
            ColorIndex leftColor, ColorIndex rightColor, ColorIndex topColor,
            ColorIndex bottomColor, ColorIndex diagonalColor, boolean diagonalUp,
            boolean diagonalDown)
        {
            this.left = left;
            this.right = right;
            this.top = top;
            this.bottom = bottom;
            this.diagonal = diagonal;
            this.leftColor = leftColor;
            this.rightColor = rightColor;
            this.topColor = topColor;
            this.bottomColor = bottomColor;
            this.diagonalColor = diagonalColor;
            this.diagonalUp = diagonalUp;
            this.diagonalDown = diagonalDown;
        }
    }
}
