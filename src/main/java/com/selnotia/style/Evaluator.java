/*
 * Holds six alignment values as plain mutable fields whose setters store each code exactly as
 * given, with no range checks, so a new instance starts with every code 0 and both flags false.
 */
package com.selnotia.style;

/**
 * Alignment properties in their stored codes: rotation, underline, vertical and horizontal
 * alignment, wrapping and stacked text.
 */
public class Evaluator {
    /**
     * Each short is kept as the raw stored code; nothing here maps it to a meaning or validates
     * it.
     */
    private short rotation;
    private short underline;
    private short verticalAlign;
    private short horizontalAlign;
    /**
     * Wrap and stacked are independent: setting one never changes the other.
     */
    private boolean wrap;
    private boolean stacked;

    public short getRotation() {
        return rotation;
    }

    public void setRotation(short rotation) {
        this.rotation = rotation;
    }

    public short getUnderline() {
        return underline;
    }

    public void setUnderline(short underline) {
        this.underline = underline;
    }

    public short getVerticalAlign() {
        return verticalAlign;
    }

    public void setVerticalAlign(short verticalAlign) {
        this.verticalAlign = verticalAlign;
    }

    public short getHorizontalAlign() {
        return horizontalAlign;
    }

    public void setHorizontalAlign(short horizontalAlign) {
        this.horizontalAlign = horizontalAlign;
    }

    public boolean isWrap() {
        return wrap;
    }

    public void setWrap(boolean wrap) {
        this.wrap = wrap;
    }

    public boolean isStacked() {
        return stacked;
    }

    public void setStacked(boolean stacked) {
        this.stacked = stacked;
    }
}
