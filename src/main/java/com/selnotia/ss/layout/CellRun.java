/*
 * Models one line of a pivot table layout: a run of pivot cells for a data line, a subtotal, a
 * grand total or a blank line, along with bit flags that choose how the line sorts and draws. The
 * three-argument and seven-argument constructors set the kind and flag bits. Cells are then added,
 * applyIndex and updateCount settle the cell count, compare orders runs, and applyTo draws one
 * line of a sheet range. CellRunArray and CellArray are typed list views. addRun chains runs into
 * two singly linked lists, and textBuffer is reused for every label applyTo writes.
 */
package com.selnotia.ss.layout;

import com.selnotia.math.MathUtil;
import com.selnotia.spreadsheet.CellFormat;
import com.selnotia.spreadsheet.CellRange3;
import com.selnotia.spreadsheet.SheetDrawing;
import com.selnotia.util.Const;
import com.selnotia.util.ConstArrayList;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;
import com.selnotia.util.MutableArrayList;
import com.selnotia.util.MutableBase;
import com.selnotia.util.MutableCharBuffer;
import com.selnotia.util.NumberFormatter;
import com.selnotia.util.StringUtils;

/**
 * Flag bits in flags: 512 marks a subtotal run at the start of its group, 1024 an alternate total,
 * 2048 a grand total, 4096 a run that carries an extra data item index, and 8192 a blank line.
 */
public class CellRun extends MutableBase {

   /**
    * Typed list of runs that keeps a CellRun[] view of the backing array, so reads need no cast.
    */
   public static class CellRunArray extends ConstArrayList {
      private CellRun[] runs;

      @Override
      protected Mutable newList(CopyInfo info) {
         return new CellRunArray();
      }

      @Override
      protected void setElements(Object[] elements) {
         super.setElements(elements);
         // The cast assumes the base list allocates its array as CellRun[], which the
         // CellRun.class passed to the constructor provides.
         this.runs = (CellRun[])elements;
      }

      protected CellRun runAt(int index) {
         return this.runs[index];
      }

      @Override
      public CellRun get(int index) {
         return this.runs[index];
      }

      public CellRunArray() {
         super(CellRun.class);
      }
   }

   /**
    * Mutable typed list of pivot cells with a PivotDatum[] view of the backing array.
    */
   public static class CellArray extends MutableArrayList {
      private PivotDatum[] cells;

      @Override
      public Mutable newInstance(CopyInfo copyInfo) {
         return new CellArray();
      }

      @Override
      protected void setElements(Object[] elements) {
         super.setElements(elements);
         this.cells = (PivotDatum[])elements;
      }

      protected PivotDatum cellAt(int index) {
         return this.cells[index];
      }

      @Override
      public PivotDatum get(int index) {
         return this.cells[index];
      }

      /**
       * Walks from size() - 1 down to 0 and copies other's element at each index into this list.
       * Other must hold at least as many elements as this list, and this list's size does not
       * change.
       */
      protected void copyCells(CellArray other) {
         int index = this.size();

         while(true) {
            --index;
            if(index < 0) {
               return;
            }

            this.set(index, other.get(index));
         }
      }

      public CellArray() {
         super(PivotDatum.class);
      }
   }

   /**
    * Maps a function position to a line kind: position p gives kind p + 2, so 0..10 give kinds
    * 2..12.
    */
   private static final short[] LEGACY_INDICES = new short[]{(short)2, (short)3, (short)4, (short)5, (short)6, (short)7, (short)8, (short)9, (short)10, (short)11, (short)12};
   /**
    * One buffer shared by every label applyTo writes; its contents are replaced before each
    * setCell.
    */
   private MutableCharBuffer textBuffer = new MutableCharBuffer();
   private long key;
   private int index;
   private boolean flagE;
   private boolean flagF;
   private boolean flagG;
   private int cursor;
   /**
    * Heads of two singly linked lists built by addRun: nextSibling for ordinary runs and nextAlt
    * for runs with bit 1024.
    */
   private CellRun nextSibling;
   private CellRun nextAlt;
   private boolean flagK;
   private boolean flagL;
   private int row;
   private short kind;
   private int cellCount;
   private int extra;
   private int flags;
   /**
    * The cells of the line in position order, with any extra cells after the stored count; its
    * size may exceed cellCount.
    */
   private final PivotDatum.PivotDatumArray cellList;
   /**
    * Cache record index saved by applyIndex for a cache-indexed cell, or -1. updateCount puts that
    * record item into the data position.
    */
   private int pendingIndex;

