/*
 * Declares a source that maps a fixed set of keys to a colour and a type. SlotKey and SlotType
 * wrap short indices. The eight keys and fourteen types are shared constants, and implementations
 * resolve both the value and the type for a given key.
 */
package com.selnotia.spreadsheet;

import com.selnotia.style.RgbColor;
import com.selnotia.util.ShortEnum;
import com.selnotia.util.ValueBase;

/**
 * Fixed keys and types that resolve to a color value and a type.
 */
public interface SlotTable extends ValueBase {

  public final class SlotKey extends ValueKind {
    /**
     * A single static counter for every SlotKey; each nextId call returns the current value and
     * then increments it, whatever index the key was built with.
     */
    private static int nextId = 0;

    @Override
    public int nextId() {
      return nextId++;
    }

    public SlotKey(short index) {
      super(index);
    }
  }

  public final class SlotType extends ShortEnum {
    public SlotType(short index) {
      super(index);
    }
  }

  public static final SlotKey keyDefault = new SlotKey((short) 0);

  /**
   * keyFirst wraps index 7, while keySecond to keySeventh wrap 1 to 6, so index order does not
   * follow name order.
   */
  public static final SlotKey keyFirst = new SlotKey((short) 7);

  public static final SlotKey keySecond = new SlotKey((short) 1);

  public static final SlotKey keyThird = new SlotKey((short) 2);

  public static final SlotKey keyFourth = new SlotKey((short) 3);

  public static final SlotKey keyFifth = new SlotKey((short) 4);

  public static final SlotKey keySixth = new SlotKey((short) 5);

  public static final SlotKey keySeventh = new SlotKey((short) 6);


  public final static SlotType valueZero = new SlotType((short) 0);

  public final static SlotType valueOne = new SlotType((short) 1);

  public final static SlotType valueTwo = new SlotType((short) 2);

  public static final SlotType valueThree = new SlotType((short) 3);

  public static final SlotType valueFour = new SlotType((short) 4);

  public static final SlotType valueFive = new SlotType((short) 5);

  public static final SlotType valueSix = new SlotType((short) 6);

  public static final SlotType valueSeven = new SlotType((short) 7);

  public static final SlotType valueEight = new SlotType((short) 8);

  public static final SlotType valueNine = new SlotType((short) 9);

  public static final SlotType valueTen = new SlotType((short) 10);

  public static final SlotType valueEleven = new SlotType((short) 11);

  public static final SlotType valueTwelve = new SlotType((short) 12);

  public static final SlotType valueThirteen = new SlotType((short) 13);

  /**
   * Gives the colour that a key stands for in this table.
   */
  RgbColor resolveValue(SlotKey key);

  /**
   * Gives the type that goes with the same key.
   */
  SlotType resolveType(SlotKey key);
}
