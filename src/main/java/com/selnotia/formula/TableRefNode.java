/*
 * Holds a structured reference to a spreadsheet table, found by sheetIndex, with area and item
 * kinds and a first and last column number, on top of an area reference. copyFor rebuilds the
 * token against a copy of the table made in the same copy pass, shifting non-relative coordinates
 * by the table's move. pushValue renders the reference as text such as Sales[[#Headers],[Qty]],
 * and write emits a binary record whose flag byte comes from rawFlags or is derived from the item
 * kind.
 */
package com.selnotia.formula;

import com.selnotia.spreadsheet.CopyContext;
import com.selnotia.spreadsheet.SpreadsheetTable;
import com.selnotia.spreadsheet.StructuredRefResolver;
import com.selnotia.ss.Workbook;
import com.selnotia.util.TextBuffer;

public class TableRefNode extends AreaSheetPtg {

    /**
     * Passed to findTableByIndex to locate the table, and written as a four-byte value.
     */
    int sheetIndex;
    /**
     * In pushValue, 0 names no column, 2 a column span and any other value one column.
     */
    int areaType;
    /**
     * Selects the item keyword in pushValue; 16 and any unlisted value give #This Row.
     */
    int itemType;
    int firstColumn;
    int lastColumn;

    public TableRefNode(CommentShape r, int sheetIndex, int areaType, int itemType, int firstCol,
            int lastCol, int rawFlags, int col1, int row1, int col2, int row2, boolean colAbs1, boolean rowAbs1,
            boolean colAbs2, boolean rowAbs2, short opcodeType, int attr) {

        super(r, col1, row1, col2, row2, colAbs1, rowAbs1, colAbs2, rowAbs2, opcodeType, attr);
        this.sheetIndex = sheetIndex;
        this.areaType = areaType;
        this.itemType = itemType;
        this.firstColumn = firstCol;
        this.lastColumn = lastCol;
        // raw flags with bits in the high byte are not kept
        if (rawFlags != -1 && (rawFlags & 0xFF00) != 0) {            
            hasRawFlags = true;
            rawFlags = -1;
        }
        this.rawFlags = rawFlags;    
    
    }
    
    /**
     * A reference to a table that the same pass copied refers to the copy: its number, its sheet
     * and its cells; any other keeps its table.
     */
    @Override
    public FormulaToken copyFor(CopyContext rc) {
        CommentShape ref = resolve(rc);
        SpreadsheetTable table = findTable();
        SpreadsheetTable copy = table == null ? null : table.getCopy(rc);
        if (copy == null) {
            return withRawFlags(new TableRefNode(ref, sheetIndex, areaType, itemType,firstColumn,lastColumn,rawFlags, firstRow, firstCol, lastRow, lastCol, firstRowRelative, firstColRelative,
                    lastRowRelative, lastColRelative, getOpcode(), getAttr()));
        }
        // Example: a table starting at row 10 copied to start at row 25 gives rows 15, which is
        // added to each row whose relative flag is false.
        int rows = copy.refreshRange().getFirstRow() - table.refreshRange().getFirstRow();
        int cols = copy.refreshRange().getFirstCol() - table.refreshRange().getFirstCol();
        // When ref.book.sheet is the workbook of the copy's sheet, the reference is fetched again
        // with the copy's sheet number as both its first and last sheet.
        if (ref.book.sheet == copy.getSheet().workbook) {
            int number = copy.getSheet().getSheetNumber();
            ref = ref.book.book.fetchRef(ref.book, number, number);
        }
        // Relative rows are offsets from the formula's row, which moves with the table.
        return withRawFlags(new TableRefNode(ref, copy.getIndex(), areaType, itemType, firstColumn, lastColumn, rawFlags,
                firstRowRelative ? firstRow : firstRow + rows, firstColRelative ? firstCol : firstCol + cols,
                lastRowRelative ? lastRow : lastRow + rows, lastColRelative ? lastCol : lastCol + cols, firstRowRelative, firstColRelative,
                lastRowRelative, lastColRelative, getOpcode(), getAttr()));
    }

    /**
     * The copy that the pass of rc made of the table this reference names, or null.
     */
    SpreadsheetTable copiedTable(CopyContext rc) {
        SpreadsheetTable table = findTable();
        return table == null ? null : table.getCopy(rc);
    }

    private SpreadsheetTable findTable() {
        return getSheet() == null ? null : new StructuredRefResolver(getSheet()).findTableByIndex(sheetIndex);
    }

    private TableRefNode withRawFlags(TableRefNode node) {
        // Needed because a copy built with rawFlags -1 would otherwise lose the mark that its
        // source was given high-byte flags.
        node.hasRawFlags = hasRawFlags;
        return node;
    }
    