   /**
    * Base constructor. It reserves room for cellCount cells but adds none, and it leaves index and
    * cursor at -1 and both links empty.
    */
   private CellRun(int row, short kind, int cellCount, long key) {
      this.pendingIndex = -1;
      this.cellList = new PivotDatum.PivotDatumArray();
      this.cellList.ensureCapacity(cellCount);
      this.row = row;
      this.cellCount = cellCount;
      this.kind = kind;
      this.key = key;
      this.nextSibling = null;
      this.nextAlt = null;
      this.flagK = false;
      this.flagL = false;
      this.index = -1;
      this.cursor = -1;
      // Kind 13 is a grand total, so bit 2048 is set here for every constructor path.
      if(kind == 13) {
         this.setFlagBit2048(true);
      }

   }

   CellRun(int row, short kind, int cellCount) {
      this(row, kind, cellCount, 0L);
   }

   /**
    * Row is 0 in this form. extra is stored only when hasExtra, which also sets bit 4096.
    */
   CellRun(long key, boolean flagL, boolean alternate, short kind, int cellCount, boolean hasExtra, int extra) {
      this(0, kind, cellCount, key);
      this.setFlagBit4096(hasExtra);
      if(hasExtra) {
         this.setExtra(extra);
      }

      this.setFlagL(flagL);
      // Kind 0 sets no bit. Kind 13 also takes 512 unless alternate, but 2048 keeps isMergedStart
      // false for it. Kind 14 takes 8192. Any other kind takes 1024 when alternate and 512
      // otherwise.
      switch(kind) {
      case 0:
         return;
      case 13:
         this.setFlagBit2048(true);
         if(!alternate) {
            this.setFlagBit512(true);
         }

         return;
      case 14:
         this.setFlagBit8192(true);
         return;
      default:
         if(alternate) {
            this.setFlagBit1024(true);
         } else {
            this.setFlagBit512(true);
         }

      }
   }

   /**
    * Serves as the copy target for createCopy. Key, index, cursor, the boolean flags and the links
    * keep their field defaults here.
    */
   private CellRun() {
      this.cellList = new PivotDatum.PivotDatumArray();
      this.pendingIndex = -1;
   }

   @Override
   public Mutable createCopy(CopyInfo info) {
      return new CellRun();
   }

   @Override
   public void copyFrom(Const source, CopyInfo info) {
      // Assigns row, kind, cellCount, flags, extra and pendingIndex, then copies the cell list.
      // The fields declared after getRowIndex, such as legacyNewIndex, groupIndex, area and
      // children, are not set by this method.
      CellRun other = (CellRun)source;
      this.row = other.row;
      this.kind = other.kind;
      this.cellCount = other.cellCount;
      this.flags = other.flags;
      this.extra = other.extra;
      this.pendingIndex = other.pendingIndex;
      super.copyFrom(source, info);
      this.cellList.copyAll(other.cellList, info);
   }

   /**
    * Positions outside 0..10 throw ArrayIndexOutOfBoundsException.
    */
   protected static short legacyIndexAt(int position) {
      return LEGACY_INDICES[position];
   }

   protected final boolean isFlagK() {
      return this.flagK;
   }

   protected final void setFlagK() {
      this.flagK = true;
   }

   protected final boolean isFlagL() {
      return this.flagL;
   }

   protected final void setFlagL(boolean value) {
      this.flagL = value;
   }

   protected boolean isFlagE() {
      return this.flagE;
   }

   protected void setFlagE(boolean value) {
      this.flagE = value;
   }

   protected boolean isFlagG() {
      return this.flagG;
   }

   protected void setFlagG(boolean value) {
      this.flagG = value;
   }

   protected int getIndex() {
      return this.index;
   }

   protected void setIndex(int value) {
      this.index = value;
   }

   protected boolean isFlagF() {
      return this.flagF;
   }

   protected void setFlagF(boolean value) {
      this.flagF = value;
   }

   protected final CellRun getNextSibling() {
      return this.nextSibling;
   }

   protected final CellRun getNextAlt() {
      return this.nextAlt;
   }

   /**
    * Pushes run at the head of one of this run's two lists, so the newest run comes first. The
    * run's own link is overwritten, which takes it out of any list it was in.
    */
   protected final void addRun(CellRun run) {
      if(run.isBit1024()) {
         run.nextAlt = this.nextAlt;
         this.nextAlt = run;
      } else {
         run.nextSibling = this.nextSibling;
         this.nextSibling = run;
      }
   }

   protected final boolean isKindZero() {
      return this.kind == 0;
   }

   protected final void setExtra(int value) {
      this.extra = value;
   }

   protected final void setCursor(int value) {
      this.cursor = value;
   }

   protected final void setFlagBit512(boolean value) {
      this.setFlagBit(value, 512);
   }

   protected final void setFlagBit1024(boolean value) {
      this.setFlagBit(value, 1024);
   }

   protected final void setFlagBit2048(boolean value) {
      this.setFlagBit(value, 2048);
   }

   protected final void setFlagBit4096(boolean value) {
      this.setFlagBit(value, 4096);
   }

