package com.selnotia.format;

import com.selnotia.util.BadRefException;
import com.selnotia.util.Const;
import com.selnotia.util.FlaggedObject;
import com.selnotia.util.FlagHolder;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.StyleDefs;
import com.selnotia.util.StyledElement;

/**
 * Base class for cell format properties. Subclasses supply the value, border
 * and font sub formats that the accessors delegate to.
 */
public abstract class CellFormatBase extends StyledElement {
    private boolean locked;

    /**
     * Creates a CellFormatBase object.
     */
    protected CellFormatBase() {
    }

    /**
     * Initialize data format base object by copying another object.
     * @param src the source object
     * @param ctx the context
     */
    protected CellFormatBase(CellFormatBase src, CopyInfo ctx) {
        // Only the state kept by StyledElement is copied here. The value, border and font sub
        // formats come from the subclass accessors.
        super(src, ctx);
    }

    /**
     * Returns the font color.
     */
    public RGBColor getForeColor() {
        return getFontFormat().getForeColor();
    }

    /**
     * Returns the cell background color.
     */
    public RGBColor getBackColor() {
        return getFontFormat().getBackColor();
    }

    /**
     * Returns the font name.
     */
    public String getFontName() {
        return getFontFormat().getFontName();
    }

    /**
     * Returns the font size.
     */
    public int getFontSize() {
        return getFontFormat().getFontSize();
    }

    /**
     * Returns the code of the base data type.
     */
    public short getBaseType() {
        return getValueFormat().getBaseFormatType().getCode();
    }

    /**
     * Returns the code of the display format data type.
     */
    public short getDisplayType() {
        // A custom display type carries no fixed code of its own, so its code is read from the
        // value format instead of the enum constant.
        ValueFormatDefs.FormatType baseType = getValueFormat().getDisplayFormatType();
        if (baseType == ValueFormatDefs.CUSTOM_TYPE)
            return getValueFormat().getDisplayTypeCode();
        else
            return baseType.getCode();
    }

    /**
     * Returns the rotation angle.
     */
    public short getRotation() {
        // The result is 0 when the text is not rotated and 1 for stacked text. Otherwise it is the
        // orientation code, or 0 when no orientation is set.
        if (!getBorderFormat().isRotated())
            return 0;
        if (getBorderFormat().getRotationMode() == BorderFormatDefs.STACKED)
            return 1;
        BorderFormatDefs.Orientation orientation = getBorderFormat().getOrientation();
        return orientation == null ? (short) 0 : orientation.getCode();
    }

    /**
     * Returns the border line color of the top edge of the cell.
     */
    public RGBColor getTopBorderColor() {
        return getBorderFormat().getTopColor();
    }

    /**
     * Returns the border line color of the left edge of the cell.
     */
    public RGBColor getLeftBorderColor() {
        return getBorderFormat().getLeftColor();
    }

    /**
     * Returns the border line color of the bottom edge of the cell.
     */
    public RGBColor getBottomBorderColor() {
        return getBorderFormat().getBottomColor();
    }

    /**
     * Returns the border line color of the right edge of the cell.
     */
    public RGBColor getRightBorderColor() {
        return getBorderFormat().getRightColor();
    }

    /**
     * Returns the code of the horizontal alignment.
     */
    public short getHAlign() {
        return getValueFormat().getHorizontalAlignment().getCode();
    }

    /**
     * Returns the code of the vertical alignment.
     */
    public short getVAlign() {
        return getValueFormat().getVerticalAlignment().getCode();
    }

    /**
     * Returns true is the font is bold.
     */
    public boolean isBold() {
        return getFontFormat().isBold();
    }

    /**
     * Returns true if the font is italic.
     */
    public boolean isItalic() {
        return getFontFormat().isItalic();
    }

    /**
     * Returns true if the font is underlined.
     */
    public boolean isUnderline() {
        return getFontFormat().isUnderline();
    }

    /**
     * Returns true if the font is struck out.
     */
    public boolean isStrikeout() {
        return getFontFormat().isStrikeout();
    }

    /**
     * Returns true if word-wrap is enabled.
     */
    public boolean isWrapped() {
        return getFontFormat().isWrapped();
    }

    /**
     * Returns the value of a flag indicating that the text is shrunk to fit in the cell.
     */
    public boolean isShrinkToFit() {
        return getFontFormat().isShrinkToFit();
    }

    /**
     * Returns true if the text is indented.
     */
    public boolean isIndented() {
        return getFontFormat().isIndented();
    }

