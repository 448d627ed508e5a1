/*
 * Declares the contract for one worksheet: cell reads and writes by row and column, rectangular
 * range operations, row and column sizing, hiding and outlining, protection, graphic objects,
 * conditional formats, autofilter and pivot ranges. Rectangles are passed as firstRow, firstCol,
 * lastRow, lastCol, or as CellPos pairs. Many setters and range operations declare
 * BadRefException. Getters such as getEntry(int, int), getNumber and getText declare no checked
 * exception.
 */
package com.selnotia;

import com.selnotia.ss.BookModel;
import com.selnotia.ss.FormatRange;
import com.selnotia.ss.RangeFormat;
import com.selnotia.ss.autofilter.AutoFilter;
import com.selnotia.ss.SheetBlock;
import com.selnotia.ss.SheetRenderer;
import com.selnotia.ss.CellFormat;
import com.selnotia.ss.SheetObject;
import com.selnotia.ss.pivotcache.PivotRange;
import com.selnotia.ss.PrintInfo;
import com.selnotia.ss.RowColInfo;
import com.selnotia.ss.CellRange;
import com.selnotia.ss.SheetView;
import com.selnotia.ss.CellPos;
import com.selnotia.util.BadRefException;

public interface Sheet
{
    public void addColPageBreak ( int col )
   ;
	/**
	 * The object's bounds are given as double row and column positions in top, left, bottom, right
	 * order, and the matching SheetObject is returned.
	 */
	public SheetObject addGRObject ( short type, double rowTop, double colLeft, double rowBottom, double colRight ) throws BadRefException
	   ;
	public void addRowPageBreak ( int row )
   ;
	/**
	 * Besides the rectangle, a short type code is passed and handed to the implementation as is.
	 */
	public void clearRange ( int firstRow, int firstCol, int lastRow, int lastCol, short type ) throws BadRefException
	   ;
	/**
	 * This method and copyDataToArray exchange numeric values between the rectangle and a
	 * double[][], so the array's shape has to fit the rectangle's rows and columns.
	 */
	public void copyDataFromArray ( int firstRow, int firstCol, int lastRow, int lastCol, double[][] values ) throws BadRefException
	   ;
	public void copyDataToArray ( int firstRow, int firstCol, int lastRow, int lastCol, double[][] values ) throws BadRefException
	   ;
	/**
	 * The source rectangle is on this sheet and the destination is sheetTo at newRow, newCol;
	 * transposeFlag, autoFit and pasteFlag are passed as plain flags.
	 */
	public void copyRange ( int firstRow, int firstCol, int lastRow, int lastCol, Sheet sheetTo, int newRow, int newCol, int transposeFlag, int autoFit, short pasteFlag ) throws BadRefException
	   ;
	public CellRange getActiveRange (  )
	   ;
	/**
	 * Takes only the top-left cell and returns the range of the array formula found there.
	 */
	public CellRange getArrayFormulaRange ( int firstRow, int firstCol )
       ;

