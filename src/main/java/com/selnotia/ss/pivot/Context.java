/*
 * Writes the pivot records of a workbook through the record writer held by BiffWriter. writeSheet
 * handles every pivot cache: an index record, its cursor data in one shared storage entry, and its
 * source record, exporting the source range when it is a sheet range. writeWorksheet writes one
 * pivot view in a fixed order: view record, fields with their items and extensions, axis indexes,
 * page fields, data fields, line items, the extended view record, formats, and closing records. A
 * string is written as a length from prepareString in the fixed part, with the text appended later
 * in the same order.
 */
package com.selnotia.ss.pivot;

import com.selnotia.ss.CellRange;
import com.selnotia.spreadsheet.SheetImpl;
import com.selnotia.ss.BookWriter;
import com.selnotia.util.TextBuffer;

/**
 * Writes the pivot table records of a workbook.
 */
public class Context extends BiffWriter {

   /** bit flags for subtotals */
   public static final int[] BIT_FLAGS = {
      0x0002,
      0x0004,
      0x0008,
      0x0010,
      0x0020,
      0x0040,
      0x0080,
      0x0100,
      0x0200,
      0x0400,
      0x0800
   };

   /**
    * The book writer becomes the record writer, so the casts of getWriter to BookWriter in this
    * class hold.
    */
   public Context(BookWriter w) {
      super(w);
   }

   /**
    * Writes the pivot cache records into the "_SX_DB_CUR" storage.
    */
   public void writeSheet() throws Exception {
      // When there are no caches, no storage entry is created and nothing is written.
      PivotFieldCollection fields = getWriter().getEngine().getPivotCache();
      int tableCount = fields.size();
      if (tableCount <= 0) {
         return;
      }
      com.selnotia.storage.StorageDirectory curStore = null;
      // One storage entry holds the cursor data of every cache, and it is closed once the loop
      // ends, even when writing a cache fails.
      curStore = ((BookWriter) getWriter()).getStorage().createEntry("_SX_DB_CUR", 18);
      try {
         for (int i = 0; i < tableCount; i++) {
            WorkbookSheet field = fields.getField(i);
            writeRowRecord(field, curStore);
         }
      }
      finally {
         if (curStore != null)
            curStore.close();
      }
   }

   /**
    * Writes the records of one pivot cache.
    * 
    * @throws Exception
    */
   private void writeRowRecord(WorkbookSheet wf, com.selnotia.storage.StorageDirectory curStore) throws Exception {
      // Records are updated first, so the index and content written below come from the cache's
      // current state.
      wf.updateRecords();
      getWriter().beginRecord(213);
      getWriter().writeShort((short) (wf.getLegacyNewIndex() + 1));// one-based index
      getWriter().endRecord();
      // The cursor writer is finished even when writing its table throws, so its data is ended
      // before the exception leaves.
      DbCursorWriter dbWriter = new DbCursorWriter(curStore, (BookWriter) getWriter(), wf);
      try {
         dbWriter.writeDbTable();
      }
      finally {
         dbWriter.finishWrite();
      }
      // Record 227 holds the flags of the content type; type 3 is rewritten as 0 before the flags
      // are computed.
      getWriter().beginRecord(227);
      short pf = wf.getContentType();
      com.selnotia.spreadsheet.DataSource c = wf.getContent();
      if (pf == 3) {
         // content type 3 is written as a range evaluated on the first sheet
         pf = 0;
         com.selnotia.ss.Workbook _engine = getWriter().getEngine();
         com.selnotia.formula.RecalcEngine _options = _engine.calcEngine();
         SheetImpl str = _engine.getSheetAt(0);
         com.selnotia.spreadsheet.DrawObject formula = _options.compileRangeRef(str, _engine, new com.selnotia.spreadsheet.CellRange2());
         c = getWriter().getEngine().calcEngine().newRefHandle(str, formula, false, true);
      }
      getWriter().writeShort((short) DbCursorWriter.toBiffFlags(pf));
      getWriter().endRecord();
      // Only a range source is exported, and only when the writer has a range exporter; other
      // content types write only the flags record.
      switch (pf) {
         case 0:
            com.selnotia.ss.RangeExporter xf = getWriter().getRangeExporter();
            if (xf != null) {
               com.selnotia.spreadsheet.SheetRef range = (com.selnotia.spreadsheet.SheetRef) c;
               xf.export((BookWriter) getWriter(), range);
            }
            break;
         default:
            break;
      }
   }

