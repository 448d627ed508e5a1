/*
 * Collects the font attributes of text, with a flag key per attribute in the inherited parameter
 * list. Values come from FontFormat records in two ways: copyAll overwrites every attribute and
 * marks its flag, while copyFrom merges, so the first value is stored and later values leave a
 * flag true only while they agree. applyRange, applySpan and applyFirst walk FormatRuns with these
 * two methods. copyTo writes back only the attributes whose flags are set, and only once isChanged
 * reports a change.
 */
package com.selnotia.style;

import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;
import com.selnotia.util.ShortEnum;
import com.selnotia.util.ValueBase.ValueKind;
import com.selnotia.util.XlsException;

public class TextFormat extends ParameterList
{
   /**
    * Setters record their key; extraFlag tracks condense, and scriptFlag tracks the script key.
    */
   public static final ValueKind boldFlag = new SerialKey();
   public static final ValueKind colorFlag = new SerialKey();
   public static final ValueKind italicFlag = new SerialKey();
   public static final ValueKind nameFlag = new SerialKey();
   public static final ValueKind underlineFlag = new SerialKey();
   public static final ValueKind strikeFlag = new SerialKey();
   public static final ValueKind familyFlag = new SerialKey();
   public static final ValueKind sizeFlag = new SerialKey();
   public static final ValueKind outlineFlag = new SerialKey();
   public static final ValueKind scriptFlag = new SerialKey();
   public static final ValueKind shadowFlag = new SerialKey();
   public static final ValueKind extraFlag = new SerialKey();
   /**
    * These keys serve both for the script and, through getUnderline, for the kind of underline.
    */
   public static final ScriptKey scriptNone = new ScriptKey((short) 0);
   public static final ScriptKey scriptOn = new ScriptKey((short) 1);
   public static final ScriptKey scriptAlt = new ScriptKey((short) 2);
   private boolean bold;
   /**
    * Both color setters clear this. colorEquals ignores the color itself when both sides have it
    * set.
    */
   private boolean colorAuto;
   private boolean italic;
   private boolean underline;
   /**
    * Holds the raw kind of underline, written by setUnderline(ScriptKey) and copyAll and read by
    * getUnderline; compare and copyTo do not use it.
    */
   private int underlineStyle;
   private boolean strike;
   private boolean shadow;
   private boolean condense;
   private boolean outline;
   private ScriptKey script;
   private int family;
   private RgbColor color;
   private int size;
   private String fontName;

   protected TextFormat(TextFormat source, CopyInfo copyInfo)
   {
      super(source, copyInfo);
      // The color starts as a fresh object so that refresh and the merges in copyFrom always have
      // one to work on.
      this.color = new RgbColor(0);
   }

   public TextFormat(StrategyRegistry graphPool)
   {
      super(graphPool);
      this.color = new RgbColor(0);
   }

   @Override
   public void resetFill()
   {
      super.resetFill();
      // The script is set directly, so no scriptFlag entry is made.
      this.script = scriptNone;
   }

   /**
    * Refreshes and then returns the stored object itself, so a caller's edits change this format.
    */
   public RgbColor getColor()
   {
      refresh(this.color);
      return this.color;
   }

   public RgbColor getColorChecked()
   {
      refresh(this.color);
      return this.color;
   }

   public String getFontName()
   {
      return this.fontName;
   }

   public int getSize()
   {
      return this.size;
   }

   public ScriptKey getScript()
   {
      return this.script;
   }

   public boolean isBold()
   {
      return this.bold;
   }

   public boolean isItalic()
   {
      return this.italic;
   }

   public boolean isUnderline()
   {
      return this.underline;
   }

   /**
    * The underline as a key: scriptNone where the text is not underlined, else the key of its kind
    * (scriptOn single, scriptAlt double).
    */
   public ScriptKey getUnderline()
   {
      if (!this.underline)
         return scriptNone;
      // Style 2 gives the shared scriptAlt, and style 0 or 1 gives scriptOn. Any style above 2,
      // such as 5, gives a new ScriptKey(5), which will not match the shared constants under ==.
      return this.underlineStyle == 2 ? scriptAlt : this.underlineStyle > 2 ? new ScriptKey((short) this.underlineStyle) : scriptOn;
   }

