/*
 * Serializes one pivot field in two forms: as a "pivotField" XML element with an "items" child,
 * and as a group of binary records. Both entry points call field.refreshItems() before reading
 * anything, so the item count and the items reflect the field's current state. The XML path writes
 * most attributes only when they differ from a fixed default, and turns numeric item types, axes
 * and sort types into names through small switch helpers. The record path packs the same field and
 * item settings into bit masks written in a fixed order, between a start record type and an end
 * record type.
 */
package com.selnotia.ss.pivot;

import com.selnotia.spreadsheet.RecordWriter;
import com.selnotia.spreadsheet.RichTextWriter;
import com.selnotia.util.XlsException;
import com.selnotia.util.XmlWriter;

import java.io.IOException;

public class PivotFieldWriter {
   /**
    * The class has no fields, so one instance can serve any number of fields and calls.
    */
   PivotFieldWriter()  {  }
         
   /**
    * The order matters. writeAttributes runs before writeItems, so every attribute lands on the
    * open pivotField start tag before a child element begins. The element is closed only after all
    * children are written.
    */
   protected void writePivotField(RichTextWriter workbook, ArRecord field, XmlWriter writer)
         throws IOException, XlsException  {   
      writer.startElement("pivotField");
      // This must come before writeAttributes and writeItems, because both read item data
      // (getItemCount, getItem) that the refresh brings up to date.
      field.refreshItems();
   
      writeAttributes(workbook, field, writer);
      writeItems(field, writer);
      writeReserved(field, writer);
      writer.endElement();
   }
                     
   private void writeReserved(ArRecord field, XmlWriter writer)
         throws IOException {
      if (field.getSortType() != 0) {
      
      }
   }
   
   /**
    * This writes nothing and returns false when the count is zero or negative, so a field without
    * items gets no empty "items" element. Otherwise it returns true.
    */
   private boolean writeItems(ArRecord field, XmlWriter writer)
         throws IOException, XlsException  {
      int count = field.getItemCount();
      if (count <= 0) {
         return(false); 
      }
   
      writer.startElement("items");
      // Here count is always at least 1, so it never equals the default of 0 and "count" is always
      // written.
      writer.writeIntAttributeIfChanged( "count", count, 0);
         
      for (int i = 0; i < count; i++) {
         FilterItem item = field.getItem(i);
         writer.startElement("item");
         // The name is omitted when it is null.
         writer.writeStringAttributeIfChanged( "n", item.getName(), null);
         int type = item.getItemType();
         // Type 0 writes no "t" attribute. Any other type is named by subtotalName; for example,
         // type 2 gives t="sum".
         if (type != 0) {
            String typeName = subtotalName(type);
            writer.writeRawAttribute( "t", typeName);
         }
         
         writer.writeBooleanAttributeIfChanged( "h", item.isHidden(), false); 
         writer.writeBooleanAttributeIfChanged( "s", item.hasStringValue(), false); 
         // The defaults are not all false. "sd" and "e" default to true, so they appear only when
         // false. "x" defaults to -1, so an index of -1 is omitted while an index of 0 is written.
         writer.writeBooleanAttributeIfChanged( "sd", item.isShowDetails(), true); 
         writer.writeBooleanAttributeIfChanged( "f", item.isCalculated(), false); 
         writer.writeBooleanAttributeIfChanged( "m", item.isMissing(), false); 
         writer.writeBooleanAttributeIfChanged( "c", item.hasChildItems(), false); 
         writer.writeIntAttributeIfChanged( "x", item.getIndex(), -1);
         writer.writeBooleanAttributeIfChanged( "d", item.isExpanded(), false); 
         writer.writeBooleanAttributeIfChanged( "e", item.isDrillAcross(), true); 
   
         writer.endElement();
      }
      
      writer.endElement();
      return(true); 
   }
      