   protected final void setFlagBit8192(boolean value) {
      this.setFlagBit(value, 8192);
   }

   protected final void setFlags(int value) {
      this.flags = value;
   }

   protected final int getExtra() {
      return this.extra;
   }

   protected final int getCursor() {
      return this.cursor;
   }

   /**
    * True for a subtotal run at a group start. A grand total built non-alternate also carries 512,
    * but its 2048 bit excludes it here.
    */
   protected final boolean isMergedStart() {
      return this.hasFlagBit(512) && !this.hasFlagBit(2048);
   }

   protected final boolean isBit1024() {
      return this.hasFlagBit(1024);
   }

   protected final boolean isBit2048() {
      return this.hasFlagBit(2048);
   }

   protected final boolean isBit4096() {
      return this.hasFlagBit(4096);
   }

   protected final boolean isBit8192() {
      return this.hasFlagBit(8192);
   }

   protected final int getFlags() {
      return this.flags;
   }

   protected void setRow(int value) {
      this.row = value;
   }

   protected int getRow() {
      return this.row;
   }

   protected void setCellCount(int value) {
      this.cellCount = value;
   }

   protected int getStoredCellCount() {
      return this.cellCount;
   }

   /**
    * Grand totals (kind 13) report 0 cells however many are stored; getStoredCellCount gives the
    * raw value.
    */
   protected int getCellCount() {
      return this.kind != 13?this.cellCount:0;
   }

   /**
    * Display style: 0 data line, 4 grand total, 2 blank line, and 1 or 3 for other totals
    * depending on alternate. For example, kind 5 with alternate gives 3.
    */
   protected static short kindToStyle(short kind, boolean alternate) {
      switch(kind) {
      case 0:
         return 0;
      case 13:
         return 4;
      case 14:
         return 2;
      default:
         return alternate?(short)3:(short)1;
      }
   }

   protected short getStyle() {
      return kindToStyle(this.kind, this.isBit1024());
   }

   /**
    * Sets or clears only the bits in mask and leaves the other bits of flags unchanged.
    */
   private void setFlagBit(boolean enabled, int mask) {
      if(enabled) {
         this.flags |= mask;
      } else {
         this.flags &= ~mask;
      }

   }

   protected boolean hasFlagBit(int mask) {
      return (this.flags & mask) != 0;
   }

   /**
    * Tie breaker for compare. It never returns 0, so two runs with equal keys still get a fixed
    * order based on which one is this.
    */
   private int compareBySortKey(CellRun other) {
      if(this.flagL && other.flagL) {
         // When both runs have flagL, the larger stored count sorts later: counts 5 and 3 give 1
         // here.
         return this.getStoredCellCount() - other.getStoredCellCount() >= 0?1:-1;
      } else if(this.flagL) {
         return -1;
      } else if(other.flagL) {
         return 1;
      } else {
         // Without flagL the larger stored count sorts first: 3 against 5 gives diff -2 and
         // returns 1. Style, then kind, then extra break ties, each in ascending order.
         int diff = this.getStoredCellCount() - other.getStoredCellCount();
         if(diff < 0) {
            return 1;
         } else if(diff > 0) {
            return -1;
         } else {
            diff = this.getStyle() - other.getStyle();
            if(diff < 0) {
               return -1;
            } else if(diff > 0) {
               return 1;
            } else {
               diff = this.getKind() - other.getKind();
               if(diff < 0) {
                  return -1;
               } else if(diff > 0) {
                  return 1;
               } else {
                  return this.getExtra() - other.getExtra() >= 0?1:-1;
               }
            }
         }
      }
   }