    /**
     * Returns true if if the cell has a pattern.
     */
    public boolean hasPattern() {
        // Any pattern other than PATTERN_NONE counts, not only the solid pattern that setPatterned
        // writes.
        return getFontFormat().getPattern() != FontFormatDefs.PATTERN_NONE;
    }

    /**
     * Returns true if the cell is protected.
     */
    public boolean isProtected() {
        return getValueFormat().isProtected();
    }

    /**
     * Sets the font bold style.
     */
    public void setBold(boolean bold) {
        getFontFormat().setBold(bold);
    }

    /**
     * Sets the font color of a cell.
     */
    public void setForeColor(RGBColor color) {
        getFontFormat().setForeColor(color);
    }

    /**
     * Sets the font italic style.
     */
    public void setItalic(boolean italic) {
        getFontFormat().setItalic(italic);
    }

    /**
     * Sets the font name.
     */
    public void setFontName(String name) {
        getFontFormat().setFontName(name);
    }

    /**
     * Sets the font underline attribute.
     */
    public void setUnderline(boolean underline) {
        getFontFormat().setUnderline(underline);
    }

    /**
     * Sets the font strikeout attribute.
     */
    public void setStrikeout(boolean strikeout) {
        getFontFormat().setStrikeout(strikeout);
    }

    /**
     * Sets the font size.
     */
    public void setFontSize(int size) throws BadRefException {
        // Every exception from the font format, checked or unchecked, is wrapped, so callers
        // handle only BadRefException.
        try {
            getFontFormat().setFontSize(size);
        } catch (Exception e) {
            throw new BadRefException(e);
        }
    }

    /**
     * Sets the font scale.
     */
    public void setFontScale(double fontScale) throws BadRefException {
        try {
            getFontFormat().setFontScale(fontScale);
        } catch (Exception e) {
            throw new BadRefException(e);
        }
    }

    /**
     * Sets the word-wrap.
     */
    public void setWrapped(boolean wrap) {
        getFontFormat().setWrapped(wrap);
    }

    /**
     * Sets the shrink-to-fit attribute.
     */
    public void setShrinkToFit(boolean flag) {
        getFontFormat().setShrinkToFit(flag);
    }

    /**
     * Sets the indent style.
     */
    public void setIndented(boolean indent) {
        getFontFormat().setIndented(indent);
    }

    /**
     * This method sets or unsets the pattern of a cell.
     */
    public void setPatterned(boolean flag) {
        // True always selects the solid pattern and false always removes the pattern. No other
        // pattern can be set through this method.
        getFontFormat().setPattern(flag ? FontFormatDefs.PATTERN_SOLID : FontFormatDefs.PATTERN_NONE);
    }

    /**
     * Sets the weight of the font.
     */
    public void setFontWeight(int weight) {
        getFontFormat().setFontWeight(weight);
    }

    /**
     * Sets the data type of the format object.
     */
    public void setDataType(short type) throws BadRefException {
        try {
            getValueFormat().setDataType(type);
        } catch (Exception e) {
            throw new BadRefException(e);
        }
    }

    /**
     * Does nothing in this class.
     */
    public void clearReserved(boolean async) {
    }

    /**
     * Does nothing in this class.
     */
    public void setBackColorStub(RGBColor color) {
    }

    /**
     * Not supported here; always throws.
     */
    public void setHAlign(short halign) throws BadRefException {
        throw new BadRefException((short) 2);
    }

    /**
     * Sets the vertical alignment.
     */
    public void setVAlign(short valign) throws BadRefException {
        try {
            getValueFormat().setVAlign(valign);
        } catch (Exception e) {
            throw new BadRefException(e);
        }
    }

    /**
     * Rotates the cell by a specific angle. Invalid angles are ignored.
     */
    public void setRotation(short orientation) {
        // An exception from the border format is dropped, so the caller cannot tell whether the
        // angle was applied.
        try {
            getBorderFormat().setRotation(orientation);
        } catch (BadRefException e) {
        }
    }

    /**
     * Does nothing in this class.
     */
    public void clearFlagStub(boolean clear) {
    }

    /**
     * Sets the border color of the top edge of a cell.
     */
    public void setTopBorderColor(RGBColor color) {
        getBorderFormat().setTopColor(color);
    }

    /**
     * Sets the border color of the bottom edge of a cell.
     */
    public void setBottomBorderColor(RGBColor color) {
        getBorderFormat().setBottomColor(color);
    }

    /**
     * Sets the indentation.
     * @param indent the indent level
     * @throws BadRefException if the indentation is invalid
     */
    public void setIndentLevel(short indent) throws BadRefException {
        try {
            getValueFormat().setIndentLevel(indent);
        } catch (Exception e) {
            throw new BadRefException(e);
        }
    }