   /**
    * Writes the records of one pivot table view.
    *
    * @throws Exception
    */
   public void writeWorksheet(PivotTable2 base) throws Exception {
      // The view is prepared first, so the source range, location and counts read below are those
      // of the prepared view.
      base.prepareWrite();
      CellRange source = base.getPivotCache().getSourceRange();
      // If the cache's source range reaches past the writer's last row or column, the whole view
      // is skipped and none of its records are written.
      if ((source.getLastRow() > getWriter().getMaxRow()) ||
         (source.getLastColumn() > getWriter().getMaxColumn())) {
         getWriter().skipTable();
         return;
      }
      com.selnotia.spreadsheet.CellRange2 location = base.getLocation();
      getWriter().beginRecord(176);
      getWriter().writeRow(location.getFirstRow());
      getWriter().writeRow(location.getLastRow());
      getWriter().writeColumn(location.getFirstCol());
      getWriter().writeColumn(location.getLastColumn());

      // The location is followed by the first header row, the first data row and the first data
      // column.
      getWriter().writeRow(base.getFirstHeaderRow());
      getWriter().writeRow(base.getFirstDataRow());
      getWriter().writeColumn((short) base.getFirstDataCol());

      getWriter().writeShort((short) base.getPivotCache().getLegacyNewIndex());
      getWriter().writeShort((short) 0);
      // Data axis flag: 1 when the active region is the row fields, otherwise 2.
      getWriter().writeShort((short) ((base.getActiveRegion() != base.getRowFields()) ? 2 : 1));
      getWriter().writeShort((short) base.getDataPosition());
      // Counts follow: all fields, then the fields on the row, column, page and data axes, then
      // the row and column line counts.
      getWriter().writeShort((short) base.getFieldCount());

      getWriter().writeShort((short) base.getRowFields().getFieldCount());
      getWriter().writeShort((short) base.getColAxis().getFieldCount());
      getWriter().writeShort((short) base.getPageFields().getFieldCount());
      getWriter().writeShort((short) base.getDataFields().itemCount());
      getWriter().writeInt(base.getRowFields().getRunCount());
      getWriter().writeShort((short) base.getColAxis().getRunCount());
      //flags
      int ls = 0x0000;
      // View flags; for example, row grand totals with number formats applied give 0x0011.
      if(base.isRowGrandTotals())
    	  ls |=0x0001;
      if(base.isColGrandTotals())
    	  ls |=0x0002;
      if(base.isUseAutoFormatting())
    	  ls |=0x0008;
      if(base.isApplyNumberFormats())
    	  ls |=0x0010;
      if(base.isApplyFontFormats())
    	  ls |=0x0020;
      if(base.isApplyAlignmentFormats())
    	  ls |=0x0040;
      if(base.isApplyBorderFormats())
    	  ls |=0x0080;
      if(base.isApplyPatternFormats())
    	  ls |=0x0100;
      if(base.isApplyWidthHeightFormats())
    	  ls |=0x0200;
      
      getWriter().writeInt(ls);

      // The name and data caption lengths are written here. clearString drops each prepared text,
      // and both are prepared again and appended after the fixed part, name first.
      getWriter().writeShort((short) 1);
      getWriter().writeShort((short) getWriter().prepareString(base.getName()));
      getWriter().clearString();
      TextBuffer value = base.getDataFields().getItemsView().getName();
      getWriter().writeShort((short) getWriter().prepareString(value));
      getWriter().clearString();
      getWriter().prepareString(base.getName());
      getWriter().writeString();
      getWriter().prepareString(value);
      getWriter().writeString();
      getWriter().endRecord();
      // The view is refreshed after its record and before the field records, which read the items.
      base.refresh();

      for (int i = 0; i < base.getFieldCount(); i++) {
         ArRecord pf = base.getField(i);
         // Each field's items are brought up to date before its record is written. Field records
         // follow in field index order.
         pf.refreshItems();
         writeCellFormat(pf);
      }

      //write the index-record
      writeDimensionIndexes((PivotFieldBase) base.getRowFields());
      writeDimensionIndexes((PivotFieldBase) base.getColAxis());
      // Row and column field indexes come first, then the page fields. Data field records and the
      // row and column line items follow.
      writeCellList(base.getPageFields());
      base.getActiveRegion().getFieldCount();

      writeMergeBlocks(base.getDataFields());
      writeColumnBlocks(base.getRowFields());
      writeColumnBlocks(base.getColAxis());
      // Extended view record: the format count, then three caption lengths, each -1 when its text
      // is null.
      getWriter().beginRecord(241);
      getWriter().writeShort((short) base.getFormatCount());

      if (base.getErrorCaption() == null) {
         getWriter().writeShort((short) -1);
      }
      else {
         getWriter().writeShort((short) getWriter().prepareString(base.getErrorCaption()));
         getWriter().clearString();
      }

      if (base.getMissingCaption() == null) {
         getWriter().writeShort((short) -1);
      }
      else {
         getWriter().writeShort((short) getWriter().prepareString(base.getMissingCaption()));
         getWriter().clearString();
      }

      if (base.getTag() == null) {
         getWriter().writeShort((short) -1);
      }
      else {
         getWriter().writeShort((short) getWriter().prepareString(base.getTag()));
         getWriter().clearString();
      }

      getWriter().writeShort((short) 0);
      // Page field layout counts for rows and columns follow a zero short.
      getWriter().writeShort((short) base.getPageRowCount());
      getWriter().writeShort((short) base.getPageColumnCount());
      //flags
      int lsFlags = 0x00000000;
      // Page wrap is shifted into bits 1 and up. A wrap of 3 with page over then down gives 0x7;
      // wizard and drill add 0x200 and 0x400.
      if(base.isPageOverThenDown()) lsFlags|=0x00000001;
      if(base.isEnableWizard()) lsFlags|=0x000000200;
      if(base.isEnableDrill()) lsFlags|=0x000000400;
      lsFlags |= base.getPageWrap() << 1;
      getWriter().writeInt(lsFlags);

      int lsFlags2 = 0x00;
      // Eight view options fill the low byte, written as a short.
      if(base.isEnableFieldProperties()) lsFlags2|=0x01;
      if(base.isPreserveFormatting()) lsFlags2|=0x02;
      if(base.isMergeLabels()) lsFlags2|=0x04;
      if(base.isShowError()) lsFlags2|=0x08;
      if(base.isShowMissing()) lsFlags2|=0x10;
      if(base.isSubtotalHiddenItems()) lsFlags2|=0x20;
      if(base.isShowDrill()) lsFlags2|=0x40;
      if(base.isPrintDrill()) lsFlags2|=0x80;
      getWriter().writeShort((short) lsFlags2);

      // The three style names follow the same rule: -1 when null, otherwise a length whose text is
      // cleared and appended later.
      if(base.getPageStyle() == null){
          getWriter().writeShort((short) -1);
      }else {
    	  getWriter().writeShort((short) getWriter().prepareString(base.getPageStyle()));
          getWriter().clearString();
      }

      if(base.getPivotTableStyle() == null){
          getWriter().writeShort((short) -1);
      }else {
    	  getWriter().writeShort((short) getWriter().prepareString(base.getPivotTableStyle()));
          getWriter().clearString();
      }

      if(base.getVacatedStyle() == null){
          getWriter().writeShort((short) -1);
      }else {
    	  getWriter().writeShort((short) getWriter().prepareString(base.getVacatedStyle()));
          getWriter().clearString();
      }


      // The texts of the non-null captions and styles are appended in the same order as their
      // lengths, so each length matches its text.
      if (base.getErrorCaption() != null) {
         getWriter().prepareString(base.getErrorCaption());
         getWriter().writeString();
      }

      if (base.getMissingCaption() != null) {
         getWriter().prepareString(base.getMissingCaption());
         getWriter().writeString();
      }
      if (base.getTag() != null) {
         getWriter().prepareString(base.getTag());
         getWriter().writeString();
      }
      if(base.getPageStyle() != null){
          getWriter().prepareString(base.getPageStyle());
          getWriter().writeString();
       }

       if(base.getPivotTableStyle() != null){
          getWriter().prepareString(base.getPivotTableStyle());
          getWriter().writeString();
       }

       if(base.getVacatedStyle() != null){
          getWriter().prepareString(base.getVacatedStyle());
          getWriter().writeString();
       }

        getWriter().endRecord();

      //write formats
      int count = base.getFormatCount();
      // Each format writes one block carrying its selection rule.
      for (int i = 0; i < count; i++) {
         writeSubStream((com.selnotia.ss.pivot.PivotFilterSettings) base.getPivotItem(i).getField());
      }

      // The closing records follow in a fixed order: dimensions, filter info, then the three 2148
      // records.
      writeDimensions(base);
      writeFilterInfo(base.getFieldFilter());

      writeSelection(base);
      writeWindowOptions(base);
      writeTrailer();
   }

