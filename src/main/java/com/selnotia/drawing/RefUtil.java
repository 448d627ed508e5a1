/*
 * Converts color references between a tagged 32-bit form, palette indexes and RGB values with red
 * and blue swapped, and copies a shape model together with its content.
 */
package com.selnotia.drawing;

import com.selnotia.style.IndexedPalette;
import com.selnotia.style.RgbColor;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.DeepCopy;

public class RefUtil
  extends DeepCopy
{
  public RefUtil() {}
  
  public static void copyNode(CopyInfo copyInfo, ShapeModel target, ShapeModel source)
  {
    target.copyFrom(source, copyInfo);
    target.content.copyFrom(source.content, copyInfo);
  }
  
  public static int swapRedBlue(int color)
  {
    // Swaps the lowest and third bytes and keeps the others: 0x00123456 becomes 0x00563412.
    return (color & 0xFF) << 16 | color & 0xFF00FF00 | (color & 0xFF0000) >>> 16;
  }
  
  public static int resolveColorIndex(IndexedPalette palette, int colorRef, int defaultIndex)
  {
    // the top byte tells how the low 24 bits are to be read
    switch (colorRef & 0xFF000000)
    {
    case 16777216: 
      return defaultIndex;
    case 67108864: 
      return defaultIndex;
    case 134217728: 
    case 268435456: 
      int i = colorRef & 0xFFFFFF;
      // Indexes 64 and 65 map to 0 and 1; for example, low bits 65 return 1.
      if ((i > 63) && (i <= 63 + 2)) {
        return i - 63 - 1;
      }
      return i;
    }
    // Any other tag is read as a swapped RGB value and matched to the nearest palette entry.
    return palette.findNearestIndex(swapRedBlue(colorRef & 0xFFFFFF), defaultIndex);
  }
  
  public static boolean isValidRef(IndexedPalette palette, int colorRef)
  {
    // For these tags the default 5 is never reached, so only low bits 0, 1, 64 or 65 pass.
    return (isRefType(colorRef)) && (isBoolean(resolveColorIndex(palette, colorRef, 5)));
  }
  
  public static boolean isBoolean(int value)
  {
    return (value >= 0) && (value <= 1);
  }
  
  public static boolean isRefType(int colorRef)
  {
    return ((colorRef & 0xFF000000) == 268435456) || ((colorRef & 0xFF000000) == 134217728);
  }
  
  public static int resolveCell(RenderContext context, int colorRef, int defaultColor)
  {
    return lookupCell(context.getPalette(), colorRef, defaultColor);
  }
  
  public static int resolveRange(IndexedPalette palette, RgbColor color, int defaultColor)
  {
    return color.isIndexed() ? lookupCell(palette, color.getIndex(), defaultColor) : color.getRgb();
  }
  
  public static int lookupCell(IndexedPalette palette, int colorRef, int defaultColor)
  {
    switch (colorRef & 0xFF000000)
    {
    case 16777216: 
      return defaultColor;
    case 67108864: 
      return defaultColor;
    case 134217728: 
    case 268435456: 
      int i = colorRef & 0xFFFFFF;
      // Indexes above 63 lose 64 before the palette lookup, so 70 reads entry 6.
      if (i > 63) {
        i = i - 63 - 1;
      }
      return palette.getColor(i);
    }
    return swapRedBlue(colorRef & 0xFFFFFF);
  }
  
  public static int encodeRef(IndexedPalette palette, int color)
  {
    if (IndexedPalette.isStandardIndex(color)) {
      // Adds the 64 that lookupCell removes: index 5 becomes 69 under tag 0x8000000, which
      // lookupCell reads back as 5.
      return color + 63 + 1 | 0x8000000;
    }
    if (IndexedPalette.isSpecialIndex(color)) {
      return color | 0x8000000;
    }
    if (IndexedPalette.isUserIndex(color)) {
      // User entries are stored as their swapped RGB with the top byte cleared.
      return swapRedBlue(palette.getColor(color)) & 0xFFFFFF;
    }
    return swapRedBlue(color) & 0xFFFFFF;
  }
}
