package com.selnotia;

import com.selnotia.spreadsheet.CellStyle;
import com.selnotia.ss.Workbook;
import com.selnotia.style.FontFormat;
import com.selnotia.style.RgbColor;
import com.selnotia.style.TextFormat;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.XlsException;

/**
 * Represents a style range.
 */

public class RangeStyle {

    //Line (Border) Style Constants
    /**
     * No border
     */
    public static final short BorderNone = 0;
    /**
     * Thin border
     */
    public static final short BorderThin = 1;
    /**
     * Medium border
     */
    public static final short BorderMedium = 2;
    /**
     * Dashed border
     */
    public static final short BorderDashed = 3;
    /**
     * Dotted border
     */
    public static final short BorderDotted = 4;
    /**
     * Thick border width
     */
    public static final short BorderThick = 5;
    /**
     * Double line
     */
    public static final short BorderDouble = 6;
    /**
     * Hair width
     */
    public static final short BorderHair = 7;
    /**
     * Medium dash line
     */
    public static final short BorderMediumDash = 8;
    /**
     * Dash dot line
     */
    public static final short BorderDashDot = 9;
    /**
     * Medium dash dot line
     */
    public static final short BorderMediumDashDot = 10;
    /**
     * Dash dot dot line
     */
    public static final short BorderDashDotDot = 11;
    /**
     * Medium dash dot dot line
     */
    public static final short BorderMediumDashDotDot = 12;
    /**
     * Slanted dash dot line
     */
    public static final short BorderSlantedDashDot = 13;

    //Horizontal Alignment constants

    /**
     * The value of column isn't specified.
     */
    public static final short HorizontalAlignmentGeneral = 0;
    /**
     * Left horizontal alignment
     */
    public static final short HorizontalAlignmentLeft = 1;
    /**
     * Center horizontal alignment
     */
    public static final short HorizontalAlignmentCenter = 2;
    /**
     * Right horizontal alignment
     */
    public static final short HorizontalAlignmentRight = 3;
    /**
     * Fill horizontal alignment
     */
    public static final short HorizontalAlignmentFill = 4;
    /**
     * Justify alignment
     */
    public static final short HorizontalAlignmentJustify = 5;
    /**
     * Center paragraph in selection
     */
    public static final short HorizontalAlignmentCenterAcrossCells = 6;

    //Vertical Alignment constants

    /**
     * Top vertical alignment
     */
    public static final short VerticalAlignmentTop = 0;
    /**
     * Center vertical alignment
     */
    public static final short VerticalAlignmentCenter = 1;
    /**
     * Bottom alignment
     */
    public static final short VerticalAlignmentBottom = 2;
    /**
     * Justify alignment
     */
    public static final short VerticalAlignmentJustify = 3;

    //Interior Pattern constants
    /**
     * No interior pattern (empty cell)
     */
    public static final short PatternNull = 0;
    /**
     * cell is solidly shaded
     */
    public static final short PatternSolid = 1;

    //Cell Orientation Angles
    /**
     * no rotation
     */
    public static final short OrientationNone = 0;
    /**
     * Vertical,bottom of the cell at the top.
     */
    public static final short OrientationTopToBottom = 91;
    /**
     * Rotated degrees counterclockwise.
     */
    public static final short OrientationCounterClockwise = 90;
    /**
     * Rotated degrees clockwise.
     */
    public static final short OrientationClockwise = -90;

    /**
     * No underline decoration
     */
    public static final short UnderlineNone = 0;
    /**
     * Single underline decoration
     */
    public static final short UnderlineSingle = 1;
    /**
     * Double underline decoration
     */
    public static final short UnderlineDouble = 2;

    /**
     * Every getter and setter goes straight to this CellStyle; a RangeStyle holds no state of its
     * own.
     */
    private CellStyle cellFormat;

    /**
     * Package-private; instances come from wrappers such as ConditionFormat.getRangeStyle.
     */
    RangeStyle(CellStyle cfmt){
        this.cellFormat = cfmt;
    }
    
