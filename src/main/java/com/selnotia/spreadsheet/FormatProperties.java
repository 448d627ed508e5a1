/*
 * Keeps one cell format as flat flags and values, and converts it to and from a CellStyle of the
 * owner sheet's workbook. fromXfRecord clears the group flags, then for each part that the record
 * reports as changed it records per-item defined flags, copies the values those flags admit, and
 * sets the group flag to the OR of its items. toXfRecord builds a new CellStyle behind the same
 * gates. Fields often hold another attribute than their name: fontWeight holds the underline and
 * fillColor the font color, so the paired gates in the two converters tell what each field means.
 * Copying, equality and hashing run over the same fields.
 */
package com.selnotia.spreadsheet;

import com.selnotia.chart.ObjectCopier;
import com.selnotia.style.BorderSpec;
import com.selnotia.style.CellFormat2;
import com.selnotia.style.RgbColor;
import com.selnotia.style.TextFormat;
import com.selnotia.util.AbstractValue;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;
import com.selnotia.util.NumberFormatCode;
import com.selnotia.util.SharedConst;
import com.selnotia.util.XlsException;

import java.util.Objects;
import com.selnotia.ss.Workbook;

/**
 * Holds one cell format as groups of values. Each value has an item flag saying whether it was
 * set, and each group has a group flag that is the OR of its item flags. toXfRecord and
 * fromXfRecord convert to and from CellStyle using the same gates.
 */
public class FormatProperties extends AbstractValue {
  /**
   * Sheet this format belongs to; getBook reads its workbook, so both converters need it non-null.
   * Being transient it is skipped by Java serialization, and being final it is never replaced by
   * assignFrom, so each copy keeps its own owner.
   */
  private final transient SheetImpl owner;

  /**
   * Per-side border styles and colors. The instance is final and assignFrom fills it with copyFrom
   * instead of replacing it, so the object returned by getBorders stays the one this format uses.
   */
  private final BorderSpec borders = new BorderSpec();
  private boolean hidden;
  private boolean wrapped;
  private boolean shrinkToFit;
  private boolean merged;
  private boolean justified;
  private boolean centered;

  private boolean locked;
  private boolean hiddenFormula;
  private boolean indented;
  private boolean quotePrefix;


  private int horizontalAlign;

  private int verticalAlign;

  private boolean angled;

  private int rotationAngle;

  private int indentLevel;
  private int patternIndex;

  private boolean mirrored;

  private boolean diagonalBorder;

  private boolean protectedFlag;

  /**
   * Number format taken from the record while diagonalBorder is set. assignFrom shares this
   * reference with the source, while copy replaces it with one made through ObjectCopier.
   */
  private NumberFormatCode embeddedObject;

  private boolean fontBold;

  private boolean fontItalic;

  private boolean fontStrike;

  private boolean fontUnderline;

  private boolean fontShadow;

  private boolean fontOutline;

  private boolean fontCondensed;

  private boolean fontExtended;

  private boolean fontCharset;

  /**
   * Holds the underline as 1 or 0 once fontCharset marks it defined; toXfRecord turns any non-zero
   * value into underline on.
   */
  private short fontWeight;

  private boolean fontKerning;

  private int fontHeight;
  private boolean shrinkFlag;

  /**
   * Font color, gated by shrinkFlag. It starts as RgbColor(0) because equals and hashCode call
   * methods on it, and the same holds for borderColor and patternColor.
   */
  private RgbColor fillColor = new RgbColor(0);

  public boolean textRotated;

  public String formatName;

  public boolean formatHidden;


  public String formatCode;
  private boolean leftBorder;

  private boolean rightBorder;

  private boolean topBorder;

  private boolean bottomBorder;

  private boolean diagonalUp;

  private boolean diagonalDown;

  private boolean borderLeftSet;

  private boolean borderRightSet;

  private boolean borderTopSet;

  private boolean borderBottomSet;

  private boolean diagonalSet;

  private byte fillStyle;

  /**
   * Pattern foreground color, gated by borderBottomSet.
   */
  private RgbColor borderColor = new RgbColor(0);

  /**
   * Pattern background color, gated by diagonalSet.
   */
  private RgbColor patternColor = new RgbColor(0);

  private boolean indentSet;

  private boolean reservedFlag;

  private boolean reservedFlag2;

  private boolean reservedFlag3;

  private boolean reservedFlag4;

  private boolean ignoreErrors;

  /**
   * The owner is not checked; with null, getBook and so both converters throw
   * NullPointerException.
   */
  public FormatProperties(SheetImpl owner) {
    this.owner = owner;
  }

  @Override
  public Mutable newInstance(CopyInfo info) {
    // The cast requires info to be a CopyContext; any other CopyInfo throws ClassCastException.
    // The new object belongs to the target sheet when the copy has one, otherwise to this object's
    // owner, and its fields stay at defaults until copy fills them.
    CopyContext context = (CopyContext) info;
    return new FormatProperties(context.hasTargetSheet() ? context.getTargetSheet() : owner);
  }