   /**
    * Maps item types 0 to 14 to their names; any other value gives null. writeItems never calls it
    * with 0.
    */
   private String subtotalName(int type) {
      switch ( type) {
      case 0:
         return( "data");
      case 1:
         return( "default");
      case 2:
         return( "sum");
      case 3:
         return( "countA");
      case 4:
         return( "avg");
      case 5:
         return( "max");
      case 6:
         return( "min");
      case 7:
         return( "product");
      case 8:
         return( "count");
      case 9:
         return( "stdDev");
      case 10:
         return( "stdDevP");
      case 11:
         return( "var");
      case 12:
         return( "varP");
      case 13:
         return( "grand");
      case 14:
         return( "blank");
      default:
         return(null);
      }
   }
   
   /**
    * Only codes 0, 1, 2, 4 and 8 have names; any other code, 3 included, gives null.
    * writeAttributes skips 0 and 8 before calling this, so in practice only 1 (axisRow), 2
    * (axisCol) and 4 (axisPage) reach the output.
    */
   private String axisName(int axis) {
      switch ( axis) {
      case 0:
         return( "axisNone");
      case 1:
         return( "axisRow");
      case 2:
         return( "axisCol");
      case 4:
         return( "axisPage");
      case 8:
         return( "axisValues");
      default:
         return(null);
      }
   }
   
