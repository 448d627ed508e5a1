/*
 * Holds a grid of cells as a list of row lists, together with an owning series and a current cell.
 * A copy is made by calling newInstance and then copy.
 */
package com.selnotia.chart;

import com.selnotia.util.CellValue;
import com.selnotia.util.Const;
import com.selnotia.util.Mutable;
import com.selnotia.util.Pooled;
import com.selnotia.util.SharedConst;
import com.selnotia.util.SortableBase;
import com.selnotia.util.TypedList;

class CellRange extends SortableBase {

   private TypedList rows;
   private DataSeries owner;
   private CellValue currentCell;

   CellRange(DataSeries owner) {
      rows = new TypedList(TypedList.class);
      this.owner = owner;
   }

   protected CellRange(CellRange eventinfo, Pooled copyinfo) {
      super(eventinfo, copyinfo);
   }

   @Override
   public Mutable newInstance(Pooled copyinfo) {
      return new CellRange(this, copyinfo);
   }

   @Override
   public void copy(Const const1, Pooled copyinfo) {
      CellRange tcopy = (CellRange) const1;
      // Rows and the current cell go through copyObject, but the owner goes through copyShared.
      // Shared objects are therefore resolved differently from owned state.
      this.rows = (TypedList) ObjectCopier.copyObject(tcopy.rows, copyinfo);
      this.currentCell = (CellValue) ObjectCopier.copyObject(tcopy.currentCell, copyinfo);
      // The superclass copy runs after this class's own fields are copied and before the owner is
      // resolved.
      super.copy(const1, copyinfo);
      this.owner = (DataSeries) ObjectCopier.copyShared((SharedConst) tcopy.owner, copyinfo);
   }

   /**
    * The first index picks the row list and the second picks the entry in it, so getCell(2, 5)
    * reads the sixth cell of the third row.
    */
   public CellValue getCell(int x, int y) {
      return (CellValue) rowAt(x).get(y);
   }

   public int getRowCount() {
      return rows.size();
   }

   public CellValue getCurrentCell() {
      return currentCell;
   }

   private TypedList rowAt(int i) {
      return ((TypedList) rows.get(i));
   }
}
