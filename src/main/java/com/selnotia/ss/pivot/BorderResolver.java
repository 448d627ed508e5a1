/*
 * Finds, for one cell in the data area of a pivot table, the fields of the row and column labels
 * that cover it. For each field it keeps the field's name, its item's criterion and a flag that is
 * set when the item's column is a formula. setRange does all the work and must be called before
 * the getters. It clears the previous result, so the getters describe the last cell passed. The
 * entries live in parallel lists kept aligned by position and sorted by field index. A cell on a
 * merged label, or on a spilled label of a field whose subtotals are not a single automatic one,
 * only sets invalid.
 */
package com.selnotia.ss.pivot;

import com.selnotia.ss.layout.ColumnFormula;
import com.selnotia.util.MutableArray;
import com.selnotia.util.BaseObject;
import com.selnotia.util.CellValue;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.XlsException;

/**
 * Collects the row and column items that apply to a cell of a pivot table.
 */
public class BorderResolver extends BaseObject implements BorderSource {

   private PivotTable2 sheet;
   /**
    * Name of the data field that applies to the cell, or null when none is chosen.
    */
   private TextBuffer commonColor;
   private MutableArray colors;
   /**
    * The entries of cells, colors, borders and borderFlags at the same position all describe one
    * field.
    */
   private PivotNodeBase.PivotNodeList cells;
   private MutableArray borders;
   /**
    * Fixed at 50 entries by setRange and indexed in step with borders.
    */
   private boolean[] borderFlags;
   private boolean invalid;

   /**
    * Constructor.
    *
    * @param sheet    pivot table
    */
   public BorderResolver(PivotTable2 sheet) {
      this.sheet = sheet;
      colors = new MutableArray(TextBuffer.class);
      borders = new MutableArray(CellValue.class);
      cells = new PivotNodeBase.PivotNodeList();
   }

   /**
    * Set calculation range.
    *
    * @param row
    * @param col
    */
   public void setRange(int row, int col) throws XlsException {
      // Every call starts from an empty result, so an early return leaves no entries, a null
      // common name and invalid false.
      colors.clear();
      borders.clear();
      cells.clear();
      borderFlags = new boolean[50];

      commonColor = null;
      invalid = false;

      ItemRangeCalc selectionRange = sheet.getDataFields();
      PivotFieldAxis colBlock = sheet.getRowFields();
      PivotFieldAxis rowBlock = sheet.getColAxis();
      // A cell above or left of the data area, outside the selected range, or in a table without
      // data fields yields nothing.
      if (row < sheet.getFirstDataRow() || col < sheet.getFirstDataCol())
         return;
      if (!selectionRange.isInSelectedRange(row, col))
         return;
      if (selectionRange.itemCount() <= 0)
         return;

      // Offsets are counted from the first data cell; a cell two rows below it reads run 2 of
      // colBlock.
      int rowOffset = row - sheet.getFirstDataRow();
      int colOffset = col - sheet.getFirstDataCol();
      CellNode rowLabel = colBlock.getRun(rowOffset);
      CellNode colLabel = rowBlock.getRun(colOffset);

      if (rowLabel.isPlaceholder())
         return; 

      // On a compact axis the data field is chosen by the label's ordinal. An outline header line
      // holds a placeholder where the data field goes (ordinal -3) and names none. Otherwise the
      // first data field's source name is used.
      if (colBlock.isCompact()) {
         if (rowLabel.getOrdinal() >= 0)
            commonColor = selectionRange.getItemAt(rowLabel.getOrdinal()).getRange();
      }
      else if (rowBlock.isCompact()) {
         commonColor = selectionRange.getItemAt(colLabel.getOrdinal()).getRange();
      }
      else {
         commonColor = selectionRange.getItemAt(0).getSource2().getName();
      }

      // merged labels, and spilled labels of fields with more than one or custom subtotals, are invalid
      if ((rowLabel.isMerged()) || (rowLabel.isSpilled()
         && (((ArRecord) colBlock.getField((rowLabel.getSpan() - 1))).getSkipCount() != 1
            || ((ArRecord) colBlock.getField((rowLabel.getSpan() - 1))).getTotalsMode() == PivotFieldModel.TotalsMode.custom))
         || (colLabel.isMerged())||
             (colLabel.isSpilled()
               &&( (((ArRecord) rowBlock.getField((colLabel.getSpan() - 1))).getSkipCount() != 1
               || ((ArRecord) rowBlock.getField((colLabel.getSpan() - 1))).getTotalsMode() == PivotFieldModel.TotalsMode.custom)))
         ) {
         invalid = true;
         return;
      }
      // Two passes: the first reads the row label against colBlock, the second the column label
      // against rowBlock. Total runs contribute nothing.
      CellNode b = rowLabel;
      PivotFieldAxis block = colBlock;

      for (int i = 0; i < 2; i++) {
         if (!block.isTotalRun(b)) {
            for (int j = 0; j < b.getSpan(); j++) {
               PivotField4 field = b.getCell(j);
               // Only items that are not row field entries count; each adds its field, that
               // field's name and the item's criterion.
               if ((field instanceof FilterItem) && !field.isRowField()) {
                  FilterItem item = (FilterItem) field;
                  ArRecord f = (ArRecord) block.getField(j);
                  cells.addItem((Object) f);
                  colors.add((Object) f.getRange());
                  CellValue criteria = new CellValue();
                  item.writeCriteria(criteria);
                  // The flag is stored at the position the criterion is about to take, so it stays
                  // aligned with borders.
                  if(item.getColumn()!=null&&item.getColumn() instanceof ColumnFormula){
                     this.borderFlags[borders.size()]=true;
                  }
                  borders.add((Object) criteria);
               }
            }
         }
         b = colLabel;
         block = rowBlock;
      }

      // refresh runs before the sort below reads the field indexes.
      sheet.refresh();
      // sort all entries by field index
      int s = cells.size();
      // Bubble sort by field index: passes repeat until one makes no swap. Each swap moves all
      // four parallel entries together, so they stay aligned.
      for (; ;) {
         boolean modified = false;
         for (int i = 1; i < s; i++) {
            if (cells.getNodeAt(i).getLegacyNewIndex() < cells.getNodeAt(i - 1).getLegacyNewIndex()) {
               Object temp = cells.get(i);
               cells.setElement(i, cells.get(i - 1));
               cells.setElement((i - 1), temp);

               temp = colors.get(i);
               colors.setElement(i, colors.get(i - 1));
               colors.setElement((i - 1), temp);

               temp = borders.get(i);
               borders.setElement(i, borders.get(i - 1));
               borders.setElement((i - 1), temp);

               boolean f = borderFlags[i];
               borderFlags[i] = borderFlags[i - 1];
               borderFlags[i - 1] = f;


               modified = true;
            }
         }
         if (!modified) break;
      }

   }

   public TextBuffer getCommonColor() {
      return commonColor;
   }


   public int getEntryCount() {
      return colors.size();
   }


   public TextBuffer getColorAt(int index) {
      return (TextBuffer) colors.get(index);
   }


   public CellValue getBorderAt(int index) {
      return (CellValue) borders.get(index);
   }

   public boolean hasBorderAt(int index) {
      // Positions outside 0 to 49 read as false rather than failing.
      return index >= 0 && index < 50 ? borderFlags[index] : false;
   }


   public boolean isInvalid() {
      return invalid;
   }
}
