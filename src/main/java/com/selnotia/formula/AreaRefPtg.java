/*
 * Represents a structured reference to a table as a formula token. The constructor stores the
 * table index, column kind, item selection and column bounds, and normalises the flag word. render
 * looks up the table and its column names through a StructuredRefResolver and builds text such as
 * Tbl[[#Headers],[A]]. write packs the same fields into a binary record and derives the flag byte
 * when none was kept. copyFor and sameAs carry and compare these fields, and the evaluation and
 * build overrides pass straight to the area base class.
 */
package com.selnotia.formula;

import com.selnotia.spreadsheet.CopyContext;
import com.selnotia.spreadsheet.SpreadsheetTable;
import com.selnotia.spreadsheet.StructuredRefResolver;
import com.selnotia.ss.Workbook;
import com.selnotia.util.TextBuffer;

/**
 * Structured reference to a table: the table, its special items
 * (#All, #Headers, #Data, #Totals, #This Row) and a column or column range.
 */
public class AreaRefPtg extends AreaSheetPtg
{
    int sheetIndex;
    int columnKind; // 0: no column, 2: column range, otherwise a single column
    int itemFlag; // special item selection
    int firstColumn;
    int lastColumn;
    private int flags;
    /**
     * Set only when the constructor discarded a high-byte flag value; write then ORs 0x02 instead
     * of 0x06 for a This Row reference to a single column.
     */
    private boolean flagsOverridden = false;

    public AreaRefPtg(CommentShape er, int si, int prop, int sel, int secBegin,
                       int secEnd, int defFl, int fr, int lr, int fc, int lc,
                       boolean relFR, boolean relLR, boolean relFC, boolean relLC,
                       short cls, int ptg)
    {
        // The base constructor takes first row, first column, last row, last column and then the
        // matching relative flags, so the fr, lr, fc, lc parameters are reordered here.
        super(er,fr, fc, lr, lc, relFR,  relFC,  relLR,  relLC, cls,ptg);
        sheetIndex = si;
        columnKind = prop;
        itemFlag = sel;
        firstColumn = secBegin;
        lastColumn = secEnd;
        // flags using the high byte are dropped and computed on write
        if (defFl != -1 && (defFl & 0xFF00) != 0)
        {
            // Example: defFl 0x0106 has a nonzero high byte, so flags becomes -1 and the marker is
            // set; defFl 0x06 is kept as is.
            flagsOverridden = true;
            defFl = -1;
        }
        // -1 means no stored flags, and write then derives the flag byte from itemFlag and
        // columnKind.
        flags = defFl;
    }

    //----------------------------------------
    @Override
    public FormulaToken copyFor(CopyContext fact)
    {
        AreaRefPtg copy = new AreaRefPtg(this.resolve(fact), sheetIndex,
                         columnKind,itemFlag,firstColumn,lastColumn, flags,
                         firstRow,lastRow,firstCol,lastCol,
                         firstRowRelative, lastRowRelative, firstColRelative, lastColRelative, getOpcode(), getIndex());
        // The constructor only sets the marker from a high-byte value, which flags never holds
        // after normalising, so the marker is copied by hand.
        copy.flagsOverridden = flagsOverridden;
        return copy;
    }

    //--------------------------------------------------------------
    /**
    * Renders this ptg as formula text into the render context.
    */
    @Override
    public void render(RenderContext context)
    {
        // The pre-increment claims the next free output slot before writing into it.
        TextBuffer buffer = context.buffers[++context.top];

        // table name and column names
        Workbook wb = getSheet();
        StructuredRefResolver er = new StructuredRefResolver(wb);
        SpreadsheetTable ws = er.findTableByIndex(sheetIndex);
        String tableName = ws.getName();

        // Both column names are looked up, but s2 only reaches the text when columnKind is 2.
        String s1 = er.getColumnName(ws, firstColumn),
               s2 = er.getColumnName(ws, lastColumn);
        boolean bPutBrakesAroundName = true;
        String labelComplete;
        // Example: columnKind 2 with columns "A" and "B" gives "[A]:[B]"; any other kind gives
        // "[A]".
        String names = (columnKind == 2) ? "[" + s1 + "]:[" + s2 + "]" : "[" + s1 + "]";
        er.clear();

        // Example: itemFlag 2 with columnKind 0 gives "Tbl[#Headers]" without outer brackets,
        // while with a column it gives "Tbl[[#Headers],[A]]". With itemFlag 0 and columnKind 0 the
        // text is "Tbl[]".
        switch(itemFlag)
        {
          case 0:
          case 0x04:
              labelComplete = (columnKind == 0) ? "" : names;
              break;
          case 1:
              labelComplete = "[#ALL]," + names;
              break;
          case 2:
              labelComplete = (columnKind == 0) ? "[#Headers]" : "[#Headers]," + names;
              bPutBrakesAroundName = (columnKind != 0);
              break;

          case 6:
              labelComplete = "[#Headers],[#Data]," + names;
              break;
          case 8:
              labelComplete = (columnKind == 0) ? "[#Totals]" : "[#Totals]," + names;
              bPutBrakesAroundName = (columnKind != 0);
              break;
          case 0x0C:
              labelComplete = "[#Data],[#Totals]," + names;
              break;
          case 0x10:
              labelComplete = "[#This Row]," + names;
              break;
          // Unlisted item values render the same as 0x10.
          default:
              labelComplete = "[#This Row]," + names;
        }
        if (bPutBrakesAroundName)
        {
            buffer.append(tableName + "[" + labelComplete + "]");
        }
        else
        {
            buffer.append(tableName + labelComplete);
        }
    }


