/*
 * Holds a hyperlink made of a drawing-object anchor and a URL string, and fills the copy and
 * compare contract of its slot base class. resolve swaps in a new anchor. The link's text comes
 * from evaluating the anchor with the workbook's formula engine at a given row and column.
 */
package com.selnotia.spreadsheet;

import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.FormatOptions;
import com.selnotia.util.IndexSlot;
import com.selnotia.util.Mutable;
import com.selnotia.ss.Workbook;

public class CellHyperlink
   extends IndexSlot implements DrawObjectMapper
{
   public DrawObject anchor;
   String url;

   @Override
   public Mutable newInstance(CopyInfo info)
   {
      return new CellHyperlink();
   }

   @Override
   public int compare(Const other)
   {
      // The cast throws ClassCastException if other is not a CellHyperlink. The result is 0 only
      // when both anchors and both URLs are equal or both null; any difference gives 1, never a
      // negative value.
      CellHyperlink src = (CellHyperlink)other;
      int result = 0;
      if (this.anchor != null && src.anchor != null) {
         if (!this.anchor.equals(src.anchor)) result = 1;
      }
      else if (this.anchor != null || src.anchor != null) {
         result = 1;
      }
      if (this.url != null && src.url != null) {
         if (!this.url.equals(src.url)) result = 1;
      }
      else if (this.url != null || src.url != null) {
         result = 1;
      }

      return result;
   }

   @Override
   public void copy(Const other, CopyInfo info)
   {
      CellHyperlink src = (CellHyperlink)other;
      // info is cast to CopyContext, so copying needs that type. A null anchor stays null, and the
      // URL string is shared.
      this.anchor = (src.anchor == null) ? null : src.anchor.cloneFor((CopyContext)info);
      this.url = src.url;
   }

   @Override
   public DrawObject resolve(DrawObject drawset)
   {
      // Installs drawset as the new anchor and returns the previous one, which may be null.
      DrawObject old = this.anchor;
      this.anchor = drawset;
      return old;
   }

   String toText(Workbook book, int row, int col, FormatOptions options)
   {
      return toText(book, this.anchor, row, col, options);
   }

   static String toText(Workbook book, DrawObject anchor, int row, int col, FormatOptions options)
   {
      // With no anchor the text is null, not an empty string.
      if (anchor == null) return null;
      return book.environment.getFormulaEngine().evalFormula(anchor, book, null, row, col, options).toString();
   }
}