    /**
     * Sets the bit indicating if the cell has a value.
     */
    public void setDataFlag(boolean flag) {
        getValueFormat().setDataFlag(flag);
    }

    /**
     * Returns the indent level.
     */
    public int getIndentLevelValue() {
        return getFontFormat().getIndentLevel();
    }

    // these methods must be implemented in derived classes

    /**
     * Returns ValueFormat.
     * @return ValueFormat
     */
    protected abstract ValueFormat getValueFormat();

    /**
     * Returns BorderFormat.
     * @return BorderFormat
     */
    protected abstract BorderFormat getBorderFormat();

    /**
     * Returns FontFormat.
     * @return FontFormat
     */
    protected abstract FontFormat getFontFormat();


    /**
     * Clears the enabled and disabled flags of all the sub formats.
     */
    public void resetFlags() {
        // Both calls pass false, so every sub format and the delegate end with neither the
        // all-disabled nor the all-enabled setting.
        setAllDisabled(false);
        setAllEnabled(false);
    }

    /**
     * Enables/disables all the flags in all the sub formats of this format.
     */
    public void setAllEnabled(boolean allEnabled) {
        // The delegate is included so that the style-level flags, section types 16 and 17 in
        // getTypeHolder, follow the same setting as the sub formats.
        getBorderFormat().enableAllFlags(allEnabled);
        getValueFormat().enableAllFlags(allEnabled);
        getFontFormat().enableAllFlags(allEnabled);
        getDelegate().enableAllFlags(allEnabled);
    }

    /**
     * Disables all the flags in all the sub formats of this format.
     */
    public void setAllDisabled(boolean allDisabled) {
        getBorderFormat().disableAllFlags(allDisabled);
        getValueFormat().disableAllFlags(allDisabled);
        getFontFormat().disableAllFlags(allDisabled);
        getDelegate().disableAllFlags(allDisabled);
    }

    public void setBorderLines(short type,short shape,short length,boolean flag,short arrow) throws BadRefException{
        getValueFormat().setBorderLines(type,shape,length,flag,arrow);
    }

    public void clearBorderLines(short type,short shape,short length,boolean flag,short arrow) throws BadRefException{
        getValueFormat().clearBorderLines(type,shape,length,flag,arrow);
    }

    /**
     * Returns true if any setting of the border format is present.
     */
    public boolean hasAnyBorder() {
        return getBorderFormat().isPresent();
    }

    /**
     * Returns true if any setting of the font format is present.
     */
    public boolean hasFontFormat() {
        return getFontFormat().isPresent();
    }

    /**
     * Returns true if the font format reports border flags.
     */
    public boolean hasBorderFormat() {
        return getFontFormat().hasBorderFlags();
    }

    /**
     * Returns true if any setting of the value format is present.
     */
    public boolean hasValueFormat() {
        return getValueFormat().isPresent();
    }

    /**
     * Sets the rule for all the characters in a string.
     */
    public void setRule(FontSpec rule) {
        getFontFormat().setRule(rule);
    }

    /**
     * Sets the rule with inherited format for all the characters in a string.
     */
    public void setRuleWithFormat(FontSpec rule, FontRuns format) {
        getFontFormat().setRuleWithFormat(rule, format);
    }

    /**
     * Adds a new rule applied to a range of the string.
     */
    public void setRuleRange(FontSpec rule, FontRuns format, int first, int last){
        getFontFormat().setRuleRange(rule, format, first, last);
    }

    /**
     * Clears the rule for all the characters in a string.
     */
    public void clearRule(FontSpec rule) {
        getFontFormat().clearRule(rule);
    }

    /**
     * Applies the rule with the given runs.
     */
    public void applyRule(FontSpec rule, FontRuns ctx) {
        getFontFormat().applyRule(rule, ctx);
    }

    /**
     * Copies the rule.
     */
    public void copyRule(FontSpec ctx) {
        getFontFormat().copyRule(ctx);
    }

    /**
     * Resets the border format and the font format.
     */
    public void resetFormats() {
        getBorderFormat().reset();
        getFontFormat().reset();
    }

    /**
     * Sets the diagonal border.
     */
    public void setBorderColors(short borderEdges, RGBColor color1, RGBColor color2) throws BadRefException {
        getBorderFormat().setBorderColors(borderEdges, color1, color2);
    }

    /**
     * Clears the diagonal border.
     */
    public void clearBorderColors(short borderEdges, RGBColor color1, RGBColor color2) throws BadRefException {
        getBorderFormat().clearBorderColors(borderEdges, color1, color2);
    }