   /**
    * Writes the record of a pivot field, its item records and its extension record.
    *
    * @throws Exception
    */
   private void writeCellFormat(ArRecord field) throws Exception {
      getWriter().beginRecord(177);

      PivotTable2 base = field.getContainer();
      PivotFieldBase dim = field.getParent();
      // Axis bits: 1 for row, 2 for column, 4 for page. A data field adds 8, so a row field that
      // is also a data field writes 9.
      short st = 0;
      if (dim == base.getRowFields()) {
         st |= 0x0001;
      }
      else {
         if (dim == base.getColAxis()) {
            st |= 0x0002;
         }
         else {
            if (dim == base.getPageFields()) {
               st |= 0x0004;
            }
         }
      }
      if(field.isDataField()){
    	  st |= 0x0008;
      }
      getWriter().writeInt(st);
      // Subtotal count: 0 for automatic, 1 for none, otherwise the field's skip count.
      int skipCount = field.getSkipCount();
      st = (short) (field.getTotalsMode() == PivotFieldModel.TotalsMode.automatic ? 0 : ((field.getTotalsMode() == PivotFieldModel.TotalsMode.none) ? 1 : skipCount));
      getWriter().writeShort(st);
      //subtotal flags
      int fl = 0x00;
      if (field.getTotalsMode() == PivotFieldModel.TotalsMode.automatic) {
         fl |= 0x00;
      }
      else {
         if (field.getTotalsMode() == PivotFieldModel.TotalsMode.none) {
            fl |= 0x01;
         }
         else {
            // Subtotal i sets BIT_FLAGS[i]; subtotals 0 and 2 give 0x0002 | 0x0008 = 0x000A. The
            // value 0x01 is left for the no-subtotal case.
            for (int i = 0; i < Context.BIT_FLAGS.length; i++) {
               if (field.hasSubtotal(i))
                  fl |= BIT_FLAGS[i];
            }
         }
      }
      getWriter().writeShort((short) fl);
      //get count
      getWriter().writeInt(field.getItemCount());
      // A null source name writes -1 as its length and no text.
      TextBuffer source = field.getSourceRange();
      if (source == null) {
         getWriter().writeShort((short) -1);
      }
      else {
         getWriter().writeText(source);
      }

      getWriter().endRecord();
      //item records
      for (int i = 0; i < field.getItemCount(); i++) {
         // Item records follow the field record, one per item, before its extension record.
         FilterItem item = field.getItem(i);
         writeBorderRecord(item);
      }

      // Extension record 256: behaviour flags as an int, then layout flags as a byte.
      getWriter().beginRecord(256);

      // ls bit mask
      int ls = 0;
      if (field.isCustomSort()) {
         ls |= 0x0001;
      }

      if (field.isDragToRow()) {
         ls |= 0x0002;
      }

      if (field.isDragToCol()) {
         ls |= 0x0004;
      }

      if (field.isDragToPage()) {
         ls |= 0x0008;
      }

      if (field.isDragOff()) {
         ls |= 0x0010;
      }
      if (field.isInFilter()) {
         ls |= 0x0200;
      }
      if (field.isShowAll()) {
         ls |= 0x0400;
      }
      
      if(field.isSortEnabled()){
    	  ls|=0x0800;
      }
      if(field.isAutoSort()){
    	  ls|=0x1000;
      }
      if(field.isLocked()){
    	  ls|=0x2000;
      }
      if(field.isInsertPageBreak()){
    	  ls|=0x4000;
      }

      getWriter().writeInt(ls);
      // The layout byte holds outline 0x20, blank row 0x40 and subtotal at top 0x80.
      ls=field.isOutline() ? 0x00000020 : 0x00000000;

      if (field.isInsertBlankRow()) {
    	  ls|=0x00000040;
      }
      if (field.isSubtotalTop()) {
    	  ls|=0x00000080;
      }
      getWriter().writeByte((byte) ls);
      // Item limit as a raw byte, then the other and selected indexes and the number format index.
      getWriter().writeRawByte((byte) field.getItemLimit());

      getWriter().writeShort((short) field.computeOtherIndex(true));
      getWriter().writeShort((short) field.computeSelectedIndex(true));
      int stPos=-1;
      stPos = field.getNumberFormat().getLegacyNewIndex();
      getWriter().writeShort((short) stPos);

      stPos = -1;
      // The display name length, or -1, comes before an eight-byte zero, and the text is appended
      // only when a name was prepared.
      if (field.getDisplayName() != null) {
         stPos = getWriter().prepareString(field.getDisplayName());
      }
      getWriter().writeShort((short) stPos);
      getWriter().writeDouble(0.0);
      if (stPos >= 0)
         getWriter().writeString();
      getWriter().endRecord();
   }

