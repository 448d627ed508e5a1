/*
 * Maps the items of a source field onto the items of an owner field that groups them, and
 * translates each record's item through that map. rebuild fills indexMap by looking up every owner
 * item, or each member of a MultiValue owner item, in the source, then pushes one owner item per
 * record. updateItems links the owner into the node chain when the level is above 0, adds source
 * members to MultiValue owner items and pushes the records again. prepare clones new source items
 * into the owner, and clearItems unlinks this node and removes the owner from the context.
 * indexMap is transient and is only built by rebuild, so rebuild must run before updateItems.
 */
package com.selnotia.ss.pivot;

import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;

public class PivotAxisMap extends AbstractPivotNode {
   /**
    * Entry i is the owner item index for the source item whose legacy index is i; its length is
    * the source item count.
    */
   private transient int[] indexMap;

   PivotAxisMap(FieldValue owner, FieldValue source) {
      super(owner, source);
   }

   @Override
   public Mutable copy(CopyInfo copyInfo) {
      return new PivotAxisMap((FieldValue)this.getOwner().resolve(copyInfo), (FieldValue)this.getSourceNode().resolve(copyInfo));
   }

   @Override
   public void copyFrom(Const source, CopyInfo copyInfo) {
      this.indexMap = com.selnotia.util.DeepCopy.copy(((PivotAxisMap)source).indexMap);
      super.copyFrom(source, copyInfo);
   }

   @Override
   protected CellValue getItemByIndex(int index) {
      return this.getSourceNode().getIndexedItem(index);
   }

   @Override
   protected CellValue getItemByOffset(int index) {
      return this.getSourceNode().getItemAt(index);
   }

   @Override
   protected int getMaxIndex() {
      return this.getSourceNode().getItemCount();
   }

   @Override
   protected CellValue getItemByLevel(int index) {
      return this.getOwner().getIndexedItem(index);
   }

   @Override
   protected CellValue getItemByKey(int index) {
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
   protected CellValue getItemForValue(com.selnotia.util.CellValue value, com.selnotia.util.EngineContext context) {
      return null;
   }

   @Override
   protected void updateItems() {
      FieldValue owner = this.getOwner();
      int level = this.getLevel();
      FieldValue field;
      // Only above level 0 is the owner linked to the context cell for that level, as both linked
      // and next node, with that cell's group pointing back to the owner.
      if(level > 0) {
         field = owner.getContext().cellAt(level);
         this.setLinkedNode(field);
         this.setNextNode(field);
         field.getGroup().setPrev(owner);
      }

      field = this.getSourceNode();
      int count = field.getItemCount();

      int i;
      int mapped;
      for(i = 0; i < count; ++i) {
         // For example, indexMap {0, 0, 1} puts source items 0 and 1 into owner item 0 and source
         // item 2 into owner item 1.
         mapped = this.indexMap[i];
         CellValue item = owner.getIndexedItem(mapped);
         if(item instanceof MultiValue) {
            CellValue member = field.getIndexedItem(i);
            ((MultiValue)item).addItem(member);
         }
      }

      // From here count is the record count, not the source item count.
      count = owner.getContext().getRecordCount();

      // Map each record to the grouped item that now holds its source item.
      for(i = 0; i < count; ++i) {
         mapped = field.getItemAt(i).getLegacyNewIndex();
         mapped = this.indexMap[mapped];
         owner.pushItem(owner.getIndexedItem(mapped));
      }

   }

   @Override
   protected void prepare(boolean full) {
      FieldValue owner = this.getOwner();
      FieldValue source = this.getSourceNode();
      int count = this.getMaxIndex();

      for(int i = 0; i < count; ++i) {
         CellValue item = source.getIndexedItem(i);
         if(item.isNew()) {
            owner.cloneItem(item);
         }
      }

   }

   @Override
   protected void rebuild(boolean full) {
      // Sized to the source item count; a source item matched by no owner item keeps 0 and so maps
      // to owner item 0.
      this.indexMap = new int[this.getSourceNode().getItemCount()];
      FieldValue owner = this.getOwner();
      FieldValue source = this.getSourceNode();
      int count = owner.getItemCount();

      for(int index = 0; index < count; ++index) {
         CellValue item = owner.getIndexedItem(index);
         if(item instanceof MultiValue) {
            MultiValue entry = (MultiValue)item;
            int memberCount = entry.getItemCount();

            for(int m = 0; m < memberCount; ++m) {
               CellValue member = entry.getItem(m);
               // Every member of a grouping owner item maps to that item's index, so several
               // source items can share one owner item.
               this.indexMap[source.findMatching(member).getLegacyNewIndex()] = index;
            }
         } else {
            this.indexMap[source.findMatching(item).getLegacyNewIndex()] = index;
         }
      }

      // Pending state is reset before records are pushed, so the owner receives exactly one pushed
      // item per record.
      owner.resetPending();
      int recordCount = owner.getContext().getRecordCount();

      for(int i = 0; i < recordCount; ++i) {
         int mapped = source.getItemAt(i).getLegacyNewIndex();
         mapped = this.indexMap[mapped];
         owner.pushItem(owner.getIndexedItem(mapped));
      }

   }

   @Override
   protected void clearItems() {
      FieldValue owner = this.getOwner();
      FieldValue previous = this.getPreviousNode();
      SeriesBase previousNode = previous.getGroup();
      FieldValue next = this.getNextNode();
      // The previous node's group is pointed past this node to the next one, removing this node
      // from the chain.
      previousNode.setNext(next);
      previousNode.setOverlay(next);
      if(next != null) {
         next.getGroup().setPrev(previous);
      } else if(previous == this.getSourceNode()) {
         previous.setGroup((SeriesBase)null);
      }

      owner.getContext().removeValue(owner);
   }
}
