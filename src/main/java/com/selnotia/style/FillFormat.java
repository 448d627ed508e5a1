/*
 * Keeps a fill's foreground and background colors, pattern key, pattern mark and enabled state,
 * and records a flag key in the inherited parameter list whenever one of them changes. Most public
 * setters first call setEnabled(true), so changing any part of a disabled fill turns it back on.
 * There are two ways to apply a numeric pattern type: setPatternType and applyPatternType
 * overwrite the fields, while setPatternTypeColors merges repeated calls through applyPattern and
 * applyColors, leaving a flag true only while each new value matches the stored one. Type 0
 * disables the fill, type 1 clears the pattern, and other types map through findPattern to shared
 * PatternKey constants.
 */
package com.selnotia.style;

import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;
import com.selnotia.util.ShortEnum;
import com.selnotia.util.ValueBase.ValueKind;
import com.selnotia.util.XlsException;

public class FillFormat extends ParameterList
{
   /**
    * Each key is its own SerialKey instance, and checkKey accepts only this class's SerialKey. The
    * setters mark the matching key; autoFlag is marked only by resetColors.
    */
   public static final ValueKind autoFlag = new SerialKey();
   public static final ValueKind fgColorFlag = new SerialKey();
   public static final ValueKind bgColorFlag = new SerialKey();
   public static final ValueKind patternFlag = new SerialKey();
   public static final ValueKind enabledFlag = new SerialKey();
   /**
    * findPattern hands back these shared instances, which lets pattern keys be compared with == as
    * applyPattern and compare do.
    */
   public static final PatternKey fillPattern18 = new PatternKey((short) 18);
   public static final PatternKey fillPattern17 = new PatternKey((short) 17);
   public static final PatternKey fillPattern4 = new PatternKey((short) 4);
   public static final PatternKey fillPattern16 = new PatternKey((short) 16);
   public static final PatternKey fillPattern2 = new PatternKey((short) 2);
   public static final PatternKey fillPattern3 = new PatternKey((short) 3);
   public static final PatternKey fillPattern7 = new PatternKey((short) 7);
   public static final PatternKey fillPattern5 = new PatternKey((short) 5);
   public static final PatternKey fillPattern8 = new PatternKey((short) 8);
   public static final PatternKey fillPattern6 = new PatternKey((short) 6);
   public static final PatternKey fillPattern13 = new PatternKey((short) 13);
   public static final PatternKey fillPattern11 = new PatternKey((short) 11);
   public static final PatternKey fillPattern14 = new PatternKey((short) 14);
   public static final PatternKey fillPattern12 = new PatternKey((short) 12);
   public static final PatternKey fillPattern9 = new PatternKey((short) 9);
   public static final PatternKey fillPattern15 = new PatternKey((short) 15);
   public static final PatternKey fillPattern10 = new PatternKey((short) 10);
   /**
    * patternMark holds one of these two instances, and isUnbound and the merge in
    * setPatternTypeColors test it by identity.
    */
   public static final MarkKey setMark = new MarkKey();
   public static final MarkKey clearMark = new MarkKey();
   /**
    * The color setters replace these objects rather than editing them, but the getters return the
    * stored object itself, so a caller's edits change this fill.
    */
   protected RgbColor fgColor;
   protected RgbColor bgColor;
   protected PatternKey pattern;
   protected MarkKey patternMark;
   protected boolean enabled;

   /**
    * Both colors start as fresh RgbColor(0) objects so the getters and setEnabled never see a null
    * color.
    */
   protected FillFormat(FillFormat source, CopyInfo copyInfo)
   {
      super(source, copyInfo);
      this.fgColor = new RgbColor(0);
      this.bgColor = new RgbColor(0);
   }

   public FillFormat(StrategyRegistry graphPool)
   {
      super(graphPool);
      this.fgColor = new RgbColor(0);
      this.bgColor = new RgbColor(0);
   }

   /**
    * enabled is cleared directly rather than through setEnabled, so no enabledFlag entry is made
    * and the foreground is not replaced. The pattern field itself is left as it was; only its mark
    * is cleared.
    */
   @Override
   public void resetFill()
   {
      super.resetFill();
      this.enabled = false;
      this.patternMark = clearMark;
      this.fgColor.setIndex(4);
      this.bgColor.setIndex(5);
   }