  @Override
  public void copy(Const value, CopyInfo info) {
    FormatProperties source = (FormatProperties) value;
    // assignFrom leaves embeddedObject shared with the source, so the next line must come after it
    // to replace that shared reference with a copy; in the other order the copy would be
    // overwritten.
    assignFrom(source);
    embeddedObject = (NumberFormatCode) ObjectCopier.copy((SharedConst) source.embeddedObject, info);
  }

  /**
   * The result has the same owner and the same embeddedObject reference, with fresh color objects
   * and a filled BorderSpec; use copy with a CopyInfo when the number format itself must be copied
   * too.
   */
  public FormatProperties duplicate() {
    FormatProperties f = new FormatProperties(owner);
    f.assignFrom(this);
    return f;
  }

  /**
   * Copies every value field except owner. Colors go through RgbColor.copyOf and borders into the
   * existing BorderSpec, while embeddedObject is shared. A new field has to be added here, in
   * equals and, if it should affect hashing, in hashCode.
   */
  public void assignFrom(FormatProperties source) {
    fontBold = source.fontBold;
    fontItalic = source.fontItalic;
    fontStrike = source.fontStrike;
    fontUnderline = source.fontUnderline;
    fontShadow = source.fontShadow;
    fontOutline = source.fontOutline;
    fontCondensed = source.fontCondensed;
    fontExtended = source.fontExtended;
    fontCharset = source.fontCharset;
    fontWeight = source.fontWeight;
    fontKerning = source.fontKerning;
    fontHeight = source.fontHeight;
    textRotated = source.textRotated;
    formatName = source.formatName;
    formatHidden = source.formatHidden;
    formatCode = source.formatCode;
    shrinkFlag = source.shrinkFlag;
    fillColor = RgbColor.copyOf(source.fillColor);
    leftBorder = source.leftBorder;
    rightBorder = source.rightBorder;
    topBorder = source.topBorder;
    bottomBorder = source.bottomBorder;
    diagonalUp = source.diagonalUp;
    diagonalDown = source.diagonalDown;
    borderLeftSet = source.borderLeftSet;
    borders.copyFrom(source.borders);
    borderRightSet = source.borderRightSet;
    borderTopSet = source.borderTopSet;
    borderBottomSet = source.borderBottomSet;
    diagonalSet = source.diagonalSet;
    fillStyle = source.fillStyle;
    borderColor = RgbColor.copyOf(source.borderColor);
    patternColor = RgbColor.copyOf(source.patternColor);
    centered = source.centered;
    rotationAngle = source.rotationAngle;
    locked = source.locked;
    indentLevel = source.indentLevel;
    justified = source.justified;
    angled = source.angled;

    wrapped = source.wrapped;
    shrinkToFit = source.shrinkToFit;
    horizontalAlign = source.horizontalAlign;

    merged = source.merged;
    verticalAlign = source.verticalAlign;

    diagonalBorder = source.diagonalBorder;

    protectedFlag = source.protectedFlag;

    embeddedObject = source.embeddedObject;
    ignoreErrors = source.ignoreErrors;
    hidden = source.hidden;
    hiddenFormula = source.hiddenFormula;
    indented = source.indented;
    quotePrefix = source.quotePrefix;
    patternIndex = source.patternIndex;
    mirrored = source.mirrored;
    indentSet = source.indentSet;
    reservedFlag = source.reservedFlag;
    reservedFlag2 = source.reservedFlag2;
    reservedFlag3 = source.reservedFlag3;
    reservedFlag4 = source.reservedFlag4;
  }

  @Override
  public boolean equals(Const value) {
    // Compares every value field that assignFrom copies, but not owner, so formats of different
    // sheets can be equal. Strings use Objects.equals, so two null names match; colors use
    // equalsColor and borders use sameAs.
    if (!(value instanceof FormatProperties)) {
      return false;
    }
    FormatProperties f = (FormatProperties) value;
    return fontBold == f.fontBold &&
        fontItalic == f.fontItalic &&
        fontStrike == f.fontStrike && fontUnderline == f.fontUnderline &&
        fontShadow == f.fontShadow && fontOutline == f.fontOutline &&
        fontCondensed == f.fontCondensed && fontExtended == f.fontExtended &&
        fontCharset == f.fontCharset && fontWeight == f.fontWeight &&
        fontKerning == f.fontKerning && fontHeight == f.fontHeight &&
        textRotated == f.textRotated &&
        Objects.equals(formatName, f.formatName) && formatHidden == f.formatHidden &&
        Objects.equals(formatCode, f.formatCode) && shrinkFlag == f.shrinkFlag &&
        fillColor.equalsColor(f.fillColor) && leftBorder == f.leftBorder &&
        rightBorder == f.rightBorder && topBorder == f.topBorder &&
        bottomBorder == f.bottomBorder && diagonalDown == f.diagonalDown &&
        borderLeftSet == f.borderLeftSet &&
        diagonalUp == f.diagonalUp && borders.sameAs(f.borders) && ignoreErrors == f.ignoreErrors &&
        borderRightSet == f.borderRightSet && borderTopSet == f.borderTopSet && borderBottomSet == f.borderBottomSet &&
        diagonalSet == f.diagonalSet && fillStyle == f.fillStyle &&
        borderColor.equalsColor(f.borderColor) && patternColor.equalsColor(f.patternColor) &&
        diagonalBorder == f.diagonalBorder && protectedFlag == f.protectedFlag &&
        AbstractValue.equals(embeddedObject, f.embeddedObject) && shrinkToFit == f.shrinkToFit &&
        merged == f.merged && horizontalAlign == f.horizontalAlign && verticalAlign == f.verticalAlign &&
        locked == f.locked && indented == f.indented && indentLevel == f.indentLevel &&
        patternIndex == f.patternIndex &&
        wrapped == f.wrapped && centered == f.centered && justified == f.justified &&
        angled == f.angled && rotationAngle == f.rotationAngle && mirrored == f.mirrored &&
        hidden == f.hidden && hiddenFormula == f.hiddenFormula && quotePrefix == f.quotePrefix &&
        indentSet == f.indentSet && reservedFlag == f.reservedFlag &&
        reservedFlag2 == f.reservedFlag2 && reservedFlag3 == f.reservedFlag3 &&
        reservedFlag4 == f.reservedFlag4;
  }