  public BookModel getBook ()
     ;
  public int getColOutlineLevel ( int col )
       ;
  public short getColOutlineType ( int col )
       ;
  public int getColWidth ( int col )
	   ;
	  /**
	   * There are two lookup forms, one for a list of positions and one for a single cell, and
	   * each returns an array of SheetBlock.
	   */
	  public SheetBlock[] getConditionalFormats ( CellPos[] posArray )
	       ;
	  public SheetBlock[] getConditionalFormats ( int row, int col )
	       ;
  public int getDefaultColWidth (  )
	   ;
	public int getDefaultRowHeight (  )
	   ;
	public SheetRenderer getDrawing (  )
	   ;
	/**
	 * The overload taking a String reference declares BadRefException, while this row and column
	 * form declares none.
	 */
	public String getEntry ( int row, int col )
	   ;
	public String getEntry ( String str ) throws BadRefException
	   ;
	public SheetObject getFirstGRObject (  )
	   ;
	public String getFormattedText ( int row, int col ) throws BadRefException
	   ;
	public String getFormula ( int row, int col ) throws BadRefException
	   ;
	public SheetObject getGRObject ( int onum )
	   ;
	public SheetObject getGRObject ( String graphicId )
	   ;
	public int getHeaderHeight (  )
	   ;
	public int getHeaderWidth (  )
	   ;
	public short getHiddenState (  )
	   ;
	public String getHyperlinkText ( int row, int col ) throws BadRefException
	   ;
	public String getHyperlinkToolTipText ( int row, int col ) throws BadRefException
	   ;
	public int getHyperlinkType ( int row, int col ) throws BadRefException
	   ;
	public int getLastCol (  )
	   ;
	public int getLastColForRow ( int row )
	   ;
	public int getLastDataCol (  )
	   ;
	public int getLastDataColForRow ( int row )
	   ;
	public int getLastDataRow (  )
	   ;
	public int getLastRow (  )
	   ;
	public boolean getLogical ( int row, int col ) throws BadRefException
	   ;
	/**
	 * Both booleans are passed through: one picks chart-sheet naming and the other whether errors
	 * are shown.
	 */
	public String getNextAvailableSheetName ( boolean isChartSheet, boolean showError )
	   ;
	public double getNumber ( int row, int col )
	   ;
	public int getProtectionFlags (  )
	   ;
	public String getName (  )
	   ;
      public String getCodeName (  )
        ;
	public int getRowOutlineLevel ( int row )
       ;
  public short getRowOutlineType ( int row )
       ;
  public int getRowHeight ( int row )
	   ;
	public int getSheetNumber (  )
	   ;
	public short getSheetType (  )
	   ;
	/**
	 * Reports a permission as a boolean, whereas checkAllowed below signals a refusal by throwing.
	 */
	public boolean isAllowed ( int action )
	   ;
	public boolean isArrayFormula ( int row, int col )
	   ;
	public boolean isDefaultRowHeightAutomatic (  )
	   ;
  public boolean isColHidden ( int col )
	   ;
	public boolean isRowHeightAutomatic ( int row )
	   ;
	public boolean isRowHidden ( int row )
	   ;
	public String getText ( int row, int col )
	   ;
	public short getType ( int row, int col )
	   ;
	public boolean hasDrawing (  )
	   ;
	public boolean isChartSheet (  )
       ;
  public boolean isEnableProtection (  )
       ;
  public boolean isProtected (  )
       ;
  public boolean isHyperlink ( int row, int col )
	   ;
	public boolean isLotusEvaluation (  )
	   ;
	public boolean isPasswordProtected (  )
       ;
	public void removeGRObject ( SheetObject go ) throws BadRefException
	   ;
	public void setArrayFormula ( int firstRow, int firstCol, int lastRow, int lastCol, String formula ) throws BadRefException
	   ;
  public void setColOutlineLevel ( int firstCol, int lastCol, int level, boolean isHidden ) throws BadRefException
       ;
  public void setColOutlineCollapsed ( int col, boolean value ) throws BadRefException
       ;
  public void setColWidthAuto ( int firstRow, int firstCol, int lastRow, int lastCol, boolean fitValues ) throws BadRefException
       ;
  /**
   * Matches the getConditionalFormats forms, except that the second setter bounds its target by
   * rows only.
   */
  public void setConditionalFormats ( SheetBlock[] sbs, CellPos[] posArray )
   ;
  public void setConditionalFormats ( SheetBlock[] sbs, int firstRow, int lastRow )
   ;
  public void setEnableProtection ( boolean b )
   ;
  /**
   * There are two forms that switch protection on or off, with and without a password; only the
   * password form declares BadRefException.
   */
  public void setEnableProtection ( boolean b, String strPw ) throws BadRefException
       ;
  /**
   * Sets the allowed flag, password and action bits together in one call.
   */
  public void setProtection ( boolean allowed, String password, int actions ) throws BadRefException
       ;
  public void setEntry ( int row, int col, String str ) throws BadRefException
	   ;
	public void setEntry ( String str, String str2 ) throws BadRefException
	   ;
	public void setFormula ( int row, int col, String formula ) throws BadRefException
	   ;
	public void setHiddenState ( short state ) throws BadRefException
	   ;
	public void setLogical ( int row, int col, boolean bool ) throws BadRefException
	   ;
	public void setLotusEvaluation ( boolean bool )
	   ;
	public void setNumber ( int row, int col, double num ) throws BadRefException
	   ;
  public void setRowOutlineLevel ( int firstRow, int lastRow, int level, boolean isHidden ) throws BadRefException
       ;
  public void setRowOutlineCollapsed ( int row, boolean value ) throws BadRefException
       ;
  public void setName ( String str ) throws BadRefException
 	   ;
    public void setCodeName ( String str ) throws BadRefException
        ;
  public void setSheetType ( short type )
	   ;
	public void setText ( int row, int col, String str ) throws BadRefException
	   ;

