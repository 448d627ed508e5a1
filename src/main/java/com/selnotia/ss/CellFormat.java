/*
 * Holds the display settings of one cell as values paired with boolean flags that say which of
 * them are set, and converts them to and from an ObjectPool built on the SheetEngine of the owning
 * sheet. toRecord reads the flags in fixed groups: bordersSet, hasFont, hasLeftBorder and
 * hasFormatCode each gate a block of writes into the pool's font, alignment, border and protection
 * records, while the three fill flags and the hidden flag are written with no group check.
 * fromRecord does the reverse: it clears the group flags, reads each section the pool reports,
 * sets the inner flags, and then derives each group flag as the OR of the inner flags it covers.
 * Both conversions run between engine.beginAccess and engine.endAccess, with the release in a
 * finally block. newInstance, copy and copyFrom duplicate a format, and equals compares most of
 * its fields.
 */
package com.selnotia.ss;

import com.selnotia.border.BorderSet;
import com.selnotia.border.CellRef;
import com.selnotia.border.FontRecord;
import com.selnotia.util.BaseObject;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.FormatException;
import com.selnotia.util.FormatOptions;
import com.selnotia.util.Mutable;

/**
 * Display format of a cell, with a flag for each part of it that is set.
 */
public class CellFormat extends BaseObject {
    /**
     * Fixed at construction and not serialized; copyFrom never changes it, so a copy stays bound
     * to the sheet chosen in newInstance, and every engine lookup goes through it.
     */
    private final transient SheetContext2 sheet;
    /**
     * Owned by this format and never replaced: copyFrom fills it in place, and getBorders hands
     * out this same object, so changes made through the getter change this format.
     */
    private final BorderSet borders = new BorderSet();
    private boolean hidden;
    private boolean hasFont;
    private boolean hasFill;
    private boolean hasAlignment;
    private boolean hasProtection;
    private boolean shrinkToFit;
    private boolean hasPattern;
    private boolean hasRotation;
    private boolean hasIndent;
    private boolean hasVerticalAlign;
    /**
     * Written into the alignment record by toRecord only when both hasFont and hasFill are set,
     * and narrowed to a short on the way.
     */
    private int fontIndex;
    private int fillIndex;
    private boolean wrapText;
    private int rotation;
    private int indent;
    private int verticalAlign;
    private boolean locked;
    private boolean rightToLeft;
    private boolean justifyLast;
    private FormatOptions formatRef;
    private boolean bordersSet;
    private boolean borderStyle;
    private boolean borderColor;
    private boolean hasDiagonal;
    private boolean hasRightLine;
    private boolean hasBottomLine;
    private boolean hasPatternColor;
    private boolean hasFontColor;
    private boolean hasBgColor;
    private boolean hasXfIndent;
    /**
     * Set by setFontHeightPts in twentieths of a point, and may be overwritten by fromRecord from
     * either the font record or the alignment record.
     */
    private int fontHeight;
    private short borderCode;
    private boolean hasReadingOrder;
    /**
     * This field, foregroundFill and backgroundColor start as CellRef(0) rather than null, because
     * equals calls equalTo on all three.
     */
    private CellRef foregroundColor = new CellRef(0);
    private boolean hasLeftBorder;
    private boolean hasRightBorder;
    private boolean hasTopBorder;
    private boolean hasBottomBorder;
    private boolean hasDiagonalBorder;
    private boolean hasDiagonalUp;
    private boolean hasDiagonalDown;
    private boolean hasBottomColor;
    private boolean hasTopColor;
    private boolean hasDiagonalColor;
    private boolean hasRightColor;
    private byte pattern;
    private CellRef foregroundFill = new CellRef(0);
    private CellRef backgroundColor = new CellRef(0);
    private boolean hasFormatCode;
    private boolean hasHidden;
    private boolean hasShrinkFlag;
    private boolean hasJustifyDist;
    private boolean hasTextRotation;

    /**
     * Only binds the sheet; every flag starts false, every number at zero, and the three colors at
     * CellRef(0).
     */
    public CellFormat(SheetContext2 sheet) {
        super();
        this.sheet = sheet;
    }

    /**
     * create new instance
     */
    @Override
    public Mutable newInstance(CopyInfo copyinfo) {
        // The cast throws ClassCastException for any CopyInfo that is not a SheetCopyInfo. The new
        // format binds to the target sheet when one is given, otherwise to this format's sheet,
        // and carries no settings until copy fills it.
        SheetCopyInfo copyInfo = (SheetCopyInfo) copyinfo;
        return new CellFormat(copyInfo.hasTargetSheet() ? copyInfo
                .getTargetSheet() : sheet);
    }