   public RgbColor getFgColor()
   {
      refresh(this.fgColor);
      return this.fgColor;
   }

   public RgbColor getFgColorSafe()
   {
      refresh(this.fgColor);
      return this.fgColor;
   }

   public RgbColor getBgColor()
   {
      refresh(this.bgColor);
      return this.bgColor;
   }

   public RgbColor getBgColorSafe()
   {
      refresh(this.bgColor);
      return this.bgColor;
   }

   public PatternKey getPattern()
   {
      return this.pattern;
   }

   public MarkKey getPatternMark()
   {
      return this.patternMark;
   }

   /**
    * resetColors relies on this test to decide whether the current background must be stored
    * again.
    */
   public boolean isBgColorEmpty()
   {
      return (this.bgColor.getIndex() == 0);
   }

   public boolean isUnbound()
   {
      return (this.patternMark == clearMark);
   }

   public boolean isEnabled()
   {
      return (this.enabled);
   }

   /**
    * With auto, the background becomes an unmasked RgbColor(0). Otherwise an empty background is
    * passed back through setBgColor, which ORs the high byte into that same object. In both cases
    * autoFlag is then marked.
    */
   public void resetColors(boolean auto)
   {
      setEnabled(true);
      if (auto)
         setBgColorQuiet(new RgbColor(0));
      else if (isBgColorEmpty())
         setBgColor(getBgColorSafe());
      setFlag(autoFlag, true);
   }

   /**
    * setEnabled(true) runs first, so any palette-based foreground it builds is then overwritten by
    * color. setFgColorOpaque edits the caller's object in place.
    */
   public void setFgColor(RgbColor color)
   {
      setEnabled(true);
      setFgColorOpaque(color);
   }

   public void setFgColorQuiet(RgbColor color)
   {
      setEnabled(true);
      storeFgColor(color);
   }

   /**
    * The high byte is ORed into the caller's object, which is then stored as is, so the caller and
    * this fill share one color.
    */
   public void setBgColor(RgbColor color)
   {
      setEnabled(true);
      color.setRgb(color.getRgb() | 0xFF000000);
      this.bgColor = color;
      setFlag(bgColorFlag, true);
   }

   public void setBgColorQuiet(RgbColor color)
   {
      setEnabled(true);
      this.bgColor = color;
      setFlag(bgColorFlag, true);
   }

   public void setPattern(PatternKey pattern)
   {
      setEnabled(true);
      this.pattern = pattern;
      this.patternMark = setMark;
      setFlag(patternFlag, true);
   }

   /**
    * Clearing still marks patternFlag true; the cleared state is told apart from a set pattern by
    * patternMark, not by the flag.
    */
   public void clearPattern()
   {
      setEnabled(true);
      this.pattern = null;
      this.patternMark = clearMark;
      setFlag(patternFlag, true);
   }

   /**
    * Disabling replaces the foreground with RgbColor(1) without going through setEnabled again,
    * because storeFgColor does not call it. Enabling a fill that is already enabled only marks the
    * flag.
    */
   public void setEnabled(boolean enable)
   {
      if (!enable)
         storeFgColor(new RgbColor(1));
      else if (!this.enabled)
      {
         // When a disabled fill is turned on and its foreground index is not an auto index, the
         // foreground is rebuilt from the palette color for that index with the high byte set.
         byte index = getFgColorSafe().getIndex();
         if (!IndexedPalette.isAutoIndex(index))
            setFgColorOpaque(new RgbColor(getPalette().getColor(index), index, true));
      }
      this.enabled = enable;
      setFlag(enabledFlag, true);
   }

   /**
    * On the first merge, patternFlag has no entry and the pattern is simply stored. On later
    * merges, both enabledFlag and patternFlag stay true only if patternFlag was true, the same
    * PatternKey instance is passed and the fill is still enabled. Once false, they stay false.
    */
   private void applyPattern(PatternKey pattern, RgbColor bg, RgbColor fg)
   {
      if (hasFlag(patternFlag))
      {
         boolean v = getFlag(patternFlag) && (this.pattern == pattern) && this.enabled;
         setFlag(enabledFlag, v);
         setFlag(patternFlag, v);
      } else
         setPattern(pattern);
      applyColors(bg, fg);
   }