   /**
    * Writes the field index record of a row or column axis.
    * 
    * @param lds
    * @throws Exception
    */
   private void writeDimensionIndexes(PivotFieldBase lds) throws Exception {
      // An axis without fields writes no record. A virtual field writes -2, and any other field
      // writes its index.
      int count = lds.getFieldCount();
      if (count <= 0)
         return;
      getWriter().beginRecord(180);
      for (int i = 0; i < count; i++) {
         PivotNodeBase ld = lds.getField(i);
         if (ld.isVirtual()) {
            getWriter().writeShort((short) -2);
         }
         else {
            getWriter().writeShort((short) ld.getLegacyNewIndex());
         }
      }

      getWriter().endRecord();
   }

   /**
    * Writes the line item records of a row or column axis.
    * 
    * @param ctx
    * @throws Exception
    */
   private void writeColumnBlocks(PivotFieldAxis ctx) throws Exception {
      int count = ctx.getRunCount();
      if (count <= 0)
         return;
      // Positions of the axis fields, indexed like the cells of each line, replace row field cells
      // in writeCellRecord.
      int itemCount = ctx.getFieldCount();
      int[] cc = new int[itemCount];
      for (int i = 0; i < itemCount; i++) {
         cc[i] = ctx.getField(i).getPosition();
      }
      // All lines of the axis go into one record 181.
      getWriter().beginRecord(181);
      for (int j = 0; j < count; j++) {
         CellNode lblk = ctx.getRun(j);
         writeCellRecord(lblk, cc);
      }
      getWriter().endRecord();
   }

