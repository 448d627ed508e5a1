package com.selnotia.ss;

import com.selnotia.format.RGBColor;

/**
 * A border of the style sheet: the line style and color of the top, bottom, left and right edges
 * and of the diagonal (indexes 0 to 4), and the directions of the diagonal.
 */
public class Border {
    public int[] styles = new int[5];
    public RGBColor[] colors = new RGBColor[5];
    public boolean diagonalUp;
    public boolean diagonalDown;
}
