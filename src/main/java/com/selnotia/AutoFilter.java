package com.selnotia;

import com.selnotia.ss.filter.RowGroup;
import com.selnotia.util.AbstractValue;
import com.selnotia.util.EngineContext;
import com.selnotia.util.XlsException;

public class AutoFilter extends AbstractValue {
   private final RowGroup filter;

   public int getCount() {
      return this.filter.getRowCount();
   }

   public AutoFilter(RowGroup filter) {
      this.filter = filter;
   }

   /**
    * Whether filtering is active and the row lies in the filtered rows, below the header row.
    */
   public boolean isFiltered(int row) {
      return this.filter.isRowInRange(row);
   }

   /**
    * This brings the due calculation up to date, as a cell read does, and re-runs the underlying
    * filter through refresh, holding the book's engine context as the edits of the book do.
    * getCount reports its row count.
    */
   public void apply() throws XlsException {
      this.filter.getSheet().workbook.recalcNow(true);
      EngineContext context = this.filter.getSheet().workbook.getContext();
      context.lock();
      try {
         this.filter.refresh();
      } finally {
         context.unlock();
      }
   }
}
