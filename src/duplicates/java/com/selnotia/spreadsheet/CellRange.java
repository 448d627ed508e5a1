package com.selnotia.spreadsheet;

import com.selnotia.util.CopyInfo;

/**
 * Base class for a range that links an owner and an object workbook, sheet or cell record.
 */
public abstract class CellRange extends CopyInfo {

  private Workbook startBook;
  private Workbook endBook;
  private SheetImpl startSheet;
  private SheetImpl endSheet;
  private CellRecord startRange;
  private CellRecord endRange;

  private int sameBookFlag; // nonzero if same owner workbook
  private int sameSheetFlag = 1; // nonzero if same owner sheet
  private int sameRangeFlag; // nonzero if same looping cell range

  /**
   * The primary structured type of range this is.
   */
  private short type;

  /**
   * Constructs an uninitialized range for a cell range.
   */
  public CellRange() {
    this(null);
  }

  /**
   * Constructs an empty cell range based on copyInfo
   * 
   * @param copyInfo a CopyInfo
   */
  protected CellRange(CopyInfo copyInfo) {
    super(copyInfo);
    sameBookFlag = 1; // default for same book
    type = 0;
  }

  /**
   * Constructs an empty cell range
   * 
   * @param ownerBook a Workbook
   * @param objBook a Workbook
   */
  public CellRange(Workbook ownerBook, Workbook objBook) {
    this();
    setBooks(ownerBook, objBook);
  }

  /**
   * Constructs an empty cell range
   * 
   * @param ownerSheet owner SheetImpl
   * @param objSheet object SheetImpl
   */
  public CellRange(SheetImpl ownerSheet, SheetImpl objSheet) {
    this();
    setSheets(ownerSheet, objSheet);
  }

  /**
   * Determines if this range is across books.
   * 
   * @return true if range crosses books; false otherwise.
   */
  public boolean isCrossBook() {
    return (type == 0) && (sameBookFlag == 0);
  }

  /**
   * Determines if this range is across sheets.
   * 
   * @return true if range crosses sheets; false otherwise.
   */
  public boolean isCrossSheet() {
    return (type == 0) && (sameSheetFlag == 0);
  }

  /**
   * @return true if still open.
   */
  public final boolean isOpen() {
    return (endBook == null);
  }

  /**
   * Stores the owner and object workbooks of this range and sets sameBookFlag and sameSheetFlag from them.
   */
  protected void setBooks(Workbook ownerBook, Workbook objBook) {
    this.startBook = objBook;
    this.endBook = ownerBook;
    
    sameSheetFlag = 0;

    sameBookFlag = (this.startBook == this.endBook) ? 1 : 0;

    if (objBook != ownerBook) {
      objBook.registerRange(ownerBook, this);
    }
  }

  protected void setSheets(SheetImpl ownerSheet, SheetImpl objSheet) {
    setBooks(ownerSheet.workbook, objSheet.workbook);
    this.endSheet = ownerSheet;
    this.startSheet = objSheet;

    if (ownerSheet == objSheet)
      sameSheetFlag = 1;
    else
      objSheet.registerRange(ownerSheet, this);
  }

  /**
   * Stores the owner and object cell records of this range and sets sameRangeFlag from them.
   */
  protected void setRanges(CellRecord ownerRange, CellRecord OObjRange) {
    setSheets(ownerRange.sheet, OObjRange.sheet);
    this.endRange = ownerRange;
    this.startRange = OObjRange;
    sameRangeFlag = (ownerRange == OObjRange) ? 1 : 0;
  }

  /**
   * Clear cell range record to disconnect record information.
   */
  protected void clearRanges() {
    startRange = null;
    endRange = null;
    sameRangeFlag = 1;
  }

  protected short getType() {
    return type;
  }

  public void setType(short type) {
    this.type = type;
  }


  public SheetImpl getStartSheet() {
    return startSheet;
  }

  public SheetImpl getEndSheet() {
    return endSheet;
  }

  public Workbook getStartBook() {
    return startBook;
  }

  public Workbook getEndBook() {
    return endBook;
  }
}
