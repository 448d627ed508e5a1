package com.selnotia.formula;

import com.selnotia.ss.SheetCopyInfo;
import com.selnotia.ss.SheetEngine;
import com.selnotia.util.Const;
import com.selnotia.util.IndexSlot;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;

public class SheetRefPair extends IndexSlot {
  public FormulaVisitor owner;
  public CellRangeKey left;
  public CellRangeKey right;
  
  
  public SheetRefPair(CellRangeKey left, CellRangeKey right, FormulaVisitor owner) {
    this.left = left;
    this.right = right;
    this.owner = owner;
  }
  
  static SheetRefPair resolve(SheetRefPair sheetRefPair, SheetCopyInfo cinfo) {
    SheetEngine sheetEngine = cinfo.getEngine();
    if (sheetEngine != null) {
      FormulaVisitor formulaVisitor = (FormulaVisitor) sheetEngine.getFormulaVisitor();
      if (cinfo.isCrossEngine() && cinfo.shouldRelink() && sheetRefPair.left == null ) {
        
        CellRangeKey left = null;
        CellRangeKey right = null;
        
        // Re-intern the right key in the target visitor's pool.
        if (sheetRefPair.right != null) {
          CellRangeKey newRight = new CellRangeKey(sheetRefPair.right.key);
          right = (CellRangeKey) formulaVisitor.rangeKeys.intern(newRight);
          if (newRight == right)
            formulaVisitor.keyAdded();
        }
        
        SheetRefPair newSheetRefPair = new SheetRefPair(left, right, formulaVisitor);
        
        return (SheetRefPair) formulaVisitor.refPairs.intern(newSheetRefPair);
      }
    }
    return sheetRefPair;
  }
  
  public SheetRefPair resolve(SheetCopyInfo cinfo) {
    return SheetRefPair.resolve(this, cinfo);
  }

  @Override
  public Mutable newInstance(CopyInfo cinfo) {
    return new SheetRefPair(left, right, owner);
  }

  @Override
  public void copy(Const source, CopyInfo cinfo) {
  }

  @Override
  public int compare(Const anotherObj) {
    SheetRefPair o = (SheetRefPair)anotherObj;
    if (left == o.left && right == o.right)
      return 0;
    
    return 1;
  }
  
  @Override
  public void setUsed() {
    super.setUsed();
    if (left != null) 
      left.setUsed();
    if (right != null)
      right.setUsed();
  }
}