    @Override
    public void copy(Const other, CopyInfo copyinfo) {
        // The cast requires a CellFormat; copyinfo is not used, because the sheet was already
        // chosen when newInstance built this object.
        copyFrom((CellFormat) other);
    }

    /**
     * Copies every settings field but not the sheet. The three CellRef fields and formatRef are
     * assigned by reference, so afterwards both formats hold the same objects, while borders is
     * filled through its own copyFrom because the field is final.
     */
    public void copyFrom(CellFormat other) {
        bordersSet = other.bordersSet;
        borderStyle = other.borderStyle;
        borderColor = other.borderColor;
        hasDiagonal = other.hasDiagonal;
        hasRightLine = other.hasRightLine;
        hasBottomLine = other.hasBottomLine;
        hasPatternColor = other.hasPatternColor;
        hasFontColor = other.hasFontColor;
        hasBgColor = other.hasBgColor;
        borderCode = other.borderCode;
        hasReadingOrder = other.hasReadingOrder;
        foregroundColor = other.foregroundColor;
        hasLeftBorder = other.hasLeftBorder;
        hasRightBorder = other.hasRightBorder;
        hasTopBorder = other.hasTopBorder;
        hasBottomBorder = other.hasBottomBorder;
        hasDiagonalBorder = other.hasDiagonalBorder;
        hasDiagonalUp = other.hasDiagonalUp;
        hasDiagonalDown = other.hasDiagonalDown;
        borders.copyFrom(other.borders);
        hasBottomColor = other.hasBottomColor;
        hasTopColor = other.hasTopColor;
        hasDiagonalColor = other.hasDiagonalColor;
        hasRightColor = other.hasRightColor;
        pattern = other.pattern;
        foregroundFill = other.foregroundFill;
        backgroundColor = other.backgroundColor;
        shrinkToFit = other.shrinkToFit;
        rotation = other.rotation;
        hasPattern = other.hasPattern;
        indent = other.indent;
        hasProtection = other.hasProtection;
        wrapText = other.wrapText;
        hasFont = other.hasFont;
        hasFill = other.hasFill;
        fontIndex = other.fontIndex;
        hasAlignment = other.hasAlignment;
        fillIndex = other.fillIndex;
        rightToLeft = other.rightToLeft;
        justifyLast = other.justifyLast;
        formatRef = other.formatRef;
        hidden = other.hidden;
        hasRotation = other.hasRotation;
        hasIndent = other.hasIndent;
        hasVerticalAlign = other.hasVerticalAlign;
        verticalAlign = other.verticalAlign;
        locked = other.locked;
        hasXfIndent = other.hasXfIndent;
        fontHeight = other.fontHeight;
        hasFormatCode = other.hasFormatCode;
        hasHidden = other.hasHidden;
        hasShrinkFlag = other.hasShrinkFlag;
        hasJustifyDist = other.hasJustifyDist;
        hasTextRotation = other.hasTextRotation;
    }

