package com.selnotia.format;

/**
 * The value of a style slot, held as an int: a colour, a number, an identifier or a flag,
 * according to the kind of the slot.
 */
public class Formula {
    private int value;

    public Formula(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public boolean sameAs(Formula other) {
        return other != null && value == other.value;
    }
}
