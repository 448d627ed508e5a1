package com.selnotia.ss.pivot;

import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;

/**
 * Maps source field items onto the owner's grouped items: indexMap[source item index] gives the
 * owner group item index.
 */
public class PivotAxisMap extends AbstractPivotNode {
   private transient int[] indexMap;

   PivotAxisMap(CacheField owner, CacheField source) {
      super(owner, source);
   }

   @Override
   public Mutable copy(CopyInfo copyInfo) {
      return new PivotAxisMap((CacheField)this.getOwner().resolve(copyInfo), (CacheField)this.getSourceNode().resolve(copyInfo));
   }

   @Override
   public void copyFrom(Const source, CopyInfo copyInfo) {
      this.indexMap = com.selnotia.util.DeepCopy.copy(((PivotAxisMap)source).indexMap);
      super.copyFrom(source, copyInfo);
   }

   @Override
   protected SharedItem getItemByIndex(int index) {
      return this.getSourceNode().getIndexedItem(index);
   }

   @Override
   protected SharedItem getItemByOffset(int index) {
      return this.getSourceNode().getItemAt(index);
   }

   @Override
   protected int getMaxIndex() {
      return this.getSourceNode().getItemCount();
   }

   @Override
   protected SharedItem getItemByLevel(int index) {
      return this.getOwner().getIndexedItem(index);
   }

   @Override
   protected SharedItem getItemByKey(int index) {
      return this.getOwner().getItemAt(index);
   }

   @Override
   protected int getMinIndex() {
      return this.getOwner().getItemCount();
   }

   protected void setIndexMap(int[] indexMap) {
      this.indexMap = indexMap;
   }

   protected int[] getIndexMap() {
      return this.indexMap;
   }

   @Override
   protected SharedItem getItemForValue(com.selnotia.util.CellValue value, com.selnotia.util.EngineContext context) {
      return null;
   }

   /**
    * Requires indexMap from rebuild, with at least as many entries as the source has base items.
    */
   @Override
   protected void updateItems() {
      CacheField owner = this.getOwner();
      int level = this.getLevel();
      CacheField field;
      // When level is above 0, the owner is linked to the next cache field both ways.
      if(level > 0) {
         field = owner.getContext().cellAt(level);
         this.setLinkedNode(field);
         this.setNextNode(field);
         field.getNode().setPreviousNode(owner);
      }

      field = this.getSourceNode();
      int count = field.getBaseItemCount();

      int i;
      int mapped;
      // Adds each source item to the group entry it maps to; items that map to plain entries are
      // skipped.
      for(i = 0; i < count; ++i) {
         mapped = this.indexMap[i];
         SharedItem item = owner.getIndexedItem(mapped);
         if(item instanceof PivotGroupEntry) {
            SharedItem member = field.getIndexedItem(i);
            ((PivotGroupEntry)item).addMember(member);
         }
      }

      // Record items are appended without clearing first, unlike in rebuild.
      count = owner.getContext().getRecordCount();

      // Map each record to the grouped item that now holds its source item.
      for(i = 0; i < count; ++i) {
         mapped = field.getItemAt(i).getLegacyNewIndex();
         mapped = this.indexMap[mapped];
         owner.addRecordItem(owner.getIndexedItem(mapped));
      }

   }

   @Override
   protected void prepare(boolean full) {
      CacheField owner = this.getOwner();
      CacheField source = this.getSourceNode();
      int count = this.getMaxIndex();

      for(int i = 0; i < count; ++i) {
         SharedItem item = source.getIndexedItem(i);
         if(item.isNew()) {
            owner.addItem(item);
         }
      }

   }

   /**
    * Example: owner items [G{a,b}, c] with source a=0, b=1, c=2 give indexMap [0,0,1].
    */
   @Override
   protected void rebuild(boolean full) {
      this.indexMap = new int[this.getSourceNode().getBaseItemCount()];
      CacheField owner = this.getOwner();
      CacheField source = this.getSourceNode();
      int count = owner.getItemCount();

      for(short index = 0; index < count; ++index) {
         SharedItem item = owner.getGroupItem(index);
         if(item instanceof PivotGroupEntry) {
            PivotGroupEntry entry = (PivotGroupEntry)item;
            int memberCount = entry.getMemberCount();

            for(int m = 0; m < memberCount; ++m) {
               SharedItem member = entry.getMember(m);
               this.indexMap[source.findItem(member).getLegacyNewIndex()] = index;
            }
         } else {
            this.indexMap[source.findItem(item).getLegacyNewIndex()] = index;
         }
      }

      // Records are cleared first so each record is mapped exactly once.
      owner.clearRecordItems();
      int recordCount = owner.getContext().getRecordCount();

      for(int i = 0; i < recordCount; ++i) {
         int mapped = source.getItemAt(i).getLegacyNewIndex();
         mapped = this.indexMap[mapped];
         owner.addRecordItem(owner.getIndexedItem(mapped));
      }

   }

   @Override
   protected void clearItems() {
      CacheField owner = this.getOwner();
      CacheField previous = this.getPreviousNode();
      AbstractPivotNode previousNode = previous.getNode();
      CacheField next = this.getNextNode();
      previousNode.setNextNode(next);
      previousNode.setLinkedNode(next);
      if(next != null) {
         next.getNode().setPreviousNode(previous);
      } else if(previous == this.getSourceNode()) {
         previous.setNode((AbstractPivotNode)null);
      }

      owner.getContext().removeField(owner);
   }
}