   public void setHeadlessSheetViewInfo  ( SheetView sheetView )
       ;

   public void sort ( int firstRow, int firstCol, int lastRow, int lastCol, boolean hasHeader, int[] sortParams ) throws BadRefException
       ;

  public AutoFilter getAutoFilter (  )
       ;
  public boolean hasAutoFilter (  )
       ;
  public boolean isFiltering (  )
       ;
  public void showAllData (  ) throws BadRefException
    ;

  public int getPivotRangeCount (  )
       ;
  public PivotRange getPivotRange ( int index )
       ;

   /**
    * Both checks return nothing and report a lock or a refused action only by throwing
    * BadRefException.
    */
   public void checkLocked ( int firstRow, int firstCol, int lastRow, int lastCol, short action ) throws BadRefException;
          public void checkAllowed ( int action) throws BadRefException;

   /**
    * Uses the short sr, sc, er, ec range names, plus flags for formats, clear mode, remove mode
    * and whether ids are kept.
    */
   public void clear ( int sr, int sc, int er, int ec, boolean format, short mode, short removeMode, boolean reserveId ) throws BadRefException;
   /**
    * A second copyRange form that names both the source and the output sheet and gives positions
    * as CellPos.
    */
   public void copyRange ( CellPos fromPos, Sheet sourceSheet, CellPos toPos, Sheet outSheet, short toMode, boolean keepFormula, short horizontal, boolean formatOnly ) throws BadRefException;

   public FormatRange getCell ( int row, int col );
      public RowColInfo getColInfo ( int col );
      public RowColInfo getRowInfo ( int row );
      /**
       * This form takes a FormatRange already fetched, for example from getCell, while the next
       * one looks it up by row and column.
       */
      public CellFormat getTmpFormat ( FormatRange range, int row, int col, int formatType );
      public CellFormat getTmpFormat ( int row, int col, int formatType );
      public PrintInfo getPrintInfo ();
   public int getRowCount ();
    public HyperLink[] getHyperlinks (  )
       ;


   public void setSizingInfo ( int firstRow, int firstCol, int repsMode );
      public CellPos getMergedCell ( int row, int col );
      public void setColWidth ( int firstCol, int lastCol, int width, boolean isDefault ) throws BadRefException;
      public void setColHidden ( int firstCol, int lastCol, boolean hidden ) throws BadRefException;
   /**
    * Range formats can be fetched for a rectangle or for a single CellPos.
    */
   public RangeFormat getCellFormat ( int firstRow, int firstCol, int lastRow, int lastCol ) throws BadRefException;
   public RangeFormat getCellFormat ( CellPos pos ) throws BadRefException;
      public boolean isCellLocked ( int row, int col );
   public boolean hasMergedCells (  );

   /**
    * These two report, for rows and for columns, whether outline summaries come before their
    * detail.
    */
   public boolean isRowOutlineSummaryBeforeDetail (  );
          public boolean isColOutlineSummaryBeforeDetail (  );


}