    @Override
    public boolean equals(Const other) {
        if (!(other instanceof CellFormat)) {
            return false;
        }
        CellFormat cellFormat = (CellFormat) other;
        // Fields outside this expression, namely indent, verticalAlign, locked, justifyLast,
        // formatRef, hasPattern, hasRotation, hasIndent and hasVerticalAlign, do not affect the
        // result, so two formats that differ only in those compare equal.
        return bordersSet == cellFormat.bordersSet && borderStyle == cellFormat.borderStyle && borderColor == cellFormat.borderColor && hasDiagonal == cellFormat.hasDiagonal && hasRightLine == cellFormat.hasRightLine && hasBottomLine == cellFormat.hasBottomLine && hasPatternColor == cellFormat.hasPatternColor
                && hasFontColor == cellFormat.hasFontColor && hasBgColor == cellFormat.hasBgColor && borderCode == cellFormat.borderCode && hasReadingOrder == cellFormat.hasReadingOrder && foregroundColor.equalTo(cellFormat.foregroundColor) && hasLeftBorder == cellFormat.hasLeftBorder && hasRightBorder == cellFormat.hasRightBorder
                && hasTopBorder == cellFormat.hasTopBorder && hasBottomBorder == cellFormat.hasBottomBorder && hasDiagonalUp == cellFormat.hasDiagonalUp && hasDiagonalDown == cellFormat.hasDiagonalDown && hasDiagonalBorder == cellFormat.hasDiagonalBorder && borders.sameAs(cellFormat.borders) && hasBottomColor == cellFormat.hasBottomColor
                && hasTopColor == cellFormat.hasTopColor && hasDiagonalColor == cellFormat.hasDiagonalColor && hasRightColor == cellFormat.hasRightColor && pattern == cellFormat.pattern && foregroundFill.equalTo(cellFormat.foregroundFill) && backgroundColor.equalTo(cellFormat.backgroundColor)
                && hidden == cellFormat.hidden && hasXfIndent == cellFormat.hasXfIndent && fontHeight == cellFormat.fontHeight && hasFont == cellFormat.hasFont && hasFill == cellFormat.hasFill && hasAlignment == cellFormat.hasAlignment && hasProtection == cellFormat.hasProtection && shrinkToFit == cellFormat.shrinkToFit
                && fontIndex == cellFormat.fontIndex && fillIndex == cellFormat.fillIndex && wrapText == cellFormat.wrapText && rotation == cellFormat.rotation && rightToLeft == cellFormat.rightToLeft && hasFormatCode == cellFormat.hasFormatCode && hasHidden == cellFormat.hasHidden && hasShrinkFlag == cellFormat.hasShrinkFlag
                && hasJustifyDist == cellFormat.hasJustifyDist && hasTextRotation == cellFormat.hasTextRotation;
    }


    /**
     * Returns the live BorderSet, not a copy; toRecord reads its style and color fields directly.
     */
    public BorderSet getBorders() {
        return borders;
    }

    public SheetContext2 getSheet() {
        return sheet;
    }

    /**
     * Reads the engine field of the bound sheet; a format built with a null sheet throws
     * NullPointerException here, and so does every conversion that calls this.
     */
    public SheetEngine getSheetModel() {
        return getSheet().engine;
    }

    /**
     * Returns hidden.
     *
     * @return boolean
     */
    public boolean getHidden() {
        return hidden;
    }

    /**
     * Sets hidden.
     */
    public void setHidden(boolean value) {
        hidden = value;
    }

    public void setHasFont(boolean value) {
        this.hasFont = value;
    }

    public boolean hasFont() {
        return hasFont;
    }

    public void setHasFill(boolean value) {
        hasFill = value;
    }

    public boolean hasFill() {
        return hasFill;
    }

    public void setHasAlignment(boolean value) {
        this.hasAlignment = value;
    }

    public boolean hasAlignment() {
        return hasAlignment;
    }

    public void setHasProtection(boolean value) {
        this.hasProtection = value;
    }

    public boolean hasProtection() {
        return hasProtection;
    }

    public void setShrinkToFit(boolean value) {
        this.shrinkToFit = value;
    }

    public boolean shrinkToFit() {
        return shrinkToFit;
    }

    public void setHasPattern(boolean value) {
        this.hasPattern = value;
    }

    public boolean hasPattern() {
        return hasPattern;
    }

    public void setHasRotation(boolean value) {
        this.hasRotation = value;
    }

    public boolean hasRotation() {
        return hasRotation;
    }

    public void setHasIndent(boolean value) {
        this.hasIndent = value;
    }

    public boolean hasIndent() {
        return hasIndent;
    }

    public void setHasVerticalAlign(boolean value) {
        this.hasVerticalAlign = value;
    }

    public boolean hasVerticalAlign() {
        return hasVerticalAlign;
    }

    public void setFontIndex(int value) {
        this.fontIndex = value;
    }

    public int fontIndex() {
        return fontIndex;
    }

    public void setFillIndex(int value) {
        this.fillIndex = value;
    }

    public int fillIndex() {
        return fillIndex;
    }

    public void setWrapText(boolean value) {
        this.wrapText = value;
    }

    public boolean wrapText() {
        return wrapText;
    }

    public void setRotation(int value) {
        rotation = value;
    }

    public int rotation() {
        return rotation;
    }

    public void setIndent(int value) {
        this.indent = value;
    }

    public int indent() {
        return indent;
    }

    public void setVerticalAlign(int value) {
        this.verticalAlign = value;
    }

    public int verticalAlign() {
        return verticalAlign;
    }

    public void setLocked(boolean value) {
        this.locked = value;
    }

