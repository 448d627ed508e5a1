/*
 * Applies a number format to the cells in a sheet range. assignInto stores the format and sets
 * flagT, while mergeInto only sets flagT and leaves the slot's style as it was.
 */
package com.selnotia.spreadsheet;

import com.selnotia.util.NumberFormatCode;

class CellStyleApplier extends CellFormatter {
   NumberFormatCode format;

   CellStyleApplier(SheetImpl sheet, Bounds scope, NumberFormatCode format) {
      super(sheet, scope);
      this.format = format;
   }

   @Override
   public void mergeInto(CellData slot) {
      slot.flagT = true;
   }

   @Override
   public void assignInto(CellData slot) {
      slot.styleRef = this.format;
      slot.flagT = true;
   }
}