  // packs eight flags into one byte, the first flag in the highest bit
  private int packBits(boolean bit7, boolean bit6, boolean bit5, boolean bit4,
      boolean bit3, boolean bit2, boolean bit1, boolean bit0) {
    // Each flag is shifted left once per later flag, so packBits(true, false, false, false, false,
    // false, true, true) gives binary 10000011, which is 131; the result is always in 0..255.
    return (((((((bit7 ? 1 : 0) << 1 | (bit6 ? 1 : 0)) << 1 | (bit5 ? 1 : 0)) << 1 | (bit4 ? 1 : 0))
        << 1 | (bit3 ? 1 : 0)) << 1 | (bit2 ? 1 : 0)) << 1 | (bit1 ? 1 : 0)) << 1 | (bit0 ? 1 : 0);
  }

  @Override
  public int hashCode() {
    // Booleans are packed into 8-bit groups placed at bits 0, 8, 16 and 24. Several fields that
    // equals compares, such as hidden, wrapped, centered and rotationAngle, are left out, which
    // only makes more distinct formats share a hash value.
    int boolMask = packBits(fontBold, fontItalic, fontStrike, fontUnderline,
        fontShadow, fontOutline, fontCondensed, fontExtended);
    int compactBits = packBits(fontCharset, fontKerning,
        textRotated, formatHidden, shrinkFlag,
        false, false, false);
    int topBorderBits = packBits(leftBorder, rightBorder,
        topBorder, bottomBorder, diagonalDown, borderLeftSet,
        diagonalUp, ignoreErrors);
    int bottomBorderBits = packBits(borderRightSet, borderTopSet,
        borderBottomSet, diagonalSet, reservedFlag,
        reservedFlag2, reservedFlag3, reservedFlag4);
    int upBits = packBits(diagonalBorder, protectedFlag,
        false, false, false,
        false, false, false);
    int bitValue = packBits(locked, indented,
        shrinkToFit, merged, justified, quotePrefix,
        angled, mirrored);
    // Shifts bind tighter than ^, and ^ tighter than |, so the shifted upBits, bitValue and
    // fontWeight are first combined by XOR, and that one term is ORed with the shifted groups.
    int bitPattern = boolMask |
        compactBits << 8 |
        topBorderBits << 16 |
        bottomBorderBits << 24 |
        upBits << 32 ^ bitValue ^ fontWeight;
    // Steps of two bits let the int fields overlap; this mixes them for hashing, and none of the
    // values can be read back from the result.
    int stateHash = fontHeight | fontWeight << 2 | fillStyle << 4
        | horizontalAlign << 6 | verticalAlign << 8 | indentLevel << 10
        | patternIndex << 12;
    // Null names, codes and a null embeddedObject add 0 instead of throwing.
    int categoryHash = (formatName != null ? formatName.hashCode() : 0) ^
        (formatCode != null ? formatCode.hashCode() : 0) ^
        (embeddedObject != null ? embeddedObject.hashCode() : 0);
    int colorHash = fillColor.hashCode() ^ borderColor.hashCode() ^
        patternColor.hashCode();
    // Mixes the parts by XOR at staggered shifts; bits moved past bit 31 are dropped by int
    // arithmetic.
    return borders.hashCode() ^
        colorHash << 4 ^ categoryHash << 8 ^
        stateHash << 12 ^ bitPattern << 16;
  }

  @Override
  public boolean equals(Object object) {
    // Any FormatProperties goes on to the field-by-field comparison; null and other types give
    // false.
    if (object instanceof FormatProperties) {
      return equals((FormatProperties) object);
    }
    return false;
  }

  /**
   * Returns the live BorderSpec, so changes made through it change this format.
   */
  public BorderSpec getBorders() {
    return borders;
  }

  public SheetImpl getOwner() {
    return owner;
  }

  /**
   * Throws NullPointerException when owner is null.
   */
  public Workbook getBook() {
    return getOwner().workbook;
  }

  public boolean isHidden() {
    return hidden;
  }

