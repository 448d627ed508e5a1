package com.selnotia.spreadsheet;

import com.selnotia.core.DrawingOptions;
import com.selnotia.drawing.Drawing;
import com.selnotia.drawing.DrawingBase;
import com.selnotia.drawing.DrawingHost;
import com.selnotia.util.NumberFormatPattern;
import com.selnotia.util.NumberFormatter;

/**
 * The Interface ObjectFactory creates formats and drawings.
 *
 */
public interface ObjectFactory extends DrawingBase {

    /**
     * Creates a NumberFormat item.
     *
     * @param spec
     *          the format specification.
     * @return the number format.
     */
    NumberFormatter createNumberFormat(NumberFormatPattern spec);

    /**
     * Creates a FormatCell item.
     *
     * @param spec
     *          the format specification.
     * @return the cell format.
     */
    FormatCell createFormatCell(FormatSource spec);

    /**
     * Creates a drawing for the given object.
     *
     * @param object
     *          the target object.
     * @param context
     *          the context in which the object is found.
     * @param index
     *          the index of the object.
     * @param asGroup
     *          true to create a group.
     */
    Drawing createDrawing(DrawingHost object, DrawingOptions context, int index, boolean asGroup);
}
