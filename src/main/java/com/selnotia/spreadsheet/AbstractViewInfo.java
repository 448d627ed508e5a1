/*
 * Base for per-sheet view state held in shared object arrays; the nested strategy tells such an
 * array how to size and move its entries. When entries move, each slot keeps the old state only if
 * it belongs to the same sheet id and is otherwise reset, and copying entries is refused.
 */
package com.selnotia.spreadsheet;

import com.selnotia.util.ContextBase;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.ObjectArray;
import com.selnotia.util.Shared;

/**
 * Abstract base class for view information.
 */
public abstract class AbstractViewInfo extends ContextBase {
  public static class ViewInfoStrategy extends Shared.SharedStrategy {

    @Override
    public int capacityFor(int pos, int initPos, CopyInfo cp) {
      // Asks for exactly pos slots, with no spare room.
      return pos;
    }

    @Override
    public void allocateElements(Object OldRefs[], Object NewRefs[], int firstIndex, ObjectArray owner, int newFirstIndex, CopyInfo cp) {
    }

    @Override
    public void moveElements(Object OldRefs[], Object NewRefs[], int firstIndex, ObjectArray owner, int newFirstIndex, CopyInfo cp) {
      AbstractViewInfo oldEntries[] = (AbstractViewInfo[])OldRefs;
      AbstractViewInfo newEntries[] = (AbstractViewInfo[])NewRefs;
      for (int i = 0; i < firstIndex; i++) {
        AbstractViewInfo oldEntry = oldEntries[i];
        AbstractViewInfo newEntry = newEntries[i];
        if (newEntry != null) {
          // Example: old and new entries with sheet id 3 copy state; ids 3 and 4 reset instead.
          if (oldEntry != null && oldEntry.getSheetId() == newEntry.getSheetId()) {
            newEntry.copy(oldEntry, cp);
          } else {
            newEntry.reset();
          }
        }
      }
      // Slots from firstIndex up to newFirstIndex have no old entry to copy, so each one present
      // is reset.
      for (int i = firstIndex; i < newFirstIndex; i++) {
        AbstractViewInfo newEntry = newEntries[i];
        if (newEntry != null)
          newEntry.reset();
      }
    }

    @Override
    public void copyElements(Object OldRefs[], Object NewRefs[], int firstIndex, ObjectArray owner, int newFirstIndex, CopyInfo cp) {
      throw new UnsupportedOperationException();
    }
  }

  public static final ViewInfoStrategy s_arrayStrategy = new ViewInfoStrategy();

  
  AbstractViewInfo() {
  }

  AbstractViewInfo(AbstractViewInfo oldEntry, CopyInfo cp) {
    super(oldEntry, cp);
  }

  abstract void reset();

  /**
   * moveElements compares this to decide between copying and resetting.
   */
  abstract int getSheetId();
}
