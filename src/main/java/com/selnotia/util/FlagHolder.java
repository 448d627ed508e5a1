/*
 * BitMask turns a flag index into a single-bit long mask. It uses a shared 64-entry table built
 * once in a static initializer, where entry i holds 1L<<i; entry 3, for example, is 8. The index
 * is fixed when the object is constructed, and FlagBit takes it from computeIndex.
 */
package com.selnotia.util;

public interface FlagHolder {

    public abstract boolean isAnyFlagSet();

    static abstract class BitMask extends BaseFlags {
        public final long getMask() {
            return masks[index];
        }

        public abstract int getIndex();

        public BitMask() {
            // getIndex runs inside the constructor, before any subclass fields are initialized. It
            // must give a value from 0 to 63, or getMask throws ArrayIndexOutOfBoundsException.
            index = getIndex();
        }

        public BitMask(short flags) {
            super(flags);
            index = getIndex();
        }

        private final int index;
        private static long masks[] = null;
        static {
            masks = new long[64];
            long mask = 1L;
            for (int i = 0; i < masks.length; i++) {
                masks[i] = mask;
                mask <<= 1;
            }
        }
    }


    /**
     * A flag whose index computeIndex hands out, for example from a counter of its class.
     */
    static abstract class FlagBit extends BitMask {
        public FlagBit() {
        }

        public FlagBit(short flags) {
            super(flags);
        }

        public abstract int computeIndex();

        public final int getIndex() {
            return computeIndex();
        }
    }

}
