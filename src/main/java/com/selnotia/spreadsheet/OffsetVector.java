package com.selnotia.spreadsheet;

/**
 * Public structure that holds three offset values.
 */
public class OffsetVector {

    /**
     * The offset as a x direction value.
     */
    public double offsetX;

    /**
     * The offset as a y direction value.
     */
    public double offsetY;

    /**
     * The offset as a z direction value.
     */
    public double offsetZ;
}