   public boolean isStrike()
   {
      return this.strike;
   }

   public boolean isOutline()
   {
      return this.outline;
   }

   public boolean isShadow()
   {
      return this.shadow;
   }

   public boolean isCondense()
   {
      return this.condense;
   }

   public int getFamily()
   {
      return this.family;
   }

   public void refreshColor()
   {
      refresh(this.color);
   }

   public void setBold(boolean bold)
   {
      this.bold = bold;
      setFlag(boldFlag, true);
   }

   /**
    * The stored object is the caller's, and its high byte is ORed in place: 0x00336699 becomes
    * 0xFF336699.
    */
   public void setColor(RgbColor color)
   {
      this.color = color;
      int rc = this.color.getRgb();
      rc |= 0xFF000000;
      this.color.setRgb(rc);
      this.colorAuto = false;
      setFlag(colorFlag, true);
   }

   /**
    * The copy paths use this setter, so colors taken from fonts are stored unmasked.
    */
   public void setColorQuiet(RgbColor color)
   {
      this.color = color;
      this.colorAuto = false;
      setFlag(colorFlag, true);
   }

   public void setItalic(boolean italic)
   {
      this.italic = italic;
      setFlag(italicFlag, true);
   }

   public void setFontName(String fontName)
   {
      this.fontName = fontName;
      // A null name marks nameFlag false rather than true.
      setFlag(nameFlag, fontName != null);
   }

   public void setUnderline(boolean underline)
   {
      this.underline = underline;
      setFlag(underlineFlag, true);
   }

   /**
    * Underlines the text for any key but scriptNone; the key's value is the kind of underline.
    */
   public void setUnderline(ScriptKey underline)
   {
      // The style is stored before the boolean; scriptNone's value is expected to be 0, which
      // leaves the text not underlined.
      this.underlineStyle = underline.getValue();
      setUnderline(underline != scriptNone);
   }

   public void setStrike(boolean strike)
   {
      this.strike = strike;
      setFlag(strikeFlag, true);
   }

   public void setSizePoints(double size)
      throws XlsException
   {
      // Adds 0.5 and truncates: 10.53 gives 210.6 + 0.5, stored as 211. A negative input such as
      // -1.0 gives -19 and setSize throws, while -0.01 rounds to 0 and is accepted.
      setSize((int) (size * 20.0D + 0.5D));
   }

   public void setSize(int size)
      throws XlsException
   {
      // Zero is accepted; only negative sizes are rejected.
      if (size < 0)
         throw new XlsException("InvalidArgument");
      this.size = size;
      setFlag(sizeFlag, true);
   }

   public void setOutline(boolean outline)
   {
      this.outline = outline;
      setFlag(outlineFlag, true);
   }

   public void setShadow(boolean shadow)
   {
      this.shadow = shadow;
      setFlag(shadowFlag, true);
   }

   public void setCondense(boolean condense)
   {
      this.condense = condense;
      setFlag(extraFlag, true);
   }

   public void setScript(ScriptKey script)
   {
      this.script = script;
      setFlag(scriptFlag, true);
   }

