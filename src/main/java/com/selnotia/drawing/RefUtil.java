package com.selnotia.drawing;

import com.selnotia.style.IndexedPalette;
import com.selnotia.style.RgbColor;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.DeepCopy;

public class RefUtil
  extends DeepCopy
{
  public RefUtil() {}
  
  public static void copyNode(CopyInfo paramCopyInfo, ShapeModel paramShapeModel1, ShapeModel paramShapeModel2)
  {
    paramShapeModel1.copyFrom(paramShapeModel2, paramCopyInfo);
    paramShapeModel1.content.copyFrom(paramShapeModel2.content, paramCopyInfo);
  }
  
  /**
   * Swaps the lowest and third bytes and keeps the others: 0x00112233 becomes 0x00332211.
   */
  public static int swapRedBlue(int paramInt)
  {
    return (paramInt & 0xFF) << 16 | paramInt & 0xFF00FF00 | (paramInt & 0xFF0000) >>> 16;
  }
  
  public static int resolveColorIndex(IndexedPalette paramIndexedPalette, int paramInt1, int paramInt2)
  {
    // the top byte tells how the low 24 bits are to be read
    switch (paramInt1 & 0xFF000000)
    {
    // Top bytes 0x01 and 0x04 carry no colour, so the caller's default is returned.
    case 16777216: 
      return paramInt2;
    case 67108864: 
      return paramInt2;
    case 134217728: 
    case 268435456: 
      int i = paramInt1 & 0xFFFFFF;
      // Only 64 and 65 are shifted down, to 0 and 1. Other values are returned as they stand.
      if ((i > 63) && (i <= 63 + 2)) {
        return i - 63 - 1;
      }
      return i;
    }
    // Any other top byte means the low 24 bits are a colour in swapped byte order.
    return paramIndexedPalette.findNearestIndex(swapRedBlue(paramInt1 & 0xFFFFFF), paramInt2);
  }
  
  /**
   * True only for an index reference that resolves to 0 or 1. The default 5 can never pass.
   */
  public static boolean isValidRef(IndexedPalette paramIndexedPalette, int paramInt)
  {
    return (isRefType(paramInt)) && (isBoolean(resolveColorIndex(paramIndexedPalette, paramInt, 5)));
  }
  
  public static boolean isBoolean(int paramInt)
  {
    return (paramInt >= 0) && (paramInt <= 1);
  }
  
  public static boolean isRefType(int paramInt)
  {
    return ((paramInt & 0xFF000000) == 268435456) || ((paramInt & 0xFF000000) == 134217728);
  }
  
  public static int resolveCell(RenderContext paramRenderContext, int paramInt1, int paramInt2)
  {
    return lookupCell(paramRenderContext.getPalette(), paramInt1, paramInt2);
  }
  
  public static int resolveRange(IndexedPalette paramIndexedPalette, RgbColor paramRgbColor, int paramInt)
  {
    return paramRgbColor.isIndexed() ? lookupCell(paramIndexedPalette, paramRgbColor.getIndex(), paramInt) : paramRgbColor.getRgb();
  }
  
  public static int lookupCell(IndexedPalette paramIndexedPalette, int paramInt1, int paramInt2)
  {
    switch (paramInt1 & 0xFF000000)
    {
    case 16777216: 
      return paramInt2;
    case 67108864: 
      return paramInt2;
    case 134217728: 
    case 268435456: 
      int i = paramInt1 & 0xFFFFFF;
      // Unlike resolveColorIndex, every value above 63 is shifted down by 64, so 70 reads palette
      // entry 6.
      if (i > 63) {
        i = i - 63 - 1;
      }
      return paramIndexedPalette.getColor(i);
    }
    return swapRedBlue(paramInt1 & 0xFFFFFF);
  }
  
  /**
   * Standard indexes gain 64 and the 0x08 flag, the inverse of lookupCell's shift: 3 becomes 67 |
   * 0x08000000. Custom indexes and plain values become swapped RGB with the top byte cleared.
   */
  public static int encodeRef(IndexedPalette paramIndexedPalette, int paramInt)
  {
    if (IndexedPalette.isStandardIndex(paramInt)) {
      return paramInt + 63 + 1 | 0x8000000;
    }
    if (IndexedPalette.isSpecialIndex(paramInt)) {
      return paramInt | 0x8000000;
    }
    if (IndexedPalette.isUserIndex(paramInt)) {
      return swapRedBlue(paramIndexedPalette.getColor(paramInt)) & 0xFFFFFF;
    }
    return swapRedBlue(paramInt) & 0xFFFFFF;
  }
}
