package com.selnotia.formula;

import com.selnotia.spreadsheet.CellData;
import com.selnotia.spreadsheet.CellRecord;
import com.selnotia.spreadsheet.CopyContext;
import com.selnotia.spreadsheet.DrawObject;
import com.selnotia.spreadsheet.DrawObjectMapper;
import com.selnotia.spreadsheet.SheetImpl;
import com.selnotia.util.CellValue;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;
import com.selnotia.util.TextBuffer;

public class SheetCell extends CellRecord implements DrawObjectMapper
{
  public int row;
  public short col;

  public ArrayFormula format;

  public SheetCell prevCell;
  public SheetCell nextCell;

  /**
   * The revision from which the cell is due to be calculated; 65535 while its value is current.
   */
  public int calcRevision;
  /**
   * The queue of the cell: 0 independent, 1 not circular, 2 circular.
   */
  public short priority;
  /**
   * Set while the formula of the cell is being evaluated.
   */
  public boolean evaluating;

  public void setCalcRevision(int revision)
  {
    calcRevision = revision;
  }

  public void setPriority(int priority)
  {
    this.priority = (short) priority;
  }

  public void resetState()
  {
    evaluating = false;
  }

  /**
   * A cell without a formula, which no pass changes.
   */
  public boolean isFixed()
  {
    return format == null;
  }
 
  public Mutable newInstance(CopyInfo ci)
  {
    CopyContext ctx = (CopyContext) ci;
    return new SheetCell(ctx.getTargetSheet(), null);
  }

  public void copy(Const src, CopyInfo ci)
  {
    super.copy(src, ci);
  }

  /**
   * For a shared array formula only the group's top-left cell copies the ArrayFormula; every other
   * member takes the copy held by the target's owner cell, so the whole group shares one object.
   */
  protected void copyBase(CellRecord src, CopyContext ctx)
  {
    super.copyBase(src, ctx);
    
    SheetCell srcCell = (SheetCell)src;
    row = srcCell.row;
    col = srcCell.col;

    ArrayFormula srcFormat = srcCell.format;
    if (srcFormat.isShared())
    {
      BaseCellPtg ptg = (BaseCellPtg)srcFormat.head;
      // A cell that is not at the ref's first row and column is a group member, not the owner.
      if (row != ptg.firstRow || col != ptg.firstCol)
      {
        SheetCell srcOwnerCell = (SheetCell)srcCell.sheet.getCell(ptg.firstRow, ptg.firstCol);        
        SheetCell dstOwnerCell = (SheetCell)sheet.getCell(ptg.firstRow, ptg.firstCol);
        if (dstOwnerCell == null)
        {
          // The owner cell is created on demand and given a copy of the source owner's format, so
          // later members find and reuse it.
          dstOwnerCell = (SheetCell)sheet.getCellUsingFactory(ptg.firstRow, ptg.firstCol, false, true, true);
          dstOwnerCell.format = srcOwnerCell.format.copyFor(ctx);
        }        
        
        format = dstOwnerCell.format;
        return;
      }
    }

    // If we've reached this point, it either means the ArrayFormula object is not
    // a shared array formula, or we reached the BaseCellPtg group topmost cell.
    format = srcFormat.copyFor(ctx);
  }
    
  public final int getCol()
  {
    return col;
  }
  
  public final DrawObject getOwner()
  {
    return format;
  }

  /**
   * The formula of the cell.
   */
  public final ArrayFormula getExpression()
  {
    return format;
  }

  public final int getRow()
  {
    return row;
  }
  
  public final boolean isOwnerActive()
  {
    return format.isActive();
  }

  /**
   * A cell that holds a formula.
   */
  public boolean isFormula()
  {
    return format != null;
  }

  public final boolean isSharedFormula()
  {
    return format.isShared();
  }

  public final void attach(DrawObject owner)
  {
    format = (ArrayFormula)owner;
  }
  
  /**
   * Swaps in the new owner and returns the previous one; the cell takes the book's next revision,
   * as SheetImpl stamps a changed cell.
   */
  public final DrawObject resolve(DrawObject owner)
  {
    ArrayFormula oldFormat = format;
    format = (ArrayFormula)owner;
    setHAlign(sheet.workbook.calcEngine.nextRevision());
    return oldFormat;
  }

  public final void adjustRange(int row, int lastRow)
  {
    this.row = row;
    this.col = (short)lastRow;
  }

  static StringBuffer tempBuffer = new StringBuffer();
  static TextBuffer tempText = new TextBuffer();
  
  SheetCell(SheetImpl sheet, CellData recBuilder)
  {
    super(sheet, recBuilder);
    // Sheets of type 2 start with 12288, all others with 8192.
    flags = (short)((sheet.sheetType != 2) ? 8192 : 12288);
    setHAlign(65535);
  }

  SheetCell(SheetImpl sheet, CellData recBuilder, int row, int col)
  {
    super(sheet, recBuilder);
    flags = (short)((sheet.sheetType != 2) ? 8192 : 12288);
    setHAlign(65535);
    this.row = row;
    
    this.col = (short)col;
  }
  
  public void applyFlags(boolean hasNote, boolean defWidth)
  {
    super.applyFlags(hasNote, defWidth);
    // A note marks the owner as used, so format must already be attached here.
    if (hasNote)
      format.setUsed();
  }
  
  void setValue(CellValue v)
  {
    // Number onto number replaces only the value and keeps the cell's type; any other pairing goes
    // through assign.
    if (isNumber() && v.isNumber())
      number = v.number;
    else 
      assign(v);
  }
}
