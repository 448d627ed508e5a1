/*
 * Declares the display and lookup settings a pivot cache field exposes: flag setters paired with
 * getters, style, border and font indexes, and two item lookups that return an IndexMapping. The
 * nested adapter lets an implementation supply only the fill index and the item lookups. Because
 * the adapter's setters store nothing, a subclass that leaves them alone reports the same state
 * whatever callers set.
 */
package com.selnotia.ss.pivotcache;

import com.selnotia.ss.CellPos;

public interface FieldOptions
{

   void setSortIndex(int sortIndex);

   int getCount();


   void setHidden(boolean hidden);

   boolean isVisible();

   void setCollapsed(boolean collapsed);

   boolean isCollapsed();

   void setSelected(boolean selected);

   boolean isSelected();
   
   void setLocked(boolean locked);

   boolean isLocked();

   void setWrapped(boolean wrapped);

   boolean isWrapped();
   
   void setFilled(boolean filled);

   boolean isFilled();
   
   void setAutoFit(boolean autoFit);

   boolean isAutoFit();

   void setGroupLevel(int groupLevel);

   int getGroupLevel();

   void setStyleIndex(int styleIndex);

   int getSortIndex();

   void setBorder(CellPos borderSetting);

   void setFontIndex(int fontIndex);

   int getBorderIndex();
   int getFillIndex();

   /**
    * The visibleOnly flag is passed through to the implementation. The adapter does not implement
    * this method and keeps no hidden state, since its isVisible always returns true.
    */
   IndexMapping getItem(int index, boolean visibleOnly);

   IndexMapping getItemAt(int index);

   /**
    * Defaults for FieldOptions: visible, filled, count 1, group level 0, border index 0. Most
    * setters are no-ops, so the matching getters keep their defaults. setStyleIndex, setBorder and
    * setFontIndex throw UnsupportedOperationException. getFillIndex, getItem and getItemAt are
    * left to subclasses.
    */
   abstract class FieldOptionsAdapter implements FieldOptions
   {
      public void setStyleIndex(int styleIndex)
      {
         throw new UnsupportedOperationException();
      }

      public int getSortIndex()
      {
         // Stays -1 because setSortIndex ignores its argument.
         return -1;
      }

      public void setSortIndex(int sortIndex)
      {
         
      }

      /**
       * A fixed 1, whatever items getItem or getItemAt expose in a subclass.
       */
      public int getCount()
      {
         return 1;
      }

      /**
       * Ignores the flag, so isVisible still returns true after setHidden(true).
       */
      public void setHidden(boolean hidden)
      {
      }

      public boolean isVisible()
      {
         return true;
      }

      public void setCollapsed(boolean collapsed)
      {
         
      }
      public boolean isCollapsed()
      {
         return false;
      }

      public void setSelected(boolean selected)
      {
         
      }

      public boolean isSelected()
      {
         return false;
      }
      
      public void setLocked(boolean locked)
      {
         
      }
      
      public boolean isLocked()
      {
         return false;
      }

      public void setWrapped(boolean wrapped)
      {
         
      }

      public boolean isWrapped()
      {
         return false;
      }
      
      public void setFilled(boolean filled)
      {
         
      }

      /**
       * Reports true even after setFilled(false), since that setter does nothing.
       */
      public boolean isFilled()
      {
         return true;
      }

      public void setBorder(CellPos pos)
      {
         throw new UnsupportedOperationException();
      }

      public void setAutoFit(boolean autoFit)
      {
         
      }

      public boolean isAutoFit()
      {
         return false;
      }

      public void setGroupLevel(int groupLevel)
      {
         
      }

      /**
       * Stays 0 because setGroupLevel ignores its argument.
       */
      public int getGroupLevel()
      {
         return 0;
      }

      public void setFontIndex(int fontIndex)
      {
         throw new UnsupportedOperationException();
      }

      /**
       * Zero no matter what is passed to setBorder, which throws instead of storing anything.
       */
      public int getBorderIndex()
      {
         return 0;
      }

      /**
       * Package-private, so only classes in this package can subclass the adapter.
       */
      FieldOptionsAdapter()
      {
      }
      
   }

}
