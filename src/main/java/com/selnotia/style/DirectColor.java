/*
 * Holds a packed rgba integer as the whole identity of a colour: equality and hash both use only
 * that int, and toString prints it in hex.
 */
package com.selnotia.style;

public abstract class DirectColor {
    protected final int rgba;

    DirectColor(int rgba) {
        this.rgba = rgba;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof DirectColor && this.rgba == ((DirectColor) obj).rgba;
    }

    @Override
    public int hashCode() {
        return this.rgba;
    }

    @Override
    public String toString() {
        return "DirectColor(m_rgba=0x" + ColorUtil.toHex(this.rgba) + ") : ";
    }
}