    public boolean locked() {
        return locked;
    }

    public void setRightToLeft(boolean value) {
        this.rightToLeft = value;
    }

    public boolean rightToLeft() {
        return rightToLeft;
    }

    public void setJustifyLast(boolean value) {
        this.justifyLast = value;
    }

    public boolean justifyLast() {
        return justifyLast;
    }

    public void setFormatRef(FormatOptions value) {
        this.formatRef = value;
    }

    public FormatOptions formatRef() {
        return formatRef;
    }

    public void setBordersSet(boolean value) {
        this.bordersSet = value;
    }

    public boolean bordersSet() {
        return bordersSet;
    }

    public void setBorderStyle(boolean value) {
        this.borderStyle = value;
    }

    public boolean borderStyle() {
        return borderStyle;
    }

    public void setBorderColor(boolean value) {
        this.borderColor = value;
    }

    public boolean borderColor() {
        return borderColor;
    }

    /**
     * Also forces borderColor to true, so a caller that needs a different borderColor must set it
     * after this call.
     */
    public void setHasDiagonal(boolean value) {
        this.hasDiagonal = value;
        setBorderColor(true);
    }

    public boolean hasDiagonal() {
        return hasDiagonal;
    }

    public void setHasRightLine(boolean value) {
        hasRightLine = value;
    }

    public boolean hasRightLine() {
        return hasRightLine;
    }

    /**
     * Also forces hasRightLine to true, so a caller that needs a different hasRightLine must set
     * it after this call.
     */
    public void setHasBottomLine(boolean value) {
        hasBottomLine = value;
        setHasRightLine(true);
    }

    public boolean hasBottomLine() {
        return hasBottomLine;
    }

    public void setHasPatternColor(boolean value) {
        hasPatternColor = value;
    }

    public boolean hasPatternColor() {
        return hasPatternColor;
    }

    public void setHasFontColor(boolean value) {
        hasFontColor = value;
    }

    public boolean hasFontColor() {
        return hasFontColor;
    }

    public void setHasBgColor(boolean value) {
        hasBgColor = value;
    }

    public boolean hasBgColor() {
        return hasBgColor;
    }

    public void setHasXfIndent(boolean value) {
        hasXfIndent = value;
    }

    public boolean hasXfIndent() {
        return hasXfIndent;
    }

    public void setFontHeight(int value) {
        fontHeight = value;
    }

    public int fontHeight() {
        return fontHeight;
    }

    /**
     * Converts points to twentieths of a point, rounding half up by adding 0.5 before the cast.
     * For example 10.03 gives 200.6 + 0.5 = 201.1, stored as 201. The cast truncates toward zero,
     * so negative input rounds differently: -1.0 gives -19.5, stored as -19.
     */
    public void setFontHeightPts(double points) {
        setFontHeight((int) (points * 20 + 0.5));
    }

    /**
     * toRecord only tests this for zero against nonzero, and fromRecord stores only 1 or 0.
     */
    public void setBorderCode(short value) {
        borderCode = value;
    }

    public short borderCode() {
        return borderCode;
    }

    public void setHasReadingOrder(boolean value) {
        hasReadingOrder = value;
    }

    public boolean hasReadingOrder() {
        return hasReadingOrder;
    }

    public void setForegroundColor(CellRef value) {
        foregroundColor = value;
    }

    public CellRef foregroundColor() {
        return foregroundColor;
    }

    public void setHasLeftBorder(boolean value) {
        hasLeftBorder = value;
    }

    public boolean hasLeftBorder() {
        return hasLeftBorder;
    }

    public void setHasRightBorder(boolean value) {
        hasRightBorder = value;
    }

    public boolean hasRightBorder() {
        return hasRightBorder;
    }

    public void setHasTopBorder(boolean value) {
        hasTopBorder = value;
    }

    public boolean hasTopBorder() {
        return hasTopBorder;
    }

    public void setHasBottomBorder(boolean value) {
        hasBottomBorder = value;
    }

    public boolean hasBottomBorder() {
        return hasBottomBorder;
    }

    public void setHasDiagonalBorder(boolean value) {
        hasDiagonalBorder = value;
    }

    public boolean hasDiagonalBorder() {
        return hasDiagonalBorder;
    }

    public void setHasDiagonalDown(boolean value) {
        hasDiagonalDown = value;
    }

    public boolean hasDiagonalDown() {
        return hasDiagonalDown;
    }

