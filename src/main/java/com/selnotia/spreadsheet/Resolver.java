/*
 * Declares four operations for implementations: an index lookup on a canvas, attaching to a render
 * context, a count and a range.
 */
package com.selnotia.spreadsheet;

import com.selnotia.core.Range;
import com.selnotia.drawing.Canvas;
import com.selnotia.style.RenderContext;

public interface Resolver {

    int indexOf(Canvas canvas, int cursor, int windowSize);

    int attachTo(RenderContext graphics);

    int getCount();

    Range getRange();
}
