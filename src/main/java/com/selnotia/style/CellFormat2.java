/*
 * Keeps a cell's text format (underline, rotation, horizontal and vertical alignment, wrap) on top
 * of ParameterList, marking each property defined through its own SequenceKey whenever a setter
 * runs. Raw codes become the shared constants through the *FromCode methods, which throw on
 * unknown codes, except rotation, whose unlisted codes become rotateOther with the code kept in
 * indent. setAll and setCodes overwrite, while applyAll, applyCodes and readFromChecked merge, so
 * a property gathered from several sources stays defined only while they agree. writeTo copies the
 * defined properties into a TextStyleData and readFrom fills all five from one.
 */
package com.selnotia.style;

import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;
import com.selnotia.util.ValueBase.ValueKind;
import com.selnotia.util.ShortEnum;
import com.selnotia.util.XlsException;

public class CellFormat2 extends ParameterList
    {
  /**
   * Every call to nextIndex takes the next number from one counter shared by all SequenceKey
   * instances.
   */
  public static final class SequenceKey extends ValueKind {
      private static int counter = 0;

      @Override
      public int nextIndex() {
          // Post-increment hands out the value before counting up, so the first call returns 0,
          // the next 1, and so on.
          return CellFormat2.SequenceKey.counter++;
      }
  }

  /**
   * Each key marks one property defined. fillKey tracks underline, positionKey horizontal
   * alignment, flagKey wrap.
   */
  public static final ValueKind fillKey = new SequenceKey();
  public static final ValueKind rotationKey = new SequenceKey();
  public static final ValueKind positionKey = new SequenceKey();
  public static final ValueKind flagKey = new SequenceKey();
  public static final ValueKind verticalKey = new SequenceKey();

  /**
   * Underline codes 1, 2, 3 and 5 have constants; code 4 has none, so underlineFromCode throws for
   * it.
   */
  public static final LineStyle styleNone = new LineStyle((short) 1);
  public static final LineStyle styleSingle = new LineStyle((short) 2);
  public static final LineStyle styleDouble = new LineStyle((short) 3);
  public static final LineStyle styleDotted = new LineStyle((short) 5);
  public static final VerticalAlignment valignTop = new VerticalAlignment((short) 0);
  public static final VerticalAlignment valignCenter = new VerticalAlignment ((short) 1);
  public static final VerticalAlignment valignBottom = new VerticalAlignment((short) 2);
  public static final VerticalAlignment valignJustify = new VerticalAlignment((short) 3);
  /**
   * rotateOther is a marker. Its actual code in -90..91 is kept in indent.
   */
  public static final RotationAngle rotateNone = new RotationAngle((short) 0);
  /**
   * The named rotation codes 0, 90, 91 and -90 all lie inside -90..91, so writeTo writes them as
   * they are; rotateOther's own 93 lies outside and is never written.
   */
  public static final RotationAngle rotateUp = new RotationAngle((short) 91);
  public static final RotationAngle rotateDown = new RotationAngle((short) 90);
  public static final RotationAngle rotateStacked = new RotationAngle((short) -90);
  public static final RotationAngle rotateOther = new RotationAngle((short) 93);
  public static final HorizontalAlignment halignLeft = new HorizontalAlignment((short) 0);
  public static final HorizontalAlignment halignCenter = new HorizontalAlignment((short) 1);
  public static final HorizontalAlignment halignRight = new HorizontalAlignment((short) 2);

  /**
   * All five properties are compared with ==, so only the shared constants below may be stored
   * here.
   */
  protected LineStyle underline;
  protected RotationAngle rotation;
  protected HorizontalAlignment horizontalAlign;
  protected VerticalAlignment verticalAlign;
  /**
   * Holds the rotation code while rotation is rotateOther, not a text indent.
   */
  protected short indent;
  protected boolean wrap;

	protected CellFormat2(CellFormat2 base, CopyInfo info) {
		super(base, info);
	}

  public CellFormat2(StrategyRegistry registry)
    {
    super(registry);
    }

  @Override
  public void initDefaults()
    {
    super.initDefaults();
    underline = styleNone;
    verticalAlign = valignTop;
    rotation = rotateNone;
    horizontalAlign = halignLeft;
    }


  public LineStyle getUnderline()
    { return underline; }

  public RotationAngle getRotation()
    { return rotation; }

  public HorizontalAlignment getHorizontalAlign()
    { return horizontalAlign; }

  public short getIndent()
    { return indent; }

  public VerticalAlignment getVerticalAlign()
    { return verticalAlign; }

  public boolean isWrap()
    { return wrap; }

  public void setUnderline(LineStyle style)
    {
    underline = style;
    setDefined(fillKey,true);
    }

  public void setRotation(RotationAngle angle)
    {
    // indent is left as it was; it is only read while rotation is rotateOther.
    rotation = angle;
    setDefined(rotationKey,true);
    }

  public void setHorizontalAlign(HorizontalAlignment halign)
    {
    horizontalAlign = halign;
    setDefined(positionKey,true);
    }

  /**
   * Accepts -90..91 only; 120 throws "InvalidArgument". The code is stored in indent and rotation
   * becomes rotateOther.
   */
  public void setIndent(short indentValue)
    throws XlsException {
    if (!isValidRotation(indentValue))
      throw new XlsException("InvalidArgument");
    // setIndent(0) stores rotateOther with indent 0, not rotateNone, and writeTo then writes 0
    // from indent.
    indent = indentValue;
    rotation = rotateOther;
    setDefined(rotationKey,true);
    }

  public void setVerticalAlign(VerticalAlignment valign)
    {
    verticalAlign = valign;
    setDefined(verticalKey,true);
    }

  public void setWrap(boolean flag)
    {
    wrap = flag;
    setDefined(flagKey,true);
    }
    
  // a key that was already touched stays defined only while the values agree
  public void applyAll(LineStyle underlineValue,
    VerticalAlignment verticalAlignValue, short rotationCode,
    boolean applyWrap, HorizontalAlignment horizontalAlignValue)
    throws XlsException
    {
      // The new flag is isDefined && equal, so once a differing value clears it, a later matching
      // value cannot set it again.
      if (isTouched(fillKey))
        setDefined(fillKey,
          isDefined(fillKey) && underline == underlineValue);
      else setUnderline(underlineValue);
      if (isTouched(verticalKey))
        setDefined(verticalKey, isDefined(verticalKey)
          && verticalAlign == verticalAlignValue);
      else setVerticalAlign(verticalAlignValue);
      
      // Never throws. Range checking happens in setIndent.
      RotationAngle rotationValue = rotationFromCode(rotationCode);
      if (isTouched(rotationKey)) {
        // Identity comparison works because rotationFromCode only returns the shared constants.
        boolean same = rotation == rotationValue;
        // Both sides would be the same marker, so the stored code must match as well.
        if (same && rotationValue == rotateOther)
          same = indent == rotationCode;
        setDefined(rotationKey, isDefined(rotationKey) && same);
      } else setRotationWithCode(rotationValue, rotationCode);
      
      if (isTouched(flagKey))
        setDefined(flagKey, isDefined(flagKey) && wrap == applyWrap);
      else setWrap(applyWrap);
      if (isTouched(positionKey))
        setDefined(positionKey,
          isDefined(positionKey) && horizontalAlign == horizontalAlignValue);
      else setHorizontalAlign(horizontalAlignValue);
  }

  /**
   * Java evaluates every argument before the call, so a bad underline, vertical or horizontal code
   * throws before any property is changed.
   */
  public void applyCodes(short rawUnderline, short rawVerticalAlign,
    short rotationCode, boolean applyWrap, short rawHorizontalAlign)
    throws XlsException
    { applyAll(underlineFromCode(rawUnderline),
       verticalFromCode(rawVerticalAlign),
       rotationCode,
       applyWrap, horizontalFromCode(rawHorizontalAlign)); }

  /**
   * Applied in this order. If the rotation step throws, underline and vertical alignment are
   * already set, while wrap and horizontal alignment are not.
   */
  public void setAll(LineStyle underlineValue,
    VerticalAlignment verticalAlignValue, short rotationCode,
    boolean applyWrap, HorizontalAlignment horizontalAlignValue)
    throws XlsException {
    
    setUnderline(underlineValue);
    setVerticalAlign(verticalAlignValue);
    setRotationCode(rotationCode);
    setWrap(applyWrap);
    setHorizontalAlign(horizontalAlignValue);
    }

  /**
   * As in applyCodes, a bad enumerated code throws before any setter runs, but an out-of-range
   * rotation code still throws partway through setAll.
   */
  public void setCodes(short rawUnderline, short rawVerticalAlign,
    short rotationCode, boolean applyWrap, short rawHorizontalAlign)
    throws XlsException
    { setAll(underlineFromCode(rawUnderline),
       verticalFromCode(rawVerticalAlign),
       rotationCode,
       applyWrap, horizontalFromCode(rawHorizontalAlign)); }

  public void setUnderlineCode(short value)
    throws XlsException
    { setUnderline(underlineFromCode(value)); }

  public void setRotationFromCode(short value)
      throws XlsException
    { setRotationCode(value); }

  /**
   * Only the rotateOther path is range-checked, by setIndent; the named constants go straight to
   * setRotation.
   */
  public void setRotationWithCode(RotationAngle rotationValue, short code)
    throws XlsException {
    if (rotationValue == rotateOther)
      setIndent(code);
    else setRotation(rotationValue);
  }
  
  /**
   * Code 90 becomes rotateDown and leaves indent alone; code 45 becomes rotateOther with indent
   * 45.
   */
  public void setRotationCode(short value)
      throws XlsException
    { setRotationWithCode(rotationFromCode(value), value); }

  public void setVerticalAlignCode(short value)
    throws XlsException
    { setVerticalAlign(verticalFromCode(value)); }


  /**
   * Only SequenceKey instances are accepted.
   */
  @Override
  public void checkKey(ValueKind key)
    throws XlsException
    { if (!(key instanceof SequenceKey))
      throw new XlsException("InvalidArgument"); }

  @Override
  public String toString()
    { return super.toString(); }


  /**
   * Codes 0 and 4, like any other unlisted value, throw.
   */
  public LineStyle underlineFromCode(short value)
    throws XlsException
    {
    switch (value)
      {
      case 1: return styleNone;
      case 2: return styleSingle;
      case 3: return styleDouble;
      case 5: return styleDotted;
      default: throw new XlsException("InvalidArgument");
      }
    }

  /**
   * Unlisted codes, 45 or 120 alike, map to rotateOther.
   */
  public RotationAngle rotationFromCode(short value)
    {
    // Code 93, rotateOther's own value, also lands in the default branch and then fails the range
    // check in setIndent.
    switch (value)
      {
      case 91: return rotateUp;
      case 90: return rotateDown;
      case 0: return rotateNone;
      case -90: return rotateStacked;
      default: return rotateOther;
      }
    }

  public HorizontalAlignment horizontalFromCode(short value)
    throws XlsException
    {
    switch (value)
      {
      case 0: return halignLeft;
      case 1: return halignCenter;
      case 2: return halignRight;
      default: throw new XlsException("InvalidArgument");
      }
    }

  public VerticalAlignment verticalFromCode(short value)
    throws XlsException
    {
    switch (value)
      {
      case 0: return valignTop;
      case 1: return valignCenter;
      case 2: return valignBottom;
      case 3: return valignJustify;
      default: throw new XlsException("InvalidArgument");
      }
    }

  /**
   * Both ends are included: -90 and 91 pass, 92 fails.
   */
  protected boolean isValidRotation(short code)
    { return (code >= -90 && code <= 91); }

  
  @Override
  public Mutable newInstance(CopyInfo copyinfo)
    { return new CellFormat2(this,copyinfo); }

  @Override
  public void copy(Const base, CopyInfo copyinfo)
    {
    // A source of another type fails the cast with ClassCastException before any field is changed.
    CellFormat2 base2 = (CellFormat2) base;
    underline = base2.underline;
    verticalAlign = base2.verticalAlign;
    rotation = base2.rotation;
    wrap = base2.wrap;
    horizontalAlign = base2.horizontalAlign;
    indent = base2.indent;
    // Local fields are copied before the superclass state.
    super.copy(base,copyinfo);
    }

  /**
   * Returns 0 for equal and 1 otherwise; there is no ordering. Properties compare by identity of
   * the shared constants.
   */
  @Override
  public int compare(Const base, CopyInfo copyinfo)
    {
    int result;
    // A nonzero result from the superclass is returned as it is, before any local field is looked
    // at.
    if ((result = super.compare(base,copyinfo)) != 0)
      return result;
    CellFormat2 base2 = (CellFormat2) base;
    // indent is compared even when rotation is not rotateOther, so two formats with equal rotation
    // but different leftover indent compare as 1.
    if (underline == base2.underline
      && verticalAlign == base2.verticalAlign
      && rotation == base2.rotation
      && wrap == base2.wrap
      && horizontalAlign == base2.horizontalAlign
      && indent == base2.indent)
      return 0;
    else return 1;
    }


  /**
   * Writes only defined properties. For rotateOther the code comes from indent, and a value
   * outside -90..91 is skipped. setStacked(false) precedes every rotation write.
   */
  public void writeTo(TextStyleData base) {
    // With nothing defined, the target is left completely untouched.
    if (!isAnyDefined()) return;
      
    if (isDefined(rotationKey)) {
      // rotateDown gives 90; rotateOther with indent 45 gives 45.
      short value = getRotation() != rotateOther ? getRotation().getValue()
        : getIndent();
      if (isValidRotation(value)) {
        // The stacked flag is cleared only when a valid rotation is actually written.
        base.setStacked(false);
        base.setRotation(value);
        }
      }
    if (isDefined(fillKey))
      base.setUnderline(getUnderline().getValue());
    if (isDefined(verticalKey))
      base.setVerticalAlign(getVerticalAlign().getValue());
    if (isDefined(positionKey))
      base.setHorizontalAlign(getHorizontalAlign().getValue());
    if (isDefined(flagKey))
      base.setWrap(isWrap());
    }

  /**
   * Marks all five properties defined. An unknown code throws and leaves earlier properties set.
   */
  public void readFrom(TextStyleData base) throws XlsException {
    // Each setter overwrites its value and marks it defined, so unlike readFromChecked no
    // agreement with earlier values is checked.
    setUnderline(underlineFromCode((short) base.getUnderline()));
    setVerticalAlign(verticalFromCode((short) base.getVerticalAlign()));
    short value = (short) base.getRotation();
    // A rotation code outside -90..91 makes setIndent throw after underline and vertical alignment
    // are already stored.
    setRotationWithCode(rotationFromCode(value),value);
    setHorizontalAlign(horizontalFromCode((short) base.getHorizontalAlign()));
    setWrap(base.isWrap());
    }
    
  /**
   * Same merge as applyAll, but exceptions reach the caller.
   */
  public void readFromChecked(TextStyleData base) throws XlsException {
    // Each property is decoded just before its own merge, so a bad horizontal code throws only
    // after underline, vertical alignment and rotation are merged.
    LineStyle underline = underlineFromCode((short) base.getUnderline());
    if (isTouched(fillKey))
      setDefined(fillKey, isDefined(fillKey) && this.underline == underline);
    else setUnderline(underline);
    VerticalAlignment vertical = verticalFromCode(
        (short) base.getVerticalAlign());
    if (isTouched(verticalKey))
      setDefined(verticalKey, isDefined(verticalKey) && verticalAlign == vertical);
    else setVerticalAlign(vertical);
      
    short rotationCode = (short) base.getRotation();
    RotationAngle rotationValue = rotationFromCode(
        rotationCode);
    if (isTouched(rotationKey)) {
      boolean same = rotation == rotationValue;
      if (same && rotationValue == rotateOther)
        same = indent == rotationCode;
      setDefined(rotationKey, isDefined(rotationKey) && same);
    } else setRotationWithCode(rotationValue, rotationCode);

    HorizontalAlignment horizontal = horizontalFromCode(
        (short) base.getHorizontalAlign());
    if (isTouched(positionKey))
      setDefined(positionKey,
        isDefined(positionKey) && horizontalAlign == horizontal);
    else setHorizontalAlign(horizontal);

    // Wrap is merged last; it never throws, so it is skipped only when an earlier step throws.
    boolean flag = base.isWrap();
    if (isTouched(flagKey))
      setDefined(flagKey, isDefined(flagKey) && wrap == flag);
    else setWrap(flag);
    }
  

  /**
   * Separate wrapper types keep a constant of one property from being passed to another's setter;
   * because values are compared with ==, a fresh new LineStyle((short) 2) does not equal
   * styleSingle.
   */
  public static final class LineStyle extends ShortEnum {
      public LineStyle(short value) {
          super(value);
      }
  }

  public static final class RotationAngle extends ShortEnum {
      public RotationAngle(short value) {
          super(value);
      }
  }

  public static final class HorizontalAlignment extends ShortEnum {
      public HorizontalAlignment(short value) {
          super(value);
      }
  }

  public static final class VerticalAlignment extends ShortEnum {
      public VerticalAlignment(short value) {
          super(value);
      }
  }

}