    public void setHasDiagonalUp(boolean value) {
        hasDiagonalUp = value;
    }

    public boolean hasDiagonalUp() {
        return hasDiagonalUp;
    }

    public void setHasBottomColor(boolean value) {
        hasBottomColor = value;
    }

    public boolean hasBottomColor() {
        return hasBottomColor;
    }

    public void setHasTopColor(boolean value) {
        hasTopColor = value;
    }

    public boolean hasTopColor() {
        return hasTopColor;
    }

    public void setHasDiagonalColor(boolean value) {
        hasDiagonalColor = value;
    }

    public boolean hasDiagonalColor() {
        return hasDiagonalColor;
    }

    public void setHasRightColor(boolean value) {
        hasRightColor = value;
    }

    public boolean hasRightColor() {
        return hasRightColor;
    }

    public void setPattern(byte value) {
        pattern = value;
    }

    public byte pattern() {
        return pattern;
    }

    public void setForegroundFill(CellRef value) {
        foregroundFill = value;
    }

    public CellRef foregroundFill() {
        return foregroundFill;
    }

    public void setBackgroundColor(CellRef value) {
        backgroundColor = value;
    }

    public CellRef backgroundColor() {
        return backgroundColor;
    }

    public void setHasFormatCode(boolean value) {
        hasFormatCode = value;
    }

    public boolean hasFormatCode() {
        return hasFormatCode;
    }

    public void setHasJustifyDist(boolean value) {
        hasJustifyDist = value;
    }

    public boolean hasJustifyDist() {
        return hasJustifyDist;
    }

    public void setHasTextRotation(boolean value) {
        hasTextRotation = value;
    }

    public boolean hasTextRotation() {
        return hasTextRotation;
    }

    public void setHasHidden(boolean value) {
        hasHidden = value;
    }

    public boolean hasHidden() {
        return hasHidden;
    }

    public void setHasShrinkFlag(boolean value) {
        hasShrinkFlag = value;
    }

    public boolean hasShrinkFlag() {
        return hasShrinkFlag;
    }

