/*
 * Editable snapshot of a pivot data field's settings. loadFrom copies caption, subtotal, function,
 * base field, group flags, the table's field list and a number format cell from a field; setters
 * change the snapshot; applyTo checks the caption is unique and writes everything back.
 * setFunction switches the number format text between a percent format and "General" when the
 * function crosses between percent and non-percent kinds. lockUpdates and unlockUpdates lock the
 * engine context passed to the constructor.
 */
package com.selnotia.ss.pivot;

import com.selnotia.util.XlsException;

public class PivotFieldSettings extends com.selnotia.util.ContextBase implements SubtotalHolder, com.selnotia.util.WorkbookHolder {
   /**
    * Listed in value order 0 to 8, the same order functionOf decodes.
    */
   public static final SummaryFunction[] FUNCTIONS = new SummaryFunction[]{SummaryFunction.NORMAL, SummaryFunction.DIFFERENCE, SummaryFunction.PERCENT, SummaryFunction.PERCENT_DIFFERENCE, SummaryFunction.RUNNING_TOTAL, SummaryFunction.PERCENT_OF_ROW, SummaryFunction.PERCENT_OF_COLUMN, SummaryFunction.PERCENT_OF_TOTAL, SummaryFunction.INDEX};
   private final com.selnotia.util.EngineContext baseItem;
   private final PivotNodeBase.PivotNodeList nodes = new PivotNodeBase.PivotNodeList();
   private final String previousName = "previous";
   private final String nextName = "next";
   /**
    * Reused buffer for name lookups in checkUniqueName.
    */
   private final com.selnotia.util.TextBuffer nameBuffer = new com.selnotia.util.TextBuffer();
   private String caption;
   private SubtotalType subtotal;
   private boolean hidden;
   private boolean dataOnly;
   private SummaryFunction function;
   private ArRecord sourceItem;
   private FilterItem group;
   private com.selnotia.util.FormulaCell numberFormat;

   PivotFieldSettings(com.selnotia.util.EngineContext context) {
      this.baseItem = context;
      this.subtotal = SubtotalType.DEFAULT;
   }

   public void lockUpdates() {
      this.baseItem.lock();
   }

   public void unlockUpdates() {
      this.baseItem.unlock();
   }

   @Override
   public com.selnotia.util.EngineContext getBook() {
      return this.baseItem;
   }

   private void checkUniqueName(PivotNodeBase node) throws XlsException {
      // A match on the node itself is allowed, so keeping a field's current name passes.
      PivotNodeBase existing = node.getContainer().findNodeByName(this.nameBuffer.setString(this.caption));
      if(existing != null && existing != node) {
         throw new XlsException("DuplicateFieldName");
      }
   }

   public void setCaption(String caption) throws XlsException {
      // Null or empty names are refused here; uniqueness is only checked in applyTo.
      if(caption != null && caption.length() != 0) {
         this.caption = caption;
      } else {
         throw new XlsException("InvalidFieldName");
      }
   }

   public SubtotalType getSubtotal() {
      return this.subtotal;
   }

   public void setSubtotal(SubtotalType subtotal) throws XlsException {
      this.subtotal = subtotal;
   }

   /**
    * Sets the summary function of the data field, as setSubtotal does.
    */
   public void setFunction(SubtotalType subtotal) throws XlsException {
      setSubtotal(subtotal);
   }

   // Functions whose results are shown as percentages.
   private static boolean isPercentFunction(int value) {
      // Values 2, 3, 5, 6 and 7 count as percent functions; 0, 1, 4, 8 and any other value do not.
      switch(value) {
      case 2:
      case 3:
      case 5:
      case 6:
      case 7:
         return true;
      case 4:
      default:
         return false;
      }
   }

   public void setFunction(SummaryFunction function) throws XlsException {
      // The unlock sits in finally, so the context is unlocked even if setting the format text
      // fails.
      this.lockUpdates();

      try {
         // For example, NORMAL to PERCENT sets "0.00%", PERCENT to PERCENT_OF_ROW leaves the
         // format alone, and PERCENT to RUNNING_TOTAL sets "General"; a format stays as it is
         // while the kind does not change.
         if(isPercentFunction(function.getValue())) {
            if(!isPercentFunction(this.function.getValue())) {
               this.numberFormat.setText("0.00%");
            }
         } else if(isPercentFunction(this.function.getValue())) {
            this.numberFormat.setText("General");
         }

         this.function = function;
      } finally {
         this.unlockUpdates();
      }

   }

   @Override
   public com.selnotia.util.FormatHolder getText() {
      return this.numberFormat;
   }

   /**
    * The cell that holds the number format of the values, read and set as text.
    */
   public com.selnotia.util.FormulaCell getNumberFormat() {
      return this.numberFormat;
   }

