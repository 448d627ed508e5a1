/*
 * Declares how an index mapping exposes its counts, offset and base, and translates an index.
 */
package com.selnotia.ss.pivotcache;

public interface IndexMapping
{

   int getCount();

   boolean isEmpty();

   int mapIndex(int index);

   void setOffset(int offset);

   void setBase(int base);

   int getVisibleCount();

   int getLastIndex();
}
