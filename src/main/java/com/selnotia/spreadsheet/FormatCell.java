/*
 * Keeps a cell's value together with the format, merged range, text object and wrap state that
 * painting needs; CellBorderGrid fills these for each visible cell and reuses them between builds.
 */
package com.selnotia.spreadsheet;

import com.selnotia.text.RichTextRuns;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;

class FormatCell extends ValueBase {
   CellFormat format;
   boolean styled;
   boolean hidden;
   boolean defaultFormat;
   boolean fixed;
   CellRange2 range;
   RichTextRuns comment;

   /**
    * Copying through Mutable is not supported; instances are filled by loadFormat or
    * loadWithFormat instead.
    */
   @Override
   public Mutable newInstance(CopyInfo copyInfo) {
      throw new UnsupportedOperationException();
   }

   @Override
   public void copy(Const source, CopyInfo copyInfo) {
      throw new UnsupportedOperationException();
   }

   public void loadFormat(Cell cell) {
      super.assign(cell);
      this.format = cell.format;
      this.comment = cell.getTextObject();
      this.fixed = cell.isWrapped();
   }

   /**
    * Takes the value from a separate object, such as formula text, while the format and wrap state
    * still come from the cell; the comment is cleared.
    */
   public void loadWithFormat(Cell cell, ValueBase value) {
      this.assign(value);
      this.format = cell.format;
      this.comment = null;
      this.fixed = cell.isWrapped();
   }

   public final boolean isStyledFlag() {
      return this.styled;
   }

   public final boolean isHiddenFlag() {
      return this.hidden;
   }

   @Override
   public final void clear() {
      // Resets the value and drops format, range and comment; the boolean flags keep their values.
      super.clear();
      this.format = null;
      this.range = null;
      this.comment = null;
   }
}
