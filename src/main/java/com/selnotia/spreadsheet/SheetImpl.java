package com.selnotia.spreadsheet;
import com.selnotia.Sheet;
import com.selnotia.util.Const;
import com.selnotia.util.Mutable;
import com.selnotia.util.Shared;
import com.selnotia.util.SharedConst;
import com.selnotia.style.FormatRuns;
import com.selnotia.drawing.DrawingStore;
import com.selnotia.formula.RecalcEngine;
import com.selnotia.formula.ArrayFormula;
import com.selnotia.util.TextRunBuilder;
import com.selnotia.util.CharBuffer;
import com.selnotia.util.CopyInfo;
import com.selnotia.opc.Relationships;
import com.selnotia.util.XlsException;
import com.selnotia.encryption.ByteUtil;
import com.selnotia.encryption.CryptoUtil;
import com.selnotia.encryption.KeyDerivation;
import com.selnotia.drawing.DrawingLayer;
import com.selnotia.enums.ExcelVersion;
import com.selnotia.util.CellGrid;
import com.selnotia.util.CellValue;
import com.selnotia.util.CopyState;
import java.lang.reflect.UndeclaredThrowableException;
import com.selnotia.enums.TableBuiltInStyles;
import com.selnotia.HyperLink;
import com.selnotia.common.CharSource;
import com.selnotia.common.Iterators;
import com.selnotia.spreadsheet.RangeList;
import com.selnotia.ss.link.LinkData;
import com.selnotia.ss.link.LinkRange;
import com.selnotia.util.EngineContext;
import com.selnotia.util.TextBuilder;
import java.io.IOException;
import java.util.Iterator;
import com.selnotia.ss.Workbook;
import com.selnotia.l.querytable.ConnectionInfo;
import com.selnotia.drawing.Shape;
import com.selnotia.drawing.DrawingOwner;
import com.selnotia.drawing.TextShape;

import com.selnotia.util.TextBuffer;
import com.selnotia.drawing.DrawingGroup;
import com.selnotia.io.TextOutput;
import com.selnotia.layout.TextLayout;
import com.selnotia.layout.TextMeasurer;
import com.selnotia.ss.cells.CellMoveTracker;
import com.selnotia.ss.view.SheetView;
import com.selnotia.util.FormatOptions;
import com.selnotia.util.NumberFormatCode;
import com.selnotia.util.SharedHolder;
import com.selnotia.util.SharedItem;
import com.selnotia.util.TypedList;
import java.util.HashMap;
import com.selnotia.AutoFilter;
import com.selnotia.RangeArea;
import com.selnotia.SheetVarType;
import com.selnotia.drawing.ShapeGroup;
import com.selnotia.drawing.ThreadedCommentThread;
import com.selnotia.props.PropertyMap;
import com.selnotia.rules.CellBucketMap;
import com.selnotia.l.querytable.SingleXmlCell;
import com.selnotia.rules.data.DataEntry;
import com.selnotia.rules.formatting.FormatConfig;
import com.selnotia.rules.formatting.FormatEntry;
import com.selnotia.l.slicer.SlicerStyle;
import com.selnotia.ss.pivot.PivotTable2;
import com.selnotia.style.FontFormat;
import com.selnotia.style.IndexedPalette;
import com.selnotia.style.RgbColor;
import com.selnotia.util.MutableArray;
import java.util.ArrayList;
import java.util.List;
import com.selnotia.ss.Row;

/**
 * <p/>
 * SheetImpl represents an Excel sheet.
 */
public class SheetImpl extends com.selnotia.util.SharedBase implements Sheet
{
   /**
    * Selection group that fires the sheet's change notifier when it refreshes a non-empty group.
    */
   private class ChangeNotifier extends com.selnotia.spreadsheet.Selection.SelectionGroup {

      /**
       * Runs the base refresh and then signals changeNotifier, the list that holds the sheet's
       * conditional formats, but only when the group held entries at the start.
       */
      @Override
      protected void refreshAll() {
         // The size is read before super.refreshAll runs, so the decision rests on the group as it
         // stood when the refresh began, whatever the refresh does to its entries.
         int count = size();
         super.refreshAll();
         if (count > 0) changeNotifier.notifyChanged();
      }
   }

   public String name;

   public Integer optionalIndex;

   public com.selnotia.l.querytable.ConnectionInfo annotationStore;

   private StateHolder stateHolder;

   private StateRecorder stateRecorder;

   public CellArea primaryArea;

   public com.selnotia.util.IndexTable indexTable;

   public com.selnotia.util.Counter counter;

   /**
    * Used for pixel conversions
    */
   public com.selnotia.style.DoubleRect pixelBounds;

   public com.selnotia.graphics.Extent extent;

   /**
    * Row blocks laid out for painting; getRowBlockCount treats null as zero blocks and getRowBlock
    * indexes it directly, so callers must stay below that count.
    */
   RowBlock[] rowBlocks;

   /**
    * Per-block cache that refreshRowBlock clears entry by entry, or drops together with
    * blockBuffer when a full refresh is asked for.
    */
   RowBlock[] blockCache;

   RowBlock[] blockBuffer;

   CellArea secondaryArea;

   boolean pending;

   int[] indices;

   int[] offsets;

   int indexCount;

   private Locator locator;

   /**
    * During sortRangeByKeys this holds the sort permutation: slot k names the row (or column)
    * whose cells move to position start + k. The finally block of the sort sets it back to null.
    */
   int[] rowHeights;

   private final CellArea tempArea = new CellArea();

   private final CellArea scratchArea = new CellArea();

   private StateCache stateCache;

   private int lastIndex;

   int rowCount;

   int colCount;

   /**
    * The workbook this sheet is part of.
    */
   public final Workbook workbook;

   /**
    * The sheet list this sheet stands in: its views per window and the cell format tables that
    * the formatters of com.selnotia.ss work on. ViewList.addSheet sets it.
    */
   public com.selnotia.ss.ViewList sheetList;

   SheetOptions options = new SheetOptions();

   /**
    * setSizingInfo stores its xpi argument here; convertUnits divides it by 1440 as one side of
    * its unit ratio.
    */
   int firstRowIndex;

   /**
    * setSizingInfo stores its ypi argument here.
    */
   int activeRow;

   /**
    * Character width used by convertUnits until setSizingInfo or resetCharWidth replaces it.
    */
   int charWidth = 7;

   /**
    * The SheetModel returned by getOwner; it is the drawing owner that checks and places the
    * sheet's shapes.
    */
   private final SheetModel layoutCache;

   /**
    * Position of the sheet in its workbook. A negative value makes refreshRangeFull,
    * updateLayoutFull and setRowTitle skip their workbook notifications; ArrayCopier resets it to
    * the slot index after a copy.
    */
   public int sheetIndex;

   /**
    * setLotusEvaluation writes this flag; getCellEditText clears it for the length of one read and
    * then restores it.
    */
   public boolean autoRecalc;

   int dataCount;

   /**
    * While a sort runs, true means sort by rows: compareCells then reads key columns across the
    * two compared rows instead of key rows across two columns.
    */
   boolean dirty;

   /**
    * invalidateColumn raises this to the largest column it was given; copyState carries it over in
    * a full copy.
    */
   private int extraFlags;

   short activeCellCol;

   String codeName;

   String description;

   /**
    * Column runs of the sheet; the second argument equals the last column index, 16383, as the row
    * index is built with the last row index.
    */
   public RowIndex colInfo = new RowIndex(true, 0x3FFF, 2158);

   public PaneInfo.State paneState;

   private final Locator.Cache locatorCache = new Locator.Cache();

   /**
    * Highest slot number handed to a drawing object: register assigns ++changeSeq to each new
    * ShapeObject and attach raises it when a shape arrives with a higher slot.
    */
   int changeSeq;

   /**
    * Holds the conditional formats as MergeList entries: addConditionalFormat adds to it,
    * countRows reports its size and findListener reads by index. Copy, clear and the
    * ChangeNotifier group call notifyChanged on it.
    */
   public final MergeList.Notifier changeNotifier = new MergeList.Notifier();

   /**
    * Bound to drawingHolder by both constructors; getDrawingContainer reads it and SheetModel only
    * accepts shapes whose layer is its current value.
    */
   private final com.selnotia.util.SharedHolder cachedA;

   /**
    * Bound to chartHolder by both constructors; formatGroup and setFormatGroup work through it.
    */
   private final com.selnotia.util.SharedHolder cachedB;

   /**
    * The sheet's hyperlinks as LinkData entries, in the order they were added.
    */
   private final com.selnotia.util.MutableArray annotationList = new com.selnotia.util.MutableArray(LinkData.class);

   /**
    * The sheet's pivot tables, as PivotTable2 entries kept by addPivotRange and removePivotRange.
    */
   private final com.selnotia.util.MutableArray comments = new com.selnotia.util.MutableArray(PivotTable2.class);

   /**
    * The PrintInfo returned by getPrintInfo; page breaks are inserted into it and clearSheet and
    * resetLayout empty it.
    */
   PrintInfo calcState = new PrintInfo();

   /**
    * Made on the first get() as a RowGroup over this sheet; getFormatInfo returns it and the
    * autofilter accessors read it, while hasPendingChanges only asks whether it exists, so testing
    * never creates one.
    */
   private final com.selnotia.util.SharedHolder cacheRef = new com.selnotia.util.SharedHolder() {
      @Override
      protected SharedItem create() {
         return new com.selnotia.ss.filter.RowGroup(SheetImpl.this);
      }
   };

   /**
    * Used to locate the correct entry for the current view.
    */
   private final EntryList cellIndex2;

   SheetLayout layout;

   /**
    * Shapes indexed by the slot number register gave their ShapeObject; detach nulls the slot, so
    * getFirstShape and createShapeAt skip null and deleted entries.
    */
   public final com.selnotia.util.MutableArray cellList = new com.selnotia.util.MutableArray(com.selnotia.drawing.Shape.class);

   /**
    * Spatial index of the sheet's range objects (Selection entries: merged areas, comments, tables
    * and the like); every bulk operation queries it with createRange and must close the region it
    * gets.
    */
   public final RangeBuilder cellIndex = new RangeBuilder();

   /**
    * Spatial index of SheetEditor entries; hasValidationRules tests its size, applyValidationRules
    * offers values to them and checkLocked calls their formatting, clear and merge hooks.
    */
   public final RangeBuilder colSpanIndex = new RangeBuilder();

   boolean modified;

   public final CellBlock.Pool blockPool = new CellBlock.Pool();

   public String extraText;

   public byte[] extraData;

   public int firstPageNumber;

   public byte[] extraData2;

   /**
    * Opaque bytes kept for getRawBytes and setExtraBytes; the sheet does not read them.
    */
   private byte[] extraBytes;

   /**
    * One entry per workbook view; entry 0 belongs to the default view.
    */
   private final class EntryList extends com.selnotia.util.AbstractValue
   {
      /**
       * Indexed by workbook view index; addEntry stores at the view's own index, so slots of views
       * without an entry read as null through getOrNull.
       */
      private final com.selnotia.util.MutableArray entryMap = new com.selnotia.util.MutableArray(SheetViewInfo.class);

      private SheetImpl owner() {
         return SheetImpl.this;
      }

      @Override
      public Mutable newInstance(com.selnotia.util.CopyInfo copy) {
         // The new list is created as an inner object of the copy of this sheet, so owner() in the
         // new list returns the copied sheet, not this one.
         return ((SheetImpl) SheetImpl.this.getCopy(copy)).new EntryList();
      }

      @Override
      public void copy(Const replace, com.selnotia.util.CopyInfo copy) {
         // Entry 0, the default view, is copied in place from the source's entry 0 whatever
         // workbook the source belongs to.
         EntryList sl = (EntryList) replace;

         getEntry2(0).copy(sl.getEntry2(0), copy);

         // Same workbook: view indexes match, so entries from 1 on are cloned one for one and
         // slots beyond the source's count are cleared. Example: source with 3 entries into a list
         // of 5 clones slots 1 and 2 and nulls slots 3 and 4.
         if (sl.owner().workbook == workbook) {
            for (int i = 1; i < sl.entryCount(); i++) {
               SheetViewInfo existing = sl.getEntry2(i);
               entryMap.setElement(i, (existing != null) ? existing.clone(copy) : null);
            }

            for (int i = sl.entryCount(); i < entryCount(); i++) {
               entryMap.putElement(i, null);
            }
         }
         else {
            // the source belongs to another workbook: rebuild one entry per view
            for (int i = 1; i < workbook.getBookViewCount(); i++) {
               // A slot is left null where this workbook has no view; otherwise addCellEntry
               // builds an entry that inherits from the default view's entry.
               WorkbookViewInfo bv = workbook.getView(i);
               if (bv == null) {
                  entryMap.setElement(i, null);
               }
               else {
                  SheetImpl.this.addCellEntry(bv);
               }
            }
         }
      }

      SheetViewInfo addEntry(SheetViewInfo en) {
         // The slot is taken from the entry's own view, so adding a second entry for one view
         // replaces the first.
         entryMap.setElement(en.getWorkbookView().getViewIndex(), en);
         return en;
      }

      SheetViewInfo getEntry2(int index) {
         return (SheetViewInfo) entryMap.getOrNull(index);
      }

      SheetViewInfo firstEntry() {
         return getEntry2(0);
      }

      int entryCount() {
         return entryMap.size();
      }

      EntryList() {
         // Every list starts with an entry for the default view, so getAnnotationList has an entry
         // from construction on.
         addEntry(new SheetViewInfo(SheetImpl.this, SheetImpl.this.workbook.getDefaultView()));
      }
   }

   public static class ObserverList extends com.selnotia.util.MutableArray {
      /**
       * Typed alias of the backing array, kept in step by setArray so getSheetAt and remapIndexes
       * need no casts.
       */
      private SheetImpl[] sheets;

      public static class ArrayCopier extends Shared.SharedStrategy
      {
         @Override
         public void copyElements(Object[] srcArr, Object[] dstArr, int count, com.selnotia.util.ObjectArray mutBindings, int shift, com.selnotia.util.CopyInfo copy) {
            SheetImpl[] sArr = (SheetImpl[]) srcArr;
            SheetImpl[] dArr = (SheetImpl[]) dstArr;

            // Every slot holds its sheet before any is filled, so that the formulas of one sheet
            // find the sheets they name.
            boolean[] fill = new boolean[count];
            for (int i = 0; i < count; i++) {
               SheetImpl source = sArr[i];
               if (source == null) {
                  dArr[i] = null;
               } else {
                  SheetImpl target = dArr[i];
                  // A source already copied in this pass has its copy put in the slot. A target
                  // of the same class is rebound and refilled. Anything else is replaced by a new
                  // instance.
                  if (source.isCopied(copy)) {
                     target = dArr[i] = (SheetImpl) source.getCopy(copy);
                  } else {
                     if (target == null || target.getClass() != source.getClass()) {
                        target = dArr[i] = (SheetImpl) source.newInstance(copy);
                     }
                     source.registerCopy(target, copy);
                     fill[i] = true;
                  }
               }
            }
            // Second pass: only slots marked in the first pass have their state copied, and every
            // non-null slot gets sheetIndex set to its position, so a copied sheet takes its index
            // from where it sits, not from its source.
            for (int i = 0; i < count; i++) {
               if (fill[i]) {
                  dArr[i].copyState(sArr[i], copy);
               }
               if (dArr[i] != null) {
                  dArr[i].sheetIndex = i;
               }
            }
         }
      }

      @Override
      public Mutable newInstance(com.selnotia.util.CopyInfo copy) {
         ObserverList ol = new ObserverList();
         return ol;
      }

      /**
       * Reorders the sheets; the low 31 bits of each entry give the new position.
       */
      public void remapIndexes(int[] ret) {
         // Entry i of ret gives the new position of the sheet now at i, its top bit ignored.
         // Example: ret {2, 0, 1} moves sheet 0 to 2, sheet 1 to 0 and sheet 2 to 1. ret needs one
         // entry per sheet; positions no entry names end up null.
         SheetImpl[] dArr = new SheetImpl[sheets.length];
         for (int i = 0; i < ret.length; i++) {
            dArr[ret[i] & 0x7fffffff] = sheets[i];
         }

         System.arraycopy(dArr, 0, sheets, 0, sheets.length);
      }

      @Override
      protected void setArray(Object[] arr) {
         super.setArray(arr);
         // Keeps the typed alias pointing at whatever array the base class now uses.
         sheets = (SheetImpl[]) arr;
      }

      public SheetImpl getSheetAt(int index) {
         return sheets[index];
      }

      public ObserverList() {
         // ArrayCopier is installed as the element strategy, so copies of the list copy sheets
         // with the two-pass rule above.
         super(SheetImpl.class, new ArrayCopier());
      }
   }

   public class SheetCopier extends com.selnotia.util.MutableBase {
      public final SheetImpl getSheet() {
         return SheetImpl.this;
      }

      @Override
      public Mutable newCopy(com.selnotia.util.CopyInfo copy) {
         // The copy of the sheet is made first and the new SheetCopier is created as its inner
         // object, so getSheet on the result returns the new sheet.
         return ((SheetImpl) getSheet().newInstance(copy)).new SheetCopier(this, copy);
      }

      @Override
      public void copyFrom(Const orig, com.selnotia.util.CopyInfo copy) {
         // create a copy context for the two sheets
         CopyContext parent = (CopyContext) copy;
         SheetCopier source = (SheetCopier) orig;
         // A fresh context pairs just the two sheets; only the linked flag of the enclosing copy
         // is carried into it.
         CopyContext copied = new CopyContext(getSheet(), source.getSheet());
         if (parent.isLinked()) {
            copied.setLinked();
         }

         getSheet().copy(((SheetCopier) orig).getSheet(), copied);
      }

      @Override
      public int compare(Const c) {
         if (c != this) return 1;
         return 0;
      }

      protected SheetCopier(SheetCopier orig, com.selnotia.util.CopyInfo copy) {
         super(orig, copy);
      }
   }

   /**
    * Entry of a workbook's table of sheets held outside its sheet list; a sweep over the shared
    * tables marks it used or unused as the indexed entries are.
    */
   public class SheetCopierHolder extends com.selnotia.util.IndexSlot {
      public final SheetImpl getSheet() {
         return SheetImpl.this;
      }

      public boolean isUsed() {
         // Reads the flag that the shared-table sweep sets on this slot.
         return isUsedIndexFlag();
      }
   }

   private class SheetModel extends com.selnotia.util.AbstractValue implements com.selnotia.drawing.DrawingOwner {
      SheetImpl getSheet() {
         return SheetImpl.this;
      }

      @Override
      public boolean isCopied(com.selnotia.util.CopyInfo copy) {
         // The model counts as copied exactly when its sheet does, so both are copied together.
         return SheetImpl.this.isCopied(copy);
      }

      @Override
      public SharedConst copyShared(com.selnotia.util.CopyInfo copy) {
         // When the sheet was already copied in this pass, the copy's own model is returned;
         // otherwise the model is cloned, which brings its sheet along.
         return SheetImpl.this.isCopied(copy) ?
            ((SheetImpl) SheetImpl.this.getCopy(copy)).getOwner() : (SheetModel) clone(copy);
      }

      @Override
      public void copyFrom(SharedConst c, com.selnotia.util.CopyInfo copy) {
         SheetImpl.this.copyFrom(((SheetModel) c).getSheet(), copy);
      }

      @Override
      public Mutable newInstance(com.selnotia.util.CopyInfo copy) {
         // Creates the new sheet with a context that carries this sheet's current drawing layer,
         // then hands back that sheet's model.
         return (SheetModel) ((SheetImpl) SheetImpl.this.newInstance(CopyContext.withLayer(copy, (SheetShapeLayer) cachedA.get()))).getOwner();
      }

      @Override
      public void copy(Const replace, com.selnotia.util.CopyInfo copy) {
         // After the base copy, the two shape indexes and the shape slot list are copied from the
         // source, and changeSeq with them, so new shapes get slot numbers past those copied.
         super.copy(replace, copy);

         // copy data holding variables
         SheetImpl sl = ((SheetModel) replace).getSheet();
         cellIndex.copyEntries(sl.cellIndex, copy);
         colSpanIndex.copyEntries(sl.colSpanIndex, copy);
         cellList.copyFrom(sl.cellList, copy);
         changeSeq = sl.changeSeq;
      }

      @Override
      public void checkEditable() throws com.selnotia.util.XlsException {
         // Bit 1 is the one SheetFlags.setObjects controls; without it a protected sheet refuses
         // edits of its shapes.
         if (!isAllowed(1)) {
            throw new com.selnotia.util.XlsException("SheetIsProtected");
         }
      }

      @Override
      public void checkAction(com.selnotia.drawing.Shape shape, short onActivate) throws com.selnotia.util.XlsException {
         // Only two activation codes can pass: 0 for a shape object and 5 for a shape with text.
         // Any other code is always refused.
         boolean legal = false;
         switch (onActivate) {
            // A hidden shape object is refused; a shown one passes when objects may be edited or
            // the object is not marked visible.
            case 0: {
               ShapeObject obj = shape.object;
               if (!obj.hidden) {
                  legal = isAllowed(1) || !obj.visible;
               }
               break;
            }
            // Passes when objects may be edited or the shape's text is not auto-sized; a shape
            // without text is refused.
            case 5:
               if (shape.hasText()) {
                  ShapeText txt = shape.text;
                  legal = isAllowed(1) || !txt.autoSized;
               }
               break;
            default:
               break;
         }

         if (!legal) {
            throw new com.selnotia.util.XlsException("SheetIsProtected");
         }
      }

      @Override
      public void checkMove(com.selnotia.drawing.Shape shape) throws com.selnotia.util.XlsException {
      }

      @Override
      public com.selnotia.drawing.ShapeLayer createLayer(com.selnotia.drawing.DrawingOwner owner, int id, com.selnotia.util.Marker pos) {
         return new SheetShapeLayer(this, owner, id, pos);
      }

      @Override
      public com.selnotia.drawing.ShapeAnchor toAnchor(com.selnotia.drawing.ShapeAnchor anchor, com.selnotia.drawing.AnchorData base) {
         // A given anchor is reloaded in place from base; only a null anchor makes a new
         // ControlAnchor.
         if (anchor == null)
            return new ControlAnchor((CellAnchorData) base, SheetImpl.this);
         ((ControlAnchor) anchor).loadFrom((CellAnchorData) base, SheetImpl.this);
         return anchor;
      }

      @Override
      public com.selnotia.drawing.AnchorData toAnchorData(com.selnotia.drawing.ShapeAnchor anchor) {
         return new CellAnchorData((ControlAnchor) anchor, SheetImpl.this);
      }

      @Override
      public void getBounds(com.selnotia.drawing.ShapeAnchor anchor, com.selnotia.style.DoubleRect rect) {
         ControlAnchor oa = (ControlAnchor) anchor;
         // Each edge is the offset of the anchor's cell plus its offset within that cell, as
         // rowInfo and colInfo compute it.
         rect.top = rowInfo.offset(oa.getFirstRow(), oa.firstRowOffset);
         rect.bottom = rowInfo.offset(oa.getLastRow(), oa.lastRowOffset);
         rect.left = colInfo.offset(oa.getFirstColumn(), oa.firstColumnOffset);
         rect.right = colInfo.offset(oa.getLastColumn(), oa.lastColumnOffset);
      }

      @Override
      public void getScaledBounds(com.selnotia.drawing.ShapeAnchor anchor, com.selnotia.style.DoubleRect rect) {
         ControlAnchor oa = (ControlAnchor) anchor;
         // Scaled offsets are multiplied by 635, the factor setAnchorFromTwips divides by, so
         // getScaledBounds and setScaledBounds agree up to rounding.
         rect.top = rowInfo.scaledOffset(oa.getFirstRow(), oa.firstRowOffset) * 635L;
         rect.bottom = rowInfo.scaledOffset(oa.getLastRow(), oa.lastRowOffset) * 635L;
         rect.left = colInfo.scaledOffset(oa.getFirstColumn(), oa.firstColumnOffset) * 635L;
         rect.right = colInfo.scaledOffset(oa.getLastColumn(), oa.lastColumnOffset) * 635L;
      }

      @Override
      public void getSize(com.selnotia.drawing.ShapeAnchor anchor, com.selnotia.geom.Size size) {
         // pixelBounds serves as scratch here; whatever it held is overwritten.
         getBounds(anchor, pixelBounds);
         size.width = pixelBounds.getWidth();
         size.height = pixelBounds.getHeight();
      }

      @Override
      public void getScaledSize(com.selnotia.drawing.ShapeAnchor anchor, com.selnotia.geom.Size size) {
         getScaledBounds(anchor, pixelBounds);
         size.width = pixelBounds.getWidth();
         size.height = pixelBounds.getHeight();
      }

      @Override
      public void setBounds(com.selnotia.drawing.ShapeAnchor anchor, com.selnotia.style.DoubleRect rect) {
         ControlAnchor oa = (ControlAnchor) anchor;
         // The double bounds are truncated to long before setAnchor maps each corner back to a
         // cell and an offset.
         SheetImpl.this.setAnchor(
            oa,
            (long) rect.left,
            (long) rect.top,
            (long) rect.right,
            (long) rect.bottom
         );
      }

      @Override
      public void setScaledBounds(com.selnotia.drawing.ShapeAnchor anchor, com.selnotia.style.DoubleRect rect) {
         ControlAnchor oa = (ControlAnchor) anchor;
         SheetImpl.this.setAnchorFromTwips(
            oa,
            (long) rect.left,
            (long) rect.top,
            (long) rect.right,
            (long) rect.bottom
         );
      }

      @Override
      public void measureAnchor(com.selnotia.drawing.ShapeAnchor anchor, com.selnotia.style.DoubleRect sizes) {
         ControlAnchor oa = (ControlAnchor) anchor;
         // Each size is the difference between the start of the next column or row and the start
         // of this one. Example: if column 3 starts at 150 and column 4 at 214, leftWidth is 64.
         sizes.leftWidth = colInfo.offset(oa.getFirstColumn() + 1, (short) 0) - colInfo.offset(oa.getFirstColumn(), (short) 0);
         sizes.rightWidth = colInfo.offset(oa.getLastColumn() + 1, (short) 0) - colInfo.offset(oa.getLastColumn(), (short) 0);
         sizes.topHeight = rowInfo.offset(oa.getFirstRow() + 1, (short) 0) - rowInfo.offset(oa.getFirstRow(), (short) 0);
         sizes.bottomHeight = rowInfo.offset(oa.getLastRow() + 1, (short) 0) - rowInfo.offset(oa.getLastRow(), (short) 0);
      }

      @Override
      public void resize(com.selnotia.drawing.ShapeAnchor anchor, long dx, long dy) {
         // dx and dy are the new width and height, not deltas: the top-left stays and right and
         // bottom become left + dx and top + dy.
         getBounds(anchor, pixelBounds);
         pixelBounds.right = (pixelBounds.left + dx);
         pixelBounds.bottom = (pixelBounds.top + dy);
         setBounds(anchor, pixelBounds);
      }

      @Override
      public void resizeScaled(com.selnotia.drawing.ShapeAnchor anchor, long dx, long dy) {
         getScaledBounds(anchor, pixelBounds);
         pixelBounds.right = (pixelBounds.left + dx);
         pixelBounds.bottom = (pixelBounds.top + dy);
         setScaledBounds(anchor, pixelBounds);
      }

      @Override
      public void register(com.selnotia.drawing.Shape obj) {
         // The adapter is made on first registration; every registration, repeated ones included,
         // takes the next slot number.
         ShapeObject adapter = obj.object;
         if (adapter == null) {
            adapter = new ShapeObject(obj);
            obj.object = adapter;
         }
         // Example: with changeSeq at 4 the shape gets slot 5 and changeSeq becomes 5.
         adapter.sheetIndex = ++changeSeq;
      }

      @Override
      public void attach(com.selnotia.drawing.Shape obj) {
         // Shapes of any other layer are ignored, so only the sheet's own drawing fills cellList
         // and cellIndex.
         if (obj.layer != cachedA.get())
            return;
         ShapeObject adapter = obj.object;
         // cellList grows to fit the slot before it is written.
         cellList.ensureCapacity(adapter.sheetIndex + 1);
         cellList.putElement(adapter.sheetIndex, obj);
         // Keeps changeSeq at or above every occupied slot, so register never hands out a slot a
         // copied shape already holds: a shape arriving with slot 9 while changeSeq is 4 raises it
         // to 9.
         if (adapter.sheetIndex > changeSeq)
            changeSeq = adapter.sheetIndex;
         if (obj.isIndexed()) {
            cellIndex.add((com.selnotia.style.GridIndex.Entry) adapter.getAdapter());
         }
      }

      @Override
      public void detach(com.selnotia.drawing.Shape obj) {
         // The slot is cleared but the ShapeObject keeps its number, so attaching the shape again
         // puts it back in the same slot.
         if (obj.layer != cachedA.get())
            return;
         ShapeObject adapter = obj.object;
         cellList.putElement(adapter.sheetIndex, null);
         if (obj.isIndexed()) {
            cellIndex.remove(adapter.getAdapter());
         }
      }

      @Override
      public void unindex(com.selnotia.drawing.Shape obj) {
         // unindex and reindex take a shape out of cellIndex and put it back; both touch only
         // indexed shapes of the sheet's own layer that have an adapter.
         if (obj.isIndexed() && obj.layer == cachedA.get()) {
            ShapeObject adapter = obj.object;
            if (adapter != null)
               cellIndex.remove(adapter.getAdapter());
         }
      }

      @Override
      public void reindex(com.selnotia.drawing.Shape obj) {
         if (obj.isIndexed() && obj.layer == cachedA.get()) {
            ShapeObject adapter = obj.object;
            if (adapter != null)
               cellIndex.add((com.selnotia.style.GridIndex.Entry) adapter.getAdapter());
         }
      }

      @Override
      public void layoutChanged() {
         refreshLayout();
      }

      @Override
      public ShapeText createText() {
         // create a new text shape with resolved format
         ShapeText txt = new ShapeText();
         // The new text shape takes its format from the workbook before it is returned.
         txt.resolveFormat(workbook);
         return txt;
      }

      @Override
      public com.selnotia.drawing.Flagged createHandler(com.selnotia.drawing.DrawingOwner owner) {
         // Each call makes a new handler bound to this sheet and the given owner.
         return new ShapeFormatHandler(SheetImpl.this, owner);
      }
   }

   /**
    * Adds the target to the selection unless the selection already covers it.
    */
   public static class CellSetter {

      protected boolean applyEdit(com.selnotia.spreadsheet.Selection range, com.selnotia.spreadsheet.Selection.Target wrap) throws com.selnotia.util.XlsException {
         // onLeave is called only when the whole rectangle is not already covered, and the
         // method always reports success.
         if (!range.contains(wrap.getRow(), wrap.getCol(), wrap.getWidth(), wrap.getHeight())) {
            range.onLeave(wrap);
         }
         return true;
      }
   }

    private CopyPasteOp colStore;
    public CellRange2 selection = new CellRange2();
    public Relationships colRefs;

    /**
     * The relationships of the sheet part that are kept as read (printer settings, OLE objects and
     * other parts), created on first use.
     */
    public Relationships getColRefs() {
        // Created on first call, so the field stays null for sheets whose relationships are never
        // asked for.
        if (colRefs == null) {
            colRefs = new Relationships();
        }
        return colRefs;
    }
    /**
     * Reused buffer for formula text in setArrayFormula and setFormula; initCaches creates it with
     * the workbook's engine context.
     */
    public CharBuffer formatStore;
    /**
     * With cachedColumns and rowStyles, a three-slot cache for getTmpFormat: cellFormats holds the
     * merged style, rowStyles and cachedColumns the pair of styles it was merged from.
     */
    CellData[] cellFormats;
    CellData[] cachedColumns;
    boolean dirty2;
    /**
     * One-element out parameter for compileBuffer in setCellParsed: set to -1 before each parse,
     * it then holds the number format index the parser found, if any.
     */
    short[] colFlags = new short[1];
    /**
     * Destination of the copy in progress; resolveCellBlock clips moved array blocks to it.
     */
    private final CellRange2 anchorRange = new CellRange2();
    /**
     * Source of the copy in progress; resolveCellBlock clips a shared block to it before placing
     * its copy.
     */
    private final CellRange2 bufferRange = new CellRange2();
    int lastRowIndex;
    CellWalker walker;
    int firstColumnIdx;
    int lastColumnIdx;
    String caption;

    public static class LeaveHandler {
        protected boolean handle(Selection selection, Selection.Target target) throws XlsException {
            // Same rule as CellSetter.applyEdit: onLeave only for a target the selection does not
            // cover, and the method always reports success.
            if (!selection.contains(target.getRow(), target.getCol(), target.getWidth(), target.getHeight())) {
                selection.onLeave(target);
            }
            return true;
        }
    }

    public DrawingStore drawingStore;
    public String sheetName;

    private class CopyPasteOp {

        Sheet srcSheet;
        Sheet dstSheet;
        private final Selection.SelectionGroup group;
        short flags;
        boolean fillFlag;
        short mode;
        boolean linked;
        private final boolean keepFormats;
        private final boolean useStyles;
        CellRange2 srcRange;
        CellRange2 destRange;
        Selection.Target target;
        Selection srcList;
        Selection dstList;
        Selection bothList;

        /**
         * Each list is released and dropped, so a retried collection pass starts from empty lists.
         */
        private void releaseEntries() {
            if (dstList != null) {
                dstList.release();
                dstList = null;
            }
            if (srcList != null) {
                srcList.release();
                srcList = null;
            }
            if (bothList != null) {
                bothList.release();
                bothList = null;
            }
        }

        private void processEntry(Selection la) throws XlsException {
            // The object is told the operation passes over it; those reporting isPrintable are
            // queued in the group whose refresh covers them.
            la.onLeave(target);
            if (la.isPrintable()) {
                group.add(la);
            }
        }

        private void checkOverlap() throws XlsException {
            // Only a paste onto overlapping cells of the same sheet is checked.
            if (srcSheet == SheetImpl.this && srcRange.overlaps(destRange)) {
                // Allowed when both ranges have the same size, or when the destination's offset
                // from the source is a whole number of source spans in both directions. Example:
                // source rows 0-1, cols 0-1 pasted to rows 1-4, cols 1-4 has offset 1, not a
                // multiple of 2, and sizes differ, so CopyPasteOverlap.
                if (srcRange.colSpan() == destRange.colSpan() &&
                        srcRange.rowSpan() == destRange.rowSpan() ||
                        (destRange.top() - srcRange.top()) % srcRange.rowSpan() == 0 &&
                                (destRange.left() - srcRange.left()) % srcRange.colSpan() == 0) {
                    // Even an allowed overlap is refused when any cell of the source belongs to an
                    // array formula.
                    if (containsPartialArray(srcRange.top(), srcRange.left(),
                            srcRange.bottom(), srcRange.right())) {
                        throw new XlsException("PartialArrayFormula");
                    }
                } else {
                    throw new XlsException("CopyPasteOverlap");
                }
            }
        }

        private void applyCopy() throws XlsException {
            SheetImpl source = (SheetImpl) srcSheet;
            SheetImpl target = (SheetImpl) dstSheet;
            boolean forPaste = false;

            // Mode bit 0x01 copies formulas, 0x02 values and 0x04 styles; copying formulas turns
            // on the value bit too, and the op's own mode keeps that change.
            boolean copyFormulas = (mode & (short) 0x01) != 0;
            if (copyFormulas) {
                mode |= (short) 0x02;
            }
            boolean keepValues = (mode & (short) 0x02) != 0;
            boolean copyStyles = (mode & (short) 0x04) != 0;
            CopyContext ctx = new CopyContext(SheetImpl.this, source);
            // One calc id is stamped on every cell this copy writes.
            int modSeq = workbook.calcTracker.nextCalcId();
            // When formulas are copied and the context needs a flush, the source workbook's engine
            // is made ready before any cell is read.
            if (copyFormulas && ctx.needsFlush()) {
                source.workbook.calcEngine().ensureReady();
            }
            // A one-cell destination with the fill flag grows to the source's size, clamped to the
            // last row 0xfffff and last column 0x3fff. Example: a 3x2 source pasted at (10, 5)
            // fills rows 10-12 and columns 5-6.
            if (destRange.rowSpan() == 1 && destRange.colSpan() == 1 && fillFlag) {
                int bb = destRange.top() + srcRange.rowSpan() - 1;
                if (bb > 0xfffff) {
                    bb = 0xfffff;
                }
                destRange.setBottom(bb);
                bb = destRange.left() + srcRange.colSpan() - 1;
                if (bb > 0x3fff) {
                    bb = 0x3fff;
                }
                destRange.setRight(bb);
            }
            // Spans are read after the fill expansion above, and before any later change to the
            // ranges.
            int destRowSpan = destRange.rowSpan();
            int destColSpan = destRange.colSpan();
            int srcRowSpan = srcRange.rowSpan();
            int srcColSpan = srcRange.colSpan();
            // The ranges are copied into the sheet fields resolveCellBlock reads while cells move.
            bufferRange.assign(srcRange);
            anchorRange.assign(destRange);
            // The destination is tiled by source-sized steps: each tile origin gets its own copy
            // of the source-only range objects. Example: a 2-row source pasted over rows 0-5 tiles
            // at rows 0, 2 and 4.
            int row = destRange.top();
            while (row <= destRange.bottom()) {
                int col = destRange.left();
                while (col <= destRange.right()) {
                    ctx.beginRow();
                    for (Selection sel = srcList; sel != null; sel = sel.duplicate()) {
                        // The offset is taken from the tile's origin, so each copy lands in its
                        // tile.
                        int dy = row - srcRange.top();
                        int dx = col - srcRange.left();
                        sel.withBoundsAt(ctx, dy, dx).attachSheet(SheetImpl.this, false);
                    }
                    ctx.endRow();
                    col += srcRange.colSpan();
                }
                row += srcRange.rowSpan();
            }
            // Objects inside both ranges move once, by the offset between the two top-left
            // corners, and leave the source sheet.
            for (Selection sel = bothList; sel != null; sel = sel.duplicate()) {
                int dy = destRange.top() - srcRange.top();
                int dx = destRange.left() - srcRange.left();
                sel.withBoundsAt(ctx, dy, dx).attachSheet(SheetImpl.this, false);
                sel.detachSheet(source, false);
            }
            // Objects lying wholly inside the destination that took the paste are removed from the
            // sheet.
            for (Selection sel = dstList; sel != null; sel = sel.duplicate()) {
                sel.detachSheet(SheetImpl.this, false);
            }
            // The used range kept in selection is recomputed before the cells themselves are
            // written.
            computeUsedRange(selection, false);
            changeNotifier.notifyChanged();
            refreshRange(destRange.top(), destRange.bottom(), false, true);
            int destRows = destRowSpan;
            // When the row counts match, rows past the last stored row of both sheets need no
            // walk. Example: source rows 0-9 with last stored row 4, destination rows 20-29 with
            // last stored row 15: excess is min(5, 14) = 5, so only rows 20-24 are walked.
            if (destRows == srcRowSpan) {
                int rowExcess = Math.min(srcRange.bottom() - source.getLastRowIndex(),
                        destRange.bottom() - getLastRowIndex());
                if (rowExcess > destRows) {
                    destRows = 0;
                } else if (rowExcess > 0) {
                    destRows -= rowExcess;
                }
            }
            if (destRows > 0) {
                ensureRowWithFlagCapacity(destRange.top() + destRows - 1, true);
            }
            RecalcEngine engine = workbook.calcEngine();
            // Step used when rows or columns are walked from last to first.
            int dr = -1;
            boolean colsDesc = false;
            // On the same sheet, when the ranges overlap and the destination starts at or above the
            // source bottom and ends at or below it, rows are walked from last to first so that source rows are read
            // before they are overwritten. For example, source 0..4 pasted to 2..6: going forward
            // would write row 2 before row 4 reads it.
            boolean rowsDesc = srcSheet == SheetImpl.this && srcRange.overlaps(destRange) && destRange.top() <= srcRange.bottom() && destRange.bottom() >= srcRange.bottom();
            int startRowOffset = rowsDesc ? destRows - 1 : 0;
            int endRowOffset = rowsDesc ? -1 : destRows;
            int rowInc = rowsDesc ? dr : 1;
            for (int rr = startRowOffset; rr != endRowOffset; rr += rowInc) {
                // Taking the row modulo the source height repeats the source for each tile: with a
                // 2-row source, offset 3 reads source row top + 1.
                CellRow srcRow = source.getCellStyle(srcRange.top() + rr % srcRowSpan);
                int destRowIndex = destRange.top() + rr;
                CellRow dstRow = getOrCreateRow(destRowIndex);
                // The same trimming as for rows, per row, from the stored sizes of the source and
                // destination rows.
                int destCols = destColSpan;
                if (destCols == srcColSpan) {
                    int colExcess = Math.min(srcRange.right() - ((srcRow == null ? 0 : srcRow.getSize()) - 1),
                            destRange.right() - (dstRow.getSize() - 1));
                    if (colExcess > destCols) {
                        destCols = 0;
                    } else if (colExcess > 0) {
                        destCols -= colExcess;
                    }
                }
                if (destCols > 0) {
                    dstRow.ensureSize(destRange.left() + destCols - 1, true);
                }
                // Columns are walked backward under the same overlap rule as rows, decided per
                // row.
                colsDesc = srcSheet == SheetImpl.this && srcRange.overlaps(destRange) && destRange.left() <= srcRange.right() && destRange.right() >= srcRange.right();
                int startColOffset = colsDesc ? destCols - 1 : 0;
                int endColOffset = colsDesc ? -1 : destCols;
                int colInc = colsDesc ? dr : 1;
                for (int cc = startColOffset; cc != endColOffset; cc += colInc) {
                    CellRecord srcCell;
                    // Column offsets wrap over the source width, as rows do.
                    int sc = srcRange.left() + cc % srcColSpan;
                    srcCell = srcRow == null ? null : srcRow.getCell(sc);
                    int dc = destRange.left() + cc;
                    // srcStyleCell is the cell now at the destination; destStyle is its style, or
                    // the workbook default for an empty slot. srcStyle starts equal to it and
                    // becomes the style to write when styles are copied.
                    CellRecord srcStyleCell = dstRow.cells[dc];
                    CellData destStyle;
                    CellData srcStyle = destStyle = srcStyleCell == null ? workbook.getDefaultStyle() : srcStyleCell.getStyle();
                    FormatRuns rt = null;
                    // With keepFormats, the copied style has its merge flag taken off below.
                    boolean forcePlain = keepFormats;
                    // Styles come from the source cell, or the source workbook's default where the
                    // source slot is empty; rich text is taken only when values are copied.
                    if (copyStyles) {
                        srcStyle = source.workbook.getDefaultStyle();
                        if (srcCell != null) {
                            srcStyle = srcCell.getStyle();
                            if (keepValues) {
                                rt = srcCell.getRichText();
                            }
                        }
                        // Across workbooks the style is remapped into the target through the copy
                        // context.
                        if (ctx.isActive()) {
                            srcStyle = (CellData) srcStyle.copyFor(ctx);
                        }
                        if (forcePlain) {
                            srcStyle = workbook.xfTable.withMerged(srcStyle, false);
                        }
                        // On a protected sheet with useStyles, the style written is derived
                        // through the workbook's style table.
                        if (sheetProtected && useStyles) {
                            srcStyle = workbook.xfTable.derive(srcStyle);
                        }
                    }
                    // isHidden marks formula cells here, as getCellEditText writes them with a
                    // leading '='.
                    boolean hiddenSrc = srcCell != null && srcCell.isHidden();
                    boolean hiddenDest = srcStyleCell != null && srcStyleCell.isHidden();
                    // Whether the destination ends as a formula: when formulas are copied it
                    // follows the source; otherwise it stays one only when values are not copied
                    // and it already was one.
                    boolean dstFormula = copyFormulas ? hiddenSrc : !keepValues && hiddenDest;
                    // A write happens when a formula is copied, the formula state changes, a
                    // different style is copied, or a value with content is copied.
                    if (copyFormulas && hiddenSrc || hiddenDest != dstFormula || (copyStyles && destStyle != srcStyle) ||
                            (keepValues && srcCell != null && srcCell.hasContent())) {
                        // An existing cell whose formula state stays the same is updated in place
                        // instead of replaced.
                        if (srcStyleCell != null && hiddenDest == dstFormula) {
                            if (copyFormulas && hiddenSrc) {
                                srcStyleCell.setValue(resolveCellBlock(destRowIndex, dc, srcCell, ctx));
                            }
                            if (copyStyles) {
                                srcStyleCell.setStyle(srcStyle);
                            }
                            if (keepValues) {
                                if (srcCell != null) {
                                    srcStyleCell.copyContent(srcCell);
                                    if (rt != null) {
                                        srcStyleCell.setRichText(rt, ctx);
                                    }
                                } else {
                                    srcStyleCell.reset2();
                                }
                            }
                        } else {
                            CellRecord destStyleCell;
                            // A formula destination comes from the engine with its block resolved
                            // for the new position; other cells are plain records. Content comes
                            // from the source when values are copied, else from the cell being
                            // replaced.
                            if (dstFormula) {
                                destStyleCell = engine.newCell(SheetImpl.this,
                                        copyStyles ? srcStyle : destStyle, destRowIndex, dc, resolveCellBlock(destRowIndex, dc, srcCell, ctx));
                            } else {
                                destStyleCell = new CellRecord(SheetImpl.this, copyStyles ? srcStyle : destStyle);
                            }
                            if (keepValues) {
                                if (srcCell != null) {
                                    destStyleCell.copyContent(srcCell);
                                    if (rt != null) {
                                        destStyleCell.setRichText(rt, ctx);
                                    }
                                }
                            } else if (srcStyleCell != null) {
                                destStyleCell.copyContent(srcStyleCell);
                            }
                            srcStyleCell = destStyleCell;
                            dstRow.cells[dc] = destStyleCell;
                        }
                        // A written cell left with no content, not flagged non-empty and in the
                        // default style is removed and the tracker told.
                        if (srcStyleCell != null) {
                            srcStyleCell.setCalcId(modSeq);
                            if (!srcStyleCell.hasContent() && !srcStyleCell.isNotEmpty() &&
                                    srcStyleCell.getStyle() == workbook.getDefaultStyle()) {
                                dstRow.cells[dc] = null;
                                workbook.calcTracker.cellRemoved();
                            }
                        }
                    } else if (srcStyleCell != null) {
                        // Nothing is copied over this cell, but it may still lose style or value.
                        // With mode 7 (all three bits) and an empty source slot, the destination
                        // is removed outright.
                        if (srcCell == null) {
                            if (mode == 7) {
                                dstRow.cells[dc] = null;
                                workbook.calcTracker.cellRemoved();
                                continue;
                            }
                            if (copyStyles) {
                                srcStyleCell.setStyle(workbook.getDefaultStyle());
                            }
                        }
                        // Copying values over an empty source slot clears the destination's value.
                        if (keepValues && srcStyleCell.hasContent()) {
                            srcStyleCell.reset2();
                            srcStyleCell.setCalcId(modSeq);
                        }
                        boolean unused = !srcStyleCell.hasContent() && srcStyleCell.getStyle() == workbook.getDefaultStyle();
                        // A formula destination that formulas are copied over, with a non-formula
                        // source, is replaced by a plain copy of itself, or removed when it holds
                        // nothing in the default style.
                        if (srcStyleCell.isHidden()) {
                            if (copyFormulas) {
                                if (unused) {
                                    dstRow.cells[dc] = null;
                                    workbook.calcTracker.cellRemoved();
                                    continue;
                                }
                                CellRecord newCell = new CellRecord(SheetImpl.this, srcStyleCell.getStyle());
                                newCell.copyContent(srcStyleCell);
                                dstRow.cells[dc] = newCell;
                                newCell.setCalcId(modSeq);
                            } else {
                                srcStyleCell.setCalcId(modSeq);
                            }
                        } else if (unused) {
                            dstRow.cells[dc] = null;
                            workbook.calcTracker.cellRemoved();
                        }
                    }
                    // With all three mode bits set, a wrapped source cell passes its wrap flag on.
                    if (copyFormulas && keepValues && copyStyles && srcCell != null && srcCell.isWrapped() && srcStyleCell != null) {
                        srcStyleCell.setWrapFlag(true);
                    }
                }
                // Each destination row is compacted once its columns are written.
                rowTable.compactRow(destRowIndex);
            }
            // Storage is shrunk once after the whole walk.
            shrink();
            int numGroups = 0;
            // Row properties are copied only when both ranges report row bounds, and only with the
            // style bit; numGroups counts the copied directions so the layout is updated once.
            if (!srcRange.hasRowBounds() || !destRange.hasRowBounds()) {
            } else {
                if (copyStyles) {
                    rowInfo.copyRange(destRange.top(), destRange.rowSpan(), srcRange.top(), srcRange.rowSpan(),
                            source.rowInfo, keepFormats, ctx);
                }
                numGroups++;
            }
            if (!srcRange.hasColBounds() || !destRange.hasColBounds()) {
            } else {
                if (copyStyles) {
                    colInfo.copyRange(destRange.left(), destRange.colSpan(), srcRange.left(), srcRange.colSpan(),
                            source.colInfo, keepFormats, ctx);
                }
                numGroups++;
            }
            if (numGroups != 0) {
                updateLayout(false, true);
            }
            // Formulas that read pasted values or formulas need calculating again; a style-only
            // paste skips this.
            if (!keepValues && !copyFormulas) {
            } else {
                boolean reflow = target != null || linked || keepFormats;
                SheetImpl targetSheet = target == null ? source : target;
                // The formulas that read the pasted cells are calculated again.
                markDirty();
            }
            boolean completed = true;

            // The range objects queued while the op was set up are refreshed together.
            group.refreshAll();

            if (!completed) {
                workbook.clearLoading();
            }
            changeNotifier.notifyChanged();
            if (forPaste) {
                workbook.notifyViewsSaved();
            }
        }

        void clearBuffers() {
            // RangeBuilder.release accepts each list head, so the three lists are released the
            // same way; the target is dropped too. endCopy and a failing constructor both end
            // here.
            RangeBuilder.release(dstList);
            RangeBuilder.release(srcList);
            RangeBuilder.release(bothList);
            target = null;
        }

        CopyPasteOp(CellRange2 dest, Sheet source, CellRange2 src, Sheet destSheet, short flags, boolean fill, short mode,
                    boolean linked, boolean keepFormats, boolean useStyles) throws XlsException {
            // The group notifies the sheet's conditional formats when refreshing objects touched
            // by the paste.
            group = new ChangeNotifier();
            destRange = new CellRange2(dest);
            srcSheet = source;
            srcRange = src;
            dstSheet = destSheet;
            this.flags = flags;
            fillFlag = fill;
            this.mode = mode;
            this.linked = linked;
            this.keepFormats = keepFormats;
            this.useStyles = useStyles;
            // A style-only paste (mode 4) adds bit 0x4000, which checkLocked passes on as the
            // clear-format flag to the SheetEditor formatting hook.
            if (this.mode == 4) {
                this.flags |= 0x4000;
            }
            boolean success = false;
            try {
                // Both checks run before anything changes, so a refused paste leaves the sheet as
                // it was.
                checkOverlap();
                checkLocked(dest.top(), dest.left(), dest.bottom(), dest.right(), flags);
                SheetImpl srcImpl = (SheetImpl) source;
                short styleMask = 0;
                // styleMask bit 0x01 stands for styles and 0x06 for values or formulas; setKind
                // tests destination objects against it.
                if ((this.mode & (short) 0x04) != 0) {
                    styleMask |= (short) 0x01;
                    // When both corner cells of the destination have locked styles and the first
                    // range object found there covers the whole destination, the style part of the
                    // paste is dropped.
                    if (src.hasFormats()) {
                        CellRecord fc = getCell(dest.top(), dest.left());
                        CellRecord lc = getCell(dest.bottom(), dest.right());
                        if (fc != null && lc != null && fc.style.locked && lc.style.locked) {
                            com.selnotia.style.GridIndex.Region objects = cellIndex.createRange(null, dest.top(), dest.left(), dest.bottom(), dest.right());
                            SheetObject firstObject = (SheetObject) objects.first();
                            if (firstObject != null && firstObject.covers(dest)) {
                                this.mode &= (short) ~0x04;
                                styleMask &= (short) ~0x01;
                            }
                            objects.close();
                        }
                    }
                }
                if ((this.mode & (short) 0x03) != 0) {
                    styleMask |= (short) 0x06;
                }
                // With keepFormats the range objects are left alone and no target is built.
                if (!keepFormats) {
                    target = Selection.Target.create(this.mode, srcImpl, src.top(), src.left(), src.bottom(), src.right(), SheetImpl.this, dest.top(), dest.left(), linked);
                    // Collection repeats while the group's refresh reports a change between the
                    // two ranges, since a refresh can change what the index holds; each pass
                    // starts from released lists.
                    do {
                        releaseEntries();
                        com.selnotia.style.GridIndex.Region iter = cellIndex.createRange(null, src, dest);
                        // On one sheet the index is queried once over both ranges; objects cut by
                        // the edge of either range are told the paste passes over them.
                        if (srcImpl == SheetImpl.this) {
                            while (iter.hasNext()) {
                                Selection la = (Selection) iter.next();
                                boolean contSrc = la.contains(src.top(), src.left(), src.bottom(), src.right());
                                boolean contDest = la.contains(dest.top(), dest.left(), dest.bottom(), dest.right());
                                if ((contSrc || !la.intersects(src.top(), src.left(), src.bottom(), src.right())) &&
                                        (contDest || !la.intersects(dest.top(), dest.left(), dest.bottom(), dest.right()))) {
                                } else {
                                    processEntry(la);
                                }
                                // setKind runs for every clean object, while setStyle runs only
                                // for those inside the source: inside both go to bothList, inside
                                // the source only to srcList, inside the destination only to
                                // dstList.
                                if (!la.isDirty()) {
                                    boolean sameModeSrc = contSrc && la.setStyle(this.mode);
                                    boolean sameStyleDest = la.setKind(styleMask) && contDest;
                                    if (sameModeSrc) {
                                        la.onRelease(target);
                                        if (sameStyleDest) {
                                            la.onEnter(target);
                                            la.attach(bothList);
                                            bothList = la;
                                        } else {
                                            la.attach(srcList);
                                            srcList = la;
                                        }
                                    } else if (sameStyleDest) {
                                        la.onEnter(target);
                                        la.attach(dstList);
                                        dstList = la;
                                    }
                                }
                            }
                            iter.close();
                        } else {
                            // Across sheets, source objects inside the source that accept the
                            // mode, and when linked are visible, are queued to follow; linked ones
                            // also get onLink. Objects cut by the source edge are told the paste
                            // passes.
                            iter.close();
                            com.selnotia.style.GridIndex.Region srcIter = srcImpl.cellIndex.createRange(null, src);
                            while (srcIter.hasNext()) {
                                Selection la = (Selection) srcIter.next();
                                if (la.contains(src.top(), src.left(), src.bottom(), src.right())) {
                                    if (!la.isDirty() && la.setStyle(this.mode) && (!linked || la.isVisible())) {
                                        la.onRelease(target);
                                        if (linked) {
                                            la.onLink(target);
                                        }
                                        la.attach(srcList);
                                        srcList = la;
                                    }
                                } else {
                                    processEntry(la);
                                }
                            }
                            srcIter.close();
                            // Destination objects wholly inside the destination that accept
                            // styleMask are queued for removal.
                            com.selnotia.style.GridIndex.Region destIter = cellIndex.createRange(null, dest);
                            while (destIter.hasNext()) {
                                Selection entry = (Selection) destIter.next();
                                if (!entry.isDirty() && entry.contains(dest.top(), dest.left(), dest.bottom(), dest.right()) &&
                                        entry.setKind(styleMask)) {
                                    entry.onEnter(target);
                                    entry.attach(dstList);
                                    dstList = entry;
                                }
                            }
                            destIter.close();
                        }
                    } while (group.refreshBetween(src, dest));
                }
                success = true;
            } finally {
                // On any failure, the lists built so far are released so no object stays attached
                // to this op.
                if (!success) {
                    clearBuffers();
                }
            }
        }
    }

    private class ClearOp {
        int top;
        int left;
        int bottom;
        int right;
        boolean removeRows;
        short flags;
        short mode;
        boolean fillInfos;
        boolean trackSelections;
        boolean protect;
        private final Selection.SelectionGroup group;
        Selection cleared;
        Selection.Target target;

        private void processEntry(Selection selection) throws XlsException {
            // Objects reporting isPrintable are queued only when selections are tracked.
            selection.onLeave(target);
            if (trackSelections && selection.isPrintable()) {
                group.add(selection);
            }
        }

        void apply() {
            // Rows past the last stored row hold no cells, so the cell walk stops there.
            int lastRow = this.bottom;
            if (lastRow > getLastRowIndex()) {
                lastRow = getLastRowIndex();
            }
            boolean fillRows = false;
            boolean fillCols = false;
            // Mode bit 1 clears styles. A range spanning every row (0 to 1048575) sets the style
            // on the column runs, a range spanning every column (0 to 16383) on the row runs;
            // otherwise fillCols or fillRows marks the runs whose format must be overridden cell
            // by cell.
            boolean clearStyles = (mode & 1) != 0;
            // With protect set on a protected sheet, the style is derived from the default rather
            // than taken as the default itself.
            CellData style = protect && sheetProtected ? workbook.xfTable.derive(workbook.getDefaultStyle()) : workbook.getDefaultStyle();
            if (clearStyles) {
                if (top == 0 && this.bottom == 1048575) {
                    colInfo.fillStyle(left, right, style);
                } else {
                    fillCols = true;
                }
                if (left == 0 && right == 16383) {
                    rowInfo.fillStyle(top, this.bottom, style);
                } else {
                    fillRows = true;
                }
            }
            // One calc id is stamped on every cell this clear touches.
            int calcId = workbook.calcTracker.nextCalcId();
            for (int row = top; row <= lastRow; row++) {
                // With removeRows the stored rows are dropped whole.
                if (removeRows) {
                    clearCellAt(row);
                } else {
                    CellRow cellRow = rowTable.getRow(row);
                    if (cellRow != null) {
                        // Clearing styles and contents together (mode 3) to the default style, or
                        // without fillInfos, empties the column span of the row in one call.
                        if ((mode & 3) == 3 && (style == workbook.getDefaultStyle() || !fillInfos)) {
                            cellRow.clearRange(left, right - left + 1);
                        } else {
                            int last = cellRow.getLastIndex();
                            if (last > right) {
                                last = right;
                            }
                            for (int col = left; col <= last; col++) {
                                CellRecord cell = cellRow.cells[col];
                                if (cell != null) {
                                    cell.setCalcId(calcId);
                                    // Style clear sets the target style; content clear removes a
                                    // cell already in that style, renews one flagged non-empty
                                    // with a fresh cell of the same style, and otherwise resets
                                    // its value.
                                    if ((mode & 1) != 0) {
                                        cell.setStyle(style);
                                    } else {
                                        CellData cellStyle = cell.getStyle();
                                        if (cellStyle == style) {
                                            cellRow.setCell(col, null);
                                        } else if (cell.isNotEmpty()) {
                                            cellRow.setCell(col, null);
                                            cellRow.setCell(col, cell = new CellRecord(SheetImpl.this, cellStyle));
                                        } else {
                                            cell.reset2();
                                        }
                                    }
                                    // The wrap flag is cleared on every cell visited, whichever
                                    // branch ran.
                                    cell.setWrapFlag(false);
                                }
                            }
                        }
                        rowTable.compactRow(row);
                    }
                }
            }
            // With fillInfos, parts of row or column runs whose style differs from the target get
            // blank cells of the target style, so the cleared cells no longer inherit the run's
            // format.
            if (fillInfos) {
                if (fillRows) {
                    RowInfo info;
                    // Runs are walked one at a time, each step jumping past the current run's end.
                    // Example: rows 0-4 in one run and 5-9 in another visits rows 0 and 5 only.
                    for (int row = top; row <= this.bottom; row = info.getEnd() + 1) {
                        info = getRowInfo(row);
                        if (info.getStyle() != style) {
                            int end = info.getEnd();
                            if (end > this.bottom) {
                                end = this.bottom;
                            }
                            fillFormats(row, left, end, right, style);
                        }
                    }
                }
                if (fillCols) {
                    RowInfo info;
                    for (int col = left; col <= right; col = info.getEnd() + 1) {
                        info = getColInfo(col);
                        if (info.getStyle() != style) {
                            int end = info.getEnd();
                            if (end > right) {
                                end = right;
                            }
                            fillFormats(top, col, this.bottom, end, style);
                        }
                    }
                }
            }
            // Objects wholly inside the cleared range that accepted the clear are removed from the
            // sheet.
            for (Selection sel = cleared; sel != null; sel = sel.duplicate()) {
                sel.detachSheet(SheetImpl.this, false);
            }
            group.refreshAll();
            // Mode bit 4 clears what lies over the cells, the data validations among them.
            if ((mode & 4) != 0) {
                clearCells(top, left, this.bottom, right);
            }
            shrink();
            // The tracker is told once for the whole clear, not per removed cell.
            workbook.calcTracker.cellRemoved();
            // The formulas that read the cleared cells are calculated again.
            markDirty();
            changeNotifier.notifyChanged();
            workbook.notifyViewsSaved();
            // The cleared rows are repainted last, after the book has been marked.
            refreshRange(top, this.bottom, false, true);
        }

        void discardSelections() {
            RangeBuilder.release(cleared);
            target = null;
        }

        ClearOp(int top, int left, int bottom, int right, boolean removeRows, short flags, short mode, boolean fillInfos,
                boolean trackSelections, boolean protect, boolean visibleOnly) throws XlsException {
            // The group notifies the sheet's conditional formats when it refreshes objects touched
            // by the clear.
            group = new ChangeNotifier();
            this.top = top;
            this.left = left;
            this.bottom = bottom;
            this.right = right;
            this.removeRows = removeRows;
            this.flags = flags;
            this.mode = mode;
            this.fillInfos = fillInfos;
            this.trackSelections = trackSelections;
            this.protect = protect;
            // A style-only clear (mode 1) adds bit 0x4000, which checkLocked passes on as the
            // clear-format flag.
            if (this.mode == 1) {
                this.flags |= 0x4000;
            }
            boolean success = false;
            try {
                // Range objects are collected only when selections are tracked, repeating while
                // the group's refresh changes the rectangle.
                if (trackSelections) {
                    target = Selection.Target.create(mode, SheetImpl.this, top, left, bottom, right);
                    do {
                        if (cleared != null) {
                            cleared.release();
                            cleared = null;
                        }
                        com.selnotia.style.GridIndex.Region iter = cellIndex.createRange(null, top, left, bottom, right);
                        while (iter.hasNext()) {
                            Selection sel = (Selection) iter.next();
                            // With protect set, objects of the skipped type are left out of the
                            // clear.
                            if (this.protect && sel.getMode() == Selection.SKIPPED_TYPE) {
                                continue;
                            }
                            // Objects wholly inside are kept in the cleared list when accepted: by
                            // visibility with visibleOnly, otherwise by setStyle, and only the
                            // latter get onEnter.
                            if (sel.contains(top, left, bottom, right)) {
                                if (visibleOnly ? sel.isVisible() : sel.setStyle(mode)) {
                                    if (!visibleOnly) {
                                        sel.onEnter(target);
                                    }
                                    sel.attach(cleared);
                                    cleared = sel;
                                }
                                continue;
                            }
                            // Objects cut by the edge are told the clear passes over them.
                            processEntry(sel);
                        }
                        iter.close();
                    } while (group.refreshRange(top, left, bottom, right));
                }
                // The lock check comes after collection; a refusal releases the collected lists
                // through the finally block.
                checkLocked(top, left, bottom, right, flags);
                success = true;
            } finally {
                if (!success) {
                    discardSelections();
                }
            }
        }
    }


	//pending clear and copy operations
	private ClearOp clearOp;
	private CopyPasteOp copyOp;

	public CellRange2 range;

	//temp spaces
	public TextRunBuilder textBuffer;
	//this part store the rows and cols style
	CellData[] rowStyles;

	//sort state
	CellRange2 lastRange;
	/**
	 * Sort keys, 1-based offsets into the sorted range; a negative key sorts that key in
	 * descending order. Set by sortRangeByKeys and cleared when it ends.
	 */
	int[] sortKeys;
	int sortKeyCount;

	/**
	 * Reused Value for compileFormula results and getTempValue; each use clears what the last one
	 * left.
	 */
	Value lastFormula;
	int lastColIndex;

	//sheet basic properties
	public short sheetType;

	//row/col properties
	public RowIndex rowInfo = new RowIndex(false, 0xFFFFF, 300);
	public final Outline rowOutline = new Outline(this, true);
	public final Outline columnOutline = new Outline(this, false);
	/**
	 * Row storage: index r holds row r's CellRow or null.
	 */
	public CellRow.CellRowList rowTable = new CellRow.CellRowList(); // List to store cell values
	/**
	 * CellStyle that copyCellAttributes builds on first use and applies to floating formula
	 * results.
	 */
	CellStyle autoFilter;
	/**
	 * Holds the ConditionalFormat entries that getMerge, addMerge and setMergeRanges work on.
	 */
	public final ConditionalFormat.FormatList chartRegistry = new ConditionalFormat.FormatList();

	//agile protection hash
	public String hashAlgorithm;
	/**
	 * Salt, spin count and digest of the salted iterated hash; setProtection fills them for the
	 * two newer file formats.
	 */
	public byte[] saltBytes;
	public int spinCount;
	public byte[] hashValue;

	/**
	 * Mutable reference to the enclosing sheet
	 */
	public class SheetRef extends com.selnotia.util.MutableBase {
		public final SheetImpl getSheet() {
			return SheetImpl.this;
		}

		@Override
		public Mutable newCopy(CopyInfo info) {
			// Builds the copy of the sheet first and makes the new reference an inner object of
			// it.
			return ((SheetImpl) getSheet().newInstance(info)).new SheetRef(this, info);
		}

		@Override
		public void copyFrom(Const c, CopyInfo info) {
			CopyContext ctx = (CopyContext) info;
			SheetRef ref = (SheetRef) c;
			CopyContext sheetCtx = new CopyContext(getSheet(), ref.getSheet());
			// Only the marked flag of the enclosing copy is carried into the new sheet-pair
			// context.
			if (ctx.isMarked()) {
				sheetCtx.mark();
			}
			getSheet().copy(((SheetRef) c).getSheet(), sheetCtx);
		}

		@Override
		public int compare(Const other) {
			// Equality by identity only; any other object compares as 1.
			return other != this ? 1 : 0;
		}

		protected SheetRef(SheetRef ref, CopyInfo info) {
			super(ref, info);
		}
	}

	/**
	 * Notifies a selection when the target range is not inside it
	 */
	public static class LeaveChecker {
		protected boolean checkLeave(Selection selection, Selection.Target target) throws XlsException {
			if (!selection.contains(target.getRow(), target.getCol(), target.getWidth(), target.getHeight())) {
				selection.onLeave(target);
			}
			return true;
		}
	}

	/**
	 * Set an array formula on a range
	 * @param row1 int the first row index
	 * @param col1 int the first col index
	 * @param row2 int the last row index
	 * @param col2 int the last col index
	 * @param formula String the formula to set
	 * @throws com.selnotia.util.XlsException
	 */
	@Override
	public void setArrayFormula(int row1, int col1, int row2, int col2, String formula) throws XlsException
	{
		try
		{
			// formatStore is shared, so its text is replaced on each call.
			formatStore.assign(formula);
			setArrayFormulaParsed(row1, col1, row2, col2, formatStore, workbook.getSettings().configFor(0x20000000));
		}
		catch(RuntimeException e)
		{
			throw new XlsException(e);
		}
	}

	/**
	 * Parses the text as one formula and makes it the array formula of every cell of the range:
	 * the formula covers the block and each cell holds it, as a read array formula range does.
	 */
	public void setArrayFormulaParsed(int row1, int col1, int row2, int col2, CharBuffer text, FormatOptions options) throws XlsException
	{
		// Locked cells and array formulas reaching out of the range are refused.
		checkLocked(row1, col1, row2, col2, (short) 3);
		// The text is compiled once as an array formula anchored at the range's first cell.
		ArrayFormula formula = (ArrayFormula) workbook.calcEngine().compileBuffer(text, workbook, this, row1, col1, 0x3000 | 16384, null, options);
		// draw positions the formula's block over the whole range before the cells take it.
		formula.draw(workbook.calcEngine(), row1, col1, row2, col2);
		for (int row = row1; row <= row2; row++)
		{
			for (int col = col1; col <= col2; col++)
			{
				// Every cell of the range receives the same formula object: a 2x3 range gives six
				// cells sharing one ArrayFormula.
				getCellUsingFactory(row, col, false, true, false).setArrayFormula(formula);
			}
		}
		workbook.setModified(false);
		markLayoutDirty();
		// With automatic calculation off, the engine is asked to recalculate through recalcCell
		// with the range's first row and column.
		if (!workbook.isAutoCalc())
		{
			notifyRangeChange(row1, col1);
		}
	}

	public void setColInfoFlag(boolean flag)
	{
		// The layout is updated after the flag, so column widths and visibility are recomputed.
		colInfo.setFlag(flag);
		updateLayout(false, true);
	}

	/**
	 * Set cols outline
	 * @param dtFirst the first index.
	 * @param iLevel the outline level
	 * @param dtLast the last index.
	 * @param update boolean
	 * @exception XlsException
	 */
	@Override
	public void setColOutlineLevel(int dtFirst,int iLevel, int dtLast,boolean update)
 throws XlsException {
    // Calls are bracketed by applyRangeFormat and clearRangeFormat, so locked range objects from
    // column dtFirst on are adjusted once around the change.
    applyRangeFormat(false,true,0,dtFirst);
		// update is passed on unchanged to the column runs.
		colInfo.setOutlineLevel(dtFirst,iLevel,dtLast,update);
		updateLayout(false, true);
    clearRangeFormat(false,true,0,dtFirst);
  }

	/**
	 * Sets a cols's outline collapsed setting
	 * @param iCol column number
	 * @param blnCollapse boolean setting for the cols
	 * @exception XlsException
	 */
	@Override
public void setColOutlineCollapsed(int iCol, boolean blnCollapse)	throws XlsException {
		// The run is written only when its collapsed state actually changes.
		if (getColInfo(iCol).isCollapsed() != blnCollapse ) {
			colInfo.setCollapsed(iCol, blnCollapse);
		}
	}

  /**
   * Enable or disable sheet protection without a password
   * @param bEnableProtection boolean
   */
  @Override
  public void setEnableProtection(boolean bEnableProtection)
  {
    // A sheet protected with a password (non-zero hash) cannot be switched here; the check is
    // wrapped in UndeclaredThrowableException because this overload declares no checked exception.
    if(sheetProtected && passwordHash != 0)
    {
      throw new UndeclaredThrowableException(new XlsException("InvalidPassword"));
    }
    // Enabling sets the fixed flag value 17408 and dirty2; disabling leaves protectionFlags as
    // they were. Either way the password hash ends as 0.
    sheetProtected = bEnableProtection;
    if(bEnableProtection)
    {
      protectionFlags = 17408;
      dirty2 = true;
    }
    passwordHash = 0;
    workbook.setModified(true);
    workbook.markRange(131072);
  }

  /**
   * Enable or disable sheet protection with a password
   * @param bEnableProtection boolean
   * @param password String
   * @throws XlsException
   */
  @Override
  public void setEnableProtection(boolean bEnableProtection, String password) throws XlsException
  {
    try
    {
      setProtection(bEnableProtection,password,17408);
		}
		catch(RuntimeException e)
		{
			throw new XlsException(e);
		}
	}

	/**
	 * Set Protection
	 * @param bEnableProtection boolean
	 * @param password String
	 * @param val int the protection flags
	 * @throws com.selnotia.util.XlsException
	 */
	@Override
	public void setProtection(boolean bEnableProtection,
	                          String password, int val) throws XlsException
	{
    // The local hash shadows the field; a null or empty password leaves it 0, which means no
    // password.
    short passwordHash = 0;
    if(password != null && ( password.length() > 0))
    {
      byte[] bytes = password.getBytes();
      // The legacy hash is taken over the password's bytes in the platform's default charset.
      passwordHash = PasswordHasher.legacyHash(bytes, bytes.length, false);
      // Only for the two file formats tested here is the salted, iterated SHA-512 hash computed as
      // well; other formats keep only the legacy hash.
      if(workbook.fileFormat == ExcelVersion.Excel2013||workbook.fileFormat == ExcelVersion.Excel2016)
      {
          // A wrong password is refused before a new salt is drawn, so the stored agile hash is
          // left untouched.
          if(sheetProtected && this.passwordHash != 0 && this.passwordHash != passwordHash)
          {
            throw new XlsException("InvalidPassword");
          }
          //agile hash
          this.hashAlgorithm = "SHA-512";
          this.saltBytes = CryptoUtil.randomBytes(16);
          this.spinCount = 100000;
          // Each char is written as two bytes, low byte first: 'A' gives 0x41, 0x00.
          byte[] pwdBytes = new byte[password.length() * 2];
          for (int i = 0; i < password.length(); i++)
          {
              char charAt = password.charAt(i);
              pwdBytes[i * 2] = (byte) charAt;
              pwdBytes[i * 2 + 1] = (byte) (charAt >> 8);
          }
          // The first digest covers salt then password bytes; each of the 100000 rounds then
          // digests the previous hash followed by the round number's bytes.
          byte[] saltedBytes = CryptoUtil.concat(this.saltBytes,pwdBytes);
          byte[] hash = KeyDerivation.digest2(this.hashAlgorithm,saltedBytes);
          for (int i = 0; i < this.spinCount; i++)
          {
              byte[] iteration = CryptoUtil.concat(hash, ByteUtil.toBytes(i));
              hash = KeyDerivation.digest2(this.hashAlgorithm,iteration);
          }
          this.hashValue = hash;
      }
    }
    // For every format: protected with a stored hash, any other hash (0 included) is refused.
    // Example: stored hash 0x1234, a call without password gives 0 and throws InvalidPassword.
    if(sheetProtected && this.passwordHash != 0 && this.passwordHash != passwordHash)
    {
      throw new XlsException("InvalidPassword");
    }
    sheetProtected = bEnableProtection;
    if(sheetProtected)
    {
      protectionFlags = val;
      dirty2 = true;
    }
    // The hash is kept only while protected, so disabling resets it to 0 and a later call needs no
    // password. protectionFlags keeps its last value when disabling.
    this.passwordHash = sheetProtected ? passwordHash : (short) 0;
    workbook.setModified(true);
    workbook.markRange(131072);
  }

  /**
   * Returns the packed protection state and clears it.
   * @return the password hash in the low 16 bits, the highest bit set when protected
   */
  public int consumeProtectionFlags()
  {
    // Example: protected with hash 0x1234 gives 0x80001234, a negative int; the sheet is then left
    // unprotected with hash 0.
    int result = passwordHash & 0xFFFF;
    if(sheetProtected)
    {
      result |= 0x80000000;//sheet protected
    }
    sheetProtected = false;
    passwordHash = 0;
    return result;
  }

	/**
	 * Restore the packed protection state
	 * @param bits long the password hash in the low 16 bits, protected when a bit from 31 up is set
	 */
	public void setProtectionBits(long bits)
	{
	  // Reverses consumeProtectionFlags: 0x80001234L restores hash 0x1234 and protection; 0x1234L
	  // restores the hash unprotected.
	  passwordHash = (short) (int) (bits & 0xFFFFL);
	  sheetProtected = (bits & ~0x7FFFFFFFL) != 0L;
  }

  /**
  * Set the cell entry from a string
  * @param rowFirst int the row index
  * @param colFirst int the col index
  * @param entry String the entry
  * @throws com.selnotia.util.XlsException
  */
  @Override
  public void setEntry(int rowFirst,int colFirst,String entry) throws XlsException
  {
    // Code 11 sets bits 0x1, 0x2 and 0x8: locked cells, cut array formulas and the SheetEditor
    // formatting hook.
    checkLocked(rowFirst,colFirst,rowFirst,colFirst,(short)11);
    setEntryParsed(getBook().getSettings().getConfig(),rowFirst,colFirst,entry);
  }

  /**
   * Parses the entry as typed text and writes it to the cell; a format that the text shows (a
   * date, a percent) is applied to the cell too. Text in a table's header names its column, as in
   * setText.
   */
  public void setEntryParsed(FormatOptions options,int rowFirst,int colFirst,String entry) throws XlsException
  {
    // getType returns 2 for text, so only text entries rename a table column header, with the text
    // the cell now shows.
    setCellFormula(options, rowFirst, colFirst, new com.selnotia.util.TextBuffer(entry));
    if (hyperlinks != null && getType(rowFirst, colFirst) == 2)
      hyperlinks.renameColumn(rowFirst, colFirst, getText(rowFirst, colFirst));
  }

 	/**
	 * Set cell formula
	 * @param rowFirst int the row index
	 * @param colFirst int the col index
	 * @param formula String the formula to set
	 * @throws com.selnotia.util.XlsException
	 */
	@Override
	public void setFormula(int rowFirst,int colFirst,String formula) throws XlsException
	{
		formatStore.assign(formula);
		// useFormula false lets the SheetEditor entries see the parsed value first; applyFlag
		// false leaves the cell's number format as it is.
		setCellParsed(rowFirst, colFirst, false, formatStore, false,workbook.getSettings().configFor(0x20000000));
	}

	/**
	 * Set cell formula, read with the given options
	 */
	public void setFormula(int rowFirst,int colFirst,String formula,FormatOptions options) throws XlsException
	{
		// Same as above, with caller-chosen parse options.
		formatStore.assign(formula);
		setCellParsed(rowFirst, colFirst, false, formatStore, false, options);
	}

	/**
	 * Set cell logical
	 * @param rowFirst int the row index
	 * @param colFirst int the col index
   * @param bValue boolean the logical to set
	 * @throws com.selnotia.util.XlsException
	 */
	@Override
	public void setLogical(int rowFirst,int colFirst,boolean bValue) throws XlsException
	{
	  // Code 0x08 checks locked cells and calls the SheetEditor formatting hook.
	  checkLocked(rowFirst,colFirst,rowFirst,colFirst,(short)0x08);
	  // A SheetEditor that takes the value ends the call; the cell is then not written here.
	  if(hasValidationRules())
	  {
		  Value value = getTempValue();
		  value.data.putBoolean(bValue);
		  if(applyValidationRules(rowFirst, colFirst, value, true))
			return;
	  }
		// The cell is fetched with its row or column style and its merged area refreshed.
		getCellWithDefaults(rowFirst, colFirst, false, true, true).setBoolean(bValue);
	}

	@Override
	public void setLotusEvaluation(boolean autoRecalc)
	{
		// Only a change of the stored value marks the book modified and dirty.
		if(this.autoRecalc != autoRecalc)
		{
			this.autoRecalc = autoRecalc;
			workbook.setModified(true);
			markDirty();
		}
	}

	/**
	 * Set cell number
	 * @param rowFirst row id
	 * @param colFirst col id
	 * @param dValue double the number to set
	 */
  public void setNumberAt(int rowFirst, int colFirst, double dValue)
  {
		// No lock or validation check runs here; setNumber does those before calling this.
		CellRecord r = getCellWithDefaults(rowFirst, colFirst, false, true, true);
		r.setDouble(dValue);
		// With style tracking on, the cell's number format is applied to the new value.
		if (workbook.hasStyleTracking()) {
			r.style.styleRef.applyTo(getCellPool(), r);
    }
  }

	/**
	 * Set cell number
	 * @param rowFirst int the row index
	 * @param colFirst int the col index
   * @param dValue double the number to set
	 * @throws com.selnotia.util.XlsException
	 */
	@Override
	public void setNumber(int rowFirst,int colFirst,double dValue) throws XlsException
  {
    // Code 0x08 checks locked cells and calls the SheetEditor formatting hook.
    checkLocked(rowFirst,colFirst,rowFirst,colFirst,(short)0x08);

    if(hasValidationRules())
    {
      Value value = getTempValue();
      value.data.putNumber(dValue);
      if(applyValidationRules(rowFirst,colFirst, value, true))
        return;
    }
    setNumberAt(rowFirst, colFirst,dValue);
	}

	public void setAutoRecalcFlag(boolean autoRecalc)
	{
		// The row runs take the flag and the layout is updated.
		rowInfo.setFlag(autoRecalc);
		updateLayout(false, true);
	}

	@Override
public void setRowOutlineLevel(int dtFirst, int iLevel, int dtLast, boolean update)	throws XlsException {
		// The workbook lock is held for the whole change and released even when the outline change
		// throws.
		workbook.incrementLock();
		try {
			// The inner finally keeps applyRangeFormat and clearRangeFormat paired, so the nesting
			// counter returns to its previous value.
			applyRangeFormat(true,false,dtFirst,0);
			try {
				rowInfo.setOutlineLevel(dtFirst,iLevel,dtLast,update);
				updateLayout(false, true);
			} finally {
				clearRangeFormat(true,false,dtFirst,0);
			}
		} finally {
			workbook.releaseLock();
		}
	}

	/**
	 * Sets a row's outline collapsed setting
	 * @param row row number
	 * @param blnCollapse boolean setting for the row
	 * @exception XlsException
	 */
	@Override
public void setRowOutlineCollapsed(int row, boolean blnCollapse)	throws XlsException {
		// The run is written only when its collapsed state changes.
		if (getRowInfo(row).isCollapsed() != blnCollapse) {
			rowInfo.setCollapsed(row, blnCollapse);
		}
	}

	/**
	 * Checks if the sheet name is valid.  Note that this DOES NOT check for duplication
	 * @param value String the name to check
	 * @exception XlsException if name is invalid
	 */
	public static void validateSheetName(String value) throws XlsException {
		// null passes; otherwise 1 to 31 chars, none of : \ / ? * [ ], and no apostrophe as first
		// or last char. Example: "Q1'" is refused, "Q1's" is accepted.
		if (value != null && (value.length() < 1 || value.length() > 31
				|| value.indexOf(':') >= 0 || value.indexOf('\\') >= 0 || value.indexOf('/') >= 0
				|| value.indexOf('?') >= 0 || value.indexOf('*') >= 0 || value.indexOf('[') >= 0
				|| value.indexOf(']') >= 0 || value.startsWith("'") || value.endsWith("'"))) {
			throw new XlsException("InvalidSheetName");
		}
	}
	private void checkDuplicateName(String sheetName) throws XlsException{
		// Sheets are walked from last to first, skipping this one; the comparison is the book
		// context's name rule, applied by matchesRowTitle.
		for (int i = workbook.getSheetCount();
		(i--) > 0;) {
	        SheetImpl sd = 	workbook.getSheetAt(i);
	        if (sd != this) {
	        	String aname = sd.getName();
	        	// Sheets without a name are never counted as duplicates.
	        	if(aname != null && sd.matchesRowTitle(sheetName)) {
	        		throw new XlsException("DuplicateSheetName");
	            }
	        }
		}
	}
	private void reportError(String sheetName) throws XlsException{
		     // check for invalid characters
				validateSheetName(sheetName);
				// check for duplicate sheet names
				checkDuplicateName(sheetName);
	}
	/**
	 * Set sheet name
	 * @param rowtitle String
	 * @throws com.selnotia.util.XlsException
	 */
	@Override
	public void setName(String rowtitle) throws XlsException
	{
		//check sheet name and duplicated name
		reportError(rowtitle);
		// The name is checked before it is stored; global and notify are both set, so the book and
		// its engine learn of it.
		setRowTitle(rowtitle, true, true);
	}

	/**
	 * Set code name
	 * @param codename String
	 * @throws com.selnotia.util.XlsException
	 */
	@Override
	public void setCodeName(String codename) throws XlsException
	{
	  // The workbook checks that the code name is unique before it is stored; setCodeNameRaw skips
	  // that check.
	  workbook.validateCodeName(codename, this);
		this.codeName = codename;
	}

	/**
   * Set the code name without the unique code name check
   * @param codeName
   */
  public void setCodeNameRaw(String codeName) throws XlsException
  {
    this.codeName = codeName;
  }
	/**
	 * Set sheet type
	 * @param staticAttributes short
	 */
	@Override
	public void setSheetType(short staticAttributes)
	{
		// Type 1 is the value isChartSheet tests for.
		this.sheetType = staticAttributes;
	}

	/**
	 * Set cell text for a single cell
	 * @param rowFirst int the row index
	 * @param colFirst int the col index
	 * @param value String the text to set
	 * @throws com.selnotia.util.XlsException
	 */
	@Override
	public void setText(int rowFirst,int colFirst,String value) throws XlsException
	{
		// Code 0x8 checks locked cells and calls the SheetEditor formatting hook.
		checkLocked(rowFirst,colFirst,rowFirst,colFirst,(short)0x8);

		//limitation of excel
		if(value != null && value.length() > 32767)
		{
			throw new XlsException((short)25);
		}
		// A SheetEditor that takes the value ends the call before the cell is written.
		if(hasValidationRules())
		{
			Value tempValue = getTempValue();
			tempValue.data.putString(value);
			if(applyValidationRules(rowFirst, colFirst, tempValue, true))
				return;
		}
		// reset2 clears the cell's old content before the new string goes in.
		CellRecord r = getCellWithDefaults(rowFirst, colFirst, false, true, true);
		r.reset2();
		r.setString(value);
		// A text written into a table's header renames that column.
		if (hyperlinks != null && value != null)
			hyperlinks.renameColumn(rowFirst, colFirst, value);
	}

	@Override
	public void setHeadlessSheetViewInfo(SheetViewInfo sheetviewinfo)
	{
		// The values are copied into the default view's entry; the view object passed in is not
		// kept.
		SheetViewInfo myviewinfo;
		myviewinfo = getAnnotationList();
		myviewinfo.assign(sheetviewinfo);
		workbook.setModified(false);
	}
	/**
	 * Get whether a cell is locked
	 * @param rowFirst int the row index
	 * @param colFirst int the col index
   * @return boolean if cell locked
	 */
	@Override
	public boolean isCellLocked(int rowFirst, int colFirst)
	{
		// An absent cell takes its lock state from the row format when the row has one defined,
		// else from the column format.
		CellRecord cr = getCell(rowFirst, colFirst);
		CellData s;
		if (cr == null)
		{
			s = getRowInfo(rowFirst).getFormat();
			if (!s.isDefined() )
				s = getColInfo(colFirst).getFormat();
		}
		else
		{
			s = cr.getStyle();
		}
		return s.isLocked();
	}

  /**
	 * Checks whether the rectangle range is locked
   * @param rowFirst int the first row index
   * @param colFirst int the first col index
 	 * @param rowLast int the last row index
	 * @param colLast int the last col index
   * @param action short the checks to run
   * @throws com.selnotia.util.XlsException
	 */
	@Override
	public void checkLocked(int rowFirst,int colFirst,int rowLast,int colLast,short action) throws XlsException
	{
		// Bit 0x1, and 0x8 that the edits of a cell's content pass, check locked cells, but only
		// when the sheet does not allow 0x10000000. Bit 0x2 checks that no array formula is cut.
		boolean lock_cell = ((action & 0x9) != 0 ) && ( !isAllowed(0x10000000));
		// Array checks only run when the workbook holds any array formula.
		boolean lock_array = ((action & 0x2) != 0 ) && ( workbook.hasArrayFormulas());
    // Bit 0x4000 is only forwarded, as the clear-format flag of the SheetEditor formatting hook.
    boolean clearformat = ((action & 0x4000) != 0);
 		if(lock_cell | lock_array)
		{
			if(lock_cell) //add content / cell operation
			{
				if( (!isAllowed(0x20000000 )))
				{
					throw new XlsException("LockedCells");
				}
			}
			// maxCols shrinks as stored rows settle columns, so later rows skip column runs
			// already checked.
			int maxCols = colLast;
			int row = rowFirst;
			int maxRows = rowLast;
			//can be shorter to the boundary
			if(maxRows>getLastRowIndex()) maxRows = getLastRowIndex();
			// Stored rows are checked cell by cell; rows past the last stored one are checked by
			// their row and column formats afterwards.
			for(;row<=maxRows;row++)
			{
				int col = colFirst;
				int lastCol = colLast;
				CellRow cr = rowTable.getRow(row);
				if(cr != null)
				{
					//can be smaller to the real right
					if(lastCol>cr.getLastIndex()) lastCol = cr.getLastIndex();
					for(;col<=lastCol;col++)
					{
						// Cells past the row's last stored index are settled in the block below,
						// from the row or column format.
						CellRecord r = cr.cells[col];
						if(lock_cell)
						{
							// An absent cell inherits as in isCellLocked: row format when defined,
							// else the column format.
							CellData s;
							if(r == null)
							{
								s = getRowInfo(row).getFormat();
								if (!s.isDefined() )
									s = getColInfo(col).getFormat();
							}
							else
							{
								s = r.getStyle();
							}
							if( s.isLocked() )
							{
								throw new XlsException("LockedCells");
							}
						}
						//for array address
						if(r != null && lock_array && r.isArrayFormula())
						{
							// An array cell whose block reaches outside the checked rectangle is
							// refused. Example: block B2:C3 checked as B2:B3 leaves column C out,
							// so PartialArrayFormula.
							DrawObject o = r.getOwner();
							if( o.getFirstRow() < rowFirst || o.getLastRow() > rowLast ||
									o.getFirstCol() < colFirst || o.getLastCol() > colLast)
							{
								throw new XlsException("PartialArrayFormula");
							}
						}
					}
				}
				//for non exist cell
				if(lock_cell && col<=colLast)
				{
					// A row with a format of its own decides alone; otherwise column runs up to
					// maxCols are checked once.
					CellData s = getRowInfo(row).getFormat();
					if (s.isDefined())
					{
            if(s.isLocked())
            {//row locked?
              throw new XlsException("LockedCells");
            }
					}
					else if(col<=maxCols)
					{
						// maxCols drops below col, so later rows stop before these columns; the
						// loop still runs over the columns as they stood.
						int maxColsLast = maxCols;
						//shrink the region for next locked checking
						maxCols = col-1;
						do
						{
							RowInfo c = getColInfo(col);
							if( c.getFormat().isLocked() )
							{
								throw new XlsException("LockedCells");
							}
							// Jumping past the column run checks each run once, not each column.
							col = c.getLast() + 1;
						}
						while(col<=maxColsLast);
					}
				}
			}
			//check the row/col formats of the rows after the stored ones
			if(lock_cell)
			{
				RowInfo f;
      	// Rows past the stored ones are walked run by run, each run checked once.
      	for(;row<=rowLast;row = f.getLast() + 1)
      	{
      		f =	getRowInfo(row);
      		if (f.getFormat().isDefined())
					{
						if( f.getFormat().isLocked() )
						{
							throw new XlsException("LockedCells");
						}
					}
					else if(colFirst<=maxCols)
					{
						// Column runs are checked only while colFirst is within maxCols; after one
						// such pass maxCols becomes colFirst, so later rows check only the first
						// column's run.
						RowInfo c;
						for(int col = colFirst;col<=maxCols;col = c.getLast() + 1)
						{
							c = getColInfo(col);
							if( c.getFormat().isLocked() )
							{
							  throw new XlsException("LockedCells");
							}
						}
						maxCols = colFirst;
					}
      	}
			}
		}

    if ((action & 4) != 0)
    {
      // create is called through a null reference of type Selection.Target; Java resolves it as a
      // static call, so no object is needed.
      Selection.Target tmpt = ((Selection.Target)null).create(this,rowFirst,colFirst,rowLast,colLast);

			com.selnotia.style.GridIndex.Region visitor = cellIndex.createRange(null, rowFirst,
																											colFirst,
																											rowLast,
																											colLast);
			while (visitor.hasNext()) {
				Selection r = (Selection) visitor.next();
				// Range objects that meet the rectangle without containing it are told the
				// operation passes over them.
				if(!r.contains(rowFirst, colFirst, rowLast, colLast)) {
					r.onLeave(tmpt);
        }
      }
			visitor.close();
    }
    // Bits 0x8, 0x10 and 0x20 call, on every SheetEditor meeting the rectangle, the formatting,
    // clear and merge hooks in turn.
    if((action & 0x38) != 0)
    {
			boolean bFormating = (action & 0x8) != 0;
      boolean bClearOp = (action & 0x10) != 0;
      boolean bMergeOp = (action & 32) !=0;
			com.selnotia.style.GridIndex.Region visitor = colSpanIndex.createRange(null, rowFirst,
																											colFirst,
																											rowLast,
																											colLast);
			// Editors are visited in the index's order; a hook that throws ends the visit with the
			// region left open.
			while (visitor.hasNext()) {
				SheetEditor r = (SheetEditor) visitor.next();
				if(bFormating) {
					r.setCellFormatting(rowFirst, colFirst, rowLast, colLast, clearformat);
        }
        if(bClearOp)
        {
          r.clearRange2(rowFirst, colFirst, rowLast, colLast);
        }
        if(bMergeOp) {
					r.mergeRange(rowFirst, colFirst, rowLast, colLast);
        }
      }
			visitor.close();
    }
  }

  /**
   * Checks whether the worksheet allows the operation
   * @param value int the value to check for
   */
	@Override
	public void checkAllowed(int value) throws XlsException
	{
		// Throws when any bit of value is not allowed on the protected sheet.
		if (!isAllowed(value))
		{
			throw new XlsException("SheetIsProtected");
		}
	}

	/**
	 * Clear a range of cells
	 * @param rowFirst int
	 * @param colFirst int
	 * @param rowLast int
	 * @param colLast int
	 * @param deleterow boolean
	 * @param cetype short
	 */
	@Override
	public void clear(int rowFirst,int colFirst,int rowLast,int colLast,boolean deleterow,
										short cetype,short sctype,boolean rangeShift) throws XlsException
	{
		// Runs the clear at once with selection tracking on, protect and visibleOnly off.
		clearRegionOp(rowFirst, colFirst, rowLast, colLast,deleterow,cetype,sctype,rangeShift,true,false,false);
	}

	/**
	 * Start clearing a range of cells
	 * @param rowFirst int
	 * @param colFirst int
	 * @param rowLast int
	 * @param colLast int
	 * @param deleterow
	 * @param cetype short
	 */
	public void clearRegion(int rowFirst, int colFirst, int rowLast, int colLast, boolean deleterow, short cetype,short sctype,boolean rangeShift) throws XlsException {
		// Only prepares the clear; finishClear applies it and endClearOp discards it.
		beginClearOp(rowFirst, colFirst, rowLast, colLast,deleterow,cetype,sctype,rangeShift,true,false,false);
	}

	private void beginClearOp(int rowFirst,int colFirst,int rowLast,int colLast,
		boolean rowOnly,short clearType,short clearCN,boolean rangeshift,
		boolean contentBlock, boolean linkBlock,boolean commentBlock) throws XlsException
	{
		// Arguments map by position: clearType becomes the op's flags, clearCN its mode,
		// rangeshift its fillInfos, contentBlock trackSelections, linkBlock protect and
		// commentBlock visibleOnly.
		clearOp = new ClearOp(rowFirst, colFirst, rowLast, colLast,rowOnly,clearType,clearCN,rangeshift,
		contentBlock,linkBlock, commentBlock);
	}

	/**
	 * Finish clear op
	 */
	public void endClearOp()
	{
		// Releasing the collected selections is what undoes the preparation; the sheet's cells
		// were not touched yet.
		if(clearOp != null)
		{
			clearOp.discardSelections();
			clearOp = null;
		}
	}
	private void clearRegionOp(int rowFirst,int colFirst,int rowLast,int colLast,
		boolean rowOnly,short clearType,short clearCN,boolean rangeshift,boolean contentBlock, boolean linkBlock,boolean commentBlock) throws XlsException
	{
		// The clear runs straight after its preparation, so no caller code sits between the two
		// phases.
		beginClearOp(rowFirst,colFirst,rowLast,colLast,rowOnly,clearType,clearCN,rangeshift,
									contentBlock,linkBlock, commentBlock);
		finishClear();
	}
  /**
   * Apply the pending clear and release it
   */
	public void finishClear() {
		// Requires a clear prepared by clearRegion or beginClearOp; the pending op is released
		// right after it applies.
		clearOp.apply();
		endClearOp();
	}

  private void notifyCopy(Workbook book,int rowFirst,int colFirst,int rowLast,int colLast,
                          int CE,int CN,
                          Workbook tarbook,int tarrowFirst,int tarcolFirst,int tarrowLast,int tarcolLast,int SCE,int SCN,int SCECN,boolean bBacthNotify)
  {
    // Formula updates are passed to the engine only for batch notifications and only when an
    // engine exists.
    if(workbook.calcEngine() != null && bBacthNotify)
    {
      workbook.calcEngine().updateRange(book,
                               rowFirst,
                               colFirst,
                               rowLast,
                               colLast,
                               CE,
                               CN,
                               tarbook,
                               tarrowFirst,
                               tarcolFirst,
                               tarrowLast,
                               tarcolLast,
                               SCE,
                               SCN,
                               SCECN);
    }
  }

	public void beginCopy( CellRange2 range, Sheet sheet, CellRange2 desrange,
	                       Sheet desSheet,short CE,boolean BR,short CN,boolean shift,
	                       boolean ispaste,boolean showDialog) throws XlsException
	{
    // Arguments map by position: range is the destination and desrange the source; CE becomes
    // flags, BR fill, CN mode, shift linked, ispaste keepFormats and showDialog useStyles.
    copyOp = new CopyPasteOp(range,sheet,desrange,desSheet,CE,BR,CN,shift,ispaste,showDialog);
	}

	/**
   * Finish copy/paste operation
   */
	public void endCopy(){
		// Releases the pending op's lists; after applyCopy this just drops the op.
		if(copyOp != null)
		{
			copyOp.clearBuffers();
			copyOp = null;
		}
	}

	@Override
	public void copyRange(CellRange2 ra,Sheet sa, CellRange2 rt,Sheet st,
	                       short oper, boolean cmn, short decop, boolean asdef) throws XlsException
	{
		// cmn is the fill flag and decop the mode; keepFormats is off here.
		copyRegion(ra,sa,rt,st,oper, cmn,decop, asdef,false);
	}

	/**
	 * Copy range
	 * @param ra the source range
	 * @param sa the source sheet
	 * @param rt the target range
	 * @param st the target sheet
	 * @param CE short
	 * @param cmn boolean
	 * @param CN short
	 * @param shift boolean
	 * @param asdef boolean
	 */
	public void copyRegion(CellRange2 ra, Sheet sa, CellRange2 rt, Sheet st, short CE, boolean cmn,short CN, boolean shift,boolean asdef) throws XlsException
	{
		// The copy is set up and applied at once; a refusal throws from beginCopy before any cell
		// changes.
		beginCopy(ra,sa,rt,st,CE, cmn,CN, shift, asdef,false);
		finishCopy();
	}

  /**
   * Apply the pending copy and release it
   * @throws com.selnotia.util.XlsException
   */
	public void finishCopy() throws XlsException
	{
		// Requires a copy prepared by beginCopy.
		copyOp.applyCopy();
		endCopy();
	}

	@Override
	public RowInfo getColInfo(int col)
  {
		// Returns the run holding the column, which may span many columns.
		return colInfo.get(col);
  }

  @Override
  public RowInfo getRowInfo(int row)
  {
		return rowInfo.get(row);
  }

  @Override
public CellData getTmpFormat(CellRecord r,int cc,int colLast,int last_index)
  {
    // An absent cell takes its format from the row and column runs; a present one returns its own
    // style.
    return ( r ==null)?getTmpFormat(cc,colLast,last_index):r.style;
  }

  @Override
  public void clear()
  {
    // Only the base data is cleared; row and column runs, names and objects stay.
    clearSheet(false);
  }

	@Override
protected Mutable createCopy(CopyInfo info) {
		return new SheetImpl(this, info);
	}

  /**
   * Compare cells at row1 and row2, returns the result of the comparison
   * @param row1 the 1st row to compare
   * @param row2 the 2nd row to compare
   * @return Returns the comparison result:
   *  <ul>
   * <li>&lt; 0 -- row1 is less than row2</li>
   * <li>&gt; 0 -- row1 is greater than row2</li>
   * <li>== 0 -- row1 is equal to row2</li>
   * </ul>
   */
  public int compareCells(int row1, int row2)
  {
    // a and b are the two row (or column) indexes being compared.
    int r = 0;
    int a = row1;
    int b = row2;
    // A single key compares once; several keys get up to three passes through compareValueInPass,
    // the pass number z choosing the comparison, and a later pass runs only when every key tied in
    // the one before.
    int sortbyrawdata = (sortKeyCount <= 1) ? 1 : 3;
    for (int z = 0; z < sortbyrawdata; z++)
    {
      for (int i = 0; i < sortKeyCount; i++)
      {
        // The key's sign only gives the direction; its magnitude is the 1-based offset into the
        // range.
        int cell = sortKeys[i];
        if(cell<0) cell = -cell;
        CellRecord cellA;
        CellRecord cellB;

      	// Sorting by rows compares the key column across the two rows; sorting by columns compares
      	// the key row across the two columns. Example: keys {2, -1} by rows compare the range's
      	// second column ascending, then its first descending.
      	if(dirty)
      	{
      		int col = lastRange.getFirstColumn() + cell - 1;
      		cellA = getCell( a, col);
      		cellB = getCell( b, col);
      	}
      	else
      	{
      		int row = lastRange.getFirstRow() + cell - 1;
      		cellA = getCell(row, a);
      		cellB = getCell(row, b);
      	}

        // A non-empty cell sorts before an empty one; this return comes before a negative key
        // flips the sign, so blanks stay last in descending sorts too.
        if (cellA != null && !cellA.isEmpty())
        {
          if (cellB == null || cellB.isEmpty())
            return -1;
          r = (sortbyrawdata <=1) ?
            cellA.compareValue(workbook.getSettings(), cellB, true, true): cellA.compareValueInPass(z, workbook.getSettings(), cellB, true, true);
        }
        else //clear cell is equal to empty cell
        {
          // An empty cell against a non-empty one sorts after it; two empty cells tie.
          if (cellB != null && !cellB.isEmpty())
            return 1;
          r = 0;
        }

        if (r !=0)
        {
          // Only the first differing key decides; its sign flips the result for descending order.
          if(sortKeys[i]<0) r = -r;
          break;
        }
      }
      if (r != 0)
        break;
    }
    //equal rows keep their original order
    return (r != 0) ? r : (a - b);
  }

  public void copyViews(SheetViewInfo sv,CopyContext cp)
  {
  	// Copying from another sheet's view binds the two sheets in the context first.
  	SheetImpl sheet = sv.getOwnerSheet();
  	if(sheet != this)
  	{
  		cp.bind(this, sheet);
  	}
		// Every other view entry of this sheet takes sv's settings, each as its own item of the
		// copy.
		int i = cellIndex2.entryCount();
  	while (i-- > 0)
  	{
  		SheetViewInfo view = cellIndex2.getEntry2(i);
  		if(view != null && view != sv)
  		{
  			cp.beginItem();
  			view.copy(sv,cp);
  			cp.endItem();
  		}
  	}
  }

  @Override
protected void copyState(Const orig, CopyInfo info, CopyState state)
 {
		// A plain CopyInfo is wrapped in a CopyContext so the sheet pair can be bound.
		SheetImpl rOrig = (SheetImpl) orig;
		CopyContext c = (info instanceof CopyContext) ? (CopyContext) info
				: new CopyContext(info);
		c.bind(this, rOrig);
		// Cell data is skipped when the context asks for it; a copy with no target counts as a
		// full copy, and the drawing is copied for a full copy or one aimed at the default layer.
		boolean bCloneDirtyData = !c.skipsCellData();
		boolean bServerCopy = info.getTarget() == null;
		boolean bCloneDecorate = bServerCopy || (info.getTarget() == DrawingLayer.DEFAULT);
		CopyState.Assigner copier = state.references();
		// Workbook references are remapped only in a full copy.
		if(bServerCopy)
		  copier.assignShared(rOrig.workbook, this.workbook,info);

		copier = state.values();
		if(bServerCopy)
		this.lastFormula = (Value) copier.assign(rOrig.lastFormula,this.lastFormula,info);

		copier = state.withCopy(info);
    // The sheet index is always copied, through the copy-aware assigner.
    this.sheetIndex = copier.assign(rOrig.sheetIndex,this.sheetIndex,info);

		copier = state.values();
		// Scalar settings, protection included, come over only in a full copy.
		if(bServerCopy)
		{
			this.autoRecalc = copier.assign(rOrig.autoRecalc,this.autoRecalc,info);
			this.sheetProtected = copier.assign(rOrig.sheetProtected,this.sheetProtected,info);
			this.protectionFlags = copier.assign(rOrig.protectionFlags,this.protectionFlags,info);
			this.dirty2 = copier.assign(rOrig.dirty2,this.dirty2,info);
			this.passwordHash = copier.assign(rOrig.passwordHash,this.passwordHash,info);
			this.extraFlags = copier.assign(rOrig.extraFlags,this.extraFlags,info);
			this.activeCellCol = copier.assign(rOrig.activeCellCol,this.activeCellCol,info);
			this.sheetType = copier.assign(rOrig.sheetType,this.sheetType,info);
			this.sheetName = (String) copier.assign(rOrig.sheetName,this.sheetName,info);
			this.codeName = (String) copier.assign(rOrig.codeName,this.codeName,info);

			// Row and column runs are copied only when cell data is.
			if(bCloneDirtyData)
			{
				this.rowInfo = (RowIndex) copier.assign(rOrig.rowInfo,this.rowInfo,info);
				this.colInfo = (RowIndex) copier.assign(rOrig.colInfo,this.colInfo,info);
      }
			if(bCloneDirtyData)
			{
				// The range objects, tables among them, are copied before the cells, so that the
				// formulas copied with the cells refer to the copies of the tables.
				copier.assign(rOrig.cellIndex,this.cellIndex,info);
				// Cells come after cellIndex so their formulas can refer to the copied tables.
				copier.assign(rOrig.rowTable,this.rowTable,info);
			}
      this.changeSeq = copier.assign(rOrig.changeSeq, this.changeSeq,info);
		}
		// Conditional formats and the merge registry are copied in every kind of copy.
		copier.assign(rOrig.changeNotifier,this.changeNotifier,info);
		copier.assign(rOrig.chartRegistry, this.chartRegistry,info);
		// Drawing holders are copied when the drawing is.
		if(bCloneDecorate)
		{
			copier.assign(rOrig.cachedA, this.cachedA,info);
			copier.assign(rOrig.cachedB, this.cachedB,info);
		}
		// Pivot tables, print settings and the filter holder come over in a full copy only.
		if(bServerCopy)
		{
			copier.assign(rOrig.comments, this.comments,info);
			this.calcState = (PrintInfo) copier.assign(rOrig.calcState,this.calcState,info);
			copier.assign(rOrig.cacheRef, this.cacheRef,info);
		}
		// Hyperlinks and the per-view entries are copied in every kind of copy.
		copier.assign(rOrig.annotationList, this.annotationList,info);
    copier.assign(rOrig.cellIndex2, this.cellIndex2,info);
		// The base state is copied after the fields above, so it sees them in place.
		super.copyState(orig,info,state);

		copier = state.values();
		// The style built for floating results comes over in a full copy.
		if (bServerCopy)
				this.autoFilter = (CellStyle) copier.assign(
				rOrig.autoFilter, this.autoFilter,info);

		// Shapes are copied with the drawing; cellIndex is copied here unless the full-copy branch
		// above already did it.
		if (bCloneDecorate)
		{
			copier.assign(rOrig.cellList, this.cellList,info);
			if (!bServerCopy || !bCloneDirtyData)
				copier.assign(rOrig.cellIndex,this.cellIndex,info);
			copier.assign(rOrig.colSpanIndex,this.colSpanIndex,info);
		}
  }

  public void fillFormats(int row1, int col1, int row2, int col2,CellGrid rf)
  {
  	// The grid is resized to the block first; each slot then copies a cell or is set empty.
  	int rows = row2-row1+1;
  	int cols = col2-col1+1;
  	rf.resize(rows,cols);
  	for (int i = 0; i < rows; i++)
		{
  		CellRow r = getCellStyle(row1+i);
  		CellValue[] rr = rf.rowAt(i);
  		for(int j=0;j<cols;j++)
  		{
  			CellRecord cr = r==null?null:r.getCell(col1 + j);
  			if(cr != null)
  			{
  				rr[j].setFrom(cr);
  			}
  			else
  			{
  				rr[j].setEmpty();
  			}
  		}
		}
  }

    /**
     * Set by getOrCreateCell when a replaceable cell was taken out; setCellFormula puts it back
     * when a validation rule rejects the new entry.
     */
    private CellRecord lastReplaced;
    /**
     * Factory used by getCellWithDefaults; getCellUsingFactory uses the engine's instead.
     */
    private final CellRecord.Factory cellFactory = new CellRecord.Factory();
    /**
     * The sheet's tables, made on first use by getHyperlinks3; several readers test it for null
     * first.
     */
    private StyleSheet hyperlinks;
    public String name2;

    public Value parseFormula(String formula, int row, int col, int flags, Value value,
                              com.selnotia.util.FormatOptions options) throws com.selnotia.util.XlsException {
        // The string is wrapped in a TextBuffer and parsed with runtime failures turned into
        // XlsException.
        return parseFormulaSafe(new com.selnotia.util.TextBuffer(formula), row, col, flags, value, options);
    }

    public Value parseFormulaSafe(com.selnotia.util.TextBuffer text, int row, int col, int flags, Value value,
                                  com.selnotia.util.FormatOptions options) throws com.selnotia.util.XlsException {
        try {
            // Runtime exceptions from the compiler are wrapped so callers only see XlsException.
            return compileFormula(text, row, col, flags, value, options);
        }
        catch (RuntimeException ex) {
            throw new com.selnotia.util.XlsException(ex);
        }
    }

    // The flag bits choose between formula parsing, array entry and plain value entry.
    public Value compileFormula(com.selnotia.util.TextBuffer text, int row, int col, int flags, Value value,
                                com.selnotia.util.FormatOptions options) throws com.selnotia.util.XlsException {
        // The char buffer is borrowed from the workbook context and must go back through
        // releaseBuffer.
        com.selnotia.util.CharBuffer chars = workbook.getContext().obtainFromBuffer(text);
        // A given Value is cleared and reused, so callers passing lastFormula get back the same
        // object.
        if (value == null) {
            value = new Value();
        }
        else {
            value.clear();
        }
        Workbook book = workbook;
        // lowBits: any of bits 0x1F; highBit: the sign bit; allowText: bit 8; tryArray: bit 0x10.
        int lowBits = (flags & 0x1F) != 0 ? 1 : 0;
        int highBit = (flags & 0x80000000) != 0 ? 1 : 0;
        int allowText = (flags & 8) != 0 ? 1 : 0;
        int tryArray = (flags & 0x10) != 0 ? 1 : 0;
        // forceText: bit 0x10000000; formulaOnly: of bits 0x50000000 only 0x40000000 set;
        // wrapLiteral: bit 0x20000000.
        int forceText = (flags & 268435456) != 0 ? 1 : 0;
        int formulaOnly = (flags & 1342177280) == 1073741824 ? 1 : 0;
        int wrapLiteral = (flags & 536870912) != 0 ? 1 : 0;
        // setCellFormula passes 0xc0003000: formulaOnly holds and the sign bit is set, so only
        // text starting with '=' (61) becomes a formula, and "12" goes to the value branch. Adding
        // the text bit clears formulaOnly, so even "=A1" is stored as text.
        if (formulaOnly != 0 && forceText == 0 && (chars.startsWith((short) 61) || highBit == 0)) {
            value.setFormula(workbook.calcEngine().compileBuffer(chars, book, this, row, col, flags, value.parseState, options));
        }
        else {
            // With bits 0x1F and 0x10, the text is tried once more wrapped in braces as an array
            // constant.
            if (lowBits != 0 && tryArray != 0) {
                try {
                    // Example: 1,2 is compiled as {1,2}.
                    com.selnotia.util.TextBuffer braced = new com.selnotia.util.TextBuffer();
                    braced.appendChar('{');
                    braced.append(text);
                    braced.appendChar('}');
                    chars.setText(braced);
                    value.setFormula(workbook.calcEngine().compileBuffer(chars, book, this, row, col, flags, value.parseState, options));
                }
                catch (RuntimeException ex) {
                    // A failed array parse leaves no formula; the plain text is restored below.
                    value.setFormula((DrawObject) null);
                }
                if (value.formula == null) {
                    chars.setText(text);
                }
            }
            if (value.formula == null) {
                // With low bits set and text not allowed, text that is not a formula is refused.
                if (lowBits != 0 && allowText == 0) {
                    book.getContext().releaseBuffer(chars);
                    throw new com.selnotia.util.XlsException("BadFormula");
                }
                // A leading apostrophe (39) marks the entry as quoted text.
                value.quoted = chars.startsWith((short) 39);
                // Text longer than 32767 chars is refused, the buffer released first.
                if (chars.length() > 0x7FFF) {
                    book.getContext().releaseBuffer(chars);
                    throw new com.selnotia.util.XlsException("StringTooLong");
                }
                // Text is stored when it is quoted (without its apostrophe), when bit 0x10000000
                // forces text, or when it is not a valid number, date or other literal;
                // parseState[0] = -1 then marks it as text.
                if (value.quoted || forceText != 0 || !value.literal.evaluateText(book.getFormatEnv(), text, value.parseState)) {
                    // The apostrophe is dropped from quoted text; rich text runs are taken from
                    // the text as typed.
                    value.literal.setTextBuffer(value.quoted ? text.substringFrom(1) : text);
                    value.runs = com.selnotia.style.RichString.extractRuns(text);
                    chars.normalize();
                    // Text holding a line feed (10) is marked multiline, which setCellFormula
                    // turns into wrapped style.
                    value.multiline = chars.indexOf((short) 10) >= 0;
                    value.parseState[0] = -1;
                }
                // A typed date (formats 14 to 17 and 22) counts in the book's date system, as
                // the date functions do; a time alone stays a fraction of a day.
                else if (book.isDate1904() && (value.parseState[0] >= 14 && value.parseState[0] <= 17 || value.parseState[0] == 22)) {
                    value.literal.setNumber(value.literal.number - 1462.0);
                }
            }
            // With bit 0x20000000, a literal value is compiled into a constant formula.
            if (wrapLiteral != 0 && value.formula == null && !value.literal.isEmpty()) {
                value.setFormula(workbook.calcEngine().compileValue(value.literal));
            }
        }
        // Each path that returns or throws above hands the buffer back first.
        book.getContext().releaseBuffer(chars);
        return value;
    }

    boolean hasValidationRules() {
        // Any SheetEditor entry counts as a rule.
        return colSpanIndex.size() != 0;
    }

    boolean applyValidationRules(int row, int col, Value value, boolean force) throws com.selnotia.util.XlsException {
        // The single-cell region finds the editors covering the cell.
        com.selnotia.style.GridIndex.Region cursor = colSpanIndex.createRange(null, row, col, row, col);
        // The first editor whose setCellBorder accepts the value handles it, and true is returned;
        // none accepting gives false. The region is closed on both paths.
        do {
            if (!cursor.hasNext()) {
                cursor.close();
                return false;
            }
        } while (!((SheetEditor) cursor.next()).setCellBorder(row, col, value, force));
        boolean result = true;
        cursor.close();
        return result;
    }

    public int setCellFormula(com.selnotia.util.FormatOptions options, int row, int col,
                              com.selnotia.util.TextBuffer text) throws com.selnotia.util.XlsException {
        // Code 8 checks locked cells and calls the SheetEditor formatting hook.
        checkLocked(row, col, row, col, (short) 8);
        int result = 0;
        Workbook book = workbook;
        // Type 8 from getCellFormatIndex forces text, as in importCsvData.
        int forceText = getCellFormatIndex(row, col) == 8 ? 1 : 0;
        // The result is kept in lastFormula, so the Value is reused by later parses.
        Value value = lastFormula = compileFormula(text, row, col, 0xc0003000 | (forceText != 0 ? 268435456 : 0), lastFormula, options);
        // A SheetEditor that takes the value ends the call with code 0.
        if (applyValidationRules(row, col, value, false)) {
            return 0;
        }
        if (result == 0) {
            // The CellHyperlink of the cell's effective format: its anchor is evaluated below as
            // the rule and its url gives the message text.
            CellHyperlink validation = getTmpFormat(getCell(row, col), row, col, 0).fontRef;
            if (value.isFormula()) {
                // A formula is refused where a rule exists: BadValidationRule when the rule has
                // message text, NoFormulaWithRule otherwise.
                if (validation.anchor != null) {
                    if (validation.url != null && validation.url.length() != 0) {
                        throw new com.selnotia.util.XlsException("BadValidationRule");
                    }
                    throw new com.selnotia.util.XlsException("NoFormulaWithRule");
                }
                else {
                    // Without a rule the formula is written with the number format the parser
                    // found, and rich text is cleared from the cell.
                    int code = result | setCellDataWithFormat(row, col, value.formula, value.getNumberFormatIndex());
                    rowTable.getRow(row).cells[col].setRichText((com.selnotia.style.FormatRuns) null);
                    return code;
                }
            }
            else {
                // 1 lets the rule be evaluated; status 2 below sets it to 0 so the next pass
                // writes without checking.
                int retryAllowed = 1;
                CellRecord cell;
                // Repeats the entry while the validation response asks for another attempt.
                retry:
                while (true) {
                    int bits = result | 0x40;
                    // retValue true lets getOrCreateCell take out a replaceable cell; it is kept
                    // in previous for a rejected entry.
                    cell = getCellWithDefaults(row, col, true, true, true);
                    CellRecord previous = lastReplaced;
                    lastReplaced = null;
                    // The format before the value is stored, for comparing against the format the
                    // value brings.
                    com.selnotia.util.NumberFormatCode oldFormat = cell.style.styleRef;
                    value.storeInto(cell);
                    // Multiline text gets a wrapped copy of the style, interned through copyStyle,
                    // and hint bit 0x20.
                    if (value.isMultiline()) {
                        CellData wrapped = (CellData) cell.style.clone(workbook.getStyleSet());
                        wrapped.wrapText = true;
                        cell.style = book.copyStyle(wrapped);
                        bits |= 0x20;
                    }
                    else {
                        // A detected format is applied when its type differs from the current one,
                        // unless the current format's type is 1.
                        short styleIndex = value.getNumberFormatIndex();
                        if (styleIndex >= 0) {
                            com.selnotia.util.NumberFormatCode newFormat = book.getFill(styleIndex);
                            if (newFormat != oldFormat && newFormat.getType() != oldFormat.getType() && oldFormat.getType() != 1) {
                                applyRangeEffect(new CellRange2(row, col, row, col), newFormat);
                                bits |= 0x20;
                            }
                        }
                    }
                    // Hint bit 0x40 marks a value write; the alignment result is or-ed in.
                    result = bits | cell.setAlignFlag(value.getAlignment());
                    // Without a rule, or once retrying is disabled, the written value stands.
                    if (retryAllowed == 0 || validation.anchor == null) {
                        break;
                    }
                    com.selnotia.util.TextBuffer message = new com.selnotia.util.TextBuffer(validation.url);
                    // The rule is evaluated at the cell: a text result replaces the message, any
                    // other result counts as pass or fail.
                    ChartRange chartRange = workbook.calcEngine().evalCell(validation.anchor, this, row, col, true);
                    boolean stop = false;
                    if (chartRange.isText()) {
                        chartRange.setText(message);
                    }
                    else {
                        stop = chartRange.getBoolean();
                    }
                    if (stop) {
                        break;
                    }
                    // A rejected entry is undone by putting back the cell that was there before.
                    CellRow cellRow = getCellStyle(row);
                    cellRow.setCell(col, null);
                    cellRow.setCell(col, previous);
                    com.selnotia.style.RichString richText = new com.selnotia.style.RichString(text, com.selnotia.style.RichString.extractRuns(text));
                    // The workbook decides what happens next from the cell, the text and the
                    // message, and may change the text.
                    short status = book.formatCellText(this, row, col, (short) 1, text, message);
                    // Changed text is parsed again with only the sign bit (plus the text bit when
                    // forced), so it is read as a value, not as a formula.
                    if (!richText.equalsText(text)) {
                        text = richText;
                        value = lastFormula = compileFormula(richText, row, col, 0x80000000 | (forceText != 0 ? 268435456 : 0), lastFormula, options);
                    }
                    // Status 0 and 1 end in an exception, 1 after filling a default message; 2
                    // writes once more and accepts; 3 writes and checks again; any other ends the
                    // loop with the value kept.
                    switch (status) {
                        case 0:
                            break;
                        case 1:
                            if (message.length() == 0) {
                                message.append("ValidationRuleFailed" + validation.toText(book, row, col, book.getSettings().getConfig()));
                            }
                            break;
                        case 2:
                            retryAllowed = 0;
                            continue;
                        case 3:
                            continue;
                        default:
                            break retry;
                    }
                    if (validation.url != null && validation.url.length() != 0) {
                        throw new com.selnotia.util.XlsException("BadValidationRule");
                    }
                    throw new com.selnotia.util.XlsException("Validation");
                }
                // In headless mode the format is applied to the value at once.
                if (book.headless) {
                    cell.style.styleRef.applyTo(book.getContext(), cell);
                    result |= 0x20;
                }
            }
        }
        return result;
    }

    public void setFormulaRange(int r1, int c1, int r2, int c2, com.selnotia.util.TextBuffer text) throws com.selnotia.util.XlsException {
        com.selnotia.util.CharBuffer chars = workbook.getContext().obtainFromBuffer(text);
        // Only text starting with '=' (61) is filled; other text is ignored.
        if (chars.startsWith((short) 61)) {
            fillFormula(r1, c1, r2, c2, chars, workbook.getSettings().getConfig());
        }
        workbook.getContext().releaseBuffer(chars);
    }

    public void copyFrom(CellRange2 range) {
        // The range is set to the used range; see computeUsedRange.
        computeUsedRange(range, false);
    }

    private void computeUsedRange(CellRange2 range, boolean useEnd) {
        // Starts inverted (first beyond the grid, last -1) so the first included cell sets all
        // four edges.
        range.set(1048576, 16384, -1, -1);
        com.selnotia.style.GridIndex.Region cursor = cellIndex.cursor();
        while (cursor.hasNext()) {
            Selection area = (Selection) cursor.next();
            // Range objects with content count towards the used range.
            if (area.getAttributes().hasContent()) {
                range.include(area.getTop(), area.getLeft(), area.getBottom(), area.getRight());
            }
        }
        cursor.close();
        int lastRow = getLastRowIndex();
        if (lastRow >= 0) {
            for (int row = getFirstRowIndex(); row <= lastRow; row++) {
                CellRow cellRow = rowTable.getRow(row);
                if (cellRow != null) {
                    int maxCol;
                    int minCol;
                    // useEnd takes each row's extent columns instead of its first and last cells.
                    if (!useEnd) {
                        maxCol = cellRow.findLastCell();
                        if (maxCol == -1) {
                            continue;
                        }
                        minCol = cellRow.findFirstCell();
                    }
                    else {
                        maxCol = cellRow.getLastExtentCol();
                        if (maxCol == -1) {
                            continue;
                        }
                        minCol = cellRow.getFirstExtentCol();
                    }
                    if (minCol < range.getFirstCol()) {
                        range.setFirstCol(minCol);
                    }
                    if (maxCol > range.getLastCol()) {
                        range.setLastCol(maxCol);
                    }
                    if (row < range.getFirstRow()) {
                        range.setFirstRow(row);
                    }
                    if (row > range.getLastRow()) {
                        range.setLastRow(row);
                    }
                }
            }
        }
        // Nothing found: all four edges become -1.
        if (range.getFirstCol() > range.getLastCol()) {
            range.set(-1, -1, -1, -1);
        }
    }

    @Override
    public CellRecord getCell(int row, int col) {
        CellRow cellRow;
        // Rows or columns beyond storage give null rather than an index error.
        if (row < rowTable.size() && (cellRow = rowTable.getRow(row)) != null && col < cellRow.size()) {
            return cellRow.cells[col];
        }
        return null;
    }

    public void getCellEditText(int row, int col, boolean withArrayBraces, com.selnotia.util.TextBuffer text) {
        // The flag is cleared while the text is built and set back afterwards.
        boolean savedAutoRecalc = autoRecalc;
        autoRecalc = false;
        CellRecord cell = getCell(row, col);
        text.clear();
        if (cell != null) {
            CellData style = cell.style;
            // On a protected sheet a cell whose style has flagLo shows no edit text at all.
            if (!style.flagLo || !isProtected()) {
                // A formula cell is shown as '=' plus its text; an array formula is wrapped in
                // braces when asked.
                if (cell.isHidden()) {
                    text.appendChar('=');
                    text.append(toCellObject(cell, row, col, workbook.getSettings().getConfig()));
                    if (withArrayBraces && cell.isArrayFormula()) {
                        text.insertChar('{', 0);
                        text.appendChar('}');
                    }
                }
                else if (cell.isString()) {
                    // A string cell whose style has flagO gets a leading apostrophe, so it reads
                    // back as text.
                    if (style.isFlagO()) {
                        text.appendChar('\'');
                    }
                    text.append(cell.stringValue);
                }
                else {
                    // A date-time number shows its date part when valid and its time part when the
                    // format is elapsed or the value has a fraction, joined by a space.
                    if (cell.isNumber()) {
                        com.selnotia.util.NumberFormatCode format = style.styleRef;
                        if (format.isDateTime()) {
                            com.selnotia.util.TextRunBuilder buffer = new com.selnotia.util.TextRunBuilder();
                            buffer.markDirty();
                            if (com.selnotia.util.DateTimeValue.isValidDate(cell.numberValue)) {
                                workbook.getFill(14).renderTo(workbook.getContext(), cell, buffer);
                                text.append(buffer);
                            }
                            if (format.isElapsed() || com.selnotia.util.DateTimeValue.hasTimeFraction(cell.numberValue)) {
                                workbook.getFill(workbook.getNumberFormats().getTimeIndex(true)).renderTo(workbook.getContext(), cell, buffer);
                                if (text.length() != 0) {
                                    text.appendChar(' ');
                                }
                                text.append(buffer);
                            }
                        }
                        else if (format.getType() == 5) {
                            // A type-5 format shows the value times 100 with '%': 0.25 becomes
                            // 25%.
                            workbook.getContext().writeNumber(cell.numberValue * 100.0, text, workbook.getContext().getConfig().numberFormat);
                            text.appendChar('%');
                        }
                    }
                    // Numbers not handled above, and other values, are written in their plain
                    // form.
                    if (text.length() == 0) {
                        cell.writeTo(text, workbook.getContext());
                    }
                }
            }
        }
        autoRecalc = savedAutoRecalc;
    }

    public com.selnotia.ss.filter.RowGroup getFormatInfo() {
        // Creates the RowGroup on first call.
        return (com.selnotia.ss.filter.RowGroup) cacheRef.get();
    }

    public boolean hasPendingChanges() {
        // Tests for the RowGroup without creating it.
        return cacheRef.isPresent();
    }

    public void getCellDisplayText(int row, int col, boolean recalc, com.selnotia.util.TextRunBuilder buffer) {
        // The buffer is cleared first, so an absent cell gives empty text.
        buffer.clear();
        CellRecord cell = getCell(row, col);
        if (cell != null) {
            // With recalc, reading a formula cell calculates the book first.
            if (recalc && cell.isHidden()) {
                workbook.recalcNow(true);
            }
            cell.writeTo(buffer, workbook.getContext());
        }
    }

    public String getFormulaText(int row, int col, com.selnotia.util.FormatOptions options) {
        // Only formula cells give text; any other cell gives "".
        CellRecord cell = getCell(row, col);
        if (cell != null && cell.isHidden()) {
            return toCellObject(cell, row, col, options).toString();
        }
        return "";
    }

    /**
     * The text the cell shows: its value written with its number format; empty where there is no
     * cell. A formula cell is calculated first. options are the settings the text is read with.
     */
    public String formatCellText(int row, int col, com.selnotia.util.FormatOptions options) {
        // An absent cell gives "".
        CellRecord cell = getCell(row, col);
        if (cell == null) {
            return "";
        }
        // A formula cell is calculated before its value is formatted.
        if (cell.isHidden()) {
            workbook.recalcNow(true);
        }
        TextRunBuilder text = new TextRunBuilder();
        // The value is rendered through the cell's own number format.
        cell.style.styleRef.renderTo(workbook.getContext(), cell, text);
        return text.toString();
    }

    /**
     * Whether the headings of the sheet's columns and of its rows show.
     */
    public static class Heading {
        public boolean visible = true;
    }

    public final Heading colHeader = new Heading();

    public final Heading rowHeader = new Heading();

    /**
     * Shows or hides the column headings. The sheet's view has one switch for both kinds of
     * heading: it is on while either shows.
     */
    public void setColHeaderVisible(boolean visible) {
        colHeader.visible = visible;
        // Both heading flags feed the one switch in the default view.
        getDefaultView().setHeadingsShown(colHeader.visible || rowHeader.visible);
    }

    public void setRowHeaderVisible(boolean visible) {
        rowHeader.visible = visible;
        getDefaultView().setHeadingsShown(colHeader.visible || rowHeader.visible);
    }

    @Override
    public int getHeaderHeight() {
        // The row runs give the height of the column headings band.
        return rowInfo.getHeaderSize();
    }

    @Override
    public int getHeaderWidth() {
        return colInfo.getHeaderSize();
    }

    public void clearCalcCache() {
        workbook.getColumnCache();
    }

    public boolean isCellEmpty(int row, int col, boolean recalc) {
        // A position with no cell record gives false; only an existing cell's own isEmpty is
        // reported.
        CellRecord cell = getCell(row, col);
        boolean result = false;
        if (cell != null) {
            if (recalc && cell.isHidden()) {
                workbook.recalcNow(true);
            }
            result = cell.isEmpty();
        }
        return result;
    }

    @Override
    public final int getRowCount() {
        // One past the last stored row index, not a count of non-empty rows.
        return rowTable.size();
    }

    public double getCellNumber(int row, int col, boolean recalc) {
        // An absent cell reads as 0.
        CellRecord cell = getCell(row, col);
        if (cell != null) {
            if (recalc && cell.isHidden()) {
                workbook.recalcNow(true);
            }
            return cell.getNumber();
        }
        return 0.0d;
    }

    public boolean getCellLogical(int row, int col, boolean recalc) {
        // An absent cell reads as false.
        CellRecord cell = getCell(row, col);
        if (cell != null) {
            if (recalc && cell.isHidden()) {
                workbook.recalcNow(true);
            }
            return cell.getBoolean();
        }
        return false;
    }

    public void writeRecord(int id, DrawObject formula) throws com.selnotia.util.XlsException {
        // The formula becomes the built-in name with this id on this sheet, and the name is marked
        // built-in; id 13 passes true as the last flag.
        workbook.setSheetValue(this, formula, DefinedName.builtInName(id), false, id == 13);
        workbook.findRefExact(DefinedName.builtInName(id), this).setBuiltin(true);
    }

    public void writeRecordString(int id, String value) throws com.selnotia.util.XlsException {
        // The text is compiled at cell (0, 0) with the parse options of bit 536870912 before being
        // stored.
        writeRecord(id, workbook.calcEngine().compileText(value, workbook, this, 0, 0, 1085440, null, workbook.getContext().configFor(536870912)));
    }

    private void loadRecord(RangeSet ranges, int id) {
        // Without the built-in name the range set is emptied.
        DefinedName definedName = workbook.findRef(DefinedName.builtInName(id), this);
        if (definedName != null) {
            definedName.getRanges(this, ranges);
        }
        else {
            ranges.clear();
        }
    }

    public void loadPageSetup(RangeSet ranges) {
        // Reads built-in name 13.
        loadRecord(ranges, 13);
    }

    @Override
    public PrintInfo getPrintInfo() {
        // The PrintInfo is the sheet's own object, not a copy.
        return calcState;
    }

    /**
     * The tables of the sheet.
     */
    public StyleSheet getTables() {
        // Creates the tables on first call.
        return getHyperlinks3();
    }

    public void writeDimensions(RangeSet ranges, boolean singleLoad) {
        // Built-in name 6 is read, and read once more without singleLoad; the last read decides
        // the ranges.
        if (!singleLoad) {
            loadSheetView(ranges);
        }
        loadSheetView(ranges);
        // Without that name, the used range is taken and stretched to cover the drawing's last row
        // and column.
        if (ranges.size() == 0) {
            CellRange2 usedRange = new CellRange2();
            copyFrom(usedRange);
            CellRange2 drawRange = new CellRange2();
            // Each shape pulls the last row and column of the drawing range out to its anchor's
            // last cell; the first row and column are set to 0.
            if (hasDrawing()) {
                com.selnotia.drawing.ShapeGroup drawings = getDrawingContainer();
                for (int i = 0; i < drawings.size(); i++) {
                    ControlAnchor anchor = (ControlAnchor) drawings.get(i).getAnchor();
                    drawRange.setFirstRow(0);
                    drawRange.setFirstCol(0);
                    if (anchor.getLastRow() > drawRange.getLastRow()) {
                        drawRange.setLastRow(anchor.getLastRow());
                    }
                    if (anchor.getLastColumn() > drawRange.getLastCol()) {
                        drawRange.setLastCol(anchor.getLastColumn());
                    }
                }
            }
            // Example: cells to row 9, column 3, and a shape reaching row 20, column 2 give rows
            // 0-20, columns 0-3.
            if (!drawRange.isUndefined()) {
                if (usedRange.isUndefined()) {
                    usedRange.assign(drawRange);
                }
                else {
                    if (drawRange.getLastRow() > usedRange.getLastRow()) {
                        usedRange.setLastRow(drawRange.getLastRow());
                    }
                    if (drawRange.getLastCol() > usedRange.getLastCol()) {
                        usedRange.setLastCol(drawRange.getLastCol());
                    }
                }
            }
            // The range is always widened to start at row 0, column 0.
            if (!usedRange.isUndefined()) {
                usedRange.setFirstCol(0);
                usedRange.setFirstRow(0);
                ranges.addRangeCopy(usedRange);
            }
        }
    }

    public void loadSheetView(RangeSet ranges) {
        // Reads built-in name 6.
        DefinedName definedName = workbook.findRef(DefinedName.builtInName(6), this);
        if (definedName != null) {
            definedName.getRanges(this, ranges);
        }
        else {
            ranges.clear();
        }
    }

    public void applyRangeSet(RangeSet ranges) {
        // Reads built-in name 7.
        DefinedName definedName = workbook.findRef(DefinedName.builtInName(7), this);
        if (definedName != null) {
            definedName.getRanges(this, ranges);
        }
        else {
            ranges.clear();
        }
    }

    public final CellRow getCellStyle(int row) {
        // Rows past storage give null; stored gaps give null too.
        return row >= rowTable.size() ? null : rowTable.getRow(row);
    }

    /**
     * The number of row blocks laid out for painting the sheet.
     */
    public int getRowBlockCount() {
        // Null counts as zero blocks.
        return rowBlocks == null ? 0 : rowBlocks.length;
    }

    public RowBlock getRowBlock(int index) {
        return rowBlocks[index];
    }

    /**
     * Drops the cached layout of the row block, so that it is laid out again when next painted;
     * full drops the cached layouts of all blocks.
     */
    public void refreshRowBlock(RowBlock block, boolean full) {
        // full drops both caches; otherwise every cache slot holding this block is cleared.
        if (full) {
            blockCache = null;
            blockBuffer = null;
        } else if (blockCache != null) {
            for (int i = 0; i < blockCache.length; i++) {
                if (blockCache[i] == block) {
                    blockCache[i] = null;
                }
            }
        }
    }

    public final int getFirstRowIndex() {
        // The number of leading null rows, which is the index of the first stored row.
        return rowTable.leadingNullCount();
    }

    public final int getLastRowIndex() {
        // -1 for a sheet with no stored rows.
        return rowTable.size() - 1;
    }

    public SheetViewInfo getAnnotationList() {
        // The default view's entry, made by the EntryList constructor.
        return cellIndex2.firstEntry();
    }

    public void getCellPlainText(int row, int col, boolean recalc, com.selnotia.util.TextBuffer text) {
        // The buffer is cleared first, so an absent cell gives empty text.
        text.clear();
        CellRecord cell = getCell(row, col);
        if (cell != null) {
            if (recalc && cell.isHidden()) {
                workbook.recalcNow(true);
            }
            cell.writeTo(text, workbook.getContext());
        }
    }

    // Combines the column and row formats, caching the merged result per slot.
    @Override
    public CellData getTmpFormat(int row, int col, int slot) {
        // slot chooses one of three cache slots (0 to 2), so up to three callers can hold merged
        // styles at once.
        CellData rowStyle = rowInfo.get(row).getFormat();
        CellData colStyle = colInfo.get(col).getFormat();
        // A row or column run without a style of its own has the workbook's default style.
        if (rowStyle == null) rowStyle = workbook.getDefaultStyle();
        if (colStyle == null) colStyle = workbook.getDefaultStyle();
        CellData result;
        // A non-default column style wins; a non-default row style is then merged on top of it.
        if (colStyle != workbook.getDefaultStyle()) {
            result = colStyle;
            if (rowStyle != workbook.getDefaultStyle() && rowStyle != colStyle) {
                CellData cached = cellFormats[slot];
                // The cache is keyed by the style pair: the column style in rowStyles and the row
                // style in cachedColumns. A repeat pair returns the cached merge.
                if (rowStyles[slot] == result && cachedColumns[slot] == rowStyle) {
                    result = cached;
                }
                else {
                    // A new pair overwrites the slot: the column style is copied, the row style
                    // merged in and flags A and B cleared.
                    rowStyles[slot] = result;
                    cached.copy(result, workbook.getStyleSet());
                    cachedColumns[slot] = rowStyle;
                    cached.mergeFrom(rowStyle);
                    cached.flagB = false;
                    cached.flagA = false;
                    result = cached;
                }
            }
        }
        else {
            // A default column style leaves the row style as the result.
            result = rowStyle;
        }
        return result;
    }

    CellData applyDrawingFormats(CellRecord cell, int row, int col, CellData base) {
        CellData result = base;
        // Conditional-format lists are walked from last to first.
        int remaining = countRows();
        if (row == 18 && col == 8) {
            row++;
            row--;
        }
        outer: while (remaining-- > 0) {
            MergeList merge = changeNotifier.get(remaining);
            // Lists whose bounds cannot hold the cell are skipped before their ranges are
            // searched.
            if (!merge.mayContain(row, col)) {
                continue;
            }
            int rangeCount = merge.getRangeCount();
            // The list applies only when one of its ranges holds the cell.
            do {
                if (rangeCount-- <= 0) {
                    continue outer;
                }
            } while (!merge.getRange(rangeCount).contains(row, col));
            int ruleCount = merge.getRuleCount();
            for (int i = 0; i < ruleCount; i++) {
                CellFormat rule = merge.getRule(i);
                // The first matching rule returns a clone of base with the rule applied; base
                // itself is never changed.
                if (rule.matches(cell, row, col)) {
                    try {
                        result = (CellData) base.clone(workbook.getStyleSet());
                        rule.applyTo(result);
                        return result;
                    }
                    catch (Throwable ex) {
                        // A rule that throws ends that list, and the search goes on with the next
                        // one.
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * The format a merge shows, taken from its first cell: the drawing formats that apply to the
     * cell first, then the style of the table it lies in, as for any other cell.
     */
    CellData getMergedFormat(CellRecord cell, int row, int col, CellData base) {
        // Drawing formats first, then the table style on top.
        return applyTableStyle(cell, row, col, applyDrawingFormats(cell, row, col, base));
    }

    CellData applyTableStyle(CellRecord cell, int row, int col, CellData base) {
        // No tables: base is returned as it is.
        if (hyperlinks == null) {
            return base;
        }
        CellData result = base;
        int count = hyperlinks.size();
        // Tables are loaded when there are any and the workbook's style map is empty.
        if (count > 0 && workbook.pivotsByName.size() == 0) {
            hyperlinks.load();
        }
        for (int i = 0; i < count; i++) {
            SpreadsheetTable table = hyperlinks.getTable(i);
            if (table.containsCell(row, col)) {
                TableStyle style = table.getCustomStyle();
                if (style == null) {
                    TableBuiltInStyles tableBuiltInStyles = table.getTableBuiltInStyles();
                    // A built-in style is looked up by its name plus " 2": built-in style X looks
                    // for "X 2".
                    if (tableBuiltInStyles != null) {
                        String name = tableBuiltInStyles.name() + " 2";
                        style = workbook.pivotsByName.get(name);
                    }
                }
                // The first table holding the cell with a non-empty style returns the styled
                // clone; a failure goes on with the next table.
                if (style != null && style.getStyleCount() != 0) {
                    try {
                        result = (CellData) base.clone(workbook.getStyleSet());
                        table.applyTableStyle(result, row, col, style);
                        return result;
                    }
                    catch (Throwable ignored) {
                    }
                }
            }
        }
        return result;
    }

    public final CellRow getRow(int row) {
        // Same as getCellStyle.
        return row >= rowTable.size() ? null : rowTable.getRow(row);
    }

    public void copyCellTo(int row, int col, com.selnotia.util.CellValue target) {
        // Absent rows or cells reset the target.
        if (row < rowTable.size()) {
            CellRow cellRow = rowTable.getRow(row);
            if (cellRow != null) {
                CellRecord cell = cellRow.getCell(col);
                if (cell != null) {
                    target.setFrom(cell);
                    return;
                }
            }
        }
        target.reset();
    }

    public short getCellFormatIndex(int row, int col) {
        // The type of the effective number format, as setCellFormula and importCsvData test it.
        CellRecord cell = getCell(row, col);
        CellData effective;
        if (cell != null) {
            effective = cell.style;
        }
        else {
            // Without a cell, a non-default column style counts only when its flagT is set;
            // otherwise the row format is used.
            CellData colStyle = colInfo.get(col).getFormat();
            if (colStyle != null && colStyle != workbook.getDefaultStyle()) {
                effective = colStyle;
                if (!colStyle.flagT) {
                    effective = rowInfo.get(row).getFormat();
                }
            }
            else {
                effective = rowInfo.get(row).getFormat();
            }
            // A row without a style of its own has the workbook's default style.
            if (effective == null) effective = workbook.getDefaultStyle();
        }
        return effective.styleRef.getType();
    }

    public final CellRow getOrCreateRow(int row) {
        // Storage grows first so the new row can be stored at its index.
        if (rowTable.size() <= row) {
            rowTable.ensureCapacity(row + 1);
        }
        CellRow cellRow = rowTable.getRow(row);
        // A new row is stored before it is returned, so the next lookup finds it.
        if (cellRow == null) {
            cellRow = new CellRow(this);
            rowTable.setElement(row, cellRow);
        }
        return cellRow;
    }

    @Override
    public boolean isColHidden(int i) {
        // Returns the hidden flag of the column's run.
        return colInfo.get(i).isHidden();
    }

    @Override
    public boolean isDefaultRowHeightAutomatic() {
        return rowInfo.defaultAutoHeight;
    }

    public boolean hasUrlLink(int row, int col) {
        // A formula cell counts as a link when its owner is floating.
        CellRecord cell = getCell(row, col);
        if (cell != null && cell.isHidden()) {
            DrawObject owner = cell.getOwner();
            return owner != null && owner.isFloating();
        }
        return false;
    }

    public boolean hasCellAt(int row, int col) {
        // True only when exactly one hyperlink meets the cell.
        com.selnotia.ss.link.AnnotationSet hit = getAnnotationRange(row, col, row, col);
        return hit != null && hit.size() == 1;
    }

    @Override
    public boolean isHyperlink(int i, int j) {
        // Either a hyperlink area or a floating formula.
        return hasCellAt(i, j) || hasUrlLink(i, j);
    }

    @Override
    public boolean isRowHeightAutomatic(int i) {
        // The run's heightSynced flag gives the automatic-height state.
        return rowInfo.get(i).heightSynced;
    }

    @Override
    public boolean isRowHidden(int i) {
        return rowInfo.get(i).isHidden();
    }

    /**
     * Whether the workbook has a style at index that is not marked unused.
     */
    public boolean isStyleUsed(int index) {
        // Null for an absent style index, so out-of-range indexes read as not used.
        CellData style = workbook.getXf(index);
        return style != null && !style.isUnusedIndexFlag();
    }

    public boolean getCellValueOrEmpty(int row, int col, com.selnotia.util.CellValue target) {
        // Numbers copy out and return true; empty or absent cells give zero and true; any other
        // value returns false with the target untouched.
        if (row < rowTable.size()) {
            CellRow cellRow = rowTable.getRow(row);
            if (cellRow != null) {
                CellRecord cell = cellRow.getCell(col);
                if (cell != null) {
                    if (cell.isNumber()) {
                        target.setNumber(cell.numberValue);
                        return true;
                    }
                    if (cell.isEmpty()) {
                        target.setZero();
                        return true;
                    }
                    return false;
                }
            }
        }
        target.setZero();
        return true;
    }

    public void clearSheetCache() {
        // Calls getPivotCache on the workbook.
        workbook.getPivotCache();
    }

    public void fillFormula(int r1, int c1, int r2, int c2, com.selnotia.util.CharBuffer chars,
                            com.selnotia.util.FormatOptions options) throws com.selnotia.util.XlsException {
        // Code 16 calls the SheetEditor clear hook on the range.
        checkLocked(r1, c1, r2, c2, (short) 16);
        // The formula is first written to the top-left cell only.
        setCellParsed(r1, c1, true, chars, false, options);
        CellRecord cell = getCell(r1, c1);
        // adjustRange and draw place the formula's block over the whole range.
        cell.adjustRange(r1, c1);
        cell.getOwner().draw(workbook.calcEngine(), r1, c1, r2, c2);
        CellRange2 origin = new CellRange2(r1, c1);
        CellRange2 extra = new CellRange2();
        // The rest of the first row is copied from the top-left cell, then all later rows from it,
        // as a formula copy (mode 1). Example: rows 0-2, columns 0-1 copy into (0,1), then into
        // rows 1-2, columns 0-1.
        if (c2 > c1) {
            extra.set(r1, c1 + 1, r1, c2);
            copyRange(extra, this, origin, null, (short) 0, false, (short) 1, false);
        }
        if (r2 > r1) {
            extra.set(r1 + 1, c1, r2, c2);
            copyRange(extra, this, origin, null, (short) 0, false, (short) 1, false);
        }
    }

    public void exportToFile(String fileName, StyleSource source, boolean includeStyles, boolean includeHidden) throws Exception {
        // The file is closed even when writing throws.
        com.selnotia.io.TextFileWriter out = new com.selnotia.io.TextFileWriter(fileName);
        try {
            writeTo(source, out, includeStyles, includeHidden, true);
        }
        finally {
            out.close();
        }
    }

    public void setCellText(int row, int col, String text, com.selnotia.util.FormatOptions options) throws com.selnotia.util.XlsException {
        // The text is parsed as a value, not as a formula.
        setCellText(row, col, false, text, options);
    }

    /**
     * Writes the cells of source to out as tab-separated text, a line to a row, the lines ending
     * in "\r\n". formatted writes each value as its number format shows it, else the plain value;
     * hidden rows and columns are left out unless includeHidden; quote puts a value that holds a
     * tab, a quote or a line break in quotes, its quotes doubled.
     */
    void writeTo(StyleSource source, TextOutput out, boolean formatted, boolean includeHidden, boolean quote) throws Exception {
        // One builder holds each cell's text in turn, cleared before each.
        final TextRunBuilder text = new TextRunBuilder();
        // Rows past the last stored one are never written.
        final int lastRow = Math.min(source.getRow2(), getLastRowIndex());
        for (int row = source.getRow1(); row <= lastRow; row++) {
            // Hidden rows are left out unless includeHidden.
            if (!includeHidden && isRowHidden(row)) {
                continue;
            }
            final CellRow cellRow = getCellStyle(row);
            boolean first = true;
            // Every column of the source is written, absent cells as empty fields.
            for (int col = source.getCol1(); col <= source.getCol2(); col++) {
                if (!includeHidden && isColHidden(col)) {
                    continue;
                }
                text.clear();
                // A tab precedes every field but the first written one.
                if (!first) {
                    text.append('\t');
                }
                first = false;
                final CellRecord cell = cellRow != null ? cellRow.getCell(col) : null;
                if (cell != null) {
                    final int start = text.length();
                    if (formatted) {
                        cell.style.styleRef.renderTo(getCellPool(), cell, text);
                    } else {
                        cell.writeTo((TextBuffer) text, getCellPool());
                    }
                    // Quoting only looks at the text after the tab. Example: a"b becomes "a""b".
                    if (quote && (text.indexOfChar(start, '\t') != -1 || text.indexOfChar(start, '"') != -1
                            || text.indexOfLineEnd(start) != -1)) {
                        // Each quote found gets a second one inserted before it, and the search
                        // resumes past both.
                        int pos = start;
                        while ((pos = text.indexOfChar(pos, '"')) != -1) {
                            text.insert("\"", pos);
                            pos += 2;
                        }
                        text.insert("\"", start);
                        text.appendText("\"");
                    }
                }
                // The field is written with its tab, even when the cell is absent.
                out.write(text);
            }
            // Each row ends with "\r\n", even when all its fields were hidden.
            text.clear();
            text.append('\r');
            text.append('\n');
            out.write(text);
        }
    }

    private SheetSettings settings;
    CellData[] cachedRowStyles;
    CellData[] cachedColStyles;
    boolean pendingUpdate;
    private CellWalker pendingEdit;
    int sheetId;
    short displayFlags;
    public short optionFlags;
    int layoutVersion;
    /** When set, changes do not mark the book dirty. */
    boolean isReadOnly;

    public void resetSheet() {
        // Type 1 is the value isChartSheet tests for; the sheet's objects list is emptied.
        setSheetType((short) 1);
        sheetObjects.clear();
    }

    /**
     * Clears this sheet's data.
     */
    private void clearSheet(boolean resetAll) {
        // The base data is always cleared; resetAll also clears runs, formats, objects, print
        // settings, names and hyperlinks.
        super.clear();

        // With resetAll the code name and sheet name become empty strings, not null.
        if (resetAll) {
            rowInfo.clear();
            colInfo.clear();

            clearFormats();
            sheetObjects.clear();

            calcState.clear();

            codeName = "";
            sheetName = "";
            annotationList.clear();
        }
    }

    /**
     * Stores a row in the row table.
     * @param orig row to store.
     */
    void setRowData(int row, CellRow orig) {
        // A null row drops the row's storage.
        rowTable.setElement(row, orig);
    }


    /**
     * Puts a cell into an existing row.
     */
    public void setCellAt(int r, int col, CellRecord cell) {
        // The row must already exist; no row is created here.
        rowTable.getRow(r).cells[col] = cell;
    }


    void ensureRowCapacity(int row) {
        // Only grows storage; no row objects are created.
        if (row >= rowTable.size())
            rowTable.ensureCapacity(row + 1);
    }

    void ensureRowWithFlagCapacity(int row, boolean copyRowHeader) {
        if (row >= rowTable.size())
            rowTable.ensureCapacity(row + 1);
    }

    /**
     * Raises the recorded value to col if col is larger.
     */
    void invalidateColumn(int col) {
        // Keeps the largest column passed.
        if (col > extraFlags) extraFlags = col;
    }

    boolean matchesRowTitle(String sName)
    {
        // Compares the sheet name with the book context's name rule.
        return getBook().getContext().namesEqual(sheetName, sName);
    }

    boolean isValidSheetName(String sName)
    {
        // Compares the code name with the book context's name rule.
        return getBook().getContext().namesEqual(codeName, sName);
    }

/**
 * Sets the sheet name and, if requested, notifies the book.
 * @param sName new name.
 */
    void setRowTitle(String sName, boolean global, boolean notify) {
        // Nothing happens when the name is unchanged, null against null included.
        if (((sheetName == null) != (sName == null)) ||
            ((sName != null) && !sName.equals(sheetName))) {
            this.sheetName = sName;
            // Only global changes reach the book: modified mark, engine dirty, and a sheet-wide
            // notice when the sheet has an index.
            if (global) {
                workbook.markModified(false, 16384);
                // The engine takes the new name into its sheet list before its next use.
                workbook.calcEngine().markDirty();
                if (sheetIndex >= 0) {
                    // Notify the book that the sheet name has changed.
                    workbook.applyFlags(4,
                        32, sheetIndex, 1048575, 16383,
                        sheetIndex, -2, -2);
                }
                // notify also fires structure and layout events.
                if (notify) {
                    markDirtyFlag();
                    markLayoutDirty();
                }
            }
        }
    }
/**
 * Combines an inherited style with a style. When the style is the book's
 * default, the inherited style is returned; otherwise a merged style is
 * registered with the book if needed.
 */
    CellData resolveStyle(CellData inherentStyle, CellData Style)
    {
        // Example: a default style returns the inherited one; a style equal to the inherited one
        // returns as is; two different non-default styles give their interned merge.
        if (Style != workbook.getDefaultStyle())
        {
            if(inherentStyle != workbook.getDefaultStyle())
            {
                if(inherentStyle != Style)
                {
                    // The merge is made on a clone, so neither input style is changed.
                    CellData mergedStyle = (CellData)Style.clone(workbook.getStyleSet());
                    mergedStyle.inheritFrom(inherentStyle);
                    Style = workbook.intern(mergedStyle);
                }
            }
        }
        else
        {
            Style = inherentStyle;
        }
        return Style;
    }
/**
 * Returns the style at r/c resolved from the row and column styles; a row or column without a
 * style of its own has the book's default style.
 */
    CellData getStyleAt(int r, int c) {
        // The row's style is inherited and the column's laid over it; absent styles count as the
        // book default.
        CellData rowFormat = rowInfo.getNode(r).getStyle();
        CellData colFormat = colInfo.getNode(c).getStyle();
        return resolveStyle(rowFormat != null ? rowFormat : workbook.getDefaultStyle(),
                colFormat != null ? colFormat : workbook.getDefaultStyle());
    }

    /**
     * Returns the cell at r/c, creating or replacing it through the factory when needed.
     */
    public CellRecord getOrCreateCell(int r, int c, boolean retValue, boolean probeStyle,
                                      boolean doMerge, CellRecord.Factory factory) {
        // The row is created when absent, so this always leads to a cell.
        CellRow row = getOrCreateRow(r);
        CellRecord cell = row.getCell(c);
        CellRecord realCell = cell;
        // Cleared on every call, so it only reports the replacement made by this call.
        lastReplaced = null;

        ChangeTracker tempBuffer = workbook.changeTracker;
        // The change tracker moves to a new mark when the cell's mark, or the base mark for an
        // absent cell, is 1 or lower.
        if ((cell == null ? tempBuffer.baseMark : cell.getChangeMark()) <= 1)
            tempBuffer.nextMark();

        // With retValue, a replaceable cell is taken out and kept in lastReplaced.
        if (cell != null && retValue && cell.isReplaceable()) {
            lastReplaced = cell;
            cell = null;
        }

        // A new cell is made when there is none or the factory does not accept the one present.
        if (cell == null || factory.accepts(cell) == false) {
            // The new cell's style: the old cell's style, else the row-and-column style when
            // probeStyle, else the book default.
            cell = factory.create(this, (realCell == null) ?
                (probeStyle ? getStyleAt(r, c) : workbook.getDefaultStyle()) :
                realCell.getStyle(), r, c);

            // An old cell is removed first and the layout marked dirty; for a new slot the row
            // just grows.
            if (realCell != null) {
                if (lastReplaced != null)
                    row.setCell(c, null);
                else
                    row.setCell(c, null);

                markLayoutDirty();
            } else
                row.growIfNeededInternal(c);

            // Replace the cell.
            row.setCell(c, cell);
        }

        // The cell takes the tracker's current mark.
        cell.setChangeMark(tempBuffer.currentMark());

        // With doMerge, the rows of the cell's merged area are refreshed.
        if (doMerge)
            applyMergeCell(r, c, cell);

        // The flagged state carries over to a replacement cell.
        if (realCell != null && realCell.isFlagged()) {
            cell.setFlagged(true);
        }
        // Every call marks the book dirty, even when an existing cell is returned unchanged.
        markDirty();

        return cell;
    }

/**
 * Gets or creates a cell using the sheet's default cell factory.
 */
    public CellRecord getCellWithDefaults(int r, int c, boolean retValue, boolean probeStyle, boolean doMerge) {
        // Uses the sheet's own factory.
        return getOrCreateCell(r, c, retValue, probeStyle, doMerge, cellFactory);
    }

/**
 * Gets or creates a cell using the calculator's cell factory.
 */
    public CellRecord getCellUsingFactory(int r, int c, boolean retValue, boolean probeStyle, boolean doMerge) {
        // Uses the engine's factory, which makes formula-capable cells.
        return getOrCreateCell(r, c, retValue, probeStyle, doMerge, workbook.calcEngine().getCellFactory());
    }


    /**
     * Refreshes the rows covered by the cell, including its merged area.
     */
    private void applyMergeCell(int r, int c, CellRecord cell) {
        // A merged cell refreshes down to its merged area's last row; otherwise just its own row.
        int fromRow = r;
        int toRow = r;

        if (cell.style.merged) {
            toRow = getMergedCell(r, c).getLastRow();
        }

        refreshRange(fromRow, toRow, false, true);
    }

    /**
     * Get temporary value.
     * This returns the same cleared value on every call, so it is not thread-safe.
     */
    Value getTempValue() {
        if (lastFormula == null)
            lastFormula = new Value();
        lastFormula.clear();
        return lastFormula;
    }

    public void refreshLayout() {
        // Only the book's modified flag is set.
        workbook.markModified(false, 16384);
    }

    public void updateLayout(boolean updateLayout, boolean markDirty) {
        // The first argument reaches updateLayoutFull as rows and the second as cols; markDirty is
        // always true here.
        updateLayoutFull(updateLayout, markDirty, true);
    }

    void updateLayoutFull(boolean rows, boolean cols, boolean markDirty) {
        // The cols branch calls clearCellRange over all rows.
        if (cols)
            clearCellRange(0, 1048575);
        if (markDirty)
            workbook.markModified(false, 16384);

        // The notice type is 4, or 4 with 8 when rows change, which also sets hint 128.
        int style = 4;
        int wflags = 0;

        if (rows) {
            style |= 8;
            wflags = 128;
        }

        // The notice covers the whole sheet, rows 0 to 1048575 and columns 0 to 16383.
        if (sheetIndex >= 0) {
            workbook.applyFlags(style, wflags, sheetIndex, 1048575, 16383,
                sheetIndex, -2, -2);
        }
    }

    /**
     * Only orders the bounds locally; nothing else is changed.
     */
    public void clearCellRange(int fromRow, int toRow) {
        if (fromRow > toRow) {
            int tmp = fromRow;
            int low = toRow;
            int high = tmp;
        }
    }

    void notifyRangeChange(int top, int bottom)
    {
        // recalcCell receives the two values as given.
        this.workbook.calcEngine().recalcCell(this, top, bottom);
    }

    void setColStyleRange(int firstCol, int lastCol, boolean forceHidden, int flags,
                           CellData style, int xfSize, boolean updateBook, boolean forStore)
                            throws XlsException {
        // The book is marked modified before the column runs change.
        workbook.markModified(false, 16384);
        colInfo.setFormat(firstCol, lastCol, forceHidden, false, flags,
            style, xfSize, updateBook, forStore, 0.0);
    }

    @Override
    public void setColWidth(int firstCol, int lastCol, int width, boolean updateBook) throws XlsException {
        // Bracketed by applyRangeFormat and clearRangeFormat from column firstCol, so locked range
        // objects are adjusted once.
        applyRangeFormat(false, true, 0, firstCol);
        colInfo.setSize(firstCol, lastCol, width, updateBook, false);
        updateLayout(false, true);
        clearRangeFormat(false, true, 0, firstCol);
    }

    public void hideColumn(int col) throws XlsException {
        // Bracketed from column 0; setFlag with false on the column.
        applyRangeFormat(false, true, 0, 0);
        colInfo.setFlag(col, false);
        updateLayout(false, true);
        clearRangeFormat(false, true, 0, 0);
    }

    @Override
    public void setColHidden(int firstCol, int lastCol, boolean hide) throws XlsException {
        // Bracketed from column firstCol.
        applyRangeFormat(false, true, 0, firstCol);
        colInfo.setHidden(firstCol, lastCol, hide);
        updateLayout(false, true);
        clearRangeFormat(false, true, 0, firstCol);
    }

    public void setRowStyleRange(int fromRow, int toRow, boolean unhide, boolean hide,
        int flags, CellData format, int xfSize, boolean updateBook, boolean forStore, double rowHeight) throws XlsException {

        // The book is marked modified before the row runs change.
        workbook.markModified(false, 16384);
        rowInfo.setFormat(fromRow, toRow, unhide, hide, flags,
            format, xfSize, updateBook, forStore, rowHeight);
    }

    public void setColWidthRange(int fromCol, int toCol, int width, boolean updateBook, boolean store) throws XlsException {
        // The sizes are set on rowInfo for indexes fromCol to toCol, bracketed as a row change;
        // store also decides the second argument to updateLayout.
        applyRangeFormat(true, false, fromCol, 0);
        rowInfo.setSize(fromCol, toCol, width, updateBook, store);
        // The layout update receives store, so a non-store change does not pass it on.
        updateLayout(false, store);
        clearRangeFormat(true, false, fromCol, 0);
    }

    void setRowHiddenFlag(int row, boolean flag) throws XlsException {
        // Bracketed from row 0.
        applyRangeFormat(true, false, 0, 0);
        rowInfo.setFlag(row, flag);
        // The flag itself is passed as the second layout argument.
        updateLayout(false, flag);
        clearRangeFormat(true, false, 0, 0);
    }

    /**
     * Hides or shows rows firstRow to lastRow, as an autofilter does with the rows it filters. The
     * book's formulas are calculated again, since SUBTOTAL and AGGREGATE leave hidden rows out.
     */
    public void setRowsHidden(int firstRow, int lastRow, boolean hide) throws XlsException {
        // Each row is set on its own, bracketed each time.
        for (int row = firstRow; row <= lastRow; row++) {
            setRowHiddenFlag(row, hide);
        }
        // Cleared once after all rows.
        workbook.clearFormulaCache();
    }

    /**
     * A copy of the text owned by this sheet, for texts that objects of the sheet keep (a pivot
     * table's title).
     */
    public TextBuffer intern(TextBuffer text) {
        // A new buffer is made, so later changes to text do not reach the copy.
        return text == null ? null : new TextBuffer(text);
    }

/**
 * Sets the hidden state for rows unless the sheet's protection forbids it.
 */
    public void setHiddenIfVisible(int r, int flags, boolean updateBook) throws XlsException {
        // Applied when updateBook is set, when row r is not hidden, or when the protection
        // allows formatting rows (16). Otherwise the call does nothing.
        if (updateBook || (isRowHidden(r) == false) || (isAllowed(16)))
            applyFormatTo(r, flags, updateBook);
    }

    /**
     * Sets the hidden state for rows and updates cells and layout; the formulas of the book are
     * calculated again.
     */
    public void applyFormatTo(int r, int flags, boolean updateBook) throws XlsException {
        // Bracketed from row r.
        applyRangeFormat(true, false, r, 0);
        // flags and updateBook go to the row runs unchanged.
        rowInfo.setHidden(r, flags, updateBook);
        // The layout update receives the negation of updateBook.
        updateLayout(false, !updateBook);
        clearRangeFormat(true, false, r, 0);
        workbook.clearFormulaCache();
    }

    /**
     * Only sets the row height.
     * @param fromRow first row to set.
     * @param toRow last row to set.
     * @param height new height.
     */
    public void setRowHeightRange(int fromRow, int toRow, double height) {
        // Only the row heights change; no layout update or refresh is made.
        rowInfo.setHeight(fromRow, toRow, height);
    }

    /**
     * Resolve the block for a cell.
     */
    private DrawObject resolveCellBlock(int r, int c, CellRecord cell, CopyContext context) {
        // Returns the formula block for the copy of cell written at (r, c).
        DrawObject block = cell.getBlock();
        // An unshared block is cloned for the context and its off-sheet references dropped, with
        // the offset between the new and old positions.
        if (block.isShared() == false)
        {
            DrawObject range = workbook.calcEngine().dropOffSheetRefs((ArrayFormula) block.cloneFor(context), r, c,
                    r - cell.getRow(), c - cell.getCol());
            return range;
        }

        // A shared block's bounds, before clipping.
        int oldref_r1 = block.getFirstRow();
        int oldref_c1 = block.getFirstCol();
        int oldref_r2 = block.getLastRow();
        int oldref_c2 = block.getLastCol();
        // A cell inside its own block on this sheet keeps the block.
        if ((r >= oldref_r1) && (r <= oldref_r2) && (c >= oldref_c1) && (c <= oldref_c2) &&
            (cell.sheet == this)) {
            return block;
        }

        // The block is clipped to the source range held in bufferRange.
        if (oldref_r1 < bufferRange.getFirstRow())
            oldref_r1 = bufferRange.getFirstRow();
        if (oldref_r2 > bufferRange.getLastRow())
            oldref_r2 = bufferRange.getLastRow();
        if (oldref_c1 < bufferRange.getFirstCol())
            oldref_c1 = bufferRange.getFirstCol();
        if (oldref_c2 > bufferRange.getLastCol())
            oldref_c2 = bufferRange.getLastCol();

        // The source cell's own position in the block decides what it gets.
        int orig_r = cell.getRow();
        int orig_c = cell.getCol();

        // The top-left cell of the clipped block gets a clone placed at its new position with the
        // same size, clipped to anchorRange. Example: block rows 2-4 moved 10 rows down lands on
        // rows 12-14.
        if (orig_r == oldref_r1 && orig_c == oldref_c1)
        {
            DrawObject range = block.cloneFor(context);
            int newref_r = r;
            int newref_c = c;
            // The far corner keeps the clipped block's size: r + (r2 - r1), c + (c2 - c1).
            int r2 = r + (oldref_r2 - oldref_r1);
            int c2 = c + (oldref_c2 - oldref_c1);
            if (newref_r < anchorRange.getFirstRow())
                newref_r = anchorRange.getFirstRow();
            if (r2 > anchorRange.getLastRow())
                r2 = anchorRange.getLastRow();
            if (newref_c < anchorRange.getFirstCol())
                newref_c = anchorRange.getFirstCol();
            if (c2 > anchorRange.getLastCol())
                c2 = anchorRange.getLastCol();
            // draw places the clone; the original block is left as it was.
            range.draw(workbook.calcEngine(), newref_r, newref_c, r2, c2);

            return range;
        }
        else
        {
            // Any other cell takes the block already written at the corresponding top-left; in the
            // example above, cell (3, 1) reads the block of cell (12, 1).
            CellRecord crn = getCell(r - (orig_r - oldref_r1), c - (orig_c - oldref_c1));
            return crn.getBlock();
        }
    }

    /**
     * Fills empty cells in the range with blank cells of the given style.
     */
    public void fillFormats(int r1, int c1, int r2, int c2, CellData xf) {
        // New cells take the tracker's current mark.
        int null_changemark = workbook.changeTracker.currentMark();
        // Storage grows to the last row before rows are made.
        ensureRowCapacity(r2);
        for (int r = r1; r <= r2; r += 1) {
            CellRow row = getOrCreateRow(r);
            // Each row grows to the last column first.
            row.growIfNeeded(c2);
            CellRecord[] cells = row.cells;
            for (int c = c1; c <= c2; c += 1) {
                // Only empty slots get a blank cell; existing cells keep their style.
                if (cells[c] == null) {
                    cells[c] = new CellRecord(this, xf);
                    cells[c].setChangeMark(null_changemark);
                }
            }
        }
    }

    void clearCellAt(int r) {
        // Only stored rows are dropped.
        if ((r <= getLastRowIndex()) &&
            (getCellStyle(r) != null))
            setRowData(r, (CellRow)null);
    }

    boolean usesStyle(CellData cf) {
        // True as soon as any column run has a style other than cf.
        RowInfo node = colInfo.getFirstNode();
        if (cf != node.getStyle()) return true;
        while ((node = node.next) != null)
            if (cf != node.getStyle()) return true;
        return false;
    }

    public void setEditState(int tr, int tc, int firstRow, int firstCol, int lastRow,
        int lastCol, boolean rowRange, boolean global,
        boolean ignoreFilter, boolean batch, int flags) throws XlsException {
        // Arguments map by position: tr and tc are the start row and column, firstRow and firstCol
        // the end row and column, lastRow the row shift (colDelta), lastCol the column shift
        // (rowDelta), rowRange insert, global delete, ignoreFilter formula updates and batch
        // border shifting.
        pendingEdit = new CellWalker(tr, tc, firstRow, firstCol, lastRow, lastCol,
            rowRange, global, ignoreFilter, batch, flags);
    }

    /**
     * Whether setEditState left an edit that is not yet committed or released.
     */
    public boolean hasPendingEdit() {
        // True from setEditState until releaseEdit or a successful commitEdit.
        return pendingEdit != null;
    }

    public void releaseEdit() {
        // Releases the walker's lists and drops it.
        if (pendingEdit != null) {
            pendingEdit.releaseLists();
            pendingEdit = null;
        }
    }

    public void commitEdit() throws XlsException {
        // Requires setEditState to have been called first. If applyShift() throws, releaseEdit is not
        // reached and the edit stays pending.
        pendingEdit.applyShift();
        releaseEdit();
    }

    /**
     * Reads tab-separated text into the sheet from the first cell of area, as importCsvData reads
     * a file; area's last row and column are set from the text.
     * @param rawText true to store the text without applying detected formats.
     * @param clear true if the target area should be cleared first.
     */
    public void addNamedRange(final String text, CellArea area, boolean rawText, boolean clear) throws XlsException {
        // Char 0 marks the end of input, so reading stops at the first NUL in text.
        CharSource source = new CharSource() {
            private int pos;

            @Override
            public char read() {
                // reset sets the position back to 0, since the import reads the text in several
                // passes.
                return pos < text.length() ? text.charAt(pos++) : (char) 0;
            }

            @Override
            public void reset() {
                pos = 0;
            }
        };
        try {
            // The IOException from the import is wrapped as XlsException.
            importCsvData(area, source, rawText, false, clear);
        } catch (IOException e) {
            throw new XlsException(e);
        }
    }

    /**
     * Reads delimited text into the sheet.
     * @param ctx target area; its last row and column are set from the data.
     * @param df data feed to read from.
     * @param rawText true to store the text without applying detected formats.
     * @param fastLoad true to create the cells directly in the rows.
     * @param clear true if the target area should be cleared first.
     */
    public void importCsvData(CellArea ctx, CharSource df,
        boolean rawText, boolean fastLoad, boolean clear)
        throws XlsException, IOException
    {
        // Tab is used when a separator is set to nothing and detection finds no commas.
        char delim = '\t';

        // A separator of 0 asks for detection; any other value is used as is.
        char CSVSperator = workbook.separator;
        if(CSVSperator == 0) //okay,we try to detect the separator automatically
        {

        // Tabs add one and commas take one away: "a,b\tc,d" ends at -1, so comma is chosen; ties
        // keep tab.
        int sawDelim=0;
        char c = df.read();
        char lastChar;

        // Count tabs against commas to pick the separator.
        while (c != 0) {
            // A line is read to its line end; the counts run over the whole input.
            while ((c != '\r') && (c != '\n')) {
                if (c == '\t')
                    ++sawDelim;
                if(c==',')
                    --sawDelim;
                if ((c = df.read()) == 0)
                    break;
            }

            // "\r\n" counts as one line end.
            if ((c == '\r') || (c == '\n')) {
                lastChar = c;
                c = df.read();

                if (lastChar == '\r') {
                    if (c == '\n')
                        c = df.read();
                }
            } else
                break;
        }

        // More commas than tabs choose comma.
        if (sawDelim < 0)
            delim = ',';

        // The source is rewound before rows are counted.
        df.reset();

        }
        else
            delim = CSVSperator; //respect to separator set by user

        // First pass counts lines and the widest line's fields. Example: "a,b\r\nc" gives 2 rows
        // and 2 columns.
        int maxRows = 0;
        int maxCols = 1;
        char c = df.read();
        // An empty source gives 0 rows.
        while (c != 0) {
            ++maxRows;
            int col = 1;
            boolean inQuote = false;

            while ((c != '\r') && (c != '\n')) {
                // Each quote toggles the in-quote state, so separators between quotes do not start
                // a field.
                inQuote = (c == '"') != inQuote;

                if ((c == delim) && (inQuote == false))
                    ++col;

                if ((c = df.read()) == 0) {
                    break;
                }
            }

            // The widest line sets the column count.
            if (col > maxCols)
                maxCols = col;

            // A line end is consumed, "\r\n" as one; input ending without one stops counting.
            if ((c == '\r') || (c == '\n')) {
                char cc = c;
                c = df.read();

                if (cc == '\r') {
                    if (c == '\n')
                        c = df.read();
                }

                continue;
            }

            break;
        }

        // The area's last row and column are set even for empty input, where the last row becomes
        // the first minus 1.
        ctx.setLastRow(ctx.getFirstRow() + maxRows - 1);
        ctx.setLastCol(ctx.getFirstCol() + maxCols - 1);

        // Empty input ends here with nothing written.
        if (maxRows == 0) {
            return;
        }

        // Data reaching past the last row or column is refused before any cell changes.
        if ((ctx.getLastRow() > 1048575) || (ctx.getLastCol() > 16383))
        {
       throw new XlsException("exceed the max row/col(0xfffff/0x3fff) limitations");
        }

        // The source is rewound again for the write pass.
        df.reset();

        // The clear passes flags 7, mode 7 (fastLoad) or 6, and rawText as its fillInfos argument.
        if(clear)
            clear(ctx.getFirstRow(), ctx.getFirstCol(), ctx.getLastRow(), ctx.getLastCol(), false, (short) 7, fastLoad ? (short) 7 : (short) 6, rawText);
        // Storage grows to the last row before rows are made.
        ensureRowCapacity(ctx.getLastRow());

        // Fields hold at most 32767 chars; the 32768th stops with error 25.
        final char[] buf = new char[32768];
        // One-element out parameter: parseValue writes the number format index it detected, -1
        // when none.
        final short[] formatUsed = new short[1];
        boolean finished = false;

        // The builder is handed back in the finally block.
        TextBuilder cbs = getCellPool().acquireBuilder();

        Workbook book = workbook;
        // Cells made in fast load take this mark.
        int null_changemark = book.changeTracker.currentMark();
        try {
        int r = ctx.getFirstRow();
        c = df.read();

        while (c != 0) {
            // Each line's row is made before its fields are read.
            CellRow workingrow = getOrCreateRow(r);
            int col = ctx.getFirstCol();
            while ((c != 0) && (c != '\r') && (c != '\n')) {
                // ptr counts the chars kept for the field.
                int ptr = 0;
                boolean inQuote = false;
                boolean onlyOneQuoteinCell=false;
                // Counts consecutive quotes, so doubled quotes inside a quoted field keep one.
                int quoteCountinCell = 0;
                while (true) {
                    // Trace of "a""b": the opening quote is dropped, a kept, the first of the two
                    // quotes dropped, the second kept, b kept, the closing quote dropped, giving
                    // a"b.
                    boolean isQuote = (c == '"');
                    inQuote = isQuote != inQuote;
                    if (isQuote)
                        ++quoteCountinCell;
                    else
                        quoteCountinCell =0;
                    // Separators and line ends inside quotes belong to the field.
                    if (((c == '\r') || (c == '\n') || (c == delim)) && (inQuote == false)) {
                        break;
                    }

                    // A field reaching 32767 chars is refused with error 25.
                    if (ptr == 32767)
                        throwSXException((short) 25);

                    // Skip an opening quote and a closing quote; of two quotes in a row one is kept.
                    if (((inQuote == false) || (quoteCountinCell != 1)) && ((inQuote == true) || (isQuote == false)))
                        buf[ptr++] = c;

                    // A 0 char ends the field and the input.
                    if ((c = df.read()) == 0)
                        break;
                }

                // Empty fields write no cell.
                if (ptr != 0) {
                    // True means keep the field as text (leading zeros).
                    final boolean isDigitString = isNumericText(buf, ptr);
                    cbs.set(buf, 0, ptr);
                    formatUsed[0] = -1;

                    CellRecord xCell;
                    // fastLoad makes the cell directly in the row, with the row-and-column style,
                    // skipping getOrCreateCell.
                    if (fastLoad)
                    {// the cell is created directly in the row
                        workingrow.growIfNeededInternal(ctx.getLastCol());
                        xCell = new CellRecord(this, getStyleAt(r, col));
                        xCell.setChangeMark(null_changemark);
                        // Text is stored for leading-zero numbers, cells of text-format type 8 and
                        // values that do not parse.
                        if (isDigitString || (xCell.style.styleRef.getType() == 8) || !(xCell.parseValue(getCellPool(), cbs, rawText ? null : formatUsed)))
                            xCell.setText(cbs);
                        workingrow.setCell(col, xCell);
                    }
                    else
                    {
                        // Otherwise the cell is fetched with its style and without merge refresh.
                        xCell = getCellWithDefaults(r, col, false, true, false);
                        if (isDigitString || xCell.style.styleRef.getType() == 8 || !(xCell.parseValue(getCellPool(), cbs, rawText ? null : formatUsed)))
                            xCell.setText(cbs);
                    }
                    // Unless rawText, a detected format is applied when it differs from the
                    // cell's.
                    if ((rawText == false) && (formatUsed[0] >= 0)) {
                        NumberFormatCode cbFormat = book.getFormat(formatUsed[0]);
                        if (cbFormat != xCell.style.styleRef)
                            applyRangeEffect(new CellRange2(r, col), cbFormat);
                    }
                }

                // A separator moves to the next column; other stops end the line.
                if (c == delim) {
                    ++col;
                    c = df.read();
                }
            }

            // Each finished row is compacted.
            rowTable.compactRow(r);

            // Input ending mid-line stops the loop after that row.
            if ((c != '\r') && (c != '\n'))
               break;

            // "\r\n" counts as one line end.
            char cc = c;
            c = df.read();

            if (cc == '\r') {
                if (c == '\n')
                    c = df.read();
            }

            ++r;
        }
        // Reached only when every line was read without an exception.
        finished = true;
        } finally {
            // A failed import aborts the book's changes.
            getCellPool().releaseBuilder(cbs);
            if (finished == false)
                book.abortChanges();
        }

        // Storage is shrunk after the last row.
        rowTable.shrink();
    }

    private boolean isNumericText(char[] buf, int ptr) {
        // Returns true when the field is to stay text, false when it may be parsed.
        boolean loadasstring=false;

        // Text such as 012 is kept as text; a '.' or ',' after the first
        // character, or any non-digit after that, keeps it numeric.
        if(ptr > 1)
            loadasstring = buf[0] == '0';
        // Example: "012" stays text; "0.5" and "0,5" are parsed.
        if(ptr > 2)
        {
            if(buf[1] == '.' || buf[1] == ',')
                loadasstring = false;
        }
        // Any char from the third on outside '0' to '9' lets the field be parsed: "01x" is parsed,
        // and stored as text only if parsing fails.
        for (int i = 2; i < ptr; i++) {
            if (buf[i] < '0')
                loadasstring = false;
            else if (buf[i] > '9')
                loadasstring = false;
        }

        // Fields of one or two chars only stay text when they start with '0' and have two chars.
        return loadasstring;
    }

    /**
     * Returns the book's engine context.
     */
    public final EngineContext getCellPool() {
        // Returns the workbook's engine context; the sheet holds no context of its own.
        return workbook.getEngineContext();
    }

/**
 * Compacts rows r1..r2 and shrinks the storage.
 */
    void moveRange(int r1, int r2) {
        // r2 is clipped to the last stored row.
        if (r2 > getLastRowIndex())
            r2 = getLastRowIndex();

        // Each row is compacted in turn, then storage shrinks.
        while (r1 <= r2)
            rowTable.compactRow(r1++);

        super.shrink();
    }

    private void mergeSortIndex(int[] src, int[] dest, int pos1, int pos2) {
        // Sorts dest[pos1, pos2) with compareCells; src must start as a copy of dest, and the
        // recursive calls swap the two arrays so each level merges from the other.
        int len = pos2 - pos1;

        // Runs shorter than 7 use insertion sort in place.
        if (len < 7) {
            // Use insertion sort on smallest arrays.
            for (int i = pos1; i < pos2; i++) {
                for (int j = i; (j > pos1) && (compareCells(dest[j - 1],
                    dest[j]) > 0); j--) {
                    int t = dest[j];
                    dest[j] = dest[j - 1];
                    dest[j - 1] = t;
                }
            }

            return;
        }

        // Recursively sort halves of dest into src
        int mid = (pos1 + pos2) / 2;
        // Each half is sorted into src, using dest as scratch.
        mergeSortIndex(dest, src, pos1, mid);
        mergeSortIndex(dest, src, mid, pos2);

        // Halves already in order are copied over without merging.
        if (compareCells(src[mid - 1], src[mid]) <= 0) {
            System.arraycopy(src, pos1, dest, pos1, len);

            return;
        }

        // Merge sorted halves (now in src) into dest
        for (int i = pos1, p = pos1, q = mid; i < pos2; i++) {
            // Ties take the left element, and compareCells breaks ties by index, so equal rows
            // keep their relative order.
            if ((q >= pos2) ||
                ((p < mid) &&
                (compareCells(src[p], src[q]) <= 0)))
                dest[i] = src[p++];
            else
                dest[i] = src[q++];
        }
    }


    /** Marks the book as changed. */
    void markDirty() {
        // Read-only sheets leave the book's dirty state alone.
        if (isReadOnly == false)
            workbook.markDirty();
    }

    /** Marks the visual layout as dirty. */
    void markLayoutDirty() {
        // Read-only sheets fire no layout event.
        if (isReadOnly == false)
            workbook.fireLayoutChanged();
    }

    void reserveRows() {
        // Calls markRange with 32768.
        workbook.markRange(32768);
    }

    void markDirtyFlag() {
        // Read-only sheets fire no structure event.
        if (isReadOnly == false)
            workbook.fireStructureChanged();
    }

    @Override
    public CellRange2 getMergedCell(int i, int j) {
        // A new range is returned, so changes to it do not reach the index.
        Bounds merged = (Bounds) cellIndex.find(i, j, Selection.MERGED);
        return merged == null ? null : new CellRange2(merged);
    }

    public void mergeCells(int r1, int c1, int r2, int c2, boolean refresh) {
        // Not read after being set.
        int count = 0;
        // Ranges spanning all rows or all columns (16383 or 255 wide) are merged without touching
        // their cells.
        boolean wholeLines = r2 - r1 == 1048575 || r2 - r1 == 1048575 || c2 - c1 == 16383 || c2 - c1 == 255;
        // Every cell of a smaller range is made if needed and given a merged copy of its style.
        if (!wholeLines) {
            for (int r = r1; r <= r2; r++) {
                for (int c = c1; c <= c2; c++) {
                    CellRecord cell = getCell(r, c);
                    if (cell == null) {
                        cell = getCellWithDefaults(r, c, false, true, false);
                    }
                    cell.style = workbook.xfTable.withMerged(cell.style, true);
                }
            }
        }
        // The merged area is filed through MergeArea.
        new MergeArea(this, r1, c1, r2, c2).apply(this, false);
        if (refresh) {
            // refresh repaints the merged rows.
            refreshRange(r1, r2, false, false);
        }
    }

    @Override
    public boolean hasMergedCells() {
        // Searches the whole grid.
        return hasMergedCellsIn(0, 0, 1048575, 16383);
    }

    public boolean hasMergedCellsIn(int r1, int c1, int r2, int c2) {
        // True as soon as one merged area meets the rectangle.
        return cellIndex.findIntersecting(r1, c1, r2, c2, Selection.MERGED) != null;
    }

    public RangeList getMergedAreas() {
        // Lists every merged area.
        return cellIndex.listAll(Selection.MERGED);
    }

    /**
     * A cursor over the merged areas of the sheet; each item is the Selection filed for the area.
     */
    public com.selnotia.style.ElementIterator.Cursor getMergeIterator() {
        // The areas are collected into a list so the region can be closed before the cursor is
        // handed out.
        com.selnotia.style.GridIndex.Region region = cellIndex.createRange(Selection.MERGED, 0, 0, Integer.MAX_VALUE - 1, Integer.MAX_VALUE - 1);
        java.util.ArrayList<Object> areas = new java.util.ArrayList<Object>();
        while (region.hasNext()) {
            areas.add(region.next());
        }
        region.close();
        return com.selnotia.style.ElementIterator.over(areas);
    }

    public RangeList getMergedAreasIn(int r1, int c1, int r2, int c2) {
        // Lists the merged areas in the rectangle.
        return cellIndex.listIn(Selection.MERGED, r1, c1, r2, c2);
    }

    public LinkData addHyperlink(int r1, int c1, int r2, int c2, String address, int type, String label,
            boolean refresh, boolean flag) throws XlsException {
        // The area is checked before any type test.
        CellRef.checkAreaBounds(r1, c1, r2, c2);
        // Types outside -1 to 5 throw IllegalArgumentException, not XlsException.
        if (type >= -1 && type <= 5) {
            // Types 3 and 4 need an address that resolves; otherwise InvalidArgument.
            if (type != 3 && type != 4 || LinkData.resolveTarget(address) != null) {
                LinkData link = new LinkData(this, r1, c1, r2, c2, type, address, label);
                insertHyperlink(link, flag);
                if (refresh) {
                    updateHyperlinkCells(r1, c1, r2, c2);
                }
                return link;
            }
            // Reached for types 3 or 4 whose address does not resolve.
            throw new XlsException("InvalidArgument");
        }
        throw new IllegalArgumentException();
    }

    public LinkData addHyperlink(int r1, int c1, int r2, int c2, String address, int type, String label)
            throws XlsException {
        // Refreshes and marks the book modified.
        return addHyperlink(r1, c1, r2, c2, address, type, label, true, false);
    }

    public int getHyperlinkCount() {
        // Counts hyperlinks, not cells.
        return annotationList.size();
    }

    public LinkData getHyperlink(int index) {
        return (LinkData) annotationList.get(index);
    }

    @Override
    public HyperLink[] getHyperlinks() {
        // null when the sheet has none, not an empty array.
        HyperLink[] links = null;
        int count = getHyperlinkCount();
        if (count > 0) {
            links = new HyperLink[count];
            for (int i = 0; i < count; i++) {
                links[i] = new HyperLink(getHyperlink(i));
            }
        }
        return links;
    }

    public LinkRange getLinkRange(int r1, int c1, int r2, int c2) {
        // A new LinkRange is made per call.
        return LinkRange.create(this, r1, c1, r2, c2);
    }

    public LinkRange getLinkRange(CellRange2 range) {
        return getLinkRange(range.getFirstRow(), range.getFirstCol(), range.getLastRow(), range.getLastCol());
    }

    /**
     * Removes the hyperlinks touching the range; with keepOutside, the parts
     * of each link outside the range are added again.
     */
    private void removeHyperlinks(boolean keepOutside, final int r1, final int c1, final int r2, final int c2) {
        // Only links meeting the range are visited.
        Iterator iterator = Iterators.filter(annotationList.iterator(), new Iterators.Predicate() {
            @Override
            public boolean accept(Object o) {
                return ((LinkData) o).getArea().intersects(r1, c1, r2, c2);
            }
        });
        // The range to cut out of each link.
        CellRange2 range = new CellRange2(r1, c1, r2, c2);
        while (iterator.hasNext()) {
            LinkData link = (LinkData) iterator.next();
            // The link leaves the list first.
            removeHyperlink(link);
            // With keepOutside, the parts of the link outside the range return as new links.
            // Example: link A1:C3 with B2 removed comes back as the parts around B2.
            if (keepOutside) {
                RangeSet remaining = new RangeSet(link.getArea());
                remaining.subtract(range);
                int count = remaining.size();
                for (int i = 0; i < count; i++) {
                    CellRange2 part = remaining.get(i);
                    try {
                        // Each part is a separate link with the old address, type and label; parts
                        // that fail are dropped.
                        addHyperlink(part.getFirstRow(), part.getFirstCol(), part.getLastRow(), part.getLastCol(),
                            link.getAddress(), link.getLinkType(), link.getLabel());
                    } catch (XlsException ignored) {
                        // a part that cannot be added again is dropped
                    }
                }
                // A link readded in parts keeps its anchor.
                continue;
            }
            // Without keepOutside, the link's anchor is released from the sheet.
            link.getAnchor().release(this, false);
        }
    }

    public void removeHyperlinks(boolean keepOutside, CellRange2 range) {
        removeHyperlinks(keepOutside, range.getFirstRow(), range.getFirstCol(), range.getLastRow(), range.getLastCol());
    }

    /**
     * Adds the link to the sheet's links; unless quiet, the book is marked modified.
     */
    void insertHyperlink(LinkData link, boolean quiet) {
        // The link is appended; duplicates are not checked.
        annotationList.add((Object) link);
        if (!quiet) {
            workbook.setModified(false);
        }
    }

    /**
     * The links that meet the block of cells, or null when none does.
     */
    public com.selnotia.ss.link.AnnotationSet getAnnotationRange(int r1, int c1, int r2, int c2) {
        // A new set is made only when the first link is found.
        com.selnotia.ss.link.AnnotationSet found = null;
        for (int i = 0; i < annotationList.size(); i++) {
            LinkData link = (LinkData) annotationList.get(i);
            // Every link meeting the block is added, in list order.
            if (link.getArea().intersects(r1, c1, r2, c2)) {
                if (found == null) {
                    found = new com.selnotia.ss.link.AnnotationSet();
                }
                found.add(link);
            }
        }
        return found;
    }

    /**
     * Refreshes the rows of the cells whose links changed.
     */
    public void updateHyperlinkCells(int r1, int c1, int r2, int c2) {
        // Only the rows are refreshed; columns are ignored.
        refreshRange(r1, r2, false, false);
    }

    public void removeHyperlink(LinkData link) {
        // Links not in the list are ignored.
        if (annotationList.indexOf(link) >= 0) {
            annotationList.remove(link);
        }
    }

    private SheetData sheetData;

    /**
     * 
     * CellWalker is used to shift cells.
     */
    private class CellWalker {

        /**
         * Both deltas 0: the walker does nothing.
         */
        private final boolean isNoop;
        private int startRow;
        private int startCol;
        private int endRow;
        private int endCol;
        /**
         * colDelta moves rows and rowDelta moves columns: the new start row is startRow +
         * colDelta.
         */
        private int colDelta;
        private int rowDelta;
        /**
         * Insert and delete change how range objects are sorted and whether formats are copied
         * into new cells.
         */
        private boolean insertMode;
        private boolean deleteMode;
        private boolean updateFormulas;
        /**
         * When set, a plain move on a protected sheet clears the cells it leaves.
         */
        private boolean adjustBorders;

        /**
         * Passed on to notifyCopy; bits 16 and 32 also shape the sorting in the constructor.
         */
        private int shiftFlags;

        // Linked lists of the references touched by the shift, sorted by how they are affected.
        private Selection leftRefs;
        private Selection movedRefs;
        private Selection insertedRefs;
        private Selection shiftedRefs;
        private Selection deletedRefs;
        private Selection rightRefs;
        private Selection bottomRefs;
        private Selection topRefs;
        private Selection fullRefs;
        /**
         * Describes the move to each range object as it is sorted.
         */
        private Selection.Target refContext;

        /**
         * Objects reporting isPrintable are queued here and refreshed after the move.
         */
        private final Selection.SelectionGroup refBuffer;

        /**
         * Valid only for inserts and deletes moving one way; NONE when columns move (colDelta 0),
         * ALL when rows move.
         */
        private ShapeKind shiftSide() {
            if (!insertMode && !deleteMode) {
                throw new AssertionError();
            }
            // Exactly one delta may be non-zero.
            if ((colDelta != 0) == (rowDelta != 0)) {
                throw new AssertionError();
            }

            // colDelta non-zero means rows move.
            return colDelta == 0 ? ShapeKind.NONE : ShapeKind.ALL;
        }

        /**
         * Every list is released and dropped before a new sorting pass.
         */
        private void clearRefLists() {
            if (leftRefs != null) {
                leftRefs.release();
                leftRefs = null;
            }

            if (movedRefs != null) {
                movedRefs.release();
                movedRefs = null;
            }

            if (insertedRefs != null) {
                insertedRefs.release();
                insertedRefs = null;
            }

            if (shiftedRefs != null) {
                shiftedRefs.release();
                shiftedRefs = null;
            }

            if (deletedRefs != null) {
                deletedRefs.release();
                deletedRefs = null;
            }

            if (rightRefs != null) {
                rightRefs.release();
                rightRefs = null;
            }

            if (bottomRefs != null) {
                bottomRefs.release();
                bottomRefs = null;
            }

            if (topRefs != null) {
                topRefs.release();
                topRefs = null;
            }

            if (fullRefs != null) {
                fullRefs.release();
                fullRefs = null;
            }
        }

        private void queueRef(Selection e) throws XlsException {
            // Objects past the edge are told they shift; printable ones are queued.
            e.onWheel(refContext);
            if (e.isPrintable()) {
                refBuffer.add(e);
            }
        }

        private void releaseRef(Selection e) throws XlsException {
            // Objects left in place are told the move passes; printable ones are queued.
            e.onLeave(refContext);
            if (e.isPrintable()) {
                refBuffer.add(e);
            }
        }

        void applyShift() throws XlsException {
            // A walker with both deltas 0 commits nothing.
            if (isNoop) {
                return;
            }
            // An empty block commits nothing.
            if (startRow > endRow || startCol > endCol) {
                return;
            }

            // hadCol is true when rows move, hadRow when columns move.
            boolean hadCol = colDelta != 0;
            boolean hadRow = rowDelta != 0;

            // The unclamped bounds are saved here because notifyCopy receives these values,
            // not the clamped ones.
            int oldStartRow = startRow;
            int oldEndRow = endRow;
            int oldStartCol = startCol;
            int oldEndCol = endCol;

            // The target block, computed before clamping.
            int newStartRow = startRow + colDelta;
            int newEndRow = endRow + colDelta;
            int newStartCol = startCol + rowDelta;
            int newEndCol = endCol + rowDelta;

            // Clamped to the grid: 0 to 1048575 rows and 0 to 16383 columns.
            if (startRow < 0) {
                startRow = 0;
            }
            if (endRow > 1048575) {
                endRow = 1048575;
            }
            if (startCol < 0) {
                startCol = 0;
            }
            if (endCol > 16383) {
                endCol = 16383;
            }

            // Set once everything moved; the finally block reads it.
            boolean completed = false;

            // Source and target blocks as clamped (source) and shifted (target).
            CellRange2 sourceRange = new CellRange2(startRow, startCol, endRow, endCol);
            CellRange2 targetRange = new CellRange2(newStartRow, newStartCol, newEndRow, newEndCol);

            int rowCount = SheetImpl.this.getRowCount();
            // A full-height column block moving sideways carries its column runs; a full-width row
            // block moving up or down moves whole rows and their runs.
            boolean packCols = startRow == 0 && endRow == 1048575
                    && rowDelta != 0;
            boolean packRows = startCol == 0 && endCol == 16383
                    && colDelta != 0;
            try {
                // Locked objects spanning the move are adjusted before any cell moves, anchored at
                // the lower of the old and new starts.
                for (Selection ref = fullRefs; ref != null; ref = ref.duplicate()) {
                    ref.applyFlags(hadCol, hadRow, colDelta >= 0 ? startRow : startRow + colDelta,
                            rowDelta >= 0 ? startCol : startCol + rowDelta);
                }

                // Locked objects below the edge get the new anchor.
                for (Selection o = bottomRefs; o != null; o = o.duplicate()) {
                    if (!o.isLocked())
                        continue;
                    o.applyFlags(hadCol, hadRow, startRow + colDelta,
                            startCol + rowDelta);
                }

                // Locked shifting objects whose edges do not change are anchored at the old start.
                for (Selection o = leftRefs; o != null; o = o.duplicate()) {
                    if (!o.isLocked())
                        continue;
                    if ((hadCol && !o.setVisibleIfChanged(false))
                            || (hadRow && !o.setVisibleIfChanged(true))) {
                        o.applyFlags(hadCol, hadRow, startRow, startCol);
                    }
                }

                // Parts of the target outside the source are cleared first. Example: rows 5-9
                // moved down 3 target rows 8-12, so rows 10-12 are cleared.
                CellRange2[] xbl = targetRange.subtract(sourceRange);
                for (int i = 0; i < xbl.length; ++i) {
                    CellRange2 pRgn = xbl[i];
                    // Cleared with flags 6 and mode 7, without tracking selections and with
                    // protect on.
                    SheetImpl.this.clearRegionOp(pRgn.getFirstRow(), pRgn.getFirstCol(), pRgn.getLastRow(),
                            pRgn.getLastCol(), pRgn.isWholeRows(), (short) 6,
                            (short) 7, false, false, true, false);
                }

                // The source is clipped to the stored rows.
                if (sourceRange.getLastRow() >= rowCount) {
                    sourceRange.setLastRow(rowCount - 1);
                }
                if (sourceRange.getLastRow() >= sourceRange.getFirstRow()) {
                    // Storage grows to the last target row.
                    SheetImpl.this.ensureRowCapacity(sourceRange.getLastRow() + colDelta);

                    int stepY = 1;
                    int stepX = 1;
                    // Moving right or down walks backward, so cells are moved before the cells
                    // they land on move; moving left or up walks forward.
                    if (rowDelta > 0) {
                        sourceRange.flipCols();
                        stepX = -1;
                    }
                    if (colDelta > 0) {
                        sourceRange.flipRows();
                        stepY = -1;
                    }

                    int y = sourceRange.getFirstRow();
                    while (true) {
                        CellRow row = SheetImpl.this.getCellStyle(y);
                        int x;
                        // Full-width rows move as whole CellRow objects.
                        if (packRows) {
                            SheetImpl.this.setRowData(y, (CellRow) null);
                            SheetImpl.this.setRowData(y + colDelta, row);
                        } else {
                            // Sideways move: the row shifts its own cells.
                            if (colDelta == 0) {
                                if (row != null) {
                                    row.shiftRange(startCol, startCol + rowDelta,
                                            endCol - startCol + 1);
                                    row.shrink();
                                }
                            } else {
                                // xmax is the last cell in the column span, or -1 for an absent
                                // row.
                                int xmax = -1;
                                if (row != null
                                        && (xmax = endCol) > row.findLastCell()) {
                                    xmax = row.findLastCell();
                                }
                                // No cells in the span: the target span of the target row is
                                // cleared.
                                if (xmax < startCol) {
                                    CellRow dest = SheetImpl.this.getCellStyle(y + colDelta);
                                    if (dest != null) {
                                        dest.clearRange(startCol + rowDelta,
                                                endCol - startCol + 1);
                                    }
                                } else {
                                    // The target row is made and grown to fit.
                                    CellRow dest = SheetImpl.this.getOrCreateRow(y
                                            + colDelta);
                                    dest.ensureCapacity(xmax + rowDelta + 1);
                                    x = sourceRange.getFirstCol();
                                    // ex is the last column to move, clipped to the last stored
                                    // cell.
                                    int ex = Math.min(sourceRange.getLastCol(), xmax);
                                    while (true) {
                                        CellRecord r = row
                                                .getCell(x);
                                        // A cell moves and its old slot empties; an empty source
                                        // slot empties the target slot.
                                        if (r != null) {
                                            row.setCell(x, null);
                                            dest.setCell(x
                                                    + rowDelta, r);
                                        } else {
                                            dest.setCell(x
                                                    + rowDelta, null);
                                        }

                                        // The walk ends on the last column.
                                        if (x == ex) {
                                            break;
                                        }

                                        x += stepX;
                                    }
                                }

                                // Both rows are compacted after each row's move.
                                SheetImpl.this.rowTable.compactRow(y);
                                SheetImpl.this.rowTable.compactRow(y + colDelta);
                            }
                        }

                        // Storage shrinks after the last row.
                        if (y == sourceRange.getLastRow()) {
                            SheetImpl.this.shrink();
                            break;
                        }

                        y += stepY;
                    }
                }

                // Row runs follow whole rows.
                if (packRows) {
                    rowInfo.move(startRow + colDelta, startRow,
                            endRow - startRow + 1);
                }
                // Column runs follow whole columns.
                if (packCols) {
                    colInfo.move(startCol + rowDelta, startCol,
                            endCol - startCol + 1);
                }

                // The source is set back to the clamped block for the steps that follow.
                sourceRange.setBounds(startRow, startCol, endRow, endCol);

                // Inserted cells take the styles of the row above or the column to the left.
                if (insertMode) {

                    boolean needUpdate = false;
                    {
                        CellRange2 fromRng = new CellRange2(startRow,
                                startCol, endRow, endCol);
                        CellRange2 toRng = new CellRange2(fromRng);

                        // Rows inserted at row 0 have no row above, so nothing is copied; likewise
                        // columns at column 0.
                        if (colDelta != 0) {
                            if (startRow != 0) {
                                needUpdate = true;

                                // Example: inserting 3 rows at row 10 copies row 9's styles into
                                // rows 10-12.
                                toRng.setRows(startRow - 1, startRow - 1);
                                fromRng.setLastRow(startRow + colDelta - 1);
                            }
                        } else {
                            if (startCol != 0) {
                                needUpdate = true;
                                toRng.setCols(startCol - 1, startCol - 1);
                                fromRng.setLastCol(startCol + rowDelta - 1);
                            }
                        }

                        // A style-only copy (mode 4, keepFormats) from the single row or column
                        // into the inserted block.
                        if (needUpdate) {
                            try {
                                SheetImpl.this.copyRegion(fromRng, SheetImpl.this, toRng, null,
                                        (short) 0, false, (short) 4, false,
                                        true);
                            } catch (XlsException te) {
                                // The copy's checked exception is wrapped, since applyShift only
                                // declares XlsException and this keeps the failure unchanged.
                                throw new UndeclaredThrowableException(te);
                            }

                            // Borders and merges are extended into the inserted block.
                            new BorderMergeFormat(SheetImpl.this, fromRng,
                                    colDelta != 0).apply(false);
                        }
                    }

                } else if (!deleteMode && SheetImpl.this.sheetProtected && adjustBorders) {
                    // The part of the source the move uncovered is cleared, with fillInfos on.
                    CellRange2[] uncovered = sourceRange.subtract(targetRange);
                    for (int i = 0; i < uncovered.length; ++i) {
                        CellRange2 pRgn = uncovered[i];

                        SheetImpl.this.clearRegionOp(pRgn.getFirstRow(), pRgn.getFirstCol(), pRgn.getLastRow(),
                                pRgn.getLastCol(), pRgn.isWholeRows(), (short) 0,
                                (short) 7, true, false, true, false);
                    }
                }

                // Objects inside the source move by the deltas.
                for (Selection q = leftRefs; q != null; q = q.duplicate()) {
                    q.detachSheet(SheetImpl.this, true);
                    // setOrigin with the deltas shifts the object.
                    q.setOrigin(colDelta, rowDelta);
                    // Locked objects whose edges do not change get the new anchor.
                    if (q.isLocked()
                            && ((hadCol && !q.setVisibleIfChanged(false))
                                    || (hadRow && !q.setVisibleIfChanged(true)))) {
                        q.setFlags(hadCol, hadRow, newStartRow, newStartCol);
                    }
                    q.attachSheet(SheetImpl.this, true);
                }

                // Objects straddling the edge: a delete that leaves them before the edge collapses
                // them onto the edge, otherwise they stretch by the deltas.
                for (Selection q = movedRefs; q != null; q = q.duplicate()) {
                    // An object accepting the shift side belongs in another list; reaching one
                    // here is an AssertionError.
                    if (q.accepts(shiftSide())) {
                        throw new AssertionError();
                    }
                    q.detachSheet(SheetImpl.this, true);
                    if (deleteMode && hadRow ? q.getRight() < startCol
                            : q.getBottom() < startRow) {
                        if (hadRow) {
                            q.setLeft(newStartCol - 1);
                        } else {
                            q.setTop(newStartRow - 1);
                        }
                    } else {
                        // setExtent grows or shrinks by the deltas.
                        q.setExtent(colDelta, rowDelta);
                    }

                    q.attachSheet(SheetImpl.this, true);
                }

                // Only inserts fill insertedRefs.
                if (insertedRefs != null && !insertMode) {
                    throw new AssertionError();
                }
                // Each object one cell wide across the shift is copied once per inserted row or
                // column, each copy offset by 1 to N.
                for (Selection q = insertedRefs; q != null; q = q.duplicate()) {
                    if (hadRow ? (q.getRight() != q.getLeft())
                            : (q.getBottom() != q.getTop())) {
                        throw new AssertionError();
                    }
                    int i;
                    // N is the size of the insert.
                    int N = hadRow ? rowDelta : colDelta;
                    for (i = N; i > 0; i--) {
                        Selection e = q.withTarget(shiftSide(),
                                false);
                        e.setOrigin(hadRow ? 0 : i, hadRow ? i : 0);
                        e.attachSheet(SheetImpl.this, false);
                    }
                }

                if (shiftedRefs != null && !insertMode) {
                    throw new AssertionError();
                }
                // Objects at the edge move and fill the vacated band with copies offset by -N to
                // -1.
                for (Selection q = shiftedRefs; q != null; q = q.duplicate()) {
                    if (hadRow ? (q.getRight() != q.getLeft())
                            : (q.getBottom() != q.getTop())) {
                        throw new AssertionError();
                    }
                    if (q.isLocked()) {
                        throw new AssertionError();
                    }

                    // setOrigin shifts the object itself first.
                    q.setOrigin(colDelta, rowDelta);
                    int i;
                    // N is the negated delta for a move back.
                    int N = hadRow ? -rowDelta : -colDelta;
                    for (i = N; i < 0; i++) {
                        Selection e = q.withTarget(shiftSide(), true);
                        e.setOrigin(hadRow ? 0 : i, hadRow ? i : 0);
                        e.attachSheet(SheetImpl.this, false);
                    }
                }

                // Objects straddling a deleted edge are pinned to the new start.
                for (Selection r = rightRefs; r != null; r = r.duplicate()) {
                    r.detachSheet(SheetImpl.this, true);
                    if (hadRow) {
                        r.setCol(newStartCol);
                        r.setLeft(newStartCol - 1);
                    } else {
                        r.setRow(newStartRow);
                        r.setTop(newStartRow - 1);
                    }
                    r.attachSheet(SheetImpl.this, true);
                }

                // Objects below the edge take the new start row or column; locked ones get the new
                // anchor.
                for (Selection w = bottomRefs; w != null; w = w.duplicate()) {
                    w.detachSheet(SheetImpl.this, true);
                    if (hadRow) {
                        w.setCol(newStartCol);
                    } else {
                        w.setRow(newStartRow);
                    }
                    if (w.isLocked()) {
                        w.setFlags(hadCol, hadRow, newStartRow, newStartCol);
                    }
                    w.attachSheet(SheetImpl.this, true);
                }

                // Objects above the edge shift and take the new start.
                for (Selection w = topRefs; w != null; w = w.duplicate()) {
                    w.detachSheet(SheetImpl.this, true);
                    w.setOrigin(colDelta, rowDelta);
                    if (hadRow) {
                        w.setCol(newStartCol);
                    } else {
                        w.setRow(newStartRow);
                    }
                    w.attachSheet(SheetImpl.this, true);
                }

                // Locked spanning objects take the new anchor.
                for (Selection o = fullRefs; o != null; o = o.duplicate()) {
                    o.detachSheet(SheetImpl.this, true);
                    o.setFlags(hadCol, hadRow, newStartRow, newStartCol);
                    o.attachSheet(SheetImpl.this, true);
                }

                // Objects inside deleted cells leave the sheet.
                for (Selection q = deletedRefs; q != null; q = q.duplicate()) {
                    q.detachSheet(SheetImpl.this, false);
                }

                // Formulas are updated with the unclamped old and new bounds; flag 1 marks a
                // delete, 128 an insert, plus shiftFlags.
                if (updateFormulas && (colDelta | rowDelta) != 0) {
                    SheetImpl.this.notifyCopy(SheetImpl.this.workbook,
                            SheetImpl.this.sheetIndex, oldStartRow,
                            oldStartCol, SheetImpl.this.sheetIndex,
                            oldEndRow, oldEndCol, SheetImpl.this.workbook,
                            SheetImpl.this.sheetIndex, oldStartRow
                                    + colDelta, oldStartCol + rowDelta, SheetImpl.this.sheetIndex,
                            oldEndRow + colDelta, oldEndCol + rowDelta, (deleteMode ? 1 : 0)
                                    | (insertMode ? 128 : 0) | shiftFlags,
                            true);
                }

                // Reached only when every step above succeeded.
                completed = true;
            } finally {
                // Queued objects are refreshed whether or not the move finished.
                refBuffer.refreshAll();

                // A failed move releases the lists and clears the book's loading state.
                if (!completed) {
                    releaseLists();
                    SheetImpl.this.workbook.clearLoading();
                }
            }

            // Whole rows or columns update the full layout; other moves repaint the old and new
            // row spans.
            if (packRows | packCols) {
                SheetImpl.this.updateLayout(false, true);
            } else {
                SheetImpl.this.refreshRange(sourceRange.getFirstRow(), sourceRange.getLastRow(), false, true);

                // The source is moved by the deltas and normalized to give the new span.
                sourceRange.offset(colDelta, rowDelta);
                sourceRange.normalize();
                SheetImpl.this.refreshRange(sourceRange.getFirstRow(), sourceRange.getLastRow(), false, true);
            }

            // Layout events fire and the views are saved after every commit.
            SheetImpl.this.markLayoutDirty();

            SheetImpl.this.workbook.refreshLayout();

            SheetImpl.this.workbook.notifyViewsSaved();
        }

        /**
         * RangeBuilder.release handles each list head; the context is dropped.
         */
        void releaseLists() {
            RangeBuilder.release(leftRefs);
            RangeBuilder.release(movedRefs);
            RangeBuilder.release(insertedRefs);
            RangeBuilder.release(shiftedRefs);
            RangeBuilder.release(deletedRefs);
            RangeBuilder.release(rightRefs);

            RangeBuilder.release(bottomRefs);
            RangeBuilder.release(topRefs);
            RangeBuilder.release(fullRefs);

            refContext = null;
        }

        CellWalker(int _startRow, int _startCol, int _endRow, int _endCol,
                int _colDelta, int _rowDelta, boolean _isInsert,
                boolean _isDelete, boolean _adjustFormulas, boolean _shiftBorder, int _shiftFlags)
                throws XlsException {
            // The group notifies the sheet's conditional formats when it refreshes queued objects.
            refBuffer = new ChangeNotifier();

            // Both deltas 0: the walker is made with nothing collected.
            isNoop = (_colDelta == 0 && _rowDelta == 0);
            if (isNoop) {
                return;
            }

            // The fields keep the unclamped bounds; applyShift clamps its own copy.
            startRow = _startRow;
            startCol = _startCol;
            endRow = _endRow;
            endCol = _endCol;
            colDelta = _colDelta;
            rowDelta = _rowDelta;
            insertMode = _isInsert;
            deleteMode = _isDelete;
            updateFormulas = _adjustFormulas;
            adjustBorders = _shiftBorder;

            shiftFlags = _shiftFlags;
            // Bits 16 and 32 of _shiftFlags are read here. The full value is also passed on
            // unchanged to notifyCopy.
            boolean isFormat = (_shiftFlags & 16) != 0;
            // Bit 32 keeps objects that accept the side from taking the shift; bit 16 lets them.
            boolean isBorder = (_shiftFlags & 32) != 0;
            // True when columns move.
            boolean hadRow = _rowDelta != 0;

            // Clamps local copies only.
            if (_startRow < 0) {
                _startRow = 0;
            }
            if (_endRow > 1048575) {
                _endRow = 1048575;
            }
            if (_startCol < 0) {
                _startCol = 0;
            }
            if (_endCol > 16383) {
                _endCol = 16383;
            }

            // An empty clamped block releases and ends; applyShift later returns on its own check.
            if (_startRow > _endRow || _startCol > _endCol) {
                releaseLists();
                return;
            }

            // The target block, from the clamped source.
            int newStartRow = _startRow + _colDelta;
            int newEndRow = _endRow + _colDelta;
            int newStartCol = _startCol + _rowDelta;
            int newEndCol = _endCol + _rowDelta;

            // Region queries cover both blocks.
            CellRange2 sourceRange = new CellRange2(_startRow, _startCol, _endRow, _endCol);
            CellRange2 targetRange = new CellRange2(newStartRow, newStartCol, newEndRow, newEndCol);

            // create is static; the null reference only names its class.
            refContext = ((Selection.Target) null).create(SheetImpl.this, _startRow, _startCol, _endRow, _endCol, SheetImpl.this, newStartRow, newStartCol, _isInsert, _isDelete);
            // Sorting repeats while refreshing the queued objects changes the blocks.
            do {
                // Each pass starts with empty lists.
                clearRefLists();

                com.selnotia.style.GridIndex.Region iter = SheetImpl.this.cellIndex.createRange(null,
                        sourceRange, targetRange);
                while (iter.hasNext()) {
                    Selection e = (Selection) iter.next();

                    // inSource and inTarget: whether the object lies wholly inside the source or
                    // the target block.
                    boolean inSource = e.contains(_startRow, _startCol, _endRow, _endCol);
                    boolean inTarget = e.contains(newStartRow, newStartCol, newEndRow, newEndCol);

                    // Insert: objects inside either block are sorted by how they meet the
                    // insertion edge.
                    if (_isInsert) {
                        if (inSource || inTarget) {
                            // Objects from the source's top-left to the sheet's edge in the shift
                            // direction, within the source's span across it.
                            if (e
                                    .contains(_startRow, _startCol,
                                            hadRow ? newEndRow : 1048575,
                                            hadRow ? 16383 : newEndCol)) {
                                // f3 holds when formats are shifted or the object is enabled for
                                // the shift; f4 then becomes whether the object starts at the
                                // edge.
                                boolean f4 = !isBorder && e.setEnabled(hadRow);
                                boolean f3 = isFormat || f4;
                                f4 = hadRow ? e.getLeft() == _startCol
                                        : e.getTop() == _startRow;
                                // At the edge and accepting the side: it moves and fills the gap
                                // (shiftedRefs); at the edge and selectable: it stretches
                                // (movedRefs); visible: it shifts (leftRefs); locked: it is
                                // re-anchored (fullRefs).
                                if (f4 && f3
                                        && e.accepts(shiftSide())) {
                                    e.onInsert(refContext);
                                    e.attach(shiftedRefs);
                                    shiftedRefs = e;
                                } else if (f4 && f3
                                        && e.setSelected(hadRow)) {
                                    e.onMove(refContext);
                                    e.attach(movedRefs);
                                    movedRefs = e;
                                } else if (e.isVisible()) {
                                    e.onShift(refContext);
                                    e.attach(leftRefs);
                                    leftRefs = e;
                                } else if (e.isLocked()) {
                                    e.attach(fullRefs);
                                    fullRefs = e;
                                }
                            }
                        } else {
                            // Objects outside both blocks: beyond the edge they are queued to
                            // shift.
                            if (hadRow ? e.getLeft() >= _startCol : e
                                    .getTop() >= _startRow) {
                                // onWheel tells the object it shifts; printable ones are queued.
                                queueRef(e);
                            } else if (hadRow ? (e.getLeft() < _startCol
                                    && e.getTop() >= _startRow && e.getBottom() <= _endRow)
                                    : (e.getTop() < _startRow
                                            && e.getLeft() >= _startCol && e.getRight() <= _endCol)) {
                                // Objects straddling the edge inside the band: ones whose edge
                                // changes stretch, printable ones refresh instead; others stay,
                                // and locked ones are re-anchored.
                                if (e.setVisibleIfChanged(hadRow)) {
                                    if (e.isPrintable()) {
                                        refBuffer.add(e);
                                    } else {
                                        e.onMove(refContext);
                                        e.attach(movedRefs);
                                        movedRefs = e;
                                    }
                                } else {
                                    // onLeave for the objects left in place.
                                    releaseRef(e);
                                    if (e.isLocked()) {
                                        e.attach(fullRefs);
                                        fullRefs = e;
                                    }
                                }
                            } else {
                                // Objects before the edge stay where they are.
                                releaseRef(e);
                            }
                        }

                        // An object that would be pushed past the last row or column is refused.
                        // Example: inserting 5 rows with an object ending at row 1048572 fails,
                        // since 1048575 - 5 is 1048570.
                        if (leftRefs == e || movedRefs == e) {
                            if (hadRow ? (16383 - _rowDelta < e.getRight())
                                    : (1048575 - _colDelta < e.getBottom())) {
                                throw new XlsException("InsertShiftOffWorkbook");
                            }
                        }
                    } else if (_isDelete) {
                        // Delete: objects inside either block are sorted by how they meet the
                        // deleted cells.
                        if (inSource || inTarget) {
                            // Objects inside the source shift when visible, or are re-anchored
                            // when locked.
                            if (inSource) {
                                if (e.isVisible()) {
                                    e.onShift(refContext);
                                    e.attach(leftRefs);
                                    leftRefs = e;
                                } else if (e.isLocked()) {
                                    e.attach(fullRefs);
                                    fullRefs = e;
                                }
                            } else {
                                // Objects in the target reaching the edge: changed edges stretch
                                // and shift, unlocked ones stay, locked visible ones move with the
                                // cells below, other locked ones are re-anchored.
                                if (hadRow ? (e.getRight() >= _startCol)
                                        : (e.getBottom() >= _startRow)) {
                                    if (e.setVisibleIfChanged(hadRow)) {
                                        e.onMove(refContext);
                                        e.onShift(refContext);
                                        e.attach(topRefs);
                                        topRefs = e;
                                    } else if (!e.isLocked()) {
                                        releaseRef(e);
                                    } else {
                                        if (e.isVisible()) {
                                            e.onShift(refContext);
                                            e.attach(bottomRefs);
                                            bottomRefs = e;
                                        } else {
                                            e.attach(fullRefs);
                                            fullRefs = e;
                                        }
                                    }
                                } else if (e.accepts(shiftSide())) {
                                    e.onDelete(refContext);
                                    e.attach(deletedRefs);
                                    deletedRefs = e;
                                } else if (e.setKind((short) 7)) {
                                    e.onDelete(refContext);
                                    e.attach(deletedRefs);
                                    deletedRefs = e;
                                } else if (e.setVisibleIfChanged(hadRow)) {
                                    e.onShift(refContext);
                                    e.onMove(refContext);
                                    e.attach(rightRefs);
                                    rightRefs = e;
                                } else {
                                    if (e.isVisible()) {
                                        e.onShift(refContext);
                                        e.attach(bottomRefs);
                                        bottomRefs = e;
                                    } else if (e.isLocked()) {
                                        e.attach(fullRefs);
                                        fullRefs = e;
                                    }
                                }

                            }
                        } else {
                            // Objects outside both blocks are sorted against the new edge, as for
                            // inserts.
                            if (hadRow ? e.getLeft() >= newStartCol
                                    : e.getTop() >= newStartRow) {
                                queueRef(e);
                            } else if (hadRow ? (e.getLeft() < newStartCol
                                    && e.getTop() >= newStartRow && e.getBottom() <= newEndRow)
                                    : (e.getTop() < newStartRow
                                            && e.getLeft() >= newStartCol && e.getRight() <= newEndCol)) {
                                // Objects straddling the new edge stretch when their edge changes;
                                // others stay, locked ones re-anchored.
                                if (e.setVisibleIfChanged(hadRow)) {
                                    e.onMove(refContext);
                                    e.attach(movedRefs);
                                    movedRefs = e;
                                } else {
                                    releaseRef(e);
                                    if (e.isLocked()) {
                                        e.attach(fullRefs);
                                        fullRefs = e;
                                    }
                                }
                            } else {
                                releaseRef(e);
                            }
                        }
                    } else {
                        // Plain move: clean objects in the source shift when visible.
                        if (inSource) {
                            if (!e.isDirty()) {
                                if (e.isVisible()) {
                                    e.onShift(refContext);
                                    e.attach(leftRefs);
                                    leftRefs = e;
                                }
                            }
                        } else if (inTarget) {
                            // Clean objects in the target accepting kind 7 are deleted.
                            if (!e.isDirty()) {
                                if (e.setKind((short) 7)) {
                                    e.onDelete(refContext);
                                    e.attach(deletedRefs);
                                    deletedRefs = e;
                                }
                            }
                        } else {
                            // Objects outside both blocks stay.
                            releaseRef(e);
                        }
                    }
                }
                iter.close();

                // For inserts, objects just before the edge (the row above or the column left) may
                // grow into the new block.
                if (_isInsert) {
                    // The single row above or column left of the insertion.
                    iter = hadRow ? SheetImpl.this.cellIndex.createRange(null, _startRow,
                            _startCol - 1, _endRow, _startCol - 1)
                            : SheetImpl.this.cellIndex.createRange(null, _startRow - 1,
                                    _startCol, _startRow - 1, _endCol);
                    while (iter.hasNext()) {
                        Selection e = (Selection) iter.next();
                        // Only objects reaching across the whole band before the edge count.
                        boolean visible = hadRow ? e.contains(_startRow, 0, _endRow,
                                _startCol - 1) : e.contains(0, _startCol,
                                _startRow - 1, _endCol);
                        // Objects not reaching across are skipped.
                        if (!visible) {
                            continue;
                        }
                        // Without format shifting, objects that can move are counted.
                        boolean f4 = !isFormat && e.setMovable(hadRow);
                        // With bit 32 set or a movable object: those accepting the side are copied
                        // into the new block, resizable ones stretch.
                        if (isBorder || f4) {
                            // insertedRefs objects are copied once per inserted row or column
                            // later.
                            if (e.accepts(shiftSide())) {
                                e.onInsert(refContext);
                                e.attach(insertedRefs);
                                insertedRefs = e;
                            } else if (e.setResizable(hadRow)) {
                                e.onMove(refContext);
                                e.attach(movedRefs);
                                movedRefs = e;
                            }
                        }
                    }

                    iter.close();
                }

            } while (refBuffer.refreshBetween(sourceRange, targetRange));
        }
    }

    private CellWalker cellWalker;
    CellData[] rowCells;
    CellData[] colCells;
    Bounds scratchRange;
    private EditState editState;
    int topRow;
    int leftCol;
    public boolean lotusEvaluation;
    /**
     * Protection on or off; setProtection, setEnableProtection and SheetFlags write it.
     */
    boolean sheetProtected;
    /**
     * Bits of what a protected sheet still allows; isAllowed masks with it and SheetFlags reads
     * and writes single bits.
     */
    int protectionFlags;
    boolean frozen;
    /**
     * 16-bit legacy password hash; 0 means no password, as isPasswordProtected reads it.
     */
    short passwordHash;
    /**
     * 0 visible, 1 or 2 hidden, as setHiddenState accepts them.
     */
    short hiddenState;
    PageSetup pageSetup;

    public String label;
    public Integer zoomScale;

    /**
     * Groups worksheet-level protection and layout flags (what a user is allowed to do).
     */
    public class SheetFlags {
        private SheetFlags() {
        }

        /**
         * Stores the zoom scale with no range check.
         */
        public void setZoomScale(int value) {
            zoomScale = value;
        }

        /**
         * The default column width is set, then applied to the default run with its flags and
         * options unchanged.
         */
        public void setDefaultColWidth(int width) {
            // false is passed as the custom flag of the column default.
            colInfo.setDefaultSize(width, false);
            RowInfo info = colInfo.getDefaultInfo();
            info.apply(width, info.flags, info.getOptions());
        }

        /**
         * The row default keeps its current custom flag.
         */
        public void setDefaultRowHeight(int height) {
            rowInfo.setDefaultSize(height, rowInfo.customDefault);
            RowInfo info = rowInfo.getDefaultInfo();
            info.apply(height, info.flags, info.getOptions());
        }

        /**
         * Only records whether the default row height is custom.
         */
        public void setCustomRowHeight(boolean custom) {
            rowInfo.customDefault = custom;
        }

        /**
         * Marks the book modified and sets the column runs over the range.
         */
        public void setColInfo(int firstIndex, int lastIndex, boolean hidden, boolean collapsed, int outlineLevel, CellData format, int size, boolean customSize, boolean bestFit) {
            // setModified(false) is called before the runs change.
            workbook.setModified(false);
            colInfo.setRange(firstIndex, lastIndex, hidden, collapsed, outlineLevel, format, size, customSize, bestFit, false, 0.0D);
        }

        /**
         * customWidth reaches the row runs as their height.
         */
        public void setRowInfo(int firstIndex, int lastIndex, boolean hidden, boolean collapsed, int outlineLevel, CellData format, int size, boolean customSize, boolean bestFit, double customWidth) {
            workbook.setModified(false);
            rowInfo.setRange(firstIndex, lastIndex, hidden, collapsed, outlineLevel, format, size, customSize, bestFit, false, customWidth);
        }

        /**
         * Each getter and setter pair below tests or sets one bit of protectionFlags; 1024 here.
         */
        public boolean isSelectLockedCells() {
            return (protectionFlags & 1024) != 0;
        }

        /**
         * Setting true ors the bit in, false clears it; other bits stay.
         */
        public void setSelectLockedCells(boolean allowed) {
            if (allowed) {
                protectionFlags |= 1024;
            } else {
                protectionFlags &= ~1024;
            }

        }

        /**
         * Bit 16384.
         */
        public boolean isSelectUnlockedCells() {
            return (protectionFlags & 16384) != 0;
        }

        public void setSelectUnlockedCells(boolean allowed) {
            if (allowed) {
                protectionFlags |= 16384;
            } else {
                protectionFlags &= ~16384;
            }

        }

        /**
         * Bit 4.
         */
        public boolean isFormatCells() {
            return (protectionFlags & 4) != 0;
        }

        public void setFormatCells(boolean allowed) {
            if (allowed) {
                protectionFlags |= 4;
            } else {
                protectionFlags &= ~4;
            }

        }

        public boolean isFormatColumns() {
            return (protectionFlags & 8) != 0;
        }

        public void setFormatColumns(boolean allowed) {
            if (allowed) {
                protectionFlags |= 8;
            } else {
                protectionFlags &= ~8;
            }

        }

        public boolean isFormatRows() {
            return (protectionFlags & 16) != 0;
        }

        public void setFormatRows(boolean allowed) {
            if (allowed) {
                protectionFlags |= 16;
            } else {
                protectionFlags &= ~16;
            }

        }

        public boolean isInsertColumns() {
            return (protectionFlags & 32) != 0;
        }

        public void setInsertColumns(boolean allowed) {
            if (allowed) {
                protectionFlags |= 32;
            } else {
                protectionFlags &= ~32;
            }

        }

        public boolean isInsertRows() {
            return (protectionFlags & 64) != 0;
        }

        public void setInsertRows(boolean allowed) {
            if (allowed) {
                protectionFlags |= 64;
            } else {
                protectionFlags &= ~64;
            }

        }

        public boolean isInsertHyperlinks() {
            return (protectionFlags & 128) != 0;
        }

        public void setInsertHyperlinks(boolean allowed) {
            if (allowed) {
                protectionFlags |= 128;
            } else {
                protectionFlags &= ~128;
            }

        }

        public boolean isDeleteColumns() {
            return (protectionFlags & 256) != 0;
        }

        public void setDeleteColumns(boolean allowed) {
            if (allowed) {
                protectionFlags |= 256;
            } else {
                protectionFlags &= ~256;
            }

        }

        public boolean isDeleteRows() {
            return (protectionFlags & 512) != 0;
        }

        public void setDeleteRows(boolean allowed) {
            if (allowed) {
                protectionFlags |= 512;
            } else {
                protectionFlags &= ~512;
            }

        }

        /**
         * Use the 'sort' commands
         */
        public boolean isSort() {
            return (protectionFlags & 2048) != 0;
        }


        public void setSort(boolean allowed) {
            if (allowed) {
                protectionFlags |= 2048;
            } else {
                protectionFlags &= ~2048;
            }

        }

        public boolean isAutoFilter() {
            return (protectionFlags & 4096) != 0;
        }

        public void setAutoFilter(boolean allowed) {
            if (allowed) {
                protectionFlags |= 4096;
            } else {
                protectionFlags &= ~4096;
            }

        }

        public boolean isPivotTables() {
            return (protectionFlags & 8192) != 0;
        }

        public void setPivotTables(boolean allowed) {
            if (allowed) {
                protectionFlags |= 8192;
            } else {
                protectionFlags &= ~8192;
            }

        }

        public boolean isObjects() {
            return (protectionFlags & 1) != 0;
        }

        public void setObjects(boolean allowed) {
            if (allowed) {
                protectionFlags |= 1;
            } else {
                protectionFlags &= ~1;
            }

        }

        /**
         * Reads the protected state itself, not a flag bit.
         */
        public boolean isProtectedFlag() {
            return sheetProtected;
        }

        /**
         * Sets protection directly, with no password check.
         */
        public void setProtectedFlag(boolean value) {
            sheetProtected = value;
        }

        public boolean isScenarios() {
            return (protectionFlags & 2) != 0;
        }

        public void setScenarios(boolean allowed) {
            if (allowed) {
                protectionFlags |= 2;
            } else {
                protectionFlags &= ~2;
            }

        }

        /**
         * 16-bit password hash
         */
        public short getPasswordHash() {
            // Returns the raw 16-bit hash.
            return passwordHash;
        }

        /**
         * 16-bit password hash
         */
        public void setPasswordHash(short hash) {
            // Stores a raw hash with no check.
            passwordHash = hash;
        }

        public boolean isChartSheetFlag() {
            // True for sheet type 1.
            return isChartSheet();
        }

        public boolean isRowHeightSet() {
            // Reads the row runs' size-set flag.
            return rowInfo.isSizeSet();
        }

        public void setRowHeightSet(boolean value) {
            // Writes the row runs' size-set flag directly.
            rowInfo.sizeSet = value;
        }

        public boolean isColWidthSet() {
            return colInfo.isSizeSet();
        }

        public void setColWidthSet(boolean value) {
            colInfo.sizeSet = value;
        }

    }

    /**
     * The sheet's SheetModel.
     */
    public final DrawingOwner getOwner() {
        return this.layoutCache;
    }

    /**
     * The owner must be a SheetModel; any other type fails the cast.
     */
    public static SheetImpl fromRef(DrawingOwner ref) {
        return ((SheetModel) ref).getSheet();
    }

    /**
     * Returns 64.
     */
    public static byte getMaxLevel() {
        return 64;
    }

    @Override
    public void addColPageBreak(int col) {
        // Adds a column break to the print settings.
        getPrintInfo().getColBreaks().insert(col);
    }

    /**
     * Codes 0 to 13 fall through to the default branch and return true; all others false.
     */
    private boolean hasFlag(short flag) {
        boolean flags = false;
        switch (flag) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
                flags = true;
            default:
                return flags;
        }
    }

    public Shape addShape(short sType, double x1, double y1, double x2, double y2) throws XlsException {
        // Codes outside 0 to 13 fail with error 37.
        if (!this.hasFlag(sType)) {
            throw new XlsException((short) 37);
        } else {
            // The anchor is placed from the four coordinates before the shape is made.
            ControlAnchor ctr = new ControlAnchor();
            ctr.setPosition(x1, y1, x2, y2);
            Shape shp;

            // Code 0 makes shape kind 2, 1 kind 0, 2 kind 1, 4 kind 5, 5 kind 3 and 7 a basic
            // shape; the others fail as unsupported.
            switch (sType) {
                case 0:
                    shp = this.getDrawingContainer().createShape((short) 2, ctr);
                    break;
                case 1:
                    shp = this.getDrawingContainer().createShape((short) 0, ctr);
                    break;
                case 2:
                    shp = this.getDrawingContainer().createShape((short) 1, ctr);
                    break;
                case 4:
                    shp = this.getDrawingContainer().createShapeOfKind(5, ctr);
                    break;
                case 5:
                    shp = this.getDrawingContainer().createShape((short) 3, ctr);
                    break;
                case 7:
                    shp = this.getDrawingContainer().createBasicShape(ctr);
                    break;
                case 3:
                case 6:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                default:
                    // Codes that pass the range check but have no shape here fail as Unsupported.
                    throw new XlsException("Unsupported");
            }
            return shp;
        }
    }

    @Override
    public void addRowPageBreak(int row) {
        // Adds a row break to the print settings.
        getPrintInfo().getRowBreaks().insert(row);
    }

    @Override
    public void clearRange(int row1, int col1, int row2, int col2, short clearType) throws XlsException {
        // Flags 0, mode clearType, fillInfos true, rows kept.
        this.clear(row1, col1, row2, col2, false, (short) 0, clearType, true);
    }

    @Override
    public void copyDataFromArray(int firtRow, int firstCol, int lastRow, int lastCol, double[][] array) throws XlsException {
        // Storage grows to the last row before rows are made.
        ensureRowCapacity(lastRow);

        for (int row = firtRow; row <= lastRow; ++row) {
            // Each row grows to the last column first.
            this.getOrCreateRow(row).growIfNeeded(lastCol);

            for (int col = firstCol; col <= lastCol; ++col) {
                // Each cell goes through setNumber, with its lock and validation checks.
                this.setNumber(row, col, array[row - firtRow][col - firstCol]);
            }
        }
    }

    @Override
    public void copyDataToArray(int firtRow, int firstCol, int lastRow, int lastCol, double[][] array) throws XlsException {
        // array is indexed from the first row and column.
        for (int row = firtRow; row <= lastRow; ++row) {
            for (int col = firstCol; col <= lastCol; ++col) {
                // Formula cells are calculated before reading.
                array[row - firtRow][col - firstCol] = this.getCellNumber(row, col, true);
            }
        }
    }

    @Override
    public void copyRange(int firstRowDest, int firstColDest, int lastRowDest, int lastColDest, Sheet sheetSrc, int firstRowSrc, int firstColSrc, int lastRowSrc, int lastColSrc, short options) throws XlsException {
        // The ranges are stored in the member fields used during copies.
        try {
            // The destination is given first, then the source, as copyRange expects.
            this.anchorRange.set(firstRowDest, firstColDest, lastRowDest, lastColDest);
            this.bufferRange.set(firstRowSrc, firstColSrc, lastRowSrc, lastColSrc);
            this.copyRange(this.anchorRange, sheetSrc, this.bufferRange, null, (short) 0, false, options, false);
        } catch (RuntimeException ex) {
            // Runtime failures are wrapped as XlsException.
            throw new XlsException(ex);
        }
    }

    @Override
    public StyleSource getActiveRange() {
        // The shared selection is overwritten with the used range.
        this.computeUsedRange(this.selection, false);
        // A new StyleSource is made over the used range.
        return new StyleSource(this.selection, this);
    }

    @Override
    public StyleSource getArrayFormulaRange(int aRow, int aCol) {
        // Only active array formulas give a range; others give null.
        CellRecord cell = this.getCell(aRow, aCol);
        ArrayFormula owner = cell == null ? null : cell.getArrayFormula();
        // Returns the array's own block, not the cell.
        return owner != null && owner.isActive() ? new StyleSource(owner.getFirstRow(), owner.getFirstCol(), owner.getLastRow(), owner.getLastCol(), this) : null;
    }

    @Override
    public Workbook getBook() {
        return this.workbook;
    }

    @Override
    public int getColOutlineLevel(int col) {
        // Reads the column run's outline level.
        return this.colInfo.getOutlineLevel(col);
    }

    @Override
    public short getColOutlineType(int col) {
        return this.colInfo.getOutlineType(col);
    }

    @Override
    public int getColWidth(int col) {
        return this.colInfo.getSize(col);
    }

    @Override
    public com.selnotia.spreadsheet.CellFormat[] getConditionalFormats(int arow, int acol) {
        // One cell as a one-cell range.
        return this.getConditionalFormats(new CellRange2[]{new CellRange2(arow, acol)});
    }

    @Override
    public com.selnotia.spreadsheet.CellFormat[] getConditionalFormats(CellRange2[] areas) {
        // -1 means no format touches the areas.
        int bounds = -1;

        for (int cfs = 0; cfs < areas.length; ++cfs) {
            Bounds area = areas[cfs];
            // Each area reports which single format covers it.
            int index = this.countRange(area.getFirstRow(), area.getFirstCol(), area.getLastRow(), area.getLastCol());
            // An area with mixed formats, or one different from the first area, makes the whole
            // answer mixed.
            if (index == -2 || cfs > 0 && index != bounds) {
                bounds = -2;
                break;
            }

            bounds = index;
        }

        // One format over every area returns its formats; none returns an empty array; mixed
        // returns one placeholder of type 0 and operator 0.
        if (bounds >= 0) {
            MergeList formats = this.findListener(bounds);
            return formats.getFormats(this.getBook().getFormatTable());
        } else if (bounds == -1) {
            return new com.selnotia.spreadsheet.CellFormat[0];
        } else {
            // A placeholder of type 0, operator 0, marks a mixed answer.
            com.selnotia.spreadsheet.CellFormat mixed = new com.selnotia.spreadsheet.CellFormat(this);
            mixed.setType((short) 0);
            mixed.setOperator((short) 0);
            return new com.selnotia.spreadsheet.CellFormat[]{mixed};
        }
    }

    /**
     * Returns the index of the conditional format covering the whole range, -1 if none
     * touches it, or -2 if the range is covered only partly or by several formats.
     */
    public int countRange(int aRow, int aCol, int lastRow, int lastCol) {
        // Starts at -1: no covering format found yet.
        int id = -1;
        // Lists are walked from last to first.
        int cnt = this.countRows();

        formats:
        do {
            // Lists not meeting the range are skipped.
            while (true) {
                MergeList mf;
                do {
                    if (cnt-- <= 0) {
                        return id;
                    }

                    // findListener reads from the conditional-format list by index.
                    mf = this.findListener(cnt);
                } while (!mf.intersects(aRow, aCol, lastRow, lastCol));

                // Within a list, a range meeting the query is searched from last to first.
                int i = mf.getRangeCount();

                Bounds ma;
                do {
                    if (i-- <= 0) {
                        continue formats;
                    }

                    // The list is skipped if no range of it meets the query.
                    ma = mf.getRange(i);
                } while (!ma.intersects(aRow, aCol, lastRow, lastCol));

                // A second meeting list, or a range that does not cover both corners, gives -2.
                if (id != -1 || !ma.contains(aRow, aCol) || !ma.contains(lastRow, lastCol)) {
                    return -2;
                }

                // The list's index is remembered; the search goes on to rule out a second one.
                id = cnt;
            }
        } while (true);
    }

    public void addConditionalFormat(MergeList info) {
        // Appended to the conditional-format list.
        this.changeNotifier.add((Object) info);
    }

    public MergeList findListener(int index) {
        // Reads by index, no range check.
        return this.changeNotifier.get(index);
    }

    public MergeList findFormatByRange(Bounds range) {
        // The first list whose ranges match range.
        int cnt = this.countRows();

        for (int i = 0; i < cnt; ++i) {
            MergeList mf = this.findListener(i);
            // matches compares the whole range set.
            if (mf.matches(range)) {
                return mf;
            }
        }

        return null;
    }

    public MergeList findFormatByCell(Bounds cell) {
        // The first list with a range holding cell.
        int cnt = this.countRows();

        for (int i = 0; i < cnt; ++i) {
            MergeList mf = this.findListener(i);
            // findRange gives non-null when a range holds the cell.
            if (mf.findRange(cell) != null) {
                return mf;
            }
        }

        return null;
    }

    public int countRows() {
        // The number of conditional-format lists.
        return this.changeNotifier.size();
    }

    void invalidateFormatRows(MergeList mf, boolean markChanged) {
        // Local alias of the list.
        MergeList mf2 = mf;
        int rCnt = mf2.getRangeCount();

        // Each range's rows are refreshed, from last range to first.
        while (rCnt-- > 0) {
            Bounds mr = mf2.getRange(rCnt);
            // markChanged decides whether the book is marked modified.
            this.refreshRangeDeep(mr.getFirstRow(), mr.getLastRow(), false, false, markChanged);
        }

    }

    @Override
    public void setConditionalFormats(com.selnotia.spreadsheet.CellFormat[] formats, CellRange2[] areas) {
        // The areas are cleared first, then the formats added for them.
        this.clearConditionalFormats(areas);
        this.addConditionalFormats(formats, areas);
    }

    @Override
    public void setConditionalFormats(com.selnotia.spreadsheet.CellFormat[] formats, int row, int col) {
        // One cell as a one-cell range.
        this.setConditionalFormats(formats, new CellRange2[]{new CellRange2(row, col)});
    }

    public void addConditionalFormats(com.selnotia.spreadsheet.CellFormat[] cf, CellRange2[] areas) {
        // Nothing happens for null or empty formats or null areas.
        if (cf != null && cf.length != 0 && areas != null) {
            MergeList mf = null;
            int cnt = this.countRows();

            int i;
            MergeList candidate;
            // A list with the same formats is reused.
            for (i = 0; i < cnt; ++i) {
                candidate = this.findListener(i);
                // hasFormats compares the list's formats to cf.
                if (candidate.hasFormats(cf)) {
                    mf = candidate;
                    break;
                }
            }

            // Otherwise a new list with the formats is made and added.
            if (mf == null) {
                mf = MergeList.create(this);

                for (i = 0; i < cf.length; ++i) {
                    mf.addFormat(cf[i]);
                }

                // The new list is appended to the conditional-format list.
                this.changeNotifier.add((Object) mf);
            }

            // The areas become the list's ranges.
            RangeSet ranges = new RangeSet();

            for (i = 0; i < areas.length; ++i) {
                ranges.add(areas[i]);
            }

            // setRanges sets the list's ranges from the areas.
            mf.setRanges(ranges);
        }
    }

    public void appendConditionalFormats(com.selnotia.spreadsheet.CellFormat[] cf, CellRange2[] areas, boolean wholeSheet) {
        // Needs formats and either areas or wholeSheet.
        if (cf != null && cf.length != 0 && (areas != null || wholeSheet)) {
            // Always a new list, even when one with the same formats exists.
            MergeList mf = MergeList.create(this);

            int mr;
            for (mr = 0; mr < cf.length; ++mr) {
                mf.addFormat(cf[mr]);
            }

            // Appended to the conditional-format list.
            this.changeNotifier.add((Object) mf);
            RangeSet ranges = new RangeSet();
            if (areas != null) {
                for (mr = 0; mr < areas.length; ++mr) {
                    ranges.add(areas[mr]);
                }
            }

            mf.setRanges(ranges);
            // wholeSheet is only set when true.
            if (wholeSheet) {
                mf.wholeSheet = wholeSheet;
            }
        }
    }

    public void removeConditionalFormat(MergeList info) {
        // Removes the list by identity.
        this.changeNotifier.remove(info);
    }

    public void clearConditionalFormats(Bounds[] ranges) {
        // Each range is cleared in turn.
        for (int i = 0; i < ranges.length; ++i) {
            this.setRangeStyle(ranges[i]);
        }

    }

    public void setRangeStyle(Bounds range) {
        // Clears the range's bounds.
        this.clearRange4(range.getFirstRow(), range.getFirstCol(), range.getLastRow(), range.getLastCol());
    }

    public void clearRange4(int startRow, int startCol, int endRow, int endCol) {
        // The rows are repainted before the formats change.
        this.refreshRange(startRow, endRow, false, true);
        int idx = this.countRows();

        // Lists are walked from last to first.
        while (idx-- > 0) {
            MergeList mf = this.findListener(idx);
            if (mf.intersects(startRow, startCol, endRow, endCol)) {
                // The range is cut out of each list meeting it.
                mf.removeRange(startRow, startCol, endRow, endCol);
            }
        }

    }

    @Override
    public void setColWidthAuto(int firstRow, int firstCol, int lastRow, int lastCol, boolean autoSize) throws XlsException {
        // Windows are tried in order.
        int cnt = this.workbook.getViewCount();

        for (int i = 0; i < cnt; ++i) {
            // The first window that fits the columns ends the loop.
            if (this.workbook.getWindow(i).fitColumns(this, firstRow, firstCol, lastRow, lastCol, autoSize)) {
                return;
            }
        }

    }

    public void autoFitRows(int startRow, int startCol, int endRow, int endCol, boolean uniformHeight) throws XlsException {
        // Windows are tried in order.
        int cnt = this.workbook.getViewCount();

        for (int i = 0; i < cnt; ++i) {
            // The first window that fits the rows ends the loop.
            if (this.workbook.getWindow(i).fitRows(this, startRow, startCol, endRow, endCol, uniformHeight)) {
                return;
            }
        }

    }

    @Override
    public int getDefaultColWidth() {
        // The default column width.
        return this.colInfo.getDefaultSize();
    }

    @Override
    public int getDefaultRowHeight() {
        return this.rowInfo.getDefaultSize();
    }

    @Override
    public ShapeGroup getDrawing() {
        // Same as getDrawingContainer.
        return this.getDrawingContainer();
    }

    public final ShapeGroup getDrawingContainer() {
        // Creates the drawing on first call through drawingHolder.
        return (ShapeGroup) this.cachedA.get();
    }

    public final ShapeGroup formatGroup() {
        // Creates the group on first call through chartHolder.
        return (ShapeGroup) this.cachedB.get();
    }

    @Override
    public boolean hasDrawing() {
        // Tests for the drawing without creating it.
        return this.cachedA.isPresent();
    }

    public boolean hasAnyCells() {
        // Tests for the group without creating it.
        return this.cachedB.isPresent();
    }

    public void setDrawing(ShapeGroup shading, LoadContext context) {
        // The holder takes the group; context is not used.
        this.cachedA.set(shading);
    }

    public final void clearDrawings() {
        // Both holders are cleared.
        this.cachedA.clear();
        this.cachedB.clear();
    }

    /**
     * The text shapes of the sheet by name, as they were read into its drawing.
     */
    public static class ShapeNames {
        /**
         * Names map to text shapes; a name registered twice keeps the later shape.
         */
        private final HashMap<String, TextShape> shapes = new HashMap<String, TextShape>();

        public void register(String name, TextShape shape) {
            // A repeated name overwrites the earlier shape.
            shapes.put(name, shape);
        }

        public TextShape get(String name) {
            return shapes.get(name);
        }
    }

    /**
     * The sheet's own name registry.
     */
    private final ShapeNames shapeNames = new ShapeNames();

    public ShapeNames getShapeNames() {
        return shapeNames;
    }

    public final void setFormatGroup(ShapeGroup comments, LoadContext context, boolean isSheet) {
        // The group is stored before its shapes are registered.
        this.cachedB.set(comments);
        ShapeGroup shapes = comments;
        // Only for a sheet do text shapes get registered by name.
        if (isSheet && shapes != null) {
            for (int i = 0; i < shapes.size(); ++i) {
                Shape shp = shapes.get(i);
                // Only text shapes are registered.
                if (shp instanceof TextShape) {
                    TextShape tctr = (TextShape) shp;
                    String name = tctr.getName();
                    // A name already registered is overwritten.
                    this.getShapeNames().register(name, tctr);
                }
            }
        }

    }

    @Override
    public String getEntry(int aRow, int aCol) {
        // textBuffer is shared, so the next call overwrites it.
        this.getCellEditText(aRow, aCol, true, (TextBuffer) this.textBuffer);
        return this.textBuffer.toString();
    }

    public Shape getFirstShape() {
        // The first slot holding a live shape.
        for (int i = 0; i < this.cellList.size(); ++i) {
            Shape shp = this.getDrawing2(i);
            // Deleted shapes are skipped.
            if (shp != null && !shp.isDeleted()) {
                return shp;
            }
        }

        return null;
    }

    /**
     * Returns the next live shape after index, or null past the end.
     */
    public Shape createShapeAt(int index) {
        Shape shp;
        do {
            // Starts after index.
            index++;
            if (index >= this.cellList.size()) {
                return null;
            }
            shp = this.getDrawing2(index);
        } while (shp == null || shp.isDeleted());
        return shp;
    }

    @Override
    public String getFormattedText(int row, int col) throws XlsException {
        // textBuffer is shared; the text is copied out as a String.
        this.getCellDisplayText(row, col, true, this.textBuffer);
        return this.textBuffer.toString();
    }

    @Override
    public String getFormula(int aRow, int aCol) throws XlsException {
        // Reads with the parse options of bit 536870912.
        return this.getFormulaText(aRow, aCol, this.workbook.getSettings().configFor(536870912));
    }

    @Override
    public short getHiddenState() {
        // 0 visible, 1 or 2 hidden.
        return hiddenState;
    }

    /**
     * The view of this sheet in window, or null where none was made for it.
     */
    public SheetView getView(com.selnotia.ss.WindowInfo window) {
        // Keys are compared by identity.
        return windowViews.get(window);
    }

    /**
     * The pictures and other objects read onto this sheet, by name.
     */
    public com.selnotia.ss.SheetList getDrawings() {
        return drawings;
    }

    /**
     * Makes a new view of this sheet in window; it replaces the one the window had.
     */
    public SheetView createView(com.selnotia.ss.WindowInfo window) {
        // The new view replaces any view the window had.
        SheetView view = new SheetView(this);
        view.setWindow(window);
        // The window maps to the new view.
        windowViews.put(window, view);
        return view;
    }

    /**
     * The ranges that span this sheet and another one.
     */
    private final ArrayList<com.selnotia.ss.RangeBase> spanningRanges = new ArrayList<com.selnotia.ss.RangeBase>();

    /**
     * Notes that range spans other and this sheet.
     */
    public void registerRange(SheetImpl other, com.selnotia.ss.RangeBase range) {
        // Ranges within this sheet alone, and repeats, are not recorded.
        if (other != this && !spanningRanges.contains(range))
            spanningRanges.add(range);
    }

    @Override
    public int getLastCol() {
        // The shared selection is overwritten; -1 for an empty sheet.
        this.computeUsedRange(this.selection, false);
        return this.selection.getLastCol();
    }

    @Override
    public int getLastColForRow(int row) {
        // The row's last stored index, -1 for an absent row.
        CellRow rw = this.getRow(row);
        return rw != null ? rw.getLastIndex() : -1;
    }

    @Override
    public int getLastRow() {
        // The shared selection is overwritten; -1 for an empty sheet.
        this.computeUsedRange(this.selection, false);
        return this.selection.getLastRow();
    }

    /**
     * Sets range to the area of the sheet that holds cells; an empty sheet gives an area that
     * meets no cell.
     */
    public void getBounds(CellRange2 range) {
        // The used range, written into range.
        this.computeUsedRange(range, false);
    }

    @Override
    public int getLastDataCol() {
        // Uses extent columns, as useEnd does in computeUsedRange.
        this.computeUsedRange(this.selection, true);
        return this.selection.getLastCol();
    }

    @Override
    public int getLastDataColForRow(int row) {
        // The row's last cell, -1 for an absent row.
        CellRow rw = this.getRow(row);
        return rw != null ? rw.findLastCell() : -1;
    }

    @Override
    public int getLastDataRow() {
        this.computeUsedRange(this.selection, true);
        return this.selection.getLastRow();
    }

    @Override
    public boolean getLogical(int aRow, int aCol) throws XlsException {
        return this.getCellLogical(aRow, aCol, true);
    }

    @Override
    public String getName() {
        return this.sheetName;
    }

    @Override
    public String getCodeName() {
        return this.codeName;
    }

    @Override
    public String getNextAvailableSheetName(boolean exclude, boolean findInDrawings) {
        // exclude starts at 1; otherwise at this sheet's position plus 1.
        int number = exclude ? 1 : this.sheetIndex + 1;

        while (true) {
            // Example: with Sheet1 and Sheet2 taken and exclude set, Sheet3 is returned.
            String candidate = "Sheet" + number;
            // findInDrawings searches by name, otherwise by title.
            if (findInDrawings ? this.workbook.findSheetByName(candidate) == null : this.workbook.findSheetByTitle(candidate) == null) {
                return candidate;
            }

            ++number;
            // Past 32768 the count wraps to 1.
            if (number > 32768) {
                number = 1;
            }
        }
    }

    @Override
    public double getNumber(int aRow, int aCol) {
        return this.getCellNumber(aRow, aCol, true);
    }

    @Override
    public int getProtectionFlags() {
        return this.protectionFlags;
    }

    @Override
    public int getRowHeight(int row) {
        return this.rowInfo.getSize(row);
    }

    @Override
    public int getRowOutlineLevel(int row) {
        return this.rowInfo.getOutlineLevel(row);
    }

    @Override
    public short getRowOutlineType(int row) {
        return this.rowInfo.getOutlineType(row);
    }

    @Override
    public int getSheetNumber() {
        return this.sheetIndex;
    }

    @Override
    public short getSheetType() {
        return this.sheetType;
    }

    public void loadHiddenState(short sHidden, LoadContext context) {
        // Stores the state with no checks.
        this.hiddenState = sHidden;
    }

    @Override
    public void setHiddenState(short sType) throws XlsException {
        // Only a change does anything.
        if (this.hiddenState != sType) {
            // Hiding accepts states 1 and 2 only; others fail with error 2.
            if (sType != 0) {
                if (sType != 1 && sType != 2) {
                    throw new XlsException((short) 2);
                }

                // at least one other sheet has to stay visible
                int cnt = this.workbook.getSheetCount();
                SheetImpl ms;
                // Some other sheet must stay visible; otherwise hiding fails with error 56.
                do {
                    // All sheets checked without finding a visible one other than this.
                    if (cnt-- == 0) {
                        throw new XlsException((short) 56);
                    }
                    ms = this.workbook.getSheetAt(cnt);
                } while (ms == this || ms.getHiddenState() != 0);
            }

            // The state is stored, then structure and layout events fire.
            this.hiddenState = sType;
            // A structure event reports the change.
            this.workbook.fireStructureChanged();
            // The layout is updated without marking the book dirty.
            this.updateLayout(false, false);
        }

    }

    @Override
    public String getText(int aRow, int aCol) {
        this.getCellDisplayText(aRow, aCol, true, this.textBuffer);
        return this.textBuffer.toString();
    }

    @Override
    public short getType(int row, int col) {
        // Codes: 1 number, 2 text, 3 boolean, 4 error, 0 absent or other; negated for formula
        // cells, so a formula giving text is -2.
        CellRecord cell = this.getCell(row, col);
        short tp = 0;
        if (cell != null) {
            // A dirty cell sets the book's pending recalc flag.
            if (cell.isDirty()) {
                this.workbook.recalcPending = true;
            }
            // A formula cell is calculated first, as the other reads of a cell do.
            if (cell.isHidden()) {
                this.workbook.recalcNow(true);
            }

            // The value's type is read after the cell is calculated.
            if (cell.isNumber()) {
                tp = 1;
            } else if (cell.isText()) {
                tp = 2;
            } else if (cell.isBoolean()) {
                tp = 3;
            } else if (cell.isError()) {
                tp = 4;
            }

            // Formula cells get the negated code.
            if (cell.isFormula()) {
                tp = (short) (-tp);
            }
        }

        return tp;
    }

    @Override
    public boolean isAllowed(int flags) {
        // Unprotected sheets allow everything.
        int allow = flags;
        // Protected: only bits in protectionFlags, plus three bits always allowed, pass. Example:
        // asking for 4 with protectionFlags 0 fails.
        if (this.sheetProtected) {
            allow &= this.getProtectionFlags() | 0x20000000 | 0x8000000 | 0x4000000;
        }

        // True only when every bit asked for is allowed.
        return allow == flags;
    }

    @Override
    public boolean isArrayFormula(int row, int col) {
        // Absent cells are not array formulas.
        CellRecord cell = this.getCell(row, col);
        return cell == null ? false : cell.isArrayFormula();
    }

    /**
     * Whether any cell of the sheet is part of an array formula.
     */
    public boolean hasArrayFormulas() {
        // Walks every stored cell until one is part of an array formula.
        final CellRecordIterator iterator = new CellRecordIterator(this);
        if (iterator.first()) {
            do {
                if (iterator.current.isArrayFormula()) {
                    return true;
                }
            } while (iterator.next());
        }
        return false;
    }

    private boolean containsPartialArray(int aRow, int aCol, int lastRow, int lastCol) {
        // True when any cell of the rectangle belongs to an array formula.
        for (int i = aRow; i <= lastRow; ++i) {
            for (int j = aCol; j <= lastCol; ++j) {
                CellRecord cell = this.getCell(i, j);
                if (cell != null && cell.isArrayFormula()) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public boolean isChartSheet() {
        // Type 1 marks a chart sheet.
        return (short) 1 == this.sheetType;
    }

    @Override
    public boolean isEnableProtection() {
        return this.isProtected();
    }

    @Override
    public boolean isProtected() {
        return this.sheetProtected;
    }

    @Override
    public boolean isPasswordProtected() {
        // True when protected and a non-zero hash is stored.
        return this.sheetProtected && this.passwordHash != 0;
    }

    @Override
    public boolean isLotusEvaluation() {
        return this.lotusEvaluation;
    }

    public void insertShape(Shape shp) throws XlsException {
        // A chart sheet refuses form controls.
        if (this.isChartSheet() && shp instanceof FormControl) {
            this.throwGeneralException();
        }

        this.getDrawingContainer().add(shp);
    }

    private SheetInfo sheetInfo;
    public CellRange2 workRange = new CellRange2();
    public TextRunBuilder textBuilder = new TextRunBuilder();
    public TextMeasurer textMeasurer = new TextMeasurer();
    public TextLayout textLayout = new TextLayout();
    private final CellRange2 auxRange = new CellRange2();
    private final CellRange2 spareRange = new CellRange2();
    int viewOptions;
    int horizontalDpi = 96;
    int verticalDpi = 96;
    public boolean selected;
    boolean panesFrozen;
    private int tabColorIndex = 255;
    int activeCellRow;
    /**
     * Creates a layer in the workbook's drawing group, marked as a chart sheet's when this sheet
     * is one, and registers it with the group.
     */
    private final SharedHolder drawingHolder = new SharedHolder()
    {
        @Override
        protected SharedItem create()
        {
            // The workbook's drawing group.
            DrawingGroup group = SheetImpl.this.workbook.getDrawingGroup();
            SheetShapeLayer drawing = new SheetShapeLayer(SheetImpl.this.getOwner(), group);
            if (SheetImpl.this.isChartSheet())
            {
                // Chart sheets mark their drawing layer.
                drawing.setChartSheet(true);
            }
            // The new layer is registered with the group before it is returned.
            group.addDrawing(drawing);
            return drawing;
        }

        @Override
        protected SharedConst getOwner()
        {
            return SheetImpl.this.getOwner();
        }
    };
    /**
     * Same as drawingHolder, but in the workbook's chart group.
     */
    private final SharedHolder chartHolder = new SharedHolder()
    {
        @Override
        protected SharedItem create()
        {
            // The workbook's chart group.
            DrawingGroup group = SheetImpl.this.workbook.getChartGroup();
            SheetShapeLayer drawing = new SheetShapeLayer(SheetImpl.this.getOwner(), group);
            if (SheetImpl.this.isChartSheet())
            {
                drawing.setChartSheet(true);
            }
            group.addDrawing(drawing);
            return drawing;
        }

        @Override
        protected SharedConst getOwner()
        {
            return SheetImpl.this.getOwner();
        }
    };
    /**
     * Keyed by window identity, so equal windows stay separate.
     */
    private final java.util.Map<com.selnotia.ss.WindowInfo, SheetView> windowViews = new java.util.IdentityHashMap<com.selnotia.ss.WindowInfo, SheetView>();
    private final com.selnotia.ss.SheetList drawings = new com.selnotia.ss.SheetList(this);
    /**
     * Objects list emptied by resetSheet and clearSheet.
     */
    private final TypedList sheetObjects = new TypedList(SheetObject.class);
    private final SharedHolder viewHolder = new SharedHolder()
    {
        @Override
        protected SharedItem create()
        {
            return new SheetView(SheetImpl.this);
        }
    };
    /**
     * Shapes list of the sheet.
     */
    public final TypedList shapeList = new TypedList(Shape.class);
    public final MergeRegion.Index mergeIndex = new MergeRegion.Index();

    public String customName;
    public String customText;

    public void setCellText(final int row, final int col, final boolean isFormula,
                            final String text, final FormatOptions formatOptions) throws XlsException
    {
        // The workbook's engine context.
        final EngineContext engine = workbook.getEngineContext();

        // The text is borrowed as a buffer and returned after parsing.
        final CharBuffer p = engine.obtainString(text);
        // applyFlag false leaves the number format as it is.
        setCellParsed(row, col, isFormula, p, false, formatOptions);
        engine.releaseBuffer(p);
    }

    /**
     * Writes the given parsed value to a cell.
     *
     * @param row        0-based row index
     * @param col        0-based column index
     * @param drawObject parsed value to set
     * @return change hints
     */
    public int setCellData(final int row, final int col, final DrawObject drawObject) throws XlsException
    {
        // Hint bit 0x10 marks a floating result.
        int hint = 0;
        CellRecord cell = getCell(row, col);
        // A non-formula cell is replaced by an engine cell; an existing formula cell is kept and
        // gets a new revision.
        if (cell == null || !cell.isHidden())
        {
            cell = getCellUsingFactory(row, col, false, true, false);
        } else
        {
            // The existing formula cell takes the engine's next revision and the formula cache is
            // cleared.
            cell.setHAlign(workbook.calcEngine.nextRevision());
            workbook.clearFormulaCache();
        }

        // A floating result gets the superscript style from copyCellAttributes.
        if (drawObject.isFloating())
        {
            copyCellAttributes(row, col, row, col);
            hint |= 0x10;
        }
        // The formula object is attached to the cell.
        cell.attach(drawObject);
        workbook.setModified(false);
        markLayoutDirty();
        // With automatic calculation off, the engine is asked to recalculate.
        if (!workbook.isAutoCalc())
        {
            notifyRangeChange(row, col);
        }
        return hint;
    }

    private int setCellDataWithFormat(final int row, final int col, final DrawObject drawObject, final int fill) throws XlsException
    {
        // Base hint 0x40 marks a value write.
        int hint = 0x40;

        CellRecord cell = getCell(row, col);
        if (cell == null || !cell.isHidden())
        {
            cell = getCellUsingFactory(row, col, false, true, false);
        } else
        {
            cell.setHAlign(workbook.calcEngine.nextRevision());
            workbook.clearFormulaCache();
        }

        // The format before the change.
        final NumberFormatCode p = cell.getNumberFormat();

        // fill of -1 leaves the format as it is.
        if (fill >= 0)
        {
            final NumberFormatCode style = workbook.getFill(fill);

            // Applied when the type differs, unless the old type is 1; hint 0x20 marks a format
            // change.
            if (style != p && style.getType() != p.getType() && p.getType() != 1)
            {
                applyRangeEffect(new CellRange2(row, col, row, col), style);
                hint |= 0x20;
            }
        }

        if (drawObject.isFloating())
        {
            copyCellAttributes(row, col, row, col);
            hint |= 0x10;
        }
        cell.attach(drawObject);
        workbook.setModified(false);
        markLayoutDirty();
        if (!workbook.isAutoCalc())
        {
            notifyRangeChange(row, col);
        }
        return hint;
    }

    /**
     * Parses cell data given as a string and writes it to a cell.
     *
     * @param row        0-based row index
     * @param col        0-based column index
     * @param useFormula parse flag; when false, validation rules are applied first
     * @param text       text to parse
     * @param applyFlag  true to apply the format found while parsing
     */
    public int setCellParsed(final int row, final int col, final boolean useFormula, final CharBuffer text,
            final boolean applyFlag, final FormatOptions formatOptions)
            throws XlsException
    {
        // Code 8 checks locked cells and calls the SheetEditor formatting hook.
        checkLocked(row, col, row, col, (short) 8);
        // Reset so that a parse finding no format leaves -1.
        colFlags[0] = -1;
        // useFormula adds 16384 to the parse flags.
        final DrawObject parsedObject = workbook.calcEngine().compileBuffer(text, workbook, this, row, col, 0x3000
                            | (useFormula ? 16384 : 0), colFlags, formatOptions);

        // Only value writes are offered to the SheetEditor entries.
        if ((useFormula == false) && hasValidationRules())
        {
            final Value value = getTempValue();
            value.applyCopy(parsedObject);
            if (applyValidationRules(row, col, value, true))
            {
                return 0;
            }
        }

        // applyFlag decides whether the detected format is passed on.
        return setCellDataWithFormat(row, col, parsedObject, applyFlag ? colFlags[0] : -1);
    }

    /**
     * Updates cell with given string.
     *
     * @param row       0-based row index
     * @param col       0-based column index
     * @param newBuffer string value to set, must be not null
     * @throws XlsException if the text is longer than 32767 characters
     */
    public final void setCellObject(final int row, final int col, final TextBuffer newBuffer) throws XlsException
    {
        // Text longer than 32767 chars fails with error 25.
        if (newBuffer.length() > 0x7fff)
        {
            throwSXException((short) 25);
        }
        putCellObject(row, col, newBuffer);
    }

    public void putCellObject(final int row, final int col, final TextBuffer newBuffer)
    {
        // Fetched with its style and its merged rows refreshed.
        getCellWithDefaults(row, col, false, true, true).setText(newBuffer);
    }

    /**
     * Puts a text (if present) and a format into a cell.
     *
     * @param textBuffer text, or null to keep the cell text
     * @param format     format of the cell, or null to keep the cell's format
     * @param writeXF    passed on when the cell is looked up
     */
    public void setCellObjectStyled(final int row, final int col,
            final TextBuffer textBuffer, final CellData format, final boolean writeXF)
    {
        // No style probing; writeXF decides the merge refresh.
        final CellRecord c = getCellWithDefaults(row, col, false, false, writeXF);
        if (textBuffer != null)
        {
            c.setText(textBuffer);
        }
        if (format != null)
        {
            c.setStyle(format);
        }
    }

    public void setCellNumber(final int row, final int col,
            final double data, final CellData format, final boolean writeXF)
    {
        // Unlike the other two, format is applied even when null.
        final CellRecord c = getCellWithDefaults(row, col, false, false, writeXF);
        c.setNumber(data);
        // The style is set unconditionally.
        c.setStyle(format);
    }

    public void setCellShort(final int row, final int col,
            final short data, final CellData format, final boolean writeXF)
    {
        // No style probing; writeXF decides the merge refresh.
        final CellRecord c = getCellWithDefaults(row, col, false, false, writeXF);
        // data is stored as an error code.
        c.setError(data);
        if (format != null)
        {
            c.setStyle(format);
        }
    }

    /**
     * Formats range cells using given visual attributes.
     *
     * @param range range of cells to format
     */
    public void applyRangeEffect(final CellRange2 range, final NumberFormatCode format)
    {
        // The applier runs over the range.
        new CellStyleApplier(this, range, format).apply(false);
    }

    @Override
    public void shrink()
    {
        // Shrinks base storage and the row table.
        super.shrink();
        rowTable.shrink();
    }

    /**
     * Sorts given data range.
     *
     * @param rowFirst 0-based index of the first row
     * @param colFirst 0-based index of the first column
     * @param rowLast  0-based index of the last row, inclusive
     * @param colLast  0-based index of the last column, inclusive
     * @param row      true if sorting by rows
     * @param keys     array containing sort specification
     */
    @Override
    public void sort(final int rowFirst, final int colFirst, final int rowLast, final int colLast, final boolean row, final int[] keys)
    throws XlsException
    {
        // Uses every key.
        sortRangeByKeys(rowFirst, colFirst, rowLast, colLast, row, keys, keys.length);
    }

    public void sortRangeByKeys(final int firstRow, final int firstCol, final int lastRow, final int lastCol, final boolean byRow,
            final int[] sortKeys, final int sortKeyCount) throws XlsException
    {
        // The count is stored before the early return.
        this.sortKeyCount = sortKeyCount;
        // No keys: nothing is sorted.
        if (sortKeyCount <= 0)
        {
            return;
        }
        // Range objects not covering the range are told the sort passes over them.
        clearFormatting(firstRow, firstCol, lastRow, lastCol);
        this.sortKeys = sortKeys;
        // The sorted range, stored in lastRange for compareCells.
        final CellRange2 dimension = new CellRange2(firstRow, firstCol, lastRow, lastCol);
        lastRange = dimension;
        // byRow is stored in dirty for compareCells.
        dirty = byRow;
        // Whole-row ranges are trimmed to the used columns below.
        final boolean wholeRow = dimension.isWholeRows();
        // Keys must be 1 to the range's column count (by rows) or row count (by columns). Example:
        // a 4-column range refuses key 5.
        final int keyLimit = byRow ? dimension.getColumnCount() : dimension.getRowCount();
        int maxKey = 1;
        // maxKey is the largest key magnitude.
        for (int k = 0; k < sortKeyCount; k++)
        {
            int key = sortKeys[k];
            if (key < 0)
            {
                key = -key;
            }
            if (key > maxKey)
            {
                maxKey = key;
            }
            // A key out of range throws before any cell changes.
            if (key < 1 || key > keyLimit)
            {
                throwBadArgument();
            }
        }
        // Whole rows: the last column comes from the used range, widened to the highest key
        // column.
        if (wholeRow)
        {
            final CellRange2 used = new CellRange2();
            copyFrom(used);
            if (byRow && maxKey - 1 > used.getLastCol())
            {
                used.setLastColumn(maxKey - 1);
            }
            dimension.setLastColumn(used.getLastCol());
        }
        // Whole columns: the last row is the last stored row, widened to the highest key row.
        if (dimension.isWholeColumns())
        {
            int lastRowIndex = getLastRowIndex();
            if (!byRow && maxKey - 1 > lastRowIndex)
            {
                lastRowIndex = maxKey - 1;
            }
            dimension.setLastRow(lastRowIndex);
        }
        // a formula in a key row or column forces a recalculation before sorting
        boolean keyHasFormula = false;
        // All checks run before any cell is moved, so a locked cell of a protected sheet (error
        // 62) or an array member (error 63) leaves the range unchanged.
        final CellRecordIterator iterator = new CellRecordIterator(this, dimension);
        // Every stored cell is checked before any moves.
        if (iterator.first())
        {
            do
            {
                // Locked cells of a protected sheet fail with error 62.
                if (sheetProtected && iterator.current.style.locked)
                {
                    throw new XlsException((short) 62);
                }
                // Formula cells: array members fail with error 63.
                if (iterator.current.isHidden())
                {
                    if (iterator.current.isArrayFormula())
                    {
                        throw new XlsException((short) 63);
                    }
                    if (!keyHasFormula)
                    {
                        // A formula in a key row or column triggers one recalculation before
                        // sorting.
                        final int keyIndex = (byRow ? iterator.getColumn() - firstCol : iterator.getRow() - firstRow) + 1;
                        for (int k = 0; k < sortKeyCount; k++)
                        {
                            if (Math.abs(sortKeys[k]) == keyIndex)
                            {
                                keyHasFormula = true;
                                break;
                            }
                        }
                    }
                }
            } while (iterator.next());
        }
        // The recalculation runs before sorting.
        if (keyHasFormula)
        {
            workbook.recalcNow(true);
        }
        // count is the number of rows or columns being reordered.
        int count = dimension.getRowCount();
        final int width = dimension.getColumnCount();
        if (!byRow)
        {
            count = width;
        }
        try
        {
            // The permutation array, sized to the count.
            rowHeights = new int[count];
            final CellRecord[] cells = new CellRecord[count];
            // Storage grows and rows grow so every position can be written.
            ensureRowCapacity(dimension.getLastRow());
            for (int row = dimension.getFirstRow(); row <= dimension.getLastRow(); row++)
            {
                getOrCreateRow(row).growIfNeeded(dimension.getLastCol());
            }
            // start is the first row (by rows) or column (by columns).
            final int start = byRow ? dimension.getFirstRow() : dimension.getFirstCol();
            for (int k = 0; k < count; k++)
            {
                rowHeights[k] = start + k;
            }
            // One item needs no sort.
            if (count > 1)
            {
                // The clone is the scratch array mergeSortIndex needs.
                mergeSortIndex(rowHeights.clone(), rowHeights, 0, count);
            }
            // The engine's revision state.
            final RecalcState calcEngine = workbook.calcEngine;
            // Tracker and map may be null; each is used only when present.
            final CellMoveTracker tracker = CellMoveTracker.forRange(this, dimension);
            final HashMap map = CellMoveTracker.mapFor(this, dimension);
            // Each moved cell takes this revision.
            final int nextRevision = calcEngine.nextRevision();
            // An empty slot moved makes the engine save its revision.
            boolean sawEmpty = false;
            boolean needFreeze = false;
            // Moving an empty slot freezes the engine only when its saved revision is 1 or lower.
            final boolean freezeOnEmpty = calcEngine.savedRevision <= 1;
            if (byRow)
            {
                // By rows: each column is gathered in sorted order, then written back.
                for (int col = dimension.getFirstCol(); col <= dimension.getLastCol(); col++)
                {
                    for (int k = 0; k < count; k++)
                    {
                        // The cells are gathered before any is written.
                        cells[k] = getCell(rowHeights[k], col);
                    }
                    // Only the last column shrinks rows when an empty slot is written.
                    if (col < dimension.getLastCol())
                    {
                        for (int k = 0; k < count; k++)
                        {
                            // Only positions whose cell changes are written. Example: permutation
                            // [12, 10, 11] at start 10 puts row 12's cell at row 10.
                            if (start + k != rowHeights[k])
                            {
                                final CellRecord cell = cells[k];
                                if (cell != null)
                                {
                                    // A moved cell whose HAlign is 1 or lower before the update
                                    // freezes the engine.
                                    if (cell.getHAlign() <= 1)
                                    {
                                        needFreeze = true;
                                    }
                                    // The cell is moved to its new row and takes the new revision.
                                    cell.adjustRange(start + k, col);
                                    cell.setHAlign(nextRevision);
                                } else
                                {
                                    // An empty slot is moved too.
                                    sawEmpty = true;
                                    needFreeze |= freezeOnEmpty;
                                }
                                // The cell, or null, is written at the new row.
                                setCellAt(start + k, col, cell);
                                // The tracker records each move.
                                if (tracker != null)
                                {
                                    tracker.record(cell, start + k, col);
                                }
                                if (map != null)
                                {
                                    CellMoveTracker.put(map, cell, start + k, col);
                                }
                            }
                        }
                    } else
                    {
                        // Same as above for the last column.
                        for (int k = 0; k < count; k++)
                        {
                            if (start + k != rowHeights[k])
                            {
                                final CellRecord cell = cells[k];
                                if (cell != null)
                                {
                                    if (cell.getHAlign() <= 1)
                                    {
                                        needFreeze = true;
                                    }
                                    cell.adjustRange(start + k, col);
                                    cell.setHAlign(nextRevision);
                                } else
                                {
                                    sawEmpty = true;
                                    needFreeze |= freezeOnEmpty;
                                }
                                setCellAt(start + k, col, cell);
                                // A row losing its cell shrinks.
                                if (cell == null)
                                {
                                    getCellStyle(start + k).shrink();
                                }
                                if (tracker != null)
                                {
                                    tracker.record(cell, start + k, col);
                                }
                                if (map != null)
                                {
                                    CellMoveTracker.put(map, cell, start + k, col);
                                }
                            }
                        }
                    }
                }
            } else
            {
                // By columns: each row is gathered and written in place.
                for (int row = dimension.getFirstRow(); row <= dimension.getLastRow(); row++)
                {
                    final CellRow cellRow = getCellStyle(row);
                    for (int k = 0; k < count; k++)
                    {
                        // The cells are gathered before any is written.
                        cells[k] = cellRow.getCell(rowHeights[k]);
                    }
                    for (int k = 0; k < count; k++)
                    {
                        // Only positions whose cell changes are written.
                        if (start + k != rowHeights[k])
                        {
                            final CellRecord cell = cells[k];
                            if (cell != null)
                            {
                                if (cell.getHAlign() <= 1)
                                {
                                    needFreeze = true;
                                }
                                cell.adjustRange(row, start + k);
                                cell.setHAlign(nextRevision);
                            } else
                            {
                                sawEmpty = true;
                                needFreeze |= freezeOnEmpty;
                            }
                            // The cell, or null, is written at the new column.
                            cellRow.setCell(start + k, cell);
                            if (tracker != null)
                            {
                                tracker.record(cell, row, start + k);
                            }
                            if (map != null)
                            {
                                CellMoveTracker.put(map, cell, row, start + k);
                            }
                        }
                    }
                    // Each row shrinks after its writes.
                    cellRow.shrink();
                }
            }
            // Storage shrinks once after all moves.
            super.shrink();
            // The rows are repainted.
            refreshRange(dimension.getFirstRow(), dimension.getLastRow(), false, true);
            // The engine is frozen when a moved cell or empty slot asked for it.
            if (needFreeze)
            {
                calcEngine.freeze();
            }
            // An empty slot moved saves the engine's revision.
            if (sawEmpty)
            {
                calcEngine.saveRevision();
            }
        } catch (OutOfMemoryError e)
        {
            // Out of memory clears the book's loading state and rethrows.
            workbook.clearLoading();
            throw e;
        } finally
        {
            // The sort state is cleared whatever happened.
            lastRange = null;
            this.sortKeys = null;
            rowHeights = null;
        }
    }

    /**
     * Converts given cell into a text buffer.
     *
     * @param t cell to convert
     * @param r row of the cell
     * @param c column of the cell
     * @return generated text
     */
    public TextBuffer toCellObject(final CellRecord t, final int r, final int c, final FormatOptions formatOptions)
    {
        // The engine writes the formula text for the cell's owner at its position.
        return workbook.calcEngine().evalFormula(t.getOwner(), workbook, this, r, c, formatOptions);
    }

    public void refreshRange(final int firstRow, final int lastRow, final boolean deep, final boolean partial)
    {
        // Marks the book modified.
        refreshRangeDeep(firstRow, lastRow, deep, partial, true);
    }

    public void refreshRangeArea(final int firstRow, final int lastRow, final int changeType, final int hints, final boolean deep, final boolean partial)
    {
        // Marks the book modified.
        refreshRangeFull(firstRow, lastRow, changeType, hints, deep, partial, true);
    }

    public void refreshRangeDeep(final int firstRow, final int lastRow, final boolean deep, final boolean partial, final boolean clear)
    {
        // Notice type 32 with hints 3.
        refreshRangeFull(firstRow, lastRow, 32, 3, deep, partial, clear);
    }

    /**
     * Refreshes the rows of a range and notifies the workbook.
     *
     * @param firstRow first row of the range
     * @param lastRow  last row of the range
     * @param deep     adds the 0x10 hint
     * @param partial  clears the cell range first
     * @param clear    marks the workbook modified
     */
    public void refreshRangeFull(final int firstRow, final int lastRow, final int changeType, final int hints,
            final boolean deep, final boolean partial, final boolean clear)
    {
        // partial calls clearCellRange with the rows.
        if (partial)
        {
            clearCellRange(firstRow, lastRow);
        }

        // clear marks the book modified.
        if (clear)
        {
            workbook.setModified(false);
        }

        // Sheets without an index send no notice.
        if (sheetIndex >= 0)
        {
            int hint = hints;

            // deep adds hint 0x10.
            if (deep)
            {
                hint |= 0x10;
            }

            // The notice covers the full width of the rows.
            workbook.applyFlags(changeType, hint, sheetIndex, firstRow, 0, sheetIndex, lastRow, 16383);
        }
    }

    public void writeRangeText(final int firstRow, final int firstCol, final int lastRow, final int lastCol, final boolean rawValues,
            final TextOutput textExport, final TextBuffer textBuffer, final char nDelimiter, final boolean bQuote) throws Exception
    {
        // The delimiter written between fields.
        final char delimiter = nDelimiter;
        final CellRange2 range = new CellRange2(firstRow, firstCol, lastRow, lastCol);
        // One builder holds each field in turn.
        final TextRunBuilder piece = new TextRunBuilder();
        final byte[] array = new byte[48];
        // Whole rows or whole columns are trimmed to the data.
        final boolean wholeRow = range.isWholeRows();
        final boolean wholeColumn = range.isWholeColumns();
        // The last row is clipped to storage.
        int i = rowTable.size() - 1;
        if (i > range.getLastRow())
        {
            i = range.getLastRow();
        }
        // Whole rows and columns: the used range; whole rows only: columns from 0 to the longest
        // row.
        if (wholeRow)
        {
            if (wholeColumn)
            {
                copyFrom(range);
            } else
            {
                // Columns start at 0 to -1 and widen to each row's last index.
                range.setCols(0, -1);
                // Rows from the first to the clipped last.
                for (int j = range.getFirstRow(); j <= i; ++j)
                {
                    final CellRow cellRow = getCellStyle(j);
                    if (cellRow != null)
                    {
                        final int lastIndex = cellRow.getLastIndex();
                        if (lastIndex > range.getLastCol())
                        {
                            range.setLastColumn(lastIndex);
                        }
                    }
                }
            }
        } else if (wholeColumn)
        {
            // drop trailing rows without cells in the range
            for (; i > range.getFirstRow(); i--)
            {
                // Whole columns: trailing rows without cells in the columns are dropped.
                final CellRow cellRow = getCellStyle(i);
                if (cellRow != null)
                {
                    CellRecord cell = null;
                    // Scans the columns until a cell is found.
                    for (int col = range.getFirstCol(); col <= range.getLastCol() && (cell = cellRow.getCell(col)) == null; col++)
                    {
                    }
                    // A cell stops the trimming.
                    if (cell != null)
                    {
                        break;
                    }
                }
            }
            // The last row is set to the last row holding cells.
            range.setLastRow(i);
        }
        // Rows from first to last, absent rows written as empty lines.
        int row = range.getFirstRow();
        while (row <= range.getLastRow())
        {
            final CellRow cellRow = getCellStyle(row);
            int col = range.getFirstCol();
            // Every column from first to last is written, absent cells as empty fields.
            while (true)
            {
                if (cellRow != null)
                {
                    final CellRecord cell = cellRow.getCell(col);
                    if (cell != null)
                    {
                        // rawValues writes the plain value; otherwise the value as its format
                        // shows it.
                        if (rawValues)
                        {
                            piece.clear();
                            cell.writeTo((TextBuffer) piece, getCellPool());
                        } else
                        {
                            piece.clear();
                            cell.style.styleRef.renderTo(getCellPool(), cell, piece);
                        }
                        // double every quote
                        int pos = 0;
                        while (true)
                        {
                            // Each quote gets a second one after it: 'a"b' becomes 'a""b'.
                            pos = piece.indexOfChar(pos, '"');
                            // No more quotes ends the loop.
                            if (pos++ == -1)
                            {
                                break;
                            }
                            // The inserted quote is skipped over.
                            piece.insert("\"", pos++);
                        }
                        // quote the value if it holds the delimiter, a quote or a break
                        int found = piece.indexOfChar(0, delimiter);
                        // A field holding the delimiter, a quote or a line end is wrapped in
                        // quotes: 'a""b' becomes '"a""b"'.
                        if (found == -1)
                        {
                            found = piece.indexOfChar(0, '"');
                        }
                        if (found == -1)
                        {
                            found = piece.indexOfLineEnd(0);
                        }
                        // Quotes go around the whole field.
                        if (found != -1)
                        {
                            piece.insert("\"", 0);
                            piece.appendText("\"");
                        }
                        // textBuffer gets the text and its runs; line ends there are '\n' only,
                        // while textExport gets '\r\n'.
                        if (textBuffer != null)
                        {
                            // The field's chars are copied into textBuffer.
                            textBuffer.setCharArray(piece.chars);
                            textBuffer.appendRuns(piece);
                        } else
                        {
                            textExport.write(piece);
                        }
                    }
                }
                // The last column ends the line.
                if (col == range.getLastCol())
                {
                    // A line end follows every row.
                    if (textBuffer != null)
                    {
                        textBuffer.append('\n');
                    } else
                    {
                        piece.clear();
                        piece.append('\r');
                        piece.append('\n');
                        textExport.write(piece);
                    }
                    row++;
                    break;
                }
                // Between fields, a delimiter.
                col++;
                // textBuffer gets the delimiter directly.
                if (textBuffer != null)
                {
                    textBuffer.append(delimiter);
                    continue;
                }
                // textExport gets the delimiter as its own write.
                piece.clear();
                piece.append(delimiter);
                textExport.write(piece);
            }
        }
    }

    private void initCaches()
    {
        // The formula buffer for setFormula and setArrayFormula.
        formatStore = new CharBuffer(workbook.getEngineContext());
        textBuffer = new TextRunBuilder();
        // Three slots for getTmpFormat; the merged styles are made once and reused.
        cellFormats = new CellData[3];
        cachedColumns = new CellData[3];
        rowStyles = new CellData[3];
        // Each slot's merged style is preallocated.
        for (int i = 0; i < 3; i++)
        {
            cellFormats[i] = new CellData();
        }
    }

    public SheetImpl(final Workbook workbook, final int index, final boolean isReadOnly)
    {
        // The workbook is set first; EntryList, the caches and clearFormats all read it.
        this.workbook = workbook;
        // The view list starts with the default view's entry.
        cellIndex2 = new EntryList();
        layoutCache = new SheetModel();
        // The two holders are bound to the drawing and chart groups.
        cachedA = drawingHolder;
        cachedB = chartHolder;

        // Caches need the workbook's engine context.
        initCaches();

        // Read-only sheets fire no events; markDirtyFlag and markLayoutDirty below check it.
        this.isReadOnly = isReadOnly;
        // The position in the workbook.
        sheetIndex = index;
        codeName = "";
        sheetName = "";

        // rowInfo and colInfo, created with the fields, must exist before clearFormats, which
        // calls init on both.
        clearFormats();
        // Structure and layout events fire unless read-only.
        markDirtyFlag();
        markLayoutDirty();
    }

    protected SheetImpl(final SheetImpl source, final CopyInfo copyInfo)
    {
        // The base class copies its part first.
        super(source, copyInfo);
        // The workbook is mapped into the copy's workbook.
        workbook = source.workbook.copyFor(copyInfo);
        cellIndex2 = new EntryList();
        layoutCache = new SheetModel();
        cachedA = drawingHolder;
        cachedB = chartHolder;

        // Caches are made fresh for the copy.
        initCaches();

        // A copy is read-only when its workbook is headless.
        isReadOnly = workbook.headless;

        // Names come over; copyState copies the rest.
        sheetName = source.sheetName;
        codeName = source.codeName;
    }

    /**
     * Applies flags to formula cells and, when markUsed is set, marks the styles in use.
     *
     * @param markUsed true to resolve XF dependencies
     */
    public void finishEditing(final boolean markUsed, final boolean mid, final boolean checkInterrupted, final short bitVector)
    throws InterruptedException
    {
        // Without an engine context nothing is done.
        final EngineContext engineContext = workbook.getEngineContext();
        if (engineContext == null)
        {
            return;
        }
        // Only stored rows are walked.
        final int rowCount = getRowCount();
        for (int i = 0; i < rowCount; i++)
        {
            final CellRow row = rowTable.getRow(i);
            if (row != null)
            {
                // Each stored row checks for interruption first.
                if (checkInterrupted && engineContext != null)
                {
                    engineContext.checkInterrupted();
                }
                final int size = row.getSize();
                final CellRecord[] cells = row.cells;
                for (int j = 0; j < size; j++)
                {
                    final CellRecord cellRecord = cells[j];
                    // Formula cells get their flags applied.
                    if (cellRecord != null && cellRecord.isHidden())
                    {
                        cellRecord.applyFlags(markUsed, mid);
                    }
                }
            }
        }
        // markUsed also marks the styles of shapes, formats, merges and tables.
        if (markUsed)
        {
            // Shape styles are marked only when the drawing exists.
            if (hasDrawing())
            {
                final ShapeGroup container = getDrawingContainer();
                for (int i = 0; i < container.getShapeCount(); i++)
                {
                    final Shape shape = container.getShape(i);
                    if (shape.content != null)
                    {
                        // bitVector selects which styles count.
                        shape.content.markUsedStyles(bitVector);
                    }
                }
            }
            // Conditional-format lists are released, from last to first.
            int count = countRows();
            while (count-- > 0)
            {
                findListener(count).release();
            }
            // Each merge entry is applied.
            for (int i = 0; i < getMergeCount(); i++)
            {
                getMerge(i).apply();
            }
            // Table styles are marked when tables exist.
            if (hyperlinks != null)
            {
                hyperlinks.markStylesUsed();
            }
        }
    }

    public void reclaimResources()
    {
        // Every stored cell's style is marked used.
        final CellRecordIterator iterator = new CellRecordIterator(this);
        if (iterator.first())
        {
            do
            {
                iterator.current.style.setUsedIndexFlag();
            } while (iterator.next());
        }
        // Shapes are refreshed when the drawing exists.
        if (hasDrawing())
        {
            final ShapeGroup container = getDrawingContainer();
            for (int i = 0; i < container.getShapeCount(); i++)
            {
                final Shape shape = container.getShape(i);
                if (shape.content != null)
                {
                    shape.content.refreshShape();
                }
            }
        }
        // Row runs are walked from the first; a do-while reads the first run before advancing.
        rowInfo.reset();
        // Each run's style, when present, is marked used.
        do
        {
            if (rowInfo.current.getStyle() != null)
            {
                rowInfo.current.getStyle().setUsedIndexFlag();
            }
        } while (rowInfo.advance());
        // Column runs, the same way.
        colInfo.reset();
        do
        {
            if (colInfo.current.getStyle() != null)
            {
                colInfo.current.getStyle().setUsedIndexFlag();
            }
        } while (colInfo.advance());
        // Each pivot table finishes.
        for (int i = 0; i < getPivotRangeCount(); i++)
        {
            getColumnStyle(i).finish();
        }
        // Each merge entry is applied.
        for (int j = 0; j < getMergeCount(); j++)
        {
            getMerge(j).apply();
        }
    }

    /**
     * Initializes layout information.
     */
    void clearFormats()
    {
        // The row and column runs are reset with fixed defaults.
        rowInfo.init(1073741823, 255, 255, true);
        // Column defaults differ from the row ones.
        colInfo.init(32767, 2342, 1600, false);
        // Rows and columns without a format of their own have the workbook's default one.
        rowInfo.fillStyle(0, 0xFFFFF, workbook.getDefaultStyle());
        colInfo.fillStyle(0, 0x3FFF, workbook.getDefaultStyle());
        // clearCellRange over all rows.
        clearCellRange(0, 1048575);
    }

    /**
     * Initializes sheet structures.
     */
    public void resetLayout()
    {
        // The default view's entry, kept across the reset.
        final SheetViewInfo annotationList = getAnnotationList();
        // Runs are reset first.
        clearFormats();

        // Active cell to (0, 0), protection off, display flags 0x4400, panes unfrozen and hash 0.
        activeCellRow = 0;
        activeCellCol = 0;
        sheetProtected = false;
        // The fixed display flag value.
        displayFlags = 0x4400;
        panesFrozen = false;
        passwordHash = 0;
        // The view entry and print settings are reset.
        annotationList.reset();
        // Print settings cleared.
        calcState.clear();

        // The code name is the next free name searched by name, the sheet name the next free name
        // searched by title.
        codeName = getNextAvailableSheetName(false, true);
        // The sheet name goes through setRowTitle with global set and notify off.
        setRowTitle(getNextAvailableSheetName(false, false), true, false);

        // Each of the four panes without a selection gets one at (0, 0).
        for (int i = 0; i < 4; i++)
        {
            // Only empty pane selections get the origin.
            if (annotationList.getPaneSelection(i).size() == 0)
            {
                annotationList.getPaneSelection(i).setOrigin(0, 0);
            }
        }
    }
	/**
	 * Nesting depth of applyRangeFormat and clearRangeFormat; only the outermost pair acts.
	 */
	private int changeCount;

	/**
	 * cellToRemove starts as the link itself.
	 */
	private void removeCell(LinkData cell, boolean checkAdj) {
		LinkData cellToRemove = cell;

		// With checkAdj, the areas of every link equal to cell are gathered.
		if (checkAdj) {
			// Links equal to cell are collected.
			Iterator iterator = Iterators.filter(
					annotationList.iterator(),
					new Iterators.Predicate() {
						@Override
						public boolean accept(Object o) {
							return cell
									.equals((LinkData) o);
						}
					});
			// The union starts with cell's area.
			RangeSet adjRang = new RangeSet(cell.getArea());
			while (iterator.hasNext()) {
				LinkData next = (LinkData) iterator
						.next();
				adjRang.add(next.getArea());
			}
			// The range count before normalizing.
			final int rCount = adjRang.size();
			// The union is cloned and normalized.
			RangeSet cut = (RangeSet) adjRang.clone(new CopyContext());
			cut.normalize();
			// When normalizing changes the count, cell is not added; ranges kept in the union are
			// dropped from it, the rest are repainted.
			if (rCount != cut.size()) {
				cellToRemove = null;
				// Each range is checked against the normalized union.
				for (int i = 0; i < rCount; i++) {
					final CellRange2 range = adjRang.get(i);
					// A range kept by the union is cut out of it.
					if (cut.contains(range)) {
						cut.removeOverlaps(range, true);
					} else {
						// Other ranges are repainted.
						refreshRange(range.getFirstRow(), range.getLastRow(), false, false);
					}
				}
				// The pieces left in the union return as new links with cell's address, type and
				// label; failures are dropped.
				final int cutCount = cut.size();
				for (int i = 0; i < cutCount; i++) {
					final CellRange2 r = cut.get(i);
					try {
						addHyperlink(r.getFirstRow(), r.getFirstCol(), r.getLastRow(), r.getLastCol(), cell.getAddress(),
								cell.getLinkType(), cell.getLabel());
					} catch (XlsException ex) {
					}
				}
			}
		}
		// Otherwise, cell's rows are repainted and cell is appended to the link list.
		if (cellToRemove != null) {
			refreshRange(cellToRemove.getArea().getFirstRow(), cellToRemove.getArea().getLastRow(), false, false);
			annotationList.add((Object) cellToRemove);
		}
	}

	/**
	 * checkAdj false: cell's rows are repainted and cell appended to the link list.
	 */
	public void removeEntry(LinkData cell) {
		removeCell(cell, false);
	}

	/**
	 * The CellStyle is built once, on first use, from a copy of the workbook default font with
	 * superscript set, and are reused by later calls.
	 */
	private void copyCellAttributes(int r1, int c1, int r2, int c2)
			throws com.selnotia.util.XlsException {
		// The style is built once and kept.
		if (autoFilter == null) {
			// A copy of the workbook's default font.
			FontFormat f = new FontFormat(workbook.getContext());
			f.copyFrom(workbook.getDefaultFont());
			IndexedPalette pal = workbook.getPalette();
			f.setColor(new RgbColor(pal.findNearestIndex(
					pal.getColor(64), 8)));
			// Superscript is set on the font.
			f.superscript = true;
			autoFilter = new CellStyle(workbook);
			autoFilter.setHidden(false);
			autoFilter.setFont(f);
		}

		autoFilter.applyRange(this, r1, c1, r2, c2);
	}

	@Override
	public void setSizingInfo(int charWidth, int xpi, int ypi) {
		this.charWidth = charWidth;
		firstRowIndex = xpi;
		activeRow = ypi;
	}

	public void resetCharWidth() {
		charWidth = workbook.getCharWidth();
	}

	void applyRangeFormat(boolean byRow, boolean byCol, int anchorRow,
			int anchorCol) throws com.selnotia.util.SheetException {

		if (changeCount == 0) {// only outter call
			com.selnotia.style.GridIndex.Region cursor = cellIndex.createRange(null,
					anchorRow, anchorCol, 1048576, 16384);
			while (cursor.hasNext()) {
				Selection cell = (Selection) cursor.next();
				if (cell.isLocked() && (byRow && !cell.setVisibleIfChanged(false)
						|| byCol && !cell.setVisibleIfChanged(true))) {
					cell.applyFlags(byRow, byCol, anchorRow, anchorCol);
				}
			}
			cursor.close();
		}
		changeCount++;
	}

	void clearRangeFormat(boolean byRow, boolean byCol, int anchorRow,
			int anchorCol) {

		if (changeCount == 1) {// only outter call
			com.selnotia.style.GridIndex.Region cursor = cellIndex.queryReverse(null, anchorCol,
					anchorRow, 32767L, 1048575L);
			Selection cell = null;
			while (cursor.hasNext()) {
				cell = (Selection) cursor.next();
				if (cell.isLocked() && (byRow && !cell.setVisibleIfChanged(false)
						|| byCol && !cell.setVisibleIfChanged(true))) {
					cellIndex.remove(cell);
					cell.setFlags(byRow, byCol, anchorRow, anchorCol);
					cellIndex.add((com.selnotia.style.GridIndex.Entry) cell);
				}
			}
			cursor.close();
		}
		changeCount--;
	}

	/**
	 * Begins a change of row heights (byRow) or column widths (byCol) from the anchor row or
	 * column on; every call is paired with one endResize, as applyRangeFormat with
	 * clearRangeFormat.
	 */
	public void beginResize(boolean byRow, boolean byCol, int anchorRow, int anchorCol)
			throws com.selnotia.util.SheetException {
		applyRangeFormat(byRow, byCol, anchorRow, anchorCol);
	}

	public void endResize(boolean byRow, boolean byCol, int anchorRow, int anchorCol) {
		clearRangeFormat(byRow, byCol, anchorRow, anchorCol);
	}

	/**
	 * What checks an edit of a shape of the sheet against the sheet's protection: the drawing
	 * owner of the sheet.
	 */
	public DrawingOwner getShapeGuard() {
		return getOwner();
	}

	/**
	 * The object of the sheet's drawing, other than a drop-down, whose top-left corner lies in the
	 * cell; null when there is none.
	 */
	public Format getFormatAt(int row, int col) {
		if (!hasDrawing()) {
			return null;
		}
		ShapeGroup shapes = getDrawingContainer();
		for (int i = 0, n = shapes.getShapeCount(); i < n; i++) {
			com.selnotia.drawing.Shape shape = shapes.getShape(i);
			if (shape instanceof Format && shape.type != 20 && isAnchoredAt(shape, row, col)) {
				return (Format) shape;
			}
		}
		return null;
	}

	/**
	 * Whether a drop-down object (type 20) of the sheet's drawing has its top-left corner in the
	 * cell.
	 */
	public boolean hasDropDown(int row, int col) {
		if (!hasDrawing()) {
			return false;
		}
		ShapeGroup shapes = getDrawingContainer();
		for (int i = 0, n = shapes.getShapeCount(); i < n; i++) {
			com.selnotia.drawing.Shape shape = shapes.getShape(i);
			if (shape.type == 20 && isAnchoredAt(shape, row, col)) {
				return true;
			}
		}
		return false;
	}

	private static boolean isAnchoredAt(com.selnotia.drawing.Shape shape, int row, int col) {
		if (!(shape.getAnchor() instanceof ControlAnchor) || shape.isHidden()) {
			return false;
		}
		ControlAnchor anchor = (ControlAnchor) shape.getAnchor();
		return anchor.getFirstRow() == row && anchor.getFirstColumn() == col;
	}

	public long convertUnits(long v, boolean dyn) {
		return dyn ? (long) (charWidth / 256.0 / (firstRowIndex / 1440.0) * v + 0.5)
				: (long) (firstRowIndex / 1440.0 / (charWidth / 256.0) * v + 0.5);
	}

	public void setAnchor(ControlAnchor anchor, long x1, long y1, long x2,
			long y2) {
		rowInfo.locate(y1);
		anchor.setFirstRow(rowInfo.index);
		anchor.firstRowOffset = (short) rowInfo.offset;
		rowInfo.locate(y2);
		anchor.setLastRow(rowInfo.index);
		anchor.lastRowOffset = (short) rowInfo.offset;

		colInfo.locate(x1);
		anchor.setFirstColumn(colInfo.index);
		anchor.firstColumnOffset = (short) colInfo.offset;
		colInfo.locate(x2);
		anchor.setLastColumn(colInfo.index);
		anchor.lastColumnOffset = (short) colInfo.offset;
	}

	public void setAnchorFromTwips(ControlAnchor anchor, long x1, long y1, long x2,
			long y2) {
		x1 = (long) (x1 / 635.0 + 0.5);
		x2 = (long) (x2 / 635.0 + 0.5);
		y1 = (long) (y1 / 635.0 + 0.5);
		y2 = (long) (y2 / 635.0 + 0.5);
		rowInfo.locateTwips(y1);
		anchor.setFirstRow(rowInfo.index);
		anchor.firstRowOffset = (short) rowInfo.offset;
		rowInfo.locateTwips(y2);
		anchor.setLastRow(rowInfo.index);
		anchor.lastRowOffset = (short) rowInfo.offset;

		colInfo.locateTwips(x1);
		anchor.setFirstColumn(colInfo.index);
		anchor.firstColumnOffset = (short) colInfo.offset;
		colInfo.locateTwips(x2);
		anchor.setLastColumn(colInfo.index);
		anchor.lastColumnOffset = (short) colInfo.offset;
	}

	public Shape getDrawing2(int idx) {
		return (Shape) cellList.get(idx);
	}

	public void refreshCommentLayouts() {
		if (hasDrawing()) {
			ShapeGroup container = getDrawingContainer();
			for (int i = 0; i < container.getShapeCount(); i++) {
				Shape shape = container.getShape(i);
				if (shape instanceof ThreadedCommentThread) {
					shape.refresh();
				}
			}
		}
	}

	@Override
	public CellStyle getCellFormat(int row1, int col1, int row2, int col2)
			throws XlsException {
		return getCellFormat(new CellRange2(row1, col1, row2, col2));
	}

	@Override
	public CellStyle getCellFormat(CellRange2 range)
			throws XlsException {
		return workbook.getRangeFormat(this.sheetIndex, range.getFirstRow(),
				range.getFirstCol(), this.sheetIndex, range.getLastRow(),
				range.getLastCol());
	}

	public TextRun getChartSheetChart() {
		if (isChartSheet() && hasDrawing()) {
			try {
				return (TextRun) getDrawingContainer().getShape(0);
			} catch (Exception e) {
			}
		}
		return null;
	}

	public void addPivotRange(PivotTable2 pivotRange) {
		comments.add((Object) pivotRange);
	}

	public void removePivotRange(PivotTable2 pivotRange) {
		comments.remove(pivotRange);
	}

	public PivotTable2 getColumnStyle(int idx) {
		return (PivotTable2) comments.get(idx);
	}

	public PivotTable2 findPivotRange(TextBuffer rangeName) {
		if (rangeName == null) {
			return null;
		}
		int i = comments.size();
		while (--i >= 0) {
			PivotTable2 pr = (PivotTable2) comments.get(i);
			if (rangeName.equalsString(pr.getName())) {
				return pr;
			}
		}
		return null;
	}

	@Override
	public int getPivotRangeCount() {
		return comments.size();
	}

	public PivotTable2 getPivotRange(int index) {
		return (PivotTable2) comments.get(index);
	}

	/**
	 * Takes the pivot tables off the sheet before it is deleted from its workbook; their cells
	 * go with the sheet.
	 */
	public void prepareDelete() {
		for (int i = getPivotRangeCount(); i-- > 0;) {
			getPivotRange(i).removeFromSheet(false);
		}
	}

	public PivotTable2 findPivotRangeAt(CellRange2 range) {
		PivotTable2 pt = PivotTable2.fromSelection((Selection) cellIndex
				.findAt(range, Selection.TABLE_KIND));
		if (pt != null) {
			return pt;
		}

		int i = comments.size();
		while (--i >= 0) {
			PivotTable2 pr = (PivotTable2) comments.get(i);
			if (pr.getRange().covers(range)) {
				return pr;
			}
		}
		return null;
	}

	public void collectPivotRanges(MutableArray dest) {
		int i = comments.size();
		while (--i >= 0) {
			dest.add((Object) (PivotTable2) comments.get(i));
		}
	}

	public TextBuffer uniquePivotName(
			TextBuffer nm) {
		if (nm != null) {
			if (findPivotRange(nm) == null) {
				return nm;
			}
		}

		TextBuffer tmp = new TextBuffer(
				"PivotRange");
		TextBuffer name = new TextBuffer(tmp);
		int n = 1;
		do {
			name.set(tmp);
			name.append(n++);
		} while (findPivotRange(name) != null);
		return name;
	}

	private boolean isRangeEmpty(CellRange2 range, CellRef2 ex) {
		int lastrow = range.getLastRow();
		int lastcol = range.getLastCol(), startcol = range.getFirstCol();
		for (int i = range.getFirstRow(); i <= lastrow; i++) {
			for (int j = startcol; j <= lastcol; j++) {
				if (ex == null || ((i != ex.row) || j != ex.col)) {
					CellRecord r = getCell(i, j);
					if (r != null && !r.isEmpty()) {
						return false;
					}
				}
			}
		}
		return true;
	}

	public boolean isRangeBlank(CellRange2 range) {
		return isRangeEmpty(range, null);
	}

	public boolean isCellBlankAround(CellRef2 ref) {
		int startRow = ref.row != 0 ? ref.row - 1 : ref.row;
		int startCol = ref.col != 0 ? ref.col - 1 : ref.col;
		int endRow = ref.row != 1048575 ? ref.row + 1
				: ref.row;
		int endCol = ref.col != 16383 ? ref.col + 1
				: ref.col;
		return isRangeEmpty(new CellRange2(startRow, startCol, endRow, endCol), ref);
	}

	public void expandRange(CellRange2 range, int startRow) {
		boolean fChanged;
		int row, col;
		CellRecord r;
		int savSr = range.getFirstRow(), savEr;
		int savSc = range.getFirstCol(), savEc;
		int lastrow = getLastRow(), lastcol = getLastCol();

		savEr = (range.getLastRow() > lastrow && lastrow >= savSr) ? lastrow : range
				.getLastRow();
		savEc = (range.getLastCol() > lastcol && lastcol >= savSc) ? lastcol : range
				.getLastCol();
		do {
			fChanged = false;
			int sr = savSr, sc = savSc;
			// Each pass scans from one row above and one column left of the current range, never
			// above startRow or left of column 0, through one row below and one column right of
			// the range as it grows, never past the grid edge.
			for (row = sr > startRow ? sr - 1 : startRow; row <= (savEr < 1048575 ? savEr + 1 : savEr); row++) {
				for (col = sc > 0 ? sc - 1 : 0; col <= (savEc < 16383 ? savEc + 1 : savEc); col++) {
					if (row >= savSr && row <= savEr && col >= savSc && col <= savEc) {
						continue;// skip current range
					}
					r = getCell(row, col);
					if (r != null && !r.isEmpty()) {
						if (row < savSr) {
							savSr = row;
							fChanged = true;
						} else if (row > savEr) {
							savEr = row;
							fChanged = true;
						}
						if (col < savSc) {
							savSc = col;
							fChanged = true;
						} else if (col > savEc) {
							savEc = col;
							fChanged = true;
						}
					}
				}
			}
		} while (fChanged);
		range.setFirstRow(savSr);
		range.setFirstCol(savSc);
		range.setLastRow(savEr);
		range.setLastCol(savEc);
	}

	@Override
	public AutoFilter getAutoFilter() {
		if (hasPendingChanges()) {
			AutoFilter view = getFormatInfo().getView();
			return (view.getCount() != 0) ? view : null;
		}
		return null;
	}

	@Override
	public boolean hasAutoFilter() {
		return getAutoFilter() != null;
	}

	@Override
	public boolean isFiltering() {
		return hasPendingChanges() && getFormatInfo().hasPendingRows();
	}

	@Override
	public void showAllData() throws com.selnotia.util.XlsException {
		if (hasPendingChanges()) {
			getFormatInfo().refreshSheet(true);
		}
	}

	public ThreadedCommentThread getCellAt(int row, int col) {
		com.selnotia.style.GridIndex.Region cursor = cellIndex.createRange(null,
				row, col, row, col);
		while (cursor.hasNext()) {
			Selection cellFormat = (Selection) cursor.next();
			ThreadedCommentThread cmt = cellFormat.getComment();
			if (cmt != null && cmt.covers(row, col)) {
				cursor.close();
				return cmt;
			}
		}
		cursor.close();
		return null;
	}

	public boolean hasHyperlink(int row, int col) {
		if (hyperlinks == null) {
			return false;
		}

		int total = hyperlinks.size();
		for (int idx = 0; idx < total; idx++) {
			SpreadsheetTable table = hyperlinks.getTable(idx);
			CellRange2 anchor = table.refreshRange();
			if (table.isHeaderRow() && anchor.getFirstRow() == row
					&& anchor.getFirstCol() <= col && col < anchor.getLastCol()) {
				return true;
			}
		}
		return false;
	}

	public void clearFormatting(int startRow, int startCol, int width, int height)
			throws com.selnotia.util.XlsException {
		forEachCellIn(
				new CellSetter(), startRow, startCol, width, height);
	}

	public void forEachCellIn(CellSetter setter, int row, int col,
							  int width, int height) throws com.selnotia.util.XlsException {
		forEachCellWith(setter, ((Selection.Target) null).create(
				(short) 6, this, row, col, width, height));
	}

	public void forEachCellWith(CellSetter setter, Selection.Target target)
			throws com.selnotia.util.XlsException {
		com.selnotia.style.GridIndex.Region iter = cellIndex.createRange(null,
				target.getRow(), target.getCol(), target.getWidth(), target.getHeight());
		while (iter.hasNext()) {
			if (!setter.applyEdit((Selection) iter.next(), target)) {
				break;
			}
		}
		iter.close();
	}

	/**
	 * The sheet keeps its own name and position across the copy. With copyValue, the calc engine is cleared and
	 * values are copied using an array that maps only src's sheet number to this sheet; every
	 * other slot is null.
	 */
	public void copyFrom(SheetImpl src, boolean copyValue) {
		CopyContext ctx = new CopyContext();
		workbook.definedNames.copyNames(src, this, null);
		String sn = sheetName;
		int index = sheetIndex;

		src.registerCopy(this, ctx);
		copy(src, ctx);
		joinCopiedDrawing();
		sheetName = sn;
		sheetIndex = index;
		workbook.refreshSheets();
		if (copyValue) {
			workbook.calcEngine().clear();
			Workbook srcBook = src.workbook;
			SheetImpl[] sheets = new SheetImpl[srcBook.getSheetCount()];
			sheets[src.getSheetNumber()] = this;

			workbook.calcEngine().bindSheets(srcBook, this.workbook, sheets);
		}
	}

	/**
	 * The shapes that a copy brought in join a drawing of this sheet, which gives each its object here.
	 */
	public void joinCopiedDrawing() {
		if (hasDrawing()) {
			ShapeGroup copied = getDrawingContainer();
			cachedA.clear();
			cellList.clear();
			for (int i = 0; i < copied.size(); i++) {
				copied.getItem(i).sheet = null;
				getDrawingContainer().add(copied.getItem(i));
			}
		}
	}

	@Override
	public boolean isRowOutlineSummaryBeforeDetail() {
		return rowInfo.summaryBeforeDetail;
	}

	@Override
	public boolean isColOutlineSummaryBeforeDetail() {
		return colInfo.summaryBeforeDetail;
	}

	SheetViewInfo addCellEntry(WorkbookViewInfo view) {
		SheetViewInfo ent = new SheetViewInfo(
				this, view);
		ent.inheritFrom(getAnnotationList());
		return cellIndex2.addEntry(ent);
	}

	public SheetViewInfo getCellEntry(
			WorkbookViewInfo view) {
		return cellIndex2
				.getEntry2(view.getViewIndex());
	}

	/**
	 * The view of the sheet in the default view of its workbook.
	 */
	public SheetViewInfo getDefaultView() {
		return getCellEntry(workbook.getDefaultView());
	}

	/**
	 * Makes the sheet show view, one of its views: the view of the sheet in the default view of
	 * its workbook takes its settings and selections.
	 */
	public void setActiveView(SheetViewInfo view) throws XlsException {
		if (view.getOwnerSheet() != this) {
			throw new XlsException("InvalidArgument");
		}
		getDefaultView().assign(view);
	}

	public SheetViewInfo findCellEntry(
			WorkbookViewInfo view) {
		SheetViewInfo ent = cellIndex2
				.getEntry2(view.getViewIndex());
		if (ent != null) {
			return ent;
		}
		return getAnnotationList();
	}

	public ConditionalFormat getMerge(int idx) {
		return chartRegistry.getFormat(idx);
	}

	public void addMerge(ConditionalFormat cr) {
		chartRegistry.add((Object) cr);
	}

	public ConditionalFormat findMergedRegion(int row, int col) {
		int i = -1, n = getMergeCount();
		ConditionalFormat cr;
		while (n-- > 0) {
			cr = getMerge(n);
			if (cr.containsCell(row, col)) {
				return cr;
			}
		}
		return null;
	}

	public void removeMerge(ConditionalFormat cr) {
		chartRegistry.remove(cr);
	}

	public void removeRanges(CellRange2[] rng) {
		for (int i = 0; i < rng.length; i++) {
			clearRange3(rng[i]);
		}
	}

	public void clearRange3(CellRange2 r) {
		clearCells(r.getFirstRow(), r.getFirstCol(), r.getLastRow(), r.getLastCol());
	}

	public void clearCells(int startRow, int startCol, int endRow, int endCol) {
		refreshRange(startRow, endRow, false, true);
		int n = getMergeCount() - 1;
		while (n >= 0) {
			ConditionalFormat cr = getMerge(n);
			if (cr.intersects(startRow, startCol, endRow, endCol)) {
				cr.subtract(startRow, startCol, endRow, endCol);
			}
			n--;
		}
		removeEmptyMerges();
	}

	public void removeEmptyMerges() {
		int n = getMergeCount() - 1;
		while (n >= 0) {
			ConditionalFormat cr = getMerge(n);
			if (cr.getRangeCount() == 0 && cr.getUseCount() == 0) {
				chartRegistry.remove(cr);
				cr.dispose();
			}
			n--;
		}
	}

	public void setMergeRanges(ConditionalFormat rc, CellRange2[] rng) {
		ConditionalFormat cr = null;
		removeRanges(rng);
		if (rc != null && rng != null) {
			int n = getMergeCount();
			for (int i = 0; i < n; i++) {
				ConditionalFormat existing = getMerge(i);
				if (existing.equals(rc) && existing.getRangeCount() < 432) {
					cr = existing;
					break;
				}
			}
			if (cr == null) {
				cr = rc;
				chartRegistry.add((Object) rc);
			}

			RangeSet rs = new RangeSet();
			for (int i = 0; i < rng.length; i++) {
				rs.add(rng[i]);
			}

			cr.addRanges(rs);
		}
		removeEmptyMerges();
	}

	public void setMergeStart(ConditionalFormat cr, int row, int col) {
		if (!chartRegistry.containsRef(cr))
			chartRegistry.add((Object) cr);
		RangeSet rs = new RangeSet();
		rs.add(new CellRange2(row, col));
		cr.addRanges(rs);
	}

	public int getMergeCount() {
		return chartRegistry.size();
	}

	public ConditionalFormat findMergeContaining(CellRange2 r) {
		int n = getMergeCount();
		ConditionalFormat cf;
		for (int i = 0; i < n; i++) {
			cf = getMerge(i);
			if (cf.contains(r)) {
				return cf;
			}
		}
		return null;
	}

	public void setRowOutlineLevel3(int n) {
		rowInfo.level = n;
	}

	public void setColOutlineLevel3(int n) {
		colInfo.setLevel(n, false);
	}

	public PivotTable2 newPivotTable() {
		return new PivotTable2(workbook, this);
	}

	private RgbColor printSettings = new RgbColor(
			true);

	private ArrayList objects;
	private ShapeGroup validations;
	private ArrayList<RangeArea> rangeAreas;
	public String extraTag;
	private ArrayList<SingleXmlCell> listObjects;
	private List<FormatEntry> formatEntries;
	private CellBucketMap sortState;
	private ArrayList<com.selnotia.rules.ConnectionInfo> embeddedObjects;
	/**
	 * The sort state of the sheet (its sorted range and sort conditions), or null.
	 */
	public com.selnotia.l.condition.CfContext ruleContext;
	/**
	 * Set when the rows of the sheet are hidden unless a row says otherwise; null when the file
	 * did not say.
	 */
	public Boolean gridlinesVisible;

	public byte[] getRawBytes() {
		return extraBytes;
	}
	public void setExtraBytes(byte[] b) {
		this.extraBytes = b;
	}

	public RgbColor getPrintSettings() {
		return printSettings;
	}

	public void setPrintSettings(RgbColor printSettings) {
		this.printSettings = printSettings;
	}

	public SheetFlags createFormatter() {
		return new SheetFlags();

	}

	/**
	 * The relationships of the sheet's drawing part as read, or null.
	 */
	public com.selnotia.opc.Relationships drawingRelationships;

	/**
	 * The images of the sheet's drawing, by relationship id.
	 */
	public final java.util.HashMap<String, com.selnotia.drawing.ImageData> images = new java.util.HashMap<String, com.selnotia.drawing.ImageData>();

	public ArrayList getObjects() {
		if (objects == null) {
			objects = new ArrayList();
		}
		return objects;
	}

	public ShapeGroup getValidations() {
		if (validations == null) {
			validations = new ShapeGroup(getOwner());
		}
		return validations;
	}

	public int countChartObjects() {
		int n = 0;
		int total = getDrawingContainer().getShapeCount();
		for (int i = 0; i < total; i++) {
			Shape cc = getDrawingContainer()
					.getShape(i);
			if ((cc instanceof ThreadedCommentThread)) {
				if (cc.kind == 4) {
					n++;
				}
			}
		}
		return n;
	}
	public ThreadedCommentThread getNthChartObject(int idx) {
		int samecnt=idx;ThreadedCommentThread t=null;
		int objectCount =getDrawingContainer().getShapeCount();
        for (int j = objectCount; j > 0; j--){
           Shape tmp = getDrawingContainer().getShape(j - 1);
           if(tmp instanceof ThreadedCommentThread && tmp.kind ==4){
        	   if (samecnt-- <= 0){
        		  return  (ThreadedCommentThread) tmp;
        	   }
           }
         }
	    return t;
	}

	public void removeChartObjects() throws com.selnotia.util.XlsException {
		int objectCount =getDrawingContainer().getShapeCount();
        for (int j = objectCount; j > 0; j--){
           Shape obj = getDrawingContainer().getShape(j - 1);
           if(obj instanceof ThreadedCommentThread && obj.kind ==4){
        	   getDrawingContainer().remove(obj);
           }
         }
	
	}
	public ArrayList<RangeArea> getRangeAreas() {
		if (rangeAreas == null) {
			rangeAreas = new ArrayList<RangeArea>();
		}
		return rangeAreas;
	}
	public ArrayList<SingleXmlCell> getListObjects() {
		if (listObjects == null) {
			listObjects = new ArrayList<>();
		}
		return listObjects;
	}
	public List<FormatEntry> getFormatEntries() {
		if (formatEntries == null) {
			formatEntries = new ArrayList<>();
		}
		return formatEntries;
	}
	/**
	 * The OLE objects of the sheet, embedded or linked, in the order they were read.
	 */
	public ArrayList<com.selnotia.rules.ConnectionInfo> getEmbeddedObjects() {
		if (embeddedObjects == null) {
			embeddedObjects = new ArrayList<>();
		}
		return embeddedObjects;
	}
	public CellBucketMap getSortState() {
		if (sortState == null) {
			sortState = new CellBucketMap();
		}
		return sortState;
	}

	public Object getSheetVar(SheetVarType name) {
		switch (name) {
			case ignoredError_numberStoredAsText:
					return getRangeAreas();
		}
		return null;
	}

	private final HashMap<String, String> customProperties = new HashMap<>();
	private boolean locked;
	public String extraLabel;
	private ArrayList scenarios;
	private List<SlicerStyle> pictures;
	public PropertyMap sheetProperties;

	public HashMap<String, String> getCustomProperties() {
		return customProperties;
	}

	public StyleSheet getHyperlinks3() {
		if (hyperlinks==null){
			hyperlinks = new StyleSheet(this);
		}
		return hyperlinks;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}
	public boolean isLocked() {
		return this.locked;
	}

	/**
	 * The ranges of the protected sheet that users may edit, as read.
	 */
	public ArrayList<OoxmlPartBase.ProtectedRange> getProtectedRanges() {
		if (protectedRanges == null) {
			protectedRanges = new ArrayList<>();
		}
		return protectedRanges;
	}

	private ArrayList<OoxmlPartBase.ProtectedRange> protectedRanges;

	public ArrayList getScenarios() {
		if (scenarios == null) {
			scenarios = new ArrayList();
		}
		return scenarios;
	}
	public List<SlicerStyle> getPictures() {
		if (pictures == null) {
			pictures = new ArrayList<SlicerStyle>();
		}
		return pictures;
	}

	public HashMap<String, ShapeRef> namedShapes = new HashMap<>();
	public PropertyMap customData;
	public PropertyMap extensionData;
	public String defaultName;
	public Integer defaultIndex;
	public Integer defaultCount;
	public Boolean defaultFlag;
	public Double defaultValue;
	public FormatConfig formatConfig;
	public DataEntry dataEntry;
	public String defaultText;
	public String auxText;
	public String extraInfo;

	public PropertyMap getCustomData() {
		if (customData == null) {
			customData = new PropertyMap();
		}
		return customData;
	}

	public PropertyMap getExtensionData() {
		if (extensionData == null) {
			extensionData = new PropertyMap();
		}
		return extensionData;
	}
}
