/*
 * Interned pair of range keys tied to the recalculation engine that owns them. When a formula is
 * inlined from another workbook and the pair has no left key, resolve rebuilds it in the target
 * book's engine, interning first the right key and then the pair itself in that engine's pools.
 * Because compare tests key identity, pairs match only when they share pooled key instances.
 */
package com.selnotia.formula;

import com.selnotia.spreadsheet.CopyContext;
import com.selnotia.ss.Workbook;
import com.selnotia.util.Const;
import com.selnotia.util.IndexSlot;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;

public class SheetRefPair extends IndexSlot {
  public RecalcEngine owner;
  public CellRangeKey left;
  public CellRangeKey right;
  
  
  public SheetRefPair(CellRangeKey left, CellRangeKey right, RecalcEngine owner) {
    this.left = left;
    this.right = right;
    this.owner = owner;
  }
  
  static SheetRefPair resolve(SheetRefPair sheetRefPair, CopyContext cinfo) {
    Workbook sheetEngine = cinfo.getTargetBook();
    if (sheetEngine != null) {
      RecalcEngine formulaVisitor = sheetEngine.calcEngine();
      // Only a cross-book, inlining copy of a pair without a left key is rebuilt; in every other
      // case, including a null target book, the same pair is returned.
      if (cinfo.isCrossBook() && cinfo.isInlining() && sheetRefPair.left == null ) {
        
        CellRangeKey left = null;
        CellRangeKey right = null;
        
        // Re-intern the right key in the target visitor's pool.
        if (sheetRefPair.right != null) {
          CellRangeKey newRight = new CellRangeKey(sheetRefPair.right.key);
          right = (CellRangeKey) formulaVisitor.rangeKeys.getSlot(newRight);
          // The identity test treats getting newRight back as a fresh pool entry, so keyAdded runs
          // only for keys not already pooled.
          if (newRight == right)
            formulaVisitor.keyAdded();
        }
        
        // The left key stays null in the rebuilt pair.
        SheetRefPair newSheetRefPair = new SheetRefPair(left, right, formulaVisitor);
        
        return (SheetRefPair) formulaVisitor.refPairs.getSlot(newSheetRefPair);
      }
    }
    return sheetRefPair;
  }
  
  public SheetRefPair resolve(CopyContext cinfo) {
    return SheetRefPair.resolve(this, cinfo);
  }

  @Override
  public Mutable newInstance(CopyInfo cinfo) {
    // The new pair shares the same key objects and owner; copy is empty, so all state comes from
    // here.
    return new SheetRefPair(left, right, owner);
  }

  @Override
  public void copy(Const source, CopyInfo cinfo) {
  }

  @Override
  public int compare(Const anotherObj) {
    SheetRefPair o = (SheetRefPair)anotherObj;
    // Keys are compared by reference, not by content.
    if (left == o.left && right == o.right)
      return 0;
    
    return 1;
  }
  
  @Override
  public void setUsed() {
    super.setUsed();
    // Marks both keys as used too, skipping any that are null.
    if (left != null) 
      left.setUsed();
    if (right != null)
      right.setUsed();
  }
}