   @Override
   public int compare(Const other) {
      CellRun run = (CellRun)other;
      if(this.isBit2048() && run.isBit2048()) {
         return this.compareBySortKey(run);
      } else if(this.isBit2048()) {
         return 1;
      } else if(run.isBit2048()) {
         return -1;
      } else if(this.isBit1024() && run.isBit1024()) {
         // Alternate runs compare by the legacyNewIndex of their last stored cell, so both need a
         // stored count of at least 1.
         int diff = this.cellList.datumAt(this.getStoredCellCount() - 1).getLegacyNewIndex() - run.cellList.datumAt(run.getStoredCellCount() - 1).getLegacyNewIndex();
         if(diff < 0) {
            return -1;
         } else if(diff > 0) {
            return 1;
         } else {
            diff = this.getKind() - run.getKind();
            if(diff < 0) {
               return -1;
            } else if(diff > 0) {
               return 1;
            } else {
               return this.getExtra() >= run.getExtra()?1:-1;
            }
         }
      } else if(this.isBit1024()) {
         return 1;
      } else if(run.isBit1024()) {
         return -1;
      } else {
         // By default every cell of this run is compared, so the other run's list must be at least
         // as long. With bit 4096 a subtotal run whose stored count is within its cursor limits
         // the walk to that count; otherwise the shorter stored count is used.
         int limit = this.cellList.size();
         if(this.isBit4096()) {
            if(this.isMergedStart() && this.getStoredCellCount() <= this.getCursor()) {
               limit = this.getStoredCellCount();
            } else if(run.isMergedStart() && run.getStoredCellCount() <= run.getCursor()) {
               limit = run.getStoredCellCount();
            } else {
               limit = MathUtil.min(this.getStoredCellCount(), run.getStoredCellCount());
            }
         }

         // Cell by cell: two null cells tie, a null cell orders before a non-null one, and
         // otherwise the smaller legacyNewIndex comes first.
         for(int position = 0; position < limit; ++position) {
            PivotDatum mine = this.cellList.datumAt(position);
            PivotDatum theirs = run.cellList.datumAt(position);
            if(mine.isNull() && theirs.isNull()) {
               ;
            } else if(mine.isNull()) {
               return this.isBit1024()?1:-1;
            } else if(theirs.isNull()) {
               return run.isBit1024()?-1:1;
            } else {
               int diff = mine.getLegacyNewIndex() - theirs.getLegacyNewIndex();
               if(diff < 0) {
                  return -1;
               }

               if(diff > 0) {
                  return 1;
               }
            }
         }

         // Every compared cell tied, so the sort key decides.
         return this.compareBySortKey(run);
      }
   }

   // Writes the cells whose position along the run lies in [from, to); every other cell of the line is cleared.
   private void fillRange(int offset, PivotTable table, SheetDrawing drawing, CellRange3 range, boolean byRow, int from, int to) {
      CellFormatSource formats = table.getFormatSource();
      // The line runs down the range's rows at column firstCol + offset when byRow, and across the
      // range's columns at row firstRow + offset otherwise.
      int firstRow = range.getFirstRow() + (byRow?0:offset);
      int lastRow = byRow?range.getLastRow():firstRow;
      int firstCol = range.getFirstCol() + (byRow?offset:0);
      int lastCol = byRow?firstCol:range.getLastCol();

      for(int sheetRow = firstRow; sheetRow <= lastRow; ++sheetRow) {
         for(int sheetCol = firstCol; sheetCol <= lastCol; ++sheetCol) {
            // Position of the cell along the line, counted from 0 at the range edge; it indexes
            // this run's cells.
            int position = byRow?sheetRow - firstRow:sheetCol - firstCol;
            if(position >= from && position < to) {
               // Cells beyond the row and column limits checked here are skipped, and no cell is
               // read for them.
               if(sheetRow <= 1073741823 && sheetCol <= '\u7fff') {
                  PivotDatum datum = this.cellAt(position);
                  PivotDataItem item;
                  if(datum.isNull()) {
                     drawing.setCell(sheetRow, sheetCol, (Object)null, table.getFormatSource().getFormat(sheetRow, sheetCol), false);
                  } else if(datum.isDataItem()) {
                     item = (PivotDataItem)datum;
                     CellFormat format = table.getFormatSource().getFormat(sheetRow, sheetCol);
                     drawing.setCell(sheetRow, sheetCol, item.getValue(), format, false);
                  } else {
                     PivotValue value = (PivotValue)datum;
                     if(value.isLiteral()) {
                        CellFormat format = table.getFormatSource().getFormat(sheetRow, sheetCol);
                        drawing.setCell(sheetRow, sheetCol, value.getValue(), format, false);
                     } else {
                        ItemValue itemValue = value.getItemValue();
                        if(itemValue instanceof ColumnFormula) {
                           NumberFormatter numFormat = null;
                           double number = itemValue.getNumber();
                           CellFormat format;
                           // Formula values pick a built-in format when the field's format is
                           // General. Below 1 (0.5 or -3) takes 19, a whole number such as 2.0
                           // takes 14, and a fraction such as 2.25 takes 22. A non-General field
                           // format is kept in every case.
                           if(number < 1.0D) {
                              numFormat = value.getDataField().getNumberFormat();
                              if(numFormat == table.getBook().getGeneralFormat()) {
                                 numFormat = table.getBook().getBuiltinFormat(19);
                              }

                              format = table.getFormatSource().getFormat(sheetRow, sheetCol, numFormat);
                              drawing.setCell(sheetRow, sheetCol, itemValue.getNumber(), format, false);
                           } else if(Math.IEEEremainder(number, 1.0D) == 0.0D) {
                              numFormat = value.getDataField().getNumberFormat();
                              if(numFormat == table.getBook().getGeneralFormat()) {
                                 numFormat = table.getBook().getBuiltinFormat(14);
                              }

                              format = table.getFormatSource().getFormat(sheetRow, sheetCol, numFormat);
                              drawing.setCell(sheetRow, sheetCol, itemValue.getNumber(), format, false);
                           } else {
                              numFormat = value.getDataField().getNumberFormat();
                              if(numFormat == table.getBook().getGeneralFormat()) {
                                 numFormat = table.getBook().getBuiltinFormat(22);
                              }

                              format = table.getFormatSource().getFormat(sheetRow, sheetCol, numFormat);
                              drawing.setCell(sheetRow, sheetCol, itemValue.getNumber(), format, false);
                           }
                        } else if(itemValue.isNumeric()) {
                           CellFormat format = table.getFormatSource().getFormat(sheetRow, sheetCol, value.getDataField().getNumberFormat());
                           drawing.setCell(sheetRow, sheetCol, itemValue.getNumber(), format, false);
                        } else {
                           CellFormat format = table.getFormatSource().getFormat(sheetRow, sheetCol);
                           drawing.setCell(sheetRow, sheetCol, datum.getValue(), format, false);
                        }
                     }
                  }
               }
            } else {
               // Cells outside [from, to) are cleared with their sheet format and are not range
               // checked.
               drawing.setCell(sheetRow, sheetCol, (Object)null, formats.getFormat(sheetRow, sheetCol), false);
            }
         }
      }

   }