    /**
     * Builds a new standalone pool from the flags and values of this format. Every write is
     * guarded by its flag, so a format with all flags false yields a pool carrying only the
     * standalone marker. Any Throwable from the pool or engine is rethrown as an
     * IllegalStateException with the original as its cause.
     */
    public ObjectPool toRecord() {
        SheetEngine engine = getSheetModel();
        engine.beginAccess();
        ObjectPool pool = new ObjectPool(engine);
        try {
            pool.setStandalone(true);

            FontRecord font3;
            // Runs inside the try block, after the pool exists and before any record is written,
            // so a failure here still releases the engine.
            engine.prepare();
            // formatRef is only passed on when rightToLeft is set; fromRecord sets rightToLeft
            // exactly when the pool supplied non-null format options.
            if (rightToLeft()) {
                pool.setFormatOptions(formatRef());
            }
            // Fetches the font record once and reuses it for height, bold, italic and color.
            // Underline and strikeout go through the pool itself.
            if (bordersSet()) {
                font3 = pool.getFont();
                if (hasXfIndent()) {
                    font3.setHeight(fontHeight());
                }
                // Bold is written only when both borderStyle and borderColor are set, and italic
                // only when both borderStyle and hasRightLine are set.
                if (borderStyle()) {
                    if (borderColor()) {
                        font3.setBold(hasDiagonal());
                    }
                    if (hasRightLine()) {
                        font3.setItalic(hasBottomLine());
                    }
                }
                if (hasPatternColor()) {
                    pool.setUnderline(hasFontColor());
                }
                if (hasBgColor()) {
                    // A stored borderCode of 1 writes strikeout as true and 0 writes false, which
                    // matches how fromRecord encodes it.
                    pool.setStrikeout(borderCode() != 0);
                }
                if (hasReadingOrder()) {
                    font3.setColor(foregroundColor());
                }
            }
            // indent and verticalAlign are not written by this method, even though fromRecord
            // reads them.
            if (hasFont()) {
                XfRecord xf = pool.getAlignment();
                if (hasFill()) {
                    xf.setFontIndex((short) fontIndex());
                }
                if (hasAlignment()) {
                    xf.setFillIndex((short) fillIndex());
                }
                if (hasProtection()) {
                    xf.setWrapText(wrapText());
                }

                if (shrinkToFit()) {
                    xf.setRotation((short) rotation());
                }

            }
            // Each side needs the group flag hasLeftBorder and its own flag. The mapping is
            // hasRightBorder to BOTTOM, hasTopBorder to LEFT, hasBottomBorder to TOP and
            // hasDiagonalBorder to RIGHT, the same pairing fromRecord uses when it reads them
            // back.
            if (hasLeftBorder()) {
                BorderSet bs = getBorders();
                if (hasRightBorder()) {
                    pool.getBorderFormat().setStyle(CopyUtil.BOTTOM, (short) bs.bottomStyle);
                    pool.getBorderFormat().setColor(CopyUtil.BOTTOM, bs.bottomColor);
                }
                if (hasTopBorder()) {
                    pool.getBorderFormat().setStyle(CopyUtil.LEFT, (short) bs.leftStyle);
                    pool.getBorderFormat().setColor(CopyUtil.LEFT, bs.leftColor);
                }

                if (hasBottomBorder()) {
                    pool.getBorderFormat().setStyle(CopyUtil.TOP, (short) bs.topStyle);
                    pool.getBorderFormat().setColor(CopyUtil.TOP, bs.topColor);
                }

                if (hasDiagonalBorder()) {
                    pool.getBorderFormat().setStyle(CopyUtil.RIGHT, (short) bs.rightStyle);
                    pool.getBorderFormat().setColor(CopyUtil.RIGHT, bs.rightColor);
                }

                if (hasDiagonalDown()) {
                    pool.getBorderFormat().setStyle(CopyUtil.DIAGONAL_DOWN, (short) bs.diagonalDownStyle);
                    pool.getBorderFormat().setColor(CopyUtil.DIAGONAL_DOWN, bs.diagonalDownColor);
                }

                if (hasDiagonalUp()) {
                    pool.getBorderFormat().setStyle(CopyUtil.DIAGONAL_UP, (short) bs.diagonalUpStyle);
                    pool.getBorderFormat().setColor(CopyUtil.DIAGONAL_UP, bs.diagonalUpColor);
                }
            }
            // The three fill writes check only their own flags; hasBottomColor, which fromRecord
            // derives for this group, is not consulted here.
            if (hasTopColor()) {
                pool.setPattern((short) pattern());
            }
            if (hasDiagonalColor()) {
                // The same CellRef goes to both foreground setters, so fromRecord gets this value
                // back whether it reads getForeground or falls back to getForegroundColor.
                pool.setForeground(foregroundFill());
                pool.setForegroundColor(foregroundFill());
            }
            if (hasRightColor()) {
                pool.setBackground(backgroundColor());
                pool.setBackgroundColor(backgroundColor());
            }

            // Protection values are written only when hasFormatCode is set and the matching inner
            // flag is set.
            if (hasFormatCode()) {
                ProtectRecord prot = pool.getProtection();
                if (hasHidden()) {
                    prot.setHidden(hasJustifyDist());
                }
                if (hasShrinkFlag()) {
                    prot.setLocked(hasTextRotation());
                }
            }
            // Only ever sets the pool's hidden flag to true; a false value leaves the fresh pool
            // untouched.
            if (getHidden()) {
                pool.setHidden(true);
            }
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        } finally {
            // Reached on success and on failure, so the engine is always released.
            engine.endAccess();
        }
        return pool;
    }