   /**
    * This is the merging form of applyPatternType and is meant to be called once per source being
    * combined. An invalid type makes findPattern throw XlsException before any state changes.
    */
   public void setPatternTypeColors(short type, RgbColor bg, RgbColor fg)
      throws XlsException
   {
      if (type == 0)
      {
         // known is read before applyColors runs, because applyColors can call the quiet setters,
         // and those call setEnabled(true).
         boolean known = hasFlag(enabledFlag);
         applyColors(bg, fg);
         if (known)
         {
            // Both flags survive only when they were already true and the fill is still disabled
            // from an earlier type-0 merge.
            boolean v = getFlag(enabledFlag) && !this.enabled;
            setFlag(enabledFlag, v);
            setFlag(patternFlag, v);
         } else
            setEnabled(false);
      } else
      {
         // Type 1, and any valid type that findPattern maps to null, takes the clear-pattern
         // branch. For example, type 5 yields fillPattern5 and goes to applyPattern.
         PatternKey pattern = (type == 1) ? null : findPattern(type);
         if (pattern == null)
         {
            if (hasFlag(patternFlag))
            {
               boolean v = getFlag(patternFlag) && (this.patternMark == clearMark) && this.enabled;
               setFlag(enabledFlag, v);
               setFlag(patternFlag, v);
            } else
               clearPattern();
            applyColors(bg, fg);
         } else
            applyPattern(pattern, bg, fg);
      }
   }

   /**
    * This skips setEnabled, so setEnabled can call it without recursing.
    */
   public void storeFgColor(RgbColor color)
   {
      this.fgColor = color;
      setFlag(fgColorFlag, true);
   }

   /**
    * ORs the top eight bits into the caller's object before storing it: 0x00336699 becomes
    * 0xFF336699.
    */
   public void setFgColorOpaque(RgbColor color)
   {
      int rc = color.getRgb();
      rc |= 0xFF000000;
      color.setRgb(rc);
      this.fgColor = color;
      setFlag(fgColorFlag, true);
   }

   public void setBgColorOpaque(RgbColor color)
   {
      int rc = color.getRgb();
      rc |= 0xFF000000;
      color.setRgb(rc);
      this.bgColor = color;
      setFlag(bgColorFlag, true);
   }

   /**
    * The colors go through the quiet setters, so they are stored unmasked.
    */
   public void setPatternColors(PatternKey pattern, RgbColor bg, RgbColor fg)
   {
      setPattern(pattern);
      setColorsDirect(bg, fg);
   }

   /**
    * Type 0 disables the fill and marks patternFlag, but leaves pattern and patternMark untouched.
    */
   public void setPatternType(short type)
      throws XlsException
   {
      if (type == 0)
      {
         setEnabled(false);
         setFlag(patternFlag, true);
      } else
      {
         PatternKey pattern = (type == 1) ? null : findPattern(type);
         if (pattern == null)
            clearPattern();
         else
            setPattern(pattern);
      }
   }

   /**
    * This overwrites where setPatternTypeColors merges. For type 0, setColorsEnabled stores fg
    * first and then setEnabled(false) replaces it with RgbColor(1).
    */
   public void applyPatternType(short type, RgbColor bg, RgbColor fg)
      throws XlsException
   {
      if (type == 0)
      {
         setColorsEnabled(false, bg, fg);
         setFlag(patternFlag, true);
      } else
      {
         PatternKey pattern = (type == 1) ? null : findPattern(type);
         if (pattern == null)
            setColors(bg, fg);
         else
            setPatternColors(pattern, bg, fg);
      }
   }

   public void setColors(RgbColor bg, RgbColor fg)
   {
      clearPattern();
      setColorsDirect(bg, fg);
   }

   public void setColorsEnabled(boolean enable, RgbColor bg, RgbColor fg)
   {
      // Colors are stored before enabling changes, because the quiet setters call
      // setEnabled(true). Reversing the order would undo a disable.
      setColorsDirect(bg, fg);
      setEnabled(enable);
   }

