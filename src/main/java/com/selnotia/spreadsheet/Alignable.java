/*
 * Declares a horizontal alignment property and two flag keys, idCounter and sharedCounter;
 * IdGenerator numbers ids from one static counter that every instance shares.
 */
package com.selnotia.spreadsheet;

import com.selnotia.util.ValueBase;

public interface Alignable extends ValueBase {
    IdGenerator idCounter = new IdGenerator();
    IdGenerator sharedCounter = new IdGenerator();

    public Alignment.Horizontal getAlignment();

    public void setAlignment(Alignment.Horizontal alignment);

    public static final class IdGenerator extends ValueBase.ValueKind {
        private static int counter = 0;

        @Override
        public int nextId() {
            return counter++;
        }
    }
}