   /**
    * Draws this run as line offset of range, choosing one of four layouts: a total label, a
    * subtotal label, an all-blank line, or the cells themselves. Runs with flagG draw nothing.
    */
   protected void applyTo(int offset, PivotTable table, CellRange3 range, boolean byRow) {
      SheetDrawing drawing = table.getDrawing();
      CellFormatSource formats = table.getFormatSource();
      if(!this.isFlagG()) {
         // Grand totals and data lines with no stored cells take the total label branch at the
         // end.
         if(!this.isBit2048() && (!this.isKindZero() || this.getStoredCellCount() != 0)) {
            if(!this.isMergedStart() && !this.isBit1024()) {
               // Blank lines (8192) clear every cell of the line.
               if(this.isBit8192()) {
                  int firstRow = range.getFirstRow() + (byRow?0:offset);
                  int lastRow = byRow?range.getLastRow():firstRow;
                  int firstCol = range.getFirstCol() + (byRow?offset:0);
                  int lastCol = byRow?firstCol:range.getLastCol();

                  for(int sheetRow = firstRow; sheetRow <= lastRow; ++sheetRow) {
                     for(int sheetCol = firstCol; sheetCol <= lastCol; ++sheetCol) {
                        drawing.setCell(sheetRow, sheetCol, (Object)null, formats.getFormat(sheetRow, sheetCol), false);
                     }
                  }
               } else {
                  // Writes the cells from row up to the stored count and clears the rest of the
                  // line.
                  this.fillRange(offset, table, drawing, range, byRow, this.getRow(), this.getStoredCellCount());
                  if(this.isBit4096()) {
                     // With bit 4096 the line is drawn again up to the full cell list, taking in
                     // the extra cells past the stored count.
                     this.fillRange(offset, table, drawing, range, byRow, this.getRow(), this.getExtraCellCount());
                  }
               }
            } else {
               // Only the label cell of a subtotal run gets text; the rest of the line is cleared.
               int labelIndex = this.isBit1024()?this.getStoredCellCount() - 1:this.getRow();
               // Alternate totals label their last stored cell; subtotal runs label the cell at
               // row.
               PivotDatum labelDatum = this.cellAt(labelIndex);
               int firstRow = range.getFirstRow() + (byRow?0:offset);
               int lastRow = byRow?range.getLastRow():firstRow;
               int firstCol = range.getFirstCol() + (byRow?offset:0);
               int lastCol = byRow?firstCol:range.getLastCol();

               for(int sheetRow = firstRow; sheetRow <= lastRow; ++sheetRow) {
                  for(int sheetCol = firstCol; sheetCol <= lastCol; ++sheetCol) {
                     int position;
                     if(byRow) {
                        position = sheetRow - firstRow;
                     } else {
                        position = sheetCol - firstCol;
                     }

                     if(position == labelIndex) {
                        if(sheetRow <= 1073741823 && sheetCol <= '\u7fff') {
                           String label;
                           // With an extra data item, the label depends on whether a data item
                           // cell precedes the label. That check runs only for subtotal runs; for
                           // alternate runs hasDataItem stays false.
                           if(this.isBit4096()) {
                              PivotDataItem dataItem = table.getDataItems().getItem(this.getExtra());
                              boolean hasDataItem = false;
                              if(this.isMergedStart()) {
                                 for(int i = 0; i < labelIndex; ++i) {
                                    if(this.cellAt(i) instanceof PivotDataItem) {
                                       hasDataItem = true;
                                       break;
                                    }
                                 }
                              }

                              // A custom name on the label's data field takes precedence over the
                              // formatted text in both cases below.
                              if(hasDataItem) {
                                 if(this.getKind() == 1) {
                                    label = ((PivotValue)labelDatum).getDataField().getCustomName();
                                    if(label == null) {
                                       label = StringUtils.format(table.getSubtotalPattern(), labelDatum.getValue().toString());
                                    }
                                 } else {
                                    label = ((PivotValue)labelDatum).getDataField().getCustomName();
                                    if(label == null) {
                                       label = StringUtils.format(table.getDataSubtotalPattern(), labelDatum.getValue().toString(), table.getFunctionName(this.getKind() - 2));
                                    }
                                 }
                              } else if(this.getKind() == 1) {
                                 // Kind 1 uses the data item's name as the second pattern
                                 // argument.
                                 label = StringUtils.format(table.getDataSubtotalPattern(), labelDatum.getValue().toString(), dataItem.getName(true).toString());
                              } else {
                                 // Other kinds nest one pattern in another: the function pattern
                                 // for kind - 2 is filled with the field's caption, and that text
                                 // fills the data subtotal pattern.
                                 String functionLabel = StringUtils.format(table.getFunctionPattern((short)(this.kind - 2)), dataItem.getField().getCacheField().getCaption().toString());
                                 label = StringUtils.format(table.getDataSubtotalPattern(), labelDatum.getValue().toString(), functionLabel);
                              }
                           } else {
                              // Without an extra data item, kind 1 uses the custom name or the
                              // plain subtotal pattern. Any other kind names its function by kind
                              // - 2, so kind 5 uses function 3.
                              switch(this.getKind()) {
                              case 1:
                                 label = ((PivotValue)labelDatum).getDataField().getCustomName();
                                 if(label == null) {
                                    label = StringUtils.format(table.getSubtotalPattern(), labelDatum.getValue().toString());
                                 }
                                 break;
                              default:
                                 label = StringUtils.format(table.getFunctionSubtotalPattern(), labelDatum.getValue().toString(), table.getFunctionName(this.getKind() - 2));
                              }
                           }

                           // The buffer is filled before each setCell, so the drawing receives the
                           // current label.
                           this.textBuffer.setString(label);
                           CellFormat format = formats.getFormat(sheetRow, sheetCol);
                           drawing.setCell(sheetRow, sheetCol, this.textBuffer, format, false);
                        }
                     } else {
                        drawing.setCell(sheetRow, sheetCol, (Object)null, formats.getFormat(sheetRow, sheetCol), false);
                     }
                  }
               }
            }
         } else {
            // Only position 0 of the line gets the total label. Every cell here, cleared ones
            // included, is limited by the row and column check.
            int firstRow = range.getFirstRow() + (byRow?0:offset);
            int lastRow = byRow?range.getLastRow():firstRow;
            int firstCol = range.getFirstCol() + (byRow?offset:0);
            int lastCol = byRow?firstCol:range.getLastCol();

            for(int sheetRow = firstRow; sheetRow <= lastRow; ++sheetRow) {
               for(int sheetCol = firstCol; sheetCol <= lastCol; ++sheetCol) {
                  if(sheetRow <= 1073741823 && sheetCol <= '\u7fff') {
                     boolean atStart;
                     if(byRow) {
                        atStart = sheetRow - firstRow == 0;
                     } else {
                        atStart = sheetCol - firstCol == 0;
                     }

                     if(atStart) {
                        String label;
                        // A data total names its data item. Otherwise data lines (kind 0) get the
                        // grand total label and other kinds the total label.
                        if(this.isBit4096()) {
                           PivotDataItem dataItem = table.getDataItems().getItem(this.getExtra());
                           label = StringUtils.format(table.getDataTotalPattern(), dataItem.getName(true).toString());
                        } else if(this.isKindZero()) {
                           label = table.getGrandTotalLabel();
                        } else {
                           label = table.getTotalLabel();
                        }

                        this.textBuffer.setString(label);
                        CellFormat format = formats.getFormat(sheetRow, sheetCol);
                        drawing.setCell(sheetRow, sheetCol, this.textBuffer, format, false);
                     } else {
                        drawing.setCell(sheetRow, sheetCol, (Object)null, formats.getFormat(sheetRow, sheetCol), false);
                     }
                  }
               }
            }
         }
      }

   }

