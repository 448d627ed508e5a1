/*
 * Serves strings from a fixed class-wide table by index and hands out instances per size, in the
 * same steps as the other string pool but built through secondaryFactory. Lookup goes first to the
 * owner, matched by this class's size hint and the requested size, then to a shared ObjectPool
 * taken under its lock. Only when both miss is a new instance created, given its size in col, and
 * added to the shared pool. Every instance not found in the owner is registered with it, so the
 * owner answers the next request itself. A size of 0 means the default size.
 */
package com.selnotia.util;

public class StringTablePool extends AbstractPoolBase implements AbstractPoolBase.PoolIndexedStrings
{
  private static final String[] strings =
  {
    "", "",
    "", "",
    "", "",
    "", "",
    "",
    "",
    "", "", "",
    "", "",
    "", "", "",
    "", "",
    "", "",
    "", "",
    "",
    "", "",
    "", "",
    "", "",
    "", "",
    "", "",
    "", "",
    "", "",
    "", "",
    "",
    "", "",
    "", "",
    "", "",
    "", "", "",
    "", "",
    "", "",
    "",
    "", "",
    "", "",
    "",
    "",
    "", "",
    "", "",
    "", "",
    "", "",
    "",
    "", "",
    "",
    "",
    "",
    "",
    "",
    "",
    "", "",
    "", "", "",
    "", "",
    "",
    "",
    "", "",
    "", "",
    "", "",
    "",
    "", "",
    "",
    "",
    "",
    "",
    "",
    "",
    "", "",
    "",
    "", "",
    "", "",
    "", "",
    "",
    "",
    "",
    "",
    "",
    "",
    "", "", "",
    "", "", "", "",
    "", "",
    "",
    "", "", "",
    "", "", "",
    "", "", "", "",
    "", "", "",
    "", "", "",
    "", "",
    "", "", "",
    "", "", "",
    "", "", "",
    "", "", "", "",
    "", "", "", "",
    "", "", "",
    "", "", "",
    "", "", "",
    "", "", "", "",
    "", "", "",
    "", "", "",
    "", "", "", "",
    "", "", "",
    "", "", "",
    "", "", "",
    "", "", "",
    "", "", "",
    "", "", "",
    "", "", "",
    "", "", "",
    "", "", "",
    "", "", "",
    "", "", "",
    "", "", "", "",
    "", ""
  };
  /**
   * Evaluated once when the class loads; it keys this class's entries in the owner and is passed
   * to every constructor call.
   */
  private static int sizeHint = nextSizeHint();
  private static ObjectPool pool = new ObjectPool(4);

  @Override
  public String stringAt(int index)
  {
    // indexOf maps the caller's index into the table, and a negative result yields null rather
    // than an exception.
    index = indexOf(index, 1 << 30);
    return index >= 0 ? strings[index] : null;
  }

  public StringTablePool()
  {
    super(sizeHint);
  }
  
  public static StringTablePool obtain(PoolOwner poolOwner, int size)
  {
    if (size == 0) size = DefaultBuilder.defaultSize();
    StringTablePool pool = null;
    // Without an owner the lookup goes straight to the shared pool and nothing is registered
    // afterwards.
    CellRef entry = poolOwner != null ? poolOwner.find(StringTablePool.sizeHint, 0, size) : null;
    if (entry == null)
    {
      // The lock covers both take and put, so two threads missing at once cannot both take the
      // same entry.
      synchronized(StringTablePool.pool)
      {
        entry = StringTablePool.pool.take(0, size);
        if (entry == null)
        {
          try
          {
            pool = (StringTablePool) secondaryFactory.create(StringTablePool.class, size);
          }
          catch (Throwable e)
          {
            // Any Throwable from the factory, errors included, falls back to the plain
            // constructor.
            pool = new StringTablePool();
          }
          // col records the requested size, which later take calls match against.
          pool.col = size;
          StringTablePool.pool.put(pool);
        }
        else pool = (StringTablePool) entry;
      }
      // Registration happens outside the lock and covers instances taken from the shared pool as
      // well as new ones.
      if (poolOwner != null) poolOwner.register(pool);
    }
    else pool = (StringTablePool) entry;
    return pool;
  }
}
