package com.selnotia.ss;

import com.selnotia.util.Modifiable;

/**
 * Slots of a style that each hold a value of a kind, by the index of the slot. The kinds are
 * numbered by their codes 0 to 13.
 */
public interface StyleSlots extends Modifiable {

    SlotKind NOTPRESENT = new SlotKind((short) 0);
    SlotKind ARGB32 = new SlotKind((short) 1);
    SlotKind ARGBPAIR = new SlotKind((short) 2);
    SlotKind UNSIGNED8 = new SlotKind((short) 3);
    SlotKind UNSIGNED16 = new SlotKind((short) 4);
    SlotKind SIGNED16 = new SlotKind((short) 5);
    SlotKind UNSIGNED32 = new SlotKind((short) 6);
    SlotKind RGB24 = new SlotKind((short) 7);
    SlotKind IDENTIFIER = new SlotKind((short) 8);
    SlotKind FORMULAID = new SlotKind((short) 9);
    SlotKind PERCENT = new SlotKind((short) 10);
    SlotKind ARGBVALUE = new SlotKind((short) 11);
    SlotKind DATETIME = new SlotKind((short) 12);
    SlotKind BOOLVALUE = new SlotKind((short) 13);

    /**
     * The key of a slot, by its index.
     */
    public static class CellIndex extends Modifiable.Key {
        private final int index;

        public CellIndex(int index) {
            this.index = index;
        }

        @Override
        public int getIndex() {
            return index;
        }
    }
}