  public void setHidden(boolean hidden) {
    this.hidden = hidden;
  }

  public void setWrapped(boolean wrapped) {
    this.wrapped = wrapped;
  }

  public boolean isWrapped() {
    return wrapped;
  }

  public void setShrinkToFit(boolean shrinkToFit) {
    this.shrinkToFit = shrinkToFit;
  }

  public boolean isShrinkToFit() {
    return shrinkToFit;
  }

  public void setMerged(boolean merged) {
    this.merged = merged;
  }

  public boolean isMerged() {
    return merged;
  }

  public void setJustified(boolean justified) {
    this.justified = justified;
  }

  public boolean isJustified() {
    return justified;
  }

  public void setCentered(boolean centered) {
    this.centered = centered;
  }

  public boolean isCentered() {
    return centered;
  }

  public void setLocked(boolean locked) {
    this.locked = locked;
  }

  public boolean isLocked() {
    return locked;
  }

  public void setHiddenFormula(boolean hiddenFormula) {
    this.hiddenFormula = hiddenFormula;
  }

  public boolean isHiddenFormula() {
    return hiddenFormula;
  }

  public void setIndented(boolean indented) {
    this.indented = indented;
  }

  public boolean isIndented() {
    return indented;
  }

  public void setQuotePrefix(boolean quotePrefix) {
    this.quotePrefix = quotePrefix;
  }

  public boolean isQuotePrefix() {
    return quotePrefix;
  }

  public void setHorizontalAlign(int horizontalAlign) {
    this.horizontalAlign = horizontalAlign;
  }

  public int getHorizontalAlign() {
    return horizontalAlign;
  }

  public void setVerticalAlign(int verticalAlign) {
    this.verticalAlign = verticalAlign;
  }

  public int getVerticalAlign() {
    return verticalAlign;
  }

  public void setAngled(boolean angled) {
    this.angled = angled;
  }

  public boolean isAngled() {
    return angled;
  }

  public void setRotationAngle(int rotationAngle) {
    this.rotationAngle = rotationAngle;
  }

  public int getRotationAngle() {
    return rotationAngle;
  }

  public void setIndentLevel(int indentLevel) {
    this.indentLevel = indentLevel;
  }

  public int getIndentLevel() {
    return indentLevel;
  }

  public void setPatternIndex(int patternIndex) {
    this.patternIndex = patternIndex;
  }

  public int getPatternIndex() {
    return patternIndex;
  }

  public void setMirrored(boolean mirrored) {
    this.mirrored = mirrored;
  }

  public boolean isMirrored() {
    return mirrored;
  }

  public void setDiagonalBorder(boolean diagonalBorder) {
    this.diagonalBorder = diagonalBorder;
  }

  public boolean isDiagonalBorder() {
    return diagonalBorder;
  }

  public void setProtected(boolean protectedFlag) {
    this.protectedFlag = protectedFlag;
  }

  public boolean isProtected() {
    return protectedFlag;
  }

  public void setEmbeddedObject(NumberFormatCode embeddedObject) {
    this.embeddedObject = embeddedObject;
  }

  public NumberFormatCode getEmbeddedObject() {
    return embeddedObject;
  }

  public void setFontBold(boolean fontBold) {
    this.fontBold = fontBold;
  }

  public boolean isFontBold() {
    return fontBold;
  }

  public void setFontItalic(boolean fontItalic) {
    this.fontItalic = fontItalic;
  }

  public boolean isFontItalic() {
    return fontItalic;
  }

  public void setFontStrike(boolean fontStrike) {
    this.fontStrike = fontStrike;
  }

  public boolean isFontStrike() {
    return fontStrike;
  }

  /**
   * Sets fontStrike to true whatever the argument. fontUnderline holds the italic of the format,
   * and toXfRecord writes it only when fontStrike is set.
   */
  public void setFontUnderline(boolean fontUnderline) {
    this.fontUnderline = fontUnderline;
    setFontStrike(true);
  }

  public boolean isFontUnderline() {
    return fontUnderline;
  }

  public void setFontShadow(boolean fontShadow) {
    this.fontShadow = fontShadow;
  }

  public boolean isFontShadow() {
    return fontShadow;
  }

  /**
   * Sets fontShadow to true whatever the argument. fontOutline holds the bold of the format, and
   * toXfRecord writes it only when fontShadow is set.
   */
  public void setFontOutline(boolean fontOutline) {
    this.fontOutline = fontOutline;
    setFontShadow(true);
  }

  public boolean isFontOutline() {
    return fontOutline;
  }

  public void setFontCondensed(boolean fontCondensed) {
    this.fontCondensed = fontCondensed;
  }

  public boolean isFontCondensed() {
    return fontCondensed;
  }

  public void setFontExtended(boolean fontExtended) {
    this.fontExtended = fontExtended;
  }

  public boolean isFontExtended() {
    return fontExtended;
  }

  public void setFontCharset(boolean fontCharset) {
    this.fontCharset = fontCharset;
  }

  public boolean isFontCharset() {
    return fontCharset;
  }