	/** Copies the given range style into this one
	 */
	public void copy(RangeStyle rs){
		// Copies from the CellStyle inside rs with a fresh CopyInfo; a null rs throws
		// NullPointerException.
		cellFormat.copy(rs.getCellFormat(),new CopyInfo());
	}

    CellStyle getCellFormat() {
        return cellFormat;
    }

    /**
     * Builds the font of this style and returns the workbook's copy of it
     */
    FontFormat resolveFont(){
        // This replaces the style's own font with the rebuilt one, so calling it changes the style
        // even when the result is discarded.
        Workbook w = cellFormat.getWorkbook();
        FontFormat f = new FontFormat(cellFormat.getFont());
        // Defaults are applied before setFont, so the stored font already carries the workbook
        // defaults.
        f.applyDefaults(w.getDefaultFont());
        cellFormat.setFont(f);
        // The caller gets the workbook's copy from copyFont, which may be a different object from
        // the font just stored.
        return w.copyFont(f);
    }

    /**
     * Returns the format type
     */
    public int getFormatType() {
        return cellFormat.getFormatType();
    }

    /**
     * Return the custom number format of the range
     */
    public String getCustomFormat() {
        return cellFormat.getNumberFormat().getFormatString();
    }

    /**
     * Sets the custom number format
     */
    public void setCustomFormat(String format) throws Exception {
        // Exceptions from the number format reach the caller, unlike most setters in this class.
        cellFormat.getNumberFormat().setFormatString(format);
    }

    /**
     * Return TRUE if the cells are merged.
     */
    public boolean getMergeCells(){
        return cellFormat.isMergeCells();
    }

    /**
     * Sets TRUE to merge cells.
     */
    public void setMergeCells(boolean mergeCells){
        cellFormat.setMergeCells(mergeCells);
    }

    /**
     * Get  font name of range.
     */
    public String getFontName() {
        return cellFormat.getFontName();
    }

    /**
     * Sets font name of range.
     */
    public void setFontName(String name) {
        cellFormat.setFontName(name);
    }

    /**
     * Returns font charset.
     */
    public int getFontCharSet(){
        return cellFormat.getFontCharSet();
    }

    /**
     * Sets font charset.
     */
    public void setFontCharSet(int charset){
        cellFormat.setFontCharSet(charset);
    }

    /**
     * Get  font size of range.
     */
    public int getFontSize() {
        return cellFormat.getFontSize();
    }