    @Override
    public void pushValue(EvalStack ev) {
        // Pre-incrementing top claims the next text buffer of the stack for this reference's text.
        TextBuffer sb = ev.buffers[++ev.top];
        Workbook wb = getSheet();
        StructuredRefResolver resolver = new StructuredRefResolver(wb);
        SpreadsheetTable table = resolver.findTableByIndex(sheetIndex);
        String tableName =table.getName();
        String firstColName = resolver.getColumnName(table, firstColumn);
        String lastColName = resolver.getColumnName(table, lastColumn);
        String ref = areaType==2? "["+firstColName+"]:["+lastColName+"]"
            : "["+firstColName+"]"; 
        resolver.clear();
        boolean bracket= true;
        String columnRef;
        switch (itemType) {
            case 0:
            case 4:
                // Example: area 2, columns Qty to Price and item 0 give Sales[[Qty]:[Price]]; area
                // 0 gives Sales[].
                columnRef = areaType==0? "" : ref;
                break;
            case 1:
                // With no column, #ALL, #Headers, #Totals and #This Row are written without the
                // outer brackets, as Sales[#ALL]; the combined items of cases 6 and 12 keep them.
                columnRef = areaType==0? "[#ALL]" : "[#ALL]," +ref;
                bracket = areaType != 0;
                break;                
            case 2:
                columnRef = areaType==0? "[#Headers]" : "[#Headers]," +ref;
                bracket = areaType != 0;
                break;
            case 6:
                columnRef = areaType==0? "[#Headers],[#Data]" : "[#Headers],[#Data]," +ref;
                break;
            case 8:
                columnRef = areaType==0? "[#Totals]" :  "[#Totals]," +ref;
                bracket = areaType != 0;
                break;
            case 12:
                columnRef = areaType==0? "[#Data],[#Totals]" : "[#Data],[#Totals]," +ref;
                break;
            case 16:
            default:
                columnRef = areaType==0? "[#This Row]" : "[#This Row]," +ref;
                bracket = areaType != 0;
                break;
        }
        
        
        if(bracket){                    
            sb.append(tableName+"["+ columnRef+"]");
        }else{
            sb.append(tableName+ columnRef);
        }
        
    }
    
    private int rawFlags;
    private boolean hasRawFlags = false;

    
    @Override
    public void write(BiffStream out) {
        int cid = range.getLegacyNewIndex();
        int tableFlags = 0;
        // Given raw flags are written unchanged; otherwise item 16 sets 2, item 16 with area 1
        // sets 6, or only 2 when hasRawFlags, and item 8 sets 4.
        if(rawFlags!=-1){
            tableFlags |= rawFlags;
        }else{            
            if (itemType == 16)
                tableFlags|= 2;            
            if (itemType == 16 && areaType == 1) {                
                if(hasRawFlags){
                    tableFlags |=2;
                }else{
                    tableFlags |= 6;
                }
            } 
            if (itemType == 8) 
                tableFlags|=4;
        }
        
        int flag1 = (tableFlags&1) !=0 ? 1 :0;
        int flag2 = (tableFlags&2) !=0 ? 1 :0;
        int flag3 = (tableFlags>>2)&0x3;
        int flag4= (tableFlags&0x10) !=0 ? 1 :0;
        int flag5= (tableFlags&0x20) !=0 ? 1 :0;
        // Example: item 2 with area 1 gives 2<<2|1 = 9.
        int areaItems = itemType<<2| areaType;
                
        // Record layout: tag 0x1918, the range's legacy index, the item/area byte, the flag byte,
        // sheetIndex as an int and both columns as shorts.
        out.writeShort(0x1918);
        out.writeShort(cid);
        out.writeByte(areaItems);
        out.writeByte(tableFlags);
        out.writeInt(sheetIndex);        
        out.writeShort(firstColumn);
        out.writeShort(lastColumn);
    }

    @Override
    public boolean isVolatileOp() {
        return true;
    }

    @Override
    public boolean isArrayRef () {
        return true;
    }
    
    /**
     * Beyond the checks of the base class, two table references match only when table index, area,
     * item and both column numbers are equal.
     */
    @Override
    public boolean sameAs(FormulaToken node) {
        if(!super.sameAs(node))
            return false;
        TableRefNode tableRef = (TableRefNode)node;
        return sheetIndex==tableRef.sheetIndex
               && areaType==tableRef.areaType
               && itemType==tableRef.itemType
               && firstColumn==tableRef.firstColumn
               && lastColumn==tableRef.lastColumn;
    }

    @Override
    public void apply(Evaluator y) throws InterruptedException {
        super.apply(y);
    }

    @Override
    public void bindBook(RecalcEngine h) {
        super.bindBook(h);
    }

    @Override
    public int getExtraFlags() {
        return super.getExtraFlags();
    }

    @Override
    public void writeTo(ArrayFormula aFormula) {
        super.writeTo(aFormula);
    }

    @Override
    public void evalNext(Evaluator y) throws InterruptedException {
        super.evalNext(y);
    }

    @Override
    public void setOpcodeClass(short aClass) {
        super.setOpcodeClass(aClass);
    }

    @Override
    boolean isExtern() {
        return true;
    }

    /**
     * getRange and onRange share the range field from which write reads the legacy index.
     */
    @Override
    CommentShape getRange() {
        return range;
    }
    
    @Override
    void onRange(CommentShape r) {
        range=r;
    }
}
