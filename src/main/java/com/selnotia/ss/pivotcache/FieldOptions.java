package com.selnotia.ss.pivotcache;

import com.selnotia.ss.CellPos;

public interface FieldOptions
{

   void setSortIndex(int arg0);

   int getCount();


   void setHidden(boolean arg0);

   boolean isVisible();

   void setCollapsed(boolean arg0);

   boolean isCollapsed();

   void setSelected(boolean arg0);

   boolean isSelected();
   
   void setLocked(boolean arg0);

   boolean isLocked();

   void setWrapped(boolean arg0);

   boolean isWrapped();
   
   void setFilled(boolean arg0);

   boolean isFilled();
   
   void setAutoFit(boolean arg0);

   boolean isAutoFit();

   void setGroupLevel(int arg0);

   int getGroupLevel();

   void setStyleIndex(int arg0);

   int getSortIndex();

   void setBorder(CellPos borderSetting);

   void setFontIndex(int arg0);

   int getBorderIndex();
   int getFillIndex();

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
      public void setStyleIndex(int arg0)
      {
         throw new UnsupportedOperationException();
      }

      public int getSortIndex()
      {
         // Stays -1 because setSortIndex ignores its argument.
         return -1;
      }

      public void setSortIndex(int arg0)
      {
         
      }

      public int getCount()
      {
         return 1;
      }

      public void setHidden(boolean arg0)
      {
      }

      public boolean isVisible()
      {
         return true;
      }

      public void setCollapsed(boolean arg0)
      {
         
      }
      public boolean isCollapsed()
      {
         return false;
      }

      public void setSelected(boolean arg0)
      {
         
      }

      public boolean isSelected()
      {
         return false;
      }
      
      public void setLocked(boolean arg0)
      {
         
      }
      
      public boolean isLocked()
      {
         return false;
      }

      public void setWrapped(boolean arg0)
      {
         
      }

      public boolean isWrapped()
      {
         return false;
      }
      
      public void setFilled(boolean arg0)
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

      public void setAutoFit(boolean arg0)
      {
         
      }

      public boolean isAutoFit()
      {
         return false;
      }

      public void setGroupLevel(int arg0)
      {
         
      }

      public int getGroupLevel()
      {
         return 0;
      }

      public void setFontIndex(int arg0)
      {
         throw new UnsupportedOperationException();
      }

      public int getBorderIndex()
      {
         return 0;
      }

      FieldOptionsAdapter()
      {
      }
      
   }

}