   public void copyFrom(FontFormat font)
   {
      // Any exception ends the merge at that attribute and leaves the later ones untouched;
      // setSize throws XlsException for a negative height.
      try
      {
         if (hasFlag(nameFlag))
            setFlag(nameFlag, (getFlag(nameFlag)) && (font.fontName != null) && (this.fontName.equals(font.fontName)));
         else
            setFontName(font.fontName);
         if (hasFlag(sizeFlag))
            setFlag(sizeFlag, (getFlag(sizeFlag)) && (this.size == font.height));
         else
            setSize(font.height);
         if (hasFlag(colorFlag))
            setFlag(colorFlag, (getFlag(colorFlag)) && (this.color.equalsColor(font.getColor())));
         else
            setColorQuiet(font.getColor());
         if (hasFlag(boldFlag))
            setFlag(boldFlag, (getFlag(boldFlag)) && (this.bold == font.bold));
         else
            setBold(font.bold);
         if (hasFlag(italicFlag))
            setFlag(italicFlag, (getFlag(italicFlag)) && (this.italic == font.italic));
         else
            setItalic(font.italic);
         if (hasFlag(scriptFlag))
            setFlag(scriptFlag, (getFlag(scriptFlag)) && (font.superscript ? (this.script == scriptOn) : (this.script == scriptNone)));
         else
            setScript(font.superscript ? scriptOn : scriptNone);
         if (hasFlag(outlineFlag))
            setFlag(outlineFlag, (getFlag(outlineFlag)) && (this.outline == font.outline));
         else
            setOutline(font.outline);
         if (hasFlag(underlineFlag))
            setFlag(underlineFlag, (getFlag(underlineFlag)) && (this.underline == font.underline));
         else
            setUnderline(font.underline);
         if (hasFlag(strikeFlag))
            setFlag(strikeFlag, (getFlag(strikeFlag)) && (this.strike == font.strikeout));
         else
            setStrike(font.strikeout);
         if (hasFlag(familyFlag))
            setFlag(familyFlag, (getFlag(familyFlag)) && (this.family == font.family));
         else
            setFamily(font.family);
         if (hasFlag(shadowFlag))
            setFlag(shadowFlag, (getFlag(shadowFlag)) && (this.shadow == font.shadow));
         else
            setShadow(font.shadow);
         if (hasFlag(extraFlag))
            setFlag(extraFlag, (getFlag(extraFlag)) && (this.condense == font.condense));
         else
            setCondense(font.condense);
      } catch (Throwable ignored)
      {
      }
   }

   public void applyRange(FontFormat baseFont, FormatRuns fonts)
   {
      // With no runs, the base font is merged rather than overwritten; otherwise every run is
      // merged in order.
      if ((fonts == null) || (fonts.size() < 1))
      {
         if (baseFont != null)
            copyFrom(baseFont);
      } else
         for (int i = 0; i < fonts.size(); i++)
            copyFrom(fonts.getFont(i));
   }

   public void applySpan(FontFormat baseFont, FormatRuns fonts, int left, int count)
   {
      if ((fonts == null) || (fonts.size() < 1))
      {
         if (baseFont != null)
            copyAll(baseFont);
      } else if (fonts.size() == 1)
      {
         copyAll(fonts.getFont(0));
      } else
      {
         // The run at left overwrites everything, and positions left+1 up to and including count
         // are then merged, so count works as an end position: left 2 and count 5 copy run 2 and
         // merge 3, 4 and 5.
         copyAll(fonts.getFont(fonts.getRunIndex(left)));
         for (int i = left + 1; i <= count; i++)
            copyFrom(fonts.getFont(fonts.getRunIndex(i)));
      }
   }

   public void applyFirst(FontFormat baseFont, FormatRuns fonts)
   {
      if ((fonts == null) || (fonts.size() < 1))
      {
         if (baseFont != null)
            copyAll(baseFont);
      } else
      {
         // Run 0 overwrites everything, and every later run is merged on top.
         copyAll(fonts.getFont(0));
         for (int i = 1; i < fonts.size(); i++)
            copyFrom(fonts.getFont(i));
      }
   }

   public void copyTo(FontFormat font)
   {
      // Nothing is written unless isChanged reports a change; after that, each attribute is
      // written only where its flag is set.
      if (isChanged())
      {
         if (isFlagSet(nameFlag))
            font.fontName = this.fontName;
         if (isFlagSet(sizeFlag))
            font.height = this.size;
         // The font stores the same color object, so the two share it from then on.
         if (isFlagSet(colorFlag))
            font.setColor(this.color);
         if (isFlagSet(boldFlag))
            font.bold = this.bold;
         if (isFlagSet(italicFlag))
            font.italic = this.italic;
         if (isFlagSet(scriptFlag))
         {
            // superscript becomes true for both scriptOn and scriptAlt.
            font.superscript = (this.script != scriptNone);
            // escapement receives the script's numeric value: 0, 1 or 2.
            font.escapement = this.script.getValue();
         }
         if (isFlagSet(outlineFlag))
            font.outline = this.outline;
         if (isFlagSet(underlineFlag))
            font.underline = this.underline;
         if (isFlagSet(strikeFlag))
            font.strikeout = this.strike;
         if (isFlagSet(familyFlag))
            font.family = this.family;
         if (isFlagSet(shadowFlag))
            font.shadow = this.shadow;
         if (isFlagSet(extraFlag))
            font.condense = this.condense;
      }
   }