    /**
     * Sets font size of range.
     */
    public void setFontSize(int size) {
        try{
            // A rejected size reaches the caller as an IllegalArgumentException.
            cellFormat.setFontSize(size);
        }catch(XlsException e){
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Returns the font italic state of range.
     */
    public boolean getFontItalic(){
        return cellFormat.isFontItalic();
    }

    /**
     * Sets the font italic state of range.
     */
    public void setFontItalic(boolean italic) {
        cellFormat.setFontItalic(italic);
    }

    /**
     * Returns the font underline state of range.
     */
    public short getFontUnderline(){
        // Returns the numeric value of the key stored by setFontUnderline.
        return cellFormat.getFontStyle().getUnderline().getValue();
    }

    /**
     * Sets the font underline state of range.
     */
    public void setFontUnderline(short underline) {
        TextFormat.ScriptKey key = TextFormat.scriptNone;
        // UnderlineNone maps to scriptNone, UnderlineSingle to scriptOn and UnderlineDouble to
        // scriptAlt.
        if(underline==UnderlineNone){
            key = TextFormat.scriptNone;
        }else if(underline==UnderlineSingle){
            key = TextFormat.scriptOn;
        }else if(underline==UnderlineDouble){
            key = TextFormat.scriptAlt;
        }else{
            // Any other value is wrapped unchecked in a new ScriptKey.
            key = new TextFormat.ScriptKey(underline);
        }
        cellFormat.getFontStyle().setUnderline(key);
    }

    /**
     * Returns the font bold state of range.
     */
    public boolean getFontBold(){
        return  cellFormat.isFontBold();
    }

    /**
     * Sets the font bold state of range.
     */
    public void setFontBold(boolean bold) {
        cellFormat.setFontBold(bold);
    }

    /**
     * Get  font subscript of range.
     */
    public boolean isFontSubscript() {
        return cellFormat.isFontSubscript();
    }

    /**
     * Sets font subscript of range.
     */
    public void setFontSubscript(boolean Subscript) {
        cellFormat.setFontSubscript(Subscript);
    }
    /**
     * Get  font superscript of range.
     */
    public boolean isFontSuperscript() {
        return cellFormat.isFontSuperscript();
    }

    /**
     * Sets font superscript of range.
     */
    public void setFontSuperscript(boolean superscript) {
        cellFormat.setFontSuperscript(superscript);
    }

    /**
     * Returns the font strikeout state of range.
     */
    public boolean getFontStrikeout(){
        return cellFormat.isFontStrikeout();
    }

    /**
     * Sets the font strikeout state of range.
     */
    public void setFontStrikeout(boolean strikeout) {
        cellFormat.setFontStrikeout(strikeout);
    }
    

    /**
     * Returns the font shadow state of range.
     */
    public boolean getFontShadow(){
        return cellFormat.isFontShadow();
    }

    /**
     * Sets the font shadow state of range.
     */
    public void setFontShadow(boolean shadow) {
        cellFormat.setFontShadow(shadow);
    }

    /**
     * Returns the font outline state of range.
     */
    public boolean getFontOutline(){
        return cellFormat.isFontOutline();
    }

    /**
     * Sets the font outline state of range.
     */
    public void setFontOutline(boolean outline) {
        cellFormat.setFontOutline(outline);
    }

    /**
     * Get font color of range.
     */
    public int getFontColor() {
        // Colors are plain ints, read back through getRgb of the stored color.
        return cellFormat.getFontColor().getRgb();
    }

     /**
     * Sets font color of range.
     */
    public void setFontColor(int color) {
        // The same int is passed as both RgbColor arguments, as in every color setter in this
        // class.
        cellFormat.setFontColor(new RgbColor(color,color));
    }

    /**
     * Return TRUE if font shrinks to fit in the cell.
     */
    public boolean isShrinkToFit(){
        return cellFormat.getTextLayout().isShrinkToFit();
    }


    /**
     * Sets TRUE to make text fit within cell size
     */
    public void setShrinkToFit(boolean shrinktofit){
        cellFormat.getTextLayout().setShrinkToFit(shrinktofit);
    }

     /**
     * Get whether word wrap of the range.
     */
    public boolean isWordWrap() {
        return cellFormat.isWordWrap();
    }

    /**
     * Sets whether word wrap of the range
     */
    public void setWordWrap(boolean wrap) {
        cellFormat.setWordWrap(wrap);
    }

    /**
     * Get interior pattern of the range cell.
     */
    public short getPattern() {
        // Besides PatternNull and PatternSolid this can return other codes, such as 51 after
        // setGradientTwoColor.
        return cellFormat.getPattern();
    }

    /**
     * Set interior pattern of the range cell.
     */
    public void setPattern(short pattern) {
        cellFormat.setPattern(pattern);
    }

    /**
     * Get gradient fill style
     */
    public int getGradientShadingStyle() {
        // Read from a public field of the style; whatever setGradientTwoColor stored comes back
        // unchecked.
        return cellFormat.gradientShadingStyle;
    }

    /**
     * Sets gradient two-color pattern for the range cell
    */
    public void setGradientTwoColor(int ShadingStyle, int ShadingVariant, int fg, int bg) {
        // The pattern is forced to 51 first, so getPattern returns 51 afterwards, not
        // PatternSolid.
        cellFormat.setPattern((short) 51);
        cellFormat.setPatternForeground(new RgbColor(fg,fg));
        cellFormat.setPatternBackground(new RgbColor(bg,bg));
        // Shading style and variant are stored as given, without range checks.
        cellFormat.gradientShadingStyle = ShadingStyle;
        cellFormat.gradientShadingVariant = ShadingVariant;
   }

    /**
     * Get interior background color of the range cell
     */
    public int getPatternBG() {
        return cellFormat.getPatternBackground().getRgb();
    }

    /**
     * Set interior background color of the range cell
     */
    public void setPatternBG(int bg) {
        cellFormat.setPatternBackground(new RgbColor(bg,bg));
    }

    /**
     * Get interior foreground color of the range cell
     */
    public int getPatternFG() {
        return cellFormat.getPatternForeground().getRgb();
    }

    /**
     * Set interior foreground color of the range cell
    */
    public void setPatternFG(int fg) {
        cellFormat.setPatternForeground(new RgbColor(fg,fg));
    }

    /**
     * Get horizontal align of the range
     */
    public short getHorizontalAlignment() {
        return cellFormat.getHorizontalAlignment();
    }

    /**
     * set horizontal align of the range
     */
    public void setHorizontalAlignment(short halign) {
        // Any exception from the style is dropped, so an invalid alignment gives the caller no
        // signal; most border setters below behave the same way.
        try {
            cellFormat.setHorizontalAlignment(halign);
        } catch (Exception e) {
        }
    }

    /**
     * set vertical align of the range
     */
    public void setVerticalAlignment(short valign) {
        try {
            cellFormat.setVerticalAlignment(valign);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }
    /**
     * Get  vertical align of the range
     */
    public short getVerticalAlignment() {
        return cellFormat.getVerticalAlignment();
    }

    /**
     * Get  top border of the range
     */
    public short getTopBorder() {
        return cellFormat.getTopBorder();
    }

    /**
     * Sets the top border of the range
     */
    public void setTopBorder(short top) {
        try {
            cellFormat.setTopBorder(top);
        } catch (Exception e) {
        }
    }

    /**
     * Get  top border color of the range
     */
    public int getTopBorderColor() {
        return cellFormat.getTopBorderColor();
    }

    /**
     * Sets the top border color of the range
     */
    public void setTopBorderColor(int top) {
        // Only XlsException is caught here; other exceptions reach the caller.
        try {
            cellFormat.setTopBorderColor(new RgbColor(top,top));
        } catch (XlsException e) {
        }
    }

    /**
     * Get  bottom border of the range
     */
    public short getBottomBorder() {
        return cellFormat.getBottomBorder();
    }

    /**
     * Sets the bottom border of the range
     */
    public void setBottomBorder(short bottom) {
        try {
            cellFormat.setBottomBorder(bottom);
        } catch (Exception e) {
        }
    }

     /**
     * Get  bottom border color of the range
     */
    public int getBottomBorderColor() {
        return cellFormat.getBottomBorderColor();
    }

    /**
     * Sets the bottom border color of the range
     */
    public void setBottomBorderColor(int bottom) {
        try {
            cellFormat.setBottomBorderColor(new RgbColor(bottom,bottom));
        } catch (Exception e) {
        }
    }


    /**
     * Get left border of the range
     */
    public short getLeftBorder() {
        return cellFormat.getLeftBorder();
    }


    /**
     * Sets left border of the range
     */
    public void setLeftBorder(short left) {
        try {
            cellFormat.setLeftBorder(left);
        } catch (Exception e) {
        }
    }

    /**
     * Get left border color of the range
     */
    public int getLeftBorderColor() {
        return cellFormat.getLeftBorderColor();
    }

    /**
     * Sets left border color of the range
     */
    public void setLeftBorderColor(int left) {
        // Unlike most color setters here nothing is caught, so unchecked exceptions from the style
        // reach the caller.
        cellFormat.setLeftBorderColor(new RgbColor(left,left));
    }

    /**
     * Get right border of the range
     */
    public short getRightBorder() {
        return cellFormat.getRightBorder();
    }

    /**
     * set right border of the range
     */
    public void setRightBorder(short right) {
        try {
            cellFormat.setRightBorder(right);
        } catch (Exception e) {
        }
    }

    /**
     * Get right border color of the range
     */
    public int getRightBorderColor() {
        return cellFormat.getRightBorderColor();
    }

    /**
     * set right border color of the range
     */
    public void setRightBorderColor(int right) {
        try {
            cellFormat.setRightBorderColor(new RgbColor(right,right));
        } catch (Exception e) {
        }
    }

    /**
     * get horizontal inside border of the range
     */
    public short getHorizontalInsideBorder() {
        return cellFormat.getHorizontalInsideBorder();
    }

    /**
     * set horizontal inside border of the range
     */
    public void setHorizontalInsideBorder(short horizontalInside) {
        try {
            cellFormat.setHorizontalInsideBorder(horizontalInside);
        } catch (Exception e) {
        }
    }

    /**
     * Get horizontal inside border color of the range
     */
    public int getHorizontalInsideBorderColor() {
        return cellFormat.getHorizontalInsideBorderColor();
    }

    /**
     * set horizontal inside border color of the range
     */
    public void setHorizontalInsideBorderColor(int horizontalInside) {
        // Nothing is caught here either.
        cellFormat.setHorizontalInsideBorderColor(new RgbColor(horizontalInside,horizontalInside));
    }

    /**
     * Get vertical inside border of the range
     */
    public short getVerticalInsideBorder() {
        return cellFormat.getVerticalInsideBorder();
    }

    /**
     * Sets vertical inside border of the range
     */
    public void setVerticalInsideBorder(short verticalInside) {
        try {
            cellFormat.setVerticalInsideBorder(verticalInside);
        } catch (Exception e) {
        }
    }

    /**
     * Get vertical inside border color of the range
     */
    public int getVerticalInsideBorderColor() {
        return cellFormat.getVerticalInsideBorderColor();
    }

    /**
     * Sets vertical inside border color of the range
     */
    public void setVerticalInsideBorderColor(int verticalInside) {
        try {
            cellFormat.setVerticalInsideBorderColor(new RgbColor(verticalInside,verticalInside));
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Sets diagonal border and color of the range
     */
    public void setDiagBorderAndColor(boolean bDiagonalUp,boolean bDiagonalDown, short border, int color) {
        try {
            // The style takes the border first and the two diagonal flags after it, an order that
            // differs from this method's parameters.
            cellFormat.setDiagonalBorder(border,bDiagonalUp,bDiagonalDown,new RgbColor(color,color));
        } catch (Exception e) {
        }
    }

    /**
     * Sets the orientation for the cell text
     */
    public void setOrientation(short orientation) throws Exception {
        // Accepted values include OrientationNone, OrientationCounterClockwise (90),
        // OrientationClockwise (-90) and OrientationTopToBottom (91); exceptions from the style
        // reach the caller.
        cellFormat.setOrientation(orientation);
    }

    /**
     * Return the orientation for the cell text
     */
    public short getOrientation() {
        return cellFormat.getOrientation();
    }

    /**
     * Return TRUE if the cell is locked
     */
    public boolean isLocked(){
        return cellFormat.isLocked();
    }

    /**
     * Sets TRUE if the cell is locked
     */
    public void setLocked(boolean locked){
        cellFormat.setLocked(locked);
    }

    /**
     * Return TRUE if the cell is hidden.
     */
    public boolean isHidden(){
        return cellFormat.isHidden();
    }

    /**
     * Sets TRUE if the cell is hidden.
     */
    public void setHidden(boolean hidden){
        cellFormat.setHidden(hidden);
    }

     /**
     * Return the indent level
     */
    public int getIndent() {
        // The indent is kept in the style's text layout, next to the shrink-to-fit flag.
        return cellFormat.getTextLayout().getIndent();
    }

    /**
     * Sets the indent level
     */
    public void setIndent(int indent) {
         cellFormat.getTextLayout().setIndent(indent);
    }
    /**
     * Uses all format properties of this style.
     */
    public void useAllFormat(){
        cellFormat.useAllFormat();
    }

    /**
     * restore default format
     */
    public void resetFormat(){
        cellFormat.resetFormat();
    }
}
