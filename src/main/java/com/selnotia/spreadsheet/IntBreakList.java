/*
 * Holds a set of int breaks for a PrintInfo owner in an array whose length equals size once values
 * exist. insert keeps the values ascending and skips duplicates, and ceiling relies on that order.
 * Changes made through setValues, insert, remove or clear mark the owner changed; copyFrom does
 * not.
 */
package com.selnotia.spreadsheet;

import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;
import com.selnotia.util.MutableBase;
import java.util.Arrays;

public class IntBreakList extends MutableBase {
   int size;
   int[] values;
   PrintInfo owner;

   // Inserts the value in sorted position unless it is already present.
   public void insert(int value) {
      // Each insert scans for a duplicate and for the position, then copies into a new array one
      // slot longer. For example, inserting 5 into {2,9} gives position 1 and {2,5,9}. It also
      // works on an empty list whose values are null.
      if(!this.contains(value)) {
         int position = 0;

         while(position < this.size && this.values[position] < value) {
            ++position;
         }

         int[] larger = new int[this.size + 1];
         larger[position] = value;
         if(position > 0) {
            System.arraycopy(this.values, 0, larger, 0, position);
         }

         if(this.size > position) {
            System.arraycopy(this.values, position, larger, position + 1, this.size - position);
         }

         this.values = larger;
         ++this.size;
         this.owner.setChanged(true);
      }
   }

   @Override
   public void copy(Const source, CopyInfo copyInfo) {
      this.copyFrom((IntBreakList)source);
   }

   public void copyFrom(IntBreakList other) {
      // Values are cloned so the two lists do not share an array.
      this.values = other.values == null?null:other.values.clone();
      this.size = other.size;
   }

   @Override
   public Mutable newInstance(CopyInfo copyInfo) {
      return new IntBreakList(this.owner);
   }

   @Override
   public void clear() {
      this.values = null;
      this.size = 0;
      this.owner.setChanged(true);
   }

   /**
    * Returns the first value at or above the given one, scanning from the front, or -1 when there
    * is none; for example, ceiling(6) on {2,5,9} is 9.
    */
   public int ceiling(int value) {
      for(int index = 0; index < this.size; ++index) {
         if(this.values[index] >= value) {
            return this.values[index];
         }
      }

      return -1;
   }

   public int getSize() {
      return this.size;
   }

   private int indexOf(int value) {
      for(int index = 0; index < this.size; ++index) {
         if(this.values[index] == value) {
            return index;
         }
      }

      return -1;
   }

   public boolean contains(int value) {
      return this.indexOf(value) >= 0;
   }

   public void remove(int value) {
      int index = this.indexOf(value);
      if(index >= 0) {
         if(this.size == 1) {
            this.clear();
         } else {
            // Shifts the tail down one slot and trims. For example, removing 5 from {2,5,9} gives
            // {2,9,9} and then {2,9}. Removing the last value goes through clear, which leaves
            // values null.
            System.arraycopy(this.values, index + 1, this.values, index, this.size - (index + 1));
            --this.size;
            this.values = Arrays.copyOf(this.values, this.size);
         }

         this.owner.setChanged(true);
      }

   }

   IntBreakList(PrintInfo owner) {
      this.owner = owner;
   }

   public void setValues(int[] source) {
      // Copies source, so later changes to the caller's array do not reach the list; the order is
      // taken as given.
      this.values = new int[source.length];
      System.arraycopy(source, 0, this.values, 0, source.length);
      this.size = this.values.length;
      this.owner.setChanged(true);
   }

   /**
    * Returns the internal array itself, or null before any values are set and after clear.
    */
   public int[] getValues() {
      return this.values;
   }
}