   public void copyAll(FontFormat font)
   {
      // An exception stops the copy partway: a negative height throws in setSize after the name is
      // set, leaving every later attribute unchanged.
      try
      {
         setFontName(font.fontName);
         setSize(font.height);
         setColorQuiet(font.getColor());
         setBold(font.bold);
         setItalic(font.italic);
         if (font.superscript)
            setScript(scriptOn);
         else
            setScript(scriptNone);
         setOutline(font.outline);
         setUnderline(font.underline);
         // Assigned after setUnderline because that setter does not touch the style, and no flag
         // records it.
         this.underlineStyle = font.underlineStyle;
         setStrike(font.strikeout);
         setFamily(font.family);
         setShadow(font.shadow);
         setCondense(font.condense);
      } catch (Throwable ignored)
      {
      }
   }

   public void setFamily(int family)
   {
      this.family = family;
      setFlag(familyFlag, true);
   }

   @Override
   public String toString()
   {
      return super.toString();
   }

   @Override
   public void checkKey(ValueKind key)
      throws XlsException
   {
      // Only this class's SerialKey is accepted, and FillFormat's key class is a different type.
      if (!(key instanceof SerialKey))
         throw new XlsException("InvalidArgument");
   }

   private boolean colorEquals(TextFormat other)
   {
      // Two formats whose colorAuto is true both match whatever their colors; if only one has it
      // set, they differ.
      return (this.colorAuto == other.colorAuto) && ((this.colorAuto) || (this.color.equalsColor(other.color)));
   }

   @Override
   public Mutable newInstance(CopyInfo copyInfo)
   {
      return new TextFormat(this, copyInfo);
   }

   @Override
   public void copy(Const other, CopyInfo copyInfo)
   {
      TextFormat src = (TextFormat) other;
      this.fontName = src.fontName;
      this.size = src.size;
      // The color object is shared with src rather than duplicated.
      this.color = src.color;
      this.colorAuto = src.colorAuto;
      this.bold = src.bold;
      this.italic = src.italic;
      this.outline = src.outline;
      this.script = src.script;
      this.underline = src.underline;
      this.underlineStyle = src.underlineStyle;
      this.strike = src.strike;
      this.family = src.family;
      this.shadow = src.shadow;
      this.condense = src.condense;
      super.copy(other, copyInfo);
   }

   @Override
   public int compare(Const other, CopyInfo copyInfo)
   {
      int result;
      result = super.compare(other, copyInfo);
      if (result != 0)
         return result;
      TextFormat src = (TextFormat) other;
      // Names match when both are the same reference, including both null, or equal by equals.
      // underlineStyle is not compared, and the result is only ever 0 or 1.
      return ((this.fontName != src.fontName) && ((this.fontName == null) || (!this.fontName.equals(src.fontName))) || (this.size != src.size) || (!colorEquals(src)) || (this.bold != src.bold) || (this.italic != src.italic) || (this.outline != src.outline) || (this.script != src.script) || (this.underline != src.underline) || (this.strike != src.strike) || (this.family != src.family) || (this.shadow != src.shadow) || (this.condense != src.condense)) ? 1 : 0;
   }

   public static final class ScriptKey extends ShortEnum
   {
      public ScriptKey(short id)
      {
         super(id);
      }
   }

   public static final class SerialKey extends ValueKind
   {
      /**
       * This counter is separate from FillFormat's; each call returns the next value, starting at
       * 0.
       */
      private static int counter = 0;

      @Override
      public int nextId()
      {
         return (counter++);
      }
   }
}
