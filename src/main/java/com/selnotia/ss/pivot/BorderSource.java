package com.selnotia.ss.pivot;

import com.selnotia.util.CellValue;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.XlsException;

/**
 * Source of the row and column items that apply to a cell of a pivot table.
 */
public interface BorderSource {

   /**
    * Set calculation range.
    * 
    * @param row
    * @param col
    */
   void setRange(int row, int col) throws XlsException;

   /** Returns a common value, or null. */
   TextBuffer getCommonColor();

   /** Returns the number of entries. */
   int getEntryCount();

   /** Returns the value at the specified position. */
   TextBuffer getColorAt(int index);

   /** Returns the entry at the specified position. */
   CellValue getBorderAt(int index);

   /** Returns true if the flag of the entry at the specified position is set. */
   boolean hasBorderAt(int index);

   /** Does the cell lie on a merged or spilled label? */
   boolean isInvalid();
}
