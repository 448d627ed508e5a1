/*
 * Stores shorts in an array that starts with 16 slots and doubles as size grows.
 */
package com.selnotia.spreadsheet;

import com.selnotia.util.BaseObject;

public class GrowableShortBuffer extends BaseObject {
   public String name;
   public short[] data;
   public int size;
   public int firstIndex;
   public int lastIndex;
   public String label;

   // Advances size, doubling the array once it is full.
   public void grow() {
      // For example, with 16 slots, the call that makes size 16 switches to a 32-slot array and
      // keeps the first 16 entries.
      if(++this.size >= this.data.length) {
         short[] larger = new short[this.data.length << 1];
         System.arraycopy(this.data, 0, larger, 0, this.size);
         this.data = larger;
      }

   }

   GrowableShortBuffer() {
      this.label = "";
      this.name = "";
      this.data = new short[16];
      this.size = 0;
   }
}