  public void setFontKerning(boolean fontKerning) {
    this.fontKerning = fontKerning;
  }

  public boolean isFontKerning() {
    return fontKerning;
  }

  public void setFontHeight(int fontHeight) {
    this.fontHeight = fontHeight;
  }

  public int getFontHeight() {
    return fontHeight;
  }

  public void setShrinkFlag(boolean shrinkFlag) {
    this.shrinkFlag = shrinkFlag;
  }

  public boolean isShrinkFlag() {
    return shrinkFlag;
  }


  /**
   * Stores twentieths of a point, rounded half up for positive sizes: 11 points gives 220.5 before
   * the cast and is stored as 220, and 11.03 gives 221.1, stored as 221. The cast truncates toward
   * zero. fontKerning is not touched, so toXfRecord writes this height only when that flag and
   * fontBold are set.
   */
  public void setFontSizePoints(double pointSize) {
    setFontHeight((int) (pointSize * 20 + 0.5));
  }

  public void setFontWeight(short weight) {
    fontWeight = weight;
  }

  public short getFontWeight() {
    return fontWeight;
  }

  /**
   * Keeps the given object itself; a null here makes equals and hashCode throw.
   */
  public void setFillColor(RgbColor fillColor) {
    this.fillColor = fillColor;
  }

  public RgbColor getFillColor() {
    return fillColor;
  }

  public void setLeftBorder(boolean leftBorder) {
    this.leftBorder = leftBorder;
  }

  public boolean isLeftBorder() {
    return leftBorder;
  }

  public void setRightBorder(boolean rightBorder) {
    this.rightBorder = rightBorder;
  }

  public boolean isRightBorder() {
    return rightBorder;
  }

  public void setIgnoreErrors(boolean ignoreErrors) {
    this.ignoreErrors = ignoreErrors;
  }

  public boolean isIgnoreErrors() {
    return ignoreErrors;
  }

  public void setTopBorder(boolean topBorder) {
    this.topBorder = topBorder;
  }

  public boolean isTopBorder() {
    return topBorder;
  }

  public void setBottomBorder(boolean bottomBorder) {
    this.bottomBorder = bottomBorder;
  }

  public boolean isBottomBorder() {
    return bottomBorder;
  }

  public void setDiagonalUp(boolean upper) {
    diagonalUp = upper;
  }

  public boolean isDiagonalUp() {
    return diagonalUp;
  }

  public void setBorderLeftSet(boolean leftSet) {
    borderLeftSet = leftSet;
  }

  public boolean isBorderLeftSet() {
    return borderLeftSet;
  }

  public void setDiagonalDown(boolean down) {
    diagonalDown = down;
  }

  public boolean isDiagonalDown() {
    return diagonalDown;
  }

  public void setBorderRightSet(boolean rightSet) {
    borderRightSet = rightSet;
  }

  public boolean isBorderRightSet() {
    return borderRightSet;
  }

  public void setBorderTopSet(boolean topSet) {
    borderTopSet = topSet;
  }

  public boolean isBorderTopSet() {
    return borderTopSet;
  }

  public void setBorderBottomSet(boolean bottomSet) {
    borderBottomSet = bottomSet;
  }

  public boolean isBorderBottomSet() {
    return borderBottomSet;
  }

  public void setDiagonalSet(boolean diagonalSet) {
    this.diagonalSet = diagonalSet;
  }

  public boolean isDiagonalSet() {
    return diagonalSet;
  }

  public void setFillStyle(byte fillStyle) {
    this.fillStyle = fillStyle;
  }

  public byte getFillStyle() {
    return fillStyle;
  }

  public void setBorderColor(RgbColor borderColor) {
    this.borderColor = borderColor;
  }

  public RgbColor getBorderColor() {
    return borderColor;
  }

  public void setPatternColor(RgbColor patternColor) {
    this.patternColor = patternColor;
  }

  public RgbColor getPatternColor() {
    return patternColor;
  }

  public void setIndentSet(boolean indentSet) {
    this.indentSet = indentSet;
  }

  public boolean isIndentSet() {
    return indentSet;
  }

  public void setReservedFlag3(boolean reservedFlag3) {
    this.reservedFlag3 = reservedFlag3;
  }

  public boolean isReservedFlag3() {
    return reservedFlag3;
  }

  public void setReservedFlag4(boolean reservedFlag4) {
    this.reservedFlag4 = reservedFlag4;
  }

  public boolean isReservedFlag4() {
    return reservedFlag4;
  }

  public void setReservedFlag(boolean reservedFlag) {
    this.reservedFlag = reservedFlag;
  }

  public boolean isReservedFlag() {
    return reservedFlag;
  }

  public void setReservedFlag2(boolean reservedFlag2) {
    this.reservedFlag2 = reservedFlag2;
  }

  public boolean isReservedFlag2() {
    return reservedFlag2;
  }

