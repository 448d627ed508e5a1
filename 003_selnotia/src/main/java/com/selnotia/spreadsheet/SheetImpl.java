package com.selnotia.spreadsheet;
import com.selnotia.Sheet;
import com.selnotia.util.Const;
import com.selnotia.util.Mutable;
import com.selnotia.util.Shared;
import com.selnotia.util.SharedConst;

public class SheetImpl extends com.selnotia.util.SharedBase implements Sheet
{
   /**
    * Selection group that fires the sheet's change notifier when it refreshes a non-empty group.
    */
   private class ChangeNotifier extends com.selnotia.spreadsheet.Selection.SelectionGroup {

      @Override
      protected void refreshAll() {
         // The size is read before the refresh so the notifier fires whenever the group held
         // entries going in, even if the refresh leaves it empty.
         int count = size();
         super.refreshAll();
         if (count > 0) changeNotifier.notifyChanged();
      }
   }

   public String name;

   public Integer optionalIndex;

   public com.selnotia.rules.querytable.ConnectionInfo annotationStore;

   private StateHolder stateHolder;

   private StateRecorder stateRecorder;

   public CellArea primaryArea;

   public com.selnotia.util.IndexTable indexTable;

   public com.selnotia.util.Counter counter;

   /**
    * Used for pixel conversions
    */
   public com.selnotia.style.DoubleRect pixelBounds;

   public com.selnotia.geom.Extent extent;

   RowBlock[] rowBlocks;

   RowBlock[] blockCache;

   RowBlock[] blockBuffer;

   CellArea secondaryArea;

   boolean pending;

   int[] indices;

   int[] offsets;

   int indexCount;

   private Locator locator;

   short[] rowHeights;

   private final CellArea tempArea;

   private final CellArea scratchArea;

   private StateCache stateCache;

   private int lastIndex;

   int rowCount;

   int colCount;

   /**
    * The workbook this sheet is part of.
    */
   public final Workbook workbook;

   SheetOptions options;

   int firstRowIndex;

   int activeRow;

   int charWidth;

   private final SheetModel layoutCache;

   int sheetIndex;

   public boolean autoRecalc;

   boolean hidden;

   int dataCount;

   boolean dirty;

   short defaultHeight;

   private int extraFlags;

   short activeCellCol;

   public short sheetType;

   String codeName;

   String description;

   public RowIndex rowInfo;

   public RowIndex colInfo;

   public PaneInfo.State paneState;

   private final Locator.Cache locatorCache;

   int changeSeq;

   public final MergeList.Notifier changeNotifier;

   private final com.selnotia.util.CachedConst cachedA;

   private final com.selnotia.util.CachedConst cachedB;

   private final com.selnotia.util.MutableArray annotationList;

   private final com.selnotia.util.MutableArray comments;

   Calculator calcState;

   private final com.selnotia.util.CachedConst cacheRef;

   /**
    * Used to locate the correct entry for the current view.
    */
   private final EntryList cellIndex2;

   SheetLayout layout;

   public final com.selnotia.util.MutableArray cellList;

   public final RangeBuilder cellIndex;

   public final RangeBuilder colSpanIndex;

   boolean modified;

   public final CellBlock.Pool blockPool;

   public String extraText;

   public byte[] extraData;

   public int firstPageNumber;

   public byte[] extraData2;

   private byte[] extraBytes;

   /**
    * One entry per workbook view; entry 0 belongs to the default view.
    */
   private final class EntryList extends com.selnotia.util.AbstractValue
   {
      private final com.selnotia.util.MutableArray entryMap = new com.selnotia.util.MutableArray(ViewEntry.class);

      /**
       * This gives copy() access to the other list's enclosing sheet for the workbook check.
       */
      private SheetImpl owner() {
         return SheetImpl.this;
      }

      @Override
      public Mutable newInstance(com.selnotia.util.CopyInfo copy) {
         // The new list is created as an inner object of the copied sheet, not of this one.
         return ((SheetImpl) SheetImpl.this.getCopy(copy)).new EntryList();
      }