    //--------------------------------------------------------------
    /**
    * Writes this Ptg to a BIFF file.
    */
    @Override
    public void write(BiffStream out)
    {
        int sst_idx = range.getLegacyNewIndex();
        int defFlags = 0;
        if (this.flags != -1)
        {
            defFlags |= this.flags;
        }
        else
        {
            // Derivation when no flags were stored. Example: itemFlag 0x10 and columnKind 1, not
            // overridden, gives 0x02 | 0x06 = 0x06; itemFlag 8 gives 0x04.
            if (this.itemFlag == 0x10)
            {
                defFlags |= 0x02;
            }
            if (itemFlag==0x10 && columnKind==1)
            {
                if (flagsOverridden) defFlags |= 0x02;
                else                 defFlags |= 0x06;
            }
            if (itemFlag == 8)
            {
                defFlags |= 0x04;
            }
        }
        boolean escapeRow = (defFlags & 1) != 0;
        boolean escapeCol = (defFlags & 2) != 0;
        int rowColMode = (defFlags >> 2) & 0x03;
        boolean abs1Col = (defFlags & 0x10) != 0;
        boolean abs2Col = (defFlags & 0x20) != 0;

        // Item flag in the upper bits, kind in the low two bits. Example: itemFlag 2 and
        // columnKind 1 give 2<<2 | 1 = 9.
        int idx2 = itemFlag<<2 | columnKind ;

        // Record layout: short, short index, byte item and kind, byte flags, int table index,
        // short first column, short last column.
        out.writeShort(6424);
        out.writeShort(sst_idx);
        out.writeByte(idx2);
        out.writeByte(defFlags);
        out.writeInt(sheetIndex);
        out.writeShort(firstColumn);
        out.writeShort(lastColumn);
    }

    //----------------------------------------
    @Override
    public boolean sameAs(FormulaToken ptg)
    {
        // The cast is made only after super.sameAs succeeds. The stored flags and the override
        // marker are not part of the comparison.
        return (super.sameAs(ptg))
               ? ((sheetIndex == ((AreaRefPtg)ptg).sheetIndex)
                  && (columnKind == ((AreaRefPtg)ptg).columnKind)
                  && (itemFlag == ((AreaRefPtg)ptg).itemFlag)
                  && (firstColumn == ((AreaRefPtg)ptg).firstColumn)
                  && (lastColumn == ((AreaRefPtg)ptg).lastColumn) )
                  : false;
    }

    //----------------------------------------------
    @Override
    public void apply(Evaluator context) throws InterruptedException
    {
        super.apply(context);
    }
    //------------------------------------------------------------------
    @Override
    public void bindBook(RecalcEngine visitor)
    {
        super.bindBook(visitor);
    }
    //-------------------------------------------------------
    @Override
    public int getExtraFlags()
    {
        return super.getExtraFlags() ;
    }

    //----------------------------------------------------------------------
    @Override
    public void writeTo(ArrayFormula builder)
    {
        super.writeTo(builder);
    }

    //--------------------------------------------
    @Override
    public void evalNext(Evaluator context) throws InterruptedException
    {
        super.evalNext(context);
    }

    //--------------------------------------------
    @Override
    public void setOpcodeClass(short cls)
    {
        super.setOpcodeClass(cls);
    }

    /**
     * Returns the sheet reference associated with this ref ptg.
     */
    @Override
    CommentShape getRange()
    {
        return range;
    }

    /**
     * These constant answers treat every structured reference as external, volatile and an array
     * reference, whatever its fields hold.
     */
    @Override
    boolean isExtern()
    {
        return true;
    }
    @Override
    public boolean isVolatileOp()
    {
        return true;
    }
    @Override
    public boolean isArrayRef()
    {
        return true;
    }
    @Override
    void onRange(CommentShape ref)
    {
        // Replaces the reference that getRange returns and that write reads its index from.
        range = ref;
    }
}
