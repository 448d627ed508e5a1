/*
 * Holds the record writer shared by the pivot writers, and writes the selection rule of a pivot
 * format. The rule becomes a record 240. Each filter criterion then gets a record 242, followed by
 * a record 245 listing its item indexes when it has any. A nested rule ends with a record 259. The
 * writer must be set, by the constructor or by setWriter, before any write method runs, because
 * every write goes through getWriter.
 */
package com.selnotia.ss.pivot;

/**
 * Base of the pivot table record writers.
 */
public class BiffWriter extends com.selnotia.util.BaseObject {

   /**
    * Target of every record write; it stays null after the no-argument constructor until setWriter
    * is called.
    */
   private com.selnotia.ss.RecordWriter writer;

   public BiffWriter() {
   }


   /**
    * Constructor.
    * 
    * @param w
    */
   public BiffWriter(com.selnotia.ss.BookWriter w) {
      // A BookWriter is stored as the record writer, which is why subclasses can cast getWriter
      // back to BookWriter.
      writer = w;
   }

   /**
    * @return the record writer
    */
   protected com.selnotia.ss.RecordWriter getWriter() {
      return writer;
   }

   /**
    * @param wr
    */
   protected final void setWriter(com.selnotia.ss.RecordWriter wr) {
      writer = wr;
   }

   /**
    * Writes a selection rule record and its filter records.
    * 
    * @throws java.lang.Exception
    */
   protected void writeFormatRecord(Selection cv) throws Exception {
      getWriter().beginRecord(240);

      // Only type 5 has a target cell. For it, the cell's index within its parent field and its
      // position in the owner are written, with 254 standing for a virtual cell. Every other type
      // writes 0 and -1.
      short code = cv.getType();
      //check the owner type
      boolean hasCell = (code == 5);
      short dt = 0;
      if (hasCell) {
         PivotNodeBase ld = (PivotNodeBase) cv.getTarget();
         PivotFieldBase dim = ld.getParent();
         // Without a parent field, the field index byte is 0 and the field type stays 0.
         if (dim != null) {
            dt = dim.getFieldType();
            getWriter().writeByte((byte) dim.indexOfField(ld));
         }
         else {
            getWriter().writeByte((byte) 0);
         }
         //update the cell index
         int index = ld.isVirtual() ? 254 : cv.getOwner().indexOf(ld);
         getWriter().writeByte((byte) index);
      }
      else {
         //no source info
         getWriter().writeByte((byte) 0);
         getWriter().writeByte((byte) -1);
      }

      // Keeps only the lowest of the bits 1, 2, 4 and 8; for example type 5 becomes 1, which the
      // shift below turns into 0x10. A type with none of these bits passes through unchanged.
      if((code & 1) != 0) {
         code = 1;
      }
      else if((code & 2) != 0) {
         code = 2;
      }
      else if ((code & 4) != 0) {
         code = 4;
      }
      else if ((code & 8) != 0) {
         code = 8;
      }

      int ioFlags = (code << 4);
      if (cv.isShared())     {
         ioFlags |= 0x0100;
      }
      if (cv.isDataRun())     {
         ioFlags |= 0x0200;
      }
      if (cv.isRowColumn())     {
         ioFlags |= 0x0400;
      }
      if (cv.isReservedFlag())     {
         ioFlags |= 0x0800;
      }
      if (cv.isUserFlag())     {
         ioFlags |= 0x1000;
      }
      if (cv.isNested())     {
         ioFlags |= 0x4000;
      }
      // For a cell target the field type chooses one bit, 1 << (type - 1); a type 3 field adds
      // 0x0004.
      if (hasCell) {
         ioFlags |= 1 << (dt - 1);
      }

      getWriter().writeShort((short) ioFlags);

      // The second short carries only the extra flag, 0x0002.
      ioFlags = 0;
      if (cv.isExtraFlag())
         ioFlags |= 0x0002;
      getWriter().writeShort((short) ioFlags);

      // This count must equal the number of 242 records written after this one, one per item.
      int count = cv.getCount();
      getWriter().writeShort((short) count);
      // A shared rule appends its first and last row and column, each cut to one byte.
      if (cv.isShared()) {
         getWriter().writeByte((byte) cv.getFirstRow());
         getWriter().writeByte((byte) cv.getLastRow());
         getWriter().writeByte((byte) cv.getFirstCol());
         getWriter().writeByte((byte) cv.getLastCol());
      }
      // The rule record is closed before the loop, so each filter becomes a record of its own.
      getWriter().endRecord();
      for (int i = 0; i < count; i++) {
         FilterCriteria bc = (FilterCriteria) cv.getItem(i);
         writeCellRun(cv, bc);
      }
      if (cv.isNested()) {
         getWriter().beginRecord(259);
         getWriter().writeShort((short) 0);
         getWriter().writeShort((short) -1);
         getWriter().endRecord();
      }
   }

   /**
    * Writes a filter record of a selection rule.
    */
   private void writeCellRun(Selection cv, FilterCriteria bc) throws Exception {
      getWriter().beginRecord(242);
      FieldSource owner = bc.getKind();
      // In a nested rule no cell is used, so the first short stays 0 and the second is the
      // criterion's index in the owner.
      PivotNodeBase cell = (cv.isNested()) ? null : (PivotNodeBase) owner;

      int as = 0x0000;
      //record the field
      if (cell != null) {
         // The field's index goes into bits 6 and up, and field types 1 to 4 set bits 0x1 to 0x8;
         // index 3 of a type 2 field gives 0xC2.
         PivotFieldBase dim = cell.getParent();
         if (dim != null) {
            as |= ((dim.indexOfField(cell)) << 6);
            short dt = dim.getFieldType();
            switch (dt) {
               case 1:
                  as |= 1;
                  break;
               case 2:
                  as |= 2;
                  break;
               case 3:
                  as |= 4;
                  break;
               case 4:
                  as |= 8;
                  break;
            }
         }
      }
      getWriter().writeShort((short) as);
      //the field index
      as = ((cell != null) && cell.isVirtual()) ? (-2) : cv.getOwner().indexOf(owner);
      // Negation adds 0x0400 to the owner index, or to -2 for a virtual cell.
      if (bc.isNegated()) {
         as |= 0x0400;
      }
      getWriter().writeShort((short) as);
      as = bc.getOrder();
      getWriter().writeShort((short) as);
      //get data count
      as = bc.getCount();
      getWriter().writeShort((short) as);
      getWriter().endRecord();
      // Item indexes go in a separate record 245, which is left out when the count is zero.
      if (as > 0) {
         getWriter().beginRecord(245);
         for (int i = 0; i < as; i++) {
            getWriter().writeIndex(bc.getItem(i).getLegacyNewIndex());
         }
         getWriter().endRecord();
      }
   }
}