   /**
    * Writes the page field record.
    * 
    * @throws Exception
    */
   private void writeCellList(com.selnotia.ss.pivot.PageFieldList ctx) throws Exception {
      int count = ctx.getFieldCount();
      // With no page fields no record is written. Otherwise each field adds three shorts: its
      // index, its selected item and the object id of its drop-down.
      if (count <= 0)
         return;
      getWriter().beginRecord(182);
      for (int i = 0; i < count; i++) {
         ArRecord field = (ArRecord) ctx.getField(i);
         getWriter().writeShort((short) field.getLegacyNewIndex());
         getWriter().writeShort((short) field.getRawSelectedIndex());
         // A page field whose drop-down was not placed writes object id 0.
         int si = field.getLinkedObject() != null ? field.getLinkedObject().getShapeId() : 0;
         getWriter().writeShort((short) si);
      }
      getWriter().endRecord();
   }

   /**
    * Writes the data field records.
    * 
    * @throws Exception
    */
   private void writeMergeBlocks(ItemRangeCalc ctx) throws Exception {
      // One record 197 per data field, in data field order.
      int count = ctx.itemCount();
      for (int i = 0; i < count; i++) {
         writeDataLabel(ctx.getItemAt(i));
      }
   }

   /**
    * Writes one line item of a row or column axis.
    *
    * @throws Exception
    * @see CellNode
    * @see PivotField4
    */
   private void writeCellRecord(CellNode block, int[] dimCols) throws Exception {
      // Each line writes its column, type and span as shorts, its flags as an int, then one index
      // per cell.
      getWriter().writeShort((short) block.getColumn());
      //get the type
      short type = block.getType();
      getWriter().writeShort(type);
      getWriter().writeShort((short) block.getSpan());
      short v = (short) block.getFlags();
      // The ordinal fills bits 1 to 8 over the line's flags, so ordinal 3 adds 0x0006; ordinals
      // above 255 lose their high bits.
      int flags = (short) (v | (block.getOrdinal() << 1) & 0x01FE);
      // A bounded line with neither 0x200 nor 0x400 set gets 0x400.
      if(block.isBounded()){
    	 if ((flags & 0x600) == 0) {//neither row nor column flag is set
    		  flags |= 0x400;//set column flag
    	  }else if ((flags & 0x200) == 0) {//row flag not set
    		  flags |= 0x400;//set column flag
    	  }else if ((flags & 0x400) == 0) {//column flag not set
    		  flags |= 0x200;//set row flag
    	  }
      }
	   // Type 13 sets 0x800.
	   if(type == 13){
		  flags |= 0x800;
	   }
	   // When 0x400 or 0x800 is set, bit 0x1000 is copied into bit 0; flags 0x1400 become 0x1401.
	   if((flags & 0xC00)!=0){
		   flags|=(flags >> 0xC) & 1 ;
	   }
      getWriter().writeInt(flags);
      int count = block.getCellCount();
      for (int i = 0; i < count; i++) {
         int id=-1;
         PivotField4 ld = block.getCell(i);
         // A row field cell writes its field's position, a merged line writes 0x7ffff, and any
         // other cell writes its item index.
         if(ld.isRowField()){
        	 id=dimCols[i];
         }else if(block.isMerged()){
        	 id=0x7ffff;
         }else{
        	 id = ld.getLegacyNewIndex();
         }
         getWriter().writeIndex(id);
      }
   }