   protected void applyTo(PivotDataField field) throws XlsException {
      PivotTable2 table = field.getContainer();
      // The name check comes before any write, so a duplicate name leaves the field untouched.
      this.checkUniqueName(field);
      field.setName(new com.selnotia.util.TextBuffer(this.caption));
      field.setType(this.subtotal.getValue());
      field.setIndexPosition(this.function.getValue());
      field.setNumberFormat(table.getWorkbook().internFormat(this.numberFormat.getFormula()));
      field.setParentField(this.sourceItem);
      // hidden wins over dataOnly, and the group is written only when neither flag is set; -1 and
      // -2 are the same codes loadFrom reads back.
      if(this.hidden) {
         field.setGroupIndex(-1);
      } else if(this.dataOnly) {
         field.setGroupIndex(-2);
      } else {
         field.setParentItem(this.group);
      }

   }

   private static SummaryFunction functionOf(int value) {
      switch(value) {
      case 0:
         return SummaryFunction.NORMAL;
      case 1:
         return SummaryFunction.DIFFERENCE;
      case 2:
         return SummaryFunction.PERCENT;
      case 3:
         return SummaryFunction.PERCENT_DIFFERENCE;
      case 4:
         return SummaryFunction.RUNNING_TOTAL;
      case 5:
         return SummaryFunction.PERCENT_OF_ROW;
      case 6:
         return SummaryFunction.PERCENT_OF_COLUMN;
      case 7:
         return SummaryFunction.PERCENT_OF_TOTAL;
      case 8:
         return SummaryFunction.INDEX;
      default:
         // Unknown values fall back to NORMAL.
         return SummaryFunction.NORMAL;
      }
   }

   private static SubtotalType subtotalOf(int value) {
      // A value outside the SUBTOTALS array throws ArrayIndexOutOfBoundsException.
      return SUBTOTALS[value];
   }

   protected void loadFrom(PivotDataField field) {
      PivotTable2 table = field.getContainer();
      this.caption = field.getDisplayName(true).toString();
      this.subtotal = subtotalOf(field.getSummaryTypeValue());
      this.function = functionOf(field.getIndexPosition());
      // A base field is kept only for DIFFERENCE, PERCENT_DIFFERENCE, PERCENT and RUNNING_TOTAL.
      if(this.function != SummaryFunction.DIFFERENCE && this.function != SummaryFunction.PERCENT_DIFFERENCE && this.function != SummaryFunction.PERCENT && this.function != SummaryFunction.RUNNING_TOTAL) {
         this.sourceItem = null;
      } else {
         this.sourceItem = table.getField(field.getParentField().getLegacyNewIndex());
      }

      // Group and flags are read only for DIFFERENCE, PERCENT_DIFFERENCE and PERCENT; for other
      // functions hidden and dataOnly keep their previous values.
      if(this.function != SummaryFunction.DIFFERENCE && this.function != SummaryFunction.PERCENT_DIFFERENCE && this.function != SummaryFunction.PERCENT) {
         this.group = null;
      } else {
         this.dataOnly = false;
         this.hidden = false;
         this.group = null;
         if(field.getGroupIndex() == -2) {
            this.dataOnly = true;
         } else if(field.getGroupIndex() == -1) {
            this.hidden = true;
         } else {
            this.group = field.getParentItem();
         }
      }

      int fieldCount = table.getFieldCount();
      // The node list is rebuilt from the table's fields on every load.
      this.nodes.clear();

      for(int i = 0; i < fieldCount; ++i) {
         ArRecord tableField = table.getField(i);
         this.nodes.addItem((Object)tableField);
      }

      com.selnotia.ss.Workbook workbook = table.getWorkbook();
      // A new format cell owned by this snapshot is made on each load, holding a clone of the
      // field's layout hint taken against the workbook style set.
      this.numberFormat = new com.selnotia.util.FormulaCell(this);
      this.numberFormat.setFormulaRaw((com.selnotia.util.NumberFormatCode)field.getLayoutHint().clone(workbook.getStyleSet()));
   }

   public static final class SummaryFunction extends com.selnotia.util.ShortEnum {
      public static final SummaryFunction NORMAL = new SummaryFunction((short)0);
      public static final SummaryFunction DIFFERENCE = new SummaryFunction((short)1);
      public static final SummaryFunction PERCENT = new SummaryFunction((short)2);
      public static final SummaryFunction PERCENT_DIFFERENCE = new SummaryFunction((short)3);
      public static final SummaryFunction RUNNING_TOTAL = new SummaryFunction((short)4);
      public static final SummaryFunction PERCENT_OF_ROW = new SummaryFunction((short)5);
      public static final SummaryFunction PERCENT_OF_COLUMN = new SummaryFunction((short)6);
      public static final SummaryFunction PERCENT_OF_TOTAL = new SummaryFunction((short)7);
      public static final SummaryFunction INDEX = new SummaryFunction((short)8);

      protected SummaryFunction(short value) {
         super(value);
      }
   }
}