    /**
     * Sets the specified flag of a section type.
     */
    public void setFlagByType(short type, boolean flag) throws BadRefException {
        // Java evaluates getTypeFormat before calling setFlag on the holder. An unknown type
        // therefore throws BadRefException before the null holder from getTypeHolder is used.
        getTypeHolder(type).setFlag(getTypeFormat(type), flag);
    }

    /**
     * Returns true if the specified flag is set; false for an invalid section type.
     */
    public boolean isFlagByType(short type) {
        try {
            // For an unknown type, getTypeFormat throws before the null holder is dereferenced, so
            // the result is false rather than a NullPointerException.
            return getTypeHolder(type).checkDirtyBit(getTypeFormat(type));
        } catch (BadRefException ex) {
            return false;
        }
    }

    /**
     * Stores the locked flag.
     */
    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    /**
     * Removes all dirty bits.
     */
    public void clearAllFlags() {
        // Only the disabled side is set. Enabled flags are left as they are.
        setAllDisabled(true);
    }

    /**
     * Returns the flag bit of a section type.
     * @param type the section type
     * @return FlagHolder.FlagBit
     */
    protected FlagHolder.FlagBit getTypeFormat(short type) throws BadRefException {
        // Accepted codes are 0 to 17, 19 and 39. The switch in getTypeHolder must list exactly the
        // same codes, or setFlagByType and isFlagByType would call a null holder.
        switch (type) {
            case 0:
                return FontFormatDefs.FLAG_FONT;
            case 1:
                return FontFormatDefs.FLAG_FILLING;
            case 2:
                return FontFormatDefs.FLAG_PATTERN;
            case 3:
                return FontFormatDefs.FLAG_FONT_NAME;
            case 4:
                return FontFormatDefs.FLAG_FONT_SIZE;
            case 5:
                return FontFormatDefs.FLAG_FONT_SCALE;
            case 6:
                return FontFormatDefs.FLAG_FORE_COLOR;
            case 7:
                return FontFormatDefs.FLAG_BACK_COLOR;
            case 8:
                return FontFormatDefs.FLAG_BACK_COLOR2;
            case 9:
                return ValueFormatDefs.FLAG_DATA_FORMAT;
            case 10:
                return ValueFormatDefs.FLAG_CURRENCY;
            case 11:
                return ValueFormatDefs.FLAG_NOT_COMMIT;
            case 12:
                return ValueFormatDefs.FLAG_CURRENCY_INDEX;
            case 39:
                return ValueFormatDefs.FLAG_DATA_STYLE;
            case 13:
                return BorderFormatDefs.FLAG_BORDER_INDEX;
            case 14:
                return BorderFormatDefs.FLAG_ORIENTATION;
            case 15:
                return BorderFormatDefs.FLAG_INDENTATION;
            case 16:
                return StyleDefs.FLAG_BORDER;
            case 17:
                return StyleDefs.FLAG_INSIDE_BORDER;
            case 19:
                return FontFormatDefs.FLAG_CONTROL;
            default:
                throw new BadRefException("InvalidArgument");
        }
    }

    /**
     * Returns the sub format holding the flags of a section type, or null for an unknown type.
     */
    protected FlaggedObject getTypeHolder(short type) {
        // This must list the same codes as getTypeFormat. Codes 0 to 8 and 19 belong to the font
        // format, 9 to 12 and 39 to the value format, 13 to 15 to the border format, and 16 and 17
        // to the delegate.
        switch (type) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 19:
                return getFontFormat();
            case 9:
            case 10:
            case 11:
            case 12:
            case 39:
                return getValueFormat();
            case 13:
            case 14:
            case 15:
                return getBorderFormat();
            case 16:
            case 17:
                return getDelegate();
            default:
                return null;
        }
    }

    public String toString() {
        return super.toString();
    }

    @Override
    protected void copyStyle(Const other, CopyInfo ctx) {
        super.copyStyle(other, ctx);
    }

    /**
     * The first non-zero result wins, in this order: StyledElement state, font, border, value.
     */
    public int compare(Const other, CopyInfo ctx) {
        int result = super.compare(other, ctx);
        if (result != 0)
            return result;
        // This cast runs only when the superclass found no difference, so other must then be a
        // CellFormatBase.
        CellFormatBase src = (CellFormatBase) other;
        result = getFontFormat().compare(src.getFontFormat(), ctx);
        if (result != 0)
            return result;
        result = getBorderFormat().compare(src.getBorderFormat(), ctx);
        if (result != 0)
            return result;
        result = getValueFormat().compare(src.getValueFormat(), ctx);
        return result;
    }
}
