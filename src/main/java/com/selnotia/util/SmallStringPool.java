/*
 * Serves strings from a fixed class-wide table by index and hands out pool instances per size.
 * obtain first asks the owner for an instance matching this class's size hint and the requested
 * size, then takes one from a shared class-wide ObjectPool under its lock. Otherwise it builds one
 * through primaryFactory, falling back to the plain constructor on any failure, stores the size in
 * col, and puts it in the shared pool. Only instances found outside the owner are registered with
 * it.
 */
package com.selnotia.util;

public class SmallStringPool extends AbstractPoolBase implements AbstractPoolBase.PoolIndexed
{
  private static final String[] strings =
  {
    "", "",
    "", "", "", "",
    "", "", "", "", "",
    "", "", "", "", "",
    "", "", "", "", "",
    "", "", "", "", "",
    "", "", "", "", "",
    "", "", "", "", "",
    "", "", "", "",
    "", "", "", "",
    "", "", "", "",
    "", "", "", "",
    "", "", ""
  };
  /**
   * Computed once per class; used both as the constructor argument and as the key for lookups in
   * the owner.
   */
  private static int sizeHint = nextSizeHint();
  private static ObjectPool pool = new ObjectPool(4);

  @Override
  public String stringAt(int index)
  {
    // A negative result from indexOf means no entry, and null is returned.
    index = indexOf(index, 1 << 30);
    return index >= 0 ? strings[index] : null;
  }

  public SmallStringPool()
  {
    super(sizeHint);
  }
  
  public static SmallStringPool obtain(PoolOwner poolOwner)
  {
    // A null owner passes size 0, which falls through to the default size.
    return obtain(poolOwner, poolOwner != null ? poolOwner.getSizeHint() : 0);
  }
  
  public static SmallStringPool obtain(PoolOwner poolOwner, int size)
  {
    if (size == 0) size = DefaultBuilder.defaultSize();
    SmallStringPool pool = null;
    CellRef entry = poolOwner != null ? poolOwner.find(SmallStringPool.sizeHint, 0, size) : null;
    if (entry == null)
    {
      synchronized(SmallStringPool.pool)
      {
        entry = SmallStringPool.pool.take(0, size);
        if (entry == null)
        {
          try
          {
            pool = (SmallStringPool) primaryFactory.create(SmallStringPool.class, size);
          }
          catch (Throwable e)
          {
            // Any Throwable from the factory, errors included, falls back to the plain
            // constructor.
            pool = new SmallStringPool();
          }
          pool.col = size;
          SmallStringPool.pool.put(pool);
        }
        else pool = (SmallStringPool) entry;
      }
      if (poolOwner != null) poolOwner.register(pool);
    }
    else pool = (SmallStringPool) entry;
    return pool;
  }
}