   /** Writes a format record with its selection rule, then patches its length. */
   private void writeSubStream(com.selnotia.ss.pivot.PivotFilterSettings cell) throws Exception {
      //position of the length field
      int sp = getWriter().getPosition() + 6;

      // sp is six bytes past the start of record 251, at the zero short written after the
      // auto-sort flag. That zero is overwritten at the end with the size of the auto-sort data.
      getWriter().beginRecord(251);
      getWriter().writeShort((short) ((cell.isAutoSort() ? 0x0001 : 0)));
      getWriter().writeShort((short) 0);
      getWriter().endRecord();
      // The selection rule records sit between record 251 and record 244.
      writeFormatRecord(cell.getDataSource());
      
      getWriter().beginRecord(244);
      // Byte counts taken before and after writeAutoSort give the size of its data.
      int wp = getWriter().getByteCount(); 
      ((BookWriter) getWriter()).writeAutoSort(cell);
      wp = getWriter().getByteCount() - wp;
      getWriter().endRecord();
      // The end position is saved, the placeholder patched and flushed, and writing resumes at the
      // saved end.
      int ep = getWriter().getPosition();
      getWriter().seek(sp);
      getWriter().writeShort((short) wp);
      getWriter().flush();
      getWriter().seek(ep);
   }

   /**
    * @throws Exception
    */
   private void writeFilterInfo(PivotFieldFilter field) throws Exception {
      getWriter().beginRecord(0x0810);//2064
      getWriter().writeShort((short) 0);
      getWriter().writeShort((short) 0);
      getWriter().writeShort((short) 0);
      //flags
      int ls = 0x0000;
      // Show-all sets 0x0002 and visibility sets 0x0020.
      if (field.isShowAll()) {
         ls |= 0x0002;
      }
      if (field.isVisible()) {
    	  ls |= 0x0020;
    	  
      }
      getWriter().writeInt(ls);
      getWriter().writeShort((short) 0);
      //code
      int code = 0;
      // The default type writes 1. Otherwise the filter type is written, reduced by one unless it
      // is special, with 0x1000 added, so a non-special type 5 gives 0x1004.
      if (field.isDefaultType()) {
         code |= 0x0001;
      }
      else {
         code = field.getFilterType() - ((field.isSpecialType()) ? 0 : 1);
         code |= 0x1000;
      }
      getWriter().writeShort((short) code);
      // A null filter value is written as empty text.
      getWriter().writeText((field.getFilterValue() != null) ? field.getFilterValue() : "");
      getWriter().endRecord();
   }