   private void writeAttributes(RichTextWriter workbook, ArRecord field, XmlWriter writer)
         throws IOException {
      // getName() must not return null here, because toString() is called on it directly.
      writer.writeStringAttributeIfChanged( "name", 
         field.getName().toString(), null);   
      int axis = field.getItemKind();
      // Item kinds 0 and 8 write no "axis" attribute at all. For example, kind 2 gives
      // axis="axisCol".
      if ( (axis != 0) && 
           (axis != 8) ) {
         String axisName = axisName(axis);
         writer.writeRawAttribute( "axis", axisName);
      }
      writer.writeBooleanAttributeIfChanged( "dataField", 
         field.isDataField(), false); 
      writer.writeStringAttributeIfChanged( 
         "subtotalCaption", field.getSubtotalCaption(), null);    
      writer.writeBooleanAttributeIfChanged( 
         "showDropDowns", 
         field.isShowDropDowns(), true); 
   
      writer.writeBooleanAttributeIfChanged( 
         "hiddenLevel", 
         field.isHiddenLevel(), false); 
      writer.writeStringAttributeIfChanged( 
         "uniqueMemberProperty", 
         field.getUniqueMemberProperty(), null);   
      writer.writeBooleanAttributeIfChanged( 
         "compact", 
         field.isCompactForm(), true); 
      writer.writeBooleanAttributeIfChanged( 
         "allDrilled", 
         field.isAllDrilled(), false); 
      // A field without a number format, or with a general one, writes 0, which equals the default, so it writes no
      // "numFmtId".
      writer.writeIntAttributeIfChanged( "numFmtId", 
         workbook.pivotFormatId(field.getNumberFormat()), 0);
      writer.writeBooleanAttributeIfChanged( 
         "outline", 
         field.isOutline(), true); 
      writer.writeBooleanAttributeIfChanged( 
         "subtotalTop", 
         field.isSubtotalTop(), true); 
      writer.writeBooleanAttributeIfChanged( 
         "dragToRow", 
         field.isDragToRow(), true); 
      writer.writeBooleanAttributeIfChanged( 
         "dragToCol", 
         field.isDragToCol(), true); 
      writer.writeBooleanAttributeIfChanged( 
         "multipleItemSelectionAllowed", 
         field.isMultipleItemSelectionAllowed(), false); 
      writer.writeBooleanAttributeIfChanged( 
         "dragToPage", 
         field.isDragToPage(), true); 
      writer.writeBooleanAttributeIfChanged( 
         "dragToData", 
         field.isDragToData(), true); 
      writer.writeBooleanAttributeIfChanged( 
         "dragOff", 
         field.isDragOff(), true); 
      // "showAll" takes its value from isCustomSort(). The record path sets grbit3 bit 5 from the
      // same getter, so both forms carry the same value.
      writer.writeBooleanAttributeIfChanged( 
         "showAll", 
         field.isCustomSort(), true); 
      writer.writeBooleanAttributeIfChanged( 
         "insertBlankRow", 
         field.isInsertBlankRow(), false); 
      writer.writeBooleanAttributeIfChanged( 
         "serverField", 
         field.isServerField(), false); 
      writer.writeBooleanAttributeIfChanged( 
         "insertPageBreak", 
         field.isInsertPageBreak(), false); 
   
      // The value is kept in a local because it also decides, further down, whether "rankBy" is
      // written.
      boolean autoShow = field.isSortEnabled();
      writer.writeBooleanAttributeIfChanged( 
         "autoShow", 
         autoShow, false); 
         
      writer.writeBooleanAttributeIfChanged( 
         "topAutoShow", 
         field.isAutoSort(), true); 
      writer.writeBooleanAttributeIfChanged( 
         "hideNewItems", 
         field.isHideNewItems(), false); 
         
      writer.writeBooleanAttributeIfChanged( 
         "measureFilter", 
         field.isMeasureFilter(), false); 
      writer.writeBooleanAttributeIfChanged( 
         "includeNewItemsInFilter", 
         field.isIncludeNewItemsInFilter(), false); 
      writer.writeIntAttributeIfChanged( "itemPageCount", 
         field.getItemPageCount(), 10);
      
      // Sort type 0 writes no "sortType". 1 gives "ascending", 2 gives "descending", and other
      // values get null from sortTypeName.
      int sortType = field.getSortType();
      if (sortType != 0) {
         String name = sortTypeName(sortType);
         writer.writeRawAttribute( "sortType", name);
      }
      
      writer.writeBooleanAttributeIfChanged( 
         "dataSourceSort", 
         field.isDataSourceSort(), false); 
      writer.writeBooleanAttributeIfChanged( 
         "nonAutoSortDefault", 
         field.isNonAutoSortDefault(), false); 
         
      if (autoShow) {
         int rankBy = field.getRankBy();
         // rankBy is written with no default check, but only when autoShow is true; a field with
         // autoShow off never gets a rankBy attribute.
         writer.writeRawIntAttribute( "rankBy", rankBy);
      }
      writer.writeBooleanAttributeIfChanged( 
         "defaultSubtotal", 
         field.isDefaultSubtotal(), true); 
   
      writer.writeBooleanAttributeIfChanged( 
         "sumSubtotal", 
         field.isSumSubtotal(), false); 
      writer.writeBooleanAttributeIfChanged( 
         "countASubtotal", 
         field.isCountASubtotal(), false); 
      writer.writeBooleanAttributeIfChanged( 
         "avgSubtotal", 
         field.isAvgSubtotal(), false); 
      writer.writeBooleanAttributeIfChanged( 
         "maxSubtotal", 
         field.isMaxSubtotal(), false); 
      writer.writeBooleanAttributeIfChanged( 
         "minSubtotal", 
         field.isMinSubtotal(), false); 
      writer.writeBooleanAttributeIfChanged( 
         "productSubtotal", 
         field.isProductSubtotal(), false); 
      writer.writeBooleanAttributeIfChanged( 
         "countSubtotal", 
         field.isCountSubtotal(), false); 
      writer.writeBooleanAttributeIfChanged( 
         "stdDevSubtotal", 
         field.isStdDevSubtotal(), false); 
      writer.writeBooleanAttributeIfChanged( 
         "stdDevPSubtotal", 
         field.isStdDevPSubtotal(), false); 
      writer.writeBooleanAttributeIfChanged( 
         "varSubtotal", 
         field.isVarSubtotal(), false); 
      writer.writeBooleanAttributeIfChanged( 
         "varPSubtotal", 
         field.isVarPSubtotal(), false); 
   
      writer.writeBooleanAttributeIfChanged( 
         "showPropCell", 
         field.isShowPropCell(), false); 
      writer.writeBooleanAttributeIfChanged( 
         "showPropTip", 
         field.isShowPropTip(), false); 
   }
   
