/*
 * Handles a press in a sheet view's outline area. After the permission and editing checks, it
 * hit-tests the pointer to find the row or column under it and turns the pointer position into an
 * outline level. Outside any column, it shows that level for all columns; on a column whose level
 * matches and whose button state is not 0, it toggles that column's group. The row band mirrors
 * this. After a toggle with button state 2, each visible scrollable pane is moved to the returned
 * target and then to the clicked column or row.
 */
package com.selnotia.spreadsheet;

import com.selnotia.ui.MouseTracker;

class OutlineDragHandler extends MouseTracker {
   CellRef selection = new CellRef();

   @Override
   public boolean handleDrag() {
      SheetContext view = this.getView();
      DrawingObject owner = view.getDrawingObject();
      BookHolder book = view.getBookHolder();

      try {
         // Without the permission the error is reported and the event still counts as handled;
         // while editing, the press is ignored.
         if(!book.isAllowed(1073741824)) {
            view.reportError(new com.selnotia.util.SheetException(com.selnotia.util.SheetException.NOT_ALLOWED));
            return true;
         } else if(owner.isEditing()) {
            return true;
         }

         view.requestFocus();
         view.getSelection();
         int x = this.x();
         int y = this.y();
         int paneIndex = view.paneAt(x, y);
         PaneLayout pane = view.getPane(paneIndex, 127);
         // Reset first so a miss leaves -1 on both axes, which selects the show-level branch
         // below.
         this.selection.set(-1, -1);
         pane.hitTest(x, y, this.selection, false, false);
         int level;
         int target;
         // A pointer at or past columnAxis.outlineEnd and above rowAxis.outlineEnd hits the column
         // outline, and the level comes from y; for example, y 30 with outlineStart 0 gives (30 -
         // 0 - 2) / 13 = 2.
         if(x >= pane.columnAxis.outlineEnd && y < pane.rowAxis.outlineEnd) {
            // outline level buttons are 13 pixels apart
            level = (y - pane.rowAxis.outlineStart - 2) / 13;
            if(this.selection.col >= 0) {
               short state = book.colOutline.getButtonState(this.selection.col);
               // A click on a level other than the column's own, or on button state 0, does
               // nothing.
               if(level != book.getColOutlineLevel(this.selection.col) || state == 0) {
                  return true;
               }

               target = book.colOutline.toggle(this.selection.col, state == 1);
               book.updateLayout(false, true);
               if(state == 2) {
                  // Each of the four panes is scrolled to the target first and then, if it can
                  // still scroll, to the clicked column; every scroll is preceded by activatePane
                  // for that pane.
                  for(int index = 0; index < 4; ++index) {
                     if(view.isPaneVisible(index) && view.canScrollPane(index, null, 127)) {
                        PaneLayout other = view.getPane(index, 127);
                        view.activatePane(index);
                        other.columnAxis.scrollTo(target);
                        if(view.canScrollPane(index, null, 127)) {
                           view.activatePane(index);
                           other.columnAxis.scrollTo(this.selection.col);
                        }
                     }
                  }
               }
            } else {
               book.colOutline.showLevel(level);
               book.updateLayout(false, true);
            }
         } else if(y >= pane.rowAxis.outlineEnd && x < pane.columnAxis.outlineEnd) {
            level = (x - pane.columnAxis.outlineStart - 2) / 13;
            if(this.selection.row >= 0) {
               short state = book.rowOutline.getButtonState(this.selection.row);
               if(level != book.getRowOutlineLevel(this.selection.row) || state == 0) {
                  return true;
               }

               target = book.rowOutline.toggle(this.selection.row, state == 1);
               book.updateLayout(false, true);
               if(state == 2) {
                  for(int index = 0; index < 4; ++index) {
                     if(view.isPaneVisible(index) && view.canScrollPane(index, null, 127)) {
                        PaneLayout other = view.getPane(index, 127);
                        view.activatePane(index);
                        other.rowAxis.scrollTo(target);
                        if(view.canScrollPane(index, null, 127)) {
                           view.activatePane(index);
                           other.rowAxis.scrollTo(this.selection.row);
                        }
                     }
                  }
               }
            } else {
               book.rowOutline.showLevel(level);
               book.updateLayout(false, true);
            }
         }
      } catch (Throwable e) {
         e.printStackTrace();
         return false;
      }

      return true;
   }

   @Override
   public boolean isOutsideHeader() {
      SheetContext view = this.getView();
      int paneIndex = view.paneAt(this.x(), this.y());
      // True when the pointer is over a pane and lies left of its columnAxis.outlineEnd or above
      // its rowAxis.outlineEnd.
      return paneIndex >= 0 && (this.x() < view.getPane(paneIndex, 127).columnAxis.outlineEnd || this.y() < view.getPane(paneIndex, 127).rowAxis.outlineEnd);
   }

   OutlineDragHandler(DrawingObject owner) {
      super(owner, (short)0, false);
   }
}
