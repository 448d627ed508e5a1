/*
 * Holds either plain text or a rich-text span (a drawing object with a start position and length),
 * plus style options. Each change is recorded in the flag base: setText flags TEXT_KEY and
 * setRichText flags DEFAULT_KEY. Field copying happens in copy, and compare checks the base state
 * before the fields.
 */
package com.selnotia.spreadsheet;

import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.FlagBase;
import com.selnotia.util.Mutable;
import com.selnotia.util.ValueBase;
import com.selnotia.util.XlsException;

public class TextProperties extends FlagBase
   {
   /**
    * Each key is its own SequenceKey instance, and setAlignment accepts only keys of this type.
    */
   public static final ValueBase.ValueKind DEFAULT_KEY = new SequenceKey();
   public static final ValueBase.ValueKind TEXT_KEY = new SequenceKey();
   private DrawObject richText;
   private int startPos;
   private int length;
   private String text;
   private StyleOptions options;

   protected TextProperties(TextProperties other, CopyInfo info)
   {
      // Only the base state is handled here; the fields keep their defaults until copy sets them.
      super(other, info);
   }

   public TextProperties(StyleOptions options)
   {
      super(options);
      this.options = options;
   }

   @Override
   public void resetFlags()
   {
      super.resetFlags();
   }

   @Override
   public Mutable newInstance(CopyInfo info)
   {
      return new TextProperties(this, info);
   }

   public String getText()
   {
      return this.text;
   }

   public void setText(String value)
   {
      setFlagBoth(TEXT_KEY, true);
      this.text = value;
   }

   public DrawObject getRichText()
   {
      return this.richText;
   }

   public void setRichText(DrawObject cell, int size, int pos)
   {
      setFlagBoth(DEFAULT_KEY, true);
      this.richText = cell;
      this.length = size;
      this.startPos = pos;
   }

   @Override
   public String toString()
   {
      return super.toString();
   }

   @Override
   public void setAlignment(ValueBase.ValueKind flag) throws XlsException
   {
      // Only checks the kind. Any non-SequenceKey throws XlsException("InvalidArgument"), and a
      // SequenceKey changes nothing.
      if (!(flag instanceof SequenceKey)) {
         throw new XlsException("InvalidArgument");
      }
   }

   @Override
   public void copy(Const other, CopyInfo info)
   {
      TextProperties src = (TextProperties)other;

      // options is not copied. The other fields are copied by reference before the base copy runs.
      this.richText = src.richText;
      this.startPos = src.startPos;
      this.length = src.length;
      this.text = src.text;

      super.copy((Const)src, info);
   }

   @Override
   public int compare(Const other, CopyInfo info)
   {
      // The base comparison decides first. After that the fields are compared with ==, giving 0
      // when all match and 1 otherwise.
      int result = super.compare(other, info);
      if (result != 0) {
         return result;
      }
      TextProperties inst = (TextProperties)other;
      if (this.richText == inst.richText && 
         this.startPos == inst.startPos && 
         this.length == inst.length && 
         this.text == inst.text)
         return 0;
      return 1;
   }

   public static final class SequenceKey extends ValueBase.ValueKind
   {
      /**
       * The counter is shared by every SequenceKey, so each nextIndex call on any instance returns
       * the next value, starting at 0.
       */
      private static int nextKey = 0;

      @Override
      public int nextIndex() {
         return nextKey ++;
      }
   }
}
