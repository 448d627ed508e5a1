/*
 * Holds defined names as a typed indexed array, sorts them and carries them across when a sheet is
 * copied. copyNames walks the list backwards and drops each name scoped to the old sheet that the
 * new sheet's workbook cannot resolve. A name that survives gets a clone of the resolved name's
 * drawing. Clones of the new workbook's names scoped to the new sheet are then appended.
 */
package com.selnotia.spreadsheet;

import com.selnotia.util.CopyInfo;
import com.selnotia.util.IndexArray;
import com.selnotia.util.Mutable;
import com.selnotia.util.ObjectArray;
import com.selnotia.util.SharedIndexed;

import java.util.Arrays;
import java.util.Comparator;

public class DefinedNames extends IndexArray {

  public static class DefinedNamesStrategy extends SharedIndexed.SharedIndexedStrategy {
    @Override
    protected boolean usesDirectCopy() {
      return false;
    }
    @Override
    public ObjectArray.ArrayStrategy asShared() {
      return new DefinedNamesStrategy();
    }
  }
  private static DefinedNamesStrategy s_arrayStrategy = new DefinedNamesStrategy();

  public DefinedNames(int initialSize) {
    super(DefinedName.class, initialSize, s_arrayStrategy);
  }

  public DefinedNames() {
    super(DefinedName.class, s_arrayStrategy);
  }

  /**
   * Sorts the names by order; empty slots go last.
   */
  public void sort(Comparator<? super DefinedName> order) {
    // Only the first size() slots are sorted, and nullsLast keeps null slots after every name
    // whatever the comparator does.
    Arrays.sort(getElements(), 0, size(), Comparator.nullsLast((Comparator<Object>) (Comparator<?>) order));
  }

  DefinedName getDefinedName(int index) {
    return (DefinedName)getOrNull(index);
  }

  @Override
  protected Mutable createCopy(CopyInfo cp) {
    final DefinedNames result = new DefinedNames();
    return result;
  }

  void copyNames(SheetImpl newSheet, SheetImpl oldSheet, CopyContext context) {
    if(context == null)
      context = new CopyContext(oldSheet, newSheet);
    final int sz = size();
    // The walk runs from the end, so removeRange(i, 1) shifts only slots that have already been
    // visited.
    for (int i = sz; i-- > 0;) {
      DefinedName name = getDefinedName(i);
      name.stale = false;
      if(name.sheet == oldSheet){
        DefinedName refedName = newSheet.workbook.findRefExact(name.getName(), newSheet);
        if(refedName == null) {
          // A name that cannot be resolved is marked stale, taken out of this list and
          // unregistered from the old workbook's calculation engine.
          name.stale = true;
          removeRange(i, 1);
          oldSheet.workbook.calcEngine().removeName(name);
          continue;
        }
        DrawObject graphics = refedName.getDrawObject();
        name.setDrawObject(graphics == null ? null : graphics.cloneFor(context));
      }
    }
    for (int i = newSheet.workbook.definedNames.size(); i-- > 0;) {
      DefinedName m = newSheet.workbook.definedNames.getDefinedName(i);
      if (m.sheet == newSheet)
        append((Object) m.clone(context));
    }
  }

}
