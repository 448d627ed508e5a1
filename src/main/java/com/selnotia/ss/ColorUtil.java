/*
 * Lightens or darkens a color by a tint: applyTint converts RGB to HSL with toHsl, scales only the
 * lightness, clamps it to 0..1, and rebuilds the color with fromHsl, which computes each RGB
 * channel through hue.
 */
package com.selnotia.ss;

import java.awt.Color;

/**
 * Color computations of the style sheet.
 */
public final class ColorUtil {

    private ColorUtil() {
    }

    /**
     * The color lightened (tint above 0) or darkened (tint below 0) by the tint, -1 to 1, in HSL
     * lightness as spreadsheet themes define it.
     */
    public static Color applyTint(Color color, double tint) {
        float[] hsl = toHsl(color);
        double l = hsl[2];
        // For example, lightness 0.6 with tint -0.5 gives 0.3, and with tint 0.5 gives 0.6*0.5+0.5
        // = 0.8.
        if (tint < 0)
            l = l * (1 + tint);
        else
            l = l * (1 - tint) + tint;
        // The clamp keeps lightness inside 0..1 when the tint lies outside -1..1.
        return fromHsl(hsl[0], hsl[1], (float) Math.max(0, Math.min(1, l)));
    }

    private static float[] toHsl(Color color) {
        float r = color.getRed() / 255f, g = color.getGreen() / 255f, b = color.getBlue() / 255f;
        float max = Math.max(r, Math.max(g, b)), min = Math.min(r, Math.min(g, b));
        float l = (max + min) / 2, h = 0, s = 0;
        // A grey (equal channels) keeps hue and saturation 0.
        if (max != min) {
            float d = max - min;
            s = l > 0.5f ? d / (2 - max - min) : d / (max + min);
            if (max == r)
                h = (g - b) / d + (g < b ? 6 : 0);
            else if (max == g)
                h = (b - r) / d + 2;
            else
                h = (r - g) / d + 4;
            h /= 6;
        }
        return new float[] { h, s, l };
    }

    private static Color fromHsl(float h, float s, float l) {
        // With no saturation, all three channels equal the lightness.
        if (s == 0) {
            int v = Math.round(l * 255);
            return new Color(v, v, v);
        }
        float q = l < 0.5f ? l * (1 + s) : l + s - l * s;
        float p = 2 * l - q;
        // Red reads the hue shifted by +1/3 and blue by -1/3.
        return new Color(Math.round(hue(p, q, h + 1f / 3) * 255), Math.round(hue(p, q, h) * 255),
                Math.round(hue(p, q, h - 1f / 3) * 255));
    }

    private static float hue(float p, float q, float t) {
        // The shifted hue is wrapped back into 0..1.
        if (t < 0)
            t += 1;
        if (t > 1)
            t -= 1;
        if (t < 1f / 6)
            return p + (q - p) * 6 * t;
        if (t < 1f / 2)
            return q;
        if (t < 2f / 3)
            return p + (q - p) * (2f / 3 - t) * 6;
        return p;
    }
}