   /** Writes a data field record. */
   private void writeDataLabel(PivotDataField field) throws Exception {
      getWriter().beginRecord(197);
      getWriter().writeShort((short) field.getSource2().getLegacyNewIndex());
      getWriter().writeShort(field.getType());
      //get 'index-position'
      short stPos = (short) field.getIndexPosition();
      getWriter().writeShort(stPos);
      getWriter().writeShort((short) (field.getParentField() == null ? 0 : field.getParentField().getPivotCache().getLegacyNewIndex()));
      int index = 0;
      // Base item positions 1 to 3 write a base item. Group index -1 writes 32763 and -2 writes
      // 32764, each as a short, and any other value writes the parent item's index as an int.
      // Other positions write an int 0.
      if ((stPos == 1 || stPos == 2) || stPos == 3) {
         if (field.getGroupIndex() == -1) {
            index = 32763;//PREV
            getWriter().writeShort((short) index);
         }
         else if (field.getGroupIndex() == -2) {
            index = 32764;//NEXT
            getWriter().writeShort((short) index);
         }
         else {
            getWriter().writeInt(field.getParentItem().getLegacyNewIndex());
         }
      }
      else {
         getWriter().writeInt(0);
      }
      int dt = field.getNumberFormat().getLegacyNewIndex();
      getWriter().writeShort((short) dt);
      {
         // A null range name writes -1 as its length.
         if (field.getRange() == null) {
            getWriter().writeShort((short) -1);
         }
         else {
            getWriter().writeText(field.getRange());
         }
      }
      getWriter().endRecord();
   }

   /**
    * Writes a pivot item record.
    * 
    * @throws Exception
    */
   private void writeBorderRecord(com.selnotia.ss.pivot.FilterItem item) throws Exception {
      getWriter().beginRecord(178);
      int index = item.getItemType();
      getWriter().writeShort((short) index);
      index = 0;
      // Item flags: hidden 0x01, sorted 0x02, selected 0x08, blank 0x10; a hidden blank item
      // writes 0x11.
      if (item.isHidden()) {
         index |= 0x0001;
      }
      if (item.isSorted()) {
         index |= 0x0002;
      }
      if (item.isSelected()) {
         index |= 0x0008;
      }
      if (item.isBlank()) {
         index |= 0x0010;
      }
      getWriter().writeInt(index);
      // The index of the item's column, or -1 when it has none.
      getWriter().writeInt(item.getColumn() != null ? item.getColumn().getLegacyNewIndex() : -1);

      if (item.getCriteria() == null) {
         getWriter().writeShort((short) -1);
      }
      else {
         getWriter().writeText(item.getCriteria());
      }
      getWriter().endRecord();
   }

   /**
    * @throws Exception
    */
   private void writeDimensions(PivotTable2 base) throws Exception {
      // Mostly fixed values, then the view name's length and text.
      getWriter().beginRecord(2050);
      getWriter().writeShort((short) (0));
      getWriter().writeShort((short) (1));
      getWriter().writeShort((short) (0));
      getWriter().writeShort((short) (0));
      getWriter().writeShort((short) 0);
      getWriter().writeShort((short) 0);
      getWriter().writeShort((short) 16);
      String title = base.getName();
      getWriter().writeShort((short) getWriter().prepareString(title));
      getWriter().writeString();
      getWriter().writeShort((short) 0);
      getWriter().endRecord();
   }

   /**
    * @throws Exception
    */
   private void writeSelection(PivotTable2 base) throws Exception {
      getWriter().beginRecord(2148);
      getWriter().writeShort((short) 0);
      getWriter().writeShort((short) 0);
      //1
      String title = base.getName();
      // The name length appears twice; the first text is cleared and only the second is followed
      // by the text.
      getWriter().writeShort((short) getWriter().prepareString(title));
      getWriter().clearString();
      //2
      getWriter().writeShort((short) 0);
      getWriter().writeShort((short) 0);
      //name
      getWriter().writeShort((short) getWriter().prepareString(title));
      getWriter().writeString();
      getWriter().endRecord();
   }

   /**
    * @throws Exception
    */
   private void writeWindowOptions(PivotTable2 base) throws Exception {
      getWriter().beginRecord(2148);
      getWriter().writeShort((short) 0);
      getWriter().writeShort((short) 0x200);
      //option
      int mask = 0x4001;
      if (base.isShowItems()) {
         mask |= 0x0100;
      }
      getWriter().writeShort((short) mask);
      getWriter().writeShort((short) 0);
      getWriter().writeShort((short) 0);
      getWriter().endRecord();
   }

   /**
    * @throws Exception
    */
   private void writeTrailer() throws Exception {
      // Last record of the view, with fixed content.
      getWriter().beginRecord(2148);
      getWriter().writeShort((short) 0);
      getWriter().writeShort((short) 0xFF00);
      getWriter().writeShort((short) 0);
      getWriter().writeShort((short) 0);
      getWriter().writeShort((short) 0);
      getWriter().endRecord();
   }
}