   /**
    * Size of the whole cell list, extra cells included, as opposed to the stored cell count.
    */
   protected int getExtraCellCount() {
      return this.cellList.size();
   }

   protected void addCell(PivotDatum cell) {
      this.cellList.add((Object)cell);
   }

   protected PivotDatum cellAt(int position) {
      return this.cellList.datumAt(position);
   }

   protected long getKey() {
      return this.key;
   }

   protected short getKind() {
      return this.kind;
   }

   protected boolean isPlain() {
      return this.isKindZero() && !this.isFlagL() && !this.isFlagF();
   }

   /**
    * Tests whether this run's first cellCount cells match a data item and a list of values,
    * comparing by identity. A null entry in values matches any cell at its position. Past the
    * values, only data item cells equal to item, or null cells, match.
    */
   protected boolean matchesCell(PivotDataItem item, PivotValue.PivotValueList values, boolean useCache) {
      int position;
      for(position = 0; position < this.cellCount; ++position) {
         PivotDatum datum = this.cellAt(position);
         if(position < values.size()) {
            if(datum instanceof PivotValue) {
               // A value cell must be the same object as the listed value unless that entry is
               // null.
               if(values.valueAt(position) != null && datum != values.valueAt(position)) {
                  break;
               }
            } else if(datum != item) {
               break;
            }
         } else if(datum instanceof PivotDataItem) {
            if(datum != item) {
               break;
            }
         } else if(!datum.isNull()) {
            break;
         }
      }

      // A subtotal run that matched every cell must also agree on the data item.
      if(position == this.cellCount && this.isMergedStart()) {
         // With useCache the answer comes from the cache record item at index extra.
         if(useCache) {
            return item.getOwner().getCacheRecord().itemAt(this.getExtra()) == item;
         }

         // Otherwise the first data item among the extra cells decides; when there is none, the
         // method falls through and returns true.
         for(int extraPosition = this.cellCount; extraPosition < this.getExtraCellCount(); ++extraPosition) {
            if(this.cellAt(extraPosition).isDataItem()) {
               return this.cellAt(extraPosition) == item;
            }
         }
      }

      // True only when the loop ran through every counted cell without a break.
      return position == this.cellCount;
   }