   /**
    * Maps sort type codes to names. Code 0 is never passed in from writeAttributes, because it
    * filters zero out first.
    */
   private String sortTypeName(int type) {
      switch ( type) {
      case 0:
         return( "manual");
      case 1:
         return( "ascending");
      case 2:
         return( "descending");
      default:
         return(null);
      }
   }
   
   /**
    * Emits the record group in a fixed order: the field record (type 285), the item records, then
    * an end record (type 286). The generateItems setting from the table decides whether the item
    * records may set their index bits 5 to 7.
    */
   protected void writeRecords(PivotTable2 table, 
                               ArRecord field, RecordWriter recordWriter)
        throws IOException, XlsException {
            
      boolean generateItems = table.getSettings().isGenerateItems();

      field.refreshItems();
      // Each record follows the same pattern: set the type, write the payload, then flushBuffer to
      // emit it.
      recordWriter.setRecordType( 285);
      writeFieldRecord(field, recordWriter);
      recordWriter.flushBuffer();
      
      writeItemRecords(field, recordWriter, 
         generateItems);
      writeReservedRecord(field, recordWriter);
      recordWriter.setRecordType( 286);
      // Record 286 is flushed with nothing written after its type is set, so it closes the group.
      recordWriter.flushBuffer();
    }
    
