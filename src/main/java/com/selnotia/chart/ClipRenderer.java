/*
 * Measures text into a box through the render context, using a stored text style and flag mask.
 * When clipping is on and measuring grew the box, width and height are cut back to their earlier
 * values. If the style is then dirty, the text is measured again with a fixed mask. Null or empty
 * text yields a zero-sized box.
 */
package com.selnotia.chart;

import com.selnotia.style.Box;
import com.selnotia.style.RenderContext;
import com.selnotia.style.TextStyleData;
import com.selnotia.util.TextBuffer;

public class ClipRenderer {
        private TextStyleData shape;
        private long bitMask;
        private boolean clipped;

        void drawWithClip(RenderContext engine, Box dispGeom, TextBuffer src) {
            if (src != null && src.length() > 0) {
                int oldHeight, oldWidth;
                oldWidth = dispGeom.width;
                oldHeight= dispGeom.height;
                engine.measureIntoStyleFlags(src, dispGeom, shape, bitMask);
                if (clipped)
                    if (dispGeom.width > oldWidth || dispGeom.height > oldHeight)
                    {
                        // shrinks back to the original bounds and draws again
                        dispGeom.width= Math.min(dispGeom.width, oldWidth);
                        dispGeom.height= Math.min(dispGeom.height, oldHeight);
                        if (shape.isDirty())
                            engine.measureIntoStyleFlags(src, dispGeom, shape, 67108864L);
                    }
            }
            else {
                dispGeom.height = 0;
                dispGeom.width = 0;
            }
        }

        void setShape(TextStyleData data)
        { this.shape= data; }

        /**
         * Creates the style on first use and overwrites it with src. It returns the instance this
         * renderer keeps, so later calls change what earlier callers received.
         */
        TextStyleData copyShape(TextStyleData src) {
            if (shape== null)
                shape= new TextStyleData();
            shape.copy(src, null);
            return shape;
        }

        void setFlags(long mask, boolean clip) {
            bitMask = mask;
            clipped = clip;
        }

        TextStyleData getShape()
        { return shape; }

}
