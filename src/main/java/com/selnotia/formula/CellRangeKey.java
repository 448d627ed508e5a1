/*
 * Pooled slot that identifies entries by a cell format and carries the formulas attached to them;
 * copying makes a slot with the same key, then copies the formula references into a fresh array.
 */
package com.selnotia.formula;

import com.selnotia.ss.Formula;
import com.selnotia.util.Const;
import com.selnotia.util.IndexSlot;
import com.selnotia.util.CellFormat;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;

public class CellRangeKey extends IndexSlot {
  public CellFormat key;
  public Formula[] formulas;
  
  public CellRangeKey(CellFormat key) {
    this.key = key;
  }

  @Override
  public int compare(Const anotherObj) {
    CellRangeKey o = (CellRangeKey)anotherObj;
    // Only equality counts: an equal key gives 0 and anything else gives 1, so no ordering is
    // implied.
    return key.equals(o.key) ? 0 : 1;
  }

  @Override
  public Mutable newInstance(CopyInfo cinfo) {
    return new CellRangeKey(key);
  }

  @Override
  public void copy(Const source, CopyInfo cinfo) {
    CellRangeKey cellRangeKey = (CellRangeKey)source;
    
    formulas = new Formula[cellRangeKey.formulas.length];
    System.arraycopy(cellRangeKey.formulas, 0, formulas, 0, cellRangeKey.formulas.length);
  }

}
