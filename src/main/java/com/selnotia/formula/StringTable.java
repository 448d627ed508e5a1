/*
 * Pooled string table: stringAt turns a number into a position in a fixed static array through the
 * base class's indexOf. obtain looks up a table for a flag set, trying the format environment
 * first and then a static pool shared across threads. On a miss it creates a table, tags it with
 * its flags, pools it and registers it with the environment.
 */
package com.selnotia.formula;

import com.selnotia.util.ObjectPool;
import com.selnotia.util.FlagUtil;
import com.selnotia.util.FormatEnv;
import com.selnotia.util.AbstractPoolBase;
import com.selnotia.util.CellRef;

public class StringTable extends AbstractPoolBase
  implements AbstractPoolBase.PoolIndexedStrings {

  private static final String[] strings = new String[] {"", "", "",
      "", "", "", "",
      "", "", "", "",
      "", "", "", "",
      "", "", "", "",
      "", "", "", "",
      "", "", "", "",
      "", "", "", "",
      "", "", "", "",
      "", "", "", "",
      "", "", "", "",
      "", "", "", "",
      "", "", "", "",
      "", "", "", "",
      "", "", "", "",
      "", "", "", "",
      "", "", "", "",
      "", "", "", "",
      "", "", "", "",
      "", "", "", "",
      "", "", "", "",
      "", "", "", "",
      "", "", "", "",
      "", "", "", "",
      "", "", "", "",
      "", "", "", "", "",
      "", "", "", "",
      "", "", "", "",
      "", "", "", "",
      "", "", "", "",
      "", "", "", "",
      "", "", "", "",
      "", "", "", "",
      "", "", "", "",
      "", "", "", "",
      "", "", "", "", "",
      "", "", "", "",
      "", "", "", "", "",
      "", "", "", "",
      "", "", "", "",
      "", "", "", "",
      "", "", "", "",
      "", "", "", "",
      "", "", "", "",
      "", "", "", "",
      "", "", "", "",
      "", "", "", "",
      "", "", "", "",
      "", "", "", "",
      "", "", "", "",
      "", "", "", "", "",
      "", "", "", "",
      "", "", "", "",
      "", "", "", "",
      "", "", "", "",
      "", "", "", "", "",
      "", "", "", "",
      "", "", "", "",
      "", "", "", "",
      "", "", "", "",
      "", "", "", "",
      "", "", "", "",
      "", "", "", "",
      "", "", "", "",
      "", "", "", "",
      "", "", "", "",
      "", "", "", "",
      "", "", "", "",
      "", "", "", "",
      "", "", "", "",
      "", "", "", "",
      "", "", "", "",
      "", "", "", "",
      "", "", "", "",
      "", "", "", "",
      "", "", "", "",
      "", "", "", "",
      "", "", "", "",
      "", "", "", "",
      "", "", "", "",
      "", "", "", "",
      "", "", "", "",
      "", "", "", "",
      "", "", "", "",
      "", "", "", "",
      "", "", "", "",
      "", "", "", "",
      "", "", "", "",
      "", "", "", ""};
  
  @Override
  public String stringAt(int n) {
    // A negative index means no entry, and null is returned instead of indexing the array.
    int index = indexOf(n, 1073741824);
    return index >=0 ? strings[index] : null;
  }
  
  /**
   * Computed once when the class loads; it serves both as the constructor size and as the key for
   * the environment lookup.
   */
  private static int initialSize = nextSizeHint();
  /**
   * Shared by every caller and guarded by synchronizing on the pool itself.
   */
  private static ObjectPool pool = new ObjectPool(4);
  
  public StringTable() {
    super(initialSize);
  }

  public static StringTable obtain(FormatEnv env) {
    // A null environment passes flags 0, which the next overload replaces with the current flags.
    int t = env != null ? env.getDefaultFlags() :0;
    return obtain(env, t);
  }

  public static StringTable obtain(FormatEnv env, int t) {
    if (t == 0)
      t = FlagUtil.currentFlags();
    // A hit in the environment bypasses the pool, table creation and registration.
    CellRef e = env != null ? env.findEntry(initialSize, 0, t) : null;
    StringTable table;
    if (e == null) {
      // Holding the lock across find and put means two threads asking for the same flags create at
      // most one table.
      synchronized (pool) {
        e = pool.find(0, t);
        if (e == null) {
          try {
            // Any Throwable from the factory, errors included, falls back to the plain
            // constructor.
            table = (StringTable) secondaryFactory.create(
                StringTable.class, t);
          }
          catch (Throwable _ex) {
            table = new StringTable();
          }
          // The table is tagged with its flags before it enters the pool.
          table.col = t;
          pool.put(table);
        }
        else
          table = (StringTable) e;
      }
      // Registration runs outside the lock, for both pooled and newly created tables, whenever an
      // environment was given.
      if (env != null)
        env.register(table);
    }
    else
      table = (StringTable) e;

    return table;
  }
}