   public void setRowFlag(int value) {
      this.setRow(value);
   }

   public void setColumnFlag(int value) {
      this.setExtra(value);
   }

   /**
    * Reverses resolveIndex. -5 marks the run alternate, a cache-indexed cell defers the index to
    * updateCount through pendingIndex, and any other index fills the null cell at position.
    */
   public void applyIndex(int position, int index, PivotCell cell) {
      if(index == -5) {
         this.setFlagBit1024(true);
      } else if(cell.isCacheIndexed()) {
         this.pendingIndex = index;
      } else {
         this.replaceNullCell(position, cell.itemAt(index));
      }

   }

   /**
    * Throws AssertionError when the cell at position already holds a non-null datum, so each
    * position can be filled only once.
    */
   private void replaceNullCell(int position, PivotDatum datum) {
      if(!this.cellAt(position).isNull()) {
         throw new AssertionError("We should only replace null items");
      } else {
         this.cellList.set(position, datum);
      }
   }

   /**
    * Gives the index that applyIndex will accept for this position. Cache-indexed cells on
    * non-data lines give -1, and an alternate run turns -1 into -5 so that the alternate bit
    * survives the round trip.
    */
   public int resolveIndex(int position, PivotCell cell) {
      int index;
      if(cell.isCacheIndexed() && !this.isKindZero()) {
         index = -1;
      } else {
         if(this.cellAt(position) == null) {
            throw new AssertionError();
         }

         index = this.cellAt(position).getIndex();
      }

      if(index == -1 && this.isBit1024()) {
         index = -5;
      }

      return index;
   }

   void updateCount(PivotFieldArea area) {
      if(this.isBit2048() || this.isMergedStart() || this.isBit8192()) {
         // Total and blank runs count through row, plus one more when any cell exists: row 2 with
         // four cells gives 3, and row 2 with no cells gives 2.
         int count = this.getRow();
         if(this.getExtraCellCount() > 0) {
            count += 1;
         }

         this.setCellCount(count);
      } else if(this.isBit1024()) {
         this.setCellCount(this.getExtraCellCount());
      } else {
         int count = 0;
         PivotCache.PivotCacheRecord record = area.getPivot().getCacheRecord();
         int dataPosition;
         // The data position applies only when this area is the cache record's data area;
         // otherwise -1 matches no position.
         if(record.getDataArea() == area) {
            dataPosition = record.getDataArea().getPosition();
         } else {
            dataPosition = -1;
         }

         // Counts from row onward. It stops at a non-regular cell, with the count bounded by
         // MathUtil.limit against dataPosition + 1, or at a collapsed field, keeping that
         // position. Row 0 with three regular, open fields gives 3, and if field 1 is collapsed it
         // gives 2. A row at or past the list size gives 0.
         for(int position = this.getRow(); position < this.getExtraCellCount(); ++position) {
            count = position + 1;
            PivotDatum datum = this.cellAt(position);
            if(position != dataPosition) {
               if(!datum.isRegular()) {
                  count = MathUtil.limit(count, dataPosition + 1);
                  break;
               }

               boolean collapsed = ((FontInfo)area.fieldAt(position)).isCollapsed();
               if(collapsed) {
                  break;
               }
            } else if(this.pendingIndex >= 0) {
               this.cellList.set(dataPosition, record.itemAt(this.pendingIndex));
            }
         }

         this.setCellCount(count);
      }
   }