    /**
     * Loads this format from a pool, overwriting the flags and values of each section the pool
     * reports and leaving values of absent sections in place. Callers must handle FormatException.
     */
    public void fromRecord(ObjectPool pool) throws FormatException {
        SheetEngine engine = getSheetModel();
        engine.beginAccess();
        try {

        // This is the first step inside the try block and comes before any field is changed, so if
        // validation throws, this format keeps its earlier state.
        pool.validate();
        // Clears the group flags that toRecord checks first, and the fill flags, which toRecord
        // checks with no group flag. Other inner flags left over from earlier reads are ignored
        // while their group flag stays false.
        setRightToLeft(false);
        setHasTopColor(false);
        setHasDiagonalColor(false);
        setHasRightColor(false);
        setBordersSet(false);
        setHasFont(false);
        setHasLeftBorder(false);
        setHasBottomColor(false);
        setHasFormatCode(false);

        if (pool.hasFormatOptions()) {
            FormatOptions options = pool.getFormatOptions();
            // Null options leave rightToLeft false and keep the previous formatRef and
            // justifyLast.
            setRightToLeft(options != null);
            if (rightToLeft()) {
                setFormatRef(options);
                // An index past the built-in table marks a custom format: with N built-ins,
                // index N - 1 gives false and N gives true.
                setJustifyLast(options.index >= engine.getWorkbook().getNumberFormats().builtIn.length);
            }
        }
        if (pool.hasFontSettings()) {
            FontRecord font3 = pool.getFont();
            // The font height is taken only when the font record marks HEIGHT as specified, and
            // hasXfIndent records whether it was.
            setHasXfIndent(font3.isSpecified(FontAttr.HEIGHT));
            if (hasXfIndent())
                setFontHeight(font3.getHeight());
            // The non-short-circuit OR evaluates both attribute checks, making borderStyle true
            // when either attribute 2 or attribute 3 is present.
            setBorderStyle(pool.hasAttribute((short) 2) | pool.hasAttribute((short) 3));
            if (borderStyle()) {
                // setHasDiagonal forces borderColor to true, so the next line must come after it
                // to store the real value. Likewise setHasBottomLine forces hasRightLine, which is
                // why the line after it comes later.
                setHasDiagonal(pool.isBold() && pool.hasAttribute((short) 3));
                setBorderColor(pool.hasAttribute((short) 3));
                setHasBottomLine(pool.isItalic() && pool.hasAttribute((short) 2));
                setHasRightLine(pool.hasAttribute((short) 2));
            }
            setHasPatternColor(pool.hasAttribute((short) 5));
            if (hasPatternColor()) {
                setHasFontColor(pool.isUnderline());
            }
            setHasBgColor(pool.hasAttribute((short) 4));
            if (hasBgColor()) {
                setBorderCode((short) (pool.isStrikeout() ? 1 : 0));
            }
            setHasReadingOrder(pool.hasAttribute((short) 6));
            if (hasReadingOrder()) {
                setForegroundColor(pool.getFontColor());
            }
            // The group flag that toRecord checks before any font write; it is true when at least
            // one of the five font-related flags was just read as set.
            setBordersSet(hasXfIndent() | borderStyle() | hasPatternColor() | hasBgColor() | hasReadingOrder());
        }
        if (pool.hasAlignmentSettings()) {
            XfRecord xf = pool.getAlignment();
            // The alignment record keeps one changed flag for all its values, so each value counts
            // as set.
            setHasFill(true);
            setHasAlignment(true);
            setHasProtection(true);
            setShrinkToFit(true);
            setFontIndex(xf.getFontIndex());
            setFillIndex(xf.getFillIndex());
            setWrapText(xf.isWrapText());
            // Runs after the font section, so when both sections are present this FONT_HEIGHT
            // value replaces the height read from the font record.
            setRotation(xf.getValue(BaseFormat.ROTATION));
            setIndent(xf.getValue(BaseFormat.INDENT));
            setVerticalAlign(xf.getValue(BaseFormat.VERTICAL_ALIGN));
            setFontHeight(xf.getValue(BaseFormat.FONT_HEIGHT));
            // Group flag that gates every alignment write in toRecord.
            setHasFont(hasFill() || hasAlignment() || hasProtection() || shrinkToFit());

            // Writes the font index, fill index, rotation, wrap flag and indent just read back into
            // the pool's alignment record.
            xf.update((short) fontIndex(), (short) fillIndex(), (short) rotation(), wrapText(), (short) indent());

        }
        // Reads the same side-to-flag pairing that toRecord writes, then loads styles and colors
        // in the order LEFT, BOTTOM, RIGHT, TOP, DIAGONAL, followed by the DIAGONAL and OUTLINE
        // flags.
        if (pool.getBorderFormat().hasAny()) {
            setHasRightBorder(pool.getBorderFormat().isSet(CopyUtil.BOTTOM));
            setHasTopBorder(pool.getBorderFormat().isSet(CopyUtil.LEFT));
            setHasBottomBorder(pool.getBorderFormat().isSet(CopyUtil.TOP));
            setHasDiagonalBorder(pool.getBorderFormat().isSet(CopyUtil.RIGHT));
            setHasDiagonalDown(pool.getBorderFormat().isSet(CopyUtil.DIAGONAL_DOWN));
            setHasDiagonalUp(pool.getBorderFormat().isSet(CopyUtil.DIAGONAL_UP));
            getBorders().setAll(pool.getBorderLines()
                            .getStyle(CopyUtil.LEFT).getCode(),
                    pool.getBorderLines().getStyle(CopyUtil.BOTTOM).getCode(),
                    pool.getBorderLines().getStyle(CopyUtil.RIGHT).getCode(),
                    pool.getBorderLines().getStyle(CopyUtil.TOP).getCode(),
                    pool.getBorderLines().getStyle(CopyUtil.DIAGONAL).getCode(),
                    new CellRef(pool.getBorderLines().getColor(CopyUtil.LEFT)),
                    new CellRef(pool.getBorderLines().getColor(CopyUtil.BOTTOM)),
                    new CellRef(pool.getBorderLines().getColor(CopyUtil.RIGHT)),
                    new CellRef(pool.getBorderLines().getColor(CopyUtil.TOP)),
                    new CellRef(pool.getBorderLines().getColor(CopyUtil.DIAGONAL)),
                    pool.getBorderFormat().isSet(CopyUtil.DIAGONAL),
                    pool.getBorderFormat().isSet(CopyUtil.OUTLINE)
            );
            // Reads the fields directly because they were set just above. Diagonal-down and
            // diagonal-up style and color are stored only when the matching flag is set.
            if (hasDiagonalDown) {
                getBorders().diagonalDownStyle = (byte) pool.getBorderLines().getStyle(CopyUtil.DIAGONAL_DOWN).getCode();
                getBorders().diagonalDownColor = new CellRef(pool.getBorderLines().getColor(CopyUtil.DIAGONAL_DOWN));
            }
            if (hasDiagonalUp) {
                getBorders().diagonalUpStyle = (byte) pool.getBorderLines().getStyle(CopyUtil.DIAGONAL_UP).getCode();
                getBorders().diagonalUpColor = new CellRef(pool.getBorderLines().getColor(CopyUtil.DIAGONAL_UP));
            }
            // The group flag that toRecord checks before writing any border side.
            setHasLeftBorder(hasRightBorder() || hasTopBorder() || hasBottomBorder() || hasDiagonalBorder()
                    || hasDiagonalDown || hasDiagonalUp);
        }
        if (pool.hasFillSettings()) {
            setHasTopColor(pool.hasAttribute((short) 13));
            if (hasTopColor())
                setPattern((byte) pool.getPattern());
            setHasDiagonalColor(pool.hasAttribute((short) 14));
            if (hasDiagonalColor()) {
                CellRef cr;
                // Uses the pool's foreground value and falls back to its foreground color only
                // when that value is null; the background read below follows the same rule.
                cr = pool.getForeground();
                if (cr == null) {
                    cr = pool.getForegroundColor();
                }
                setForegroundFill(cr);
            }
            setHasRightColor(pool.hasAttribute((short) 15));
            if (hasRightColor()) {
                CellRef cr;
                cr = pool.getBackground();
                if (cr == null) {
                    cr = pool.getBackgroundColor();
                }
                setBackgroundColor(cr);
            }
            // The fill group flag is kept for equals and copies only, since toRecord checks the
            // three inner fill flags directly.
            setHasBottomColor(hasTopColor() || hasDiagonalColor() || hasRightColor());
        }

        // The protection record is fetched even when the pool has no protection settings;
        // isDefined decides whether any protection flag is read.
        ProtectRecord prot = pool.getProtection();
        if (prot.isDefined()) {

            setHasHidden(pool.hasAttribute((short) 33));
            if (hasHidden()) {
                setHasJustifyDist(prot.isHidden());
            }
            setHasShrinkFlag(pool.hasAttribute((short) 32));
            if (hasShrinkFlag()) {
                setHasTextRotation(prot.isLocked());
            }
            // The group flag that toRecord checks before writing protection.
            setHasFormatCode(hasHidden() || hasShrinkFlag());
        }
        // Only ever turns hidden on; a pool that is not hidden leaves a hidden value from earlier
        // state unchanged.
        if (pool.isHidden()) {
            setHidden(true);
        }
        } finally {
            // Releases the engine even when validation or a read throws, so each beginAccess above
            // is paired with this call.
            engine.endAccess();
        }

    }

    /**
     * Sets only the two flags that let toRecord write rotation through the alignment record, and
     * sets rotation to the default code; all other flags and values keep their current state.
     */
    public void resetToDefaults() {
        setHasFont(true);
        setShrinkToFit(true);
        setRotation(BaseFormat.DEFAULT.getCode());
    }

    @Override
    public String toString() {
        // Adds nothing to BaseObject's text; none of the format's settings appear in it.
        return super.toString();
    }

}
