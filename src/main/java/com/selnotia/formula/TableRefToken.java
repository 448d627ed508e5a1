/*
 * An area reference that also carries a structured table reference: the table index, span mode,
 * area type and first and last column. pushValue rebuilds the table[...] text from the names
 * StructuredRefResolver returns, write packs the same fields into a record, and sameAs compares
 * them on top of the area fields. Most other overrides just call the superclass.
 */
package com.selnotia.formula;

import com.selnotia.spreadsheet.CopyContext;
import com.selnotia.spreadsheet.SpreadsheetTable;
import com.selnotia.spreadsheet.StructuredRefResolver;
import com.selnotia.ss.Workbook;
import com.selnotia.util.TextBuffer;

/**
 * A structured table reference. sheetIndex is the value passed to StructuredRefResolver.findTableByIndex.
 */
public class TableRefToken extends AreaSheetPtg
{
	  int sheetIndex;
	  /**
	   * spanMode 2 prints a column span [first]:[last] and other values print a single column; 0
	   * drops the column part where the area type allows.
	   */
	  int spanMode;
	  /**
	   * areaType picks the item keywords in pushValue, and write stores it shifted left by two
	   * beside spanMode.
	   */
	  int areaType;
	  int firstColumn;
	  int lastColumn;


	public TableRefToken(CommentShape wbr, int sheetIndex, int spanMode, int areaType, int firstCol, int lastCol, 
  			int rowD, int rowS, int colD, int colS, boolean rowDRel, boolean rowSRel, boolean colDRel, boolean colSRel, 
  			short p, int flags)
    {
	  super(wbr,rowD,rowS,colD,colS,rowDRel,rowSRel,colDRel,colSRel,p,flags);	
	  this.sheetIndex=sheetIndex;
	  this.spanMode=spanMode;	 
	  this.areaType=areaType;
	  this.firstColumn=firstCol;
	  this.lastColumn=lastCol;
    }

	 public FormulaToken copyFor(CopyContext ci)
	 {

		return new TableRefToken(resolve(ci), this.sheetIndex, this.spanMode,this.areaType, 
				this.firstColumn, this.lastColumn, firstRow, firstCol, lastRow, lastCol, firstRowRelative,
				firstColRelative, lastRowRelative, lastColRelative, getOpcode(), getAttr());
	 }
    
    public void pushValue(EvalStack printer)
    {
    	TextBuffer out = printer.buffers[++printer.top];
    	Workbook book=getSheet();		
		StructuredRefResolver tableHelper=new StructuredRefResolver(book);
		SpreadsheetTable tableInfo=tableHelper.findTableByIndex(this.sheetIndex);
    	String tableName=tableInfo.getName();
    	String column1Name=tableHelper.getColumnName(tableInfo, this.firstColumn);
    	String column2Name=tableHelper.getColumnName(tableInfo, this.lastColumn);
    	
		// Example: table Sales with areaType 2, spanMode 2 and columns Q1 and Q4 prints
		// Sales[[#Headers],[Q1]:[Q4]]; areaType 0 with spanMode 0 prints Sales[].
		String s1=(spanMode==2)?("["+column1Name+"]:["+column2Name+"]"):("["+column1Name+"]");
		String option;
		switch (areaType) {
		case 0:
		case 4:
			option=spanMode==0?"":s1;
			break;
		case 1:
			option="[#ALL],"+s1;
			break;
		case 2:
			option=spanMode==0?"[#Headers]":("[#Headers],"+s1);
			break;
		case 6:
		  option="[#Headers],[#Data],"+s1;
		  break;
		case 8:
		  option=spanMode==0?"[#Totals]":("[#Totals],"+s1);
		  break;
		case 12:
		  option="[#Data],[#Totals],"+s1;
		  break;
		case 16:
		  option="[#This Row],"+s1;
		  break;
		// Area type 16 and any unlisted value both print [#This Row].
		default:
		  option="[#This Row],"+s1;
		}
        out.append(tableName+'['+option+']');
        
		tableHelper.clear();
    }

  public void write(BiffStream ew) {
	  // p is the range's legacy index, written right after the fixed tag 0x1918.
	  int p=range.getLegacyNewIndex();
      int options=0;
      boolean this_row = (options & 0x01) != 0;
      boolean all_columns = (options & 0x02) != 0;
      int span_type = ((options >> 2) & 0x03);
      boolean has_dynamic_columns = (options & 0x10) != 0;
      boolean enable_split_filter = (options & 0x20) != 0;

      // Example: areaType 2 with spanMode 2 packs to 10, and areaType 16 with spanMode 1 packs to
      // 65.
      int areaType_and_spanMode=(areaType<<2)|spanMode;
      ew.writeShort(0x1918);
      ew.writeShort(p);
      ew.writeByte(areaType_and_spanMode);
      ew.writeByte(options);
      ew.writeInt(sheetIndex);
      ew.writeShort(firstColumn);
      ew.writeShort(lastColumn);
     }
  CommentShape getRange(){return range;}
  /**
   * The token reports itself as external, volatile and an array reference.
   */
  boolean isExtern() {return true;}
  public boolean isVolatileOp() {return true;}
  public boolean isArrayRef() {return true;}
  
	public boolean sameAs(FormulaToken that)
    {
		// Tokens that are equal as areas must also agree on all five table fields.
		if(!super.sameAs(that)) return false;
		TableRefToken other = (TableRefToken)that;
		return (this.sheetIndex==other.sheetIndex && this.spanMode==other.spanMode 
				&& this.areaType==other.areaType && this.firstColumn==other.firstColumn && this.lastColumn==other.lastColumn);
    }
  
  public void apply(Evaluator eu) throws InterruptedException
  {
	  super.apply(eu);
	  
  }
  
  public void bindBook(RecalcEngine rv)
  {		
	super.bindBook(rv);
  }
  
  public int getExtraFlags() {
      return super.getExtraFlags();      
    }
  
  public void writeTo(ArrayFormula parser)
  {
	  super.writeTo(parser);
  }
	public void evalNext(Evaluator eu) throws InterruptedException {
	  super.evalNext(eu);
   }
  public void setOpcodeClass(short p) {
	  super.setOpcodeClass(p);
    }

  /**
   * onRange replaces the range that getRange and write read.
   */
  void onRange(CommentShape sheet) {
	  this.range = sheet;
  }
}