      @Override
      public void copy(Const replace, com.selnotia.util.CopyInfo copy) {
         EntryList sl = (EntryList) replace;

         // Entry 0 always exists, because the constructor adds it for the default view, so it is
         // copied in place rather than replaced.
         getEntry2(0).copy(sl.getEntry2(0), copy);

         // Within one workbook, view indexes line up, so entries are cloned slot by slot and any
         // slots beyond the source's count are cleared.
         if (sl.owner().workbook == workbook) {
            for (int i = 1; i < sl.entryCount(); i++) {
               ViewEntry existing = sl.getEntry2(i);
               entryMap.setElement(i, (existing != null) ? existing.clone(copy) : null);
            }

            for (int i = sl.entryCount(); i < entryCount(); i++) {
               entryMap.putElement(i, null);
            }
         }
         else {
            // the source belongs to another workbook: rebuild one entry per view
            for (int i = 1; i < workbook.getViewCount2(); i++) {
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

      ViewEntry addEntry(ViewEntry en) {
         // An entry is stored at its view's index, so slot i always belongs to view i.
         entryMap.setElement(en.getViewInfo().getIndex(), en);
         return en;
      }

      ViewEntry getEntry2(int index) {
         return (ViewEntry) entryMap.getOrNull(index);
      }

      ViewEntry firstEntry() {
         return getEntry2(0);
      }

      int entryCount() {
         return entryMap.size();
      }

      EntryList() {
         addEntry(new ViewEntry(SheetImpl.this, SheetImpl.this.workbook.defaultView));
      }
   }

   public static class ObserverList extends com.selnotia.util.MutableArray {
      private SheetImpl[] sheets;

      public static class ArrayCopier extends Shared.CopyStrategy
      {
         @Override
         public void copyElements(Object[] srcArr, Object[] dstArr, int count, com.selnotia.util.ObjectArray mutBindings, int shift, com.selnotia.util.CopyInfo copy) {
            SheetImpl[] sArr = (SheetImpl[]) srcArr;
            SheetImpl[] dArr = (SheetImpl[]) dstArr;

            for (int i = 0; i < count; i++) {
               SheetImpl source = sArr[i];
               if (source == null) {
                  dArr[i] = null;
               } else {
                  SheetImpl target = dArr[i];
                  // A target that is already this source's copy is left untouched. A target of the
                  // same class is rebound and refilled. Anything else is replaced by a new
                  // instance.
                  if (target != source.getCopy(copy)) {
                     if (target != null && target.getClass() == source.getClass()) {
                        source.bindCopy(target, copy, false);
                        target.copyState(source, copy);
                     } else {
                        target = dArr[i] = (SheetImpl) source.newInstance(copy);
                     }
                     // After a copy, sheetIndex is the sheet's position in the array.
                     target.sheetIndex = i;
                  }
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
      void remapIndexes(int[] ret) {
         // Position i of ret holds the new index of the sheet now at i, with the top bit masked
         // off, so 0x80000001 still means position 1. For example, ret = {2, 0, 1} moves sheet 0
         // to slot 2, sheet 1 to slot 0 and sheet 2 to slot 1. If two entries name the same slot,
         // the later one wins, and any slot no entry names becomes null.
         SheetImpl[] dArr = new SheetImpl[sheets.length];
         for (int i = 0; i < ret.length; i++) {
            dArr[ret[i] & 0x7fffffff] = sheets[i];
         }

         System.arraycopy(dArr, 0, sheets, 0, sheets.length);
      }

      @Override
      protected void setArray(Object[] arr) {
         super.setArray(arr);
         sheets = (SheetImpl[]) arr;
      }

      public SheetImpl getSheetAt(int index) {
         return sheets[index];
      }

      public ObserverList() {
         super(SheetImpl.class, new ArrayCopier());
      }
   }

   public class SheetCopier extends com.selnotia.util.CopyProxy {
      public final SheetImpl getSheet() {
         return SheetImpl.this;
      }

      @Override
      public Mutable newCopy(com.selnotia.util.CopyInfo copy) {
         return ((SheetImpl) getSheet().newInstance(copy)).new SheetCopier(this, copy);
      }

      @Override
      public void copyFrom(Const orig, com.selnotia.util.CopyInfo copy) {
         // create a copy context for the two sheets
         CopyContext parent = (CopyContext) copy;
         SheetCopier source = (SheetCopier) orig;
         CopyContext copied = new CopyContext(getSheet(), source.getSheet());
         // The fresh context for this sheet pair inherits only the linked flag from the outer
         // copy.
         if (parent.isLinked()) {
            copied.setLinked();
         }

         getSheet().copy(((SheetCopier) orig).getSheet(), copied);
      }

      @Override
      public int compare(Const c) {
         // A copier equals only itself, and any other value compares as 1.
         if (c != this) return 1;
         return 0;
      }

      protected SheetCopier(SheetCopier orig, com.selnotia.util.CopyInfo copy) {
         super(orig, copy);
      }
   }

   private class SheetModel extends com.selnotia.util.AbstractValue implements com.selnotia.drawing.DrawingOwner {
      SheetImpl getSheet() {
         return SheetImpl.this;
      }

      @Override
      public boolean isCopied(com.selnotia.util.CopyInfo copy) {
         return SheetImpl.this.isCopied(copy);
      }

      @Override
      public SharedConst copyShared(com.selnotia.util.CopyInfo copy) {
         // If the sheet was already copied in this operation, that copy's model is reused so one
         // sheet never ends up with two models.
         return SheetImpl.this.isCopied(copy) ?
            ((SheetImpl) SheetImpl.this.getCopy(copy)).getOwner() : (SheetModel) clone(copy);
      }

      @Override
      public void copyFrom(SharedConst c, com.selnotia.util.CopyInfo copy) {
         SheetImpl.this.assignFrom(((SheetModel) c).getSheet(), copy);
      }

      @Override
      public Mutable newInstance(com.selnotia.util.CopyInfo copy) {
         // The copy context carries this sheet's shape layer so the new sheet is created against
         // it.
         return ((SheetImpl) SheetImpl.this.newInstance(CopyContext.withLayer(copy, (SheetShapeLayer) cachedA.get()))).getOwner();
      }

      @Override
      public void copy(Const replace, com.selnotia.util.CopyInfo copy) {
         super.copy(replace, copy);

         // copy data holding variables
         SheetImpl sl = ((SheetModel) replace).getSheet();
         cellIndex.copyEntries(sl.cellIndex, copy);
         colSpanIndex.copyEntries(sl.colSpanIndex, copy);
         cellList.copyAll(sl.cellList, copy);
         // The sequence counter is carried over so indexes handed out later continue past those of
         // the copied shapes.
         changeSeq = sl.changeSeq;
      }

      @Override
      public void checkEditable() throws com.selnotia.util.XlsException {
         if (!isAllowed(1)) {
            throw new com.selnotia.util.XlsException("SheetIsProtected");
         }
      }

      @Override
      public void checkAction(com.selnotia.drawing.Shape shape, short onActivate) throws com.selnotia.util.XlsException {
         boolean legal = false;
         // Case 0 is never allowed for a hidden object, and otherwise needs isAllowed(1) or an
         // invisible object. Case 5 needs text, plus isAllowed(1) or text that is not auto-sized.
         // Every other code is rejected.
         switch (onActivate) {
            case 0: {
               ShapeObject obj = shape.object;
               if (!obj.hidden) {
                  legal = isAllowed(1) || !obj.visible;
               }
               break;
            }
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
      public com.selnotia.drawing.ShapeLayer createLayer(com.selnotia.drawing.DrawingContext owner, int id, com.selnotia.util.Marker pos) {
         return new SheetShapeLayer(this, owner, id, pos);
      }

      @Override
      public com.selnotia.drawing.ShapeAnchor toAnchor(com.selnotia.drawing.ShapeAnchor anchor, com.selnotia.drawing.AnchorData base) {
         // A null anchor gets a new one; an existing anchor is reloaded in place and returned.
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
         rect.top = rowInfo.offset(oa.getFirstRow(), oa.firstRowOffset);
         rect.bottom = rowInfo.offset(oa.getLastRow(), oa.lastRowOffset);
         rect.left = colInfo.offset(oa.getFirstCol(), oa.firstColOffset);
         rect.right = colInfo.offset(oa.getLastCol(), oa.lastColOffset);
      }

      @Override
      public void getScaledBounds(com.selnotia.drawing.ShapeAnchor anchor, com.selnotia.style.DoubleRect rect) {
         ControlAnchor oa = (ControlAnchor) anchor;
         // Each scaled offset is multiplied by 635 in long arithmetic, so an offset of 100 becomes
         // 63500.
         rect.top = rowInfo.scaledOffset(oa.getFirstRow(), oa.firstRowOffset) * 635L;
         rect.bottom = rowInfo.scaledOffset(oa.getLastRow(), oa.lastRowOffset) * 635L;
         rect.left = colInfo.scaledOffset(oa.getFirstCol(), oa.firstColOffset) * 635L;
         rect.right = colInfo.scaledOffset(oa.getLastCol(), oa.lastColOffset) * 635L;
      }

      @Override
      public void getSize(com.selnotia.drawing.ShapeAnchor anchor, com.selnotia.geom.Size size) {
         // The result goes through the shared pixelBounds field, so whatever it held before is
         // overwritten.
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
         SheetImpl.this.setAnchorBounds(
            oa,
            rect.left,
            rect.top,
            rect.right,
            rect.bottom
         );
      }

      @Override
      public void setScaledBounds(com.selnotia.drawing.ShapeAnchor anchor, com.selnotia.style.DoubleRect rect) {
         ControlAnchor oa = (ControlAnchor) anchor;
         SheetImpl.this.setAnchorScaledBounds(
            oa,
            rect.left,
            rect.top,
            rect.right,
            rect.bottom
         );
      }

      @Override
      public void resize(com.selnotia.drawing.ShapeAnchor anchor, long dx, long dy) {
         // Left and top stay fixed, and dx and dy become the new width and height. For example,
         // left 10 with dx 50 gives right 60.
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
         ShapeObject adapter = obj.object;
         if (adapter == null) {
            adapter = new ShapeObject(obj);
            obj.object = adapter;
         }
         // The pre-increment gives each registered shape a number one higher than any handed out
         // before, and an adapter is created first if the shape has none.
         adapter.sheetIndex = ++changeSeq;
      }

      @Override
      public void attach(com.selnotia.drawing.Shape obj) {
         // Only shapes on this sheet's own layer are tracked in cellList and cellIndex.
         if (obj.layer != cachedA.get())
            return;
         ShapeObject adapter = obj.object;
         // The list grows to fit the index. The counter is also raised so a later register cannot
         // hand the same index out again.
         cellList.ensureSize(adapter.sheetIndex + 1);
         cellList.putElement(adapter.sheetIndex, obj);
         if (adapter.sheetIndex > changeSeq)
            changeSeq = adapter.sheetIndex;
         if (obj.isIndexed()) {
            cellIndex.add((com.selnotia.geom.SpatialIndex.Entry) adapter.getAdapter());
         }
      }

      @Override
      public void detach(com.selnotia.drawing.Shape obj) {
         if (obj.layer != cachedA.get())
            return;
         ShapeObject adapter = obj.object;
         // The slot is cleared but the list is not shrunk, so the other shapes keep their indexes.
         cellList.putElement(adapter.sheetIndex, null);
         if (obj.isIndexed()) {
            cellIndex.remove(adapter.getAdapter());
         }
      }

      @Override
      public void unindex(com.selnotia.drawing.Shape obj) {
         // Shapes without an adapter are skipped, since there is no index entry to remove.
         if (obj.isIndexed() && obj.layer == cachedA.get()) {
            ShapeObject adapter = obj.object;
            if (adapter != null)
               cellIndex.remove(adapter.getAdapter());
         }
      }

      @Override
      public void reindex(com.selnotia.drawing.Shape obj) {
         // Shapes without an adapter are skipped, since there is no index entry to add.
         if (obj.isIndexed() && obj.layer == cachedA.get()) {
            ShapeObject adapter = obj.object;
            if (adapter != null)
               cellIndex.add((com.selnotia.geom.SpatialIndex.Entry) adapter.getAdapter());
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
         txt.resolveFormat(workbook);
         return txt;
      }

      @Override
      public com.selnotia.drawing.Flagged createHandler(com.selnotia.drawing.DrawingContext owner) {
         return new SheetHandler(SheetImpl.this, owner);
      }
   }

   /**
    * Adds the target to the selection unless the selection already covers it.
    */
   public static class CellSetter {

      protected boolean applyEdit(com.selnotia.spreadsheet.Selection range, com.selnotia.spreadsheet.Selection.Target wrap) throws com.selnotia.util.XlsException {
         // The target is added only when the whole rectangle is not already covered, and the
         // method always reports success.
         if (!range.contains(wrap.getRow1(), wrap.getCol1(), wrap.getRow2(), wrap.getCol2())) {
            range.add(wrap);
         }
         return true;
      }
   }
}