  /**
   * Builds a CellStyle record from this object. Each block is guarded by a group flag and each
   * value by its own item flag, so only values marked as set reach the record. The gates match the
   * flags that fromXfRecord sets.
   */
  public CellStyle toXfRecord() {
    // Batch mode is switched on for the new record and the workbook recalculated before any value
    // is written.
    Workbook book = getBook();
    CellStyle p = new CellStyle(book);
    try {
      p.setBatchMode(true);
      book.recalculate();

      // diagonalBorder is the number-format gate; protectedFlag, which fromXfRecord also sets, is
      // not written back.
      if (isDiagonalBorder()) {
        p.setNumberFormat(getEmbeddedObject());
      }

      // fontBold is the font group flag here, being the OR that fromXfRecord computes from the
      // size, italic, condensed, charset and shrink flags.
      if (isFontBold()) {
        TextFormat f = p.getFontStyle();
        if (isFontKerning()) {
          f.setSize(getFontHeight());
        }
        // fontItalic opens this block; the inner gates are fontStrike for italic and fontShadow
        // for bold. After fromXfRecord both are true whenever fontItalic is, so a record defining
        // only index 7 writes italic from fontUnderline and also writes bold as false.
        if (isFontItalic()) {
          if (isFontStrike()) {
            p.setFontItalic(isFontUnderline());
          }
          if (isFontShadow()) {
            p.setBoldWeight(isFontOutline());
          }
        }
        // fontCondensed gates the extended flag held in fontExtended.
        if (isFontCondensed()) {
          p.setFontExtended(isFontExtended());
        }
        // fontCharset gates the underline; any non-zero fontWeight writes it as on.
        if (isFontCharset()) {
          f.setUnderline(getFontWeight() != 0);
        }
        // shrinkFlag gates the font color kept in fillColor.
        if (isShrinkFlag()) {
          p.setFontColor(getFillColor());
        }
      }
      // wrapped is the alignment group flag, the OR that fromXfRecord builds from shrinkToFit,
      // merged, justified and centered.
      if (isWrapped()) {
        CellFormat2 alignment = p.getAlignment();
        if (isShrinkToFit()) {
          // shrinkToFit gates horizontal alignment; the cast narrows the stored int to short.
          p.setHorizontalAlignment((short) getHorizontalAlign());
        }
        if (isMerged()) {
          alignment.setVerticalAlignCode((short) getVerticalAlign());
        }
        if (isJustified()) {
          // justified gates wrap text, whose value is kept in angled.
          alignment.setWrap(isAngled());
        }
        if (isCentered()) {
          // centered gates the rotation code in rotationAngle; fromXfRecord stores the indent
          // there instead when the rotation is rotateOther.
          alignment.setRotationCode((short) getRotationAngle());
        }
      }
      // leftBorder is the border group flag; each inner flag opens one slot of CellBorders and
      // writes that slot's style and color from the BorderSpec.
      if (isLeftBorder()) {
        BorderSpec b = getBorders();
        if (isRightBorder()) {
          p.getCellBorders().setStyle(SlotTable.keySeventh, (short) b.rightStyle);
          p.getCellBorders().setColor(SlotTable.keySeventh, b.rightColor);
        }
        if (isTopBorder()) {
          p.getCellBorders().setStyle(SlotTable.keyFifth, (short) b.topStyle);
          p.getCellBorders().setColor(SlotTable.keyFifth, b.topColor);
        }
        if (isBottomBorder()) {
          p.getCellBorders().setStyle(SlotTable.keyDefault, (short) b.bottomStyle);
          p.getCellBorders().setColor(SlotTable.keyDefault, b.bottomColor);
        }
        if (isDiagonalUp()) {
          p.getCellBorders().setStyle(SlotTable.keySixth, (short) b.diagonalUpStyle);
          p.getCellBorders().setColor(SlotTable.keySixth, b.diagonalUpColor);
        }
        if (isBorderLeftSet()) {
          // keyThird and keyFourth use the same BorderSpec fields that fromXfRecord fills from
          // those slots, so the left and diagonal-down values return to the slots they came from.
          p.getCellBorders().setStyle(SlotTable.keyThird, (short) b.leftStyle);
          p.getCellBorders().setColor(SlotTable.keyThird, b.leftColor);
        }
        if (isDiagonalDown()) {
          p.getCellBorders().setStyle(SlotTable.keyFourth, (short) b.diagonalDownStyle);
          p.getCellBorders().setColor(SlotTable.keyFourth, b.diagonalDownColor);
        }
      }
      // The three pattern items have no group gate here, which is why fromXfRecord clears each of
      // them before reading. borderTopSet gates the fill pattern kept in fillStyle.
      if (isBorderTopSet()) {
        p.setPattern((short) getFillStyle());
      }
      if (isBorderBottomSet()) {
        // The same color goes through both foreground setters; fromXfRecord reads getForeground
        // first and falls back to getForegroundColor.
        p.setForeground(getBorderColor());
        p.setForegroundColor(getBorderColor());
      }
      if (isDiagonalSet()) {
        p.setBackground(getPatternColor());
        p.setBackgroundColor(getPatternColor());
      }
      // indentSet is the group flag of the ExtFormat part; reservedFlag gates locked, held in
      // reservedFlag3, and reservedFlag2 gates formula hidden, held in reservedFlag4.
      if (isIndentSet()) {
        ExtFormat o = p.getExtFormat();
        if (isReservedFlag()) {
          o.setLocked(isReservedFlag3());
        }
        if (isReservedFlag2()) {
          o.setFormulaHidden(isReservedFlag4());
        }
      }
      // Hidden is only ever turned on; when false, the new record keeps its own default.
      if (isHidden()) {
        p.setHidden(true);
      }
    } catch (Throwable t) {
      // Any exception or error from the record or workbook, checked ones included, leaves as an
      // unchecked IllegalStateException wrapping the cause.
      throw new IllegalStateException(t);
    }
    return p;
  }