    private void writeFieldRecord(ArRecord field, RecordWriter recordWriter)
          throws IOException {
      // The item kind is narrowed to a byte, and only its low 8 bits are kept.
      byte pivotField = (byte)field.getItemKind();
      int grbit1 = 0;   
      byte grbit2 = 0;
      // A field without a number format writes 0 as its format index.
      int ifmtEndian = field.getNumberFormat() != null ? 
            field.getNumberFormat().getLegacyNewIndex() : 0;
      int grbit3 = 0;
      int grbit2new = 0;
      int itmshowallDefund = field.getItemPageCount();
      int cchAutosortRankName = field.getRankBy();
      String autoSortName = field.getName().toString();
      String subTotalName = field.getSubtotalCaption();
      String uniqueMemberName = field.getUniqueMemberProperty();

      boolean defaultSubTotals = field.isDefaultSubtotal();   
      // Suppression wins over the default subtotal. When isSubtotalSuppressed() is true, bit 0
      // stays clear even if isDefaultSubtotal() is true. The XML path writes "defaultSubtotal"
      // from isDefaultSubtotal() alone.
      if (field.isSubtotalSuppressed()) { 
         defaultSubTotals = false;
      }
      
      // grbit1 uses bits 0 to 11, one per subtotal. For example, default, sum and avg together
      // give 1 | 2 | 8 = 11.
      if (defaultSubTotals) {
         grbit1 |= (1 << 0);
      }
      if (field.isSumSubtotal()) {
         grbit1 |= (1 << 1);
      }
      if (field.isCountASubtotal()) {
         grbit1 |= (1 << 2);
      }
      if (field.isAvgSubtotal()) {
         grbit1 |= (1 << 3);
      }
      if (field.isMaxSubtotal()) {
         grbit1 |= (1 << 4);
      }
      if (field.isMinSubtotal()) {
         grbit1 |= (1 << 5);
      }
      if (field.isProductSubtotal()) {
         grbit1 |= (1 << 6);
      }
      if (field.isCountSubtotal()) {
         grbit1 |= (1 << 7);
      }
      if (field.isStdDevSubtotal()) {
         grbit1 |= (1 << 8);
      }
      if (field.isStdDevPSubtotal()) {
         grbit1 |= (1 << 9);
      }
      if (field.isVarSubtotal()) {
         grbit1 |= (1 << 10);
      }
      if (field.isVarPSubtotal()) {
         grbit1 |= (1 << 11);
      }
      
      // grbit2 is a byte, and the compound |= narrows the result implicitly. Setting bit 7
      // therefore makes the value negative; bit 7 alone gives -128.
      if (field.isAllDrilled()) {
         grbit2 |= (1 << 0);
      }
      
      boolean htmlField = (grbit2 & (1 << 1)) != 0;
      
      if (field.isHiddenLevel()) {
         grbit2 |= (1 << 2);
      }
      // Bit 3 and the trailing unique member string go together. The string is appended at the end
      // only when this flag is set.
      boolean uniqueMember = uniqueMemberName != null;
      if (uniqueMember) {
         grbit2 |= (1 << 3);
      }
            
      if (field.isCompactForm()) {
         grbit2 |= (1 << 4);
      }
      
      // Bits 5 and 6 record whether the name and the subtotal caption follow as trailing strings.
      // The flags are read back just below to decide what to append.
      if (autoSortName != null) {
         grbit2 |= (1 << 5);
      }
      boolean autoSortFlag = (grbit2 & (1 << 5)) != 0;
      if (subTotalName != null) {
         grbit2 |= (1 << 6);
      }
      boolean subTotFlag = (grbit2 & (1 << 6)) != 0;    
            
      if (field.isDataSourceSort()) {
         grbit2 |= (1 << 7);
      }
      
      // grbit3 sets bits 0 to 9 and 11 to 15 from the field; bit 10 is never set here.
      if (field.isDragToRow()) {
         grbit3 |= (1 << 0);
      }
      if (field.isDragToCol()) {
         grbit3 |= (1 << 1);
      }
      if (field.isDragToPage()) {
         grbit3 |= (1 << 2);
      }
      if (field.isDragOff()) {
         grbit3 |= (1 << 3);
      }
      if (field.isDragToData()) {
         grbit3 |= (1 << 4);
      }
      if (field.isCustomSort()) {
         grbit3 |= (1 << 5);
      }
      if (field.isOutline()) {
         grbit3 |= (1 << 6);
      }
      if (field.isInsertBlankRow()) {
         grbit3 |= (1 << 7);
      }
      if (field.isSubtotalTop()) {
         grbit3 |= (1 << 8);
      }
      if (field.isServerField()) {
         grbit3 |= (1 << 9);
      }
      if (field.isInsertPageBreak()) {
         grbit3 |= (1 << 11);
      }
      
      // Bit 12 marks a sorted field, as the reader takes it; ascending adds bit 13.
      if (field.getSortType() != 0) {
         grbit3 |= (1 << 12);
      }
      boolean grbit3Bit12 = (grbit3 & (1 << 12)) != 0;
      // Combined with bit 12, sort type 1 with dragToRow gives 0x1000 | 0x2000 | 0x1 = 0x3001.
      // Sort type 2 adds only 0x1000.
      boolean sort = field.getSortType() == 1;
      if (sort) {
         grbit3 |= (1 << 13);  
      }
      
      if (field.isSortEnabled()) {
         grbit3 |= (1 << 14);
      }
      if (field.isAutoSort()) {
         grbit3 |= (1 << 15);
      }
      if (field.isHideNewItems()) {
         grbit2new |= (1 << 0);  
      }
      if (field.isMeasureFilter()) {
         grbit2new |= (1 << 1);
      }
      
      // The sense is inverted: bit 2 is set when isIncludeNewItemsInFilter() returns false.
      boolean includeNewItems = !field.isIncludeNewItemsInFilter();
      if (includeNewItems) {
         grbit2new |= (1 << 2);
      }
      if (field.isMultipleItemSelectionAllowed()) {
         grbit2new |= (1 << 3);
      }
      if (field.isNonAutoSortDefault()) {
         grbit2new |= (1 << 4);
      }
      if (field.isShowPropCell()) {
         grbit2new |= (1 << 5);
      }
      if (field.isShowPropTip()) {
         grbit2new |= (1 << 6);
      }
      
      boolean grbit2newBit7 = (grbit2new & (1 << 7)) != 0;
      boolean grbit2newBit8 = (grbit2new & (1 << 8)) != 0;

      // The payload order is fixed: byte, short, byte, int, short, short, int, int. Then come up
      // to three optional strings: name, subtotal caption and unique member. A reader depends on
      // exactly this sequence and on the flag bits that announce each string.
      recordWriter.writeFlag( pivotField);
      recordWriter.writeUnsignedShort( grbit1);
      recordWriter.writeFlag( grbit2);     
      recordWriter.writeInt( ifmtEndian); 
      recordWriter.writeUnsignedShort( grbit3);           
      recordWriter.writeUnsignedShort( grbit2new); 
      recordWriter.writeInt( itmshowallDefund);      
      recordWriter.writeInt( cchAutosortRankName);
      
      if (autoSortFlag) {
         recordWriter.writeUnicodeString( autoSortName);
      }
      if (subTotFlag) {
         recordWriter.writeUnicodeString( subTotalName);   
      }
      if (uniqueMember) {
         recordWriter.writeUnicodeString( uniqueMemberName);   
      }
   }     
   