   @Override
   public String toString()
   {
      return super.toString();
   }

   /**
    * FillFormat keys are limited to this nested SerialKey class; keys of TextFormat's own
    * SerialKey class are a different type and are rejected.
    */
   @Override
   public void checkKey(ValueKind key)
      throws XlsException
   {
      if (!(key instanceof SerialKey))
         throw new XlsException("InvalidArgument");
   }

   public void touchColors()
   {
      refresh(this.bgColor);
      refresh(this.fgColor);
   }

   /**
    * The validity check comes first, so an invalid type throws rather than returning null. A type
    * that passes the check but has no case here returns null.
    */
   public PatternKey findPattern(short type)
      throws XlsException
   {
      if (!(CanvasTarget.isValidPattern(type)))
         throw new XlsException("InvalidArgument");
      switch (type)
      {
      case 18:
         return fillPattern18;
      case 17:
         return fillPattern17;
      case 4:
         return fillPattern4;
      case 16:
         return fillPattern16;
      case 2:
         return fillPattern2;
      case 3:
         return fillPattern3;
      case 7:
         return fillPattern7;
      case 5:
         return fillPattern5;
      case 8:
         return fillPattern8;
      case 6:
         return fillPattern6;
      case 13:
         return fillPattern13;
      case 11:
         return fillPattern11;
      case 14:
         return fillPattern14;
      case 12:
         return fillPattern12;
      case 9:
         return fillPattern9;
      case 15:
         return fillPattern15;
      case 10:
         return fillPattern10;
      }
      return null;
   }

   /**
    * Merge example: the first call with red has no bgColorFlag entry, so red is stored. A later
    * call with blue finds the flag true, red does not equal blue, so the flag becomes false and
    * red stays stored.
    */
   protected void applyColors(RgbColor bg, RgbColor fg)
   {
      if (hasFlag(bgColorFlag))
         setFlag(bgColorFlag, (getFlag(bgColorFlag)) && (this.bgColor.equalsColor(bg)));
      else
         setBgColorQuiet(bg);
      if (hasFlag(fgColorFlag))
         setFlag(fgColorFlag, (getFlag(fgColorFlag)) && (this.fgColor.equalsColor(fg)));
      else
         setFgColorQuiet(fg);
   }

   /**
    * Each quiet setter also calls setEnabled(true).
    */
   protected void setColorsDirect(RgbColor bg, RgbColor fg)
   {
      setBgColorQuiet(bg);
      setFgColorQuiet(fg);
   }

   @Override
   public Mutable newInstance(CopyInfo copyInfo)
   {
      return new FillFormat(this, copyInfo);
   }

   /**
    * Color objects are shared with src rather than duplicated. The fields are assigned before
    * super.copy runs.
    */
   @Override
   public void copy(Const other, CopyInfo copyInfo)
   {
      FillFormat src = (FillFormat) other;
      this.patternMark = src.patternMark;
      this.bgColor = src.bgColor;
      this.fgColor = src.fgColor;
      this.pattern = src.pattern;
      this.enabled = src.enabled;
      super.copy(other, copyInfo);
   }

   /**
    * After the superclass test, colors and keys are compared by reference, so equal colors held in
    * separate objects count as different. The result is only ever 0 or 1.
    */
   @Override
   public int compare(Const other, CopyInfo copyInfo)
   {
      int result;
      result = super.compare(other, copyInfo);
      if (result != 0)
         return result;
      FillFormat src = (FillFormat) other;
      if ((this.patternMark == src.patternMark) && (this.bgColor == src.bgColor) && (this.fgColor == src.fgColor) && (this.pattern == src.pattern) && (this.enabled == src.enabled))
         return 0;
      else
         return 1;
   }

   public static final class PatternKey extends ShortEnum
   {
      public PatternKey(short id)
      {
         super(id);
      }
   }

   public static final class MarkKey extends ShortEnum
   {
   }

   /**
    * Each call returns the next value of one static counter shared by every instance of this
    * nested class, starting at 0. TextFormat has its own separate counter.
    */
   public static final class SerialKey extends ValueKind
   {
      private static int counter = 0;

      @Override
      public int nextId()
      {
         return (counter++);
      }
   }
}