   public int getRowIndex() {
      return this.getRow();
   }

   /*
    * Line kinds: 0 a data line, 2 to 12 the total of a field by a function (kind = function + 2),
    * 13 a grand total, 14 a blank line.
    */

   private int legacyNewIndex;
   /**
    * -1 until setGroupIndex stores a position.
    */
   private int groupIndex = -1;
   private boolean hidden;
   private boolean added;
   private boolean excluded;
   private boolean built;
   private boolean collapsed;
   private boolean nested;
   private PivotFieldArea area;
   /**
    * Created on the first addChild, so it stays null for runs that have no children.
    */
   private java.util.ArrayList<CellRun> children;

   /**
    * The kind of the total line of a subtotal function, 0 for sum.
    */
   protected static short kindForFunction(int function) {
      // Function f gives kind f + 2, so function 3 gives kind 5; functions outside 0..10 throw.
      return legacyIndexAt(function);
   }

   protected boolean isDataLine() {
      return this.kind == 0;
   }

   protected boolean isGrandTotal() {
      return this.kind == 13;
   }

   protected boolean isBlankLine() {
      return this.kind == 14;
   }

   /**
    * A total line drawn across the cells past its own, as an alternate total is.
    */
   protected boolean isSpanning() {
      return this.isBit1024();
   }

   /**
    * The display kind of the line, as getStyle gives it.
    */
   protected short getType() {
      return this.getStyle();
   }

   /**
    * Lines other than blank lines take values from the cache.
    */
   protected boolean needsValues() {
      return !this.isBlankLine();
   }

   /**
    * The order the line was made in within its area.
    */
   protected int getLegacyNewIndex() {
      return this.legacyNewIndex;
   }

   protected void setLegacyNewIndex(int index) {
      this.legacyNewIndex = index;
   }

   /**
    * The position of the data field in a grouped area; -1 when the area is not grouped.
    */
   protected int getGroupIndex() {
      return this.groupIndex;
   }

   protected void setGroupIndex(int index) {
      this.groupIndex = index;
   }

   protected boolean isHidden() {
      return this.hidden;
   }

   protected void setHidden(boolean value) {
      this.hidden = value;
   }

   /**
    * True for a line added for values without data.
    */
   protected boolean isAdded() {
      return this.added;
   }

   protected void setAdded(boolean value) {
      this.added = value;
   }

   protected boolean isExcluded() {
      return this.excluded;
   }

   protected void setExcluded(boolean value) {
      this.excluded = value;
   }

   protected boolean isBuilt() {
      return this.built;
   }

   protected void markBuilt() {
      this.built = true;
   }

   protected boolean isCollapsed() {
      return this.collapsed;
   }

   protected void setCollapsed(boolean value) {
      this.collapsed = value;
   }

   protected boolean isNested() {
      return this.nested;
   }

   protected void setNested(boolean value) {
      this.nested = value;
   }

   /**
    * Adds a line that belongs under this one, such as a total of its items.
    */
   protected void addChild(CellRun child) {
      // The list is created lazily; hasChildren treats null and empty the same way.
      if(this.children == null) {
         this.children = new java.util.ArrayList<CellRun>();
      }

      this.children.add(child);
   }

   protected boolean hasChildren() {
      return this.children != null && !this.children.isEmpty();
   }

   /**
    * Binds the line to its area and counts its cells again.
    */
   protected void attachTo(PivotFieldArea area) {
      // Cells must already be added, because updateCount reads the cell list and the area's fields
      // straight away.
      this.area = area;
      this.updateCount(area);
   }

   protected PivotFieldArea getArea() {
      return this.area;
   }

   /**
    * The number of cells up to the last that shows something.
    */
   protected int getEffectiveCellCount() {
      int count = this.getCellCount();
      // Trims trailing positions that lie past the cell list or hold null or blank cells. With a
      // count of 4 and the last two cells blank, the result is 2. Grand totals start from 0.
      while(count > 0 && (count > this.cellList.size() || this.cellAt(count - 1) == null || this.cellAt(count - 1).isBlank())) {
         --count;
      }

      return count;
   }

   /**
    * The position of the first cell that shows something; the cell count when none does.
    */
   protected int getFirstCellIndex() {
      // When every cell up to the smaller of the cell count and the list size is null or blank,
      // the result is that smaller number.
      int count = Math.min(this.getCellCount(), this.cellList.size());
      int position = 0;
      while(position < count && (this.cellAt(position) == null || this.cellAt(position).isBlank())) {
         ++position;
      }

      return position;
   }

   public int getExtraIndex() {
      return this.getExtra();
   }
}