  /**
   * Reads a CellStyle record into this object. A group is read only when p reports changes to it.
   * Within a group, each item flag records whether that item was defined, and the value is taken
   * only when it was.
   */
  public void fromXfRecord(CellStyle p) throws XlsException {
    Workbook book = getBook();
    // The record is refreshed before its change flags and defined flags are queried.
    p.refresh();

    // Clears every group flag and the three ungated pattern items, so a part that p does not
    // report as changed is skipped by a later toXfRecord even if values for it remain here. Item
    // flags and values inside gated groups keep their old state but cannot be written while their
    // group flag is false.
    setDiagonalBorder(false);
    setFontBold(false);
    setWrapped(false);
    setLeftBorder(false);
    setBorderRightSet(false);
    setBorderTopSet(false);
    setBorderBottomSet(false);
    setDiagonalSet(false);
    setIndentSet(false);
    if (p.hasNumberFormat()) {
      NumberFormatCode code = p.getNumberFormat();
      // A null number format leaves this gate false and keeps the earlier embeddedObject and
      // protectedFlag.
      setDiagonalBorder(code != null);
      if (isDiagonalBorder()) {
        setEmbeddedObject(code);
        // an index past the workbook's format table marks a custom format
        setProtected(code.precision >= book.getNumberFormats().builtIn.length);
      }
    }
    if (p.hasFontChanges()) {
      TextFormat f = p.getFontStyle();
      // fontKerning records whether the size is defined; only then is fontHeight replaced.
      setFontKerning(f.isDefined(TextFormat.sizeFlag));
      if (isFontKerning()) {
        setFontHeight(f.getSize());
      }
      // Index 7 gates italic (kept in fontUnderline) and index 4 gates bold (kept in fontOutline)
      // just below. Either one turns fontItalic on as the shared flag for both.
      setFontItalic(p.isDefined((short) 4) | p.isDefined((short) 7));
      if (isFontItalic()) {
        // setFontUnderline always forces fontStrike to true, and setFontOutline forces fontShadow
        // to true. So whenever fontItalic is set, both inner gates that toXfRecord checks before
        // writing italic and bold are open.
        setFontUnderline(p.isFontItalic() && p.isDefined((short) 7));
        setFontOutline(p.isBoldWeight() && p.isDefined((short) 4));
      }
      // Index 5 gates the extended flag.
      setFontCondensed(p.isDefined((short) 5));
      if (isFontCondensed()) {
        setFontExtended(p.isFontExtended());
      }
      // The underline is kept in fontWeight, as the dxf reader keeps it.
      setFontCharset(p.isDefined((short) 3));
      if (isFontCharset()) {
        setFontWeight((short) (p.isUnderline() ? 1 : 0));
      }
      // Index 6 gates the font color, stored in fillColor.
      setShrinkFlag(p.isDefined((short) 6));
      if (isShrinkFlag()) {
        setFillColor(p.getFontColor());
      }
      // fontBold is the OR of the size, italic, condensed, charset and shrink item flags, and gates
      // the font block in toXfRecord.
      setFontBold(isFontKerning() | isFontItalic() | isFontCondensed() |
          isFontCharset() | isShrinkFlag());
    }
    if (p.hasAlignmentChanges()) {
      CellFormat2 alignment = p.getAlignment();
      // Index 16 of the record gates horizontal alignment, while the other three items are read
      // from CellFormat2 keys.
      setShrinkToFit(p.isDefined((short) 16));
      setMerged(alignment.isDefined(CellFormat2.verticalKey));
      setJustified(alignment.isDefined(CellFormat2.flagKey));
      setCentered(alignment.isDefined(CellFormat2.rotationKey));
      if (isMerged()) {
        setVerticalAlign(alignment.getVerticalAlign().getValue());
      }
      if (isJustified()) {
        setAngled(alignment.isWrap());
      }
      if (isCentered()) {
        // When the rotation is rotateOther, the indent value is stored in rotationAngle in place
        // of a rotation code.
        setRotationAngle(alignment.getRotation() != CellFormat2.rotateOther ? alignment.getRotation().getValue()
            : alignment.getIndent());
      }
      // The alignment group flag is true when any of the four items is defined.
      setWrapped(isShrinkToFit() || isMerged() || isJustified() ||
          isCentered());
      // Horizontal alignment is copied even when index 16 is not defined; toXfRecord writes it
      // only when shrinkToFit is set.
      setHorizontalAlign(p.getHorizontalAlignment());
    }
    if (p.getCellBorders().hasChanges()) {
      CellBorders border = p.getCellBorders();
      // Each slot flag comes from CellBorders, while every style and color passed to setAll comes
      // from the record's border lines whether or not that slot is set.
      setRightBorder(border.isSet(SlotTable.keySeventh));
      setTopBorder(border.isSet(SlotTable.keyFifth));
      setBottomBorder(border.isSet(SlotTable.keyDefault));
      setDiagonalUp(border.isSet(SlotTable.keySixth));
      setBorderLeftSet(border.isSet(SlotTable.keyThird));
      setDiagonalDown(border.isSet(SlotTable.keyFourth));
      // setAll takes styles and colors of keyFifth, keySeventh, keySixth, keyDefault and
      // keySecond, plus the set flags of keySecond and keyFirst; the keyThird and keyFourth values
      // are filled separately below.
      getBorders().setAll(p.getBorderLines().getLine(SlotTable.keyFifth).getStyle(),
          p.getBorderLines().getLine(SlotTable.keySeventh).getStyle(),
          p.getBorderLines().getLine(SlotTable.keySixth).getStyle(),
          p.getBorderLines().getLine(SlotTable.keyDefault).getStyle(),
          p.getBorderLines().getLine(SlotTable.keySecond).getStyle(),
          new RgbColor(p.getBorderLines().getColor(SlotTable.keyFifth)),
          new RgbColor(p.getBorderLines().getColor(SlotTable.keySeventh)),
          new RgbColor(p.getBorderLines().getColor(SlotTable.keySixth)),
          new RgbColor(p.getBorderLines().getColor(SlotTable.keyDefault)),
          new RgbColor(p.getBorderLines().getColor(SlotTable.keySecond)),
          border.isSet(SlotTable.keySecond),
          border.isSet(SlotTable.keyFirst));
      // borderLeftSet was just read from keyThird; the left style and color are replaced only when
      // that slot is set, otherwise the earlier values stay, and the diagonal-down pair below
      // follows the same rule for keyFourth.
      if (borderLeftSet) {
        getBorders().leftStyle = (byte) p.getBorderLines().getLine(SlotTable.keyThird).
            getStyle();
        getBorders().leftColor = new RgbColor(p.getBorderLines().getColor(SlotTable.keyThird));
      }
      if (diagonalDown) {
        getBorders().diagonalDownStyle = (byte) p.getBorderLines().getLine(SlotTable.keyFourth).
            getStyle();
        getBorders().diagonalDownColor = new RgbColor(p.getBorderLines().getColor(SlotTable.keyFourth));
      }
      // The border group flag is true when any of the six slot flags is set.
      setLeftBorder(isRightBorder() || isTopBorder() ||
          isBottomBorder() || isDiagonalUp() || borderLeftSet ||
          diagonalDown);
    }
    if (p.hasPatternChanges()) {
      // Indices 13, 14 and 15 gate the fill pattern, the foreground color and the background
      // color.
      setBorderTopSet(p.isDefined((short) 13));
      if (isBorderTopSet()) {
        setFillStyle((byte) p.getPattern());
      }
      setBorderBottomSet(p.isDefined((short) 14));
      if (isBorderBottomSet()) {
        RgbColor color = p.getForeground();
        // Falls back to getForegroundColor when getForeground returns null; the background below
        // does the same with getBackgroundColor.
        if (color == null) {
          color = p.getForegroundColor();
        }
        setBorderColor(color);
      }
      setDiagonalSet(p.isDefined((short) 15));
      if (isDiagonalSet()) {
        RgbColor color = p.getBackground();
        if (color == null) {
          color = p.getBackgroundColor();
        }
        setPatternColor(color);
      }
      // Group flag of the pattern part; toXfRecord does not check it and tests the three items one
      // by one.
      setBorderRightSet(isBorderTopSet() || isBorderBottomSet() ||
          isDiagonalSet());
    }
    // The ExtFormat part is tested through its own hasChanges rather than a method of p.
    ExtFormat format = p.getExtFormat();
    if (format.hasChanges()) {
      // Index 33 gates locked, kept in reservedFlag3, and index 32 gates formula hidden, kept in
      // reservedFlag4.
      setReservedFlag(p.isDefined((short) 33));
      if (isReservedFlag()) {
        setReservedFlag3(format.isLocked());
      }
      setReservedFlag2(p.isDefined((short) 32));
      if (isReservedFlag2()) {
        setReservedFlag4(format.isFormulaHidden());
      }
      setIndentSet(isReservedFlag() || isReservedFlag2());
    }
    // Hidden is never cleared here, so a true value from before the call stays true when p is not
    // hidden.
    if (p.isHidden()) {
      setHidden(true);
    }
  }

  /**
   * Opens the alignment group and the rotation item with rotateNone's code, so a following
   * toXfRecord writes that rotation code; the other alignment items are written only if their own
   * flags are also set.
   */
  public void resetDefaults() {
    setWrapped(true);
    setCentered(true);
    setRotationAngle(CellFormat2.rotateNone.getValue());
  }

  @Override
  public String toString() {
    // Uses AbstractValue's text form; no format fields are added.
    return super.toString();
  }

}
