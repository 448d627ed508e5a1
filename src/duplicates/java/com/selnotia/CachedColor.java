/*
 * Colour that works as a reusable lookup key: set fills the public component fields and a
 * precomputed hash, and hashCode and equals use these instead of the inherited colour.
 */
package com.selnotia;

import java.awt.Color;

public class CachedColor extends Color {
   protected int hash;
   public int red;
   public int green;
   public int blue;
   public int alpha;

   protected CachedColor() {
      this(0, 0, 0, 0);
   }

   /**
    * This sets only the inherited colour; the public fields and hash stay zero until set or
    * copyFrom runs.
    */
   public CachedColor(int red, int green, int blue, int alpha) {
      super(red, green, blue, alpha);
   }

   public void set(int red, int green, int blue, int alpha) {
      this.red = red;
      this.green = green;
      this.blue = blue;
      this.alpha = alpha;
      // By operator precedence, the sum is XORed with the shifted terms: (10,20,30,255) gives 315
      // ^ 40 ^ 40 ^ 30 = 293.
      this.hash = red + green + blue + alpha ^ red << 2 ^ green << 1 ^ blue;
   }

   public void copyFrom(CachedColor color) {
      this.set(color.red, color.green, color.blue, color.alpha);
   }

   @Override
   public int hashCode() {
      return this.hash != -1 ? this.hash : super.hashCode();
   }

   @Override
   public boolean equals(Object obj) {
      if (!(obj instanceof Color)) {
         return false;
      } else {
         Color color = (Color)obj;
         if (obj instanceof CachedColor) {
            CachedColor cached = (CachedColor)obj;
            return this.red == cached.red && this.green == cached.green && this.blue == cached.blue && this.alpha == cached.alpha;
         }
         return this.red == color.getRed() && this.green == color.getGreen() && this.blue == color.getBlue() && this.alpha == color.getAlpha();
      }
   }
}