   /**
    * Writes a header record 283 holding the count, then a 282 record and an empty 281 record for
    * each item, then a closing 284 record. With no items, the whole group is left out and false is
    * returned.
    */
   private boolean writeItemRecords(ArRecord field, RecordWriter recordWriter,
                                 boolean generateItems)
         throws IOException {
      int count = field.getItemCount();
      if (count <= 0) {
         return(false); 
      }
      
      recordWriter.setRecordType( 283);
      recordWriter.writeInt( count);
      recordWriter.flushBuffer();
      
      for (int i = 0; i < count; i++) {
         FilterItem item = field.getItem(i);
      
         byte itemType = (byte)item.getItemType();
   
         int grbit = 0;
         int cacheIndex = item.getIndex();
         String itemName = item.getName();
         
         // A non-zero item type forces the cache index to -1 and, further down, keeps bit 5 clear.
         if (itemType != 0) {
            cacheIndex = -1;
         }
         
         if (item.isHidden()) {
            grbit |= (1 << 0);
         }
         
         // Bit 1 is the inverse of isShowDetails(), so it is set when details are hidden.
         boolean hiddenSpec = !item.isShowDetails();
         if (hiddenSpec) {
            grbit |= (1 << 1);
         }
         if (item.isCalculated()) {
            grbit |= (1 << 2);
         }
         if (item.isMissing()) {
            grbit |= (1 << 3);
         }
         
         // Bit 4 announces the name string. The string is written after the cache index only when
         // the name is not null, so the flag and the payload stay in step.
         boolean cacheValid = itemName != null;
         if (cacheValid) {
            grbit |= (1 << 4);
         }
         // Bits 5 to 7 can be set only when generateItems is true. With it false, all three stay
         // clear whatever the item reports.
         boolean writeIndex = item.isExpanded() && generateItems; 
         if (itemType != 0) {
            writeIndex = false;
         }
         if (writeIndex) {
            grbit |= (1 << 5);
         }
         boolean writeChildIndex = item.hasChildItems() && generateItems;
         if (writeChildIndex) {
            grbit |= (1 << 6);
         }    
         boolean writeOwnerIndex = item.isDrillAcross() && generateItems; 
         if (writeOwnerIndex) {
            grbit |= (1 << 7); 
         }
         
         boolean grbitBit8 = (grbit & (1 << 8)) != 0;
      
         // The type is set again for each item, because the previous iteration left it at 281.
         recordWriter.setRecordType( 282);
         recordWriter.writeFlag( itemType);
         recordWriter.writeUnsignedShort( grbit);
         recordWriter.writeInt( cacheIndex);          
         if (cacheValid) {
            recordWriter.writeString( itemName);
         }
         recordWriter.flushBuffer();
      
         // Record 281 carries no payload; it is flushed right after its type is set, once per
         // item.
         recordWriter.setRecordType( 281);
         recordWriter.flushBuffer();
      }

      // Record 284 ends the item list. It is reached only when at least one item was written.
      recordWriter.setRecordType( 284);
      recordWriter.flushBuffer();
      return(true);  
   }  
      
   private void writeReservedRecord(ArRecord field, RecordWriter recordWriter)
         throws IOException {
      if (field.getSortType() != 0) {
      
      }
   }
}
