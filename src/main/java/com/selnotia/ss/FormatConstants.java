/*
 * Declares two families of keys and the lookups that map them to colours and styles. ShortKey
 * wraps a short constant. UniqueKey is built from a short but computes its index from a counter
 * shared by all its instances.
 */
package com.selnotia.ss;

import com.selnotia.format.RGBColor;
import com.selnotia.util.FlagHolder;
import com.selnotia.pool.ShortConstant;

public abstract interface FormatConstants extends FlagHolder
{
  public static final UniqueKey KEY_0 = new UniqueKey((short)0);
  public static final UniqueKey KEY_1 = new UniqueKey((short)1);
  /**
   * Built from the same short as KEY_1 but a separate object.
   */
  public static final UniqueKey KEY_1_ALT = new UniqueKey((short)1);
  public static final UniqueKey KEY_2 = new UniqueKey((short)2);
  public static final UniqueKey KEY_3 = new UniqueKey((short)3);
  public static final UniqueKey KEY_4 = new UniqueKey((short)4);
  public static final UniqueKey KEY_5 = new UniqueKey((short)5);
  public static final UniqueKey KEY_6 = new UniqueKey((short)6);

  public static final ShortKey FLAG_0 = new ShortKey((short)0);
  public static final ShortKey FLAG_1 = new ShortKey((short)1);
  public static final ShortKey FLAG_2 = new ShortKey((short)2);
  public static final ShortKey FLAG_3 = new ShortKey((short)3);
  public static final ShortKey FLAG_4 = new ShortKey((short)4);
  public static final ShortKey FLAG_5 = new ShortKey((short)5);
  public static final ShortKey FLAG_6 = new ShortKey((short)6);
  public static final ShortKey FLAG_7 = new ShortKey((short)7);
  public static final ShortKey FLAG_8 = new ShortKey((short)8);
  public static final ShortKey FLAG_9 = new ShortKey((short)9);
  public static final ShortKey FLAG_10 = new ShortKey((short)10);
  public static final ShortKey FLAG_11 = new ShortKey((short)11);
  public static final ShortKey FLAG_12 = new ShortKey((short)12);
  public static final ShortKey FLAG_13 = new ShortKey((short)13);

  /**
   * Returns the colour held for the given key.
   */
  public abstract RGBColor getAttribute(UniqueKey key);

  /**
   * Returns the style key paired with the given key.
   */
  public abstract ShortKey getStyleFor(UniqueKey key);

  public static final class ShortKey extends ShortConstant
  {
    public ShortKey(short flag)
    {
      super(flag);
    }
  }

  public static final class UniqueKey extends FlagHolder.FlagBit
  {
    /**
     * Shared by every UniqueKey; it is static and starts at 0.
     */
    private static int counter = 0;

    public UniqueKey(short key)
    {
      super(key);
    }

    /**
     * Each call returns the counter and then advances it, so successive calls give 0, 1, 2 and so
     * on, whatever short the key was built with.
     */
    @Override
    public int computeIndex()
    {
      return counter++;
    }
  }
}
